/*
 * Shows the diary as a filtered list and lets the user add, open, filter and search entries. Each
 * list row is read from the tDiarioCab table, and its first text block comes from tDiarioDat,
 * decrypted when the preference asks for it. Filter choice and year, theme, text size and
 * encryption settings live in default SharedPreferences and are cached in fields by
 * loadPreferences. Every user action reaches the host activity through DiarioCallback as an entry
 * code or search key, an action word and the saved ListView scroll state. onActivityCreated fixes
 * the setup order: database, arguments, views, preferences, label, list, listeners.
 */
package com.lorridex.miagenda;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps its filter, theme and list scroll state in fields, so the dialogs and refreshList all work
 * on the same values until the fragment is rebuilt.
 */
public class DiarioFragment extends Fragment {
    /**
     * Shared empty callback; the callback field holds it before onCreate and again after onDetach,
     * so clicks that arrive then do nothing instead of reaching a detached activity.
     */
    private static DiarioCallback NO_OP_CALLBACK = (searchKey, typeAction, state) -> {};
    private DiarioCallback callback = NO_OP_CALLBACK;

    private boolean encrypted;
    private int textSize;
    private int theme;
    /**
     * Key given to CryptoUtil.decryptHex when encrypted is true; it holds the preference value
     * after AppUtils.decodeText.
     */
    private String encryptionKey;
    /**
     * Filter mode kept as the string "0" to "4", as stored under "filtro"; each reader parses it
     * with Integer.parseInt, so a non-numeric value throws.
     */
    private String filterType;
    /**
     * Year text used only by filter mode 4; the other modes set it to an empty string.
     */
    private String filterYear;
    /**
     * Scroll state of the diary list, saved before each refresh or callback and restored by
     * refreshList so the list does not jump back to the top.
     */
    private Parcelable listState;
    private LinearLayout groupBox;
    private ListView diaryList;
    private TextView groupLabel;
    private FloatingActionButton addButton;
    private FloatingActionButton filterButton;
    /**
     * Needs bindViews to have run first, or the buttons are null.
     */
    private void setupListeners() {
        addButton.setOnClickListener(view -> addEntry());
        filterButton.setOnClickListener(view -> showFilterDialog());
    }

    /**
     * Builds a themed dialog where the user types a phrase; pressing OK lists every diary entry
     * whose text contains it, and tapping a result closes the dialog and reports that entry's code
     * to the host with "select".
     */
    private void showSearchDialog() {
        AlertDialog.Builder dialogBuilder;
        AlertDialog searchDialog;
        EditText searchInput;
        FloatingActionButton okButton;
        LinearLayout dialogLayout;
        LinearLayout headerLayout;
        ListView resultsList;
        TextView titleText;
        dialogBuilder = new AlertDialog.Builder(this.getActivity());
        View dialogView = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_buscar, null);
        dialogLayout = (LinearLayout) dialogView.findViewById(R.id.BuscarDialog);
        headerLayout = (LinearLayout) dialogView.findViewById(R.id.LayoutCabe);
        // Theme numbers 1 to 7 each pick a header and body colour; any other value leaves the
        // layout's own colours.
        switch (this.theme) {
            case 1:
                headerLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.blaBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.blaApp));
                break;
            case 2:
                headerLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.oliBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.oliApp));
                break;
            case 3:
                headerLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.verBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.verApp));
                break;
            case 4:
                headerLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.azuBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.azuApp));
                break;
            case 5:
                headerLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.narBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.narApp));
                break;
            case 6:
                headerLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.rojBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.rojApp));
                break;
            case 7:
                headerLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.negBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.negApp));
                break;
        }
        titleText = (TextView) dialogView.findViewById(R.id.TitDialog);
        // Title is drawn one step larger than the body text size, as in the other dialogs and the
        // group label.
        titleText.setTextSize((float)(this.textSize + 1));
        searchInput = (EditText) dialogView.findViewById(R.id.TxtTitulo);
        searchInput.setTextSize(this.textSize);
        resultsList = (ListView) dialogView.findViewById(R.id.LstDialog);
        okButton = (FloatingActionButton) dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), this.theme, okButton);
        // The keyboard's Done action triggers the OK button; returning false leaves the IME's
        // default handling in place.
        searchInput.setOnEditorActionListener((TextView view, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                okButton.performClick();
            }
            return false;
        });
        dialogBuilder.setView(dialogView);
        searchDialog = dialogBuilder.create();
        searchDialog.show();
        // The listener is attached after show(), so a search runs only on an explicit OK or Done,
        // and each press replaces the results adapter.
        okButton.setOnClickListener((View view) -> {
            DiarySearchAdapter adapter;
            InputMethodManager inputMethodManager;
            ArrayList<SearchItem> searchResults;
            // Toggles the soft keyboard before the results are filled in; a null service skips
            // this step.
            inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null)
                inputMethodManager.toggleSoftInput(1, 0);
            // Apostrophes are stored as acute accents
            searchResults = searchEntries(searchInput.getText().toString().replace("'", "´"));
            adapter = new DiarySearchAdapter(getActivity(), searchResults);
            resultsList.setAdapter(adapter);
            // Results are SearchItem objects whose detail holds the entry code set in
            // searchEntries.
            resultsList.setOnItemClickListener((AdapterView<?> adapterView, View clickedView, int position, long id) -> {
                searchDialog.cancel();
                SearchItem selectedItem = (SearchItem) resultsList.getItemAtPosition(position);
                // This saves the search results list's state, not the diary list's, and that is
                // what the host receives with "select".
                listState = resultsList.onSaveInstanceState();
                callback.onAction(selectedItem.getDetail(), "select", listState);
            });
        });
    }

    /**
     * Writes the text for the current filter mode into the group label; a mode outside 0 to 4
     * leaves filterLabel null and sets that on the label.
     */
    private void updateFilterLabel() {
        String filterLabel;
        int filterValue;
        filterLabel = null;
        filterValue = Integer.parseInt(this.filterType);
        switch (filterValue) {
            case 0:
                filterLabel = getString(R.string.opFiltro0);
                break;
            case 1:
                filterLabel = getString(R.string.opFiltro1);
                break;
            case 2:
                filterLabel = getString(R.string.opFiltro2);
                break;
            case 3:
                filterLabel = getString(R.string.opFiltro3);
                break;
            case 4:
                // Mode 4 adds the chosen year, for example a year of 2019 produces the opFiltro4
                // text followed by " 2019".
                filterLabel = getString(R.string.opFiltro4) + " " + this.filterYear;
                break;
        }
        this.groupLabel.setText(filterLabel);
    }

    /**
     * Reads display, encryption and filter settings and styles the header and buttons; it must
     * follow bindViews, because it touches groupLabel, groupBox and both buttons.
     */
    private void loadPreferences() {
        SharedPreferences prefs;
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        // Theme and text size are stored as strings, so a value that is not a number throws
        // NumberFormatException here.
        this.theme = Integer.parseInt(prefs.getString("temaApp", "1"));
        this.textSize = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
        this.encrypted = prefs.getBoolean("IsEncript", false);
        this.encryptionKey = prefs.getString("KeyEncript", "");
        // The stored key goes through AppUtils.decodeText before it is kept for decryption.
        this.encryptionKey = AppUtils.decodeText(this.encryptionKey);
        this.filterType = prefs.getString("filtro", "0");
        this.filterYear = prefs.getString("anoFiltro", "");
        this.groupLabel.setTextSize((float)(this.textSize + 1));
        // Selecting the label lets a long filter text scroll if the layout marks it as marquee.
        this.groupLabel.setSelected(true);
        AppUtils.setCarpetItemBackground(this.theme, this.groupBox);
        AppUtils.setFabBackgroundTint(getActivity(), this.theme, this.addButton);
        AppUtils.setFabBackgroundTint(getActivity(), this.theme, this.filterButton);
        // Without this call the fragment's menu, and with it the search item, would not appear.
        this.setHasOptionsMenu(true);
    }

    /**
     * Shows the five filter choices with the current one checked and the year box prefilled; OK
     * saves the choice to preferences, reloads the list and notifies the host with "filtrado".
     */
    private void showFilterDialog() {
        AlertDialog.Builder dialogBuilder;
        AlertDialog filterDialog;
        EditText yearInput;
        FloatingActionButton okButton;
        LinearLayout dialogLayout;
        LinearLayout headerLayout;
        RadioGroup radioGroup;
        TextView titleText;
        RadioButton radioButton0;
        RadioButton radioButton1;
        RadioButton radioButton2;
        RadioButton radioButton3;
        RadioButton radioButton4;
        int filterValue;
        dialogBuilder = new AlertDialog.Builder(this.getActivity());
        View dialogView = this.getActivity().getLayoutInflater().inflate(R.layout.dialog_diario_filtro, null);
        dialogLayout = (LinearLayout) dialogView.findViewById(R.id.filtroDiarioDialog);
        headerLayout = (LinearLayout) dialogView.findViewById(R.id.LayoutCabe);
        switch (this.theme) {
            case 1:
                headerLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.blaBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.blaApp));
                break;
            case 2:
                headerLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.oliBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.oliApp));
                break;
            case 3:
                headerLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.verBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.verApp));
                break;
            case 4:
                headerLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.azuBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.azuApp));
                break;
            case 5:
                headerLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.narBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.narApp));
                break;
            case 6:
                headerLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.rojBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.rojApp));
                break;
            case 7:
                headerLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.negBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.negApp));
                break;
        }
        titleText = (TextView) dialogView.findViewById(R.id.TitDialog);
        titleText.setTextSize((float)(this.textSize + 1));
        radioButton0 = (RadioButton) dialogView.findViewById(R.id.Rd0);
        radioButton0.setTextSize(this.textSize);
        radioButton1 = (RadioButton) dialogView.findViewById(R.id.Rd1);
        radioButton1.setTextSize(this.textSize);
        radioButton2 = (RadioButton) dialogView.findViewById(R.id.Rd2);
        radioButton2.setTextSize(this.textSize);
        radioButton3 = (RadioButton) dialogView.findViewById(R.id.Rd3);
        radioButton3.setTextSize(this.textSize);
        radioButton4 = (RadioButton) dialogView.findViewById(R.id.Rd4);
        radioButton4.setTextSize(this.textSize);
        yearInput = (EditText) dialogView.findViewById(R.id.TxtAno);
        yearInput.setText(this.filterYear);
        radioGroup = (RadioGroup) dialogView.findViewById(R.id.Gruporb);
        // Clears any default check so only the radio matching filterType ends up checked.
        radioGroup.clearCheck();
        filterValue = Integer.parseInt(this.filterType);
        switch (filterValue) {
            case 0:
                radioGroup.check(R.id.Rd0);
                break;
            case 1:
                radioGroup.check(R.id.Rd1);
                break;
            case 2:
                radioGroup.check(R.id.Rd2);
                break;
            case 3:
                radioGroup.check(R.id.Rd3);
                break;
            case 4:
                radioGroup.check(R.id.Rd4);
                break;
        }
        okButton = (FloatingActionButton) dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), this.theme, okButton);
        yearInput.setOnEditorActionListener((TextView view, int actionId, KeyEvent event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                okButton.performClick();
            }
            return false;
        });
        dialogBuilder.setView(dialogView);
        filterDialog = dialogBuilder.create();
        // Leaves the keyboard in whatever state it was in when the dialog opens.
        filterDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        filterDialog.show();
        // The dialog is cancelled first, but the radio group and year field stay readable because
        // the lambda holds their references.
        okButton.setOnClickListener((View view) -> {
            filterDialog.cancel();
            SharedPreferences.Editor prefsEditor;
            prefsEditor = PreferenceManager.getDefaultSharedPreferences(this.getActivity()).edit();
            // If no radio is checked the id is -1, no case matches, and the old filter values are
            // saved again unchanged.
            switch (radioGroup.getCheckedRadioButtonId()) {
                case R.id.Rd0:
                    this.filterType = "0";
                    this.filterYear = "";
                    break;
                case R.id.Rd1:
                    this.filterType = "1";
                    this.filterYear = "";
                    break;
                case R.id.Rd2:
                    this.filterType = "2";
                    this.filterYear = "";
                    break;
                case R.id.Rd3:
                    this.filterType = "3";
                    this.filterYear = "";
                    break;
                case R.id.Rd4:
                    this.filterType = "4";
                    // The year is taken as typed, with no check, so an empty box makes mode 4
                    // match no entries and the label shows no year.
                    this.filterYear = yearInput.getText().toString();
                    break;
            }
            prefsEditor.putString("filtro",this.filterType);
            prefsEditor.putString("anoFiltro", this.filterYear);
            // apply() writes in the background; the fields already hold the new values, so the
            // refresh below does not wait for it.
            prefsEditor.apply();
            // Saved before refreshList so the new adapter is restored to the same scroll position.
            this.listState = this.diaryList.onSaveInstanceState();
            this.refreshList();
            this.updateFilterLabel();
            this.callback.onAction("", "filtrado" , this.listState);
        });
    }

    /**
     * Runs one query on tDiarioCab chosen by filterType, then for each row fetches its first text
     * block from tDiarioDat and packs both into a Contact for DiaryListAdapter.
     */
    private ArrayList<Contact> loadDiaryEntries() {
        ArrayList<Contact> entries;
        SQLiteDatabase db;
        Cursor diaryCursor;
        Cursor contentCursor;
        Date currentDate;
        Locale deviceLocale;
        int filterValue;
        String formattedDate;
        String[] queryArgs;
        String monthNumber;
        String yearString;
        int year;
        String monthStart;
        String startDate;
        String endDate;
        String monthShort;
        String timestampThreshold;
        String diaryCode;
        String diaryContent;
        String filteredContent;
        int month;
        SimpleDateFormat monthShortFormat;
        SimpleDateFormat monthFormat;

        entries = new ArrayList<>();
        formattedDate = null;
        queryArgs = null;
        // Opened here and closed at the end through DatabaseManager; both cursors are closed
        // before that close call.
        db = DatabaseManager.getInstance().openDatabase();
        currentDate = new Date();
        deviceLocale = Locale.getDefault();
        monthFormat = new SimpleDateFormat("MM", deviceLocale);
        monthShortFormat = new SimpleDateFormat("MMM", deviceLocale);
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", deviceLocale);
        // Modes 0 to 3 build the SQL with values already inside it and pass null arguments; mode 4
        // binds the year through a placeholder.
        filterValue = Integer.parseInt(this.filterType);
        switch (filterValue) {
            case 0:
                formattedDate = "SELECT * FROM tDiarioCab WHERE isDel='false' ORDER BY fecha DESC";
                break;
            case 1:
                // Mode 1 matches the mes and ano columns as addEntry writes them, so the month
                // abbreviation must be capitalised the same way to compare equal.
                diaryContent = monthShortFormat.format(currentDate);
                monthShort = diaryContent.substring(0, 1).toUpperCase(deviceLocale) + monthShortFormat.format(currentDate).substring(1);
                yearString = yearFormat.format(currentDate);
                formattedDate = "SELECT * FROM tDiarioCab WHERE mes ='" + monthShort + "' AND ano ='" + yearString + "' AND isDel='false' ORDER BY fecha DESC";
                break;
            case 2:
                yearString = yearFormat.format(currentDate);
                year = Integer.parseInt(yearString);
                monthStart = monthFormat.format(currentDate);
                month = Integer.parseInt(monthStart);
                // Mode 2 starts at the first day of the month two months back, giving three months
                // with the current one; for month 01 the value becomes -1, wraps to 11, and the
                // year drops by one.
                month -= 2;
                if (month < 1) {
                    month += 12;
                    year -= 1;
                }
                startDate = Integer.toString(year);
                monthNumber = Integer.toString(month);
                // One-digit months get a leading zero so the bound has the same yyyyMM layout as
                // fecha; for example month 8 becomes "08".
                if (monthNumber.length() == 1) {
                    monthNumber = "0" + monthNumber;
                }
                startDate += monthNumber + "010000";
                // The end bound is day 31 at 23:59 of the current month; the strings are compared
                // as text, which matches date order only because every part has a fixed width.
                endDate = yearString + monthStart + "312359";
                formattedDate = "SELECT * FROM tDiarioCab WHERE fecha >'" + startDate + "' AND fecha <'" + endDate + "' AND isDel='false' ORDER BY fecha DESC";
                break;
            case 3:
                yearString = yearFormat.format(currentDate);
                year = Integer.parseInt(yearString);
                monthStart = monthFormat.format(currentDate);
                month = Integer.parseInt(monthStart);
                // Mode 3 goes back five months, six in all; for month 03 the value is -2, wraps to
                // 10, and the year drops by one.
                month -= 5;
                if (month < 1) {
                    month += 12;
                    year -= 1;
                }
                startDate = Integer.toString(year);
                monthNumber = Integer.toString(month);
                if (monthNumber.length() == 1) {
                    monthNumber = "0" + monthNumber;
                }
                startDate += monthNumber + "010000";
                endDate = yearString + monthStart + "312359";
                formattedDate = "SELECT * FROM tDiarioCab WHERE fecha >'" + startDate + "' AND fecha <'" + endDate + "' AND isDel='false' ORDER BY fecha DESC";
                break;
            case 4:
                formattedDate = "SELECT * FROM tDiarioCab WHERE ano =? AND isDel='false' ORDER BY fecha DESC";
                queryArgs = new String[]{this.filterYear};
                break;
        }
        // formattedDate stays null if filterType is outside 0 to 4, and rawQuery is then called
        // with no SQL.
        diaryCursor = db.rawQuery(formattedDate, queryArgs);
        if (diaryCursor.moveToFirst()) {
            do {
                // Columns are read by position from SELECT *, so these indexes depend on the
                // table's column order; column 0 is used as the entry code for the text lookup.
                diaryCode = diaryCursor.getString(0);
                Contact diaryEntry = new Contact();
                diaryEntry.setImagePath(diaryCursor.getString(0));
                diaryContent = diaryCursor.getString(1) + " " + diaryCursor.getString(2);
                diaryEntry.setEmail(diaryContent);
                timestampThreshold = diaryCursor.getString(3);
                diaryEntry.setTelefono(timestampThreshold);
                diaryEntry.setCargo(diaryCursor.getString(4));
                diaryEntry.setNombre(diaryCursor.getString(5));
                // filterValue is reused here to hold the colour number from column 7.
                filterValue = diaryCursor.getInt(7);
                diaryEntry.setColor(filterValue);
                // Takes the first text block of type 'T' by posicion; other block types and
                // deleted blocks are skipped.
                contentCursor = db.rawQuery("SELECT texto FROM tDiarioDat WHERE codDia = '" + diaryCode + "' AND tipo ='T' AND isDel='false' ORDER BY posicion", null);
                if (contentCursor.moveToNext()) {
                    filteredContent = contentCursor.getString(0);
                    // If decryption throws, the trace is printed and the stored text is kept as
                    // the preview.
                    if (encrypted) {
                        try {
                            filteredContent = CryptoUtil.decryptHex(encryptionKey, filteredContent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Turns stored acute accents back into apostrophes for display.
                    filteredContent = filteredContent.replace("´", "'");
                    diaryEntry.setCodigo(filteredContent);
                } else {
                    // Entries with no text block get a fixed placeholder so the row is never
                    // empty.
                    diaryEntry.setCodigo("no text");
                }
                contentCursor.close();
                entries.add(diaryEntry);
            } while (diaryCursor.moveToNext());
        }
        diaryCursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return entries;
    }

    /**
     * Scans every undeleted entry, newest first, and returns one SearchItem for each entry that
     * has at least one text block containing the search text, ignoring case.
     */
    private ArrayList<SearchItem> searchEntries(String searchText) {
        ArrayList<SearchItem> results;
        SQLiteDatabase db;
        Cursor diaryCursor;
        Cursor contentCursor;
        Locale deviceLocale;
        int filterValue;
        filterValue = 0;
        String yearString;
        String yearStart;
        String startMonth;
        String diaryCode;
        String diaryContent;
        String searchTextLower;
        results = new ArrayList<>();
        String filteredContent;
        db = DatabaseManager.getInstance().openDatabase();
        deviceLocale = Locale.getDefault();
        // The caller passes text with apostrophes as acute accents; it is turned back here so it
        // matches the decrypted content after the same change below.
        searchTextLower = searchText.replace("´", "'").toLowerCase(deviceLocale);
        diaryCursor = db.rawQuery("SELECT codDia, fecha FROM tDiarioCab WHERE isDel='false' ORDER BY fecha DESC ", null);
        if (diaryCursor.moveToFirst()) {
            do {
                diaryCode = diaryCursor.getString(0);
                String diaryDate = diaryCursor.getString(1);
                filterValue = 0;
                filteredContent = "";
                // All of the entry's 'T' blocks are scanned, in no set order, because any one of
                // them may hold the match.
                contentCursor = db.rawQuery("SELECT texto FROM tDiarioDat WHERE codDia='" + diaryCode + "' AND tipo ='T' AND isDel='false'", null);
                if (contentCursor.moveToFirst()) {
                    filterValue = 0;
                    do {
                        diaryContent = contentCursor.getString(0);
                        if (this.encrypted) {
                            try {
                                diaryContent = CryptoUtil.decryptHex(this.encryptionKey, diaryContent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        diaryContent = diaryContent.replace("´", "'");
                        // The first block read becomes the preview in the result title, whether or
                        // not it is the one that matched.
                        if (filteredContent.length() == 0) {
                            filteredContent = diaryContent;
                        }
                        String diaryContentLower = diaryContent.toLowerCase(deviceLocale);
                        // An empty search text is contained in every string, so every entry that
                        // has a text block is returned; entries without text blocks never match.
                        if (diaryContentLower.contains(searchTextLower)) {
                            filterValue = 1;
                        }
                    } while (contentCursor.moveToNext());
                }
                contentCursor.close();
                // fecha must be at least 8 characters long or substring throws; for a fecha of
                // "202401151030", yearString is "15", yearStart "01" and startMonth "2024".
                if (filterValue != 0) {
                    // fecha is stored as yyyyMMdd..., shown as dd/MM/yyyy
                    yearString = diaryDate.substring(6, 8);
                    yearStart = diaryDate.substring(4, 6);
                    startMonth = diaryDate.substring(0, 4);
                    diaryDate = yearString + "/" + yearStart + "/" + startMonth;
                    // The detail holds the entry code, which the result click sends to the host.
                    SearchItem searchResult = new SearchItem();
                    searchResult.setDetail(diaryCode);
                    searchResult.setTitle(diaryDate + " - " + filteredContent);
                    results.add(searchResult);
                }
            } while (diaryCursor.moveToNext());
        }
        diaryCursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return results;
    }
    /**
     * Must run before any DatabaseManager.getInstance call in this fragment, which is why
     * onActivityCreated calls it first.
     */
    private void initDatabase() {
        DatabaseManager.initializeInstance2(new DatabaseHelper(this.getActivity()));
    }


    /**
     * Reloads entries from the database into a new adapter on every call, then restores the saved
     * scroll state and rebinds the click handler.
     */
    private void refreshList() {
        ArrayList<Contact> entries;
        DiaryListAdapter listAdapter;
        entries = loadDiaryEntries();
        listAdapter = new DiaryListAdapter(this.getActivity(), entries);
        this.diaryList.setAdapter(listAdapter);
        // listState is null on first load when the "STS" argument is missing, and the list then
        // starts at the top.
        if (this.listState != null) {
            this.diaryList.onRestoreInstanceState(this.listState);
        }
        // Registers the list for a context menu; this fragment defines no context menu handlers.
        this.registerForContextMenu(this.diaryList);
        this.diaryList.setOnItemClickListener((AdapterView<?> adapter, View clickedView, int position, long id) -> {
            Contact selectedEntry = (Contact)this.diaryList.getItemAtPosition(position);

            this.listState = this.diaryList.onSaveInstanceState();
            // The image path field holds column 0, the entry code, which the host receives with
            // "select".
            this.callback.onAction(selectedEntry.getImagePath(), "select", this.listState);
        });
    }

    /**
     * Requires the fragment's view, so it can only run after onCreateView has returned it.
     */
    private void bindViews() {
        this.groupBox = (LinearLayout) this.getView().findViewById(R.id.CajaGrupo);
        this.groupLabel = (TextView) this.getView().findViewById(R.id.TxtGrupo);
        this.diaryList = (ListView) this.getView().findViewById(R.id.LstDiario);
        this.addButton = (FloatingActionButton) this.getView().findViewById(R.id.FabAdd);
        this.filterButton = (FloatingActionButton) this.getView().findViewById(R.id.FabFiltro);
    }

    /**
     * Inserts an empty diary entry stamped with the current time, reloads the list and gives the
     * new entry's code to the host with "new".
     */
    private void addEntry() {
        SQLiteDatabase db;
        Locale deviceLocale;
        String weekday;
        String day;
        String monthShort;
        String year;
        String time;
        String timestampCodeFormat;
        String dateZoneFormat;
        Date currentDate;
        SimpleDateFormat weekdayCapitalizedFormat;
        SimpleDateFormat dayFormat;
        SimpleDateFormat monthShortCapitalizedFormat;
        SimpleDateFormat yearFormat;
        SimpleDateFormat timeFormat;
        SimpleDateFormat timestampFormat;
        SimpleDateFormat timestampZoneFormat;
        db = DatabaseManager.getInstance().openDatabase();
        deviceLocale = Locale.getDefault();
        currentDate = new Date();
        dayFormat = new SimpleDateFormat("d", deviceLocale);
        yearFormat = new SimpleDateFormat("yyyy", deviceLocale);
        timeFormat = new SimpleDateFormat("HH:mm", deviceLocale);
        weekdayCapitalizedFormat = new SimpleDateFormat("E", deviceLocale);
        monthShortCapitalizedFormat = new SimpleDateFormat("MMM", deviceLocale);
        // Timestamps use Locale.US so their digits are ASCII whatever the device language, keeping
        // codDia and fecha comparable as text; the display fields use the device locale.
        timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        timestampZoneFormat = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        weekday = weekdayCapitalizedFormat.format(currentDate);
        // The first letter of the weekday and of the month abbreviation is uppercased; the rest is
        // left as the locale formats it.
        weekday = weekday.substring(0, 1).toUpperCase(deviceLocale) + weekdayCapitalizedFormat.format(currentDate).substring(1);
        day = dayFormat.format(currentDate);
        monthShort = monthShortCapitalizedFormat.format(currentDate);
        monthShort = monthShort.substring(0, 1).toUpperCase(deviceLocale) + monthShortCapitalizedFormat.format(currentDate).substring(1);
        year = yearFormat.format(currentDate);
        time = timeFormat.format(currentDate);
        timestampCodeFormat = timestampFormat.format(currentDate);
        dateZoneFormat = timestampZoneFormat.format(currentDate);
        // codDia and timeStamp share the yyyyMMddHHmmss value, fecha uses yyyyMMddHHmm, colour
        // starts at '1', and isDel is the text 'false' that the queries compare against.
        db.execSQL("INSERT INTO tDiarioCab (codDia, sDia, nDia, mes, ano, hora, fecha, color, timeStamp, isDel) VALUES ('" + timestampCodeFormat + "', '" + weekday + "', '" + day + "', '" + monthShort + "', '" + year + "', '" + time + "', '" + dateZoneFormat + "', '1', '" + timestampCodeFormat + "', 'false')");
        DatabaseManager.getInstance().closeDatabase();
        // Called after the insert and before the list reloads.
        AppUtils.markSincroSynced(this.getActivity().getApplicationContext());
        // State is saved before reloading so the list keeps its position when the new row appears.
        this.listState = this.diaryList.onSaveInstanceState();
        refreshList();
        this.callback.onAction(timestampCodeFormat, "new", this.listState);
    }

    /**
     * getArguments() must not be null, or this throws; an absent "STS" key leaves listState null.
     */
    private void restoreState(){
        this.listState = this.getArguments().getParcelable("STS");
    }

    /**
     * Runs the setup steps in dependency order: the database before any query, views before
     * preferences style them, and preferences before the label and list parse filterType.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initDatabase();
        restoreState();
        bindViews();
        loadPreferences();
        updateFilterLabel();
        refreshList();
        setupListeners();
    }

    /**
     * Fails fast if the host activity does not implement DiarioCallback, since every user action
     * is reported through it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = this.getActivity();
        if (activity instanceof DiarioCallback) {
            this.callback = (DiarioCallback) activity;
        } else {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
    }

    /**
     * Adds the diary menu, which holds the search item handled in onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_diario, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_diario, viewGroup, false);
    }

    /**
     * Swaps in the empty callback so the activity reference is dropped once the fragment is
     * detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.callback = NO_OP_CALLBACK;
    }

    /**
     * Only the search item is handled here; the super call's result is returned for every item,
     * including that one.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.BuscarDiario) {
            showSearchDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Receives an entry code or search key, an action word ("select", "new" or "filtrado") and the
     * list scroll state to restore later.
     */
    interface DiarioCallback{
        void onAction(String searchKey, String typeAction, Parcelable listPosition);
    }

}
