/*
 * Shows a form for creating one password entry and stores it as a row in tClaves. The host
 * activity must implement OnPasswordSavedListener; onCreate binds it and onDetach swaps in a
 * no-op. onActivityCreated then prepares the database manager, finds the views, reads the
 * preferences and styles the form from the group chosen in the preferences. A tap on the save
 * button reads the six fields, encrypts all but the title when encryption is on, inserts the row
 * and passes the new row's code back to the activity.
 */
package com.lorridex.miagenda;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Fields are filled in onActivityCreated, so savePassword depends on that setup having run first.
 */
public class NewPasswordFragment extends Fragment {

    /**
     * Callback the host activity implements; it receives the codCla of the row just inserted.
     */
    interface OnPasswordSavedListener {
        void onPasswordSaved(String password);
    }

    /**
     * No-op listener that stands in whenever no activity is attached, so savePassword can call
     * savedListener without a null check.
     */
    private static OnPasswordSavedListener EMPTY_LISTENER = password -> {};

    private OnPasswordSavedListener savedListener = EMPTY_LISTENER;

    // iDs de los controles
    private LinearLayout colorLayout;
    private EditText titleField;
    private EditText urlField;
    private EditText emailField;
    private EditText userField;
    private EditText passwordField;
    private EditText notesField;
    private TextView urlLabel;
    private TextView emailLabel;
    private TextView userLabel;
    private TextView passwordLabel;
    private FloatingActionButton saveButton;

    // Obtiene el índice de la preferencia apropiada
    private int themeIndex;
    // Indica si el listado se encuentra encriptado
    private boolean encryptEnabled;
    // Obtiene el texto de la llave de encriptación y desencripta su contenido si es necesario
    private String encryptKey;
    // Recupera el código del grupo en la preferencia ClavesCodGrp
    private String groupCode;
    // Código de color para el fondo de la nueva contraseña
    private int colorIndex;
    // Nombre del grupo en la tabla tClavesGrp
    private String groupName;



    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public NewPasswordFragment() {
    }

    // Inicializa la base de datos, los controles, las preferencias y el botón Guardar
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The order matters: findViews must run before loadPreferences, which sets text sizes on
        // those views. loadPreferences must run before applyColorBackground, which reads groupCode
        // and themeIndex. initDatabase must come before the query in applyColorBackground.
        super.onActivityCreated(savedInstanceState);

        initDatabase();
        findViews();
        loadPreferences();
        applyColorBackground();
        setupSaveButton();
    }

    // Vincula el callback con la actividad contenedora
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        // Fails fast when the host cannot receive the saved code, rather than failing later at
        // save time.
        if (activity instanceof OnPasswordSavedListener) {
            savedListener = (OnPasswordSavedListener) activity;
        } else {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_claves_nueva, container, false);
    }

    // Restablece el callback vacío
    @Override
    public void onDetach() {
        super.onDetach();
        // Stops a detached activity from being called back, and drops the reference to it.
        savedListener = EMPTY_LISTENER;
    }

    /**
     * Crea una nueva contraseña en la tabla tClaves
     */
    private void savePassword() {
        // Oculta el teclado
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService may return null, so the keyboard is only hidden when a manager exists.
        if (imm != null) {
            imm.hideSoftInputFromWindow(titleField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Recupera los datos pertinentes
        String title = titleField.getText().toString().replace("'", "´");
        // Each field, the title included, has its apostrophes replaced with an acute accent. The
        // values are later placed inside single-quoted SQL literals, and a raw apostrophe would
        // end the literal early.
        String url = urlField.getText().toString().replace("'", "´");
        String email = emailField.getText().toString().replace("'", "´");
        String user = userField.getText().toString().replace("'", "´");
        String password = passwordField.getText().toString().replace("'", "´");
        String note = notesField.getText().toString().replace("'", "´");
        // The concatenation is empty only when all six fields are empty, so one typed field is
        // enough to save. For example, a note alone still creates a row.
        if ( (title + url + email + user + password + note).length() == 0 )
            return;


        Date currentTime = new Date();
        SimpleDateFormat formatoCodigo = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // A 14-digit code built from the current time down to the second, in a fixed US locale so
        // the digits are always ASCII. It serves as both codCla and timeStamp, and two saves
        // within the same second would get the same code.
        String codePassword = formatoCodigo.format(currentTime);

        // Si está habilitada la encriptación, cifra la información

        if (encryptEnabled) {
            // Each field is encrypted separately. If one fails, its exception is printed and that
            // field keeps its plain value while the others are still encrypted. The title is never
            // encrypted.
            try { url = CryptoUtil.encryptAes(encryptKey, url); } catch (Exception ex) { ex.printStackTrace(); }
            try { email = CryptoUtil.encryptAes(encryptKey, email); } catch (Exception ex) { ex.printStackTrace(); }
            try { user = CryptoUtil.encryptAes(encryptKey, user); } catch (Exception ex) { ex.printStackTrace(); }
            try { password = CryptoUtil.encryptAes(encryptKey, password); } catch (Exception ex) { ex.printStackTrace(); }
            try { note = CryptoUtil.encryptAes(encryptKey, note); } catch (Exception ex) { ex.printStackTrace(); }
        }
        // Normaliza el título en forma NFD
        title = Normalizer.normalize(title, Normalizer.Form.NFD);
        // Inserta los datos en la tabla tClaves
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // groupCode, groupName and colorIndex come from applyColorBackground. colorIndex and isDel
        // are stored as quoted text.
        String textoSql = "INSERT INTO tClaves (" +
                "codCla, titulo, url, email, usuario, clave, texto, color, timeStamp, isDel, codGrp, nomGrp)" +
                " VALUES (" +
                "'" + codePassword + "', " +
                "'" + title + "', " +
                "'" + url + "', " +
                "'" + email + "', " +
                "'" + user + "', " +
                "'" + password + "', " +
                "'" + note + "', " +
                "'" + colorIndex + "', " +
                "'" + codePassword + "', " +
                "'" + "false" + "', " +
                "'" + groupCode + "', " +
                "'" + groupName + "'" +
                ")" ;
        // execSQL throws on a failed insert, so the steps after it, including the listener call,
        // run only when the row was written.
        db.execSQL(textoSql);
        // Pairs with the openDatabase call above.
        DatabaseManager.getInstance().closeDatabase();
        AppUtils.markSincroSynced(getActivity().getApplicationContext());
        // Procede a retornar a la actividad principal
        savedListener.onPasswordSaved(codePassword);
    }

    /**
     * Establece el listener para el botón Guardar
     */
    private void setupSaveButton() {
        // Saving happens only on this click.
        saveButton.setOnClickListener(v -> savePassword());
    }

    /**
     * Configura el color de fondo de la contraseña
     */
    private void applyColorBackground() {
        // The preference default "000000" means no group: the code and name become empty strings
        // and the color falls back to 1, the theme color.
        if (groupCode.equals("000000")) {
            groupCode = "";
            groupName = "";
            colorIndex = 1;
        } else {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // If no group row matches, groupName stays null and colorIndex stays 0. No switch case
            // then matches, and the background set in loadPreferences is kept.
            String stringQuery = "SELECT * FROM tClavesGrp WHERE codGrp = '" + groupCode + "' ";
            Cursor cadena = db.rawQuery (stringQuery, null);
            if (cadena.moveToFirst()) {
                // Columns are read by position, so this relies on name and color being the second
                // and third columns of tClavesGrp.
                groupName = cadena.getString(1);
                colorIndex = cadena.getInt(2);
            }
            cadena.close();
            DatabaseManager.getInstance().closeDatabase();
        }
        // Only the values 1 to 20 change the background. 1 follows the theme and 2 to 20 each pick
        // a fixed drawable, while any other value leaves the current background.
        switch (colorIndex) {
            case 1: // color por defecto, según el tema
                AppUtils.setWaitingItemBackground(themeIndex, colorLayout);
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
        }
    }

    /**
     * Establece los valores para las preferencias
     */
    private void loadPreferences() {

        // Vincula preferencias generales e inicializa variables de acuerdo con sus valores
        Context context = getActivity();
        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String tmpString = getPrefs.getString("temaApp", "1");
        // The theme and text size are stored as strings, so parseInt throws NumberFormatException
        // if either holds a non-numeric value.
        themeIndex = Integer.parseInt(tmpString);
        encryptEnabled = getPrefs.getBoolean("IsEncript", false);
        encryptKey = getPrefs.getString("KeyEncript", "");
        // The stored key passes through AppUtils.decodeText before use. With encryption off the
        // key is read but never used.
        encryptKey = AppUtils.decodeText(encryptKey);

        // Read here because applyColorBackground, which runs next, decides the group and color
        // from it.
        groupCode = getPrefs.getString("ClavesCodGrp", "000000");

        String tmpSize = getPrefs.getString ("tamanoTexto", "16");
        int textSize = Integer.parseInt(tmpSize);
        // setTextSize takes scaled pixels, and the title is two units larger: with the default 16,
        // the title gets 18 and the other fields and labels get 16. notesField has no label to
        // resize.
        titleField.setTextSize(textSize + 2);
        urlField.setTextSize(textSize);
        emailField.setTextSize(textSize);
        userField.setTextSize(textSize);
        passwordField.setTextSize(textSize);
        notesField.setTextSize(textSize);
        urlLabel.setTextSize(textSize);
        emailLabel.setTextSize(textSize);
        userLabel.setTextSize(textSize);
        passwordLabel.setTextSize(textSize);

        // Sets the theme background first; applyColorBackground may replace it with a group color.
        AppUtils.setWaitingItemBackground(themeIndex, colorLayout);
        AppUtils.setFabBackgroundTint(getActivity(), themeIndex, saveButton);
    }

    /**
     * Inicializa el administrador de la base de datos
     */
    private void initDatabase() {
        // The manager is set up from this activity's helper on every creation, before any
        // openDatabase call in this class.
        DatabaseHelper helpDb = new DatabaseHelper(getActivity());
        // Inicializa la clase de manejo singleton de la base de datos
        DatabaseManager.initializeInstance2(helpDb);
    }

    /**
     * Vincula los controles defindos en el layout con sus objetos correspondientes para su uso en el fragmento
     */
    private void findViews() {
        // getView is non-null here because onActivityCreated runs after onCreateView has returned
        // the inflated layout.
        colorLayout = getView().findViewById(R.id.LayoutColor);
        titleField = getView().findViewById(R.id.TxtTitulo);
        urlField = getView().findViewById(R.id.TxtUrl);
        emailField = getView().findViewById(R.id.TxtEmail);
        userField = getView().findViewById(R.id.TxtUsuario);
        passwordField = getView().findViewById(R.id.TxtClave);
        notesField = getView().findViewById(R.id.TxtObserva);
        urlLabel = getView().findViewById(R.id.TitUrl);
        emailLabel = getView().findViewById(R.id.TitEmail);
        userLabel = getView().findViewById(R.id.TitUsuario);
        passwordLabel = getView().findViewById(R.id.TitClave);
        saveButton = getView().findViewById(R.id.FabOk);
    }


}
