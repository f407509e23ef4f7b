/*
 * Fills a calendar grid with one cell per ReminderEntry, in list order. getView inflates a cell or
 * reuses a recycled one, and keeps its two views in a DayViewHolder. On every call it reads the
 * text size from the default shared preferences. It then picks the text colour and background from
 * the entry's title, count, active and alarm values.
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

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

class CalendarDayAdapter extends BaseAdapter {
    /**
     * Only the reference is stored, so getCount and getItem read the caller's list directly.
     */
    private ArrayList<ReminderEntry> days;
    private LayoutInflater inflater;
    private Context context;


    CalendarDayAdapter(Context context, ArrayList<ReminderEntry> days) {
        this.days = days;
        this.context=context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return days.size();
    }

    @Override
    public Object getItem(int position) {
        return days.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        DayViewHolder holder;
        if (convertView == null) {
            // The view is inflated with a null parent. The holder is stored as the tag so that a
            // recycled view skips the findViewById lookups.
            convertView = inflater.inflate(R.layout.listgrid_calendar, null);
            holder = new DayViewHolder();
            holder.background = convertView.findViewById(R.id.ColorFondo);
            holder.dayText = convertView.findViewById(R.id.TxtDia);
            convertView.setTag(holder);
        } else {
            holder = (DayViewHolder) convertView.getTag();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The size is stored as a string, so it is parsed on every call; with no value saved it is
        // 16, and a non-numeric value makes parseInt throw NumberFormatException.
        int textSize=Integer.parseInt(prefs.getString("tamanoTexto","16"));

        // A title of "0" gets a fixed colour and background, and count, active and alarm are
        // ignored.
        if (days.get(position).getTitle().equals("0")) {
            holder.dayText.setText(days.get(position).getDescription());
            holder.dayText.setTextSize(textSize);
            holder.dayText.setTextColor(ContextCompat.getColor(context, R.color.ColCalDiaSob));
            holder.background.setBackgroundResource(R.drawable.grd_fondo_cal_dia_libre_espera);
        } else {
            holder.dayText.setText(days.get(position).getDescription());
            holder.dayText.setTextSize(textSize);
            // Counts 0, 1 and 2 each set a colour; any other count sets none, so a recycled cell
            // keeps its previous colour.
            switch (days.get(position).getCount()) {
                case 0: holder.dayText.setTextColor(ContextCompat.getColor(context, R.color.ColCalDiaNor));
                    break;
                case 1: holder.dayText.setTextColor(ContextCompat.getColor(context, R.color.ColCalDiaSab));
                    break;
                case 2: holder.dayText.setTextColor(ContextCompat.getColor(context, R.color.ColCalDiaDom));
                    break;
            }

            // Active and alarm together choose one of four backgrounds: for example, active with
            // alarm gives grd_fondo_cal_dia_datos_hoy, and neither gives grd_fondo_cal_dia_libre.
            if (days.get(position).isActive()) {
                if (days.get(position).isAlarm()) {
                    holder.background.setBackgroundResource(R.drawable.grd_fondo_cal_dia_datos_hoy);
                }
                else {
                    holder.background.setBackgroundResource(R.drawable.grd_fondo_cal_dia_libre_hoy);
                }
            }
            else {
                if (days.get(position).isAlarm()) {
                    holder.background.setBackgroundResource(R.drawable.grd_fondo_cal_dia_datos);
                }
                else {
                    holder.background.setBackgroundResource(R.drawable.grd_fondo_cal_dia_libre);
                }
            }
        }
        return convertView;
    }

    static class DayViewHolder {

        TextView dayText;
        LinearLayout background;
    }
}
