/*
 * Static helpers shared by the app's screens, receivers and report code. The class holds no
 * fields, so each call works only from its arguments, the Context and the default
 * SharedPreferences. Theme indices 1 to 7 pick drawables, colors and icons. Schedule and cancel
 * calls pair up through the same request code and receiver class, so AlarmManager can match the
 * PendingIntent; dates arrive as "dd/MM/yyyy" text and offsets as "HH:mm". The PDF helpers pass a
 * vertical cursor between calls: drawTitleBlock heads the first page, the wrapped-text methods
 * return the next y and open pages through startNewPage when space runs out, and drawFooter closes
 * the last page.
 */
package com.lorridex.miagenda;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import crl.android.pdfwriter.PDFWriter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class AppUtils
{

    static void openHuaweiAppMarket(Context context, String packageName)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("appmarket://details?id="+packageName));
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        for (ResolveInfo info : list)
        {
            if (info.activityInfo.applicationInfo.packageName.equals("com.huawei.appmarket"))
            {
                ComponentName componentName = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                // NEW_TASK is required when context is not an Activity; CLEAR_TOP and
                // RESET_TASK_IF_NEEDED bring the store's existing task to this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setComponent(componentName);
                context.startActivity(intent);
                // The first matching activity is enough.
                break;
            }
        }
    }

    /**
     * Forces both reminder widget providers to redraw by sending each one an explicit
     * ACTION_APPWIDGET_UPDATE broadcast that carries all of its placed widget ids, so their update
     * handler runs at once. If no widget of a kind is placed, its id array is empty and the
     * broadcast still goes out.
     */
    static void updateAviWidgets(Context context)
    {
        //widget aviso1
        Intent intent1 = new Intent(context, WidgetAvi_1.class);
        intent1.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager widgetManager1 = AppWidgetManager.getInstance(context.getApplicationContext());
        ComponentName widgetComponent1 = new ComponentName(context.getApplicationContext(), WidgetAvi_1.class);
        // Ids are looked up per provider class, so each broadcast only covers widgets of its own
        // kind.
        int[] widgetIds1 = widgetManager1.getAppWidgetIds(widgetComponent1);
        intent1.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds1);
        context.sendBroadcast(intent1);

        //widget aviso3
        Intent intent2 = new Intent(context, WidgetAvi_3.class);
        intent2.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager widgetManager2 = AppWidgetManager.getInstance(context.getApplicationContext());
        ComponentName widgetComponent2 = new ComponentName(context.getApplicationContext(), WidgetAvi_3.class);
        int[] widgetIds2 = widgetManager2.getAppWidgetIds(widgetComponent2);
        intent2.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds2);
        context.sendBroadcast(intent2);
    }

    /**
     * Same refresh as updateAviWidgets, for the notes widget provider only.
     */
    static void updateNotasWidget(Context context)
    {
        Intent intent = new Intent(context, WidgetNotas.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context.getApplicationContext());
        ComponentName widgetComponent = new ComponentName(context.getApplicationContext(), WidgetNotas.class);
        int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        context.sendBroadcast(intent);
    }

    /**
     * Maps the event color index 1 to 7 to its normal list-row background; any other value leaves
     * the panel's current background in place.
     */
    static void setDefaultItemBackground(int colorEvt, LinearLayout panelItem)
    {
        switch (colorEvt)
        {
            case 1:
                panelItem.setBackgroundResource(R.drawable.lst_fondo_item_coldef1);
                break;
            case 2:
                panelItem.setBackgroundResource(R.drawable.lst_fondo_item_coldef2);
                break;
            case 3:
                panelItem.setBackgroundResource(R.drawable.lst_fondo_item_coldef3);
                break;
            case 4:
                panelItem.setBackgroundResource(R.drawable.lst_fondo_item_coldef4);
                break;
            case 5:
                panelItem.setBackgroundResource(R.drawable.lst_fondo_item_coldef5);
                break;
            case 6:
                panelItem.setBackgroundResource(R.drawable.lst_fondo_item_coldef6);
                break;
            case 7:
                panelItem.setBackgroundResource(R.drawable.lst_fondo_item_coldef7);
                break;
        }
    }

    /**
     * Same 1-to-7 mapping as setDefaultItemBackground, but to the "_espera" variant of each
     * drawable, so a row can switch between the two states using the same index.
     */
    static void setWaitingItemBackground(int colorEvt, LinearLayout panelItem)
    {
        switch (colorEvt)
        {
            case 1:
                panelItem.setBackgroundResource(R.drawable.lst_fondo_item_coldef1_espera);
                break;
            case 2:
                panelItem.setBackgroundResource(R.drawable.lst_fondo_item_coldef2_espera);
                break;
            case 3:
                panelItem.setBackgroundResource(R.drawable.lst_fondo_item_coldef3_espera);
                break;
            case 4:
                panelItem.setBackgroundResource(R.drawable.lst_fondo_item_coldef4_espera);
                break;
            case 5:
                panelItem.setBackgroundResource(R.drawable.lst_fondo_item_coldef5_espera);
                break;
            case 6:
                panelItem.setBackgroundResource(R.drawable.lst_fondo_item_coldef6_espera);
                break;
            case 7:
                panelItem.setBackgroundResource(R.drawable.lst_fondo_item_coldef7_espera);
                break;
        }
    }

    /**
     * Maps folder color index 1 to 7 to its row background; out-of-range values change nothing.
     */
    static void setCarpetItemBackground(int carpetColor, LinearLayout panelItem)
    {
        switch (carpetColor)
        {
            case 1:
                panelItem.setBackgroundResource(R.drawable.lst_fondo_item_colcarp01);
                break;
            case 2:
                panelItem.setBackgroundResource(R.drawable.lst_fondo_item_colcarp02);
                break;
            case 3:
                panelItem.setBackgroundResource(R.drawable.lst_fondo_item_colcarp03);
                break;
            case 4:
                panelItem.setBackgroundResource(R.drawable.lst_fondo_item_colcarp04);
                break;
            case 5:
                panelItem.setBackgroundResource(R.drawable.lst_fondo_item_colcarp05);
                break;
            case 6:
                panelItem.setBackgroundResource(R.drawable.lst_fondo_item_colcarp06);
                break;
            case 7:
                panelItem.setBackgroundResource(R.drawable.lst_fondo_item_colcarp07);
                break;
        }
    }

    /**
     * Tints the floating action button with the color state list for app color 1 to 7, resolved
     * through ContextCompat; other values keep the current tint.
     */
    static void setFabBackgroundTint(Context context, int colorApp, FloatingActionButton fab)
    {
        switch (colorApp)
        {
            case 1:
                fab.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.ColFab01));
                break;
            case 2:
                fab.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.ColFab02));
                break;
            case 3:
                fab.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.ColFab03));
                break;
            case 4:
                fab.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.ColFab04));
                break;
            case 5:
                fab.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.ColFab05));
                break;
            case 6:
                fab.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.ColFab06));
                break;
            case 7:
                fab.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.ColFab07));
                break;
        }
    }

    /**
     * Sets the drag handle icon for theme index 1 to 7 as the view's background, not its image
     * source; other values leave it unchanged.
     */
    static void setDragDropIcon(int drawable, ImageView viewDrag)
    {
        switch (drawable)
        {
            case 1:
                viewDrag.setBackgroundResource(R.mipmap.img_dragdrop_1);
                break;
            case 2:
                viewDrag.setBackgroundResource(R.mipmap.img_dragdrop_2);
                break;
            case 3:
                viewDrag.setBackgroundResource(R.mipmap.img_dragdrop_3);
                break;
            case 4:
                viewDrag.setBackgroundResource(R.mipmap.img_dragdrop_4);
                break;
            case 5:
                viewDrag.setBackgroundResource(R.mipmap.img_dragdrop_5);
                break;
            case 6:
                viewDrag.setBackgroundResource(R.mipmap.img_dragdrop_6);
                break;
            case 7:
                viewDrag.setBackgroundResource(R.mipmap.img_dragdrop_7);
                break;
        }
    }

    /**
     * Sets the context menu icon for theme index 1 to 7, with the same rules as setDragDropIcon.
     */
    static void setContextMenuIcon(int drawable, ImageView viewMenu)
    {
        switch (drawable)
        {
            case 1:
                viewMenu.setBackgroundResource(R.mipmap.ic_opcion_contmenu_1);
                break;
            case 2:
                viewMenu.setBackgroundResource(R.mipmap.ic_opcion_contmenu_2);
                break;
            case 3:
                viewMenu.setBackgroundResource(R.mipmap.ic_opcion_contmenu_3);
                break;
            case 4:
                viewMenu.setBackgroundResource(R.mipmap.ic_opcion_contmenu_4);
                break;
            case 5:
                viewMenu.setBackgroundResource(R.mipmap.ic_opcion_contmenu_5);
                break;
            case 6:
                viewMenu.setBackgroundResource(R.mipmap.ic_opcion_contmenu_6);
                break;
            case 7:
                viewMenu.setBackgroundResource(R.mipmap.ic_opcion_contmenu_7);
                break;
        }
    }

    /**
     * Sets a solid side-bar color from index 1 to 7, resolved through the Context's resources;
     * other values leave the bar's color as it was.
     */
    static void setBarColor(Context context, int colorLeft, LinearLayout viewBar)
    {
        switch (colorLeft)
        {
            case 1:
                viewBar.setBackgroundColor(context.getResources().getColor(R.color.blaBar));
                break;
            case 2:
                viewBar.setBackgroundColor(context.getResources().getColor(R.color.oliBar));
                break;
            case 3:
                viewBar.setBackgroundColor(context.getResources().getColor(R.color.verBar));
                break;
            case 4:
                viewBar.setBackgroundColor(context.getResources().getColor(R.color.azuBar));
                break;
            case 5:
                viewBar.setBackgroundColor(context.getResources().getColor(R.color.narBar));
                break;
            case 6:
                viewBar.setBackgroundColor(context.getResources().getColor(R.color.rojBar));
                break;
            case 7:
                viewBar.setBackgroundColor(context.getResources().getColor(R.color.negBar));
                break;
        }
    }

    /**
     * Keeps only digits and plus signs in their original order, dropping spaces, brackets, dashes
     * and letters. For example, "+34 (600) 12-34" becomes "+346001234". An empty string returns an
     * empty string.
     */
    static String filterPhoneNumber(String strPhone)
    {
        StringBuilder OutPutStr = new StringBuilder();
        for(int index=0; index < strPhone.length(); index++)
        {
            if(Character.isDigit(strPhone.charAt(index)))
            {
                OutPutStr.append(strPhone.charAt(index));
            }
            // The plus sign is checked separately because Character.isDigit rejects it; a plus
            // anywhere in the input is kept, not only a leading one.
            if ((String.valueOf(strPhone.charAt(index))).equals("+"))
            {
                OutPutStr.append("+");
            }
        }
        return OutPutStr.toString();
    }

    /**
     * Sets a one-shot exact wake-up alarm that broadcasts to the receiver chosen by tipoAlarm, at
     * the given date plus the "HH:mm" offset. timerId is the PendingIntent request code:
     * scheduling again with the same timerId and type replaces the earlier alarm, and
     * cancelExactAlarm needs the same pair to remove it.
     */
    static void scheduleExactAlarm(int timerId, int tipoAlarm, String eventDate, String diffTime, Context context)
    {
        Intent intent = null;
        PendingIntent pendingIntent;

        // Types 1 to 5 select the receiver; any other value leaves intent null.
        switch (tipoAlarm)
        {
            case 5:
                intent = new Intent(context, ReceiverMeteo.class);
                break;
            case 4:
                intent = new Intent(context, ReceiverSincronizaSos.class);
                break;
            case 3:
                intent = new Intent(context, ReceiverBackupSos.class);
                break;
            case 2:
                intent = new Intent(context, ReceiverSincroniza.class);
                break;
            case 1:
                intent = new Intent(context, ReceiverBackup.class);
                break;
        }

        // With flags 0 an existing matching PendingIntent is reused; Intent equality ignores
        // extras, so the receiver class and request code are what identify the alarm.
        pendingIntent = PendingIntent.getBroadcast(context, timerId, intent, 0);
        Calendar calSystem = Calendar.getInstance();
        Calendar calEvent = Calendar.getInstance();
        // eventDate must be "dd/MM/yyyy"; these fixed substrings throw on a shorter string or on
        // non-digits.
        int day = Integer.parseInt(eventDate.substring(0,2));
        int month = Integer.parseInt(eventDate.substring(3,5));
        int year = Integer.parseInt(eventDate.substring(6,10));
        // clear() drops the current time fields, so calEvent becomes local midnight at the start
        // of the event day.
        calEvent.clear();
        calEvent.set(year, month-1, day);
        // Seconds from now to that midnight, negative once the day has begun or passed; the int
        // cast holds for gaps up to about 68 years.
        int dateDiff = (int) ((calEvent.getTimeInMillis() - calSystem.getTimeInMillis()) / 1000);
        // diffTime is "HH:mm" measured from midnight of the event day. Example: now is 10:00 on
        // the event day and diffTime is "14:30", giving -36000 + 50400 + 1800 = 16200 seconds, so
        // the alarm falls at 14:30.
        int hourDiff = Integer.parseInt(diffTime.substring(0,2))*3600;
        int minDiff = Integer.parseInt(diffTime.substring(3,5))*60;
        dateDiff = dateDiff + hourDiff + minDiff;
        long dateNowMilis = System.currentTimeMillis();
        Calendar calDiff = Calendar.getInstance();
        // The target is the current clock plus the computed seconds, which lands on the intended
        // clock time to within the second lost when the milliseconds were truncated above.
        calDiff.setTimeInMillis(dateNowMilis);
        calDiff.add(Calendar.SECOND, dateDiff);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long dateMilis = calDiff.getTimeInMillis();
        if(alarmManager != null)
        {
            // KitKat up to before Marshmallow uses setExact; Marshmallow and later use
            // setExactAndAllowWhileIdle, so the alarm also fires in Doze. On releases before
            // KitKat neither branch runs and no alarm is set. A time already past makes
            // AlarmManager fire at once.
            if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, dateMilis, pendingIntent);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, dateMilis, pendingIntent);
            }
        }

    }

    /**
     * Schedules the reminder for one event with ReceiverAvisos and passes the full event code in
     * the "COD" extra, so the receiver knows which event fired. The request code is the integer
     * after the first four characters of eventCod ("ABCD42" gives 42), so each event gets its own
     * alarm and a new call for the same event replaces it. The date and offset rules match
     * scheduleExactAlarm.
     */
    @SuppressLint("NewApi")
    static void scheduleAvisoAlarm(String eventCod, String eventDate, String diffTime, Context context)
    {
        Intent intent;
        PendingIntent pendingIntent;
        // Throws if eventCod has fewer than four characters or if the rest is not an integer;
        // exactly four characters leaves an empty string, which also fails to parse.
        int alarmCod = Integer.parseInt(eventCod.substring(4));

        intent = new Intent(context, ReceiverAvisos.class);
        Bundle extras = new Bundle();
        extras.putString("COD", eventCod);
        intent.putExtras(extras);

        pendingIntent = PendingIntent.getBroadcast(context, alarmCod, intent, 0);
        Calendar calSystem = Calendar.getInstance();
        Calendar calEvent = Calendar.getInstance();
        int day = Integer.parseInt(eventDate.substring(0,2));
        int month = Integer.parseInt(eventDate.substring(3,5));
        int year = Integer.parseInt(eventDate.substring(6,10));
        calEvent.clear();
        calEvent.set(year, month-1, day);
        int dateDiff = (int) ((calEvent.getTimeInMillis() - calSystem.getTimeInMillis()) / 1000);
        int hourDiff = Integer.parseInt(diffTime.substring(0,2))*3600;
        int minDiff = Integer.parseInt(diffTime.substring(3,5))*60;
        dateDiff = dateDiff + hourDiff + minDiff;
        // Only times more than 15 seconds ahead are scheduled, so reminders already due or past
        // are skipped rather than fired at once. In that case an earlier alarm under the same code
        // is left untouched.
        if (dateDiff > 15)
        {
            long dateNowMilis = System.currentTimeMillis();
            Calendar calDiff = Calendar.getInstance();
            calDiff.setTimeInMillis(dateNowMilis);
            calDiff.add(Calendar.SECOND, dateDiff);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            long dateMilis = calDiff.getTimeInMillis();
            if (alarmManager != null)
            {
                if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, dateMilis, pendingIntent);
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, dateMilis, pendingIntent);
                }
            }
        }

    }

    /**
     * Same exact-alarm computation as scheduleExactAlarm, always aimed at ReceiverResVolumen under
     * request code timerId. It has no 15-second guard, so a past time fires at once.
     */
    static void scheduleVolumeAlarm(int timerId, String eventDate, String diffTime, Context context)
    {
        Intent intent= new Intent(context, ReceiverResVolumen.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, timerId, intent, 0);
        Calendar calSystem = Calendar.getInstance();
        Calendar calEvent = Calendar.getInstance();
        int day = Integer.parseInt(eventDate.substring(0,2));
        int month = Integer.parseInt(eventDate.substring(3,5));
        int year = Integer.parseInt(eventDate.substring(6,10));
        calEvent.clear();
        calEvent.set(year, month-1, day);
        int dateDiff = (int) ((calEvent.getTimeInMillis() - calSystem.getTimeInMillis()) / 1000);
        int hourDiff = Integer.parseInt(diffTime.substring(0,2))*3600;
        int minDiff = Integer.parseInt(diffTime.substring(3,5))*60;
        dateDiff = dateDiff + hourDiff + minDiff;
        long dateNowMilis = System.currentTimeMillis();
        Calendar calDiff = Calendar.getInstance();
        calDiff.setTimeInMillis(dateNowMilis);
        calDiff.add(Calendar.SECOND, dateDiff);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long dateMilis = calDiff.getTimeInMillis();
        if(alarmManager != null)
        {
            if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, dateMilis, pendingIntent);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, dateMilis, pendingIntent);
            }
        }
    }

    // Día del mes ajustado al último día si ese mes no lo tiene (31, 29 de febrero)
    static int clampDay(int dia, int mes, int ano)
    {
        // Uses the first of the month so setting the fields never rolls over; getActualMaximum
        // then gives 28, 29, 30 or 31 for that month and year.
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(ano, mes - 1, 1);
        // Example: dia 31 with mes 4 returns 30, and dia 31 with mes 2 in a leap year returns 29.
        // Days below 1 come back unchanged, because only the upper end is clamped.
        return Math.min(dia, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    // Milisegundos en la hora local: la diferencia entre dos fechas da días enteros aunque entre ellas cambie la hora
    static long localTimeMillis(Calendar cal)
    {
        // Example: two local midnights on either side of a one-hour spring-forward differ by 23
        // hours in UTC millis; with the offsets added they differ by 24 hours, so dividing by
        // 86400000 gives 1. The offsets come from cal's own fields, so each Calendar uses the
        // offset valid at its own time.
        return cal.getTimeInMillis() + cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
    }

    /**
     * Builds a "weekday day month year" label for a "dd/MM/yyyy" date, with short weekday and
     * month names in the default locale and their first letter upper-cased. The day number and
     * year are copied from the input text, not from the parsed date.
     */
    public static String formatDateLabel(String dateIn)
    {
        String dayName;
        String monthName;
        String dateOut;
        Locale locale = Locale.getDefault();
        SimpleDateFormat sdfDay = new SimpleDateFormat("E",locale);
        SimpleDateFormat sdfMonth = new SimpleDateFormat("MMM",locale);
        SimpleDateFormat sdfEvenDate = new SimpleDateFormat("dd/MM/yyyy",locale);
        Calendar calEvent = Calendar.getInstance();
        try
        {
            // If parsing fails, calEvent keeps the current time, so the weekday and month names
            // are today's while the day and year still come from dateIn; a dateIn shorter than 10
            // characters throws at the substrings below.
            calEvent.setTime(sdfEvenDate.parse(dateIn));
        }
        catch (ParseException ignored){}
        dayName = String.format("%s%s",(sdfDay.format(calEvent.getTime())).substring(0, 1).toUpperCase(locale), (sdfDay.format(calEvent.getTime()).substring(1)));
        monthName = String.format("%s%s", sdfMonth.format(calEvent.getTime()).substring(0, 1).toUpperCase(locale), (sdfMonth.format(calEvent.getTime()).substring(1)));
        dateOut = dayName+" "+dateIn.substring(0,2).trim()+" "+monthName+" "+dateIn.substring(6,10);

        return dateOut;
    }

    /**
     * Replaces each character with its counterpart in a second ring of characters, after shifting
     * its position in the first ring by the string's length plus the character's index. The same
     * character therefore encodes differently at each position and in strings of different
     * lengths. Characters outside the first ring are copied unchanged; null returns null and an
     * empty string returns an empty string.
     */
    static String encodeText(String cadenaInicial)
    {
        StringBuilder cadenaFinal = new StringBuilder("");
        if (cadenaInicial!=null)
        {
            for(int contador=0;contador<cadenaInicial.length();contador++)
            {
                if(contador ==0)
                {
                    cadenaFinal = new StringBuilder(shuffleChar(cadenaInicial.substring(contador, contador + 1), cadenaInicial.length(), contador));
                }
                else
                {
                    cadenaFinal.append(shuffleChar(cadenaInicial.substring(contador, contador + 1), cadenaInicial.length(), contador));
                }
            }
        }
        else
        {
            cadenaFinal = null;
        }
        return cadenaFinal == null ? null : cadenaFinal.toString();
    }

    /**
     * With ring length n, a character at index i in anillo becomes the anilloAvi character at (i +
     * longitud + contador) mod n. The sum is never negative, so plain % is enough. Both rings are
     * read with the same index, so they must keep equal length.
     */
    private static String shuffleChar(String caracter, int longitud, int contador)
    {
        String anillo    = "abts789.3nopqIUc,VxYZ12dOWX456DEFGghij-ryzABCklmJuvwPQRSTKH_0 efLMN)";
        String anilloAvi = "FGHd1234DMNIJ56). ,QRST789xyzUV0rsthijkABCKLlmnouv_wWXYZabcOPpqEefg-";
        String retorno = caracter;
        if (anillo.contains(caracter))
        {
            int p1 = (anillo.indexOf(caracter) + longitud + contador) % anillo.length();
            retorno = anilloAvi.substring(p1,p1+1);
        }
        return retorno;
    }

    /**
     * Reverses encodeText using each character's index and the length of the encoded string;
     * encoding keeps the length unchanged, so the subtracted shift equals the one that was added.
     * null returns null.
     */
    static String decodeText(String cadenaEncoded)
    {
        StringBuilder cadenaFinal = new StringBuilder("");
        if (cadenaEncoded!=null)
        {
            for(int contador=0;contador<cadenaEncoded.length();contador++)
            {
                if(contador ==0)
                {
                    cadenaFinal = new StringBuilder(shuffleCharBack(cadenaEncoded.substring(contador, contador + 1), cadenaEncoded.length(), contador));
                }
                else
                {
                    cadenaFinal.append(shuffleCharBack(cadenaEncoded.substring(contador, contador + 1), cadenaEncoded.length(), contador));
                }
            }
        }
        else
        {
            cadenaFinal = null;
        }
        return cadenaFinal == null ? null : cadenaFinal.toString();
    }

    /**
     * Subtracts the shift and wraps the result back into 0 to n-1. Java's % keeps the sign of the
     * dividend, so a negative difference gives a negative p1.
     */
    private static String shuffleCharBack(String caracter, int longitud, int contador)
    {
        String anillo    = "abts789.3nopqIUc,VxYZ12dOWX456DEFGghij-ryzABCklmJuvwPQRSTKH_0 efLMN)";
        String anilloAvi = "FGHd1234DMNIJ56). ,QRST789xyzUV0rsthijkABCKLlmnouv_wWXYZabcOPpqEefg-";
        int p1;
        int p3;
        String retorno = caracter;
        if (anilloAvi.contains(caracter))
        {
            p1 = (anilloAvi.indexOf(caracter) - longitud - contador) % anilloAvi.length();
            // Adding n to a non-positive remainder and reducing again lands in range. A difference
            // of -3 gives p1 = -3, so p3 = n - 3; a difference of 0 gives n, which the next line
            // reduces to 0.
            p3 = anilloAvi.indexOf(caracter) - longitud - contador <= 0 ? p1 + anilloAvi.length() : p1;
            p3 = p3 % anilloAvi.length();
            retorno = anillo.substring(p3,p3+1);
        }
        return retorno;
    }

    // marks a line break with '*' before a word that would exceed the given length
    private static String wrapLines(String line, int length)
    {
        // Splits on spaces only, so runs of spaces collapse and tabs stay inside words. Each
        // appended word counts its length plus one for its trailing space. Example with length 7:
        // "uno dos tres" gives "uno dos *tres ", because "tres" would take the count from 8 to 12.
        StringTokenizer tokenizer = new StringTokenizer(line, " ");
        StringBuilder wrappedLine = new StringBuilder(line.length());
        int lineLen = 0;
        while (tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken();
            // A word longer than length is never split and gets a segment of its own. If it is the
            // first word, the result starts with "*", which gives an empty first segment.
            if (token.length() + lineLen > length)
            {
                wrappedLine.append("*");
                lineLen = 0;
            }
            wrappedLine.append(token).append(" ");
            lineLen = lineLen + token.length() + 1;
        }
        // The result always ends with a space after the last word; an empty or all-space line
        // returns "".
        return wrappedLine.toString();
    }

    /**
     * Sets "isSincro" to true in the default preferences. apply() updates the in-memory copy at
     * once and writes to disk asynchronously, so later reads in this process already see true.
     */
    static void markSincroSynced(Context context)
    {
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("isSincro", true);
        editor.apply();
    }

    /**
     * Same as markSincroSynced, for the key "isSincroImgDia".
     */
    static void markImgDiaSynced(Context context)
    {
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("isSincroImgDia", true);
        editor.apply();
    }

    /**
     * Same as markSincroSynced, for the key "isSincroImgCon".
     */
    static void markImgConSynced(Context context)
    {
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("isSincroImgCon", true);
        editor.apply();
    }

    /**
     * Same as markSincroSynced, for the key "isSincroImgDib".
     */
    static void markImgDibSynced(Context context)
    {
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("isSincroImgDib", true);
        editor.apply();
    }

    /**
     * Same as markSincroSynced, for the key "isSincroVozNot".
     */
    static void markVozNotSynced(Context context)
    {
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("isSincroVozNot", true);
        editor.apply();
    }

    /**
     * Same as markSincroSynced, for the key "isSincroImgNot".
     */
    static void markImgNotSynced(Context context)
    {
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putBoolean("isSincroImgNot", true);
        editor.apply();
    }

    /**
     * Closes the current page with the footer rule and text at the bottom, then opens a new page
     * with the same header that drawTitleBlock draws. The header ends with a rule at y 760, which
     * is why callers resume text at 735.
     */
    static void startNewPage(PDFWriter canvas, String titulo, String subtitulo, String footerText)
    {
        //lineas superior e inferior para la pagina viable
        canvas.addLine(50,30,550,30);
        // footerText is drawn as given, so any page number must already be part of it.
        canvas.addText(210,20, 8,footerText); //footer y numero de pagina

        canvas.newPage();
        canvas.addText(50,790,20,titulo);
        canvas.addText(50,770,10,subtitulo);
        canvas.addLine(50,760,550,760);

    }

    /**
     * Draws only the bottom rule and footer text, for the last page, which startNewPage never
     * closes.
     */
    static void drawFooter(PDFWriter canvas, String footerText)
    {
        //linea inferior de la pagina
        canvas.addLine(50,30,550,30);
        canvas.addText(210,20, 8,footerText); //footer y numero de pagina
    }

    static int drawWrappedText(PDFWriter canvas, String textoOut, int plineaActual, String tituloPdf, String subtituloPdf, String footerPdf, int pMaxCaracteres)
    {
        int pausaEntrePalabras = 15;
        int maxCaracteresRenglon = pMaxCaracteres;
        int lineaActual = plineaActual;
        // Parentheses are drawn as angle brackets.
        String tmpOut = textoOut.replaceAll("[(]","<");
        tmpOut = tmpOut.replaceAll("[)]", ">");
        // Line ends become the same "*" marker that wrapLines uses, so a "*" already in the text
        // also breaks a line, and a "\r\n" pair gives two breaks with an empty line between them.
        tmpOut = tmpOut.replaceAll("[\n\r]", "*");
        int idx = tmpOut.indexOf("*");
        // Each pass takes the text up to the next marker as one source line, wraps it, and draws
        // its segments one per line.
        while (idx != -1)
        {
            String ssrinoutr = tmpOut.substring(0, idx);
            tmpOut = tmpOut.substring(idx + 1);
            idx = tmpOut.indexOf("*");
            String pad = wrapLines(ssrinoutr, maxCaracteresRenglon);
            int idy = pad.indexOf("*");
            while (idy != -1)
            {
                String sp = pad.substring(0, idy);
                pad = pad.substring(idy + 1);
                idy = pad.indexOf("*");
                canvas.addText(60, lineaActual, 12, sp);
                lineaActual = lineaActual - pausaEntrePalabras;
                // The check runs after every line, so the returned cursor is always above 45 and
                // may be 735 on a fresh page.
                if (lineaActual <= 45)
                {
                    startNewPage(canvas, tituloPdf, subtituloPdf, footerPdf);
                    lineaActual = 735;
                }
            }
            canvas.addText(60, lineaActual, 12, pad);
            lineaActual = lineaActual - pausaEntrePalabras;
            if (lineaActual <= 45)
            {
                startNewPage(canvas, tituloPdf, subtituloPdf, footerPdf);
                lineaActual = 735;
            }
        }
        // Text after the last marker has no marker of its own and is drawn here; if the text ended
        // with a line break, nothing is left and this block is skipped.
        if (tmpOut.length() != 0)
        {
            String pad = wrapLines(tmpOut, maxCaracteresRenglon);
            int idy = pad.indexOf("*");
            while (idy != -1)
            {
                String sp = pad.substring(0, idy);
                pad = pad.substring(idy + 1);
                idy = pad.indexOf("*");
                canvas.addText(60, lineaActual, 12, sp);
                lineaActual = lineaActual - pausaEntrePalabras;
                if (lineaActual <= 45)
                {
                    startNewPage(canvas, tituloPdf, subtituloPdf, footerPdf);
                    lineaActual = 735;
                }
            }
            canvas.addText(60, lineaActual, 12, pad);
            lineaActual = lineaActual - pausaEntrePalabras;
            if (lineaActual <= 45)
            {
                startNewPage(canvas, tituloPdf, subtituloPdf, footerPdf);
                lineaActual = 735;
            }
        }

        return  lineaActual;
    }

    /**
     * Same layout as drawWrappedText, but it first draws imgRep at x 60, 4 units below the current
     * line, and indents the text to x 90 beside it. Parentheses are kept here, unlike in
     * drawWrappedText. After the text it adds a 10-unit gap, which can itself open a new page.
     */
    static int drawWrappedTextWithLogo(PDFWriter canvas, String textoOut, int plineaActual, Bitmap imgRep, String tituloPdf, String subtituloPdf, String footerPdf, int pMaxCaracteres)
    {
        int pausaEntrePalabras = 15;
        int maxCaracteresRenglon = pMaxCaracteres;
        int lineaActual = plineaActual;
        String tmpOut = textoOut.replaceAll("[\n\r]", "*");
        // The image is drawn once, on the starting page; if the text runs onto later pages, only
        // its first part sits beside the image.
        canvas.addImage(60,lineaActual-4,imgRep);
        int idx = tmpOut.indexOf("*");
        while (idx != -1) {
            String ssrinoutr = tmpOut.substring(0, idx);
            tmpOut = tmpOut.substring(idx + 1);
            idx = tmpOut.indexOf("*");
            String pad = wrapLines(ssrinoutr, maxCaracteresRenglon);
            int idy = pad.indexOf("*");
            while (idy != -1) {
                String sp = pad.substring(0, idy);
                pad = pad.substring(idy + 1);
                idy = pad.indexOf("*");
                canvas.addText(90, lineaActual, 12, sp);
                lineaActual = lineaActual - pausaEntrePalabras;
                if (lineaActual <= 45)
                {
                    startNewPage(canvas, tituloPdf, subtituloPdf, footerPdf);
                    lineaActual = 735;
                }
            }
            canvas.addText(90, lineaActual, 12, pad);
            lineaActual = lineaActual - pausaEntrePalabras;
            if (lineaActual <= 45)
            {
                startNewPage(canvas, tituloPdf, subtituloPdf, footerPdf);
                lineaActual = 735;
            }
        }
        if (tmpOut.length() != 0)
        {
            String pad = wrapLines(tmpOut, maxCaracteresRenglon);
            int idy = pad.indexOf("*");
            while (idy != -1)
            {
                String sp = pad.substring(0, idy);
                pad = pad.substring(idy + 1);
                idy = pad.indexOf("*");
                canvas.addText(90, lineaActual, 12, sp);
                lineaActual = lineaActual - pausaEntrePalabras;
                if (lineaActual <= 45)
                {
                    startNewPage(canvas, tituloPdf, subtituloPdf, footerPdf);
                    lineaActual = 735;
                }
            }
            canvas.addText(90, lineaActual, 12, pad);
            lineaActual = lineaActual - pausaEntrePalabras;
            if (lineaActual <= 45)
            {
                startNewPage(canvas, tituloPdf, subtituloPdf, footerPdf);
                lineaActual = 735;
            }
        }
        // The extra gap separates this block from the next entry; the page check repeats so the
        // returned cursor stays above 45.
        lineaActual = lineaActual - 10;
        if (lineaActual <= 45)
        {
            startNewPage(canvas, tituloPdf, subtituloPdf, footerPdf);
            lineaActual = 735;
        }

        return  lineaActual;
    }

    /**
     * Header for the first page, at the same positions startNewPage uses on later pages. Call it
     * on a new PDFWriter before drawing the first text at 735.
     */
    static void drawTitleBlock(PDFWriter canvas, String tituloPdf, String subtituloPdf)
    {
        canvas.addText(50,790,20,tituloPdf);
        canvas.addText(50,770,10,subtituloPdf);
        canvas.addLine(50,760,550,760);
    }

    /**
     * Removes an alarm set by scheduleExactAlarm by rebuilding the same receiver intent and
     * request code; the match works because Intent equality compares the component and action, not
     * extras. Both the alarm and the PendingIntent itself are cancelled, so a later getBroadcast
     * creates a fresh one.
     */
    static void cancelExactAlarm(int timerId, int tipoAlarm, Context context)
    {
        Intent intent = null;
        PendingIntent pendingIntent;

        switch (tipoAlarm)
        {
            case 5:
                intent = new Intent(context, ReceiverMeteo.class);
                break;
            case 4:
                intent = new Intent(context, ReceiverSincronizaSos.class);
                break;
            case 3:
                intent = new Intent(context, ReceiverBackupSos.class);
                break;
            case 2:
                intent = new Intent(context, ReceiverSincroniza.class);
                break;
            case 1:
                intent = new Intent(context, ReceiverBackup.class);
                break;
        }

        pendingIntent = PendingIntent.getBroadcast(context, timerId, intent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null)
        {
            alarmManager.cancel(pendingIntent);
        }
        // Runs even when the AlarmManager service is null.
        pendingIntent.cancel();
    }

    /**
     * Removes the reminder that scheduleAvisoAlarm set for eventCod. The "COD" extra is left out
     * because extras take no part in PendingIntent matching; the request code, parsed from the
     * same substring after the fourth character, picks the alarm. With flags 0 getBroadcast
     * creates a PendingIntent when none exists, so cancelling an event that was never scheduled
     * still runs without error.
     */
    static void cancelAvisoAlarm(String eventCod, Context context)
    {
        Intent intent;
        PendingIntent pendingIntent;
        int alarmCod = Integer.parseInt(eventCod.substring(4));

        intent = new Intent(context, ReceiverAvisos.class);

        pendingIntent = PendingIntent.getBroadcast(context, alarmCod, intent, 0);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if(alarmManager != null)
        {
            alarmManager.cancel(pendingIntent);
        }
        pendingIntent.cancel();
    }

    /**
     * Turns slash, asterisk, comma, dot, colon, semicolon and space into "_", and the acute accent
     * into an apostrophe. Example: "Mi nota 1/2.pdf" gives "Mi_nota_1_2_pdf", so any extension
     * must be added after this call. The contains checks only skip work; replace alone gives the
     * same result.
     */
    static String sanitizeFileName(String fileName)
    {
        if (fileName.contains("/"))
        {
            fileName = fileName.replace("/", "_");
        }
        if (fileName.contains("*"))
        {
            fileName = fileName.replace("*", "_");
        }
        if (fileName.contains(","))
        {
            fileName = fileName.replace(",", "_");
        }
        if (fileName.contains("."))
        {
            fileName = fileName.replace(".", "_");
        }
        if (fileName.contains(":"))
        {
            fileName = fileName.replace(":", "_");
        }
        if (fileName.contains(";"))
        {
            fileName = fileName.replace(";", "_");
        }
        if (fileName.contains("´"))
        {
            fileName = fileName.replace("´","'");
        }
        if (fileName.contains(" "))
        {
            fileName = fileName.replace(" " , "_");
        }
        return fileName;
    }

    /**
     * Copies the file in 1 KB chunks; FileOutputStream creates fileDestino or truncates it if it
     * exists. Read and write errors propagate to the caller.
     */
    static void copyFile(File fileOrigen, File fileDestino) throws IOException
    {
        InputStream in = new FileInputStream(fileOrigen);
        OutputStream out = new FileOutputStream(fileDestino);

        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of file, which ends the loop; with a non-empty buffer it never
        // returns 0.
        while ((length = in.read(buffer))>0)
        {
            out.write(buffer,0,length);
        }
        in.close();
        out.close();
    }

    /**
     * Deletes each direct child of dir, ignoring the results. File.delete fails on non-empty
     * subdirectories, so they and their contents stay, and dir itself is always kept. A
     * non-directory is left alone.
     */
    static void clearDirectory(File dir)
    {
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            // list returns null on an I/O error, which is treated the same as an empty directory.
            if (children != null)
            {
                for (String aChildren : children)
                {
                    File fileDir = new File(dir, aChildren);
                    fileDir.delete();
                }
            }
        }
    }

}
