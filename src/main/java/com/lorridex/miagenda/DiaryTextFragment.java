/*
 * Lets the user type a text entry for one diary, saves it as a new row of type 'T' in tDiarioDat,
 * and then tells the hosting activity through TextAddedListener. onCreate binds the callback to
 * the activity and onCreateView inflates the layout. onActivityCreated then runs the setup steps
 * in a fixed order: it initialises the database manager, reads the diary code and status parcel
 * from the arguments, looks up the views, applies preferences and the diary colour, and wires the
 * confirm button to saveText. The encryption flag and key read in applyPreferences decide later,
 * in saveText, whether the stored text is encrypted.
 */
package com.lorridex.miagenda;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DiaryTextFragment extends Fragment {

    /**
     * Shared do-nothing listener that keeps callback non-null: it is the value before onCreate
     * binds the activity and again after onDetach.
     */
    private static TextAddedListener NO_OP_LISTENER = (codDia, status) -> {};

    /**
     * Implemented by the hosting activity, which receives the diary code and the status parcel
     * exactly as they arrived in the arguments, after a text row has been inserted.
     */
    interface TextAddedListener {
        void onTextAdded(String codDia, Parcelable status);
    }

    private TextAddedListener callback = NO_OP_LISTENER;

    /**
     * Value from the "STS" argument; it is not read here, only handed back through onTextAdded.
     */
    private Parcelable statusParcel;
    private String diaryCode;
    private EditText textInput;
    private LinearLayout colorLayout;
    private FloatingActionButton confirmButton;
    /**
     * Holds the key after AppUtils.decodeText has run in applyPreferences; it is used only when
     * encryptEnabled is true.
     */
    private String encryptKey;
    private boolean encryptEnabled;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The order matters because applyPreferences queries the database with diaryCode and sizes
        // textInput, so the database manager, the arguments and the views must be ready first, and
        // setupListeners needs confirmButton from bindViews.
        initDatabaseHelper();
        readArguments();
        bindViews();
        applyPreferences();
        setupListeners();
    }

    /**
     * Runs on a confirm-button click. Empty input saves nothing and does not call the callback;
     * otherwise the text is encrypted if enabled, inserted with the next position number, the sync
     * state is marked through AppUtils and the activity is notified.
     */
    private void saveText() {

        // Ocultamos el teclado virtual
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {imm.hideSoftInputFromWindow(textInput.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);}

        // Obtemos el texto y sustituimos las comillas simples por comillas raras para no liar los insert
        String textToAdd=textInput.getText().toString().replace("'","\u00B4");

        // The check runs after the apostrophe replacement, which swaps one character for one and
        // so keeps the length, which means input made only of spaces is still saved.
        if (textToAdd.length()!=0) {

            Date codigo = new Date();
            // One 14-digit timestamp string, from year down to second, serves as both the row's
            // codDda and its timeStamp; Locale.US keeps the digits ASCII whatever the device
            // locale.
            String AnoMesDiaHora = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(codigo);

            // Ciframos el texto si el diario esta cifrado
            String codifText = textToAdd;
            if (encryptEnabled) {
                try {
                    codifText = CryptoUtil.encryptAes(encryptKey, textToAdd);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Gestionamos los datos de la BBDD
            SQLiteDatabase dbDatDia = DatabaseManager.getInstance().openDatabase();

            // Tenemos que obtener un valor de pos distinto a todos los existentes
            Cursor cdPosicion = dbDatDia.rawQuery("SELECT codDda FROM tDiarioDat WHERE codDia = ? AND isDel='false'", new String[]{diaryCode});
            // The new position is the number of non-deleted rows for this diary plus one; for
            // example, three live rows give position 4.
            int pos = cdPosicion.getCount();
            pos = pos + 1;
            cdPosicion.close();

            // Insertamos el nuevo registro en tDiarioDat usando un objeto SQLiteDatabase
            dbDatDia.execSQL("INSERT INTO tDiarioDat (" +
                    "codDia, codDda, tipo, texto, posicion, timeStamp, isDel" +
                    ") VALUES (" +
                    "?, ?, 'T', ?, ?, ?, 'false')",
                    new Object[]{diaryCode, AnoMesDiaHora, codifText, String.valueOf(pos), AnoMesDiaHora});

            // Released right after the insert, pairing with the openDatabase call above, as
            // applyPreferences also does.
            DatabaseManager.getInstance().closeDatabase();

            AppUtils.markSincroSynced (getActivity().getApplicationContext());
            // Called only after the row is written, so the activity is notified once the new entry
            // is in the table.
            callback.onTextAdded(diaryCode, statusParcel);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_diario_edita_addtext, container, false);
    }

    @Override
    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        Activity activity = getActivity();
        // Fails fast with IllegalStateException when the host does not implement
        // TextAddedListener, so saveText can call the cast listener without further checks.
        if (!(activity instanceof TextAddedListener)) {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
        callback = (TextAddedListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Switching back to the no-op listener stops the fragment from holding or calling the
        // detached activity.
        callback = NO_OP_LISTENER;
    }

    private void setupListeners(){
        confirmButton.setOnClickListener(v -> saveText());
    }

    private void applyPreferences(){
        // Obtenemos la configuración de SharedPreferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Both settings are stored as strings and parsed here, with theme 1 and text size 16 as
        // the defaults.
        int idTema = Integer.parseInt(preferences.getString("temaApp", "1"));

        int idTam = Integer.parseInt(preferences.getString("tamanoTexto", "16"));
        textInput.setTextSize(idTam);

        // Comprobamos si el diario se guarda cifrado y la cadena de cifrado
        encryptEnabled = preferences.getBoolean("IsEncript",false );
        encryptKey = preferences.getString("KeyEncript","");

        // Descyframos la key
        encryptKey= AppUtils.decodeText(encryptKey);

        // Obtenemos el color de fondo del diario
        SQLiteDatabase dbDiarioCab = DatabaseManager.getInstance().openDatabase();
        Cursor cdDiarioCab = dbDiarioCab.rawQuery("SELECT color FROM tDiarioCab WHERE codDia = ? ", new String[]{diaryCode});
        // Picks the waiting-state background for the diary's colour code: code 1 depends on the
        // app theme through AppUtils, and codes 2 to 30 map to fixed drawables. A missing diary
        // row or any other code leaves the layout's inflated background unchanged.
        if (cdDiarioCab.moveToFirst()) {
            int intColor = cdDiarioCab.getInt(0);
            switch (intColor) {
                case 1:
                    AppUtils.setWaitingItemBackground(idTema,colorLayout);
                    break;
                case 2:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color02_espera);
                    break;
                case 3:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color03_espera);
                    break;
                case 4:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color04_espera);
                    break;
                case 5:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color05_espera);
                    break;
                case 6:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color06_espera);
                    break;
                case 7:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color07_espera);
                    break;
                case 8:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color08_espera);
                    break;
                case 9:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color09_espera);
                    break;
                case 10:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color10_espera);
                    break;
                case 11:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color11_espera);
                    break;
                case 12:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color12_espera);
                    break;
                case 13:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color13_espera);
                    break;
                case 14:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color14_espera);
                    break;
                case 15:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color15_espera);
                    break;
                case 16:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color16_espera);
                    break;
                case 17:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color17_espera);
                    break;
                case 18:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color18_espera);
                    break;
                case 19:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color19_espera);
                    break;
                case 20:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color20_espera);
                    break;
                case 21:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color21_espera);
                    break;
                case 22:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color22_espera);
                    break;
                case 23:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color23_espera);
                    break;
                case 24:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color24_espera);
                    break;
                case 25:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color25_espera);
                    break;
                case 26:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color26_espera);
                    break;
                case 27:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color27_espera);
                    break;
                case 28:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color28_espera);
                    break;
                case 29:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color29_espera);
                    break;
                case 30:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color30_espera);
                    break;
            }
        }
        cdDiarioCab.close();
        DatabaseManager.getInstance().closeDatabase();

        // Establecemos diferentes aspectos del interfaz segun la preferencia de tema de la app
        AppUtils.setFabBackgroundTint(getActivity(),idTema,confirmButton);
    }

    private void initDatabaseHelper(){
        DatabaseHelper dbDiario = new DatabaseHelper(getActivity());
        // initializeInstance2 hands the helper to the DatabaseManager singleton, and every
        // openDatabase call in this fragment relies on it having run.
        DatabaseManager.initializeInstance2(dbDiario);
    }

    private void bindViews(){
        // getView() returns the inflated layout only after onCreateView has returned, which is why
        // this runs from onActivityCreated.
        colorLayout = getView().findViewById(R.id.LayoutColor);

        textInput = getView().findViewById(R.id.Texto);
        confirmButton = getView().findViewById(R.id.FabOk);
    }

    private void readArguments(){
        // Recuperar los argumentos que llegan via fragment
        diaryCode = getArguments().getString("COD");
        statusParcel=getArguments().getParcelable("STS");
    }

}
