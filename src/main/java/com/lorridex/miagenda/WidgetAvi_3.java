/*
 * Renders a home-screen widget that lists up to three entries from the tAvisos table, each with
 * its date, days remaining, title, category icon, background color and alarm marker. updateWidget
 * first fills all three slots with placeholder content and applies the user's preferences for text
 * size, transparency and theme. It then reads the first three matching rows in fechaOrd order and
 * overwrites slot 1, 2 and 3 in turn before pushing the finished RemoteViews to the host. onUpdate
 * initializes the shared DatabaseManager and then calls updateWidget once per widget id, so the
 * database singleton must be set up before any row is read.
 */
package com.lorridex.miagenda;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;

/**
 * Provider for the three-slot widget built from the widget_avi_3 layout; it keeps no fields, so
 * every redraw rebuilds its state from shared preferences and the database.
 */
public class WidgetAvi_3 extends AppWidgetProvider {

	/**
	 * Builds a complete RemoteViews for one widget instance and hands it to the manager. Slots
	 * with no matching row keep their placeholder text, icon and background. The method calls
	 * DatabaseManager.getInstance() without initializing it, so a caller must make sure the
	 * manager was initialized first, as onUpdate does. Any exception from parsing preferences or
	 * row dates leaves the method before updateAppWidget runs, so the widget keeps whatever it
	 * showed before.
	 */
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

		// Each call starts from a fresh RemoteViews on the layout, so no setting from an earlier
		// update carries over unless it is set again below.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_avi_3);

		// A tap anywhere on the ColorBase container opens ActivityLogin.
		Intent launch = new Intent(context, ActivityLogin.class);
		// The widget id serves as the request code, so each widget instance gets its own
		// PendingIntent rather than sharing one; FLAG_UPDATE_CURRENT reuses an existing matching
		// PendingIntent and replaces its extras instead of creating a duplicate.
		views.setOnClickPendingIntent(R.id.ColorBase, PendingIntent.getActivity(context, appWidgetId, launch, PendingIntent.FLAG_UPDATE_CURRENT));

		// All display options come from the app's default SharedPreferences, so changing a setting
		// elsewhere only shows up here at the next update.
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// When true, each slot's background color is chosen from the days remaining instead of the
		// color stored on the row.
		boolean autColo = sharedPref.getBoolean("IsAutoColor", false);
		// Defaults to true, so a fresh install gets the transparent base and the ColWidSel palette
		// for slot backgrounds.
		boolean transp = sharedPref.getBoolean("IsWidgetAviTransp", true);
		// The theme is stored as a string and parsed here; a non-numeric value makes
		// Integer.parseInt throw NumberFormatException, which aborts the whole update. Only values
		// 1 to 7 are mapped to a base color further down.
		int temaApp = Integer.parseInt(sharedPref.getString("temaApp", "1"));
		// Base text size for titles, also stored as a string and parsed the same way. The date and
		// days lines use this value minus 4.
		int tamTxt = Integer.parseInt(sharedPref.getString("tamanoTexto",  "16"));

		// Seguridad //
		boolean tituloEnc = sharedPref.getBoolean("IsEncript", false);
		// The stored key is passed through AppUtils.decodeText before use; it is read even when
		// encryption is off but is only used when tituloEnc is true.
		String clave = AppUtils.decodeText(sharedPref.getString("KeyEncript",  ""));

		// Placeholder content for slot 1: a default background, the category-0 icon, a dashed
		// title, a zeroed date and a "0" day count. These stay visible only if the cursor holds no
		// row for this slot, or if a row's color or icon value falls outside the cases handled
		// below.
		views.setInt(R.id.ColorBody1, "setBackgroundResource",  R.color.ColSel01);
		views.setImageViewResource(R.id.ImgIcono1,  R.mipmap.ic_cat_00);
		views.setTextViewText(R.id.TxtTitulo1, "-----------------------------");
		views.setTextViewText(R.id.TxtFecha1, "00/00/0000");
		views.setTextViewText(R.id.TxtDias1, "0 " + context.getString(R.string.txtDias));
		views.setInt(R.id.ImgAlarma1, "setBackgroundResource", R.mipmap.img_alarma);
		// RemoteViews.setFloat with "setTextSize" calls TextView.setTextSize(float), which reads
		// the value in sp. With the default of 16 the title is 16sp and the date and days lines
		// are 12sp; a stored size of 4 or less would give those two lines a size of zero or below.
		views.setFloat(R.id.TxtTitulo1, "setTextSize", tamTxt);
		views.setFloat(R.id.TxtFecha1, "setTextSize", tamTxt - 4);
		views.setFloat(R.id.TxtDias1, "setTextSize", tamTxt - 4);

		// Slot 2 gets the same placeholders and sizes as slot 1, so an empty second row looks the
		// same as an empty first row.
		views.setInt(R.id.ColorBody2, "setBackgroundResource",  R.color.ColSel01);
		views.setImageViewResource(R.id.ImgIcono2,  R.mipmap.ic_cat_00);
		views.setTextViewText(R.id.TxtTitulo2, "-----------------------------");
		views.setTextViewText(R.id.TxtFecha2, "00/00/0000");
		views.setTextViewText(R.id.TxtDias2, "0 " + context.getString(R.string.txtDias));
		views.setInt(R.id.ImgAlarma2, "setBackgroundResource", R.mipmap.img_alarma);
		views.setFloat(R.id.TxtTitulo2, "setTextSize", tamTxt);
		views.setFloat(R.id.TxtFecha2, "setTextSize", tamTxt - 4);
		views.setFloat(R.id.TxtDias2, "setTextSize", tamTxt - 4);

		// Slot 3 placeholders, matching the other two slots.
		views.setInt(R.id.ColorBody3, "setBackgroundResource",  R.color.ColSel01);
		views.setImageViewResource(R.id.ImgIcono3,  R.mipmap.ic_cat_00);
		views.setTextViewText(R.id.TxtTitulo3, "-----------------------------");
		views.setTextViewText(R.id.TxtFecha3, "00/00/0000");
		views.setTextViewText(R.id.TxtDias3, "0 " + context.getString(R.string.txtDias));
		views.setInt(R.id.ImgAlarma3, "setBackgroundResource", R.mipmap.img_alarma);
		views.setFloat(R.id.TxtTitulo3, "setTextSize", tamTxt);
		views.setFloat(R.id.TxtFecha3, "setTextSize", tamTxt - 4);
		views.setFloat(R.id.TxtDias3, "setTextSize", tamTxt - 4);

		// The transparent setting wins over the theme: when transp is true, temaApp has no effect
		// on the base background.
		if(transp) {views.setInt(R.id.ColorBase, "setBackgroundResource", R.color.ColTransp);}
		else {
			// Theme numbers 1 to 7 each pick one base color; any other number sets nothing, so
			// ColorBase keeps the background defined in the layout.
			switch (temaApp){
				case 1: views.setInt(R.id.ColorBase, "setBackgroundResource", R.color.blaApp); break;
				case 2: views.setInt(R.id.ColorBase, "setBackgroundResource", R.color.oliApp); break;
				case 3: views.setInt(R.id.ColorBase, "setBackgroundResource", R.color.verApp); break;
				case 4: views.setInt(R.id.ColorBase, "setBackgroundResource", R.color.azuApp); break;
				case 5: views.setInt(R.id.ColorBase, "setBackgroundResource", R.color.narApp); break;
				case 6: views.setInt(R.id.ColorBase, "setBackgroundResource", R.color.rojApp); break;
				case 7: views.setInt(R.id.ColorBase, "setBackgroundResource", R.color.negApp); break;
			}
		}

		// Opens the database through the shared manager; it is paired with closeDatabase near the
		// end of the method, after the cursor is closed.
		SQLiteDatabase mDatabase = DatabaseManager.getInstance().openDatabase();
		// Fetches at most three rows, one for each slot, with only rows whose widget equals '1'
		// and whose isDel equals 'false'. ORDER BY fechaOrd is ascending, so the row with the
		// smallest fechaOrd fills slot 1. The column order fixes the indices used below: 0
		// fechaEve, 1 titulo, 2 icono, 3 horaEve, 4 color, 5 notifi.
		Cursor c = mDatabase.rawQuery("SELECT fechaEve, titulo, icono, horaEve, color, notifi FROM tAvisos WHERE widget = '1' AND isDel='false' ORDER BY fechaOrd LIMIT 3", null);

		// Slot 1 is filled only when the cursor has at least one row. This call also places the
		// cursor on the first row, which the moveToNext calls for slots 2 and 3 depend on.
		if (c.moveToFirst()){

			// The event time is shown as stored, with no parsing, after the formatted date.
			String HoraEve = c.getString(3);
			// Both calendars start at the current instant. c2 then gets only its year, month and
			// day replaced, so both share nearly the same time of day and their difference is
			// close to a whole number of days.
			Calendar c1 = Calendar.getInstance();
			Calendar c2 = Calendar.getInstance();
			// fechaEve is read by fixed positions: day from characters 0–1, month from 3–4 and
			// year from 6–9, so the stored text must have two-digit day and month fields separated
			// by one character each and a four-digit year. A shorter string throws
			// StringIndexOutOfBoundsException and a non-digit field throws NumberFormatException.
			int dia = Integer.parseInt(c.getString(0).substring(0, 2));
			int mes = Integer.parseInt(c.getString(0).substring(3, 5));
			// Calendar months are zero-based, hence mes-1. Calendar.set(year, month, day) leaves
			// hour, minute, second and millisecond at the values taken from getInstance.
			c2.set(Integer.parseInt(c.getString(0).substring(6, 10)), mes-1, dia);
			// Both instants go through the same AppUtils.localTimeMillis conversion, so they are
			// compared on the same basis.
			long milis1 = AppUtils.localTimeMillis(c1);
			long milis2 = AppUtils.localTimeMillis(c2);
			// A positive difference means the event date lies ahead of today, and a negative one
			// means it has passed.
			long diff = milis2 - milis1;
			// The divisor is 86,400,000 ms per day, and long division truncates toward zero. A
			// difference of 2.9 days gives 2, and one of −0.9 days gives 0, so an event less than
			// a day in the past counts the same as today. Because c2 is created a few milliseconds
			// after c1, an event dated today yields a small positive difference and shows 0.
			long diffDays = diff / (24 * 60 * 60 * 1000);
			// The day count is narrowed to int for display only; the color thresholds below still
			// use the long diffDays.
			int days = (int) (diffDays);
			String diasRestantes = Integer.toString(days);

			// Row color code from column 4, used unless automatic coloring replaces it.
			int color = c.getInt(4);

			// With automatic coloring on, the stored color is ignored completely.
			if(autColo){

				// Order matters: each later test can only override the one before. For 20 days →
				// 3, 10 days → 5, 2 days → 18, 0 days → 11, and −3 days → 1. Moving a test earlier
				// would let a wider range override a narrower one.
				if (diffDays < 16){color = 5;} else {color = 3;}
				if (diffDays < 4){color = 18;}
				if (diffDays < 1){color = 11;}
				if (diffDays < 0){color = 1;}
			}

			// Transparent mode uses the ColWidSel palette and opaque mode uses ColSel, with the
			// same code numbers 1 to 30 in both. A code outside 1–30 sets nothing, so the ColSel01
			// placeholder stays even in transparent mode.
			if(transp){
				switch (color){
					case 1: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel01); break;
					case 2: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel02); break;
					case 3: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel03); break;
					case 4: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel04); break;
					case 5: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel05); break;
					case 6: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel06); break;
					case 7: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel07); break;
					case 8: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel08); break;
					case 9: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel09); break;
					case 10: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel10); break;
					case 11: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel11); break;
					case 12: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel12); break;
					case 13: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel13); break;
					case 14: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel14); break;
					case 15: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel15); break;
					case 16: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel16); break;
					case 17: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel17); break;
					case 18: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel18); break;
					case 19: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel19); break;
					case 20: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel20); break;
					case 21: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel21); break;
					case 22: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel22); break;
					case 23: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel23); break;
					case 24: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel24); break;
					case 25: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel25); break;
					case 26: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel26); break;
					case 27: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel27); break;
					case 28: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel28); break;
					case 29: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel29); break;
					case 30: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColWidSel30); break;
				}
			}
			else {
				// Opaque palette: the code maps to the ColSel color with the same number.
				switch (color){
					case 1: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel01); break;
					case 2: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel02); break;
					case 3: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel03); break;
					case 4: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel04); break;
					case 5: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel05); break;
					case 6: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel06); break;
					case 7: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel07); break;
					case 8: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel08); break;
					case 9: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel09); break;
					case 10: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel10); break;
					case 11: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel11); break;
					case 12: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel12); break;
					case 13: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel13); break;
					case 14: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel14); break;
					case 15: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel15); break;
					case 16: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel16); break;
					case 17: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel17); break;
					case 18: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel18); break;
					case 19: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel19); break;
					case 20: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel20); break;
					case 21: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel21); break;
					case 22: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel22); break;
					case 23: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel23); break;
					case 24: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel24); break;
					case 25: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel25); break;
					case 26: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel26); break;
					case 27: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel27); break;
					case 28: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel28); break;
					case 29: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel29); break;
					case 30: views.setInt(R.id.ColorBody1, "setBackgroundResource", R.color.ColSel30); break;
				}
			}

			// The date label is built from the raw fechaEve text through AppUtils.formatDateLabel,
			// then " - " and the stored time.
			views.setTextViewText(R.id.TxtFecha1, AppUtils.formatDateLabel(c.getString(0)) + " - " + HoraEve);
			// Shows the truncated day count, which is negative for events more than a day in the
			// past, followed by the localized txtDias string.
			views.setTextViewText(R.id.TxtDias1, diasRestantes + " " + context.getString(R.string.txtDias));
			// Column 1 holds the title, stored either as plain text or in encrypted form,
			// depending on IsEncript.
			String titulo = c.getString(1);

			// Decryption failures are caught and printed, and titulo keeps the stored value, so
			// the widget shows the raw stored text instead of failing the whole update.
			if (tituloEnc) {
				try {
					titulo = CryptoUtil.decryptHex(clave, titulo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Every acute accent character (U+00B4) in the title is shown as an ASCII apostrophe.
			views.setTextViewText(R.id.TxtTitulo1, titulo.replace("\u00b4","'"));
			
			// Icon codes 0 to 83 map to ic_cat_00 through ic_cat_83 with the same number. Any
			// other value leaves the ic_cat_00 placeholder.
			switch (c.getInt(2)){
				case 0: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_00); break;
				case 1: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_01); break;
				case 2: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_02); break;
				case 3: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_03); break;
				case 4: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_04); break;
				case 5: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_05); break;
				case 6: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_06); break;
				case 7: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_07); break;
				case 8: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_08); break;
				case 9: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_09); break;
				case 10: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_10); break;
				case 11: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_11); break;
				case 12: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_12); break;
				case 13: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_13); break;
				case 14: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_14); break;
				case 15: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_15); break;
				case 16: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_16); break;
				case 17: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_17); break;
				case 18: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_18); break;
				case 19: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_19); break;
				case 20: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_20); break;
				case 21: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_21); break;
				case 22: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_22); break;
				case 23: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_23); break;
				case 24: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_24); break;
				case 25: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_25); break;
				case 26: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_26); break;
				case 27: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_27); break;
				case 28: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_28); break;
				case 29: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_29); break;
				case 30: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_30); break;
				case 31: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_31); break;
				case 32: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_32); break;
				case 33: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_33); break;
				case 34: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_34); break;
				case 35: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_35); break;
				case 36: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_36); break;
				case 37: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_37); break;
				case 38: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_38); break;
				case 39: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_39); break;
				case 40: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_40); break;
				case 41: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_41); break;
				case 42: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_42); break;
				case 43: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_43); break;
				case 44: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_44); break;
				case 45: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_45); break;
				case 46: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_46); break;
				case 47: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_47); break;
				case 48: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_48); break;
				case 49: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_49); break;
				case 50: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_50); break;
				case 51: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_51); break;
				case 52: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_52); break;
				case 53: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_53); break;
				case 54: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_54); break;
				case 55: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_55); break;
				case 56: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_56); break;
				case 57: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_57); break;
				case 58: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_58); break;
				case 59: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_59); break;
				case 60: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_60); break;
				case 61: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_61); break;
				case 62: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_62); break;
				case 63: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_63); break;
				case 64: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_64); break;
				case 65: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_65); break;
				case 66: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_66); break;
				case 67: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_67); break;
				case 68: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_68); break;
				case 69: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_69); break;
				case 70: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_70); break;
				case 71: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_71); break;
				case 72: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_72); break;
				case 73: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_73); break;
				case 74: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_74); break;
				case 75: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_75); break;
				case 76: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_76); break;
				case 77: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_77); break;
				case 78: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_78); break;
				case 79: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_79); break;
				case 80: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_80); break;
				case 81: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_81); break;
				case 82: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_82); break;
				case 83: views.setImageViewResource(R.id.ImgIcono1, R.mipmap.ic_cat_83); break;
			}
			// A notifi value of 0 hides the alarm image with INVISIBLE, which keeps its space in
			// the layout so the other views do not shift. Any other value leaves it as the layout
			// defines it.
			if(c.getInt(5) == 0){views.setViewVisibility(R.id.ImgAlarma1, View.INVISIBLE);}
		}

		// Moves to the second row if there is one. On an empty cursor or one with a single row
		// this returns false and slot 2 keeps its placeholders. Without a loop, the three
		// if-blocks are what limit the widget to three slots, matching LIMIT 3.
		if (c.moveToNext()) {

			// Slot 2 repeats slot 1's steps on the second row; only the target view ids differ.
			String HoraEve = c.getString(3);
			Calendar c1 = Calendar.getInstance();
			Calendar c2 = Calendar.getInstance();
			int dia = Integer.parseInt(c.getString(0).substring(0, 2));
			int mes = Integer.parseInt(c.getString(0).substring(3, 5));
			c2.set(Integer.parseInt(c.getString(0).substring(6, 10)), mes-1, dia);
			// Same day calculation as slot 1: the same fixed character positions for day, month
			// and year, and truncation toward zero when dividing by the day length.
			long milis1 = AppUtils.localTimeMillis(c1);
			long milis2 = AppUtils.localTimeMillis(c2);
			long diff = milis2 - milis1;
			long diffDays = diff / (24 * 60 * 60 * 1000);
			int days = (int) (diffDays);
			String diasRestantes = Integer.toString(days);

			int color = c.getInt(4);

			// Same thresholds and the same override order as slot 1, so two rows with equal day
			// counts get the same automatic color.
			if(autColo){

				if (diffDays < 16){color = 5;} else {color = 3;}
				if (diffDays < 4){color = 18;}
				if (diffDays < 1){color = 11;}
				if (diffDays < 0){color = 1;}
			}

			// Palette choice and the 1–30 range work as in slot 1; codes outside that range leave
			// the ColSel01 placeholder on ColorBody2.
			if(transp){
				switch (color){
					case 1: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel01); break;
					case 2: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel02); break;
					case 3: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel03); break;
					case 4: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel04); break;
					case 5: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel05); break;
					case 6: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel06); break;
					case 7: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel07); break;
					case 8: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel08); break;
					case 9: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel09); break;
					case 10: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel10); break;
					case 11: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel11); break;
					case 12: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel12); break;
					case 13: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel13); break;
					case 14: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel14); break;
					case 15: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel15); break;
					case 16: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel16); break;
					case 17: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel17); break;
					case 18: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel18); break;
					case 19: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel19); break;
					case 20: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel20); break;
					case 21: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel21); break;
					case 22: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel22); break;
					case 23: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel23); break;
					case 24: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel24); break;
					case 25: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel25); break;
					case 26: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel26); break;
					case 27: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel27); break;
					case 28: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel28); break;
					case 29: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel29); break;
					case 30: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColWidSel30); break;
				}
			}
			else {
				switch (color){
					case 1: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel01); break;
					case 2: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel02); break;
					case 3: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel03); break;
					case 4: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel04); break;
					case 5: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel05); break;
					case 6: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel06); break;
					case 7: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel07); break;
					case 8: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel08); break;
					case 9: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel09); break;
					case 10: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel10); break;
					case 11: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel11); break;
					case 12: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel12); break;
					case 13: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel13); break;
					case 14: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel14); break;
					case 15: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel15); break;
					case 16: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel16); break;
					case 17: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel17); break;
					case 18: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel18); break;
					case 19: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel19); break;
					case 20: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel20); break;
					case 21: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel21); break;
					case 22: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel22); break;
					case 23: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel23); break;
					case 24: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel24); break;
					case 25: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel25); break;
					case 26: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel26); break;
					case 27: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel27); break;
					case 28: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel28); break;
					case 29: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel29); break;
					case 30: views.setInt(R.id.ColorBody2, "setBackgroundResource", R.color.ColSel30); break;
				}
			}

			// Date and time label and day count for slot 2, built exactly as in slot 1.
			views.setTextViewText(R.id.TxtFecha2, AppUtils.formatDateLabel(c.getString(0)) + " - " + HoraEve);
			views.setTextViewText(R.id.TxtDias2, diasRestantes + " " + context.getString(R.string.txtDias));

			String titulo = c.getString(1);

			// A failed decryption again leaves the stored text in place instead of stopping the
			// update.
			if (tituloEnc) {
				try {
					titulo = CryptoUtil.decryptHex(clave, titulo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Same acute-accent substitution as slot 1.
			views.setTextViewText(R.id.TxtTitulo2, titulo.replace("\u00b4","'"));

			// Icon mapping for slot 2; values outside 0–83 keep ic_cat_00.
			switch (c.getInt(2)){
				case 0: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_00); break;
				case 1: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_01); break;
				case 2: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_02); break;
				case 3: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_03); break;
				case 4: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_04); break;
				case 5: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_05); break;
				case 6: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_06); break;
				case 7: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_07); break;
				case 8: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_08); break;
				case 9: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_09); break;
				case 10: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_10); break;
				case 11: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_11); break;
				case 12: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_12); break;
				case 13: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_13); break;
				case 14: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_14); break;
				case 15: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_15); break;
				case 16: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_16); break;
				case 17: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_17); break;
				case 18: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_18); break;
				case 19: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_19); break;
				case 20: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_20); break;
				case 21: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_21); break;
				case 22: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_22); break;
				case 23: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_23); break;
				case 24: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_24); break;
				case 25: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_25); break;
				case 26: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_26); break;
				case 27: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_27); break;
				case 28: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_28); break;
				case 29: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_29); break;
				case 30: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_30); break;
				case 31: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_31); break;
				case 32: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_32); break;
				case 33: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_33); break;
				case 34: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_34); break;
				case 35: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_35); break;
				case 36: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_36); break;
				case 37: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_37); break;
				case 38: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_38); break;
				case 39: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_39); break;
				case 40: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_40); break;
				case 41: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_41); break;
				case 42: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_42); break;
				case 43: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_43); break;
				case 44: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_44); break;
				case 45: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_45); break;
				case 46: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_46); break;
				case 47: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_47); break;
				case 48: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_48); break;
				case 49: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_49); break;
				case 50: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_50); break;
				case 51: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_51); break;
				case 52: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_52); break;
				case 53: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_53); break;
				case 54: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_54); break;
				case 55: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_55); break;
				case 56: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_56); break;
				case 57: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_57); break;
				case 58: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_58); break;
				case 59: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_59); break;
				case 60: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_60); break;
				case 61: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_61); break;
				case 62: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_62); break;
				case 63: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_63); break;
				case 64: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_64); break;
				case 65: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_65); break;
				case 66: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_66); break;
				case 67: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_67); break;
				case 68: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_68); break;
				case 69: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_69); break;
				case 70: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_70); break;
				case 71: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_71); break;
				case 72: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_72); break;
				case 73: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_73); break;
				case 74: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_74); break;
				case 75: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_75); break;
				case 76: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_76); break;
				case 77: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_77); break;
				case 78: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_78); break;
				case 79: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_79); break;
				case 80: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_80); break;
				case 81: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_81); break;
				case 82: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_82); break;
				case 83: views.setImageViewResource(R.id.ImgIcono2, R.mipmap.ic_cat_83); break;
			}
			// Alarm marker for slot 2 is hidden only when notifi is 0.
			if(c.getInt(5) == 0){views.setViewVisibility(R.id.ImgAlarma2, View.INVISIBLE);}
		}

		// The third moveToNext succeeds only when the cursor holds three rows; otherwise slot 3
		// keeps its placeholders.
		if (c.moveToNext()) {
			String HoraEve = c.getString(3);
			Calendar c1 = Calendar.getInstance();
			Calendar c2 = Calendar.getInstance();
			int dia = Integer.parseInt(c.getString(0).substring(0, 2));
			int mes = Integer.parseInt(c.getString(0).substring(3, 5));
			// Slot 3 parses fechaEve with the same fixed positions, so a malformed date on this
			// row also aborts the update before anything is pushed.
			c2.set(Integer.parseInt(c.getString(0).substring(6, 10)), mes-1, dia);
			long milis1 = AppUtils.localTimeMillis(c1);
			long milis2 = AppUtils.localTimeMillis(c2);
			long diff = milis2 - milis1;
			// Whole days are computed by the same truncating division, so slot 3's count matches
			// what slot 1 would show for the same date.
			long diffDays = diff / (24 * 60 * 60 * 1000);
			int days = (int) (diffDays);
			String diasRestantes = Integer.toString(days);

			int color = c.getInt(4);

			if(autColo){

				// Automatic color thresholds identical to the other slots.
				if (diffDays < 16){color = 5;} else {color = 3;}
				if (diffDays < 4){color = 18;}
				if (diffDays < 1){color = 11;}
				if (diffDays < 0){color = 1;}
			}

			// Transparent palette for slot 3, keyed by the same 1–30 codes.
			if(transp){
				switch (color){
					case 1: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel01); break;
					case 2: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel02); break;
					case 3: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel03); break;
					case 4: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel04); break;
					case 5: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel05); break;
					case 6: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel06); break;
					case 7: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel07); break;
					case 8: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel08); break;
					case 9: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel09); break;
					case 10: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel10); break;
					case 11: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel11); break;
					case 12: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel12); break;
					case 13: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel13); break;
					case 14: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel14); break;
					case 15: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel15); break;
					case 16: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel16); break;
					case 17: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel17); break;
					case 18: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel18); break;
					case 19: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel19); break;
					case 20: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel20); break;
					case 21: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel21); break;
					case 22: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel22); break;
					case 23: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel23); break;
					case 24: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel24); break;
					case 25: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel25); break;
					case 26: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel26); break;
					case 27: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel27); break;
					case 28: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel28); break;
					case 29: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel29); break;
					case 30: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColWidSel30); break;
				}
			}
			else {
				// Opaque palette for slot 3.
				switch (color){
					case 1: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel01); break;
					case 2: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel02); break;
					case 3: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel03); break;
					case 4: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel04); break;
					case 5: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel05); break;
					case 6: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel06); break;
					case 7: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel07); break;
					case 8: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel08); break;
					case 9: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel09); break;
					case 10: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel10); break;
					case 11: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel11); break;
					case 12: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel12); break;
					case 13: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel13); break;
					case 14: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel14); break;
					case 15: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel15); break;
					case 16: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel16); break;
					case 17: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel17); break;
					case 18: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel18); break;
					case 19: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel19); break;
					case 20: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel20); break;
					case 21: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel21); break;
					case 22: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel22); break;
					case 23: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel23); break;
					case 24: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel24); break;
					case 25: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel25); break;
					case 26: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel26); break;
					case 27: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel27); break;
					case 28: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel28); break;
					case 29: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel29); break;
					case 30: views.setInt(R.id.ColorBody3, "setBackgroundResource", R.color.ColSel30); break;
				}
			}

			// Text fields for slot 3, built the same way as the other slots.
			views.setTextViewText(R.id.TxtFecha3, AppUtils.formatDateLabel(c.getString(0)) + " - " + HoraEve);
			views.setTextViewText(R.id.TxtDias3, diasRestantes +" "+ context.getString(R.string.txtDias));

			String titulo = c.getString(1);

			// Decryption with the same key; on failure the raw stored title is shown.
			if (tituloEnc) {
				try {
					titulo = CryptoUtil.decryptHex(clave, titulo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Acute accents become apostrophes here too.
			views.setTextViewText(R.id.TxtTitulo3, titulo.replace("\u00b4","'"));

			// Icon mapping for slot 3 with the same 0–83 range.
			switch (c.getInt(2)){
				case 0: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_00); break;
				case 1: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_01); break;
				case 2: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_02); break;
				case 3: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_03); break;
				case 4: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_04); break;
				case 5: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_05); break;
				case 6: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_06); break;
				case 7: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_07); break;
				case 8: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_08); break;
				case 9: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_09); break;
				case 10: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_10); break;
				case 11: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_11); break;
				case 12: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_12); break;
				case 13: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_13); break;
				case 14: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_14); break;
				case 15: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_15); break;
				case 16: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_16); break;
				case 17: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_17); break;
				case 18: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_18); break;
				case 19: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_19); break;
				case 20: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_20); break;
				case 21: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_21); break;
				case 22: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_22); break;
				case 23: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_23); break;
				case 24: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_24); break;
				case 25: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_25); break;
				case 26: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_26); break;
				case 27: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_27); break;
				case 28: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_28); break;
				case 29: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_29); break;
				case 30: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_30); break;
				case 31: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_31); break;
				case 32: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_32); break;
				case 33: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_33); break;
				case 34: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_34); break;
				case 35: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_35); break;
				case 36: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_36); break;
				case 37: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_37); break;
				case 38: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_38); break;
				case 39: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_39); break;
				case 40: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_40); break;
				case 41: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_41); break;
				case 42: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_42); break;
				case 43: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_43); break;
				case 44: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_44); break;
				case 45: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_45); break;
				case 46: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_46); break;
				case 47: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_47); break;
				case 48: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_48); break;
				case 49: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_49); break;
				case 50: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_50); break;
				case 51: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_51); break;
				case 52: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_52); break;
				case 53: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_53); break;
				case 54: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_54); break;
				case 55: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_55); break;
				case 56: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_56); break;
				case 57: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_57); break;
				case 58: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_58); break;
				case 59: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_59); break;
				case 60: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_60); break;
				case 61: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_61); break;
				case 62: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_62); break;
				case 63: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_63); break;
				case 64: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_64); break;
				case 65: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_65); break;
				case 66: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_66); break;
				case 67: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_67); break;
				case 68: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_68); break;
				case 69: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_69); break;
				case 70: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_70); break;
				case 71: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_71); break;
				case 72: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_72); break;
				case 73: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_73); break;
				case 74: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_74); break;
				case 75: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_75); break;
				case 76: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_76); break;
				case 77: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_77); break;
				case 78: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_78); break;
				case 79: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_79); break;
				case 80: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_80); break;
				case 81: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_81); break;
				case 82: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_82); break;
				case 83: views.setImageViewResource(R.id.ImgIcono3, R.mipmap.ic_cat_83); break;
			}
			// Alarm marker for slot 3, hidden only when notifi is 0.
			if(c.getInt(5) == 0){views.setViewVisibility(R.id.ImgAlarma3, View.INVISIBLE);}
		}

		// The cursor is closed after all three slots have been read, before the database is
		// released.
		c.close();

		// Matches the openDatabase call above; the order is cursor first, then database.
		DatabaseManager.getInstance().closeDatabase();

		// Sends the finished views to the host for this one widget id, replacing what it showed
		// before.
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Called by the system with every widget id of this provider that needs redrawing. It
	 * initializes the database manager once and then refreshes each id with the same logic.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		
		// Initializes the shared DatabaseManager with a new DatabaseHelper on this context on
		// every update. It must come before the loop, because updateWidget reads the instance
		// through getInstance.
		DatabaseManager.initializeInstance2(new DatabaseHelper(context));

		// Each widget instance is redrawn on its own, so an exception while rendering one id stops
		// the loop before the remaining ids are updated.
		for (int appWidgetId : appWidgetIds) {

			// All instances show the same three rows and preferences; the id only selects the
			// target widget and the PendingIntent request code.
			updateWidget(context, appWidgetManager, appWidgetId);
		}
	}

}
