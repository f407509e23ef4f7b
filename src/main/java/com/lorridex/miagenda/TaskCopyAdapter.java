/*
 * Supplies the rows of a list of LabeledText items, one row per element, with the item id equal to
 * its position. getView reuses recycled rows through ViewHolder and restyles each row on every
 * call using the text size and theme number from the default shared preferences.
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

class TaskCopyAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference, so the caller must call notifyDataSetChanged after changing the list for
     * the rows to update.
     */
    private ArrayList<LabeledText> tasks;
    private LayoutInflater inflater;

    TaskCopyAdapter(Context context, ArrayList<LabeledText> tasks) {
        this.tasks = tasks;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public Object getItem(int i) {
        return tasks.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A new row is inflated only when none is being recycled; its child views are cached in
        // the tag, so reused rows skip the findViewById lookups.
        if (view == null) {
            view = inflater.inflate(R.layout.listview_tareas_copiar_dialog, null);
            holder = new ViewHolder();
            holder.title = view.findViewById(R.id.Titulo);
            holder.menuIcon = view.findViewById(R.id.ImageMenu);
            holder.colorLayout = view.findViewById(R.id.LayoutColor);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Settings are reread on every call, so a changed text size or theme takes effect as rows
        // are redrawn, without rebuilding the adapter.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int tamTex = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
        int tem = Integer.parseInt(prefs.getString("temaApp", "1"));

        holder.title.setText(tasks.get(position).getText());
        holder.title.setTextSize(tamTex);
        AppUtils.setContextMenuIcon(tem, holder.menuIcon);
        AppUtils.setDefaultItemBackground(tem, holder.colorLayout);

        return view;
    }

    static class ViewHolder {
        TextView title;
        ImageView menuIcon;
        LinearLayout colorLayout;
    }
}
