/*
 * Edits one stored credential row of tClaves, chosen by the "COD" argument. Once the activity
 * exists, onActivityCreated binds the views, reads the display and encryption preferences, loads
 * the row into the edit fields and wires the save button. saveClave later writes the fields back
 * with one UPDATE and notifies the host activity through OnClaveSavedListener. The fields
 * encrypted and encryptKey are set in loadPreferences and shared by the load and save paths, so
 * decryption and encryption use the same key. The host activity must implement
 * OnClaveSavedListener, or onCreate throws.
 */
package com.lorridex.miagenda;

import android.annotation.SuppressLint;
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
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EditClaveFragment extends Fragment {
    /**
     * Theme number parsed from "temaApp". It is passed to AppUtils for the save-button tint and
     * for the background of colour 1.
     */
    private int theme;
    /**
     * Key of the row being edited, read from the "COD" argument. Both the SELECT in loadClave and
     * the WHERE clause of the UPDATE use it.
     */
    private String codCla;
    private EditText titleEdit;
    private EditText urlEdit;
    private EditText emailEdit;
    private EditText userEdit;
    private EditText passEdit;
    private TextView urlLabel;
    private TextView emailLabel;
    private TextView userLabel;
    private TextView passLabel;
    private EditText noteEdit;
    private FloatingActionButton saveButton;
    private LinearLayout colorLayout;
    /**
     * Read from "IsEncript". When true, url, email, user, password and note are decrypted on load
     * and encrypted on save; title and colour are always stored as they are.
     */
    private boolean encrypted;
    private String encryptKey;
    /**
     * Colour code read from column 7 of the row. It chooses the background in loadClave and is
     * written back unchanged on save.
     */
    private int color;
    /**
     * No-op listener used before attach and after onDetach, so saveClave always has a listener to
     * call.
     */
    private static OnClaveSavedListener EMPTY_LISTENER = () -> {};
    private OnClaveSavedListener listener = EMPTY_LISTENER;

    /**
     * Implemented by the host activity and called once after each UPDATE in saveClave.
     */
    interface OnClaveSavedListener {
        void onClaveSaved();
    }

    /**
     * Hides the keyboard using the title field's window token, collects the six edit fields and
     * optionally encrypts five of them. It then overwrites the row codCla with one UPDATE, calls
     * AppUtils.markSincroSynced and notifies the listener.
     */
    private void saveClave() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Each apostrophe becomes ´ so the value fits inside the single-quoted literals of the
        // UPDATE. loadClave turns every ´ back into an apostrophe, so a ´ the user typed also
        // comes back as an apostrophe.
        String titEs = titleEdit.getText().toString().replace("'", "´");
        String urlEs = urlEdit.getText().toString().replace("'", "´");
        String emailEs = emailEdit.getText().toString().replace("'", "´");
        String usuarioEs = userEdit.getText().toString().replace("'", "´");
        String claveEs = passEdit.getText().toString().replace("'", "´");
        String observaEs = noteEdit.getText().toString().replace("'", "´");
        Date currentDate = new Date();
        // Fixed 14-digit stamp formatted with Locale.US, so the digits stay ASCII and string order
        // matches time order.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String currentTimeStamp = dateFormat.format(currentDate);
        // Each field has its own try. If one encryption throws, only that field is stored as typed
        // and the others are still encrypted.
        if (encrypted) {
            try{
                urlEs = CryptoUtil.encryptAes(encryptKey, urlEs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try{
                emailEs = CryptoUtil.encryptAes(encryptKey, emailEs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try{
                usuarioEs = CryptoUtil.encryptAes(encryptKey, usuarioEs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try{
                claveEs = CryptoUtil.encryptAes(encryptKey, claveEs);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try{
                observaEs = CryptoUtil.encryptAes(encryptKey, observaEs);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only the title is NFD-normalised, so an accented letter is stored as a base letter plus
        // a combining mark. loadClave does not recompose it.
        String normalized =  Normalizer.normalize(titEs, Normalizer.Form.NFD);
        String clavesData = "UPDATE tClaves SET titulo = '"+normalized+"', " +
                "url = '"+urlEs+"', " + "email='"+emailEs+"', " + "usuario='"+usuarioEs+"', " + "clave='"+claveEs+"', " +
                "texto='"+ observaEs +"', " + "color='"+ color +"', "+ "timeStamp='"+ currentTimeStamp +"' WHERE codCla='"+ codCla +"'";
        // Opened through the shared DatabaseManager and closed right after the single statement.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.execSQL(clavesData);
        DatabaseManager.getInstance().closeDatabase();
        AppUtils.markSincroSynced(getActivity().getApplicationContext());
        listener.onClaveSaved();
    }

    /**
     * Must run after bindViews, since saveButton is assigned there.
     */
    private void setupListeners(){
        saveButton.setOnClickListener(view -> saveClave());
    }
    /**
     * Reads the theme, the encryption settings and the text size. It must run before loadClave,
     * which needs encrypted, encryptKey and theme.
     */
    private void loadPreferences(){
        SharedPreferences misPrefe = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Stored as a string and parsed here; when the key is absent the default "1" is used.
        int color2 = Integer.parseInt(misPrefe.getString("temaApp", "1"));
        theme = color2;
        encrypted = misPrefe.getBoolean("IsEncript",false);
        encryptKey = misPrefe.getString("KeyEncript","");
        // The stored key is passed through AppUtils.decodeText. That decoded form is what
        // CryptoUtil receives on both load and save.
        encryptKey = AppUtils.decodeText(encryptKey);
        // Here the local holds the text size from "tamanoTexto", default 16. The title gets 2
        // more, so 16 gives 18 for the title and 16 for the other fields and labels.
        int color = Integer.parseInt(misPrefe.getString("tamanoTexto", "16"));
        titleEdit.setTextSize(color + 2);
        urlEdit.setTextSize(color);
        emailEdit.setTextSize(color);
        userEdit.setTextSize(color);
        passEdit.setTextSize(color);
        noteEdit.setTextSize(color);
        urlLabel.setTextSize(color);
        emailLabel.setTextSize(color);
        userLabel.setTextSize(color);
        passLabel.setTextSize(color);
        AppUtils.setFabBackgroundTint(getActivity(), theme, saveButton);
    }
    /**
     * Must run before loadClave and saveClave call DatabaseManager.getInstance().
     */
    private void initRepository() {
        DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
    }
    /**
     * Uses getView(), so it can only run after onCreateView has returned the layout, as it does in
     * onActivityCreated.
     */
    private void bindViews() {
        colorLayout = getView().findViewById(R.id.LayoutColor);
        titleEdit = getView().findViewById(R.id.TxtTitulo);
        urlEdit = getView().findViewById(R.id.TxtUrl);
        emailEdit = getView().findViewById(R.id.TxtEmail);
        userEdit = getView().findViewById(R.id.TxtUsuario);
        passEdit = getView().findViewById(R.id.TxtClave);
        noteEdit = getView().findViewById(R.id.TxtObserva);
        urlLabel =  getView().findViewById(R.id.TitUrl);
        emailLabel =  getView().findViewById(R.id.TitEmail);
        userLabel =  getView().findViewById(R.id.TitUsuario);
        passLabel =  getView().findViewById(R.id.TitClave);
        saveButton = getView().findViewById(R.id.FabOk);
    }

    /**
     * Reads the row for codCla by column position: 1 title, 2 url, 3 email, 4 user, 5 password, 6
     * note, 7 colour. Reordering the table's columns changes what lands in each field. If no row
     * matches, the fields stay as inflated.
     */
    private void loadClave(){
        String sQuery2 = "SELECT * FROM tClaves WHERE codCla = '"+codCla+"' ";
        SQLiteDatabase db= DatabaseManager.getInstance().openDatabase();
        Cursor cur = db.rawQuery(sQuery2, null);
        if (cur.moveToFirst()) {
            String titTmp = cur.getString(1);
            String urlTmp = cur.getString(2);
            String emailTmp =  cur.getString(3);
            String usuarioTmp = cur.getString(4);
            String passTmp = cur.getString(5);
            String observaTmp = cur.getString(6);
            color =  cur.getInt(7);
            // As on save, each field is decrypted on its own. A field that fails to decrypt is
            // shown as stored.
            if(encrypted){
                try{
                    urlTmp = CryptoUtil.decryptHex(encryptKey, urlTmp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try{
                    emailTmp = CryptoUtil.decryptHex(encryptKey, emailTmp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try{
                    usuarioTmp = CryptoUtil.decryptHex(encryptKey, usuarioTmp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try{
                    passTmp = CryptoUtil.decryptHex(encryptKey, passTmp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try{
                    observaTmp = CryptoUtil.decryptHex(encryptKey, observaTmp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reverses the apostrophe substitution made in saveClave.
            String titEd = titTmp.replace("´", "'");
            String urlEd = urlTmp.replace("´", "'");
            String emailEd = emailTmp.replace("´", "'");
            String usuarioEd = usuarioTmp.replace("´", "'");
            String passEd = passTmp.replace("´", "'");
            String observaEd = observaTmp.replace("´", "'");

            titleEdit.setText(titEd);
            urlEdit.setText(urlEd);
            emailEdit.setText(emailEd);
            userEdit.setText(usuarioEd);
            noteEdit.setText(observaEd);
            passEdit.setText(passEd);
            /**
             * Adjust items backgrounds
             */
            switch (color) {
                // Colour 1 takes a theme-dependent background from AppUtils, and 2 to 30 map to
                // fixed drawables. Any other value leaves the layout's background unchanged.
                case 1:
                    AppUtils.setWaitingItemBackground(theme,colorLayout);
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
            cur.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }
    /**
     * The arguments must hold a "COD" string; with no arguments at all, getArguments returns null
     * and this line throws.
     */
    private void readArguments() {
        Bundle arg = getArguments();
        codCla = arg.getString("COD");
    }
    /**
     * Fixed order: repository first, then codCla, the views, the preferences (text sizes and key),
     * the row itself and finally the save click handler.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initRepository();
        readArguments();
        bindViews();
        loadPreferences();
        loadClave();
        setupListeners();
    }

    /**
     * Binds the listener to the host activity here, so a host that doesn't implement
     * OnClaveSavedListener fails when the fragment is created rather than on save.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity instanceof OnClaveSavedListener)
            listener = (OnClaveSavedListener) activity;
        else
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
    }

    /**
     * Only inflates the layout; the views are looked up later in bindViews through getView().
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_claves_edita, container, false);
        return v;
    }

    /**
     * Resets to the no-op listener so a save after detaching does not call the old activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = EMPTY_LISTENER;
    }

}
