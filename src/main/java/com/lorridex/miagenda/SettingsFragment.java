/*
 * Builds the app's main settings screen from the preferencias XML and turns most entries into
 * callbacks to the host activity, which must implement SettingsCallback or onCreate throws. Each
 * setup method looks up one preference by key and attaches a click listener that passes a key
 * string to the callback, and the host decides what to open. The package name decides two things:
 * whether the trial-only entry stays, and which store the rate and upgrade entries open. On detach
 * the callback is swapped for a no-op, so later clicks do nothing.
 */
package com.lorridex.miagenda;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * The field starts as the no-op, so listeners have a target before onCreate assigns the host
     * and after onDetach.
     */
    private SettingsCallback callback = noOpCallback;
    /**
     * initTrialState sets this from the package name, and onCreatePreferences reads it afterwards.
     */
    private boolean trialVersion;

    /**
     * Every listener here returns false, which tells the framework the click was not consumed, so
     * the preference's default handling still follows.
     */
    private void setupWeatherPreference() {
        // findPreference returns null when the key is missing from the XML, so each setup method
        // relies on its key existing.
        PreferenceScreen preference = findPreference("wheater");
        preference.setOnPreferenceClickListener(preference1 -> {
            callback.onSettingSelected("prefMeteo");
            return false;
        });
    }

    private void setupRatePreference() {
        PreferenceScreen preference = findPreference("rate");
        preference.setOnPreferenceClickListener(preference1 -> {
            String myAppName = this.getActivity().getPackageName();

            boolean esTflex = this.getActivity().getPackageName().contains("amz");
            boolean esHuawei = this.getActivity().getPackageName().contains("hua");
            if (esTflex)
                this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + myAppName)));
            if (esHuawei)
                AppUtils.openHuaweiAppMarket(getActivity(), myAppName);
            if ((!esTflex) && (!esHuawei))
                this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + myAppName)));

            return false;
        });
    }

    /**
     * Each of the three trial package names is mapped to its paid counterpart's store page, and
     * any other package opens nothing. This is registered only when trialVersion is true.
     */
    private void setupRemovePreference() {
        PreferenceScreen pref = findPreference("quitar");
        pref.setOnPreferenceClickListener(preference -> {
            String myAppName = this.getActivity().getPackageName();

            if (myAppName.equals("com.lorridex.miagenda.trial"))
                this.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.lorridex.miagenda")));
            if (myAppName.equals("com.lorridex.miagenda.trial.amz"))
                this.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("amzn://apps/android?p=com.lorridex.miagenda.amz")));
            if (myAppName.equals("com.lorridex.miagenda.trial.hua"))
                AppUtils.openHuaweiAppMarket(getActivity(), "com.lorridex.miagenda.hua");

            return false;
        });
    }

    /**
     * This must run before the trialVersion check in onCreatePreferences. For a non-trial package
     * it removes the "quitar" entry from the top screen, which is why setupRemovePreference is
     * skipped in that case: its lookup would find nothing.
     */
    private void initTrialState() {
        String myPackageName = this.getActivity().getPackageName();
        trialVersion = myPackageName.contains("trial");
        PreferenceGroup category = getPreferenceScreen();
        Preference pref = getPreferenceManager().findPreference("quitar");

        if (!trialVersion)
            category.removePreference(pref);
    }

    private void setupAbout() {
        String version = "6.3.3 (186) PRO - " + getResources().getString(R.string.copyright);

        Preference aboutPref = findPreference("about");
        aboutPref.setSummary(version);
    }

    private void setupAutoBackup() {
        PreferenceScreen autoBackup = findPreference("autoBackup");
        autoBackup.setOnPreferenceClickListener(preference -> {
            callback.onSettingSelected("autoBackup");
            return false;
        });
    }

    private void setupAlerts() {
        PreferenceScreen alert = findPreference("prefAvisos");
        alert.setOnPreferenceClickListener(preference -> {
            callback.onSettingSelected("prefAvisos");
            return false;
        });
    }

    private void setupCalendar() {
        PreferenceScreen calendar = findPreference("prefCalendario");
        calendar.setOnPreferenceClickListener(preference -> {
            callback.onSettingSelected("prefCalendario");
            return false;
        });
    }

    private void setupKeys() {
        PreferenceScreen key = findPreference("prefClaves");
        key.setOnPreferenceClickListener(preference -> {
            callback.onSettingSelected("prefClaves");
            return false;
        });
    }

    private void setupContacts() {
        PreferenceScreen contact = findPreference("prefContactos");
        contact.setOnPreferenceClickListener(preference -> {
            callback.onSettingSelected("prefContactos");
            return false;
        });
    }

    private void setupDiary() {
        PreferenceScreen diary = findPreference("prefDiario");
        diary.setOnPreferenceClickListener(preference -> {
            callback.onSettingSelected("prefDiario");
            return false;
        });
    }

    private void setupDrawings() {
        PreferenceScreen draw = findPreference("prefDibujos");
        draw.setOnPreferenceClickListener(preference -> {
            callback.onSettingSelected("prefDibujos");
            return false;
        });
    }

    private void setupGeneral() {
        PreferenceScreen general = findPreference("prefGenerales");
        general.setOnPreferenceClickListener(preference -> {
            callback.onSettingSelected("prefGenerales");
            return false;
        });
    }

    private void setupNotes() {
        PreferenceScreen note = findPreference("prefNotas");
        note.setOnPreferenceClickListener(preference -> {
            callback.onSettingSelected("prefNotas");
            return false;
        });
    }

    private void setupSecurity() {
        PreferenceScreen security = findPreference("prefSeguridad");
        security.setOnPreferenceClickListener(preference -> {
            callback.onSettingSelected("prefSeguridad");
            return false;
        });
    }

    private void setupSync() {
        PreferenceScreen sync = findPreference("sincroniza");
        sync.setOnPreferenceClickListener(preference -> {
            callback.onSettingSelected("sincroniza");
            return false;
        });
    }

    private void setupTasks() {
        PreferenceScreen task = findPreference("prefTareas");
        task.setOnPreferenceClickListener(preference -> {
            callback.onSettingSelected("prefTareas");
            return false;
        });
    }

    /**
     * addPreferencesFromResource must load the keys before any lookup, and initTrialState must set
     * trialVersion before it is read below.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        addPreferencesFromResource(R.xml.preferencias);

        initTrialState();
        setupAbout();
        setupGeneral();
        setupSecurity();
        setupDiary();
        setupNotes();
        setupTasks();
        setupAlerts();
        setupCalendar();
        setupContacts();
        setupKeys();
        setupDrawings();
        setupAutoBackup();
        setupSync();
        setupWeatherPreference();

        if (trialVersion)
            setupRemovePreference();

        setupRatePreference();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = this.getActivity();
        if (activity instanceof SettingsCallback) {
            callback = (SettingsCallback) activity;
        } else {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
    }

    @Override
    public void onDetach() {
        // Dropping the reference on detach stops a listener from calling into an activity that has
        // gone.
        super.onDetach();
        callback = noOpCallback;
    }

    /**
     * Receives the key of the chosen settings section, such as "prefNotas" or "autoBackup".
     */
    interface SettingsCallback {
        void onSettingSelected(final String key);
    }

    /**
     * Shared do-nothing callback used before attachment and after detach.
     */
    private static SettingsCallback noOpCallback = key -> {
    };
}
