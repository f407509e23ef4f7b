/*
 * Shows the avisos stored in SQLite, either all of them or only those of one group, and lets the
 * user search them, pick a group, and create, rename, recolor or delete groups through themed
 * dialogs. On activity creation it sets up the database manager, reads saved list state from the
 * arguments, binds views, reads preferences, then fills the group title and the list. The chosen
 * group lives both in selectedGroupCode and in the "AvisosCodGrp" preference, and "000000" means
 * no filter. When encryption is on, stored titles, notes and group names pass through CryptoUtil,
 * and around every write and read apostrophes are swapped with ´. User actions reach the host
 * activity through OnAvisoActionListener as an action string plus the list's saved scroll state.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Holds no aviso data between refreshes: besides view references and settings copied from
 * preferences, each list is rebuilt from the database every time it is shown.
 */
public class AvisosFragment extends Fragment {

    // Callback hacia la actividad
    interface OnAvisoActionListener {
        /**
         * Gets the aviso code, which is empty when none applies, and an action string. This
         * fragment sends "select", "alta" or "filtrado" as the action. The saved ListView state is
         * null after group edits and deletions.
         */
        void onAvisoAction(String codAvi, String action, Parcelable listState);
    }

    // Callback por defecto
    private static OnAvisoActionListener NO_OP_LISTENER = (codAvi, action, listState) -> {};
    /**
     * Starts as the do-nothing lambda so calls do no harm before onCreate and after onDetach.
     * onCreate swaps in the host activity.
     */
    private OnAvisoActionListener actionListener = NO_OP_LISTENER;

    /**
     * Base font size in sp from the "tamanoTexto" preference. Dialog and header titles use one
     * more than this, for example 17 when the preference is 16.
     */
    private int textSize;
    private String encryptionKey;
    /**
     * When true, titles, notes and group names are decrypted after reading and group names are
     * encrypted before writing, all with encryptionKey.
     */
    private boolean isEncrypted;
    /**
     * When true, list priorities come from the days left until the aviso instead of the stored
     * priority column.
     */
    private boolean isAutoColor;
    /**
     * Theme number from "temaApp". The dialog switches handle only 1 to 7; any other value leaves
     * the layouts' own backgrounds.
     */
    private int themeId;
    /**
     * Saved scroll state of a list. It is taken before control passes to the activity and is
     * restored on the next refresh.
     */
    private Parcelable listState;
    /**
     * Color number from 1 to 30, shared by both group dialogs. The edit dialog loads it from the
     * row and the new-group dialog resets it to 1. Each color tile click overwrites it, and OK
     * reads whatever it holds last.
     */
    private int groupColor;
    /**
     * Set while the long-press menu on the group list is up, so the item click that may follow
     * does not also select the group.
     */
    private boolean isContextMenuOpen;
    /**
     * Code of the group that filters the list. "000000" means every non-deleted aviso is shown.
     */
    private String selectedGroupCode;
    private LinearLayout groupBox;
    private TextView groupTitleView;
    /**
     * groupsListView is reassigned each time the group selector opens, and onCreateContextMenu
     * reads the long-pressed item from it.
     */
    private ListView avisosListView, groupsListView;
    private FloatingActionButton carpetaFab,addCarpetaFab,addAvisoFab;


    // Configura los listeners de botones
    private void setupClickListeners() {
        // Called last in onActivityCreated, after bindViews has filled the three button fields.
        // Add creates an aviso through the activity, the folder button opens the group selector,
        // and the add-folder button opens the new-group dialog.
        addAvisoFab.setOnClickListener(v -> onAddAvisoClicked());
        carpetaFab.setOnClickListener(v -> showGroupSelector());
        addCarpetaFab.setOnClickListener(v -> showNewGroupDialog());
    }

    // Muestra diálogo de búsqueda de avisos
    private void showSearchDialog() {
        // Builds a themed dialog with a text field and a result list. Nothing is queried until OK
        // is pressed, either by tapping it or through the keyboard's Done action.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_buscar, null);

        LinearLayout dialogBox = (LinearLayout) dialogView.findViewById(R.id.BuscarDialog);
        LinearLayout headerBox = (LinearLayout) dialogView.findViewById(R.id.LayoutCabe);

        // Colores según tema
        switch (themeId) {
            // Each theme pairs a bar color for the header with an app color for the body. The same
            // seven-case switch appears in every dialog of this fragment, so a new theme must be
            // added to each of them.
            case 1:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.TitDialog);
        dialogTitle.setTextSize(textSize + 1);

        EditText searchField = (EditText) dialogView.findViewById(R.id.TxtTitulo);
        searchField.setTextSize(textSize);

        ListView resultsList = (ListView) dialogView.findViewById(R.id.LstDialog);
        FloatingActionButton okBtn = (FloatingActionButton) dialogView.findViewById(R.id.FabOk);
        // The OK button gets its theme tint from AppUtils, as in every dialog here.
        AppUtils.setFabBackgroundTint(getActivity(), themeId, okBtn);

        // Búsqueda con Enter
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            // Done on the keyboard is routed through the OK button, so both paths run the same
            // search.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                okBtn.performClick();
            }
            // Returning false lets the editor still apply its default handling for the action.
            return false;
        });

        builder.setView(dialogView);
        AlertDialog searchDialog = builder.create();
        // The OK listener is attached right after show, on the same call, so it is in place before
        // the user can tap.
        searchDialog.show();

        // Ejecutar búsqueda
        okBtn.setOnClickListener(v -> {
            // Hides the keyboard before showing results so the list is not covered.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            }

            // Apostrophes become ´ here, and searchAvisos turns them back into ' before comparing,
            // so the conversion cancels out and titles are matched as they are displayed.
            ArrayList<SearchItem> searchResults = searchAvisos(searchField.getText().toString().replace("'", "´"));
            // Each press replaces earlier results with a fresh adapter. An empty field matches
            // every non-deleted title, because contains("") is always true.
            resultsList.setAdapter(new SearchListAdapter(getActivity(), searchResults));

            resultsList.setOnItemClickListener((parent, view, position, id) -> {
                searchDialog.cancel();
                SearchItem selectedItem = (SearchItem) resultsList.getItemAtPosition(position);
                // The saved state belongs to the results list, not the main list, and that is what
                // the activity receives.
                listState = resultsList.onSaveInstanceState();
                // getDetail holds the codAvi that searchAvisos stored for the row.
                actionListener.onAvisoAction(selectedItem.getDetail(), "select", listState);
            });
        });
    }

    // Muestra diálogo para editar grupo
    private void showEditGroupDialog(String groupCode) {
        // Reads the group's name and color and fills a themed dialog with them. On OK it writes
        // the new name and color to the group row and to every aviso in that group.
        AlertDialog.Builder builder;
        AlertDialog groupDialog;
        LayoutInflater inflater;
        View dialogView;
        LinearLayout dialogBox, headerBox, colorDisplay;
        EditText titleField;
        FloatingActionButton okBtn;
        ImageButton okImgBtn;
        LinearLayout colorOptions[] = new LinearLayout[30];
        // Tile i in this array maps to color number i + 1, so Color_01 is color 1 and Color_30 is
        // color 30.
        int[] colorViewIds = {R.id.Color_01, R.id.Color_02, R.id.Color_03, R.id.Color_04, R.id.Color_05, R.id.Color_06, R.id.Color_07, R.id.Color_08, R.id.Color_09, R.id.Color_10,
                R.id.Color_11, R.id.Color_12, R.id.Color_13, R.id.Color_14, R.id.Color_15, R.id.Color_16, R.id.Color_17, R.id.Color_18, R.id.Color_19, R.id.Color_20,
                R.id.Color_21, R.id.Color_22, R.id.Color_23, R.id.Color_24, R.id.Color_25, R.id.Color_26, R.id.Color_27, R.id.Color_28, R.id.Color_29, R.id.Color_30 };
        String groupName = null;

        // Carga datos del grupo
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Column 1 is the name and column 2 the color. When no row matches, groupName stays null,
        // the field starts empty, and groupColor keeps the value left by an earlier dialog.
        Cursor groupCursor = db.rawQuery("SELECT * FROM tAvisosGrp WHERE codGrp = '" + groupCode + "' ", null);
        if (groupCursor.moveToFirst()) {
            groupName = groupCursor.getString(1);
            groupColor = groupCursor.getInt(2);

            // A failed decryption is only logged, and the stored text is left as the name.
            if (isEncrypted) {
                try {
                    groupName = CryptoUtil.decryptHex(encryptionKey, groupName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Stored names carry ´ in place of '; this puts the apostrophe back for display.
            groupName = groupName.replace("´", "'");
        }
        // Cursor and database are released before any dialog work, pairing each openDatabase with
        // a closeDatabase.
        groupCursor.close();
        DatabaseManager.getInstance().closeDatabase();

        builder = new AlertDialog.Builder(getActivity());
        inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.dialog_grupo_nuevo, null);

        dialogBox = (LinearLayout) dialogView.findViewById(R.id.NuevoGrupoDialog);
        headerBox = (LinearLayout) dialogView.findViewById(R.id.LayoutCabe);

        // Colores según tema
        switch (themeId) {
            case 1:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.TitDialog);
        dialogTitle.setTextSize(textSize+1);
        // Uses the same layout as the new-group dialog, retitled with the edit string.
        dialogTitle.setText(getString(R.string.btnEditar));

        titleField = (EditText) dialogView.findViewById(R.id.TxtTitulo);
        titleField.setTextSize(textSize);
        // A null groupName leaves the field empty.
        titleField.setText(groupName);

        okBtn = (FloatingActionButton) dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), themeId, okBtn);

        // Botón de color preview
        colorDisplay = (LinearLayout) dialogView.findViewById(R.id.Color);
        // Mostrar color actual
        switch (groupColor) {
            // Shows the current color: 1 uses the no_color image and 2 to 30 their drawables. Any
            // other value leaves the preview with its layout background.
            case 1: colorDisplay.setBackgroundResource(R.mipmap.no_color); break;
            case 2: colorDisplay.setBackgroundResource(R.drawable.color02); break;
            case 3: colorDisplay.setBackgroundResource(R.drawable.color03); break;
            case 4: colorDisplay.setBackgroundResource(R.drawable.color04); break;
            case 5: colorDisplay.setBackgroundResource(R.drawable.color05); break;
            case 6: colorDisplay.setBackgroundResource(R.drawable.color06); break;
            case 7: colorDisplay.setBackgroundResource(R.drawable.color07); break;
            case 8: colorDisplay.setBackgroundResource(R.drawable.color08); break;
            case 9: colorDisplay.setBackgroundResource(R.drawable.color09); break;
            case 10: colorDisplay.setBackgroundResource(R.drawable.color10); break;
            case 11: colorDisplay.setBackgroundResource(R.drawable.color11); break;
            case 12: colorDisplay.setBackgroundResource(R.drawable.color12); break;
            case 13: colorDisplay.setBackgroundResource(R.drawable.color13); break;
            case 14: colorDisplay.setBackgroundResource(R.drawable.color14); break;
            case 15: colorDisplay.setBackgroundResource(R.drawable.color15); break;
            case 16: colorDisplay.setBackgroundResource(R.drawable.color16); break;
            case 17: colorDisplay.setBackgroundResource(R.drawable.color17); break;
            case 18: colorDisplay.setBackgroundResource(R.drawable.color18); break;
            case 19: colorDisplay.setBackgroundResource(R.drawable.color19); break;
            case 20: colorDisplay.setBackgroundResource(R.drawable.color20); break;
            case 21: colorDisplay.setBackgroundResource(R.drawable.color21); break;
            case 22: colorDisplay.setBackgroundResource(R.drawable.color22); break;
            case 23: colorDisplay.setBackgroundResource(R.drawable.color23); break;
            case 24: colorDisplay.setBackgroundResource(R.drawable.color24); break;
            case 25: colorDisplay.setBackgroundResource(R.drawable.color25); break;
            case 26: colorDisplay.setBackgroundResource(R.drawable.color26); break;
            case 27: colorDisplay.setBackgroundResource(R.drawable.color27); break;
            case 28: colorDisplay.setBackgroundResource(R.drawable.color28); break;
            case 29: colorDisplay.setBackgroundResource(R.drawable.color29); break;
            case 30: colorDisplay.setBackgroundResource(R.drawable.color30); break;
        }

        // Opciones de color
        for (int i = 0; i < 30; i++) {
            // Each iteration makes its own final copy so every lambda captures its own number; for
            // example i = 4 gives color 5.
            final int colorIndex = i + 1;
            colorOptions[i] = (LinearLayout) dialogView.findViewById(colorViewIds[i]);
            colorOptions[i].setOnClickListener(v -> {
                // Writes straight to the field, so the chosen color is kept until OK even though
                // the dialog holds no copy of it.
                groupColor = colorIndex;
                switch (colorIndex) {
                    case 1: colorDisplay.setBackgroundResource(R.mipmap.no_color); break;
                    case 2: colorDisplay.setBackgroundResource(R.drawable.color02); break;
                    case 3: colorDisplay.setBackgroundResource(R.drawable.color03); break;
                    case 4: colorDisplay.setBackgroundResource(R.drawable.color04); break;
                    case 5: colorDisplay.setBackgroundResource(R.drawable.color05); break;
                    case 6: colorDisplay.setBackgroundResource(R.drawable.color06); break;
                    case 7: colorDisplay.setBackgroundResource(R.drawable.color07); break;
                    case 8: colorDisplay.setBackgroundResource(R.drawable.color08); break;
                    case 9: colorDisplay.setBackgroundResource(R.drawable.color09); break;
                    case 10: colorDisplay.setBackgroundResource(R.drawable.color10); break;
                    case 11: colorDisplay.setBackgroundResource(R.drawable.color11); break;
                    case 12: colorDisplay.setBackgroundResource(R.drawable.color12); break;
                    case 13: colorDisplay.setBackgroundResource(R.drawable.color13); break;
                    case 14: colorDisplay.setBackgroundResource(R.drawable.color14); break;
                    case 15: colorDisplay.setBackgroundResource(R.drawable.color15); break;
                    case 16: colorDisplay.setBackgroundResource(R.drawable.color16); break;
                    case 17: colorDisplay.setBackgroundResource(R.drawable.color17); break;
                    case 18: colorDisplay.setBackgroundResource(R.drawable.color18); break;
                    case 19: colorDisplay.setBackgroundResource(R.drawable.color19); break;
                    case 20: colorDisplay.setBackgroundResource(R.drawable.color20); break;
                    case 21: colorDisplay.setBackgroundResource(R.drawable.color21); break;
                    case 22: colorDisplay.setBackgroundResource(R.drawable.color22); break;
                    case 23: colorDisplay.setBackgroundResource(R.drawable.color23); break;
                    case 24: colorDisplay.setBackgroundResource(R.drawable.color24); break;
                    case 25: colorDisplay.setBackgroundResource(R.drawable.color25); break;
                    case 26: colorDisplay.setBackgroundResource(R.drawable.color26); break;
                    case 27: colorDisplay.setBackgroundResource(R.drawable.color27); break;
                    case 28: colorDisplay.setBackgroundResource(R.drawable.color28); break;
                    case 29: colorDisplay.setBackgroundResource(R.drawable.color29); break;
                    case 30: colorDisplay.setBackgroundResource(R.drawable.color30); break;
                }
            });
        }

        builder.setView(dialogView);
        groupDialog = builder.create();
        groupDialog.show();

        // Guardar cambios
        okImgBtn = okBtn;
        okImgBtn.setOnClickListener(v -> {
            // The dialog closes before validation, so an empty name just closes it without saving.
            groupDialog.cancel();
            String finalName = titleField.getText().toString().replace("'", "´");
            // The swap keeps the length the same, so only a truly empty field is rejected. Names
            // made only of spaces pass.
            if (finalName.length() != 0) {
                Date currentDate = new Date();
                // The 14-digit year-to-second timestamp uses Locale.US, so its digits stay ASCII
                // whatever the device locale.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                String timeStamp = dateFormat.format(currentDate);

                // If encryption fails, the error is only logged and the plain name is written.
                if (isEncrypted) {
                    try {
                        finalName = CryptoUtil.encryptAes(encryptionKey,finalName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                SQLiteDatabase db1 = DatabaseManager.getInstance().openDatabase();
                // Renames and recolors the group row itself and refreshes its timestamp.
                db1.execSQL("UPDATE tAvisosGrp SET nombre='" + finalName + "', color ='" + groupColor + "', timeStamp ='" + timeStamp + "' WHERE codGrp='" + groupCode + "'");
                // Copies the same name and color onto every aviso row of the group, keeping their
                // nomGrp and color columns in step with the group.
                db1.execSQL("UPDATE tAvisos SET color='" + groupColor + "', nomGrp ='" + finalName + "', timeStamp ='" + timeStamp + "' WHERE codGrp='" + groupCode + "'");
                DatabaseManager.getInstance().closeDatabase();
                // Every group change in this fragment ends with this AppUtils call on the
                // application context.
                AppUtils.markSincroSynced(getActivity().getApplicationContext());

                // Tells the activity the filter changed, passing a null list state.
                actionListener.onAvisoAction("", "filtrado", null);
                // Redraws the header in case the edited group is the selected one, then reloads
                // the list so the new color shows.
                updateGroupTitle();
                refreshAvisosList();
            }
        });
    }

    // Muestra diálogo para confirmar eliminación de grupo
    private void showDeleteGroupDialog(String groupCode) {
        // Asks for confirmation with the group name shown, then marks the group deleted and moves
        // its avisos out of it.
        AlertDialog.Builder builder;
        AlertDialog deleteDialog;
        LayoutInflater inflater;
        View dialogView;
        LinearLayout dialogBox, headerBox;
        TextView messageField;
        FloatingActionButton okBtn;
        ImageButton okImgBtn;
        String groupName = null;

        // Carga nombre del grupo
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Only column 1, the name, is used. A missing row leaves the message empty.
        Cursor nameCursor = db.rawQuery("SELECT * FROM tAvisosGrp WHERE codGrp = '" + groupCode + "' ", null);
        if (nameCursor.moveToFirst()) {
            groupName = nameCursor.getString(1);
            if (isEncrypted) {
                try {
                    groupName = CryptoUtil.decryptHex(encryptionKey, groupName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            groupName = groupName.replace("´", "'");
        }
        nameCursor.close();
        DatabaseManager.getInstance().closeDatabase();

        builder = new AlertDialog.Builder(getActivity());
        inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.dialog_eliminar, null);

        dialogBox = (LinearLayout) dialogView.findViewById(R.id.EliminarDialog);
        headerBox = (LinearLayout) dialogView.findViewById(R.id.LayoutCabe);

        // Colores según tema
        switch (themeId) {
            case 1:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.TitDialog);
        dialogTitle.setTextSize(textSize+1);
        // Reuses dialog_eliminar, with the delete string as title and the group name as the
        // message.
        dialogTitle.setText(getString(R.string.btnEliminar));

        messageField = (TextView) dialogView.findViewById(R.id.TxtMensaje);
        messageField.setTextSize(textSize);
        messageField.setText(groupName);

        okBtn = (FloatingActionButton) dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), themeId, okBtn);

        builder.setView(dialogView);
        deleteDialog = builder.create();
        deleteDialog.show();

        // Confirmar eliminación
        okImgBtn = okBtn;
        okImgBtn.setOnClickListener(v -> {
            // The dialog closes first; unlike the edit dialog, there is no input to check.
            deleteDialog.cancel();
            Date currentDate = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            String timeStamp = dateFormat.format(currentDate);

            SQLiteDatabase db1 = DatabaseManager.getInstance().openDatabase();
            // A soft delete: the row stays, with isDel set to the text 'true', which loadGroups
            // filters out, and its timeStamp is refreshed.
            db1.execSQL("UPDATE tAvisosGrp SET timeStamp='" + timeStamp + "', isDel='true' WHERE codGrp='" + groupCode + "'");
            // The group's avisos are kept but taken out of it, reset to color 1 with an empty
            // group code and name. After that they appear only in the "000000" view, because no
            // group filter matches an empty codGrp.
            db1.execSQL("UPDATE tAvisos SET color='1', codGrp ='', nomGrp ='', timeStamp ='" + timeStamp + "' WHERE codGrp='" + groupCode + "'");
            DatabaseManager.getInstance().closeDatabase();

            // Si es el grupo actual, reseteo
            if (groupCode.equals(selectedGroupCode)) {
                // If the deleted group was the active filter, both the preference and the field
                // fall back to "000000", so the list stops filtering on a group that no longer
                // appears in the selector.
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("AvisosCodGrp", "000000");
                editor.apply();
                selectedGroupCode = "000000";
            }

            AppUtils.markSincroSynced(getActivity().getApplicationContext());

            // Reports the change to the activity, then redraws the header and the list.
            actionListener.onAvisoAction("", "filtrado", null);
            updateGroupTitle();
            refreshAvisosList();
        });
    }

    // Actualiza el título del grupo seleccionado
    private void updateGroupTitle() {
        // If the saved code has no row in tAvisosGrp, title stays null and is passed to setText as
        // is.
        String title = null;

        if (selectedGroupCode.equals("000000")) {
            title = getString(R.string.todo);
        } else {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // Reads column 1, the stored name, then decrypts it and restores apostrophes, as the
            // other loaders do.
            Cursor groupCursor = db.rawQuery("SELECT * FROM tAvisosGrp WHERE codGrp = '" + selectedGroupCode + "' ", null);
            if (groupCursor.moveToFirst()) {
                title = groupCursor.getString(1);
                if (isEncrypted) {
                    try {
                        title = CryptoUtil.decryptHex(encryptionKey, title);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                title = title.replace("´", "'");
            }
            groupCursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        groupTitleView.setText(title);
    }
    // Carga preferencias y configura componentes de la vista
    private void loadPreferences() {
        // Must run after bindViews, since it styles groupTitleView, groupBox and the three
        // buttons.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Both values are stored as strings and parsed here. A stored value that is not a number
        // throws NumberFormatException.
        textSize = Integer.parseInt(preferences.getString("tamanoTexto", "16"));
        themeId = Integer.parseInt(preferences.getString("temaApp", "1"));
        isAutoColor = preferences.getBoolean("IsAutoColor", false);
        isEncrypted = preferences.getBoolean("IsEncript", false);
        encryptionKey = preferences.getString("KeyEncript", "");
        // The stored key passes through AppUtils.decodeText before any CryptoUtil call uses it.
        encryptionKey = AppUtils.decodeText(encryptionKey);
        // Restores the group filter chosen in an earlier session, defaulting to every aviso.
        selectedGroupCode = preferences.getString("AvisosCodGrp", "000000");

        // Configuración del título del grupo
        groupTitleView.setTextSize(textSize + 1);
        // The selected state is what lets a marquee-ellipsized TextView scroll a long group name,
        // if the layout sets that ellipsizing.
        groupTitleView.setSelected(true);

        // Configuración de la caja de grupo y botones flotantes
        AppUtils.setCarpetItemBackground(themeId, groupBox);
        AppUtils.setFabBackgroundTint(getActivity(), themeId, carpetaFab);
        AppUtils.setFabBackgroundTint(getActivity(), themeId, addCarpetaFab);
        AppUtils.setFabBackgroundTint(getActivity(), themeId, addAvisoFab);

        // Enables onCreateOptionsMenu, so the menu with the search item is added.
        setHasOptionsMenu(true);
    }
    // Carga la lista de avisos desde la base de datos
    private ArrayList<AgendaItem> loadAvisos() {
        // Builds one AgendaItem per non-deleted aviso, all of them or only those of
        // selectedGroupCode, sorted by fechaOrd.
        ArrayList<AgendaItem> avisosList = new ArrayList<>();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor;

        // Seleccionar todos los avisos o filtrar por grupo
        if (selectedGroupCode.equals("000000")) {
            // Both queries keep only rows whose isDel is the text 'false', matching the text
            // 'true' that deletes here write.
            cursor = db.rawQuery("SELECT * FROM tAvisos WHERE isDel='false' ORDER BY fechaOrd", null);
        } else {
            cursor = db.rawQuery("SELECT * FROM tAvisos WHERE codGrp  ='" + selectedGroupCode + "' AND isDel='false' ORDER BY fechaOrd", null);
        }

        // An empty result skips the loop and returns an empty list.
        if (cursor.moveToFirst()) {
            do {
                AgendaItem avisoItem = new AgendaItem();

                // The aviso code travels in the text field; the click listener in
                // refreshAvisosList reads it back with getText for the select callback.
                avisoItem.setText(cursor.getString(0)); // codAvi
                avisoItem.setColor(cursor.getInt(2));   // Color

                String timeString = cursor.getString(6);
                // Column 5 is the date string, reformatted by AppUtils, and column 6 is the time;
                // they are joined with " - ".
                avisoItem.setTime(AppUtils.formatDateLabel(cursor.getString(5)) + " - " + timeString); // Fecha formateada

                // Column 14 equal to 1 marks the aviso done; any other value means not done.
                avisoItem.setDone(cursor.getInt(14) == 1);

                // Desencriptar notas si es necesario
                String notes = cursor.getString(1);
                if (isEncrypted) {
                    try {
                        notes = CryptoUtil.decryptHex(encryptionKey, notes);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                notes = notes.replace("´", "'");
                avisoItem.setNotes(notes);

                // Calcular días hasta el aviso
                Calendar currentDate = Calendar.getInstance();
                Calendar avisoDate = Calendar.getInstance();
                // The date is read by position: characters 0–1 are the day, 3–4 the month and 6–9
                // the year, whatever the separators are. A string shorter than ten characters
                // throws StringIndexOutOfBoundsException.
                int avisoDay = Integer.parseInt(cursor.getString(5).substring(0, 2));
                int avisoMonth = Integer.parseInt(cursor.getString(5).substring(3, 5));
                int avisoYear = Integer.parseInt(cursor.getString(5).substring(6, 10));

                // Calendar months are zero-based, hence the minus one. The time of day stays the
                // current one that getInstance set.
                avisoDate.set(avisoYear, avisoMonth - 1, avisoDay);
                // The millisecond difference is divided by 86,400,000 using integer division,
                // which truncates toward zero; for example, a difference of 3 days plus a few
                // milliseconds gives 3.
                int daysUntilAviso = (int) ((AppUtils.localTimeMillis(avisoDate) - AppUtils.localTimeMillis(currentDate)) / (1000 * 60 * 60 * 24));

                // Shows the count followed by the txtDias string. Avisos that are already past
                // show a negative count.
                avisoItem.setDate(Integer.toString(daysUntilAviso) + " " + getString(R.string.txtDias));

                // Configurar prioridad según autocolor
                if (isAutoColor) {
                    // The checks run from widest to narrowest, so the last one that matches wins:
                    // 20 days gives 3, 10 gives 5, 2 gives 18, 0 gives 11 and -1 gives 1.
                    avisoItem.setPriority(3);
                    if (daysUntilAviso < 16) {
                        avisoItem.setPriority(5);
                    }
                    if (daysUntilAviso < 4) {
                        avisoItem.setPriority(18);
                    }
                    if (daysUntilAviso < 1) {
                        avisoItem.setPriority(11);
                    }
                    if (daysUntilAviso < 0) {
                        avisoItem.setPriority(1);
                    }
                } else {
                    // Without autocolor, the stored priority in column 3 is used as is.
                    avisoItem.setPriority(cursor.getInt(3));
                }

                avisosList.add(avisoItem);
            } while (cursor.moveToNext());
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return avisosList;
    }

    // Carga la lista de grupos desde la base de datos
    private ArrayList<DiaryEntry3> loadGroups() {
        // The first entry is always the all-avisos choice with code "000000". After it come every
        // non-deleted group.
        ArrayList<DiaryEntry3> groupsList = new ArrayList<>();

        // Opción "Todos"
        DiaryEntry3 todosEntry = new DiaryEntry3();
        // DiaryEntry3 fields are reused: imagePath holds the group code and position holds the
        // color number.
        todosEntry.setImagePath("000000");
        todosEntry.setText(getString(R.string.todo));
        // Color number 1, the same value the dialogs treat as no color.
        todosEntry.setPosition(1);
        groupsList.add(todosEntry);

        // Cargar grupos desde la base de datos
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // SQLite sorts on the stored nombre column, so with encryption on the order follows the
        // stored encrypted text, not the displayed name.
        Cursor cursor = db.rawQuery("SELECT codGrp, nombre, color FROM tAvisosGrp WHERE isDel='false' ORDER BY nombre ", null);

        if (cursor.moveToFirst()) {
            do {
                DiaryEntry3 groupItem = new DiaryEntry3();
                groupItem.setImagePath(cursor.getString(0)); // codGrp

                String groupName = cursor.getString(1);
                if (isEncrypted) {
                    try {
                        groupName = CryptoUtil.decryptHex(encryptionKey, groupName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                groupName = groupName.replace("´", "'");
                groupItem.setText(groupName);

                groupItem.setPosition(cursor.getInt(2)); // Color del grupo
                groupsList.add(groupItem);
            } while (cursor.moveToNext());
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return groupsList;
    }

    private ArrayList<SearchItem> searchAvisos(String searchText) {
        // Loads every non-deleted aviso title and filters in Java after decryption, since
        // encrypted titles cannot be matched by an SQL comparison.
        ArrayList<SearchItem> searchResults = new ArrayList<>();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Lowercasing both sides with the default locale makes the match case-insensitive; for
        // example "Cita" matches a title "cita médica".
        String searchTerm = searchText.replace("´", "'").toLowerCase(Locale.getDefault());
        Cursor cursor = db.rawQuery("SELECT codAvi, titulo FROM tAvisos WHERE isDel = 'false' ORDER BY fechaOrd ", null);

        if (cursor.moveToFirst()) {
            do {
                String titulo = cursor.getString(1);
                // Desencriptar si es necesario
                if (isEncrypted) {
                    try {
                        titulo = CryptoUtil.decryptHex(encryptionKey, titulo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                titulo = titulo.replace("´", "'");

                // Coincidencia con el texto buscado
                if (titulo.toLowerCase(Locale.getDefault()).contains(searchTerm)) {
                    SearchItem searchItem = new SearchItem();
                    searchItem.setDetail(cursor.getString(0)); // codAvi
                    searchItem.setTitle(titulo); // Resultado desencriptado
                    searchResults.add(searchItem);
                }
            } while (cursor.moveToNext());
        }

        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return searchResults;
    }

    // Inicializa la base de datos
    private void setupDatabase() {
        // Runs first in onActivityCreated because every loader here calls
        // DatabaseManager.getInstance().
        DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
    }

    // Actualiza la lista de avisos en la interfaz
    private void refreshAvisosList() {
        // Every call rebuilds the list from the database and sets a new adapter instead of
        // updating the old one.
        ArrayList<AgendaItem> avisosList = loadAvisos();
        avisosListView.setAdapter(new AvisoListAdapter(getActivity(), avisosList));

        // Reapplies the scroll position saved before the last action, so the list reopens where
        // the user left it. With a null state the list starts at the top.
        if (listState != null) {
            avisosListView.onRestoreInstanceState(listState);
        }

        // The listener is set again on each refresh and replaces the previous one.
        avisosListView.setOnItemClickListener((parent, view, position, id) -> {
            AgendaItem selectedAviso = (AgendaItem) avisosListView.getItemAtPosition(position);
            listState = avisosListView.onSaveInstanceState();
            actionListener.onAvisoAction(selectedAviso.getText(), "select", listState);
        });
    }

    // Enlaza vistas por ID
    private void bindViews() {
        // getView() is non-null only after onCreateView has returned the inflated fragment_avisos
        // layout, which holds all six views.
        groupBox = (LinearLayout) getView().findViewById(R.id.CajaGrupo);
        groupTitleView = (TextView) getView().findViewById(R.id.TxtGrupo);
        avisosListView = (ListView) getView().findViewById(R.id.LstAvisos);
        carpetaFab = (FloatingActionButton) getView().findViewById(R.id.FabCarpeta);
        addCarpetaFab = (FloatingActionButton) getView().findViewById(R.id.FabAddCarpeta);
        addAvisoFab = (FloatingActionButton) getView().findViewById(R.id.FabAdd);
    }

    // Botón agregar aviso
    private void onAddAvisoClicked() {
        // Saves the scroll position, then asks the activity to start a new aviso, using action
        // "alta" and an empty code.
        listState = avisosListView.onSaveInstanceState();
        actionListener.onAvisoAction("", "alta", listState);
    }

    // Muestra diálogo para agregar grupo nuevo
    private void showNewGroupDialog() {
        // Uses the same layout and color picker as the edit dialog, but starts empty and inserts a
        // new row on OK.
        AlertDialog.Builder builder;
        AlertDialog groupDialog;
        LayoutInflater inflater;
        View dialogView;
        LinearLayout dialogBox, headerBox, colorDisplay;
        EditText titleField;
        FloatingActionButton okBtn;
        ImageButton okImgBtn;
        LinearLayout colorOptions[] = new LinearLayout[30];
        int[] colorViewIds = {R.id.Color_01, R.id.Color_02, R.id.Color_03, R.id.Color_04, R.id.Color_05, R.id.Color_06, R.id.Color_07, R.id.Color_08, R.id.Color_09, R.id.Color_10,
                R.id.Color_11, R.id.Color_12, R.id.Color_13, R.id.Color_14, R.id.Color_15, R.id.Color_16, R.id.Color_17, R.id.Color_18, R.id.Color_19, R.id.Color_20,
                R.id.Color_21, R.id.Color_22, R.id.Color_23, R.id.Color_24, R.id.Color_25, R.id.Color_26, R.id.Color_27, R.id.Color_28, R.id.Color_29, R.id.Color_30 };

        builder = new AlertDialog.Builder(getActivity());
        inflater = getActivity().getLayoutInflater();
        dialogView = inflater.inflate(R.layout.dialog_grupo_nuevo, null);

        dialogBox = (LinearLayout) dialogView.findViewById(R.id.NuevoGrupoDialog);
        headerBox = (LinearLayout) dialogView.findViewById(R.id.LayoutCabe);

        // Colores según tema
        switch (themeId) {
            case 1:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.TitDialog);
        dialogTitle.setTextSize(textSize+1);
        // The titNuevoGrupo title tells this dialog apart from the edit dialog, which reuses the
        // same layout.
        dialogTitle.setText(getString(R.string.titNuevoGrupo));

        titleField = (EditText) dialogView.findViewById(R.id.TxtTitulo);
        titleField.setTextSize(textSize);

        okBtn = (FloatingActionButton) dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), themeId, okBtn);

        // Botón de color preview
        colorDisplay = (LinearLayout) dialogView.findViewById(R.id.Color);

        // Opciones de color
        for (int i = 0; i < 30; i++){
            // Same mapping as in the edit dialog: tile i selects color i + 1.
            final int colorIndex = i + 1;
            colorOptions[i] = (LinearLayout) dialogView.findViewById(colorViewIds[i]);
            colorOptions[i].setOnClickListener(v -> {
                groupColor = colorIndex;
                switch (colorIndex) {
                    case 1: colorDisplay.setBackgroundResource(R.mipmap.no_color); break;
                    case 2: colorDisplay.setBackgroundResource(R.drawable.color02); break;
                    case 3: colorDisplay.setBackgroundResource(R.drawable.color03); break;
                    case 4: colorDisplay.setBackgroundResource(R.drawable.color04); break;
                    case 5: colorDisplay.setBackgroundResource(R.drawable.color05); break;
                    case 6: colorDisplay.setBackgroundResource(R.drawable.color06); break;
                    case 7: colorDisplay.setBackgroundResource(R.drawable.color07); break;
                    case 8: colorDisplay.setBackgroundResource(R.drawable.color08); break;
                    case 9: colorDisplay.setBackgroundResource(R.drawable.color09); break;
                    case 10: colorDisplay.setBackgroundResource(R.drawable.color10); break;
                    case 11: colorDisplay.setBackgroundResource(R.drawable.color11); break;
                    case 12: colorDisplay.setBackgroundResource(R.drawable.color12); break;
                    case 13: colorDisplay.setBackgroundResource(R.drawable.color13); break;
                    case 14: colorDisplay.setBackgroundResource(R.drawable.color14); break;
                    case 15: colorDisplay.setBackgroundResource(R.drawable.color15); break;
                    case 16: colorDisplay.setBackgroundResource(R.drawable.color16); break;
                    case 17: colorDisplay.setBackgroundResource(R.drawable.color17); break;
                    case 18: colorDisplay.setBackgroundResource(R.drawable.color18); break;
                    case 19: colorDisplay.setBackgroundResource(R.drawable.color19); break;
                    case 20: colorDisplay.setBackgroundResource(R.drawable.color20); break;
                    case 21: colorDisplay.setBackgroundResource(R.drawable.color21); break;
                    case 22: colorDisplay.setBackgroundResource(R.drawable.color22); break;
                    case 23: colorDisplay.setBackgroundResource(R.drawable.color23); break;
                    case 24: colorDisplay.setBackgroundResource(R.drawable.color24); break;
                    case 25: colorDisplay.setBackgroundResource(R.drawable.color25); break;
                    case 26: colorDisplay.setBackgroundResource(R.drawable.color26); break;
                    case 27: colorDisplay.setBackgroundResource(R.drawable.color27); break;
                    case 28: colorDisplay.setBackgroundResource(R.drawable.color28); break;
                    case 29: colorDisplay.setBackgroundResource(R.drawable.color29); break;
                    case 30: colorDisplay.setBackgroundResource(R.drawable.color30); break;
                }
            });
        }

        // Reset after the tiles are wired and before the dialog shows, so a group saved without
        // touching a tile gets color 1 even if an earlier dialog left another value. The preview
        // is not updated for this default.
        groupColor = 1; // Color por defecto

        builder.setView(dialogView);
        groupDialog = builder.create();
        groupDialog.show();

        // Guardar nuevo grupo
        okImgBtn = okBtn;
        okImgBtn.setOnClickListener(v -> {
            groupDialog.cancel();
            // As in the edit dialog, the dialog closes first and an empty name saves nothing.
            String finalName = titleField.getText().toString().replace("'", "´");
            if (finalName.length() != 0) {
                Date currentDate = new Date();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                String timeStamp = dateFormat.format(currentDate);
                if (isEncrypted) {
                    try {
                        finalName = CryptoUtil.encryptAes(encryptionKey, finalName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                // The 14-digit timestamp is also used as codGrp, so two groups created within the
                // same second would get the same code.
                db.execSQL("INSERT INTO tAvisosGrp (codGrp, nombre, color, timeStamp, isDel) VALUES ('" + timeStamp + "', '" + finalName + "', '" + groupColor + "', '" + timeStamp + "', 'false')");
                // No refresh of the list or title and no callback follows. The new group shows up
                // the next time the selector loads.
                AppUtils.markSincroSynced(getActivity().getApplicationContext());
                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    private void restoreSavedState() {
        // Reads the list state the activity passed under "STS". getArguments() must have been set,
        // or this throws NullPointerException. A missing key leaves listState null, and the first
        // refresh then restores nothing.
        Bundle savedState = getArguments();
        listState = savedState.getParcelable("STS");
    }
    // Muestra ventana de diálogo para seleccionar grupo
    private void showGroupSelector() {
        // Clears any flag left from an earlier long press, so the first tap in this dialog
        // selects.
        isContextMenuOpen = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_grupos_seleccionar, null);

        LinearLayout dialogBox = (LinearLayout) dialogView.findViewById(R.id.GruposSeleccionarDialog);
        LinearLayout headerBox = (LinearLayout) dialogView.findViewById(R.id.LayoutCabe);

        // Colores según tema
        switch (themeId) {
            case 1:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialogBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView dialogTitle = (TextView) dialogView.findViewById(R.id.TitDialog);
        dialogTitle.setTextSize(textSize+1);

        // Kept in a field because onCreateContextMenu looks up the long-pressed item in it.
        groupsListView = (ListView) dialogView.findViewById(R.id.LstDialog);

        // The groups are reloaded from the database each time the selector opens, so groups added
        // since the last time appear.
        ArrayList<DiaryEntry3> groupsList = loadGroups();
        groupsListView.setAdapter(new GroupListAdapter(getActivity(), groupsList));

        // A long press on a group then calls onCreateContextMenu, which opens the edit and delete
        // dialog.
        registerForContextMenu(groupsListView);

        builder.setView(dialogView);
        AlertDialog groupDialog = builder.create();
        groupDialog.show();

        // Any tap closes the selector, but the choice is applied only when no long-press menu is
        // open.
        groupsListView.setOnItemClickListener((view, view1, position, id) -> {
            groupDialog.cancel();

            if (!isContextMenuOpen) {
                DiaryEntry3 selectedGroup = (DiaryEntry3) groupsListView.getItemAtPosition(position);
                // imagePath holds the group code, "000000" for the all entry.
                selectedGroupCode = selectedGroup.getImagePath();

                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = preferences.edit();
                // Storing the code makes the filter last across restarts, because loadPreferences
                // reads it back.
                editor.putString("AvisosCodGrp", selectedGroupCode);
                editor.apply();

                // The scroll state is taken from the current list, refreshAvisosList reapplies it
                // to the new adapter, and the same state goes to the activity.
                listState = avisosListView.onSaveInstanceState();

                // The header is updated first, then the list, both from the new selectedGroupCode.
                // Then the activity is told with action "filtrado".
                updateGroupTitle();
                refreshAvisosList();
                actionListener.onAvisoAction("", "filtrado", listState);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters here: the database manager must come before any query, and the arguments
        // before the first refresh. Views must be bound before preferences style them. Preferences
        // must be read before the title and list use selectedGroupCode and the encryption
        // settings.
        super.onActivityCreated(savedInstanceState);

        this.setupDatabase();
        restoreSavedState();
        this.bindViews();
        loadPreferences();
        updateGroupTitle();
        refreshAvisosList();
        setupClickListeners();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity must implement OnAvisoActionListener; otherwise creation fails with
        // IllegalStateException.
        if (getActivity() instanceof OnAvisoActionListener) {
            actionListener = (OnAvisoActionListener) getActivity();
        } else {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds menu_avisos, whose BuscarAviso item opens the search dialog in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.menu_avisos, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the fragment manager adds the view to the container itself.
        View fragmentView = inflater.inflate(R.layout.fragment_avisos, container,false);
        return fragmentView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The system context menu is left as super fills it. A themed dialog with edit and delete
        // options is shown instead.
        super.onCreateContextMenu(menu, view, menuInfo);
        AlertDialog.Builder builder;
        AlertDialog contextDialog;
        LayoutInflater inflater;
        View contextView;
        LinearLayout contextBox, headerBox, editOption, deleteOption;
        TextView titleText, editText, deleteText;
        // Raised before anything else, so the selector's click listener ignores a tap that follows
        // the long press.
        isContextMenuOpen = true;
        // The cast holds because groupsListView, an AdapterView, is the only view this fragment
        // registers for context menus.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Obtiene el código y nombre del grupo seleccionado
        DiaryEntry3 group = (DiaryEntry3) groupsListView.getItemAtPosition(info.position);
        // For the all entry this code is "000000", which has no row in tAvisosGrp.
        String groupCode = group.getImagePath();
        String groupName = group.getText();

        builder = new AlertDialog.Builder(getActivity());
        inflater = getActivity().getLayoutInflater();
        contextView = inflater.inflate(R.layout.context_menu_grupos, null);

        contextBox = (LinearLayout) contextView.findViewById(R.id.ContextMenuTareasdat);
        headerBox = (LinearLayout) contextView.findViewById(R.id.LayoutCabe);

        switch (themeId) {
            case 1:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                contextBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                contextBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                contextBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                contextBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                contextBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                contextBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                headerBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                contextBox.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }
        titleText = (TextView) contextView.findViewById(R.id.TitMenu);
        titleText.setTextSize(textSize+1);
        // Heads the menu with the group's displayed name, which loadGroups has already decrypted.
        titleText.setText(groupName);

        editText = (TextView) contextView.findViewById(R.id.EditarGrupo);
        editText.setTextSize(textSize);

        deleteText = (TextView) contextView.findViewById(R.id.EliminarGrupo);
        deleteText.setTextSize(textSize);

        editOption = (LinearLayout) contextView.findViewById(R.id.OpEditarGrupo);
        deleteOption = (LinearLayout) contextView.findViewById(R.id.OpEliminarGrupo);
        // Both options get the theme's item background from AppUtils.
        AppUtils.setDefaultItemBackground(themeId, editOption);
        AppUtils.setDefaultItemBackground(themeId, deleteOption);

        builder.setView(contextView);
        contextDialog = builder.create();
        contextDialog.show();

        // Editar grupo
        editOption.setOnClickListener(view1 -> {
            // Each option closes the menu, clears the flag and opens its dialog for the captured
            // group code.
            contextDialog.cancel();
            this.isContextMenuOpen = false;
            showEditGroupDialog(groupCode);
        });
        // Eliminar grupo
        deleteOption.setOnClickListener(view1 -> {
            contextDialog.cancel();
            this.isContextMenuOpen = false;
            showDeleteGroupDialog(groupCode);
        });
        // Restablece el estado al cerrar el diálogo
        contextDialog.setOnDismissListener(dialog -> this.isContextMenuOpen = false);
    }
    // Restablece el callback por defecto
    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference, so late callbacks, such as a dialog click after detach,
        // reach the no-op listener.
        actionListener = NO_OP_LISTENER;
    }
    //Método llamado cuando se selecciona un elemento del menú.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the search item is handled. The result from super is returned even then, so this
        // method does not itself mark the event consumed.
        if (item.getItemId() == R.id.BuscarAviso) {
            this.showSearchDialog();
        }
        return super.onOptionsItemSelected(item);
    }
}
