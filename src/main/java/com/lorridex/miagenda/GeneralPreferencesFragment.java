/*
 * Builds the general settings screen from an XML preference resource and keeps each entry's
 * summary in step with its stored value. Setup runs in a fixed order: initGdprState loads the
 * default SharedPreferences into prefs and sets two flags, updateSummaries reads prefs to fill the
 * summaries, and the bind methods attach click listeners that open themed custom dialogs. Each
 * choice dialog reads the current text size and theme from prefs, preselects the stored option,
 * and on OK writes a string value back and calls updateSummaries again. Two action dialogs instead
 * purge rows flagged as deleted from the database or clear a separate credentials preferences
 * file. A consent reset entry is kept only for trial builds of European users.
 */
package com.lorridex.miagenda;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.google.ads.consent.ConsentInformation;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * Fragmento de Preferencias Generales
 */
public class GeneralPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Preferencias compartidas de la aplicación
     */
    private SharedPreferences prefs;

    /**
     * Read from the "isEuropean" boolean in the default preferences, and false when that key is
     * absent. Together with trialBuild it decides whether the consent reset entry stays on screen
     * and gets a listener.
     */
    private boolean europeanUser;
    /**
     * True when the package name contains "trial". It is set once in initGdprState and only read
     * afterwards.
     */
    private boolean trialBuild;

    /**
     * Called by the preference framework to build the screen. The order matters: initGdprState
     * must run first because it assigns prefs, which updateSummaries and every dialog read, and
     * updateSummaries needs the entries already inflated by addPreferencesFromResource. The reset
     * listener is bound under the same condition that keeps the entry in initGdprState, so binding
     * only happens while the entry is still in the hierarchy.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        // Cargar las preferencias generales
        addPreferencesFromResource(R.xml.preferencias_generales);

        // Inicializar estado GDPR (SharedPreferences + visibilidad)
        initGdprState();

        // Mostrar en summary las opciones elegidas
        updateSummaries();

        // Vincular los elementos de los Preference con un método
        bindStartScreenPref();
        // Each bind call looks its entry up by key and casts it, so every key used by these
        // methods must exist in the preferencias_generales resource. The compDbase and delDrop
        // entries open action dialogs that run work on OK, while the other five open choice
        // dialogs that store a value.
        bindThemePref();
        bindTextSizePref();
        bindLanguagePref();
        bindBackButtonPref();
        bindCompactDbPref();
        bindDeleteDropboxPref();

        // Resetear consentimiento del usuario (GDPR)
        if (trialBuild && europeanUser) {
            bindResetGdprPref();
        }

    }

    /**
     * Loads the default SharedPreferences into the prefs field and derives the two flags, one from
     * that store and one from the package name. The "resetGdpr" entry is removed unless both flags
     * are true, so a non-trial package, or a user whose "isEuropean" flag was never written, never
     * sees it. The removal is made on the root screen, so it takes effect only if the entry is a
     * direct child of that screen.
     */
    private void initGdprState() {

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        europeanUser = prefs.getBoolean("isEuropean", false);
        // Any package name containing the substring "trial", at any position, counts as a trial
        // build.
        trialBuild = getActivity().getPackageName().contains("trial");

        PreferenceGroup group = getPreferenceScreen();
        // Looked up through the PreferenceManager, which searches the same inflated hierarchy as
        // the fragment's own findPreference.
        Preference reset = getPreferenceManager().findPreference("resetGdpr");

        if (!trialBuild || !europeanUser) {
            group.removePreference(reset);
        }
    }

    /**
     * Rewrites the summaries of the five choice entries from their stored string values, prefixing
     * each with " - ". Start screen and theme are 1-based positions into a string array, the back
     * button is a 0-based position, and text size and language are matched against fixed lists of
     * values. It runs once at setup and again from every choice dialog's OK handler after the new
     * value is applied, so the summary changes as soon as the dialog closes.
     */
    private void updateSummaries() {

        // Buscar el texto correspondiente al ajuste de Pantalla de inicio
        String key = "PantIni";
        // Start screen values are 1-based ("1" to "9"), so 1 is subtracted to index pantallasNom:
        // a stored "3" shows element 2. A non-numeric string makes parseInt throw
        // NumberFormatException, and a number outside the array's range throws on the index.
        int posPant = Integer.parseInt(prefs.getString(key, "1"));
        String[] valueArray = getResources().getStringArray(R.array.pantallasNom);
        findPreference(key).setSummary(" - " + valueArray[posPant - 1]);

        // Buscar el texto correspondiente al ajuste de Tamaño de texto
        key = "tamanoTexto";
        // Text size is stored as the point size itself, not as an index. Only the five values 14,
        // 16, 18, 20 and 22 are mapped, to tamanosNom elements 0 to 4. Any other string leaves the
        // summary as it was.
        String Tamano = prefs.getString(key, "16");
        Preference preferenceTamano = findPreference(key);
        valueArray = getResources().getStringArray(R.array.tamanosNom);
        // These are independent ifs rather than else-ifs, but the compared values are distinct, so
        // at most one of them sets the summary.
        if (Tamano.equals("14")) { preferenceTamano.setSummary(" - " + valueArray[0]); }
        if (Tamano.equals("16")) { preferenceTamano.setSummary(" - " + valueArray[1]); }
        if (Tamano.equals("18")) { preferenceTamano.setSummary(" - " + valueArray[2]); }
        if (Tamano.equals("20")) { preferenceTamano.setSummary(" - " + valueArray[3]); }
        if (Tamano.equals("22")) { preferenceTamano.setSummary(" - " + valueArray[4]); }

        // Buscar el texto correspondiente al ajuste de Tema
        key = "temaApp";
        // Theme is stored 1-based like the start screen: "1" shows temasNom element 0 and "7"
        // shows element 6.
        int temaApp = Integer.parseInt(prefs.getString(key, "1"));
        valueArray = getResources().getStringArray(R.array.temasNom);
        findPreference(key).setSummary(" - " + valueArray[temaApp - 1]);

        // Buscar el texto correspondiente al ajuste de Idioma
        key = "lengua";
        // Language is stored as a two-letter code, with "00" as the default and first entry. The
        // twelve codes map to LengNom in the same order as the radio buttons in
        // showLanguageDialog, so the array must list its labels in that order. An unlisted code
        // leaves the summary unchanged.
        String lengua = prefs.getString(key, "00");

        valueArray = getResources().getStringArray(R.array.LengNom);
        Preference preferenceLengua = findPreference(key);
        if (lengua.equals("00")) { preferenceLengua.setSummary(" - " + valueArray[0]); }
        if (lengua.equals("en")) { preferenceLengua.setSummary(" - " + valueArray[1]); }
        if (lengua.equals("de")) { preferenceLengua.setSummary(" - " + valueArray[2]); }
        if (lengua.equals("es")) { preferenceLengua.setSummary(" - " + valueArray[3]); }
        if (lengua.equals("fr")) { preferenceLengua.setSummary(" - " + valueArray[4]); }
        if (lengua.equals("it")) { preferenceLengua.setSummary(" - " + valueArray[5]); }
        if (lengua.equals("nl")) { preferenceLengua.setSummary(" - " + valueArray[6]); }
        if (lengua.equals("pt")) { preferenceLengua.setSummary(" - " + valueArray[7]); }
        if (lengua.equals("ro")) { preferenceLengua.setSummary(" - " + valueArray[8]); }
        if (lengua.equals("ru")) { preferenceLengua.setSummary(" - " + valueArray[9]); }
        if (lengua.equals("zh")) { preferenceLengua.setSummary(" - " + valueArray[10]); }
        if (lengua.equals("el")) { preferenceLengua.setSummary(" - " + valueArray[11]); }

        // Buscar el texto correspondiente al ajuste de Botón atrás
        key = "botAtras";
        // Back button values are 0-based and index BotAtrasNom directly, with "0" as the default.
        // The back button dialog can store "00", which parseInt reads as 0, so that case shows
        // element 0.
        int botAtras = Integer.parseInt(prefs.getString(key, "0"));
        valueArray = getResources().getStringArray(R.array.BotAtrasNom);
        findPreference(key).setSummary(" - " + valueArray[botAtras]);
    }

    /**
     * Every bind method follows the same pattern: find the entry by key, cast it to
     * PreferenceScreen, and attach a click listener that opens the matching dialog. Because of the
     * cast, the entry must be declared as that type in the XML, or a ClassCastException is thrown
     * while the screen is being set up.
     */
    private void bindStartScreenPref() {

        // Seleccionar el Preference desde el método findPreference ()
        PreferenceScreen preference = (PreferenceScreen)
                findPreference("PantIni");

        // Crear listener que llame al método showStartScreenDialog ()
        Preference.OnPreferenceClickListener listener = preference1 -> {
            showStartScreenDialog();
            // Returning false reports the click as not consumed, so the framework still runs its
            // own click handling after the dialog has been shown.
            return false;
        };

        // Asignar listener al Preference
        preference.setOnPreferenceClickListener(listener);

    }

    /**
     * The dialog opened here stores its result under "temaApp", as a string from "1" to "7".
     */
    private void bindThemePref() {

        // Seleccionar el Preference desde el método findPreference ()
        PreferenceScreen preference = (PreferenceScreen)
                findPreference("temaApp");

        // Crear listener que llame al método showThemeDialog ()
        Preference.OnPreferenceClickListener listener = preference1 -> {
            showThemeDialog();
            return false;
        };

        // Asignar listener al Preference
        preference.setOnPreferenceClickListener(listener);

    }

    /**
     * The dialog opened here stores a point size from "14" to "22" under "tamanoTexto".
     */
    private void bindTextSizePref() {

        // Seleccionar el Preference desde el método findPreference ()
        PreferenceScreen preference = (PreferenceScreen)
                findPreference("tamanoTexto");

        // Crear listener que llame al método showTextSizeDialog ()
        Preference.OnPreferenceClickListener listener = preference1 -> {
            showTextSizeDialog();
            return false;
        };

        // Asignar listener al Preference
        preference.setOnPreferenceClickListener(listener);

    }

    /**
     * The dialog opened here stores a two-letter code, or "00", under "lengua".
     */
    private void bindLanguagePref() {

        // Seleccionar el Preference desde el método findPreference ()
        PreferenceScreen preference = (PreferenceScreen)
                findPreference("lengua");

        // Crear listener que llame al método showLanguageDialog ()
        Preference.OnPreferenceClickListener listener = preference1 -> {
            showLanguageDialog();
            return false;
        };

        // Asignar listener al Preference
        preference.setOnPreferenceClickListener(listener);

    }

    /**
     * The dialog opened here stores "0" or "1" under "botAtras".
     */
    private void bindBackButtonPref() {

        // Seleccionar el Preference desde el método findPreference ()
        PreferenceScreen preference = (PreferenceScreen)
                findPreference("botAtras");

        // Crear listener que llame al método showBackButtonDialog ()
        Preference.OnPreferenceClickListener listener = preference1 -> {
            showBackButtonDialog();
            return false;
        };

        // Asignar listener al Preference
        preference.setOnPreferenceClickListener(listener);

    }

    /**
     * Unlike the choice entries, this entry has no value of its own. Its dialog runs a database
     * purge when OK is pressed.
     */
    private void bindCompactDbPref() {

        // Seleccionar el Preference desde el método findPreference ()
        PreferenceScreen preference = (PreferenceScreen)
                findPreference("compDbase");

        // Crear listener que llame al método showCompactDbDialog ()
        Preference.OnPreferenceClickListener listener = preference1 -> {
            showCompactDbDialog();
            return false;
        };

        // Asignar listener al Preference
        preference.setOnPreferenceClickListener(listener);

    }

    /**
     * This entry has no stored value either. Its dialog clears a separate preferences file when OK
     * is pressed.
     */
    private void bindDeleteDropboxPref() {

        // Seleccionar el Preference desde el método findPreference ()
        PreferenceScreen preference = (PreferenceScreen)
                findPreference("delDrop");

        // Crear listener que llame al método showDeleteDropboxDialog ()
        Preference.OnPreferenceClickListener listener = preference1 -> {
            showDeleteDropboxDialog();
            return false;
        };

        // Asignar listener al Preference
        preference.setOnPreferenceClickListener(listener);
    }

    /**
     * Called only when the entry exists, which means a trial build and a European user. A click
     * resets consent at once, with no confirmation dialog, and then shows a long toast with the
     * ResetedGdpr string.
     */
    private void bindResetGdprPref() {
        // Seleccionar el Preference directamente desde el PreferenceFragmentCompat
        PreferenceScreen preference = (PreferenceScreen) findPreference("resetGdpr");

        // Crear listener que ejecute acción directa (resetear consentimiento)
        Preference.OnPreferenceClickListener listener = preference1 -> {
            resetConsent();
            // The toast appears after resetConsent has queued its preference writes with apply, so
            // the message does not wait for the data to reach disk.
            Toast.makeText(getActivity(), getString(R.string.ResetedGdpr), Toast.LENGTH_LONG).show();
            return false;
        };

        preference.setOnPreferenceClickListener(listener);
    }

    /**
     * Alerta con las opciones posibles en la pantalla de Inicio de la aplicación
     */

    private void showStartScreenDialog() {

        // Leer el tamaño del texto elegido en las preferencias
        int tamano = Integer.parseInt(prefs.getString("tamanoTexto", "16"));

        // Leer el tema elegido en las preferencias
        int tema = Integer.parseInt(prefs.getString("temaApp", "1"));

        // Leer la pantalla de inicio actual elegida en las preferencias
        int pantalla = Integer.parseInt(prefs.getString("PantIni", "1"));

        // Crear el dialogo para que muestre el diseño elegido
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // Every dialog in this class is built the same way: read tamano and tema from prefs,
        // inflate a custom layout, color its header and body by theme, size the texts, preselect
        // the stored value, tint the OK button, then show it. The layout is inflated with a null
        // parent because the AlertDialog supplies its own container once setView is called.
        LayoutInflater li = getActivity().getLayoutInflater();
        View promptsView = li.inflate(R.layout.dialog_pref_pantaini, null);
        LinearLayout elLayout = promptsView.findViewById(R.id.PrefPantaini);
        LinearLayout layout2 = promptsView.findViewById(R.id.LayoutCabe);

        // Poner color a los layouts según el tema
        switch (tema) {

            // Themes 1 to 7 each pick a bar color for the header layout and an app color for the
            // body. Any other stored theme matches no case, so both layouts keep the backgrounds
            // from their XML.
            case 1:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;

            case 2:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;

            case 3:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;

            case 4:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;

            case 5:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;

            case 6:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;

            case 7:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;

        }

        // Leer el título y ponerlo en el diálogo
        TextView cabe = promptsView.findViewById(R.id.TitDialog);
        // The title is one unit larger than the chosen text size, so 17 for the default 16. The
        // one-argument setTextSize reads the value in scaled pixels.
        cabe.setTextSize(tamano+1);
        cabe.setText(getString(R.string.summaryPantalla));

        // Poner tamaño a los textos
        String[] valueArray = getResources().getStringArray(R.array.pantallasNom);
        RadioButton rd0 = promptsView.findViewById(R.id.Rd0);
        // The five leading spaces pad the label away from the radio circle. The nine buttons take
        // pantallasNom elements 0 to 8, so the array must have at least nine entries.
        rd0.setText("     " + valueArray[0]);
        rd0.setTextSize(tamano);
        RadioButton rd1 = promptsView.findViewById(R.id.Rd1);
        rd1.setText("     " + valueArray[1]);
        rd1.setTextSize(tamano);
        RadioButton rd2 = promptsView.findViewById(R.id.Rd2);
        rd2.setText("     " + valueArray[2]);
        rd2.setTextSize(tamano);
        RadioButton rd3 = promptsView.findViewById(R.id.Rd3);
        rd3.setText("     " + valueArray[3]);
        rd3.setTextSize(tamano);
        RadioButton rd4 = promptsView.findViewById(R.id.Rd4);
        rd4.setText("     " + valueArray[4]);
        rd4.setTextSize(tamano);
        RadioButton rd5 = promptsView.findViewById(R.id.Rd5);
        rd5.setText("     " + valueArray[5]);
        rd5.setTextSize(tamano);
        RadioButton rd6 = promptsView.findViewById(R.id.Rd6);
        rd6.setText("     " + valueArray[6]);
        rd6.setTextSize(tamano);
        RadioButton rd7 = promptsView.findViewById(R.id.Rd7);
        rd7.setText("     " + valueArray[7]);
        rd7.setTextSize(tamano);
        RadioButton rd8 = promptsView.findViewById(R.id.Rd8);
        rd8.setText("     " + valueArray[8]);
        rd8.setTextSize(tamano);

        // Selección de la pantalla actual
        RadioGroup Gruporb = promptsView.findViewById(R.id.Gruporb);
        // The group is cleared first so that, when the stored value is outside 1 to 9, no button
        // is checked at all instead of one left checked by the layout.
        Gruporb.clearCheck();
        switch (pantalla) {

            // Stored value n checks button Rd(n-1), so the default "1" checks Rd0 and "9" checks
            // Rd8.
            case 1:
                Gruporb.check(R.id.Rd0);
                break;

            case 2:
                Gruporb.check(R.id.Rd1);
                break;

            case 3:
                Gruporb.check(R.id.Rd2);
                break;

            case 4:
                Gruporb.check(R.id.Rd3);
                break;

            case 5:
                Gruporb.check(R.id.Rd4);
                break;

            case 6:
                Gruporb.check(R.id.Rd5);
                break;

            case 7:
                Gruporb.check(R.id.Rd6);
                break;

            case 8:
                Gruporb.check(R.id.Rd7);
                break;

            case 9:
                Gruporb.check(R.id.Rd8);
                break;

        }

        // Poner el color al botón
        FloatingActionButton FabOK = promptsView.findViewById(R.id.FabOk);
        // The helper receives the same theme number that chose the layout colors, so the button
        // follows the dialog's theme.
        AppUtils.setFabBackgroundTint(getActivity(), tema, FabOK);

        // Añadir el layout personalizado al dialogo
        alertDialogBuilder.setView(promptsView);

        // Mostrar el dialogo
        final AlertDialog alertD = alertDialogBuilder.create();
        // alertD is final and assigned before the lambda below, which captures it to close this
        // particular dialog on OK.
        alertD.show();

        // Al pulsar el botón Ok
        FabOK.setOnClickListener(view -> {

            // Cerrar el diálogo
            alertD.cancel();

            // Leer la opción elegida
            String textPref;
            // Reverses the preselection mapping, so Rd0 to Rd8 become "1" to "9". With nothing
            // checked, getCheckedRadioButtonId returns -1 and the default branch stores "1".
            switch (Gruporb.getCheckedRadioButtonId()) {

                case R.id.Rd0:
                    textPref = "1";
                    break;

                case R.id.Rd1:
                    textPref = "2";
                    break;

                case R.id.Rd2:
                    textPref = "3";
                    break;

                case R.id.Rd3:
                    textPref = "4";
                    break;

                case R.id.Rd4:
                    textPref = "5";
                    break;

                case R.id.Rd5:
                    textPref = "6";
                    break;

                case R.id.Rd6:
                    textPref = "7";
                    break;

                case R.id.Rd7:
                    textPref = "8";
                    break;

                case R.id.Rd8:
                    textPref = "9";
                    break;

                default:
                    textPref = "1";

            }

            // Editar la SharedPreference
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("PantIni", textPref);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so the updateSummaries call just below already reads the new value.
            editor.apply();

            updateSummaries();

        });

    }

    /**
     * Alerta con las opciones posibles en el Tema de la aplicación
     */

    private void showThemeDialog() {

        // Leer el tamaño del texto elegido en las preferencias
        int tamano = Integer.parseInt(prefs.getString("tamanoTexto", "16"));

        // Leer el tema elegido en las preferencias
        int tema = Integer.parseInt(prefs.getString("temaApp", "1"));

        // Leer el tema actual elegido en las preferencias
        int temaApp = Integer.parseInt(prefs.getString("temaApp", "1"));

        // Crear el dialogo para que muestre el diseño elegido
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // tema and temaApp both read "temaApp" with the same default, so they always hold the same
        // number. The first colors the dialog and the second selects the current button.
        LayoutInflater li = getActivity().getLayoutInflater();
        View promptsView = li.inflate(R.layout.dialog_pref_tema, null);
        LinearLayout elLayout = promptsView.findViewById(R.id.PrefTema);
        LinearLayout layout2 = promptsView.findViewById(R.id.LayoutCabe);

        // Poner color a los layouts según el tema
        switch (tema) {

            // The colors reflect the theme saved before this dialog opened. Picking another theme
            // here does not recolor the open dialog.
            case 1:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;

            case 2:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;

            case 3:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;

            case 4:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;

            case 5:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;

            case 6:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;

            case 7:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;

        }

        // Leer el título y ponerlo en el diálogo
        TextView cabe = promptsView.findViewById(R.id.TitDialog);
        // Same title rule as the other dialogs: the chosen text size plus one.
        cabe.setTextSize(tamano+1);
        cabe.setText(getString(R.string.summaryTema));

        // Poner tamaño a los textos
        String[] valueArray = getResources().getStringArray(R.array.temasNom);

        // Seven buttons take temasNom elements 0 to 6, one for each case of the color switch
        // above.
        RadioButton rd0 = promptsView.findViewById(R.id.Rd0);
        rd0.setText("     " + valueArray[0]);
        rd0.setTextSize(tamano);
        RadioButton rd1 = promptsView.findViewById(R.id.Rd1);
        rd1.setText("     " + valueArray[1]);
        rd1.setTextSize(tamano);
        RadioButton rd2 = promptsView.findViewById(R.id.Rd2);
        rd2.setText("     " + valueArray[2]);
        rd2.setTextSize(tamano);
        RadioButton rd3 = promptsView.findViewById(R.id.Rd3);
        rd3.setText("     " + valueArray[3]);
        rd3.setTextSize(tamano);
        RadioButton rd4 = promptsView.findViewById(R.id.Rd4);
        rd4.setText("     " + valueArray[4]);
        rd4.setTextSize(tamano);
        RadioButton rd5 = promptsView.findViewById(R.id.Rd5);
        rd5.setText("     " + valueArray[5]);
        rd5.setTextSize(tamano);
        RadioButton rd6 = promptsView.findViewById(R.id.Rd6);
        rd6.setText("     " + valueArray[6]);
        rd6.setTextSize(tamano);

        // Selección del tema actual
        RadioGroup Gruporb = promptsView.findViewById(R.id.Gruporb);
        Gruporb.clearCheck();
        switch (temaApp) {

            // Stored theme n checks Rd(n-1). Values outside 1 to 7 leave the group unchecked after
            // clearCheck.
            case 1:
                Gruporb.check(R.id.Rd0);
                break;

            case 2:
                Gruporb.check(R.id.Rd1);
                break;

            case 3:
                Gruporb.check(R.id.Rd2);
                break;

            case 4:
                Gruporb.check(R.id.Rd3);
                break;

            case 5:
                Gruporb.check(R.id.Rd4);
                break;

            case 6:
                Gruporb.check(R.id.Rd5);
                break;

            case 7:
                Gruporb.check(R.id.Rd6);
                break;

        }

        // Poner el color al botón
        FloatingActionButton FabOK = promptsView.findViewById(R.id.FabOk);
        // The OK button is tinted with the theme saved before the dialog opened, not with the
        // option currently selected.
        AppUtils.setFabBackgroundTint(getActivity(), tema, FabOK);

        // Añadir el layout personalizado al dialogo
        alertDialogBuilder.setView(promptsView);

        // Mostrar el dialogo
        final AlertDialog alertD = alertDialogBuilder.create();
        alertD.show();

        // Al pulsar el botón Ok
        FabOK.setOnClickListener(view -> {

            // Cerrar el diálogo
            alertD.cancel();

            // Leer la opción elegida
            String textPref;
            // Rd0 to Rd6 store "1" to "7". With no button checked, the default stores theme "1".
            switch (Gruporb.getCheckedRadioButtonId()) {

                case R.id.Rd0:
                    textPref = "1";
                    break;

                case R.id.Rd1:
                    textPref = "2";
                    break;

                case R.id.Rd2:
                    textPref = "3";
                    break;

                case R.id.Rd3:
                    textPref = "4";
                    break;

                case R.id.Rd4:
                    textPref = "5";
                    break;

                case R.id.Rd5:
                    textPref = "6";
                    break;

                case R.id.Rd6:
                    textPref = "7";
                    break;

                default:
                    textPref = "1";

            }

            // Editar la SharedPreference
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("temaApp", textPref);
            // Only the preference value and, below, the summaries change here. Nothing in this
            // method recolors the current screen.
            editor.apply();

            updateSummaries();

        });

    }

    /**
     * Alerta con las opciones posibles en el Tamaño del texto en las pantallas
     */

    private void showTextSizeDialog() {

        // Leer el tamaño del texto elegido en las preferencias
        int tamano = Integer.parseInt(prefs.getString("tamanoTexto", "16"));

        // Leer el tema elegido en las preferencias
        int tema = Integer.parseInt(prefs.getString("temaApp", "1"));

        // Leer el tamaño actual elegido en las preferencias
        int tamanoTexto = Integer.parseInt(prefs.getString("tamanoTexto", "16"));

        // Crear el dialogo para que muestre el diseño elegido
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // tamano and tamanoTexto both read "tamanoTexto" with default "16". The first sizes the
        // title and the second selects the current button.
        LayoutInflater li = getActivity().getLayoutInflater();
        View promptsView = li.inflate(R.layout.dialog_pref_tamtext, null);
        LinearLayout elLayout = promptsView.findViewById(R.id.PrefTamText);
        LinearLayout layout2 = promptsView.findViewById(R.id.LayoutCabe);

        // Poner color a los layouts según el tema
        switch (tema) {

            case 1:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.blaApp));
                break;

            case 2:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;

            case 3:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;

            case 4:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;

            case 5:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;

            case 6:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;

            case 7:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;

        }

        // Leer el título y ponerlo en el diálogo
        TextView cabe = promptsView.findViewById(R.id.TitDialog);
        cabe.setTextSize(tamano+1);
        cabe.setText(getString(R.string.summaryTamano));

        // Poner tamaño a los textos
        String[] valueArray = getResources().getStringArray(R.array.tamanosNom);

        // Unlike the other dialogs, each button here is drawn at the size it stands for, 14 to 22
        // in steps of 2, so every option shows its own size.
        RadioButton rd0 = promptsView.findViewById(R.id.Rd0);
        rd0.setText("     " + valueArray[0]);
        rd0.setTextSize(14);
        RadioButton rd1 = promptsView.findViewById(R.id.Rd1);
        rd1.setText("     " + valueArray[1]);
        rd1.setTextSize(16);
        RadioButton rd2 = promptsView.findViewById(R.id.Rd2);
        rd2.setText("     " + valueArray[2]);
        rd2.setTextSize(18);
        RadioButton rd3 = promptsView.findViewById(R.id.Rd3);
        rd3.setText("     " + valueArray[3]);
        rd3.setTextSize(20);
        RadioButton rd4 = promptsView.findViewById(R.id.Rd4);
        rd4.setText("     " + valueArray[4]);
        rd4.setTextSize(22);

        // Selección del tamaño actual
        RadioGroup Gruporb = promptsView.findViewById(R.id.Gruporb);
        Gruporb.clearCheck();
        switch (tamanoTexto) {

            // Matches the stored point size directly. A stored size that is not one of the five
            // options leaves nothing checked.
            case 14:
                Gruporb.check(R.id.Rd0);
                break;

            case 16:
                Gruporb.check(R.id.Rd1);
                break;

            case 18:
                Gruporb.check(R.id.Rd2);
                break;

            case 20:
                Gruporb.check(R.id.Rd3);
                break;

            case 22:
                Gruporb.check(R.id.Rd4);
                break;

        }

        // Poner el color al botón
        FloatingActionButton FabOK = promptsView.findViewById(R.id.FabOk);
        // Only the title follows the chosen size, through tamano. The buttons keep their fixed
        // preview sizes.
        AppUtils.setFabBackgroundTint(getActivity(), tema, FabOK);

        // Añadir el layout personalizado al dialogo
        alertDialogBuilder.setView(promptsView);

        // Mostrar el dialogo
        final AlertDialog alertD = alertDialogBuilder.create();
        alertD.show();

        // Al pulsar el botón Ok
        FabOK.setOnClickListener(view -> {

            // Cerrar el diálogo
            alertD.cancel();

            // Leer la opción elegida
            String textPref;
            switch (Gruporb.getCheckedRadioButtonId()) {

                // Rd0 to Rd4 store "14" to "22". With nothing checked, the default branch stores
                // "18", not the "16" used as the read default, so confirming with no selection
                // sets the size to 18.
                case R.id.Rd0:
                    textPref = "14";
                    break;

                case R.id.Rd1:
                    textPref = "16";
                    break;

                case R.id.Rd2:
                    textPref = "18";
                    break;

                case R.id.Rd3:
                    textPref = "20";
                    break;

                case R.id.Rd4:
                    textPref = "22";
                    break;

                default:
                    textPref = "18";

            }

            // Editar la SharedPreference
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("tamanoTexto", textPref);
            // The new size is not applied to this dialog or screen. updateSummaries below changes
            // only the summary text.
            editor.apply();

            updateSummaries();

        });

    }

    /**
     * Alerta con las acciones posibles en el botón Atrás
     */

    private void showBackButtonDialog() {

        // Leer el tamaño del texto elegido en las preferencias
        int tamano = Integer.parseInt(prefs.getString("tamanoTexto", "16"));

        // Leer el tema elegido en las preferencias
        int tema = Integer.parseInt(prefs.getString("temaApp", "1"));

        // Leer la acción del Botón Atrás elegida en las preferencias
        int BotonAtras = Integer.parseInt(prefs.getString("botAtras", "0"));

        // Crear el dialogo para que muestre el diseño elegido
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // BotonAtras is parsed from "botAtras" with default "0". Only the values 0 and 1 get a
        // button preselected.
        LayoutInflater li = getActivity().getLayoutInflater();
        View promptsView = li.inflate(R.layout.dialog_pref_botatras, null);
        LinearLayout elLayout = promptsView.findViewById(R.id.PrefBotAtras);
        LinearLayout layout2 = promptsView.findViewById(R.id.LayoutCabe);

        // Poner color a los layouts según el tema
        switch (tema) {

            case 1:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;

            case 2:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;

            case 3:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;

            case 4:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;

            case 5:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;

            case 6:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;

            case 7:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;

        }

        // Leer el título y ponerlo en el diálogo
        TextView cabe = promptsView.findViewById(R.id.TitDialog);
        cabe.setTextSize(tamano+1);
        cabe.setText(getString(R.string.summaryBotAtras));

        // Poner tamaño a los textos
        String[] valueArray = getResources().getStringArray(R.array.BotAtrasNom);

        // Two options only, labelled with BotAtrasNom elements 0 and 1.
        RadioButton rd0 = promptsView.findViewById(R.id.Rd0);
        rd0.setText("     " + valueArray[0]);
        rd0.setTextSize(tamano);
        RadioButton rd1 = promptsView.findViewById(R.id.Rd1);
        rd1.setText("     " + valueArray[1]);
        rd1.setTextSize(tamano);

        // Selección de la acción actual
        RadioGroup Gruporb = promptsView.findViewById(R.id.Gruporb);
        Gruporb.clearCheck();
        // Two independent checks rather than a switch. Any value other than 0 or 1 leaves the
        // group cleared.
        if (BotonAtras == 0) {
            Gruporb.check(R.id.Rd0);
        }
        if (BotonAtras == 1) {
            Gruporb.check(R.id.Rd1);
        }

        // Poner el color al botón
        FloatingActionButton FabOK = promptsView.findViewById(R.id.FabOk);
        // The OK button is tinted with the current theme, as in every other dialog here.
        AppUtils.setFabBackgroundTint(getActivity(), tema, FabOK);

        // Añadir el layout personalizado al dialogo
        alertDialogBuilder.setView(promptsView);

        // Mostrar el dialogo
        final AlertDialog alertD = alertDialogBuilder.create();
        alertD.show();

        // Al pulsar el botón Ok
        FabOK.setOnClickListener(view -> {

            // Cerrar el diálogo
            alertD.cancel();

            // Leer la opción elegida
            String textPref;
            switch (Gruporb.getCheckedRadioButtonId()) {

                // Rd0 stores "0" and Rd1 stores "1". With nothing checked, the default stores
                // "00", which both this dialog and updateSummaries parse back as 0.
                case R.id.Rd0:
                    textPref = "0";
                    break;

                case R.id.Rd1:
                    textPref = "1";
                    break;

                default:
                    textPref = "00";

            }

            // Editar la SharedPreference
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("botAtras", textPref);
            // Saved with apply, so the following updateSummaries already reads the new string.
            editor.apply();

            updateSummaries();

        });

    }

    /**
     * Alerta con las acciones posibles en el Idioma de la aplicación
     */

    private void showLanguageDialog() {

        // Leer el tamaño del texto elegido en las preferencias
        int tamano = Integer.parseInt(prefs.getString("tamanoTexto", "16"));

        // Leer el tema elegido en las preferencias
        int tema = Integer.parseInt(prefs.getString("temaApp", "1"));

        // Leer el idioma elegido en las preferencias
        String leng = prefs.getString("lengua", "00");

        // Crear el dialogo para que muestre el diseño elegido
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // leng is compared as a string and never parsed, so no NumberFormatException can arise in
        // this dialog. "00" is the default code.
        LayoutInflater li = getActivity().getLayoutInflater();
        View promptsView = li.inflate(R.layout.dialog_pref_idioma, null);
        LinearLayout elLayout = promptsView.findViewById(R.id.PrefIdioma);
        LinearLayout layout2 = promptsView.findViewById(R.id.LayoutCabe);

        // Poner color a los layouts según el tema
        switch (tema) {

            case 1:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;

            case 2:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;

            case 3:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;

            case 4:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;

            case 5:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;

            case 6:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;

            case 7:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;

        }

        // Leer el título y ponerlo en el diálogo
        TextView cabe = promptsView.findViewById(R.id.TitDialog);
        cabe.setTextSize(tamano+1);
        cabe.setText(getString(R.string.summaryLeng));

        // Poner tamaño a los textos
        String[] valueArray = getResources().getStringArray(R.array.LengNom);

        // Twelve buttons, Rd0 to Rd11, take LengNom elements 0 to 11 in the same order that
        // updateSummaries uses for the summary.
        RadioButton rd0 = promptsView.findViewById(R.id.Rd0);
        rd0.setText("     " + valueArray[0]);
        rd0.setTextSize(tamano);
        RadioButton rd1 = promptsView.findViewById(R.id.Rd1);
        rd1.setText("     " + valueArray[1]);
        rd1.setTextSize(tamano);
        RadioButton rd2 = promptsView.findViewById(R.id.Rd2);
        rd2.setText("     " + valueArray[2]);
        rd2.setTextSize(tamano);
        RadioButton rd3 = promptsView.findViewById(R.id.Rd3);
        rd3.setText("     " + valueArray[3]);
        rd3.setTextSize(tamano);
        RadioButton rd4 = promptsView.findViewById(R.id.Rd4);
        rd4.setText("     " + valueArray[4]);
        rd4.setTextSize(tamano);
        RadioButton rd5 = promptsView.findViewById(R.id.Rd5);
        rd5.setText("     " + valueArray[5]);
        rd5.setTextSize(tamano);
        RadioButton rd6 = promptsView.findViewById(R.id.Rd6);
        rd6.setText("     " + valueArray[6]);
        rd6.setTextSize(tamano);
        RadioButton rd7 = promptsView.findViewById(R.id.Rd7);
        rd7.setText("     " + valueArray[7]);
        rd7.setTextSize(tamano);
        RadioButton rd8 = promptsView.findViewById(R.id.Rd8);
        rd8.setText("     " + valueArray[8]);
        rd8.setTextSize(tamano);
        RadioButton rd9 = promptsView.findViewById(R.id.Rd9);
        rd9.setText("     " + valueArray[9]);
        rd9.setTextSize(tamano);
        RadioButton rd10 = promptsView.findViewById(R.id.Rd10);
        rd10.setText("     " + valueArray[10]);
        rd10.setTextSize(tamano);
        RadioButton rd11 = promptsView.findViewById(R.id.Rd11);
        rd11.setText("     " + valueArray[11]);
        rd11.setTextSize(tamano);

        // Selección del idioma actual
        RadioGroup Gruporb = promptsView.findViewById(R.id.Gruporb);
        Gruporb.clearCheck();
        // Each code checks one button. The order "00", en, de, es, fr, it, nl, pt, ro, ru, zh, el
        // must match both the OK handler below and updateSummaries, or the preselection and the
        // summary disagree.
        if (leng.equals("00")) {
            Gruporb.check(R.id.Rd0);
        }
        if (leng.equals("en")) {
            Gruporb.check(R.id.Rd1);
        }
        if (leng.equals("de")) {
            Gruporb.check(R.id.Rd2);
        }
        if (leng.equals("es")) {
            Gruporb.check(R.id.Rd3);
        }
        if (leng.equals("fr")) {
            Gruporb.check(R.id.Rd4);
        }
        if (leng.equals("it")) {
            Gruporb.check(R.id.Rd5);
        }
        if (leng.equals("nl")) {
            Gruporb.check(R.id.Rd6);
        }
        if (leng.equals("pt")) {
            Gruporb.check(R.id.Rd7);
        }
        if (leng.equals("ro")) {
            Gruporb.check(R.id.Rd8);
        }
        if (leng.equals("ru")) {
            Gruporb.check(R.id.Rd9);
        }
        if (leng.equals("zh")) {
            Gruporb.check(R.id.Rd10);
        }
        if (leng.equals("el")) {
            Gruporb.check(R.id.Rd11);
        }

        // Poner el color al botón
        FloatingActionButton FabOK = promptsView.findViewById(R.id.FabOk);
        // The button tint uses tema, read from "temaApp" like the layout colors above.
        AppUtils.setFabBackgroundTint(getActivity(), tema, FabOK);

        // Añadir el layout personalizado al dialogo
        alertDialogBuilder.setView(promptsView);

        // Mostrar el dialogo
        final AlertDialog alertD = alertDialogBuilder.create();
        alertD.show();

        // Al pulsar el botón Ok
        FabOK.setOnClickListener(view -> {

            // Cerrar el diálogo
            alertD.cancel();

            // Leer la opción elegida
            String textPref;
            switch (Gruporb.getCheckedRadioButtonId()) {

                // Inverse of the preselection: Rd0 stores "00" and so on up to Rd11, which stores
                // "el". With nothing checked, the default also stores "00".
                case R.id.Rd0:
                    textPref = "00";
                    break;

                case R.id.Rd1:
                    textPref = "en";
                    break;

                case R.id.Rd2:
                    textPref = "de";
                    break;

                case R.id.Rd3:
                    textPref = "es";
                    break;

                case R.id.Rd4:
                    textPref = "fr";
                    break;

                case R.id.Rd5:
                    textPref = "it";
                    break;

                case R.id.Rd6:
                    textPref = "nl";
                    break;

                case R.id.Rd7:
                    textPref = "pt";
                    break;

                case R.id.Rd8:
                    textPref = "ro";
                    break;

                case R.id.Rd9:
                    textPref = "ru";
                    break;

                case R.id.Rd10:
                    textPref = "zh";
                    break;

                case R.id.Rd11:
                    textPref = "el";
                    break;

                default:
                    textPref = "00";

            }

            // Editar la SharedPreference
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("lengua", textPref);
            // Only the code is saved. Nothing in this method changes the locale of the running
            // screen.
            editor.apply();

            updateSummaries();

        });

    }

    /**
     * Resets the state held by the consent library's ConsentInformation instance for this
     * activity, then writes "isAdsPersonalizados" as true and "isGdpr" as false into prefs. It is
     * public, but within this class its only caller is the reset entry's listener. prefs must
     * already have been set by initGdprState, or the edit call throws NullPointerException.
     */
    public void resetConsent() {
        ConsentInformation.getInstance(getActivity()).reset();
        // These preference writes are separate from the library reset above and are saved
        // asynchronously through apply.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isAdsPersonalizados", true);
        editor.putBoolean("isGdpr", false);
        editor.apply();
    }

    /**
     * Shows a confirmation dialog and, on OK, permanently deletes from sixteen tables every row
     * whose isDel column holds the text 'true', then calls AppUtils.markSincroSynced. All of this
     * work lives in the OK listener, so closing the dialog any other way deletes nothing.
     */
    private void showCompactDbDialog() {

        // Leer el tamaño del texto elegido en las preferencias
        int tamano = Integer.parseInt(prefs.getString("tamanoTexto", "16"));

        // Leer el tema elegido en las preferencias
        int tema = Integer.parseInt(prefs.getString("temaApp", "1"));

        // Crear el dialogo para que muestre el diseño elegido
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        // This dialog has no radio group. It shows a title and a message, both sized from the text
        // size preference.
        LayoutInflater li = getActivity().getLayoutInflater();
        View promptsView = li.inflate(R.layout.dialog_pref_compactar, null);
        LinearLayout elLayout = promptsView.findViewById(R.id.CompactarDialog);
        LinearLayout layout2 = promptsView.findViewById(R.id.LayoutCabe);

        // Poner color a los layouts según el tema
        switch (tema) {

            case 1:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.blaApp));
                break;

            case 2:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;

            case 3:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;

            case 4:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;

            case 5:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;

            case 6:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;

            case 7:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;

        }

        // Leer el título y ponerlo en el diálogo
        TextView cabe = promptsView.findViewById(R.id.TitDialog);
        cabe.setTextSize(tamano+1);
        cabe.setText(getString(R.string.tituloCompDbase));

        // Poner tamaño al texto
        TextView txtMensaje = promptsView.findViewById(R.id.TxtMensaje);
        // The message uses the plain text size, while the title above uses that size plus one.
        txtMensaje.setTextSize(tamano);

        // Poner texto al dialogo
        txtMensaje.setText(getString(R.string.summaryCompDbase));

        // Poner el color al botón
        FloatingActionButton FabOK = promptsView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), tema, FabOK);

        // Añadir el layout personalizado al dialogo
        alertDialogBuilder.setView(promptsView);

        // Mostrar el dialogo
        final AlertDialog alertD = alertDialogBuilder.create();
        // Shown before the listener is wired, which captures alertD to close it on OK.
        alertD.show();

        // Poner el listener del botón Ok
        FabOK.setOnClickListener(view -> {

            // Cerrar el diálogo
            alertD.cancel();

            // Eliminar físicamente registros marcados con isDel=true en todas las tablas relevantes
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // The filter compares against the string 'true', so only rows that store the flag as
            // that exact text are removed, and rows holding any other value, such as 1, are kept.
            // Headers, detail rows and group rows are each purged by their own statement.
            db.execSQL("DELETE FROM tDiarioCab WHERE isDel = 'true'");
            db.execSQL("DELETE FROM tDiarioDat WHERE isDel = 'true'");
            db.execSQL("DELETE FROM tNotas WHERE isDel = 'true'");
            db.execSQL("DELETE FROM tNotasGrp WHERE isDel = 'true'");
            db.execSQL("DELETE FROM tTareasCab WHERE isDel = 'true'");
            db.execSQL("DELETE FROM tTareasDat WHERE isDel = 'true'");
            db.execSQL("DELETE FROM tTareasGrp WHERE isDel = 'true'");
            db.execSQL("DELETE FROM tContactos WHERE isDel = 'true'");
            db.execSQL("DELETE FROM tContacGrp WHERE isDel = 'true'");
            db.execSQL("DELETE FROM tClaves WHERE isDel = 'true'");
            db.execSQL("DELETE FROM tClavesGrp WHERE isDel = 'true'");
            db.execSQL("DELETE FROM tAvisos WHERE isDel = 'true'");
            db.execSQL("DELETE FROM tAvisosGrp WHERE isDel = 'true'");
            db.execSQL("DELETE FROM tNotifCanal WHERE isDel = 'true'");
            db.execSQL("DELETE FROM tDibujos WHERE isDel = 'true'");
            db.execSQL("DELETE FROM tDibujosGrp WHERE isDel = 'true'");
            // Pairs with the openDatabase call above, so each purge opens and closes the database
            // once through DatabaseManager.
            DatabaseManager.getInstance().closeDatabase();

            // Marcar la sincronización tras el compactado
            AppUtils.markSincroSynced(getActivity().getApplicationContext());

        });

    }

    /**
     * Shows a confirmation dialog and, on OK, removes every key from the private preferences file
     * named "dropbox-credentials". The default preferences held in prefs are not touched; only
     * that separate file is cleared. The title and the message both use summaryDelDrop.
     */
    private void showDeleteDropboxDialog() {

        // Leer el tamaño del texto elegido en las preferencias
        int tamano = Integer.parseInt(prefs.getString("tamanoTexto", "16"));

        // Leer el tema elegido en las preferencias
        int tema = Integer.parseInt(prefs.getString("temaApp", "1"));

        // Crear el dialogo para que muestre el diseño elegido
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater li = getActivity().getLayoutInflater();
        // Uses the dialog_eliminar layout, with EliminarDialog as its body and the same header id
        // LayoutCabe as the other dialogs.
        View promptsView = li.inflate(R.layout.dialog_eliminar, null);
        LinearLayout elLayout = promptsView.findViewById(R.id.EliminarDialog);
        LinearLayout layout2 = promptsView.findViewById(R.id.LayoutCabe);

        // Poner color a los layouts según el tema
        switch (tema) {

            case 1:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.blaApp));
                break;

            case 2:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;

            case 3:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;

            case 4:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;

            case 5:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;

            case 6:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;

            case 7:
                layout2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                elLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;

        }

        // Leer el título y ponerlo en el diálogo
        TextView cabe = promptsView.findViewById(R.id.TitDialog);
        cabe.setTextSize(tamano+1);
        cabe.setText(getString(R.string.summaryDelDrop));

        // Poner tamaño al texto
        TextView txtMensaje = promptsView.findViewById(R.id.TxtMensaje);
        // The message takes the plain text size, one unit smaller than the title.
        txtMensaje.setTextSize(tamano);

        // Poner texto al dialogo
        txtMensaje.setText(getString(R.string.summaryDelDrop));

        // Poner el color al botón
        FloatingActionButton FabOK = promptsView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), tema, FabOK);

        // Añadir el layout personalizado al dialogo
        alertDialogBuilder.setView(promptsView);

        // Mostrar el dialogo
        final AlertDialog alertD = alertDialogBuilder.create();
        alertD.show();

        // Poner el listener del botón Ok
        FabOK.setOnClickListener(view -> {

            // Cerrar el diálogo
            alertD.cancel();

            // Borrar las credenciales de Dropbox de las preferencias
            SharedPreferences.Editor editor =
                    getActivity().getSharedPreferences("dropbox-credentials", 0).edit();
            // Mode 0 in the getSharedPreferences call above is Context.MODE_PRIVATE. clear removes
            // every key in that file and apply commits the change in the background, after the
            // dialog has already been closed.
            editor.clear();
            editor.apply();

        });

    }

}
