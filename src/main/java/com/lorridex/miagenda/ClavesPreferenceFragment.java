/*
 * Shows the preference screen from R.xml.preferencias_claves and hooks its "delCla" entry to a
 * confirmation dialog that empties the tClaves and tClavesGrp tables. onCreatePreferences loads
 * the default SharedPreferences and registers the DatabaseManager instance before the click
 * listener is attached, because the listener later reads both. Each click reads the "tamanoTexto"
 * and "temaApp" preferences again, so the dialog follows the current text size and theme colours.
 * Rows are deleted only when the dialog's FabOk button is pressed; the dialog has no other code
 * path that touches the database.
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
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ClavesPreferenceFragment extends PreferenceFragmentCompat {

    // Preferences
    private SharedPreferences preferences;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        addPreferencesFromResource(R.xml.preferencias_claves);

        // Carga las preferencias por defecto
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Inicia las BD
        initDatabase();

        // Must come after preferences is assigned and initDatabase has run, because the click
        // listener uses both.
        setupDeleteAction();
    }

    private void setupDeleteAction () {

        // The cast requires the "delCla" key to be declared as a PreferenceScreen in the XML; if
        // the key is missing, findPreference returns null and setting the listener throws.
        PreferenceScreen deleteButton = (PreferenceScreen) findPreference("delCla");

        deleteButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // Lee el tamaño del texto
                int textSize = Integer.parseInt(preferences.getString("tamanoTexto", "16"));

                // Lee el tema de fondo
                int tema = Integer.parseInt(preferences.getString("temaApp", "1"));

                // Prepara el dialog view
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.dialog_eliminar, null);

                // Establece el color de fondo
                LinearLayout eliminarDialog = dialogView.findViewById(R.id.EliminarDialog);
                LinearLayout layoutCabe = dialogView.findViewById(R.id.LayoutCabe);

                // Values 1 to 7 each choose a header colour for LayoutCabe and a body colour for
                // EliminarDialog, for example "temaApp" = "4" gives azuBar and azuApp. Any other
                // value leaves the backgrounds set in the dialog layout.
                switch (tema) {
                    case 1:
                        layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                        eliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                        break;

                    case 2:
                        layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                        eliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                        break;

                    case 3:
                        layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                        eliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                        break;

                    case 4:
                        layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                        eliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                        break;

                    case 5:
                        layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                        eliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                        break;

                    case 6:
                        layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                        eliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                        break;

                    case 7:
                        layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                        eliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                        break;
                }

                // Configura el titulo del dialog
                TextView titMensaje = (TextView) dialogView.findViewById(R.id.TitDialog);
                // The title is one point larger than the message, so a "tamanoTexto" of 16 gives
                // 17 here. Title and message both show summaryEliClaves.
                titMensaje.setTextSize(textSize + 1);
                titMensaje.setText(getString(R.string.summaryEliClaves));

                // Establece el mensaje
                TextView txtMensaje = (TextView) dialogView.findViewById(R.id.TxtMensaje);
                txtMensaje.setTextSize(textSize);
                txtMensaje.setText(getString(R.string.summaryEliClaves));

                // Botón flotante de aceptar
                final FloatingActionButton fabOkCla = (FloatingActionButton) dialogView.findViewById(R.id.FabOk);
                // The accept button is tinted from the same tema value that chose the dialog
                // colours above.
                AppUtils.setFabBackgroundTint(getActivity(), tema, fabOkCla);

                // Muestra el Dialog
                builder.setView(dialogView);
                // ventana is final so the button's click handler below can close this dialog
                // instance.
                final AlertDialog ventana = builder.create();
                ventana.show();

                // Realiza la acción
                fabOkCla.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The dialog is closed first, then the delete runs on the UI thread inside
                        // this same click.
                        ventana.cancel();

                        // ----- Elimina las Claves -----
                        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                        // Neither DELETE has a WHERE clause, so every row of both tables is
                        // removed.
                        db.execSQL("DELETE FROM tClaves");
                        db.execSQL("DELETE FROM tClavesGrp");

                        // Runs after both deletes and before the database is closed, so it happens
                        // only after the statements return without an exception.
                        AppUtils.markSincroSynced(getActivity().getApplicationContext());
                        // Balances the openDatabase call above. Every open in this fragment is
                        // matched by one close.
                        DatabaseManager.getInstance().closeDatabase();
                    }
                });

                // Returning false reports the click as not handled, so the preference's default
                // click handling still runs after the dialog is shown.
                return false;
            }
        });
    }

    private void initDatabase () {

        // Registers a DatabaseHelper built from the host activity before any getInstance() call in
        // the delete handler.
        DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
    }
}
