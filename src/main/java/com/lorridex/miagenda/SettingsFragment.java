package com.lorridex.miagenda;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.g;

public class SettingsFragment extends g {

    private SettingsCallback callback = noOpCallback;
    private boolean trialVersion;

    private void setupWeatherPreference() {
        PreferenceScreen preference = b("wheater");
        preference.y0(preference1 -> {
            callback.onSettingSelected("prefMeteo");
            return false;
        });
    }

    private void setupRatePreference() {
        PreferenceScreen preference = b("rate");
        preference.y0(preference1 -> {
            String myAppName = this.l().getPackageName();

            boolean esTflex = this.l().getPackageName().contains("amz");
            boolean esHuawei = this.l().getPackageName().contains("hua");
            if (esTflex)
                this.w1(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + myAppName)));
            if (esHuawei)
                AgendaUtils.openHuaweiAppMarket(l(), myAppName);
            if ((!esTflex) && (!esHuawei))
                this.w1(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + myAppName)));

            return false;
        });
    }

    private void setupRemovePreference() {
        PreferenceScreen pref = b("quitar");
        pref.y0(preference -> {
            String myAppName = this.l().getPackageName();

            if (myAppName.equals("com.lorridex.miagenda.trial"))
                this.w1(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=com.lorridex.miagenda")));
            if (myAppName.equals("com.lorridex.miagenda.trial.amz"))
                this.w1(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("amzn://apps/android?p=com.lorridex.miagenda.amz")));
            if (myAppName.equals("com.lorridex.miagenda.trial.hua"))
                AgendaUtils.openHuaweiAppMarket(l(), "com.lorridex.miagenda.hua");

            return false;
        });
    }

    private void initTrialState() {
        String myPackageName = this.l().getPackageName();
        trialVersion = myPackageName.contains("trial");
        PreferenceGroup category = H1();
        Preference pref = G1().a("quitar");

        if (!trialVersion)
            category.S0(pref);
    }

    private void setupAbout() {
        String version = "6.3.3 (186) PRO - " + F().getString(R.string.copyright);

        Preference aboutPref = b("about");
        aboutPref.A0(version);
    }

    private void setupAutoBackup() {
        PreferenceScreen autoBackup = b("autoBackup");
        autoBackup.y0(preference -> {
            callback.onSettingSelected("autoBackup");
            return false;
        });
    }

    private void setupAlerts() {
        PreferenceScreen alert = b("prefAvisos");
        alert.y0(preference -> {
            callback.onSettingSelected("prefAvisos");
            return false;
        });
    }

    private void setupCalendar() {
        PreferenceScreen calendar = b("prefCalendario");
        calendar.y0(preference -> {
            callback.onSettingSelected("prefCalendario");
            return false;
        });
    }

    private void setupKeys() {
        PreferenceScreen key = b("prefClaves");
        key.y0(preference -> {
            callback.onSettingSelected("prefClaves");
            return false;
        });
    }

    private void setupContacts() {
        PreferenceScreen contact = b("prefContactos");
        contact.y0(preference -> {
            callback.onSettingSelected("prefContactos");
            return false;
        });
    }

    private void setupDiary() {
        PreferenceScreen diary = b("prefDiario");
        diary.y0(preference -> {
            callback.onSettingSelected("prefDiario");
            return false;
        });
    }

    private void setupDrawings() {
        PreferenceScreen draw = b("prefDibujos");
        draw.y0(preference -> {
            callback.onSettingSelected("prefDibujos");
            return false;
        });
    }

    private void setupGeneral() {
        PreferenceScreen general = b("prefGenerales");
        general.y0(preference -> {
            callback.onSettingSelected("prefGenerales");
            return false;
        });
    }

    private void setupNotes() {
        PreferenceScreen note = b("prefNotas");
        note.y0(preference -> {
            callback.onSettingSelected("prefNotas");
            return false;
        });
    }

    private void setupSecurity() {
        PreferenceScreen security = b("prefSeguridad");
        security.y0(preference -> {
            callback.onSettingSelected("prefSeguridad");
            return false;
        });
    }

    private void setupSync() {
        PreferenceScreen sync = b("sincroniza");
        sync.y0(preference -> {
            callback.onSettingSelected("sincroniza");
            return false;
        });
    }

    private void setupTasks() {
        PreferenceScreen task = b("prefTareas");
        task.y0(preference -> {
            callback.onSettingSelected("prefTareas");
            return false;
        });
    }

    @Override
    public void L1(Bundle bundle, String s) {
        C1(R.xml.preferencias);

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
    public void h0(Bundle savedInstanceState) {
        super.h0(savedInstanceState);
        Activity activity = this.l();
        if (activity instanceof SettingsCallback) {
            callback = (SettingsCallback) activity;
        } else {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
    }

    @Override
    public void q0() {
        super.q0();
        callback = noOpCallback;
    }

    interface SettingsCallback {
        void onSettingSelected(final String key);
    }

    private static SettingsCallback noOpCallback = key -> {
    };
}
