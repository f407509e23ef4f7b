/*
 * Runs the security preference screen. It shows the stored app password and the encryption state
 * in two preference titles, lets the user set or clear the password with optional recovery data,
 * and switches the whole local database between plain and encrypted text. Tapping the "clave"
 * entry opens a password dialog that writes encoded values to SharedPreferences. Tapping "encript"
 * checks the IsEncript flag and opens either a decrypt confirmation or a key prompt, which starts
 * DecryptTask or EncryptTask. Each task rewrites every listed column of nine tables inside one
 * transaction and only then updates IsEncript and KeyEncript. The field key is shared by the
 * dialogs and the tasks, and onCreatePreferences must run first so prefs and the database manager
 * are ready.
 */
package com.lorridex.miagenda;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Every dialog built here reads two preferences first: tamanoTexto as the base text size and
 * temaApp as a theme number that picks a header and body color pair. Both are parsed with
 * Integer.parseInt, so a stored non-numeric string throws NumberFormatException when a dialog
 * opens or a task object is created.
 */
public class SecurityPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Default SharedPreferences of the hosting activity, assigned in onCreatePreferences. Every
     * other method reads it, so none of them may run before that call.
     */
    private SharedPreferences prefs;
    /**
     * Plain-text encryption key shared by the dialogs and both tasks. updatePreferenceSummaries
     * and toggleEncryption reload it from KeyEncript and decode it, and showEncryptDialog replaces
     * it with typed text. After EncryptTask.onPostExecute it holds the encoded form until one of
     * the reloads runs again.
     */
    private String key;

    /**
     * Rebuilds both preference titles from the stored values and, as a side effect, refreshes key.
     * It is called at creation and after each password change or encryption switch, so the titles
     * follow the latest apply() on the editor.
     */
    private void updatePreferenceSummaries() {
        // klaveApp is stored encoded, so it is decoded before display, and the emptiness test
        // below works on the decoded text. A missing entry defaults to an empty string before
        // decoding.
        String clave = AppUtils.decodeText(prefs.getString("klaveApp", ""));
        Preference klaveApp = findPreference("clave");
        // An empty decoded password shows the bare title. Otherwise the password is appended in
        // parentheses; for example, a stored password abc gives the title string followed by "
        // (abc)".
        if (clave.equals("")) {
            klaveApp.setTitle(getString(R.string.tituloClave));
        } else {
            klaveApp.setTitle(getString(R.string.tituloClave) + " (" + clave + ")");
        }

        // The encryption title shows the key only while IsEncript is true. key is reloaded here
        // either way, so later dialogs see the decoded stored key even when encryption is off.
        boolean encripta = prefs.getBoolean("IsEncript", false);
        key = AppUtils.decodeText(prefs.getString("KeyEncript", ""));
        Preference encriptar = findPreference("encript");
        if (encripta) {
            encriptar.setTitle(getString(R.string.tituloEncript) + " (" + key + ")");
        } else {
            encriptar.setTitle(getString(R.string.tituloEncript));
        }
    }

    /**
     * Hands a new DatabaseHelper for this activity to DatabaseManager. Both tasks later call
     * DatabaseManager.getInstance(), so this must run before either task can start.
     */
    private void initDatabase() {
        DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
    }

    /**
     * Confirmation dialog for turning encryption off. It has no input field. Pressing OK closes it
     * and starts DecryptTask, which decrypts with whatever key holds at that moment;
     * toggleEncryption sets key just before opening this dialog.
     */
    private void showDecryptDialog() {
        // Text size and theme number are read fresh on each call, so a change saved in another
        // screen applies the next time this dialog opens.
        final int textSize = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
        final int colores = Integer.parseInt(prefs.getString("temaApp", "1"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The layout is inflated with a null parent because AlertDialog.Builder.setView attaches
        // it later.
        View dialogView = inflater.inflate(R.layout.dialog_pref_desencriptar, null);

        LinearLayout dialog = dialogView.findViewById(R.id.DesencriptarDialog);
        LinearLayout cabecera = dialogView.findViewById(R.id.LayoutCabe);

        // Theme numbers 1 to 7 each map to a Bar color for the header and an App color for the
        // body. A number outside that range matches no case, and the layout keeps its XML colors.
        switch (colores) {
            case 1:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView titMen = dialogView.findViewById(R.id.TitDialog);
        // The title uses one point more than the body text; for example, a base size of 16 gives a
        // 17-point title.
        titMen.setTextSize(textSize + 1);
        titMen.setText(getString(R.string.tituloEncript));
        TextView txtMen = dialogView.findViewById(R.id.TxtMensaje);
        txtMen.setTextSize(textSize);
        txtMen.setText(getString(R.string.btnDecriptar));
        FloatingActionButton FabOk = dialogView.findViewById(R.id.FabOk);
        // The OK button's tint is set through AppUtils from the same theme number, so it matches
        // the header colors chosen above.
        AppUtils.setFabBackgroundTint(getActivity(), colores, FabOk);

        builder.setView(dialogView);
        // The click listener is attached after show(). The button belongs to the inflated view, so
        // attaching it after show() still works, and the dialog reference is final so the lambda
        // can cancel it.
        final AlertDialog F137Dialogo = builder.create();
        F137Dialogo.show();

        FabOk.setOnClickListener(view -> {
            // cancel() closes this confirmation before DecryptTask.onPreExecute shows its own
            // non-cancelable progress dialog.
            F137Dialogo.cancel();
            new DecryptTask().execute();
        });
    }

    /**
     * Dialog for setting, changing or clearing the app password, together with an optional
     * recovery email, question and answer. The password must be typed twice. The outcome is stored
     * in SharedPreferences and reported in a second dialog, after which the titles are refreshed.
     */
    private void showPasswordDialog() {
        final int textSize = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
        final int colores = Integer.parseInt(prefs.getString("temaApp", "1"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_pref_password, null);

        LinearLayout dialog = dialogView.findViewById(R.id.PasswordDialog);
        LinearLayout cabecera = dialogView.findViewById(R.id.LayoutCabe);

        switch (colores) {
            case 1:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView titDialog = dialogView.findViewById(R.id.TitDialog);
        // The heading is one point larger than the base size, and the two password labels and
        // fields use the base size.
        titDialog.setTextSize(textSize + 1);
        TextView tClave1 = dialogView.findViewById(R.id.TitClave1);
        tClave1.setTextSize(textSize);
        TextView Tmen1 = dialogView.findViewById(R.id.Tit1);
        Tmen1.setTextSize(textSize);
        TextView tClave2 = dialogView.findViewById(R.id.TitClave2);
        tClave2.setTextSize(textSize);
        TextView Tmen2 = dialogView.findViewById(R.id.Tit2);
        Tmen2.setTextSize(textSize);
        TextView Temail = dialogView.findViewById(R.id.TitEmail);
        // The three recovery labels and their fields use four points less than the base size; for
        // example, 16 gives 12.
        Temail.setTextSize(textSize - 4);
        TextView Tpregunta = dialogView.findViewById(R.id.TitPregunta);
        Tpregunta.setTextSize(textSize - 4);
        TextView Trespuesta = dialogView.findViewById(R.id.TitRespuesta);
        Trespuesta.setTextSize(textSize - 4);
        final EditText klaveApp = dialogView.findViewById(R.id.TxtClave1);
        klaveApp.setTextSize(textSize);
        final EditText reKlave = dialogView.findViewById(R.id.TxtClave2);
        reKlave.setTextSize(textSize);
        final EditText emailRec = dialogView.findViewById(R.id.TxtEmail);
        emailRec.setTextSize(textSize - 4);
        final EditText pregSeg = dialogView.findViewById(R.id.TxtPregunta);
        pregSeg.setTextSize(textSize - 4);
        final EditText respSeg = dialogView.findViewById(R.id.TxtRespuesta);
        respSeg.setTextSize(textSize - 4);
        FloatingActionButton FabOk = dialogView.findViewById(R.id.FabOk);
        // The OK button is tinted to match the chosen theme number, like the other dialogs.
        AppUtils.setFabBackgroundTint(getActivity(), colores, FabOk);

        builder.setView(dialogView);
        final AlertDialog F003Dialogo = builder.create();
        // F003Dialogo is final so the OK handler can close it before reading the fields.
        F003Dialogo.show();

        FabOk.setOnClickListener(v -> {
            F003Dialogo.cancel();
            // All five values are read after cancel(). The EditText references were captured while
            // the dialog was open, so their text is still available.
            String strKlaveApp = klaveApp.getText().toString();
            String strReKlave = reKlave.getText().toString();
            String strEmailRec = emailRec.getText().toString();
            String strPregSeg = pregSeg.getText().toString();
            String strRespSeg = respSeg.getText().toString();
            // One editor is opened per click, and only the branches that change stored values call
            // apply().
            SharedPreferences.Editor editor = prefs.edit();

            // Four flags decide the branch below. resultadoOk means both entries match and are
            // non-empty; resultadoOf means both match and are empty; resultadoEr means the entries
            // differ. resultadoCo is computed only when resultadoOk holds.
            boolean resultadoOk = false;
            boolean resultadoOf = false;
            boolean resultadoEr = false;
            boolean resultadoCo = false;
            String resultado = "";
            // resultadoOk and resultadoOf come from the same equality test with opposite emptiness
            // checks, and resultadoEr covers the unequal case, so exactly one of the three ends up
            // true.
            if (strKlaveApp.equals(strReKlave)) {
                resultadoOk = !(strKlaveApp.equals(""));
            }
            if (strKlaveApp.equals(strReKlave)) {
                resultadoOf = strKlaveApp.equals("");
            }
            if (!strKlaveApp.equals(strReKlave)) {
                resultadoEr = true;
            }
            // A valid password with incomplete recovery data is saved without the recovery data
            if (resultadoOk) {
                // If any one of email, question or answer is empty, resultadoCo becomes true and
                // the save takes the partial path in the final else branch.
                resultadoCo = strEmailRec.equals("") || strPregSeg.equals("") || strRespSeg.equals("");
            }
            // Full success: the password and all three recovery values are encoded and saved
            // together in one apply(). For example, abc typed twice with email, question and
            // answer all filled reaches here, and the message joins the claveOk and emailOk
            // strings with a blank line.
            if (resultadoOk && !resultadoCo) {
                resultado = getString(R.string.claveOk) + "\n\n" + getString(R.string.emailOk);
                String klaCifrada = AppUtils.encodeText(strKlaveApp);
                String emCifrado = AppUtils.encodeText(strEmailRec);
                String pregCifrada = AppUtils.encodeText(strPregSeg);
                String respCifrada = AppUtils.encodeText(strRespSeg);
                editor.putString("klaveApp", klaCifrada);
                editor.putString("emailRec", emCifrado);
                editor.putString("pregSeg", pregCifrada);
                editor.putString("respSeg", respCifrada);
                editor.apply();
            } else if (resultadoOf) {
                resultado = getString(R.string.claveOf);
                editor.putString("klaveApp", "");
                editor.putString("emailRec", "");
                editor.putString("pregSeg", "");
                editor.putString("respSeg", "");
                editor.apply();
            } else if (resultadoEr) {
                resultado = getString(R.string.claveEr);
            } else {
                resultado = getString(R.string.claveOk) + "\n\n" + getString(R.string.emailEr);
                editor.putString("klaveApp", AppUtils.encodeText(strKlaveApp));
                editor.putString("emailRec", "");
                editor.putString("pregSeg", "");
                editor.putString("respSeg", "");
                editor.apply();
            }

            // The result dialog is built inside the click handler and reuses the colores and
            // textSize captured when the password dialog opened.
            AlertDialog.Builder builderF = new AlertDialog.Builder(getActivity());
            LayoutInflater inflaterF = getActivity().getLayoutInflater();
            final View dialogoViewF = inflaterF.inflate(R.layout.dialog_finalizado, null);

            LinearLayout dialogoClaveF = dialogoViewF.findViewById(R.id.FinalizadoDialog);
            LinearLayout cabeceraF = dialogoViewF.findViewById(R.id.LayoutCabe);

            switch (colores) {
                case 1:
                    cabeceraF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                    dialogoClaveF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                    break;
                case 2:
                    cabeceraF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                    dialogoClaveF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                    break;
                case 3:
                    cabeceraF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                    dialogoClaveF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                    break;
                case 4:
                    cabeceraF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                    dialogoClaveF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                    break;
                case 5:
                    cabeceraF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                    dialogoClaveF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                    break;
                case 6:
                    cabeceraF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                    dialogoClaveF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                    break;
                case 7:
                    cabeceraF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                    dialogoClaveF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                    break;
            }

            TextView titClaves = dialogoViewF.findViewById(R.id.TitDialog);
            titClaves.setTextSize(textSize + 1);
            // The result dialog is titled with the password heading, and its body is the resultado
            // text chosen above.
            titClaves.setText(getString(R.string.tituloClave));
            TextView txtMens = dialogoViewF.findViewById(R.id.Mensaje);
            txtMens.setTextSize(textSize);
            txtMens.setText(resultado);
            FloatingActionButton FabOkF = dialogoViewF.findViewById(R.id.FabOk);
            AppUtils.setFabBackgroundTint(getActivity(), colores, FabOkF);

            builderF.setView(dialogoViewF);
            final AlertDialog DialogFinalizado = builderF.create();
            DialogFinalizado.show();

            // The OK button only closes the result dialog; all storage has already happened.
            FabOkF.setOnClickListener(v1 -> DialogFinalizado.cancel());
            // Titles are refreshed right after the result dialog appears, without waiting for it
            // to close. apply() has already updated the in-memory preferences, so the new password
            // is read back here.
            updatePreferenceSummaries();
        });
        // Pressing the keyboard's done action in the last recovery field acts like the OK button.
        // Returning false leaves the event unconsumed.
        respSeg.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                FabOk.performClick();
            }
            return false;
        });
    }

    /**
     * Prompt for a new encryption key. The typed text replaces key, and EncryptTask starts only
     * when that text is non-empty. An empty entry just closes the dialog and leaves the database
     * and the flags untouched.
     */
    private void showEncryptDialog() {
        final int textSize = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
        final int colores = Integer.parseInt(prefs.getString("temaApp", "1"));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_pref_encriptar, null);

        LinearLayout dialog = dialogView.findViewById(R.id.EncriptarDialog);
        LinearLayout cabecera = dialogView.findViewById(R.id.LayoutCabe);

        switch (colores) {
            case 1:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView titDialog = dialogView.findViewById(R.id.TitDialog);
        titDialog.setTextSize(textSize + 1);
        titDialog.setText(getString(R.string.tituloEncript));
        TextView tNota = dialogView.findViewById(R.id.TitNota);
        // The note heading is sized like the title, one point above the body text.
        tNota.setTextSize(textSize + 1);
        TextView tClave = dialogView.findViewById(R.id.TitClave);
        tClave.setTextSize(textSize);
        final EditText klaveApp = dialogView.findViewById(R.id.TxtClave);
        klaveApp.setTextSize(textSize);
        FloatingActionButton FabOk = dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), colores, FabOk);

        builder.setView(dialogView);
        final AlertDialog F138Dialogo = builder.create();
        F138Dialogo.show();

        FabOk.setOnClickListener(view -> {
            F138Dialogo.cancel();
            // key is overwritten before the task starts because doInBackground reads the field
            // rather than a parameter. The text is kept in plain form here and encoded for storage
            // only after the task finishes.
            key = klaveApp.getText().toString();
            // The length check is what keeps an empty key from starting EncryptTask; because of
            // it, setting IsEncript always requires at least one typed character.
            if (key.length() > 0) {
                new EncryptTask().execute();
            }
        });
        // The done action on the key field takes the same path as the OK button, including the
        // empty-key check.
        klaveApp.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                FabOk.performClick();
            }
            return false;
        });
    }

    /**
     * Chooses the direction from the IsEncript flag: true opens the decrypt confirmation and false
     * opens the key prompt. The stored key is reloaded and decoded first, so DecryptTask uses the
     * key saved when encryption was turned on, whatever key held before.
     */
    private void toggleEncryption() {
        boolean isEncrypted = prefs.getBoolean("IsEncript", false);
        key = prefs.getString("KeyEncript", "");
        key = AppUtils.decodeText(key);

        if (isEncrypted) {
            // Decrypt
            showDecryptDialog();
        } else {
            // Encrypt
            showEncryptDialog();
        }
    }

    /**
     * Background pass that replaces each stored value in the listed tables with the result of
     * CryptoUtil.decryptHex under key. onPreExecute shows a progress dialog, doInBackground
     * rewrites all rows in a single transaction, and onPostExecute clears the encryption flags and
     * reports the result. As an inner class it reads the fragment's prefs, key and string
     * resources directly, and the lint warning about holding that reference is suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private class DecryptTask extends AsyncTask<Void, String, Integer> {
        private TextView txtMensaje;
        private AlertDialog Proceso;
        /**
         * Read when the task object is constructed on the UI thread, so its progress and result
         * dialogs share one size and theme even if the preferences change meanwhile.
         */
        int textSize = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
        int colores = Integer.parseInt(prefs.getString("temaApp", "1"));

        @Override
        protected Integer doInBackground(Void... arg0) {
            // Posted before any database work, so the progress dialog created in onPreExecute
            // shows the decrypting message while the tables are processed.
            publishProgress(getString(R.string.txtDecriptando));
            SQLiteDatabase db;
            String endec;

            // *************************************************
            // Desencriptar DIARIO *****************************
            // *************************************************
            db = DatabaseManager.getInstance().openDatabase();
            // One transaction spans all nine tables. Their updates become durable together when
            // endTransaction runs after setTransactionSuccessful at the end.
            db.beginTransaction();
            Cursor filaDda = db.rawQuery("SELECT codDda, texto FROM tDiarioDat", null);
            // moveToFirst returns false on an empty table, which skips the loop. Otherwise each
            // row is written back by its codDda value, reusing endec for the result.
            if (filaDda.moveToFirst()) {
                do {
                    String coddda = filaDda.getString(0);
                    endec = filaDda.getString(1);
                    try {
                        endec = CryptoUtil.decryptHex(key, endec);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The UPDATE runs even when decryption threw, in which case endec still holds
                    // the value as read.
                    db.execSQL("UPDATE tDiarioDat SET texto=? WHERE codDda=?", new Object[]{endec, coddda});
                } while (filaDda.moveToNext());
            }
            filaDda.close();

            // *************************************************
            // Desencriptar NOTAS ******************************
            // *************************************************
            Cursor filaNot = db.rawQuery("SELECT codNot, titulo, texto FROM tNotas", null);
            // Title and text are decrypted independently, so a failure in one still lets the other
            // be replaced.
            if (filaNot.moveToFirst()) {
                do {
                    String codnot = filaNot.getString(0);
                    String endtit = filaNot.getString(1);
                    endec = filaNot.getString(2);
                    try {
                        endtit = CryptoUtil.decryptHex(key, endtit);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        endec = CryptoUtil.decryptHex(key, endec);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Both columns go back in one UPDATE per note, keyed by codNot.
                    db.execSQL("UPDATE tNotas SET titulo =?, texto=? WHERE codNot=?", new Object[]{endtit, endec, codnot});
                } while (filaNot.moveToNext());
            }
            filaNot.close();

            // *************************************************
            // Desencriptar TAREAS CAB *************************
            // *************************************************
            Cursor filaTar = db.rawQuery("SELECT codTar, titulo FROM tTareasCab", null);
            // Only titulo of tTareasCab is converted here; the texto column of tTareasDat follows
            // in the next block.
            if (filaTar.moveToFirst()) {
                do {
                    String codtar = filaTar.getString(0);
                    String endtit = filaTar.getString(1);
                    try {
                        endtit = CryptoUtil.decryptHex(key, endtit);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    db.execSQL("UPDATE tTareasCab SET titulo =? WHERE codTar=?", new Object[]{endtit, codtar});
                } while (filaTar.moveToNext());
            }
            filaTar.close();

            // *************************************************
            // Desencriptar TAREAS DAT *************************
            // *************************************************
            Cursor filaTda = db.rawQuery("SELECT codTda, texto FROM tTareasDat", null);
            // Each tTareasDat row's texto is decrypted and written back by codTda.
            if (filaTda.moveToFirst()) {
                do {
                    String codtda = filaTda.getString(0);
                    endec = filaTda.getString(1);
                    try {
                        endec = CryptoUtil.decryptHex(key, endec);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    db.execSQL("UPDATE tTareasDat SET texto =? WHERE codTda=?", new Object[]{endec, codtda});
                } while (filaTda.moveToNext());
            }
            filaTda.close();

            // *************************************************
            // Desencriptar AVISOS *****************************
            // *************************************************
            Cursor filaAvi = db.rawQuery("SELECT codAvi, titulo, remarks FROM tAvisos", null);
            // titulo and remarks of tAvisos are decrypted separately and written in one UPDATE per
            // row.
            if (filaAvi.moveToFirst()) {
                do {
                    String codavi = filaAvi.getString(0);
                    String endtit = filaAvi.getString(1);
                    String endrem = filaAvi.getString(2);
                    try {
                        endtit = CryptoUtil.decryptHex(key, endtit);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        endrem = CryptoUtil.decryptHex(key, endrem);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    db.execSQL("UPDATE tAvisos SET titulo =?, remarks =? WHERE codAvi=?", new Object[]{endtit, endrem, codavi});
                } while (filaAvi.moveToNext());
            }
            filaAvi.close();

            // *************************************************
            // Desencriptar CONTACTOS **************************
            // *************************************************
            Cursor filaCon = db.rawQuery("SELECT * FROM tContactos", null);
            // SELECT * is read by position: index 0 is the codCon key, indexes 2 to 14 and 18 are
            // converted, and indexes 1 and 15 to 17 are not read. These positions rely on the
            // table's column order, so adding or reordering columns in tContactos changes which
            // values are decrypted.
            if (filaCon.moveToFirst()) {
                do {
                    String codcon = filaCon.getString(0);
                    String empresa = filaCon.getString(2);
                    String cargo = filaCon.getString(3);
                    // Cursor index 4 is read into email and index 5 into url. The UPDATE lists url
                    // before email, and its argument array uses that same order, so each value
                    // returns to the column it was read from as long as those two positions hold
                    // email and url.
                    String email = filaCon.getString(4);
                    String url = filaCon.getString(5);
                    String telef1 = filaCon.getString(6);
                    String telef2 = filaCon.getString(7);
                    String fax = filaCon.getString(8);
                    String direccion = filaCon.getString(9);
                    String poblacion = filaCon.getString(10);
                    String provinci = filaCon.getString(11);
                    String cpostal = filaCon.getString(12);
                    String pais = filaCon.getString(13);
                    String texto = filaCon.getString(14);
                    String nomgrp = filaCon.getString(18);
                    try {
                        // Fourteen separate try blocks mean each contact field succeeds or fails
                        // on its own; a failing field keeps the value read from the cursor.
                        empresa = CryptoUtil.decryptHex(key, empresa);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        cargo = CryptoUtil.decryptHex(key, cargo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        email = CryptoUtil.decryptHex(key, email);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        url = CryptoUtil.decryptHex(key, url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        telef1 = CryptoUtil.decryptHex(key, telef1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        telef2 = CryptoUtil.decryptHex(key, telef2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        fax = CryptoUtil.decryptHex(key, fax);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        direccion = CryptoUtil.decryptHex(key, direccion);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        poblacion = CryptoUtil.decryptHex(key, poblacion);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        provinci = CryptoUtil.decryptHex(key, provinci);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        cpostal = CryptoUtil.decryptHex(key, cpostal);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        pais = CryptoUtil.decryptHex(key, pais);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        texto = CryptoUtil.decryptHex(key, texto);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        nomgrp = CryptoUtil.decryptHex(key, nomgrp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The statement has fifteen placeholders: fourteen converted values and then
                    // codcon for the WHERE clause. The array order must match the SET list
                    // exactly, and the variable provinci feeds the provincia column.
                    db.execSQL("UPDATE tContactos SET empresa = ?, cargo=?" +
                            ", url=?, email=?, telef1=?" +
                            ", telef2=?, fax=?, direccion=?" +
                            ", poblacion=?, provincia=?, cpostal=?" +
                            ", pais=?, texto=?, nomGrp=?" +
                            " WHERE codCon=?", new Object[]{empresa, cargo, url, email, telef1, telef2, fax,
                            direccion, poblacion, provinci, cpostal, pais, texto, nomgrp, codcon});
                } while (filaCon.moveToNext());
            }
            filaCon.close();

            // *************************************************
            // Desencriptar GRUPOS *****************************
            // *************************************************
            Cursor filaGrp = db.rawQuery("SELECT codGrp, nombre FROM tContacGrp", null);
            // Group names in tContacGrp are converted with the same key as the nomGrp column of
            // tContactos above.
            if (filaGrp.moveToFirst()) {
                do {
                    String codgrp = filaGrp.getString(0);
                    String endgrp = filaGrp.getString(1);
                    try {
                        endgrp = CryptoUtil.decryptHex(key, endgrp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    db.execSQL("UPDATE tContacGrp SET nombre =? WHERE codGrp=?", new Object[]{endgrp, codgrp});
                } while (filaGrp.moveToNext());
            }
            filaGrp.close();

            // *************************************************
            // Desencriptar CONTRASEÑAS ************************
            // *************************************************
            Cursor filaCla = db.rawQuery("SELECT * FROM tClaves", null);
            // tClaves is also read by position from SELECT *: index 0 is codCla, indexes 2 to 6
            // hold url, email, usuario, clave and texto, and index 1 is left as stored.
            if (filaCla.moveToFirst()) {
                do {
                    String codcla = filaCla.getString(0);
                    String url = filaCla.getString(2);
                    String email = filaCla.getString(3);
                    String usuario = filaCla.getString(4);
                    String clave = filaCla.getString(5);
                    String texto = filaCla.getString(6);
                    try {
                        url = CryptoUtil.decryptHex(key, url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        email = CryptoUtil.decryptHex(key, email);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        usuario = CryptoUtil.decryptHex(key, usuario);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        clave = CryptoUtil.decryptHex(key, clave);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        texto = CryptoUtil.decryptHex(key, texto);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The argument order url, email, usuario, clave, texto, codcla matches the SET
                    // list followed by the WHERE clause.
                    db.execSQL("UPDATE tClaves SET url =?, email =?, usuario =?" +
                            ", clave =?, texto =? WHERE codCla=?", new Object[]{url, email, usuario, clave, texto, codcla});
                } while (filaCla.moveToNext());
            }
            filaCla.close();

            // *************************************************
            // Desencriptar DIBUJOS ****************************
            // *************************************************
            Cursor filaDib = db.rawQuery("SELECT codDib, titulo FROM tDibujos", null);
            // Only titulo of tDibujos is converted in this pass.
            if (filaDib.moveToFirst()) {
                do {
                    String coddib = filaDib.getString(0);
                    String endted = filaDib.getString(1);
                    try {
                        endted = CryptoUtil.decryptHex(key, endted);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    db.execSQL("UPDATE tDibujos SET titulo =? WHERE codDib=?", new Object[]{endted, coddib});
                } while (filaDib.moveToNext());
            }
            filaDib.close();
            // The transaction is marked successful only after every table has been rewritten, and
            // endTransaction then commits. The connection is released through DatabaseManager
            // rather than closed on the db object.
            db.setTransactionSuccessful();
            db.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
            // The returned 0 reaches onPostExecute as Encontrado, which does not read it.
            return 0;
        }

        /**
         * Runs on the UI thread after the commit. The progress dialog is dismissed only while the
         * fragment is attached. The flags are cleared either way, so they match the rewritten
         * database even if the screen was left during the pass.
         */
        @Override
        protected void onPostExecute(Integer Encontrado) {
            if (isAdded()) Proceso.dismiss();
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // IsEncript false and an empty KeyEncript describe plain data, so the next
            // toggleEncryption opens the key prompt.
            prefsEditor.putBoolean("IsEncript", false);
            prefsEditor.putString("KeyEncript", "");
            prefsEditor.apply();
            // When the fragment is detached, getActivity() returns null, so the result dialog is
            // skipped once the flags are saved.
            if (!isAdded()) return;

            AlertDialog.Builder builderF = new AlertDialog.Builder(getActivity());
            LayoutInflater inflaterF = getActivity().getLayoutInflater();
            final View dialogoViewF = inflaterF.inflate(R.layout.dialog_finalizado, null);

            LinearLayout dialogoClaveF = dialogoViewF.findViewById(R.id.FinalizadoDialog);
            LinearLayout cabeceraF = dialogoViewF.findViewById(R.id.LayoutCabe);

            switch (colores) {
                case 1:
                    cabeceraF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                    dialogoClaveF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                    break;
                case 2:
                    cabeceraF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                    dialogoClaveF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                    break;
                case 3:
                    cabeceraF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                    dialogoClaveF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                    break;
                case 4:
                    cabeceraF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                    dialogoClaveF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                    break;
                case 5:
                    cabeceraF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                    dialogoClaveF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                    break;
                case 6:
                    cabeceraF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                    dialogoClaveF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                    break;
                case 7:
                    cabeceraF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                    dialogoClaveF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                    break;
            }

            TextView titMen = dialogoViewF.findViewById(R.id.TitDialog);
            titMen.setTextSize(textSize + 1);
            titMen.setText(getString(R.string.tituloEncript));
            // txtMensaje is pointed at the result dialog's message view; until now it referred to
            // the progress dialog's.
            txtMensaje = dialogoViewF.findViewById(R.id.Mensaje);
            txtMensaje.setTextSize(textSize);
            txtMensaje.setText(getString(R.string.encriptDes));
            FloatingActionButton FabOkF = dialogoViewF.findViewById(R.id.FabOk);
            AppUtils.setFabBackgroundTint(getActivity(), colores, FabOkF);

            builderF.setView(dialogoViewF);

            final AlertDialog F990Dialogo = builderF.create();
            F990Dialogo.show();

            // Titles are refreshed immediately here, unlike EncryptTask, which waits for its OK
            // button.
            FabOkF.setOnClickListener(v -> F990Dialogo.cancel());
            updatePreferenceSummaries();
        }

        /**
         * Runs on the UI thread before doInBackground, so txtMensaje is assigned before any
         * progress update arrives.
         */
        @Override
        protected void onPreExecute() {
            AlertDialog.Builder builderP = new AlertDialog.Builder(getActivity());
            LayoutInflater inflaterP = getActivity().getLayoutInflater();
            final View dialogoViewP = inflaterP.inflate(R.layout.dialog_progress_nobar, null);

            LinearLayout dialogoDrawer = dialogoViewP.findViewById(R.id.ProgresDialogNobar);
            LinearLayout cabecera = dialogoViewP.findViewById(R.id.LayoutCabe);

            switch (colores) {
                case 1:
                    cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                    dialogoDrawer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                    break;
                case 2:
                    cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                    dialogoDrawer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                    break;
                case 3:
                    cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                    dialogoDrawer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                    break;
                case 4:
                    cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                    dialogoDrawer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                    break;
                case 5:
                    cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                    dialogoDrawer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                    break;
                case 6:
                    cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                    dialogoDrawer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                    break;
                case 7:
                    cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                    dialogoDrawer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                    break;
            }

            TextView titulo = dialogoViewP.findViewById(R.id.TitDialog);
            titulo.setTextSize(textSize + 1);
            titulo.setText(getString(R.string.tituloEncript));
            txtMensaje = dialogoViewP.findViewById(R.id.Mensaje);
            txtMensaje.setTextSize(textSize);
            builderP.setView(dialogoViewP);
            Proceso = builderP.create();
            // setCancelable(false) keeps back presses and outside touches from closing the
            // progress dialog while the tables are rewritten; only onPostExecute dismisses it.
            Proceso.setCancelable(false);
            Proceso.show();
        }

        /**
         * Shows the message passed to publishProgress; only the first argument is used.
         */
        @Override
        protected void onProgressUpdate(String... mensaje) {
            txtMensaje.setText(mensaje[0]);
        }
    }

    /**
     * Counterpart of DecryptTask: each listed column is replaced by the result of
     * CryptoUtil.encryptAes under the key typed in showEncryptDialog, inside one transaction.
     * onPostExecute then stores the encoded key and sets IsEncript. The column set must stay
     * identical to DecryptTask's so a later decrypt restores every value.
     */
    @SuppressLint("StaticFieldLeak")
    private class EncryptTask extends AsyncTask<Void, String, Integer> {
        private TextView txtMensaje;
        private AlertDialog Proceso;
        /**
         * Like DecryptTask, these values are captured when the task is constructed, and all its
         * dialogs use them.
         */
        int textSize = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
        int colores = Integer.parseInt(prefs.getString("temaApp", "1"));

        @Override
        protected Integer doInBackground(Void... arg0) {
            // The encrypting message is posted first, so it fills the progress dialog for the
            // whole pass.
            publishProgress(getString(R.string.txtEncriptando));
            SQLiteDatabase db;

            // *************************************************
            // Encriptar DIARIO ********************************
            // *************************************************
            db = DatabaseManager.getInstance().openDatabase();
            // All nine tables are updated in one transaction, which is committed only after the
            // last table has been processed.
            db.beginTransaction();
            Cursor filaDda = db.rawQuery("SELECT codDda, texto FROM tDiarioDat", null);
            // An empty tDiarioDat makes moveToFirst return false, and the block is skipped.
            // Otherwise each row's texto is replaced, matched by codDda.
            if (filaDda.moveToFirst()) {
                do {
                    String coddda = filaDda.getString(0);
                    String textdda = filaDda.getString(1);
                    try {
                        textdda = CryptoUtil.encryptAes(key, textdda);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    db.execSQL("UPDATE tDiarioDat SET texto=? WHERE codDda=?", new Object[]{textdda, coddda});
                } while (filaDda.moveToNext());
            }
            filaDda.close();

            // *************************************************
            // Encriptar NOTAS *********************************
            // *************************************************
            Cursor filaNot = db.rawQuery("SELECT codNot, titulo, texto FROM tNotas", null);
            // titnot and textnot are encrypted separately and written in the same UPDATE, keyed by
            // codNot.
            if (filaNot.moveToFirst()) {
                do {
                    String codnot = filaNot.getString(0);
                    String titnot = filaNot.getString(1);
                    String textnot = filaNot.getString(2);
                    try {
                        titnot = CryptoUtil.encryptAes(key, titnot);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        textnot = CryptoUtil.encryptAes(key, textnot);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    db.execSQL("UPDATE tNotas SET titulo =?, texto=? WHERE codNot=?", new Object[]{titnot, textnot, codnot});
                } while (filaNot.moveToNext());
            }
            filaNot.close();

            // *************************************************
            // Encriptar TAREAS CAB ****************************
            // *************************************************
            Cursor filaTar = db.rawQuery("SELECT codTar, titulo FROM tTareasCab", null);
            // Only titulo of tTareasCab is encrypted; task text comes from tTareasDat below.
            if (filaTar.moveToFirst()) {
                do {
                    String codtar = filaTar.getString(0);
                    String tittar = filaTar.getString(1);
                    try {
                        tittar = CryptoUtil.encryptAes(key, tittar);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    db.execSQL("UPDATE tTareasCab SET titulo =? WHERE codTar=?", new Object[]{tittar, codtar});
                } while (filaTar.moveToNext());
            }
            filaTar.close();

            // *************************************************
            // Encriptar TAREAS DAT ****************************
            // *************************************************
            Cursor filaTda = db.rawQuery("SELECT codTda, texto FROM tTareasDat", null);
            // Each tTareasDat row's texto is encrypted and written back by codTda.
            if (filaTda.moveToFirst()) {
                do {
                    String codtda = filaTda.getString(0);
                    String texttda = filaTda.getString(1);
                    try {
                        texttda = CryptoUtil.encryptAes(key, texttda);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    db.execSQL("UPDATE tTareasDat SET texto =? WHERE codTda=?", new Object[]{texttda, codtda});
                } while (filaTda.moveToNext());
            }
            filaTda.close();

            // *************************************************
            // Encriptar AVISOS ********************************
            // *************************************************
            Cursor filaAvi = db.rawQuery("SELECT codAvi, titulo, remarks FROM tAvisos", null);
            // titulo and remarks are encrypted separately for each tAvisos row.
            if (filaAvi.moveToFirst()) {
                do {
                    String codavi = filaAvi.getString(0);
                    String titavi = filaAvi.getString(1);
                    String renavi = filaAvi.getString(2);
                    try {
                        titavi = CryptoUtil.encryptAes(key, titavi);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        renavi = CryptoUtil.encryptAes(key, renavi);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    db.execSQL("UPDATE tAvisos SET titulo =?, remarks =? WHERE codAvi=?", new Object[]{titavi, renavi, codavi});
                } while (filaAvi.moveToNext());
            }
            filaAvi.close();

            // *************************************************
            // Encriptar CONTACTOS *****************************
            // *************************************************
            Cursor filaCon = db.rawQuery("SELECT * FROM tContactos", null);
            // Positions match the decrypt pass: 0 is codCon, indexes 2 to 14 and 18 are encrypted,
            // and indexes 1 and 15 to 17 are not read. The column order of tContactos must
            // therefore stay the same between encrypting and decrypting.
            if (filaCon.moveToFirst()) {
                do {
                    String codcon = filaCon.getString(0);
                    String empresa = filaCon.getString(2);
                    String cargo = filaCon.getString(3);
                    String email = filaCon.getString(4);
                    String url = filaCon.getString(5);
                    String telef1 = filaCon.getString(6);
                    String telef2 = filaCon.getString(7);
                    String fax = filaCon.getString(8);
                    String direccion = filaCon.getString(9);
                    String poblacion = filaCon.getString(10);
                    String provinci = filaCon.getString(11);
                    String cpostal = filaCon.getString(12);
                    String pais = filaCon.getString(13);
                    String texto = filaCon.getString(14);
                    String nomgrp = filaCon.getString(18);
                    try {
                        empresa = CryptoUtil.encryptAes(key, empresa);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        cargo = CryptoUtil.encryptAes(key, cargo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        email = CryptoUtil.encryptAes(key, email);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        url = CryptoUtil.encryptAes(key, url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        telef1 = CryptoUtil.encryptAes(key, telef1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        telef2 = CryptoUtil.encryptAes(key, telef2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        fax = CryptoUtil.encryptAes(key, fax);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        direccion = CryptoUtil.encryptAes(key, direccion);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        poblacion = CryptoUtil.encryptAes(key, poblacion);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        provinci = CryptoUtil.encryptAes(key, provinci);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        cpostal = CryptoUtil.encryptAes(key, cpostal);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        pais = CryptoUtil.encryptAes(key, pais);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        texto = CryptoUtil.encryptAes(key, texto);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        nomgrp = CryptoUtil.encryptAes(key, nomgrp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The placeholder order is the same as in the decrypt UPDATE, with url before
                    // email and codcon last for the WHERE clause.
                    db.execSQL("UPDATE tContactos SET empresa = ?, cargo=?" +
                            ", url=?, email=?, telef1=?" +
                            ", telef2=?, fax=?, direccion=?" +
                            ", poblacion=?, provincia=?, cpostal=?" +
                            ", pais=?, texto=?, nomGrp=?" +
                            " WHERE codCon=?", new Object[]{empresa, cargo, url, email, telef1, telef2, fax,
                            direccion, poblacion, provinci, cpostal, pais, texto, nomgrp, codcon});
                } while (filaCon.moveToNext());
            }
            filaCon.close();

            // *************************************************
            // Encriptar GRUPOS ********************************
            // *************************************************
            Cursor filaGrp = db.rawQuery("SELECT codGrp, nombre FROM tContacGrp", null);
            // Group names are encrypted under the same key as the contacts' nomGrp values.
            if (filaGrp.moveToFirst()) {
                do {
                    String codgrp = filaGrp.getString(0);
                    String grupos = filaGrp.getString(1);
                    try {
                        grupos = CryptoUtil.encryptAes(key, grupos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    db.execSQL("UPDATE tContacGrp SET nombre =? WHERE codGrp=?", new Object[]{grupos, codgrp});
                } while (filaGrp.moveToNext());
            }
            filaGrp.close();

            // *************************************************
            // Encriptar CONTRASEÑAS ***************************
            // *************************************************
            Cursor filaCla = db.rawQuery("SELECT * FROM tClaves", null);
            // Index 1 of tClaves is skipped here too. Indexes 2 to 6 are encrypted and written
            // back by codCla.
            if (filaCla.moveToFirst()) {
                do {
                    String codcla = filaCla.getString(0);
                    String url = filaCla.getString(2);
                    String email = filaCla.getString(3);
                    String usuario = filaCla.getString(4);
                    String clave = filaCla.getString(5);
                    String texto = filaCla.getString(6);
                    try {
                        url = CryptoUtil.encryptAes(key, url);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        email = CryptoUtil.encryptAes(key, email);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        usuario = CryptoUtil.encryptAes(key, usuario);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        clave = CryptoUtil.encryptAes(key, clave);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        texto = CryptoUtil.encryptAes(key, texto);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    db.execSQL("UPDATE tClaves SET url =?, email =?, usuario =?" +
                            ", clave =?, texto =? WHERE codCla=?", new Object[]{url, email, usuario, clave, texto, codcla});
                } while (filaCla.moveToNext());
            }
            filaCla.close();

            // *************************************************
            // Encriptar DIBUJOS *******************************
            // *************************************************
            Cursor filaDib = db.rawQuery("SELECT codDib, titulo FROM tDibujos", null);
            // tDibujos contributes only its titulo column.
            if (filaDib.moveToFirst()) {
                do {
                    String coddib = filaDib.getString(0);
                    String dibtit = filaDib.getString(1);
                    try {
                        dibtit = CryptoUtil.encryptAes(key, dibtit);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    db.execSQL("UPDATE tDibujos SET titulo =? WHERE codDib=?", new Object[]{dibtit, coddib});
                } while (filaDib.moveToNext());
            }
            filaDib.close();
            // The commit covers every table at once, and the database reference is then returned
            // to DatabaseManager.
            db.setTransactionSuccessful();
            db.endTransaction();
            DatabaseManager.getInstance().closeDatabase();
            return 0;
        }

        /**
         * Dismisses the progress dialog if the fragment is still attached, then encodes key and
         * saves it with IsEncript true even when detached. From here the field key holds the
         * encoded text until updatePreferenceSummaries or toggleEncryption reloads and decodes it.
         */
        @Override
        protected void onPostExecute(Integer Encontrado) {
            if (isAdded()) Proceso.dismiss();
            SharedPreferences.Editor prefsEditor = prefs.edit();
            key = AppUtils.encodeText(key);
            prefsEditor.putBoolean("IsEncript", true);
            prefsEditor.putString("KeyEncript", key);
            prefsEditor.apply();
            // Returns before building any UI when the fragment is detached; the flags are already
            // saved.
            if (!isAdded()) return;

            AlertDialog.Builder builderF = new AlertDialog.Builder(getActivity());
            LayoutInflater inflaterF = getActivity().getLayoutInflater();
            final View dialogoViewF = inflaterF.inflate(R.layout.dialog_finalizado, null);

            LinearLayout dialogoClaveF = dialogoViewF.findViewById(R.id.FinalizadoDialog);
            LinearLayout cabeceraF = dialogoViewF.findViewById(R.id.LayoutCabe);

            switch (colores) {
                case 1:
                    cabeceraF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                    dialogoClaveF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                    break;
                case 2:
                    cabeceraF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                    dialogoClaveF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                    break;
                case 3:
                    cabeceraF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                    dialogoClaveF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                    break;
                case 4:
                    cabeceraF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                    dialogoClaveF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                    break;
                case 5:
                    cabeceraF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                    dialogoClaveF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                    break;
                case 6:
                    cabeceraF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                    dialogoClaveF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                    break;
                case 7:
                    cabeceraF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                    dialogoClaveF.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                    break;
            }

            TextView titMen = dialogoViewF.findViewById(R.id.TitDialog);
            titMen.setTextSize(textSize + 1);
            titMen.setText(getString(R.string.tituloEncript));
            txtMensaje = dialogoViewF.findViewById(R.id.Mensaje);
            txtMensaje.setTextSize(textSize);
            // The result dialog shows encriptFin in place of the progress text.
            txtMensaje.setText(getString(R.string.encriptFin));
            FloatingActionButton FabOkF = dialogoViewF.findViewById(R.id.FabOk);
            AppUtils.setFabBackgroundTint(getActivity(), colores, FabOkF);

            builderF.setView(dialogoViewF);

            final AlertDialog F989Dialogo = builderF.create();
            F989Dialogo.show();

            // Titles, and with them the decoded key, are refreshed only when OK is pressed.
            // Closing the dialog another way leaves both unchanged until the next refresh or
            // toggleEncryption call.
            FabOkF.setOnClickListener(v -> {
                F989Dialogo.cancel();
                updatePreferenceSummaries();
            });
        }

        /**
         * Same progress dialog as in DecryptTask. It runs before doInBackground so txtMensaje
         * exists when the first progress message arrives.
         */
        @Override
        protected void onPreExecute() {
            AlertDialog.Builder builderP = new AlertDialog.Builder(getActivity());
            LayoutInflater inflaterP = getActivity().getLayoutInflater();
            final View dialogoViewP = inflaterP.inflate(R.layout.dialog_progress_nobar, null);

            LinearLayout dialogoDrawer = dialogoViewP.findViewById(R.id.ProgresDialogNobar);
            LinearLayout cabecera = dialogoViewP.findViewById(R.id.LayoutCabe);

            switch (colores) {
                case 1:
                    cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                    dialogoDrawer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                    break;
                case 2:
                    cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                    dialogoDrawer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                    break;
                case 3:
                    cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                    dialogoDrawer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                    break;
                case 4:
                    cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                    dialogoDrawer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                    break;
                case 5:
                    cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                    dialogoDrawer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                    break;
                case 6:
                    cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                    dialogoDrawer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                    break;
                case 7:
                    cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                    dialogoDrawer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                    break;
            }

            TextView titulo = dialogoViewP.findViewById(R.id.TitDialog);
            titulo.setTextSize(textSize + 1);
            titulo.setText(getString(R.string.tituloEncript));
            txtMensaje = dialogoViewP.findViewById(R.id.Mensaje);
            txtMensaje.setTextSize(textSize);

            builderP.setView(dialogoViewP);
            Proceso = builderP.create();
            // Non-cancelable, so the user cannot leave the progress dialog while rows are being
            // rewritten.
            Proceso.setCancelable(false);
            Proceso.show();
        }

        /**
         * Copies the first published message into the progress dialog's text view.
         */
        @Override
        protected void onProgressUpdate(String... mensaje) {
            txtMensaje.setText(mensaje[0]);
        }
    }

    /**
     * Opens the password dialog when the "clave" entry is tapped. The findPreference result is
     * assigned to a PreferenceScreen, so that key must exist in the loaded XML with that type.
     * Returning false lets the default click handling continue.
     */
    private void bindPasswordPreference() {
        PreferenceScreen btnPassword = findPreference("clave");
        btnPassword.setOnPreferenceClickListener(preference -> {
            showPasswordDialog();
            return false;
        });
    }

    /**
     * Starts the encrypt-or-decrypt choice when the "encript" entry is tapped. The same type and
     * key requirements apply as for "clave", and false leaves the default click handling in place.
     */
    private void bindEncryptPreference() {
        PreferenceScreen btnEncriptar = findPreference("encript");
        btnEncriptar.setOnPreferenceClickListener(preference -> {
            toggleEncryption();
            return false;
        });
    }

    /**
     * Order matters here. The XML must be loaded before any findPreference call, prefs must be set
     * before updatePreferenceSummaries reads it, and the database manager is initialized before
     * either click can start a task.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferencias_seguridad);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        initDatabase();
        updatePreferenceSummaries();
        bindPasswordPreference();
        bindEncryptPreference();
    }
}
