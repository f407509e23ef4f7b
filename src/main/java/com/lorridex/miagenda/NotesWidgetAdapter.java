/*
 * Feeds a list of Reminder objects to a list view, one listview_notas_widget row per reminder.
 * getView reuses rows through a NoteViewHolder kept in the view's tag, reads text size and theme
 * from the default shared preferences on every call, fills three text views and picks the row
 * background from the reminder's type.
 */
package com.lorridex.miagenda;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

class NotesWidgetAdapter extends BaseAdapter {

	/**
	 * Caches a row's child views so a recycled row skips the findViewById lookups.
	 */
	static class NoteViewHolder {
		TextView titleView;
		TextView dateView;
		TextView timeView;
		LinearLayout colorLayout;
	}

    /**
     * Held by reference, not copied, so getCount and getView read the caller's list as it stands
     * at each call.
     */
    private ArrayList<Reminder> notes;

    private LayoutInflater inflater;
    private Context context;

    NotesWidgetAdapter(Context context, ArrayList<Reminder> notes) {
        this.notes = notes;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() { return notes.size(); }

    @Override
    public Object getItem(int position) { return notes.get(position); }

    /**
     * The id is simply the position passed in.
     */
    @Override
    public long getItemId(int id) { return id; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NoteViewHolder holder;

        if (convertView == null) {
            // Inflated without a parent; the holder is stored as the tag so the else branch can
            // recover it when the row is recycled.
            convertView = inflater.inflate(R.layout.listview_notas_widget,
                                           null);
            holder = new NoteViewHolder();
            holder.dateView = (TextView)convertView.findViewById(R.id.TxtFecha);
            holder.timeView = (TextView)convertView.findViewById(R.id.TxtHora);
            holder.titleView = (TextView)convertView.findViewById(R.id.TxtTitulo);
            holder.colorLayout = (LinearLayout)convertView.findViewById(R.id.LayoutColor);
            convertView.setTag(holder);
        } else {
            holder = (NoteViewHolder)convertView.getTag();
        }

        // Read for every row, so a changed text size or theme applies on the next redraw; a
        // non-numeric value makes parseInt throw.
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(context);

        final int t_letra =
            Integer.parseInt(prefs.getString("tamanoTexto", "16"));
	    int temaApp = Integer.parseInt(prefs.getString("temaApp", "1"));

		// The view held as dateView shows the title, timeView the body and titleView the date;
		// sizes step down from tamanoTexto, e.g. 16 gives 12, 10 and 16.
		holder.dateView.setText(notes.get(position).getTitle());
        holder.dateView.setTextSize(t_letra - 4);
        holder.timeView.setText(notes.get(position).getBody());
        holder.timeView.setTextSize(t_letra - 6);
        holder.titleView.setText(notes.get(position).getDate());
        holder.titleView.setTextSize(t_letra);

		// Type 1 takes the theme's default background via AppUtils; 2 to 20 each map to the
		// drawable with the same number. Any other type sets nothing, so a recycled row keeps
		// whatever background it had before.
		switch (notes.get(position).getType()) {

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
		}

        return convertView;
    }
}
