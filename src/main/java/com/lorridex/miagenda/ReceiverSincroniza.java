/*
 * Runs a two-way sync of the agenda database and its media files against a remote folder whenever
 * this broadcast arrives. onReceive reads the stored access token, sets up the database helper and
 * the remote client, loads the sync preferences into fields, and starts SyncTask. In the
 * background the task downloads a remote flag file. If that flag is newer than the one stored
 * locally, it downloads a serialized snapshot, merges its records into the local tables by
 * timestamp, and renumbers the ordering columns. If upload is enabled, the task then exports the
 * local tables, uploads the snapshot and changed media, and writes a new flag. onPostExecute
 * passes the result code to applySyncResult, which schedules the next alarm and records status
 * strings. The fields are shared state: onReceive and loadPreferencesAndStartSync fill them, the
 * task reads them, and syncDone and lastSyncFlag carry results between steps.
 */
package com.lorridex.miagenda;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import lorridex.registroserializable.RegistroSerializable;

public class ReceiverSincroniza extends BroadcastReceiver {

    /**
     * Read by onReceive from a private preferences file; when it is null nothing else runs, and
     * initDropboxClient binds the client to this value.
     */
    private String       accessToken ;
    /**
     * Channel id that reminder import falls back to when the channel a reminder names is not in
     * the local channel table; export also skips this id, so it is never sent.
     */
    private String       defaultChannelId ;
    /**
     * Display name paired with defaultChannelId; it is written into a reminder's melody column
     * whenever the fallback channel is used.
     */
    private String       defaultChannelName ;
    /**
     * Decoded key for the contact phone fields; importDatabase uses it only when encrypted is
     * true, to decrypt incoming phones and encrypt them again after filtering.
     */
    private String       encryptionKey ;
    /**
     * Set by checkSyncFlag to the remote flag text when that flag is newer than the stored one;
     * saveSyncFlag persists it once the import has finished.
     */
    private String       lastSyncFlag ;
    /**
     * Output slot of findRingtoneUri; its value only means something right after that method
     * returns true, because a false return leaves whatever an earlier call stored.
     */
    private String       ringtoneUri ;
    /**
     * Built once per broadcast by initDropboxClient and used by every upload, download and delete
     * helper, so it must exist before SyncTask starts.
     */
    private DbxClientV2          dropboxClient ;
    /**
     * When true, contact phone and fax values in the snapshot are treated as hex ciphertext and
     * are re-encrypted after filtering on import.
     */
    private boolean      encrypted ;
    /**
     * Gates the contact image pass in syncImages; that pass clears the matching preference
     * afterwards, so the pass repeats only if the preference is true again on a later run.
     */
    private boolean      syncContactImages ;
    /**
     * Gates both export and import of contact rows and contact groups.
     */
    private boolean      syncContacts ;
    /**
     * Gates diary header and detail rows in export and import.
     */
    private boolean      syncDiary ;
    /**
     * Gates the diary image pass in syncImages; the pass clears its preference afterwards.
     */
    private boolean      syncDiaryImages ;
    /**
     * Gates the drawing image pass; it is cleared like the other image flags once the pass has
     * run.
     */
    private boolean      syncDrawingImages ;
    /**
     * Gates drawing rows and drawing groups in export and import.
     */
    private boolean      syncDrawings ;
    /**
     * Gates the whole upload half of doInBackground; clearSyncEnabled sets the preference to false
     * after a fully successful upload, so the next run only uploads if the preference is true
     * again.
     */
    private boolean      syncEnabled ;
    /**
     * Gates rows and groups of the key table in export and import.
     */
    private boolean      syncKeys ;
    /**
     * Gates the note image pass in syncImages, which covers only notes of type 'I'.
     */
    private boolean      syncNoteImages ;
    /**
     * Gates the voice note pass, which covers only notes of type 'V', stored locally under the
     * music directory.
     */
    private boolean      syncNoteVoice ;
    /**
     * Gates notes and note groups in export and import, and with them the download and deletion of
     * note media on import.
     */
    private boolean      syncNotes ;
    /**
     * Gates reminders and reminder groups; importing a reminder may also cancel and reschedule its
     * alarm.
     */
    private boolean      syncReminders ;
    /**
     * Gates the task header, task detail and task group tables in export and import.
     */
    private boolean      syncTasks ;
    /**
     * Captured from onReceive before any helper runs; the inner task also reaches every file path,
     * preference and system service through this field.
     */
    private Context      context ;
    /**
     * Set true by doInBackground after a successful import or a fully successful upload;
     * applySyncResult picks the "ok" or "nothing" status text from it on the success path.
     */
    private boolean      syncDone = false ;

    /*
     *  Borra un archivo local
     */
    private void deleteLocalFile ( String fileName, String directory ) {

        // Local media live at <pictures>/<directory>/<fileName>; for example ("c12", "con")
        // resolves to <pictures>/con/c12.
        File file = new File ( context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/" + directory + "/" + fileName ) ;
        // Voice notes use the remote folder name "nov" but are stored locally under <music>/not,
        // so ("v3", "nov") resolves to <music>/not/v3.
        if ( directory.equals( "nov" ) ) {
            file = new File (context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "/not/" + fileName);
        }
        // A file that is already missing is a no-op, and the result of delete is not checked, so a
        // failed deletion is silent.
        if ( file.exists() ) {
            file.delete() ;
        }
    }

    /*
     *  Descarga en cache un archivo de Dropbox
     */
    private int downloadCacheFile ( String fileName ) {

        // A result of 0 means the file was fetched; mErrorOccurred maps to 1 and mNetworkError to
        // 2.
        boolean mErrorOccurred  = false ;
        boolean mNetworkError   = false ;
        int     returnCode      = 0 ;

        // The local copy takes the same name as the remote file inside the app cache directory,
        // and opening the stream truncates any earlier copy, such as the one writeSyncFlag or
        // exportDatabase left.
        File file = new File ( context.getCacheDir(), fileName ) ;
        FileOutputStream outputStream  ;
        try {
            outputStream = new FileOutputStream ( file ) ;
        } catch ( FileNotFoundException ex ) {
            // If the cache file cannot be opened, the method returns 0 without contacting the
            // server.
            return returnCode ;
        }

        try {
            // Remote cache files sit directly under /syncro, unlike media files, which sit in a
            // subfolder per type.
            dropboxClient.files ().download ( "/syncro/" + fileName ).download ( outputStream ) ;
        } catch ( DbxException ex ) {
            // Errors are classified by searching the exception text: text naming
            // DownloadErrorException means the server refused the download, and text naming
            // NetworkIOException means the connection failed.
            if ( ex.toString ( ).contains ( "DownloadErrorException" ) ) {mErrorOccurred = true ;}
            if ( ex.toString ( ).contains ( "NetworkIOException" ) )     {mNetworkError  = true ;}
        } catch ( IOException ex ) {
            // The same text checks apply to stream I/O errors raised while the body is being
            // copied.
            if ( ex.toString( ).contains ( "DownloadErrorException" ) ) {mErrorOccurred = true ;}
            if ( ex.toString( ).contains ( "NetworkIOException" ) )     {mNetworkError  = true ;}
        }

        // An exception whose text matches neither pattern leaves the code at 0.
        if ( mErrorOccurred ) {
            returnCode = 1 ;
        }
        // The network check comes second, so when both texts appear the result is 2, which
        // doInBackground treats as fatal for the whole run.
        if ( mNetworkError ) {
            returnCode = 2 ;
        }

        return ( returnCode ) ;
    }

    /*
     *  Descarga un archivo de Dropbox
     */
    private int downloadFile ( String fileName, String directory ) {

        // The method returns 0 on every path, so callers cannot see whether the media arrived;
        // importDatabase ignores the value anyway.
        int      returnCode      = 0 ;

        // Uses the same path layout as deleteLocalFile and uploadFile, so all three agree on where
        // a media file lives.
        File file = new File ( context.getExternalFilesDir ( Environment.DIRECTORY_PICTURES ) + "/" + directory + "/" + fileName ) ;
        if ( directory.equals ( "nov" ) ) {
            file = new File ( context.getExternalFilesDir ( Environment.DIRECTORY_MUSIC ) + "/not/" + fileName ) ;
        }
        // The download goes to a sibling .tmp file first, so a broken transfer never overwrites
        // the existing local image or recording.
        File tempFile = new File ( file.getPath () + ".tmp" ) ;
        boolean mCompleted = false ;
        FileOutputStream outputStream  ;
        try {
            // A file that cannot be opened, for example because the folder does not exist, leaves
            // nothing changed and returns 0.
            outputStream = new FileOutputStream ( tempFile ) ;
        } catch ( FileNotFoundException ex ) {
            return returnCode ;
        }

        try {
            // Media come from /syncro/<directory>/<fileName>; for voice notes the remote folder is
            // "nov" while the local one is <music>/not.
            dropboxClient.files ().download ( "/syncro/" + directory + "/" + fileName ).download ( outputStream ) ;
            // mCompleted is set only when the whole body has been written without an exception.
            mCompleted = true ;
        } catch ( DbxException | IOException ex ) {
        }

        try {
            // Closing first makes sure the bytes are on disk before the rename makes the file
            // visible under its real name.
            outputStream.close () ;
        } catch ( IOException ex ) {
        }

        // Solo se reemplaza el archivo local si la descarga se completa
        if ( mCompleted ) {
            // The rename replaces the real file only after a complete download; its boolean result
            // is not checked.
            tempFile.renameTo ( file ) ;
        } else {
            // A failed or partial download is discarded, so a missing remote file leaves the local
            // state as it was.
            tempFile.delete () ;
        }

        return ( returnCode ) ;
    }

    /*
     *  Borra un archivo del servidor
     */
    private void deleteRemoteFile ( String fileName, String directory ) {

        try {
            // Failures are swallowed, which includes deleting a path that does not exist on the
            // server, so callers can delete without checking first.
            dropboxClient.files ().deleteV2 ( "/syncro/" + directory + "/" + fileName ) ;
        } catch ( DbxException ex ) {
        }
    }

    /*
     *  Inicia el cliente de Dropbox con el token de acceso
     */
    private void initDropboxClient () {

        // The string is the client identifier sent with requests; the built config carries no
        // other settings.
        DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder ( "dropbox/MiAgenda" ) ;
        DbxRequestConfig requestConfig = builder.build () ;
        // The client uses the accessToken field as it is at this moment, so onReceive must read
        // the token before calling this.
        dropboxClient = new DbxClientV2 ( requestConfig , accessToken ) ;
    }

    /*
     *  Lee access token de dropbox
     */
    private String readAccessToken () {

        // The token is kept in its own private preferences file, separate from the default
        // preferences that hold the sync settings.
        SharedPreferences preferences = context.getSharedPreferences ( "dropbox-credentials" , Context.MODE_PRIVATE ) ;
        String accessToken = preferences.getString ( "CLK1" , null ) ;
        if ( accessToken != null ) {
            // The stored value passes through AppUtils.decodeText before use; a missing key stays
            // null, and onReceive then skips the run.
            accessToken = AppUtils.decodeText ( accessToken ) ;
        }
        return ( accessToken ) ;
    }

    /*
     *  Lee valores de preferencias y ejecuta la sincronizacion
     */
    private void loadPreferencesAndStartSync () {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences ( context ) ;

        // The fallback alarm is scheduled before any work starts; applySyncResult cancels it with
        // the same id and code, so it stays pending only if the task never reaches onPostExecute.
        scheduleRetry () ;

        // Each category flag defaults to true, so a fresh install syncs every category until the
        // user turns one off.
        syncDiary           = preferences.getBoolean ( "isSincDia" , true ) ;
        syncNotes           = preferences.getBoolean ( "isSincNot" , true ) ;
        syncTasks           = preferences.getBoolean ( "isSincTar" , true ) ;
        syncReminders       = preferences.getBoolean ( "isSincAvi" , true ) ;
        syncContacts        = preferences.getBoolean ( "isSincCon" , true ) ;
        syncKeys            = preferences.getBoolean ( "isSincCla" , true ) ;
        syncDrawings        = preferences.getBoolean ( "isSincDib" , true ) ;
        // These two constants name the built-in reminder channel; they are used as the fallback
        // when an imported reminder names a channel this device does not have.
        defaultChannelName  = "Reminders Default";
        defaultChannelId    = "miagenda.reminders.default";
        // Defaults to true, so the first run uploads; doInBackground turns it off after a complete
        // upload.
        syncEnabled         = preferences.getBoolean ( "isSincro"       , true ) ;
        // The image and voice flags each drive one pass in syncImages, and each pass clears its
        // own preference once done.
        syncDiaryImages     = preferences.getBoolean ( "isSincroImgDia" , true ) ;
        syncContactImages   = preferences.getBoolean ( "isSincroImgCon" , true ) ;
        syncDrawingImages   = preferences.getBoolean ( "isSincroImgDib" , true ) ;
        syncNoteImages      = preferences.getBoolean ( "isSincroImgNot" , true ) ;
        syncNoteVoice       = preferences.getBoolean ( "isSincroVozNot" , true ) ;
        // Encryption is off by default; when it is on, encryptionKey is needed to process contact
        // phone fields on import.
        encrypted           = preferences.getBoolean ( "IsEncript" , false ) ;
        encryptionKey       = preferences.getString  ( "KeyEncript" , "" ) ;
        encryptionKey       = AppUtils.decodeText ( encryptionKey ) ;

        // onReceive returns right after this call; the task body runs on a background thread and
        // onPostExecute runs on the main thread.
        new SyncTask ( ).execute ( ) ;
    }

    /*
     *  Busca la URI de una melodia por su titulo
     */
    private boolean findRingtoneUri ( String ringtoneName ) {

        Cursor ringtoneCursor ;

        // TYPE_ALL lists ringtones, notifications and alarms together, so a channel melody can
        // match a sound of any of these kinds.
        RingtoneManager ringtoneManager = new RingtoneManager ( context ) ;
        ringtoneManager.setType ( RingtoneManager.TYPE_ALL ) ;
        ringtoneCursor = ringtoneManager.getCursor ( ) ;

        // Rows are scanned in cursor order and the first title match wins, so two sounds with the
        // same title always resolve to the first one.
        while ( ringtoneCursor.moveToNext ( ) ) {
            // Column 1 of the RingtoneManager cursor holds the title, and the comparison is exact
            // and case-sensitive.
            if ( ringtoneName.equals ( ringtoneCursor.getString (1) ) ) {
                ringtoneUri = ringtoneCursor.getString( 2 ) + "/" + ringtoneCursor.getString( 0 ) ;
                return ( true ) ;
            }
        }
        // On a false return, importDatabase skips the whole channel record.
        return ( false ) ;
    }

    /*
     *  Programa un reintento en caso de error
     */
    private void scheduleRetry () {

        // Builds a one-off retry alarm so a run that dies before onPostExecute is tried again
        // later.
        Date              theDate = new Date () ;
        SimpleDateFormat  dateFormat1 = new SimpleDateFormat ( "yyyyMMddHHmm" , Locale.US ) ;
        SimpleDateFormat  dateFormat2 = new SimpleDateFormat ( "dd/MM/yyyy"   , Locale.US ) ;
        SimpleDateFormat  dateFormat3 = new SimpleDateFormat ( "HH:mm"        , Locale.US ) ;
        String            stringDate  = dateFormat1.format ( theDate ) ;
        Calendar          calendar    = Calendar.getInstance ( ) ;
        // If parsing throws, the calendar keeps the current instant from Calendar.getInstance.
        try {
            calendar.setTime ( dateFormat2.parse ( stringDate ) ) ;
        } catch ( ParseException ex ) {
        }
        // Thirty minutes are added to whatever instant the calendar holds.
        calendar.add ( Calendar.MINUTE, 30 ) ;
        // The alarm takes the date and time as separate dd/MM/yyyy and HH:mm strings; id 32332140
        // with code 4 is the pair that applySyncResult cancels.
        AppUtils.scheduleExactAlarm(32332140, 4, dateFormat2.format( calendar.getTime( ) ),  dateFormat3.format( calendar.getTime( ) ), context) ;
    }

    /*
     *  Sube un archivo al servidor
     */
    private int uploadFile ( String fileName, String directory ) {

        // The method returns 0 on every path, so a failed media upload never stops the run or
        // marks it as failed.
        int     returnCode      = 0 ;

        // Uses the same local path layout as downloadFile, including the "nov" case that points to
        // <music>/not.
        File file = new File ( context.getExternalFilesDir ( Environment.DIRECTORY_PICTURES ) + "/" + directory + "/" + fileName ) ;
        if ( directory.equals ( "nov" ) ) {
            file = new File ( context.getExternalFilesDir ( Environment.DIRECTORY_MUSIC ) + "/not/" + fileName ) ;
        }
        try {
            // The remote copy is removed first because the upload uses the library's default write
            // mode, which does not overwrite an existing file; a failed delete, such as one for a
            // path that is not there yet, is ignored.
            dropboxClient.files().deleteV2("/syncro/" + directory + "/" + fileName) ;
        } catch ( DbxException ex ) {
        }

        FileInputStream inputStream  ;
        try {
            // A missing local file returns 0 and nothing is uploaded.
            inputStream = new FileInputStream ( file ) ;
        } catch ( FileNotFoundException ex ) {
            return ( returnCode ) ;
        }

        try {
            // Upload errors are swallowed on purpose, as the comment below says, so one bad file
            // does not stop the other files in the pass.
            dropboxClient.files().upload("/syncro/" + directory + "/" + fileName ) .uploadAndFinish ( inputStream ) ;
        } catch ( DbxException | IOException ex ) {
            // Los errores de subida de archivos se ignoran
        }

        return ( returnCode ) ;
    }

    /*
     *  Sube al servidor un archivo de la cache
     */
    private int uploadCacheFile ( String fileName ) {

        // Unlike uploadFile, this method reports upload failures as 2, because the snapshot and
        // flag uploads decide whether the run succeeded.
        int     returnCode      = 0 ;

        try {
            // The same delete-then-upload order as uploadFile, here for files that sit directly
            // under /syncro.
            dropboxClient.files().deleteV2("/syncro/" + fileName ) ;
        } catch ( DbxException ex ) {
        }

        // The source is the cache file that exportDatabase or writeSyncFlag has just written.
        File file = new File ( context.getCacheDir(), fileName ) ;
        FileInputStream inputStream  ;
        try {
            inputStream = new FileInputStream ( file ) ;
        } catch ( FileNotFoundException ex ) {
            // A missing cache file returns 0 with nothing uploaded.
            return ( returnCode ) ;
        }

        try {
            dropboxClient.files().upload("/syncro/" + fileName).uploadAndFinish ( inputStream ) ;
        } catch ( DbxException | IOException ex ) {
            // Any failure returns 2; doInBackground then stops the upload chain, and
            // applySyncResult takes its error path with the 15 minute retry.
            returnCode = 2 ;
        }

        return ( returnCode ) ;
    }

    /*
     *  Inicializa base de datos
     */
    private void initDatabase(){

        // Every step of the task gets its database through DatabaseManager.getInstance, so this
        // must run before SyncTask starts.
        DatabaseManager.initializeInstance2(new DatabaseHelper( context ));
    }

    /*
     *  Aplica el resultado de la sincronizacion
     */
    private void applySyncResult ( int resultado ) {

        Date              theDate ;
        Calendar          calendar ;
        String            alarmDate ;
        String            alarmTime ;
        String            lastDate ;
        String            lastTime;
        // Takes the task result and turns it into the next alarm plus the status strings that are
        // stored in preferences.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences ( context ) ;

        // The next-sync date and time stored last run are read before being overwritten, then
        // saved again as the "last" values; the defaults 00/00/0000 and 00:00 apply when nothing
        // has been stored yet.
        lastDate = preferences.getString( "fechaSincro", "00/00/0000" ) ;
        lastTime = preferences.getString( "horaSincro",  "00:00" ) ;

        // A result of 0 means success, or nothing to do, and uses the user-chosen interval.
        if ( resultado == 0 ) {
            // mins stays 1 for frequency 3, the default, and for any value not listed, which with
            // the hour branch below gives one hour.
            int mins = 1 ;
            // The setting is stored as a string; a value that is not numeric makes parseInt throw.
            int freq = Integer.parseInt ( preferences.getString("sincroFreq", "3") ) ;
            // The mapping is: 1 gives 15 minutes, 2 gives 30 minutes, 3 gives 1 hour, 4 gives 2
            // hours, 5 gives 3 hours, 6 gives 6 hours, 7 gives 12 hours and 8 gives 24 hours.
            switch ( freq ) {
                case 1: mins = 15 ; break ;
                case 2: mins = 30 ; break ;
                case 4: mins = 2  ; break ;
                case 5: mins = 3  ; break ;
                case 6: mins = 6  ; break ;
                case 7: mins = 12 ; break ;
                case 8: mins = 24 ; break ;
            }
            theDate = new Date () ;
            SimpleDateFormat dateFormat1 = new SimpleDateFormat ( "yyyyMMddHHmm" , Locale.US ) ;
            SimpleDateFormat dateFormat2 = new SimpleDateFormat ( "dd/MM/yyyy" , Locale.US ) ;
            SimpleDateFormat dateFormat3 = new SimpleDateFormat ( "HH:mm" , Locale.US ) ;
            String stringDate = dateFormat1.format ( theDate ) ;
            calendar = Calendar.getInstance ( ) ;
            try {
                calendar.setTime ( dateFormat2.parse ( stringDate ) ) ;
            } catch ( ParseException ex ) {
            }
            // Only settings 1 and 2, and any value below 3, are counted in minutes; for example
            // setting 6 yields mins 6, added as 6 hours.
            if ( freq < 3 ) {
                calendar.add(Calendar.MINUTE, mins);
            } else {
                calendar.add(Calendar.HOUR, mins);
            }
            // The computed instant is split into the date and time strings that scheduleExactAlarm
            // and the status preferences use.
            alarmDate = dateFormat2.format ( calendar.getTime ( ) ) ;
            alarmTime = dateFormat3.format ( calendar.getTime ( ) ) ;
            // Id 3233214 with code 2 is the regular sync alarm; both the success and the error
            // path schedule it, and scheduling again presumably replaces the earlier alarm.
            AppUtils.scheduleExactAlarm(3233214, 2, alarmDate, alarmTime, context) ;
            // The retry alarm from scheduleRetry is cancelled because this run has finished and a
            // regular alarm now exists.
            AppUtils.cancelExactAlarm(32332140, 4, context) ;
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            // fechaSincro and horaSincro hold the next scheduled run, while fechaUltimo and
            // horaUltimo receive the values those keys held before this run.
            preferencesEditor.putString ( "fechaSincro", alarmDate ) ;
            preferencesEditor.putString ( "horaSincro",  alarmTime ) ;
            preferencesEditor.putString ( "fechaUltimo",  lastDate ) ;
            preferencesEditor.putString ( "horaUltimo",   lastTime ) ;
            // syncDone separates a run that imported or uploaded something from one that found
            // nothing to do; both count as success here.
            if ( syncDone ) {
                preferencesEditor.putString("textoUltimo", context.getString( R.string.tituloSincroOk ) ) ;
            } else {
                preferencesEditor.putString("textoUltimo", context.getString( R.string.tituloSincroNada ) ) ;
            }
            preferencesEditor.apply() ;
        }

        // Any non-zero result, in practice 2 for a network or upload failure, retries after a
        // fixed 15 minutes.
        if ( resultado != 0 ) {
            theDate = new Date () ;
            SimpleDateFormat dateFormat1 = new SimpleDateFormat ( "yyyyMMddHHmm" , Locale.US ) ;
            String dateConverted = dateFormat1.format ( theDate ) ;
            calendar = Calendar.getInstance( ) ;
            try {
                // Formatting and then parsing with the same pattern drops the seconds, so the
                // calendar holds the current minute.
                calendar.setTime ( dateFormat1.parse ( dateConverted ) ) ;
            } catch ( ParseException ex ) {
            }
            calendar.add ( Calendar.MINUTE, 15 ) ;
            // The 12-digit string is cut by position: characters 0 to 3 are the year, 4 to 5 the
            // month, 6 to 7 the day, 8 to 9 the hour and 10 to 11 the minute; for example 14:58
            // plus 15 becomes 15:13, and 23:50 rolls over to 00:05 on the next day.
            dateConverted = dateFormat1.format ( calendar.getTime ( ) ) ;
            String year    = dateConverted.substring ( 0, 4 ) ;
            String month   = dateConverted.substring ( 4, 6 ) ;
            String day     = dateConverted.substring ( 6, 8 ) ;
            String hour    = dateConverted.substring ( 8, 10 ) ;
            String minute  = dateConverted.substring ( 10, 12 ) ;
            alarmDate = day + "/" + month + "/" + year ;
            alarmTime = hour + ":" + minute ;
            // The same alarm id and code as the success path, so an error only brings the next
            // regular run forward to 15 minutes.
            AppUtils.scheduleExactAlarm(3233214, 2, alarmDate, alarmTime, context) ;
            AppUtils.cancelExactAlarm(32332140, 4, context) ;
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            preferencesEditor.putString( "fechaSincro", alarmDate );
            preferencesEditor.putString( "horaSincro", alarmTime );
            preferencesEditor.putString("fechaUltimo",  lastDate ) ;
            preferencesEditor.putString( "horaUltimo",  lastTime ) ;
            // The error text is stored whatever syncDone says, even if an import succeeded before
            // the upload failed.
            preferencesEditor.putString( "textoUltimo", context.getString( R.string.tituloSincroError ) ) ;
            preferencesEditor.apply();
        }
    }

    /*
     *  Inicia la sincronizacion de forma asincrona
     */
    @SuppressLint("StaticFieldLeak")
    private class SyncTask extends AsyncTask <Void, String, Integer> {

        /*
         *  Actualiza archivos de datos de imagenes en servidor
         */
        private int syncImages() {

            // The code is only ever overwritten by uploadFile, which always returns 0, so this
            // pass returns 0.
            int returnCode = 0 ;
            // One database handle serves all five passes and is closed at the end of the method.
            SQLiteDatabase dataBase = DatabaseManager.getInstance ( ).openDatabase ( ) ;
            Date                theDate ;
            // Modification times are compared at hour precision as fixed-width digit strings, so
            // string order equals time order; changes made within the same hour on both sides
            // compare equal and are not uploaded.
            SimpleDateFormat    dateFormat1 = new SimpleDateFormat ( "yyyyMMddHH" , Locale.US ) ;
            Cursor cursor ;

            if ( syncContactImages ) {
                // Column 0 is both the record key and the media file name; column 1 is the isDel
                // text.
                cursor = dataBase.rawQuery ( "SELECT codCon, isDel FROM tContactos ORDER BY nombre" , null ) ;
                if ( cursor.moveToFirst ( ) ) {
                    do {
                        String fileName = cursor.getString ( 0 ) ;
                        String fileStatus = cursor.getString ( 1 ) ;
                        // parseBoolean is true only for the text "true" in any case; null or any
                        // other text counts as not deleted.
                        boolean deleted = Boolean.parseBoolean ( fileStatus ) ;
                        File file = new File ( context.getExternalFilesDir ( Environment.DIRECTORY_PICTURES ) + "/con/" + fileName ) ;
                        // A deleted record always removes the remote file, whether or not the
                        // local file still exists.
                        if ( deleted ) {
                            deleteRemoteFile ( fileName, "con" ) ;
                        } else if ( file.exists ( ) ) {
                            long time = file.lastModified ( ) ;
                            theDate = new Date ( time ) ;
                            String stringDate = dateFormat1.format ( theDate ) ;
                            String stringRemo = null ;
                            // When the metadata lookup fails, for example because the server has
                            // no copy, stringRemo stays null and the next branch uploads.
                            try {
                                stringRemo = dateFormat1.format ( ( ( FileMetadata ) dropboxClient.files().getMetadata("/syncro/con/" + fileName ) ).getServerModified() ) ;
                            } catch ( DbxException ex ) {
                            }
                            // No remote copy means the file is new to the server, so it is
                            // uploaded.
                            if ( stringDate != null && stringRemo == null ) {
                                returnCode = uploadFile ( fileName, "con" ) ;
                            }
                            // Upload happens only when the local hour string is strictly greater;
                            // for example a local file from hour 14 against a remote copy from
                            // hour 13 of the same day gives 14 > 13, so it uploads.
                            if ( stringDate != null && stringRemo != null && stringDate.compareTo(stringRemo ) > 0 ) {
                                returnCode = uploadFile ( fileName, "con" ) ;
                            }
                            if ( stringDate == null && stringRemo != null ) {
                                deleteRemoteFile ( fileName, "con" ) ;
                            }
                        }
                    } while ( cursor.moveToNext ( ) ) ;
                }
                cursor.close () ;
                // The preference is cleared after each pass, so later runs skip contact images
                // unless the setting is turned on again.
                clearContactImagesFlag() ;
            }

            if ( syncDiaryImages ) {
                // Only diary detail rows of type 'I' carry images; their detail code is the file
                // name under the img folder.
                cursor = dataBase.rawQuery ( "SELECT codDda, isDel FROM tDiarioDat WHERE tipo = 'I' ORDER BY codDia, posicion" , null ) ;
                if ( cursor.moveToFirst ( ) ) {
                    do {
                        String fileName = cursor.getString ( 0 ) ;
                        String fileStatus = cursor.getString ( 1 ) ;
                        boolean deleted = Boolean.parseBoolean ( fileStatus ) ;
                        File file = new File ( context.getExternalFilesDir ( Environment.DIRECTORY_PICTURES ) + "/img/" + fileName ) ;
                        if ( deleted ) {
                            deleteRemoteFile ( fileName, "img" ) ;
                        } else if ( file.exists ( ) ) {
                            long time = file.lastModified ( ) ;
                            theDate = new Date ( time );
                            String stringDate = dateFormat1.format ( theDate ) ;
                            String stringRemo = null ;
                            try {
                                stringRemo = dateFormat1.format ( ( ( FileMetadata ) dropboxClient.files().getMetadata("/syncro/img/" + fileName ) ).getServerModified() ) ;
                            } catch ( DbxException ex ) {
                            }
                            if ( stringDate != null && stringRemo == null ) {
                                returnCode = uploadFile ( fileName, "img" ) ;
                            }
                            if ( stringDate != null && stringRemo != null && stringDate.compareTo(stringRemo ) > 0 ) {
                                returnCode = uploadFile ( fileName, "img" ) ;
                            }
                            if ( stringDate == null && stringRemo != null ) {
                                deleteRemoteFile ( fileName, "img" ) ;
                            }
                        }
                    } while ( cursor.moveToNext ( ) ) ;
                }
                cursor.close () ;
                clearDiaryImagesFlag() ;
            }

            if ( syncDrawingImages ) {
                // Every drawing row has a file in the dib folder, so there is no type filter;
                // deleted rows still take part so their remote copies are removed.
                cursor = dataBase.rawQuery( "SELECT codDib, isDel FROM tDibujos ORDER BY posicion", null );
                if ( cursor.moveToFirst ( ) ) {
                    do {
                        String fileName = cursor.getString ( 0 ) ;
                        String fileStatus = cursor.getString ( 1 ) ;
                        boolean deleted = Boolean.parseBoolean ( fileStatus ) ;
                        File file = new File ( context.getExternalFilesDir ( Environment.DIRECTORY_PICTURES ) + "/dib/" + fileName ) ;
                        if ( deleted ) {
                            deleteRemoteFile ( fileName, "dib" ) ;
                        } else if ( file.exists ( ) ) {
                            long time = file.lastModified ( ) ;
                            theDate = new Date ( time );
                            String stringDate = dateFormat1.format ( theDate ) ;
                            String stringRemo = null ;
                            try {
                                stringRemo = dateFormat1.format ( ( ( FileMetadata ) dropboxClient.files().getMetadata("/syncro/dib/" + fileName ) ).getServerModified() ) ;
                            } catch ( DbxException ex ) {
                            }
                            if ( stringDate != null && stringRemo == null ) {
                                returnCode = uploadFile ( fileName, "dib" ) ;
                            }
                            if ( stringDate != null && stringRemo != null && stringDate.compareTo( stringRemo ) > 0 ) {
                                returnCode = uploadFile ( fileName, "dib" ) ;
                            }
                            if ( stringDate == null && stringRemo != null ) {
                                deleteRemoteFile ( fileName, "dib" ) ;
                            }
                        }
                    } while ( cursor.moveToNext ( ) ) ;
                }
                cursor.close () ;
                clearDrawingImagesFlag() ;
            }

            if ( syncNoteImages ) {
                // Only notes of type 'I' have an image, stored under <pictures>/not and remote
                // /syncro/not.
                cursor = dataBase.rawQuery ( "SELECT codNot, isDel FROM tNotas WHERE tipNota = 'I' ORDER BY codNot, posicion" , null ) ;
                if ( cursor.moveToFirst ( ) ) {
                    do {
                        String fileName = cursor.getString ( 0 ) ;
                        String fileStatus = cursor.getString ( 1 ) ;
                        boolean deleted = Boolean.parseBoolean ( fileStatus ) ;
                        File file = new File ( context.getExternalFilesDir ( Environment.DIRECTORY_PICTURES ) + "/not/" + fileName ) ;
                        if ( deleted ) {
                            deleteRemoteFile ( fileName, "not" ) ;
                        } else if ( file.exists ( ) ) {
                            long time = file.lastModified ( );
                            theDate = new Date ( time );
                            String stringDate = dateFormat1.format ( theDate ) ;
                            String stringRemo = null ;
                            try {
                                stringRemo = dateFormat1.format ( ( ( FileMetadata ) dropboxClient.files().getMetadata("/syncro/not/" + fileName ) ).getServerModified() ) ;
                            } catch ( DbxException ex ) {
                            }
                            if ( stringDate != null && stringRemo == null ) {
                                returnCode = uploadFile ( fileName, "not" ) ;
                            }
                            if ( stringDate != null && stringRemo != null && stringDate.compareTo ( stringRemo ) > 0 ) {
                                returnCode = uploadFile ( fileName, "not" ) ;
                            }
                            if ( stringDate == null && stringRemo != null ) {
                                deleteRemoteFile ( fileName, "not" ) ;
                            }
                        }
                    } while ( cursor.moveToNext( ) ) ;
                }
                cursor.close () ;
                clearNoteImagesFlag() ;
            }

            if ( syncNoteVoice ) {
                // Voice notes use type 'V'; passing "nov" makes uploadFile and deleteRemoteFile
                // read <music>/not locally and address /syncro/nov remotely.
                cursor = dataBase.rawQuery ( "SELECT codNot, isDel FROM tNotas WHERE tipNota = 'V' ORDER BY codNot, posicion" , null ) ;
                if ( cursor.moveToFirst ( ) ) {
                    do {
                        String fileName = cursor.getString ( 0 ) ;
                        String fileStatus = cursor.getString ( 1 ) ;
                        boolean deleted = Boolean.parseBoolean ( fileStatus ) ;
                        // This existence check must look at the music directory, the same place
                        // uploadFile reads for "nov".
                        File file = new File ( context.getExternalFilesDir ( Environment.DIRECTORY_MUSIC) + "/not/" + fileName ) ;
                        if ( deleted ) {
                            deleteRemoteFile ( fileName, "nov" ) ;
                        } else if ( file.exists ( ) ) {
                            long time = file.lastModified ( ) ;
                            theDate = new Date ( time ) ;
                            String stringDate = dateFormat1.format ( theDate ) ;
                            String stringRemo = null ;
                            try {
                                stringRemo = dateFormat1.format ( ( ( FileMetadata ) dropboxClient.files ( ).getMetadata ( "/syncro/nov/" + fileName ) ).getServerModified() ) ;
                            } catch ( DbxException ex ) {
                            }
                            if ( stringDate != null && stringRemo == null ) {
                                returnCode = uploadFile ( fileName, "nov" ) ;
                            }
                            if ( stringDate != null && stringRemo != null && stringDate.compareTo( stringRemo ) > 0 ) {
                                returnCode = uploadFile ( fileName, "nov" ) ;
                            }
                            if ( stringDate == null && stringRemo != null ) {
                                deleteRemoteFile ( fileName, "nov" ) ;
                            }
                        }
                    } while ( cursor.moveToNext( ) ) ;
                }
                cursor.close () ;
                clearNoteVoiceFlag() ;
            }

            // Closes the handle opened at the start of the method; each task step opens and closes
            // the database on its own.
            DatabaseManager.getInstance ( ).closeDatabase ( ) ;
            return ( returnCode ) ;
        }

        /*
         *  Escribe en trigger de sincronizacion
         */
        private int writeSyncFlag() {

            int returnCode ;
            Date theDate = new Date( );
            // The flag has fourteen digits, most significant unit first, at second precision, so
            // comparing flag strings orders them by time.
            SimpleDateFormat dateFormat  = new SimpleDateFormat ( "yyyyMMddHHmmss" , Locale.US );
            String dateString = dateFormat.format ( theDate ) ;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences ( context ) ;
            SharedPreferences.Editor preferencesEditor = preferences.edit ( );
            // The flag is stored locally before the upload, so when this device next reads the
            // remote flag, checkSyncFlag finds it equal to the stored one and does not import its
            // own snapshot again.
            preferencesEditor.putString("sincroFlag", dateString );
            preferencesEditor.apply ( );
            // The same cache path checkSyncFlag reads after downloading; here it is written with
            // the new flag.
            String fileName = context.getCacheDir() + "/sincroflag.txt" ;

            // Create the new file
            try {
                // The file is overwritten, not appended, so it holds a single line; write errors
                // are swallowed and the upload below sends whatever file is present.
                FileWriter fileWriter = new FileWriter ( fileName, false ) ;
                fileWriter.write ( dateString ) ;
                fileWriter.flush();
                fileWriter.close();
            } catch ( Exception ex ) {
            }

            // Subir archivo al servidor
            returnCode = uploadCacheFile ( "sincroflag.txt" ) ;

            return ( returnCode ) ;
        }

        /*
         *  Exporta la base de datos a un archivo local
         */
        private void exportDatabase() {

            SQLiteDatabase dataBase = DatabaseManager.getInstance().openDatabase ( ) ;
            // The same cache file that downloadCacheFile fills and importDatabase reads, so the
            // export has to run after the import has finished.
            String fileName = context.getCacheDir() + "/database.syn" ;
            ObjectOutputStream outputStream ;
            Cursor cursor ;
            String cursorValue ;

            try {
                // Create the new file
                outputStream = new ObjectOutputStream ( new FileOutputStream ( fileName ) ) ;

                // Contenido de la tabla de notas
                if ( syncNotes ) {

                    // All notes are exported, including rows marked deleted, so a deletion reaches
                    // other devices; group tables below send only non-deleted rows.
                    cursor = dataBase.rawQuery("SELECT * FROM tNotas ORDER BY posicion", null);
                    if ( cursor.moveToFirst ( ) ) {
                        do {
                            // Columns are read by position from SELECT *; import treats the slots
                            // as code, date, hour, title, text, color, timestamp, position,
                            // deleted flag, group code, group name, group position and type, so
                            // the table's column order must match.
                            RegistroSerializable connectionObject = new RegistroSerializable ( ) ;
                            connectionObject.setReg_string_01 ( "[NOT]" ) ;
                            connectionObject.setReg_string_02 ( cursor.getString( 0 ) ) ;
                            connectionObject.setReg_string_03 ( cursor.getString( 1 ) ) ;
                            connectionObject.setReg_string_04 ( cursor.getString( 2 ) ) ;
                            connectionObject.setReg_string_05 ( cursor.getString( 3 ) ) ;
                            connectionObject.setReg_string_06 ( cursor.getString( 4 ) ) ;
                            connectionObject.setReg_int_01    ( cursor.getInt( 5 ) ) ;
                            connectionObject.setReg_string_07 ( cursor.getString( 6 ) ) ;
                            connectionObject.setReg_int_02    ( cursor.getInt( 7 ) ) ;
                            connectionObject.setReg_string_08 ( cursor.getString( 8 ) ) ;
                            connectionObject.setReg_string_09 ( cursor.getString( 9 ) ) ;
                            connectionObject.setReg_string_10 ( cursor.getString( 10 ) ) ;
                            connectionObject.setReg_int_03    ( cursor.getInt( 11 ) ) ;
                            connectionObject.setReg_string_11 ( cursor.getString( 12 ) ) ;
                            outputStream.writeObject ( connectionObject ) ;
                            // A flush after every object pushes each serialized record to the file
                            // as soon as it is written.
                            outputStream.flush() ;
                        } while ( cursor.moveToNext ( ) ) ;
                    }
                    cursor.close() ;

                    // Contenido de la tabla de grupos de notas
                    cursor = dataBase.rawQuery( "SELECT * FROM tNotasGrp WHERE isDel = 'false' ORDER BY nombre", null);
                    if ( cursor.moveToFirst ( ) ) {
                        do {
                            RegistroSerializable connectionObject = new RegistroSerializable ( ) ;
                            connectionObject.setReg_string_01 ( "[NOTGRP]" ) ;
                            connectionObject.setReg_string_02 ( cursor.getString( 0 ) ) ;
                            connectionObject.setReg_string_03 ( cursor.getString( 1 ) ) ;
                            connectionObject.setReg_int_01    ( cursor.getInt( 2 ) ) ;
                            connectionObject.setReg_string_04 ( cursor.getString( 3 ) ) ;
                            connectionObject.setReg_string_05 ( cursor.getString( 4 ) ) ;
                            outputStream.writeObject ( connectionObject ) ;
                            outputStream.flush() ;
                        } while ( cursor.moveToNext ( ) ) ;
                    }
                    cursor.close() ;
                }

                // Contenido de la tabla de tareas
                if ( syncTasks ) {

                    // Task header slots are read on import as code, date, hour, title, color,
                    // timestamp, position, deleted flag, group code, group name and group
                    // position.
                    cursor = dataBase.rawQuery ( "SELECT * FROM tTareasCab ORDER BY posicion", null ) ;
                    if ( cursor.moveToFirst ( ) ) {
                        do {
                            RegistroSerializable connectionObject = new RegistroSerializable ( ) ;
                            connectionObject.setReg_string_01 ( "[TCA]" ) ;
                            connectionObject.setReg_string_02 ( cursor.getString( 0 ) ) ;
                            connectionObject.setReg_string_03 ( cursor.getString( 1 ) ) ;
                            connectionObject.setReg_string_04 ( cursor.getString( 2 ) ) ;
                            connectionObject.setReg_string_05 ( cursor.getString( 3 ) ) ;
                            connectionObject.setReg_int_01    ( cursor.getInt( 4 ) ) ;
                            connectionObject.setReg_string_06 ( cursor.getString( 5 ) ) ;
                            connectionObject.setReg_int_02    ( cursor.getInt( 6 ) ) ;
                            connectionObject.setReg_string_07 ( cursor.getString( 7 ) ) ;
                            connectionObject.setReg_string_08 ( cursor.getString( 8 ) ) ;
                            connectionObject.setReg_string_09 ( cursor.getString( 9 ) ) ;
                            connectionObject.setReg_int_03    ( cursor.getInt( 10 ) ) ;
                            outputStream.writeObject ( connectionObject ) ;
                            outputStream.flush() ;
                        } while ( cursor.moveToNext ( ) ) ;
                    }
                    cursor.close() ;

                    // Tabla de tareas_detalle
                    cursor = dataBase.rawQuery( "SELECT * FROM tTareasDat ORDER BY posicion", null);
                    if ( cursor.moveToFirst ( ) ) {
                        do {
                            RegistroSerializable connectionObject = new RegistroSerializable ( ) ;
                            connectionObject.setReg_string_01 ( "[TDA]" ) ;
                            connectionObject.setReg_string_02 ( cursor.getString( 0 ) ) ;
                            connectionObject.setReg_string_03 ( cursor.getString( 1 ) ) ;
                            connectionObject.setReg_string_04 ( cursor.getString( 2 ) ) ;
                            connectionObject.setReg_string_05 ( cursor.getString( 3 ) ) ;
                            connectionObject.setReg_string_06 ( cursor.getString( 4 ) ) ;
                            connectionObject.setReg_int_01    ( cursor.getInt( 5 ) ) ;
                            connectionObject.setReg_string_07 ( cursor.getString( 6 ) ) ;
                            outputStream.writeObject ( connectionObject ) ;
                            outputStream.flush() ;
                        } while ( cursor.moveToNext ( ) ) ;
                    }
                    cursor.close() ;

                    // Contenido de la tabla de grupos de tareas
                    cursor = dataBase.rawQuery( "SELECT * FROM tTareasGrp WHERE isDel = 'false' ORDER BY nombre", null);
                    if ( cursor.moveToFirst ( ) ) {
                        do {
                            RegistroSerializable connectionObject = new RegistroSerializable ( ) ;
                            connectionObject.setReg_string_01 ( "[TARGRP]" ) ;
                            connectionObject.setReg_string_02 ( cursor.getString( 0 ) ) ;
                            connectionObject.setReg_string_03 ( cursor.getString( 1 ) ) ;
                            connectionObject.setReg_int_01    ( cursor.getInt( 2 ) ) ;
                            connectionObject.setReg_string_04 ( cursor.getString( 3 ) ) ;
                            connectionObject.setReg_string_05 ( cursor.getString( 4 ) ) ;
                            outputStream.writeObject ( connectionObject ) ;
                            outputStream.flush() ;
                        } while ( cursor.moveToNext ( ) ) ;
                    }
                    cursor.close() ;
                }

                // Contenido de la tabla de canales de notificacion
                cursor = dataBase.rawQuery ( "SELECT * FROM tNotifCanal WHERE isDel = 'false' ORDER BY idCanal", null ) ;
                if ( cursor.moveToFirst ( ) ) {
                    do {
                        cursorValue = cursor.getString ( 0 ) ;
                        // The built-in default channel is skipped, so import never creates or
                        // deletes it on another device.
                        if ( ! cursorValue.equals( "miagenda.reminders.default" ) ) {
                            RegistroSerializable connectionObject = new RegistroSerializable();
                            connectionObject.setReg_string_01 ( "[CANNOT]" ) ;
                            connectionObject.setReg_string_02 ( cursor.getString ( 0 ) ) ;
                            connectionObject.setReg_string_03 ( cursor.getString ( 1 ) ) ;
                            connectionObject.setReg_string_04 ( cursor.getString ( 2 ) ) ;
                            connectionObject.setReg_int_01    ( cursor.getInt   ( 3 ) ) ;
                            connectionObject.setReg_string_05 ( cursor.getString( 4 ) ) ;
                            // Slot 06 carries the sender's melody URI, but import ignores it and
                            // rebuilds the URI from the local ringtone with the same title.
                            connectionObject.setReg_string_06 ( cursor.getString( 5 ) ) ;
                            connectionObject.setReg_string_07 ( cursor.getString( 6 ) ) ;
                            connectionObject.setReg_string_08 ( cursor.getString( 7 ) ) ;
                            outputStream.writeObject ( connectionObject ) ;
                            outputStream.flush ( ) ;
                        }
                    } while ( cursor.moveToNext() ) ;
                }
                cursor.close() ;

                if ( syncReminders ) {

                    // Contenido de la tabla de los recordatorios
                    cursor = dataBase.rawQuery ( "SELECT * FROM tAvisos ORDER BY fechaOrd" , null ) ;
                    // Twenty-one columns map to slots in order; import reads int 05 as the notify
                    // flag and slot 10 as the channel id used for the fallback check.
                    if ( cursor.moveToFirst ( ) ) {
                        do {
                            RegistroSerializable connectionObject = new RegistroSerializable () ;
                            connectionObject.setReg_string_01 ( "[AVI]" ) ;
                            connectionObject.setReg_string_02 ( cursor.getString( 0 ) ) ;
                            connectionObject.setReg_string_03 ( cursor.getString( 1 ) ) ;
                            connectionObject.setReg_int_01    ( cursor.getInt( 2 ) ) ;
                            connectionObject.setReg_int_02    ( cursor.getInt( 3 ) ) ;
                            connectionObject.setReg_string_04 ( cursor.getString( 4 ) ) ;
                            connectionObject.setReg_string_05 ( cursor.getString( 5 ) ) ;
                            connectionObject.setReg_string_06 ( cursor.getString( 6 ) ) ;
                            connectionObject.setReg_string_07 ( cursor.getString( 7 ) ) ;
                            connectionObject.setReg_string_08 ( cursor.getString( 8 ) ) ;
                            connectionObject.setReg_string_09 ( cursor.getString( 9 ) ) ;
                            connectionObject.setReg_string_10 ( cursor.getString( 10 ) ) ;
                            connectionObject.setReg_string_11 ( cursor.getString( 11 ) ) ;
                            connectionObject.setReg_int_03    ( cursor.getInt( 12 ) ) ;
                            connectionObject.setReg_int_04    ( cursor.getInt( 13 ) ) ;
                            connectionObject.setReg_int_05    ( cursor.getInt( 14 ) ) ;
                            connectionObject.setReg_int_06    ( cursor.getInt( 15 ) ) ;
                            connectionObject.setReg_string_12 ( cursor.getString( 16 ) ) ;
                            connectionObject.setReg_string_13 ( cursor.getString( 17 ) ) ;
                            connectionObject.setReg_string_14 ( cursor.getString( 18 ) ) ;
                            connectionObject.setReg_string_15 ( cursor.getString( 19 ) ) ;
                            connectionObject.setReg_string_16 ( cursor.getString( 20 ) ) ;
                            outputStream.writeObject ( connectionObject ) ;
                            outputStream.flush ( ) ;
                        } while ( cursor.moveToNext ( ) ) ;
                    }
                    cursor.close() ;

                    // Contenido de la tabla de grupos de recordatorios
                    cursor = dataBase.rawQuery( "SELECT * FROM tAvisosGrp ORDER BY nombre", null);
                    if ( cursor.moveToFirst ( ) ) {
                        do {
                            RegistroSerializable connectionObject = new RegistroSerializable ( ) ;
                            connectionObject.setReg_string_01 ( "[AVIGRP]" ) ;
                            connectionObject.setReg_string_02 ( cursor.getString( 0 ) ) ;
                            connectionObject.setReg_string_03 ( cursor.getString( 1 ) ) ;
                            connectionObject.setReg_int_01    ( cursor.getInt( 2 ) ) ;
                            connectionObject.setReg_string_04 ( cursor.getString( 3 ) ) ;
                            connectionObject.setReg_string_05 ( cursor.getString( 4 ) ) ;
                            outputStream.writeObject ( connectionObject ) ;
                            outputStream.flush ( ) ;
                        } while ( cursor.moveToNext ( ) ) ;
                    }
                    cursor.close () ;
                }

                if ( syncContacts ) {
                    // Contenido de la tabla de contactos
                    cursor = dataBase.rawQuery( "SELECT * FROM tContactos ORDER BY nombre", null);
                    if ( cursor.moveToFirst ( ) ) {
                        do {
                            RegistroSerializable connectionObject = new RegistroSerializable ( ) ;
                            connectionObject.setReg_string_01 ( "[CON]" ) ;
                            connectionObject.setReg_string_02 ( cursor.getString( 0 ) ) ;
                            connectionObject.setReg_string_03 ( cursor.getString( 1 ) ) ;
                            connectionObject.setReg_string_04 ( cursor.getString( 2 ) ) ;
                            connectionObject.setReg_string_05 ( cursor.getString( 3 ) ) ;
                            connectionObject.setReg_string_06 ( cursor.getString( 4 ) ) ;
                            connectionObject.setReg_string_07 ( cursor.getString( 5 ) ) ;
                            connectionObject.setReg_string_08 ( cursor.getString( 6 ) ) ;
                            // Phone and fax values go out as stored; when encryption is on, import
                            // expects them as hex ciphertext in slots 08 to 10.
                            connectionObject.setReg_string_09 ( cursor.getString( 7 ) ) ;
                            connectionObject.setReg_string_10 ( cursor.getString( 8 ) ) ;
                            connectionObject.setReg_string_11 ( cursor.getString( 9 ) ) ;
                            connectionObject.setReg_string_12 ( cursor.getString( 10 ) ) ;
                            connectionObject.setReg_string_13 ( cursor.getString( 11 ) ) ;
                            connectionObject.setReg_string_14 ( cursor.getString( 12 ) ) ;
                            connectionObject.setReg_string_15 ( cursor.getString( 13 ) ) ;
                            connectionObject.setReg_string_16 ( cursor.getString( 14 ) ) ;
                            connectionObject.setReg_int_01    ( cursor.getInt( 15 ) ) ;
                            connectionObject.setReg_string_17 ( cursor.getString( 16 ) ) ;
                            connectionObject.setReg_string_18 ( cursor.getString( 17 ) ) ;
                            connectionObject.setReg_string_19 ( cursor.getString( 18 ) ) ;
                            connectionObject.setReg_string_20 ( cursor.getString( 19 ) ) ;
                            outputStream.writeObject ( connectionObject ) ;
                            outputStream.flush ( ) ;
                        } while ( cursor.moveToNext ( ) ) ;
                    }
                    cursor.close () ;

                    // Contenido de la tabla de grupos de contactos
                    cursor = dataBase.rawQuery( "SELECT * FROM tContacGrp ORDER BY nombre", null);
                    if ( cursor.moveToFirst ( ) ) {
                        do {
                            RegistroSerializable connectionObject = new RegistroSerializable ( ) ;
                            connectionObject.setReg_string_01 ( "[CONGRP]" ) ;
                            connectionObject.setReg_string_02 ( cursor.getString( 0 ) ) ;
                            connectionObject.setReg_string_03 ( cursor.getString( 1 ) ) ;
                            connectionObject.setReg_int_01    ( cursor.getInt( 2 ) ) ;
                            connectionObject.setReg_string_04 ( cursor.getString( 3 ) ) ;
                            connectionObject.setReg_string_05 ( cursor.getString( 4 ) ) ;
                            outputStream.writeObject ( connectionObject ) ;
                            outputStream.flush ( ) ;
                        } while ( cursor.moveToNext ( ) ) ;
                    }
                    cursor.close () ;
                }

                if ( syncKeys ) {

                    // Contenido de la tabla de claves
                    cursor = dataBase.rawQuery( "SELECT * FROM tClaves ORDER BY titulo", null);
                    if ( cursor.moveToFirst ( ) ) {
                        do {
                            RegistroSerializable connectionObject = new RegistroSerializable ( ) ;
                            connectionObject.setReg_string_01 ( "[CLA]" ) ;
                            connectionObject.setReg_string_02 ( cursor.getString( 0 ) ) ;
                            connectionObject.setReg_string_03 ( cursor.getString( 1 ) ) ;
                            connectionObject.setReg_string_04 ( cursor.getString( 2 ) ) ;
                            connectionObject.setReg_string_05 ( cursor.getString( 3 ) ) ;
                            connectionObject.setReg_string_06 ( cursor.getString( 4 ) ) ;
                            connectionObject.setReg_string_07 ( cursor.getString( 5 ) ) ;
                            connectionObject.setReg_string_08 ( cursor.getString( 6 ) ) ;
                            connectionObject.setReg_int_01  ( cursor.getInt( 7 ) ) ;
                            connectionObject.setReg_string_09 ( cursor.getString( 8 ) ) ;
                            connectionObject.setReg_string_10 ( cursor.getString( 9 ) ) ;
                            connectionObject.setReg_string_11 ( cursor.getString( 10 ) ) ;
                            connectionObject.setReg_string_12 ( cursor.getString( 11 ) ) ;
                            outputStream.writeObject ( connectionObject ) ;
                            outputStream.flush ( ) ;
                        } while ( cursor.moveToNext ( ) ) ;
                    }
                    cursor.close() ;

                    // Contenido de la tabla de grupos de claves
                    cursor = dataBase.rawQuery( "SELECT * FROM tClavesGrp WHERE isDel = 'false' ORDER BY nombre", null);
                    if ( cursor.moveToFirst ( ) ) {
                        do {
                            RegistroSerializable connectionObject = new RegistroSerializable ( ) ;
                            connectionObject.setReg_string_01 ( "[CLAGRP]" ) ;
                            connectionObject.setReg_string_02 ( cursor.getString( 0 ) ) ;
                            connectionObject.setReg_string_03 ( cursor.getString( 1 ) ) ;
                            connectionObject.setReg_int_01    ( cursor.getInt( 2 ) ) ;
                            connectionObject.setReg_string_04 ( cursor.getString( 3 ) ) ;
                            connectionObject.setReg_string_05 ( cursor.getString( 4 ) ) ;
                            outputStream.writeObject ( connectionObject ) ;
                            outputStream.flush ( ) ;
                        } while ( cursor.moveToNext ( ) ) ;
                    }
                    cursor.close () ;
                }

                if ( syncDiary ) {
                    // Tabla cabecera del diario
                    cursor = dataBase.rawQuery( "SELECT * FROM tDiarioCab ORDER BY fecha", null);
                    if ( cursor.moveToFirst ( ) ) {
                        do {
                            RegistroSerializable connectionObject = new RegistroSerializable ( ) ;
                            connectionObject.setReg_string_01 ( "[DIA]" ) ;
                            connectionObject.setReg_string_02 ( cursor.getString( 0 ) ) ;
                            connectionObject.setReg_string_03 ( cursor.getString( 1 ) ) ;
                            connectionObject.setReg_string_04 ( cursor.getString( 2 ) ) ;
                            connectionObject.setReg_string_05 ( cursor.getString( 3 ) ) ;
                            connectionObject.setReg_string_06 ( cursor.getString( 4 ) ) ;
                            connectionObject.setReg_string_07 ( cursor.getString( 5 ) ) ;
                            connectionObject.setReg_string_08 ( cursor.getString( 6 ) ) ;
                            connectionObject.setReg_int_01  ( cursor.getInt( 7 ) ) ;
                            connectionObject.setReg_string_09 ( cursor.getString( 8 ) ) ;
                            connectionObject.setReg_string_10 ( cursor.getString( 9 ) ) ;
                            outputStream.writeObject ( connectionObject ) ;
                            outputStream.flush ( ) ;
                        } while ( cursor.moveToNext ( ) ) ;
                    }
                    cursor.close() ;

                    // Tabla detalle del diario
                    cursor = dataBase.rawQuery( "SELECT * FROM tDiarioDat ORDER BY codDia, posicion", null);
                    if ( cursor.moveToFirst ( ) ) {
                        do {
                            RegistroSerializable connectionObject = new RegistroSerializable ( ) ;
                            connectionObject.setReg_string_01 ( "[DDA]" ) ;
                            connectionObject.setReg_string_02 ( cursor.getString( 0 ) ) ;
                            connectionObject.setReg_string_03 ( cursor.getString( 1 ) ) ;
                            connectionObject.setReg_string_04 ( cursor.getString( 2 ) ) ;
                            connectionObject.setReg_string_05 ( cursor.getString( 3 ) ) ;
                            connectionObject.setReg_int_01    ( cursor.getInt( 4 ) ) ;
                            connectionObject.setReg_string_06 ( cursor.getString( 5 ) ) ;
                            connectionObject.setReg_string_07 ( cursor.getString( 6 ) ) ;
                            outputStream.writeObject ( connectionObject ) ;
                            outputStream.flush ( ) ;
                        } while ( cursor.moveToNext ( ) ) ;
                    }
                    cursor.close() ;
                }

                if ( syncDrawings ) {

                    // Tabla principal de los dibujos
                    cursor = dataBase.rawQuery( "SELECT * FROM tDibujos ORDER BY posicion", null);
                    if ( cursor.moveToFirst ( ) ) {
                        do {
                            RegistroSerializable connectionObject = new RegistroSerializable ( ) ;
                            connectionObject.setReg_string_01 ( "[DIB]" ) ;
                            connectionObject.setReg_string_02 ( cursor.getString( 0 ) ) ;
                            connectionObject.setReg_string_03 ( cursor.getString( 1 ) ) ;
                            connectionObject.setReg_string_04 ( cursor.getString( 2 ) ) ;
                            connectionObject.setReg_string_05 ( cursor.getString( 3 ) ) ;
                            connectionObject.setReg_int_01    ( cursor.getInt( 4 ) ) ;
                            connectionObject.setReg_string_06 ( cursor.getString( 5 ) ) ;
                            connectionObject.setReg_int_02    ( cursor.getInt( 6 ) ) ;
                            connectionObject.setReg_string_07 ( cursor.getString( 7 ) ) ;
                            connectionObject.setReg_string_08 ( cursor.getString( 8 ) ) ;
                            connectionObject.setReg_string_09 ( cursor.getString( 9 ) ) ;
                            connectionObject.setReg_int_03    ( cursor.getInt( 10 ) ) ;
                            outputStream.writeObject ( connectionObject ) ;
                            outputStream.flush ( ) ;
                        } while ( cursor.moveToNext ( ) ) ;
                    }
                    cursor.close() ;

                    // Tabla de grupos de los dibujos
                    cursor = dataBase.rawQuery( "SELECT * FROM tDibujosGrp WHERE isDel = 'false' ORDER BY nombre", null);
                    if ( cursor.moveToFirst ( ) ) {
                        do {
                            RegistroSerializable connectionObject = new RegistroSerializable ( ) ;
                            connectionObject.setReg_string_01 ( "[DIBGRP]" ) ;
                            connectionObject.setReg_string_02 ( cursor.getString( 0 ) ) ;
                            connectionObject.setReg_string_03 ( cursor.getString( 1 ) ) ;
                            connectionObject.setReg_int_01    ( cursor.getInt( 2 ) ) ;
                            connectionObject.setReg_string_04 ( cursor.getString( 3 ) ) ;
                            connectionObject.setReg_string_05 ( cursor.getString( 4 ) ) ;
                            outputStream.writeObject ( connectionObject ) ;
                            outputStream.flush ( ) ;
                        } while ( cursor.moveToNext ( ) ) ;
                    }
                    cursor.close () ;
                }

                // Closing finishes the object stream; an IOException anywhere above abandons the
                // rest of the export, but the database handle is still released below.
                outputStream.close () ;
            } catch ( IOException ex ) {
            }
            DatabaseManager.getInstance ( ).closeDatabase ( ) ;
        }

        /*
         *  Convierte los valores en argumentos de la consulta
         */
        private String[] bindArgs ( Object... values ) {
            // Each value becomes its String.valueOf text, so an int 3 becomes "3" and a null
            // becomes the literal text "null"; this is why import replaces null group fields with
            // "" before binding.
            String[] args = new String[values.length] ;
            for ( int i = 0 ; i < values.length ; i++ ) {
                args[i] = String.valueOf ( values[i] ) ;
            }
            return ( args ) ;
        }

        /*
         *  Importa la base de datos desde un archivo local
         */
        private void importDatabase() {

            ObjectInputStream objectInputStream ;
            // The database is opened before the stream, so every exit path below closes it through
            // DatabaseManager.
            SQLiteDatabase dataBase = DatabaseManager.getInstance ( ).openDatabase ( ) ;
            String           dataBaseDate ;
            Cursor           cursor ;
            String           fileName = context.getCacheDir() + "/database.syn" ;
            RegistroSerializable connectionObject ;

            try {
                // A missing, empty or unreadable snapshot, or one whose first object cannot be
                // read, ends the import with no changes.
                objectInputStream = new ObjectInputStream ( new FileInputStream ( fileName ) ) ;
                connectionObject = ( RegistroSerializable ) objectInputStream.readObject ( ) ;
            } catch ( IOException | ClassNotFoundException ex ) {
                DatabaseManager.getInstance ( ).closeDatabase ( ) ;
                return ;
            }

            // Reading stops when readObject throws, normally at end of file, or when a null record
            // appears.
            while ( true ) {

                try {

                    if ( connectionObject == null ) {
                        objectInputStream.close ( ) ;
                        break ;
                    }

                    // Actualizacion de la tabla de notas
                    if ( connectionObject.getReg_string_01().equals ( "[NOT]" ) ) {
                        if ( syncNotes ) {
                            String codeNot   = connectionObject.getReg_string_02 ( ) ;
                            String dateNot   = connectionObject.getReg_string_03 ( ) ;
                            String hourNot   = connectionObject.getReg_string_04 ( ) ;
                            String titleNot  = connectionObject.getReg_string_05 ( ) ;
                            String textNot   = connectionObject.getReg_string_06 ( ) ;
                            int    colorNot  = connectionObject.getReg_int_01    ( ) ;
                            String stampNot  = connectionObject.getReg_string_07 ( ) ;
                            int    positNot  = connectionObject.getReg_int_02    ( ) ;
                            String deletNot  = connectionObject.getReg_string_08 ( ) ;
                            String groupCod  = connectionObject.getReg_string_09 ( ) ;
                            String groupNom  = connectionObject.getReg_string_10 ( ) ;
                            int    groupPos  = connectionObject.getReg_int_03    ( ) ;
                            String typeNot   = connectionObject.getReg_string_11 ( ) ;
                            // Null group fields and a null type are replaced before binding;
                            // without this, bindArgs would store the text "null".
                            if ( groupCod == null ) { groupCod = "" ; }
                            if ( groupNom == null ) { groupNom = "" ; }
                            if ( typeNot  == null ) { typeNot  = "T" ; }
                            // Every table follows the same merge rule: look up the row by its key;
                            // if it exists, overwrite it only when the incoming timestamp is
                            // greater; if it does not exist, insert it only when it is not marked
                            // deleted.
                            cursor = dataBase.rawQuery ( "SELECT timeStamp FROM tNotas WHERE codNot = ?", bindArgs ( codeNot ) ) ;
                            if ( cursor.moveToFirst ( ) ) {
                                dataBaseDate = cursor.getString ( 0 ) ;
                                // Timestamps are compared as strings; an incoming value of ...1530
                                // against a stored ...1455 gives a positive result and updates,
                                // while equal values leave the row as it is.
                                if ( stampNot.compareTo( dataBaseDate ) > 0 ) {
                                    // The update also copies isDel, so a deletion made on another
                                    // device marks the local row deleted instead of removing it.
                                    dataBase.execSQL("UPDATE tNotas SET fecha = ?, hora = ?, titulo=?, texto=?, color=?, timeStamp=?, posicion=?, isDel=?, codGrp=?, nomGrp=?, posGrp=?, tipNota=? WHERE codNot=?",
                                            bindArgs ( dateNot, hourNot, titleNot, textNot, colorNot, stampNot, positNot, deletNot, groupCod, groupNom, groupPos, typeNot, codeNot ) ) ;
                                    // After an update, the media follow the deletion flag: live
                                    // image and voice notes are downloaded again, and deleted ones
                                    // lose their local file.
                                    if ( deletNot.equals( "false" ) ) {
                                        if ( typeNot.equals( "I" ) ) {
                                            downloadFile( codeNot, "not" ) ;
                                        }
                                        if ( typeNot.equals( "V" ) ) {
                                            downloadFile( codeNot, "nov" ) ;
                                        }
                                    } else {
                                        if ( typeNot.equals( "I" ) ) {
                                            deleteLocalFile ( codeNot, "not" ) ;
                                        }
                                        if ( typeNot.equals( "V" ) ) {
                                            deleteLocalFile ( codeNot, "nov" ) ;
                                        }
                                    }
                                }
                            } else {
                                // A deleted note that this device never had is dropped, so
                                // tombstones do not create rows.
                                if ( deletNot.equals ( "false" ) ) {
                                    dataBase.execSQL ( "INSERT INTO tNotas (codNot, fecha, hora, titulo, texto, color, timeStamp, posicion, isDel, codGrp, nomGrp, posGrp, tipNota) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                            bindArgs ( codeNot, dateNot, hourNot, titleNot, textNot, colorNot, stampNot, positNot, deletNot, groupCod, groupNom, groupPos, typeNot ) ) ;
                                    if ( typeNot.equals( "I" ) ) {
                                        downloadFile( codeNot, "not" ) ;
                                    }
                                    if ( typeNot.equals( "V" ) ) {
                                        downloadFile( codeNot, "nov" ) ;
                                    }
                                }
                            }
                            cursor.close ( ) ;
                        }
                    }

                    // Actualizacion de la tabla de grupos de notas
                    if ( connectionObject.getReg_string_01 ( ).equals ( "[NOTGRP]" ) ) {
                        if ( syncNotes ) {
                            String codeNot  = connectionObject.getReg_string_02 ( ) ;
                            String nameNot  = connectionObject.getReg_string_03 ( ) ;
                            String stampNot = connectionObject.getReg_string_04 ( ) ;
                            String deletNot = connectionObject.getReg_string_05 ( ) ;
                            int    colorNot = connectionObject.getReg_int_01    ( ) ;
                            // Note groups carry no media, so only the row is merged, with the same
                            // timestamp rule.
                            cursor = dataBase.rawQuery( "SELECT timeStamp FROM tNotasGrp WHERE codGrp = ?", bindArgs ( codeNot ) );
                            if ( cursor.moveToFirst ( ) ) {
                                dataBaseDate = cursor.getString ( 0 ) ;
                                if ( stampNot.compareTo( dataBaseDate ) > 0 ) {
                                    dataBase.execSQL("UPDATE tNotasGrp SET nombre = ?, color=?, timeStamp=?, isDel =? WHERE codGrp=?", bindArgs ( nameNot, colorNot, stampNot, deletNot, codeNot ) );
                                }
                            } else {
                                if ( deletNot.equals( "false" ) ) {
                                    dataBase.execSQL ( "INSERT INTO tNotasGrp (codGrp, nombre, color, timeStamp, isDel) VALUES (?, ?, ?, ?, ?)", bindArgs ( codeNot, nameNot, colorNot, stampNot, deletNot ) ) ;
                                }
                            }
                            cursor.close ( ) ;
                        }
                    }

                    // Actualizacion de la tabla de tareas
                    if ( connectionObject.getReg_string_01().equals ( "[TCA]" ) ) {
                        if ( syncTasks ) {
                            String codeTas  = connectionObject.getReg_string_02 ( ) ;
                            String dateTas  = connectionObject.getReg_string_03 ( ) ;
                            String hourTas  = connectionObject.getReg_string_04 ( ) ;
                            String titleTas = connectionObject.getReg_string_05 ( ) ;
                            String stampTas = connectionObject.getReg_string_06 ( ) ;
                            String deletTas = connectionObject.getReg_string_07 ( ) ;
                            String groupCod = connectionObject.getReg_string_08 ( ) ;
                            String groupNom = connectionObject.getReg_string_09 ( ) ;
                            int    colorTas = connectionObject.getReg_int_01    ( ) ;
                            int    positTas = connectionObject.getReg_int_02    ( ) ;
                            int    groupPos = connectionObject.getReg_int_03    ( ) ;
                            // As with notes, null group fields become empty strings before they
                            // are bound.
                            if ( groupCod == null ) { groupCod = "" ; }
                            if ( groupNom == null ) { groupNom = "" ; }
                            cursor = dataBase.rawQuery( "SELECT timeStamp FROM tTareasCab WHERE codTar = ?", bindArgs ( codeTas ) );
                            if ( cursor.moveToFirst ( ) ) {
                                dataBaseDate = cursor.getString ( 0 ) ;
                                if ( stampTas.compareTo( dataBaseDate ) > 0 ) {
                                    dataBase.execSQL("UPDATE tTareasCab SET fecha = ?, hora = ?, titulo=?, color=?, timeStamp=?, posicion=?, isDel=?, codGrp=?, nomGrp=?, posGrp=? WHERE codTar=?",
                                            bindArgs ( dateTas, hourTas, titleTas, colorTas, stampTas, positTas, deletTas, groupCod, groupNom, groupPos, codeTas ) ) ;
                                }
                            } else {
                                if ( deletTas.equals ( "false" ) ) {
                                    dataBase.execSQL ( "INSERT INTO tTareasCab (codTar, fecha, hora, titulo, color, timeStamp, posicion, isDel, codGrp, nomGrp, posGrp) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                            bindArgs ( codeTas, dateTas, hourTas, titleTas, colorTas, stampTas, positTas, deletTas, groupCod, groupNom, groupPos ) ) ;
                                }
                            }
                            cursor.close ( ) ;
                        }
                    }

                    // Actualizacion de la tabla de detalle de tareas
                    if ( connectionObject.getReg_string_01 ( ).equals ( "[TDA]" ) ) {
                        if ( syncTasks ) {
                            String codeTar  = connectionObject.getReg_string_02 ( ) ;
                            String codeTda  = connectionObject.getReg_string_03 ( ) ;
                            String flagTda  = connectionObject.getReg_string_04 ( ) ;
                            String textTda  = connectionObject.getReg_string_05 ( ) ;
                            String stampTda = connectionObject.getReg_string_06 ( ) ;
                            int    positTda = connectionObject.getReg_int_01    ( ) ;
                            String deletTda = connectionObject.getReg_string_07 ( ) ;
                            // Details are keyed by their own code, so an update can move a detail
                            // to another task through the codTar column.
                            cursor = dataBase.rawQuery( "SELECT timeStamp FROM tTareasDat WHERE codTda = ?", bindArgs ( codeTda ) );
                            if ( cursor.moveToFirst ( ) ) {
                                dataBaseDate = cursor.getString ( 0 ) ;
                                if ( stampTda.compareTo( dataBaseDate ) > 0 ) {
                                    dataBase.execSQL("UPDATE tTareasDat SET codTar =?, flag =?, texto =?, timeStamp =?, posicion=?, isDel=? WHERE codTda=?",
                                            bindArgs ( codeTar, flagTda, textTda, stampTda, positTda, deletTda, codeTda ) ) ;
                                }
                            } else {
                                if ( deletTda.equals ( "false" ) ) {
                                    // The column list is in a different order from the UPDATE, and
                                    // the bound values follow this list.
                                    dataBase.execSQL ( "INSERT INTO tTareasDat (codTar, codTda, flag, texto, posicion, timeStamp, isDel) VALUES (?, ?, ?, ?, ?, ?, ?)",
                                            bindArgs ( codeTar, codeTda, flagTda, textTda, positTda, stampTda, deletTda ) ) ;
                                }
                            }
                            cursor.close ( ) ;
                        }
                    }

                    // Actualizacion de la tabla de grupos de tareas
                    if ( connectionObject.getReg_string_01().equals ( "[TARGRP]" ) ) {
                        if ( syncTasks ) {
                            String codeTas  = connectionObject.getReg_string_02 ( ) ;
                            String nameTas  = connectionObject.getReg_string_03 ( ) ;
                            String stampTas = connectionObject.getReg_string_04 ( ) ;
                            String deletTas = connectionObject.getReg_string_05 ( ) ;
                            int    colorTas = connectionObject.getReg_int_01    ( ) ;
                            cursor = dataBase.rawQuery( "SELECT timeStamp FROM tTareasGrp WHERE codGrp = ?", bindArgs ( codeTas ) );
                            if ( cursor.moveToFirst ( ) ) {
                                dataBaseDate = cursor.getString ( 0 ) ;
                                if ( stampTas.compareTo( dataBaseDate ) > 0 ) {
                                    dataBase.execSQL("UPDATE tTareasGrp SET nombre = ?, color=?, timeStamp=?, isDel =? WHERE codGrp=?", bindArgs ( nameTas, colorTas, stampTas, deletTas, codeTas ) );
                                }
                            } else {
                                if ( deletTas.equals( "false" ) ) {
                                    dataBase.execSQL("INSERT INTO tTareasGrp (codGrp, nombre, color, timeStamp, isDel) VALUES (?, ?, ?, ?, ?)", bindArgs ( codeTas, nameTas, colorTas, stampTas, deletTas ) ) ;
                                }
                            }
                            cursor.close ( ) ;
                        }
                    }

                    // Actualizacion de la tabla de canales
                    if ( connectionObject.getReg_string_01().equals ( "[CANNOT]" ) ) {
                        // Channels have no category flag, so they are merged on every import whose
                        // snapshot contains them.
                        String codeCanal  = connectionObject.getReg_string_02 ( ) ;
                        String nameCanal  = connectionObject.getReg_string_03 ( ) ;
                        String vibrCanal  = connectionObject.getReg_string_04 ( ) ;
                        int    ledCanal   = connectionObject.getReg_int_01    ( ) ;
                        String melCanal   = connectionObject.getReg_string_05 ( ) ;
                        String stampCanal = connectionObject.getReg_string_07 ( ) ;
                        String deletCanal = connectionObject.getReg_string_08 ( ) ;
                        boolean foundNotification ;
                        // The sender's melody URI is not used; the channel is handled only if a
                        // sound with the same title exists on this device, otherwise the whole
                        // record is skipped.
                        foundNotification = findRingtoneUri ( melCanal ) ;
                        if ( foundNotification ) {
                            String uriStr = ringtoneUri ;
                            cursor = dataBase.rawQuery( "SELECT timeStamp FROM tNotifCanal WHERE idCanal = ?", bindArgs ( codeCanal ) );
                            if ( cursor.moveToFirst ( ) ) {
                                dataBaseDate = cursor.getString ( 0 ) ;
                                if ( stampCanal.compareTo( dataBaseDate ) > 0 ) {
                                    // NotificationChannel exists only from Android 8.0, so older
                                    // versions update just the table row.
                                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                                        // A channel marked deleted is removed from the system
                                        // before its row is updated; only this deletion reaches
                                        // the system here.
                                        if ( ! deletCanal.equals( "false" ) ) {
                                            // Delete channel
                                            NotificationManager manager = ( NotificationManager ) context.getSystemService ( Context.NOTIFICATION_SERVICE ) ;
                                            if ( manager != null ) {
                                                manager.deleteNotificationChannel ( codeCanal ) ;
                                            }
                                        }
                                    }
                                    dataBase.execSQL( "UPDATE tNotifCanal SET nombre = ?, isVibrAvi = ?, ledColor=?, melodia=?, uriMelodia=?, timeStamp=?, isDel=? WHERE idCanal=?",
                                            bindArgs ( nameCanal, vibrCanal, ledCanal, melCanal, uriStr, stampCanal, deletCanal, codeCanal ) ) ;
                                }
                            } else {

                                if ( deletCanal.equals( "false" ) ) {
                                    // The insert always stores isDel as 'false', since only live
                                    // channels reach this branch.
                                    dataBase.execSQL ( "INSERT INTO tNotifCanal (idCanal, nombre, isVibrAvi, ledColor, melodia, uriMelodia, timeStamp, isDel) " +
                                            "VALUES (?, ?, ?, ?, ?, ?, ?, 'false')",
                                            bindArgs ( codeCanal, nameCanal, vibrCanal, ledCanal, melCanal, uriStr, stampCanal ) ) ;
                                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                                        // The system channel gets an upper-cased name, while the
                                        // table keeps the name as received.
                                        nameCanal = nameCanal.toUpperCase() ;
                                        NotificationManager notificationManager = ( NotificationManager ) context.getSystemService ( Context.NOTIFICATION_SERVICE ) ;
                                        if ( notificationManager != null ) {
                                            NotificationChannel mChannel = new NotificationChannel ( codeCanal, nameCanal, NotificationManager.IMPORTANCE_HIGH ) ;
                                            if ( vibrCanal.equals( "true" ) ){
                                                mChannel.enableVibration ( true ) ;
                                                // The pattern alternates off and on times in
                                                // milliseconds: a 10 ms wait, then three 1000 ms
                                                // pulses separated by 100 ms pauses.
                                                mChannel.setVibrationPattern ( new long[]{10, 1000, 100, 1000, 100, 1000} ) ;
                                            } else {
                                                mChannel.enableVibration ( false ) ;
                                            }
                                            // Lights are enabled first; value 1 turns them off
                                            // again, 2 to 8 pick a color resource, and any other
                                            // value keeps the lights on with the default color.
                                            mChannel.enableLights ( true ) ;
                                            switch ( ledCanal ) {
                                                case 1:
                                                    mChannel.enableLights ( false ) ;
                                                    break ;
                                                case 2:
                                                    mChannel.setLightColor ( ContextCompat.getColor ( context , R.color.ColLedNotif02 ) ) ;
                                                    break ;
                                                case 3:
                                                    mChannel.setLightColor ( ContextCompat.getColor ( context , R.color.ColLedNotif03 ) ) ;
                                                    break ;
                                                case 4:
                                                    mChannel.setLightColor ( ContextCompat.getColor ( context , R.color.ColLedNotif04 ) ) ;
                                                    break ;
                                                case 5:
                                                    mChannel.setLightColor ( ContextCompat.getColor ( context , R.color.ColLedNotif05 ) ) ;
                                                    break ;
                                                case 6:
                                                    mChannel.setLightColor ( ContextCompat.getColor ( context , R.color.ColLedNotif06 ) ) ;
                                                    break ;
                                                case 7:
                                                    mChannel.setLightColor ( ContextCompat.getColor ( context , R.color.ColLedNotif07 ) ) ;
                                                    break ;
                                                case 8:
                                                    mChannel.setLightColor ( ContextCompat.getColor ( context , R.color.ColLedNotif08 ) ) ;
                                                    break ;
                                            }
                                            // The sound is flagged as a notification ringtone
                                            // sonification, which is what the channel uses when it
                                            // plays uriStr.
                                            AudioAttributes audioAttributes = new AudioAttributes.Builder ( ).setContentType ( AudioAttributes.CONTENT_TYPE_SONIFICATION )
                                                    .setUsage ( AudioAttributes.USAGE_NOTIFICATION_RINGTONE )
                                                    .build ( ) ;

                                            mChannel.setSound ( Uri.parse ( uriStr ), audioAttributes ) ;
                                            // Creating the channel registers it with the system
                                            // under codeCanal, the same id stored in the table.
                                            notificationManager.createNotificationChannel ( mChannel ) ;
                                        }
                                    }
                                }
                            }
                            cursor.close ( ) ;
                        }
                    }

                    // Actualizacion de la tabla de recordatorios
                    if ( connectionObject.getReg_string_01().equals ( "[AVI]" ) ) {
                        if ( syncReminders ) {
                            String codeAlarm  = connectionObject.getReg_string_02 ( ) ;
                            String titleAlarm = connectionObject.getReg_string_03 ( ) ;
                            int    iconAlarm  = connectionObject.getReg_int_01    ( ) ;
                            int    colorAlarm = connectionObject.getReg_int_02    ( ) ;
                            String dateOrder  = connectionObject.getReg_string_04 ( ) ;
                            String dateEvent  = connectionObject.getReg_string_05 ( ) ;
                            String hourEvent  = connectionObject.getReg_string_06 ( ) ;
                            String dateAlarm  = connectionObject.getReg_string_07 ( ) ;
                            String hourAlarm  = connectionObject.getReg_string_08 ( ) ;
                            String soundAlarm = connectionObject.getReg_string_09 ( ) ;
                            String soundUri   = connectionObject.getReg_string_10 ( ) ;
                            String daysWeek   = connectionObject.getReg_string_11 ( ) ;
                            int    widgetAlarm= connectionObject.getReg_int_03    ( ) ;
                            int    periodAlarm= connectionObject.getReg_int_04    ( ) ;
                            int    notiAlarm  = connectionObject.getReg_int_05    ( ) ;
                            int    procesaAvisos = connectionObject.getReg_int_06 ( ) ;
                            String timeStamp  = connectionObject.getReg_string_12 ( ) ;
                            String deleted    = connectionObject.getReg_string_13 ( ) ;
                            String groupCod   = connectionObject.getReg_string_14 ( ) ;
                            String groupNom   = connectionObject.getReg_string_15 ( ) ;
                            String remarks    = connectionObject.getReg_string_16 ( ) ;
                            if ( remarks == null ) { remarks = "" ; }
                            // Slot 10 holds the reminder's channel id; if this device has no such
                            // channel, the reminder is moved to the default channel name and id
                            // before it is stored.
                            cursor = dataBase.rawQuery( "SELECT idCanal FROM tNotifCanal WHERE idCanal = ?", bindArgs ( soundUri ) );
                            if ( ! cursor.moveToFirst() ) {
                                soundAlarm = defaultChannelName ;
                                soundUri = defaultChannelId ;
                            }
                            cursor.close ( ) ;
                            cursor = dataBase.rawQuery( "SELECT timeStamp FROM tAvisos WHERE codAvi = ?", bindArgs ( codeAlarm ) );
                            if ( cursor.moveToFirst ( ) ) {
                                dataBaseDate = cursor.getString ( 0 ) ;
                                // A newer reminder replaces the row, and its alarm is cancelled
                                // first so the old schedule cannot fire.
                                if ( timeStamp.compareTo( dataBaseDate ) > 0 ) {
                                    dataBase.execSQL("UPDATE tAvisos SET titulo = ?, icono = ?, color=?, fechaOrd=?, fechaEve=?, horaEve=?, fechaAvi=?, horaAvi=?, " +
                                            "melodia=?, uriMelodia=?, diasAlarm=?, widget=?, period=?, notifi=?, procesaAvi=?, timeStamp=?, isDel=?, codGrp=?, nomGrp=?, remarks=? WHERE codAvi=?",
                                            bindArgs ( titleAlarm, iconAlarm, colorAlarm, dateOrder, dateEvent, hourEvent, dateAlarm, hourAlarm, soundAlarm, soundUri, daysWeek, widgetAlarm,
                                            periodAlarm, notiAlarm, procesaAvisos, timeStamp, deleted, groupCod, groupNom, remarks, codeAlarm ) ) ;
                                    AppUtils.cancelAvisoAlarm(codeAlarm, context);
                                    // The alarm is set again only when notifications are on for
                                    // the reminder (value 1) and it is not deleted.
                                    if ( notiAlarm == 1 ) {
                                        if ( deleted.equals ( "false" ) ) {
                                            AppUtils.scheduleAvisoAlarm(codeAlarm, dateAlarm, hourAlarm, context);
                                        }
                                    }
                                }
                            } else {
                                if ( deleted.equals ( "false" ) ) {
                                    dataBase.execSQL ( "INSERT INTO tAvisos (codAvi, titulo, icono, color, fechaOrd, fechaEve, horaEve, fechaAvi, horaAvi, " +
                                            "melodia, uriMelodia, diasAlarm, widget, period, notifi, procesaAvi, timeStamp, isDel, codGrp, nomGrp, remarks) " +
                                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                            bindArgs ( codeAlarm, titleAlarm, iconAlarm, colorAlarm, dateOrder, dateEvent, hourEvent, dateAlarm, hourAlarm, soundAlarm, soundUri, daysWeek,
                                            widgetAlarm, periodAlarm, notiAlarm, procesaAvisos, timeStamp, deleted, groupCod, groupNom, remarks ) ) ;
                                    // A newly inserted reminder schedules its alarm only when its
                                    // notify value is 1.
                                    if ( notiAlarm == 1 ) {
                                        AppUtils.scheduleAvisoAlarm(codeAlarm, dateAlarm, hourAlarm, context);
                                    }
                                }
                            }
                            cursor.close ( ) ;
                        }
                    }

                    // Actualizacion de la tabla de grupos de recordatorios
                    if ( connectionObject.getReg_string_01().equals ( "[AVIGRP]" ) ) {
                        if ( syncReminders ) {
                            String codeAlarm  = connectionObject.getReg_string_02 ( ) ;
                            String nameAlarm  = connectionObject.getReg_string_03 ( ) ;
                            String stampAlarm = connectionObject.getReg_string_04 ( ) ;
                            String deleAlarm  = connectionObject.getReg_string_05 ( ) ;
                            int    colorAlarm = connectionObject.getReg_int_01    ( ) ;
                            cursor = dataBase.rawQuery( "SELECT timeStamp FROM tAvisosGrp WHERE codGrp = ?", bindArgs ( codeAlarm ) );
                            if ( cursor.moveToFirst ( ) ) {
                                dataBaseDate = cursor.getString ( 0 ) ;
                                if ( stampAlarm.compareTo( dataBaseDate ) > 0 ) {
                                    dataBase.execSQL("UPDATE tAvisosGrp SET nombre = ?, color=?, timeStamp=?, isDel =? WHERE codGrp=?", bindArgs ( nameAlarm, colorAlarm, stampAlarm, deleAlarm, codeAlarm ) );
                                }
                            } else {
                                if ( deleAlarm.equals( "false" ) ) {
                                    dataBase.execSQL ( "INSERT INTO tAvisosGrp (codGrp, nombre, color, timeStamp, isDel) VALUES (?, ?, ?, ?, ?)", bindArgs ( codeAlarm, nameAlarm, colorAlarm, stampAlarm, deleAlarm ) ) ;
                                }
                            }
                            cursor.close ( ) ;
                        }
                    }

                    // Actualizacion de la tabla de contactos
                    if ( connectionObject.getReg_string_01().equals ( "[CON]" ) ) {
                        if ( syncContacts ) {
                            String codeCon    = connectionObject.getReg_string_02 ( ) ;
                            String nameCon    = connectionObject.getReg_string_03 ( ) ;
                            String enseCon    = connectionObject.getReg_string_04 ( ) ;
                            String cargCon    = connectionObject.getReg_string_05 ( ) ;
                            String urlCon     = connectionObject.getReg_string_07 ( ) ;
                            String emaiCon    = connectionObject.getReg_string_06 ( ) ;
                            String tel1Con    = connectionObject.getReg_string_08 ( ) ;
                            String tel2Con    = connectionObject.getReg_string_09 ( ) ;
                            String faxCon     = connectionObject.getReg_string_10 ( ) ;
                            String dirCon     = connectionObject.getReg_string_11 ( ) ;
                            String poblCon    = connectionObject.getReg_string_12 ( ) ;
                            String provCon    = connectionObject.getReg_string_13 ( ) ;
                            String postCon    = connectionObject.getReg_string_14 ( ) ;
                            String paisCon    = connectionObject.getReg_string_15 ( ) ;
                            String textCon    = connectionObject.getReg_string_16 ( ) ;
                            int    colorCon   = connectionObject.getReg_int_01    ( ) ;
                            String stampCon   = connectionObject.getReg_string_17 ( ) ;
                            String codGrpCon  = connectionObject.getReg_string_18 ( ) ;
                            String nomGrpCon  = connectionObject.getReg_string_19 ( ) ;
                            String delCon     = connectionObject.getReg_string_20 ( ) ;
                            // A contact without a deleted flag is treated as deleted, so it is
                            // never inserted and marks an existing row deleted.
                            if ( delCon == null ) {delCon = "true" ; }
                            // With encryption on, each phone value is decrypted from hex; a value
                            // that fails to decrypt becomes an empty string.
                            if ( encrypted ) {
                                try { tel1Con = CryptoUtil.decryptHex ( encryptionKey, tel1Con ) ; } catch ( Exception ex) { tel1Con = "" ; }
                                try { tel2Con = CryptoUtil.decryptHex ( encryptionKey, tel2Con ) ; } catch ( Exception ex) { tel2Con = "" ; }
                                try { faxCon  = CryptoUtil.decryptHex ( encryptionKey, faxCon )  ; } catch ( Exception ex) { faxCon  = "" ; }
                            }
                            // Phone and fax values are normalized by AppUtils.filterPhoneNumber
                            // whether or not they were encrypted.
                            tel1Con = AppUtils.filterPhoneNumber ( tel1Con ) ;
                            tel2Con = AppUtils.filterPhoneNumber ( tel2Con ) ;
                            faxCon  = AppUtils.filterPhoneNumber ( faxCon ) ;
                            // The filtered values are encrypted again before they are stored.
                            if ( encrypted ) {
                                try { tel1Con = CryptoUtil.encryptAes ( encryptionKey, tel1Con ) ; } catch ( Exception ex) { ex.printStackTrace ( ) ; }
                                try { tel2Con = CryptoUtil.encryptAes ( encryptionKey, tel2Con ) ; } catch ( Exception ex) { ex.printStackTrace ( ) ; }
                                try { faxCon  = CryptoUtil.encryptAes ( encryptionKey, faxCon )  ; } catch ( Exception ex) { ex.printStackTrace ( ) ; }
                            }
                            cursor = dataBase.rawQuery( "SELECT timeStamp FROM tContactos WHERE codCon = ?", bindArgs ( codeCon ) );
                            if ( cursor.moveToFirst ( ) ) {
                                dataBaseDate = cursor.getString ( 0 ) ;
                                if ( stampCon.compareTo( dataBaseDate ) > 0 ) {
                                    dataBase.execSQL("UPDATE tContactos SET nombre = ?, empresa = ?, cargo=?, url=?, email=?, telef1=?, telef2=?, fax=?, direccion=?, " +
                                            "poblacion=?, provincia=?, cpostal=?, pais=?, texto=?, color=?, timeStamp=?, codGrp=?, nomGrp=?, isDel=? WHERE codCon=?",
                                            bindArgs ( nameCon, enseCon, cargCon, urlCon, emaiCon, tel1Con, tel2Con, faxCon, dirCon, poblCon, provCon, postCon, paisCon, textCon,
                                            colorCon, stampCon, codGrpCon, nomGrpCon, delCon, codeCon ) ) ;
                                    // A live contact reloads its photo from the con folder, and a
                                    // deleted one loses its local photo.
                                    if ( delCon.equals( "false" ) ) {
                                        downloadFile( codeCon, "con" ) ;
                                    } else {
                                        deleteLocalFile ( codeCon, "con" ) ;
                                    }
                                }
                            } else {
                                if ( delCon.equals( "false" ) ) {
                                    dataBase.execSQL ( "INSERT INTO tContactos (codCon, nombre, empresa, cargo, url, email, telef1, telef2, fax, direccion, poblacion, provincia, cpostal, pais, texto, color, timeStamp, codGrp, nomGrp, isDel) VALUES (" +
                                            "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                            bindArgs ( codeCon, nameCon, enseCon, cargCon, urlCon, emaiCon, tel1Con, tel2Con, faxCon, dirCon, poblCon, provCon, postCon, paisCon,
                                            textCon, colorCon, stampCon, codGrpCon, nomGrpCon, delCon ) ) ;
                                    // A new contact always tries to fetch a photo; when the server
                                    // has none, downloadFile discards its temporary file and
                                    // nothing appears locally.
                                    downloadFile( codeCon, "con" ) ;
                                }
                            }
                            cursor.close ( ) ;
                        }
                    }

                    // Actualizacion de la tabla de grupos de contactos
                    if ( connectionObject.getReg_string_01 ( ).equals ( "[CONGRP]" ) ) {
                        if ( syncContacts ) {
                            String codeCon    = connectionObject.getReg_string_02 ( ) ;
                            String nameCon    = connectionObject.getReg_string_03 ( ) ;
                            String stampCon   = connectionObject.getReg_string_04 ( ) ;
                            String deleCon    = connectionObject.getReg_string_05 ( ) ;
                            int    colorCon   = connectionObject.getReg_int_01    ( ) ;
                            // As with contacts, a missing deleted flag counts as deleted.
                            if ( deleCon == null ) { deleCon = "true" ; }
                            cursor = dataBase.rawQuery( "SELECT timeStamp FROM tContacGrp WHERE codGrp = ?", bindArgs ( codeCon ) );
                            if ( cursor.moveToFirst ( ) ) {
                                dataBaseDate = cursor.getString ( 0 ) ;
                                if ( stampCon.compareTo( dataBaseDate ) > 0 ) {
                                    dataBase.execSQL("UPDATE tContacGrp SET nombre = ?, color=?, timeStamp=?, isDel =? WHERE codGrp=?", bindArgs ( nameCon, colorCon, stampCon, deleCon, codeCon ) );
                                }
                            } else {
                                if ( deleCon.equals( "false" ) ) {
                                    dataBase.execSQL ( "INSERT INTO tContacGrp (codGrp, nombre, color, timeStamp, isDel) VALUES (?, ?, ?, ?, ?)", bindArgs ( codeCon, nameCon, colorCon, stampCon, deleCon ) ) ;
                                }
                            }
                            cursor.close ( ) ;
                        }
                    }

                    // Actualizacion de la tabla de claves
                    if ( connectionObject.getReg_string_01().equals ( "[CLA]" ) ) {
                        if ( syncKeys ) {
                            String codeCla    = connectionObject.getReg_string_02 ( ) ;
                            String titlCla    = connectionObject.getReg_string_03 ( ) ;
                            String urlCla     = connectionObject.getReg_string_04 ( ) ;
                            String emaiCla    = connectionObject.getReg_string_05 ( ) ;
                            String usuaCla    = connectionObject.getReg_string_06 ( ) ;
                            String claCla     = connectionObject.getReg_string_07 ( ) ;
                            String notaCla    = connectionObject.getReg_string_08 ( ) ;
                            int    colCla     = connectionObject.getReg_int_01    ( ) ;
                            String stampCla   = connectionObject.getReg_string_09 ( ) ;
                            String deleCla    = connectionObject.getReg_string_10 ( ) ;
                            String codGrpCla  = connectionObject.getReg_string_11 ( ) ;
                            String nomGrpCla  = connectionObject.getReg_string_12 ( ) ;
                            // Null group fields become empty strings so bindArgs does not store
                            // "null".
                            if ( codGrpCla == null ) { codGrpCla = "" ; }
                            if ( nomGrpCla == null ) { nomGrpCla = "" ; }
                            cursor = dataBase.rawQuery( "SELECT timeStamp FROM tClaves WHERE codCla = ?", bindArgs ( codeCla ) );
                            if ( cursor.moveToFirst ( ) ) {
                                dataBaseDate = cursor.getString ( 0 ) ;
                                if ( stampCla.compareTo( dataBaseDate ) > 0 ) {
                                    dataBase.execSQL("UPDATE tClaves SET titulo = ?, url = ?, email=?, usuario=?, clave=?, texto=?, color=?, timeStamp=?, isDel=?, codGrp=?, nomGrp=? WHERE codCla=?",
                                            bindArgs ( titlCla, urlCla, emaiCla, usuaCla, claCla, notaCla, colCla, stampCla, deleCla, codGrpCla, nomGrpCla, codeCla ) ) ;
                                }
                            } else {
                                if ( deleCla.equals( "false" ) ) {
                                    dataBase.execSQL ( "INSERT INTO tClaves (codCla, titulo, url, email, usuario, clave, texto, color, timeStamp, isDel, codGrp, nomGrp) " +
                                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                            bindArgs ( codeCla, titlCla, urlCla, emaiCla, usuaCla, claCla, notaCla, colCla, stampCla, deleCla, codGrpCla, nomGrpCla ) ) ;
                                }
                            }
                            cursor.close ( ) ;
                        }
                    }

                    // Actualizacion de la tabla de grupos de claves
                    if ( connectionObject.getReg_string_01().equals ( "[CLAGRP]" ) ) {
                        if ( syncKeys ) {
                            String codeCla    = connectionObject.getReg_string_02 ( ) ;
                            String nameCla    = connectionObject.getReg_string_03 ( ) ;
                            String stampCla   = connectionObject.getReg_string_04 ( ) ;
                            String deleCla    = connectionObject.getReg_string_05 ( ) ;
                            int    colorCla   = connectionObject.getReg_int_01    ( ) ;
                            cursor = dataBase.rawQuery( "SELECT timeStamp FROM tClavesGrp WHERE codGrp = ?", bindArgs ( codeCla ) );
                            if ( cursor.moveToFirst ( ) ) {
                                dataBaseDate = cursor.getString ( 0 ) ;
                                if ( stampCla.compareTo( dataBaseDate ) > 0 ) {
                                    dataBase.execSQL("UPDATE tClavesGrp SET nombre = ?, color=?, timeStamp=?, isDel =? WHERE codGrp=?", bindArgs ( nameCla, colorCla, stampCla, deleCla, codeCla ) );
                                }
                            } else {
                                if ( deleCla.equals( "false" ) ) {
                                    dataBase.execSQL ( "INSERT INTO tClavesGrp (codGrp, nombre, color, timeStamp, isDel) VALUES (?, ?, ?, ?, ?)", bindArgs ( codeCla, nameCla, colorCla, stampCla, deleCla ) ) ;
                                }
                            }
                            cursor.close ( ) ;
                        }
                    }

                    // Actualizacion de la tabla de diario
                    if ( connectionObject.getReg_string_01().equals ( "[DIA]" ) ) {
                        if ( syncDiary ) {
                            String codeDia    = connectionObject.getReg_string_02 ( ) ;
                            String nsDia      = connectionObject.getReg_string_03 ( ) ;
                            String ndDia      = connectionObject.getReg_string_04 ( ) ;
                            String mesDia     = connectionObject.getReg_string_05 ( ) ;
                            String anoDia     = connectionObject.getReg_string_06 ( ) ;
                            String horaDia    = connectionObject.getReg_string_07 ( ) ;
                            String fechaDia   = connectionObject.getReg_string_08 ( ) ;
                            int    colorDia   = connectionObject.getReg_int_01    ( ) ;
                            String stampDia   = connectionObject.getReg_string_09 ( ) ;
                            String deleDia    = connectionObject.getReg_string_10 ( ) ;
                            // Diary headers merge by codDia with the usual timestamp rule and
                            // carry no media.
                            cursor = dataBase.rawQuery( "SELECT timeStamp FROM tDiarioCab WHERE codDia = ?", bindArgs ( codeDia ) );
                            if ( cursor.moveToFirst ( ) ) {
                                dataBaseDate = cursor.getString ( 0 ) ;
                                if ( stampDia.compareTo( dataBaseDate ) > 0 ) {
                                    dataBase.execSQL("UPDATE tDiarioCab SET sDia = ?, nDia = ?, mes=?, ano=?, hora=?, fecha=?, color=?, timeStamp=?, isDel=? WHERE codDia=?",
                                            bindArgs ( nsDia, ndDia, mesDia, anoDia, horaDia, fechaDia, colorDia, stampDia, deleDia, codeDia ) ) ;
                                }
                            } else {
                                if ( deleDia.equals( "false" ) ) {
                                    dataBase.execSQL ( "INSERT INTO tDiarioCab (codDia, sDia, nDia, mes, ano, hora, fecha, color, timeStamp, isDel) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                            bindArgs ( codeDia, nsDia, ndDia, mesDia, anoDia, horaDia, fechaDia, colorDia, stampDia, deleDia ) ) ;
                                }
                            }
                            cursor.close ( ) ;
                        }
                    }

                    // Actualizacion de la tabla de detalle del diario
                    if ( connectionObject.getReg_string_01().equals ( "[DDA]" ) ) {
                        if ( syncDiary ) {
                            String codeDia    = connectionObject.getReg_string_02 ( ) ;
                            String codeDda    = connectionObject.getReg_string_03 ( ) ;
                            String tipoDda    = connectionObject.getReg_string_04 ( ) ;
                            String textDda    = connectionObject.getReg_string_05 ( ) ;
                            int    posDda     = connectionObject.getReg_int_01    ( ) ;
                            String stampDda   = connectionObject.getReg_string_06 ( ) ;
                            String deleDda    = connectionObject.getReg_string_07 ( ) ;
                            // The update changes only text, timestamp, position and deletion;
                            // codDia and tipo keep their local values.
                            cursor = dataBase.rawQuery( "SELECT timeStamp FROM tDiarioDat WHERE codDda = ?", bindArgs ( codeDda ) );
                            if ( cursor.moveToFirst ( ) ) {
                                dataBaseDate = cursor.getString ( 0 ) ;
                                if ( stampDda.compareTo( dataBaseDate ) > 0 ) {
                                    dataBase.execSQL("UPDATE tDiarioDat SET texto =?, timeStamp=?, posicion=?, isDel=? WHERE codDda=?", bindArgs ( textDda, stampDda, posDda, deleDda, codeDda ) ) ;
                                    // Only image details ('I') have a file in the img folder to
                                    // fetch or delete.
                                    if ( tipoDda.equals( "I" ) ) {
                                        if ( deleDda.equals( "false" ) ) {
                                            downloadFile( codeDda, "img" ) ;
                                        } else {
                                            deleteLocalFile ( codeDda, "img" ) ;
                                        }
                                    }
                                }
                            } else {
                                if ( deleDda.equals( "false" ) ) {
                                    dataBase.execSQL ( "INSERT INTO tDiarioDat (codDia, codDda, tipo, texto, posicion, timeStamp, isDel) " +
                                            "VALUES (?, ?, ?, ?, ?, ?, ?)", bindArgs ( codeDia, codeDda, tipoDda, textDda, posDda, stampDda, deleDda ) ) ;
                                    // A new image detail is inserted first, then its file is
                                    // fetched.
                                    if ( tipoDda.equals( "I" ) ) {
                                        downloadFile( codeDda, "img" ) ;
                                    }
                                }
                            }
                            cursor.close ( ) ;
                        }
                    }

                    // Actualizacion de la tabla de dibujos
                    if ( connectionObject.getReg_string_01().equals ( "[DIB]" ) ) {
                        if ( syncDrawings ) {
                            String codeDib    = connectionObject.getReg_string_02 ( ) ;
                            String titlDib    = connectionObject.getReg_string_03 ( ) ;
                            String fechDib    = connectionObject.getReg_string_04 ( ) ;
                            String horaDib    = connectionObject.getReg_string_05 ( ) ;
                            int    colDib     = connectionObject.getReg_int_01    ( ) ;
                            String stampDib   = connectionObject.getReg_string_06 ( ) ;
                            int    posDib     = connectionObject.getReg_int_02    ( ) ;
                            String deleDib    = connectionObject.getReg_string_07 ( ) ;
                            String codGrpDib  = connectionObject.getReg_string_08 ( ) ;
                            String nomGrpDib  = connectionObject.getReg_string_09 ( ) ;
                            int    posGrpDib  = connectionObject.getReg_int_03    ( ) ;
                            if ( codGrpDib == null ) { codGrpDib = "" ; }
                            if ( nomGrpDib == null ) { nomGrpDib = "" ; }
                            // Drawings always have a file in the dib folder, so every update or
                            // insert also downloads or deletes it.
                            cursor = dataBase.rawQuery( "SELECT timeStamp FROM tDibujos WHERE codDib = ?", bindArgs ( codeDib ) );
                            if ( cursor.moveToFirst ( ) ) {
                                dataBaseDate = cursor.getString ( 0 ) ;
                                if ( stampDib.compareTo( dataBaseDate ) > 0 ) {
                                    dataBase.execSQL("UPDATE tDibujos SET titulo =?, fecha=?, hora=?, color=?, timeStamp=?, posicion=?, isDel=?, codGrp=?, nomGrp=?, posGrp=? WHERE codDib=?",
                                            bindArgs ( titlDib, fechDib, horaDib, colDib, stampDib, posDib, deleDib, codGrpDib, nomGrpDib, posGrpDib, codeDib ) ) ;
                                    if ( deleDib.equals( "false" ) ) {
                                        downloadFile( codeDib, "dib" ) ;
                                    } else {
                                        deleteLocalFile ( codeDib, "dib" ) ;
                                    }
                                }
                            } else {
                                if ( deleDib.equals( "false" ) ) {
                                    dataBase.execSQL ( "INSERT INTO tDibujos (codDib, titulo, fecha, hora, color, timeStamp, posicion, isDel, codGrp, nomGrp, posGrp) " +
                                            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                                            bindArgs ( codeDib, titlDib, fechDib, horaDib, colDib, stampDib, posDib, deleDib, codGrpDib, nomGrpDib, posGrpDib ) ) ;
                                    downloadFile( codeDib, "dib" ) ;
                                }
                            }
                            cursor.close ( ) ;
                        }
                    }

                    // Actualizacion de la tabla de grupos de dibujos
                    if ( connectionObject.getReg_string_01().equals ( "[DIBGRP]" ) ) {
                        if ( syncDrawings ) {
                            String codeDib    = connectionObject.getReg_string_02 ( ) ;
                            String nameDib    = connectionObject.getReg_string_03 ( ) ;
                            String stampDib   = connectionObject.getReg_string_04 ( ) ;
                            String deleDib    = connectionObject.getReg_string_05 ( ) ;
                            int    colorDib   = connectionObject.getReg_int_01  ( ) ;
                            // Drawing groups carry no media, so only the row is merged.
                            cursor = dataBase.rawQuery( "SELECT timeStamp FROM tDibujosGrp WHERE codGrp = ?", bindArgs ( codeDib ) );
                            if ( cursor.moveToFirst ( ) ) {
                                dataBaseDate = cursor.getString ( 0 ) ;
                                if ( stampDib.compareTo( dataBaseDate ) > 0 ) {
                                    dataBase.execSQL("UPDATE tDibujosGrp SET nombre = ?, color=?, timeStamp=?, isDel =? WHERE codGrp=?", bindArgs ( nameDib, colorDib, stampDib, deleDib, codeDib ) );
                                }
                            } else {
                                if ( deleDib.equals( "false" ) ) {
                                    dataBase.execSQL ( "INSERT INTO tDibujosGrp (codGrp, nombre, color, timeStamp, isDel) VALUES (?, ?, ?, ?, ?)", bindArgs ( codeDib, nameDib, colorDib, stampDib, deleDib ) ) ;
                                }
                            }
                            cursor.close ( ) ;
                        }
                    }

                    // Lee el siguiente objeto serializado
                    connectionObject = ( RegistroSerializable ) objectInputStream.readObject ( ) ;

                } catch ( IOException | ClassNotFoundException ex ) {
                    // Fin del archivo o error de lectura
                    break ;
                }

            }

            // Closes the handle opened at the start; renumbering runs next and opens its own
            // handle.
            DatabaseManager.getInstance().closeDatabase() ;
        }

        /*
         *  Quita la marca en la entrada del menu de ajustes
         */
        private void clearSyncEnabled() {
            // Turning the upload preference off means the next runs only download, until something
            // sets it to true again.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences ( context ) ;
            SharedPreferences.Editor preferencesEditor = preferences.edit() ;
            preferencesEditor.putBoolean ( "isSincro", false ) ;
            preferencesEditor.apply ( );
        }

        /*
         *  Quita la marca en la entrada de imagenes de contactos
         */
        private void clearContactImagesFlag() {
            // Called after the contact image pass, so the pass runs once for each time the setting
            // is turned on.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences ( context ) ;
            SharedPreferences.Editor preferencesEditor = preferences.edit() ;
            preferencesEditor.putBoolean ( "isSincroImgCon", false ) ;
            preferencesEditor.apply ( ) ;
        }

        /*
         *  Quita la marca en la entrada de imagenes del diario
         */
        private void clearDiaryImagesFlag() {
            // Called after the diary image pass, which turns it off like the other image flags.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences ( context ) ;
            SharedPreferences.Editor preferencesEditor = preferences.edit() ;
            preferencesEditor.putBoolean ( "isSincroImgDia", false ) ;
            preferencesEditor.apply ( ) ;
        }

        /*
         *  Quita la marca en la entrada de dibujos
         */
        private void clearDrawingImagesFlag() {
            // Called after the drawing image pass, which turns it off like the other image flags.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences ( context ) ;
            SharedPreferences.Editor preferencesEditor = preferences.edit() ;
            preferencesEditor.putBoolean ( "isSincroImgDib", false ) ;
            preferencesEditor.apply ( ) ;
        }

        /*
         *  Quita la marca en la entrada de imagenes de notas
         */
        private void clearNoteImagesFlag() {
            // Called after the note image pass, which turns it off like the other image flags.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences ( context ) ;
            SharedPreferences.Editor preferencesEditor = preferences.edit() ;
            preferencesEditor.putBoolean ( "isSincroImgNot", false ) ;
            preferencesEditor.apply ( ) ;
        }

        /*
         *  Quita la marca en la entrada de voz en notas
         */
        private void clearNoteVoiceFlag() {
            // Called after the voice note pass, which turns it off like the other image flags.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences ( context ) ;
            SharedPreferences.Editor preferencesEditor = preferences.edit() ;
            preferencesEditor.putBoolean ( "isSincroVozNot", false ) ;
            preferencesEditor.apply ( );
        }

        /*
         *  Guarda la indicacion de la ultima sincronizacion
         */
        private void saveSyncFlag() {
            // Stores the flag checkSyncFlag took from the server, so the same snapshot is not
            // imported on the next run.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences ( context ) ;
            SharedPreferences.Editor preferencesEditor = preferences.edit() ;
            preferencesEditor.putString("sincroFlag", lastSyncFlag ) ;
            preferencesEditor.apply ( );
        }

        /*
         *  Renumera las tablas con tarea principal para la ordenacion
         */
        private void renumberTasks() {

            // Merging rows from two devices can leave duplicate or gapped positions; this rewrites
            // them as a clean sequence.
            SQLiteDatabase dataBase = DatabaseManager.getInstance().openDatabase() ;
            String        tagCode ;
            String        taskCod ;
            int           contador = 0 ;
            Cursor        cursor , secondCursor ;

            // Live tasks keep their relative order but get positions 1..n; for example positions
            // 3, 7 and 12 become 1, 2 and 3.
            cursor = dataBase.rawQuery ( "SELECT codTar FROM tTareasCab WHERE isDel = 'false' ORDER BY posicion" , null ) ;
            if ( cursor.moveToFirst ( ) ) {
                contador = 1 ;
                do {
                    tagCode = cursor.getString ( 0 ) ;
                    // The counter is written as quoted text in the SQL, so the column receives
                    // values such as '1' and '2'.
                    dataBase.execSQL ( "UPDATE tTareasCab SET posicion = '" + contador + "' WHERE codTar='" + tagCode + "'" ) ;
                    contador += 1 ;
                } while ( cursor.moveToNext ( ) ) ;
            }
            cursor.close ( ) ;
            // Each live group is handled on its own: its live tasks, ordered by posGrp, are
            // numbered from 1 again, while tasks in deleted groups keep their posGrp.
            cursor = dataBase.rawQuery ( "SELECT codGrp FROM tTareasGrp WHERE isDel='false' ORDER BY nombre " , null ) ;
            if ( cursor.moveToFirst ( ) ) {
                do {
                    tagCode = cursor.getString ( 0 ) ;
                    secondCursor = dataBase.rawQuery ( "SELECT codTar FROM tTareasCab WHERE codGrp = '" + tagCode + "' AND isDel='false' ORDER BY posGrp " , null ) ;
                    if ( secondCursor.moveToFirst ( ) ) {
                        // The counter is reset for each group, so two groups with three tasks each
                        // both end up using 1, 2 and 3.
                        contador = 0 ;
                        do {
                            taskCod = secondCursor.getString ( 0 ) ;
                            contador += 1 ;
                            dataBase.execSQL ( "UPDATE tTareasCAb SET posGrp = '" + contador + "' WHERE codTar = '" + taskCod + "'" ) ;
                        } while ( secondCursor.moveToNext ( ) ) ;
                    }
                    secondCursor.close ( ) ;
                } while ( cursor.moveToNext() ) ;
            }
            cursor.close ( ) ;
            DatabaseManager.getInstance().closeDatabase() ;
        }

        /*
         *  Renumera las tablas con nota principal para la ordenacion
         */
        private void renumberNotes() {

            // The same two-step renumbering as for tasks: global positions first, then positions
            // inside each live group.
            SQLiteDatabase dataBase = DatabaseManager.getInstance().openDatabase();
            String        tagCode ;
            String        taskCod ;
            int           contador = 0 ;
            Cursor        cursor , secondCursor ;

            // Only live notes are renumbered; deleted rows keep their old positions and sort apart
            // from the live ones.
            cursor = dataBase.rawQuery( "SELECT codNot FROM tNotas WHERE isDel = 'false' ORDER BY posicion", null);
            if ( cursor.moveToFirst ( ) ) {
                contador = 1 ;
                do {
                    tagCode = cursor.getString ( 0 ) ;
                    dataBase.execSQL ( "UPDATE tNotas SET posicion = '" + contador + "' WHERE codNot='" + tagCode + "'" ) ;
                    contador += 1 ;
                } while ( cursor.moveToNext ( ) ) ;
            }
            cursor.close ( ) ;
            cursor = dataBase.rawQuery ( "SELECT codGrp FROM tNotasGrp WHERE isDel='false' ORDER BY nombre " , null ) ;
            if ( cursor.moveToFirst ( ) ) {
                do {
                    tagCode = cursor.getString ( 0 ) ;
                    // Notes in each live note group get group positions 1..m in their current
                    // posGrp order.
                    secondCursor = dataBase.rawQuery ( "SELECT codNot FROM tNotas WHERE codGrp = '" + tagCode + "' AND isDel='false' ORDER BY posGrp " , null ) ;
                    if ( secondCursor.moveToFirst ( ) ) {
                        contador = 0;
                        do {
                            taskCod = secondCursor.getString ( 0 ) ;
                            contador += 1 ;
                            dataBase.execSQL ( "UPDATE tNotas SET posGrp = '" + contador + "' WHERE codNot = '" + taskCod + "'" ) ;
                        } while ( secondCursor.moveToNext ( ) ) ;
                    }
                    secondCursor.close ( ) ;
                } while ( cursor.moveToNext ( ) ) ;
            }
            cursor.close ( ) ;
            DatabaseManager.getInstance().closeDatabase ( ) ;
        }

        /*
         *  Renumera las tablas con dibujo principal para la ordenacion
         */
        private void renumberDrawings() {

            // The same scheme applied to drawings and drawing groups.
            SQLiteDatabase dataBase = DatabaseManager.getInstance().openDatabase ( ) ;
            String        tagCode ;
            String        taskCod ;
            int           contador = 0 ;
            Cursor        cursor , secondCursor ;

            cursor = dataBase.rawQuery( "SELECT codDib FROM tDibujos WHERE isDel = 'false' ORDER BY posicion", null);
            if ( cursor.moveToFirst ( ) ) {
                contador = 1;
                do {
                    tagCode = cursor.getString ( 0 ) ;
                    dataBase.execSQL ( "UPDATE tDibujos SET posicion = '" + contador + "' WHERE codDib='" + tagCode + "'" ) ;
                    contador += 1 ;
                } while ( cursor.moveToNext ( ) ) ;
            }
            cursor.close ( ) ;
            cursor = dataBase.rawQuery ( "SELECT codGrp FROM tDibujosGrp WHERE isDel='false' ORDER BY nombre " , null ) ;
            if ( cursor.moveToFirst ( ) ) {
                do {
                    tagCode = cursor.getString ( 0 ) ;
                    // A drawing whose group is deleted, or not in the group table, keeps its old
                    // posGrp.
                    secondCursor = dataBase.rawQuery ( "SELECT codDib FROM tDibujos WHERE codGrp = '" + tagCode + "' AND isDel='false' ORDER BY posGrp " , null ) ;
                    if ( secondCursor.moveToFirst ( ) ) {
                        contador = 0;
                        do {
                            taskCod = secondCursor.getString ( 0 ) ;
                            contador += 1 ;
                            dataBase.execSQL ( "UPDATE tDibujos SET posGrp = '" + contador + "' WHERE codDib = '" + taskCod + "'" ) ;
                        } while ( secondCursor.moveToNext ( ) ) ;
                    }
                    secondCursor.close ( ) ;
                } while ( cursor.moveToNext() ) ;
            }
            cursor.close ( ) ;
            DatabaseManager.getInstance().closeDatabase ( ) ;
        }

        /*
         *  Renumera las tablas con fecha principal para la ordenacion
         */
        private void renumberDiary() {

            // The diary has no global order column; instead the details inside each live day are
            // renumbered from 1.
            SQLiteDatabase dataBase = DatabaseManager.getInstance().openDatabase();
            String        tagCode ;
            String        taskCod ;
            int           contador = 0 ;
            Cursor        cursor , secondCursor ;

            cursor = dataBase.rawQuery( "SELECT codDia FROM tDiarioCab WHERE isDel = 'false' ORDER BY fecha", null);
            if ( cursor.moveToFirst ( ) ) {
                do {
                    tagCode = cursor.getString ( 0 ) ;
                    // Details of one day keep their relative order; for example positions 2, 5 and
                    // 9 become 1, 2 and 3.
                    secondCursor = dataBase.rawQuery ( "SELECT codDda FROM tDiarioDat WHERE codDia = '" + tagCode + "' AND isDel = 'false' ORDER BY posicion", null ) ;
                    if ( secondCursor.moveToFirst() ) {
                        contador = 1 ;
                        do {
                            taskCod = secondCursor.getString ( 0 ) ;
                            dataBase.execSQL ( "UPDATE tDiarioDat SET posicion = '" + contador + "' WHERE codDda='" + taskCod + "'" ) ;
                            contador += 1 ;
                        } while ( secondCursor.moveToNext ( ) ) ;
                    }
                    secondCursor.close();
                } while ( cursor.moveToNext ( ) ) ;
            }
            cursor.close ( ) ;
            DatabaseManager.getInstance().closeDatabase ( ) ;
        }

        /*
         *  Renumera el detalle de cada tarea para la ordenacion
         */
        private void renumberTaskDetails() {

            // Renumbers the detail lines of each live task, the same way renumberDiary handles
            // diary details.
            SQLiteDatabase dataBase = DatabaseManager.getInstance().openDatabase();
            String        tagCode ;
            String        taskCod ;
            int           contador = 0 ;
            Cursor        cursor , secondCursor ;

            cursor = dataBase.rawQuery( "SELECT codTar FROM tTareasCab WHERE isDel = 'false' ORDER BY posicion", null);
            if ( cursor.moveToFirst ( ) ) {
                do {
                    tagCode = cursor.getString ( 0 ) ;
                    // Details that belong to deleted tasks are not touched.
                    secondCursor = dataBase.rawQuery ( "SELECT codTda FROM tTareasDat WHERE codTar = '" + tagCode + "' AND isDel = 'false' ORDER BY posicion", null ) ;
                    if ( secondCursor.moveToFirst() ) {
                        contador = 1 ;
                        do {
                            taskCod = secondCursor.getString ( 0 ) ;
                            dataBase.execSQL ( "UPDATE tTareasDat SET posicion = '" + contador + "' WHERE codTda='" + taskCod + "'" ) ;
                            contador += 1 ;
                        } while ( secondCursor.moveToNext ( ) ) ;
                    }
                    secondCursor.close();
                } while ( cursor.moveToNext ( ) ) ;
            }
            cursor.close ( ) ;
            DatabaseManager.getInstance().closeDatabase ( ) ;
        }

        /*
         *  Descarga e importa los datos del servidor y sube los datos locales
         */
        @Override
        protected Integer doInBackground ( Void... voids ) {

            int    returnCode ;

            // checkSyncFlag returns 0 when the remote flag is newer, 1 when it is not newer or the
            // download was refused, and 2 on a network error.
            returnCode = checkSyncFlag ( ) ;
            // The snapshot is imported only when the flag is newer and the snapshot itself
            // downloaded with code 0; otherwise local data is left as it was.
            if ( returnCode == 0 && downloadCacheFile ( "database.syn" ) == 0 ) {
                importDatabase ( ) ;
                // Renumbering runs after the import because merged positions from two devices may
                // clash or leave gaps.
                renumberNotes() ;
                renumberTasks() ;
                renumberTaskDetails() ;
                renumberDiary() ;
                renumberDrawings ( ) ;
                // The flag is saved only after a successful import, so an import that never
                // started is tried again on the next run.
                saveSyncFlag() ;
                syncDone = true ;
            }
            // Code 1 is not an error; for example, when there is nothing new to import, the run
            // continues to the upload step.
            if ( returnCode == 1 ) {
                returnCode = 0 ;
            }

            // A network error skips the upload completely, and the result 2 sends applySyncResult
            // to its 15 minute retry.
            if ( returnCode != 2 ) {
                if ( syncEnabled ) {
                    // The export follows the import, so the uploaded snapshot already holds any
                    // remote changes merged just now.
                    exportDatabase ( ) ;
                    returnCode = uploadCacheFile ( "database.syn" ) ;
                    if ( returnCode == 0 ) {
                        // Media are sent only after the snapshot upload succeeded, and
                        // writeSyncFlag runs last, so other devices only see the new flag once
                        // data and media are on the server.
                        returnCode = syncImages ( ) ;
                        if ( returnCode == 0 ) {
                            returnCode = writeSyncFlag ( ) ;
                            if ( returnCode == 0 ) {
                                // Only a fully successful chain turns the upload preference off
                                // and marks the run as done.
                                clearSyncEnabled ( ) ;
                                syncDone = true ;
                            }
                        }
                    }
                }
            }

            return ( returnCode ) ;
        }

        /*
         *  Comprueba fecha de la ultima sincronizacion para evitar
         *  descargar dos veces el mismo archivo
         */
        private int checkSyncFlag() {

            String           syncDate ;
            int              returnCode ;
            BufferedReader   bufferedReader ;
            FileReader       fileReader  ;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences ( context ) ;
            String fileName = context.getCacheDir() + "/sincroflag.txt" ;

            // The remote flag is downloaded into the cache, and its download code becomes the
            // result if it is not 0.
            returnCode = downloadCacheFile ( "sincroflag.txt" ) ;
            if ( returnCode == 0 ) {
                // If the file cannot be read, syncDate stays "0", which is never greater than a
                // stored flag, so nothing is imported.
                syncDate = "0";
                try {
                    fileReader = new FileReader ( fileName ) ;
                    bufferedReader = new BufferedReader ( fileReader ) ;
                    syncDate = bufferedReader.readLine() ;
                    fileReader.close();
                } catch ( IOException ex ) {
                }
                // A device that has never synced has "0", so any remote fourteen-digit flag counts
                // as newer.
                lastSyncFlag = preferences.getString("sincroFlag", "0") ;
                // Flags have the same width, so string order is time order; a remote flag ending
                // in 120000 against a stored one ending in 110000 returns 0 and keeps the remote
                // value for saveSyncFlag.
                if ( syncDate.compareTo( lastSyncFlag ) > 0 ) {
                    lastSyncFlag = syncDate ;
                    returnCode = 0 ;
                } else {
                    // An equal or older remote flag returns 1, which doInBackground turns into 0
                    // after skipping the import.
                    returnCode = 1 ;
                }
            }

            // A failed download passes 1 or 2 through unchanged, and lastSyncFlag is left alone in
            // that case.
            return ( returnCode ) ;
        }

        /*
         *  Sin uso
         */
        @Override
        protected void onProgressUpdate(String... text) {
        }

        /*
         *  Programa la siguiente sincronizacion y guarda el resultado
         */
        @Override
        protected void onPostExecute ( Integer result ) {

            // Runs on the main thread once doInBackground returns; the result code alone decides
            // between the regular interval and the 15 minute retry.
            applySyncResult( result ) ;
        }

        /*
         *  Metodo necesario pero sin utilidad
         */
        @Override
        protected void onPreExecute ( ) {
        }
    }

    /*
     *  Inicia la sincronizacion cuando salta la alarma
     */
    @Override
    public void onReceive ( Context context, Intent intent ) {

        // The context is stored first because every helper and the task read the field, not the
        // parameter.
        this.context = context ;
        accessToken = readAccessToken ( ) ;
        // Without a stored token the broadcast is ignored: no database setup, no sync and no new
        // alarm.
        if ( accessToken != null ) {
            // The order matters: the database manager and the remote client must exist before
            // loadPreferencesAndStartSync starts the task that uses them.
            initDatabase ( ) ;
            initDropboxClient ( ) ;
            loadPreferencesAndStartSync ( ) ;
        }
    }
}
