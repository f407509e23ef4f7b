/*
 * Shows the drawings stored in tDibujos, either all of them or only one group from tDibujosGrp,
 * and lets the user create, rename, recolor and soft-delete groups and search drawings by title.
 * Each read opens the shared DatabaseManager connection, decrypts text columns with CryptoUtil
 * when the IsEncript preference is on, and closes the connection again. Each write stamps a
 * 14-digit timeStamp and calls AppUtils.markSincroSynced. The selected group code is kept both in
 * a field and in the DibujosCodGrp preference, and updateGroupTitle plus refreshList redraw the
 * screen from it after a change. Selections, adds and filter changes go to the host activity
 * through OnActionListener.onAction, together with the saved scroll state of the list, and
 * onActivityCreated must run its setup steps in order because each step relies on fields the
 * previous one fills.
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
 * The host activity must implement OnActionListener, or onCreate throws. Theme, text size and
 * encryption settings are read only in loadPreferences, which only onActivityCreated calls, so
 * they are not re-read while the fragment lives.
 */
public class DibujosFragment extends Fragment {

    /**
     * Base text size from the tamanoTexto preference, passed to TextView.setTextSize and so taken
     * as sp. Titles use one more, so the default 16 gives 17 for headers.
     */
    private int textSize;
    /**
     * Palette number from temaApp. Each dialog's switch maps 1 to 7 to a pair of bar and app
     * colors, and any other value leaves the layout's own colors.
     */
    private int theme;
    /**
     * When true, group names and drawing titles are read back through CryptoUtil.decryptHex with
     * encryptionKey, and group names are written through CryptoUtil.encryptAes.
     */
    private boolean isEncrypted;
    /**
     * Produced by AppUtils.decodeText from the KeyEncript preference and used for both encrypting
     * on write and decrypting on read.
     */
    private String encryptionKey;

    private LinearLayout grupoBox;
    private TextView grupoTitle;

    private ListView dibujosList;
    private ListView groupList;

    private FloatingActionButton fabFolder;
    private FloatingActionButton fabAddFolder;
    private FloatingActionButton fabAdd;

    /**
     * Saved scroll state of the drawings list. It is taken from the fragment arguments at start,
     * saved again before most callbacks, and re-applied by refreshList after the adapter is
     * replaced, so the position survives a reload.
     */
    private Parcelable listState;

    /**
     * Code of the group being shown, where the six-character value 000000 means all drawings.
     * Codes made by showNewGroupDialog are 14-digit timestamps, so they never equal it. It is
     * persisted under DibujosCodGrp.
     */
    private String selectedGroupCode;
    /**
     * Color index from 1 to 30 for the new or edit group dialog. It is a field rather than a local
     * so the swatch lambdas can change it and the OK lambda can read it later. Index 1 is shown
     * with the no_color image.
     */
    private int selectedColor;
    /**
     * While true, a tap in the group selector only closes the selector and leaves the selected
     * group unchanged. It is set when a long press opens the group menu, and cleared when that
     * menu is dismissed, when one of its options is chosen, and each time the selector opens.
     */
    private boolean isContextMenuOpen;

    /**
     * Starts as noopCallback and returns to it on detach, so a call made before onCreate or after
     * onDetach does nothing.
     */
    private OnActionListener callback = noopCallback;

    /**
     * Shared do-nothing listener, used whenever no activity is attached.
     */
    private static OnActionListener noopCallback = (year, action, listState) -> {
    };

    /**
     * Wires the three floating buttons. It runs last in onActivityCreated, after bindViews has
     * found them.
     */
    private void setupListeners() {
        fabAdd.setOnClickListener(v -> onAddClick());
        fabFolder.setOnClickListener(v -> showGroupSelector());
        fabAddFolder.setOnClickListener(v -> showNewGroupDialog());
    }

    /**
     * Builds the search dialog. The user types text and presses OK or the keyboard Done action,
     * and the matching drawings appear in the dialog's own list. Tapping one closes the dialog and
     * reports it to the host as select.
     */
    private void showSearchDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View customView = inflater.inflate(R.layout.dialog_buscar, null);

        LinearLayout dialogLayout = customView.findViewById(R.id.BuscarDialog);
        LinearLayout headerLayout = customView.findViewById(R.id.LayoutCabe);

        // Colors the header and body for themes 1 to 7. Every dialog in this class repeats this
        // switch, so a new theme must be added to each one.
        switch (theme) {
            case 1:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView titDialog = customView.findViewById(R.id.TitDialog);
        // The dialog title is one size larger than the body text: 17 when textSize is 16.
        titDialog.setTextSize(textSize + 1);

        final EditText txtTitulo = customView.findViewById(R.id.TxtTitulo);
        txtTitulo.setTextSize(textSize);

        final ListView lstDialog = customView.findViewById(R.id.LstDialog);

        final FloatingActionButton fabAdd = customView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), theme, fabAdd);

        // Done on the keyboard runs the same code as tapping OK. Returning false also leaves the
        // event to the default editor handling.
        txtTitulo.setOnEditorActionListener((v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                fabAdd.performClick();
            }

            return false;
        });

        alert.setView(customView);
        final AlertDialog alertDialog = alert.create();
        alertDialog.show();

        // Attached after show, which works because it only runs on a later tap. It needs
        // alertDialog to exist so that a result tap can cancel it.
        fabAdd.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // toggleSoftInput flips the keyboard state, so if the keyboard is up after typing,
                // it is hidden.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }

            // Apostrophes are swapped for the acute accent, as everywhere else in this class.
            // searchDibujos swaps them back, so the comparison uses the text as typed.
            String textoBuscado = txtTitulo.getText().toString().replace("'", "´");

            ArrayList<SearchItem> listaBuscada = searchDibujos(textoBuscado);
            // A new adapter replaces the previous results on each OK, so repeated searches do not
            // pile up.
            SearchListAdapter adapter = new SearchListAdapter(getActivity(), listaBuscada);
            lstDialog.setAdapter(adapter);

            lstDialog.setOnItemClickListener((arg0, arg1, arg2, arg3) -> {
                alertDialog.cancel();

                // The item's detail holds the codDib that searchDibujos read, and the host
                // receives it as the first onAction argument.
                SearchItem it = (SearchItem) lstDialog.getItemAtPosition(arg2);
                listState = lstDialog.onSaveInstanceState();
                callback.onAction(it.getDetail(), "select", listState);
            });
        });
    }

    /**
     * Loads one group by code and opens the group dialog prefilled with its name and color. On OK
     * it writes the new name and color to the group and to every drawing in it.
     */
    private void showEditGroupDialog(String codGrp) {
        // SELECT * is read by column position: column 1 is the name and column 2 the color index.
        // The table's column order must therefore stay as it is.
        String query = "SELECT * FROM tDibujosGrp WHERE codGrp = '" + codGrp + "' ";

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String nombre = null;

        Cursor cur = db.rawQuery(query, null);
        // If no row matches, nombre stays null and selectedColor keeps whatever value it held
        // before.
        if (cur.moveToFirst()) {
            nombre = cur.getString(1);
            selectedColor = cur.getInt(2);

            if (isEncrypted) {
                try {
                    // If decryption throws, the stored text is kept as it is and the stack trace
                    // is printed.
                    nombre = CryptoUtil.decryptHex(encryptionKey, nombre);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Turns the stored acute accents back into apostrophes for display. The save path
            // reverses this.
            nombre = nombre.replace("´", "'");
        }
        cur.close();
        // The connection closes before the dialog opens. The save runs later, with its own open
        // and close pair.
        DatabaseManager.getInstance().closeDatabase();

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View customView = inflater.inflate(R.layout.dialog_grupo_nuevo, null);

        LinearLayout dialogLayout = customView.findViewById(R.id.NuevoGrupoDialog);
        LinearLayout headerLayout = customView.findViewById(R.id.LayoutCabe);

        switch (theme) {
            case 1:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        final TextView titDialog = customView.findViewById(R.id.TitDialog);
        titDialog.setTextSize(textSize + 1);
        // Reuses the new-group layout and only changes its title.
        titDialog.setText(getString(R.string.btnEditar));

        final EditText txtTitulo = customView.findViewById(R.id.TxtTitulo);
        txtTitulo.setTextSize(textSize);
        txtTitulo.setText(nombre);

        final FloatingActionButton fabAdd = customView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), theme, fabAdd);

        // colorBox is the preview of the chosen color, separate from the 30 swatches below it.
        final LinearLayout colorBox = customView.findViewById(R.id.Color);
        // Sets the preview to the loaded color. Index 1 uses the no_color image, 2 to 30 use the
        // drawable with the same number, and any other value leaves the layout default.
        switch (selectedColor) {
            case 1:
                colorBox.setBackgroundResource(R.mipmap.no_color);
                break;
            case 2:
                colorBox.setBackgroundResource(R.drawable.color02);
                break;
            case 3:
                colorBox.setBackgroundResource(R.drawable.color03);
                break;
            case 4:
                colorBox.setBackgroundResource(R.drawable.color04);
                break;
            case 5:
                colorBox.setBackgroundResource(R.drawable.color05);
                break;
            case 6:
                colorBox.setBackgroundResource(R.drawable.color06);
                break;
            case 7:
                colorBox.setBackgroundResource(R.drawable.color07);
                break;
            case 8:
                colorBox.setBackgroundResource(R.drawable.color08);
                break;
            case 9:
                colorBox.setBackgroundResource(R.drawable.color09);
                break;

            case 10:
                colorBox.setBackgroundResource(R.drawable.color10);
                break;
            case 11:
                colorBox.setBackgroundResource(R.drawable.color11);
                break;
            case 12:
                colorBox.setBackgroundResource(R.drawable.color12);
                break;
            case 13:
                colorBox.setBackgroundResource(R.drawable.color13);
                break;
            case 14:
                colorBox.setBackgroundResource(R.drawable.color14);
                break;
            case 15:
                colorBox.setBackgroundResource(R.drawable.color15);
                break;
            case 16:
                colorBox.setBackgroundResource(R.drawable.color16);
                break;
            case 17:
                colorBox.setBackgroundResource(R.drawable.color17);
                break;
            case 18:
                colorBox.setBackgroundResource(R.drawable.color18);
                break;
            case 19:
                colorBox.setBackgroundResource(R.drawable.color19);
                break;

            case 20:
                colorBox.setBackgroundResource(R.drawable.color20);
                break;
            case 21:
                colorBox.setBackgroundResource(R.drawable.color21);
                break;
            case 22:
                colorBox.setBackgroundResource(R.drawable.color22);
                break;
            case 23:
                colorBox.setBackgroundResource(R.drawable.color23);
                break;
            case 24:
                colorBox.setBackgroundResource(R.drawable.color24);
                break;
            case 25:
                colorBox.setBackgroundResource(R.drawable.color25);
                break;
            case 26:
                colorBox.setBackgroundResource(R.drawable.color26);
                break;
            case 27:
                colorBox.setBackgroundResource(R.drawable.color27);
                break;
            case 28:
                colorBox.setBackgroundResource(R.drawable.color28);
                break;
            case 29:
                colorBox.setBackgroundResource(R.drawable.color29);
                break;
            case 30:
                colorBox.setBackgroundResource(R.drawable.color30);
                break;
        }

        final LinearLayout color01 = customView.findViewById(R.id.Color_01);
        final LinearLayout color02 = customView.findViewById(R.id.Color_02);
        final LinearLayout color03 = customView.findViewById(R.id.Color_03);
        final LinearLayout color04 = customView.findViewById(R.id.Color_04);
        final LinearLayout color05 = customView.findViewById(R.id.Color_05);
        final LinearLayout color06 = customView.findViewById(R.id.Color_06);
        final LinearLayout color07 = customView.findViewById(R.id.Color_07);
        final LinearLayout color08 = customView.findViewById(R.id.Color_08);
        final LinearLayout color09 = customView.findViewById(R.id.Color_09);

        final LinearLayout color10 = customView.findViewById(R.id.Color_10);
        final LinearLayout color11 = customView.findViewById(R.id.Color_11);
        final LinearLayout color12 = customView.findViewById(R.id.Color_12);
        final LinearLayout color13 = customView.findViewById(R.id.Color_13);
        final LinearLayout color14 = customView.findViewById(R.id.Color_14);
        final LinearLayout color15 = customView.findViewById(R.id.Color_15);
        final LinearLayout color16 = customView.findViewById(R.id.Color_16);
        final LinearLayout color17 = customView.findViewById(R.id.Color_17);
        final LinearLayout color18 = customView.findViewById(R.id.Color_18);
        final LinearLayout color19 = customView.findViewById(R.id.Color_19);

        final LinearLayout color20 = customView.findViewById(R.id.Color_20);
        final LinearLayout color21 = customView.findViewById(R.id.Color_21);
        final LinearLayout color22 = customView.findViewById(R.id.Color_22);
        final LinearLayout color23 = customView.findViewById(R.id.Color_23);
        final LinearLayout color24 = customView.findViewById(R.id.Color_24);
        final LinearLayout color25 = customView.findViewById(R.id.Color_25);
        final LinearLayout color26 = customView.findViewById(R.id.Color_26);
        final LinearLayout color27 = customView.findViewById(R.id.Color_27);
        final LinearLayout color28 = customView.findViewById(R.id.Color_28);
        final LinearLayout color29 = customView.findViewById(R.id.Color_29);
        final LinearLayout color30 = customView.findViewById(R.id.Color_30);

        alert.setView(customView);
        final AlertDialog alertDialog = alert.create();
        alertDialog.show();

        // Each swatch sets selectedColor to its own number and updates the preview. Nothing is
        // stored until OK is pressed.
        color01.setOnClickListener(v -> {
            selectedColor = 1;
            colorBox.setBackgroundResource(R.mipmap.no_color);
        });

        color02.setOnClickListener(v -> {
            selectedColor = 2;
            colorBox.setBackgroundResource(R.drawable.color02);
        });

        color03.setOnClickListener(v -> {
            selectedColor = 3;
            colorBox.setBackgroundResource(R.drawable.color03);
        });

        color04.setOnClickListener(v -> {
            selectedColor = 4;
            colorBox.setBackgroundResource(R.drawable.color04);
        });

        color05.setOnClickListener(v -> {
            selectedColor = 5;
            colorBox.setBackgroundResource(R.drawable.color05);
        });

        color06.setOnClickListener(v -> {
            selectedColor = 6;
            colorBox.setBackgroundResource(R.drawable.color06);
        });

        color07.setOnClickListener(v -> {
            selectedColor = 7;
            colorBox.setBackgroundResource(R.drawable.color07);
        });

        color08.setOnClickListener(v -> {
            selectedColor = 8;
            colorBox.setBackgroundResource(R.drawable.color08);
        });

        color09.setOnClickListener(v -> {
            selectedColor = 9;
            colorBox.setBackgroundResource(R.drawable.color09);
        });

        color10.setOnClickListener(v -> {
            selectedColor = 10;
            colorBox.setBackgroundResource(R.drawable.color10);
        });

        color11.setOnClickListener(v -> {
            selectedColor = 11;
            colorBox.setBackgroundResource(R.drawable.color11);
        });

        color12.setOnClickListener(v -> {
            selectedColor = 12;
            colorBox.setBackgroundResource(R.drawable.color12);
        });

        color13.setOnClickListener(v -> {
            selectedColor = 13;
            colorBox.setBackgroundResource(R.drawable.color13);
        });

        color14.setOnClickListener(v -> {
            selectedColor = 14;
            colorBox.setBackgroundResource(R.drawable.color14);
        });

        color15.setOnClickListener(v -> {
            selectedColor = 15;
            colorBox.setBackgroundResource(R.drawable.color15);
        });

        color16.setOnClickListener(v -> {
            selectedColor = 16;
            colorBox.setBackgroundResource(R.drawable.color16);
        });

        color17.setOnClickListener(v -> {
            selectedColor = 17;
            colorBox.setBackgroundResource(R.drawable.color17);
        });

        color18.setOnClickListener(v -> {
            selectedColor = 18;
            colorBox.setBackgroundResource(R.drawable.color18);
        });

        color19.setOnClickListener(v -> {
            selectedColor = 19;
            colorBox.setBackgroundResource(R.drawable.color19);
        });

        color20.setOnClickListener(v -> {
            selectedColor = 20;
            colorBox.setBackgroundResource(R.drawable.color20);
        });

        color21.setOnClickListener(v -> {
            selectedColor = 21;
            colorBox.setBackgroundResource(R.drawable.color21);
        });

        color22.setOnClickListener(v -> {
            selectedColor = 22;
            colorBox.setBackgroundResource(R.drawable.color22);
        });

        color23.setOnClickListener(v -> {
            selectedColor = 23;
            colorBox.setBackgroundResource(R.drawable.color23);
        });

        color24.setOnClickListener(v -> {
            selectedColor = 24;
            colorBox.setBackgroundResource(R.drawable.color24);
        });

        color25.setOnClickListener(v -> {
            selectedColor = 25;
            colorBox.setBackgroundResource(R.drawable.color25);
        });

        color26.setOnClickListener(v -> {
            selectedColor = 26;
            colorBox.setBackgroundResource(R.drawable.color26);
        });

        color27.setOnClickListener(v -> {
            selectedColor = 27;
            colorBox.setBackgroundResource(R.drawable.color27);
        });

        color28.setOnClickListener(v -> {
            selectedColor = 28;
            colorBox.setBackgroundResource(R.drawable.color28);
        });

        color29.setOnClickListener(v -> {
            selectedColor = 29;
            colorBox.setBackgroundResource(R.drawable.color29);
        });

        color30.setOnClickListener(v -> {
            selectedColor = 30;
            colorBox.setBackgroundResource(R.drawable.color30);
        });

        // The dialog closes first, so OK with an empty name only dismisses it and writes nothing.
        fabAdd.setOnClickListener(v -> {
            alertDialog.cancel();
            String grupo = txtTitulo.getText().toString().replace("'", "´");

            // The length is checked after the quote swap and with no trimming, so a name of only
            // spaces passes and is saved.
            if (grupo.length() != 0) {
                Date date = new Date();
                // yyyyMMddHHmmss gives 14 digits to the second. Locale.US keeps them as ASCII
                // digits whatever the device language.
                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                String timeStamp = simpleDateFormat1.format(date);

                String grupo2 = grupo;

                if (isEncrypted) {
                    try {
                        // If encryption throws, grupo2 keeps the plain text, and that plain text
                        // is what gets stored.
                        grupo2 = CryptoUtil.encryptAes(encryptionKey, grupo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                SQLiteDatabase db2 = DatabaseManager.getInstance().openDatabase();
                // Both tables get the same name, color and timestamp, because each drawing holds
                // its own copy of its group's name in nomGrp and of its color.
                db2.execSQL("UPDATE tDibujosGrp SET nombre='" + grupo2 + "', color ='" + selectedColor + "', timeStamp ='" + timeStamp + "' WHERE codGrp='" + codGrp + "'");
                db2.execSQL("UPDATE tDibujos SET color='" + selectedColor + "', nomGrp ='" + grupo2 + "', timeStamp ='" + timeStamp + "' WHERE codGrp='" + codGrp + "'");
                DatabaseManager.getInstance().closeDatabase();

                // Flags the change for the sync logic in AppUtils and tells the host that the
                // filter data changed (filtrado), passing no list state. It then redraws the title
                // and list, since the edited group may be the one on screen.
                AppUtils.markSincroSynced(getActivity().getApplicationContext());
                callback.onAction("", "filtrado", null);
                updateGroupTitle();
                refreshList();
            }
        });
    }

    /**
     * Shows the group's name and asks for confirmation. On OK it soft-deletes the group and moves
     * its drawings out of it.
     */
    private void showDeleteGroupDialog(String codGrp) {
        String query = "SELECT * FROM tDibujosGrp WHERE codGrp = '" + codGrp + "' ";

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String nombre = null;

        Cursor cur = db.rawQuery(query, null);
        if (cur.moveToFirst()) {
            nombre = cur.getString(1);

            if (isEncrypted) {
                try {
                    nombre = CryptoUtil.decryptHex(encryptionKey, nombre);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            nombre = nombre.replace("´", "'");
        }
        cur.close();
        DatabaseManager.getInstance().closeDatabase();

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View customView = inflater.inflate(R.layout.dialog_eliminar, null);

        LinearLayout dialogLayout = customView.findViewById(R.id.EliminarDialog);
        LinearLayout headerLayout = customView.findViewById(R.id.LayoutCabe);

        switch (theme) {
            case 1:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView titDialog = customView.findViewById(R.id.TitDialog);
        titDialog.setTextSize(textSize + 1);
        titDialog.setText(getString(R.string.btnEliminar));

        TextView txtMensaje = customView.findViewById(R.id.TxtMensaje);
        txtMensaje.setTextSize(textSize);
        // If no row was found, nombre is null and the message shows as empty text.
        txtMensaje.setText(nombre);

        FloatingActionButton fabAdd = customView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), theme, fabAdd);

        alert.setView(customView);
        final AlertDialog alertDialog = alert.create();
        alertDialog.show();

        fabAdd.setOnClickListener(v -> {
            alertDialog.cancel();

            Date date = new Date();
            SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            String timeStamp = simpleDateFormat1.format(date);

            SQLiteDatabase db1 = DatabaseManager.getInstance().openDatabase();
            // No row is removed. isDel='true' hides the group from loadGroups, and the new
            // timestamp records the change.
            db1.execSQL("UPDATE tDibujosGrp SET timeStamp='" + timeStamp + "', isDel='true' WHERE codGrp='" + codGrp + "'");
            // Drawings of the group lose their group: color goes back to 1, the group code and
            // name are emptied, and the group position becomes 0. They still appear in the all
            // view, which filters only on isDel.
            db1.execSQL("UPDATE tDibujos SET color='1', codGrp ='', nomGrp ='', posGrp ='0', timeStamp ='" + timeStamp + "' WHERE codGrp='" + codGrp + "'");
            DatabaseManager.getInstance().closeDatabase();

            // If the deleted group was on screen, the view falls back to all drawings, both in
            // memory and in preferences, so the next start does not open the deleted group.
            if (codGrp.equals(selectedGroupCode)) {
                SharedPreferences sharedPrefer = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor prefEditor = sharedPrefer.edit();

                prefEditor.putString("DibujosCodGrp", "000000");

                prefEditor.apply();
                selectedGroupCode = "000000";
            }

            AppUtils.markSincroSynced(getActivity().getApplicationContext());
            callback.onAction("", "filtrado", null);
            updateGroupTitle();
            refreshList();
        });
    }

    private void updateGroupTitle() {
        String nombre = null;

        if (selectedGroupCode.equals("000000")) {
            nombre = getString(R.string.todo);
        } else {
            String query = "SELECT * FROM tDibujosGrp WHERE codGrp = '" + selectedGroupCode + "' ";

            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            Cursor cur = db.rawQuery(query, null);
            if (cur.moveToFirst()) {
                nombre = cur.getString(1);

                if (isEncrypted) {
                    try {
                        nombre = CryptoUtil.decryptHex(encryptionKey, nombre);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                nombre = nombre.replace("´", "'");
            }
            cur.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        grupoTitle.setText(nombre);
    }

    /**
     * Reads the display and encryption settings and the last selected group, then styles the
     * header and buttons. It runs after bindViews because it touches those views, and before
     * updateGroupTitle and refreshList, which read selectedGroupCode and the encryption fields.
     */
    private void loadPreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Size and theme are stored as strings, so they are parsed here. A stored value that is
        // not a number throws NumberFormatException at this point.
        textSize = Integer.parseInt(sharedPref.getString("tamanoTexto", "16"));
        theme = Integer.parseInt(sharedPref.getString("temaApp", "1"));
        isEncrypted = sharedPref.getBoolean("IsEncript", false);

        encryptionKey = AppUtils.decodeText(sharedPref.getString("KeyEncript", ""));
        // Defaults to 000000, so the first run shows all drawings.
        selectedGroupCode = sharedPref.getString("DibujosCodGrp", "000000");

        grupoTitle.setTextSize(textSize + 1);
        grupoTitle.setSelected(true);

        AppUtils.setCarpetItemBackground(theme, grupoBox);

        AppUtils.setFabBackgroundTint(getActivity(), theme, fabFolder);
        AppUtils.setFabBackgroundTint(getActivity(), theme, fabAddFolder);
        AppUtils.setFabBackgroundTint(getActivity(), theme, fabAdd);

        // Without this call, onCreateOptionsMenu is not invoked and the search item does not
        // appear.
        setHasOptionsMenu(true);
    }

    /**
     * Reads the drawings to show. The all view gets every non-deleted drawing ordered by posicion,
     * and a group view gets only that group's drawings ordered by posGrp, so each view keeps its
     * own order.
     */
    private ArrayList<DiaryEntry2> loadDibujos() {
        ArrayList<DiaryEntry2> results = new ArrayList<>();

        String query;
        Cursor cur;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        if (selectedGroupCode.equals("000000"))
            query = "SELECT * FROM tDibujos WHERE isDel='false' ORDER BY posicion";
        else
            query = "SELECT * FROM tDibujos WHERE codGrp  ='" + selectedGroupCode + "' AND isDel='false' ORDER BY posGrp";

        cur = db.rawQuery(query, null);
        if (cur.moveToFirst()) {
            do {
                DiaryEntry2 t = new DiaryEntry2();
                // Columns are read by position. Column 0 goes to year, which refreshList passes to
                // the host with select. Columns 2 and 3 go to month and day, column 4 is the color
                // index, and column 1 is the title, which is decrypted and stored as hour.
                t.setYear(cur.getString(0));
                t.setMonth(cur.getString(2));
                t.setDay(cur.getString(3));
                t.setColor(cur.getInt(4));

                String nombre = cur.getString(1);

                if (isEncrypted) {
                    try {
                        nombre = CryptoUtil.decryptHex(encryptionKey, nombre);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Titles are stored with acute accents in place of apostrophes, and this line
                // restores the apostrophes for display.
                nombre = nombre.replace("´", "'");

                t.setHour(nombre);

                results.add(t);
            } while (cur.moveToNext());
        }
        cur.close();

        DatabaseManager.getInstance().closeDatabase();
        return results;
    }

    /**
     * Builds the selector rows: first a row for all drawings, with code 000000 and position 1,
     * then every non-deleted group ordered by nombre. The code is kept in imagePath and the color
     * index in position. The click and context-menu handlers read the code back through
     * getImagePath and the name through getText.
     */
    private ArrayList<DiaryEntry3> loadGroups() {
        ArrayList<DiaryEntry3> results = new ArrayList<>();

        DiaryEntry3 f = new DiaryEntry3();
        f.setImagePath("000000");
        f.setText(getString(R.string.todo));
        f.setPosition(1);
        results.add(f);

        String query = "SELECT codGrp, nombre, color FROM tDibujosGrp WHERE isDel='false' ORDER BY nombre ";

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Cursor cur = db.rawQuery(query, null);

        if (cur.moveToFirst()) {
            do {
                DiaryEntry3 t = new DiaryEntry3();

                t.setImagePath(cur.getString(0));

                String nombre = cur.getString(1);

                if (isEncrypted) {
                    try {
                        nombre = CryptoUtil.decryptHex(encryptionKey, nombre);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                nombre = nombre.replace("´", "'");

                t.setText(nombre);

                t.setPosition(cur.getInt(2));

                results.add(t);
            } while (cur.moveToNext());
        }

        cur.close();
        DatabaseManager.getInstance().closeDatabase();
        return results;
    }

    /**
     * Searches titles in Java, not in SQL. Every non-deleted drawing is read, its title is
     * decrypted when needed, and it is kept if the lowercase title contains the lowercase text.
     * With encryption on, the column holds ciphertext, so only this comparison after decryption
     * can match. An empty text matches every drawing.
     */
    private ArrayList<SearchItem> searchDibujos(String textoBuscado) {
        ArrayList<SearchItem> results = new ArrayList<>();
        String query;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        Locale locale = Locale.getDefault();
        // Both sides are lowercased with the same default locale, so searching for cat finds Black
        // Cat.
        textoBuscado = textoBuscado.replace("´", "'").toLowerCase(locale);

        query = "SELECT codDib, titulo FROM tDibujos WHERE isDel='false' ORDER BY posicion ";

        Cursor cur = db.rawQuery(query, null);

        if (cur.moveToFirst()) {
            do {
                String detalle = cur.getString(1);

                if (isEncrypted) {
                    try {
                        detalle = CryptoUtil.decryptHex(encryptionKey, detalle);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                detalle = detalle.replace("´", "'");

                if (detalle.toLowerCase(locale).contains(textoBuscado)) {
                    SearchItem t = new SearchItem();
                    // detail gets the codDib used on selection, and title gets the decrypted text
                    // shown in the results.
                    t.setDetail(cur.getString(0));
                    t.setTitle(detalle);
                    results.add(t);
                }
            } while (cur.moveToNext());
        }

        cur.close();
        DatabaseManager.getInstance().closeDatabase();
        return results;
    }


    /**
     * Hands a DatabaseHelper to DatabaseManager.initializeInstance2. Every other method here gets
     * its connection from DatabaseManager.getInstance(), so this runs first in onActivityCreated.
     */
    private void initDatabase() {
        DatabaseHelper controladorDB = new DatabaseHelper(getActivity());
        DatabaseManager.initializeInstance2(controladorDB);
    }

    /**
     * Rebuilds the drawings list from the database. List type 1 (all drawings) or 2 (one group) is
     * passed to DibujoAdapter together with the group code. The adapter is replaced each time, so
     * a data change only needs this call.
     */
    private void refreshList() {
        int tipoLista;

        if (selectedGroupCode.equals("000000"))
            tipoLista = 1;
        else
            tipoLista = 2;

        ArrayList<DiaryEntry2> listaDibujos = loadDibujos();

        DibujoAdapter adapterDib = new DibujoAdapter(getActivity(), listaDibujos, tipoLista, selectedGroupCode);
        dibujosList.setAdapter(adapterDib);

        // Applied after setAdapter, which resets the list position, so the list returns to the
        // saved scroll place.
        if (listState != null) {
            dibujosList.onRestoreInstanceState(listState);
        }

        // The drag-and-drop listeners are attached only when the layout supplies a
        // ClsDragNDropListViewLeft.
        if (dibujosList instanceof ClsDragNDropListViewLeft) {
            ((ClsDragNDropListViewLeft) dibujosList).setDropListener(dropListener);
            ((ClsDragNDropListViewLeft) dibujosList).setRemoveListener(removeListener);
            ((ClsDragNDropListViewLeft) dibujosList).setDragListener(dragListener);
        }

        dibujosList.setOnItemClickListener((arg0, arg1, arg2, arg3) -> {
            DiaryEntry2 it = (DiaryEntry2) dibujosList.getItemAtPosition(arg2);
            // Saved before calling out, so the host receives the current scroll position with the
            // select action.
            listState = dibujosList.onSaveInstanceState();
            callback.onAction(it.getYear(), "select", listState);
        });
    }

    /**
     * Called after a drop with the source and destination rows. DibujoAdapter.moveItem reorders
     * the items, and invalidateViews redraws the visible rows.
     */
    private PickerListener dropListener = new PickerListener() {
        public void onValueChanged(int srcPosition, int dstPosition) {
            // Reads the adapter set by the latest refreshList. If the adapter is not a
            // DibujoAdapter, the instanceof check skips the move.
            ListAdapter adapter1 = dibujosList.getAdapter();
            if (adapter1 instanceof DibujoAdapter) {
                DibujoAdapter itemsAdapter = (DibujoAdapter) adapter1;
                itemsAdapter.moveItem(srcPosition, dstPosition);
                dibujosList.invalidateViews();
            }
        }
    };

    /**
     * Passed to setRemoveListener in refreshList. It overrides nothing.
     */
    private Marker removeListener = new Marker() {
    };

    /**
     * Styles the dragged row. onMenuClick, at drag start, hides the row, remembers its background
     * and shows the drag background, and onButtonClick restores them. With only one saved
     * background, each start must be followed by its end before another row is dragged.
     */
    private ListItemListener dragListener = new ListItemListener() {

        private Drawable background;

        @Override
        public void onMenuClick(View v) {
            v.setVisibility(View.INVISIBLE);
            background = v.getBackground();
            v.setBackgroundResource(R.drawable.lst_fondo_item_color_dragdrop);
            ImageView img = v.findViewById(R.id.imgPuntero);
            if (img != null) {
                img.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onButtonClick(View v) {
            v.setVisibility(View.VISIBLE);
            v.setBackground(background);
            ImageView img = v.findViewById(R.id.imgPuntero);
            if (img != null) {
                img.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onItemClick(int which, int currentPos, ListView listView) {
        }
    };

    /**
     * Finds the fragment's views in the inflated layout. getView is non-null here because
     * onActivityCreated runs after onCreateView has returned the view.
     */
    private void bindViews() {
        final View contentView = getView();
        grupoBox = contentView.findViewById(R.id.CajaGrupo);
        grupoTitle = contentView.findViewById(R.id.TxtGrupo);
        dibujosList = contentView.findViewById(R.id.LstDibujos);
        fabFolder = contentView.findViewById(R.id.FabCarpeta);
        fabAddFolder = contentView.findViewById(R.id.FabAddCarpeta);
        fabAdd = contentView.findViewById(R.id.FabAdd);
    }


    /**
     * Asks the host to create a drawing (alta), passing the current scroll position.
     */
    private void onAddClick() {
        listState = dibujosList.onSaveInstanceState();
        callback.onAction("", "alta", listState);
    }

    /**
     * Shows the group dialog empty, with color 1. On OK with a non-empty name, it inserts a group
     * whose code and timestamp are both the current 14-digit time. The list and title are not
     * refreshed because the new group is not selected. It appears the next time the selector loads
     * groups.
     */
    private void showNewGroupDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View customView = inflater.inflate(R.layout.dialog_grupo_nuevo, null);

        LinearLayout dialogLayout = customView.findViewById(R.id.NuevoGrupoDialog);
        LinearLayout headerLayout = customView.findViewById(R.id.LayoutCabe);

        switch (theme) {
            case 1:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        final TextView titDialog = customView.findViewById(R.id.TitDialog);
        titDialog.setTextSize(textSize + 1);
        titDialog.setText(getString(R.string.titNuevoGrupo));

        final EditText txtTitulo = customView.findViewById(R.id.TxtTitulo);
        txtTitulo.setTextSize(textSize);

        final FloatingActionButton fabAdd = customView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), theme, fabAdd);

        final LinearLayout colorBox = customView.findViewById(R.id.Color);

        final LinearLayout color01 = customView.findViewById(R.id.Color_01);
        final LinearLayout color02 = customView.findViewById(R.id.Color_02);
        final LinearLayout color03 = customView.findViewById(R.id.Color_03);
        final LinearLayout color04 = customView.findViewById(R.id.Color_04);
        final LinearLayout color05 = customView.findViewById(R.id.Color_05);
        final LinearLayout color06 = customView.findViewById(R.id.Color_06);
        final LinearLayout color07 = customView.findViewById(R.id.Color_07);
        final LinearLayout color08 = customView.findViewById(R.id.Color_08);
        final LinearLayout color09 = customView.findViewById(R.id.Color_09);
        final LinearLayout color10 = customView.findViewById(R.id.Color_10);
        final LinearLayout color11 = customView.findViewById(R.id.Color_11);
        final LinearLayout color12 = customView.findViewById(R.id.Color_12);
        final LinearLayout color13 = customView.findViewById(R.id.Color_13);
        final LinearLayout color14 = customView.findViewById(R.id.Color_14);
        final LinearLayout color15 = customView.findViewById(R.id.Color_15);
        final LinearLayout color16 = customView.findViewById(R.id.Color_16);
        final LinearLayout color17 = customView.findViewById(R.id.Color_17);
        final LinearLayout color18 = customView.findViewById(R.id.Color_18);
        final LinearLayout color19 = customView.findViewById(R.id.Color_19);
        final LinearLayout color20 = customView.findViewById(R.id.Color_20);
        final LinearLayout color21 = customView.findViewById(R.id.Color_21);
        final LinearLayout color22 = customView.findViewById(R.id.Color_22);
        final LinearLayout color23 = customView.findViewById(R.id.Color_23);
        final LinearLayout color24 = customView.findViewById(R.id.Color_24);
        final LinearLayout color25 = customView.findViewById(R.id.Color_25);
        final LinearLayout color26 = customView.findViewById(R.id.Color_26);
        final LinearLayout color27 = customView.findViewById(R.id.Color_27);
        final LinearLayout color28 = customView.findViewById(R.id.Color_28);
        final LinearLayout color29 = customView.findViewById(R.id.Color_29);
        final LinearLayout color30 = customView.findViewById(R.id.Color_30);

        // Reset each time, because the field may still hold the color from an earlier edit.
        selectedColor = 1;

        alert.setView(customView);
        final AlertDialog alertDialog = alert.create();
        alertDialog.show();

        color01.setOnClickListener(v -> {
            selectedColor = 1;
            colorBox.setBackgroundResource(R.mipmap.no_color);
        });

        color02.setOnClickListener(v -> {
            selectedColor = 2;
            colorBox.setBackgroundResource(R.drawable.color02);
        });

        color03.setOnClickListener(v -> {
            selectedColor = 3;
            colorBox.setBackgroundResource(R.drawable.color03);
        });

        color04.setOnClickListener(v -> {
            selectedColor = 4;
            colorBox.setBackgroundResource(R.drawable.color04);
        });

        color05.setOnClickListener(v -> {
            selectedColor = 5;
            colorBox.setBackgroundResource(R.drawable.color05);
        });

        color06.setOnClickListener(v -> {
            selectedColor = 6;
            colorBox.setBackgroundResource(R.drawable.color06);
        });

        color07.setOnClickListener(v -> {
            selectedColor = 7;
            colorBox.setBackgroundResource(R.drawable.color07);
        });

        color08.setOnClickListener(v -> {
            selectedColor = 8;
            colorBox.setBackgroundResource(R.drawable.color08);
        });

        color09.setOnClickListener(v -> {
            selectedColor = 9;
            colorBox.setBackgroundResource(R.drawable.color09);
        });

        color10.setOnClickListener(v -> {
            selectedColor = 10;
            colorBox.setBackgroundResource(R.drawable.color10);
        });

        color11.setOnClickListener(v -> {
            selectedColor = 11;
            colorBox.setBackgroundResource(R.drawable.color11);
        });

        color12.setOnClickListener(v -> {
            selectedColor = 12;
            colorBox.setBackgroundResource(R.drawable.color12);
        });

        color13.setOnClickListener(v -> {
            selectedColor = 13;
            colorBox.setBackgroundResource(R.drawable.color13);
        });

        color14.setOnClickListener(v -> {
            selectedColor = 14;
            colorBox.setBackgroundResource(R.drawable.color14);
        });

        color15.setOnClickListener(v -> {
            selectedColor = 15;
            colorBox.setBackgroundResource(R.drawable.color15);
        });

        color16.setOnClickListener(v -> {
            selectedColor = 16;
            colorBox.setBackgroundResource(R.drawable.color16);
        });

        color17.setOnClickListener(v -> {
            selectedColor = 17;
            colorBox.setBackgroundResource(R.drawable.color17);
        });

        color18.setOnClickListener(v -> {
            selectedColor = 18;
            colorBox.setBackgroundResource(R.drawable.color18);
        });

        color19.setOnClickListener(v -> {
            selectedColor = 19;
            colorBox.setBackgroundResource(R.drawable.color19);
        });

        color20.setOnClickListener(v -> {
            selectedColor = 20;
            colorBox.setBackgroundResource(R.drawable.color20);
        });

        color21.setOnClickListener(v -> {
            selectedColor = 21;
            colorBox.setBackgroundResource(R.drawable.color21);
        });

        color22.setOnClickListener(v -> {
            selectedColor = 22;
            colorBox.setBackgroundResource(R.drawable.color22);
        });

        color23.setOnClickListener(v -> {
            selectedColor = 23;
            colorBox.setBackgroundResource(R.drawable.color23);
        });

        color24.setOnClickListener(v -> {
            selectedColor = 24;
            colorBox.setBackgroundResource(R.drawable.color24);
        });

        color25.setOnClickListener(v -> {
            selectedColor = 25;
            colorBox.setBackgroundResource(R.drawable.color25);
        });

        color26.setOnClickListener(v -> {
            selectedColor = 26;
            colorBox.setBackgroundResource(R.drawable.color26);
        });

        color27.setOnClickListener(v -> {
            selectedColor = 27;
            colorBox.setBackgroundResource(R.drawable.color27);
        });

        color28.setOnClickListener(v -> {
            selectedColor = 28;
            colorBox.setBackgroundResource(R.drawable.color28);
        });

        color29.setOnClickListener(v -> {
            selectedColor = 29;
            colorBox.setBackgroundResource(R.drawable.color29);
        });

        color30.setOnClickListener(v -> {
            selectedColor = 30;
            colorBox.setBackgroundResource(R.drawable.color30);
        });

        fabAdd.setOnClickListener(v -> {
            alertDialog.cancel();
            String grupo = txtTitulo.getText().toString().replace("'", "´");

            if (grupo.length() != 0) {
                Date date = new Date();
                SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                String timeStamp = simpleDateFormat1.format(date);

                String grupo2 = grupo;

                if (isEncrypted) {
                    try {
                        grupo2 = CryptoUtil.encryptAes(encryptionKey, grupo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                // codGrp and timeStamp get the same value, and isDel starts as 'false' so that
                // loadGroups lists the group.
                db.execSQL("INSERT INTO tDibujosGrp (codGrp, nombre, color, timeStamp, isDel) VALUES ('" + timeStamp + "', '" + grupo2 + "', " +
                        "'" + selectedColor + "', '" + timeStamp + "', 'false')");

                // Sets the sync flag, as the edit and delete paths do.
                AppUtils.markSincroSynced(getActivity().getApplicationContext());
                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    /**
     * Takes the saved list state from the fragment arguments under STS. It runs before refreshList
     * so the first list shown returns to that position.
     */
    private void restoreState() {
        listState = getArguments().getParcelable("STS");
    }

    /**
     * Opens the list of groups, headed by the all-drawings row. A tap selects that group, persists
     * it and redraws. A long press opens the edit and delete menu through onCreateContextMenu
     * instead.
     */
    private void showGroupSelector() {
        // Reset on each opening, so a flag left over from an earlier context menu cannot block a
        // selection.
        isContextMenuOpen = false;

        AlertDialog.Builder alertadd = new AlertDialog.Builder(getActivity());

        LayoutInflater factory = getActivity().getLayoutInflater();
        View customView = factory.inflate(R.layout.dialog_grupos_seleccionar, null);

        LinearLayout dialogLayout = customView.findViewById(R.id.GruposSeleccionarDialog);
        LinearLayout headerLayout = customView.findViewById(R.id.LayoutCabe);

        switch (theme) {
            case 1:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView titDialog = customView.findViewById(R.id.TitDialog);
        titDialog.setTextSize(textSize + 1);

        // Kept in a field because onCreateContextMenu reads the long-pressed row from it.
        groupList = customView.findViewById(R.id.LstDialog);
        ArrayList<DiaryEntry3> listaGrupos = loadGroups();
        GroupListAdapter adapter = new GroupListAdapter(getActivity(), listaGrupos);
        groupList.setAdapter(adapter);

        // Makes long presses on the group rows call onCreateContextMenu.
        registerForContextMenu(groupList);

        alertadd.setView(customView);
        final AlertDialog alertDialog = alertadd.create();
        alertDialog.show();

        groupList.setOnItemClickListener((arg0, arg1, arg2, arg3) -> {
            // The selector closes on every tap, but the group only changes when no context menu is
            // open.
            alertDialog.cancel();

            if (!isContextMenuOpen) {
                DiaryEntry3 f = (DiaryEntry3) groupList.getItemAtPosition(arg2);
                // The all row carries 000000, so choosing it returns to the unfiltered list.
                selectedGroupCode = f.getImagePath();

                SharedPreferences sharedPrefer = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor prefEditor = sharedPrefer.edit();

                prefEditor.putString("DibujosCodGrp", selectedGroupCode);

                prefEditor.apply();

                // Saved before refreshList replaces the adapter, so the new list starts from the
                // old position, and the host gets the same state with filtrado.
                listState = dibujosList.onSaveInstanceState();

                updateGroupTitle();
                refreshList();
                callback.onAction("", "filtrado", listState);
            }
        });
    }

    // ===== Ciclo de vida =====

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only inflates the layout. The views are looked up later, in onActivityCreated.
        return inflater.inflate(R.layout.fragment_dibujos, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Order matters here. The database comes first, the saved state before the list is built,
        // the views before preferences style them, the preferences before the title and list read
        // the selected group and key, and the listeners last.
        initDatabase();
        restoreState();
        bindViews();
        loadPreferences();
        updateGroupTitle();
        refreshList();
        setupListeners();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();

        // Any activity that does not implement OnActionListener makes creation fail at once with
        // IllegalStateException.
        if (activity instanceof OnActionListener) {
            callback = (OnActionListener) activity;
        } else {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Swaps out the activity reference, so later callbacks, such as one from a dialog still
        // open, reach the no-op listener instead.
        callback = noopCallback;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the menu_dibujos items, including the BuscarDibujo search item that
        // onOptionsItemSelected handles.
        inflater.inflate(R.menu.menu_dibujos, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Does not fill the system context menu. It shows a themed dialog for the long-pressed group
     * with edit and delete options, and each option closes the dialog and opens the matching
     * dialog. menuInfo is cast to AdapterContextMenuInfo, and that cast holds because groupList is
     * the only view this class registers for context menus.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        isContextMenuOpen = true;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // The row's code and name come from the selector's data, and the name becomes this
        // dialog's title.
        DiaryEntry3 f = (DiaryEntry3) groupList.getItemAtPosition(info.position);
        String codGrp = f.getImagePath();
        String nombre = f.getText();

        AlertDialog.Builder alertadd = new AlertDialog.Builder(getActivity());

        LayoutInflater factory = getActivity().getLayoutInflater();
        View customView = factory.inflate(R.layout.context_menu_grupos, null);

        LinearLayout dialogLayout = customView.findViewById(R.id.ContextMenuTareasdat);
        LinearLayout headerLayout = customView.findViewById(R.id.LayoutCabe);

        switch (theme) {
            case 1:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView titDialog = customView.findViewById(R.id.TitMenu);
        titDialog.setTextSize(textSize + 1);
        titDialog.setText(nombre);

        TextView editar = customView.findViewById(R.id.EditarGrupo);
        editar.setTextSize(textSize);

        TextView eliminar = customView.findViewById(R.id.EliminarGrupo);
        eliminar.setTextSize(textSize);

        LinearLayout opEditar = customView.findViewById(R.id.OpEditarGrupo);
        LinearLayout opEliminar = customView.findViewById(R.id.OpEliminarGrupo);

        AppUtils.setDefaultItemBackground(theme, opEditar);
        AppUtils.setDefaultItemBackground(theme, opEliminar);

        alertadd.setView(customView);
        final AlertDialog alertDialog = alertadd.create();
        alertDialog.show();

        // Both options close this dialog and clear the flag before opening the next dialog.
        opEditar.setOnClickListener(view -> {
            alertDialog.cancel();
            isContextMenuOpen = false;
            showEditGroupDialog(codGrp);
        });

        opEliminar.setOnClickListener(view -> {
            alertDialog.cancel();
            isContextMenuOpen = false;
            showDeleteGroupDialog(codGrp);
        });

        // Clears the flag however the dialog closes, including back or a tap outside it.
        alertDialog.setOnDismissListener(dialog -> isContextMenuOpen = false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the search item is handled here, and every item still goes on to the superclass.
        if (item.getItemId() == R.id.BuscarDibujo) {
            showSearchDialog();
        }

        return super.onOptionsItemSelected(item);
    }

    // ===== Objetos internos de contrato =====

    interface OnActionListener {
        /**
         * Receives an id (the drawing code for select, empty otherwise), an action string (select,
         * alta or filtrado) and the list state, which is null for filtrado after an edit or a
         * delete.
         */
        void onAction(String year, String id, Parcelable listState);
    }
}
