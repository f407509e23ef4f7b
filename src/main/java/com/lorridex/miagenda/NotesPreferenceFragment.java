/*
 * Builds the notes settings screen from an XML resource and wires two of its entries to themed
 * custom dialogs. onCreatePreferences stores the default shared preferences in a field, registers
 * a database helper with DatabaseManager, refreshes the photo-size summary and then attaches the
 * click listeners, which rely on both of those steps. The photo dialog offers three sizes stored
 * as the strings "500", "800" and "1200" under "tmFotoNot" and saves the choice back there. The
 * delete dialog, once confirmed, empties the two note tables, clears the note picture and audio
 * folders and updates sync flags through AppUtils. Each dialog rereads text size and theme number
 * every time it opens.
 */
package com.lorridex.miagenda;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;

public class NotesPreferenceFragment extends PreferenceFragmentCompat {

    /**
     * Assigned in onCreatePreferences before any helper runs; every helper and listener reads
     * settings through it, so none may be called before that assignment.
     */
    private SharedPreferences prefs;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferencias_notas);
        prefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        // The helper is registered before the listeners are bound, so it is already in place when
        // the delete confirmation later calls DatabaseManager.getInstance().
        initDatabase();
        updatePhotoSummary();
        bindPhotoPref();
        bindDeletePref();
    }

    private void bindPhotoPref() {
        PreferenceScreen notas = findPreference("tmFotoNot");
        // Returning false reports the click as not handled, leaving the preference framework's
        // default handling to run after the dialog is opened.
        notas.setOnPreferenceClickListener(arg0 -> {
            showPhotoDialog();
            return false;
        });
    }

    private void bindDeletePref() {
        PreferenceScreen eliNot = findPreference("delNot");
        eliNot.setOnPreferenceClickListener(arg1 -> {
            // Text size and theme are stored as strings and parsed here, with defaults 16 and 1
            // when the keys are absent; a non-numeric stored value would make parseInt throw.
            int tamTex = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
            int tem = Integer.parseInt(prefs.getString("temaApp", "1"));
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
            LayoutInflater inflater = requireActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_eliminar, null);
            LinearLayout mi_div1 = dialogView.findViewById(R.id.EliminarDialog);
            LinearLayout mi_div2 = dialogView.findViewById(R.id.LayoutCabe);
            // Theme numbers 1 to 7 choose a matching pair of colors: the header (LayoutCabe) gets
            // the Bar color and the body gets the App color. Any other number leaves the
            // backgrounds defined in the layout.
            switch (tem) {
                case 1:
                    mi_div2.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.blaBar));
                    mi_div1.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.blaApp));
                    break;
                case 2:
                    mi_div2.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.oliBar));
                    mi_div1.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.oliApp));
                    break;
                case 3:
                    mi_div2.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.verBar));
                    mi_div1.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.verApp));
                    break;
                case 4:
                    mi_div2.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.azuBar));
                    mi_div1.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.azuApp));
                    break;
                case 5:
                    mi_div2.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.narBar));
                    mi_div1.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.narApp));
                    break;
                case 6:
                    mi_div2.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.rojBar));
                    mi_div1.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.rojApp));
                    break;
                case 7:
                    mi_div2.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.negBar));
                    mi_div1.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.negApp));
                    break;
            }
            TextView title = dialogView.findViewById(R.id.TitDialog);
            // The title is one unit larger than the message; with the default size of 16 the title
            // is 17 and the message 16.
            title.setTextSize(tamTex + 1);
            title.setText(getString(R.string.summaryEliNotas));
            TextView txtMen = dialogView.findViewById(R.id.TxtMensaje);
            txtMen.setTextSize(tamTex);
            txtMen.setText(getString(R.string.summaryEliNotas));
            final FloatingActionButton fabOk = dialogView.findViewById(R.id.FabOk);
            AppUtils.setFabBackgroundTint(requireActivity(), tem, fabOk);
            dialogBuilder.setView(dialogView);
            // The button listener is attached after show(), but clicks are delivered on the UI
            // thread only after this code returns, so no tap can be missed.
            final AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
            fabOk.setOnClickListener(v -> {
                // The dialog closes first, then the deletion runs synchronously on the UI thread
                // inside this click handler.
                alertDialog.cancel();
                SQLiteDatabase mDB = DatabaseManager.getInstance().openDatabase();
                // Neither statement has a WHERE clause, so every row of both note tables is
                // removed.
                mDB.execSQL("DELETE FROM tNotas");
                mDB.execSQL("DELETE FROM tNotasGrp");
                // The targets are the "not" subfolders of the app's external Pictures and Music
                // directories, which hold the note images and voice recordings.
                File imgDir = new File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/not");
                AppUtils.clearDirectory(imgDir);
                File mp3Dir = new File(requireActivity().getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "/not");
                AppUtils.clearDirectory(mp3Dir);
                // Once the data is gone, the sync state is updated through AppUtils: one call
                // marks synced and the next two mark images and voice as not synced.
                AppUtils.markSincroSynced(requireActivity().getApplicationContext());
                AppUtils.markImgNotSynced(requireActivity());
                AppUtils.markVozNotSynced(requireActivity());
                // Pairs with the openDatabase call above, so the open and close counts held by
                // DatabaseManager stay balanced.
                DatabaseManager.getInstance().closeDatabase();
            });
            return false;
        });
    }

    private void updatePhotoSummary() {
        // The stored size defaults to "800". It maps to index 0, 1 or 2 of tmFotosNom; for example
        // "1200" gives the summary " - " + tamfotos[2]. An unrecognized value leaves the current
        // summary unchanged.
        String tmFoto1 = prefs.getString("tmFotoNot", "800");
        String[] tamfotos = getResources().getStringArray(R.array.tmFotosNom);
        Preference consFoto = findPreference("tmFotoNot");
        if (tmFoto1.equals("500")) consFoto.setSummary(" - " + tamfotos[0]);
        if (tmFoto1.equals("800")) consFoto.setSummary(" - " + tamfotos[1]);
        if (tmFoto1.equals("1200")) consFoto.setSummary(" - " + tamfotos[2]);
    }

    private void initDatabase() {
        // Runs each time the preferences are created, passing a fresh helper bound to the host
        // activity to DatabaseManager.
        DatabaseHelper mDBHelper = new DatabaseHelper(requireActivity());
        DatabaseManager.initializeInstance2(mDBHelper);
    }

    /**
     * Shows three radio buttons labeled from tmFotosNom, preselects the stored size, and on
     * confirmation stores the chosen size and refreshes the summary.
     */
    private void showPhotoDialog() {
        int tamTex = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
        int tem = Integer.parseInt(prefs.getString("temaApp", "1"));
        String texFot = prefs.getString("tmFotoNot", "800");
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_pref_tamfoto, null);
        LinearLayout mi_div1 = dialogView.findViewById(R.id.PrefTamfoto);
        LinearLayout mi_div2 = dialogView.findViewById(R.id.LayoutCabe);
        switch (tem) {
            case 1:
                mi_div2.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.blaBar));
                mi_div1.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.blaApp));
                break;
            case 2:
                mi_div2.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.oliBar));
                mi_div1.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.oliApp));
                break;
            case 3:
                mi_div2.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.verBar));
                mi_div1.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.verApp));
                break;
            case 4:
                mi_div2.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.azuBar));
                mi_div1.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.azuApp));
                break;
            case 5:
                mi_div2.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.narBar));
                mi_div1.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.narApp));
                break;
            case 6:
                mi_div2.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.rojBar));
                mi_div1.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.rojApp));
                break;
            case 7:
                mi_div2.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.negBar));
                mi_div1.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.negApp));
                break;
        }
        TextView tit = dialogView.findViewById(R.id.TitDialog);
        tit.setTextSize(tamTex + 1);
        tit.setText(getString(R.string.summaryTmFoto));
        final String[] tamfotos = getResources().getStringArray(R.array.tmFotosNom);
        RadioButton rb0 = dialogView.findViewById(R.id.Rd0);
        rb0.setText("     " + tamfotos[0]);
        rb0.setTextSize(tamTex);
        RadioButton rb1 = dialogView.findViewById(R.id.Rd1);
        rb1.setText("     " + tamfotos[1]);
        rb1.setTextSize(tamTex);
        RadioButton rb2 = dialogView.findViewById(R.id.Rd2);
        rb2.setText("     " + tamfotos[2]);
        rb2.setTextSize(tamTex);
        final RadioGroup radio = dialogView.findViewById(R.id.Gruporb);
        // Any previous selection is cleared first, so at most the button matching the stored value
        // is checked; an unrecognized value leaves none checked.
        radio.clearCheck();
        if (texFot.equals("500")) radio.check(R.id.Rd0);
        if (texFot.equals("800")) radio.check(R.id.Rd1);
        if (texFot.equals("1200")) radio.check(R.id.Rd2);
        final FloatingActionButton fabOk = dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(requireActivity(), tem, fabOk);
        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
        fabOk.setOnClickListener(v -> {
            alertDialog.cancel();
            // Falls back to "500" when no size is selected
            String FotAca = "500";
            // The checked id maps to a size: Rd1 gives "800", Rd2 gives "1200", and Rd0 or no
            // selection (id -1) keeps "500".
            int radioButtonID = radio.getCheckedRadioButtonId();
            if (radioButtonID == R.id.Rd1) {
                FotAca = "800";
            } else if (radioButtonID == R.id.Rd2) {
                FotAca = "1200";
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("tmFotoNot", FotAca);
            // apply() updates the in-memory preferences at once and writes to disk later, so
            // updatePhotoSummary already reads the new value.
            editor.apply();
            updatePhotoSummary();
        });
    }
}
