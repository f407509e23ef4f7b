/*
 * Robolectric tests for the reminders section as a user drives it: the list with its groups and
 * search, the new and edit screens, notification channels and the reminder settings. Each test
 * opens the host through ActivityLogin, reaches the section through the drawer and acts with
 * finger taps from AppTestSupport. It then checks tAvisos, tAvisosGrp and tNotifCanal rows,
 * scheduled alarms and the system notification channels. insertAviso writes rows directly. Such
 * rows show in a list only after the section is opened again, so tests that insert after opening
 * reopen it before reading the list.
 */
package com.lorridex.miagenda;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;

import static com.lorridex.miagenda.AppTestSupport.clickInDialog;
import static com.lorridex.miagenda.AppTestSupport.clickRow;
import static com.lorridex.miagenda.AppTestSupport.exec;
import static com.lorridex.miagenda.AppTestSupport.idle;
import static com.lorridex.miagenda.AppTestSupport.latestDialog;
import static com.lorridex.miagenda.AppTestSupport.queryString;
import static com.lorridex.miagenda.AppTestSupport.shown;
import static com.lorridex.miagenda.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AvisosTest {

    /**
     * The application context, used for the alarm and notification services and the default
     * preferences.
     */
    private Context context;

    /**
     * A fresh DatabaseManager for every test, so tables and counts start from the app's own empty
     * database.
     */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetDatabaseManager();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Row 3 of the drawer is the reminders section; rows 0-8 are sections and 9 is Settings.
     */
    private ActivityPrincipal openAvisos() {
        ActivityPrincipal host = AppTestSupport.startHost();
        AppTestSupport.openSection(host, 3);
        return host;
    }

    /**
     * Writes a reminder with alarm and event on the same date and stores the given group code. The
     * timeStamp column reuses the code so every row gets a distinct value.
     */
    private void insertAviso(String cod, String titulo, String fecha, String grupo) {
        exec("INSERT INTO tAvisos (codAvi, titulo, icono, color, fechaOrd, fechaEve, horaEve, fechaAvi, horaAvi, melodia, uriMelodia, diasAlarm, widget, period, notifi, procesaAvi, timeStamp, isDel, codGrp, nomGrp, remarks) "
                + "VALUES (?, ?, 3, 1, ?, ?, '10:00', ?, '09:00', 'Reminders Default', 'miagenda.reminders.default', '1111111', 1, 1, 1, 1, ?, 'false', ?, '', 'notas')",
                cod, titulo, fecha.substring(6) + fecha.substring(3, 5) + fecha.substring(0, 2) + "10:00", fecha, fecha, cod, grupo);
    }

    /**
     * Today plus the given number of days as dd/MM/yyyy; Calendar's zero-based month needs the +1.
     */
    private static String inDays(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return String.format(java.util.Locale.US, "%02d/%02d/%04d", c.get(Calendar.DATE), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
    }

    /** The alarm goes off at that minute (scheduleAvisoAlarm counts whole seconds from now). */
    static void assertAt(long trigger, int year, int month, int day, int hour, int minute) {
        // The month argument is zero-based, as Calendar's is, so a reminder dated in the sixth
        // month is checked with 5. clear() drops the seconds and milliseconds so the expected time
        // is the exact minute.
        Calendar expected = Calendar.getInstance();
        expected.clear();
        expected.set(year, month, day, hour, minute);
        assertTrue(Math.abs(trigger - expected.getTimeInMillis()) < 2000);
    }

    private ListView avisosList(ActivityPrincipal host) {
        return shown(host).getView().findViewById(R.id.LstAvisos);
    }

    /**
     * The list adapter's items are AgendaItem objects, and the row title checked here is what
     * getNotes returns.
     */
    private String rowTitle(ListView list, int position) {
        return ((AgendaItem) list.getAdapter().getItem(position)).getNotes();
    }

    @Test
    public void listShowsTheChosenGroupWithSearchAndGroupsAreManaged() {
        ActivityPrincipal host = openAvisos();
        insertAviso("20260101100000", "Dentista", inDays(3), "");
        insertAviso("20260101100001", "Reunión", inDays(1), "");

        // new group, coloured 5
        tap(shown(host).getView().findViewById(R.id.FabAddCarpeta));
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.TxtTitulo)).setText("Trabajo");
        tap(dialog.findViewById(R.id.Color_05));
        clickInDialog(R.id.FabOk);
        String grupo = queryString("SELECT codGrp FROM tAvisosGrp WHERE nombre = 'Trabajo' AND color = 5");
        assertNotNull(grupo);
        // Moves the reminder into the new group directly in the table; the reopening below reloads
        // the list from it.
        exec("UPDATE tAvisos SET codGrp = ? WHERE titulo = 'Reunión'", grupo);

        // all the reminders, by date
        AppTestSupport.openSection(host, 3);
        assertEquals(2, avisosList(host).getAdapter().getCount());
        // Reunión is one day away and Dentista three, so the date order puts Reunión in row 0.
        assertEquals("Reunión", rowTitle(avisosList(host), 0));

        // the group chosen in the selector filters the list
        tap(shown(host).getView().findViewById(R.id.FabCarpeta));
        ListView groups = latestDialog().findViewById(R.id.LstDialog);
        // Two rows: the new group and one other entry, with row 1 being Trabajo.
        assertEquals(2, groups.getAdapter().getCount());
        // Choosing row 1 filters the list to its single reminder and writes the group's name into
        // TxtGrupo.
        clickRow(groups, 1);
        assertEquals(1, avisosList(host).getAdapter().getCount());
        assertEquals("Trabajo", ((TextView) shown(host).getView().findViewById(R.id.TxtGrupo)).getText().toString());

        // rename and colour it from its context menu
        tap(shown(host).getView().findViewById(R.id.FabCarpeta));
        groups = latestDialog().findViewById(R.id.LstDialog);
        AppTestSupport.longPressRow(groups, 1);
        clickInDialog(R.id.OpEditarGrupo);
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.TxtTitulo)).setText("Oficina");
        tap(dialog.findViewById(R.id.Color_07));
        clickInDialog(R.id.FabOk);
        assertEquals("Oficina", queryString("SELECT nombre FROM tAvisosGrp WHERE codGrp = ? AND color = 7", grupo));
        // Recolouring the group also rewrites the color of the reminders in it, so Reunión now has
        // 7.
        assertEquals("7", queryString("SELECT color FROM tAvisos WHERE titulo = 'Reunión'"));

        // delete it: its reminders stay, ungrouped, and the list shows all again
        tap(shown(host).getView().findViewById(R.id.FabCarpeta));
        groups = latestDialog().findViewById(R.id.LstDialog);
        AppTestSupport.longPressRow(groups, 1);
        clickInDialog(R.id.OpEliminarGrupo);
        clickInDialog(R.id.FabOk);
        // Deleting a group only marks it isDel 'true'. Its reminders get an empty codGrp, and the
        // list falls back to showing both reminders.
        assertEquals("true", queryString("SELECT isDel FROM tAvisosGrp WHERE codGrp = ?", grupo));
        assertEquals("", queryString("SELECT codGrp FROM tAvisos WHERE titulo = 'Reunión'"));
        assertEquals(2, avisosList(host).getAdapter().getCount());

        // search by text opens the reminder found
        shadowOf(host).clickMenuItem(R.id.BuscarAviso);
        dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.TxtTitulo)).setText("Dent");
        clickInDialog(R.id.FabOk);
        ListView results = dialog.findViewById(R.id.LstDialog);
        assertEquals(1, results.getAdapter().getCount());
        clickRow(results, 0);
        // Tapping a search result opens AvisoEditFragment filled with that reminder.
        assertTrue(shown(host) instanceof AvisoEditFragment);
        assertEquals("Dentista", ((EditText) shown(host).getView().findViewById(R.id.TxtTitulo)).getText().toString());
    }

    @Test
    public void newReminderIsSavedWithItsAlarmScheduled() {
        ActivityPrincipal host = openAvisos();
        tap(shown(host).getView().findViewById(R.id.FabAdd));
        idle();
        Fragment nueva = shown(host);
        assertTrue(nueva instanceof AvisosNuevaFragment);

        ((EditText) nueva.getView().findViewById(R.id.TxtTitulo)).setText("Vacuna");
        ((EditText) nueva.getView().findViewById(R.id.TxtRemarks)).setText("Centro de salud");
        tap(nueva.getView().findViewById(R.id.ImgIcono));
        clickInDialog(R.id.Icono_12);
        tap(nueva.getView().findViewById(R.id.TxtFechaEve));
        ((DatePicker) latestDialog().findViewById(R.id.DatePick)).updateDate(2031, 4, 20);
        clickInDialog(R.id.FabOk);
        tap(nueva.getView().findViewById(R.id.TxtHoraEve));
        TimePicker time = latestDialog().findViewById(R.id.TimePick);
        time.setHour(17);
        time.setMinute(45);
        clickInDialog(R.id.FabOk);
        tap(nueva.getView().findViewById(R.id.TxtPeriodicidad));
        // Option OpRdb6 of the period dialog is expected to be saved as period = 6.
        clickInDialog(R.id.OpRdb6);
        // TxtAlarma is tapped before saving; the saved row must then have notifi = 1 and alarm
        // date and time equal to the event's.
        tap(nueva.getView().findViewById(R.id.TxtAlarma));
        tap(nueva.getView().findViewById(R.id.FabOk));
        idle();

        assertTrue(shown(host) instanceof AvisosFragment);
        // The row is matched on every field set through the screen. The code it returns is the COD
        // that the scheduled alarm must carry.
        String cod = queryString("SELECT codAvi FROM tAvisos WHERE titulo = 'Vacuna' AND remarks = 'Centro de salud' AND icono = 12 "
                + "AND fechaEve = '20/05/2031' AND horaEve = '17:45' AND fechaAvi = '20/05/2031' AND horaAvi = '17:45' AND period = 6 AND notifi = 1 "
                + "AND uriMelodia = 'miagenda.reminders.default' AND fechaOrd = '2031052017:45'");
        assertNotNull(cod);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // Scans all alarms because the alarm service may hold others; only the ReceiverAvisos
        // alarm whose COD is the new code counts.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(ReceiverAvisos.class.getName())
                    && cod.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("COD"))) {
                alarm = a;
            }
        }
        assertNotNull(alarm);
        // The alarm must go off at the date and time picked above, within the two seconds assertAt
        // allows.
        assertAt(alarm.triggerAtTime, 2031, 4, 20, 17, 45);
    }

    @Test
    public void editedReminderIsSavedAndItsAlarmRescheduled() {
        ActivityPrincipal host = openAvisos();
        insertAviso("20260101100000", "Dentista", "10/06/2031", "");
        // The row was inserted after the section opened, so the section is opened again to list
        // it.
        AppTestSupport.openSection(host, 3);
        clickRow(avisosList(host), 0);
        Fragment edita = shown(host);
        assertTrue(edita instanceof AvisoEditFragment);

        ((EditText) edita.getView().findViewById(R.id.TxtTitulo)).setText("Dentista (revisión)");
        // Only the alarm time changes; the alarm date stays the inserted one.
        tap(edita.getView().findViewById(R.id.TxtHoraAlarma));
        TimePicker time = latestDialog().findViewById(R.id.TimePick);
        time.setHour(8);
        time.setMinute(30);
        clickInDialog(R.id.FabOk);
        tap(edita.getView().findViewById(R.id.FabOk));
        idle();

        assertTrue(shown(host) instanceof AvisosFragment);
        assertEquals("08:30", queryString("SELECT horaAvi FROM tAvisos WHERE codAvi = '20260101100000' AND titulo = 'Dentista (revisión)'"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        boolean found = false;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if ("20260101100000".equals(shadowOf(a.operation).getSavedIntent().getStringExtra("COD"))) {
                // Zero-based month 5 with day 10 matches the inserted alarm date, now at 08:30.
                assertAt(a.triggerAtTime, 2031, 5, 10, 8, 30);
                found = true;
            }
        }
        // found proves at least one alarm with this COD exists; every such alarm must be at the
        // new time.
        assertTrue(found);
    }

    @Test
    public void newNotificationChannelIsSavedCreatedAndChosen() {
        ActivityPrincipal host = openAvisos();
        tap(shown(host).getView().findViewById(R.id.FabAdd));
        idle();
        Fragment nueva = shown(host);
        tap(nueva.getView().findViewById(R.id.TxtAlarma));
        tap(nueva.getView().findViewById(R.id.TxtMelodia));
        // FabMas in the channel picker opens the dialog that creates a channel.
        clickInDialog(R.id.FabMas);
        AlertDialog canal = latestDialog();
        ((EditText) canal.findViewById(R.id.TxtTitulo)).setText("Medicinas");
        // Vibration starts as "No"; one tap turns it on, which is stored as isVibrAvi 'true'.
        assertEquals("No", ((TextView) canal.findViewById(R.id.TxtVibrar)).getText().toString());
        tap(canal.findViewById(R.id.TxtVibrar));
        tap(canal.findViewById(R.id.TxtLeds));
        AlertDialog led = latestDialog();
        // Rd03 in the LED dialog is stored as ledColor 3 and becomes the channel's light colour
        // R.color.ColLedNotif03.
        tap(led.findViewById(R.id.Rd03));
        clickInDialog(R.id.FabOk);
        tap(canal.findViewById(R.id.FabOk));
        idle();

        // The channel id is built from the name: 'Medicinas' gives 'miagenda.reminders.medicinas'.
        // The row must also exist as a real NotificationChannel with vibration and that light
        // colour.
        assertEquals("Medicinas", queryString("SELECT nombre FROM tNotifCanal WHERE idCanal = 'miagenda.reminders.medicinas' AND isVibrAvi = 'true' AND ledColor = 3"));
        NotificationChannel channel = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("miagenda.reminders.medicinas");
        assertNotNull(channel);
        assertTrue(channel.shouldVibrate());
        assertEquals(context.getColor(R.color.ColLedNotif03), channel.getLightColor());
        // After saving, the new channel is already chosen on the open screen.
        assertEquals("Medicinas", ((TextView) nueva.getView().findViewById(R.id.TxtMelodia)).getText().toString());

        ((EditText) nueva.getView().findViewById(R.id.TxtTitulo)).setText("Pastilla");
        tap(nueva.getView().findViewById(R.id.FabOk));
        idle();
        // The chosen channel's id is what the reminder stores in uriMelodia.
        assertEquals("miagenda.reminders.medicinas", queryString("SELECT uriMelodia FROM tAvisos WHERE titulo = 'Pastilla'"));

        // the saved channel is offered the next time
        AppTestSupport.openSection(host, 3);
        clickRow(avisosList(host), 0);
        tap(shown(host).getView().findViewById(R.id.TxtMelodia));
        ListView channels = latestDialog().findViewById(R.id.LstDialog);
        // The picker now lists two channels: the one present before and the new one.
        assertEquals(2, channels.getAdapter().getCount());
    }

    @Test
    public void aChannelWithoutANameIsNotCreated() {
        ActivityPrincipal host = openAvisos();
        tap(shown(host).getView().findViewById(R.id.FabAdd));
        idle();
        tap(shown(host).getView().findViewById(R.id.TxtAlarma));
        tap(shown(host).getView().findViewById(R.id.TxtMelodia));
        clickInDialog(R.id.FabMas);
        // FabOk with an empty name creates nothing, so the table keeps the one row that existed
        // before the dialog.
        clickInDialog(R.id.FabOk);
        assertEquals("1", queryString("SELECT COUNT(*) FROM tNotifCanal"));
    }

    @Test
    public void reminderSettingsSetTheVolumeOpenTheNotificationsAndDeleteAll() {
        ActivityPrincipal host = AppTestSupport.startHost();
        insertAviso("20260101100000", "Dentista", "10/06/2031", "");
        exec("INSERT INTO tAvisosGrp (codGrp, nombre, color, timeStamp, isDel) VALUES ('1', 'Casa', 1, '1', 'false')");
        // Row 9 of the drawer opens Settings, from which the prefAvisos row leads to
        // ReminderSettingsFragment.
        AppTestSupport.openSection(host, 9);
        tap((PreferenceFragmentCompat) shown(host), "prefAvisos");
        idle();
        PreferenceFragmentCompat avisos = (PreferenceFragmentCompat) shown(host);
        assertTrue(avisos instanceof ReminderSettingsFragment);

        tap(avisos, "volAlarma");
        ((SeekBar) latestDialog().findViewById(R.id.VolBar)).setProgress(40);
        assertEquals("40%", ((TextView) latestDialog().findViewById(R.id.Porcentaje)).getText().toString());
        clickInDialog(R.id.FabOk);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default of 100 here can only be beaten by a saved 40.
        assertEquals(40, prefs.getInt("volNotif", 100));

        tap(avisos, "notif");
        Intent settings = shadowOf(host).getNextStartedActivity();
        // The notif row opens the system notification settings for this app's package.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(context.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        tap(avisos, "delAvi");
        clickInDialog(R.id.FabOk);
        // Deleting all empties both tables, including the group inserted above, rather than
        // marking rows isDel.
        assertEquals("0", queryString("SELECT COUNT(*) FROM tAvisos"));
        assertEquals("0", queryString("SELECT COUNT(*) FROM tAvisosGrp"));
    }
}
