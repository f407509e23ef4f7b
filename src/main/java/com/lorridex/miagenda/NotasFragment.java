/*
 * Shows the notes list, filtered by the group code kept in default shared preferences under
 * NotasCodGrp, and manages note groups through themed AlertDialogs for searching titles, picking,
 * creating, editing and deleting groups. onActivityCreated runs the setup in a fixed order:
 * register the database helper, read the saved list state from the arguments, look up views, read
 * preferences, set the group title, fill the list, wire the buttons. Every query opens the shared
 * DatabaseManager database and closes it right after, and stored text is decrypted with the
 * preference key when encryption is on. Results reach the host activity only through
 * NotasCallback, as an action string, a note code and a saved list scroll state.
 */
package com.lorridex.miagenda;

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
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The host activity must implement NotasCallback; onCreate throws IllegalStateException otherwise,
 * so the fragment cannot run against any other activity.
 */
public class NotasFragment extends Fragment {

    // Used while the fragment is not attached to an activity
    private static final NotasCallback noOpCallback =
            (codNot, fuente, listState) -> { };
    /**
     * Set to the activity in onCreate and set back to the no-op in onDetach, so a dialog listener
     * that fires after detach calls nothing rather than a detached activity.
     */
    private NotasCallback callback = noOpCallback;

    /**
     * From the IsEncript preference; when true, group names, note date fields and note titles read
     * here go through CryptoUtil.decryptHex, and group names written here go through
     * CryptoUtil.encryptAes, both with encryptionKey.
     */
    private boolean isEncrypted;
    /**
     * Theme index from the temaApp preference, default 1; every dialog colours its header and body
     * only for values 1 to 7, so any other value keeps the layout's own backgrounds.
     */
    private int themeId;
    /**
     * Text size from the tamanoTexto preference, default 16; dialog and header titles use textSize
     * + 1, so 17 with the default, and entry and option text uses textSize itself.
     */
    private int textSize;
    private String groupCode;
    /**
     * KeyEncript preference after AppUtils.decodeText; passed to CryptoUtil for every encrypt and
     * decrypt in this class.
     */
    private String encryptionKey;
    /**
     * Scroll state of a list, first read from the STS argument, then saved before each callback;
     * refreshNotesList restores it into the notes list whenever it is not null.
     */
    private Parcelable listState;
    /**
     * Colour index of the group in the open create or edit dialog; the swatch listeners write it,
     * the dialog's OK handler reads it, and only values 1 to 30 have a swatch.
     */
    private int groupColor;
    /**
     * True from the moment a long press builds the group menu until that menu is dismissed or an
     * option is chosen; the picker's item click listener skips selection while it is true.
     */
    private boolean contextMenuOpen;

    /**
     * View references filled by bindViews from fragment_notas; all are null until
     * onActivityCreated has run bindViews.
     */
    private LinearLayout groupBox;
    private ListView notesList;
    /**
     * Set only while showGroupPicker builds its dialog; onCreateContextMenu reads it to find the
     * long-pressed group.
     */
    private ListView groupsList;
    private TextView groupTitle;
    private FloatingActionButton fabFolder;
    private FloatingActionButton fabAddFolder;
    private FloatingActionButton fabAdd;

    /**
     * Implemented by the host activity. Within this class fuente is one of select, filtrado,
     * alta1, alta2 or alta3, codNot is a note code or empty, and listState may be null.
     */
    interface NotasCallback {
        void onNoteAction(String codNot, String fuente, Parcelable listState);
    }

    /**
     * Runs last in onActivityCreated, after bindViews has set the three buttons, since they are
     * null before that.
     */
    private void setupListeners() {
        fabAdd.setOnClickListener(view -> showNewNoteDialog());
        fabFolder.setOnClickListener(view -> showGroupPicker());
        fabAddFolder.setOnClickListener(view -> showNewGroupDialog());
    }

    /**
     * Opens a dialog with a text box and a result list; OK, or the keyboard's done action, runs
     * searchNotes and fills the list, and tapping a result closes the dialog and reports that note
     * code with action select.
     */
    private void showSearchDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflaterBuscar = getActivity().getLayoutInflater();
        View searchView = inflaterBuscar.inflate(R.layout.dialog_buscar, null);

        LinearLayout searchDialogBox = searchView.findViewById(R.id.BuscarDialog);
        LinearLayout searchHeader = searchView.findViewById(R.id.LayoutCabe);

        // Header and body colours per theme 1 to 7; the same mapping is repeated in every dialog
        // of this class, so a new theme needs a case in each.
        switch (themeId) {
            case 1:
                searchHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                searchDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                searchHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                searchDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                searchHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                searchDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                searchHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                searchDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                searchHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                searchDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                searchHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                searchDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                searchHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                searchDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView titBuscar = searchView.findViewById(R.id.TitDialog);
        titBuscar.setTextSize(textSize + 1);
        EditText userInput = searchView.findViewById(R.id.TxtTitulo);
        userInput.setTextSize(textSize);

        final ListView searchList = searchView.findViewById(R.id.LstDialog);
        final FloatingActionButton fabOk = searchView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), themeId, fabOk);

        // The done key triggers the same handler as OK; returning false leaves the editor's own
        // done handling in place as well.
        userInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                fabOk.performClick();
            }
            return false;
        });

        alertDialog.setView(searchView);

        // fabOk's listener is attached after show and captures alertDialogResult, so a tap on a
        // result can cancel this dialog.
        final AlertDialog alertDialogResult = alertDialog.create();

        alertDialogResult.show();

        fabOk.setOnClickListener(view -> {

            // toggleSoftInput flips the keyboard state, which closes the keyboard left open by
            // typing before the results are listed.
            InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                inputManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }

            // Single quotes are stored as acute accents
            String title = userInput.getText().toString();
            title = title.replace("'", "´");

            // searchNotes swaps the accent back to a quote and lowercases both sides, so typing
            // O'Neil becomes O´Neil here and is compared as o'neil against titles read back the
            // same way.
            ArrayList<SearchItem> searchResults = searchNotes(title);

            // A new adapter on each OK press replaces the previous results; an empty text box
            // matches every undeleted note, since every string contains the empty string.
            SearchListAdapter lstRes = new SearchListAdapter(getActivity(), searchResults);
            searchList.setAdapter(lstRes);

            // Attached inside the OK handler, so it is set again on each search and always reads
            // the current adapter's rows.
            searchList.setOnItemClickListener((parent, view1, position, id) -> {

                alertDialogResult.cancel();
                SearchItem searchResult = (SearchItem) searchList.getItemAtPosition(position);
                // listState here comes from the search result list before the activity is told
                // which note code to select.
                listState = searchList.onSaveInstanceState();
                callback.onNoteAction(searchResult.getDetail(), "select", listState);
            });
        });
    }

    /**
     * Loads the group row by code to pre-fill its name and colour; OK then rewrites the group's
     * name, colour and timestamp and copies the new name and colour into each note of the group,
     * all under one timestamp.
     */
    private void showEditGroupDialog(String codGrp) {

        String nmGrp;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Column 1 of tNotasGrp is read as the name and column 2 as the colour, so this SELECT *
        // depends on the table's column order.
        Cursor cursor = db.rawQuery("SELECT * FROM tNotasGrp WHERE codGrp = '" + codGrp + "' ", null);

        if (cursor.moveToFirst()) {

            nmGrp = cursor.getString(1);
            // groupColor starts at the stored colour, so OK keeps the current colour unless a
            // swatch is tapped.
            groupColor = cursor.getInt(2);

            // If decryption throws, the stack trace is printed and the stored text is used
            // unchanged.
            if (isEncrypted) {
                try {
                    nmGrp = CryptoUtil.decryptHex(encryptionKey, nmGrp);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Quotes are stored as the acute accent, so they are swapped back for display; O´Neil
            // shows as O'Neil.
            nmGrp = nmGrp.replace("´", "'");
        } else {
            // With no row for this code, the name box receives null instead of a name.
            nmGrp = null;
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflaterNuevoGrupo = getActivity().getLayoutInflater();
        View addGroupView = inflaterNuevoGrupo.inflate(R.layout.dialog_grupo_nuevo, null);

        LinearLayout nuevoGrupoDialogBox = addGroupView.findViewById(R.id.NuevoGrupoDialog);
        LinearLayout addGroupHeader = addGroupView.findViewById(R.id.LayoutCabe);

        // Same theme colouring as showSearchDialog.
        switch (themeId) {
            case 1:
                addGroupHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                nuevoGrupoDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                addGroupHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                nuevoGrupoDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                addGroupHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                nuevoGrupoDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                addGroupHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                nuevoGrupoDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                addGroupHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                nuevoGrupoDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                addGroupHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                nuevoGrupoDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                addGroupHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                nuevoGrupoDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView titleNewGroup = addGroupView.findViewById(R.id.TitDialog);
        titleNewGroup.setTextSize(textSize + 1);
        // The shared new-group layout is reused for editing; only the title text changes here.
        String titDial = getString(R.string.btnEditar);
        titleNewGroup.setText(titDial);

        EditText userInput = addGroupView.findViewById(R.id.TxtTitulo);
        userInput.setTextSize(textSize);
        userInput.setText(nmGrp);

        final FloatingActionButton fabOk = addGroupView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), themeId, fabOk);

        final LinearLayout cajaColor = addGroupView.findViewById(R.id.Color);

        // Previews the stored colour: index 1 uses the no_color mipmap, 2 to 30 their drawables,
        // and any other value keeps the layout background.
        switch (groupColor) {
            case 1:
                cajaColor.setBackgroundResource(R.mipmap.no_color);
                break;
            case 2:
                cajaColor.setBackgroundResource(R.drawable.color02);
                break;
            case 3:
                cajaColor.setBackgroundResource(R.drawable.color03);
                break;
            case 4:
                cajaColor.setBackgroundResource(R.drawable.color04);
                break;
            case 5:
                cajaColor.setBackgroundResource(R.drawable.color05);
                break;
            case 6:
                cajaColor.setBackgroundResource(R.drawable.color06);
                break;
            case 7:
                cajaColor.setBackgroundResource(R.drawable.color07);
                break;
            case 8:
                cajaColor.setBackgroundResource(R.drawable.color08);
                break;
            case 9:
                cajaColor.setBackgroundResource(R.drawable.color09);
                break;
            case 10:
                cajaColor.setBackgroundResource(R.drawable.color10);
                break;
            case 11:
                cajaColor.setBackgroundResource(R.drawable.color11);
                break;
            case 12:
                cajaColor.setBackgroundResource(R.drawable.color12);
                break;
            case 13:
                cajaColor.setBackgroundResource(R.drawable.color13);
                break;
            case 14:
                cajaColor.setBackgroundResource(R.drawable.color14);
                break;
            case 15:
                cajaColor.setBackgroundResource(R.drawable.color15);
                break;
            case 16:
                cajaColor.setBackgroundResource(R.drawable.color16);
                break;
            case 17:
                cajaColor.setBackgroundResource(R.drawable.color17);
                break;
            case 18:
                cajaColor.setBackgroundResource(R.drawable.color18);
                break;
            case 19:
                cajaColor.setBackgroundResource(R.drawable.color19);
                break;
            case 20:
                cajaColor.setBackgroundResource(R.drawable.color20);
                break;
            case 21:
                cajaColor.setBackgroundResource(R.drawable.color21);
                break;
            case 22:
                cajaColor.setBackgroundResource(R.drawable.color22);
                break;
            case 23:
                cajaColor.setBackgroundResource(R.drawable.color23);
                break;
            case 24:
                cajaColor.setBackgroundResource(R.drawable.color24);
                break;
            case 25:
                cajaColor.setBackgroundResource(R.drawable.color25);
                break;
            case 26:
                cajaColor.setBackgroundResource(R.drawable.color26);
                break;
            case 27:
                cajaColor.setBackgroundResource(R.drawable.color27);
                break;
            case 28:
                cajaColor.setBackgroundResource(R.drawable.color28);
                break;
            case 29:
                cajaColor.setBackgroundResource(R.drawable.color29);
                break;
            case 30:
                cajaColor.setBackgroundResource(R.drawable.color30);
                break;
        }

        // Thirty swatches; each listener below writes its index to groupColor and previews it in
        // cajaColor, so the index a swatch writes must match the drawable it shows.
        final LinearLayout groupColor01 = addGroupView.findViewById(R.id.Color_01);
        final LinearLayout groupColor02 = addGroupView.findViewById(R.id.Color_02);
        final LinearLayout groupColor03 = addGroupView.findViewById(R.id.Color_03);
        final LinearLayout groupColor04 = addGroupView.findViewById(R.id.Color_04);
        final LinearLayout groupColor05 = addGroupView.findViewById(R.id.Color_05);
        final LinearLayout groupColor06 = addGroupView.findViewById(R.id.Color_06);
        final LinearLayout groupColor07 = addGroupView.findViewById(R.id.Color_07);
        final LinearLayout groupColor08 = addGroupView.findViewById(R.id.Color_08);
        final LinearLayout groupColor09 = addGroupView.findViewById(R.id.Color_09);
        final LinearLayout groupColor10 = addGroupView.findViewById(R.id.Color_10);

        final LinearLayout groupColor11 = addGroupView.findViewById(R.id.Color_11);
        final LinearLayout groupColor12 = addGroupView.findViewById(R.id.Color_12);
        final LinearLayout groupColor13 = addGroupView.findViewById(R.id.Color_13);
        final LinearLayout groupColor14 = addGroupView.findViewById(R.id.Color_14);
        final LinearLayout groupColor15 = addGroupView.findViewById(R.id.Color_15);
        final LinearLayout groupColor16 = addGroupView.findViewById(R.id.Color_16);
        final LinearLayout groupColor17 = addGroupView.findViewById(R.id.Color_17);
        final LinearLayout groupColor18 = addGroupView.findViewById(R.id.Color_18);
        final LinearLayout groupColor19 = addGroupView.findViewById(R.id.Color_19);
        final LinearLayout groupColor20 = addGroupView.findViewById(R.id.Color_20);

        final LinearLayout groupColor21 = addGroupView.findViewById(R.id.Color_21);
        final LinearLayout groupColor22 = addGroupView.findViewById(R.id.Color_22);
        final LinearLayout groupColor23 = addGroupView.findViewById(R.id.Color_23);
        final LinearLayout groupColor24 = addGroupView.findViewById(R.id.Color_24);
        final LinearLayout groupColor25 = addGroupView.findViewById(R.id.Color_25);
        final LinearLayout groupColor26 = addGroupView.findViewById(R.id.Color_26);
        final LinearLayout groupColor27 = addGroupView.findViewById(R.id.Color_27);
        final LinearLayout groupColor28 = addGroupView.findViewById(R.id.Color_28);
        final LinearLayout groupColor29 = addGroupView.findViewById(R.id.Color_29);
        final LinearLayout groupColor30 = addGroupView.findViewById(R.id.Color_30);

        alertDialog.setView(addGroupView);

        final AlertDialog alertDialogAdd = alertDialog.create();

        alertDialogAdd.show();

        // Swatch 1 resets to no colour, the same index a new group starts with.
        groupColor01.setOnClickListener(v -> {
            groupColor = 1;
            cajaColor.setBackgroundResource(R.mipmap.no_color);
        });

        groupColor02.setOnClickListener(v -> {
            groupColor = 2;
            cajaColor.setBackgroundResource(R.drawable.color02);
        });

        groupColor03.setOnClickListener(v -> {
            groupColor = 3;
            cajaColor.setBackgroundResource(R.drawable.color03);
        });
        groupColor04.setOnClickListener(v -> {
            groupColor = 4;
            cajaColor.setBackgroundResource(R.drawable.color04);
        });

        groupColor05.setOnClickListener(v -> {
            groupColor = 5;
            cajaColor.setBackgroundResource(R.drawable.color05);
        });

        groupColor06.setOnClickListener(v -> {
            groupColor = 6;
            cajaColor.setBackgroundResource(R.drawable.color06);
        });

        groupColor07.setOnClickListener(v -> {
            groupColor = 7;
            cajaColor.setBackgroundResource(R.drawable.color07);
        });
        groupColor08.setOnClickListener(v -> {
            groupColor = 8;
            cajaColor.setBackgroundResource(R.drawable.color08);
        });

        groupColor09.setOnClickListener(v -> {
            groupColor = 9;
            cajaColor.setBackgroundResource(R.drawable.color09);
        });

        groupColor10.setOnClickListener(v -> {
            groupColor = 10;
            cajaColor.setBackgroundResource(R.drawable.color10);
        });

        groupColor11.setOnClickListener(v -> {
            groupColor = 11;
            cajaColor.setBackgroundResource(R.drawable.color11);
        });

        groupColor12.setOnClickListener(v -> {
            groupColor = 12;
            cajaColor.setBackgroundResource(R.drawable.color12);
        });
        groupColor13.setOnClickListener(v -> {
            groupColor = 13;
            cajaColor.setBackgroundResource(R.drawable.color13);
        });

        groupColor14.setOnClickListener(v -> {
            groupColor = 14;
            cajaColor.setBackgroundResource(R.drawable.color14);
        });

        groupColor15.setOnClickListener(v -> {
            groupColor = 15;
            cajaColor.setBackgroundResource(R.drawable.color15);
        });

        groupColor16.setOnClickListener(v -> {
            groupColor = 16;
            cajaColor.setBackgroundResource(R.drawable.color16);
        });
        groupColor17.setOnClickListener(v -> {
            groupColor = 17;
            cajaColor.setBackgroundResource(R.drawable.color17);
        });

        groupColor18.setOnClickListener(v -> {
            groupColor = 18;
            cajaColor.setBackgroundResource(R.drawable.color18);
        });

        groupColor19.setOnClickListener(v -> {
            groupColor = 19;
            cajaColor.setBackgroundResource(R.drawable.color19);
        });

        groupColor20.setOnClickListener(v -> {
            groupColor = 20;
            cajaColor.setBackgroundResource(R.drawable.color20);
        });

        groupColor21.setOnClickListener(v -> {
            groupColor = 21;
            cajaColor.setBackgroundResource(R.drawable.color21);
        });
        groupColor22.setOnClickListener(v -> {
            groupColor = 22;
            cajaColor.setBackgroundResource(R.drawable.color22);
        });

        groupColor23.setOnClickListener(v -> {
            groupColor = 23;
            cajaColor.setBackgroundResource(R.drawable.color23);
        });

        groupColor24.setOnClickListener(v -> {
            groupColor = 24;
            cajaColor.setBackgroundResource(R.drawable.color24);
        });

        groupColor25.setOnClickListener(v -> {
            groupColor = 25;
            cajaColor.setBackgroundResource(R.drawable.color25);
        });

        groupColor26.setOnClickListener(v -> {
            groupColor = 26;
            cajaColor.setBackgroundResource(R.drawable.color26);
        });
        groupColor27.setOnClickListener(v -> {
            groupColor = 27;
            cajaColor.setBackgroundResource(R.drawable.color27);
        });

        groupColor28.setOnClickListener(v -> {
            groupColor = 28;
            cajaColor.setBackgroundResource(R.drawable.color28);
        });

        groupColor29.setOnClickListener(v -> {
            groupColor = 29;
            cajaColor.setBackgroundResource(R.drawable.color29);
        });

        groupColor30.setOnClickListener(v -> {
            groupColor = 30;
            cajaColor.setBackgroundResource(R.drawable.color30);
        });

        // The dialog closes before the name is checked, so an empty name just closes it with
        // nothing written.
        fabOk.setOnClickListener(view -> {
            alertDialogAdd.cancel();

            String nueNomGrp = userInput.getText().toString();
            // Quotes become the acute accent before storing, the reverse of the swap done after
            // loading.
            nueNomGrp = nueNomGrp.replace("'", "´");

            // The replacement keeps the length, so only an empty box is skipped; a name of spaces
            // is still saved.
            if (nueNomGrp.length() != 0) {
                String codigo;
                String gruColor;
                Date date = new Date();
                // Fourteen digits for year, month, day, hour, minute and second; Locale.US keeps
                // the digits ASCII whatever the device locale.
                SimpleDateFormat formaFecha = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                codigo = formaFecha.format(date);
                gruColor = String.valueOf(groupColor);

                // If encryption throws, the stack trace is printed and the plain name is written
                // instead.
                if (isEncrypted) {
                    try {
                        nueNomGrp = CryptoUtil.encryptAes(encryptionKey, nueNomGrp);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                SQLiteDatabase dbGrp = DatabaseManager.getInstance().openDatabase();
                // The group row takes the new name, colour and timestamp, keyed by the code passed
                // in.
                dbGrp.execSQL("UPDATE tNotasGrp SET nombre='" + nueNomGrp + "', color ='" + gruColor + "', timeStamp ='" + codigo + "' WHERE codGrp='" + codGrp + "'");
                // Notes keep their own copy of the group colour and name, so both tables are
                // updated with the same values and timestamp.
                dbGrp.execSQL("UPDATE tNotas SET color='" + gruColor + "', nomGrp ='" + nueNomGrp + "', timeStamp ='" + codigo + "' WHERE codGrp='" + codGrp + "'");
                DatabaseManager.getInstance().closeDatabase();

                // Called after each write to group data in this class, with the application
                // context.
                AppUtils.markSincroSynced(getActivity().getApplicationContext());

                // Tells the activity the filtered view changed, with no note code and no list
                // state.
                callback.onNoteAction("", "filtrado", null);


                // The title and list are reread from the database, so they show the new name and
                // colour when this group is the active filter.
                updateGroupTitle();
                refreshNotesList();
            }
        });
    }

    /**
     * Shows the group name for confirmation; OK marks the group row with isDel='true' and detaches
     * its notes instead of removing any row.
     */
    private void showDeleteGroupDialog(String codGrp) {

        String nmGrp;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM tNotasGrp WHERE codGrp = '" + codGrp + "' ", null);

        if (cursor.moveToFirst()) {

            nmGrp = cursor.getString(1);

            if (isEncrypted) {
                try {
                    nmGrp = CryptoUtil.decryptHex(encryptionKey, nmGrp);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            nmGrp = nmGrp.replace("´", "'");
        } else {
            nmGrp = null;
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflaterEliminar = getActivity().getLayoutInflater();
        View deleteView = inflaterEliminar.inflate(R.layout.dialog_eliminar, null);

        LinearLayout eliminarDialogBox = deleteView.findViewById(R.id.EliminarDialog);
        LinearLayout deleteHeader = deleteView.findViewById(R.id.LayoutCabe);

        // Same theme colouring as showSearchDialog.
        switch (themeId) {
            case 1:
                deleteHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                eliminarDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                deleteHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                eliminarDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                deleteHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                eliminarDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                deleteHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                eliminarDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                deleteHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                eliminarDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                deleteHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                eliminarDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                deleteHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                eliminarDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView titEliminar = deleteView.findViewById(R.id.TitDialog);
        titEliminar.setTextSize(textSize + 1);
        String titDial = getString(R.string.btnEliminar);
        titEliminar.setText(titDial);

        TextView txtEliminar = deleteView.findViewById(R.id.TxtMensaje);
        txtEliminar.setTextSize(textSize);
        // The decrypted name is shown as the message, or nothing when no row has this code.
        txtEliminar.setText(nmGrp);

        final FloatingActionButton fabOk = deleteView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), themeId, fabOk);

        alertDialog.setView(deleteView);

        final AlertDialog alertDialogResult = alertDialog.create();

        alertDialogResult.show();

        fabOk.setOnClickListener(view -> {
            alertDialogResult.cancel();
            String codigo;
            Date date = new Date();
            SimpleDateFormat formaFecha = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            codigo = formaFecha.format(date);
            SQLiteDatabase dbGrp = DatabaseManager.getInstance().openDatabase();
            // The group row stays in the table with isDel='true', so loadGroups, which keeps only
            // isDel='false', no longer lists it.
            dbGrp.execSQL("UPDATE tNotasGrp SET timeStamp='" + codigo + "', isDel='true' WHERE codGrp='" + codGrp + "'");
            // Notes of the group go back to no group: colour 1, empty code and name, group
            // position 0, stamped with the same time as the group row.
            dbGrp.execSQL("UPDATE tNotas SET color='1', codGrp ='', nomGrp ='', posGrp ='0', timeStamp ='" + codigo + "' WHERE codGrp='" + codGrp + "'");
            DatabaseManager.getInstance().closeDatabase();

            // The deleted group was the active filter: go back to showing all notes
            if (codGrp.equals(groupCode)) {
                // The preference changes with the field, so loadPreferences finds all-notes mode
                // next time instead of the deleted code.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putString("NotasCodGrp", "000000");
                editor.apply();
                groupCode = "000000";
            }

            // Marked after the writes, as in the edit dialog.
            AppUtils.markSincroSynced(getActivity().getApplicationContext());

            callback.onNoteAction("", "filtrado", null);

            // If the active group was deleted, groupCode is now 000000, so the header and list
            // switch to all notes.
            updateGroupTitle();
            refreshNotesList();
        });
    }

    private void updateGroupTitle() {

        String titGrupo;

        if (groupCode.equals("000000")) {
            titGrupo = getString(R.string.todo);
        } else {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM tNotasGrp WHERE codGrp = '" + groupCode + "' ", null);

            if (cursor.moveToFirst()) {
                titGrupo = cursor.getString(1);
                if (isEncrypted) {
                    try {
                        titGrupo = CryptoUtil.decryptHex(encryptionKey, titGrupo);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                titGrupo = titGrupo.replace("´", "'");
            } else {
                titGrupo = null;
            }
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }
        // A null title clears the header text.
        groupTitle.setText(titGrupo);
    }

    /**
     * Must run after bindViews, since it styles groupTitle, groupBox and the three buttons;
     * Integer.parseInt throws NumberFormatException if the stored size or theme is not a number.
     */
    private void loadPreferences() {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        textSize = Integer.parseInt(pref.getString("tamanoTexto", "16"));
        themeId = Integer.parseInt(pref.getString("temaApp", "1"));

        isEncrypted = pref.getBoolean("IsEncript", false);
        encryptionKey = pref.getString("KeyEncript", "");
        // The stored key is passed through AppUtils.decodeText before any crypto call uses it.
        encryptionKey = AppUtils.decodeText(encryptionKey);

        // Restores the group filter chosen earlier; 000000 when none was saved.
        groupCode = pref.getString("NotasCodGrp", "000000");
        groupTitle.setTextSize(textSize + 1);
        // Selected state lets a long title scroll if the layout sets marquee.
        groupTitle.setSelected(true);

        AppUtils.setCarpetItemBackground(themeId, groupBox);
        AppUtils.setFabBackgroundTint(getActivity(), themeId, fabFolder);
        AppUtils.setFabBackgroundTint(getActivity(), themeId, fabAddFolder);
        AppUtils.setFabBackgroundTint(getActivity(), themeId, fabAdd);

        // Enables onCreateOptionsMenu, which adds the search item from menu_notas.
        setHasOptionsMenu(true);
    }

    /**
     * Builds one Reminder per undeleted note of the active filter; all-notes mode orders by
     * posicion and a group by posGrp, so the two modes keep separate orders.
     */
    private ArrayList<Reminder> loadNotes() {

        ArrayList<Reminder> dataNotes = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor;

        if (groupCode.equals("000000")) {
            cursor = db.rawQuery("SELECT * FROM tNotas WHERE isDel='false' ORDER BY posicion", null);
        } else {
            cursor = db.rawQuery("SELECT * FROM tNotas WHERE codGrp  ='" + groupCode + "' AND isDel='false' ORDER BY posGrp", null);
        }
        if (cursor.moveToFirst()) {

            do {
                String aux;
                Reminder recordatorio = new Reminder();
                // Columns are read by index: 0 code, 1 title, 2 body, 5 type, 12 group, 3 date
                // field, so this depends on the tNotas column order.
                recordatorio.setCode(cursor.getString(0));
                recordatorio.setTitle(cursor.getString(1));
                recordatorio.setBody(cursor.getString(2));
                recordatorio.setType(cursor.getInt(5));
                recordatorio.setGroup(cursor.getString(12));

                // Only the column 3 value is decrypted and has its quotes restored here; title and
                // body are passed on as stored.
                aux = cursor.getString(3);

                if (isEncrypted) {
                    try {
                        aux = CryptoUtil.decryptHex(encryptionKey, aux);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                aux = aux.replace("´", "'");

                recordatorio.setDate(aux);

                dataNotes.add(recordatorio);
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return dataNotes;
    }

    /**
     * Returns the all-notes row first, then each undeleted group ordered by the stored nombre;
     * with encryption on, that order follows the stored text, not the shown name.
     */
    private ArrayList<DiaryEntry3> loadGroups() {

        ArrayList<DiaryEntry3> listGroups = new ArrayList<>();
        // The all-notes entry uses code 000000 and position 1; for real groups the position holds
        // the colour index, and 1 is the no-colour index used by the swatches.
        DiaryEntry3 rowGroup = new DiaryEntry3();
        rowGroup.setImagePath("000000");
        rowGroup.setText(getString(R.string.todo));
        rowGroup.setPosition(1);
        listGroups.add(rowGroup);

        SQLiteDatabase dbGrp = DatabaseManager.getInstance().openDatabase();
        // Named columns here, so this query does not depend on column order.
        Cursor cursor = dbGrp.rawQuery("SELECT codGrp, nombre, color FROM tNotasGrp WHERE isDel='false' ORDER BY nombre ", null);

        if (cursor.moveToFirst()) {

            do {
                String aux;
                rowGroup = new DiaryEntry3();

                rowGroup.setImagePath(cursor.getString(0));
                aux = cursor.getString(1);
                if (isEncrypted) {
                    try {
                        aux = CryptoUtil.decryptHex(encryptionKey, aux);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                aux = aux.replace("´", "'");
                rowGroup.setText(aux);
                // The colour index is carried in the position field that GroupListAdapter
                // receives.
                rowGroup.setPosition(cursor.getInt(2));
                listGroups.add(rowGroup);

            } while (cursor.moveToNext());
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return listGroups;
    }

    /**
     * Scans every undeleted note title in memory, decrypting each first, so the match works
     * whether titles are stored plain or encrypted.
     */
    private ArrayList<SearchItem> searchNotes(String text) {

        ArrayList<SearchItem> searchList = new ArrayList<>();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Locale localeShort = Locale.getDefault();
        // Lowercased with the default locale, the same locale used for each title below, so case
        // is ignored on both sides.
        String textShort = text.replace("´", "'").toLowerCase(localeShort);

        // Titles are read in posicion order, so results appear in the same order as the all-notes
        // list; the group filter is not applied.
        Cursor cursor = db.rawQuery("SELECT codNot, titulo FROM tNotas WHERE isDel='false' ORDER BY posicion ", null);

        if (cursor.moveToFirst()) {

            do {
                String titOrg;
                String titBus;

                titOrg = cursor.getString(1);

                if (isEncrypted) {
                    try {
                        titOrg = CryptoUtil.decryptHex(encryptionKey, titOrg);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                titBus = titOrg.replace("´", "'");

                // Substring match: searching neil finds a title stored as O´Neil, since it reads
                // back as o'neil.
                if (titBus.toLowerCase(localeShort).contains(textShort)) {
                    SearchItem rowSearch = new SearchItem();
                    // The note code is kept as the result's detail, which the search dialog hands
                    // to the callback.
                    rowSearch.setDetail(cursor.getString(0));
                    rowSearch.setTitle(titBus);
                    searchList.add(rowSearch);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return searchList;
    }

    /**
     * Registers a DatabaseHelper with DatabaseManager; it runs first in onActivityCreated because
     * every later step opens the database through it.
     */
    private void setupDatabase() {
        DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
    }

    /**
     * Rebuilds the notes adapter from loadNotes on every call; mode 1 is passed for all notes and
     * 2 for a group, together with the group code.
     */
    private void refreshNotesList() {
        ArrayList<Reminder> dataNotes;
        int listMode = groupCode.equals("000000") ? 1 : 2;
        dataNotes = loadNotes();
        NoteListAdapter lstTask = new NoteListAdapter(getActivity(), dataNotes, listMode, groupCode);
        notesList.setAdapter(lstTask);

        // Restored after setAdapter so the rows exist when the scroll position is applied.
        if (listState != null) {
            notesList.onRestoreInstanceState(listState);
        }
        // Drag and drop listeners are set only when the layout's ListView is the
        // ClsDragNDropListViewLeft subclass.
        if (notesList instanceof ClsDragNDropListViewLeft) {
            ((ClsDragNDropListViewLeft) notesList).setDropListener(dropListener);
            ((ClsDragNDropListViewLeft) notesList).setRemoveListener(removeListener);
            ((ClsDragNDropListViewLeft) notesList).setDragListener(dragListener);
        }

        notesList.setOnItemClickListener((parent, view, position, id) -> {
            Reminder codNote = (Reminder) notesList.getItemAtPosition(position);
            // The scroll state goes to the activity with the note code, so it can be handed back
            // through the STS argument.
            listState = notesList.onSaveInstanceState();
            callback.onNoteAction(codNote.getCode(), "select", listState);
        });
    }

    /**
     * getView is not null here because this runs from onActivityCreated, after onCreateView has
     * returned the layout.
     */
    private void bindViews() {
        groupBox = (LinearLayout) getView().findViewById(R.id.CajaGrupo);
        groupTitle = (TextView) getView().findViewById(R.id.TxtGrupo);
        notesList = (ListView) getView().findViewById(R.id.LstNotas);
        fabFolder = (FloatingActionButton) getView().findViewById(R.id.FabCarpeta);
        fabAddFolder = (FloatingActionButton) getView().findViewById(R.id.FabAddCarpeta);
        fabAdd = (FloatingActionButton) getView().findViewById(R.id.FabAdd);
    }

    /**
     * Three options each close the dialog and report alta1, alta2 or alta3 with the current scroll
     * state; the note itself is created elsewhere.
     */
    private void showNewNoteDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflaterTareasdat = getActivity().getLayoutInflater();
        View addTaskView = inflaterTareasdat.inflate(R.layout.dialog_notas_tipo, null);

        LinearLayout nuevoDialogBox = addTaskView.findViewById(R.id.TipoNotaDialog);
        LinearLayout addTaskHeader = addTaskView.findViewById(R.id.LayoutCabe);

        // Same theme colouring as showSearchDialog.
        switch (themeId) {
            case 1:
                addTaskHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                nuevoDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                addTaskHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                nuevoDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                addTaskHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                nuevoDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                addTaskHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                nuevoDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                addTaskHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                nuevoDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                addTaskHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                nuevoDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                addTaskHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                nuevoDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView titAddNota = addTaskView.findViewById(R.id.TitMenu);
        titAddNota.setTextSize(textSize + 1);
        titAddNota.setText(R.string.tipoNota);
        TextView Tip1 = addTaskView.findViewById(R.id.Tip1);
        Tip1.setTextSize(textSize);
        TextView Tip2 = addTaskView.findViewById(R.id.Tip2);
        Tip2.setTextSize(textSize);
        TextView Tip3 = addTaskView.findViewById(R.id.Tip3);
        Tip3.setTextSize(textSize);

        LinearLayout iconMenu1 = addTaskView.findViewById(R.id.OpTip1);
        LinearLayout iconMenu2 = addTaskView.findViewById(R.id.OpTip2);
        LinearLayout iconMenu3 = addTaskView.findViewById(R.id.OpTip3);
        AppUtils.setDefaultItemBackground(themeId, iconMenu1);
        AppUtils.setDefaultItemBackground(themeId, iconMenu2);
        AppUtils.setDefaultItemBackground(themeId, iconMenu3);

        ImageView imgTip1 = addTaskView.findViewById(R.id.OpImg1);
        ImageView imgTip2 = addTaskView.findViewById(R.id.OpImg2);
        ImageView imgTip3 = addTaskView.findViewById(R.id.OpImg3);

        AppUtils.setContextMenuIcon(themeId, imgTip1);
        AppUtils.setContextMenuIcon(themeId, imgTip2);
        AppUtils.setContextMenuIcon(themeId, imgTip3);

        alertDialog.setView(addTaskView);

        final AlertDialog alertDialogAddTask = alertDialog.create();

        alertDialogAddTask.show();

        // Each option saves the notes list scroll state before the callback, so the list can
        // return to the same place.
        iconMenu1.setOnClickListener(v -> {
            alertDialogAddTask.cancel();
            listState = notesList.onSaveInstanceState();
            callback.onNoteAction("", "alta1", listState);
        });

        iconMenu2.setOnClickListener(v -> {
            alertDialogAddTask.cancel();
            listState = notesList.onSaveInstanceState();
            callback.onNoteAction("", "alta2", listState);
        });

        iconMenu3.setOnClickListener(v -> {
            alertDialogAddTask.cancel();
            listState = notesList.onSaveInstanceState();
            callback.onNoteAction("", "alta3", listState);
        });
    }

    /**
     * Same colour grid and layout as editing, but starts with a blank name and colour 1; OK
     * inserts a new tNotasGrp row.
     */
    private void showNewGroupDialog() {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflaterNuevoGrupo = getActivity().getLayoutInflater();
        View addGroupView = inflaterNuevoGrupo.inflate(R.layout.dialog_grupo_nuevo, null);

        LinearLayout nuevoGrupoDialogBox = addGroupView.findViewById(R.id.NuevoGrupoDialog);
        LinearLayout addGroupHeader = addGroupView.findViewById(R.id.LayoutCabe);

        // Same theme colouring as showSearchDialog.
        switch (themeId) {
            case 1:
                addGroupHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                nuevoGrupoDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                addGroupHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                nuevoGrupoDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                addGroupHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                nuevoGrupoDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                addGroupHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                nuevoGrupoDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                addGroupHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                nuevoGrupoDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                addGroupHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                nuevoGrupoDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                addGroupHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                nuevoGrupoDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView titleNewGroup = addGroupView.findViewById(R.id.TitDialog);
        titleNewGroup.setTextSize(textSize + 1);
        String titDial = getString(R.string.titNuevoGrupo);
        titleNewGroup.setText(titDial);

        EditText userInput = addGroupView.findViewById(R.id.TxtTitulo);
        userInput.setTextSize(textSize);

        final FloatingActionButton fabOk = addGroupView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), themeId, fabOk);

        // Preview box; left with the layout's background until a swatch is tapped, while
        // groupColor is already 1.
        final LinearLayout cajaColor = addGroupView.findViewById(R.id.Color);

        final LinearLayout groupColor01 = addGroupView.findViewById(R.id.Color_01);
        final LinearLayout groupColor02 = addGroupView.findViewById(R.id.Color_02);
        final LinearLayout groupColor03 = addGroupView.findViewById(R.id.Color_03);
        final LinearLayout groupColor04 = addGroupView.findViewById(R.id.Color_04);
        final LinearLayout groupColor05 = addGroupView.findViewById(R.id.Color_05);
        final LinearLayout groupColor06 = addGroupView.findViewById(R.id.Color_06);
        final LinearLayout groupColor07 = addGroupView.findViewById(R.id.Color_07);
        final LinearLayout groupColor08 = addGroupView.findViewById(R.id.Color_08);
        final LinearLayout groupColor09 = addGroupView.findViewById(R.id.Color_09);
        final LinearLayout groupColor10 = addGroupView.findViewById(R.id.Color_10);
        final LinearLayout groupColor11 = addGroupView.findViewById(R.id.Color_11);
        final LinearLayout groupColor12 = addGroupView.findViewById(R.id.Color_12);
        final LinearLayout groupColor13 = addGroupView.findViewById(R.id.Color_13);
        final LinearLayout groupColor14 = addGroupView.findViewById(R.id.Color_14);
        final LinearLayout groupColor15 = addGroupView.findViewById(R.id.Color_15);
        final LinearLayout groupColor16 = addGroupView.findViewById(R.id.Color_16);
        final LinearLayout groupColor17 = addGroupView.findViewById(R.id.Color_17);
        final LinearLayout groupColor18 = addGroupView.findViewById(R.id.Color_18);
        final LinearLayout groupColor19 = addGroupView.findViewById(R.id.Color_19);
        final LinearLayout groupColor20 = addGroupView.findViewById(R.id.Color_20);

        final LinearLayout groupColor21 = addGroupView.findViewById(R.id.Color_21);
        final LinearLayout groupColor22 = addGroupView.findViewById(R.id.Color_22);
        final LinearLayout groupColor23 = addGroupView.findViewById(R.id.Color_23);
        final LinearLayout groupColor24 = addGroupView.findViewById(R.id.Color_24);
        final LinearLayout groupColor25 = addGroupView.findViewById(R.id.Color_25);
        final LinearLayout groupColor26 = addGroupView.findViewById(R.id.Color_26);
        final LinearLayout groupColor27 = addGroupView.findViewById(R.id.Color_27);
        final LinearLayout groupColor28 = addGroupView.findViewById(R.id.Color_28);
        final LinearLayout groupColor29 = addGroupView.findViewById(R.id.Color_29);
        final LinearLayout groupColor30 = addGroupView.findViewById(R.id.Color_30);

        // Reset because groupColor is shared with the edit dialog and may still hold that dialog's
        // colour.
        groupColor = 1;

        alertDialog.setView(addGroupView);

        final AlertDialog alertDialogAdd = alertDialog.create();

        alertDialogAdd.show();

        groupColor01.setOnClickListener(v -> {
            groupColor = 1;
            cajaColor.setBackgroundResource(R.mipmap.no_color);
        });

        groupColor02.setOnClickListener(v -> {
            groupColor = 2;
            cajaColor.setBackgroundResource(R.drawable.color02);
        });

        groupColor03.setOnClickListener(v -> {
            groupColor = 3;
            cajaColor.setBackgroundResource(R.drawable.color03);
        });
        groupColor04.setOnClickListener(v -> {
            groupColor = 4;
            cajaColor.setBackgroundResource(R.drawable.color04);
        });

        groupColor05.setOnClickListener(v -> {
            groupColor = 5;
            cajaColor.setBackgroundResource(R.drawable.color05);
        });

        groupColor06.setOnClickListener(v -> {
            groupColor = 6;
            cajaColor.setBackgroundResource(R.drawable.color06);
        });

        groupColor07.setOnClickListener(v -> {
            groupColor = 7;
            cajaColor.setBackgroundResource(R.drawable.color07);
        });
        groupColor08.setOnClickListener(v -> {
            groupColor = 8;
            cajaColor.setBackgroundResource(R.drawable.color08);
        });

        groupColor09.setOnClickListener(v -> {
            groupColor = 9;
            cajaColor.setBackgroundResource(R.drawable.color09);
        });

        groupColor10.setOnClickListener(v -> {
            groupColor = 10;
            cajaColor.setBackgroundResource(R.drawable.color10);
        });

        groupColor11.setOnClickListener(v -> {
            groupColor = 11;
            cajaColor.setBackgroundResource(R.drawable.color11);
        });

        groupColor12.setOnClickListener(v -> {
            groupColor = 12;
            cajaColor.setBackgroundResource(R.drawable.color12);
        });
        groupColor13.setOnClickListener(v -> {
            groupColor = 13;
            cajaColor.setBackgroundResource(R.drawable.color13);
        });

        groupColor14.setOnClickListener(v -> {
            groupColor = 14;
            cajaColor.setBackgroundResource(R.drawable.color14);
        });

        groupColor15.setOnClickListener(v -> {
            groupColor = 15;
            cajaColor.setBackgroundResource(R.drawable.color15);
        });

        groupColor16.setOnClickListener(v -> {
            groupColor = 16;
            cajaColor.setBackgroundResource(R.drawable.color16);
        });
        groupColor17.setOnClickListener(v -> {
            groupColor = 17;
            cajaColor.setBackgroundResource(R.drawable.color17);
        });

        groupColor18.setOnClickListener(v -> {
            groupColor = 18;
            cajaColor.setBackgroundResource(R.drawable.color18);
        });

        groupColor19.setOnClickListener(v -> {
            groupColor = 19;
            cajaColor.setBackgroundResource(R.drawable.color19);
        });

        groupColor20.setOnClickListener(v -> {
            groupColor = 20;
            cajaColor.setBackgroundResource(R.drawable.color20);
        });

        groupColor21.setOnClickListener(v -> {
            groupColor = 21;
            cajaColor.setBackgroundResource(R.drawable.color21);
        });
        groupColor22.setOnClickListener(v -> {
            groupColor = 22;
            cajaColor.setBackgroundResource(R.drawable.color22);
        });

        groupColor23.setOnClickListener(v -> {
            groupColor = 23;
            cajaColor.setBackgroundResource(R.drawable.color23);
        });

        groupColor24.setOnClickListener(v -> {
            groupColor = 24;
            cajaColor.setBackgroundResource(R.drawable.color24);
        });

        groupColor25.setOnClickListener(v -> {
            groupColor = 25;
            cajaColor.setBackgroundResource(R.drawable.color25);
        });

        groupColor26.setOnClickListener(v -> {
            groupColor = 26;
            cajaColor.setBackgroundResource(R.drawable.color26);
        });
        groupColor27.setOnClickListener(v -> {
            groupColor = 27;
            cajaColor.setBackgroundResource(R.drawable.color27);
        });

        groupColor28.setOnClickListener(v -> {
            groupColor = 28;
            cajaColor.setBackgroundResource(R.drawable.color28);
        });

        groupColor29.setOnClickListener(v -> {
            groupColor = 29;
            cajaColor.setBackgroundResource(R.drawable.color29);
        });

        groupColor30.setOnClickListener(v -> {
            groupColor = 30;
            cajaColor.setBackgroundResource(R.drawable.color30);
        });

        // As in editing, the dialog closes first, so an empty name closes it with nothing
        // inserted.
        fabOk.setOnClickListener(view -> {
            alertDialogAdd.cancel();

            String nueNomGrp = userInput.getText().toString();
            nueNomGrp = nueNomGrp.replace("'", "´");

            if (nueNomGrp.length() != 0) {
                String codGrp;
                String gruColor;
                Date date = new Date();
                SimpleDateFormat formaFecha = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                // The creation time in yyyyMMddHHmmss form serves as both the new group's code and
                // its timestamp.
                codGrp = formaFecha.format(date);
                gruColor = "" + groupColor + "";

                // If encryption throws, the plain name is inserted.
                if (isEncrypted) {
                    try {
                        nueNomGrp = CryptoUtil.encryptAes(encryptionKey, nueNomGrp);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                SQLiteDatabase dbInsertar = DatabaseManager.getInstance().openDatabase();
                // New groups start with isDel='false', the value loadGroups filters on.
                dbInsertar.execSQL("INSERT INTO tNotasGrp (codGrp, nombre, color, timeStamp, isDel) VALUES ('" + codGrp + "', '" + nueNomGrp + "', '" + gruColor + "', '" + codGrp + "', 'false')");

                // No callback or list refresh follows, unlike edit and delete; the new group has
                // no notes yet, and the picker reloads groups each time it opens.
                AppUtils.markSincroSynced(getActivity().getApplicationContext());

                DatabaseManager.getInstance().closeDatabase();
            }
        });

    }

    /**
     * Reads the list state the activity placed in the arguments under STS; this throws if the
     * fragment was created without arguments.
     */
    private void restoreListState() {
        Bundle args = getArguments();
        listState = args.getParcelable("STS");
    }

    /**
     * Lists all notes plus each group; tapping one makes it the filter, saves it to NotasCodGrp,
     * refreshes and reports filtrado, while a long press goes to onCreateContextMenu.
     */
    private void showGroupPicker() {
        // Cleared so a flag left by an earlier picker cannot block selection.
        contextMenuOpen = false;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflaterSeleccionarGrupo = getActivity().getLayoutInflater();
        View selectGroupView = inflaterSeleccionarGrupo.inflate(R.layout.dialog_grupos_seleccionar, null);

        LinearLayout selecDialogBox = selectGroupView.findViewById(R.id.GruposSeleccionarDialog);
        LinearLayout selecHeader = selectGroupView.findViewById(R.id.LayoutCabe);

        switch (themeId) {
            case 1:
                selecHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                selecDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                selecHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                selecDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                selecHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                selecDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                selecHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                selecDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                selecHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                selecDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                selecHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                selecDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                selecHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                selecDialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView titleSelec = selectGroupView.findViewById(R.id.TitDialog);
        titleSelec.setTextSize(textSize + 1);

        groupsList = selectGroupView.findViewById(R.id.LstDialog);
        // Groups are read fresh each time the picker opens, so groups added or changed since then
        // appear.
        ArrayList<DiaryEntry3> groupData = loadGroups();

        GroupListAdapter lstSeleccionar = new GroupListAdapter(getActivity(), groupData);
        groupsList.setAdapter(lstSeleccionar);

        // Registration routes long presses on this list to onCreateContextMenu.
        registerForContextMenu(groupsList);

        alertDialog.setView(selectGroupView);

        final AlertDialog alertDialogResult = alertDialog.create();

        alertDialogResult.show();

        groupsList.setOnItemClickListener((parent, view, position, id) -> {
            // The dialog closes on every tap, even when the selection is skipped.
            alertDialogResult.cancel();

            // A long press opens the context menu instead of selecting the group
            if (!contextMenuOpen) {
                // The group code is carried in the entry's image path field, 000000 for the
                // all-notes row.
                DiaryEntry3 codGrp = (DiaryEntry3) groupsList.getItemAtPosition(position);
                groupCode = codGrp.getImagePath();

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putString("NotasCodGrp", groupCode);
                editor.apply();

                // Saved before the refresh, which restores it, so the filtered list keeps the
                // current scroll position.
                listState = notesList.onSaveInstanceState();
                updateGroupTitle();
                refreshNotesList();

                callback.onNoteAction("", "filtrado", listState);
            }
        });
    }

    /**
     * On drop, hands the start and end indexes to NoteListAdapter.moveItem and redraws the visible
     * rows without building a new adapter.
     */
    private final PickerListener dropListener = new PickerListener() {
        @Override
        public void onValueChanged(int from, int to) {

            ListAdapter la = notesList.getAdapter();
            // Only NoteListAdapter supports moving; any other adapter leaves the drop without
            // effect.
            if (la instanceof NoteListAdapter) {
                ((NoteListAdapter) la).moveItem(from, to);
                notesList.invalidateViews();
            }
        }
    };

    private final Marker removeListener = new Marker() {
    };

    /**
     * The first method hides the dragged row, saves its background and swaps in the drag drawable;
     * the second shows it again and restores that background, so the two calls must come in pairs
     * for the same row.
     */
    private final ListItemListener dragListener = new ListItemListener() {

        // Holds one row's background between the two calls; a second start before an end would
        // overwrite it.
        private Drawable defaultBackground;

        @Override
        public void onMenuClick(View itemView) {
            itemView.setVisibility(View.INVISIBLE);
            defaultBackground = itemView.getBackground();
            itemView.setBackgroundResource(R.drawable.lst_fondo_item_color_dragdrop);
            // The pointer image is hidden with the row and shown again with it; rows without
            // imgPuntero are skipped.
            ImageView img = itemView.findViewById(R.id.imgPuntero);
            if (img != null) {
                img.setVisibility(View.INVISIBLE);
            }

        }

        @Override
        public void onButtonClick(View itemView) {
            itemView.setVisibility(View.VISIBLE);
            itemView.setBackground(defaultBackground);
            ImageView img = itemView.findViewById(R.id.imgPuntero);
            if (img != null) {
                img.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onItemClick(int button, int tag, ListView list) {
        }

    };

    /**
     * Order matters: the database helper before any query, list state before refreshNotesList uses
     * it, views before preferences style them, preferences before groupCode and the theme are
     * read.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupDatabase();
        restoreListState();
        bindViews();
        loadPreferences();
        updateGroupTitle();
        refreshNotesList();
        setupListeners();
    }

    /**
     * Fails fast with IllegalStateException when the host activity does not implement
     * NotasCallback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity instanceof NotasCallback) {
            callback = (NotasCallback) activity;
        } else {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
    }

    /**
     * Called only because loadPreferences set setHasOptionsMenu(true).
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_notas, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only BuscarNota opens a dialog; for every item the super call's result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == R.id.BuscarNota) {
            showSearchDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The layout must contain every id bindViews looks up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_notas, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // From here on callbacks go to the no-op until onCreate runs again.
        callback = noOpCallback;
    }

    /**
     * Adds no ContextMenu items; instead shows a themed dialog with edit and delete for the
     * long-pressed group, after setting contextMenuOpen so the picker's click listener skips
     * selection.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        contextMenuOpen = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Only groupsList is registered in this class, so menuInfo always points into its rows.
        DiaryEntry3 codGrp = (DiaryEntry3) groupsList.getItemAtPosition(info.position);
        String codigoGrupo = codGrp.getImagePath();
        String nombreGrupo = codGrp.getText();

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflaterContexGrupos = getActivity().getLayoutInflater();
        View showMenuView = inflaterContexGrupos.inflate(R.layout.context_menu_grupos, null);

        LinearLayout contexDialogMenu = showMenuView.findViewById(R.id.ContextMenuTareasdat);
        LinearLayout contexHeader = showMenuView.findViewById(R.id.LayoutCabe);

        switch (themeId) {
            case 1:
                contexHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                contexDialogMenu.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                contexHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                contexDialogMenu.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                contexHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                contexDialogMenu.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                contexHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                contexDialogMenu.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                contexHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                contexDialogMenu.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                contexHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                contexDialogMenu.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                contexHeader.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                contexDialogMenu.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView titMenu = showMenuView.findViewById(R.id.TitMenu);
        titMenu.setTextSize(textSize + 1);
        // The shown name comes from the list entry, already decrypted with quotes restored.
        titMenu.setText(nombreGrupo);

        TextView editGrupo = showMenuView.findViewById(R.id.EditarGrupo);
        editGrupo.setTextSize(textSize);
        TextView deleteGrupo = showMenuView.findViewById(R.id.EliminarGrupo);
        deleteGrupo.setTextSize(textSize);

        LinearLayout opEditGrupo = showMenuView.findViewById(R.id.OpEditarGrupo);
        LinearLayout opDeleteGrupo = showMenuView.findViewById(R.id.OpEliminarGrupo);
        AppUtils.setDefaultItemBackground(themeId, opEditGrupo);
        AppUtils.setDefaultItemBackground(themeId, opDeleteGrupo);

        alertDialog.setView(showMenuView);

        final AlertDialog alertDialogMenu = alertDialog.create();

        alertDialogMenu.show();

        // Each option clears the flag itself before opening the next dialog, so the picker selects
        // normally afterwards.
        opEditGrupo.setOnClickListener(view -> {
            alertDialogMenu.cancel();
            contextMenuOpen = false;
            showEditGroupDialog(codigoGrupo);
        });

        opDeleteGrupo.setOnClickListener(view -> {
            alertDialogMenu.cancel();
            contextMenuOpen = false;
            showDeleteGroupDialog(codigoGrupo);
        });

        // Cancel also dismisses, so the flag is cleared however the menu closes.
        alertDialogMenu.setOnDismissListener(dialog -> contextMenuOpen = false);
    }
}
