/*
 * Reminder preference screen built from the preferencias_avisos XML. onCreatePreferences reads the
 * default shared preferences, initialises the shared DatabaseManager and then wires each entry.
 * The volume entry opens a dialog whose seek bar edits the "volNotif" integer. The delete entry
 * opens a confirmation that cancels the alarms of reminders not flagged as deleted and then
 * empties tAvisos and tAvisosGrp. Below Android O the notification entry is removed; from O on it
 * opens the system notification settings for this app.
 */
package com.lorridex.miagenda;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ReminderSettingsFragment extends PreferenceFragmentCompat {
    /**
     * Set in onCreatePreferences before any setup method runs; the click handlers read it later,
     * when the user taps an entry.
     */
    private SharedPreferences prefs;
    /**
     * Written by setupNotificationPreference; onCreatePreferences reads it afterwards to decide
     * whether to wire the settings link.
     */
    private boolean notifChannelsSupported;
    private void setupVolumePreference() {
        PreferenceScreen volumePref = findPreference("volAlarma");
        // Returning false reports the click as not handled, so the preference framework can still
        // apply its own handling.
        volumePref.setOnPreferenceClickListener(preference -> {
            showVolumeDialog();
            return false;
        });
    }
    private void setupDeleteAlertsPreference() {
        PreferenceScreen deletePref = findPreference("delAvi");
        deletePref.setOnPreferenceClickListener(preference -> {
            // Both values are stored as strings, with defaults of 16 for text size and 1 for
            // theme; a non-numeric stored value makes parseInt throw.
            int textSize = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
            int themeId = Integer.parseInt(prefs.getString("temaApp", "1"));
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.dialog_eliminar, null);
            LinearLayout layoutApp = dialogView.findViewById(R.id.EliminarDialog);
            LinearLayout layoutBar = dialogView.findViewById(R.id.LayoutCabe);
            // Theme ids 1 to 7 each set their own header and body colours; any other id leaves the
            // colours from the layout.
            switch (themeId){
                case 1:
                    layoutBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                    layoutApp.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                    break;
                case 2:
                    layoutBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                    layoutApp.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                    break;
                case 3:
                    layoutBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                    layoutApp.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                    break;
                case 4:
                    layoutBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                    layoutApp.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                    break;
                case 5:
                    layoutBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                    layoutApp.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                    break;
                case 6:
                    layoutBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                    layoutApp.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                    break;
                case 7:
                    layoutBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                    layoutApp.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
            }
            TextView tvTituloDialog = dialogView.findViewById(R.id.TitDialog);
            // The title is drawn one size step larger than the message text.
            tvTituloDialog.setTextSize(textSize + 1);
            tvTituloDialog.setText(getString(R.string.summaryEliAvisos));
            TextView tvTextoDialog = dialogView.findViewById(R.id.TxtMensaje);
            tvTextoDialog.setTextSize(textSize);
            tvTextoDialog.setText(getString(R.string.summaryEliAvisos));
            FloatingActionButton fabOKDIALOG = dialogView.findViewById(R.id.FabOk);
            AppUtils.setFabBackgroundTint(getActivity(), themeId, fabOKDIALOG);
            builder.setView(dialogView);
            AlertDialog dialog = builder.create();
            dialog.show();
            // The listener is attached after show(), which works because a click can only arrive
            // once the dialog is on screen.
            fabOKDIALOG.setOnClickListener(v -> {
                dialog.cancel();
                // The alarm codes come from tAvisos, so they must be read and their alarms
                // cancelled before the DELETE statements below remove the rows.
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                // isDel is compared with the text 'false'. Rows with any other value get no alarm
                // cancel here, but the DELETE below still removes them.
                Cursor cursor = db.rawQuery("SELECT codAvi FROM tAvisos WHERE isDel='false'", null);
                // If the table is empty, moveToFirst returns false and the loop is skipped.
                if (cursor.moveToFirst()) {
                    do {
                        AppUtils.cancelAvisoAlarm(cursor.getString(0), getActivity());
                    } while (cursor.moveToNext());
                }
                cursor.close();
                // Both tables are emptied completely, with no WHERE clause.
                db.execSQL("DELETE FROM tAvisos");
                db.execSQL("DELETE FROM tAvisosGrp");
                // After the tables are emptied, the reminder widgets are refreshed and
                // AppUtils.markSincroSynced is called with the application context.
                AppUtils.updateAviWidgets(getActivity());
                AppUtils.markSincroSynced(getActivity().getApplicationContext());
                // Pairs with the openDatabase call above; the database is closed only after all
                // reads and deletes are done.
                DatabaseManager.getInstance().closeDatabase();
            });
            return false;
        });
    }
    private void setupNotificationPreference() {
        // Build.VERSION_CODES.O is API level 26; the result is kept in the field for
        // onCreatePreferences.
        notifChannelsSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        // The entry is removed from the root screen, so "notif" has to be a direct child of it for
        // the removal to take effect.
        PreferenceGroup notifCat = getPreferenceScreen();
        Preference notifPref = getPreferenceManager().findPreference("notif");
        // The system notification settings link only exists from Android O on
        if (!notifChannelsSupported) {
            notifCat.removePreference(notifPref);
        }
    }
    private void showVolumeDialog() {
        int textSize = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
        int themeId = Integer.parseInt(prefs.getString("temaApp", "1"));
        // If the volume was never saved it defaults to 100; this value sets both the starting
        // percentage label and the seek bar position.
        int volumeValue = prefs.getInt("volNotif", 100);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_pref_volumen, null);
        LinearLayout layoutApp = dialogView.findViewById(R.id.PrefVolumen);
        LinearLayout layoutBar = dialogView.findViewById(R.id.LayoutCabe);
        SeekBar volumeBar = dialogView.findViewById(R.id.VolBar);
        // Along with the header and body colours, the seek bar background is themed; an unknown id
        // leaves all three as defined in the layout.
        switch (themeId){
            case 1:
                layoutBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                layoutApp.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                volumeBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorfondBarra01));
                break;
            case 2:
                layoutBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                layoutApp.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                volumeBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorfondBarra02));
                break;
            case 3:
                layoutBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                layoutApp.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                volumeBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorfondBarra03));
                break;
            case 4:
                layoutBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                layoutApp.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                volumeBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorfondBarra04));
                break;
            case 5:
                layoutBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                layoutApp.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                volumeBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorfondBarra05));
                break;
            case 6:
                layoutBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                layoutApp.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                volumeBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorfondBarra06));
                break;
            case 7:
                layoutBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                layoutApp.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                volumeBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorfondBarra07));
                break;
        }
        TextView dialogTitle = dialogView.findViewById(R.id.TitDialog);
        dialogTitle.setTextSize(textSize + 1);
        TextView tvPorcentaje = dialogView.findViewById(R.id.Porcentaje);
        // The text is built by string concatenation, so a stored 75 is shown as "75%".
        tvPorcentaje.setText(""+volumeValue+"%");
        tvPorcentaje.setTextSize(textSize + 2);
        // Progress is set before the change listener is attached below, so this first value does
        // not trigger onProgressChanged.
        volumeBar.setProgress(volumeValue);
        FloatingActionButton fabOKPrefVol = dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), themeId, fabOKPrefVol);
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        dialog.show();
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only the label is updated while dragging; nothing is stored until OK is pressed.
                switch (seekBar.getId()) {
                    case R.id.VolBar:
                        tvPorcentaje.setText(""+i+"%");
                        break;
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The new volume is saved only on OK. Dismissing the dialog any other way leaves
        // "volNotif" unchanged; dragging to 40 and pressing OK stores 40.
        fabOKPrefVol.setOnClickListener(v -> {
            dialog.cancel();
            int newVolume = volumeBar.getProgress();
            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("volNotif", newVolume);
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            ed.apply();
        });
    }
    private void initStorage() {
        // Must run before any getInstance() call on DatabaseManager, such as the one in the delete
        // handler.
        DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
    }
    private void setupNotificationSettingsLink() {
        // ACTION_APP_NOTIFICATION_SETTINGS and EXTRA_APP_PACKAGE belong to API 26, so the intent
        // is only built from Android O on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PreferenceScreen notifPref = findPreference("notif");
            notifPref.setOnPreferenceClickListener(preference -> {
                Intent settingsIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                // The package name tells the system settings which app's notification page to
                // open.
                settingsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
                startActivity(settingsIntent);
                return false;
            });
        }
    }
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        // The XML is loaded first so that the findPreference calls in the setup methods can find
        // their entries.
        addPreferencesFromResource(R.xml.preferencias_avisos);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        initStorage();
        // This has to run before the check below, because it is what sets notifChannelsSupported.
        setupNotificationPreference();
        setupVolumePreference();
        setupDeleteAlertsPreference();
        if (notifChannelsSupported) {
            setupNotificationSettingsLink();
        }
    }
}
