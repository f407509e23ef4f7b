/*
 * Shows the task list filtered by a selected group, and runs the dialogs that search tasks and
 * create, edit, delete or pick groups in the tTareasCab, tTareasDat and tTareasGrp tables.
 * onActivityCreated sets up the database, restores the saved list state, binds views and reads
 * preferences, then fills the title and the list. Dialogs then write SQL and report to the host
 * through TaskActionListener. The fields selectedGroupCode, groupColor, listState and
 * ignoreItemClicks are shared between dialogs and handlers. Texts are stored with apostrophes
 * swapped for acute accents and, when enabled, encrypted.
 */
package com.lorridex.miagenda;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The host activity must implement TaskActionListener, which onCreate checks. The code "000000" in
 * selectedGroupCode means no group filter: every non-deleted task is listed in posicion order
 * rather than posGrp order.
 */
public class TasksFragment extends Fragment {
    /**
     * Host callback. In this class action is one of "select", "filtrado" or "nueva". detail
     * carries a task code for "select" and "nueva" and an empty string for "filtrado". listState
     * may be null, as it is after a group edit or delete.
     */
    interface TaskActionListener {
        void onTaskAction(String detail, String action, Parcelable listState);
    }

    /**
     * Installed before onCreate and again in onDetach, so handlers that fire while no activity is
     * attached call a lambda that does nothing.
     */
    private static TaskActionListener NO_OP_LISTENER = (detail, action, listState) -> { };

    private TaskActionListener callback = NO_OP_LISTENER;

    private TextView groupTitle;
    private ListView groupsListView;
    private ListView tasksListView;
    /**
     * Set true while a group's long-press menu is open. A group list item click that arrives while
     * it is set only closes the selector and does not switch the filter. It is cleared when that
     * menu closes or one of its options runs.
     */
    private boolean ignoreItemClicks;
    /**
     * Persisted under the preference key TareasCodGrp. "000000" selects every task; any other
     * value is a tTareasGrp.codGrp.
     */
    private String selectedGroupCode;
    /**
     * Group color read by updateGroupTitle and copied into tasks created while a group is
     * selected. It is not refreshed while the code is "000000", because that branch reads no row.
     */
    private int selectedGroupColor;
    /**
     * Decrypted display name of the filter. showNewTaskDialog re-encodes it into nomGrp, so
     * updateGroupTitle must have run for the current code first.
     */
    private String selectedGroupName;
    /**
     * Values 1 to 7 pick a Bar/App color pair in every dialog switch. Any other value leaves the
     * layouts' own backgrounds.
     */
    private int theme;
    /**
     * Body text size passed to setTextSize. Titles use one more, so 16 gives titles of 17.
     */
    private int textSize;
    private boolean encrypted;
    /**
     * Decoded by AppUtils.decodeText from the KeyEncript preference. It is used only while
     * encrypted is true.
     */
    private String encryptionKey;
    /**
     * Saved ListView state that refreshTaskList reapplies and that goes to the host with most
     * actions, so the scroll position survives list rebuilds and round trips through the host.
     */
    private Parcelable listState;
    /**
     * Color index 1 to 30 picked in the new or edit group dialog. Both dialogs share it, so
     * showNewGroupDialog resets it to 1 and showEditGroupDialog loads it from the group row.
     */
    private int groupColor;
    private LinearLayout groupBox;
    private FloatingActionButton folderFab;
    private FloatingActionButton addFolderFab;
    private FloatingActionButton addTaskFab;

    /**
     * Wires the three buttons. It runs last in onActivityCreated, after bindViews has assigned
     * them.
     */
    private void setUpListeners() {
        addTaskFab.setOnClickListener(view -> showNewTaskDialog());
        folderFab.setOnClickListener(view -> showGroupSelectorDialog());
        addFolderFab.setOnClickListener(view -> showNewGroupDialog());
    }

    /**
     * Opens a dialog whose typed text is matched against every non-deleted task title, whatever
     * the current filter. Tapping a result closes the dialog and reports that task's code to the
     * host as "select".
     */
    private void showSearchDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_buscar, null);
        LinearLayout dialogBackground = dialogView.findViewById(R.id.BuscarDialog);
        LinearLayout headerBackground = dialogView.findViewById(R.id.LayoutCabe);

        // The header gets the theme's Bar color and the body its App color. The same seven cases
        // repeat in every dialog of this class.
        switch (theme) {
            case 1:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView dialogTitle = dialogView.findViewById(R.id.TitDialog);
        dialogTitle.setTextSize(textSize + 1);
        EditText searchText = dialogView.findViewById(R.id.TxtTitulo);
        searchText.setTextSize(textSize);
        ListView searchResults = dialogView.findViewById(R.id.LstDialog);
        final FloatingActionButton okButton = dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), theme, okButton);

        // Pressing Done on the keyboard runs the same search as the OK button. Returning false
        // leaves the editor's default Done handling in place.
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                okButton.performClick();
            }
            return false;
        });

        alertDialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        // The dialog is created and shown before the OK handler is attached, because the handler
        // needs alertDialog to close it when a result is picked.
        alertDialog.show();
        okButton.setOnClickListener(view -> {
            // Toggles the soft keyboard rather than requesting hide. When the keyboard is up after
            // typing, this takes it down so the results list is visible.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
            // Apostrophes are swapped for acute accents here and swapped back in searchTasks, so
            // an acute accent the user types is also searched as an apostrophe. An empty query
            // matches every title, since every string contains the empty string.
            ArrayList<SearchItem> results = searchTasks(searchText.getText().toString().replace("'", "´"));
            SearchListAdapter searchResultAdapter = new SearchListAdapter(getActivity(), results);
            searchResults.setAdapter(searchResultAdapter);
            // Set again on each search so the handler reads items from whatever adapter the last
            // search installed.
            searchResults.setOnItemClickListener((parent, view1, position, id) -> {
                alertDialog.cancel();
                SearchItem item = (SearchItem) searchResults.getItemAtPosition(position);
                // This saves the results list's state, not the task list's, into listState, and
                // the host receives it with the "select" action.
                listState = searchResults.onSaveInstanceState();
                TasksFragment.this.callback.onTaskAction(item.getDetail(), "select", TasksFragment.this.listState);
            });
        });
    }

    /**
     * Loads the group row for codGrp str and shows its decrypted name and color in the group
     * dialog. On OK it writes the new name and color to that group row and to every task row of
     * the group. Column 1 of tTareasGrp is read as the name and column 2 as the color.
     */
    private void showEditGroupDialog(String str) {
        String name = null;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor rawQuery = database.rawQuery("SELECT * FROM tTareasGrp WHERE codGrp = '" + str + "' ", null);
        // If no row matches, name stays null and groupColor keeps whatever the last dialog left in
        // it, so the preview swatch shows that earlier choice.
        if (rawQuery.moveToFirst()) {
            name = rawQuery.getString(1);
            groupColor = rawQuery.getInt(2);
            // A failed decryption prints the stack trace and leaves the stored text as the name.
            if (encrypted) {
                try {
                    name = CryptoUtil.decryptHex(encryptionKey, name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reverses the apostrophe swap done before storing, so the user edits the text as
            // typed.
            name = name.replace("´", "'");
        }
        rawQuery.close();
        // The database is closed before the dialog opens; the OK handler opens it again for its
        // own writes.
        DatabaseManager.getInstance().closeDatabase();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_grupo_nuevo, null);
        LinearLayout dialogBackground = dialogView.findViewById(R.id.NuevoGrupoDialog);
        LinearLayout headerBackground = dialogView.findViewById(R.id.LayoutCabe);

        switch (theme) {
            case 1:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView dialogTitle = dialogView.findViewById(R.id.TitDialog);
        dialogTitle.setTextSize(textSize + 1);
        dialogTitle.setText(getString(R.string.btnEditar));
        EditText groupName = dialogView.findViewById(R.id.TxtTitulo);
        groupName.setTextSize(textSize);
        groupName.setText(name);
        FloatingActionButton okButton = dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), theme, okButton);
        LinearLayout selectedColor = dialogView.findViewById(R.id.Color);

        // Paints the loaded color on the preview swatch. Index 1 uses the no_color mipmap, 2 to 30
        // use the matching colorNN drawable, and any other value leaves the layout's default.
        switch (groupColor) {
            case 1:
                selectedColor.setBackgroundResource(R.mipmap.no_color);
                break;
            case 2:
                selectedColor.setBackgroundResource(R.drawable.color02);
                break;
            case 3:
                selectedColor.setBackgroundResource(R.drawable.color03);
                break;
            case 4:
                selectedColor.setBackgroundResource(R.drawable.color04);
                break;
            case 5:
                selectedColor.setBackgroundResource(R.drawable.color05);
                break;
            case 6:
                selectedColor.setBackgroundResource(R.drawable.color06);
                break;
            case 7:
                selectedColor.setBackgroundResource(R.drawable.color07);
                break;
            case 8:
                selectedColor.setBackgroundResource(R.drawable.color08);
                break;
            case 9:
                selectedColor.setBackgroundResource(R.drawable.color09);
                break;
            case 10:
                selectedColor.setBackgroundResource(R.drawable.color10);
                break;
            case 11:
                selectedColor.setBackgroundResource(R.drawable.color11);
                break;
            case 12:
                selectedColor.setBackgroundResource(R.drawable.color12);
                break;
            case 13:
                selectedColor.setBackgroundResource(R.drawable.color13);
                break;
            case 14:
                selectedColor.setBackgroundResource(R.drawable.color14);
                break;
            case 15:
                selectedColor.setBackgroundResource(R.drawable.color15);
                break;
            case 16:
                selectedColor.setBackgroundResource(R.drawable.color16);
                break;
            case 17:
                selectedColor.setBackgroundResource(R.drawable.color17);
                break;
            case 18:
                selectedColor.setBackgroundResource(R.drawable.color18);
                break;
            case 19:
                selectedColor.setBackgroundResource(R.drawable.color19);
                break;
            case 20:
                selectedColor.setBackgroundResource(R.drawable.color20);
                break;
            case 21:
                selectedColor.setBackgroundResource(R.drawable.color21);
                break;
            case 22:
                selectedColor.setBackgroundResource(R.drawable.color22);
                break;
            case 23:
                selectedColor.setBackgroundResource(R.drawable.color23);
                break;
            case 24:
                selectedColor.setBackgroundResource(R.drawable.color24);
                break;
            case 25:
                selectedColor.setBackgroundResource(R.drawable.color25);
                break;
            case 26:
                selectedColor.setBackgroundResource(R.drawable.color26);
                break;
            case 27:
                selectedColor.setBackgroundResource(R.drawable.color27);
                break;
            case 28:
                selectedColor.setBackgroundResource(R.drawable.color28);
                break;
            case 29:
                selectedColor.setBackgroundResource(R.drawable.color29);
                break;
            case 30:
                selectedColor.setBackgroundResource(R.drawable.color30);
                break;
        }

        LinearLayout color01 = dialogView.findViewById(R.id.Color_01);
        LinearLayout color02 = dialogView.findViewById(R.id.Color_02);
        LinearLayout color03 = dialogView.findViewById(R.id.Color_03);
        LinearLayout color04 = dialogView.findViewById(R.id.Color_04);
        LinearLayout color05 = dialogView.findViewById(R.id.Color_05);
        LinearLayout color06 = dialogView.findViewById(R.id.Color_06);
        LinearLayout color07 = dialogView.findViewById(R.id.Color_07);
        LinearLayout color08 = dialogView.findViewById(R.id.Color_08);
        LinearLayout color09 = dialogView.findViewById(R.id.Color_09);
        LinearLayout color10 = dialogView.findViewById(R.id.Color_10);
        LinearLayout color11 = dialogView.findViewById(R.id.Color_11);
        LinearLayout color12 = dialogView.findViewById(R.id.Color_12);
        LinearLayout color13 = dialogView.findViewById(R.id.Color_13);
        LinearLayout color14 = dialogView.findViewById(R.id.Color_14);
        LinearLayout color15 = dialogView.findViewById(R.id.Color_15);
        LinearLayout color16 = dialogView.findViewById(R.id.Color_16);
        LinearLayout color17 = dialogView.findViewById(R.id.Color_17);
        LinearLayout color18 = dialogView.findViewById(R.id.Color_18);
        LinearLayout color19 = dialogView.findViewById(R.id.Color_19);
        LinearLayout color20 = dialogView.findViewById(R.id.Color_20);
        LinearLayout color21 = dialogView.findViewById(R.id.Color_21);
        LinearLayout color22 = dialogView.findViewById(R.id.Color_22);
        LinearLayout color23 = dialogView.findViewById(R.id.Color_23);
        LinearLayout color24 = dialogView.findViewById(R.id.Color_24);
        LinearLayout color25 = dialogView.findViewById(R.id.Color_25);
        LinearLayout color26 = dialogView.findViewById(R.id.Color_26);
        LinearLayout color27 = dialogView.findViewById(R.id.Color_27);
        LinearLayout color28 = dialogView.findViewById(R.id.Color_28);
        LinearLayout color29 = dialogView.findViewById(R.id.Color_29);
        LinearLayout color30 = dialogView.findViewById(R.id.Color_30);

        alertDialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        // Each of the 30 swatches stores its index in the shared groupColor field and repaints the
        // preview. The OK handler reads the field, so the last tap before OK wins.
        color01.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 1;
            selectedColor.setBackgroundResource(R.mipmap.no_color);
        });
        color02.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 2;
            selectedColor.setBackgroundResource(R.drawable.color02);
        });
        color03.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 3;
            selectedColor.setBackgroundResource(R.drawable.color03);
        });
        color04.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 4;
            selectedColor.setBackgroundResource(R.drawable.color04);
        });
        color05.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 5;
            selectedColor.setBackgroundResource(R.drawable.color05);
        });
        color06.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 6;
            selectedColor.setBackgroundResource(R.drawable.color06);
        });
        color07.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 7;
            selectedColor.setBackgroundResource(R.drawable.color07);
        });
        color08.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 8;
            selectedColor.setBackgroundResource(R.drawable.color08);
        });
        color09.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 9;
            selectedColor.setBackgroundResource(R.drawable.color09);
        });
        color10.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 10;
            selectedColor.setBackgroundResource(R.drawable.color10);
        });
        color11.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 11;
            selectedColor.setBackgroundResource(R.drawable.color11);
        });
        color12.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 12;
            selectedColor.setBackgroundResource(R.drawable.color12);
        });
        color13.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 13;
            selectedColor.setBackgroundResource(R.drawable.color13);
        });
        color14.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 14;
            selectedColor.setBackgroundResource(R.drawable.color14);
        });
        color15.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 15;
            selectedColor.setBackgroundResource(R.drawable.color15);
        });
        color16.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 16;
            selectedColor.setBackgroundResource(R.drawable.color16);
        });
        color17.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 17;
            selectedColor.setBackgroundResource(R.drawable.color17);
        });
        color18.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 18;
            selectedColor.setBackgroundResource(R.drawable.color18);
        });
        color19.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 19;
            selectedColor.setBackgroundResource(R.drawable.color19);
        });
        color20.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 20;
            selectedColor.setBackgroundResource(R.drawable.color20);
        });
        color21.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 21;
            selectedColor.setBackgroundResource(R.drawable.color21);
        });
        color22.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 22;
            selectedColor.setBackgroundResource(R.drawable.color22);
        });
        color23.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 23;
            selectedColor.setBackgroundResource(R.drawable.color23);
        });
        color24.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 24;
            selectedColor.setBackgroundResource(R.drawable.color24);
        });
        color25.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 25;
            selectedColor.setBackgroundResource(R.drawable.color25);
        });
        color26.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 26;
            selectedColor.setBackgroundResource(R.drawable.color26);
        });
        color27.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 27;
            selectedColor.setBackgroundResource(R.drawable.color27);
        });
        color28.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 28;
            selectedColor.setBackgroundResource(R.drawable.color28);
        });
        color29.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 29;
            selectedColor.setBackgroundResource(R.drawable.color29);
        });
        color30.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 30;
            selectedColor.setBackgroundResource(R.drawable.color30);
        });

        final EditText finalGroupName = groupName;
        okButton.setOnClickListener(view -> {
            // The dialog closes first. An empty name then saves nothing, although any swatch tap
            // has already changed groupColor.
            alertDialog.cancel();
            String text = finalGroupName.getText().toString().replace("'", "´");
            if (text.length() != 0) {
                Date currentTime = new Date();
                // timeStamp uses the pattern yyyyMMddHHmmss, so an OK tap at 14:05:09 gives a
                // value ending in 140509, and the same value is stored on both tables.
                String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(currentTime);
                if (encrypted) {
                    try {
                        // If encryption throws, the trace is printed and the accent-swapped plain
                        // name goes into both UPDATE statements.
                        text = CryptoUtil.encryptAes(encryptionKey, text);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                SQLiteDatabase database1 = DatabaseManager.getInstance().openDatabase();
                // Name and color are copied into tTareasCab as well, as nomGrp and color, so task
                // rows carry their group's current values. Both statements use the same text,
                // color and timestamp and must stay in step.
                database1.execSQL("UPDATE tTareasGrp SET nombre='" + text + "', color ='" + groupColor + "', timeStamp ='" + timestamp + "' WHERE codGrp='" + str + "'");
                database1.execSQL("UPDATE tTareasCab SET color='" + groupColor + "', nomGrp ='" + text + "', timeStamp ='" + timestamp + "' WHERE codGrp='" + str + "'");
                DatabaseManager.getInstance().closeDatabase();
                // The same call follows every insert, update and soft delete this class performs.
                AppUtils.markSincroSynced(getActivity().getApplicationContext());
                // The host is told to refilter with no list state. The title is then re-read,
                // since the edited group may be the selected one, and the list is rebuilt so it
                // picks up the new color.
                TasksFragment.this.callback.onTaskAction("", "filtrado", null);
                TasksFragment.this.updateGroupTitle();
                TasksFragment.this.refreshTaskList();
            }
        });
    }

    /**
     * Asks to confirm deleting group str, naming the group in the message. On OK it soft-deletes
     * the group and moves its tasks out of any group.
     */
    private void showDeleteGroupDialog(String str) {
        String name = null;
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Cursor rawQuery = database.rawQuery("SELECT * FROM tTareasGrp WHERE codGrp = '" + str + "' ", null);
        // With no matching row, name stays null and the message shows no text.
        if (rawQuery.moveToFirst()) {
            name = rawQuery.getString(1);
            if (encrypted) {
                try {
                    name = CryptoUtil.decryptHex(encryptionKey, name);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            name = name.replace("´", "'");
        }
        rawQuery.close();
        DatabaseManager.getInstance().closeDatabase();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_eliminar, null);
        LinearLayout dialogBackground = dialogView.findViewById(R.id.EliminarDialog);
        LinearLayout headerBackground = dialogView.findViewById(R.id.LayoutCabe);

        switch (theme) {
            case 1:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView dialogTitle = dialogView.findViewById(R.id.TitDialog);
        dialogTitle.setTextSize(textSize + 1);
        dialogTitle.setText(getString(R.string.btnEliminar));
        TextView deleteText = dialogView.findViewById(R.id.TxtMensaje);
        deleteText.setTextSize(textSize);
        deleteText.setText(name);
        final FloatingActionButton okButton = dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), theme, okButton);

        alertDialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        okButton.setOnClickListener(view -> {
            alertDialog.cancel();
            Date currentTime = new Date();
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(currentTime);
            SQLiteDatabase database1 = DatabaseManager.getInstance().openDatabase();
            // The group row is kept and flagged isDel='true'. loadGroups and the other queries
            // filter such rows out through isDel.
            database1.execSQL("UPDATE tTareasGrp SET timeStamp='" + timestamp + "', isDel='true' WHERE codGrp='" + str + "'");
            // The group's tasks get the same values showNewTaskDialog gives a task created under
            // "000000": color '1', empty codGrp and nomGrp, and posGrp '0'.
            database1.execSQL("UPDATE tTareasCab SET color='1', codGrp ='', nomGrp ='', posGrp ='0', timeStamp ='" + timestamp + "' WHERE codGrp='" + str + "'");
            DatabaseManager.getInstance().closeDatabase();
            // If the deleted group was the filter, the filter falls back to "000000" both in
            // memory and in TareasCodGrp. updateGroupTitle and refreshTaskList below then list
            // every task instead of looking up the deleted group.
            if (str.equals(TasksFragment.this.selectedGroupCode)) {
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                editor.putString("TareasCodGrp", "000000");
                editor.apply();
                TasksFragment.this.selectedGroupCode = "000000";
            }
            AppUtils.markSincroSynced(getActivity().getApplicationContext());
            TasksFragment.this.callback.onTaskAction("", "filtrado", null);
            TasksFragment.this.updateGroupTitle();
            TasksFragment.this.refreshTaskList();
        });
    }

    private void updateGroupTitle() {
        if (selectedGroupCode.equals("000000")) {
            selectedGroupName = getString(R.string.todo);
        } else {
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            Cursor rawQuery = database.rawQuery("SELECT * FROM tTareasGrp WHERE codGrp = '" + selectedGroupCode + "' ", null);
            if (rawQuery.moveToFirst()) {
                selectedGroupName = rawQuery.getString(1);
                selectedGroupColor = rawQuery.getInt(2);
                if (encrypted) {
                    try {
                        selectedGroupName = CryptoUtil.decryptHex(encryptionKey, selectedGroupName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                selectedGroupName = selectedGroupName.replace("´", "'");
            }
            rawQuery.close();
            DatabaseManager.getInstance().closeDatabase();
        }
        groupTitle.setText(selectedGroupName);
    }

    /**
     * Reads theme, text size, encryption flag and key, and the saved group code from the default
     * SharedPreferences, then styles the bound views, so it must run after bindViews. Theme and
     * text size are stored as strings and parsed, so a non-numeric value throws
     * NumberFormatException; their defaults are "1" and "16".
     */
    private void loadPreferences() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        theme = Integer.parseInt(defaultSharedPreferences.getString("temaApp", "1"));
        textSize = Integer.parseInt(defaultSharedPreferences.getString("tamanoTexto", "16"));
        encrypted = defaultSharedPreferences.getBoolean("IsEncript", false);
        encryptionKey = defaultSharedPreferences.getString("KeyEncript", "");
        encryptionKey = AppUtils.decodeText(encryptionKey);
        selectedGroupCode = defaultSharedPreferences.getString("TareasCodGrp", "000000");
        groupTitle.setTextSize(textSize + 1);
        // Selecting the title lets a marquee setting in the layout scroll a long group name.
        groupTitle.setSelected(true);
        AppUtils.setCarpetItemBackground(theme, groupBox);
        AppUtils.setFabBackgroundTint(getActivity(), theme, folderFab);
        AppUtils.setFabBackgroundTint(getActivity(), theme, addFolderFab);
        AppUtils.setFabBackgroundTint(getActivity(), theme, addTaskFab);
        // Lets onCreateOptionsMenu add menu_tareas, whose BuscarTarea item onOptionsItemSelected
        // handles.
        setHasOptionsMenu(true);
    }

    /**
     * Builds one TaskItem per non-deleted tTareasCab row of the current filter, decrypting titles
     * and adding an entry counter. With "000000", all rows are ordered by posicion; otherwise only
     * the group's rows are returned, ordered by posGrp.
     */
    private ArrayList<TaskItem> loadTasks() {
        ArrayList<TaskItem> arrayList = new ArrayList<>();
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String str = selectedGroupCode.equals("000000") ? "SELECT * FROM tTareasCab WHERE isDel='false' ORDER BY posicion" : "SELECT * FROM tTareasCab WHERE codGrp  ='" + selectedGroupCode + "' AND isDel='false' ORDER BY posGrp";
        Cursor rawQuery = database.rawQuery(str, null);
        if (rawQuery.moveToFirst()) {
            do {
                TaskItem taskItem = new TaskItem();
                // SELECT * columns are read by index: 0 code, 1 date, 2 time, 3 title, 4 color.
                // The table's column order therefore has to stay as it is.
                taskItem.setCode(rawQuery.getString(0));
                taskItem.setDate(rawQuery.getString(1));
                taskItem.setTime(rawQuery.getString(2));
                taskItem.setColor(rawQuery.getInt(4));
                String title = rawQuery.getString(3);
                if (encrypted) {
                    try {
                        title = CryptoUtil.decryptHex(encryptionKey, title);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                taskItem.setTitle(title.replace("´", "'"));
                String codTar = rawQuery.getString(0);
                // entries of this task with flag '0'
                Cursor rawQuery3 = database.rawQuery("SELECT codTda FROM tTareasDat WHERE flag ='0' AND codTar = '" + codTar + "' AND isDel='false'", null);
                // all entries of this task
                Cursor rawQuery4 = database.rawQuery("SELECT codTda FROM tTareasDat WHERE codTar = '" + codTar + "' AND isDel='false'", null);
                // Two counts per task: all non-deleted tTareasDat rows, and those among them with
                // flag '0'. The counter shows the difference over the total, so 5 entries of which
                // 2 have flag '0' read (3/5), and a task with no entries reads (0/0).
                int all = rawQuery4.getCount();
                int enabled = all - rawQuery3.getCount();
                // Both inner cursors are closed on every pass, so only the outer cursor stays open
                // across the loop.
                rawQuery3.close();
                rawQuery4.close();
                taskItem.setCounter("(" + enabled + "/" + all + ")");
                arrayList.add(taskItem);
            } while (rawQuery.moveToNext());
        }
        rawQuery.close();
        DatabaseManager.getInstance().closeDatabase();
        return arrayList;
    }

    private ArrayList<DiaryEntry3> loadGroups() {
        ArrayList<DiaryEntry3> arrayList = new ArrayList<>();
        DiaryEntry3 groupItem = new DiaryEntry3();
        groupItem.setImagePath("000000");
        groupItem.setText(getString(R.string.todo));
        groupItem.setPosition(1);
        arrayList.add(groupItem);
        // Sorting happens in SQL on the stored nombre value, so with encryption on the order
        // follows the stored ciphertext rather than the names shown.
        Cursor rawQuery = DatabaseManager.getInstance().openDatabase().rawQuery("SELECT codGrp, nombre, color FROM tTareasGrp WHERE isDel='false' ORDER BY nombre ", null);
        if (rawQuery.moveToFirst()) {
            do {
                DiaryEntry3 groupItem2 = new DiaryEntry3();
                groupItem2.setImagePath(rawQuery.getString(0));
                String text = rawQuery.getString(1);
                if (encrypted) {
                    try {
                        text = CryptoUtil.decryptHex(encryptionKey, text);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                groupItem2.setText(text.replace("´", "'"));
                groupItem2.setPosition(rawQuery.getInt(2));
                arrayList.add(groupItem2);
            } while (rawQuery.moveToNext());
        }
        rawQuery.close();
        DatabaseManager.getInstance().closeDatabase();
        return arrayList;
    }

    /**
     * Matches str case-insensitively as a substring of each decrypted, apostrophe-restored task
     * title and returns the code and title of each hit, in posicion order. The match runs in Java
     * over every non-deleted row because titles may be stored encrypted, which a SQL LIKE could
     * not compare. Both sides are lowercased with the device's default locale.
     */
    private ArrayList<SearchItem> searchTasks(String str) {
        ArrayList<SearchItem> arrayList = new ArrayList<>();
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        String lowerCase = str.replace("´", "'").toLowerCase(Locale.getDefault());
        Cursor rawQuery = database.rawQuery("SELECT codTar, titulo FROM tTareasCab WHERE isDel='false' ORDER BY posicion ", null);
        if (rawQuery.moveToFirst()) {
            do {
                String text = rawQuery.getString(1);
                if (encrypted) {
                    try {
                        text = CryptoUtil.decryptHex(encryptionKey, text);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                text = text.replace("´", "'");
                if (text.toLowerCase(Locale.getDefault()).contains(lowerCase)) {
                    SearchItem searchResult = new SearchItem();
                    searchResult.setDetail(rawQuery.getString(0));
                    searchResult.setTitle(text);
                    arrayList.add(searchResult);
                }
            } while (rawQuery.moveToNext());
        }
        rawQuery.close();
        DatabaseManager.getInstance().closeDatabase();
        return arrayList;
    }

    /**
     * Hands DatabaseManager a new DatabaseHelper. It runs first in onActivityCreated because every
     * other method here goes through DatabaseManager.getInstance().
     */
    private void initDatabase() {
        DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
    }

    /**
     * Reloads the tasks for the current filter into a new TaskListAdapter, passing 1 for "000000"
     * and 2 for a group, together with the group code. It then reapplies listState so the scroll
     * position carries across the rebuild.
     */
    private void refreshTaskList() {
        int i = selectedGroupCode.equals("000000") ? 1 : 2;
        ArrayList<TaskItem> loadTasks = loadTasks();
        tasksListView.setAdapter(new TaskListAdapter(getActivity(), loadTasks, i, selectedGroupCode));
        Parcelable parcelable = listState;
        // listState is null when the arguments carried no STS value and no action has saved one
        // yet. In that case the list starts at the top.
        if (parcelable != null) {
            tasksListView.onRestoreInstanceState(parcelable);
        }
        // The drop, remove and drag listeners are attached only when LstTareas in the layout is
        // the ClsDragNDropListViewLeft subclass. A plain ListView gets only the item click handler
        // below.
        if ((tasksListView instanceof ClsDragNDropListViewLeft)) {
            ((ClsDragNDropListViewLeft) tasksListView).setDropListener(dropListener);
            ((ClsDragNDropListViewLeft) tasksListView).setRemoveListener(removeListener);
            ((ClsDragNDropListViewLeft) tasksListView).setDragListener(dragListener);
        }
        // A click saves the list state first, so the host gets the position to return to together
        // with the task code and the "select" action.
        tasksListView.setOnItemClickListener((adapterView, view, i2, j) -> {
            TaskItem taskItem = (TaskItem) tasksListView.getItemAtPosition(i2);
            listState = tasksListView.onSaveInstanceState();
            callback.onTaskAction(taskItem.getCode(), "select", TasksFragment.this.listState);
        });
    }

    /**
     * Looks up views in getView(), which is non-null only after onCreateView has returned the
     * inflated fragment_tareas layout; onActivityCreated runs after that.
     */
    private void bindViews() {
        groupBox = getView().findViewById(R.id.CajaGrupo);
        groupTitle = getView().findViewById(R.id.TxtGrupo);
        tasksListView = getView().findViewById(R.id.LstTareas);
        folderFab = getView().findViewById(R.id.FabCarpeta);
        addFolderFab = getView().findViewById(R.id.FabAddCarpeta);
        addTaskFab = getView().findViewById(R.id.FabAdd);
    }

    /**
     * Asks for a title and inserts a new tTareasCab row, placing it in the selected group when one
     * is set. It then reports the new code to the host as "nueva" and does not reload its own
     * list.
     */
    private void showNewTaskDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View inflate = getActivity().getLayoutInflater().inflate(R.layout.dialog_tareas_nueva, null);
        LinearLayout layout = inflate.findViewById(R.id.NuevaTareaDialog);
        LinearLayout layout2 = inflate.findViewById(R.id.LayoutCabe);
        switch (theme) {
            case 1:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                layout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                layout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                layout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                layout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                layout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                layout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                layout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        ((TextView) inflate.findViewById(R.id.TitDialog)).setTextSize(textSize + 1);
        EditText editText = inflate.findViewById(R.id.TxtTitulo);
        editText.setTextSize(textSize);
        FloatingActionButton okButton = inflate.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), theme, okButton);
        editText.setOnEditorActionListener((view, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_DONE) {
                okButton.performClick();
            }
            return false;
        });
        builder.setView(inflate);
        final AlertDialog create = builder.create();
        create.show();
        okButton.setOnClickListener(view -> {
            create.cancel();
            // Apostrophes become acute accents so the title can sit inside the quoted SQL literal.
            // An empty title inserts nothing, although the dialog is already closed.
            String replace = editText.getText().toString().replace("'", "´");
            if (replace.length() != 0) {
                Date time = new Date();
                // One instant gives three strings: fecha from AppUtils.formatDateLabel applied to
                // a dd/MM/yyyy string, hora as HH:mm, and format3 as yyyyMMddHHmmss, which serves
                // as both codTar and timeStamp.
                String format = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(time);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("HH:mm", Locale.US);
                String formatDateLabel = AppUtils.formatDateLabel(format);
                String format2 = simpleDateFormat2.format(time);
                String format3 = simpleDateFormat.format(time);
                if (encrypted) {
                    try {
                        replace = CryptoUtil.encryptAes(encryptionKey, replace);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
                // posicion is one more than the count of non-deleted tasks. With 4 such tasks the
                // new one gets 5 and lands last in the posicion order that loadTasks uses.
                Cursor rawQuery = database.rawQuery("SELECT codTar FROM tTareasCab WHERE isDel='false'", null);
                int totalTasks = rawQuery.getCount() + 1;
                rawQuery.close();
                // An ungrouped task gets color '1', empty codGrp and nomGrp, and posGrp '0', the
                // same values a group deletion assigns.
                if (selectedGroupCode.equals("000000")) {
                    database.execSQL("INSERT INTO tTareasCab (codTar, fecha, hora, titulo, color, timeStamp, posicion, isDel, codGrp, nomGrp, posGrp) VALUES ('" + format3 + "', '" + formatDateLabel + "', '" + format2 + "', '" + replace + "', '1', '" + format3 + "', '" + totalTasks + "', 'false', '', '', '0')");
                } else {
                    // posGrp is likewise one more than the group's count of non-deleted tasks, so
                    // a group holding 2 tasks gives the new one 3.
                    rawQuery = database.rawQuery("SELECT codTar FROM tTareasCab WHERE isDel='false' AND codGrp ='" + selectedGroupCode + "'", null);
                    int tareasInGrupo = rawQuery.getCount() + 1;
                    rawQuery.close();
                    // nomGrp stores the group name the way tTareasGrp does: accent-swapped and,
                    // when enabled, encrypted. The color comes from selectedGroupColor, which
                    // updateGroupTitle set.
                    String replace2 = selectedGroupName.replace("'", "´");
                    if (encrypted) {
                        try {
                            replace2 = CryptoUtil.encryptAes(encryptionKey, replace2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    database.execSQL("INSERT INTO tTareasCab (codTar, fecha, hora, titulo, color, timeStamp, posicion, isDel, codGrp, nomGrp, posGrp) VALUES ('" + format3 + "', '" + formatDateLabel + "', '" + format2 + "', '" + replace + "', '" + selectedGroupColor + "', '" + format3 + "', '" + totalTasks + "', 'false', '" + selectedGroupCode + "', '" + replace2 + "', '" + tareasInGrupo + "')");
                }
                DatabaseManager.getInstance().closeDatabase();
                AppUtils.markSincroSynced(getActivity().getApplicationContext());
                // The task list's state is saved into listState and passed to the host in one
                // statement.
                Parcelable saveState = listState = tasksListView.onSaveInstanceState();
                callback.onTaskAction(format3, "nueva", saveState);
            }
        });
    }

    /**
     * Asks for a name and a color and inserts a tTareasGrp row whose codGrp and timeStamp are both
     * the yyyyMMddHHmmss time of the OK tap. Neither the group selector nor the task list is
     * reloaded here; loadGroups lists the new group the next time the selector opens.
     */
    private void showNewGroupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View inflate = getActivity().getLayoutInflater().inflate(R.layout.dialog_grupo_nuevo, null);
        LinearLayout layout = inflate.findViewById(R.id.NuevoGrupoDialog);
        LinearLayout layout2 = inflate.findViewById(R.id.LayoutCabe);
        switch (theme) {
            case 1:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                layout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                layout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                layout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                layout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                layout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                layout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                layout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView dialogTitle = inflate.findViewById(R.id.TitDialog);
        dialogTitle.setTextSize(textSize + 1);
        dialogTitle.setText(getString(R.string.titNuevoGrupo));
        EditText editText = inflate.findViewById(R.id.TxtTitulo);
        editText.setTextSize(textSize);
        FloatingActionButton button = inflate.findViewById(R.id.FabOk);
        FloatingActionButton okButton = button;
        AppUtils.setFabBackgroundTint(getActivity(), theme, okButton);
        LinearLayout selectedColor = inflate.findViewById(R.id.Color);
        LinearLayout color01 = inflate.findViewById(R.id.Color_01);
        LinearLayout color02 = inflate.findViewById(R.id.Color_02);
        LinearLayout color03 = inflate.findViewById(R.id.Color_03);
        LinearLayout color04 = inflate.findViewById(R.id.Color_04);
        LinearLayout color05 = inflate.findViewById(R.id.Color_05);
        LinearLayout color06 = inflate.findViewById(R.id.Color_06);
        LinearLayout color07 = inflate.findViewById(R.id.Color_07);
        LinearLayout color08 = inflate.findViewById(R.id.Color_08);
        LinearLayout color09 = inflate.findViewById(R.id.Color_09);
        LinearLayout color10 = inflate.findViewById(R.id.Color_10);
        LinearLayout color11 = inflate.findViewById(R.id.Color_11);
        LinearLayout color12 = inflate.findViewById(R.id.Color_12);
        LinearLayout color13 = inflate.findViewById(R.id.Color_13);
        LinearLayout color14 = inflate.findViewById(R.id.Color_14);
        LinearLayout color15 = inflate.findViewById(R.id.Color_15);
        LinearLayout color16 = inflate.findViewById(R.id.Color_16);
        LinearLayout color17 = inflate.findViewById(R.id.Color_17);
        LinearLayout color18 = inflate.findViewById(R.id.Color_18);
        LinearLayout color19 = inflate.findViewById(R.id.Color_19);
        LinearLayout color20 = inflate.findViewById(R.id.Color_20);
        LinearLayout color21 = inflate.findViewById(R.id.Color_21);
        LinearLayout color22 = inflate.findViewById(R.id.Color_22);
        LinearLayout color23 = inflate.findViewById(R.id.Color_23);
        LinearLayout color24 = inflate.findViewById(R.id.Color_24);
        LinearLayout color25 = inflate.findViewById(R.id.Color_25);
        LinearLayout color26 = inflate.findViewById(R.id.Color_26);
        LinearLayout color27 = inflate.findViewById(R.id.Color_27);
        LinearLayout color28 = inflate.findViewById(R.id.Color_28);
        LinearLayout color29 = inflate.findViewById(R.id.Color_29);
        LinearLayout color30 = inflate.findViewById(R.id.Color_30);
        // groupColor is shared with the edit dialog, so it is reset to 1, the no_color swatch,
        // before any tap can change it.
        groupColor = 1;
        builder.setView(inflate);
        final AlertDialog alertDialog;
        alertDialog = builder.create();
        alertDialog.show();

        // These are the same 30 swatch handlers as in showEditGroupDialog, writing the shared
        // groupColor that the OK handler reads.
        color01.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 1;
            selectedColor.setBackgroundResource(R.mipmap.no_color);
        });
        color02.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 2;
            selectedColor.setBackgroundResource(R.drawable.color02);
        });
        color03.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 3;
            selectedColor.setBackgroundResource(R.drawable.color03);
        });
        color04.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 4;
            selectedColor.setBackgroundResource(R.drawable.color04);
        });
        color05.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 5;
            selectedColor.setBackgroundResource(R.drawable.color05);
        });
        color06.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 6;
            selectedColor.setBackgroundResource(R.drawable.color06);
        });
        color07.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 7;
            selectedColor.setBackgroundResource(R.drawable.color07);
        });
        color08.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 8;
            selectedColor.setBackgroundResource(R.drawable.color08);
        });
        color09.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 9;
            selectedColor.setBackgroundResource(R.drawable.color09);
        });
        color10.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 10;
            selectedColor.setBackgroundResource(R.drawable.color10);
        });
        color11.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 11;
            selectedColor.setBackgroundResource(R.drawable.color11);
        });
        color12.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 12;
            selectedColor.setBackgroundResource(R.drawable.color12);
        });
        color13.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 13;
            selectedColor.setBackgroundResource(R.drawable.color13);
        });
        color14.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 14;
            selectedColor.setBackgroundResource(R.drawable.color14);
        });
        color15.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 15;
            selectedColor.setBackgroundResource(R.drawable.color15);
        });
        color16.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 16;
            selectedColor.setBackgroundResource(R.drawable.color16);
        });
        color17.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 17;
            selectedColor.setBackgroundResource(R.drawable.color17);
        });
        color18.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 18;
            selectedColor.setBackgroundResource(R.drawable.color18);
        });
        color19.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 19;
            selectedColor.setBackgroundResource(R.drawable.color19);
        });
        color20.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 20;
            selectedColor.setBackgroundResource(R.drawable.color20);
        });
        color21.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 21;
            selectedColor.setBackgroundResource(R.drawable.color21);
        });
        color22.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 22;
            selectedColor.setBackgroundResource(R.drawable.color22);
        });
        color23.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 23;
            selectedColor.setBackgroundResource(R.drawable.color23);
        });
        color24.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 24;
            selectedColor.setBackgroundResource(R.drawable.color24);
        });
        color25.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 25;
            selectedColor.setBackgroundResource(R.drawable.color25);
        });
        color26.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 26;
            selectedColor.setBackgroundResource(R.drawable.color26);
        });
        color27.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 27;
            selectedColor.setBackgroundResource(R.drawable.color27);
        });
        color28.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 28;
            selectedColor.setBackgroundResource(R.drawable.color28);
        });
        color29.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 29;
            selectedColor.setBackgroundResource(R.drawable.color29);
        });
        color30.setOnClickListener(view -> {
            TasksFragment.this.groupColor = 30;
            selectedColor.setBackgroundResource(R.drawable.color30);
        });

        final EditText finalEditText = editText;
        okButton.setOnClickListener(view -> {
            // The dialog closes first; an empty name inserts nothing.
            alertDialog.cancel();
            String replace = finalEditText.getText().toString().replace("'", "´");
            if (replace.length() != 0) {
                Date time = new Date();
                String format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(time);
                if (encrypted) {
                    try {
                        replace = CryptoUtil.encryptAes(encryptionKey, replace);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The database is opened inline and closed after markSincroSynced. As elsewhere in
                // this class, each openDatabase is paired with one closeDatabase.
                DatabaseManager.getInstance().openDatabase().execSQL("INSERT INTO tTareasGrp (codGrp, nombre, color, timeStamp, isDel) VALUES ('" + format + "', '" + replace + "', '" + groupColor + "', '" + format + "', 'false')");
                AppUtils.markSincroSynced(getActivity().getApplicationContext());
                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    /**
     * Reads the list state the host stored under "STS" in the fragment arguments. getArguments()
     * must not be null here, and an absent key leaves listState null.
     */
    private void restoreState() {
        listState = getArguments().getParcelable("STS");
    }

    /**
     * Receives the start and end positions of a finished drag, moves that item inside the
     * TaskListAdapter, and then redraws the visible rows. Any other adapter type is left
     * untouched.
     */
    private PickerListener dropListener = new PickerListener() {
        @Override
        public void onValueChanged(int i, int i2) {
            ListAdapter adapter = tasksListView.getAdapter();
            if (adapter instanceof TaskListAdapter) {
                ((TaskListAdapter) adapter).moveItem(i, i2);
                tasksListView.invalidateViews();
            }
        }
    };

    /**
     * Passed to setRemoveListener in refreshTaskList; it overrides no methods.
     */
    private Marker removeListener = new Marker() {
    };

    /**
     * Lists the "000000" entry and every group. Tapping one makes it the filter, saves it under
     * TareasCodGrp and rebuilds the list. A long press opens edit and delete options through
     * onCreateContextMenu.
     */
    private void showGroupSelectorDialog() {
        // Cleared in case an earlier long-press menu left it set.
        ignoreItemClicks = false;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_grupos_seleccionar, null);
        LinearLayout dialogBackground = dialogView.findViewById(R.id.GruposSeleccionarDialog);
        LinearLayout headerBackground = dialogView.findViewById(R.id.LayoutCabe);

        switch (theme) {
            case 1:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                headerBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialogBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView dialogTitle = dialogView.findViewById(R.id.TitDialog);
        dialogTitle.setTextSize(textSize + 1);
        // Kept in a field because onCreateContextMenu reads the long-pressed item from it.
        groupsListView = dialogView.findViewById(R.id.LstDialog);
        ArrayList<DiaryEntry3> groups = loadGroups();
        GroupListAdapter groupListAdapter = new GroupListAdapter(getActivity(), groups);
        groupsListView.setAdapter(groupListAdapter);
        // Makes a long press on a group row call onCreateContextMenu for this fragment.
        registerForContextMenu(groupsListView);

        alertDialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        groupsListView.setOnItemClickListener((parent, view, position, id) -> {
            // The selector closes on every tap, even when ignoreItemClicks makes the tap do
            // nothing else.
            alertDialog.cancel();
            if (!ignoreItemClicks) {
                DiaryEntry3 item = (DiaryEntry3) groupsListView.getItemAtPosition(position);
                selectedGroupCode = item.getImagePath();
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = defaultSharedPreferences.edit();
                editor.putString("TareasCodGrp", selectedGroupCode);
                editor.apply();
                // The state is saved before refreshTaskList so the rebuilt list opens at the same
                // scroll position, and the same state goes to the host with "filtrado".
                listState = tasksListView.onSaveInstanceState();
                updateGroupTitle();
                refreshTaskList();
                callback.onTaskAction("", "filtrado", TasksFragment.this.listState);
            }
        });
    }

    /**
     * Styles a row during a drag. onMenuClick hides the row, remembers its background and paints
     * the dragdrop background; onButtonClick shows the row again with the remembered background.
     * savedBackground holds one row's background at a time, so the calls must alternate, and an
     * onButtonClick before any onMenuClick sets a null background.
     */
    private ListItemListener dragListener = new ListItemListener() {
        private Drawable savedBackground;

        @Override
        public void onItemClick(int draggedPosition, int dragManageId, ListView lv) {
        }

        @Override
        public void onButtonClick(View btnFile) {
            btnFile.setVisibility(View.VISIBLE);
            btnFile.setBackground(savedBackground);
            ImageView imgPuntero = btnFile.findViewById(R.id.imgPuntero);
            if (imgPuntero != null) {
                imgPuntero.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onMenuClick(View btnFile) {
            btnFile.setVisibility(View.INVISIBLE);
            savedBackground = btnFile.getBackground();
            btnFile.setBackgroundResource(R.drawable.lst_fondo_item_color_dragdrop);
            ImageView imgPuntero = btnFile.findViewById(R.id.imgPuntero);
            if (imgPuntero != null) {
                imgPuntero.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * The order matters. The database must be set up before any query, listState before
     * refreshTaskList, views before loadPreferences styles them, and preferences
     * (selectedGroupCode, encryption) before the title and list are read.
     */
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        initDatabase();
        restoreState();
        bindViews();
        loadPreferences();
        updateGroupTitle();
        refreshTaskList();
        setUpListeners();
    }

    /**
     * Fails fast with IllegalStateException when the host activity does not implement
     * TaskActionListener. Otherwise the activity becomes the callback until onDetach.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Activity activity = getActivity();
        if (!(activity instanceof TaskActionListener)) {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
        callback = (TaskActionListener) activity;
    }

    /**
     * Runs because loadPreferences called setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_tareas, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.fragment_tareas, viewGroup, false);
    }

    /**
     * Runs on a long press in the group list. Instead of filling contextMenu, it shows its own
     * dialog with Edit and Delete options for the pressed group and passes the group's code
     * (imagePath) to whichever option is chosen.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(contextMenu, view, menuInfo);
        // Set before anything else, so a tap that reaches the group list while this menu is open
        // only closes the selector.
        ignoreItemClicks = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        DiaryEntry3 groupItem = (DiaryEntry3) groupsListView.getItemAtPosition(info.position);
        String imagePath = groupItem.getImagePath();
        String text = groupItem.getText();
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        View inflate = getActivity().getLayoutInflater().inflate(R.layout.context_menu_grupos, null);
        LinearLayout contextMenuLayout = inflate.findViewById(R.id.ContextMenuTareasdat);
        LinearLayout layoutCabecera = inflate.findViewById(R.id.LayoutCabe);
        switch (theme) {
            case 1:
                layoutCabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                contextMenuLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                layoutCabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                contextMenuLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                layoutCabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                contextMenuLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                layoutCabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                contextMenuLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                layoutCabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                contextMenuLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                layoutCabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                contextMenuLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                layoutCabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                contextMenuLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView menuTitle = inflate.findViewById(R.id.TitMenu);
        menuTitle.setTextSize(textSize + 1);
        menuTitle.setText(text);
        TextView editText = inflate.findViewById(R.id.EditarGrupo);
        editText.setTextSize(textSize);
        TextView deleteText = inflate.findViewById(R.id.EliminarGrupo);
        deleteText.setTextSize(textSize);
        LinearLayout opEditarGrupo = inflate.findViewById(R.id.OpEditarGrupo);
        LinearLayout opEliminarGrupo = inflate.findViewById(R.id.OpEliminarGrupo);
        AppUtils.setDefaultItemBackground(theme, opEditarGrupo);
        AppUtils.setDefaultItemBackground(theme, opEliminarGrupo);

        alertDialogBuilder.setView(inflate);
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        // Each option clears the flag itself before opening the next dialog, in addition to the
        // dismiss listener below.
        opEditarGrupo.setOnClickListener(view1 -> {
            alertDialog.cancel();
            ignoreItemClicks = false;
            showEditGroupDialog(imagePath);
        });
        opEliminarGrupo.setOnClickListener(view1 -> {
            alertDialog.cancel();
            ignoreItemClicks = false;
            showDeleteGroupDialog(imagePath);
        });
        // Dismissing the menu any way, including the back key or a touch outside, clears the flag
        // again.
        alertDialog.setOnDismissListener(dialog -> ignoreItemClicks = false);
    }

    /**
     * Swaps in the no-op listener so dialogs still open after detach do not call into the detached
     * activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        callback = NO_OP_LISTENER;
    }

    /**
     * Only BuscarTarea is handled here, and the superclass result is returned in every case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.BuscarTarea) {
            showSearchDialog();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
