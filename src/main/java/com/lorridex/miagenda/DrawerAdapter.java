/*
 * Feeds the navigation drawer's list from a list of DiaryTextEntry items, one row per entry. Each
 * row is inflated once and then reused, with a ViewHolder stored as its tag. Every time a row is
 * bound, it shows the entry's text at the size stored in the "tamanoTexto" preference and an image
 * chosen by the entry's getPosition value.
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
import android.widget.TextView;

import java.util.ArrayList;

class DrawerAdapter extends BaseAdapter {
    private ArrayList<DiaryTextEntry> items;
    private Context context;
    private LayoutInflater inflater;
    DrawerAdapter(Context ctx, ArrayList<DiaryTextEntry> list) {
        items = list;
        context = ctx;
        inflater = LayoutInflater.from(ctx);
    }
    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }
    @Override
    public long getItemId(int position) {
        // The id is just the row index, so it follows the position and not the entry if the list
        // order changes.
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_drawer, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = convertView.findViewById(R.id.ImgIcono);
            viewHolder.titleTextView = convertView.findViewById(R.id.TxtTitulo);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row already carries the holder set when it was first inflated, so its
            // views need not be looked up again.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The size is stored as a string, so it is parsed on each bind, with 16 when the key is
        // absent; a non-numeric value makes parseInt throw NumberFormatException.
        int textSize = Integer.parseInt(sharedPreferences.getString("tamanoTexto", "16"));
        viewHolder.titleTextView.setTextSize(textSize);
        viewHolder.titleTextView.setText(items.get(position).getText());
        // The value returned by getPosition is used directly as a drawable resource id.
        viewHolder.imageView.setImageResource(items.get(position).getPosition());
        return convertView;
    }
    static class ViewHolder {
        ImageView imageView;
        TextView titleTextView;
    }
}
