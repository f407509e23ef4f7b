/*
 * Robolectric tests for the reminder alarms: a broadcast to ReceiverAvisos fires a reminder row,
 * and the tests check the notification it posts and the date it moves to. They also cover the
 * snooze dialog, the daily pass, alarm volume raise and restore, re-arming after boot, and the two
 * reminder widgets. Rows are written straight into tAvisos and tNotifCanal through AppTestSupport.
 * Results are read back from the shadow NotificationManager, AlarmManager and AppWidgetManager.
 * setUp resets the database before each test, so no rows or alarms carry over between tests.
 */
package com.lorridex.miagenda;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static com.lorridex.miagenda.AppTestSupport.tap;
import static com.lorridex.miagenda.AppTestSupport.exec;
import static com.lorridex.miagenda.AppTestSupport.idle;
import static com.lorridex.miagenda.AppTestSupport.queryString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reminders going off, the alarm dialog, reboot, volume and the reminder widgets, as Android drives them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmasTest {

    /**
     * Set in setUp; it supplies the system services whose shadows every helper below inspects.
     */
    private Application context;

    @Before
    public void setUp() throws Exception {
        // Must run before the insert below, so the channel row lands in a fresh database.
        AppTestSupport.resetDatabaseManager();
        context = RuntimeEnvironment.getApplication();
        // Channel row whose idCanal is the value insertAviso writes into uriMelodia; the posted
        // notifications are expected to use it as their channel id.
        exec("INSERT INTO tNotifCanal (idCanal, nombre, isVibrAvi, ledColor, melodia, uriMelodia, timeStamp, isDel) "
                + "VALUES ('miagenda.reminders.casa', 'Casa', 'true', 2, 'Bell', 'content://media/internal/audio/media/1', '1', 'false')");
    }

    /**
     * Formats today plus days as dd/MM/yyyy, the form the tAvisos date columns hold. The month
     * gets +1 because Calendar months count from 0, so month index 2 prints as 03. A negative days
     * gives a past date.
     */
    static String date(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return String.format(Locale.US, "%02d/%02d/%04d", c.get(Calendar.DATE), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
    }

    /**
     * Writes one reminder with event 10:00 and alarm 09:30 on the same fecha, in both the event
     * and alarm columns. fechaOrd is rebuilt from dd/MM/yyyy as yyyyMMdd followed by 10:00, so it
     * sorts by date. The diasAlarm mask, icon 7 and the remark are fixed; the tests below assert
     * those exact values.
     */
    static void insertAviso(String cod, String titulo, String fecha, int period, int procesa, int notifi) {
        exec("INSERT INTO tAvisos (codAvi, titulo, icono, color, fechaOrd, fechaEve, horaEve, fechaAvi, horaAvi, melodia, uriMelodia, diasAlarm, widget, period, notifi, procesaAvi, timeStamp, isDel, codGrp, nomGrp, remarks) "
                + "VALUES (?, ?, 7, 1, ?, ?, '10:00', ?, '09:30', 'Casa', 'miagenda.reminders.casa', '0100000', 1, ?, ?, ?, '1', 'false', '', '', 'Llevar la tarjeta')",
                cod, titulo, fecha.substring(6) + fecha.substring(3, 5) + fecha.substring(0, 2) + "10:00", fecha, fecha, period, notifi, procesa);
    }

    /**
     * Delivers the same explicit intent the scheduled alarm would carry, with the reminder code as
     * COD. idle then runs the work the receiver queued, so assertions see its effects.
     */
    private void fire(String cod) {
        context.sendBroadcast(new Intent(context, ReceiverAvisos.class).putExtra("COD", cod));
        idle();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Gathers scheduled alarms whose saved intent targets receiver. A null cod skips the COD check
     * and matches every alarm for that receiver; otherwise COD must equal cod exactly.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> alarmsFor(Class<?> receiver, String cod) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(a.operation).getSavedIntent();
            // Every intent here is read for its component, so this expects the alarms of these
            // tests to be explicit.
            if (intent.getComponent().getClassName().equals(receiver.getName())
                    && (cod == null || cod.equals(intent.getStringExtra("COD")))) {
                found.add(a);
            }
        }
        return found;
    }

    @Test
    public void aReminderGoingOffPostsItsNotificationAndMovesToItsNextDate() {
        // Period 2 is the yearly repeat, per the comment below.
        String today = date(0);
        insertAviso("20260101090000", "Cita médico", today, 2, 1, 1);
        fire("20260101090000");

        Notification n = notifications().get(0);
        assertEquals("miagenda.reminders.casa", n.getChannelId());
        assertEquals("Cita médico", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Cita médico:\nLlevar la tarjeta", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Tapping the notification must open the alarm dialog, carrying the title, remark, channel
        // and icon as extras.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActivityAlarmaDialog.class.getName(), tap.getComponent().getClassName());
        assertEquals("Cita médico", tap.getStringExtra("TXT"));
        assertEquals("Llevar la tarjeta", tap.getStringExtra("REM"));
        assertEquals("miagenda.reminders.casa", tap.getStringExtra("CAN"));
        assertEquals(7, tap.getIntExtra("ICO", -1));

        // yearly: the event and the alarm move one year on, and the alarm is armed again
        String nextYear = today.substring(0, 6) + (Integer.parseInt(today.substring(6)) + 1);
        // The query binds nextYear to fechaAvi and returns fechaEve, so one assertion checks that
        // both columns moved. For dd/MM/yyyy only the year after the sixth character is bumped by
        // one.
        assertEquals(nextYear, queryString("SELECT fechaEve FROM tAvisos WHERE codAvi = '20260101090000' AND fechaAvi = ?", nextYear));
        // Exactly one alarm must be armed again for the code, not a duplicate.
        assertEquals(1, alarmsFor(ReceiverAvisos.class, "20260101090000").size());
    }

    @Test
    public void aMonthlyReminderOnThe31stMovesToTheLastDayOfAShorterMonth() {
        // Period 6 repeats monthly; a day 31 with no match next month is clamped to that month's
        // last day (28 in a non-leap February).
        insertAviso("20260101090000", "Alquiler", "31/01/2027", 6, 1, 1);
        fire("20260101090000");
        // fechaAvi = fechaEve in the query checks that both dates moved together.
        assertEquals("28/02/2027", queryString("SELECT fechaEve FROM tAvisos WHERE codAvi = '20260101090000' AND fechaAvi = fechaEve"));
    }

    @Test
    public void aOnceOnlyReminderIsSwitchedOffOrDeletedAsIsDelAviSays() {
        // Period 1 fires once; with IsDelAvi unset the row stays, with notifi set to 0, widget set
        // to 0 and isDel still false.
        insertAviso("20260101090000", "Una vez", date(0), 1, 1, 1);
        fire("20260101090000");
        assertEquals("0", queryString("SELECT notifi FROM tAvisos WHERE codAvi = '20260101090000' AND widget = 0 AND isDel = 'false'"));

        // With IsDelAvi on, the next once-only reminder is marked isDel = 'true' instead.
        AppTestSupport.putBoolean("IsDelAvi", true);
        insertAviso("20260101090001", "Otra vez", date(0), 1, 1, 1);
        fire("20260101090001");
        assertEquals("true", queryString("SELECT isDel FROM tAvisos WHERE codAvi = '20260101090001'"));
    }

    @Test
    public void aReminderOnDaysOfTheWeekMovesToTheNextChosenDay() {
        // diasAlarm '0100000': Mondays only (index 0 is Sunday)
        insertAviso("20260101090000", "Gimnasio", date(0), 9, 1, 1);
        // Period 9 uses the diasAlarm mask.
        fire("20260101090000");
        String next = queryString("SELECT fechaEve FROM tAvisos WHERE codAvi = '20260101090000'");
        Calendar c = Calendar.getInstance();
        c.clear();
        // Rebuilds the stored dd/MM/yyyy date as a Calendar at midnight; clear() drops today's
        // time fields first.
        c.set(Integer.parseInt(next.substring(6)), Integer.parseInt(next.substring(3, 5)) - 1, Integer.parseInt(next.substring(0, 2)));
        assertEquals(Calendar.MONDAY, c.get(Calendar.DAY_OF_WEEK));
        Calendar now = Calendar.getInstance();
        // Whole days ahead, by integer division of the millisecond gap. The next Monday must be
        // strictly after now and less than seven days away.
        long days = (c.getTimeInMillis() - now.getTimeInMillis()) / 86400000L;
        assertTrue(c.after(now) && days < 7);
    }

    @Test
    public void theAlarmDialogShowsTheReminderAndItsSnoozeFiresAgain() {
        // Spanish strings, so the dialog's subtitle can be compared as text.
        AppTestSupport.putPref("lengua", "es");
        insertAviso("20260101090000", "Cita médico", date(0), 1, 5, 1);
        fire("20260101090000");
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();

        ActivityAlarmaDialog dialog = Robolectric.buildActivity(ActivityAlarmaDialog.class, tap).setup().get();
        assertEquals("Cita médico", ((TextView) dialog.findViewById(R.id.TitDialog)).getText().toString());
        assertEquals("Volver a avisar en", ((TextView) dialog.findViewById(R.id.TitRepetir)).getText().toString());
        // typed on the phone's keyboard: the minutes take digits only, and its Done key snoozes
        EditText minutes = dialog.findViewById(R.id.TxtMinutos);
        // The virtual keyboard map turns the characters into key events. The field should keep 10
        // and drop the letter d.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("d10".toCharArray())) {
            minutes.dispatchKeyEvent(key);
        }
        assertEquals("10", minutes.getText().toString());
        long before = System.currentTimeMillis();
        // Done snoozes and closes the dialog; before is taken first so the expected trigger time
        // is bounded from below.
        minutes.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(dialog.isFinishing());

        // The snooze is a ReceiverAvisos alarm with COD repeticion. It is due 10 minutes on,
        // 600000 ms, within 5 s of slack for the time the test takes.
        List<ShadowAlarmManager.ScheduledAlarm> snooze = alarmsFor(ReceiverAvisos.class, "repeticion");
        assertEquals(1, snooze.size());
        assertTrue(Math.abs(snooze.get(0).triggerAtTime - before - 600000) < 5000);
        Intent repeat = shadowOf(snooze.get(0).operation).getSavedIntent();
        assertEquals("Cita médico", repeat.getStringExtra("TXT"));

        // Sending the snooze intent itself posts a second notification on the same channel.
        context.sendBroadcast(repeat);
        idle();
        assertEquals(2, notifications().size());
        assertEquals("miagenda.reminders.casa", notifications().get(1).getChannelId());
    }

    @Test
    public void theDailyPassMovesPastRemindersOnAndArmsItselfAgain() {
        // Period 8 starting two days back is expected at date(5). That is seven days after the
        // start, which lands the first step ahead of today.
        insertAviso("20260101090000", "Riego", date(-2), 8, 1, 1);
        // The COD autoAviso runs the daily pass over all reminders rather than firing one
        // reminder.
        fire("autoAviso");
        assertEquals(date(5), queryString("SELECT fechaEve FROM tAvisos WHERE codAvi = '20260101090000'"));

        // The pass re-arms itself once, for tomorrow at hour 0.
        List<ShadowAlarmManager.ScheduledAlarm> pass = alarmsFor(ReceiverAvisos.class, "autoAviso");
        assertEquals(1, pass.size());
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(pass.get(0).triggerAtTime);
        assertEquals(date(1), String.format(Locale.US, "%02d/%02d/%04d", when.get(Calendar.DATE), when.get(Calendar.MONTH) + 1, when.get(Calendar.YEAR)));
        assertEquals(0, when.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void theAlarmVolumeIsRaisedForTheReminderAndPutBackAfterwards() {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Start low at 3 so both the raise and the restore are visible.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        // volNotif 100 is expected to take STREAM_ALARM to its maximum.
        AppTestSupport.putInt("volNotif", 100);
        insertAviso("20260101090000", "Cita médico", date(0), 1, 5, 1);
        fire("20260101090000");
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // A ReceiverResVolumen alarm is armed to put the volume back; sending it directly restores
        // the earlier 3.
        assertEquals(1, alarmsFor(ReceiverResVolumen.class, null).size());

        context.sendBroadcast(new Intent(context, ReceiverResVolumen.class));
        idle();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void afterBootTheRemindersAndTheSwitchedOnTasksAreArmedAgain() {
        insertAviso("20260101090000", "Cita médico", date(3), 1, 1, 1);
        // notifi 0: this reminder must not be armed after boot.
        insertAviso("20260101090001", "Sin alarma", date(3), 1, 1, 0);
        // Backup and sync are switched on, so boot must arm their receivers; the next test leaves
        // them unset and expects none.
        AppTestSupport.putBoolean("autoBackup", true);
        AppTestSupport.putBoolean("autoSincro", true);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        assertEquals(1, alarmsFor(ReceiverAvisos.class, "20260101090000").size());
        assertEquals(0, alarmsFor(ReceiverAvisos.class, "20260101090001").size());
        // Boot also arms the daily pass and ReceiverMeteo, besides each reminder with notifi set.
        assertEquals(1, alarmsFor(ReceiverAvisos.class, "autoAviso").size());
        assertEquals(1, alarmsFor(ReceiverMeteo.class, null).size());
        assertEquals(1, alarmsFor(ReceiverBackup.class, null).size());
        assertEquals(1, alarmsFor(ReceiverSincroniza.class, null).size());
    }

    @Test
    public void backupAndSyncSwitchedOffAreNotArmedAfterBoot() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(0, alarmsFor(ReceiverBackup.class, null).size());
        assertEquals(0, alarmsFor(ReceiverSincroniza.class, null).size());
    }

    @Test
    public void theReminderWidgetsShowTheComingRemindersAndOpenTheApp() {
        insertAviso("20260101090000", "Cita médico", date(3), 1, 1, 1);
        insertAviso("20260101090001", "Revisión coche", date(8), 1, 1, 1);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

        // Creating the widget alone is not enough; the configure activity for its id must return
        // RESULT_OK and fill the views.
        int one = widgets.createWidget(WidgetAvi_1.class, R.layout.widget_avi_1);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, one);
        WidconfAvi_1Activity conf = Robolectric.buildActivity(WidconfAvi_1Activity.class, configure).setup().get();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(conf).getResultCode());
        View view = widgets.getViewFor(one);
        // The single-reminder widget shows the nearest reminder, the one 3 days ahead.
        assertEquals("Cita médico", ((TextView) view.findViewById(R.id.TxtTitulo)).getText().toString());

        int three = widgets.createWidget(WidgetAvi_3.class, R.layout.widget_avi_3);
        // The three-slot widget's configure intent has no action; the id extra alone is enough
        // here.
        WidconfAvi_3Activity conf3 = Robolectric.buildActivity(WidconfAvi_3Activity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, three)).setup().get();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(conf3).getResultCode());
        View view3 = widgets.getViewFor(three);
        // Slots are filled in date order: 3 days, then 8 days ahead.
        assertEquals("Cita médico", ((TextView) view3.findViewById(R.id.TxtTitulo1)).getText().toString());
        assertEquals("Revisión coche", ((TextView) view3.findViewById(R.id.TxtTitulo2)).getText().toString());

        // Tapping the widget body opens ActivityLogin.
        view.findViewById(R.id.ColorBody).performClick();
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(ActivityLogin.class.getName(), opened.getComponent().getClassName());

        // a nearer reminder shows once updateAviWidgets refreshes them
        insertAviso("20260101090002", "Farmacia", date(1), 1, 1, 1);
        AppUtils.updateAviWidgets(context);
        idle();
        // The update broadcasts recorded by the shadow context are replayed to their providers, so
        // the views below are refreshed.
        deliverToTheirProviders(shadowOf(context).getBroadcastIntents());
        assertEquals("Farmacia", ((TextView) widgets.getViewFor(one).findViewById(R.id.TxtTitulo)).getText().toString());
        assertEquals("Farmacia", ((TextView) widgets.getViewFor(three).findViewById(R.id.TxtTitulo1)).getText().toString());
    }

    /**
     * Robolectric hands an explicit APPWIDGET_UPDATE to every provider of the app; Android gives it only to the
     * named one, so the named provider gets it again here, last, as it would have alone.
     */
    private void deliverToTheirProviders(List<Intent> broadcasts) {
        for (Intent intent : broadcasts) {
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
                // Any update intent not naming WidgetAvi_1 is handed to WidgetAvi_3.
                if (intent.getComponent().getClassName().equals(WidgetAvi_1.class.getName())) {
                    new WidgetAvi_1().onReceive(context, intent);
                } else {
                    new WidgetAvi_3().onReceive(context, intent);
                }
            }
        }
    }

    @Test
    public void theWidgetConfigurationIsRefusedWhenRemindersAreNotShownInWidgets() {
        // With IsAviWidget off the configure activity cancels, even for an id with no widget
        // behind it.
        AppTestSupport.putBoolean("IsAviWidget", false);
        Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        WidconfAvi_1Activity conf = Robolectric.buildActivity(WidconfAvi_1Activity.class, configure).setup().get();
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(conf).getResultCode());
    }
}
