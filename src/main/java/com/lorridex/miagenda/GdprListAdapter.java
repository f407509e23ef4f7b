/*
 * Adapts a list of Credential objects to rows that show only each title, with text size, menu icon
 * and background taken from the app preferences. getView reuses recycled rows through a ViewHolder
 * kept as the view tag and rebinds all three views on every call.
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

class GdprListAdapter extends BaseAdapter{
	private ArrayList<Credential> items;
    private LayoutInflater inflater;
    private Context context;

    static class ViewHolder{
    	TextView title;
    	ImageView menuImage;
    	LinearLayout colorLayout;
    }
        
    /**
     * Keeps a reference to the given list, not a copy; getCount and getView read it directly.
     */
    GdprListAdapter(Context context, ArrayList<Credential> items) {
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
            convertView = inflater.inflate(R.layout.listview_dialog_gdpr, null);
            holder = new ViewHolder();
            holder.title = (TextView)convertView.findViewById(R.id.Titulo);
            holder.menuImage = (ImageView) convertView.findViewById(R.id.ImageMenu);
            holder.colorLayout = (LinearLayout) convertView.findViewById(R.id.LayoutColor);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        // Preferences are read on every call, so a changed text size or theme shows on the next
        // bind. "tamanoTexto" defaults to 16 and "temaApp" to 1.
        SharedPreferences misPrefe = PreferenceManager.getDefaultSharedPreferences(context);
        int Color = Integer.parseInt(misPrefe.getString("tamanoTexto", "16"));
        int color2 = Integer.parseInt(misPrefe.getString("temaApp","1"));
        holder.title.setText(items.get(position).getTitle());
        holder.title.setTextSize(Color);
        AppUtils.setContextMenuIcon(color2, holder.menuImage);
        AppUtils.setDefaultItemBackground(color2, holder.colorLayout);
	    return convertView;
	}

}
