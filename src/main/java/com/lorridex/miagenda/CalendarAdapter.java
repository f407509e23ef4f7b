/*
 * Turns a list of ScheduleItem objects into rows of the listview_calendar_ver layout. Each row's
 * child views are looked up once and cached in a ViewHolder stored in the row's tag, so recycled
 * rows skip the lookups. On every getView call the adapter reads the text size and theme from the
 * default shared preferences, fills the three text views from the item, and picks a background
 * from the item's color number.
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

class CalendarAdapter extends BaseAdapter{
	
	private LayoutInflater inflater;
	/**
	 * Held by reference, not copied, so getCount and getView always read the caller's current
	 * list.
	 */
	private ArrayList<ScheduleItem> items;
	private Context context;
	
	static class ViewHolder {
		TextView textView;
		TextView daysView;
		TextView hourView;
		LinearLayout colorLayout;
	}
	
	/**
	 * LayoutInflater is resolved once here. The context is kept because getView needs it to reach
	 * the default shared preferences.
	 */
	CalendarAdapter(Context context, ArrayList<ScheduleItem> items){
		super();
		this.items = items;
		this.context = context;
		inflater = LayoutInflater.from(context);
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
	 * Ids are just positions, so an id is only stable while the list order stays the same.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * A null convertView gets a new row with a ViewHolder attached through setTag. A recycled row
	 * gives back its holder through getTag, so every row must have come from this method.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		
		if (convertView == null) {
			
		  convertView = inflater.inflate(R.layout.listview_calendar_ver, null);
		  holder = new ViewHolder();
		  holder.colorLayout = convertView.findViewById(R.id.LayoutColor);
		  holder.textView = convertView.findViewById(R.id.TxtTexto);
		  holder.daysView = convertView.findViewById(R.id.TxtDias);
		  holder.hourView = convertView.findViewById(R.id.TxtHora);
		  convertView.setTag(holder);
		  
		} else {
			
		  holder = (ViewHolder) convertView.getTag();
		  
		}
		
		// Preferences are read on every call, so a changed setting shows as soon as rows are
		// redrawn. parseInt throws if a stored value is not an integer.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String textSize = prefs.getString("tamanoTexto", "16");
		int textCase = Integer.parseInt(textSize);

		String theme = prefs.getString("temaApp", "1");
		int iTheme = Integer.parseInt(theme);

		// All three text sizes derive from one preference value. With the default "16", the
		// category shows at 16, the date at 20 and the time at 12 (setTextSize units are sp).
		holder.textView.setText(items.get(position).getCategory());
		holder.textView.setTextSize(textCase);
		holder.textView.setSelected(true);
		
		// hourView receives getDate and daysView receives getTime, so the view names do not match
		// the values they show.
		holder.hourView.setText(items.get(position).getDate());
		holder.hourView.setTextSize(textCase + 4);
		
		holder.daysView.setText(items.get(position).getTime());
		holder.daysView.setTextSize(textCase - 4);

		// Color 1 uses the theme-dependent default background from AppUtils, and 2 to 30 map to
		// fixed drawables. Any other value leaves the background untouched, so a recycled row
		// keeps the background of whatever item it showed before.
		switch (items.get(position).getColor()){
		case 1: AppUtils.setDefaultItemBackground(iTheme, holder.colorLayout);
				break;
		case 2: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color02);
				break;
		case 3: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color03);
				break;
		case 4: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color04);
				break;
		case 5: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color05);
				break;
		case 6: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color06);
				break;
		case 7: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color07);
				break;
		case 8: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color08);
				break;
		case 9: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color09);
				break;
		case 10: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color10);
				break;
		case 11: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color11);
				break;
		case 12: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color12);
				break;
		case 13: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color13);
				break;
		case 14: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color14);
				break;
		case 15: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color15);
				break;
		case 16: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color16);
				break;
		case 17: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color17);
				break;
		case 18: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color18);
				break;
		case 19: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color19);
				break;
		case 20: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color20);
				break;
		case 21: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color21);
				break;
		case 22: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color22);
				break;
		case 23: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color23);
				break;
		case 24: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color24);
				break;
		case 25: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color25);
				break;
		case 26: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color26);
				break;
		case 27: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color27);
				break;
		case 28: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color28);
				break;
		case 29: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color29);
				break;
		case 30: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color30);
				break;
		default:
			break;

		}
		
		return convertView;
	}
	
}
