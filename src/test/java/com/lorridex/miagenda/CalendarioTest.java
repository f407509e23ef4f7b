/*
 * Tests the calendar section in a Robolectric host: the month grid, the day view, creating and
 * editing reminders, and the calendar settings. The month grid and the day view are read through
 * their adapters, whose items are ReminderEntry cells keyed by a dd/MM/yyyy title and ScheduleItem
 * rows named by the reminder code. Dialogs are driven through their view ids. Results are checked
 * as tAvisos rows and as alarms found in the shadow AlarmManager. Section 4 opens the calendar and
 * section 9 opens the settings.
 */
package com.lorridex.miagenda;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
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
import java.util.Locale;

import static com.lorridex.miagenda.AppTestSupport.clickInDialog;
import static com.lorridex.miagenda.AppTestSupport.clickRow;
import static com.lorridex.miagenda.AppTestSupport.idle;
import static com.lorridex.miagenda.AppTestSupport.latestDialog;
import static com.lorridex.miagenda.AppTestSupport.queryString;
import static com.lorridex.miagenda.AppTestSupport.shown;
import static com.lorridex.miagenda.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CalendarioTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetDatabaseManager();
    }

    /**
     * Builds the dd/MM/yyyy text the tests use for reminder dates and grid cell titles; Calendar
     * months start at 0, hence the +1, so 10 March 2031 becomes "10/03/2031".
     */
    private static String fecha(Calendar c) {
        return String.format(Locale.US, "%02d/%02d/%04d", c.get(Calendar.DATE), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR));
    }

    private ActivityPrincipal openCalendar() {
        ActivityPrincipal host = AppTestSupport.startHost();
        AppTestSupport.openSection(host, 4);
        return host;
    }

    private GridView grid(ActivityPrincipal host) {
        return shown(host).getView().findViewById(R.id.GrdCalendario);
    }

    /**
     * Finds a grid cell by its date title with a linear scan, returning null when the shown month
     * does not contain that date.
     */
    private ReminderEntry cellFor(GridView grid, String date) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            ReminderEntry e = (ReminderEntry) grid.getAdapter().getItem(i);
            if (e.getTitle().equals(date)) return e;
        }
        return null;
    }

    /**
     * Same scan as cellFor, but returns the adapter position, or -1 when the date is not in the
     * grid.
     */
    private int positionOf(GridView grid, String date) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((ReminderEntry) grid.getAdapter().getItem(i)).getTitle().equals(date)) return i;
        }
        return -1;
    }

    @Test
    public void monthViewStartsOnMondayMarksTodayAndReminderDaysAndChangesMonth() {
        Calendar today = Calendar.getInstance();
        Calendar fifteenth = (Calendar) today.clone();
        fifteenth.set(Calendar.DATE, 15);
        // The reminder sits on the 15th of the current month, so the first grid shown is expected
        // to mark it.
        AlarmasTest.insertAviso("20260101090000", "Cena", fecha(fifteenth), 1, 1, 1);
        ActivityPrincipal host = openCalendar();
        GridView grid = grid(host);

        // a header row of weekdays, then the month starting under its weekday (weeks start on Monday)
        Calendar first = (Calendar) today.clone();
        first.set(Calendar.DATE, 1);
        // Counts the blank cells before day 1 in a Monday-first week; if the 1st is a Wednesday,
        // (4 - 2 + 7) % 7 = 2, so day 1 sits at position 7 + 2 = 9, after the seven header cells.
        int blanks = (first.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7;
        // The header's first cell describes the weekday of the Monday of that week, formatted like
        // the app's short weekday names.
        assertEquals(new java.text.SimpleDateFormat("EEE", Locale.getDefault()).format(mondayOf(first).getTime()),
                ((ReminderEntry) grid.getAdapter().getItem(0)).getDescription());
        assertEquals(7 + blanks, positionOf(grid, fecha(first)));
        // The grid is padded to whole weeks, so its cell count is always a multiple of 7.
        assertEquals(0, grid.getAdapter().getCount() % 7);
        assertTrue(cellFor(grid, fecha(today)).isActive());
        assertTrue(cellFor(grid, fecha(fifteenth)).isAlarm());
        // A reminder day's cell shows the day number and, on a second line, "1".
        assertEquals("15\n1", cellFor(grid, fecha(fifteenth)).getDescription());

        tap(shown(host).getView().findViewById(R.id.FabSiguiente));
        Calendar next = (Calendar) first.clone();
        next.add(Calendar.MONTH, 1);
        // After one step forward, the grid must contain day 1 of the next month after the header.
        assertTrue(positionOf(grid(host), fecha(next)) > 0);
        tap(shown(host).getView().findViewById(R.id.FabAnterior));
        // Two steps back from the next month lead to the previous month.
        tap(shown(host).getView().findViewById(R.id.FabAnterior));
        Calendar previous = (Calendar) first.clone();
        previous.add(Calendar.MONTH, -1);
        assertTrue(positionOf(grid(host), fecha(previous)) > 0);

        // weekdays and weekends are told apart; a day opens its day view
        tap(shown(host).getView().findViewById(R.id.FabSiguiente));
        grid = grid(host);
        int pos = positionOf(grid, fecha(fifteenth));
        int weekDay = fifteenth.get(Calendar.DAY_OF_WEEK);
        // getCount here tells the kind of day: 0 for a weekday, 1 for Saturday, 2 for Sunday.
        assertEquals(weekDay == Calendar.SATURDAY ? 1 : weekDay == Calendar.SUNDAY ? 2 : 0, cellFor(grid, fecha(fifteenth)).getCount());
        // Clicking a cell opens the day view, which lists only that day's single reminder.
        grid.performItemClick(null, pos, pos);
        idle();
        assertTrue(shown(host) instanceof CalendarDayFragment);
        ListView events = shown(host).getView().findViewById(R.id.LstAvisos);
        assertEquals(1, events.getAdapter().getCount());
    }

    /**
     * Moves to the Monday of the given day's week, as Calendar counts weeks, without changing the
     * caller's instance.
     */
    private static Calendar mondayOf(Calendar day) {
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        return c;
    }

    @Test
    public void dayViewListsThatDaysRemindersAndSwipesToTheNextAndPreviousDay() {
        Calendar day = Calendar.getInstance();
        day.set(2031, Calendar.MARCH, 10);
        AlarmasTest.insertAviso("20260101090000", "Cena", "10/03/2031", 1, 1, 1);
        AlarmasTest.insertAviso("20260101090001", "Otra", "11/03/2031", 1, 1, 1);
        ActivityPrincipal host = openCalendar();
        // Opens the day view straight away for a date that has a reminder and has a neighbour on
        // the next day.
        host.onMonthDaySelected("10/03/2031");
        idle();
        ListView events = shown(host).getView().findViewById(R.id.LstAvisos);
        assertEquals(1, events.getAdapter().getCount());
        assertEquals("20260101090000", ((ScheduleItem) events.getAdapter().getItem(0)).getName());

        // A swipe with true goes forward one day, to 11 March, which holds the other reminder.
        AppTestSupport.swipe(events, true);
        events = shown(host).getView().findViewById(R.id.LstAvisos);
        assertEquals("20260101090001", ((ScheduleItem) events.getAdapter().getItem(0)).getName());
        AppTestSupport.swipe(events, false);
        // Two swipes back, through 10 March, land on 9 March, which has no reminders; the date
        // label shows that day.
        AppTestSupport.swipe(shown(host).getView().findViewById(R.id.LstAvisos), false);
        assertEquals(0, ((ListView) shown(host).getView().findViewById(R.id.LstAvisos)).getAdapter().getCount());
        assertEquals(AppUtils.formatDateLabel("09/03/2031"), ((TextView) shown(host).getView().findViewById(R.id.TxtFecha)).getText().toString());
        // a day without reminders swipes too
        AppTestSupport.swipe(shown(host).getView().findViewById(R.id.LstAvisos), false);
        assertEquals(AppUtils.formatDateLabel("08/03/2031"), ((TextView) shown(host).getView().findViewById(R.id.TxtFecha)).getText().toString());
    }

    @Test
    public void newReminderForTheDayIsSavedScheduledAndListed() {
        ActivityPrincipal host = openCalendar();
        host.onMonthDaySelected("12/04/2031");
        idle();
        // The add button in the day view opens NewReminderFragment with that day's date filled in.
        tap(shown(host).getView().findViewById(R.id.FabAdd));
        idle();
        Fragment nueva = shown(host);
        assertTrue(nueva instanceof NewReminderFragment);
        assertEquals(AppUtils.formatDateLabel("12/04/2031"), ((TextView) nueva.getView().findViewById(R.id.TxtFechaEve)).getText().toString());
        ((EditText) nueva.getView().findViewById(R.id.TxtTitulo)).setText("Concierto");
        tap(nueva.getView().findViewById(R.id.TxtHoraEve));
        TimePicker time = latestDialog().findViewById(R.id.TimePick);
        time.setHour(20);
        time.setMinute(0);
        clickInDialog(R.id.FabOk);
        // Tapping the alarm field turns on the notification, which later must show as notifi = 1.
        tap(nueva.getView().findViewById(R.id.TxtAlarma));
        tap(nueva.getView().findViewById(R.id.FabOk));
        idle();

        String cod = queryString("SELECT codAvi FROM tAvisos WHERE titulo = 'Concierto' AND fechaEve = '12/04/2031' AND horaEve = '20:00' AND notifi = 1");
        assertNotNull(cod);
        boolean scheduled = false;
        // The alarm is found by the COD extra in its saved intent, and it must fire on the event's
        // own date and time.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (cod.equals(shadowOf(a.operation).getSavedIntent().getStringExtra("COD"))) {
                AvisosTest.assertAt(a.triggerAtTime, 2031, Calendar.APRIL, 12, 20, 0);
                scheduled = true;
            }
        }
        assertTrue(scheduled);
        // After saving, the screen returns to the day view and lists the new reminder first.
        assertTrue(shown(host) instanceof CalendarDayFragment);
        ListView events = shown(host).getView().findViewById(R.id.LstAvisos);
        assertEquals(cod, ((ScheduleItem) events.getAdapter().getItem(0)).getName());
    }

    /**
     * Opens the day view for the date and clicks its first row, which must open the edit screen.
     */
    private Fragment editFromDayView(ActivityPrincipal host, String date) {
        host.onMonthDaySelected(date);
        idle();
        clickRow(shown(host).getView().findViewById(R.id.LstAvisos), 0);
        Fragment edit = shown(host);
        assertTrue(edit instanceof AlarmEditFragment);
        return edit;
    }

    @Test
    public void editingFromTheDayViewSavesWhatEachDialogShows() {
        AlarmasTest.insertAviso("20260101090000", "Cena", "10/03/2031", 1, 5, 0);
        ActivityPrincipal host = openCalendar();
        Fragment edit = editFromDayView(host, "10/03/2031");
        View v = edit.getView();
        assertEquals("Cena", ((EditText) v.findViewById(R.id.TxtTitulo)).getText().toString());

        tap(v.findViewById(R.id.ImgIcono));
        clickInDialog(R.id.Icono_21);
        // The icon choice is written to the row at once, before the edit is saved with FabOk.
        assertEquals("21", queryString("SELECT icono FROM tAvisos WHERE codAvi = '20260101090000'"));

        shadowOf(host).clickMenuItem(R.id.SelectColor);
        clickInDialog(R.id.Color_09);
        // The menu's color choice is also saved straight away.
        assertEquals("9", queryString("SELECT color FROM tAvisos WHERE codAvi = '20260101090000'"));

        tap(v.findViewById(R.id.TxtFechaEve));
        ((DatePicker) latestDialog().findViewById(R.id.DatePick)).updateDate(2031, Calendar.MARCH, 17);
        clickInDialog(R.id.FabOk);
        tap(v.findViewById(R.id.TxtHoraEve));
        ((TimePicker) latestDialog().findViewById(R.id.TimePick)).setHour(21);
        ((TimePicker) latestDialog().findViewById(R.id.TimePick)).setMinute(15);
        clickInDialog(R.id.FabOk);
        tap(v.findViewById(R.id.TxtWidget));
        tap(v.findViewById(R.id.TxtPeriodicidad));
        clickInDialog(R.id.OpRdb9);
        tap(v.findViewById(R.id.TxtDiaSemana));
        AlertDialog days = latestDialog();
        for (int id : new int[]{R.id.Dia1, R.id.Dia3}) {
            ((android.widget.CheckBox) days.findViewById(id)).setChecked(true);
        }
        clickInDialog(R.id.FabOk);
        tap(v.findViewById(R.id.TxtAlarma));
        tap(v.findViewById(R.id.TxtFechaAlarma));
        ((DatePicker) latestDialog().findViewById(R.id.DatePick)).updateDate(2031, Calendar.MARCH, 16);
        clickInDialog(R.id.FabOk);
        tap(v.findViewById(R.id.TxtHoraAlarma));
        ((TimePicker) latestDialog().findViewById(R.id.TimePick)).setHour(9);
        ((TimePicker) latestDialog().findViewById(R.id.TimePick)).setMinute(5);
        clickInDialog(R.id.FabOk);
        tap(v.findViewById(R.id.TxtMelodia));
        clickRow(latestDialog().findViewById(R.id.LstDialog), 0);
        tap(v.findViewById(R.id.FabOk));
        idle();

        // fechaOrd joins the date as yyyyMMdd with the HH:mm time, so 17/03/2031 at 21:15 gives
        // "2031031721:15".
        assertEquals("17/03/2031", queryString("SELECT fechaEve FROM tAvisos WHERE codAvi = '20260101090000' AND horaEve = '21:15' AND fechaOrd = '2031031721:15'"));
        // Each dialog's choice must be saved: period 9 from OpRdb9, widget 0 after its toggle,
        // notification on, the alarm for 16/03 at 09:05, and the first melody row, the default
        // reminders channel.
        assertEquals("9", queryString("SELECT period FROM tAvisos WHERE codAvi = '20260101090000' AND widget = 0 AND notifi = 1 "
                + "AND fechaAvi = '16/03/2031' AND horaAvi = '09:05' AND uriMelodia = 'miagenda.reminders.default' AND melodia = 'Reminders Default'"));
        String mask = queryString("SELECT diasAlarm FROM tAvisos WHERE codAvi = '20260101090000'");
        // The two days checked in the weekday dialog, Dia1 and Dia3, appear as "1" at indexes 1
        // and 3 of the diasAlarm mask.
        assertEquals("1", mask.substring(1, 2));
        assertEquals("1", mask.substring(3, 4));
        assertTrue(shown(host) instanceof CalendarDayFragment);
    }

    @Test
    public void theUpdateActionAndTheDeleteOfTheEditScreen() {
        AlarmasTest.insertAviso("20260101090000", "Cena", "10/03/2031", 2, 5, 1);
        ActivityPrincipal host = openCalendar();
        Fragment edit = editFromDayView(host, "10/03/2031");
        tap(edit.getView().findViewById(R.id.TxtActualiza));
        // The third update option is labelled "Two days after the event" and is saved as
        // procesaAvi 3.
        clickInDialog(R.id.OpAct3);
        assertEquals("Two days after the event", ((TextView) edit.getView().findViewById(R.id.TxtActualiza)).getText().toString());
        tap(edit.getView().findViewById(R.id.FabOk));
        idle();
        assertEquals("3", queryString("SELECT procesaAvi FROM tAvisos WHERE codAvi = '20260101090000'"));

        // "update" moves a yearly reminder to its next date
        edit = editFromDayView(host, "10/03/2031");
        // The update action shows the reminder title for confirmation, then moves the event and
        // the alarm date a year forward, to 10/03/2032, and schedules the alarm for 09:30 on that
        // day.
        shadowOf(host).clickMenuItem(R.id.ActualizarAviso);
        assertEquals("Cena", ((TextView) latestDialog().findViewById(R.id.TxtMensaje)).getText().toString());
        clickInDialog(R.id.FabOk);
        assertEquals("10/03/2032", queryString("SELECT fechaEve FROM tAvisos WHERE codAvi = '20260101090000' AND fechaAvi = '10/03/2032'"));
        AvisosTest.assertAt(AppTestSupport.scheduledAlarm(101090000, ReceiverAvisos.class), 2032, Calendar.MARCH, 10, 9, 30);

        edit = editFromDayView(host, "10/03/2032");
        // Deleting marks the row with isDel = true rather than removing it, and no scheduled alarm
        // may still carry its code.
        shadowOf(host).clickMenuItem(R.id.EliminarAviso);
        clickInDialog(R.id.FabOk);
        assertEquals("true", queryString("SELECT isDel FROM tAvisos WHERE codAvi = '20260101090000'"));
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            assertFalse("20260101090000".equals(shadowOf(a.operation).getSavedIntent().getStringExtra("COD")));
        }
        assertTrue(shown(host) instanceof CalendarDayFragment);
    }

    @Test
    public void calendarSettingsAreSavedAndTheMonthStartsItsWeeksOnTheChosenDay() {
        ActivityPrincipal host = AppTestSupport.startHost();
        AppTestSupport.openSection(host, 9);
        tap((PreferenceFragmentCompat) shown(host), "prefCalendario");
        idle();
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) shown(host);
        tap(prefs, "primDiaSem");
        tap(latestDialog().findViewById(R.id.Rd0));
        clickInDialog(R.id.FabOk);
        tap(prefs, "formatoCal");
        tap(latestDialog().findViewById(R.id.Rd0));
        clickInDialog(R.id.FabOk);
        android.content.SharedPreferences sp = android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The first radio option of each setting is stored as DOM for the first weekday and SIM
        // for the calendar format.
        assertEquals("DOM", sp.getString("primDiaSem", ""));
        assertEquals("SIM", sp.getString("formatoCal", ""));

        Calendar first = Calendar.getInstance();
        first.set(Calendar.DATE, 1);
        AlarmasTest.insertAviso("20260101090000", "Cena", fecha(first), 1, 1, 1);
        AppTestSupport.openSection(host, 4);
        GridView grid = grid(host);
        // With weeks now starting on Sunday, the blanks before day 1 are counted from SUNDAY; if
        // the 1st is a Wednesday, (4 - 1 + 7) % 7 = 3, so it sits at position 10.
        int blanks = (first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + 7) % 7;
        assertEquals(7 + blanks, positionOf(grid, fecha(first)));
        // In the SIM format the cell shows only the day number, without the second line that the
        // default format adds on a reminder day.
        assertEquals("1", cellFor(grid, fecha(first)).getDescription());
    }
}
