/*
 * Edits one diary entry's text in tDiarioDat, or deletes the entry by flagging its row and
 * renumbering the diary's remaining entries. onActivityCreated runs setup in a fixed order:
 * database manager, arguments, views, preferences and diary colour, text, then the save button.
 * Loading the text needs the encryption flag and key read by the preference step, and that step
 * needs the views bound. Saving and deleting both stamp rows with the current time, call
 * AppUtils.markSincroSynced and report to the host activity through OnDiaryChangedListener with
 * "editada" or "eliminada", the diary code and the state the fragment received.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * @Descripcion: Fragmento para editar las entradas.
 */
public class EditDiaryFragment extends Fragment
{
    /**
     * Implemented by the host activity. The action strings sent from here are "editada" after a
     * save and "eliminada" after a delete. diaryCode and state are passed back unchanged from the
     * arguments.
     */
    interface OnDiaryChangedListener {
        void onEntryChanged(String action, String diaryCode, Parcelable state);
    }

    /**
     * Holds the listener whenever no activity is attached, so a callback fired after onDetach does
     * nothing instead of reaching a detached activity.
     */
    private static OnDiaryChangedListener noOpListener = (action, codigoDiario, comesStates) -> {};
    private OnDiaryChangedListener listener = noOpListener;

    private LinearLayout LayoutColor;
    private EditText Texto;
    private FloatingActionButton FabOk;

    /**
     * Theme number from the "temaApp" preference; the delete dialog has colours only for values 1
     * to 7.
     */
    private int theme;
    /**
     * Text size from the "tamanoTexto" preference. The dialog title uses it plus one, the message
     * and the editor use it as is.
     */
    private int tamanoTexto;
    private boolean quiereEncriptado;
    /**
     * Key decoded from the "KeyEncript" preference; it is used only when quiereEncriptado is true.
     */
    private String claveEncriptado;
    private String codigoDiario;
    private String codigoEntrada;
    /**
     * Opaque state taken from the "STS" argument and handed back to the listener unchanged.
     */
    private Parcelable comesStates;

    /**
     * Saves the edited text over the current entry row, then notifies the listener. The database
     * is opened and closed around the single update, so the shared open count returns to where it
     * was.
     */
    private void guardarEntrada()
    {
        InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) {
            // Hides the keyboard before the save so it does not stay up over whatever the listener
            // shows next.
            im.hideSoftInputFromWindow(this.Texto.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Every straight apostrophe is stored as ´ and loadText maps it back, so "don't" is
        // written as "don´t".
        String NuevoTexto = Texto.getText().toString().replace("'","´");
        if (quiereEncriptado) {
            try {
                // If encryption throws, the exception is only printed and NuevoTexto still holds
                // the unencrypted text, which is what gets written.
                NuevoTexto = CryptoUtil.encryptAes(claveEncriptado, NuevoTexto);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Hora actual
        Date date = new Date();
        // Fourteen digits from year down to second. Locale.US keeps the digits ASCII whatever the
        // device locale, so the stored stamps keep one fixed format.
        SimpleDateFormat fecha = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String dateOut = fecha.format(date);

        // Actualizo el texto y el timestamp de la entrada en base de datos
        SQLiteDatabase sqlDB2 = DatabaseManager.getInstance().openDatabase();
        String sSQL2 = "UPDATE tDiarioDat SET texto = ?, timeStamp = ? WHERE codDda = ?";
        // Bound parameters carry the text, so quotes or other characters in it cannot break the
        // statement.
        sqlDB2.execSQL(sSQL2, new Object[]{NuevoTexto, dateOut, codigoEntrada});
        DatabaseManager.getInstance().closeDatabase();

        // Runs after the database is closed, once the update has been written.
        AppUtils.markSincroSynced(getActivity().getApplicationContext());

        listener.onEntryChanged("editada", codigoDiario, comesStates);
    }

    private void setupListeners()
    {
        FabOk.setOnClickListener(view -> guardarEntrada());
    }

    /**
     * Builds a confirmation dialog coloured to match the theme. Confirming soft-deletes the entry
     * and closes the gaps in the positions of the diary's other live entries.
     */
    private void showDeleteDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_eliminar, null);

        LinearLayout EliminarDialog = dialogView.findViewById(R.id.EliminarDialog);
        LinearLayout LayoutCabe = dialogView.findViewById(R.id.LayoutCabe);
        // Themes outside 1 to 7 fall through, and the dialog keeps its layout's own colours.
        switch(theme)
        {
            case 1:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                EliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                EliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                EliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                EliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                EliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                EliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                EliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView TitDialog = dialogView.findViewById(R.id.TitDialog);
        TitDialog.setTextSize(tamanoTexto + 1);
        TitDialog.setText(getString(R.string.titEliDiario));

        TextView TxtMensaje = dialogView.findViewById(R.id.TxtMensaje);
        TxtMensaje.setTextSize(tamanoTexto);
        // The message shows the same string resource as the title.
        TxtMensaje.setText(getString(R.string.titEliDiario));

        FloatingActionButton longFabOk = dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), theme, longFabOk);

        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();
        dialog.show();
        // The click handler is attached after show(), but the dialog cannot be clicked before this
        // method returns, so no click is lost.
        longFabOk.setOnClickListener(v -> {
            dialog.cancel();

            SQLiteDatabase sqlDB2 = DatabaseManager.getInstance().openDatabase();

            // Establecer la marca de entrada eliminada y marcarla como sin posición
            Date date = new Date();
            SimpleDateFormat fecha = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            String dateOut = fecha.format(date);
            // The row is kept with isDel set to 'true' and posicion set to '0', rather than
            // removed. Its values are joined into the SQL text instead of being bound.
            String sSQL = "UPDATE tDiarioDat SET timeStamp='"+ dateOut +"', isDel='true', posicion = '0' WHERE codDda='"+ codigoEntrada + "'";
            sqlDB2.execSQL(sSQL);

            // Actualizar posiciones de las entradas
            String sSQL2 = "SELECT codDda FROM tDiarioDat WHERE codDia ='"+ codigoDiario +"' AND isDel ='false' ORDER BY posicion";
            Cursor cu = sqlDB2.rawQuery(sSQL2, null);
            // Renumbers from 1 with no gaps: live entries at positions 1, 2, 4 and 5, after
            // deleting the one at 3, become 1, 2, 3 and 4.
            int iPos = 1;
            if (cu.moveToFirst()) {
                do {
                    // Every renumbered row also gets the same timestamp as the deleted one, even
                    // when its position does not change.
                    sSQL = "UPDATE tDiarioDat SET posicion='"+ iPos +"', timeStamp='"+ dateOut +"' WHERE codDda='"+ cu.getString(0) +"'";
                    sqlDB2.execSQL(sSQL);
                    iPos ++ ;
                } while (cu.moveToNext());
            }
            // The cursor is closed before the database so the query is finished when the open
            // count may drop to zero.
            cu.close();
            DatabaseManager.getInstance().closeDatabase();

            AppUtils.markSincroSynced(getActivity().getApplicationContext());

            // Reports the deletion with the same diary code and passed-in state as a save does.
            listener.onEntryChanged("eliminada", codigoDiario, comesStates);
        });
    }

    /**
     * Must run after findViews because it styles Texto, LayoutColor and FabOk, and before loadText
     * because it sets the encryption flag and key. parseInt throws NumberFormatException if either
     * numeric preference holds a non-number.
     */
    private void applyPreferences()
    {
        // Preferencias
        SharedPreferences Sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        theme = Integer.parseInt(Sp.getString("temaApp", "1"));
        tamanoTexto = Integer.parseInt(Sp.getString("tamanoTexto", "16"));
        Texto.setTextSize(tamanoTexto);
        quiereEncriptado = Sp.getBoolean("IsEncript", false);
        claveEncriptado = AppUtils.decodeText(Sp.getString("KeyEncript", ""));

        // Color del diario en base de datos
        SQLiteDatabase sqlDB = DatabaseManager.getInstance().openDatabase();
        // The diary's colour number picks the entry background. 1 uses a theme-dependent
        // background from AppUtils, 2 to 30 use fixed drawables, and a missing diary row or any
        // other number leaves the background as inflated.
        String sSQL = "SELECT color FROM tDiarioCab WHERE codDia = '"+ codigoDiario +"' ";
        Cursor cu = sqlDB.rawQuery(sSQL, null);
        if (cu.moveToFirst()) {
            switch (cu.getInt(0)) {
                case 1:
                    AppUtils.setWaitingItemBackground(theme, LayoutColor);
                    break;
                case 2:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color02_espera);
                    break;
                case 3:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color03_espera);
                    break;
                case 4:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color04_espera);
                    break;
                case 5:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color05_espera);
                    break;
                case 6:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color06_espera);
                    break;
                case 7:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color07_espera);
                    break;
                case 8:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color08_espera);
                    break;
                case 9:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color09_espera);
                    break;
                case 10:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color10_espera);
                    break;
                case 11:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color11_espera);
                    break;
                case 12:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color12_espera);
                    break;
                case 13:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color13_espera);
                    break;
                case 14:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color14_espera);
                    break;
                case 15:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color15_espera);
                    break;
                case 16:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color16_espera);
                    break;
                case 17:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color17_espera);
                    break;
                case 18:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color18_espera);
                    break;
                case 19:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color19_espera);
                    break;
                case 20:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color20_espera);
                    break;
                case 21:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color21_espera);
                    break;
                case 22:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color22_espera);
                    break;
                case 23:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color23_espera);
                    break;
                case 24:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color24_espera);
                    break;
                case 25:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color25_espera);
                    break;
                case 26:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color26_espera);
                    break;
                case 27:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color27_espera);
                    break;
                case 28:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color28_espera);
                    break;
                case 29:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color29_espera);
                    break;
                case 30:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color30_espera);
                    break;
            }
        }

        cu.close();
        DatabaseManager.getInstance().closeDatabase(); 		// cerramos la base de datos

        AppUtils.setFabBackgroundTint(getActivity(), theme, FabOk);

        // Without this the fragment's options menu is never built, so the delete item would not
        // appear.
        setHasOptionsMenu(true);
    }

    /**
     * Calls initializeInstance2, which ignores every call after the first, so recreating the
     * fragment keeps the helper set the first time.
     */
    private void initDatabase()
    {
        // Inicializa el gestor de base de datos.
        DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
    }

    /**
     * getView() is only non-null after onCreateView, which is why this runs from
     * onActivityCreated.
     */
    private void findViews()
    {
        this.LayoutColor = (LinearLayout) getView().findViewById(R.id.LayoutColor);
        this.Texto = (EditText) getView().findViewById(R.id.Texto);
        this.FabOk = (FloatingActionButton) getView().findViewById(R.id.FabOk);
    }

    /**
     * Fills the editor with the entry's stored text, decrypted when encryption is on, with ´
     * turned back into an apostrophe. If no row matches the entry code, the editor stays empty.
     */
    private void loadText()
    {
        SQLiteDatabase sqlDB = DatabaseManager.getInstance().openDatabase();
        String sSQL = "SELECT texto FROM tDiarioDat WHERE codDda = '" + codigoEntrada + "' ";
        Cursor cu = sqlDB.rawQuery(sSQL, null);
        if (cu.moveToFirst())
        {
            String varEnc = cu.getString(0);

            if (quiereEncriptado)
            {
                try {
                    // On a decryption error the exception is only printed, and the stored text is
                    // shown as it is.
                    varEnc = CryptoUtil.decryptHex(claveEncriptado, varEnc);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            String NuevoTexto = varEnc.replace("´","'");

            Texto.setText(NuevoTexto);
        }

        cu.close();
        DatabaseManager.getInstance().closeDatabase();     // cerramos la base de datos
    }

    /**
     * Needs arguments holding "COD" and "DAT"; with no arguments at all, getArguments() is null
     * and this throws.
     */
    private void readArguments()
    {
        this.codigoDiario = getArguments().getString("COD"); 	    // Recogemos el codigo de Diario que viene en el Bundle.
        this.codigoEntrada = getArguments().getString("DAT"); 	    // Recogemos el codigo de entrada que viene en el Bundle.
        this.comesStates = getArguments().getParcelable("STS");	// Recogemos el estado guardado que viene en el Bundle.
    }

    /**
     * The order matters: arguments before the colour and text queries, which need the codes; views
     * before preferences; preferences before the text, which needs the encryption settings.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        initDatabase();
        readArguments();
        findViews();
        applyPreferences();
        loadText();
        setupListeners();
    }

    /**
     * Hosting in an activity that does not implement OnDiaryChangedListener fails at once here,
     * instead of at the first save or delete.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Object activity = getActivity();
        if (activity instanceof OnDiaryChangedListener) {
            this.listener = (OnDiaryChangedListener) activity;
        } else {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater)
    {
        menuInflater.inflate(R.menu.menu_diario_edita_editext, menu);		// Add menu items here
        super.onCreateOptionsMenu(menu, menuInflater);

        // The shared menu resource includes a search item that is hidden on this screen. The null
        // check covers the item being absent from the menu.
        MenuItem item = menu.findItem(R.id.BuscarDiario);					// Ocultamos el item buscar de la barra de acciones de esta ventana
        if(item!=null)
            item.setVisible(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View fragmentVistas = inflater.inflate(R.layout.fragment_diario_edita_editext, container, false);

        return fragmentVistas;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Drops the reference to the activity so late callbacks go to the no-op listener.
        listener = noOpListener;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem opcion)
    {
        int id = opcion.getItemId();

        // Opcion para eliminar
        if (id == R.id.EliminarEntrada) {
            showDeleteDialog();
        }

        // The super call still runs after the delete option, so the return value never reports the
        // item as handled here.
        return super.onOptionsItemSelected(opcion);
    }
}
