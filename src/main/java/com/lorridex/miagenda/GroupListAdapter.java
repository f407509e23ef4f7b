/*
 * Supplies the rows of a ListView of DiaryEntry3 groups, one row per list element, each showing
 * the entry text, a themed context-menu icon and a coloured strip. getView reuses recycled rows
 * through a ViewHolder stored as the view's tag, then rebinds every field. It reads text size and
 * theme from the default SharedPreferences on each call, so changes to those settings appear the
 * next time rows are bound. The list is the caller's own object, so getCount and getView always
 * see its current contents.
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

class GroupListAdapter extends BaseAdapter {
    
    /**
     * Holds the caller's list reference rather than a copy; getCount, getItem and getView index
     * straight into it.
     */
    private ArrayList<DiaryEntry3> items;
    private LayoutInflater inflater;
    /**
     * Kept so getView can read preferences each time a row is bound.
     */
    private Context context;
    
    GroupListAdapter(Context context, ArrayList<DiaryEntry3> items) {
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }
    
    @Override
    public int getCount() {
        return items.size();
    }
    
    @Override
    public Object getItem(int i) {
        return items.get(i);
    }
    
    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, so an item's id changes when items before it are
        // removed or reordered.
        return i;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        
        // A null convertView means no recycled row is available, so one is inflated and its three
        // child views are cached in a holder tag. Later reuse then skips the findViewById lookups.
        if (convertView == null) {
            // With no parent passed, the inflater does not apply layout params from the row's root
            // element.
            convertView = inflater.inflate(R.layout.listview_grupos, null);
            holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.Titulo);
            holder.menuImage = convertView.findViewById(R.id.ImageMenu);
            holder.colorLayout = convertView.findViewById(R.id.LayoutColor);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        // Get preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Parsed on every row bind; a non-numeric stored value throws here.
        int tamanoTexto = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
        int temaApp = Integer.parseInt(prefs.getString("temaApp", "1"));
        
        // Set group name
        holder.title.setText(items.get(position).getText());
        holder.title.setTextSize(tamanoTexto);
        
        // Set menu icon
        AppUtils.setContextMenuIcon(temaApp, holder.menuImage);
        
        // Set color layout
        switch (items.get(position).getPosition()) {
            case 1:
                AppUtils.setDefaultItemBackground(temaApp, holder.colorLayout);
                break;
            case 2:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color02);
                break;
            case 3:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color03);
                break;
            case 4:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color04);
                break;
            case 5:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color05);
                break;
            case 6:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color06);
                break;
            case 7:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color07);
                break;
            case 8:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color08);
                break;
            case 9:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color09);
                break;
            case 10:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color10);
                break;
            case 11:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color11);
                break;
            case 12:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color12);
                break;
            case 13:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color13);
                break;
            case 14:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color14);
                break;
            case 15:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color15);
                break;
            case 16:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color16);
                break;
            case 17:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color17);
                break;
            case 18:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color18);
                break;
            case 19:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color19);
                break;
            case 20:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color20);
                break;
            case 21:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color21);
                break;
            case 22:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color22);
                break;
            case 23:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color23);
                break;
            case 24:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color24);
                break;
            case 25:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color25);
                break;
            case 26:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color26);
                break;
            case 27:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color27);
                break;
            case 28:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color28);
                break;
            case 29:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color29);
                break;
            case 30:
                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color30);
                break;
        }
        
        return convertView;
    }
    
    /**
     * Caches a row's child views; each inflated row carries one instance as its tag.
     */
    static class ViewHolder {
        TextView title;
        ImageView menuImage;
        LinearLayout colorLayout;
    }
}
