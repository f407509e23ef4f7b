/*
 * Adapts a list of ListItemData to rows that show each item's icon and title, sized and coloured
 * from the app preferences. getView reuses recycled rows through a ViewHolder kept as the view tag
 * and rebinds the title, text size, icon and background on every call.
 */
package com.lorridex.miagenda;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

class ShareListAdapter extends BaseAdapter{
	private ArrayList<ListItemData> items;
    private LayoutInflater inflater;
    private Context context;

    static class ViewHolder{
    	TextView title;
    	ImageView image;
    	LinearLayout colorLayout;
    }
        
    /**
     * Keeps a reference to the given list, not a copy; getCount and getView read it directly.
     */
    ShareListAdapter(Context context, ArrayList<ListItemData> items){
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }
	@Override
	public int getCount(){
		return items.size();
	}
	@Override
	public Object getItem(int position){
		return items.get(position);
	}
	@Override
	public long getItemId(int position){
		// The position serves as the id, so an item's id changes if items before it are added or
		// removed.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		ViewHolder holder;
        // A new row is inflated and its three views are looked up once. Recycled rows get them
        // back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_dialog_compartir, null);
            holder = new ViewHolder();
            holder.title = (TextView)convertView.findViewById(R.id.Titulo);
            holder.image = (ImageView)convertView.findViewById(R.id.ImgImagen);
            holder.colorLayout = (LinearLayout) convertView.findViewById(R.id.LayoutColor);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        // Preferences are read on every call: "tamanoTexto" (default 16) sets the title size and
        // "temaApp" (default 1) chooses the background.
        SharedPreferences misPrefe = PreferenceManager.getDefaultSharedPreferences(context);
        int Color = Integer.parseInt(misPrefe.getString("tamanoTexto", "16"));
        int color2 = Integer.parseInt(misPrefe.getString("temaApp","1"));
        holder.title.setText(items.get(position).getTitle());
        holder.title.setTextSize(Color);
        // The drawable comes from the item itself; the theme affects only the row background.
        holder.image.setImageDrawable(items.get(position).getIcon());
        AppUtils.setDefaultItemBackground(color2, holder.colorLayout);
	    return convertView;
	}

}
