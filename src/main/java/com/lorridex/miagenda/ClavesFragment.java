/*
 * Shows the stored keys (tClaves rows), filtered by a chosen group, and lets the user pick,
 * create, rename, recolour and delete groups (tClavesGrp rows) and search keys by title, each
 * through a themed AlertDialog. onActivityCreated connects the views and reads preferences into
 * fields. It then calls crearLista, which loads rows through loadClaves; loadClaves also fills
 * alphaIndexer, and buildSideIndex turns that map into a clickable letter column. The chosen group
 * lives both in the codGrupo field and in the ClavesCodGrp preference, with 000000 standing for
 * all keys, and each dialog that writes refreshes the title and list from that value. Navigation
 * goes to the host activity through OnClaveActionListener along with a saved ListView scroll
 * state, and group names and key values pass through CryptoUtil when the IsEncript preference is
 * set.
 */
package com.lorridex.miagenda;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ClavesFragment extends Fragment implements View.OnClickListener {
    /**
     * Maps the upper-cased first letter of a title to the row position of the first key with that
     * letter. A new map is built on every loadClaves call, and buildSideIndex and onClick read it.
     */
    private Map<String, Integer> alphaIndexer;
    /**
     * gruposList is assigned again each time the group selection dialog opens, and
     * mostrarMenuGrupo reads rows from whichever instance was set last.
     */
    private ListView clavesList, gruposList;
    private LinearLayout grupoBox;
    private FloatingActionButton fabGrupo, fabAddGrupo, fabAdd;
    private TextView grupoTitle;
    /**
     * Saved ListView scroll state. crearLista restores it after swapping the adapter, and it
     * travels to the activity with each action; when it is null no restore happens.
     */
    private Parcelable currentPosition;

    /**
     * temaIndex picks one of seven colour themes, 1 to 7; any other value leaves dialog
     * backgrounds as inflated. colorGrupo holds the colour number, 1 to 30, chosen in the group
     * dialogs, and those dialogs share it.
     */
    private int temaIndex, textSize, colorGrupo;
    /**
     * Code of the group that filters the key list; the value 000000 makes loadClaves and
     * grupoTituloAjuste treat the list as unfiltered.
     */
    private String codGrupo;
    /**
     * contextMenuVisible is true while the options dialog for a long-pressed group row is open, so
     * the selection dialog's row click does not also apply that row as the filter.
     */
    private boolean encriptado, contextMenuVisible;
    /**
     * Key handed to CryptoUtil. preferencias reads it from the KeyEncript preference and passes it
     * through AppUtils.decodeText.
     */
    private String keyEncript;

    //DIALOG ALTA
    private void addLista() {
        // The scroll state goes to the activity with the alta action so it can be handed back; the
        // key id is empty because no key exists yet.
        currentPosition = clavesList.onSaveInstanceState();
        actionListener.onClaveAction("", "alta", currentPosition);
    }

    //DIALOG SELECCIONAR
    private void seleccionarGrupoDialog() {
        // Reset on every open so that a flag left over from an earlier group menu cannot block row
        // clicks in this new dialog.
        contextMenuVisible = false;

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        View promptView = inflater.inflate(R.layout.dialog_grupos_seleccionar, null);
        LinearLayout lyDialog = promptView.findViewById(R.id.GruposSeleccionarDialog);
        LinearLayout lyCabeDialog = promptView.findViewById(R.id.LayoutCabe);

        // Theme colours: the header gets the Bar colour and the body the App colour for temaIndex
        // 1 to 7. The same switch is repeated in each dialog of this class, so a new theme has to
        // be added to every copy.
        switch (temaIndex) {
            case 1:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView tViewDialog= promptView.findViewById(R.id.TitDialog);
        // Dialog titles are one point larger than the user's text size, e.g. 17 with the default
        // 16.
        tViewDialog.setTextSize(textSize + 1);

        gruposList = promptView.findViewById(R.id.LstDialog);
        // loadGrupos puts the all-keys entry (code 000000) first, followed by the groups not
        // marked deleted.
        ArrayList<DiaryEntry3> Lgrupo = loadGrupos();
        GroupListAdapter lgAdapter = new GroupListAdapter(getActivity(), Lgrupo);
        gruposList.setAdapter(lgAdapter);
        // With this registration, a long press on a group row reaches onCreateContextMenu, which
        // opens the group options dialog of mostrarMenuGrupo.
        registerForContextMenu(gruposList);

        dialog.setView(promptView);
        final AlertDialog alertD = dialog.create();
        alertD.show();

        // Every tap closes the dialog, but the filter changes only when no group options dialog is
        // showing.
        gruposList.setOnItemClickListener((parent, view, position, id) -> {
            alertD.cancel();
            if(!contextMenuVisible){
                DiaryEntry3 currentCarpet = (DiaryEntry3) gruposList.getItemAtPosition(position);

                // The group code is held in DiaryEntry3's imagePath, as set by loadGrupos.
                codGrupo = currentCarpet.getImagePath();

                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                // The code is saved so that preferencias picks up the same filter the next time
                // the fragment's views are built.
                prefs.putString("ClavesCodGrp", codGrupo);
                prefs.apply();

                // The scroll state is captured before crearLista, which puts it back on the new
                // adapter. Only after that is the activity told, with the filtrado action, that
                // the filter changed.
                currentPosition = clavesList.onSaveInstanceState();
                grupoTituloAjuste();
                crearLista();
                actionListener.onClaveAction("", "filtrado", currentPosition);
            }
        });
    }

    //DIALOG BUSCAR
    private void buscarClaves() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        View promptView = inflater.inflate(R.layout.dialog_buscar, null);
        LinearLayout lyDialog = promptView.findViewById(R.id.BuscarDialog);
        LinearLayout lyCabeDialog = promptView.findViewById(R.id.LayoutCabe);

        switch (temaIndex) {
            case 1:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView tViewDialog= promptView.findViewById(R.id.TitDialog);
        tViewDialog.setTextSize(textSize + 1);

        EditText editDialog = promptView.findViewById(R.id.TxtTitulo);
        editDialog.setTextSize(textSize);

        ListView lvDialog = promptView.findViewById(R.id.LstDialog);
        FloatingActionButton buscarFab = promptView.findViewById(R.id.FabOk);

        AppUtils.setFabBackgroundTint(getActivity(), temaIndex, buscarFab);

        // Pressing Done on the soft keyboard runs the same search as the button. Returning false
        // leaves the default handling of the action in place.
        editDialog.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                buscarFab.performClick();
            }
            return false;
        });

        dialog.setView(promptView);
        final AlertDialog alertD = dialog.create();
        alertD.show();

        buscarFab.setOnClickListener(v -> {
            // toggleSoftInput flips keyboard visibility rather than only hiding it, and the null
            // check covers a missing input service.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null)
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);

            String ClaveBuscar = editDialog.getText().toString();
            // Apostrophes become ´ because titles are stored in that form. For example, typing
            // O'Neil searches for O´Neil, which is how such a title sits in tClaves, and the text
            // also stays inside the single-quoted LIKE literal.
            ClaveBuscar = ClaveBuscar.replace("'", "´");
            // Each press replaces the results adapter. An empty text gives the pattern '%%', which
            // matches every key not marked deleted.
            ArrayList<SearchItem> Blista = searchClaves(ClaveBuscar);
            SearchListAdapter buAdapter = new SearchListAdapter(getActivity(),Blista);
            lvDialog.setAdapter(buAdapter);

            // The item listener is set again on each search press, and the latest one replaces the
            // earlier one.
            lvDialog.setOnItemClickListener((parent, view, position, id) -> {
                alertD.cancel();

                SearchItem currentClave = (SearchItem) lvDialog.getItemAtPosition(position);
                // Here the scroll state comes from the results list in the dialog, not from
                // clavesList.
                currentPosition = lvDialog.onSaveInstanceState();
                // getDetail holds the key code (codCla) that searchClaves stored, and the activity
                // receives it with the select action.
                actionListener.onClaveAction(currentClave.getDetail(), "select", currentPosition);
            });
        });
    }

    //DIALOG NUEVA CARPETA
    private void nuevaCarpetaDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        View promptView = inflater.inflate(R.layout.dialog_grupo_nuevo, null);
        LinearLayout lyDialog = promptView.findViewById(R.id.NuevoGrupoDialog);
        LinearLayout lyCabeDialog = promptView.findViewById(R.id.LayoutCabe);

        switch (temaIndex) {
            case 1:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView tViewDialog= promptView.findViewById(R.id.TitDialog);
        tViewDialog.setTextSize(textSize + 1);
        // The new-group layout is also used by editarCarpetaDialog, and each caller sets its own
        // title text.
        tViewDialog.setText(getString(R.string.titNuevoGrupo));

        EditText editDialog = promptView.findViewById(R.id.TxtTitulo);
        editDialog.setTextSize(textSize);

        FloatingActionButton buscarFab = promptView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), temaIndex, buscarFab);

        // color is the preview swatch. Each of the thirty Color_NN cells below sets colorGrupo to
        // its own number and shows the matching drawable in the swatch, with number 1 shown as
        // no_color.
        LinearLayout color = promptView.findViewById(R.id.Color);
        LinearLayout color01 = promptView.findViewById(R.id.Color_01);
        LinearLayout color02 = promptView.findViewById(R.id.Color_02);
        LinearLayout color03 = promptView.findViewById(R.id.Color_03);
        LinearLayout color04 = promptView.findViewById(R.id.Color_04);
        LinearLayout color05 = promptView.findViewById(R.id.Color_05);
        LinearLayout color06 = promptView.findViewById(R.id.Color_06);
        LinearLayout color07 = promptView.findViewById(R.id.Color_07);
        LinearLayout color08 = promptView.findViewById(R.id.Color_08);
        LinearLayout color09 = promptView.findViewById(R.id.Color_09);
        LinearLayout color10 = promptView.findViewById(R.id.Color_10);
        LinearLayout color11 = promptView.findViewById(R.id.Color_11);
        LinearLayout color12 = promptView.findViewById(R.id.Color_12);
        LinearLayout color13 = promptView.findViewById(R.id.Color_13);
        LinearLayout color14 = promptView.findViewById(R.id.Color_14);
        LinearLayout color15 = promptView.findViewById(R.id.Color_15);
        LinearLayout color16 = promptView.findViewById(R.id.Color_16);
        LinearLayout color17 = promptView.findViewById(R.id.Color_17);
        LinearLayout color18 = promptView.findViewById(R.id.Color_18);
        LinearLayout color19 = promptView.findViewById(R.id.Color_19);
        LinearLayout color20 = promptView.findViewById(R.id.Color_20);
        LinearLayout color21 = promptView.findViewById(R.id.Color_21);
        LinearLayout color22 = promptView.findViewById(R.id.Color_22);
        LinearLayout color23 = promptView.findViewById(R.id.Color_23);
        LinearLayout color24 = promptView.findViewById(R.id.Color_24);
        LinearLayout color25 = promptView.findViewById(R.id.Color_25);
        LinearLayout color26 = promptView.findViewById(R.id.Color_26);
        LinearLayout color27 = promptView.findViewById(R.id.Color_27);
        LinearLayout color28 = promptView.findViewById(R.id.Color_28);
        LinearLayout color29 = promptView.findViewById(R.id.Color_29);
        LinearLayout color30 = promptView.findViewById(R.id.Color_30);

        // Each new group starts at colour 1, because colorGrupo may still hold the value left by
        // an earlier edit dialog.
        colorGrupo = 1;

        dialog.setView(promptView);
        final AlertDialog alertD = dialog.create();
        alertD.show();

        color01.setOnClickListener(v -> {
            colorGrupo = 1;
            color.setBackgroundResource(R.mipmap.no_color);
        });
        color02.setOnClickListener(v -> {
            colorGrupo = 2;
            color.setBackgroundResource(R.drawable.color02);
        });
        color03.setOnClickListener(v -> {
            colorGrupo = 3;
            color.setBackgroundResource(R.drawable.color03);
        });
        color04.setOnClickListener(v -> {
            colorGrupo = 4;
            color.setBackgroundResource(R.drawable.color04);
        });
        color05.setOnClickListener(v -> {
            colorGrupo = 5;
            color.setBackgroundResource(R.drawable.color05);
        });
        color06.setOnClickListener(v -> {
            colorGrupo = 6;
            color.setBackgroundResource(R.drawable.color06);
        });
        color07.setOnClickListener(v -> {
            colorGrupo = 7;
            color.setBackgroundResource(R.drawable.color07);
        });
        color08.setOnClickListener(v -> {
            colorGrupo = 8;
            color.setBackgroundResource(R.drawable.color08);
        });
        color09.setOnClickListener(v -> {
            colorGrupo = 9;
            color.setBackgroundResource(R.drawable.color09);
        });
        color10.setOnClickListener(v -> {
            colorGrupo = 10;
            color.setBackgroundResource(R.drawable.color10);
        });
        color11.setOnClickListener(v -> {
            colorGrupo = 11;
            color.setBackgroundResource(R.drawable.color11);
        });
        color12.setOnClickListener(v -> {
            colorGrupo = 12;
            color.setBackgroundResource(R.drawable.color12);
        });
        color13.setOnClickListener(v -> {
            colorGrupo = 13;
            color.setBackgroundResource(R.drawable.color13);
        });
        color14.setOnClickListener(v -> {
            colorGrupo = 14;
            color.setBackgroundResource(R.drawable.color14);
        });
        color15.setOnClickListener(v -> {
            colorGrupo = 15;
            color.setBackgroundResource(R.drawable.color15);
        });
        color16.setOnClickListener(v -> {
            colorGrupo = 16;
            color.setBackgroundResource(R.drawable.color16);
        });
        color17.setOnClickListener(v -> {
            colorGrupo = 17;
            color.setBackgroundResource(R.drawable.color17);
        });
        color18.setOnClickListener(v -> {
            colorGrupo = 18;
            color.setBackgroundResource(R.drawable.color18);
        });
        color19.setOnClickListener(v -> {
            colorGrupo = 19;
            color.setBackgroundResource(R.drawable.color19);
        });
        color20.setOnClickListener(v -> {
            colorGrupo = 20;
            color.setBackgroundResource(R.drawable.color20);
        });
        color21.setOnClickListener(v -> {
            colorGrupo = 21;
            color.setBackgroundResource(R.drawable.color21);
        });
        color22.setOnClickListener(v -> {
            colorGrupo = 22;
            color.setBackgroundResource(R.drawable.color22);
        });
        color23.setOnClickListener(v -> {
            colorGrupo = 23;
            color.setBackgroundResource(R.drawable.color23);
        });
        color24.setOnClickListener(v -> {
            colorGrupo = 24;
            color.setBackgroundResource(R.drawable.color24);
        });
        color25.setOnClickListener(v -> {
            colorGrupo = 25;
            color.setBackgroundResource(R.drawable.color25);
        });
        color26.setOnClickListener(v -> {
            colorGrupo = 26;
            color.setBackgroundResource(R.drawable.color26);
        });
        color27.setOnClickListener(v -> {
            colorGrupo = 27;
            color.setBackgroundResource(R.drawable.color27);
        });
        color28.setOnClickListener(v -> {
            colorGrupo = 28;
            color.setBackgroundResource(R.drawable.color28);
        });
        color29.setOnClickListener(v -> {
            colorGrupo = 29;
            color.setBackgroundResource(R.drawable.color29);
        });
        color30.setOnClickListener(v -> {
            colorGrupo = 30;
            color.setBackgroundResource(R.drawable.color30);
        });

        // The dialog closes first. If the name is empty after trimming nothing, no row is written
        // and nothing else happens.
        buscarFab.setOnClickListener(v -> {
            alertD.cancel();

            String valorGrupo = editDialog.getText().toString();
            // Apostrophes become ´ before storage, matching the reverse swap done in loadGrupos,
            // editarCarpetaDialog and grupoTituloAjuste.
            valorGrupo = valorGrupo.replace("'", "´");

            if(valorGrupo.length() != 0){
                Date cDate = new Date();
                @SuppressLint("SimpleDateFormat") final SimpleDateFormat formatDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                // This local codGrupo shadows the field, so the active filter is not changed. Its
                // value is the current time as yyyyMMddHHmmss, a 14-digit string that serves as
                // both the new group code and its timeStamp.
                String codGrupo = formatDate.format(cDate);

                // Encryption runs after the apostrophe swap. If encryptAes throws, the exception
                // is only printed and the plain name is stored.
                if(encriptado) {
                    try {
                        valorGrupo = CryptoUtil.encryptAes(keyEncript, valorGrupo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                // New rows start with isDel 'false', the value that every query in this class
                // filters on. The list is not reloaded here, so the new group appears the next
                // time the selection dialog opens.
                db.execSQL("INSERT INTO" +" tClavesGrp (codGrp, nombre, color, timeStamp, isDel)" +
                        " VALUES ('" + codGrupo + "', '" + valorGrupo + "', '" + colorGrupo + "', '" + codGrupo + "', 'false')");

                // AppUtils.markSincroSynced is called after each write to these tables in this
                // class: insert, edit and delete.
                AppUtils.markSincroSynced(getActivity().getApplicationContext());
                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    //Mostrar dialogo.
    private void mostrarMenuGrupo(ContextMenu.ContextMenuInfo menuInfo)
    {
        // The flag is set before the dialog opens, so the row tap that may arrive in the selection
        // dialog after the long press is ignored.
        contextMenuVisible = true;

        // The position from the menu info indexes the current gruposList adapter, so row 0 is the
        // all-keys entry built by loadGrupos.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int rowPosition = info.position;

        DiaryEntry3 currentCarpet = (DiaryEntry3) gruposList.getItemAtPosition(rowPosition);
        String codGrp = currentCarpet.getImagePath();
        String nombreGrp = currentCarpet.getText();

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        View contextView = inflater.inflate(R.layout.context_menu_grupos, null);
        LinearLayout lyDialog = contextView.findViewById(R.id.ContextMenuTareasdat);
        LinearLayout lyCabeDialog = contextView.findViewById(R.id.LayoutCabe);

        switch (temaIndex) {
            case 1:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView tViewDialog= contextView.findViewById(R.id.TitMenu);
        tViewDialog.setTextSize(textSize + 2);
        // The title shows the group name as loadGrupos prepared it, already decrypted and with
        // apostrophes restored.
        tViewDialog.setText(nombreGrp);

        TextView tViewDialogEditar = contextView.findViewById(R.id.EditarGrupo);
        TextView tViewDialogEliminar = contextView.findViewById(R.id.EliminarGrupo);
        tViewDialogEditar.setTextSize(textSize);
        tViewDialogEliminar.setTextSize(textSize);

        LinearLayout lyEditar = contextView.findViewById(R.id.OpEditarGrupo);
        LinearLayout lyEliminar = contextView.findViewById(R.id.OpEliminarGrupo);

        AppUtils.setDefaultItemBackground(temaIndex, lyEditar);
        AppUtils.setDefaultItemBackground(temaIndex, lyEliminar);

        dialog.setView(contextView);
        final AlertDialog alertD = dialog.create();
        alertD.show();

        // Each option resets the flag and closes this menu before opening the next dialog for the
        // same group code.
        lyEditar.setOnClickListener(v -> {
            alertD.cancel();
            contextMenuVisible = false;
            editarCarpetaDialog(codGrp);
        });
        lyEliminar.setOnClickListener(v -> {
            alertD.cancel();
            contextMenuVisible = false;
            eliminarCarpetaDialog(codGrp);
        });

        // The flag is also cleared when the menu is dismissed without choosing an option, so later
        // row taps work again.
        alertD.setOnDismissListener(dialog1 -> contextMenuVisible = false);
    }

    //DIALOG EDITAR CARPETA
    private void editarCarpetaDialog(final String grupo) {
        // Obtengo el nombre de la carpeta seleccionada.
        String valorGrupo = null;

        // Columns are read by position from SELECT *: index 1 as the name and index 2 as the
        // colour number.
        SQLiteDatabase dbGrupo = DatabaseManager.getInstance().openDatabase();
        Cursor cCarpeta = dbGrupo.rawQuery("SELECT * FROM tClavesGrp WHERE codGrp = '" + grupo + "' ", null);
        // If no row matches, valorGrupo stays null, which leaves the edit field empty, and
        // colorGrupo keeps whatever value it held before.
        if (cCarpeta.moveToFirst()) {
            valorGrupo = cCarpeta.getString(1);

            colorGrupo = cCarpeta.getInt(2);
            if (encriptado) {
                try {
                    // If decryption throws, the stored text is shown as it is.
                    valorGrupo = CryptoUtil.decryptHex(keyEncript, valorGrupo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The stored ´ is turned back into an apostrophe so the user edits the readable form.
            valorGrupo = valorGrupo.replace("´", "'");
        }
        cCarpeta.close();
        DatabaseManager.getInstance().closeDatabase();


        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        View promptView = inflater.inflate(R.layout.dialog_grupo_nuevo, null);
        LinearLayout lyDialog = promptView.findViewById(R.id.NuevoGrupoDialog);
        LinearLayout lyCabeDialog = promptView.findViewById(R.id.LayoutCabe);

        switch (temaIndex) {
            case 1:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView tViewDialog= promptView.findViewById(R.id.TitDialog);
        tViewDialog.setTextSize(textSize + 1);
        tViewDialog.setText(getString(R.string.btnEditar));

        final EditText editDialog = promptView.findViewById(R.id.TxtTitulo);
        editDialog.setTextSize(textSize);
        editDialog.setText(valorGrupo);

        FloatingActionButton aceptarFabGrupo = promptView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), temaIndex, aceptarFabGrupo);

        final LinearLayout color = promptView.findViewById(R.id.Color);

        // The preview shows the saved colour. A value outside 1 to 30 leaves the preview as
        // inflated, while colorGrupo keeps that value unless a cell is tapped.
        switch (colorGrupo) {
            case 1:
                color.setBackgroundResource(R.mipmap.no_color);
                break;
            case 2:
                color.setBackgroundResource(R.drawable.color02);
                break;
            case 3:
                color.setBackgroundResource(R.drawable.color03);
                break;
            case 4:
                color.setBackgroundResource(R.drawable.color04);
                break;
            case 5:
                color.setBackgroundResource(R.drawable.color05);
                break;
            case 6:
                color.setBackgroundResource(R.drawable.color06);
                break;
            case 7:
                color.setBackgroundResource(R.drawable.color07);
                break;
            case 8:
                color.setBackgroundResource(R.drawable.color08);
                break;
            case 9:
                color.setBackgroundResource(R.drawable.color09);
                break;
            case 10:
                color.setBackgroundResource(R.drawable.color10);
                break;
            case 11:
                color.setBackgroundResource(R.drawable.color11);
                break;
            case 12:
                color.setBackgroundResource(R.drawable.color12);
                break;
            case 13:
                color.setBackgroundResource(R.drawable.color13);
                break;
            case 14:
                color.setBackgroundResource(R.drawable.color14);
                break;
            case 15:
                color.setBackgroundResource(R.drawable.color15);
                break;
            case 16:
                color.setBackgroundResource(R.drawable.color16);
                break;
            case 17:
                color.setBackgroundResource(R.drawable.color17);
                break;
            case 18:
                color.setBackgroundResource(R.drawable.color18);
                break;
            case 19:
                color.setBackgroundResource(R.drawable.color19);
                break;
            case 20:
                color.setBackgroundResource(R.drawable.color20);
                break;
            case 21:
                color.setBackgroundResource(R.drawable.color21);
                break;
            case 22:
                color.setBackgroundResource(R.drawable.color22);
                break;
            case 23:
                color.setBackgroundResource(R.drawable.color23);
                break;
            case 24:
                color.setBackgroundResource(R.drawable.color24);
                break;
            case 25:
                color.setBackgroundResource(R.drawable.color25);
                break;
            case 26:
                color.setBackgroundResource(R.drawable.color26);
                break;
            case 27:
                color.setBackgroundResource(R.drawable.color27);
                break;
            case 28:
                color.setBackgroundResource(R.drawable.color28);
                break;
            case 29:
                color.setBackgroundResource(R.drawable.color29);
                break;
            case 30:
                color.setBackgroundResource(R.drawable.color30);
                break;
        }

        LinearLayout color01 = promptView.findViewById(R.id.Color_01);
        LinearLayout color02 = promptView.findViewById(R.id.Color_02);
        LinearLayout color03 = promptView.findViewById(R.id.Color_03);
        LinearLayout color04 = promptView.findViewById(R.id.Color_04);
        LinearLayout color05 = promptView.findViewById(R.id.Color_05);
        LinearLayout color06 = promptView.findViewById(R.id.Color_06);
        LinearLayout color07 = promptView.findViewById(R.id.Color_07);
        LinearLayout color08 = promptView.findViewById(R.id.Color_08);
        LinearLayout color09 = promptView.findViewById(R.id.Color_09);
        LinearLayout color10 = promptView.findViewById(R.id.Color_10);
        LinearLayout color11 = promptView.findViewById(R.id.Color_11);
        LinearLayout color12 = promptView.findViewById(R.id.Color_12);
        LinearLayout color13 = promptView.findViewById(R.id.Color_13);
        LinearLayout color14 = promptView.findViewById(R.id.Color_14);
        LinearLayout color15 = promptView.findViewById(R.id.Color_15);
        LinearLayout color16 = promptView.findViewById(R.id.Color_16);
        LinearLayout color17 = promptView.findViewById(R.id.Color_17);
        LinearLayout color18 = promptView.findViewById(R.id.Color_18);
        LinearLayout color19 = promptView.findViewById(R.id.Color_19);
        LinearLayout color20 = promptView.findViewById(R.id.Color_20);
        LinearLayout color21 = promptView.findViewById(R.id.Color_21);
        LinearLayout color22 = promptView.findViewById(R.id.Color_22);
        LinearLayout color23 = promptView.findViewById(R.id.Color_23);
        LinearLayout color24 = promptView.findViewById(R.id.Color_24);
        LinearLayout color25 = promptView.findViewById(R.id.Color_25);
        LinearLayout color26 = promptView.findViewById(R.id.Color_26);
        LinearLayout color27 = promptView.findViewById(R.id.Color_27);
        LinearLayout color28 = promptView.findViewById(R.id.Color_28);
        LinearLayout color29 = promptView.findViewById(R.id.Color_29);
        LinearLayout color30 = promptView.findViewById(R.id.Color_30);

        dialog.setView(promptView);
        final AlertDialog alertD = dialog.create();
        alertD.show();

        color01.setOnClickListener(v -> {
            colorGrupo = 1;
            color.setBackgroundResource(R.mipmap.no_color);
        });
        color02.setOnClickListener(v -> {
            colorGrupo = 2;
            color.setBackgroundResource(R.drawable.color02);
        });
        color03.setOnClickListener(v -> {
            colorGrupo = 3;
            color.setBackgroundResource(R.drawable.color03);
        });
        color04.setOnClickListener(v -> {
            colorGrupo = 4;
            color.setBackgroundResource(R.drawable.color04);
        });
        color05.setOnClickListener(v -> {
            colorGrupo = 5;
            color.setBackgroundResource(R.drawable.color05);
        });
        color06.setOnClickListener(v -> {
            colorGrupo = 6;
            color.setBackgroundResource(R.drawable.color06);
        });
        color07.setOnClickListener(v -> {
            colorGrupo = 7;
            color.setBackgroundResource(R.drawable.color07);
        });
        color08.setOnClickListener(v -> {
            colorGrupo = 8;
            color.setBackgroundResource(R.drawable.color08);
        });
        color09.setOnClickListener(v -> {
            colorGrupo = 9;
            color.setBackgroundResource(R.drawable.color09);
        });
        color10.setOnClickListener(v -> {
            colorGrupo = 10;
            color.setBackgroundResource(R.drawable.color10);
        });
        color11.setOnClickListener(v -> {
            colorGrupo = 11;
            color.setBackgroundResource(R.drawable.color11);
        });
        color12.setOnClickListener(v -> {
            colorGrupo = 12;
            color.setBackgroundResource(R.drawable.color12);
        });
        color13.setOnClickListener(v -> {
            colorGrupo = 13;
            color.setBackgroundResource(R.drawable.color13);
        });
        color14.setOnClickListener(v -> {
            colorGrupo = 14;
            color.setBackgroundResource(R.drawable.color14);
        });
        color15.setOnClickListener(v -> {
            colorGrupo = 15;
            color.setBackgroundResource(R.drawable.color15);
        });
        color16.setOnClickListener(v -> {
            colorGrupo = 16;
            color.setBackgroundResource(R.drawable.color16);
        });
        color17.setOnClickListener(v -> {
            colorGrupo = 17;
            color.setBackgroundResource(R.drawable.color17);
        });
        color18.setOnClickListener(v -> {
            colorGrupo = 18;
            color.setBackgroundResource(R.drawable.color18);
        });
        color19.setOnClickListener(v -> {
            colorGrupo = 19;
            color.setBackgroundResource(R.drawable.color19);
        });
        color20.setOnClickListener(v -> {
            colorGrupo = 20;
            color.setBackgroundResource(R.drawable.color20);
        });
        color21.setOnClickListener(v -> {
            colorGrupo = 21;
            color.setBackgroundResource(R.drawable.color21);
        });
        color22.setOnClickListener(v -> {
            colorGrupo = 22;
            color.setBackgroundResource(R.drawable.color22);
        });
        color23.setOnClickListener(v -> {
            colorGrupo = 23;
            color.setBackgroundResource(R.drawable.color23);
        });
        color24.setOnClickListener(v -> {
            colorGrupo = 24;
            color.setBackgroundResource(R.drawable.color24);
        });
        color25.setOnClickListener(v -> {
            colorGrupo = 25;
            color.setBackgroundResource(R.drawable.color25);
        });
        color26.setOnClickListener(v -> {
            colorGrupo = 26;
            color.setBackgroundResource(R.drawable.color26);
        });
        color27.setOnClickListener(v -> {
            colorGrupo = 27;
            color.setBackgroundResource(R.drawable.color27);
        });
        color28.setOnClickListener(v -> {
            colorGrupo = 28;
            color.setBackgroundResource(R.drawable.color28);
        });
        color29.setOnClickListener(v -> {
            colorGrupo = 29;
            color.setBackgroundResource(R.drawable.color29);
        });
        color30.setOnClickListener(v -> {
            colorGrupo = 30;
            color.setBackgroundResource(R.drawable.color30);
        });

        // The dialog closes first. An empty name skips every update, leaving the group unchanged.
        aceptarFabGrupo.setOnClickListener(v -> {
            alertD.cancel();
            String contenido = editDialog.getText().toString();

            contenido = contenido.replace("'", "´");

            if (contenido.length() != 0) {
                Date cDate = new Date();
                @SuppressLint("SimpleDateFormat") final SimpleDateFormat formatDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                // This local codGrupo shadows the field and is only the 14-digit yyyyMMddHHmmss
                // timestamp for both updated tables; the group keeps its original code in grupo.
                String codGrupo = formatDate.format(cDate);

                if (encriptado) {
                    try {
                        // If encryptAes throws, the edited name is stored as plain text.
                        contenido = CryptoUtil.encryptAes(keyEncript, contenido);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                SQLiteDatabase dbGrupoEditar = DatabaseManager.getInstance().openDatabase();
                // The group row is updated first. The new colour and name are then copied into the
                // color and nomGrp columns of every tClaves row with this codGrp, and both tables
                // get the same timestamp.
                dbGrupoEditar.execSQL("UPDATE tClavesGrp SET nombre='" + contenido + "', color ='" + colorGrupo + "', timeStamp ='" + codGrupo + "' WHERE codGrp='" + grupo + "'");
                dbGrupoEditar.execSQL("UPDATE tClaves SET color='" + colorGrupo + "', nomGrp ='" + contenido + "', timeStamp ='" + codGrupo + "' WHERE codGrp='" + grupo + "'");

                DatabaseManager.getInstance().closeDatabase();

                AppUtils.markSincroSynced(getActivity().getApplicationContext());
                // No scroll state goes with this filtrado call; the activity receives null, and
                // the title and list are rebuilt afterwards from the unchanged codGrupo field.
                actionListener.onClaveAction("", "filtrado", null);
                grupoTituloAjuste();
                crearLista();
            }
        });
    }

    //DIALOG ELIMINAR
    private void eliminarCarpetaDialog(final String grupo) {
        // contenido stays null when no row has this code, and the confirmation text is then set to
        // null.
        String contenido = null;

        // Obtengo el nombre del grupo seleccionado.
        SQLiteDatabase dbGrupo = DatabaseManager.getInstance().openDatabase();
        Cursor cTarea = dbGrupo.rawQuery("SELECT * FROM tClavesGrp WHERE codGrp = '" + grupo + "' ", null);

        if (cTarea.moveToFirst()) {
            // Column 1 of SELECT * is read as the group name shown in the confirmation message.
            contenido = cTarea.getString(1);

            if (encriptado) {
                try {
                    contenido = CryptoUtil.decryptHex(keyEncript, contenido);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            contenido = contenido.replace("´", "'");
        }
        cTarea.close();
        DatabaseManager.getInstance().closeDatabase();

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        View promptView = inflater.inflate(R.layout.dialog_eliminar, null);
        LinearLayout lyDialog = promptView.findViewById(R.id.EliminarDialog);
        LinearLayout lyCabeDialog = promptView.findViewById(R.id.LayoutCabe);

        switch (temaIndex) {
            case 1:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                lyCabeDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                lyDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView tViewDialog= promptView.findViewById(R.id.TitDialog);
        tViewDialog.setTextSize(textSize + 1);
        tViewDialog.setText(getString(R.string.btnEliminar));

        final TextView editDialog = promptView.findViewById(R.id.TxtMensaje);
        editDialog.setTextSize(textSize);
        editDialog.setText(contenido);

        FloatingActionButton aceptarFabC = promptView.findViewById(R.id.FabOk);

        AppUtils.setFabBackgroundTint(getActivity(), temaIndex, aceptarFabC);

        dialog.setView(promptView);
        final AlertDialog alertD = dialog.create();
        alertD.show();

        aceptarFabC.setOnClickListener(v -> {
            alertD.cancel();

            Date cDate = new Date();
            @SuppressLint("SimpleDateFormat") final SimpleDateFormat formatDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            final String timeStamp = formatDate.format(cDate);

            //ELIMINAR GRUPO
            SQLiteDatabase dbEliminar = DatabaseManager.getInstance().openDatabase();
            // Deletion only sets isDel to 'true' with a new timestamp, so loadGrupos no longer
            // lists the group. The keys in it are detached: colour 1 and empty codGrp and nomGrp,
            // so they appear only under all keys.
            dbEliminar.execSQL("UPDATE tClavesGrp SET timeStamp='" + timeStamp + "', isDel='true' WHERE codGrp='" + grupo + "'");
            dbEliminar.execSQL("UPDATE tClaves SET color='1', codGrp ='', nomGrp ='', timeStamp ='" + timeStamp + "' WHERE codGrp='" + grupo + "'");

            DatabaseManager.getInstance().closeDatabase();

            // If the deleted group was the active filter, both the field and the preference fall
            // back to 000000. Otherwise the list would stay filtered on a group that no longer
            // holds any keys.
            if(grupo.equals(codGrupo)) {
                SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                prefs.putString("ClavesCodGrp", "000000");
                prefs.apply();

                codGrupo = "000000";
            }

            AppUtils.markSincroSynced(getActivity().getApplicationContext());
            actionListener.onClaveAction("", "filtrado", null);
            grupoTituloAjuste();
            crearLista();


        });
    }

    //ARCHIVOS DE PREFERENCIAS
    private void preferencias(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Theme and text size are stored as strings, and parseInt throws NumberFormatException if
        // either is not a number. The defaults are theme 1 and size 16.
        temaIndex = Integer.parseInt(prefs.getString("temaApp", "1"));
        textSize = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
        encriptado = prefs.getBoolean("IsEncript", false);

        // An absent KeyEncript preference gives an empty string, which is still passed through
        // decodeText.
        keyEncript = prefs.getString("KeyEncript", "");
        keyEncript = AppUtils.decodeText(keyEncript);

        // Restores the filter saved by the selection dialog, with all keys as the default.
        codGrupo = prefs.getString("ClavesCodGrp", "000000");

        grupoTitle.setTextSize(textSize + 1);
        grupoTitle.setSelected(true);

        // The group header box and all three floating buttons take the colours of temaIndex. This
        // needs connectComponents to have run first.
        AppUtils.setCarpetItemBackground(temaIndex, grupoBox);
        AppUtils.setFabBackgroundTint(getActivity(), temaIndex, fabGrupo);
        AppUtils.setFabBackgroundTint(getActivity(), temaIndex, fabAddGrupo);
        AppUtils.setFabBackgroundTint(getActivity(), temaIndex, fabAdd);
        // Without this, onCreateOptionsMenu is not called and the search item never appears.
        setHasOptionsMenu(true);
    }

    //CREAR LISTA
    private ArrayList<DiaryEntry> loadClaves() {
        ArrayList<DiaryEntry> clavesList = new ArrayList<>();
        // A fresh LinkedHashMap keeps letters in the order they are first met. That order follows
        // the query's ORDER BY titulo, so the side index lists letters in row order.
        alphaIndexer = new LinkedHashMap<>();
        String codClave, titulo, clave;
        int color;
        int pos = 0;

        SQLiteDatabase dbClaves = DatabaseManager.getInstance().openDatabase();
        Cursor cClaves;

        // With 000000, every key not marked deleted is loaded. Otherwise only keys whose codGrp
        // equals the active code are loaded.
        if(codGrupo.equals("000000")) {
            cClaves = dbClaves.rawQuery("SELECT * FROM tClaves WHERE isDel ='false' ORDER BY titulo", null);
        } else {
            cClaves = dbClaves.rawQuery("SELECT * FROM tClaves WHERE codGrp  ='" + codGrupo + "' AND isDel ='false' ORDER BY titulo", null);
        }

        if (cClaves.moveToFirst()) {
            do {
                DiaryEntry currentData = new DiaryEntry();

                // Columns are read by position: 0 is the key code, 1 the title, 2 the key value
                // and 7 the colour number.
                codClave = cClaves.getString(0);
                color = cClaves.getInt(7);
                titulo = cClaves.getString(1);
                clave = cClaves.getString(2);

                // Only the key value is decrypted; the title is used as stored. If decryption
                // throws, the stored value is kept.
                if (encriptado) {
                    try {
                        clave = CryptoUtil.decryptHex(keyEncript, clave);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                titulo = titulo.replace("´", "'");

                // DiaryEntry fields are reused: title carries the key code, count the colour, date
                // the title and notes the key value. The click listener in crearLista reads
                // getTitle as the key code.
                currentData.setTitle(codClave);
                currentData.setCount(color);
                currentData.setDate(titulo);
                currentData.setNotes(clave);

                clavesList.add(currentData);

                // Toma la primera letra del título en mayúscula.
                String index;
                // Example: titles Apple, Avocado and Banana at positions 0, 1 and 2 give A→0 and
                // B→2. An empty title adds no letter, but pos still advances so later positions
                // keep matching adapter rows.
                if (titulo.length() != 0) {
                    index = titulo.substring(0, 1).toUpperCase();
                    // Si existe el elemento en el HashMap no lo agrega de nuevo.
                    if (alphaIndexer.get(index) == null)
                        alphaIndexer.put(index, pos);
                }
                pos++;
            } while (cClaves.moveToNext());
        }
        cClaves.close();
        DatabaseManager.getInstance().closeDatabase();
        return clavesList;
    }

    //CARPETAS
    private ArrayList<DiaryEntry3> loadGrupos() {
        // The list always starts with a synthetic all-keys entry, so it is never empty even when
        // the table has no live groups.
        ArrayList<DiaryEntry3> Lgrupo = new ArrayList<>();
        DiaryEntry3 Ecarpeta = new DiaryEntry3();
        Ecarpeta.setImagePath("000000");
        Ecarpeta.setText(getString(R.string.todo));
        // position holds the colour number, and the all-keys entry uses 1, the no_color value.
        Ecarpeta.setPosition(1);

        Lgrupo.add(Ecarpeta);

        SQLiteDatabase dbCarpetas = DatabaseManager.getInstance().openDatabase();

        // Only groups not marked deleted are read, ordered by the nombre column as stored.
        Cursor cGrupo = dbCarpetas.rawQuery("SELECT codGrp, nombre, color FROM tClavesGrp WHERE isDel='false' ORDER BY nombre ", null);
        if (cGrupo.moveToFirst()) {
            do{
                DiaryEntry3 currentData = new DiaryEntry3();

                String codGrupo = cGrupo.getString(0);
                String grupoActual = cGrupo.getString(1);
                int colorGrupo = cGrupo.getInt(2);

                if(encriptado) {
                    try {
                        // If decryption throws, the stored name is shown as it is.
                        grupoActual = CryptoUtil.decryptHex(keyEncript, grupoActual);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                grupoActual = grupoActual.replace("´", "'");

                currentData.setImagePath(codGrupo);
                currentData.setText(grupoActual);
                currentData.setPosition(colorGrupo);

                Lgrupo.add(currentData);
            }while (cGrupo.moveToNext());
        }
        cGrupo.close();
        DatabaseManager.getInstance().closeDatabase();
        return Lgrupo;
    }

    //BUSCAR CLAVES
    private ArrayList<SearchItem> searchClaves(String filtro) {
        ArrayList<SearchItem> searchList = new ArrayList<>();

        SQLiteDatabase dbBuscar = DatabaseManager.getInstance().openDatabase();

        // The filter is matched anywhere inside the stored title, and deleted keys are left out.
        // Only the code and title come back, since the results list shows just the title.
        Cursor cBuscar = dbBuscar.rawQuery("SELECT codCla, titulo FROM tClaves WHERE titulo LIKE '%" + filtro + "%' AND isDel='false' ORDER BY titulo ", null);

        if (cBuscar.moveToFirst()) {
            do {
                SearchItem currentDato = new SearchItem();

                String codClave = cBuscar.getString(0);
                String titulo = cBuscar.getString(1);

                // The ´ stored in place of apostrophes is turned back so results read naturally.
                titulo = titulo.replace("´", "'");

                currentDato.setDetail(codClave);
                currentDato.setTitle(titulo);

                searchList.add(currentDato);

            } while (cBuscar.moveToNext());
        }
        cBuscar.close();
        DatabaseManager.getInstance().closeDatabase();
        return searchList;
    }

    /**
     * This runs first in onActivityCreated, ahead of every method in this class that calls
     * DatabaseManager.getInstance().
     */
    private void initDatabase(){
        DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
    }
    /**
     * Reloads keys for the current codGrupo, swaps in a new adapter, then builds the side index
     * from the alphaIndexer that loadClaves just filled. It then restores currentPosition if one
     * is saved. buildSideIndex has to follow loadClaves so the letters match the new rows.
     */
    private void crearLista() {
        ArrayList<DiaryEntry> llistaClaves = loadClaves();
        KeyListAdapter lnAdapter = new KeyListAdapter(getActivity(), llistaClaves);
        clavesList.setAdapter(lnAdapter);
        buildSideIndex();

        if (currentPosition != null)
            clavesList.onRestoreInstanceState(currentPosition);

        // The listener is set again on each rebuild. It sends the key code held in getTitle with
        // the select action and the scroll state captured at the moment of the tap.
        clavesList.setOnItemClickListener((parent, view, position, id) -> {
            DiaryEntry currentCategory = (DiaryEntry) clavesList.getItemAtPosition(position);

            currentPosition = clavesList.onSaveInstanceState();
            actionListener.onClaveAction(currentCategory.getTitle(), "select", currentPosition);
        });
    }
    /**
     * Needs getView(), so it can only run after onCreateView has returned the layout; every view
     * field used elsewhere is filled here.
     */
    private void connectComponents() {
        grupoBox = getView().findViewById(R.id.CajaGrupo);
        grupoTitle = getView().findViewById(R.id.TxtGrupo);
        clavesList = getView().findViewById(R.id.LstClaves);
        fabGrupo = getView().findViewById(R.id.FabCarpeta);
        fabAddGrupo = getView().findViewById(R.id.FabAddCarpeta);
        fabAdd = getView().findViewById(R.id.FabAdd);
    }

    //BOTON ALTA
    private void fabBotonListener() {
        fabAdd.setOnClickListener(v -> addLista());
    }

    //DIALOG NUEVA CARPETA
    private void fabGrupoNuevoBotonListener() {
        fabAddGrupo.setOnClickListener(v -> nuevaCarpetaDialog());
    }

    /**
     * getArguments() has to be non-null here. A missing STS entry leaves currentPosition null, and
     * crearLista then skips the restore.
     */
    private void retrieveLastState() {
        Bundle args = getArguments();
        currentPosition = args.getParcelable("STS");
    }

    //DIALOG SELECCIONAR
    private void fabGrupoBotonListener() {
        fabGrupo.setOnClickListener(v -> seleccionarGrupoDialog());
    }

    // Callback que la actividad contenedora debe implementar.
    interface OnClaveActionListener {
        void onClaveAction(String claveId, String action, Parcelable scrollState);
    }

    /**
     * No-op listener used before onCreate and after onDetach, so callbacks fired then do nothing
     * instead of failing on a null field.
     */
    private static OnClaveActionListener emptyActionListener = (codClave, action, scrollState) -> {
        // No hacer nada
    };

    private OnClaveActionListener actionListener = emptyActionListener;

    //INDICE LATERAL
    private void buildSideIndex() {
        // The side_index container is refilled on every crearLista call with one letter view per
        // key in alphaIndexer.
        LinearLayout sideIndex = getView().findViewById(R.id.side_index);

        List<String> indices = new ArrayList<>(alphaIndexer.keySet());

        // Old letters are removed first so repeated rebuilds do not stack duplicate entries.
        sideIndex.removeAllViews();

        TextView textView;

        AppUtils.setBarColor(getActivity(), temaIndex, sideIndex);

        for (String indice : indices) {
            textView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.list_alphabet_indicator, null);

            textView.setText(indice);
            // Letters are two points smaller than the text size, e.g. 14 with the default 16.
            textView.setTextSize(textSize - 2);
            // The fragment itself handles every letter click through onClick.
            textView.setOnClickListener(this);

            sideIndex.addView(textView);
        }
    }
    @Override
    public void onClick(View v) {
        // Only the side index letters use this listener, so v is treated as a TextView. The list
        // jumps to the first row stored in alphaIndexer for that letter.
        TextView selectedIndex = (TextView) v;
        clavesList.setSelection(alphaIndexer.get(selectedIndex.getText()));
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // In this class only gruposList is registered, so every context menu request opens the
        // group options dialog; the platform menu passed in gets no items.
        super.onCreateContextMenu(menu, v, menuInfo);
        mostrarMenuGrupo(menuInfo);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        // Stops at once with IllegalStateException when the host activity does not implement the
        // callback, instead of failing later on the first action.
        if (!(activity instanceof OnClaveActionListener)) {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }

        // Replaces the no-op listener, and onDetach puts that listener back.
        actionListener = (OnClaveActionListener) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters here. The database comes first, then the saved scroll state, then the
        // views, which preferencias needs for styling. preferencias sets codGrupo, encriptado and
        // keyEncript, which grupoTituloAjuste and crearLista both read.
        initDatabase();
        retrieveLastState();
        connectComponents();
        preferencias();
        grupoTituloAjuste();
        crearLista();

        // Button listeners are attached last, once the fields their dialogs rely on are filled.
        fabBotonListener();
        fabGrupoBotonListener();
        fabGrupoNuevoBotonListener();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_claves, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        // Only the search item is handled here, and the superclass result is still returned for
        // every item.
        if (id == R.id.BuscarClave) {
            buscarClaves();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_claves, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // After detach, callbacks fall back to the no-op listener, so dialogs still open at that
        // time cannot reach the old activity.
        actionListener = emptyActionListener;
    }

    /**
     * Sets the header to the name of the group in codGrupo, or to the all-keys label for 000000.
     * Column 1 of the matching row is decrypted when encryption is on, keeping the stored text if
     * that fails, and has its ´ turned back into an apostrophe.
     */
    private void grupoTituloAjuste(){
        String tituloGrupo = null;

        if(codGrupo.equals("000000")){
            tituloGrupo = getString(R.string.todo);
        } else {
            SQLiteDatabase dbGrupo = DatabaseManager.getInstance().openDatabase();
            Cursor cGrupo = dbGrupo.rawQuery("SELECT * FROM tClavesGrp WHERE codGrp = '" + codGrupo + "' ", null);

            // When no row has this code, tituloGrupo stays null and the header is set to null.
            if (cGrupo.moveToFirst()) {
                tituloGrupo = cGrupo.getString(1);

                if(encriptado) {
                    try {
                        tituloGrupo = CryptoUtil.decryptHex(keyEncript, tituloGrupo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                tituloGrupo = tituloGrupo.replace("´","'");
            }
            cGrupo.close();
            DatabaseManager.getInstance().closeDatabase();
        }
        grupoTitle.setText(tituloGrupo);
    }
}
