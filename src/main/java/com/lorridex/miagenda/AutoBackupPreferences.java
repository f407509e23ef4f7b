/*
 * Backs a preference screen for scheduled backups: it shows and edits the backup frequency and
 * hour in the default SharedPreferences, switches an exact alarm on or off, and links a Dropbox
 * account before backup is first enabled. Changes arrive through listeners attached in
 * onCreatePreferences. The dialogs write autoFreq or autoHora, then updateSummaries refreshes the
 * visible texts. Turning backup on goes through startBackupOrLink, which either starts OAuth or
 * calls enableAutoBackup to compute the next date and schedule alarm 1514119. onResume reads the
 * stored token, or the one the OAuth flow produced, and sets dropboxLinked, which
 * startBackupOrLink reads the next time.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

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

public class AutoBackupPreferences extends PreferenceFragmentCompat
{
    /**
     * Default shared preferences of the activity, assigned in onCreatePreferences, so every helper
     * here needs that to have run first.
     */
    private SharedPreferences prefs;
    /**
     * Set by onResume from the stored or freshly returned Dropbox token; startBackupOrLink reads
     * it to choose between starting OAuth and scheduling.
     */
    private boolean dropboxLinked = false;

    private void setupAutoFreqListener() {
        // The cast requires the autoFreq entry in preferencias_autobackup to be declared as a
        // PreferenceScreen; findPreference returns null if the key is absent.
        PreferenceScreen preference = (PreferenceScreen) findPreference("autoFreq");
        preference.setOnPreferenceClickListener(preference1 -> {
            showAutoFreqDialog();
            // Returning false reports the click as not consumed; opening the dialog is the only
            // action taken here.
            return false;
        });
    }

    private void setupAutoHoraListener() {
        PreferenceScreen preference = (PreferenceScreen) findPreference("autoHora");
        preference.setOnPreferenceClickListener(preference1 -> {
            showAutoHoraDialog();
            return false;
        });
    }

    /**
     * Computes the next run as today at autoHora, or tomorrow if that minute has already passed,
     * then schedules alarm 1514119 and stores the date and time that updateSummaries shows.
     */
    private void enableAutoBackup() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("autoBackup", true);
        editor.apply();
        ((CheckBoxPreference) findPreference("autoBackup")).setChecked(true);
        String hora = prefs.getString("autoHora", "02:00");

        Date inicioFecha = new Date();
        SimpleDateFormat fmtFecha = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String fecha = fmtFecha.format(inicioFecha);
        // Minutes since midnight; this relies on autoHora being stored as zero-padded HH:mm, so
        // 02:00 gives 2*60+0 = 120.
        int hh = Integer.parseInt(hora.substring(0, 2)) * 60 + Integer.parseInt(hora.substring(3, 5));

        SimpleDateFormat fmtHora = new SimpleDateFormat("HH:mm", Locale.US);
        String ahoraHora = fmtHora.format(inicioFecha);
        int ah = Integer.parseInt(ahoraHora.substring(0, 2)) * 60 + Integer.parseInt(ahoraHora.substring(3, 5));
        // Example: at 14:30 ah is 870, which is greater than 120, so the date moves a day ahead;
        // when ah equals hh the run stays today at that same minute.
        if (ah > hh) {
            Calendar c = Calendar.getInstance();
            try {
                // Reparsing the yyyyMMdd string gives a Calendar at midnight today; adding one
                // DATE lets Calendar roll over month and year ends.
                c.setTime(fmtFecha.parse(fecha));
            } catch (ParseException e) {
            }
            c.add(Calendar.DATE, 1);
            fecha = fmtFecha.format(c.getTime());
        }
        String a = fecha.substring(0, 4);
        String m = fecha.substring(4, 6);
        String d = fecha.substring(6, 8);
        // Rebuilt as dd/MM/yyyy, the form passed to scheduleExactAlarm and shown in the
        // autoProximo summary.
        String fechaBackup = d + "/" + m + "/" + a;
        AppUtils.scheduleExactAlarm(1514119, 1, fechaBackup, hora, getActivity());
        SharedPreferences.Editor editor2 = prefs.edit();
        editor2.putString("fechaBackup", fechaBackup);
        editor2.putString("horaBackup", hora);
        editor2.apply();
        updateSummaries();
    }

    /**
     * The annotation silences lint's warning about requesting this exemption directly;
     * onCreatePreferences calls this each time the fragment is created, but no dialog appears once
     * the package is exempt.
     */
    @SuppressLint("BatteryLife")
    private void requestBatteryExemption() {
        // -----------------------------------------------------------------
        // PETICIÓN DE IGNORAR OPTIMIZACIÓN DE BATERÍA (Doze Mode)
        // -----------------------------------------------------------------
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Obtenemos el servicio de energía
            PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);

            // Comprobamos si la app está en la lista blanca
            if (!pm.isIgnoringBatteryOptimizations(getActivity().getApplicationContext().getPackageName())) {
                // Si NO está en la lista blanca, lanzamos el diálogo del sistema
                Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getActivity().getApplicationContext().getPackageName()));
                startActivity(intent);
            }
        }
    }

    /**
     * Empties the whole dropbox-credentials file, so CLK1 is gone and loadDropboxToken returns
     * null until a new token is saved.
     */
    private void clearDropboxCredentials() {
        SharedPreferences storagePrefs = getActivity().getSharedPreferences("dropbox-credentials", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storagePrefs.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Mirrors enableAutoBackup: it stores false, unchecks the box by hand, and cancels the same
     * alarm id and code used when scheduling; the stored fechaBackup stays but is no longer shown.
     */
    private void disableAutoBackup() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("autoBackup", false);
        editor.apply();
        ((CheckBoxPreference) findPreference("autoBackup")).setChecked(false);
        AppUtils.cancelExactAlarm(1514119, 1, getActivity());
        updateSummaries();
    }

    /**
     * Refreshes the frequency, hour and next-run summaries from prefs; it is called after each
     * stored change so the screen matches what was saved.
     */
    private void updateSummaries() {
        String t = prefs.getString("autoFreq", "1");
        int fr = Integer.parseInt(t);
        String[] autoFreqNom = getResources().getStringArray(R.array.autoFreqNom);
        // autoFreq holds 1-based text, so it must lie between 1 and the length of autoFreqNom; for
        // example "3" shows autoFreqNom[2].
        findPreference("autoFreq").setSummary(" - " + autoFreqNom[fr - 1]);
        t = prefs.getString("autoHora", "02:00");
        String h = t;
        Preference preference = findPreference("autoHora");
        preference.setSummary(" - " + t);

        boolean ab = prefs.getBoolean("autoBackup", false);
        String fb = prefs.getString("fechaBackup", "00/00/0000");
        String hb = prefs.getString("horaBackup", "00:00");
        Preference proximo = findPreference("autoProximo");
        preference.setSummary(" - " + h);
        // The next-run date is shown only while backup is on; otherwise the generic summary string
        // replaces it.
        if (ab) {
           proximo.setSummary(" - " + fb + " " + hb);
        } else {
           proximo.setSummary(" - " + getString(R.string.summaryAutoProximo));
        }
    }

    /**
     * Returns the stored CLK1 value after AppUtils.decodeText, or null when nothing is stored,
     * which onResume treats as not linked.
     */
    private String loadDropboxToken() {
        SharedPreferences storagePrefs = getActivity().getSharedPreferences("dropbox-credentials", Context.MODE_PRIVATE);
        String CLK1 = storagePrefs.getString("CLK1", null);
        if (CLK1 != null) {
            CLK1 = AppUtils.decodeText(CLK1);
        }
        return CLK1;
    }

    /**
     * Shared path both for switching backup on and for rescheduling after a frequency or hour
     * change.
     */
    private void startBackupOrLink() {
        if (!dropboxLinked) { // No está dropboxLinked
            // Old credentials are cleared before the OAuth flow starts; the token it yields is
            // picked up later in onResume, when this fragment returns to the foreground.
            clearDropboxCredentials();
            Auth.startOAuth2Authentication(getActivity(), getString(R.string.dropboxApp_key));
        } else {
            enableAutoBackup();
        }
    }

    private void setupAutoBackupListener() {
        Preference autoOn = findPreference("autoBackup");
        // newValue is the checkbox's requested state, as a Boolean.
        autoOn.setOnPreferenceChangeListener((preference, newValue) -> {
            boolean ab = (boolean) newValue;
            if (ab) { // Va a estar ON
                startBackupOrLink();
            } else { // Va a estar OFF
                disableAutoBackup();
            }
            // Returning false keeps the framework from persisting newValue; enableAutoBackup and
            // disableAutoBackup write autoBackup and the checkbox themselves, so the box stays
            // unchecked while linking is pending.
            return false;
        });
    }

    /**
     * Builds a themed radio dialog of the four frequency names with the current one preselected;
     * on OK it stores the choice and reschedules if backup is on.
     */
    private void showAutoFreqDialog() {
        String t = prefs.getString("tamanoTexto", "16");
        int size = Integer.parseInt(t);
        t = prefs.getString("temaApp", "1");
        int color = Integer.parseInt(t);
        t = prefs.getString("autoFreq", "1");
        int fr = Integer.parseInt(t);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_pref_autofreq, null);
        LinearLayout pref = view.findViewById(R.id.PrefAutofreq);
        LinearLayout cabe = view.findViewById(R.id.LayoutCabe);
        // temaApp values 1 to 7 pick the header and body colors; any other value leaves the
        // layout's own backgrounds.
        switch (color) {
            case 1:
                cabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                pref.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                cabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                pref.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                cabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                pref.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                cabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                pref.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                cabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                pref.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                cabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                pref.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                cabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                pref.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }
        TextView titulo = view.findViewById(R.id.TitDialog);
        // The title is one point larger than the tamanoTexto size used for the options.
        titulo.setTextSize(size + 1);
        titulo.setText(getString(R.string.summaryAutoFreq));

        // Rd0 to Rd3 read indices 0 to 3, so autoFreqNom needs at least four entries.
        String[] autoFreqNom = getResources().getStringArray(R.array.autoFreqNom);
        RadioButton r0 = view.findViewById(R.id.Rd0);
        r0.setText("     " + autoFreqNom[0]);
        r0.setTextSize((float) size);
        RadioButton r1 = view.findViewById(R.id.Rd1);
        r1.setText("     " + autoFreqNom[1]);
        r1.setTextSize((float) size);
        RadioButton r2 = view.findViewById(R.id.Rd2);
        r2.setText("     " + autoFreqNom[2]);
        r2.setTextSize((float) size);
        RadioButton r3 = view.findViewById(R.id.Rd3);
        r3.setText("     " + autoFreqNom[3]);
        r3.setTextSize((float) size);
        final RadioGroup rb = view.findViewById(R.id.Gruporb);
        // Cleared first so that an autoFreq outside 1 to 4 leaves no option selected.
        rb.clearCheck();
        switch (fr) {
            case 1:
                rb.check(R.id.Rd0);
                break;
            case 2:
                rb.check(R.id.Rd1);
                break;
            case 3:
                rb.check(R.id.Rd2);
                break;
            case 4:
                rb.check(R.id.Rd3);
                break;
        }
        FloatingActionButton fabok = view.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), color, fabok);

        builder.setView(view);
        final AlertDialog dialog = builder.create();
        // The listener below is attached after show; it reaches rb and dialog through the final
        // locals.
        dialog.show();

        // Al terminar...
        fabok.setOnClickListener(v -> {
            dialog.cancel();
            // Defaults to 1, so pressing OK with nothing selected stores frequency 1.
            int elegido = 1;
            int idrb = rb.getCheckedRadioButtonId();
            switch (idrb) {
                case R.id.Rd0:
                    elegido = 1;
                    break;
                case R.id.Rd1:
                    elegido = 2;
                    break;
                case R.id.Rd2:
                    elegido = 3;
                    break;
                case R.id.Rd3:
                    elegido = 4;
                    break;
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("autoFreq", Integer.toString(elegido));
            editor.apply();
            updateSummaries();
            boolean ab = prefs.getBoolean("autoBackup", false);
            if (ab) {   // Ya está on, ha cambiado la frecuencia
                // The old alarm is cancelled before startBackupOrLink schedules a new one from the
                // stored autoHora, or starts linking if no token is held.
                AppUtils.cancelExactAlarm(1514119, 1, getActivity());
                startBackupOrLink();
            }
        });
    }

    /**
     * Same themed dialog pattern as showAutoFreqDialog, but with a 24-hour TimePicker preset to
     * autoHora; on OK it stores the new time and reschedules when backup is on.
     */
    private void showAutoHoraDialog() {
        String t = prefs.getString("tamanoTexto", "16");
        int size = Integer.parseInt(t);
        t = prefs.getString("temaApp", "1");
        int color = Integer.parseInt(t);
        String hora = prefs.getString("autoHora", "02:00");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_timepicker, null);
        LinearLayout relojl = view.findViewById(R.id.TimerDialog);
        LinearLayout cabe = view.findViewById(R.id.LayoutCabe);
        switch (color) {
            case 1:
                cabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                relojl.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                cabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                relojl.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                cabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                relojl.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                cabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                relojl.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                cabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                relojl.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                cabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                relojl.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                cabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                relojl.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }
        TextView titulo = view.findViewById(R.id.TitDialog);
        titulo.setTextSize(size + 1);
        titulo.setText(getString(R.string.summaryAutoHora));
        final TimePicker reloj = view.findViewById(R.id.TimePick);
        reloj.setIs24HourView(true);
        // The fixed substrings assume HH:mm, so "02:00" gives hour 2 and minute 0.
        int hh = Integer.parseInt(hora.substring(0, 2));
        int mm = Integer.parseInt(hora.substring(3, 5));
        reloj.setCurrentHour(hh);
        reloj.setCurrentMinute(mm);

        FloatingActionButton fabok = view.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), color, fabok);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Al terminar...
        fabok.setOnClickListener(v -> {
            dialog.cancel();
            String horas = Integer.toString(reloj.getCurrentHour());
            // Zero padding keeps the HH:mm shape that enableAutoBackup and this dialog parse by
            // position; hour 9 and minute 5 become "09:05".
            if (horas.length() == 1)
                horas = "0" + horas;
            String minutos = Integer.toString(reloj.getCurrentMinute());
            if (minutos.length() == 1)
                minutos = "0" + minutos;
            String HoraClicada = horas + ":" + minutos;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("autoHora", HoraClicada);
            editor.apply();
            updateSummaries();
            boolean ab = prefs.getBoolean("autoBackup", false);
            if (ab) {   // Ya está on, ha cambiado la hora
                // Same cancel-then-reschedule order as the frequency dialog, so the alarm moves to
                // the newly chosen hour.
                AppUtils.cancelExactAlarm(1514119, 1, getActivity());
                startBackupOrLink();
            }
         });
    }

    /**
     * Stores the token under CLK1 after AppUtils.encodeText; loadDropboxToken reads this value
     * back through AppUtils.decodeText.
     */
    private void saveDropboxToken(String J1) {
        SharedPreferences storagePrefs = getActivity().getSharedPreferences("dropbox-credentials", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = storagePrefs.edit();
        editor.putString("CLK1", AppUtils.encodeText(J1));
        editor.apply();
    }

    @Override
    public void onResume() {
        super.onResume();
        String clk1 = loadDropboxToken(); // Comprobar si ya tengo un token válido, desencriptado
        dropboxLinked = (clk1 != null);
        if (!dropboxLinked) {
            // Auth is asked for a token only when nothing is stored, which covers the return from
            // the OAuth flow begun in startBackupOrLink. The result is saved, and dropboxLinked
            // becomes true only if it is non-null.
            String J1 = Auth.getOAuth2Token();
            saveDropboxToken(J1);
            dropboxLinked = (J1 != null);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Order matters: the preference tree must be inflated before any findPreference call, and
        // prefs must be set before updateSummaries and the listeners read it.
        addPreferencesFromResource(R.xml.preferencias_autobackup);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        updateSummaries();
        setupAutoFreqListener();
        setupAutoHoraListener();
        setupAutoBackupListener();
        requestBatteryExemption();
    }
}
