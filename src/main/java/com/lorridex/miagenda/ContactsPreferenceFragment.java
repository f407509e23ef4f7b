/*
 * Imports phone numbers from the device contacts into the app's tContactos table, and offers a
 * confirmed wipe of all stored contacts, contact-group links and contact pictures.
 * onCreatePreferences loads the preference XML, keeps the default SharedPreferences in a field,
 * initializes DatabaseManager and attaches click listeners to the "impCon" and "delCon" screens.
 * An import tap goes through checkContactsPermission, which reaches importContacts only when
 * READ_CONTACTS is already granted. Both flows open the database through DatabaseManager and close
 * it when they finish, and both read their text size, theme or encryption settings from the same
 * preferences field.
 */
package com.lorridex.miagenda;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Pantalla de preferencias de contactos: importa los teléfonos de la agenda del sistema
 * y permite eliminar todos los contactos guardados.
 */
public class ContactsPreferenceFragment extends PreferenceFragmentCompat {

    /**
     * Assigned in onCreatePreferences; the listeners and importContacts read text size, theme and
     * encryption settings from it, and they are only attached after it is set.
     */
    private SharedPreferences preferences;

    /**
     * The order matters: preferences and the database manager must be ready before the listeners
     * are attached, because both click handlers use them.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Cargar el menú de preferencias
        addPreferencesFromResource(R.xml.preferencias_contactos);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Inicializar la base de datos
        DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));

        // Configurar botón de Importar
        setupImportPreference();

        // Configurar botón de Eliminar Todos
        setupDeletePreference();
    }

    private void setupImportPreference() {
        // findPreference returns null when the XML has no "impCon" key, and the next call would
        // then throw, so this key must match the preference resource.
        PreferenceScreen importarPref = findPreference("impCon");
        importarPref.setOnPreferenceClickListener(preference -> {
            // When the permission is missing, this tap only shows the system request and
            // importContacts is not called from here.
            checkContactsPermission();
            // Returning false reports the click as not consumed, so the preference's own click
            // handling still runs.
            return false;
        });
    }

    private void setupDeletePreference() {
        PreferenceScreen eliminarPref = findPreference("delCon");
        eliminarPref.setOnPreferenceClickListener(preference -> {

            // Obtener Preferencias
            int tamanoFuente;
            int temaApp;
            // Both settings are stored as strings; Integer.parseInt throws on a non-numeric value,
            // and the defaults 16 and 1 apply only when the key is absent.
            String tTam = preferences.getString("tamanoTexto", "16");
            tamanoFuente = Integer.parseInt(tTam);
            String tTemaApp = preferences.getString("temaApp", "1");
            temaApp = Integer.parseInt(tTemaApp);

            AlertDialog.Builder eliminarDialog = new AlertDialog.Builder(getActivity());
            View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_eliminar, null);

            LinearLayout ll_dialog = view.findViewById(R.id.EliminarDialog);
            LinearLayout ll_cabecera = view.findViewById(R.id.LayoutCabe);
            // Themes 1 to 7 each give the header a bar colour and the body an app colour; any
            // other value keeps the layout's own backgrounds.
            switch (temaApp) {
                case 1:
                    ll_cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                    ll_dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                    break;
                case 2:
                    ll_cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                    ll_dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                    break;
                case 3:
                    ll_cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                    ll_dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                    break;
                case 4:
                    ll_cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                    ll_dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                    break;
                case 5:
                    ll_cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                    ll_dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                    break;
                case 6:
                    ll_cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                    ll_dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                    break;
                case 7:
                    ll_cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                    ll_dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                    break;
            }

            TextView txt_pregunta_eliminar = view.findViewById(R.id.TitDialog);
            // With the default size 16, the title is drawn at 17 and the message at 16; both show
            // the same summary string.
            txt_pregunta_eliminar.setTextSize(tamanoFuente + 1);
            txt_pregunta_eliminar.setText(getString(R.string.summaryEliContactos));
            TextView txt_mensaje_eliminar = view.findViewById(R.id.TxtMensaje);
            txt_mensaje_eliminar.setTextSize(tamanoFuente);
            txt_mensaje_eliminar.setText(getString(R.string.summaryEliContactos));

            FloatingActionButton fab_eliminar = view.findViewById(R.id.FabOk);
            // The confirm button is tinted from the same theme number as the dialog.
            AppUtils.setFabBackgroundTint(getActivity(), temaApp, fab_eliminar);

            eliminarDialog.setView(view);
            // The dialog is created and shown before the button listener is set, because the
            // listener needs this final reference in order to close it.
            final AlertDialog deleteDialog = eliminarDialog.create();
            deleteDialog.show();

            fab_eliminar.setOnClickListener(view1 -> {
                // The dialog is dismissed first; the deletion and file removal that follow run
                // directly in this click handler.
                deleteDialog.cancel();
                    SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                    // Rows are deleted outright rather than flagged through isDel, and tContacGrp
                    // is emptied as well, so no group link is left pointing at a removed contact.
                    db.execSQL("DELETE FROM tContactos");
                    db.execSQL("DELETE FROM tContacGrp");
                    // Closing here balances the openDatabase call above.
                    DatabaseManager.getInstance().closeDatabase();

                    // Marca Sincronización Pendiente
                    AppUtils.markSincroSynced(getActivity().getApplicationContext());

                    // Marca Sincronización Imágenes Contactos Pendiente
                    AppUtils.markImgConSynced(getActivity());

                    // Eliminar Físicamente todas las imágenes de Contactos.
                    File direccionImaCon = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/con");
                    // Clears the "con" folder under the app's external Pictures directory, where
                    // the contact pictures are kept.
                    AppUtils.clearDirectory(direccionImaCon);
            });

            return false;
        });
    }
    // --- IMPORTAR CONTACTOS ---

    private void importContacts() {
        // One Date feeds both formats so that they agree: codes use minute precision plus a
        // running counter, and timeStamp uses seconds. For example, the third contact inserted in
        // a run gets the minute code with "2" appended.
        Date date = new Date();
        SimpleDateFormat strTimeField = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        String timeCode = strTimeField.format(date);
        strTimeField = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String timeStamp = strTimeField.format(date);
        boolean isEncLocal = preferences.getBoolean("IsEncript", false);
        // The stored key goes through AppUtils.decodeText before use; it is only needed when
        // IsEncript is true, both to decrypt existing numbers and to encrypt new ones.
        String keyEnLocal = preferences.getString("KeyEncript", "");
        keyEnLocal = AppUtils.decodeText(keyEnLocal);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Reads one row per phone entry of the system contacts, sorted by display name, so a
        // contact with two numbers gives two rows and can be inserted twice under the same name.
        Cursor cursor = getActivity().getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone._ID,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER},
                null,
                null,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        // Counts only the inserted rows, so codes stay consecutive even when duplicates are
        // skipped.
        int i = 0;
        while (cursor.moveToNext()) {
            boolean esta = false;
            // Straight apostrophes in the name are replaced with acute accents before the name is
            // used.
            String nombre = cursor.getString(1).replace("'", "´");
            String telefono = cursor.getString(2);
            telefono = AppUtils.filterPhoneNumber(telefono);
            // The whole set of non-deleted contacts is scanned again for each phone row, so
            // numbers inserted earlier in this same run are also matched, and a number repeated in
            // the device list is imported once.
            Cursor cursor2 = db.rawQuery("SELECT telef1, telef2, fax FROM tContactos WHERE isDel='false'", null);
            if (cursor2.moveToFirst()) {
                do {
                    String t1C = cursor2.getString(0);
                    String t2C = cursor2.getString(1);
                    String faxC = cursor2.getString(2);
                    // With encryption on, the stored numbers are decrypted first; a failed
                    // decryption turns that field into "0", which matches only an imported number
                    // that is itself "0".
                    if (isEncLocal) {
                        try {
                            t1C = CryptoUtil.decryptHex(keyEnLocal, t1C);
                        } catch (Exception e) {
                            t1C = "0";
                        }
                        try {
                            t2C = CryptoUtil.decryptHex(keyEnLocal, t2C);
                        } catch (Exception e) {
                            t2C = "0";
                        }
                        try {
                            faxC = CryptoUtil.decryptHex(keyEnLocal, faxC);
                        } catch (Exception e) {
                            faxC = "0";
                        }
                    }
                    // Each length is capped at 6, so numbers are compared by their last six
                    // characters, or whole when shorter. For example, 612345678 and a stored
                    // 34612345678 both reduce to 345678 and count as the same, while 112 matches
                    // only a stored number that is exactly 112.
                    int dgTel = 6;
                    int dgTel1C = 6;
                    int dgTel2C = 6;
                    int dgFaxC = 6;
                    if (telefono.length() <= 6) {
                        dgTel = telefono.length();
                    }
                    if (t1C.length() <= 6) {
                        dgTel1C = t1C.length();
                    }
                    if (t2C.length() <= 6) {
                        dgTel2C = t2C.length();
                    }
                    if (faxC.length() <= 6) {
                        dgFaxC = faxC.length();
                    }
                    // Se comparan los últimos 6 dígitos de cada teléfono.
                    if (telefono.substring(telefono.length() - dgTel, telefono.length()).equals(t1C.substring(t1C.length() - dgTel1C, t1C.length())) ||
                            telefono.substring(telefono.length() - dgTel, telefono.length()).equals(t2C.substring(t2C.length() - dgTel2C, t2C.length())) ||
                            telefono.substring(telefono.length() - dgTel, telefono.length()).equals(faxC.substring(faxC.length() - dgFaxC, faxC.length()))) {
                        // moveToLast makes the following moveToNext return false, which ends the
                        // do-while at the first match.
                        esta = true;
                        // Ir al último registro para terminar la búsqueda.
                        cursor2.moveToLast();
                    }
                } while (cursor2.moveToNext());
            }
            cursor2.close();

            if (!esta) {
                // The code is built from the minute code plus the count of rows inserted so far,
                // for example the minute code with "0" appended for the first one.
                String codigoAGuardar = timeCode + i;
                nombre.replace("´", "'");
                // Encriptar el telefono si isEnc=true
                String telf1 = telefono;
                // If encryption throws, the stack trace is printed and the number is stored
                // unencrypted.
                if (isEncLocal) {
                    try {
                        telf1 = CryptoUtil.encryptAes(keyEnLocal, telefono);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Only the code, name, first phone and timestamp are bound. The other text columns
                // are left empty, color is '1' and isDel is 'false', and that isDel value is what
                // makes the new row visible to the duplicate scan for the phone rows that follow.
                db.execSQL("INSERT INTO tContactos (codCon, nombre, empresa, cargo, url, email, telef1, telef2, fax," +
                        " direccion, poblacion, provincia, cpostal, pais, texto, color, timeStamp, codGrp, nomGrp, isDel) VALUES (?, ?, '', '', '', '', ?, '', '', '', '', '', '', '', '', '1', ?, '', '', 'false')",
                        new Object[]{codigoAGuardar, nombre, telf1, timeStamp});
                i = i + 1;
            }
        }
        cursor.close();
        // The database is closed only after both cursors are closed; the toast is shown once after
        // the loop, even when nothing was inserted.
        DatabaseManager.getInstance().closeDatabase();
        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.finallyImpContact), Toast.LENGTH_LONG).show();
    }

    // --- PERMISOS Y LOGICA DE CONTACTOS ---

    private void checkContactsPermission() {
        // Only the permission check and the system request happen here; 112 is the request code
        // passed along with the request.
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.READ_CONTACTS}, 112);
        } else {
            importContacts();
        }
    }

}
