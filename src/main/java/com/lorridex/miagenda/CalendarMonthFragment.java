/*
 * Shows one month in a grid of seven columns. loadDays counts the month's live reminders in
 * tAvisos per date and builds the header, blank and day cells that CalendarDayAdapter draws. The
 * previous and next buttons shift the month field and rebuild the grid. Tapping a day cell hands
 * its dd/MM/yyyy text to the host activity, which onCreate requires to implement
 * MonthActionListener. Preferences are reread on every rebuild, so a changed first weekday or
 * calendar format shows on the next month change.
 */
package com.lorridex.miagenda;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Vista del mes: los días en una rejilla que empieza la semana en primDiaSem,
 * con hoy, los fines de semana y los días con avisos marcados como los pinta CalendarDayAdapter.
 */
public class CalendarMonthFragment extends Fragment {

    // Callback hacia la actividad
    interface MonthActionListener {
        void onMonthDaySelected(String fecha);
    }

    /**
     * Lets listener hold a do-nothing callback before onCreate and after onDetach, so it is never
     * null.
     */
    private static MonthActionListener NO_OP_LISTENER = fecha -> {};
    private MonthActionListener listener = NO_OP_LISTENER;

    /**
     * Month on display; only its month and year are used, since loadDays works from a clone set to
     * day 1.
     */
    private final Calendar month = Calendar.getInstance();
    private GridView daysGrid;
    private TextView monthTitle;

    // Una celda por día del mes, precedida de la cabecera de la semana y de los huecos del mes anterior
    private ArrayList<ReminderEntry> loadDays() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int firstDay = prefs.getString("primDiaSem", "LUN").equals("DOM") ? Calendar.SUNDAY : Calendar.MONDAY;
        boolean doble = prefs.getString("formatoCal", "DOB").equals("DOB");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        String today = dateFormat.format(Calendar.getInstance().getTime());

        HashMap<String, Integer> reminders = new HashMap<>();
        // Matches fechaEve as text ending in the month's /MM/yyyy, so only dates stored as
        // zero-padded dd/MM/yyyy are counted.
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(
                "SELECT fechaEve FROM tAvisos WHERE fechaEve LIKE ? AND isDel='false'",
                new String[]{"%" + new SimpleDateFormat("/MM/yyyy", Locale.US).format(month.getTime())});
        while (c.moveToNext()) {
            Integer count = reminders.get(c.getString(0));
            reminders.put(c.getString(0), count == null ? 1 : count + 1);
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        ArrayList<ReminderEntry> days = new ArrayList<>();
        Calendar day = (Calendar) month.clone();
        day.set(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat weekDay = new SimpleDateFormat("EEE", Locale.getDefault());
        // Header row: a clone of day 1 is moved to the firstDay weekday and stepped seven times,
        // which gives the weekday names in display order and in the device language.
        Calendar header = (Calendar) day.clone();
        header.set(Calendar.DAY_OF_WEEK, firstDay);
        for (int i = 0; i < 7; i++) {
            days.add(emptyCell(weekDay.format(header.getTime())));
            header.add(Calendar.DATE, 1);
        }
        // Blank cells before day 1: with Monday first (2) and day 1 on a Thursday (5), (5 - 2 + 7)
        // % 7 = 3. The +7 keeps the value non-negative, so a Sunday (1) day 1 gives 6.
        for (int i = (day.get(Calendar.DAY_OF_WEEK) - firstDay + 7) % 7; i > 0; i--) {
            days.add(emptyCell(""));
        }
        int last = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int i = 1; i <= last; i++) {
            day.set(Calendar.DAY_OF_MONTH, i);
            String fecha = dateFormat.format(day.getTime());
            Integer count = reminders.get(fecha);
            ReminderEntry entry = new ReminderEntry();
            entry.setTitle(fecha);
            // With the DOB format a day with reminders shows its number and its count on two
            // lines, such as 12 over 3.
            entry.setDescription(doble && count != null ? i + "\n" + count : String.valueOf(i));
            int weekDayNumber = day.get(Calendar.DAY_OF_WEEK);
            // Weekend marker for the adapter: 1 for Saturday, 2 for Sunday, 0 for other days.
            entry.setCount(weekDayNumber == Calendar.SATURDAY ? 1 : weekDayNumber == Calendar.SUNDAY ? 2 : 0);
            entry.setAlarm(count != null);
            // today is formatted the same way, so a cell is marked active only in the current
            // month.
            entry.setActive(fecha.equals(today));
            days.add(entry);
        }
        // Trailing blanks complete the last week so the grid holds whole rows of seven.
        while (days.size() % 7 != 0) {
            days.add(emptyCell(""));
        }
        return days;
    }

    private ReminderEntry emptyCell(String text) {
        ReminderEntry entry = new ReminderEntry();
        // Title "0" marks header and blank cells; the item click listener skips them.
        entry.setTitle("0");
        entry.setDescription(text);
        return entry;
    }

    private void showMonth() {
        String title = new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime());
        // Upper-cases the first letter because some locales give month names in lower case.
        monthTitle.setText(title.substring(0, 1).toUpperCase() + title.substring(1));
        daysGrid.setAdapter(new CalendarDayAdapter(getActivity(), loadDays()));
    }

    private void changeMonth(int step) {
        // Calendar.add carries into the year, so one step back from January shows December of the
        // previous year.
        month.add(Calendar.MONTH, step);
        showMonth();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before showMonth, which reads through DatabaseManager.getInstance().
        DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        int tema = Integer.parseInt(prefs.getString("temaApp", "1"));
        monthTitle = getView().findViewById(R.id.TxtMes);
        // The title is two sp larger than tamanoTexto; the default of 16 gives 18.
        monthTitle.setTextSize(Integer.parseInt(prefs.getString("tamanoTexto", "16")) + 2);
        daysGrid = getView().findViewById(R.id.GrdCalendario);
        FloatingActionButton previous = getView().findViewById(R.id.FabAnterior);
        FloatingActionButton next = getView().findViewById(R.id.FabSiguiente);
        AppUtils.setFabBackgroundTint(getActivity(), tema, previous);
        AppUtils.setFabBackgroundTint(getActivity(), tema, next);
        previous.setOnClickListener(v -> changeMonth(-1));
        next.setOnClickListener(v -> changeMonth(1));
        daysGrid.setOnItemClickListener((parent, view, position, id) -> {
            ReminderEntry entry = (ReminderEntry) daysGrid.getItemAtPosition(position);
            if (!entry.getTitle().equals("0")) {
                listener.onMonthDaySelected(entry.getTitle());
            }
        });
        showMonth();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        // Fails at creation with IllegalStateException when the host does not implement
        // MonthActionListener.
        if (activity instanceof MonthActionListener) {
            listener = (MonthActionListener) activity;
        } else {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calendar, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = NO_OP_LISTENER;
    }
}
