/*
 * Shows the contacts of one group, or of every group when the stored group code is "000000", with
 * a side letter index, a search dialog and dialogs to pick, add, edit and delete groups. On start
 * it registers the database helper, restores the saved list position, styles its views from shared
 * preferences and fills the list; each query opens the DatabaseManager instance and closes it
 * before returning. The active group code lives both in codGrp and in the "ContacCodGrp"
 * preference, and selecting, editing or deleting a group ends with the header and list rebuilt.
 * Contact taps, the add button and group changes reach the host activity through ContactsListener,
 * together with a saved ListView state. With encryption on, notes, descriptions and group names
 * are decrypted on read, and group names are encrypted before they are written.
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

/**
 * Fragmento para la lista de contactos.
 * Muestra la lista de contactos con navegador por letras,
 * permite filtrar por grupo y buscar contactos.
 */
public class ContactsFragment extends Fragment implements View.OnClickListener {

    // --- Listener ---
    interface ContactsListener {
        /**
         * Actions sent from this fragment are "select" with a contact code, "alta" with an empty
         * code and "filtrado" with an empty code. listState comes from a ListView's
         * onSaveInstanceState, or is null after a group edit or delete.
         */
        void onContactAction(String contactCode, String action, Parcelable listState);
    }

    /**
     * No-op listener used before onCreate finds the host and again after onDetach, so listener is
     * never null and calls need no check.
     */
    private static ContactsListener EMPTY = (c, a, s) -> {};
    private ContactsListener listener = EMPTY;

    // --- Views ---
    private LinearLayout grupoCaja;
    /**
     * Header text with the current group's name, filled by updateGroupTitle.
     */
    private TextView Grupo;
    /**
     * Main contact list; refreshList gives it a new adapter on every call.
     */
    private ListView LstCont;
    /**
     * List inside the group picker dialog. It is a field, not a local, because onCreateContextMenu
     * reads the long-pressed row from it.
     */
    private ListView LstDia;
    /**
     * Floating buttons for the group picker, the new group dialog and the add-contact action,
     * wired in setupClickListeners and tinted in loadPreferences.
     */
    private FloatingActionButton fabGrupos;
    private FloatingActionButton fabAddGrupo;
    private FloatingActionButton fabAdd;

    // --- Estado ---
    private String codGrp;
    /**
     * Color number from 1 to 30 picked in the new or edit group dialogs; the swatch listeners
     * write it and the OK handlers save it, with 1 meaning no color.
     */
    private int colorGrp;
    /**
     * Base text size from "tamanoTexto", default 16. Titles use Size + 1 and index letters Size -
     * 2, so 16 gives 17 and 14.
     */
    private int Size;
    /**
     * Theme number from "temaApp", default 1. Values 1 to 7 choose the dialog colors; any other
     * value leaves the backgrounds the layouts already have.
     */
    private int Theme;
    /**
     * When true, notes, descriptions and group names are decrypted on read and group names
     * encrypted on write; contact names are always read as stored.
     */
    private boolean isEncrypt;
    /**
     * Key passed to CryptoUtil, read from the "KeyEncript" preference through AppUtils.decodeText.
     */
    private String KeyEncrypt;
    /**
     * True while a group's context dialog is open, so a click on the picker list is not taken as a
     * selection; the menu's options and its dismiss listener clear it.
     */
    private boolean lastDia;

    /**
     * Saved ListView state: first taken from the "STS" argument, then from the list before each
     * callback, and reapplied by refreshList after the adapter is set.
     */
    private Parcelable state;
    /**
     * Maps each uppercased initial to the first list position with that initial. loadContacts
     * rebuilds it; setupAZList and onClick read it.
     */
    private Map<String, Integer> azListSections;

    /**
     * Only inflates the layout. Views are looked up later in findViews, once getView() returns
     * this view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contactos, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: the helper must be registered before any query, views must be found
        // before loadPreferences styles them, and codGrp, the key and the encryption flag must be
        // loaded before updateGroupTitle and refreshList query with them.
        initDatabase();
        // Restored before refreshList, so the first fill already reapplies the saved scroll
        // position.
        restoreState();
        findViews();
        loadPreferences();
        updateGroupTitle();
        refreshList();
        setupClickListeners();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Fails at once with IllegalStateException if the host activity doesn't implement
        // ContactsListener. Between onCreate and onDetach, callbacks therefore always reach the
        // activity.
        if (getActivity() instanceof ContactsListener) {
            listener = (ContactsListener) getActivity();
        } else {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference; any callback fired after detach goes to the no-op EMPTY.
        listener = EMPTY;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This is only called because loadPreferences calls setHasOptionsMenu(true).
        inflater.inflate(R.menu.menu_contactos, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the search item is handled. The call still falls through to super, and its return
        // value decides whether the event counts as consumed.
        if (item.getItemId() == R.id.BuscarContacto) {
            showSearchDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    // =========================================================================
    // INICIALIZACION
    // =========================================================================

    private void initDatabase() {
        // Registers the DatabaseManager instance over a new DatabaseHelper. Every later
        // openDatabase/closeDatabase pair in this fragment goes through it, so this must run
        // first.
        DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
    }

    private void restoreState() {
        Bundle args = getArguments();
        // getArguments() must not be null, so the fragment has to be created with a Bundle. A
        // missing "STS" entry leaves state null, and no position is restored.
        state = args.getParcelable("STS");
    }

    private void findViews() {
        // getView() is only set after onCreateView has returned, which is why this runs from
        // onActivityCreated and not earlier.
        grupoCaja = getView().findViewById(R.id.CajaGrupo);
        Grupo = getView().findViewById(R.id.TxtGrupo);
        LstCont = getView().findViewById(R.id.LstContactos);
        fabGrupos = getView().findViewById(R.id.FabCarpeta);
        fabAddGrupo = getView().findViewById(R.id.FabAddCarpeta);
        fabAdd = getView().findViewById(R.id.FabAdd);
    }

    private void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Both numbers are stored as strings and parsed here; a non-numeric "tamanoTexto" or
        // "temaApp" value throws NumberFormatException.
        Size = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
        Theme = Integer.parseInt(prefs.getString("temaApp", "1"));
        isEncrypt = prefs.getBoolean("IsEncript", false);
        KeyEncrypt = AppUtils.decodeText(prefs.getString("KeyEncript", ""));
        // "000000" is the all-groups code. Codes made in showNewGroupDialog are 14-digit
        // timestamps, so no stored group can equal it.
        codGrp = prefs.getString("ContacCodGrp", "000000");

        Grupo.setTextSize(Size + 1);
        Grupo.setSelected(true);

        // Styles the group header box and the three floating buttons for the current theme.
        AppUtils.setCarpetItemBackground(Theme, grupoCaja);
        AppUtils.setFabBackgroundTint(getActivity(), Theme, fabGrupos);
        AppUtils.setFabBackgroundTint(getActivity(), Theme, fabAddGrupo);
        AppUtils.setFabBackgroundTint(getActivity(), Theme, fabAdd);

        setHasOptionsMenu(true);
    }

    private void setupClickListeners() {
        fabAdd.setOnClickListener(v -> onAddContact());
        fabGrupos.setOnClickListener(v -> showGroupSelectDialog());
        fabAddGrupo.setOnClickListener(v -> showNewGroupDialog());
    }

    // =========================================================================
    // CARGA DE DATOS
    // =========================================================================

    private void refreshList() {
        // Rebuilds the whole list. loadContacts also refills azListSections, so setupAZList must
        // run after it. The saved state is applied only once the new adapter is set, which keeps
        // the scroll position across a change of filter.
        ArrayList<ContactListItem> contactsList = loadContacts();
        LstCont.setAdapter(new ContactsAdapter(getActivity(), contactsList));
        setupAZList();

        if (state != null)
            LstCont.onRestoreInstanceState(state);

        // Set again on each refresh and replaces the previous listener.
        LstCont.setOnItemClickListener((adapterView, view, i, l) -> {
            // The contact code travels in the item's ImagePath field. The list position is saved
            // first, so the host receives it with "select".
            ContactListItem itemValue = (ContactListItem) LstCont.getItemAtPosition(i);
            state = LstCont.onSaveInstanceState();
            listener.onContactAction(itemValue.getImagePath(), "select", state);
        });
    }

    /**
     * Fills the contact list and, in the same pass over the cursor, azListSections. A new
     * LinkedHashMap keeps letters in the order they are first met, which follows the name order of
     * the query.
     */
    private ArrayList<ContactListItem> loadContacts() {
        ArrayList<ContactListItem> contactsList = new ArrayList<>();
        azListSections = new LinkedHashMap<>();
        // Row position in the list. It is counted for every row, blank names included, so it
        // always matches the adapter index.
        int cont = 0;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c;
        // The all-groups code drops the group filter; otherwise only rows with a matching codGrp
        // are read. Both queries skip rows with isDel other than 'false' and sort by name.
        if (codGrp.equals("000000")) {
            c = db.rawQuery("SELECT * FROM tContactos WHERE isDel='false' ORDER BY nombre", null);
        } else {
            c = db.rawQuery("SELECT * FROM tContactos WHERE codGrp  ='" + codGrp + "' AND isDel='false' ORDER BY nombre", null);
        }

        String nombre, descri, nota, nomGrp;

        if (c.moveToFirst()) {
            do {
                ContactListItem contactoData = new ContactListItem();
                // Columns are read by position from SELECT *: 0 code, 1 name, 3 description, 4
                // note, 6 group name, 15 color. These indexes depend on the column order of
                // tContactos.
                contactoData.setImagePath(c.getString(0));
                contactoData.setColor(c.getInt(15));

                nombre = c.getString(1);
                nota = c.getString(4);
                descri = c.getString(3);
                nomGrp = c.getString(6);

                // Each field is decrypted in its own try. If one fails, that field keeps its
                // stored text and the others are still tried.
                if (isEncrypt) {
                    try {
                        nota = CryptoUtil.decryptHex(KeyEncrypt, nota);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        descri = CryptoUtil.decryptHex(KeyEncrypt, descri);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        nomGrp = CryptoUtil.decryptHex(KeyEncrypt, nomGrp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Stored text holds U+00B4 in place of the apostrophe, and it is turned back here
                // for display. Only name and description get this step; note and group name are
                // shown as read.
                nombre = nombre.replace("\u00B4", "'");
                descri = descri.replace("\u00B4", "'");

                // The adapter item's setters are used as they stand: the note goes to Email, the
                // description to Cargo and the group name to Telefono.
                contactoData.setNombre(nombre);
                contactoData.setEmail(nota);
                contactoData.setCargo(descri);
                contactoData.setTelefono(nomGrp);

                contactsList.add(contactoData);

                // Indice de secciones por inicial
                if (nombre.length() != 0) {
                    // Only the first position per initial is kept. With Ana, Andrés and Bea at
                    // positions 0, 1 and 2, the map becomes A to 0 and B to 2. An empty name adds
                    // no key but still advances cont.
                    String firstChar = nombre.substring(0, 1).toUpperCase();
                    if (azListSections.get(firstChar) == null) {
                        azListSections.put(firstChar, cont);
                    }
                }
                cont++;
            } while (c.moveToNext());
        }

        // The cursor is closed before the database is handed back to DatabaseManager.
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return contactsList;
    }

    private ArrayList<DiaryEntry3> loadGroups() {
        ArrayList<DiaryEntry3> gruposLista = new ArrayList<>();
        DiaryEntry3 grupoAux = new DiaryEntry3();

        grupoAux.setImagePath("000000");
        grupoAux.setText(getString(R.string.todo));
        grupoAux.setPosition(1);
        gruposLista.add(grupoAux);

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Only code, name and color are read; deleted groups are skipped and rows are ordered by
        // the stored nombre value.
        Cursor c = db.rawQuery("SELECT codGrp, nombre, color FROM tContacGrp WHERE isDel='false' ORDER BY nombre ", null);

        String aux;

        if (c.moveToFirst()) {
            do {
                grupoAux = new DiaryEntry3();
                grupoAux.setImagePath(c.getString(0));
                aux = c.getString(1);

                // On a decryption error the stored text is shown as it is.
                if (isEncrypt) {
                    try {
                        aux = CryptoUtil.decryptHex(KeyEncrypt, aux);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                aux = aux.replace("\u00B4", "'");
                grupoAux.setText(aux);
                // Column 2 is the color number, handed to GroupListAdapter through setPosition.
                grupoAux.setPosition(c.getInt(2));
                gruposLista.add(grupoAux);
            } while (c.moveToNext());
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return gruposLista;
    }

    private ArrayList<SearchItem> searchContacts(String searchText) {
        ArrayList<SearchItem> searchList = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Matches the text anywhere in the stored name and skips deleted rows. SQLite's LIKE
        // ignores ASCII case, so "an" finds both "Ana" and "Juan"; an empty text becomes '%%' and
        // lists every contact. Names are compared in stored form, which is why the caller first
        // swaps apostrophes for U+00B4.
        Cursor c = db.rawQuery("SELECT codCon, nombre FROM tContactos WHERE nombre LIKE '%" + searchText + "%' AND isDel='false' ORDER BY nombre ", null);

        if (c.moveToFirst()) {
            do {
                SearchItem SearchData = new SearchItem();
                // The contact code goes in Detail and is handed to the listener when that hit is
                // tapped.
                SearchData.setDetail(c.getString(0));
                SearchData.setTitle(c.getString(1).replace("\u00B4", "'"));
                searchList.add(SearchData);
            } while (c.moveToNext());
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return searchList;
    }

    // =========================================================================
    // ACCIONES
    // =========================================================================

    private void onAddContact() {
        // Sends "alta" with an empty code, together with the current list position.
        state = LstCont.onSaveInstanceState();
        listener.onContactAction("", "alta", state);
    }

    private void updateGroupTitle() {
        String nombre = null;
        if (codGrp.equals("000000")) {
            nombre = getString(R.string.todo);
        } else {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cGrp = db.rawQuery("SELECT * FROM tContacGrp WHERE codGrp = '" + codGrp + "' ", null);

            String nombTexto;
            if (cGrp.moveToFirst()) {
                nombTexto = cGrp.getString(1);
                if (isEncrypt) {
                    try {
                        nombTexto = CryptoUtil.decryptHex(KeyEncrypt, nombTexto);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                nombre = nombTexto.replace("\u00B4", "'");
            }
            cGrp.close();
            DatabaseManager.getInstance().closeDatabase();
        }
        Grupo.setText(nombre);
    }

    private void setupAZList() {
        LinearLayout indexLayout = getView().findViewById(R.id.side_index);
        // Adds one TextView per key of azListSections, in insertion order, so letters follow the
        // sorted list. Old letters are removed first because refreshList calls this on every
        // refill.
        List<String> wordList = new ArrayList<>(azListSections.keySet());
        String word;
        TextView textView;

        indexLayout.removeAllViews();
        // Applies the theme's bar color to the index strip before the letters are added.
        AppUtils.setBarColor(getActivity(), Theme, indexLayout);

        for (int i = 0; i < wordList.size(); i++) {
            word = wordList.get(i);
            textView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.list_alphabet_indicator, null);
            textView.setText(word);
            // Letters use Size - 2, two points below the base text size.
            textView.setTextSize(Size - 2);
            // Taps on letters are handled by this fragment's onClick.
            textView.setOnClickListener(this);
            indexLayout.addView(textView);
        }
    }

    @Override
    public void onClick(View tvin) {
        // Only the letter views from setupAZList register this listener, so the view is a TextView
        // whose text is a key of azListSections. The list jumps to the first row with that letter.
        TextView letra = (TextView) tvin;
        int selectedIndex = azListSections.get(letra.getText());
        LstCont.setSelection(selectedIndex);
    }

    // =========================================================================
    // DIALOGOS
    // =========================================================================

    private void showSearchDialog() {
        // Search dialog: the typed text is matched against contact names, and each hit opens that
        // contact directly.
        AlertDialog Mdialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View newGrupo = inflater.inflate(R.layout.dialog_buscar, null);

        LinearLayout dialoglayout = newGrupo.findViewById(R.id.BuscarDialog);
        LinearLayout layoutCab = newGrupo.findViewById(R.id.LayoutCabe);
        TextView Tit = newGrupo.findViewById(R.id.TitDialog);
        EditText TxtTit = newGrupo.findViewById(R.id.TxtTitulo);
        ListView LstAux = newGrupo.findViewById(R.id.LstDialog);
        FloatingActionButton fabOK = newGrupo.findViewById(R.id.FabOk);

        AppUtils.setFabBackgroundTint(getActivity(), Theme, fabOK);

        // Themes 1 to 7 choose header and body colors. Every dialog in this fragment repeats the
        // same mapping.
        switch (Theme) {
            case 1:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        // Title and input follow the user's text size; the title is one point larger.
        Tit.setTextSize(Size + 1);
        TxtTit.setTextSize(Size);

        // The keyboard's Done action runs the same search as the OK button. Returning false lets
        // the default editor handling go on.
        TxtTit.setOnEditorActionListener((tView, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                fabOK.performClick();
            }
            return false;
        });

        builder.setView(newGrupo);
        Mdialog = builder.create();
        Mdialog.show();

        // Attached after show(). Each tap runs a fresh search and replaces the results adapter, so
        // the dialog can be used for several searches.
        fabOK.setOnClickListener(v -> {
            String nombBuscar;
            InputMethodManager imm;
            ArrayList<SearchItem> searchList;

            // Toggles the soft keyboard's visibility before the results are loaded; if the service
            // is missing, that step is skipped.
            imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            nombBuscar = TxtTit.getText().toString();
            // Apostrophes become U+00B4 so the text matches names in their stored form.
            nombBuscar = nombBuscar.replace("'", "\u00B4");

            searchList = searchContacts(nombBuscar);
            LstAux.setAdapter(new SearchListAdapter(getActivity(), searchList));

            // A tapped hit closes the dialog and sends "select" with the contact code. The state
            // passed on comes from the results list, not from the main list.
            LstAux.setOnItemClickListener((adapterView, view, i, l) -> {
                Mdialog.cancel();
                SearchItem itemValue = (SearchItem) LstAux.getItemAtPosition(i);
                state = LstAux.onSaveInstanceState();
                listener.onContactAction(itemValue.getDetail(), "select", state);
            });
        });
    }

    // =========================================================================
    // GRUPOS - DIALOGOS
    // =========================================================================

    private void showGroupSelectDialog() {
        // Group picker: lists the all-groups entry and every stored group. A tap switches the
        // filter; a long press opens the edit/delete menu through onCreateContextMenu. lastDia is
        // cleared first so a flag left by an earlier menu can't block selection.
        lastDia = false;
        ArrayList<DiaryEntry3> Lista;

        AlertDialog Mdialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View newGrupo = inflater.inflate(R.layout.dialog_grupos_seleccionar, null);

        LinearLayout dialoglayout = newGrupo.findViewById(R.id.GruposSeleccionarDialog);
        LinearLayout layoutCab = newGrupo.findViewById(R.id.LayoutCabe);
        TextView Tit = newGrupo.findViewById(R.id.TitDialog);
        // Stored in the field so onCreateContextMenu can read the long-pressed row.
        LstDia = newGrupo.findViewById(R.id.LstDialog);

        switch (Theme) {
            case 1:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        // Only the title size is set; rows are styled by GroupListAdapter.
        Tit.setTextSize(Size + 1);

        Lista = loadGroups();
        LstDia.setAdapter(new GroupListAdapter(getActivity(), Lista));
        // Long presses on this list are routed to onCreateContextMenu.
        registerForContextMenu(LstDia);

        builder.setView(newGrupo);
        Mdialog = builder.create();
        Mdialog.show();

        LstDia.setOnItemClickListener((parent, view, position, id) -> {
            // The picker closes on any tap, even one the check below ignores.
            Mdialog.cancel();
            // Se ignora el clic si se abrio el menu contextual del grupo
            if (!lastDia) {
                DiaryEntry3 registro = (DiaryEntry3) LstDia.getItemAtPosition(position);

                // The chosen code becomes the filter and is saved to "ContacCodGrp", so the next
                // start loads the same group.
                codGrp = registro.getImagePath();

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putString("ContacCodGrp", codGrp);
                editor.apply();

                // The scroll position is saved before the rebuild. refreshList reapplies it to the
                // new adapter, and the same state is sent with "filtrado".
                state = LstCont.onSaveInstanceState();
                updateGroupTitle();
                refreshList();

                listener.onContactAction("", "filtrado", state);
            }
        });
    }

    /**
     * Dialog to create a group from a name and one of 30 colors. Saving inserts a tContacGrp row
     * whose code and timeStamp are both the current time as a 14-digit yyyyMMddHHmmss string.
     */
    private void showNewGroupDialog() {
        AlertDialog Mdialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View newGrupo = inflater.inflate(R.layout.dialog_grupo_nuevo, null);

        LinearLayout dialoglayout = newGrupo.findViewById(R.id.NuevoGrupoDialog);
        LinearLayout layoutCab = newGrupo.findViewById(R.id.LayoutCabe);
        TextView Tit = newGrupo.findViewById(R.id.TitDialog);
        EditText NewText = newGrupo.findViewById(R.id.TxtTitulo);
        FloatingActionButton fabOK = newGrupo.findViewById(R.id.FabOk);

        AppUtils.setFabBackgroundTint(getActivity(), Theme, fabOK);

        // LayColor previews the chosen color; Color_01 to Color_30 are the swatches that set it.
        LinearLayout LayColor = newGrupo.findViewById(R.id.Color);
        LinearLayout ll_1 = newGrupo.findViewById(R.id.Color_01);
        LinearLayout ll_2 = newGrupo.findViewById(R.id.Color_02);
        LinearLayout ll_3 = newGrupo.findViewById(R.id.Color_03);
        LinearLayout ll_4 = newGrupo.findViewById(R.id.Color_04);
        LinearLayout ll_5 = newGrupo.findViewById(R.id.Color_05);
        LinearLayout ll_6 = newGrupo.findViewById(R.id.Color_06);
        LinearLayout ll_7 = newGrupo.findViewById(R.id.Color_07);
        LinearLayout ll_8 = newGrupo.findViewById(R.id.Color_08);
        LinearLayout ll_9 = newGrupo.findViewById(R.id.Color_09);
        LinearLayout ll_10 = newGrupo.findViewById(R.id.Color_10);
        LinearLayout ll_11 = newGrupo.findViewById(R.id.Color_11);
        LinearLayout ll_12 = newGrupo.findViewById(R.id.Color_12);
        LinearLayout ll_13 = newGrupo.findViewById(R.id.Color_13);
        LinearLayout ll_14 = newGrupo.findViewById(R.id.Color_14);
        LinearLayout ll_15 = newGrupo.findViewById(R.id.Color_15);
        LinearLayout ll_16 = newGrupo.findViewById(R.id.Color_16);
        LinearLayout ll_17 = newGrupo.findViewById(R.id.Color_17);
        LinearLayout ll_18 = newGrupo.findViewById(R.id.Color_18);
        LinearLayout ll_19 = newGrupo.findViewById(R.id.Color_19);
        LinearLayout ll_20 = newGrupo.findViewById(R.id.Color_20);
        LinearLayout ll_21 = newGrupo.findViewById(R.id.Color_21);
        LinearLayout ll_22 = newGrupo.findViewById(R.id.Color_22);
        LinearLayout ll_23 = newGrupo.findViewById(R.id.Color_23);
        LinearLayout ll_24 = newGrupo.findViewById(R.id.Color_24);
        LinearLayout ll_25 = newGrupo.findViewById(R.id.Color_25);
        LinearLayout ll_26 = newGrupo.findViewById(R.id.Color_26);
        LinearLayout ll_27 = newGrupo.findViewById(R.id.Color_27);
        LinearLayout ll_28 = newGrupo.findViewById(R.id.Color_28);
        LinearLayout ll_29 = newGrupo.findViewById(R.id.Color_29);
        LinearLayout ll_30 = newGrupo.findViewById(R.id.Color_30);

        // Reset to 1, no color, on each open. colorGrp is a field shared with the edit dialog and
        // would otherwise keep the last pick.
        colorGrp = 1;

        switch (Theme) {
            case 1:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        // The title is set from resources because this layout is shared with the edit dialog,
        // which sets its own title.
        Tit.setTextSize(Size + 1);
        Tit.setText(getString(R.string.titNuevoGrupo));
        NewText.setTextSize(Size);

        // Each swatch sets colorGrp to its own number and shows the matching drawable. Swatch 1
        // shows the no_color image instead of a color drawable.
        ll_1.setOnClickListener(v -> {
            colorGrp = 1;
            LayColor.setBackgroundResource(R.mipmap.no_color);
        });

        ll_2.setOnClickListener(v -> {
            colorGrp = 2;
            LayColor.setBackgroundResource(R.drawable.color02);
        });

        ll_3.setOnClickListener(v -> {
            colorGrp = 3;
            LayColor.setBackgroundResource(R.drawable.color03);
        });

        ll_4.setOnClickListener(v -> {
            colorGrp = 4;
            LayColor.setBackgroundResource(R.drawable.color04);
        });

        ll_5.setOnClickListener(v -> {
            colorGrp = 5;
            LayColor.setBackgroundResource(R.drawable.color05);
        });

        ll_6.setOnClickListener(v -> {
            colorGrp = 6;
            LayColor.setBackgroundResource(R.drawable.color06);
        });

        ll_7.setOnClickListener(v -> {
            colorGrp = 7;
            LayColor.setBackgroundResource(R.drawable.color07);
        });

        ll_8.setOnClickListener(v -> {
            colorGrp = 8;
            LayColor.setBackgroundResource(R.drawable.color08);
        });

        ll_9.setOnClickListener(v -> {
            colorGrp = 9;
            LayColor.setBackgroundResource(R.drawable.color09);
        });

        ll_10.setOnClickListener(v -> {
            colorGrp = 10;
            LayColor.setBackgroundResource(R.drawable.color10);
        });

        ll_11.setOnClickListener(v -> {
            colorGrp = 11;
            LayColor.setBackgroundResource(R.drawable.color11);
        });

        ll_12.setOnClickListener(v -> {
            colorGrp = 12;
            LayColor.setBackgroundResource(R.drawable.color12);
        });

        ll_13.setOnClickListener(v -> {
            colorGrp = 13;
            LayColor.setBackgroundResource(R.drawable.color13);
        });

        ll_14.setOnClickListener(v -> {
            colorGrp = 14;
            LayColor.setBackgroundResource(R.drawable.color14);
        });

        ll_15.setOnClickListener(v -> {
            colorGrp = 15;
            LayColor.setBackgroundResource(R.drawable.color15);
        });

        ll_16.setOnClickListener(v -> {
            colorGrp = 16;
            LayColor.setBackgroundResource(R.drawable.color16);
        });

        ll_17.setOnClickListener(v -> {
            colorGrp = 17;
            LayColor.setBackgroundResource(R.drawable.color17);
        });

        ll_18.setOnClickListener(v -> {
            colorGrp = 18;
            LayColor.setBackgroundResource(R.drawable.color18);
        });

        ll_19.setOnClickListener(v -> {
            colorGrp = 19;
            LayColor.setBackgroundResource(R.drawable.color19);
        });

        ll_20.setOnClickListener(v -> {
            colorGrp = 20;
            LayColor.setBackgroundResource(R.drawable.color20);
        });

        ll_21.setOnClickListener(v -> {
            colorGrp = 21;
            LayColor.setBackgroundResource(R.drawable.color21);
        });

        ll_22.setOnClickListener(v -> {
            colorGrp = 22;
            LayColor.setBackgroundResource(R.drawable.color22);
        });

        ll_23.setOnClickListener(v -> {
            colorGrp = 23;
            LayColor.setBackgroundResource(R.drawable.color23);
        });

        ll_24.setOnClickListener(v -> {
            colorGrp = 24;
            LayColor.setBackgroundResource(R.drawable.color24);
        });

        ll_25.setOnClickListener(v -> {
            colorGrp = 25;
            LayColor.setBackgroundResource(R.drawable.color25);
        });

        ll_26.setOnClickListener(v -> {
            colorGrp = 26;
            LayColor.setBackgroundResource(R.drawable.color26);
        });

        ll_27.setOnClickListener(v -> {
            colorGrp = 27;
            LayColor.setBackgroundResource(R.drawable.color27);
        });

        ll_28.setOnClickListener(v -> {
            colorGrp = 28;
            LayColor.setBackgroundResource(R.drawable.color28);
        });

        ll_29.setOnClickListener(v -> {
            colorGrp = 29;
            LayColor.setBackgroundResource(R.drawable.color29);
        });

        ll_30.setOnClickListener(v -> {
            colorGrp = 30;
            LayColor.setBackgroundResource(R.drawable.color30);
        });

        builder.setView(newGrupo);
        Mdialog = builder.create();
        Mdialog.show();

        // The dialog closes first, so an empty name closes it without saving anything.
        fabOK.setOnClickListener(v -> {
            String NewGrupo;
            Date now;
            String ts;
            SQLiteDatabase db;

            Mdialog.cancel();

            NewGrupo = NewText.getText().toString();
            // Apostrophes are stored as U+00B4, like all text read back in this fragment.
            NewGrupo = NewGrupo.replace("'", "\u00B4");

            if (NewGrupo.length() != 0) {
                now = new Date();
                // Locale.US keeps the digits ASCII whatever the device locale. The same value
                // becomes the new group's code and its timeStamp.
                ts = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(now);

                // If encryption throws, the name is saved as typed.
                if (isEncrypt) {
                    try {
                        NewGrupo = CryptoUtil.encryptAes(KeyEncrypt, NewGrupo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                db = DatabaseManager.getInstance().openDatabase();
                // isDel starts as 'false', so loadGroups lists the new group. The contact list and
                // header are left as they are.
                db.execSQL("INSERT INTO tContacGrp (codGrp, nombre, color, timeStamp, isDel) " +
                        "VALUES ('" + ts + "', '" + NewGrupo + "', '" + colorGrp + "', '" + ts + "', 'false')");

                AppUtils.markSincroSynced(getActivity().getApplicationContext());

                DatabaseManager.getInstance().closeDatabase();
            }
        });
    }

    /**
     * Edits a group's name and color. The row is read first, and colorGrp is set from it so the
     * preview and a save without a new pick keep the old color. Saving also rewrites the color and
     * name copy that each contact of the group keeps.
     */
    private void showEditGroupDialog(final String codigoGrupo) {
        String grupoAux = null;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String aux;
        Cursor cGrp = db.rawQuery("SELECT * FROM tContacGrp WHERE codGrp = '" + codigoGrupo + "' ", null);

        if (cGrp.moveToFirst()) {
            aux = cGrp.getString(1);
            // Column 2 of tContacGrp is the color number. If no row matches, grupoAux stays null,
            // the field is left empty and colorGrp keeps its last value.
            colorGrp = cGrp.getInt(2);

            if (isEncrypt) {
                try {
                    aux = CryptoUtil.decryptHex(KeyEncrypt, aux);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            grupoAux = aux.replace("\u00B4", "'");
        }
        cGrp.close();
        DatabaseManager.getInstance().closeDatabase();

        AlertDialog Mdialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View newGrupo = inflater.inflate(R.layout.dialog_grupo_nuevo, null);

        LinearLayout dialoglayout = newGrupo.findViewById(R.id.NuevoGrupoDialog);
        LinearLayout layoutCab = newGrupo.findViewById(R.id.LayoutCabe);
        TextView Tit = newGrupo.findViewById(R.id.TitDialog);
        final EditText NewText = newGrupo.findViewById(R.id.TxtTitulo);
        final FloatingActionButton fabOK = newGrupo.findViewById(R.id.FabOk);

        AppUtils.setFabBackgroundTint(getActivity(), Theme, fabOK);

        final LinearLayout LayColor = newGrupo.findViewById(R.id.Color);
        LinearLayout ll_1 = newGrupo.findViewById(R.id.Color_01);
        LinearLayout ll_2 = newGrupo.findViewById(R.id.Color_02);
        LinearLayout ll_3 = newGrupo.findViewById(R.id.Color_03);
        LinearLayout ll_4 = newGrupo.findViewById(R.id.Color_04);
        LinearLayout ll_5 = newGrupo.findViewById(R.id.Color_05);
        LinearLayout ll_6 = newGrupo.findViewById(R.id.Color_06);
        LinearLayout ll_7 = newGrupo.findViewById(R.id.Color_07);
        LinearLayout ll_8 = newGrupo.findViewById(R.id.Color_08);
        LinearLayout ll_9 = newGrupo.findViewById(R.id.Color_09);
        LinearLayout ll_10 = newGrupo.findViewById(R.id.Color_10);
        LinearLayout ll_11 = newGrupo.findViewById(R.id.Color_11);
        LinearLayout ll_12 = newGrupo.findViewById(R.id.Color_12);
        LinearLayout ll_13 = newGrupo.findViewById(R.id.Color_13);
        LinearLayout ll_14 = newGrupo.findViewById(R.id.Color_14);
        LinearLayout ll_15 = newGrupo.findViewById(R.id.Color_15);
        LinearLayout ll_16 = newGrupo.findViewById(R.id.Color_16);
        LinearLayout ll_17 = newGrupo.findViewById(R.id.Color_17);
        LinearLayout ll_18 = newGrupo.findViewById(R.id.Color_18);
        LinearLayout ll_19 = newGrupo.findViewById(R.id.Color_19);
        LinearLayout ll_20 = newGrupo.findViewById(R.id.Color_20);
        LinearLayout ll_21 = newGrupo.findViewById(R.id.Color_21);
        LinearLayout ll_22 = newGrupo.findViewById(R.id.Color_22);
        LinearLayout ll_23 = newGrupo.findViewById(R.id.Color_23);
        LinearLayout ll_24 = newGrupo.findViewById(R.id.Color_24);
        LinearLayout ll_25 = newGrupo.findViewById(R.id.Color_25);
        LinearLayout ll_26 = newGrupo.findViewById(R.id.Color_26);
        LinearLayout ll_27 = newGrupo.findViewById(R.id.Color_27);
        LinearLayout ll_28 = newGrupo.findViewById(R.id.Color_28);
        LinearLayout ll_29 = newGrupo.findViewById(R.id.Color_29);
        LinearLayout ll_30 = newGrupo.findViewById(R.id.Color_30);

        // Same layout as the new group dialog, retitled for editing.
        Tit.setText(getString(R.string.btnEditar));

        switch (Theme) {
            case 1:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;

            case 2:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;

            case 3:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;

            case 4:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;

            case 5:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;

            case 6:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;

            case 7:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        Tit.setTextSize(Size + 1);
        NewText.setTextSize(Size);
        // Shows the current, decrypted name so the user edits it in place.
        NewText.setText(grupoAux);

        // Shows the stored color before any swatch is tapped; a number outside 1 to 30 leaves the
        // layout's own background.
        switch (colorGrp) {
            case 1:
                LayColor.setBackgroundResource(R.mipmap.no_color);
                break;
            case 2:
                LayColor.setBackgroundResource(R.drawable.color02);
                break;
            case 3:
                LayColor.setBackgroundResource(R.drawable.color03);
                break;
            case 4:
                LayColor.setBackgroundResource(R.drawable.color04);
                break;
            case 5:
                LayColor.setBackgroundResource(R.drawable.color05);
                break;
            case 6:
                LayColor.setBackgroundResource(R.drawable.color06);
                break;
            case 7:
                LayColor.setBackgroundResource(R.drawable.color07);
                break;
            case 8:
                LayColor.setBackgroundResource(R.drawable.color08);
                break;
            case 9:
                LayColor.setBackgroundResource(R.drawable.color09);
                break;
            case 10:
                LayColor.setBackgroundResource(R.drawable.color10);
                break;
            case 11:
                LayColor.setBackgroundResource(R.drawable.color11);
                break;
            case 12:
                LayColor.setBackgroundResource(R.drawable.color12);
                break;
            case 13:
                LayColor.setBackgroundResource(R.drawable.color13);
                break;
            case 14:
                LayColor.setBackgroundResource(R.drawable.color14);
                break;
            case 15:
                LayColor.setBackgroundResource(R.drawable.color15);
                break;
            case 16:
                LayColor.setBackgroundResource(R.drawable.color16);
                break;
            case 17:
                LayColor.setBackgroundResource(R.drawable.color17);
                break;
            case 18:
                LayColor.setBackgroundResource(R.drawable.color18);
                break;
            case 19:
                LayColor.setBackgroundResource(R.drawable.color19);
                break;
            case 20:
                LayColor.setBackgroundResource(R.drawable.color20);
                break;
            case 21:
                LayColor.setBackgroundResource(R.drawable.color21);
                break;
            case 22:
                LayColor.setBackgroundResource(R.drawable.color22);
                break;
            case 23:
                LayColor.setBackgroundResource(R.drawable.color23);
                break;
            case 24:
                LayColor.setBackgroundResource(R.drawable.color24);
                break;
            case 25:
                LayColor.setBackgroundResource(R.drawable.color25);
                break;
            case 26:
                LayColor.setBackgroundResource(R.drawable.color26);
                break;
            case 27:
                LayColor.setBackgroundResource(R.drawable.color27);
                break;
            case 28:
                LayColor.setBackgroundResource(R.drawable.color28);
                break;
            case 29:
                LayColor.setBackgroundResource(R.drawable.color29);
                break;
            case 30:
                LayColor.setBackgroundResource(R.drawable.color30);
                break;
        }

        // Same swatch handlers as in showNewGroupDialog; a new pick replaces the stored color.
        ll_1.setOnClickListener(v -> {
            colorGrp = 1;
            LayColor.setBackgroundResource(R.mipmap.no_color);
        });

        ll_2.setOnClickListener(v -> {
            colorGrp = 2;
            LayColor.setBackgroundResource(R.drawable.color02);
        });

        ll_3.setOnClickListener(v -> {
            colorGrp = 3;
            LayColor.setBackgroundResource(R.drawable.color03);
        });

        ll_4.setOnClickListener(v -> {
            colorGrp = 4;
            LayColor.setBackgroundResource(R.drawable.color04);
        });

        ll_5.setOnClickListener(v -> {
            colorGrp = 5;
            LayColor.setBackgroundResource(R.drawable.color05);
        });

        ll_6.setOnClickListener(v -> {
            colorGrp = 6;
            LayColor.setBackgroundResource(R.drawable.color06);
        });

        ll_7.setOnClickListener(v -> {
            colorGrp = 7;
            LayColor.setBackgroundResource(R.drawable.color07);
        });

        ll_8.setOnClickListener(v -> {
            colorGrp = 8;
            LayColor.setBackgroundResource(R.drawable.color08);
        });

        ll_9.setOnClickListener(v -> {
            colorGrp = 9;
            LayColor.setBackgroundResource(R.drawable.color09);
        });

        ll_10.setOnClickListener(v -> {
            colorGrp = 10;
            LayColor.setBackgroundResource(R.drawable.color10);
        });

        ll_11.setOnClickListener(v -> {
            colorGrp = 11;
            LayColor.setBackgroundResource(R.drawable.color11);
        });

        ll_12.setOnClickListener(v -> {
            colorGrp = 12;
            LayColor.setBackgroundResource(R.drawable.color12);
        });

        ll_13.setOnClickListener(v -> {
            colorGrp = 13;
            LayColor.setBackgroundResource(R.drawable.color13);
        });

        ll_14.setOnClickListener(v -> {
            colorGrp = 14;
            LayColor.setBackgroundResource(R.drawable.color14);
        });

        ll_15.setOnClickListener(v -> {
            colorGrp = 15;
            LayColor.setBackgroundResource(R.drawable.color15);
        });

        ll_16.setOnClickListener(v -> {
            colorGrp = 16;
            LayColor.setBackgroundResource(R.drawable.color16);
        });

        ll_17.setOnClickListener(v -> {
            colorGrp = 17;
            LayColor.setBackgroundResource(R.drawable.color17);
        });

        ll_18.setOnClickListener(v -> {
            colorGrp = 18;
            LayColor.setBackgroundResource(R.drawable.color18);
        });

        ll_19.setOnClickListener(v -> {
            colorGrp = 19;
            LayColor.setBackgroundResource(R.drawable.color19);
        });

        ll_20.setOnClickListener(v -> {
            colorGrp = 20;
            LayColor.setBackgroundResource(R.drawable.color20);
        });

        ll_21.setOnClickListener(v -> {
            colorGrp = 21;
            LayColor.setBackgroundResource(R.drawable.color21);
        });

        ll_22.setOnClickListener(v -> {
            colorGrp = 22;
            LayColor.setBackgroundResource(R.drawable.color22);
        });

        ll_23.setOnClickListener(v -> {
            colorGrp = 23;
            LayColor.setBackgroundResource(R.drawable.color23);
        });

        ll_24.setOnClickListener(v -> {
            colorGrp = 24;
            LayColor.setBackgroundResource(R.drawable.color24);
        });

        ll_25.setOnClickListener(v -> {
            colorGrp = 25;
            LayColor.setBackgroundResource(R.drawable.color25);
        });

        ll_26.setOnClickListener(v -> {
            colorGrp = 26;
            LayColor.setBackgroundResource(R.drawable.color26);
        });

        ll_27.setOnClickListener(v -> {
            colorGrp = 27;
            LayColor.setBackgroundResource(R.drawable.color27);
        });

        ll_28.setOnClickListener(v -> {
            colorGrp = 28;
            LayColor.setBackgroundResource(R.drawable.color28);
        });

        ll_29.setOnClickListener(v -> {
            colorGrp = 29;
            LayColor.setBackgroundResource(R.drawable.color29);
        });

        ll_30.setOnClickListener(v -> {
            colorGrp = 30;
            LayColor.setBackgroundResource(R.drawable.color30);
        });

        builder.setView(newGrupo);
        Mdialog = builder.create();
        Mdialog.show();

        fabOK.setOnClickListener(v -> {
            String NewGrupo;
            Date now;
            String ts;
            SQLiteDatabase database;

            // Closed before saving, so an empty name closes the dialog without any change.
            Mdialog.cancel();

            NewGrupo = NewText.getText().toString();
            NewGrupo = NewGrupo.replace("'", "\u00B4");

            if (NewGrupo.length() != 0) {
                now = new Date();
                ts = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(now);

                // If encryption throws, the name is saved as typed. The same encrypted value goes
                // to both tables, so loadContacts can decrypt nomGrp as it does the group name.
                if (isEncrypt) {
                    try {
                        NewGrupo = CryptoUtil.encryptAes(KeyEncrypt, NewGrupo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                database = DatabaseManager.getInstance().openDatabase();
                // Both tables change under one timeStamp. Contacts keep their own copy of color
                // and group name in nomGrp, which loadContacts shows, so the second update is what
                // brings them in line with the group.
                database.execSQL("UPDATE tContacGrp SET nombre='" + NewGrupo + "', color ='" + colorGrp + "', timeStamp ='" + ts + "' WHERE codGrp='" + codigoGrupo + "'");
                database.execSQL("UPDATE tContactos SET color='" + colorGrp + "', nomGrp ='" + NewGrupo + "', timeStamp ='" + ts + "' WHERE codGrp='" + codigoGrupo + "'");

                DatabaseManager.getInstance().closeDatabase();
                AppUtils.markSincroSynced(getActivity().getApplicationContext());
                // State is null here, so no scroll position comes with this "filtrado". Header and
                // list are rebuilt after it, since the edited group may be the active filter.
                listener.onContactAction("", "filtrado", null);
                updateGroupTitle();
                refreshList();
            }
        });
    }

    /**
     * Confirms removal of a group, showing its decrypted name. Confirming only marks the group row
     * with isDel='true' and a new timeStamp, and takes its contacts out of the group.
     */
    private void showDeleteGroupDialog(final String codigoGrupo) {
        String grupoAux = null;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String aux;
        Cursor cGrp = db.rawQuery("SELECT * FROM tContacGrp WHERE codGrp = '" + codigoGrupo + "' ", null);

        // Column 1 is the name. If no row matches, grupoAux stays null and the message shows no
        // text.
        if (cGrp.moveToFirst()) {
            aux = cGrp.getString(1);

            if (isEncrypt) {
                try {
                    aux = CryptoUtil.decryptHex(KeyEncrypt, aux);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            grupoAux = aux.replace("\u00B4", "'");
        }
        cGrp.close();
        DatabaseManager.getInstance().closeDatabase();

        AlertDialog Mdialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View newGrupo = inflater.inflate(R.layout.dialog_eliminar, null);

        LinearLayout dialoglayout = newGrupo.findViewById(R.id.EliminarDialog);
        LinearLayout layoutCab = newGrupo.findViewById(R.id.LayoutCabe);
        TextView Tit = newGrupo.findViewById(R.id.TitDialog);
        TextView txtMensaje = newGrupo.findViewById(R.id.TxtMensaje);
        FloatingActionButton fabOK = newGrupo.findViewById(R.id.FabOk);

        AppUtils.setFabBackgroundTint(getActivity(), Theme, fabOK);

        Tit.setText(getString(R.string.btnEliminar));

        switch (Theme) {
            case 1:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;

            case 2:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;

            case 3:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;

            case 4:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;

            case 5:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;

            case 6:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;

            case 7:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        Tit.setTextSize(Size + 1);
        txtMensaje.setTextSize(Size);
        txtMensaje.setText(grupoAux);

        builder.setView(newGrupo);
        Mdialog = builder.create();
        Mdialog.show();

        fabOK.setOnClickListener(v -> {
            Date now;
            String ts;
            Mdialog.cancel();
            now = new Date();
            // One timeStamp is shared by the group row and all its contacts changed below.
            ts = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(now);
            SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
            database.execSQL("UPDATE tContacGrp SET timeStamp='" + ts + "', isDel='true' WHERE codGrp='" + codigoGrupo + "'");
            // Contacts lose codGrp and nomGrp and go back to color 1. An empty codGrp never equals
            // "000000" or a 14-digit code, so they are listed only under the all-groups filter.
            database.execSQL("UPDATE tContactos SET color='1', codGrp ='', nomGrp ='', timeStamp ='" + ts + "' WHERE codGrp='" + codigoGrupo + "'");
            DatabaseManager.getInstance().closeDatabase();

            // If the deleted group was the active filter, the filter falls back to all groups in
            // both the field and the preference, so the header and list below don't look up a
            // deleted group.
            if (codigoGrupo.equals(codGrp)) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putString("ContacCodGrp", "000000");
                editor.apply();
                codGrp = "000000";
            }

            AppUtils.markSincroSynced(getActivity().getApplicationContext());
            // Sent with a null state, as after an edit, before the header and list are rebuilt.
            listener.onContactAction("", "filtrado", null);
            updateGroupTitle();
            refreshList();
        });
    }

    // =========================================================================
    // MENU CONTEXTUAL - GRUPOS
    // =========================================================================

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only LstDia is registered for a context menu, so menuInfo is that list's
        // AdapterContextMenuInfo. No items are added to menu; a dialog with Edit and Delete for
        // the pressed group is shown instead.
        super.onCreateContextMenu(menu, v, menuInfo);
        // Blocks the picker's item click while this menu is open.
        lastDia = true;
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        DiaryEntry3 registro = (DiaryEntry3) LstDia.getItemAtPosition(info.position);
        // Code and display name of the pressed row; loadGroups already decrypted the name.
        final String codigoGrupo = registro.getImagePath();
        String grupo = registro.getText();

        AlertDialog Mdialog3;
        AlertDialog.Builder builder3 = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater3 = getActivity().getLayoutInflater();
        View newPop = inflater3.inflate(R.layout.context_menu_grupos, null);

        LinearLayout dialoglayout = newPop.findViewById(R.id.ContextMenuTareasdat);
        LinearLayout layoutCab = newPop.findViewById(R.id.LayoutCabe);
        TextView titMenu = newPop.findViewById(R.id.TitMenu);

        TextView txtEditar = newPop.findViewById(R.id.EditarGrupo);
        TextView txtEliminar = newPop.findViewById(R.id.EliminarGrupo);

        LinearLayout LayEditar = newPop.findViewById(R.id.OpEditarGrupo);
        LinearLayout LayEliminar = newPop.findViewById(R.id.OpEliminarGrupo);

        // Edit and Delete rows get the theme's item background before the dialog colors are set.
        AppUtils.setDefaultItemBackground(Theme, LayEditar);
        AppUtils.setDefaultItemBackground(Theme, LayEliminar);

        switch (Theme) {
            case 1:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;

            case 2:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;

            case 3:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;

            case 4:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;

            case 5:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;

            case 6:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;

            case 7:
                layoutCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialoglayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        titMenu.setTextSize(Size + 1);
        // The menu title is the pressed group's name.
        titMenu.setText(grupo);
        txtEditar.setTextSize(Size);
        txtEliminar.setTextSize(Size);

        builder3.setView(newPop);
        Mdialog3 = builder3.create();
        Mdialog3.show();

        // Each option closes this menu, clears lastDia and opens its own dialog for the pressed
        // group's code.
        LayEditar.setOnClickListener(v2 -> {
            Mdialog3.cancel();
            lastDia = false;
            showEditGroupDialog(codigoGrupo);
        });

        LayEliminar.setOnClickListener(v2 -> {
            Mdialog3.cancel();
            lastDia = false;
            showDeleteGroupDialog(codigoGrupo);
        });

        // Clears lastDia however the menu closes, including back or a tap outside it.
        Mdialog3.setOnDismissListener(dialogInterface -> lastDia = false);
    }
}
