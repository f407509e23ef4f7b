/*
 * Drives the sync settings screen: it loads the preference XML, wires click and change listeners,
 * and keeps preference summaries in step with values in the default SharedPreferences. Turning on
 * auto or exit sync, or asking for an immediate sync, first checks dropboxLinked. If that is
 * false, it clears the stored Dropbox credentials and launches Dropbox OAuth, and onResume later
 * picks up the returned token and sets the flag. When linked, enabling auto sync or confirming the
 * sync-now dialog schedules an exact alarm two minutes ahead and stores its date and time, which
 * updateSummaries then shows. The frequency dialog stores a 1-to-6 choice in sincroFreq and
 * reschedules when auto sync is on.
 */
package com.lorridex.miagenda;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.dropbox.core.android.Auth;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SyncPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Default shared preferences, assigned in onCreatePreferences; every helper reads or writes
     * through it, so none may run before that assignment.
     */
    private SharedPreferences preferences;
    /**
     * Whether a Dropbox token is available; false until onResume runs, and read by syncNow,
     * startAutoSync and startExitSync to choose between starting the link and acting.
     */
    private boolean dropboxLinked = false;

    // Configura el listener para el preference "sincroFreq"
    private void setupSyncFreqPreference() {
        PreferenceScreen sincrofreq = findPreference("sincroFreq");
        // Returning false leaves the click unconsumed, so the preference's default click handling
        // still runs after the dialog is shown.
        sincrofreq.setOnPreferenceClickListener(preference -> {
            showFrequencyDialog();
            return false;
        });
    }

    // Configura el listener para el preference "sincroNow"
    private void setupSyncNowPreference() {
        PreferenceScreen sincroNow = findPreference("sincroNow");
        // Same click pattern as the frequency preference: either the dialog or the OAuth flow
        // starts, and false is returned.
        sincroNow.setOnPreferenceClickListener(preference -> {
            syncNow();
            return false;
        });
    }

    // Configura el listener para el preference "autoSincro"
    private void setupAutoSyncListener() {
        Preference autoSincro = findPreference("autoSincro");
        // Returning false stops the preference from saving newValue itself; the checkbox only
        // changes when enableAutoSync or disableAutoSync writes the value and calls setChecked, so
        // while Dropbox is unlinked the box stays unchecked as OAuth starts.
        autoSincro.setOnPreferenceChangeListener((preference, newValue) -> {
            // The cast assumes the preference is a CheckBoxPreference, whose change value is a
            // Boolean.
            if ((boolean) newValue) {
                startAutoSync();
            } else {
                disableAutoSync();
            }
            return false;
        });
    }

    // Configura el listener para el preference "isSincroExit"
    private void setupExitSyncListener() {
        Preference isSincroExit = findPreference("isSincroExit");
        // Same pattern as autoSincro: the enable and disable helpers persist the value, so a false
        // return keeps an unlinked toggle from turning on.
        isSincroExit.setOnPreferenceChangeListener((preference, newValue) -> {
            if ((boolean) newValue) {
                startExitSync();
            } else {
                disableExitSync();
            }
            return false;
        });
    }

    // Pide el permiso especial para ignorar la restricción de batería a partir de Android 6.0
    @SuppressLint("BatteryLife")
    private void requestBatteryExemption() {
        // The battery-optimization API exists only from API 23, so older devices skip the request
        // entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = getActivity().getApplicationContext().getPackageName();
            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            // The system screen is opened only while the app is not yet exempt, so it stops
            // appearing once granted; this check repeats each time onCreatePreferences runs.
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                Intent intent2 = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + packageName));
                startActivity(intent2);
            }
        }
    }

    // Desenlaza la app de Dropbox
    private void clearDropboxCredentials() {
        // Clearing the whole dropbox-credentials file removes the CLK1 entry, so the next onResume
        // finds nothing stored and takes the token from the new OAuth flow.
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("dropbox-credentials", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

    // Desactiva la sincronización automática
    private void disableAutoSync() {
        SharedPreferences.Editor editor = preferences.edit();
        // Written directly because the change listener returns false and does not persist the
        // value.
        editor.putBoolean("autoSincro", false);
        editor.apply();
        CheckBoxPreference autoSincro = findPreference("autoSincro");
        autoSincro.setChecked(false);
        // Cancelled with the same two leading arguments that enableAutoSync and showSyncNowDialog
        // pass to scheduleExactAlarm; they must match for the cancel to reach that alarm.
        AppUtils.cancelExactAlarm(3233214, 2, getActivity());
        // Refreshed after the write so the next-sync and last-sync rows switch to their fixed
        // summary text.
        updateSummaries();
    }

    // Desactiva la sincronización al salir de la app
    private void disableExitSync() {
        // Mirrors disableAutoSync, but there is no alarm to cancel; only the flag and the checkbox
        // change.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isSincroExit", false);
        editor.apply();
        CheckBoxPreference isSincroExit = findPreference("isSincroExit");
        isSincroExit.setChecked(false);
        updateSummaries();
    }

    // Actualiza los resúmenes de las preferencias.
    private void updateSummaries() {
        int Pos;
        String Sustituyo;
        String FechaSincro;
        String HoraSincro;
        String Result;
        String HoraUlt;
        String FechaUlt;

        // sincroFreq holds a one-based string, 1 to 6 from the frequency dialog, defaulting to 3;
        // Pos - 1 turns it into an array index, so the default reads acadenas[2]. A non-numeric
        // value throws NumberFormatException, and a value outside the array throws
        // ArrayIndexOutOfBoundsException.
        Pos = Integer.parseInt(preferences.getString("sincroFreq", "3"));
        String[] acadenas = getResources().getStringArray(R.array.sincroFreqNom);
        Sustituyo = acadenas[Pos - 1];
        findPreference("sincroFreq").setSummary(" - " + Sustituyo);

        boolean isAutoSincro = preferences.getBoolean("autoSincro",false);
        // These placeholder defaults appear in the summary when auto sync is on but no alarm date
        // or time has been stored yet.
        FechaSincro = preferences.getString("fechaSincro", "00/00/0000");
        HoraSincro = preferences.getString("horaSincro", "00:00");
        Preference sincrproximo = findPreference("sincroProximo");
        // The scheduled time is shown only while auto sync is on; otherwise a fixed string
        // replaces it, even if fechaSincro still holds an earlier value.
        if (isAutoSincro) {
            sincrproximo.setSummary(" - " + FechaSincro + " " + HoraSincro);
        } else {
            sincrproximo.setSummary(" - " + getString(R.string.summarySincroProximo));
        }

        FechaUlt = preferences.getString("fechaUltimo", "00/00/0000");
        HoraUlt = preferences.getString("horaUltimo", "00:00");
        // Result is appended after the date and time; with the empty default, the summary ends in
        // a trailing " - ".
        Result = preferences.getString("textoUltimo", "");
        Preference sincrultimo = findPreference("sincroUltimo");
        // As with the next-sync row, last-sync details appear only when autoSincro is true.
        if (isAutoSincro) {
            sincrultimo.setSummary(" - " + FechaUlt + " " + HoraUlt + " - " + Result);
        } else {
            sincrultimo.setSummary(" - " + getString(R.string.summarySincroUltimo));
        }
    }

    // Lee la variable de sesión con el Token de enlace a Dropbox
    private String getDropboxToken() {
        String Tokencod;
        String Tokenclk;
        SharedPreferences prefs = getActivity().getSharedPreferences("dropbox-credentials", Context.MODE_PRIVATE);
        // A missing CLK1 entry yields null, which is returned as is and read by onResume as not
        // linked; only a present value goes through AppUtils.decodeText.
        Tokencod = prefs.getString("CLK1", null);
        if (Tokencod != null) {
            Tokenclk =  AppUtils.decodeText(Tokencod);
        } else {
            Tokenclk = Tokencod;
        }
        return Tokenclk;
    }

    // Guarda codificado el Token de enlace a Dropbox
    private void saveDropboxToken(String token) {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("dropbox-credentials", Context.MODE_PRIVATE).edit();
        // The value goes through AppUtils.encodeText before storage and is read back through
        // decodeText in getDropboxToken, so the two calls must stay paired.
        token = AppUtils.encodeText(token);
        editor.putString("CLK1", token);
        editor.apply();
    }

    // Chequea el estado de la variable de sesión con el Token de enlace a Dropbox
    @Override
    public void onResume() {
        super.onResume();
        // A stored token marks Dropbox as linked without contacting the service.
        String Token = getDropboxToken();
        dropboxLinked = Token != null;
        if (!dropboxLinked) {
            // With nothing stored, Auth.getOAuth2Token gives the token from an OAuth flow started
            // by syncNow, startAutoSync or startExitSync; the result is saved either way, and
            // dropboxLinked becomes true only when it is non-null.
            String accessToken = Auth.getOAuth2Token();
            saveDropboxToken(accessToken);
            dropboxLinked = accessToken != null;
        }
    }

    // Carga el XML de las preferencias de sincronización
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML must load before any findPreference call, and preferences must be assigned
        // before updateSummaries, or those lookups and reads hit null.
        addPreferencesFromResource(R.xml.preferencias_sincroniza);
        preferences = PreferenceManager.getDefaultSharedPreferences( getActivity());
        updateSummaries();
        setupSyncFreqPreference();
        setupSyncNowPreference();
        setupExitSyncListener();
        setupAutoSyncListener();
        // Runs on every creation of the preferences, but only opens the settings screen while the
        // exemption is missing.
        requestBatteryExemption();  // Pedir permiso para ignorar ahorro de batería
    }

    // Activa la sincronización automática
    private void enableAutoSync() {
        String formattedDate;
        SharedPreferences.Editor editor = preferences.edit();
        // Persisted here because the change listener returns false.
        editor.putBoolean("autoSincro", true);
        editor.apply();
        CheckBoxPreference autoSincro = findPreference("autoSincro");
        autoSincro.setChecked(true);

        Date currentTime = new Date();
        // The current time is formatted as a compact yyyyMMddHHmm string and then parsed with the
        // dd/MM/yyyy formatter; if that parse throws, the exception is ignored and the calendar
        // keeps the time it got from Calendar.getInstance.
        SimpleDateFormat formatter  = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        SimpleDateFormat formateador = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        SimpleDateFormat formateaHora = new SimpleDateFormat("HH:mm", Locale.US);
        String fecha = formatter.format(currentTime);

        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(formateador.parse(fecha));
        } catch (ParseException ignored) {}
        // The alarm is set two minutes after the calendar's time; for example, 23:59 rolls to
        // 00:01, and formattedDate then moves to the next day as well.
        calendar.add(Calendar.MINUTE, 2);
        formattedDate = formateador.format(calendar.getTime());
        String formattedTime = formateaHora.format(calendar.getTime());

        // Date and time are passed as dd/MM/yyyy and HH:mm strings; the two leading arguments are
        // the same ones cancelExactAlarm uses.
        AppUtils.scheduleExactAlarm(3233214, 2, formattedDate,
                formattedTime, getActivity());

        editor = preferences.edit();
        // The stored fechaSincro and horaSincro are what updateSummaries shows as the next sync.
        editor.putString("fechaSincro", formattedDate);
        editor.putString("horaSincro", formattedTime);
        editor.apply();
        // This receives the application context, while showSyncNowDialog passes the activity to
        // the same call.
        AppUtils.markSincroSynced(getActivity().getApplicationContext());
        updateSummaries();
    }

    // Activa la sincronización al salir de la app
    private void enableExitSync() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isSincroExit", true);
        editor.apply();
        CheckBoxPreference isSincroExit = findPreference("isSincroExit");
        isSincroExit.setChecked(true);
        updateSummaries();
    }

    // Sincronización inmediata
    private void syncNow() {
        // When unlinked, the credentials are cleared and OAuth starts with the app key, and the
        // result is read back in onResume when the fragment resumes; when linked, a confirmation
        // dialog is shown instead.
        if (!dropboxLinked) {
            clearDropboxCredentials();
            Auth.startOAuth2Authentication(getActivity(), getString(R.string.dropboxApp_key));
        } else {
            showSyncNowDialog();
        }
    }

    // Activa la sincronización automática si Dropbox está enlazado; si no, inicia el enlace
    private void startAutoSync() {
        // Also called from the frequency dialog after the old alarm is cancelled, which re-runs
        // enableAutoSync when linked.
        if (!dropboxLinked) {
            clearDropboxCredentials();
            Auth.startOAuth2Authentication(getActivity(), getString(R.string.dropboxApp_key));
        } else {
            enableAutoSync();
        }
    }

    // Activa la sincronización al salir de la app si Dropbox está enlazado; si no, inicia el enlace
    private void startExitSync() {
        // Exit sync only stores a flag and checks the box; no alarm is scheduled for it here.
        if (!dropboxLinked) {
            clearDropboxCredentials();
            Auth.startOAuth2Authentication(getActivity(), getString(R.string.dropboxApp_key));
        } else {
            enableExitSync();
        }
    }

    // Muestra el diálogo de frecuencia de sincronización
    private void showFrequencyDialog() {
        String Sustituyo;

        // tamanoTexto sets the dialog text size, with the title one point larger, and temaApp
        // picks one of seven color pairs; the defaults are 16 and 1.
        int val = Integer.parseInt(preferences.getString("tamanoTexto", "16"));
        int value = Integer.parseInt(preferences.getString("temaApp", "1"));
        // fil is the current one-based frequency, used to preselect a radio button.
        int fil = Integer.parseInt(preferences.getString("sincroFreq", "3"));
        AlertDialog.Builder alertDialogCustom = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate
                (R.layout.dialog_pref_sincrofreq, null);
        LinearLayout mLayoutImpor = dialogView.findViewById(R.id.PrefSincrofreq);
        LinearLayout mLayout = dialogView.findViewById(R.id.LayoutCabe);
        // Theme values 1 to 7 color the header and body; any other value leaves the layout's own
        // colors.
        switch (value) {
            case 1:
                mLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.blaBar));
                mLayoutImpor.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.blaApp));
                break;
            case 2:
                mLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.oliBar));
                mLayoutImpor.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.oliApp));
                break;
            case 3:
                mLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.verBar));
                mLayoutImpor.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.verApp));
                break;
            case 4:
                mLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.azuBar));
                mLayoutImpor.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.azuApp));
                break;
            case 5:
                mLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.narBar));
                mLayoutImpor.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.narApp));
                break;
            case 6:
                mLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.rojBar));
                mLayoutImpor.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.rojApp));
                break;
            case 7:
                mLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.negBar));
                mLayoutImpor.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.negApp));
                break;
            default:
                break;
        }
        TextView Txt0 = dialogView.findViewById(R.id.TitDialog);
        Txt0.setTextSize(val + 1);
        Txt0.setText(getString(R.string.summarySincroFreq));

        // Labels come from the same array that updateSummaries indexes, and the code reads index
        // 5, so the array needs at least six entries.
        String[] acadenas = getResources().getStringArray(R.array.sincroFreqNom);
        Sustituyo = acadenas[0];
        RadioButton Rd00 = dialogView.findViewById(R.id.Rd0);
        Rd00.setText("     " + Sustituyo);
        Rd00.setTextSize(val);
        Sustituyo = acadenas[1];
        RadioButton Rd01 = dialogView.findViewById(R.id.Rd1);
        Rd01.setText("     " + Sustituyo);
        Rd01.setTextSize(val);
        Sustituyo = acadenas[2];
        RadioButton Rd02 = dialogView.findViewById(R.id.Rd2);
        Rd02.setText("     " + Sustituyo);
        Rd02.setTextSize(val);
        Sustituyo = acadenas[3];
        RadioButton Rd03 = dialogView.findViewById(R.id.Rd3);
        Rd03.setText("     " + Sustituyo);
        Rd03.setTextSize(val);
        Sustituyo = acadenas[4];
        RadioButton Rd04 = dialogView.findViewById(R.id.Rd4);
        Rd04.setText("     " + Sustituyo);
        Rd04.setTextSize(val);
        Sustituyo = acadenas[5];
        RadioButton Rd05 = dialogView.findViewById(R.id.Rd5);
        Rd05.setText("     " + Sustituyo);
        Rd05.setTextSize(val);

        final RadioGroup Rb1 = dialogView.findViewById(R.id.Gruporb);
        // Cleared first, so a stored value outside 1 to 6 leaves no button checked.
        Rb1.clearCheck();
        // Maps one-based fil to Rd0 through Rd5; for example, the default 3 checks Rd2.
        switch (fil) {
            case 1:
                Rb1.check(R.id.Rd0);
                break;
            case 2:
                Rb1.check(R.id.Rd1);
                break;
            case 3:
                Rb1.check(R.id.Rd2);
                break;
            case 4:
                Rb1.check(R.id.Rd3);
                break;
            case 5:
                Rb1.check(R.id.Rd4);
                break;
            case 6:
                Rb1.check(R.id.Rd5);
                break;
            default:
                break;
        }

        FloatingActionButton myFabOk = dialogView.findViewById(R.id.FabOk);
        // Tints the OK button to the same theme value used for the layout colors.
        AppUtils.setFabBackgroundTint(getActivity(), value, myFabOk);

        alertDialogCustom.setView(dialogView);
        final AlertDialog alertDialog = alertDialogCustom.create();
        // Only the OK listener below saves anything, so closing the dialog another way leaves
        // sincroFreq unchanged.
        alertDialog.show();
        myFabOk.setOnClickListener(v -> {
            alertDialog.cancel();
            // Checked ids map back to 1 through 6; with nothing checked, getCheckedRadioButtonId
            // returns -1 and the chain falls to 1.
            int Seleccion = Rb1.getCheckedRadioButtonId();
            int val1;
            if (Seleccion == R.id.Rd0) {
                val1 = 1;
            } else if (Seleccion == R.id.Rd1) {
                val1 = 2;
            } else if (Seleccion == R.id.Rd2) {
                val1 = 3;
            } else if (Seleccion == R.id.Rd3) {
                val1 = 4;
            } else if (Seleccion == R.id.Rd4) {
                val1 = 5;
            } else if (Seleccion == R.id.Rd5) {
                val1 = 6;
            } else {
                val1 = 1;
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("sincroFreq", Integer.toString(val1));
            editor.apply();
            // The summary is refreshed before rescheduling so the new frequency label shows at
            // once.
            updateSummaries();
            boolean isAutoSincro = preferences.getBoolean("autoSincro",false);
            // Only when auto sync is on, the existing alarm is cancelled, and startAutoSync
            // re-checks the Dropbox link; if linked, it schedules a new alarm and refreshes the
            // summaries again.
            if (isAutoSincro) {
                AppUtils.cancelExactAlarm(3233214, 2, getActivity());
                startAutoSync();
            }
        });
    }

    // Muestra el diálogo de sincronización inmediata
    private void showSyncNowDialog() {
        // Same theming and text-size rules as showFrequencyDialog.
        int val = Integer.parseInt(preferences.getString("tamanoTexto", "16"));
        int value = Integer.parseInt(preferences.getString("temaApp", "1"));
        AlertDialog.Builder alertDialogCustom = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate
                (R.layout.dialog_pref_sincroahora, null);
        LinearLayout mLayoutImpor = dialogView.findViewById(R.id.SincroAhoraDialog);
        LinearLayout mLayout = dialogView.findViewById(R.id.LayoutCabe);
        switch (value) {
            case 1:
                mLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.blaBar));
                mLayoutImpor.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.blaApp));
                break;
            case 2:
                mLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.oliBar));
                mLayoutImpor.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.oliApp));
                break;
            case 3:
                mLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.verBar));
                mLayoutImpor.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.verApp));
                break;
            case 4:
                mLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.azuBar));
                mLayoutImpor.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.azuApp));
                break;
            case 5:
                mLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.narBar));
                mLayoutImpor.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.narApp));
                break;
            case 6:
                mLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.rojBar));
                mLayoutImpor.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.rojApp));
                break;
            case 7:
                mLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.negBar));
                mLayoutImpor.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.negApp));
                break;
            default:
                break;
        }
        TextView Txt0 = dialogView.findViewById(R.id.TitDialog);
        Txt0.setTextSize(val + 1);
        Txt0.setText(getString(R.string.tituloSincroAhora));

        TextView Txt1 = dialogView.findViewById(R.id.TxtMensaje);
        Txt1.setTextSize(val);
        // The message and the title use the same string resource.
        Txt1.setText(getString(R.string.tituloSincroAhora));

        FloatingActionButton myFabOk = dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), value, myFabOk);

        alertDialogCustom.setView(dialogView);
        final AlertDialog alertDialog = alertDialogCustom.create();
        alertDialog.show();
        myFabOk.setOnClickListener(v -> {
            alertDialog.cancel();
            // Same two-minute scheduling as enableAutoSync; a failed parse leaves the calendar at
            // the current time.
            Date currentTime = new Date();
            SimpleDateFormat formatter  = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
            SimpleDateFormat formateador = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            SimpleDateFormat formateaHora = new SimpleDateFormat("HH:mm", Locale.US);
            String fecha = formatter.format(currentTime);

            Calendar calendar = Calendar.getInstance();
            try {
                calendar.setTime(formateador.parse(fecha));
            } catch (ParseException ignored) {}
            calendar.add(Calendar.MINUTE, 2);
            String formattedDate = formateador.format(calendar.getTime());
            String formattedTime = formateaHora.format(calendar.getTime());

            AppUtils.scheduleExactAlarm(3233214, 2, formattedDate,
                    formattedTime,getActivity());

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("fechaSincro", formattedDate);
            editor.putString("horaSincro", formattedTime);
            // Besides the next-sync date and time, sincroFlag is reset to the string "0" in the
            // same apply.
            editor.putString("sincroFlag", "0");
            editor.apply();
            // The AppUtils mark calls run after the apply above, all with the activity as context.
            AppUtils.markSincroSynced(getActivity());
            AppUtils.markImgDiaSynced(getActivity());
            AppUtils.markImgDibSynced(getActivity());
            AppUtils.markImgConSynced(getActivity());
            AppUtils.markImgNotSynced(getActivity());
            AppUtils.markVozNotSynced(getActivity());
            // The new time appears in the summary only if autoSincro is on; otherwise the fixed
            // summary text stays.
            updateSummaries();
        });
    }
}
