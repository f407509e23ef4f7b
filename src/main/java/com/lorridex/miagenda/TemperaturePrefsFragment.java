/*
 * Shows the weather preference screen, with a temperature-unit entry and an entry that opens a
 * weather web site in the browser. The unit entry's summary reflects the stored choice, and
 * tapping it opens a custom dialog. The unit is stored as the boolean IsGradosCent, which defaults
 * to true: true selects the first entry of the formatoTemp array and false the second. The
 * dialog's confirm button writes that boolean and then refreshes the summary from the same key.
 */
package com.lorridex.miagenda;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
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

public class TemperaturePrefsFragment extends PreferenceFragmentCompat {

    /**
     * Default SharedPreferences, assigned in onCreatePreferences before any helper below runs;
     * every read and the write of IsGradosCent go through it.
     */
    private SharedPreferences preferences;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Designamos los XML a usar por nuestra actividad
        addPreferencesFromResource(R.xml.preferencias_meteo);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        updateTemperatureSummary();
        setupTemperatureClick();
        setupWebWeatherLink();
    }

    private void updateTemperatureSummary(){
        // Metemos el valor de la preferencia seleccionada en el sumary
        boolean isGradosCent = preferences.getBoolean("IsGradosCent", true);
        String[] formatoTemp = getResources().getStringArray(R.array.formatoTemp);

        // The screen's preference key is "isGradosCent", separate from the stored boolean
        // "IsGradosCent"; the summary shows formatoTemp[0] when that boolean is true and
        // formatoTemp[1] when it is false.
        final Preference pGradosCent = findPreference("isGradosCent");
        if (isGradosCent){pGradosCent.setSummary(" - " + formatoTemp[0]);}
        if (!isGradosCent){pGradosCent.setSummary(" - " + formatoTemp[1]);}

    }

    private void setupTemperatureClick(){
        // The cast needs the XML entry with this key to be a PreferenceScreen; another type would
        // throw ClassCastException.
        PreferenceScreen pantallaPrincipal = (PreferenceScreen)findPreference("isGradosCent");
        pantallaPrincipal.setOnPreferenceClickListener(preference -> {
            showTemperatureDialog();
            // Returning false lets the default click handling go on after the dialog is shown.
            return false;
        });
    }

    private void showTemperatureDialog(){
        // Cargamos variables
        int idTam = Integer.parseInt(preferences.getString("tamanoTexto", "16"));
        int idTema = Integer.parseInt(preferences.getString("temaApp", "1"));
        final boolean isGradosCent = preferences.getBoolean("IsGradosCent", true);

        // Preparamos el diálogo
        AlertDialog.Builder myDialog = new AlertDialog.Builder(getActivity());
        LayoutInflater myInflater = getActivity().getLayoutInflater();
        final View dialogView = myInflater.inflate(R.layout.dialog_pref_temperatura, null);

        LinearLayout layCha = dialogView.findViewById(R.id.PrefTemperatura);
        LinearLayout layCabe = dialogView.findViewById(R.id.LayoutCabe);

        // Themes 1 to 7 colour the header and body; any other value keeps the layout's own
        // colours.
        switch (idTema){
            case 1:
                layCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.blaBar));
                layCha.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.blaApp));
                break;
            case 2:
                layCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.oliBar));
                layCha.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.oliApp));
                break;
            case 3:
                layCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.verBar));
                layCha.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.verApp));
                break;
            case 4:
                layCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.azuBar));
                layCha.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.azuApp));
                break;
            case 5:
                layCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.narBar));
                layCha.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.narApp));
                break;
            case 6:
                layCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.rojBar));
                layCha.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.rojApp));
                break;
            case 7:
                layCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.negBar));
                layCha.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.negApp));
                break;
        }

        TextView tDialog = dialogView.findViewById(R.id.TitDialog);
        tDialog.setTextSize(idTam+1);
        tDialog.setText(getString(R.string.temperatura));

        String[] formatoTemp = getResources().getStringArray(R.array.formatoTemp);

        RadioButton rb0 = dialogView.findViewById(R.id.Rd0);
        rb0.setText("     " + formatoTemp[0]);
        rb0.setTextSize(idTam);

        RadioButton rb1 = dialogView.findViewById(R.id.Rd1);
        rb1.setText("     " + formatoTemp[1]);
        rb1.setTextSize(idTam);

        final RadioGroup rbGrupo = dialogView.findViewById(R.id.Gruporb);
        // Clearing first means only the button for the stored value ends up checked.
        rbGrupo.clearCheck();
        if (isGradosCent){rbGrupo.check(R.id.Rd0);}
        if (!isGradosCent){rbGrupo.check(R.id.Rd1);}

        FloatingActionButton fabOk = dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(),idTema,fabOk);

        myDialog.setView(dialogView);
        final AlertDialog dialog = myDialog.create();
        dialog.show();

        // Set after show(); the handler runs only on a later tap, so the dialog reference is
        // already valid when it is used.
        fabOk.setOnClickListener(v -> {

            //Cerramos el dialog
            dialog.cancel();

            // Comprobamos el estado del RadioButton
            int radioId = rbGrupo.getCheckedRadioButtonId();
            boolean isGradosCentigrados;
            // If no button is checked the choice falls back to true, matching the default used
            // when reading.
            if (radioId == R.id.Rd0) {isGradosCentigrados = true;}else if (radioId == R.id.Rd1) {isGradosCentigrados = false;}else isGradosCentigrados = true;

            // Guardar el valor en SharedPreferences para futuras referencias
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("IsGradosCent", isGradosCentigrados);
            // apply updates the in-memory values at once and writes to disk in the background, so
            // updateTemperatureSummary on the next line already sees the new choice.
            editor.apply();

            updateTemperatureSummary();
        });
    }

    private void setupWebWeatherLink(){
        // Has the same PreferenceScreen cast requirement as setupTemperatureClick; the click opens
        // the site through an ACTION_VIEW intent.
        PreferenceScreen pantallaPrincipal = (PreferenceScreen)findPreference("webWeather");
        pantallaPrincipal.setOnPreferenceClickListener(preference -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("http://openweathermap.org/"));
            startActivity(browserIntent);
            return false;
        });
    }
}
