/*
 * Draws home-screen widgets that each show one note from the tNotas table. Each widget's note code
 * is kept in the WidgetPrefs shared preferences under cod_ plus the widget id. onDeleted drops
 * those entries, and onUpdate sets up the database manager and redraws each given widget through
 * updateWidget. updateWidget reads the note row and picks header, base and body colors from the
 * theme and the note color, following the transparency preference. It decrypts title and text when
 * encryption is on, attaches the picture for image notes and pushes the result to the widget
 * manager.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

public class WidgetNotas extends AppWidgetProvider {
    /**
     * Public and static so a single widget can be redrawn, but DatabaseManager must already be set
     * up, as onUpdate does first. If no row matches the stored code, the widget is left as it was,
     * while the cursor and database are still closed.
     */
    public static void updateWidget(Context context, AppWidgetManager widgetManager, int widgetId) {

        Intent intent;
        PendingIntent pendingIntent;

        intent = new Intent(context, ActivityLogin.class);

        // Using the widget id as request code gives each widget its own PendingIntent, and
        // FLAG_UPDATE_CURRENT updates an existing match; tapping the base opens ActivityLogin.
        pendingIntent = PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_notas);

        view.setOnClickPendingIntent(R.id.ColorBase, pendingIntent);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // IsWidgetNotTransp defaults to true and selects the transparent branch; temaApp defaults
        // to 1 and tamanoTexto to 16.
        boolean green = prefs.getBoolean("IsWidgetNotTransp", true);
        int aux = Integer.parseInt(prefs.getString("temaApp", "1"));
        int txttam = Integer.parseInt(prefs.getString("tamanoTexto", "16"));

        // The key goes through AppUtils.decodeText and is used only when IsEncript is true.
        boolean enc = prefs.getBoolean("IsEncript", false);
        String key = AppUtils.decodeText(prefs.getString("KeyEncript", ""));

        SharedPreferences sharedprefs;
        String tag;

        sharedprefs = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE);
        // 000000 is the fallback when this widget has no stored code, and the widget is then
        // redrawn only if a note has that code.
        tag = sharedprefs.getString("cod_" + widgetId, "000000");

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Values below are read by index, so column order matters: 0 fecha, 1 hora, 2 titulo, 3
        // texto, 4 color, 5 tipNota.
        String query = "SELECT fecha, hora, titulo, texto, color, tipNota FROM tNotas WHERE codNot = '" + tag + "' ";

        Cursor cur = db.rawQuery(query, null);
        // moveToFirst is false when no note matches, and then nothing runs until the cursor is
        // closed.
        if (cur.moveToFirst()) {
            // Transparent style: the base gets ColTransp, the text keeps the app's regular colors,
            // only the header takes the theme color, and the body uses the ColWidSel palette.
            if (green) {

                view.setInt(R.id.ColorBase, "setBackgroundResource", R.color.ColTransp);

                view.setTextColor(R.id.TxtTitulo, ContextCompat.getColor(context, R.color.ColTextos));
                view.setTextColor(R.id.TxtFecha, ContextCompat.getColor(context, R.color.ColFecha));
                view.setTextColor(R.id.TxtHora, ContextCompat.getColor(context, R.color.ColHora));

                // Themes 1 to 7 pick the header color; any other number leaves the layout's own
                // header background.
                switch (aux) {

                    case 1:
                        view.setInt(R.id.ColorCabe, "setBackgroundResource", R.color.blaApp);
                        break;

                    case 2:
                        view.setInt(R.id.ColorCabe, "setBackgroundResource", R.color.oliApp);
                        break;

                    case 3:
                        view.setInt(R.id.ColorCabe, "setBackgroundResource", R.color.verApp);
                        break;

                    case 4:
                        view.setInt(R.id.ColorCabe, "setBackgroundResource", R.color.azuApp);
                        break;

                    case 5:
                        view.setInt(R.id.ColorCabe, "setBackgroundResource", R.color.narApp);
                        break;

                    case 6:
                        view.setInt(R.id.ColorCabe, "setBackgroundResource", R.color.rojApp);
                        break;

                    case 7:
                        view.setInt(R.id.ColorCabe, "setBackgroundResource", R.color.negApp);
                        break;

                }

                // Note colors 1 to 20 pick the body from ColWidSel01 to ColWidSel20; other values
                // leave the layout default.
                switch (cur.getInt(4)) {

                    case 1:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel01);
                        break;

                    case 2:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel02);
                        break;

                    case 3:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel03);
                        break;

                    case 4:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel04);
                        break;

                    case 5:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel05);
                        break;

                    case 6:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel06);
                        break;

                    case 7:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel07);
                        break;

                    case 8:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel08);
                        break;

                    case 9:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel09);
                        break;

                    case 10:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel10);
                        break;

                    case 11:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel11);
                        break;

                    case 12:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel12);
                        break;

                    case 13:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel13);
                        break;

                    case 14:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel14);
                        break;

                    case 15:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel15);
                        break;

                    case 16:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel16);
                        break;

                    case 17:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel17);
                        break;

                    case 18:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel18);
                        break;

                    case 19:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel19);
                        break;

                    case 20:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColWidSel20);
                        break;

                }

            } else {

                // Opaque style: widget-specific text colors, base and header from the theme's App
                // and Bar pair, and the body from the ColSel palette.
                view.setTextColor(R.id.TxtTitulo, ContextCompat.getColor(context, R.color.ColTitWid));
                view.setTextColor(R.id.TxtFecha, ContextCompat.getColor(context, R.color.ColFecWid));
                view.setTextColor(R.id.TxtHora, ContextCompat.getColor(context, R.color.ColHorWid));

                switch (aux) {

                    case 1:

                        view.setInt(R.id.ColorBase, "setBackgroundResource", R.color.blaApp);
                        view.setInt(R.id.ColorCabe, "setBackgroundResource", R.color.blaBar);
                        break;

                    case 2:

                        view.setInt(R.id.ColorBase, "setBackgroundResource", R.color.oliApp);
                        view.setInt(R.id.ColorCabe, "setBackgroundResource", R.color.oliBar);
                        break;

                    case 3:

                        view.setInt(R.id.ColorBase, "setBackgroundResource", R.color.verApp);
                        view.setInt(R.id.ColorCabe, "setBackgroundResource", R.color.verBar);
                        break;

                    case 4:

                        view.setInt(R.id.ColorBase, "setBackgroundResource", R.color.azuApp);
                        view.setInt(R.id.ColorCabe, "setBackgroundResource", R.color.azuBar);
                        break;

                    case 5:

                        view.setInt(R.id.ColorBase, "setBackgroundResource", R.color.narApp);
                        view.setInt(R.id.ColorCabe, "setBackgroundResource", R.color.narBar);
                        break;

                    case 6:

                        view.setInt(R.id.ColorBase, "setBackgroundResource", R.color.rojApp);
                        view.setInt(R.id.ColorCabe, "setBackgroundResource", R.color.rojBar);
                        break;

                    case 7:

                        view.setInt(R.id.ColorBase, "setBackgroundResource", R.color.negApp);
                        view.setInt(R.id.ColorCabe, "setBackgroundResource", R.color.negBar);
                        break;

                }

                // Same 1 to 20 mapping as the transparent branch, but to the ColSel colors.
                switch (cur.getInt(4)) {

                    case 1:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel01);
                        break;

                    case 2:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel02);
                        break;

                    case 3:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel03);
                        break;

                    case 4:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel04);
                        break;

                    case 5:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel05);
                        break;

                    case 6:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel06);
                        break;

                    case 7:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel07);
                        break;

                    case 8:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel08);
                        break;

                    case 9:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel09);
                        break;

                    case 10:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel10);
                        break;

                    case 11:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel11);
                        break;

                    case 12:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel12);
                        break;

                    case 13:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel13);
                        break;

                    case 14:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel14);
                        break;

                    case 15:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel15);
                        break;

                    case 16:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel16);
                        break;

                    case 17:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel17);
                        break;

                    case 18:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel18);
                        break;

                    case 19:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel19);
                        break;

                    case 20:
                        view.setInt(R.id.ColorBody, "setBackgroundResource", R.color.ColSel20);
                        break;

                }

            }

            // With the default size 16, date and time show at 12 and 10, the title at 17 and the
            // body at 12.
            view.setTextViewText(R.id.TxtFecha, cur.getString(0));
            view.setFloat(R.id.TxtFecha, "setTextSize", (float) (txttam - 4));

            view.setTextViewText(R.id.TxtHora, cur.getString(1));
            view.setFloat(R.id.TxtHora, "setTextSize", (float) (txttam - 6));

            String tit = cur.getString(2);
            String txt = cur.getString(3);

            // Each field is decrypted on its own, and a failure is only printed, so that field is
            // shown as stored.
            if (enc) {

                try {
                    tit = CryptoUtil.decryptHex(key, tit);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    txt = CryptoUtil.decryptHex(key, txt);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Every acute accent in title and text is shown as an apostrophe; this runs after
            // decryption so it acts on the plain text.
            tit = tit.replace("´", "'");
            txt = txt.replace("´", "'");

            view.setTextViewText(R.id.TxtTitulo, tit);
            view.setFloat(R.id.TxtTitulo, "setTextSize", (float) (txttam + 1));

            view.setTextViewText(R.id.TxtTexto, txt);
            view.setFloat(R.id.TxtTexto, "setTextSize", (float) (txttam - 4));

            String tip = cur.getString(5);

            // The image view starts hidden and is shown only for notes of type I.
            view.setViewVisibility(R.id.ImgImagen, View.INVISIBLE);

            if (tip.equals("I")) {

                // Image notes load the file named by the note code from the app's external
                // Pictures/not folder at full resolution, sample size 1.
                BitmapFactory.Options options;
                options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                Bitmap bitmap = BitmapFactory.decodeFile(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) +
                        "/not/" + tag, options);

                view.setViewVisibility(R.id.ImgImagen, View.VISIBLE);
                view.setImageViewBitmap(R.id.ImgImagen, bitmap);

            }

            // Reached only when a matching row exists.
            widgetManager.updateAppWidget(widgetId, view);
        }

        cur.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    @Override
    public void onDeleted(Context context, int[] iDs) {

        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        // Removes the stored code of each deleted widget so WidgetPrefs keeps no entries for
        // removed ids; apply writes in the background.
        for (int ID : iDs) {

            preferences = context.getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE);
            editor = preferences.edit();
            editor.remove("cod_" + ID);
            editor.apply();

        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager widgetManager, int[] ids) {

        // Must come before the loop, since updateWidget opens the database through
        // DatabaseManager.getInstance().
        DatabaseManager.initializeInstance2(new DatabaseHelper(context));

        // Each id is redrawn on its own; an empty array only sets up the manager.
        for (int aux: ids) {

            updateWidget(context, widgetManager, aux);

        }

    }

}
