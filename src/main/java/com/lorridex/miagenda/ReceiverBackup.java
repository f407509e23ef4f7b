/*
 * Backs up the app's SQLite data and attached media files to Dropbox when a broadcast arrives,
 * then reports the outcome and sets up the next run. onReceive loads a stored Dropbox token. Only
 * if one exists does it prepare the database manager and the Dropbox client, set a 30-minute
 * fallback alarm and start BackupTask. On a worker thread, the task serializes the non-deleted
 * rows of sixteen tables into a cache file, deletes the old remote copies, then uploads the file
 * and each attachment found on external storage. The task returns 0 for success, 1 for a local
 * export error or 2 for a Dropbox error. That code picks the notification text and decides whether
 * the next alarm follows the regular schedule or comes fifteen minutes later.
 */
package com.lorridex.miagenda;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import lorridex.registroserializable.RegistroSerializable;

/**
 * Receiver whose only entry point is onReceive. The three fields below are assigned there and then
 * read by the helpers and the inner task, none of which take parameters for them.
 */
public class ReceiverBackup extends BroadcastReceiver {
    /**
     * Context from the current broadcast, used for preferences, files, resources and system
     * services. It is assigned only in onReceive, so every other method depends on onReceive
     * having run first.
     */
    private Context context;
    /**
     * Decoded Dropbox token. It is null when the preference entry is absent, and in that case
     * onReceive stops before touching the database or the network.
     */
    private String  accessToken;
    /**
     * Client built in initDropboxClient from accessToken and used by deleteRemoteFiles, uploadFile
     * and uploadDatabase on the task's worker thread.
     */
    private DbxClientV2 dropboxClient;

    /**
     * Arms the fallback alarm before any work starts, so an alarm is pending even if the task
     * never reaches onPostExecute. onPostExecute, through updateBackupSchedule, cancels it and
     * sets the next alarm.
     */
    private void startBackup ()
    {
        scheduleNextBackup();
        BackupTask backupTask = new BackupTask();
        // execute returns at once, so the export and uploads continue after onReceive has
        // returned.
        backupTask.execute();
    }

    /**
     * Removes the previous remote backup, the database file and four attachment folders, before
     * the new copies are uploaded. Each delete has its own try, so a failure on one path, such as
     * one not yet existing, does not stop the others. A DbxException here is swallowed and does
     * not affect the backup result.
     */
    private void deleteRemoteFiles ()
    {
        try
        {
            dropboxClient.files().deleteV2("/database.bak");
        }
        catch (DbxException e)
        {

        }
        try
        {
            dropboxClient.files().deleteV2("/dib");
        }
        catch (DbxException e)
        {

        }
        try
        {
            dropboxClient.files().deleteV2("/img");
        }
        catch (DbxException e)
        {

        }
        try
        {
            dropboxClient.files().deleteV2("/not");
        }
        catch (DbxException e)
        {

        }
        try
        {
            dropboxClient.files().deleteV2("/nov");
        }
        catch (DbxException e)
        {

        }
    }
    /**
     * Uploads one attachment to the Dropbox path /folder/fileName and returns 0 on success or 2 on
     * failure, the same codes BackupTask reports. The local file is looked for in a subfolder of
     * the same name under the app's external Pictures directory.
     */
    private int uploadFile (String fileName, String folder)
    {
        int     result;

        File sdcardFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + folder + "/" + fileName);
        // Folder "nov" is the exception: it is read from Music/not locally but stored remotely
        // under /nov. This keeps voice files apart from the images in Pictures/not, which upload
        // to /not.
        if (folder.equals("nov"))
            sdcardFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "/not/" + fileName);
        FileInputStream inputStream = null;
        result = 0;
        try
        {
            inputStream = new FileInputStream(sdcardFile);
        }
        catch (FileNotFoundException e)
        {
            // A file that cannot be opened counts as success, so an attachment that vanished
            // between the caller's exists() check and this point does not fail the backup.
            return result;
        }
        try
        {
            dropboxClient .files().upload("/" + folder + "/" + fileName).uploadAndFinish(inputStream);
        }
        catch (DbxException | IOException e)
        {
            // Any Dropbox or I/O error gives 2. uploadAttachments ORs it into its result, and the
            // notification then shows the Dropbox error text.
            result = 2;
        }

        return result;
    }
    /**
     * Sends the file written by exportDatabase to /database.bak at the Dropbox root, the same path
     * deleteRemoteFiles removed just before. It returns 0 on success, 2 on a Dropbox or I/O error,
     * and 0 without uploading if the cache file is missing.
     */
    private int uploadDatabase ()
    {
        int  result;
        File sdcardFile;

        // Same cache-directory location and name that exportDatabase writes, so the two must stay
        // in step.
        sdcardFile = new File(context.getCacheDir(), "database.bak");
        result  = 0;
        FileInputStream inputStream;
        try
        {
            inputStream = new FileInputStream(sdcardFile);
        }
        catch (FileNotFoundException e)
        {
            return(result);
        }
        try
        {
            dropboxClient .files().upload("/database.bak").uploadAndFinish(inputStream);
        }
        catch (DbxException | IOException e)
        {
            result = 2;
        }

        return result;
    }
    /**
     * Returns the stored Dropbox token after passing it through AppUtils.decodeText, or null when
     * nothing is stored. Decoding is skipped for null.
     */
    private String loadAccessToken ()
    {
        String    accessToken;
        Context   context;
        SharedPreferences prefs;

        context = this.context;
        // Mode 0 is Context.MODE_PRIVATE, a preferences file visible only to this app.
        prefs = context.getSharedPreferences("dropbox-credentials", 0);
        accessToken = prefs.getString("CLK1", null);
        if (accessToken != null)
            accessToken = AppUtils.decodeText(accessToken);

        return accessToken;
    }
    /**
     * Builds the Dropbox client from a request config and the accessToken field, so
     * loadAccessToken must already have filled that field. onReceive calls them in that order.
     */
    private void initDropboxClient ()
    {
        DbxRequestConfig.Builder requestConfig;
        requestConfig = DbxRequestConfig.newBuilder("dropbox/MiAgenda");

        dropboxClient = new DbxClientV2(requestConfig.build(), accessToken);

    }
    /**
     * Hands a new DatabaseHelper to DatabaseManager.initializeInstance2. The task later opens and
     * closes the database only through DatabaseManager.getInstance(), so this must run before
     * startBackup.
     */
    private void initDatabase ()
    {
        DatabaseHelper helper = new DatabaseHelper(this.context);
        DatabaseManager.initializeInstance2(helper);
    }
    /**
     * Sets a one-off alarm with id 15141190 and type 3, thirty minutes after the calendar's time.
     * The alarm is passed to AppUtils.scheduleExactAlarm as a dd/MM/yyyy date string and an HH:mm
     * time string.
     */
    private void scheduleNextBackup ()
    {
        Date             fechaActual;
        SimpleDateFormat formatoFechaHora,formatoFecha,formatoHora;
        String           valDateTime;
        Calendar         calendario;

        fechaActual    = new Date();
        formatoFechaHora = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        formatoFecha   = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        formatoHora    = new SimpleDateFormat("HH:mm", Locale.US);

        valDateTime    = formatoFechaHora.format(fechaActual);
        // The calendar starts at the current instant. If the parse throws, the empty catch leaves
        // it at that instant and the thirty minutes are added to it.
        calendario     = Calendar.getInstance();
        try
        {
            calendario.setTime(formatoFecha.parse(valDateTime));
        }
        catch (ParseException e)
        {
        }
        // Starting from 15/01/2024 at 14:50, the alarm gets date 15/01/2024 and time 15:20.
        // Starting at 23:45, the add rolls over to the next day's date with time 00:15.
        calendario.add(Calendar.MINUTE,30);

        // updateBackupSchedule cancels this same id and type once the task finishes, whatever the
        // result. It therefore remains set only if onPostExecute is not reached.
        AppUtils.scheduleExactAlarm(15141190 ,3,formatoFecha.format(calendario.getTime()),formatoHora.format(calendario.getTime()),context);
    }
    /**
     * Posts the backup outcome on channel miagenda.backup.completed. Nothing is shown when the
     * notifBackup preference is false (default true) or when the NotificationManager is
     * unavailable.
     */
    private void showBackupNotification(int valResultadoBackup)
    {
        SharedPreferences  shsPref;
        NotificationManager genManager;
        NotificationCompat.Builder mBuilder;
        Date                 fechaActual;
        SimpleDateFormat fecAviBackup;

        shsPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is read at notification time, so turning it off suppresses only the
        // message; updateBackupSchedule still runs in onPostExecute.
        if (!shsPref.getBoolean("notifBackup", true))
            return;

        genManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (genManager != null)
        {
            mBuilder = new NotificationCompat.Builder(context,"miagenda.backup.completed");
            mBuilder.setAutoCancel(true);
            Bitmap icono = BitmapFactory.decodeResource(context.getResources(), R.mipmap.img_notifi_backup);
            mBuilder.setSmallIcon(R.mipmap.img_agenda_notif);
            mBuilder.setLargeIcon(icono);
            mBuilder.setContentTitle(context.getString(R.string.tituloAutoBackup));

            String message;
            // Result codes are 0 for success, 1 for a local export failure and 2 for a Dropbox
            // failure. Any other value falls back to the success text.
            switch (valResultadoBackup)
            {
                case 0:
                    message =  context.getString(R.string.txtBackFinalOk);
                    break;
                case 1:
                    message =  context.getString(R.string.txtBackFinalErr);
                    break;
                case 2:
                    message =  context.getString(R.string.txtDropboxErr);
                    break;
                default:
                    message =  context.getString(R.string.txtBackFinalOk);
            }
            mBuilder.setContentText(message);
            // 0xFF00FF00 is opaque green in ARGB, blinking 200 ms on and 2000 ms off where the
            // device and notification channel allow it.
            mBuilder.setLights(0xFF00FF00, 200, 2000);

            fechaActual   = new Date();
            fecAviBackup  = new SimpleDateFormat("ddHHmmss", Locale.US);
            // The id is the current time formatted as ddHHmmss, for example the 15th at 02:30:45
            // gives 15023045. The largest possible value, 31235959, fits in an int. Ids repeat
            // only when day, hour, minute and second all match, so earlier backup notifications
            // usually stay visible instead of being replaced.
            genManager.notify(Integer.parseInt(fecAviBackup.format(fechaActual)), mBuilder.build());
        }
    }
    /**
     * Sets the next regular alarm, id 1514119 with type 1, and records its date and time under
     * fechaBackup and horaBackup. It also cancels the 30-minute fallback from scheduleNextBackup.
     * After success the next run is the configured number of days ahead at the configured hour;
     * after any other result it is a retry fifteen minutes from now.
     */
    private void updateBackupSchedule(int valResultadoBackup)
    {
        SharedPreferences shsPref;
        SharedPreferences.Editor editShared;
        SimpleDateFormat  formatoFechaHora;
        Date              fechaActual;
        int               intFrecActual;
        String            valDateTime;
        String            valFecha,valHora;
        Calendar          calendario;

        shsPref = PreferenceManager.getDefaultSharedPreferences(context);

        // Success path. Formatting and re-parsing with yyyyMMdd drops the time of day, so the
        // calendar holds today at midnight and only whole days are added; the hour comes from the
        // autoHora preference instead.
        if (valResultadoBackup == 0)
        {
            fechaActual     = new Date();
            formatoFechaHora = new SimpleDateFormat("yyyyMMdd", Locale.US);
            valDateTime     = formatoFechaHora.format(fechaActual);
            calendario      = Calendar.getInstance();
            try
            {
                calendario.setTime(formatoFechaHora.parse(valDateTime));
            }
            catch (ParseException e)
            {
            }
            // autoFreq holds an option number as a string: 1, 2, 3 and 4 map to 1, 7, 15 and 30
            // days, and any other number maps to 1 day. A value that is not a decimal integer
            // makes parseInt throw NumberFormatException.
            intFrecActual   = Integer.parseInt(shsPref.getString("autoFreq", "1"));
            switch (intFrecActual)
            {
                case 1:
                    intFrecActual = 1;
                    break;
                case 2:
                    intFrecActual = 7;
                    break;
                case 3:
                    intFrecActual = 15;
                    break;
                case 4:
                    intFrecActual = 30;
                    break;
                default:
                    intFrecActual = 1;
            }
            // Adding to DAY_OF_MONTH rolls over months and years, for example 20240128 plus 7 days
            // gives 20240204.
            calendario.add(Calendar.DAY_OF_MONTH,intFrecActual);
            valFecha        = formatoFechaHora.format(calendario.getTime());
            String valYear  = valFecha.substring(0,4);
            String valMes   = valFecha.substring(4,6);
            // Rebuilds yyyyMMdd as dd/MM/yyyy, so 20240204 becomes 04/02/2024, the date form every
            // scheduleExactAlarm call in this class passes.
            valFecha        = valFecha.substring(6,8) + "/" + valMes + "/" + valYear;
            // The stored hour is passed on as it is, with 02:00 when the preference is absent.
            valHora         = shsPref.getString("autoHora", "02:00");
            AppUtils.scheduleExactAlarm(1514119 ,1,valFecha,valHora,context);
            // Cancelling the fallback here, and again in the failure path, prevents a second run
            // thirty minutes after this one started.
            AppUtils.cancelExactAlarm(15141190 , 3,context);

            editShared = shsPref.edit();
            // Both branches write these two keys, so they describe the alarm that was just set;
            // apply saves them asynchronously.
            editShared.putString("fechaBackup",valFecha);
            editShared.putString("horaBackup",valHora);
            editShared.apply();
        }

        // Failure path for every result other than 0, the exact complement of the check above, so
        // exactly one branch runs. The retry uses the same id and type as the regular alarm.
        if (valResultadoBackup != 0)
        {
            fechaActual     = new Date();
            formatoFechaHora = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
            // The yyyyMMddHHmm round trip drops seconds, so the retry is fifteen minutes after the
            // start of the current minute.
            valDateTime     = formatoFechaHora.format(fechaActual);
            calendario      = Calendar.getInstance();
            try
            {
                calendario.setTime(formatoFechaHora.parse(valDateTime));
            }
            catch (ParseException e)
            {
            }
            // For example, 202401152350 plus fifteen minutes is 202401160005, which the substrings
            // below split into date 16/01/2024 and time 00:05.
            calendario.add(Calendar.MINUTE,15);

            valFecha       = formatoFechaHora.format(calendario.getTime());
            String valYear = valFecha.substring(0,4);
            String valMes  = valFecha.substring(4,6);
            String valDia  = valFecha.substring(6,8);
            String valHoras  = valFecha.substring(8,10);
            String valMin  = valFecha.substring(10,12);
            valFecha = valDia + "/" + valMes + "/" + valYear;
            valHora  = valHoras + ":" + valMin;

            // --- programar siguiente alerta ---
            AppUtils.scheduleExactAlarm(1514119 ,1,valFecha,valHora,context);
            // Cancels the fallback alarm here too, since a finished run, failed or not, replaces
            // it with the fifteen-minute retry.
            AppUtils.cancelExactAlarm(15141190 , 3,context);

            editShared = shsPref.edit();
            // The retry overwrites the stored regular date and time. The regular interval is only
            // computed again after a later run succeeds.
            editShared.putString("fechaBackup",valFecha);
            editShared.putString("horaBackup",valHora);
            editShared.apply();
        }

    }
    /**
     * Order matters here. The context field must be set before loadAccessToken reads preferences,
     * the token before the client is built, and both the database manager and the client before
     * startBackup launches the task that uses them.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.context = context;
        accessToken = loadAccessToken();
        if (accessToken != null)
        {
            initDatabase();
            initDropboxClient();
            startBackup();
        }
    }

    /**
     * Runs the export and uploads on a worker thread and delivers the integer result to
     * onPostExecute on the main thread. As an inner class it reads the receiver's context and
     * dropboxClient and calls its upload, delete and scheduling methods directly; the lint
     * suppression covers that implicit reference to the outer object.
     */
    @SuppressLint("StaticFieldLeak")
    private class BackupTask extends AsyncTask<Void, String, Integer>
    {
        // ----------------------------------------------
        // exportDatabase
        // exporta contenido de base datos del dispositivo
        // ----------------------------------------------
        private int exportDatabase ()
        {
            int resultado;
            File destFile;
            ObjectOutputStream outStream;
            RegistroSerializable regSerial;

            // 1. abrir base de datos
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // Same name and cache-directory location that uploadDatabase reads; the previous
            // backup file is overwritten.
            destFile = new File(context.getCacheDir() + "/database.bak");
            try
            {
                // The result stays 0 only if no IOException occurs while writing. An error in any
                // table sets 1 and skips all later tables.
                resultado = 0;

                // --- exportar datos a archivo database.bak ---
                // 1. acceder al archivo fisico y escribir registro de version
                outStream = new ObjectOutputStream(new FileOutputStream(destFile.getAbsolutePath()));
                // The stream starts with a header object whose only filled slot is the "[VER80]"
                // marker. Every later object carries a table tag in string slot 01 and that row's
                // columns in the other slots.
                regSerial = new RegistroSerializable();
                regSerial.setReg_string_01("[VER80]");
                outStream.writeObject(regSerial);
                outStream.flush();

                // --- acceder a tabla tNotas ---
                Cursor mCursor0 = db.rawQuery("SELECT * FROM tNotas WHERE isDel = 'false' ORDER BY posicion", null);
                // moveToFirst returns false on an empty result, so a table with no live rows adds
                // no records, and the do-while body runs only when there is a first row.
                if (mCursor0.moveToFirst())
                {
                    do
                    {
                        regSerial = new RegistroSerializable();
                        regSerial.setReg_string_01("[NOT]");
                        regSerial.setReg_string_02(mCursor0.getString(0));
                        regSerial.setReg_string_03(mCursor0.getString(1));
                        regSerial.setReg_string_04(mCursor0.getString(2));
                        regSerial.setReg_string_05(mCursor0.getString(3));
                        regSerial.setReg_string_06(mCursor0.getString(4));
                        regSerial.setReg_int_01(mCursor0.getInt(5));
                        regSerial.setReg_string_07(mCursor0.getString(6));
                        regSerial.setReg_int_02(mCursor0.getInt(7));
                        regSerial.setReg_string_08(mCursor0.getString(8));
                        regSerial.setReg_string_09(mCursor0.getString(9));
                        regSerial.setReg_string_10(mCursor0.getString(10));
                        regSerial.setReg_int_03(mCursor0.getInt(11));
                        regSerial.setReg_string_11(mCursor0.getString(12));
                        outStream.writeObject(regSerial);
                        outStream.flush();
                    } while (mCursor0.moveToNext());
                }
                mCursor0.close();

                // --- acceder a tabla tNotasGrp ---
                Cursor mCursor1 = db.rawQuery("SELECT * FROM tNotasGrp WHERE isDel = 'false' ORDER BY nombre", null);
                if (mCursor1.moveToFirst())
                {
                    do
                    {
                        regSerial = new RegistroSerializable();
                        regSerial.setReg_string_01("[NOTGRP]");
                        regSerial.setReg_string_02(mCursor1.getString(0));
                        regSerial.setReg_string_03(mCursor1.getString(1));
                        regSerial.setReg_int_01(mCursor1.getInt(2));
                        regSerial.setReg_string_04(mCursor1.getString(3));
                        regSerial.setReg_string_05(mCursor1.getString(4));
                        outStream.writeObject(regSerial);
                        outStream.flush();
                    } while (mCursor1.moveToNext());
                }
                mCursor1.close();

                // --- acceder a tabla tTareasCab ---
                Cursor mCursor2 = db.rawQuery("SELECT * FROM tTareasCab WHERE isDel = 'false' ORDER BY posicion", null);
                if (mCursor2.moveToFirst())
                {
                    do
                    {
                        regSerial = new RegistroSerializable();
                        regSerial.setReg_string_01("[TCA]");
                        regSerial.setReg_string_02(mCursor2.getString(0));
                        regSerial.setReg_string_03(mCursor2.getString(1));
                        regSerial.setReg_string_04(mCursor2.getString(2));
                        regSerial.setReg_string_05(mCursor2.getString(3));
                        regSerial.setReg_int_01(mCursor2.getInt(4));
                        regSerial.setReg_string_06(mCursor2.getString(5));
                        regSerial.setReg_int_02(mCursor2.getInt(6));
                        regSerial.setReg_string_07(mCursor2.getString(7));
                        regSerial.setReg_string_08(mCursor2.getString(8));
                        regSerial.setReg_string_09(mCursor2.getString(9));
                        regSerial.setReg_int_03(mCursor2.getInt(10));
                        outStream.writeObject(regSerial);
                        outStream.flush();
                    } while (mCursor2.moveToNext());
                }
                mCursor2.close();

                // --- acceder a tabla tTareasDat ---
                Cursor mCursor3 = db.rawQuery("SELECT * FROM tTareasDat WHERE isDel = 'false' ORDER BY posicion", null);
                if (mCursor3.moveToFirst())
                {
                    do
                    {
                        regSerial = new RegistroSerializable();
                        regSerial.setReg_string_01("[TDA]");
                        regSerial.setReg_string_02(mCursor3.getString(0));
                        regSerial.setReg_string_03(mCursor3.getString(1));
                        regSerial.setReg_string_04(mCursor3.getString(2));
                        regSerial.setReg_string_05(mCursor3.getString(3));
                        regSerial.setReg_string_06(mCursor3.getString(4));
                        regSerial.setReg_int_01(mCursor3.getInt(5));
                        regSerial.setReg_string_07(mCursor3.getString(6));
                        outStream.writeObject(regSerial);
                        outStream.flush();
                    } while (mCursor3.moveToNext());
                }
                mCursor3.close();

                // --- acceder a tabla tTareasGrp ---
                Cursor mCursor4 = db.rawQuery("SELECT * FROM tTareasGrp WHERE isDel = 'false' ORDER BY nombre", null);
                if (mCursor4.moveToFirst())
                {
                    do
                    {
                        regSerial = new RegistroSerializable();
                        regSerial.setReg_string_01("[TARGRP]");
                        regSerial.setReg_string_02(mCursor4.getString(0));
                        regSerial.setReg_string_03(mCursor4.getString(1));
                        regSerial.setReg_int_01(mCursor4.getInt(2));
                        regSerial.setReg_string_04(mCursor4.getString(3));
                        regSerial.setReg_string_05(mCursor4.getString(4));
                        outStream.writeObject(regSerial);
                        outStream.flush();
                    } while (mCursor4.moveToNext());
                }
                mCursor4.close();

                // --- acceder a tabla tNotifCanal ---
                Cursor mCursorX = db.rawQuery("SELECT * FROM tNotifCanal WHERE isDel = 'false' ORDER BY idCanal", null);
                if (mCursorX.moveToFirst())
                {
                    do
                    {
                        if (!mCursorX.getString(0).equals("miagenda.reminders.default"))
                        {
                            regSerial = new RegistroSerializable();
                            regSerial.setReg_string_01("[CANNOT]");
                            regSerial.setReg_string_02(mCursorX.getString(0));
                            regSerial.setReg_string_03(mCursorX.getString(1));
                            regSerial.setReg_string_04(mCursorX.getString(2));
                            regSerial.setReg_int_01   (mCursorX.getInt(3));
                            regSerial.setReg_string_05(mCursorX.getString(4));
                            regSerial.setReg_string_06(mCursorX.getString(5));
                            regSerial.setReg_string_07(mCursorX.getString(6));
                            regSerial.setReg_string_08(mCursorX.getString(7));
                            outStream.writeObject(regSerial);
                            outStream.flush();
                        }
                    } while (mCursorX.moveToNext());
                }
                mCursorX.close();

                // --- acceder a tabla tAvisos ---
                Cursor mCursor5 = db.rawQuery("SELECT * FROM tAvisos WHERE isDel = 'false' ORDER BY fechaOrd", null);
                if (mCursor5.moveToFirst())
                {
                    do
                    {
                        regSerial = new RegistroSerializable();
                        regSerial.setReg_string_01("[AVI]");
                        regSerial.setReg_string_02(mCursor5.getString(0));
                        regSerial.setReg_string_03(mCursor5.getString(1));
                        regSerial.setReg_int_01(mCursor5.getInt(2));
                        regSerial.setReg_int_02(mCursor5.getInt(3));
                        regSerial.setReg_string_04(mCursor5.getString(4));
                        regSerial.setReg_string_05(mCursor5.getString(5));
                        regSerial.setReg_string_06(mCursor5.getString(6));
                        regSerial.setReg_string_07(mCursor5.getString(7));
                        regSerial.setReg_string_08(mCursor5.getString(8));
                        regSerial.setReg_string_09(mCursor5.getString(9));
                        regSerial.setReg_string_10(mCursor5.getString(10));
                        regSerial.setReg_string_11(mCursor5.getString(11));
                        regSerial.setReg_int_03(mCursor5.getInt(12));
                        regSerial.setReg_int_04(mCursor5.getInt(13));
                        regSerial.setReg_int_05(mCursor5.getInt(14));
                        regSerial.setReg_int_06(mCursor5.getInt(15));
                        regSerial.setReg_string_12(mCursor5.getString(16));
                        regSerial.setReg_string_13(mCursor5.getString(17));
                        regSerial.setReg_string_14(mCursor5.getString(18));
                        regSerial.setReg_string_15(mCursor5.getString(19));
                        regSerial.setReg_string_16(mCursor5.getString(20));
                        outStream.writeObject(regSerial);
                        outStream.flush();
                    } while (mCursor5.moveToNext());
                }
                mCursor5.close();

                // --- acceder a tabla tAvisosGrp ---
                Cursor mCursor6 = db.rawQuery("SELECT * FROM tAvisosGrp WHERE isDel = 'false' ORDER BY nombre", null);
                if (mCursor6.moveToFirst())
                {
                    do
                    {
                        regSerial = new RegistroSerializable();
                        regSerial.setReg_string_01("[AVIGRP]");
                        regSerial.setReg_string_02(mCursor6.getString(0));
                        regSerial.setReg_string_03(mCursor6.getString(1));
                        regSerial.setReg_int_01(mCursor6.getInt(2));
                        regSerial.setReg_string_04(mCursor6.getString(3));
                        regSerial.setReg_string_05(mCursor6.getString(4));
                        outStream.writeObject(regSerial);
                        outStream.flush();
                    } while (mCursor6.moveToNext());
                }
                mCursor6.close();

                // --- acceder a tabla tContactos ---
                Cursor mCursor7 = db.rawQuery("SELECT * FROM tContactos WHERE isDel = 'false' ORDER BY nombre", null);
                if (mCursor7.moveToFirst())
                {
                    do
                    {
                        regSerial = new RegistroSerializable();
                        regSerial.setReg_string_01("[CON]");
                        regSerial.setReg_string_02(mCursor7.getString(0));
                        regSerial.setReg_string_03(mCursor7.getString(1));
                        regSerial.setReg_string_04(mCursor7.getString(2));
                        regSerial.setReg_string_05(mCursor7.getString(3));
                        regSerial.setReg_string_06(mCursor7.getString(4));
                        regSerial.setReg_string_07(mCursor7.getString(5));
                        regSerial.setReg_string_08(mCursor7.getString(6));
                        regSerial.setReg_string_09(mCursor7.getString(7));
                        regSerial.setReg_string_10(mCursor7.getString(8));
                        regSerial.setReg_string_11(mCursor7.getString(9));
                        regSerial.setReg_string_12(mCursor7.getString(10));
                        regSerial.setReg_string_13(mCursor7.getString(11));
                        regSerial.setReg_string_14(mCursor7.getString(12));
                        regSerial.setReg_string_15(mCursor7.getString(13));
                        regSerial.setReg_string_16(mCursor7.getString(14));
                        regSerial.setReg_int_01   (mCursor7.getInt(15));
                        regSerial.setReg_string_17(mCursor7.getString(16));
                        regSerial.setReg_string_18(mCursor7.getString(17));
                        regSerial.setReg_string_19(mCursor7.getString(18));
                        regSerial.setReg_string_20(mCursor7.getString(19));
                        outStream.writeObject(regSerial);
                        outStream.flush();
                    } while (mCursor7.moveToNext());
                }
                mCursor7.close();

                // --- acceder a tabla tContacGrp ---
                Cursor mCursor8 = db.rawQuery("SELECT * FROM tContacGrp WHERE isDel = 'false' ORDER BY nombre", null);
                if (mCursor8.moveToFirst())
                {
                    do
                    {
                        regSerial = new RegistroSerializable();
                        regSerial.setReg_string_01("[CONGRP]");
                        regSerial.setReg_string_02(mCursor8.getString(0));
                        regSerial.setReg_string_03(mCursor8.getString(1));
                        regSerial.setReg_int_01   (mCursor8.getInt(2));
                        regSerial.setReg_string_04(mCursor8.getString(3));
                        regSerial.setReg_string_05(mCursor8.getString(4));
                        outStream.writeObject(regSerial);
                        outStream.flush();
                    } while (mCursor8.moveToNext());
                }
                mCursor8.close();

                // --- acceder a tabla tClaves ---
                Cursor mCursor9 = db.rawQuery("SELECT * FROM tClaves WHERE isDel = 'false' ORDER BY titulo", null);
                if (mCursor9.moveToFirst())
                {
                    do
                    {
                        regSerial = new RegistroSerializable();
                        regSerial.setReg_string_01("[CLA]");
                        regSerial.setReg_string_02(mCursor9.getString(0));
                        regSerial.setReg_string_03(mCursor9.getString(1));
                        regSerial.setReg_string_04(mCursor9.getString(2));
                        regSerial.setReg_string_05(mCursor9.getString(3));
                        regSerial.setReg_string_06(mCursor9.getString(4));
                        regSerial.setReg_string_07(mCursor9.getString(5));
                        regSerial.setReg_string_08(mCursor9.getString(6));
                        regSerial.setReg_int_01   (mCursor9.getInt(7));
                        regSerial.setReg_string_09(mCursor9.getString(8));
                        regSerial.setReg_string_10(mCursor9.getString(9));
                        regSerial.setReg_string_11(mCursor9.getString(10));
                        regSerial.setReg_string_12(mCursor9.getString(11));
                        outStream.writeObject(regSerial);
                        outStream.flush();
                    } while (mCursor9.moveToNext());
                }
                mCursor9.close();

                // --- acceder a tabla tClavesGrp ---
                Cursor mCursor10 = db.rawQuery("SELECT * FROM tClavesGrp WHERE isDel = 'false' ORDER BY nombre", null);
                if (mCursor10.moveToFirst())
                {
                    do
                    {
                        regSerial = new RegistroSerializable();
                        regSerial.setReg_string_01("[CLAGRP]");
                        regSerial.setReg_string_02(mCursor10.getString(0));
                        regSerial.setReg_string_03(mCursor10.getString(1));
                        regSerial.setReg_int_01   (mCursor10.getInt(2));
                        regSerial.setReg_string_04(mCursor10.getString(3));
                        regSerial.setReg_string_05(mCursor10.getString(4));
                        outStream.writeObject(regSerial);
                        outStream.flush();
                    } while (mCursor10.moveToNext());
                }
                mCursor10.close();

                // --- acceder a tabla tDiarioCab ---
                Cursor mCursor11 = db.rawQuery("SELECT * FROM tDiarioCab WHERE isDel = 'false' ORDER BY fecha", null);
                if (mCursor11.moveToFirst())
                {
                    do
                    {
                        regSerial = new RegistroSerializable();
                        regSerial.setReg_string_01("[DIA]");
                        regSerial.setReg_string_02(mCursor11.getString(0));
                        regSerial.setReg_string_03(mCursor11.getString(1));
                        regSerial.setReg_string_04(mCursor11.getString(2));
                        regSerial.setReg_string_05(mCursor11.getString(3));
                        regSerial.setReg_string_06(mCursor11.getString(4));
                        regSerial.setReg_string_07(mCursor11.getString(5));
                        regSerial.setReg_string_08(mCursor11.getString(6));
                        regSerial.setReg_int_01   (mCursor11.getInt(7));
                        regSerial.setReg_string_09(mCursor11.getString(8));
                        regSerial.setReg_string_10(mCursor11.getString(9));
                        outStream.writeObject(regSerial);
                        outStream.flush();
                    } while (mCursor11.moveToNext());
                }
                mCursor11.close();

                // --- acceder a tabla tDiarioDat ---
                Cursor mCursor12 = db.rawQuery("SELECT * FROM tDiarioDat WHERE isDel = 'false' ORDER BY codDia, posicion", null);
                if (mCursor12.moveToFirst())
                {
                    do
                    {
                        regSerial = new RegistroSerializable();
                        regSerial.setReg_string_01("[DDA]");
                        regSerial.setReg_string_02(mCursor12.getString(0));
                        regSerial.setReg_string_03(mCursor12.getString(1));
                        regSerial.setReg_string_04(mCursor12.getString(2));
                        regSerial.setReg_string_05(mCursor12.getString(3));
                        regSerial.setReg_int_01   (mCursor12.getInt(4));
                        regSerial.setReg_string_06(mCursor12.getString(5));
                        regSerial.setReg_string_07(mCursor12.getString(6));
                        outStream.writeObject(regSerial);
                        outStream.flush();
                    } while (mCursor12.moveToNext());
                }
                mCursor12.close();

                // --- acceder a tabla tDibujos ---
                Cursor mCursor13 = db.rawQuery("SELECT * FROM tDibujos WHERE isDel = 'false' ORDER BY posicion", null);
                if (mCursor13.moveToFirst())
                {
                    do
                    {
                        regSerial = new RegistroSerializable();
                        regSerial.setReg_string_01("[DIB]");
                        regSerial.setReg_string_02(mCursor13.getString(0));
                        regSerial.setReg_string_03(mCursor13.getString(1));
                        regSerial.setReg_string_04(mCursor13.getString(2));
                        regSerial.setReg_string_05(mCursor13.getString(3));
                        regSerial.setReg_int_01   (mCursor13.getInt(4));
                        regSerial.setReg_string_06(mCursor13.getString(5));
                        regSerial.setReg_int_02(mCursor13.getInt(6));
                        regSerial.setReg_string_07(mCursor13.getString(7));
                        regSerial.setReg_string_08(mCursor13.getString(8));
                        regSerial.setReg_string_09(mCursor13.getString(9));
                        regSerial.setReg_int_03(mCursor13.getInt(10));
                        outStream.writeObject(regSerial);
                        outStream.flush();
                    } while (mCursor13.moveToNext());
                }
                mCursor13.close();

                // --- acceder a tabla tDibujosGrp ---

                Cursor mCursor14 = db.rawQuery("SELECT * FROM tDibujosGrp WHERE isDel = 'false' ORDER BY nombre", null);
                if (mCursor14.moveToFirst())
                {
                    do
                    {
                        regSerial = new RegistroSerializable();
                        regSerial.setReg_string_01("[DIBGRP]");
                        regSerial.setReg_string_02(mCursor14.getString(0));
                        regSerial.setReg_string_03(mCursor14.getString(1));
                        regSerial.setReg_int_01(mCursor14.getInt(2));
                        regSerial.setReg_string_04(mCursor14.getString(3));
                        regSerial.setReg_string_05(mCursor14.getString(4));
                        outStream.writeObject(regSerial);
                        outStream.flush();
                    } while (mCursor14.moveToNext());
                }
                mCursor14.close();

                // 3. cerrar archivo
                outStream.close();
            } catch (IOException e) {
                // 1 is the local export failure code. doInBackground then skips every Dropbox
                // step, so the previous remote backup is left untouched.
                resultado = 1;
            }

            // Reached after success or after an IOException, pairing with the openDatabase call at
            // the start.
            DatabaseManager.getInstance().closeDatabase();

            return resultado;
        }
        // ----------------------------------------------
        // uploadAttachments
        // adjuntos a base datos que exporta a la nube
        // 1. imagenes contactos
        // 2. imagenes notas
        // 3. notas registro de voz
        // 4. dibujos de menu de Dibujos
        // ----------------------------------------------
        private int uploadAttachments ()
        {
            int error;
            String codImg;
            boolean isDeleted;

            File sdcardFile;

            // Opens the database again through the manager, because exportDatabase closed its own
            // use before returning.
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();


            // --- Paso 0: exportar imagenes de contactos ---
            error = 0;
            // Unlike the export, these queries also read deleted rows and skip them in code. error
            // is combined with bitwise OR; since uploadFile returns only 0 or 2, the total is 2 if
            // any upload failed and 0 otherwise, for example 0|2|0 gives 2.
            Cursor mCursor1 = db.rawQuery("SELECT codCon, isDel FROM tContactos ORDER BY nombre", null);
            if (mCursor1.moveToFirst())
            {
                do {
                    codImg    = mCursor1.getString(0);
                    // Boolean.parseBoolean is true only for "true" in any letter case, so null or
                    // any other text counts as not deleted.
                    isDeleted = Boolean.parseBoolean(mCursor1.getString(1));

                    sdcardFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/con/" +  codImg);
                    // continue inside a do-while jumps to the moveToNext condition, so a skipped
                    // row still advances the cursor.
                    if (isDeleted)
                        continue;
                    // Rows without a local file are skipped rather than reported, so missing
                    // attachments do not change the result.
                    if (!sdcardFile.exists())
                        continue;

                    error |=  uploadFile (codImg,"con");

                } while (mCursor1.moveToNext());
            }
            mCursor1.close();

            // --- Paso 1: exportar imagenes de notas diario ---
            Cursor mCursor2 = db.rawQuery("SELECT codDda, isDel FROM tDiarioDat WHERE tipo = 'I' ORDER BY codDia, posicion", null);
            if (mCursor2.moveToFirst())
            {
                do
                {
                    codImg    = mCursor2.getString(0);
                    isDeleted = Boolean.parseBoolean(mCursor2.getString(1));
                    sdcardFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/img/" +  codImg);
                    if (isDeleted)
                        continue;
                    if (!sdcardFile.exists())
                        continue;
                    error |= uploadFile(codImg,"img");

                } while (mCursor2.moveToNext());
            }
            mCursor2.close();

            // --- Paso 2: exportar dibujos de menu dibujos ---
            Cursor mCursor3 = db.rawQuery("SELECT codDib, isDel FROM tDibujos ORDER BY posicion", null);
            if (mCursor3.moveToFirst())
            {
                do {
                    codImg    = mCursor3.getString(0);
                    isDeleted = Boolean.parseBoolean(mCursor3.getString(1));

                    sdcardFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/dib/" +  codImg);
                    if (isDeleted)
                        continue;
                    if (!sdcardFile.exists())
                        continue;

                    error |=  uploadFile (codImg,"dib");

                } while (mCursor3.moveToNext());
            }
            mCursor3.close();

            // --- Paso 3: exportar imagenes de notas listas ---
            Cursor mCursor4 = db.rawQuery("SELECT codNot, isDel FROM tNotas WHERE tipNota = 'I' ORDER BY codNot, posicion", null);
            if (mCursor4.moveToFirst())
            {
                do
                {
                    codImg    = mCursor4.getString(0);
                    isDeleted = Boolean.parseBoolean(mCursor4.getString(1));
                    sdcardFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/not/" +  codImg);
                    if (isDeleted)
                        continue;
                    if (!sdcardFile.exists())
                        continue;
                    error |= uploadFile(codImg,"not");

                } while (mCursor4.moveToNext());
            }
            mCursor4.close();

            // --- Paso 4: exportar notas registro de voz ---
            Cursor mCursor5 = db.rawQuery("SELECT codNot, isDel FROM tNotas WHERE tipNota = 'V' ORDER BY codNot, posicion", null);
            if (mCursor5.moveToFirst())
            {
                do
                {
                    codImg    = mCursor5.getString(0);
                    isDeleted = Boolean.parseBoolean(mCursor5.getString(1));
                    sdcardFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "/not/" +  codImg);
                    if (isDeleted)
                        continue;
                    if (!sdcardFile.exists())
                        continue;
                    error |= uploadFile(codImg,"nov");

                } while (mCursor5.moveToNext());
            }
            mCursor5.close();

            // Reached once all five passes finish, pairing with the openDatabase call at the start
            // of this method.
            DatabaseManager.getInstance().closeDatabase();

            return (error);
        }

        @Override
        protected void onPreExecute() {
        }
        // this is where the logic goes that is to be run in a background thread
        @Override
        protected Integer doInBackground(Void... unused) {
            // Each stage runs only if the previous one returned 0, so the task result is the first
            // nonzero code, or 0 if every stage succeeded.
            int result;

            // 1. copiar datos del dispositivo a archivo local
            result = exportDatabase ();

            // 2. copiar archivo local a la nube
            if (result == 0) {
                // Remote files are deleted only after the local export succeeded, right before the
                // new database file is uploaded. The attachments are then uploaded again into the
                // emptied folders.
                deleteRemoteFiles();
                result = uploadDatabase ();
            }
            // 3. copiar adjuntos a la nube
            if (result == 0) {
                // Attachments are uploaded only after the database file reached Dropbox, so a
                // failed database upload leaves the remote attachment folders empty.
                result = uploadAttachments ();
            }
            return result;
        }
        @Override
        protected void onProgressUpdate(String... item) {
        }

        @Override
        protected void onPostExecute(Integer result)
        {
            // Runs on the main thread with the code from doInBackground: first the notification,
            // then the alarm for the next run.
            showBackupNotification(result); // --- notifica backup completado ---
            updateBackupSchedule(result);   // --- programa siguiente backup ---
            SharedPreferences shsPref = PreferenceManager.getDefaultSharedPreferences(context);
            Date fecActual = new Date();
            // Today's date is stored as yyyyMMdd under fecAviBackup whatever the result, for
            // example 20240115 for a run finishing that day.
            SimpleDateFormat fecAviBackup = new SimpleDateFormat("yyyyMMdd", Locale.US);
            String valFecAviBackup = fecAviBackup.format(fecActual);
            SharedPreferences.Editor editShared = shsPref.edit();
            editShared.putString("fecAviBackup",valFecAviBackup);
            editShared.apply();
        }
    }
}
