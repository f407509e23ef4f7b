/*
 * Form fragment for creating one contact inside the active contact group and storing it as a row
 * of tContactos. onActivityCreated runs its steps in a fixed order: register the database, bind
 * the views, read preferences (text size, theme, encryption, active group code), look up the
 * group's name and colour, then attach the save handler. Each step needs fields set by the steps
 * before it. On save, the typed values have apostrophes replaced. When encryption is on, every
 * field except the name is encrypted. The row is inserted under a code built from the current
 * time, and that code is passed to the host activity, which onCreate requires to implement
 * OnContactSavedListener.
 */
package com.lorridex.miagenda;

import android.app.Activity;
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

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NewContactFragment extends Fragment {
    /**
     * Callback the host activity must implement; it receives the codCon key of the row just
     * inserted.
     */
    interface OnContactSavedListener {
        void onContactSaved(String key);
    }

    /**
     * Empty listener that keeps mListener non-null. onDetach swaps it back in, so a save that
     * finishes after detach notifies nobody.
     */
    private static OnContactSavedListener NO_OP_LISTENER = key -> {
    };

    /**
     * Starts as the no-op listener and is replaced by the activity in onCreate.
     */
    private OnContactSavedListener mListener = NO_OP_LISTENER;

    // Variables
    private String groupCode;
    /**
     * Null until applyGroupColor runs. It is "" for the default group "000000", the decrypted name
     * when a matching row exists, and null when no row matches.
     */
    private String groupName;
    /**
     * Both come from preferences in loadPreferences. The key is used for decryptHex on the group
     * name and encryptAes on the saved fields.
     */
    private boolean encrypted;
    private String encryptionKey;
    /**
     * Theme number from "temaApp", used for the FAB tint and for the group colour 1 background.
     */
    private int themeId;
    /**
     * Group colour index from tContacGrp, from 1 to 30. It defaults to 1 and is stored as text in
     * the new contact's color column.
     */
    private int groupColor;


    // Controles
    private LinearLayout layoutColor;
    private EditText nameField;
    private EditText companyField;
    private EditText positionField;
    private EditText urlField;
    private EditText emailField;
    private EditText phone1Field;
    private EditText phone2Field;
    private EditText faxField;
    private EditText addressField;
    private EditText cityField;
    private EditText provinceField;
    private EditText postalCodeField;
    private EditText countryField;
    private EditText notesField;
    private TextView titleCompany;
    private TextView titlePosition;
    private TextView titleUrl;
    private TextView titleEmail;
    private TextView titlePhone1;
    private TextView titlePhone2;
    private TextView titleFax;
    private TextView titleAddress;
    private TextView titleCity;
    private TextView titleProvince;
    private TextView titlePostalCode;
    private TextView titleCountry;
    private FloatingActionButton saveButton;


    /**
     * The order matters. bindViews needs the inflated view, loadPreferences sizes the bound fields
     * and sets groupCode, applyGroupColor needs groupCode, encrypted and encryptionKey, and
     * setupListeners needs saveButton.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initDatabase();
        bindViews();
        loadPreferences();
        applyGroupColor();
        setupListeners();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        // instanceof is false for null, so a fragment created with no attached activity also
        // throws here.
        if (!(activity instanceof OnContactSavedListener)) {
            throw new IllegalStateException(
                    "Error: La actividad debe implementar el callback del fragmento");
        }

        mListener = (OnContactSavedListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_contactos_nueva, container, false);
    }

    @Override
    public void onDetach() {

        super.onDetach();
        // Drops the activity reference so the detached activity is not called back.
        mListener = NO_OP_LISTENER;
    }

    private void setupListeners() {

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                saveContact();
            }
        });
    }

    private void initDatabase () {

        DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
    }

    private void bindViews () {

        // getView() is only non-null after onCreateView has returned, which is why bindViews is
        // called from onActivityCreated.
        layoutColor = (LinearLayout) getView().findViewById(R.id.LayoutColor);
        nameField = getView().findViewById(R.id.TxtNombre);
        companyField = getView().findViewById(R.id.TxtEmpresa);
        positionField = getView().findViewById(R.id.TxtCargo);
        urlField = getView().findViewById(R.id.TxtUrl);
        emailField = getView().findViewById(R.id.TxtEmail);
        phone1Field = getView().findViewById(R.id.TxtTelef1);
        phone2Field = getView().findViewById(R.id.TxtTelef2);
        faxField = getView().findViewById(R.id.TxtFax);
        addressField = getView().findViewById(R.id.TxtDireccion);
        cityField = getView().findViewById(R.id.TxtPoblacion);
        provinceField = getView().findViewById(R.id.TxtProvincia);
        postalCodeField = getView().findViewById(R.id.TxtCpostal);
        countryField = getView().findViewById(R.id.TxtPais);
        notesField = getView().findViewById(R.id.TxtObserva);
        titleCompany = getView().findViewById(R.id.TitEmpresa);
        titlePosition = getView().findViewById(R.id.TitCargo);
        titleUrl = getView().findViewById(R.id.TitUrl);
        titleEmail = getView().findViewById(R.id.TitEmail);
        titlePhone1 = getView().findViewById(R.id.TitTelef1);
        titlePhone2 = getView().findViewById(R.id.TitTelef2);
        titleFax = getView().findViewById(R.id.TitFax);
        titleAddress = getView().findViewById(R.id.TitDireccion);
        titleCity = getView().findViewById(R.id.TitPoblacion);
        titleProvince = getView().findViewById(R.id.TitProvincia);
        titlePostalCode = getView().findViewById(R.id.TitCpostal);
        titleCountry = getView().findViewById(R.id.TitPais);
        saveButton = (FloatingActionButton) getView().findViewById(R.id.FabOk);
    }

    private void loadPreferences () {

        // Lee las preferencias para personalizar la app

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Lee el tema elegido
        themeId = Integer.parseInt(prefs.getString("temaApp", "1"));

        // Lee el ecriptado de la BD
        encrypted = prefs.getBoolean("IsEncript", false);
        // The stored value goes through AppUtils.decodeText before it is used as the key for
        // CryptoUtil.
        encryptionKey = prefs.getString("KeyEncript", "");
        encryptionKey = AppUtils.decodeText(encryptionKey);

        // Tamaño del texto
        int textSize = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
        // The name field is two points larger than the rest, so a "tamanoTexto" of 16 gives 18 for
        // the name and 16 for every other field and title.
        nameField.setTextSize(textSize + 2);
        companyField.setTextSize(textSize);
        positionField.setTextSize(textSize);
        urlField.setTextSize(textSize);
        emailField.setTextSize(textSize);
        phone1Field.setTextSize(textSize);
        phone2Field.setTextSize(textSize);
        faxField.setTextSize(textSize);
        addressField.setTextSize(textSize);
        cityField.setTextSize(textSize);
        provinceField.setTextSize(textSize);
        postalCodeField.setTextSize(textSize);
        countryField.setTextSize(textSize);
        notesField.setTextSize(textSize);
        titleCompany.setTextSize(textSize);
        titlePosition.setTextSize(textSize);
        titleUrl.setTextSize(textSize);
        titleEmail.setTextSize(textSize);
        titlePhone1.setTextSize(textSize);
        titlePhone2.setTextSize(textSize);
        titleFax.setTextSize(textSize);
        titleAddress.setTextSize(textSize);
        titleCity.setTextSize(textSize);
        titleProvince.setTextSize(textSize);
        titlePostalCode.setTextSize(textSize);
        titleCountry.setTextSize(textSize);

        // Color del botón FAB
        AppUtils.setFabBackgroundTint(getActivity(), themeId, saveButton);

        // Grupo Activo
        groupCode = prefs.getString("ContacCodGrp", "000000");
    }

    private void applyGroupColor () {

        // Establece el color del grupo al fondo para que se vea el grupo
        // que está activo. Además lee el nombre del grupo activo

        groupName = null;
        // Defaults to the neutral colour so the switch below always has a value, even when no
        // group row is found.
        groupColor = 1;
        SQLiteDatabase db;
        Cursor dbCursor;

        // "000000", which is also the default when "ContacCodGrp" is unset, means no group. No
        // query is run, and the name becomes "".
        if (groupCode.equals("000000")) {
            // Coloca el color neutro

            groupName = ("");
            groupColor = 1;
        } else {
            // Determina el nombre del group con el credigo activo
            // y el color de ese grupo
            db = DatabaseManager.getInstance().openDatabase();
            // Bound parameter, so groupCode is not spliced into the SQL. The getString(1) and
            // getInt(2) calls below depend on the column order of tContacGrp.
            String sql = "SELECT * FROM " + "tContacGrp" + " WHERE " + "codGrp" + " = ?";
            dbCursor = db.rawQuery(sql, new String[]{groupCode});

            // Only the first matching row is read. Without a match groupName stays null and
            // groupColor stays 1.
            if (dbCursor.moveToFirst()) {

                groupName = dbCursor.getString(1);
                groupColor = dbCursor.getInt(2);

                // If decryption throws, groupName keeps the stored text. In both cases the
                // following replace turns each "´" back into "'", which undoes the substitution
                // that saveContact applies when writing.
                if (encrypted) {

                    try { // Desencripta el nombre del grupo
                        groupName = CryptoUtil.decryptHex(encryptionKey, groupName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Restaura la comillas simple por el carácter oculto
                groupName  = groupName.replace("´", "'");
            }

            // Cierra el cursor y la base de datos
            dbCursor.close();
            // Called on both branches of the moveToFirst check, matching the openDatabase above.
            DatabaseManager.getInstance().closeDatabase();
        }

        // Colour 1 uses the theme-dependent background from AppUtils. Colours 2 to 30 map to the
        // drawable with the same two-digit number, for example 7 to lst_fondo_item_color07_espera.
        // Any other value leaves the layout's background as inflated.
        switch (groupColor) {

            case 1:
                AppUtils.setWaitingItemBackground(themeId, layoutColor);
                break;

            case 2:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color02_espera);
                break;

            case 3:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color03_espera);
                break;

            case 4:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color04_espera);
                break;

            case 5:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color05_espera);
                break;

            case 6:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color06_espera);
                break;

            case 7:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color07_espera);
                break;

            case 8:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color08_espera);
                break;

            case 9:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color09_espera);
                break;

            case 10:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color10_espera);
                break;

            case 11:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color11_espera);
                break;

            case 12:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color12_espera);
                break;

            case 13:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color13_espera);
                break;

            case 14:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color14_espera);
                break;

            case 15:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color15_espera);
                break;

            case 16:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color16_espera);
                break;

            case 17:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color17_espera);
                break;

            case 18:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color18_espera);
                break;

            case 19:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color19_espera);
                break;

            case 20:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color20_espera);
                break;

            case 21:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color21_espera);
                break;

            case 22:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color22_espera);
                break;

            case 23:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color23_espera);
                break;

            case 24:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color24_espera);
                break;

            case 25:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color25_espera);
                break;

            case 26:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color26_espera);
                break;

            case 27:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color27_espera);
                break;

            case 28:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color28_espera);
                break;

            case 29:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color29_espera);
                break;

            case 30:
                layoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color30_espera);
                break;
        }
    }

    private void saveContact () {

        InputMethodManager closeTeclado = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the name field's window token before the form is processed.
        closeTeclado.hideSoftInputFromWindow(nameField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Every field stores "´" where the user typed "'". applyGroupColor reverses this only for
        // group names it reads.
        String txtNombre = nameField.getText().toString().replace("'", "´") ;
        String txtEmpresa = companyField.getText().toString().replace("'", "´") ;
        String txtCargo = positionField.getText().toString().replace("'", "´") ;
        String txtUrl = urlField.getText().toString().replace("'", "´") ;
        String txtEmail = emailField.getText().toString().replace("'", "´") ;
        String txtTelef1 = phone1Field.getText().toString().replace("'", "´") ;
        String txtTelef2 = phone2Field.getText().toString().replace("'", "´") ;
        String txtFax = faxField.getText().toString().replace("'", "´") ;
        String txtDireccion = addressField.getText().toString().replace("'", "´") ;
        String txtPoblacion = cityField.getText().toString().replace("'", "´") ;
        String txtProvincia = provinceField.getText().toString().replace("'", "´") ;
        String txtCpostal = postalCodeField.getText().toString().replace("'", "´") ;
        String txtPais = countryField.getText().toString().replace("'", "´") ;
        String txtObserva = notesField.getText().toString().replace("'", "´") ;

        // The combined length is zero only when all fourteen fields are empty. In that case
        // nothing is written and the activity is not notified.
        if ((txtNombre + txtEmpresa + txtCargo + txtUrl + txtEmail + txtTelef1 + txtTelef2 + txtFax +
                txtDireccion + txtPoblacion + txtProvincia + txtCpostal + txtPais + txtObserva).length() != 0) {

            String codCon;
            Date currentTime = new Date();
            // Gives a 14-digit code that runs from year down to seconds. Locale.US keeps the
            // digits ASCII. Two saves within the same second produce the same code.
            SimpleDateFormat sdf = new SimpleDateFormat ("yyyyMMddHHmmss", Locale.US);
            codCon = sdf.format(currentTime);

            // The name is left in plain text and only the other thirteen fields plus groupName are
            // encrypted. Each call has its own try, so a failure keeps that single value in plain
            // text and the rest are still encrypted.
            if (encrypted) {

                try {
                    txtEmpresa = CryptoUtil.encryptAes(encryptionKey, txtEmpresa);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    txtCargo = CryptoUtil.encryptAes(encryptionKey, txtCargo);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    txtUrl = CryptoUtil.encryptAes(encryptionKey, txtUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    txtEmail = CryptoUtil.encryptAes(encryptionKey, txtEmail);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    txtTelef1 = CryptoUtil.encryptAes(encryptionKey, txtTelef1);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    txtTelef2 = CryptoUtil.encryptAes(encryptionKey, txtTelef2);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    txtFax = CryptoUtil.encryptAes(encryptionKey, txtFax);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    txtDireccion = CryptoUtil.encryptAes(encryptionKey, txtDireccion);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    txtPoblacion = CryptoUtil.encryptAes(encryptionKey, txtPoblacion);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    txtProvincia = CryptoUtil.encryptAes(encryptionKey, txtProvincia);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    txtCpostal = CryptoUtil.encryptAes(encryptionKey, txtCpostal);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    txtPais = CryptoUtil.encryptAes(encryptionKey, txtPais);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    txtObserva = CryptoUtil.encryptAes(encryptionKey, txtObserva);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // This overwrites the groupName field itself, not a local copy, so the
                    // fragment holds the encrypted value after the save.
                    groupName = CryptoUtil.encryptAes(encryptionKey, groupName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            String text = txtNombre;

            // Convierte los caracteres especiales
            text = Normalizer.normalize(text, Normalizer.Form.NFD);

            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // codCon fills both the key and the timeStamp column. The colour is stored as text,
            // isDel is the literal 'false', and String.valueOf turns a null groupName into the
            // text "null".
            db.execSQL("INSERT INTO tContactos (codCon, nombre, empresa, cargo, url, email, telef1, " +
                    "telef2, fax, direccion, poblacion, provincia, cpostal, pais, texto, color, " +
                    "timeStamp, codGrp, nomGrp, isDel) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                    "?, ?, ?, ?, ?, ?, 'false')",
                    new Object[]{codCon, text, txtEmpresa, txtCargo, txtUrl, txtEmail, txtTelef1,
                            txtTelef2, txtFax, txtDireccion, txtPoblacion, txtProvincia, txtCpostal,
                            txtPais, txtObserva, String.valueOf(groupColor), codCon, groupCode,
                            String.valueOf(groupName)});
            DatabaseManager.getInstance().closeDatabase();

            // Runs after the insert has finished and the database is closed. The activity is then
            // called back with codCon, the only place the listener is invoked.
            AppUtils.markSincroSynced(getActivity().getApplicationContext());

            // Notifica a la actividad el contacto creado
            mListener.onContactSaved(codCon);
        }
    }
}
