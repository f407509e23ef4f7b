/*
 * Handles each broadcast that fires an agenda reminder. It first rescales the alarm-stream volume
 * and schedules that volume to be restored. Then it initialises the database manager, reads the
 * intent extras and the settings, and picks one of three routes from the "COD" extra. "autoAviso"
 * runs a sweep that advances or retires overdue tAvisos rows, then re-arms itself for just after
 * the next midnight. "repeticion" posts a notification built only from the extras. Any other code
 * is a tAvisos key: its live row is shown as a notification, then retired or rolled forward to its
 * next occurrence.
 */
package com.lorridex.miagenda;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Broadcast entry point whose fields hold per-broadcast working state; the private helpers read
 * these fields instead of taking parameters, so onReceive fills them before calling anything that
 * needs them.
 */
public class ReceiverAvisos extends BroadcastReceiver {

    /**
     * Assigned at the start of onReceive and used by every helper for system services, resources,
     * preferences and scheduling calls.
     */
    private Context context;
    /**
     * Kept so getBundle can read the extras without a parameter.
     */
    private Intent intent;
    /**
     * The "COD" extra: either one of the two fixed route codes checked in actions or a tAvisos
     * key; actStatusBar also derives the notification id from it.
     */
    private String cod;
    /**
     * txt, rem, can and ico hold the title, message, channel id and category index of a
     * "repeticion" broadcast; only actREP reads them, and a missing "ICO" extra leaves ico at 0
     * because Bundle.getInt defaults to 0.
     */
    private String txt;
    private String rem;
    private String can;
    private int ico;
    /**
     * From the "IsDelAvi" preference: when true, notAvi marks a finished reminder deleted;
     * otherwise it only switches off its notification and widget flags.
     */
    private boolean isDelAvi = false;
    /**
     * From "IsEncript": tells actStatusBar to decrypt the stored title and message with
     * passEncript.
     */
    private boolean isEncript = false;
    /**
     * The "KeyEncript" preference after AppUtils.decodeText; it is only used when isEncript is
     * true.
     */
    private String passEncript;

    /**
     * Moves one tAvisos row to its next occurrence according to its repetition rule. It then
     * writes the new event date, alert date, sort key and a timestamp back, re-schedules the alert
     * when the notification flag is set, and refreshes the widgets. Both stored dates must be
     * dd/MM/yyyy, because fixed substrings pick day, month and year out of them.
     */
    private void aviLoop(String cod2) {

        // Primero se obtiene la fecha y hora actual
        String timeStamp;

        Date dt = new Date();

        // Stamp written to the timeStamp column, e.g. 5 March 2024 09:07:03 gives
        // "20240305090703".
        @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        timeStamp = df.format(dt);

        // Actualizamos la tabla de avisos

        // Abrir base de datos
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Obtenemos de los avisos los datos de repetición y lo reflejado en las fechas del registro para realizar el cambio

        Cursor cursor = db.rawQuery("SELECT * FROM tAvisos WHERE codAvi = ?", new String[]{cod2});

        // The column reads that follow need a matching row; the shown callers pass codes read from
        // existing rows (checkAviRep) or from a row just found (actStatusBar).
        cursor.moveToFirst();

        // Column 13 selects the repetition rule for the switch below, column 14 decides whether
        // the alert is re-scheduled after the update, and column 11 is the seven-character weekday
        // mask used only by rule 9.
        int repAvi = cursor.getInt(13);

        int notAvi = cursor.getInt(14);

        String semAvi = cursor.getString(11);

        // Fecha, día y hora del evento
        String fecEveTem = cursor.getString(5);
        // Column 6 is the event time; it is appended unchanged to the sort key built from the new
        // event date.
        String fecHorTem = cursor.getString(6);

        // Fecha, día y hora cuando ha de saltar el aviso
        String fecAviTem = cursor.getString(7);
        // Column 8 is the alert time, passed unchanged to the scheduler because only dates move.
        String horAviTem = cursor.getString(8);

        // Separo para trabajar por separado el día, mes y año
        int numDiaEveTem = Integer.parseInt(fecEveTem.substring(0, 2));
        // Positions 0-1, 3-4 and 6-9 of dd/MM/yyyy, e.g. "07/11/2024" yields day 7, month 11, year
        // 2024.
        int numMesEveTem = Integer.parseInt(fecEveTem.substring(3, 5));
        int numAnoEveTem = Integer.parseInt(fecEveTem.substring(6, 10));

        // The alert date is split the same way and moved by the same step as the event date, so
        // the fixed-step rules keep the gap between the two.
        int numDiaAviTem = Integer.parseInt(fecAviTem.substring(0, 2));
        int numMesAviTem = Integer.parseInt(fecAviTem.substring(3, 5));
        int numAnoAviTem = Integer.parseInt(fecAviTem.substring(6, 10));

        // Sin repetición reconocida se conservan las fechas y se vacía la fecha de orden
        String fecEveDef = fecEveTem;
        String fecAviDef = fecAviTem;
        // Rule 9 with an all-zero mask also ends with these defaults, since its block is skipped.
        String fecOrdDef = "";

        // Rules 2-6 add a fixed number of years or months with hand-written month wrapping. Rules
        // 7 and 8 step by days with Calendar until the event lies in the future. Rule 9 walks day
        // by day to the next weekday enabled in the mask.
        switch (repAvi) {

            // Yearly: only the year changes, e.g. 15/06/2024 becomes 15/06/2025 before the day
            // check.
            case 2: //Anual
                numAnoEveTem += 1;
                numAnoAviTem += 1;

                // Before formatting, the day is passed to AppUtils.clampDay together with the new
                // month and year, for both the event and the alert date.
                numDiaEveTem = AppUtils.clampDay(numDiaEveTem, numMesEveTem, numAnoEveTem);
                numDiaAviTem = AppUtils.clampDay(numDiaAviTem, numMesAviTem, numAnoAviTem);

                // Fecha del evento normalizada
                String diaEveDef = Integer.toString(numDiaEveTem);
                // Single-digit days and months are zero-padded so the stored text stays
                // dd/MM/yyyy, which the fixed substring parsing here and in checkAviRep depends
                // on.
                if (diaEveDef.length() == 1) diaEveDef = "0" + diaEveDef;
                String mesEveDef = Integer.toString(numMesEveTem);
                if (mesEveDef.length() == 1) mesEveDef = "0" + mesEveDef;
                String anoEveDef = Integer.toString(numAnoEveTem);
                // Years are not padded; four-digit years keep the 6-10 substring positions valid.
                fecEveDef = diaEveDef + "/" + mesEveDef + "/" + anoEveDef;

                // Fecha del aviso normalizada
                String fecAviDef2 = Integer.toString(numDiaAviTem);
                if (fecAviDef2.length() == 1) fecAviDef2 = "0" + fecAviDef2;
                String mesAviDef = Integer.toString(numMesAviTem);
                if (mesAviDef.length() == 1) mesAviDef = "0" + mesAviDef;
                String anoAviDef = Integer.toString(numAnoAviTem);
                fecAviDef = fecAviDef2 + "/" + mesAviDef + "/" + anoAviDef;

                // Sort key is yyyyMMdd followed by the stored event time, e.g. 15/06/2025 gives
                // "20250615" plus the time text; every date field is fixed-width, so the keys
                // order chronologically as text.
                fecOrdDef = anoEveDef + mesEveDef + diaEveDef + fecHorTem;

                break;

            // Half-yearly: six months are added and a month above 12 wraps into the next year,
            // e.g. month 9 of 2024 becomes month 3 of 2025.
            case 3: //Semestral (Cada 6 meses)
                numMesEveTem += 6;
                numMesAviTem += 6;

                // A single subtraction suffices because the month is at most 12 and adding at most
                // 6 cannot pass 24.
                if (numMesEveTem > 12) {
                    numMesEveTem = numMesEveTem - 12;
                    numAnoEveTem += 1;
                }

                if (numMesAviTem > 12) {
                    numMesAviTem = numMesAviTem - 12;
                    numAnoAviTem += 1;
                }

                numDiaEveTem = AppUtils.clampDay(numDiaEveTem, numMesEveTem, numAnoEveTem);
                numDiaAviTem = AppUtils.clampDay(numDiaAviTem, numMesAviTem, numAnoAviTem);

                // Fecha del evento normalizada
                diaEveDef = Integer.toString(numDiaEveTem);
                if (diaEveDef.length() == 1) diaEveDef = "0" + diaEveDef;
                mesEveDef = Integer.toString(numMesEveTem);
                if (mesEveDef.length() == 1) mesEveDef = "0" + mesEveDef;
                anoEveDef = Integer.toString(numAnoEveTem);
                fecEveDef = diaEveDef + "/" + mesEveDef + "/" + anoEveDef;

                // Fecha del aviso normalizada
                fecAviDef2 = Integer.toString(numDiaAviTem);
                if (fecAviDef2.length() == 1) fecAviDef2 = "0" + fecAviDef2;
                mesAviDef = Integer.toString(numMesAviTem);
                if (mesAviDef.length() == 1) mesAviDef = "0" + mesAviDef;
                anoAviDef = Integer.toString(numAnoAviTem);
                fecAviDef = fecAviDef2 + "/" + mesAviDef + "/" + anoAviDef;

                fecOrdDef = anoEveDef + mesEveDef + diaEveDef + fecHorTem;

                break;

            // Quarterly: e.g. 20/11/2024 becomes 20/02/2025 after the wrap.
            case 4: //Trimestral (Cada 3 meses)
                numMesEveTem += 3;
                numMesAviTem += 3;

                if (numMesEveTem > 12) {
                    numMesEveTem = numMesEveTem - 12;
                    numAnoEveTem += 1;
                }

                if (numMesAviTem > 12) {
                    numMesAviTem = numMesAviTem - 12;
                    numAnoAviTem += 1;
                }

                numDiaEveTem = AppUtils.clampDay(numDiaEveTem, numMesEveTem, numAnoEveTem);
                numDiaAviTem = AppUtils.clampDay(numDiaAviTem, numMesAviTem, numAnoAviTem);

                // Fecha del evento normalizada
                diaEveDef = Integer.toString(numDiaEveTem);
                if (diaEveDef.length() == 1) diaEveDef = "0" + diaEveDef;
                mesEveDef = Integer.toString(numMesEveTem);
                if (mesEveDef.length() == 1) mesEveDef = "0" + mesEveDef;
                anoEveDef = Integer.toString(numAnoEveTem);
                fecEveDef = diaEveDef + "/" + mesEveDef + "/" + anoEveDef;

                // Fecha del aviso normalizada
                fecAviDef2 = Integer.toString(numDiaAviTem);
                if (fecAviDef2.length() == 1) fecAviDef2 = "0" + fecAviDef2;
                mesAviDef = Integer.toString(numMesAviTem);
                if (mesAviDef.length() == 1) mesAviDef = "0" + mesAviDef;
                anoAviDef = Integer.toString(numAnoAviTem);
                fecAviDef = fecAviDef2 + "/" + mesAviDef + "/" + anoAviDef;

                fecOrdDef = anoEveDef + mesEveDef + diaEveDef + fecHorTem;

                break;

            // Every two months: e.g. 05/12/2024 becomes 05/02/2025 after the wrap.
            case 5: // Cada dos meses

                numMesEveTem += 2;
                numMesAviTem += 2;

                if (numMesEveTem > 12) {
                    numMesEveTem = numMesEveTem - 12;
                    numAnoEveTem += 1;
                }

                if (numMesAviTem > 12) {
                    numMesAviTem = numMesAviTem - 12;
                    numAnoAviTem += 1;
                }

                numDiaEveTem = AppUtils.clampDay(numDiaEveTem, numMesEveTem, numAnoEveTem);
                numDiaAviTem = AppUtils.clampDay(numDiaAviTem, numMesAviTem, numAnoAviTem);

                // Fecha del evento normalizada
                diaEveDef = Integer.toString(numDiaEveTem);
                if (diaEveDef.length() == 1) diaEveDef = "0" + diaEveDef;
                mesEveDef = Integer.toString(numMesEveTem);
                if (mesEveDef.length() == 1) mesEveDef = "0" + mesEveDef;
                anoEveDef = Integer.toString(numAnoEveTem);
                fecEveDef = diaEveDef + "/" + mesEveDef + "/" + anoEveDef;

                // Fecha del aviso normalizada
                fecAviDef2 = Integer.toString(numDiaAviTem);
                if (fecAviDef2.length() == 1) fecAviDef2 = "0" + fecAviDef2;
                mesAviDef = Integer.toString(numMesAviTem);
                if (mesAviDef.length() == 1) mesAviDef = "0" + mesAviDef;
                anoAviDef = Integer.toString(numAnoAviTem);
                fecAviDef = fecAviDef2 + "/" + mesAviDef + "/" + anoAviDef;

                fecOrdDef = anoEveDef + mesEveDef + diaEveDef + fecHorTem;

                break;

            // Monthly: e.g. 31/01/2025 moves to month 2 of 2025 and its day is then handed to
            // clampDay with that month and year.
            case 6: //Mensual (Cada mes)
                numMesEveTem += 1;
                numMesAviTem += 1;

                if (numMesEveTem > 12) {
                    numMesEveTem = numMesEveTem - 12;
                    numAnoEveTem += 1;
                }

                if (numMesAviTem > 12) {
                    numMesAviTem = numMesAviTem - 12;
                    numAnoAviTem += 1;
                }

                numDiaEveTem = AppUtils.clampDay(numDiaEveTem, numMesEveTem, numAnoEveTem);
                numDiaAviTem = AppUtils.clampDay(numDiaAviTem, numMesAviTem, numAnoAviTem);

                // Fecha del evento normalizada
                diaEveDef = Integer.toString(numDiaEveTem);
                if (diaEveDef.length() == 1) diaEveDef = "0" + diaEveDef;
                mesEveDef = Integer.toString(numMesEveTem);
                if (mesEveDef.length() == 1) mesEveDef = "0" + mesEveDef;
                anoEveDef = Integer.toString(numAnoEveTem);
                fecEveDef = diaEveDef + "/" + mesEveDef + "/" + anoEveDef;

                // Fecha del aviso normalizada
                fecAviDef2 = Integer.toString(numDiaAviTem);
                if (fecAviDef2.length() == 1) fecAviDef2 = "0" + fecAviDef2;
                mesAviDef = Integer.toString(numMesAviTem);
                if (mesAviDef.length() == 1) mesAviDef = "0" + mesAviDef;
                anoAviDef = Integer.toString(numAnoAviTem);
                fecAviDef = fecAviDef2 + "/" + mesAviDef + "/" + anoAviDef;

                fecOrdDef = anoEveDef + mesEveDef + diaEveDef + fecHorTem;

                break;

            // Every 14 days, done with Calendar so month and year boundaries are handled by the
            // library rather than by hand.
            case 7: //Quincenal (cada 2 semanas)

                @SuppressLint("SimpleDateFormat") SimpleDateFormat formatoDia = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                // instanciamos Calendar
                Calendar cf_1 = Calendar.getInstance();
                Calendar cf_2 = Calendar.getInstance();

                // Inicializando con las fechas leídas
                try {
                    // A ParseException is swallowed, leaving the Calendar at the instant
                    // getInstance gave it.
                    cf_1.setTime(formatoDia.parse(fecEveTem));
                } catch (ParseException ignored) {
                }

                try {
                    // The alert date is parsed into its own Calendar so it keeps its own offset
                    // from the event date while both move.
                    cf_2.setTime(formatoDia.parse(fecAviTem));
                } catch (ParseException ignored) {
                }

                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

                // Both dates move 14 days at least once, and again until the event date, parsed at
                // midnight, is after now. E.g. event 01/03 and today 20/03: 15/03 fails, 29/03
                // passes, and the alert shifts by the same 28 days.
                boolean salir = false;

                // Se avanza hasta que la fecha del evento quede en el futuro
                do {
                    // sumamos 14 días

                    cf_1.add(Calendar.DATE, 14);
                    cf_2.add(Calendar.DATE, 14);

                    //obtenemos hoy

                    dt = new java.util.Date();

                    // The current time is re-read on each pass, and the loop stops at the first
                    // step whose date is strictly after it; an event dated today, at midnight, is
                    // therefore still moved.
                    if (!(cf_1.getTime().after(dt))) {
                        salir = false;
                    } else {
                        salir = true;
                    }

                } while (!salir);

                // Both results are formatted back to dd/MM/yyyy, with the zero padding supplied by
                // the pattern.
                fecEveDef = sdf.format(cf_1.getTime());
                fecAviDef = sdf.format(cf_2.getTime());

                // auxAnio holds characters 0-1 (the day) and auxMes characters 3-4 (the month), so
                // the key below is built as year, month, day, then time, matching the other rules.
                String auxAnio = fecEveDef.substring(0, 2);
                String auxMes = fecEveDef.substring(3, 5);

                fecOrdDef = fecEveDef.substring(6, 10) + auxMes + auxAnio + fecHorTem;

                break;

            // Weekly: same procedure as rule 7 with a 7-day step.
            case 8: //Semanal (cada semana)

                @SuppressLint("SimpleDateFormat") SimpleDateFormat formatoDia2 = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                // instanciamos Calendar
                Calendar cf_3 = Calendar.getInstance();
                Calendar cf_4 = Calendar.getInstance();

                // Inicializando con las fechas leídas
                try {
                    cf_3.setTime(formatoDia2.parse(fecEveTem));
                } catch (ParseException ignored) {
                }

                try {
                    cf_4.setTime(formatoDia2.parse(fecAviTem));
                } catch (ParseException ignored) {
                }

                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

                boolean salir2 = false;

                do {
                    // sumamos 7 días

                    cf_3.add(Calendar.DATE, 7);
                    cf_4.add(Calendar.DATE, 7);

                    //obtenemos hoy

                    dt = new Date();

                    // Same strict-future test as rule 7, so an event dated today also moves a full
                    // week ahead.
                    if (!(cf_3.getTime().after(dt))) {
                        salir2 = false;
                    } else {
                        salir2 = true;
                    }

                } while (!salir2);

                fecEveDef = sdf2.format(cf_3.getTime());
                fecAviDef = sdf2.format(cf_4.getTime());

                // Day from positions 0-1 and month from 3-4, reassembled as yyyyMMdd plus the
                // time.
                String auxAnio2 = fecEveDef.substring(0, 2);
                String auxMes2 = fecEveDef.substring(3, 5);

                fecOrdDef = fecEveDef.substring(6, 10) + auxMes2 + auxAnio2 + fecHorTem;

                break;

            // Weekly on chosen weekdays, driven by semAvi, a seven-character string of '0'/'1'
            // flags.
            case 9: // Semanal (por días)
                // An all-zero mask is skipped because no weekday could ever match and the
                // day-by-day loop below would not end; the row then keeps its dates and gets an
                // empty sort key.
                if (!semAvi.equals("0000000")) {
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat formatoDia3 = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
                    // instanciamos Calendar
                    Calendar cf_5 = Calendar.getInstance();
                    Calendar cf_6 = Calendar.getInstance();

                    // Inicializando con las fechas leídas
                    try {
                        cf_5.setTime(formatoDia3.parse(fecEveTem));
                    } catch (ParseException ignored) {
                    }

                    try {
                        cf_6.setTime(formatoDia3.parse(fecAviTem));
                    } catch (ParseException ignored) {
                    }

                    @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf3 = new SimpleDateFormat("dd/MM/yyyy", Locale.US);

                    boolean salir3 = false;

                    // Advances both dates one day per pass. The exit test runs only on days
                    // enabled in the mask, so the result is the first enabled weekday whose date
                    // is after now.
                    do {
                        // sumamos 1 día

                        cf_5.add(Calendar.DATE, 1);
                        cf_6.add(Calendar.DATE, 1);

                        //Convertir fecha a día de la semana

                        int iDiaSem = cf_5.get(Calendar.DAY_OF_WEEK);

                        // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7, so mask index 0 is
                        // Sunday and index 6 Saturday; e.g. a Wednesday (4) reads the character at
                        // index 3.
                        String isAvi = semAvi.substring(iDiaSem - 1, iDiaSem);

                        boolean siAvi;

                        siAvi = isAvi.equals("1");

                        if (siAvi) {
                            //obtenemos hoy

                            dt = new Date();

                            if (!(cf_5.getTime().after(dt))) {
                                salir3 = false;
                            } else {
                                salir3 = true;
                            }
                        }

                    } while (!salir3);

                    fecEveDef = sdf3.format(cf_5.getTime());
                    fecAviDef = sdf3.format(cf_6.getTime());

                    String auxAnio3 = fecEveDef.substring(0, 2);
                    String auxMes3 = fecEveDef.substring(3, 5);

                    // As in rules 7 and 8, the key is year, month, day from the formatted date
                    // followed by the event time.
                    fecOrdDef = fecEveDef.substring(6, 10) + auxMes3 + auxAnio3 + fecHorTem;

                }
                break;
        }

        // The cursor is closed before the update; every value needed afterwards has already been
        // copied into locals.
        cursor.close();

        // Grabamos fecha de evento y aviso, ademas de timeStamp en tAvisos

        String upAviSql;
        // Parameterised update of the row keyed by cod2; fechaOrd is written as an empty string
        // when no rule changed the dates.
        upAviSql = "UPDATE tAvisos SET ";
        upAviSql += "fechaEve = ?, ";
        upAviSql += "fechaAvi = ?, ";
        upAviSql += "fechaOrd = ?, ";
        upAviSql += "timeStamp = ? ";
        upAviSql += "WHERE codAvi = ?";

        db.execSQL(upAviSql, new Object[]{fecEveDef, fecAviDef, fecOrdDef, timeStamp, cod2});

        // Only rows whose column 14 equals 1 get a new alarm, at the shifted alert date and the
        // unchanged alert time.
        if (notAvi == 1) {
            AppUtils.scheduleAvisoAlarm(cod2, fecAviDef, horAviTem, context);
        }

        // actStatusBar calls updateAviWidgets again after this method returns.
        AppUtils.updateAviWidgets(context);

        // Pairs with the openDatabase at the top of this method; actStatusBar and checkAviRep call
        // in here while their own open/close pair is still active.
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Re-arms the "autoAviso" sweep for two minutes past the next midnight. It cuts today down to
     * its date by formatting and re-parsing yyyyMMdd, adds a day, builds a cleared Calendar at
     * that midnight, and converts the distance from now to seconds. E.g. at 22:30:00 midnight is
     * 5,400 s away; plus 120 gives 5,520, so the alarm fires at 00:02.
     */
    private void alarmaRep() {

        // Primero se obtiene la fecha actual.
        Date dt = new Date();

        // Del formato de la fecha parcial se saca el día de la fecha de hoy.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat formatoDia = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String fec_hoy = formatoDia.format(dt);

        // instanciamos Calendar
        Calendar cf_1 = Calendar.getInstance();

        // Inicializando con la fecha de hoy
        try {
            // Parsing the date-only text gives midnight of today; a ParseException is ignored and
            // leaves the current instant instead.
            cf_1.setTime(formatoDia.parse(fec_hoy));
        } catch (ParseException ignored) {
        }

        // Calendar.add rolls month and year, e.g. 31/12/2024 turns into "20250101".
        cf_1.add(Calendar.DATE, 1);
        fec_hoy = formatoDia.format(cf_1.getTime());

        int anoAux = Integer.parseInt(fec_hoy.substring(0, 4));
        int mesAux = Integer.parseInt(fec_hoy.substring(4, 6));
        int diaAux = Integer.parseInt(fec_hoy.substring(6, 8));

        Calendar ahora = Calendar.getInstance();
        Calendar programada = Calendar.getInstance();
        // clear() zeroes every field, so after set the Calendar is exactly midnight at the start
        // of that day; months are 0-based, hence mesAux - 1.
        programada.clear();
        programada.set(anoAux, mesAux - 1, diaAux);

        // Segundos hasta el inicio de mañana, más dos minutos
        int intervalo = (int) ((programada.getTimeInMillis() - ahora.getTimeInMillis()) / 1000);
        // The gap is at most a day plus two minutes in seconds, well inside int range.
        intervalo = intervalo + 120;

        Intent alarma = new Intent(context, ReceiverAvisos.class);
        Bundle bundle = new Bundle();

        // Se establece el código de la revisión automática
        bundle.putString("COD", "autoAviso");

        alarma.putExtras(bundle);

        // Fixed request code 555555 with no flags; a later call with the same code and an
        // equivalent intent yields the same PendingIntent, so AlarmManager replaces the earlier
        // alarm instead of adding another.
        PendingIntent pending = PendingIntent.getBroadcast(context, 555555, alarma, 0);

        // The target is rebuilt from the current clock plus the interval, so it lands at about
        // 00:02 even though a few milliseconds have passed since ahora was read.
        long ara = System.currentTimeMillis();
        Calendar hor = Calendar.getInstance();
        hor.setTimeInMillis(ara);
        hor.add(Calendar.SECOND, intervalo);
        @SuppressLint("ServiceCast") AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // RTC_WAKEUP fires at wall-clock time even if the device sleeps; set() is one-shot,
            // which is why each sweep schedules the next.
            am.set(AlarmManager.RTC_WAKEUP, hor.getTimeInMillis(), pending);
        }
    }

    /**
     * Retires a reminder that will not occur again. Depending on isDelAvi it either flags the row
     * deleted or keeps it and clears its notifi and widget flags; both paths refresh timeStamp.
     * isDelAvi must already be loaded by loadSP.
     */
    private void notAvi(String cod2) {
        String timeStamp;

        Date dt = new Date();

        @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        timeStamp = df.format(dt);

        // Actualizamos la tabla de avisos

        // Abrir base de datos
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Revisamos si el check de eliminar en Ajustes está activo o no para eliminar
        // el aviso o desactivar sus notificaciones

        if (isDelAvi) {

            // Soft delete: the row stays in tAvisos, but the queries in actStatusBar and
            // checkAviRep filter on isDel='false', so it is no longer notified or swept.
            String upAviSql;
            upAviSql = "UPDATE tAvisos SET ";
            upAviSql += "isDel='true', ";
            upAviSql += "timeStamp = ? ";
            upAviSql += "WHERE codAvi = ?";

            db.execSQL(upAviSql, new Object[]{timeStamp, cod2});

        } else {

            // Desactivaremos los check de notificaciones y widget, además del timeStamp

            String upAviSql;
            // The row keeps isDel='false', so it is still returned by checkAviRep's sweep on later
            // runs.
            upAviSql = "UPDATE tAvisos SET ";
            upAviSql += "notifi = '0', ";
            upAviSql += "widget = '0', ";
            upAviSql += "timeStamp = ? ";
            upAviSql += "WHERE codAvi = ?";

            db.execSQL(upAviSql, new Object[]{timeStamp, cod2});
        }

        // Pairs with the openDatabase at the top of this method.
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Loads the reminder settings from the default SharedPreferences; absent keys give false,
     * false and an empty key string.
     */
    private void loadSP() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Obtenemos las preferencias
        isDelAvi = sharedPref.getBoolean("IsDelAvi", false);

        isEncript = sharedPref.getBoolean("IsEncript", false);
        // The stored key is passed through AppUtils.decodeText before CryptoUtil.decryptHex uses
        // it in actStatusBar.
        passEncript = sharedPref.getString("KeyEncript", "");

        // Desencriptar cadena
        passEncript = AppUtils.decodeText(passEncript);
    }

    /**
     * Sets the alarm stream to the "volNotif" percentage of its maximum and saves the previous
     * level under "volNotifAnt". It then schedules volume alarm 777333 for one minute later via
     * AppUtils.scheduleVolumeAlarm. It runs on every broadcast, before a route is chosen. E.g. a
     * maximum of 7 and volNotif 50 give 7*50/100 = 3 by integer division; the default of 100 sets
     * the maximum.
     */
    private void chgVolMedia() {

        SharedPreferences sharePref;
        sharePref = PreferenceManager.getDefaultSharedPreferences(context);

        int volNot;

        // Obtenemos volumen notificaciones
        volNot = sharePref.getInt("volNotif", 100);

        // Obtenemos volumen de alarma
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Read before the change, so the level in effect until now is the one saved.
        int volMedAct = am.getStreamVolume(AudioManager.STREAM_ALARM);

        int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        int vole = max * volNot / 100;

        // Flags 0: no volume panel or feedback sound accompanies the change.
        am.setStreamVolume(AudioManager.STREAM_ALARM, vole, 0);

        // Guardamos el volumen actual en una preferencia
        SharedPreferences.Editor edit = sharePref.edit();
        edit.putInt("volNotifAnt", volMedAct);

        // apply() writes to disk asynchronously, while later reads in this process see the new
        // value at once.
        edit.apply();

        // Se establecen los datos para la alarma del volumen

        Date dt = new Date();

        // Del formato de la fecha parcial se saca el día de la fecha de hoy.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf3 = new SimpleDateFormat("HH:mm", Locale.US);
        String fec_hoy = sdf1.format(dt);

        // instanciamos Calendar
        Calendar cf_1 = Calendar.getInstance();

        // Inicializando con la fecha de hoy
        try {
            // Any ParseException is ignored, and cf_1 then keeps the current instant it got from
            // getInstance.
            cf_1.setTime(sdf2.parse(fec_hoy));
        } catch (ParseException ignored) {
        }

        // Sumamos un minuto
        cf_1.add(Calendar.MINUTE, 1);

        // Ponemos el nuevo día
        String fecAvi;
        String horAvi;
        // The target is split into a dd/MM/yyyy date and an HH:mm time, the same two-string shape
        // that AppUtils.scheduleAvisoAlarm receives in aviLoop.
        fecAvi = sdf2.format(cf_1.getTime());
        horAvi = sdf3.format(cf_1.getTime());

        // Fixed id 777333, distinct from the 555555 request code of the sweep alarm.
        AppUtils.scheduleVolumeAlarm(777333, fecAvi, horAvi, context);
    }

    /**
     * Must run before any openDatabase call: it gives DatabaseManager a helper built on this
     * broadcast's context, and every route in actions reaches the database through
     * DatabaseManager.getInstance().
     */
    private void dbTask() {
        DatabaseManager.initializeInstance2(new DatabaseHelper(context));
    }

    /**
     * Posts the notification for the tAvisos row keyed by cod, as long as the row is not
     * soft-deleted, then retires or rolls that row forward. Title, channel, message and category
     * come from columns 1, 10, 20 and 2; sound, vibration and light come from the matching
     * tNotifCanal row. If no live row matches, nothing is posted and only the cursor and database
     * are closed.
     */
    private void actStatusBar() {
        String ticker;
        String titulo;
        String mensaje;
        String canal;

        Cursor cursor;
        Cursor cursor2;

        long[] mVibratePattern;

        // Abrir base de datos
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Comprobar si el aviso está borrado o no
        String aviSql;
        aviSql = "SELECT * FROM tAvisos WHERE codAvi = ? AND isDel='false' ";
        cursor = db.rawQuery(aviSql, new String[]{cod});

        // A missing or soft-deleted row skips everything, so an alarm still pending for a removed
        // reminder posts nothing.
        if (cursor.moveToFirst()) {

            ticker = context.getResources().getString(R.string.app_name);

            titulo = cursor.getString(1);

            canal = cursor.getString(10);

            // Mensaje del aviso
            mensaje = cursor.getString(20);

            // Desencriptar cadenas si procede

            if (isEncript) {
                // Decryption errors are swallowed, so with a key that does not work the stored
                // text is shown as it is instead of stopping the broadcast.
                try {
                    titulo = CryptoUtil.decryptHex(passEncript, titulo);
                } catch (Exception ignored) {
                }
            }

            if (isEncript) {
                try {
                    mensaje = CryptoUtil.decryptHex(passEncript, mensaje);
                } catch (Exception ignored) {
                }
            }

            // Limpiar espacios blancos por ambos extremos

            mensaje = mensaje.trim();

            // Convertimos la cadena para que los apóstrofes se vean correctamente
            titulo = titulo.replace("´", "'");
            mensaje = mensaje.replace("´", "'");

            String CHANNEL_ID;

            //Se crea la notificación.
            NotificationManager mNotificationMgr;

            mNotificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Se comprueba que exista el gestor de notificaciones.
            if (mNotificationMgr != null) {

                // The channel id comes from column 10 and also selects the tNotifCanal row that
                // configures sound, vibration and lights below.
                CHANNEL_ID = canal;

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);

                // The notification is dismissed when tapped.
                mBuilder.setAutoCancel(true);

                // Dependemos del icono o categoría elegido
                int iCat = cursor.getInt(2);
                // Default bitmap; category indexes outside 0-83 match no case and keep ic_cat_00.
                Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_00);

                // Each category index 0-83 maps to the ic_cat resource with the same two-digit
                // number, e.g. 7 to ic_cat_07.
                switch (iCat) {
                    case 0:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_00);
                        break;
                    case 1:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_01);
                        break;
                    case 2:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_02);
                        break;
                    case 3:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_03);
                        break;
                    case 4:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_04);
                        break;
                    case 5:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_05);
                        break;
                    case 6:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_06);
                        break;
                    case 7:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_07);
                        break;
                    case 8:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_08);
                        break;
                    case 9:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_09);
                        break;
                    case 10:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_10);
                        break;
                    case 11:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_11);
                        break;
                    case 12:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_12);
                        break;
                    case 13:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_13);
                        break;
                    case 14:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_14);
                        break;
                    case 15:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_15);
                        break;
                    case 16:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_16);
                        break;
                    case 17:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_17);
                        break;
                    case 18:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_18);
                        break;
                    case 19:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_19);
                        break;
                    case 20:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_20);
                        break;
                    case 21:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_21);
                        break;
                    case 22:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_22);
                        break;
                    case 23:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_23);
                        break;
                    case 24:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_24);
                        break;
                    case 25:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_25);
                        break;
                    case 26:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_26);
                        break;
                    case 27:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_27);
                        break;
                    case 28:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_28);
                        break;
                    case 29:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_29);
                        break;
                    case 30:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_30);
                        break;
                    case 31:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_31);
                        break;
                    case 32:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_32);
                        break;
                    case 33:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_33);
                        break;
                    case 34:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_34);
                        break;
                    case 35:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_35);
                        break;
                    case 36:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_36);
                        break;
                    case 37:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_37);
                        break;
                    case 38:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_38);
                        break;
                    case 39:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_39);
                        break;
                    case 40:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_40);
                        break;
                    case 41:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_41);
                        break;
                    case 42:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_42);
                        break;
                    case 43:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_43);
                        break;
                    case 44:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_44);
                        break;
                    case 45:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_45);
                        break;
                    case 46:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_46);
                        break;
                    case 47:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_47);
                        break;
                    case 48:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_48);
                        break;
                    case 49:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_49);
                        break;
                    case 50:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_50);
                        break;
                    case 51:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_51);
                        break;
                    case 52:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_52);
                        break;
                    case 53:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_53);
                        break;
                    case 54:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_54);
                        break;
                    case 55:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_55);
                        break;
                    case 56:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_56);
                        break;
                    case 57:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_57);
                        break;
                    case 58:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_58);
                        break;
                    case 59:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_59);
                        break;
                    case 60:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_60);
                        break;
                    case 61:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_61);
                        break;
                    case 62:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_62);
                        break;
                    case 63:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_63);
                        break;
                    case 64:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_64);
                        break;
                    case 65:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_65);
                        break;
                    case 66:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_66);
                        break;
                    case 67:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_67);
                        break;
                    case 68:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_68);
                        break;
                    case 69:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_69);
                        break;
                    case 70:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_70);
                        break;
                    case 71:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_71);
                        break;
                    case 72:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_72);
                        break;
                    case 73:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_73);
                        break;
                    case 74:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_74);
                        break;
                    case 75:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_75);
                        break;
                    case 76:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_76);
                        break;
                    case 77:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_77);
                        break;
                    case 78:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_78);
                        break;
                    case 79:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_79);
                        break;
                    case 80:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_80);
                        break;
                    case 81:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_81);
                        break;
                    case 82:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_82);
                        break;
                    case 83:
                        bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_83);
                        break;
                }

                // The small icon is the fixed agenda glyph; the category bitmap is only the large
                // icon.
                mBuilder.setSmallIcon(R.mipmap.img_agenda_notif);
                mBuilder.setLargeIcon(bm);

                // Configurar el sonido de la notificación
                String notSql;
                // Only a live channel row customises sound, vibration and lights; with none, the
                // builder keeps its defaults.
                notSql = "SELECT * FROM tNotifCanal WHERE idCanal = ? AND isDel='false' ";

                cursor2 = db.rawQuery(notSql, new String[]{canal});

                if (cursor2.moveToFirst()) {
                    // Obtenemos el archivo de cadena, lo convertimos a objeto
                    // Uri para poder sonar
                    Uri uri = Uri.parse(cursor2.getString(5));
                    // Column 5 holds the sound as URI text; it plays on the alarm stream, whose
                    // level chgVolMedia has just set.
                    mBuilder.setSound(uri, AudioManager.STREAM_ALARM);

                    // Configuramos la vibración de la notificación
                    if (Boolean.parseBoolean(cursor2.getString(2))) {
                        // Column 2 is a boolean stored as text, and "true" in any letter case
                        // enables it. The pattern waits 300 ms, then buzzes three times for 400 ms
                        // with 300 ms pauses.
                        mVibratePattern = new long[]{300, 400, 300, 400, 300, 400};
                        mBuilder.setVibrate(mVibratePattern);
                    }

                    // Comprobamos el tipo de color del parpadeo del led
                    switch (cursor2.getInt(3)) {
                        // Column 3 picks the light: 1 or an unlisted value sets none, and 2-8 pick
                        // ColLedNotif02-08, flashing 200 ms on and 2000 ms off.
                        case 1:
                            break;
                        case 2:
                            mBuilder.setLights(context.getResources().getColor(R.color.ColLedNotif02), 200, 2000);
                            break;
                        case 3:
                            mBuilder.setLights(context.getResources().getColor(R.color.ColLedNotif03), 200, 2000);
                            break;
                        case 4:
                            mBuilder.setLights(context.getResources().getColor(R.color.ColLedNotif04), 200, 2000);
                            break;
                        case 5:
                            mBuilder.setLights(context.getResources().getColor(R.color.ColLedNotif05), 200, 2000);
                            break;
                        case 6:
                            mBuilder.setLights(context.getResources().getColor(R.color.ColLedNotif06), 200, 2000);
                            break;
                        case 7:
                            mBuilder.setLights(context.getResources().getColor(R.color.ColLedNotif07), 200, 2000);
                            break;
                        case 8:
                            mBuilder.setLights(context.getResources().getColor(R.color.ColLedNotif08), 200, 2000);
                            break;
                    }
                }
                // Closed inside the manager check because it is only opened there.
                cursor2.close();

                // Se establece el título general
                mBuilder.setContentTitle(ticker);

                // Se establece el título del aviso
                mBuilder.setContentText(titulo);
                // Priority 1 is NotificationCompat.PRIORITY_HIGH, which devices without
                // notification channels use to rank the alert.
                mBuilder.setPriority(1);

                // Se establece el mensaje
                if (!mensaje.isEmpty()) {
                    // The expanded view shows the title, a colon and the message; with an empty
                    // message only the one-line title appears.
                    NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                    bigText.bigText(titulo + ":\n" + mensaje);
                    mBuilder.setStyle(bigText);
                }

                //Se agrega PendingIntent para crear la acción cuando se hace click sobre notificación.

                // Se lanza el activity de la Alarma
                Intent intAla = new Intent(context, ActivityAlarmaDialog.class);

                // The tap target gets the decrypted and cleaned texts plus channel and category,
                // the same four extras a "repeticion" broadcast carries.
                Bundle bundle = new Bundle();
                bundle.putString("TXT", titulo);
                bundle.putString("REM", mensaje);
                bundle.putString("CAN", canal);
                bundle.putInt("ICO", iCat);

                intAla.putExtras(bundle);

                // The part of cod from index 4 on must parse as an int, e.g. "0042" gives 42. It
                // is both the PendingIntent request code and the notification id, so another
                // firing of the same reminder replaces its earlier notification, and
                // FLAG_UPDATE_CURRENT refreshes the extras.
                int idNot = Integer.parseInt(cod.substring(4));

                PendingIntent rIntent = PendingIntent.getActivity(context, idNot, intAla, PendingIntent.FLAG_UPDATE_CURRENT);

                mBuilder.setContentIntent(rIntent);

                // Se muestra la notificación
                mNotificationMgr.notify(idNot, mBuilder.build());

                // Obtenemos el tipo de repetición del aviso y el número identificador.
                int limPosRep = cursor.getInt(13);
                // Both values are read from the still-open tAvisos row: column 13 is the
                // repetition rule and column 15 is the value checkAviRep calls frecuencia. Only
                // rows whose column 15 is 1 are retired or advanced here.
                int posRep = cursor.getInt(15);

                // Sin repetición, se elimina el aviso o se desactivan sus notificaciones.
                if ((limPosRep == 1) && (posRep == 1)) {
                    // notAvi and aviLoop open and close the database themselves, nested inside
                    // this method's own open/close pair while cursor is still open.
                    notAvi(cod);
                    AppUtils.updateAviWidgets(context);
                }

                // Con repetición, se calcula la siguiente fecha.
                if ((limPosRep != 1) && (posRep == 1)) {
                    aviLoop(cod);
                    AppUtils.updateAviWidgets(context);
                }

            }
        }
        // Closed whether or not a live row matched.
        cursor.close();

        // Pairs with the openDatabase at the top of this method.
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Posts a notification built only from the bundle fields txt, rem, can and ico, without
     * reading tAvisos. Sound, vibration and light still come from the tNotifCanal row named by
     * can. txt and rem must be non-null, because rem.isEmpty() is called directly.
     */
    private void actREP() {

        String ticker;

        ticker = context.getResources().getString(R.string.app_name);

        // Abrir base de datos

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String CHANNEL_ID;

        //Se crea la notificación.
        NotificationManager mNotificationMgr;

        mNotificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Se comprueba que exista el gestor de notificaciones.
        if (mNotificationMgr != null) {

            // The channel id is the "CAN" extra, which also selects the tNotifCanal row below.
            CHANNEL_ID = can;

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID);

            mBuilder.setAutoCancel(true);

            // Dependemos del icono o categoría elegido
            int iCat = ico;
            // Same default and index-to-resource mapping as in actStatusBar; values outside 0-83
            // keep ic_cat_00.
            Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_00);

            switch (iCat) {
                case 0:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_00);
                    break;
                case 1:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_01);
                    break;
                case 2:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_02);
                    break;
                case 3:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_03);
                    break;
                case 4:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_04);
                    break;
                case 5:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_05);
                    break;
                case 6:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_06);
                    break;
                case 7:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_07);
                    break;
                case 8:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_08);
                    break;
                case 9:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_09);
                    break;
                case 10:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_10);
                    break;
                case 11:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_11);
                    break;
                case 12:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_12);
                    break;
                case 13:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_13);
                    break;
                case 14:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_14);
                    break;
                case 15:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_15);
                    break;
                case 16:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_16);
                    break;
                case 17:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_17);
                    break;
                case 18:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_18);
                    break;
                case 19:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_19);
                    break;
                case 20:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_20);
                    break;
                case 21:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_21);
                    break;
                case 22:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_22);
                    break;
                case 23:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_23);
                    break;
                case 24:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_24);
                    break;
                case 25:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_25);
                    break;
                case 26:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_26);
                    break;
                case 27:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_27);
                    break;
                case 28:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_28);
                    break;
                case 29:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_29);
                    break;
                case 30:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_30);
                    break;
                case 31:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_31);
                    break;
                case 32:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_32);
                    break;
                case 33:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_33);
                    break;
                case 34:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_34);
                    break;
                case 35:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_35);
                    break;
                case 36:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_36);
                    break;
                case 37:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_37);
                    break;
                case 38:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_38);
                    break;
                case 39:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_39);
                    break;
                case 40:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_40);
                    break;
                case 41:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_41);
                    break;
                case 42:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_42);
                    break;
                case 43:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_43);
                    break;
                case 44:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_44);
                    break;
                case 45:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_45);
                    break;
                case 46:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_46);
                    break;
                case 47:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_47);
                    break;
                case 48:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_48);
                    break;
                case 49:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_49);
                    break;
                case 50:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_50);
                    break;
                case 51:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_51);
                    break;
                case 52:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_52);
                    break;
                case 53:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_53);
                    break;
                case 54:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_54);
                    break;
                case 55:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_55);
                    break;
                case 56:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_56);
                    break;
                case 57:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_57);
                    break;
                case 58:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_58);
                    break;
                case 59:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_59);
                    break;
                case 60:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_60);
                    break;
                case 61:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_61);
                    break;
                case 62:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_62);
                    break;
                case 63:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_63);
                    break;
                case 64:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_64);
                    break;
                case 65:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_65);
                    break;
                case 66:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_66);
                    break;
                case 67:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_67);
                    break;
                case 68:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_68);
                    break;
                case 69:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_69);
                    break;
                case 70:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_70);
                    break;
                case 71:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_71);
                    break;
                case 72:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_72);
                    break;
                case 73:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_73);
                    break;
                case 74:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_74);
                    break;
                case 75:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_75);
                    break;
                case 76:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_76);
                    break;
                case 77:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_77);
                    break;
                case 78:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_78);
                    break;
                case 79:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_79);
                    break;
                case 80:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_80);
                    break;
                case 81:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_81);
                    break;
                case 82:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_82);
                    break;
                case 83:
                    bm = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_cat_83);
                    break;
            }

            mBuilder.setSmallIcon(R.mipmap.img_agenda_notif);
            mBuilder.setLargeIcon(bm);

            String notSql;
            notSql = "SELECT * FROM tNotifCanal WHERE idCanal = ? AND isDel='false' ";

            // Same channel lookup as in actStatusBar, here on a fresh local cursor.
            Cursor cursor = db.rawQuery(notSql, new String[]{can});

            if (cursor.moveToFirst()) {
                // Obtenemos el archivo de cadena, lo convertimos a objeto
                // Uri para poder sonar
                Uri uri = Uri.parse(cursor.getString(5));
                // Column 5 is the sound URI on the alarm stream, column 2 the vibration flag,
                // column 3 the light colour, read exactly as in actStatusBar.
                mBuilder.setSound(uri, AudioManager.STREAM_ALARM);

                // Configuramos la vibración de la notificación
                if (Boolean.parseBoolean(cursor.getString(2))) {
                    long[] mVibratePattern = new long[]{300, 400, 300, 400, 300, 400};
                    mBuilder.setVibrate(mVibratePattern);
                }

                // Comprobamos el tipo de color del parpadeo del led
                switch (cursor.getInt(3)) {
                    case 1:
                        break;
                    case 2:
                        mBuilder.setLights(context.getResources().getColor(R.color.ColLedNotif02), 200, 2000);
                        break;
                    case 3:
                        mBuilder.setLights(context.getResources().getColor(R.color.ColLedNotif03), 200, 2000);
                        break;
                    case 4:
                        mBuilder.setLights(context.getResources().getColor(R.color.ColLedNotif04), 200, 2000);
                        break;
                    case 5:
                        mBuilder.setLights(context.getResources().getColor(R.color.ColLedNotif05), 200, 2000);
                        break;
                    case 6:
                        mBuilder.setLights(context.getResources().getColor(R.color.ColLedNotif06), 200, 2000);
                        break;
                    case 7:
                        mBuilder.setLights(context.getResources().getColor(R.color.ColLedNotif07), 200, 2000);
                        break;
                    case 8:
                        mBuilder.setLights(context.getResources().getColor(R.color.ColLedNotif08), 200, 2000);
                        break;
                }
            }

            cursor.close();

            // Se establece el título general
            mBuilder.setContentTitle(ticker);

            // Se establece el título del aviso
            mBuilder.setContentText(txt);
            // PRIORITY_HIGH, as in actStatusBar.
            mBuilder.setPriority(1);

            // Se establece el mensaje
            if (!rem.isEmpty()) {
                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                // Expanded text is title, colon, newline, message; an empty message leaves only
                // the one-line title.
                bigText.bigText(txt + ":\n" + rem);
                mBuilder.setStyle(bigText);
            }

            //Se agrega PendingIntent para crear la acción cuando se hace click sobre notificación.

            // Se lanza el activity de la Alarma

            Intent intAla = new Intent(context, ActivityAlarmaDialog.class);

            // Forwards the same four values, so the dialog opened by a tap shows what this
            // notification shows.
            Bundle bundle = new Bundle();
            bundle.putString("TXT", txt);
            bundle.putString("REM", rem);
            bundle.putString("CAN", can);
            bundle.putInt("ICO", ico);

            intAla.putExtras(bundle);

            Date dt = new Date();

            @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("MMddHHmmss", Locale.US);

            String timeStamp = df.format(dt);

            // Month, day, hour, minute and second of now form the id, e.g. 12 March 14:05:09 gives
            // "0312140509", so 312140509. The largest possible value, 1231235959, stays below
            // Integer.MAX_VALUE. Repetitions in different seconds therefore get separate
            // notifications and separate PendingIntents.
            int idNot = Integer.parseInt(timeStamp);

            PendingIntent rIntent = PendingIntent.getActivity(context, idNot, intAla, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentIntent(rIntent);

            // Se muestra la notificación
            mNotificationMgr.notify(idNot, mBuilder.build());

        }
    }

    /**
     * Sweeps every live tAvisos row. When a row's event date is far enough in the past, it is
     * retired through notAvi if column 13 equals 1, otherwise rolled forward through aviLoop. How
     * far counts as overdue depends on column 15: values 1 and 2 act once the day count is
     * negative, 3 below -1, 4 below -2. Any other value leaves the row alone.
     */
    private void checkAviRep() {

        String fec;

        int frecuencia, repetir;

        String diaFec;
        String mesFec;
        String anoFec;

        int diaInt, mesInt, anoInt;

        Calendar hoy, eve;

        int dias;

        // Abrir base de datos
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Cursor de avisos
        String avisos;

        avisos = "SELECT * FROM tAvisos WHERE isDel='false'";

        // The selection has no placeholders, hence null for the arguments.
        Cursor cursor = db.rawQuery(avisos, null);

        if (cursor.moveToFirst()) {
            do {

                // ###
                // Obtenemos el registro para codAvi de base de datos
                // ###

                String codAvi;
                // Column 0 is the reminder key; notAvi and aviLoop re-read or update the row by it
                // themselves.
                codAvi = cursor.getString(0);

                frecuencia = cursor.getInt(15);
                repetir = cursor.getInt(13);

                // ###
                // Fecha del evento
                // ###

                String fecEve = cursor.getString(5);

                // Event date in dd/MM/yyyy, the format aviLoop maintains.
                diaFec = fecEve.substring(0, 2);
                mesFec = fecEve.substring(3, 5);
                anoFec = fecEve.substring(6, 10);

                diaInt = Integer.parseInt(diaFec);
                mesInt = Integer.parseInt(mesFec);
                anoInt = Integer.parseInt(anoFec);

                hoy = Calendar.getInstance();

                eve = Calendar.getInstance();
                // set() changes only year, month (0-based) and day, so eve keeps the current time
                // of day and the difference from hoy is close to a whole number of days.
                eve.set(anoInt, mesInt - 1, diaInt);

                // Días que faltan hasta el evento (negativo si ya pasó)
                dias = (int) ((eve.getTimeInMillis() - hoy.getTimeInMillis()) / 86400000);

                // Java integer division truncates toward zero, e.g. -36 hours gives -1 and -20
                // hours gives 0, so the thresholds below act on truncated day counts.
                switch (frecuencia) {
                    case 1:

                        // Si da negativo, se pasa a la siguiente fecha.-
                        if (dias < 0) {
                            // Column 13 equal to 1 means no repetition, so the row is retired; any
                            // other value goes to aviLoop, which for rule 1 or an unknown rule
                            // rewrites the dates unchanged.
                            if (repetir == 1) {
                                notAvi(codAvi);
                            } else {
                                aviLoop(codAvi);
                            }
                        }
                        break;

                    case 2:
                        if (dias < 0) {
                            if (repetir == 1) {
                                notAvi(codAvi);
                            } else {
                                aviLoop(codAvi);
                            }
                        }
                        break;

                    case 3:
                        // Value 3 waits until the count drops below -1.
                        if (dias < -1) {
                            if (repetir == 1) {
                                notAvi(codAvi);
                            } else {
                                aviLoop(codAvi);
                            }
                        }
                        break;

                    case 4:
                        // Value 4 waits until the count drops below -2.
                        if (dias < -2) {
                            if (repetir == 1) {
                                notAvi(codAvi);
                            } else {
                                aviLoop(codAvi);
                            }
                        }
                        break;
                }
            }
            while (cursor.moveToNext());
        }

        // Closed after the last row; each notAvi or aviLoop call inside the loop has already
        // closed its own nested database use.
        cursor.close();

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Dispatches on cod. "autoAviso" runs the overdue sweep, re-arms the next sweep and refreshes
     * widgets. "repeticion" posts from the extras. Anything else is treated as a tAvisos key. cod
     * must be non-null, as equals is called on it.
     */
    private void actions() {
        if (cod.equals("autoAviso")) {

            // The sweep runs first, so the widget refresh at the end of this branch reflects the
            // dates it changed.
            checkAviRep();

            alarmaRep();

            // Actualizamos los widget de avisos
            AppUtils.updateAviWidgets(context);

        } else {

            if (cod.equals("repeticion")) {

                // Uses only the values getBundle copied from the extras.
                actREP();
            } else {

                // ###
                // Se revisa el campo isDel en la tabla tAvisos para cod recibido del bundle
                // ###

                actStatusBar();
            }
        }
    }

    /**
     * Copies the five extras into fields. With no extras at all the fields keep whatever they
     * held; absent keys give null strings and 0 for ICO.
     */
    private void getBundle() {
        //Obtenemos el intent recibido
        Bundle bundle = intent.getExtras();

        //Extraemos los datos
        if (bundle != null) {

            cod = bundle.getString("COD");
            txt = bundle.getString("TXT");
            rem = bundle.getString("REM");
            can = bundle.getString("CAN");
            ico = bundle.getInt("ICO");
        }
    }

    /**
     * Order matters. context and intent are set first because every helper reads those fields.
     * dbTask runs before any database access. getBundle and loadSP run before actions, since the
     * routes read cod, the extras and the settings. chgVolMedia needs only the context, so it runs
     * first on every broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        this.intent = intent;

        // Es necesario ajustar el volumen siempre, sin diferenciar posible.
        chgVolMedia();


        // Leer bundle

        dbTask();

        getBundle();

        loadSP();

        actions();
    }
}
