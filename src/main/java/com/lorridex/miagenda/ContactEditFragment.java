/*
 * Lets the user edit one stored contact: it reads the row whose code comes from the fragment
 * arguments, shows its fields in editable text boxes, and writes them back with an UPDATE when the
 * floating save button is pressed. Setup runs in a fixed sequence from onActivityCreated, and
 * preferences (theme, text size, encryption flag and key) are read before the row is loaded
 * because loading depends on them. Apostrophes and the acute accent character are swapped between
 * screen and storage. When encryption is on, every field except the name passes through CryptoUtil
 * in both directions. After a save, the host activity is told through ContactEditListener.
 */
package com.lorridex.miagenda;

import android.app.Activity;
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

/**
 * The host activity must implement ContactEditListener, the arguments must carry a "COD" string,
 * and the inflated layout must contain every id bound in bindViews.
 */
public class ContactEditFragment extends Fragment {

    /**
     * No-op callback, so listener is never null and calling onContactSaved does nothing while no
     * activity is attached.
     */
    private static ContactEditListener EMPTY_LISTENER = () -> {};

    /**
     * Theme number parsed from the "temaApp" preference; AppUtils uses it to pick the colour-1
     * background and the save button tint.
     */
    private int theme;
    /**
     * Colour code read from column 15 of the row; nothing here changes it, so saveContact writes
     * back the same value it loaded.
     */
    private int colorIndex;
    /**
     * Value of codCon for the row being edited, taken from the "COD" argument and used as the key
     * for both the SELECT and the UPDATE.
     */
    private String contactCode;
    /**
     * Key after AppUtils.decodeText; both decryption on load and encryption on save use it, so
     * applyPreferences must have run before either.
     */
    private String encryptKey;
    private boolean encrypted;

    /**
     * Layout whose background shows the contact's colour code.
     */
    private LinearLayout colorLayout;

    private EditText nameField;
    private EditText companyField;
    private EditText positionField;
    private EditText urlField;
    private EditText emailField;
    private EditText phone1Field;
    private EditText phone2Field;
    private EditText faxField;
    private EditText addressField;
    private EditText townField;
    private EditText provinceField;
    private EditText postalCodeField;
    private EditText countryField;
    private EditText notesField;

    private TextView companyTitle;
    private TextView positionTitle;
    private TextView urlTitle;
    private TextView emailTitle;
    private TextView phone1Title;
    private TextView phone2Title;
    private TextView faxTitle;
    private TextView addressTitle;
    private TextView townTitle;
    private TextView provinceTitle;
    private TextView postalCodeTitle;
    private TextView countryTitle;

    private FloatingActionButton saveButton;
    /**
     * Replaced by the host activity in onCreate and set back to the no-op in onDetach.
     */
    private ContactEditListener listener = EMPTY_LISTENER;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: initDatabase must precede loadContact so DatabaseManager.getInstance has
        // a helper; bindViews must precede applyPreferences, which sets sizes on the bound views;
        // applyPreferences must precede loadContact, which reads encrypted, encryptKey and theme.
        // getView is non-null here because onCreateView has already returned the layout.
        initDatabase();
        readArguments();
        bindViews();
        applyPreferences();
        loadContact();
        setupListeners();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Activity activity = getActivity();
        // Fails during creation with IllegalStateException if the activity does not implement the
        // callback, so the cast below cannot fail.
        if (!(activity instanceof ContactEditListener)) {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }

        listener = (ContactEditListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_contactos_edita, container, false);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drops the activity reference, so a later save calls the no-op instead of a detached
        // activity.
        listener = EMPTY_LISTENER;
    }

    private void readArguments() {
        // getArguments must be non-null here; if "COD" is absent, contactCode stays null.
        contactCode = getArguments().getString("COD");
    }

    private void initDatabase() {
        // Gives DatabaseManager a helper built on this activity; the openDatabase and
        // closeDatabase pairs below rely on it.
        DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
    }

    private void bindViews() {
        // Each lookup goes through getView, so this must run after onCreateView; a missing id
        // leaves a field null and fails later in applyPreferences.
        colorLayout = getView().findViewById(R.id.LayoutColor);
        nameField = getView().findViewById(R.id.TxtNombre);
        companyField = getView().findViewById(R.id.TxtEmpresa);
        positionField = getView().findViewById(R.id.TxtCargo);
        urlField = getView().findViewById(R.id.TxtUrl);
        emailField = getView().findViewById(R.id.TxtEmail);
        phone1Field = getView().findViewById(R.id.TxtTelef1);
        phone2Field = getView().findViewById(R.id.TxtTelef2);
        faxField = getView().findViewById(R.id.TxtFax);
        addressField = getView().findViewById(R.id.TxtDireccion);
        townField = getView().findViewById(R.id.TxtPoblacion);
        provinceField = getView().findViewById(R.id.TxtProvincia);
        postalCodeField = getView().findViewById(R.id.TxtCpostal);
        countryField = getView().findViewById(R.id.TxtPais);
        notesField = getView().findViewById(R.id.TxtObserva);

        companyTitle = getView().findViewById(R.id.TitEmpresa);
        positionTitle = getView().findViewById(R.id.TitCargo);
        urlTitle = getView().findViewById(R.id.TitUrl);
        emailTitle = getView().findViewById(R.id.TitEmail);
        phone1Title = getView().findViewById(R.id.TitTelef1);
        phone2Title = getView().findViewById(R.id.TitTelef2);
        faxTitle = getView().findViewById(R.id.TitFax);
        addressTitle = getView().findViewById(R.id.TitDireccion);
        townTitle = getView().findViewById(R.id.TitPoblacion);
        provinceTitle = getView().findViewById(R.id.TitProvincia);
        postalCodeTitle = getView().findViewById(R.id.TitCpostal);
        countryTitle = getView().findViewById(R.id.TitPais);
        saveButton = getView().findViewById(R.id.FabOk);
    }

    private void loadContact() {

        // The code is bound as a parameter rather than spliced into the SQL text. Because of
        // SELECT *, the table's column order decides which value each positional getString below
        // receives.
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(
                "SELECT * FROM tContactos WHERE codCon = ? ", new String[]{String.valueOf(contactCode)});

        // When no row matches, the fields keep their inflated text and colorIndex keeps its
        // default of 0, which a later save would write.
        if (c.moveToFirst()) {

            // Column 0 is not read; positions 1 to 14 hold name through notes in the order read
            // here, with email at 4 and url at 5.
            String nombre = c.getString(1);
            String empresa = c.getString(2);
            String cargo = c.getString(3);
            String url = c.getString(5);
            String email = c.getString(4);
            String telef1 = c.getString(6);
            String telef2 = c.getString(7);
            String fax = c.getString(8);
            String direccion = c.getString(9);
            String poblacion = c.getString(10);
            String provincia = c.getString(11);
            String cpostal = c.getString(12);
            String pais = c.getString(13);
            String notas = c.getString(14);

            // The name is never decrypted. Each other field has its own try, so one failure does
            // not stop the rest; a field that fails keeps its stored text and the stack trace is
            // printed.
            if (encrypted) {
                try {
                    empresa = CryptoUtil.decryptHex(encryptKey, empresa);
                } catch (Exception error) {
                    error.printStackTrace();
                }

                try {
                    cargo = CryptoUtil.decryptHex(encryptKey, cargo);
                } catch (Exception error) {
                    error.printStackTrace();
                }

                try {
                    url = CryptoUtil.decryptHex(encryptKey, url);
                } catch (Exception error) {
                    error.printStackTrace();
                }

                try {
                    email = CryptoUtil.decryptHex(encryptKey, email);
                } catch (Exception error) {
                    error.printStackTrace();
                }

                try {
                    telef1 = CryptoUtil.decryptHex(encryptKey, telef1);
                } catch (Exception error) {
                    error.printStackTrace();
                }

                try {
                    telef2 = CryptoUtil.decryptHex(encryptKey, telef2);
                } catch (Exception error) {
                    error.printStackTrace();
                }

                try {
                    fax = CryptoUtil.decryptHex(encryptKey, fax);
                } catch (Exception error) {
                    error.printStackTrace();
                }

                try {
                    direccion = CryptoUtil.decryptHex(encryptKey, direccion);
                } catch (Exception error) {
                    error.printStackTrace();
                }

                try {
                    poblacion = CryptoUtil.decryptHex(encryptKey, poblacion);
                } catch (Exception error) {
                    error.printStackTrace();
                }

                try {
                    provincia = CryptoUtil.decryptHex(encryptKey, provincia);
                } catch (Exception error) {
                    error.printStackTrace();
                }

                try {
                    cpostal = CryptoUtil.decryptHex(encryptKey, cpostal);
                } catch (Exception error) {
                    error.printStackTrace();
                }

                try {
                    pais = CryptoUtil.decryptHex(encryptKey, pais);
                } catch (Exception error) {
                    error.printStackTrace();
                }

                try {
                    notas = CryptoUtil.decryptHex(encryptKey, notas);
                } catch (Exception error) {
                    error.printStackTrace();
                }
            }

            // Turns the acute accent that saveContact stores back into an apostrophe, e.g. stored
            // "O´Brien" shows as "O'Brien". Each of these columns is expected to be non-NULL,
            // since replace is called on the value.
            nombre = nombre.replace("´", "\'");
            empresa = empresa.replace("´", "\'");
            cargo = cargo.replace("´", "\'");
            url = url.replace("´", "\'");
            email = email.replace("´", "\'");
            direccion = direccion.replace("´", "\'");
            poblacion = poblacion.replace("´", "\'");
            provincia = provincia.replace("´", "\'");
            pais = pais.replace("´", "\'");
            notas = notas.replace("´", "\'");

            nameField.setText(nombre);
            companyField.setText(empresa);
            positionField.setText(cargo);
            urlField.setText(url);
            emailField.setText(email);
            phone1Field.setText(telef1);
            phone2Field.setText(telef2);
            faxField.setText(fax);
            addressField.setText(direccion);
            townField.setText(poblacion);
            provinceField.setText(provincia);
            postalCodeField.setText(cpostal);
            countryField.setText(pais);
            notesField.setText(notas);

            // Color del contacto
            int dato_color = c.getInt(15);
            // Kept in the field so saveContact writes the same colour back.
            colorIndex = dato_color;

            // Code 1 uses a background that depends on the theme; codes 2 to 30 map to fixed
            // drawables; any other value, including 0, leaves the inflated background.
            switch (dato_color) {
                case 1:
                    AppUtils.setWaitingItemBackground(theme, colorLayout);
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

            // The cursor and connection are released only inside this branch.
            c.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    private void applyPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Stored as a string; parseInt throws NumberFormatException if it holds anything other
        // than an integer.
        String dato_temapref = prefs.getString("temaApp", "1");
        theme = Integer.parseInt(dato_temapref);

        // Default false: with no preference saved, fields are read and written as plain text.
        encrypted = prefs.getBoolean("IsEncript", false);
        encryptKey = prefs.getString("KeyEncript", "");
        // The stored key only becomes usable after AppUtils.decodeText.
        encryptKey = AppUtils.decodeText(encryptKey);

        // setTextSize(float) takes scaled pixels; the name is two larger, so the default "16"
        // gives 18 for the name and 16 for every other field and title.
        String sizeText = prefs.getString("tamanoTexto", "16");
        int sizeVale = Integer.parseInt(sizeText);

        nameField.setTextSize(sizeVale + 2);
        companyField.setTextSize(sizeVale);
        positionField.setTextSize(sizeVale);
        urlField.setTextSize(sizeVale);
        emailField.setTextSize(sizeVale);
        phone1Field.setTextSize(sizeVale);
        phone2Field.setTextSize(sizeVale);
        faxField.setTextSize(sizeVale);
        addressField.setTextSize(sizeVale);
        townField.setTextSize(sizeVale);
        provinceField.setTextSize(sizeVale);
        postalCodeField.setTextSize(sizeVale);
        countryField.setTextSize(sizeVale);
        notesField.setTextSize(sizeVale);

        companyTitle.setTextSize(sizeVale);
        positionTitle.setTextSize(sizeVale);
        urlTitle.setTextSize(sizeVale);
        emailTitle.setTextSize(sizeVale);
        phone1Title.setTextSize(sizeVale);
        phone2Title.setTextSize(sizeVale);
        faxTitle.setTextSize(sizeVale);
        addressTitle.setTextSize(sizeVale);
        townTitle.setTextSize(sizeVale);
        provinceTitle.setTextSize(sizeVale);
        postalCodeTitle.setTextSize(sizeVale);
        countryTitle.setTextSize(sizeVale);

        // Tints the save button to match the theme parsed above.
        AppUtils.setFabBackgroundTint(getActivity(), theme, saveButton);
    }

    private void setupListeners() {
        // Saving happens only through this click.
        saveButton.setOnClickListener(view -> saveContact());
    }

    private void saveContact() {
        // Hides the soft keyboard before reading the fields; getSystemService can return null,
        // hence the check.
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(nameField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        String nombre = nameField.getText().toString();
        String empresa = companyField.getText().toString();
        String cargo = positionField.getText().toString();
        String url = urlField.getText().toString();
        String email = emailField.getText().toString();
        String telef1 = phone1Field.getText().toString();
        String telef2 = phone2Field.getText().toString();
        String fax = faxField.getText().toString();
        String direccion = addressField.getText().toString();
        String poblacion = townField.getText().toString();
        String provincia = provinceField.getText().toString();
        String cpostal = postalCodeField.getText().toString();
        String pais = countryField.getText().toString();
        String notas = notesField.getText().toString();

        // Every field, phones included, has apostrophes replaced by the acute accent before
        // encryption, so encrypted values hold the replaced text; loadContact therefore decrypts
        // first and swaps back after.
        nombre = nombre.replace("\'", "´");
        empresa = empresa.replace("\'", "´");
        cargo = cargo.replace("\'", "´");
        url = url.replace("\'", "´");
        email = email.replace("\'", "´");
        telef1 = telef1.replace("\'", "´");
        telef2 = telef2.replace("\'", "´");
        fax = fax.replace("\'", "´");
        direccion = direccion.replace("\'", "´");
        poblacion = poblacion.replace("\'", "´");
        provincia = provincia.replace("\'", "´");
        cpostal = cpostal.replace("\'", "´");
        pais = pais.replace("\'", "´");
        notas = notas.replace("\'", "´");

        Date date = new Date();
        // Fourteen digits: year, month, day, 24-hour hour, minute, second. Locale.US keeps the
        // digits ASCII whatever the device locale.
        String timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);

        // Encrypts the same fields that loadContact decrypts, leaving the name in clear. If a
        // field fails to encrypt, its plain value is saved and the stack trace is printed.
        if (encrypted) {
            try {
                empresa = CryptoUtil.encryptAes(encryptKey, empresa);
            } catch (Exception error) {
                error.printStackTrace();
            }

            try {
                cargo = CryptoUtil.encryptAes(encryptKey, cargo);
            } catch (Exception error) {
                error.printStackTrace();
            }

            try {
                url = CryptoUtil.encryptAes(encryptKey, url);
            } catch (Exception error) {
                error.printStackTrace();
            }

            try {
                email = CryptoUtil.encryptAes(encryptKey, email);
            } catch (Exception error) {
                error.printStackTrace();
            }

            try {
                telef1 = CryptoUtil.encryptAes(encryptKey, telef1);
            } catch (Exception error) {
                error.printStackTrace();
            }

            try {
                telef2 = CryptoUtil.encryptAes(encryptKey, telef2);
            } catch (Exception error) {
                error.printStackTrace();
            }

            try {
                fax = CryptoUtil.encryptAes(encryptKey, fax);
            } catch (Exception error) {
                error.printStackTrace();
            }

            try {
                direccion = CryptoUtil.encryptAes(encryptKey, direccion);
            } catch (Exception error) {
                error.printStackTrace();
            }

            try {
                poblacion = CryptoUtil.encryptAes(encryptKey, poblacion);
            } catch (Exception error) {
                error.printStackTrace();
            }

            try {
                provincia = CryptoUtil.encryptAes(encryptKey, provincia);
            } catch (Exception error) {
                error.printStackTrace();
            }

            try {
                cpostal = CryptoUtil.encryptAes(encryptKey, cpostal);
            } catch (Exception error) {
                error.printStackTrace();
            }

            try {
                pais = CryptoUtil.encryptAes(encryptKey, pais);
            } catch (Exception error) {
                error.printStackTrace();
            }

            try {
                notas = CryptoUtil.encryptAes(encryptKey, notas);
            } catch (Exception error) {
                error.printStackTrace();
            }
        }

        // Normalizamos el nombre a forma NFD
        nombre = Normalizer.normalize(nombre, Normalizer.Form.NFD);

        // The connection is opened only after all text work, so it is held just for the statement.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Placeholders bind in array order, so the SET order and the array below must match; notes
        // go to column texto, and colour and code are bound as strings.
        String update = "UPDATE tContactos"
                + " SET nombre = ?"
                + ", empresa = ?"
                + ", cargo=?"
                + ", url=?"
                + ", email=?"
                + ", telef1=?"
                + ", telef2=?"
                + ", fax=?"
                + ", direccion=?"
                + ", poblacion=?"
                + ", provincia=?"
                + ", cpostal=?"
                + ", pais=?"
                + ", texto=?"
                + ", color=?"
                + ", timeStamp=?"
                + " WHERE codCon=?";
        db.execSQL(update, new Object[]{nombre, empresa, cargo, url, email, telef1, telef2, fax,
                direccion, poblacion, provincia, cpostal, pais, notas, String.valueOf(colorIndex),
                timeStampFormat, String.valueOf(contactCode)});

        // Pairs with openDatabase above; an exception from execSQL would skip this and both calls
        // after it.
        DatabaseManager.getInstance().closeDatabase();

        // Updates sync state through AppUtils before telling the host, so the host sees the saved
        // row and the updated state.
        AppUtils.markSincroSynced(getActivity().getApplicationContext());
        listener.onContactSaved();
    }

    /**
     * Callback the host activity must implement; onContactSaved runs once per save click, after
     * the UPDATE and the sync update.
     */
    interface ContactEditListener {
        void onContactSaved();
    }
}
