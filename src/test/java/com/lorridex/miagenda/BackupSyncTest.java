/*
 * Robolectric tests for backup and sync against a local folder: the dropbox.folder system property
 * points the app at a temporary directory, and a stored token in dropbox-credentials stands in for
 * a signed-in account. ReceiverBackup is driven directly, and its uploaded files, notifications
 * and next alarms are checked. Two installs are simulated by moving the database file and the sync
 * flag aside and back, so both sync through the same folder. The last two tests toggle the backup
 * and sync settings screens and check the alarms they arm or cancel.
 */
package com.lorridex.miagenda;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.TimePicker;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lorridex.registroserializable.RegistroSerializable;

import static com.lorridex.miagenda.AppTestSupport.clickInDialog;
import static com.lorridex.miagenda.AppTestSupport.exec;
import static com.lorridex.miagenda.AppTestSupport.idle;
import static com.lorridex.miagenda.AppTestSupport.latestDialog;
import static com.lorridex.miagenda.AppTestSupport.pref;
import static com.lorridex.miagenda.AppTestSupport.queryString;
import static com.lorridex.miagenda.AppTestSupport.shown;
import static com.lorridex.miagenda.AppTestSupport.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupSyncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The folder that plays the remote account, fresh per test from the TemporaryFolder rule.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private File dropbox;

    @Before
    public void setUp() throws Exception {
        // Fresh database first; then the folder is set as dropbox.folder, and the token is stored
        // encoded under CLK1.
        AppTestSupport.resetDatabaseManager();
        dropbox = tmp.newFolder("dropbox");
        System.setProperty("dropbox.folder", dropbox.getPath());
        context.getSharedPreferences("dropbox-credentials", 0).edit().putString("CLK1", AppUtils.encodeText("token-de-prueba")).commit();
        // Media folders the app copies to and from are made up front under the external pictures
        // and music dirs.
        for (String folder : new String[]{"not", "img", "dib", "con"}) {
            new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), folder).mkdirs();
        }
        new File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "not").mkdirs();
    }

    @After
    public void tearDown() {
        // Cleared so the folder of this test does not reach code run later in the same process.
        System.clearProperty("dropbox.folder");
    }

    /** The device's ringtones, as the media provider lists them to RingtoneManager. */
    public static class Ringtones extends ContactosTest.PhoneContacts {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().contains("internal")) {
                cursor.addRow(new Object[]{1, "Bell", "Bell", "bell"});
            }
            return cursor;
        }
    }

    /**
     * Path of a stored media file, named by record code inside one of the folders made in setUp.
     */
    private File picture(String folder, String cod) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), folder + "/" + cod);
    }

    private void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static Calendar inDays(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return c;
    }

    /**
     * Calls the receiver directly rather than broadcasting, then idle runs whatever it queued.
     */
    private void sync() {
        new ReceiverSincroniza().onReceive(context, new Intent(context, ReceiverSincroniza.class));
        idle();
    }

    /** Puts this install's database and settings aside under a name and starts another install, or comes back to one put aside. */
    private void switchInstall(String leave, String back) throws Exception {
        // The database file is moved aside as DBMiAgenda.<leave>, replacing an earlier copy of
        // that name. The install's sincroFlag goes into a preference file named leave. The default
        // preferences are then wiped.
        File db = context.getDatabasePath("DBMiAgenda");
        Files.move(db.toPath(), new File(db.getPath() + "." + leave).toPath(), StandardCopyOption.REPLACE_EXISTING);
        context.getSharedPreferences(leave, 0).edit().putString("sincroFlag", pref("sincroFlag")).commit();
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        // With back set, that install's database and sincroFlag come back; with null the next
        // access starts an empty database.
        if (back != null) {
            Files.move(new File(db.getPath() + "." + back).toPath(), db.toPath());
            AppTestSupport.putPref("sincroFlag", context.getSharedPreferences(back, 0).getString("sincroFlag", "0"));
        }
        // Needed after the file moves so the manager reopens whatever file now sits at the
        // database path.
        AppTestSupport.resetDatabaseManager();
    }

    @Test
    public void backupUploadsEveryTableWithTheImagesNotifiesAndSchedulesTheNext() throws Exception {
        NotasTest.insertNota("n1", "Plano", 1, "", 0, "I");
        write(picture("not", "n1"), "imagen");
        NotasTest.insertNota("n2", "Mensaje", 2, "", 0, "V");
        write(new File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "not/n2"), "voz");
        ClavesTest.insertClave("c1", "Banco", "banco.es");
        ContactosTest.insertContacto("k1", "Ana", "600");
        DiarioTest.insertEntrada("d1", "2024", "20240101");

        new ReceiverBackup().onReceive(context, new Intent(context, ReceiverBackup.class));
        idle();

        List<String> records = new ArrayList<>();
        // Objects are read until EOFException, which here marks the end of the stream, not a
        // failure. Each record is listed as its first string plus its second, or the first alone
        // when the second is null.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dropbox, "database.bak")))) {
            while (true) {
                RegistroSerializable r = (RegistroSerializable) in.readObject();
                records.add(r.getReg_string_01() + (r.getReg_string_02() == null ? "" : r.getReg_string_02()));
            }
        } catch (EOFException end) {
            // all read
        }
        // The first record must be the version marker; the rest are table tags followed by record
        // codes.
        assertEquals("[VER80]", records.get(0));
        assertTrue(records.containsAll(List.of("[NOT]n1", "[NOT]n2", "[CLA]c1", "[CON]k1", "[DIA]d1")));
        // Image and voice files are uploaded beside the database, under not/ and nov/
        // respectively.
        assertEquals("imagen", new String(Files.readAllBytes(new File(dropbox, "not/n1").toPath()), StandardCharsets.UTF_8));
        assertEquals("voz", new String(Files.readAllBytes(new File(dropbox, "nov/n2").toPath()), StandardCharsets.UTF_8));

        Notification done = notifications().get(0);
        assertEquals("miagenda.backup.completed", done.getChannelId());
        assertEquals(context.getString(R.string.txtBackFinalOk), done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Calendar tomorrow = inDays(1);
        // The next backup is expected tomorrow at 02:00 under request code 1514119, and nothing
        // under the ReceiverBackupSos code.
        AvisosTest.assertAt(AppTestSupport.scheduledAlarm(1514119, ReceiverBackup.class), tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE), 2, 0);
        assertEquals(-1, AppTestSupport.scheduledAlarm(15141190, ReceiverBackupSos.class));
    }

    @Test
    public void backupWithoutTokenDoesNothingAndAFailedUploadIsReportedAndRetried() throws Exception {
        // With no token the run leaves no file, no notification and no next alarm.
        context.getSharedPreferences("dropbox-credentials", 0).edit().clear().commit();
        new ReceiverBackup().onReceive(context, new Intent(context, ReceiverBackup.class));
        idle();
        assertFalse(new File(dropbox, "database.bak").exists());
        assertTrue(notifications().isEmpty());
        assertEquals(-1, AppTestSupport.scheduledAlarm(1514119, ReceiverBackup.class));

        context.getSharedPreferences("dropbox-credentials", 0).edit().putString("CLK1", AppUtils.encodeText("token")).commit();
        File notAFolder = tmp.newFile("lleno");
        // A path under a regular file cannot be created, so the upload fails.
        System.setProperty("dropbox.folder", new File(notAFolder, "dropbox").getPath());
        long now = System.currentTimeMillis();
        new ReceiverBackup().onReceive(context, new Intent(context, ReceiverBackup.class));
        idle();
        assertEquals(context.getString(R.string.txtDropboxErr), notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        long retry = AppTestSupport.scheduledAlarm(1514119, ReceiverBackup.class) - now;
        // A failed upload retries in about 15 minutes: within 1 s under 14 minutes and 5 s over 15
        // minutes.
        assertTrue(retry > 14 * 60000L - 1000L && retry < 15 * 60000L + 5000L);

        // With notifBackup off the failing run adds no notification, so the count stays at the one
        // from before.
        AppTestSupport.putBoolean("notifBackup", false);
        new ReceiverBackup().onReceive(context, new Intent(context, ReceiverBackup.class));
        idle();
        assertEquals(1, notifications().size());
    }

    @Test
    public void aFailedExportKeepsTheLastBackupAndAFailedPhotoUploadIsReported() throws Exception {
        // An earlier backup already in the folder, to check it survives a failed run.
        write(new File(dropbox, "database.bak"), "copia anterior");
        File export = new File(context.getCacheDir(), "database.bak");
        // A directory sits where the export writes its file, so the export fails before anything
        // is uploaded.
        export.mkdirs(); // the export can't write its file
        new ReceiverBackup().onReceive(context, new Intent(context, ReceiverBackup.class));
        idle();
        assertEquals(context.getString(R.string.txtBackFinalErr), notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("copia anterior", new String(Files.readAllBytes(new File(dropbox, "database.bak").toPath()), StandardCharsets.UTF_8));

        export.delete();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        ContactosTest.insertContacto("k1", "Ana", "600");
        write(picture("con", "k1"), "foto");
        write(new File(dropbox, "con"), ""); // the account has a file where the contacts' photos go
        new ReceiverBackup().onReceive(context, new Intent(context, ReceiverBackup.class));
        idle();
        assertEquals(context.getString(R.string.txtDropboxErr), notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void twoInstallsSharingTheFolderEndWithTheSameData() throws Exception {
        // Registers the ringtone list under the media authority, for the run that rebuilds the
        // reminder channel from the synced row.
        Robolectric.setupContentProvider(Ringtones.class, "media");
        NotasTest.insertNota("n1", "Plano", 1, "", 0, "I");
        write(picture("not", "n1"), "imagen");
        TareasTest.insertTarea("t1", "Viaje", 1);
        TareasTest.insertLinea("t1", "l1", "false", "Billetes", 1);
        ContactosTest.insertContacto("k1", "Ana", "600");
        ClavesTest.insertClave("c1", "Banco", "banco.es");
        DiarioTest.insertEntrada("d1", "2024", "20240101");
        DiarioTest.insertLinea("d1", "dd1", "T", "Hoy", 1);
        exec("INSERT INTO tDibujos (codDib, titulo, fecha, hora, color, timeStamp, posicion, isDel, codGrp, nomGrp, posGrp) "
                + "VALUES ('b1', 'Casa', 'Lun 01 Ene 2024', '10:00', 1, 'b1', 1, 'false', '', '', 0)");
        exec("INSERT INTO tNotifCanal (idCanal, nombre, isVibrAvi, ledColor, melodia, uriMelodia, timeStamp, isDel) "
                + "VALUES ('miagenda.reminders.casa', 'Casa', 'true', 2, 'Bell', 'content://media/internal/audio/media/1', '1', 'false')");
        // Period, processing and notifi are all 0, so this reminder is synced as data without
        // being armed or posted.
        AlarmasTest.insertAviso("a1", "Dentista", "20/05/2031", 0, 0, 0);
        sync();
        assertEquals(context.getString(R.string.tituloSincroOk), pref("textoUltimo"));

        // Now an empty second install; the image file is removed too, so its presence after sync
        // proves it came from the folder.
        switchInstall("a", null);
        picture("not", "n1").delete();
        NotasTest.insertNota("n2", "Recetas", 1, "", 0, "T");
        // Over a second passes between the syncs, so the two do not fall within the same second.
        Thread.sleep(1100);
        sync();
        assertEquals("Plano", queryString("SELECT titulo FROM tNotas WHERE codNot = 'n1'"));
        assertTrue(picture("not", "n1").exists());
        assertEquals("Billetes", queryString("SELECT texto FROM tTareasDat WHERE codTar = 't1' AND codTda = 'l1'"));
        assertEquals("Ana", queryString("SELECT nombre FROM tContactos WHERE codCon = 'k1'"));
        assertEquals("Banco", queryString("SELECT titulo FROM tClaves WHERE codCla = 'c1'"));
        assertEquals("Hoy", queryString("SELECT texto FROM tDiarioDat WHERE codDia = 'd1'"));
        assertEquals("Casa", queryString("SELECT titulo FROM tDibujos WHERE codDib = 'b1'"));
        assertEquals("Dentista", queryString("SELECT titulo FROM tAvisos WHERE codAvi = 'a1' AND uriMelodia = 'miagenda.reminders.casa'"));
        assertEquals("Casa", queryString("SELECT nombre FROM tNotifCanal WHERE idCanal = 'miagenda.reminders.casa'"));
        // The synced channel row must also exist as a real notification channel.
        assertNotNull(((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("miagenda.reminders.casa"));

        // Back to the first install, which should pull the note the second one added.
        switchInstall("b", "a");
        sync();
        assertEquals("Recetas", queryString("SELECT titulo FROM tNotas WHERE codNot = 'n2'"));
    }

    @Test
    public void newerRecordsWinDeletionsAreCarriedAndNothingIsImportedTwice() throws Exception {
        NotasTest.insertNota("n1", "Antigua", 1, "", 0, "T");
        NotasTest.insertNota("n3", "Borrada", 2, "", 0, "I");
        // Second-resolution stamps, compared as text: the other install's n1 is newer and wins,
        // while this deleted n3 is newer than its copy there.
        exec("UPDATE tNotas SET timeStamp = '20260101100000' WHERE codNot = 'n1'");
        exec("UPDATE tNotas SET timeStamp = '20261101100000', isDel = 'true' WHERE codNot = 'n3'");
        ClavesTest.insertClave("c1", "Banco", "banco.es");
        sync();

        switchInstall("a", null);
        NotasTest.insertNota("n1", "Reciente", 1, "", 0, "T");
        exec("UPDATE tNotas SET timeStamp = '20261201100000' WHERE codNot = 'n1'");
        NotasTest.insertNota("n3", "Borrada", 2, "", 0, "I");
        exec("UPDATE tNotas SET timeStamp = '20260101100000' WHERE codNot = 'n3'");
        write(picture("not", "n3"), "imagen");
        // With isSincCla off, keys are not imported, so c1 never reaches this install.
        AppTestSupport.putBoolean("isSincCla", false);
        Thread.sleep(1100);
        sync();
        assertEquals("Reciente", queryString("SELECT titulo FROM tNotas WHERE codNot = 'n1'"));
        // The deletion is carried over and the note's image file is removed with it.
        assertEquals("true", queryString("SELECT isDel FROM tNotas WHERE codNot = 'n3'"));
        assertFalse(picture("not", "n3").exists());
        assertNull(queryString("SELECT titulo FROM tClaves WHERE codCla = 'c1'"));

        // Snapshot of the uploaded file, to show the next run changes nothing remote.
        byte[] uploaded = Files.readAllBytes(new File(dropbox, "syncro/database.syn").toPath());
        // Only the title changes, not timeStamp, so this edit counts as no change. The sync must
        // keep it, report tituloSincroNada and leave the remote file byte for byte the same.
        exec("UPDATE tNotas SET titulo = 'Local' WHERE codNot = 'n1'");
        sync();
        assertEquals("Local", queryString("SELECT titulo FROM tNotas WHERE codNot = 'n1'"));
        assertEquals(context.getString(R.string.tituloSincroNada), pref("textoUltimo"));
        assertArrayEquals(uploaded, Files.readAllBytes(new File(dropbox, "syncro/database.syn").toPath()));
    }

    @Test
    public void backupSettingsScheduleAndCancelTheBackup() {
        ActivityPrincipal host = AppTestSupport.startHost();
        AppTestSupport.openSection(host, 9);
        // The first tap on autoBackup opens its own screen, AutoBackupPreferences.
        tap((PreferenceFragmentCompat) shown(host), "autoBackup");
        idle();
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) shown(host);
        assertTrue(prefs instanceof AutoBackupPreferences);

        tap(prefs, "autoHora");
        TimePicker clock = latestDialog().findViewById(R.id.TimePick);
        clock.setCurrentHour(23);
        clock.setCurrentMinute(59);
        clickInDialog(R.id.FabOk);
        // The picked time is stored as HH:mm.
        assertEquals("23:59", pref("autoHora"));

        tap(prefs, "autoBackup");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autoBackup", false));
        // Switching on arms the backup for today at the chosen 23:59.
        Calendar today = inDays(0);
        AvisosTest.assertAt(AppTestSupport.scheduledAlarm(1514119, ReceiverBackup.class), today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 23, 59);

        tap(prefs, "autoFreq");
        // Rd1 stores autoFreq 2; the alarm stays armed.
        tap(latestDialog().findViewById(R.id.Rd1));
        clickInDialog(R.id.FabOk);
        assertEquals("2", pref("autoFreq"));
        assertTrue(AppTestSupport.scheduledAlarm(1514119, ReceiverBackup.class) > 0);

        // Switching off cancels the alarm under code 1514119.
        tap(prefs, "autoBackup");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autoBackup", true));
        assertEquals(-1, AppTestSupport.scheduledAlarm(1514119, ReceiverBackup.class));

        // Without a token, switching on from the parent screen leaves autoBackup off and arms
        // nothing.
        context.getSharedPreferences("dropbox-credentials", 0).edit().clear().commit();
        host.onBackPressed();
        idle();
        tap((PreferenceFragmentCompat) shown(host), "autoBackup");
        idle();
        tap((PreferenceFragmentCompat) shown(host), "autoBackup");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autoBackup", false));
        assertEquals(-1, AppTestSupport.scheduledAlarm(1514119, ReceiverBackup.class));
    }

    @Test
    public void syncSettingsScheduleCancelAndSyncOnLeavingTheApp() {
        ActivityPrincipal host = AppTestSupport.startHost();
        AppTestSupport.openSection(host, 9);
        tap((PreferenceFragmentCompat) shown(host), "sincroniza");
        idle();
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) shown(host);
        assertTrue(prefs instanceof SyncPreferencesFragment);

        long now = System.currentTimeMillis();
        // Switching sync on arms ReceiverSincroniza between 59 and 125 seconds ahead.
        tap(prefs, "autoSincro");
        long next = AppTestSupport.scheduledAlarm(3233214, ReceiverSincroniza.class) - now;
        assertTrue(next > 59000L && next < 125000L);

        tap(prefs, "sincroFreq");
        // Rd0 stores sincroFreq 1.
        tap(latestDialog().findViewById(R.id.Rd0));
        clickInDialog(R.id.FabOk);
        assertEquals("1", pref("sincroFreq"));
        assertTrue(AppTestSupport.scheduledAlarm(3233214, ReceiverSincroniza.class) > 0);

        tap(prefs, "autoSincro");
        assertEquals(-1, AppTestSupport.scheduledAlarm(3233214, ReceiverSincroniza.class));

        // With isSincroExit on, leaving the app after a change must write syncro/database.syn
        // before the activity finishes.
        tap(prefs, "isSincroExit");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isSincroExit", false));
        NotasTest.insertNota("n1", "Plano", 1, "", 0, "T");
        AppTestSupport.openSection(host, 1);
        host.onBackPressed();
        idle();
        assertTrue(host.isFinishing());
        assertTrue(new File(dropbox, "syncro/database.syn").exists());
    }
}
