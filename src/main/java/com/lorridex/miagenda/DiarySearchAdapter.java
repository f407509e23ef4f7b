/*
 * Lists SearchItem titles, one per row, recycling row views through a tag-stored holder. Each bind
 * reads text size and theme from the default shared preferences, draws the title 4 units below
 * that size, and lets AppUtils style the icon and background from the theme number. An item's
 * detail string is not displayed.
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

class DiarySearchAdapter extends BaseAdapter {
    static class DiarySearchHolder {
        TextView title;
        ImageView icon;
        LinearLayout layout;
    }

    private LayoutInflater inflater;
    private ArrayList<SearchItem> items;
    private Context context;

    DiarySearchAdapter(Context context, ArrayList<SearchItem> items) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        DiarySearchHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.listview_buscar_diario_dialog, null);
            holder = new DiarySearchHolder();
            holder.title = view.findViewById(R.id.Titulo);
            holder.icon = view.findViewById(R.id.ImageMenu);
            holder.layout = view.findViewById(R.id.LayoutColor);
            view.setTag(holder);
        } else {
            holder = (DiarySearchHolder) view.getTag();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Parsing fails with NumberFormatException if the stored size is not an integer; with
        // nothing stored, it is 16.
        int textSize = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
        int colorApp = Integer.parseInt(prefs.getString("temaApp", "1"));


        holder.title.setText(items.get(position).getTitle());
        // With the default size of 16, titles here are drawn at 12 sp.
        holder.title.setTextSize(textSize-4);

        // Both calls run on every bind, so rows pick up the current theme when they are redrawn.
        AppUtils.setContextMenuIcon(colorApp, holder.icon);
        AppUtils.setDefaultItemBackground(colorApp, holder.layout);

        return view;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Positions serve as ids, so an id belongs to a slot rather than to a particular search
     * result.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
