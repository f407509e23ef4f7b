/*
 * Shows the task preference screen and connects its delTar entry to a confirmation dialog that
 * wipes all task data. onCreatePreferences loads the XML, caches the default shared preferences,
 * registers a DatabaseHelper with DatabaseManager and then binds the click handler, so the handler
 * can use both the preferences and the shared database instance. On confirmation, the three task
 * tables are emptied and AppUtils.markSincroSynced is called before the database is closed.
 */
package com.lorridex.miagenda;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class TaskPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Cached once here, but read again each time the dialog opens, so text size and theme changes
     * made in the meantime are picked up.
     */
    private SharedPreferences sharedPref;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        addPreferencesFromResource(R.xml.preferencias_tareas);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity()); // shared preferences
        // Registers the helper before any click can reach the handler, which calls
        // DatabaseManager.getInstance().
        initDatabase();

        bindDeleteTasksPreference();

    }

    /**
     * The dialog is built afresh on every click, not once, so it reflects the current theme and
     * text size.
     */
    private void bindDeleteTasksPreference() {
        PreferenceScreen deleTareas = (PreferenceScreen) findPreference("delTar");
        deleTareas.setOnPreferenceClickListener(preference -> {
            // mensaje de aviso
            int tamano = Integer.parseInt(sharedPref.getString("tamanoTexto", "16"));
            int colorApp = Integer.parseInt(sharedPref.getString("temaApp", "1"));
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_eliminar, null);
            LinearLayout layDialEli = dialogView.findViewById(R.id.EliminarDialog);
            LinearLayout laySupCab = dialogView.findViewById(R.id.LayoutCabe);

            // Themes 1 to 7 each pick a header and body color pair. Any other value leaves the
            // colors defined in the layout.
            switch (colorApp) {
                case 1:
                    laySupCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                    layDialEli.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                    break;
                case 2:
                    laySupCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                    layDialEli.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                    break;
                case 3:
                    laySupCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                    layDialEli.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                    break;
                case 4:
                    laySupCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                    layDialEli.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                    break;
                case 5:
                    laySupCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                    layDialEli.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                    break;
                case 6:
                    laySupCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                    layDialEli.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                    break;
                case 7: // oscuro
                    laySupCab.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                    layDialEli.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                    break;
            }

            TextView txtTit = dialogView.findViewById(R.id.TitDialog);
            txtTit.setTextSize(tamano + 1);
            txtTit.setText(getString(R.string.summaryEliTareas));

            TextView txTMensaje = dialogView.findViewById(R.id.TxtMensaje);
            txTMensaje.setTextSize(tamano);
            txTMensaje.setText(getString(R.string.summaryEliTareas));

            FloatingActionButton fabOk = dialogView.findViewById(R.id.FabOk);
            AppUtils.setFabBackgroundTint(getActivity(), colorApp, fabOk);

            dialogBuilder.setView(dialogView);
            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();

            // The dialog is cancelled before deleting. Rows are removed outright with DELETE
            // rather than flagged through isDel, so all three task tables are left empty, groups
            // included.
            fabOk.setOnClickListener(view -> {

                alertDialog.cancel(); // cierra el diálogo

                // This openDatabase is paired with the closeDatabase at the end of the handler.
                // Any new early exit must keep that pairing.
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

                db.execSQL("DELETE FROM tTareasCab");
                db.execSQL("DELETE FROM tTareasDat");
                db.execSQL("DELETE FROM tTareasGrp");

                AppUtils.markSincroSynced(getActivity().getApplicationContext());

                DatabaseManager.getInstance().closeDatabase();

            });

            // Returning false reports the click as not handled to the preference framework.
            return false;
        });
    }

    /**
     * Each call wraps a fresh DatabaseHelper. SQLiteOpenHelper may run onCreate or onUpgrade the
     * first time a database is opened through it.
     */
    private void initDatabase() {
        DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
    }

}
