/*
 * Shows two calendar settings, first day of week and calendar format, as preference entries whose
 * clicks open custom radio-button dialogs rather than built-in pickers. onCreatePreferences loads
 * the XML, stores the default SharedPreferences in a field, writes the summaries and attaches the
 * click listeners, in that order, because the later steps read that field. Each dialog reads the
 * stored text size and theme number, colours its header and body by theme, and preselects the
 * stored choice. On OK it writes the new code string and calls updateSummaries so the entry text
 * matches. Stored values are short codes: DOM or LUN, and SIM or DOB.
 */
package com.lorridex.miagenda;

import android.app.AlertDialog;
import android.content.SharedPreferences;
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

public class CalendarPrefsFragment extends PreferenceFragmentCompat {

    /**
     * Default SharedPreferences of the hosting activity, set in onCreatePreferences and read by
     * every other method here; it is null before that call.
     */
    private SharedPreferences preferences;
    
    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // The XML must declare entries keyed primDiaSem and formatoCal, because later steps look
        // them up by key and call methods on the result with no null check.
        addPreferencesFromResource(R.xml.preferencias_calendario);
        // Initialize preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Set summary for each preference
        updateSummaries();
        // Set listeners
        setupPrimDiaSemPref();
        setupFormatoCalPref();
    }
    
    private void setupPrimDiaSemPref() {
        // findPreference is generic, so assigning its result to PreferenceScreen requires the XML
        // entry for this key to be that type, or a ClassCastException is thrown here.
        PreferenceScreen primdiasemPref = findPreference("primDiaSem");
        primdiasemPref.setOnPreferenceClickListener(preference -> {
            showPrimDiaSemDialog();
            // Returning false reports the click as not consumed by this listener, so the
            // preference's own click handling still runs after the dialog opens.
            return false;
        });
    }
    
    private void setupFormatoCalPref() {
        PreferenceScreen formatocalPref = findPreference("formatoCal");
        formatocalPref.setOnPreferenceClickListener(preference -> {
            showFormatoCalDialog();
            return false;
        });
    }
    
    /**
     * Maps each stored code to a display name by fixed index in a string array: DOM and SIM use
     * index 0, LUN and DOB use index 1, each shown after a leading dash. A stored value that
     * matches neither code leaves the existing summary untouched. With nothing saved, the defaults
     * LUN and DOB both give index 1.
     */
    private void updateSummaries() {
        String defecto = "LUN";
        SharedPreferences sharedPrefs = preferences;
        String primdiasem = sharedPrefs.getString("primDiaSem", defecto);
        String[] standardNames = getResources().getStringArray(R.array.primDiaSemNom);
        Preference nametext = findPreference("primDiaSem");
        if (primdiasem.equals("DOM")) nametext.setSummary(" - " + standardNames[0]);
        if (primdiasem.equals("LUN")) nametext.setSummary(" - " + standardNames[1]);
        // The variable is reused for the second setting, whose default differs from the first.
        defecto = "DOB";
        String formatocal = sharedPrefs.getString("formatoCal", defecto);
        standardNames = getResources().getStringArray(R.array.formatoCalNom);
        nametext = findPreference("formatoCal");
        if (formatocal.equals("SIM")) nametext.setSummary(" - " + standardNames[0]);
        if (formatocal.equals("DOB")) nametext.setSummary(" - " + standardNames[1]);
    }
    
    /**
     * Builds and shows the first-day dialog. Text size and theme are stored as strings and parsed,
     * so a non-numeric value makes Integer.parseInt throw before the dialog appears. Example: a
     * text size of 16 gives radio labels at 16 and the title at 17.
     */
    private void showPrimDiaSemDialog() {
        SharedPreferences prefs = preferences;
        int tamanotexto = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
        int temaapp = Integer.parseInt(prefs.getString("temaApp", "1"));
        String primdiasem = prefs.getString("primDiaSem", "LUN");
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog provides the container once setView
        // is called.
        View actividad = inflater.inflate(R.layout.dialog_pref_primdiasem, null);
        LinearLayout fondo = actividad.findViewById(R.id.PrefPrimdiasem);
        LinearLayout cabecera = actividad.findViewById(R.id.LayoutCabe);
        
        // Apply theme colors
        switch (temaapp) {
            case 1:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                fondo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                fondo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                fondo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                fondo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                fondo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                fondo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                fondo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }
        
        TextView title = actividad.findViewById(R.id.TitDialog);
        title.setTextSize(tamanotexto + 1);
        title.setText(getString(R.string.summaryPrimDiaSem));
        
        String[] standardNames = getResources().getStringArray(R.array.primDiaSemNom);
        RadioButton Rd0 = actividad.findViewById(R.id.Rd0);
        // Five leading spaces pad each label away from its radio circle. The index order matches
        // updateSummaries, so Rd0 stands for DOM and Rd1 for LUN.
        String s = "     " + standardNames[0];
        Rd0.setText(s);
        Rd0.setTextSize((float) tamanotexto);
        RadioButton Rd1 = actividad.findViewById(R.id.Rd1);
        s = "     " + standardNames[1];
        Rd1.setText(s);
        Rd1.setTextSize((float) tamanotexto);
        
        RadioGroup group = actividad.findViewById(R.id.Gruporb);
        // Clearing first means a stored code that is neither DOM nor LUN opens the dialog with
        // nothing selected.
        group.clearCheck();
        if (primdiasem.equals("DOM")) group.check(R.id.Rd0);
        if (primdiasem.equals("LUN")) group.check(R.id.Rd1);
        
        FloatingActionButton okbtn = actividad.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), temaapp, okbtn);

        builder.setView(actividad);
        AlertDialog dialog = builder.create();
        dialog.show();
        
        okbtn.setOnClickListener(view -> {
            dialog.cancel();
            // Any state other than Rd0 checked, including no selection, is saved as LUN.
            String newPrimDiaSem = group.getCheckedRadioButtonId() == R.id.Rd0 ? "DOM" : "LUN";
            SharedPreferences sharedPreferences = preferences;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("primDiaSem", newPrimDiaSem);
            // apply writes to disk asynchronously, but the in-memory SharedPreferences already
            // holds the new value, so the updateSummaries call right after it reads the new
            // choice.
            editor.apply();
            updateSummaries();
        });
    }
    
    /**
     * Same steps as showPrimDiaSemDialog, applied to the calendar format setting with its own
     * layout, title and name array; Rd0 stands for SIM and Rd1 for DOB.
     */
    private void showFormatoCalDialog() {
        SharedPreferences prefs = preferences;
        int tamanotexto = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
        int temaapp = Integer.parseInt(prefs.getString("temaApp", "1"));
        String formatocal = prefs.getString("formatoCal", "DOB");
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View actividad = inflater.inflate(R.layout.dialog_pref_formatocal, null);
        LinearLayout fondo = actividad.findViewById(R.id.PrefFormatoCal);
        LinearLayout cabecera = actividad.findViewById(R.id.LayoutCabe);
        
        // Apply theme colors
        switch (temaapp) {
            case 1:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                fondo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                fondo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                fondo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                fondo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                fondo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                fondo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                fondo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }
        
        TextView title = actividad.findViewById(R.id.TitDialog);
        title.setTextSize(tamanotexto + 1);
        title.setText(getString(R.string.summaryFormatoCal));
        
        String[] standardNames = getResources().getStringArray(R.array.formatoCalNom);
        RadioButton Rd0 = actividad.findViewById(R.id.Rd0);
        String s = "     " + standardNames[0];
        Rd0.setText(s);
        Rd0.setTextSize((float) tamanotexto);
        RadioButton Rd1 = actividad.findViewById(R.id.Rd1);
        s = "     " + standardNames[1];
        Rd1.setText(s);
        Rd1.setTextSize((float) tamanotexto);
        
        RadioGroup group = actividad.findViewById(R.id.Gruporb);
        group.clearCheck();
        // Cleared just above, so a stored value other than SIM or DOB leaves both buttons
        // unchecked.
        if (formatocal.equals("SIM")) group.check(R.id.Rd0);
        if (formatocal.equals("DOB")) group.check(R.id.Rd1);
        
        FloatingActionButton okbtn = actividad.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), temaapp, okbtn);

        builder.setView(actividad);
        AlertDialog dialog = builder.create();
        dialog.show();
        
        okbtn.setOnClickListener(view -> {
            dialog.cancel();
            String newFormatoCal;
            // Converts the checked button back to the code that updateSummaries and the
            // preselection above recognise: Rd0 gives SIM and Rd1 gives DOB.
            switch (group.getCheckedRadioButtonId()) {
                case R.id.Rd0:
                    newFormatoCal = "SIM";
                    break;
                case R.id.Rd1:
                    newFormatoCal = "DOB";
                    break;
                default:
                    newFormatoCal = "LUN";
            }
            SharedPreferences sharedPreferences = preferences;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("formatoCal", newFormatoCal);
            editor.apply();
            updateSummaries();
        });
    }
}
