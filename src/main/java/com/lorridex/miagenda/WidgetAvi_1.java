/*
 * Builds a home-screen widget that shows the one record from the tAvisos table flagged for the
 * widget and not deleted, taking the one with the lowest fechaOrd. onUpdate first registers a
 * DatabaseHelper with DatabaseManager, then calls updateWidget once for each widget id.
 * updateWidget fills a fresh RemoteViews with placeholder text and default colors, then reads
 * display settings from the default SharedPreferences. It queries the database and, if a row comes
 * back, overwrites the placeholders with its date, time, day count, title, icon and color. The
 * finished views are pushed to the AppWidgetManager whether or not a row was found.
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
 * The provider keeps no fields; every value comes from preferences and the database on each
 * update.
 */
public class WidgetAvi_1 extends AppWidgetProvider {

    /**
     * Static, so other code can refresh a widget without a provider instance, but only after
     * DatabaseManager has been initialized, as onUpdate does. The same id is the target of
     * updateAppWidget and the request code of the click PendingIntent.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int idAleatorio) {

            RemoteViews avisoActual = new RemoteViews(context.getPackageName(), R.layout.widget_avi_1);

            Intent intentInic = new Intent(context, ActivityLogin.class);
            // Using the widget id as the request code gives each widget its own PendingIntent.
            // FLAG_UPDATE_CURRENT reuses a matching one and replaces its extras instead of
            // creating another.
            PendingIntent pendingInic = PendingIntent.getActivity(context, idAleatorio, intentInic, PendingIntent.FLAG_UPDATE_CURRENT);

            // Tapping the colored body of the widget opens ActivityLogin.
            avisoActual.setOnClickPendingIntent(R.id.ColorBody, pendingInic);

            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(context);
            boolean autoColor = sharedPref.getBoolean("IsAutoColor", false);
            boolean widgetTrasp = sharedPref.getBoolean("IsWidgetAviTransp", true);
            // The theme is stored as a string and parsed. A value that is not an integer throws
            // NumberFormatException and stops the update before anything is drawn.
            int tema = Integer.parseInt(sharedPref.getString("temaApp", "1"));

            // Title text uses this size, and the date and day lines are 4 smaller, so the default
            // 16 gives 16 for the title and 12 for the other two.
            int tamano = Integer.parseInt(sharedPref.getString("tamanoTexto", "16"));

            boolean cifrado = sharedPref.getBoolean("IsEncript", false);
            // The key is read and decoded on every update, but it is only used further down when
            // IsEncript is true.
            String clave = AppUtils.decodeText(sharedPref.getString("KeyEncript", ""));

            // Starts at 0, which matches no case in either color switch, so a row whose color code
            // falls outside 1 to 30 leaves the body at the ColSel01 default set below.
            int colorFicha = 0;
            String titulo = "-----------------------------";
            String fecha = "00/00/0000";
            String dias = "0 " + context.getString(R.string.txtDias);
            String diasInt;
            int mi_drawable;

            // These placeholders and defaults stay on screen when the query returns no row,
            // because every later setter sits inside the moveToFirst branch.
            avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel01);
            avisoActual.setImageViewResource(R.id.ImgIcono, R.mipmap.ic_cat_00);
            avisoActual.setTextViewText(R.id.TxtTitulo, titulo);
            avisoActual.setTextViewText(R.id.TxtFecha, fecha);
            avisoActual.setTextViewText(R.id.TxtDias, dias);
            avisoActual.setInt(R.id.ImgAlarma, "setBackgroundResource", R.mipmap.img_alarma);
            avisoActual.setFloat(R.id.TxtTitulo, "setTextSize", tamano);
            avisoActual.setFloat(R.id.TxtFecha, "setTextSize", tamano - 4);
            avisoActual.setFloat(R.id.TxtDias, "setTextSize", tamano - 4);

            // Paired with closeDatabase after the cursor is closed. Each update opens and releases
            // the shared database once.
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            // LIMIT 1 with ORDER BY fechaOrd picks only the earliest flagged, undeleted record.
            // The code below reads its columns by position: 0 is the event date, 1 the title, 2
            // the icon code, 3 the time, 4 the color code and 5 the notification flag.
            String query = "SELECT fechaEve, titulo, icono, horaEve, color, notifi FROM tAvisos WHERE widget = '1' AND isDel='false' ORDER BY fechaOrd LIMIT 1";
            Cursor cursor = db.rawQuery(query, null);

            // Runs only when a row exists. Otherwise the cursor is closed and the placeholders are
            // pushed.
            if (cursor.moveToFirst()) {
                String horaEvento = cursor.getString(3);
                Calendar fechaProx = Calendar.getInstance();
                Calendar fechaAct = Calendar.getInstance();

                // The date text is read by fixed positions: the day is chars 0 to 1, the month
                // chars 3 to 4 and the year chars 6 to 9. So it must have two-digit day and month,
                // single separators and a four-digit year. Shorter text throws
                // StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
                int dia = Integer.parseInt(cursor.getString(0).substring(0,2));
                int mes = Integer.parseInt(cursor.getString(0).substring(3,5));
                int annio = Integer.parseInt(cursor.getString(0).substring(6,10));
                // Calendar months are zero-based, hence mes-1. Only year, month and day are set,
                // so fechaProx keeps the current time of day taken at getInstance.
                fechaProx.set(annio, mes-1, dia);

                // The millisecond difference is divided by 86,400,000 ms per day and cast to int,
                // which truncates toward zero. A gap of 2.5 days gives 2, a gap of -0.5 days gives
                // 0 and a gap of -1.5 days gives -1.
                int dias_dif = (int) ((AppUtils.localTimeMillis(fechaProx) - AppUtils.localTimeMillis(fechaAct)) / (1000 * 60 * 60 * 24));
                diasInt = Integer.toString(dias_dif);

                // The stored color code, which the auto-color block below may replace.
                colorFicha = cursor.getInt(4);

                // Automatic color depending on the days left until the event
                if (autoColor){
                    // The checks run from widest to narrowest, so the last true one wins. For
                    // example, 10 days gives 3, then 5, and stays 5. 2 days ends at 18, 0 days at
                    // 11, and any negative count at 1. Counts of 16 or more keep 3.
                    colorFicha = 3;
                    if (dias_dif < 16) colorFicha = 5;
                    if (dias_dif < 4) colorFicha = 18;
                    if (dias_dif < 1) colorFicha = 11;
                    if (dias_dif < 0) colorFicha = 1;
                }

                // In transparent mode the outer ColorBase is made transparent and the body uses
                // the ColWidSel set. Otherwise the base follows the app theme and the body uses
                // the ColSel set. In both cases the color code picks the resource number with the
                // same index.
                if (widgetTrasp) {
                    avisoActual.setInt(R.id.ColorBase, "setBackgroundResource", R.color.ColTransp);
                    switch (colorFicha) {
                        case 1: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel01); break;
                        case 2: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel02); break;
                        case 3: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel03); break;
                        case 4: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel04); break;
                        case 5: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel05); break;
                        case 6: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel06); break;
                        case 7: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel07); break;
                        case 8: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel08); break;
                        case 9:  avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel09); break;
                        case 10: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel10); break;
                        case 11: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel11); break;
                        case 12: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel12); break;
                        case 13: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel13); break;
                        case 14: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel14); break;
                        case 15: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel15); break;
                        case 16: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel16); break;
                        case 17: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel17); break;
                        case 18: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel18); break;
                        case 19: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel19); break;
                        case 20: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel20); break;
                        case 21: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel21); break;
                        case 22: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel22); break;
                        case 23: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel23); break;
                        case 24: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel24); break;
                        case 25: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel25); break;
                        case 26: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel26); break;
                        case 27: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel27); break;
                        case 28: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel28); break;
                        case 29: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel29); break;
                        case 30: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel30); break;
                    }
                } else {
                    // Theme values outside 1 to 7 match no case and leave ColorBase with whatever
                    // background the layout gives it.
                    switch (tema) {
                        case 1: avisoActual.setInt(R.id.ColorBase, "setBackgroundResource", R.color.blaApp); break;
                        case 2: avisoActual.setInt(R.id.ColorBase, "setBackgroundResource", R.color.oliApp); break;
                        case 3: avisoActual.setInt(R.id.ColorBase, "setBackgroundResource", R.color.verApp); break;
                        case 4: avisoActual.setInt(R.id.ColorBase, "setBackgroundResource", R.color.azuApp); break;
                        case 5: avisoActual.setInt(R.id.ColorBase, "setBackgroundResource", R.color.narApp); break;
                        case 6: avisoActual.setInt(R.id.ColorBase, "setBackgroundResource", R.color.rojApp); break;
                        case 7: avisoActual.setInt(R.id.ColorBase, "setBackgroundResource", R.color.negApp); break;
                    }
                    switch (colorFicha) {
                        case 1: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel01); break;
                        case 2: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel02); break;
                        case 3: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel03); break;
                        case 4: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel04); break;
                        case 5: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel05); break;
                        case 6: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel06); break;
                        case 7: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel07); break;
                        case 8: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel08); break;
                        case 9: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel09); break;
                        case 10: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel10); break;
                        case 11: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel11); break;
                        case 12: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel12); break;
                        case 13: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel13); break;
                        case 14: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel14); break;
                        case 15: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel15); break;
                        case 16: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel16); break;
                        case 17: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel17); break;
                        case 18: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel18); break;
                        case 19: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel19); break;
                        case 20: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel20); break;
                        case 21: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel21); break;
                        case 22: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel22); break;
                        case 23: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel23); break;
                        case 24: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel24); break;
                        case 25: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel25); break;
                        case 26: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel26); break;
                        case 27: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel27); break;
                        case 28: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel28); break;
                        case 29: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel29); break;
                        case 30: avisoActual.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel30); break;
                    }
                }

                // The raw date text is formatted by AppUtils and joined to the stored time with "
                // - " for the date line.
                String cadena = AppUtils.formatDateLabel(cursor.getString(0));
                fecha = cadena + " - " + horaEvento;

                // The day line shows the signed day count from above, so past events show a
                // negative number.
                dias = diasInt + " " + context.getString(R.string.txtDias);
                titulo = cursor.getString(1);

                // When encryption is on, the stored title is decrypted with the decoded key. If
                // decryption throws, the exception is only printed and the widget shows the stored
                // text as it is.
                if (cifrado) {
                    try {
                        titulo = CryptoUtil.decryptHex(clave, titulo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Icon codes 0 to 83 map to the icon resource with the same number. Any other
                // value falls back to ic_cat_00, the same icon used as the placeholder.
                switch (cursor.getInt(2)) {
                    case 0: mi_drawable = R.mipmap.ic_cat_00; break;
                    case 1: mi_drawable = R.mipmap.ic_cat_01; break;
                    case 2: mi_drawable = R.mipmap.ic_cat_02; break;
                    case 3: mi_drawable = R.mipmap.ic_cat_03; break;
                    case 4: mi_drawable = R.mipmap.ic_cat_04; break;
                    case 5: mi_drawable = R.mipmap.ic_cat_05; break;
                    case 6: mi_drawable = R.mipmap.ic_cat_06; break;
                    case 7: mi_drawable = R.mipmap.ic_cat_07; break;
                    case 8: mi_drawable = R.mipmap.ic_cat_08; break;
                    case 9: mi_drawable = R.mipmap.ic_cat_09; break;
                    case 10: mi_drawable = R.mipmap.ic_cat_10; break;
                    case 11: mi_drawable = R.mipmap.ic_cat_11; break;
                    case 12: mi_drawable = R.mipmap.ic_cat_12; break;
                    case 13: mi_drawable = R.mipmap.ic_cat_13; break;
                    case 14: mi_drawable = R.mipmap.ic_cat_14; break;
                    case 15: mi_drawable = R.mipmap.ic_cat_15; break;
                    case 16: mi_drawable = R.mipmap.ic_cat_16; break;
                    case 17: mi_drawable = R.mipmap.ic_cat_17; break;
                    case 18: mi_drawable = R.mipmap.ic_cat_18; break;
                    case 19: mi_drawable = R.mipmap.ic_cat_19; break;
                    case 20: mi_drawable = R.mipmap.ic_cat_20; break;
                    case 21: mi_drawable = R.mipmap.ic_cat_21; break;
                    case 22: mi_drawable = R.mipmap.ic_cat_22; break;
                    case 23: mi_drawable = R.mipmap.ic_cat_23; break;
                    case 24: mi_drawable = R.mipmap.ic_cat_24; break;
                    case 25: mi_drawable = R.mipmap.ic_cat_25; break;
                    case 26: mi_drawable = R.mipmap.ic_cat_26; break;
                    case 27: mi_drawable = R.mipmap.ic_cat_27; break;
                    case 28: mi_drawable = R.mipmap.ic_cat_28; break;
                    case 29: mi_drawable = R.mipmap.ic_cat_29; break;
                    case 30: mi_drawable = R.mipmap.ic_cat_30; break;
                    case 31: mi_drawable = R.mipmap.ic_cat_31; break;
                    case 32: mi_drawable = R.mipmap.ic_cat_32; break;
                    case 33: mi_drawable = R.mipmap.ic_cat_33; break;
                    case 34: mi_drawable = R.mipmap.ic_cat_34; break;
                    case 35: mi_drawable = R.mipmap.ic_cat_35; break;
                    case 36: mi_drawable = R.mipmap.ic_cat_36; break;
                    case 37: mi_drawable = R.mipmap.ic_cat_37; break;
                    case 38: mi_drawable = R.mipmap.ic_cat_38; break;
                    case 39: mi_drawable = R.mipmap.ic_cat_39; break;
                    case 40: mi_drawable = R.mipmap.ic_cat_40; break;
                    case 41: mi_drawable = R.mipmap.ic_cat_41; break;
                    case 42: mi_drawable = R.mipmap.ic_cat_42; break;
                    case 43: mi_drawable = R.mipmap.ic_cat_43; break;
                    case 44: mi_drawable = R.mipmap.ic_cat_44; break;
                    case 45: mi_drawable = R.mipmap.ic_cat_45; break;
                    case 46: mi_drawable = R.mipmap.ic_cat_46; break;
                    case 47: mi_drawable = R.mipmap.ic_cat_47; break;
                    case 48: mi_drawable = R.mipmap.ic_cat_48; break;
                    case 49: mi_drawable = R.mipmap.ic_cat_49; break;
                    case 50: mi_drawable = R.mipmap.ic_cat_50; break;
                    case 51: mi_drawable = R.mipmap.ic_cat_51; break;
                    case 52: mi_drawable = R.mipmap.ic_cat_52; break;
                    case 53: mi_drawable = R.mipmap.ic_cat_53; break;
                    case 54: mi_drawable = R.mipmap.ic_cat_54; break;
                    case 55: mi_drawable = R.mipmap.ic_cat_55; break;
                    case 56: mi_drawable = R.mipmap.ic_cat_56; break;
                    case 57: mi_drawable = R.mipmap.ic_cat_57; break;
                    case 58: mi_drawable = R.mipmap.ic_cat_58; break;
                    case 59: mi_drawable = R.mipmap.ic_cat_59; break;
                    case 60: mi_drawable = R.mipmap.ic_cat_60; break;
                    case 61: mi_drawable = R.mipmap.ic_cat_61; break;
                    case 62: mi_drawable = R.mipmap.ic_cat_62; break;
                    case 63: mi_drawable = R.mipmap.ic_cat_63; break;
                    case 64: mi_drawable = R.mipmap.ic_cat_64; break;
                    case 65: mi_drawable = R.mipmap.ic_cat_65; break;
                    case 66: mi_drawable = R.mipmap.ic_cat_66; break;
                    case 67: mi_drawable = R.mipmap.ic_cat_67; break;
                    case 68: mi_drawable = R.mipmap.ic_cat_68; break;
                    case 69: mi_drawable = R.mipmap.ic_cat_69; break;
                    case 70: mi_drawable = R.mipmap.ic_cat_70; break;
                    case 71: mi_drawable = R.mipmap.ic_cat_71; break;
                    case 72: mi_drawable = R.mipmap.ic_cat_72; break;
                    case 73: mi_drawable = R.mipmap.ic_cat_73; break;
                    case 74: mi_drawable = R.mipmap.ic_cat_74; break;
                    case 75: mi_drawable = R.mipmap.ic_cat_75; break;
                    case 76: mi_drawable = R.mipmap.ic_cat_76; break;
                    case 77: mi_drawable = R.mipmap.ic_cat_77; break;
                    case 78: mi_drawable = R.mipmap.ic_cat_78; break;
                    case 79: mi_drawable = R.mipmap.ic_cat_79; break;
                    case 80: mi_drawable = R.mipmap.ic_cat_80; break;
                    case 81: mi_drawable = R.mipmap.ic_cat_81; break;
                    case 82: mi_drawable = R.mipmap.ic_cat_82; break;
                    case 83: mi_drawable = R.mipmap.ic_cat_83; break;
                    default: mi_drawable = R.mipmap.ic_cat_00;
                }

                // The computed strings replace the placeholders set before the query; until here
                // the widget still holds the defaults.
                avisoActual.setTextViewText(R.id.TxtFecha, fecha);
                avisoActual.setTextViewText(R.id.TxtDias, dias);
                // Acute accents in the title are shown as plain apostrophes.
                avisoActual.setTextViewText(R.id.TxtTitulo, titulo.replace("´", "'"));
                avisoActual.setImageViewResource(R.id.ImgIcono, mi_drawable);
                // A notification flag of 0 hides the alarm image. Any other value leaves it as the
                // layout shows it, with the img_alarma background set earlier.
                if (cursor.getInt(5) == 0) {
                    avisoActual.setViewVisibility(R.id.ImgAlarma, View.INVISIBLE);
                }
            }
            // The cursor is closed before the database is released, so it is not read after its
            // connection goes away.
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();

        // Runs on both paths, so a widget with no matching record still gets refreshed with the
        // placeholder views.
        appWidgetManager.updateAppWidget(idAleatorio, avisoActual);
    }

    /**
     * DatabaseManager is given a new DatabaseHelper on every update, before any updateWidget call,
     * because updateWidget reaches the database only through DatabaseManager.getInstance().
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Perform this loop procedure for each App Widget that belongs to this provider
        DatabaseManager.initializeInstance2(new DatabaseHelper(context));

        // Each id is refreshed in turn with its own query and RemoteViews. With several widgets,
        // each one repeats the same query and shows the same record.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

}
