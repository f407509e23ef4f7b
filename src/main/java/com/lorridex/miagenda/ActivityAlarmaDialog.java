/*
 * Shows a small dialog-style screen that lets the user push a reminder back by a number of
 * minutes. `onCreate` first applies the saved language, then inflates the layout and reads the
 * reminder's title, reminder text, cancel text and icon index from the launching intent. It styles
 * the views from shared preferences and wires the two buttons. The fields filled from the intent
 * are shared state: they are drawn into the header and, when OK is pressed with a minute count,
 * copied unchanged into a new one-shot `ReceiverAvisos` broadcast. That broadcast is scheduled
 * with `AlarmManager` and carries the extra code "repeticion", and the screen closes whether or
 * not an alarm was set.
 */
package com.lorridex.miagenda;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ActivityAlarmaDialog extends AppCompatActivity {

    /**
     * Set only by `readExtras` from the keys "TXT", "REM" and "CAN". They stay null when the
     * intent has no extras. They are put back under the same keys when a repeat alarm is built, so
     * the later broadcast sees the same values.
     */
    private String title, reminderText, cancelText;
    /**
     * Read from "ICO" and forwarded unchanged. It stays 0 when the intent carries no extras, so
     * the first icon is shown in that case.
     */
    private int iconIndex;

    private TextView titleView, repeatTitleView, minutesTitleView;
    private EditText minutesInput;
    private ImageView iconView;
    private FloatingActionButton okButton, cancelButton;

    /**
     * Also sets the header title, so it needs both `readExtras` and `bindViews` to have run first.
     * Index n picks the mipmap `ic_cat_nn`; for example 7 gives `ic_cat_07`. Only 0 to 83 are
     * mapped, and any other value leaves the image view's background as the layout defines it.
     */
    private void applyIcon() {
        titleView.setText(title);
        switch (iconIndex) {
            case 0:
                iconView.setBackgroundResource(R.mipmap.ic_cat_00);
                break;
            case 1:
                iconView.setBackgroundResource(R.mipmap.ic_cat_01);
                break;
            case 2:
                iconView.setBackgroundResource(R.mipmap.ic_cat_02);
                break;
            case 3:
                iconView.setBackgroundResource(R.mipmap.ic_cat_03);
                break;
            case 4:
                iconView.setBackgroundResource(R.mipmap.ic_cat_04);
                break;
            case 5:
                iconView.setBackgroundResource(R.mipmap.ic_cat_05);
                break;
            case 6:
                iconView.setBackgroundResource(R.mipmap.ic_cat_06);
                break;
            case 7:
                iconView.setBackgroundResource(R.mipmap.ic_cat_07);
                break;
            case 8:
                iconView.setBackgroundResource(R.mipmap.ic_cat_08);
                break;
            case 9:
                iconView.setBackgroundResource(R.mipmap.ic_cat_09);
                break;
            case 10:
                iconView.setBackgroundResource(R.mipmap.ic_cat_10);
                break;
            case 11:
                iconView.setBackgroundResource(R.mipmap.ic_cat_11);
                break;
            case 12:
                iconView.setBackgroundResource(R.mipmap.ic_cat_12);
                break;
            case 13:
                iconView.setBackgroundResource(R.mipmap.ic_cat_13);
                break;
            case 14:
                iconView.setBackgroundResource(R.mipmap.ic_cat_14);
                break;
            case 15:
                iconView.setBackgroundResource(R.mipmap.ic_cat_15);
                break;
            case 16:
                iconView.setBackgroundResource(R.mipmap.ic_cat_16);
                break;
            case 17:
                iconView.setBackgroundResource(R.mipmap.ic_cat_17);
                break;
            case 18:
                iconView.setBackgroundResource(R.mipmap.ic_cat_18);
                break;
            case 19:
                iconView.setBackgroundResource(R.mipmap.ic_cat_19);
                break;
            case 20:
                iconView.setBackgroundResource(R.mipmap.ic_cat_20);
                break;
            case 21:
                iconView.setBackgroundResource(R.mipmap.ic_cat_21);
                break;
            case 22:
                iconView.setBackgroundResource(R.mipmap.ic_cat_22);
                break;
            case 23:
                iconView.setBackgroundResource(R.mipmap.ic_cat_23);
                break;
            case 24:
                iconView.setBackgroundResource(R.mipmap.ic_cat_24);
                break;
            case 25:
                iconView.setBackgroundResource(R.mipmap.ic_cat_25);
                break;
            case 26:
                iconView.setBackgroundResource(R.mipmap.ic_cat_26);
                break;
            case 27:
                iconView.setBackgroundResource(R.mipmap.ic_cat_27);
                break;
            case 28:
                iconView.setBackgroundResource(R.mipmap.ic_cat_28);
                break;
            case 29:
                iconView.setBackgroundResource(R.mipmap.ic_cat_29);
                break;
            case 30:
                iconView.setBackgroundResource(R.mipmap.ic_cat_30);
                break;
            case 31:
                iconView.setBackgroundResource(R.mipmap.ic_cat_31);
                break;
            case 32:
                iconView.setBackgroundResource(R.mipmap.ic_cat_32);
                break;
            case 33:
                iconView.setBackgroundResource(R.mipmap.ic_cat_33);
                break;
            case 34:
                iconView.setBackgroundResource(R.mipmap.ic_cat_34);
                break;
            case 35:
                iconView.setBackgroundResource(R.mipmap.ic_cat_35);
                break;
            case 36:
                iconView.setBackgroundResource(R.mipmap.ic_cat_36);
                break;
            case 37:
                iconView.setBackgroundResource(R.mipmap.ic_cat_37);
                break;
            case 38:
                iconView.setBackgroundResource(R.mipmap.ic_cat_38);
                break;
            case 39:
                iconView.setBackgroundResource(R.mipmap.ic_cat_39);
                break;
            case 40:
                iconView.setBackgroundResource(R.mipmap.ic_cat_40);
                break;
            case 41:
                iconView.setBackgroundResource(R.mipmap.ic_cat_41);
                break;
            case 42:
                iconView.setBackgroundResource(R.mipmap.ic_cat_42);
                break;
            case 43:
                iconView.setBackgroundResource(R.mipmap.ic_cat_43);
                break;
            case 44:
                iconView.setBackgroundResource(R.mipmap.ic_cat_44);
                break;
            case 45:
                iconView.setBackgroundResource(R.mipmap.ic_cat_45);
                break;
            case 46:
                iconView.setBackgroundResource(R.mipmap.ic_cat_46);
                break;
            case 47:
                iconView.setBackgroundResource(R.mipmap.ic_cat_47);
                break;
            case 48:
                iconView.setBackgroundResource(R.mipmap.ic_cat_48);
                break;
            case 49:
                iconView.setBackgroundResource(R.mipmap.ic_cat_49);
                break;
            case 50:
                iconView.setBackgroundResource(R.mipmap.ic_cat_50);
                break;
            case 51:
                iconView.setBackgroundResource(R.mipmap.ic_cat_51);
                break;
            case 52:
                iconView.setBackgroundResource(R.mipmap.ic_cat_52);
                break;
            case 53:
                iconView.setBackgroundResource(R.mipmap.ic_cat_53);
                break;
            case 54:
                iconView.setBackgroundResource(R.mipmap.ic_cat_54);
                break;
            case 55:
                iconView.setBackgroundResource(R.mipmap.ic_cat_55);
                break;
            case 56:
                iconView.setBackgroundResource(R.mipmap.ic_cat_56);
                break;
            case 57:
                iconView.setBackgroundResource(R.mipmap.ic_cat_57);
                break;
            case 58:
                iconView.setBackgroundResource(R.mipmap.ic_cat_58);
                break;
            case 59:
                iconView.setBackgroundResource(R.mipmap.ic_cat_59);
                break;
            case 60:
                iconView.setBackgroundResource(R.mipmap.ic_cat_60);
                break;
            case 61:
                iconView.setBackgroundResource(R.mipmap.ic_cat_61);
                break;
            case 62:
                iconView.setBackgroundResource(R.mipmap.ic_cat_62);
                break;
            case 63:
                iconView.setBackgroundResource(R.mipmap.ic_cat_63);
                break;
            case 64:
                iconView.setBackgroundResource(R.mipmap.ic_cat_64);
                break;
            case 65:
                iconView.setBackgroundResource(R.mipmap.ic_cat_65);
                break;
            case 66:
                iconView.setBackgroundResource(R.mipmap.ic_cat_66);
                break;
            case 67:
                iconView.setBackgroundResource(R.mipmap.ic_cat_67);
                break;
            case 68:
                iconView.setBackgroundResource(R.mipmap.ic_cat_68);
                break;
            case 69:
                iconView.setBackgroundResource(R.mipmap.ic_cat_69);
                break;
            case 70:
                iconView.setBackgroundResource(R.mipmap.ic_cat_70);
                break;
            case 71:
                iconView.setBackgroundResource(R.mipmap.ic_cat_71);
                break;
            case 72:
                iconView.setBackgroundResource(R.mipmap.ic_cat_72);
                break;
            case 73:
                iconView.setBackgroundResource(R.mipmap.ic_cat_73);
                break;
            case 74:
                iconView.setBackgroundResource(R.mipmap.ic_cat_74);
                break;
            case 75:
                iconView.setBackgroundResource(R.mipmap.ic_cat_75);
                break;
            case 76:
                iconView.setBackgroundResource(R.mipmap.ic_cat_76);
                break;
            case 77:
                iconView.setBackgroundResource(R.mipmap.ic_cat_77);
                break;
            case 78:
                iconView.setBackgroundResource(R.mipmap.ic_cat_78);
                break;
            case 79:
                iconView.setBackgroundResource(R.mipmap.ic_cat_79);
                break;
            case 80:
                iconView.setBackgroundResource(R.mipmap.ic_cat_80);
                break;
            case 81:
                iconView.setBackgroundResource(R.mipmap.ic_cat_81);
                break;
            case 82:
                iconView.setBackgroundResource(R.mipmap.ic_cat_82);
                break;
            case 83:
                iconView.setBackgroundResource(R.mipmap.ic_cat_83);
                break;
        }
    }

    /**
     * Looks up views in the inflated layout, so it must run after `setContentView`; before that,
     * every lookup would find nothing. Every other helper except `readExtras` and `applyLocale`
     * relies on these fields.
     */
    private void bindViews() {
        titleView = findViewById(R.id.TitDialog);
        repeatTitleView = findViewById(R.id.TitRepetir);
        minutesTitleView = findViewById(R.id.TitMinutos);
        minutesInput = findViewById(R.id.TxtMinutos);
        iconView = findViewById(R.id.ImgIcono);
        okButton = findViewById(R.id.FabOk);
        cancelButton = findViewById(R.id.FabCancel);
    }

    /**
     * A missing bundle leaves all four fields at their defaults. A missing key inside a present
     * bundle also gives null for the strings and 0 for the icon index.
     */
    private void readExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            title = bundle.getString("TXT");
            reminderText = bundle.getString("REM");
            cancelText = bundle.getString("CAN");
            iconIndex = bundle.getInt("ICO");
        }
    }

    /**
     * Called by the OK button. When the minutes box is empty it just closes the dialog. Otherwise
     * it builds a broadcast carrying this reminder's data and sets a wake-up alarm that many
     * minutes from now.
     */
    private void scheduleRepeatAlarm() {
        if (!minutesInput.getText().toString().equals("")) {
            Date date = new Date();
            // `Locale.US` keeps the digits ASCII so `parseInt` can read them. For example, March 7
            // at 14:05:09 formats as "0307140509", giving 307140509. The largest possible value,
            // 1231235959, still fits in an int.
            SimpleDateFormat idFormat = new SimpleDateFormat("MMddHHmmss", Locale.US);
            // The time-based request code differs from second to second, so an alarm set now does
            // not replace one set at another second. Two alarms made within the same second share
            // a code.
            int id = Integer.parseInt(idFormat.format(date));
            Intent intent = new Intent(ActivityAlarmaDialog.this, ReceiverAvisos.class);
            Bundle bundle = new Bundle();
            // Marks the broadcast as a repeat so the receiver can tell it apart from other "COD"
            // values.
            bundle.putString("COD", "repeticion");
            bundle.putString("TXT", title);
            bundle.putString("REM", reminderText);
            bundle.putString("CAN", cancelText);
            bundle.putInt("ICO", iconIndex);
            intent.putExtras(bundle);
            PendingIntent pi = PendingIntent
                    .getBroadcast(ActivityAlarmaDialog.this, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            // Converts minutes to seconds; for example 5 gives 300. The text must parse as an int,
            // which the earlier empty check alone does not guarantee.
            int delay = Integer.parseInt(minutesInput.getText().toString()) * 60;
            long now = System.currentTimeMillis();
            Calendar dateAlarm = Calendar.getInstance();
            dateAlarm.setTimeInMillis(now);
            // Adds the delay to the current wall-clock time. With 300 seconds at 14:05:09, the
            // alarm time becomes 14:10:09.
            dateAlarm.add(Calendar.SECOND, delay);
            AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // If the alarm service is unavailable, nothing is scheduled, but the dialog still
            // closes below.
            if (am != null) {
                // `RTC_WAKEUP` takes a wall-clock time and wakes the device to deliver the
                // broadcast.
                am.set(AlarmManager.RTC_WAKEUP, dateAlarm.getTimeInMillis(), pi);
            }
        }
        // Runs in both branches, so pressing OK always dismisses the dialog, whether or not an
        // alarm was set.
        finish();
    }

    /**
     * OK schedules the repeat alarm, which then closes the screen; cancel only closes it and
     * schedules nothing.
     */
    private void setClickListeners() {
        okButton.setOnClickListener(v -> scheduleRepeatAlarm());
        cancelButton.setOnClickListener(v -> finish());
    }

    /**
     * Reads two preferences stored as strings and parses them as ints. Text size defaults to "16"
     * and theme defaults to "1".
     */
    private void applyStyle() {
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String textSizeStr = myPrefs.getString("tamanoTexto", "16");
        int textSize = Integer.parseInt(textSizeStr);
        String themeStr = myPrefs.getString("temaApp", "1");
        int theme = Integer.parseInt(themeStr);
        LinearLayout mainLayout = findViewById(R.id.ActivityAlarmaDialog);
        LinearLayout headerLayout = findViewById(R.id.LayoutCabe);
        // Themes 1 to 7 each set a header colour and a body colour. Any other value keeps the
        // layout's own backgrounds, but it is still passed on to the button tinting below.
        switch (theme) {
            case 1:
                headerLayout.setBackgroundColor(ContextCompat.getColor(ActivityAlarmaDialog.this, R.color.blaBar));
                mainLayout.setBackgroundColor(ContextCompat.getColor(ActivityAlarmaDialog.this, R.color.blaApp));
                break;
            case 2:
                headerLayout.setBackgroundColor(ContextCompat.getColor(ActivityAlarmaDialog.this, R.color.oliBar));
                mainLayout.setBackgroundColor(ContextCompat.getColor(ActivityAlarmaDialog.this, R.color.oliApp));
                break;
            case 3:
                headerLayout.setBackgroundColor(ContextCompat.getColor(ActivityAlarmaDialog.this, R.color.verBar));
                mainLayout.setBackgroundColor(ContextCompat.getColor(ActivityAlarmaDialog.this, R.color.verApp));
                break;
            case 4:
                headerLayout.setBackgroundColor(ContextCompat.getColor(ActivityAlarmaDialog.this, R.color.azuBar));
                mainLayout.setBackgroundColor(ContextCompat.getColor(ActivityAlarmaDialog.this, R.color.azuApp));
                break;
            case 5:
                headerLayout.setBackgroundColor(ContextCompat.getColor(ActivityAlarmaDialog.this, R.color.narBar));
                mainLayout.setBackgroundColor(ContextCompat.getColor(ActivityAlarmaDialog.this, R.color.narApp));
                break;
            case 6:
                headerLayout.setBackgroundColor(ContextCompat.getColor(ActivityAlarmaDialog.this, R.color.rojBar));
                mainLayout.setBackgroundColor(ContextCompat.getColor(ActivityAlarmaDialog.this, R.color.rojApp));
                break;
            case 7:
                headerLayout.setBackgroundColor(ContextCompat.getColor(ActivityAlarmaDialog.this, R.color.negBar));
                mainLayout.setBackgroundColor(ContextCompat.getColor(ActivityAlarmaDialog.this, R.color.negApp));
                break;
        }
        // The title is drawn two units larger than the other text; with the default 16, the title
        // is 18 and the rest are 16.
        titleView.setTextSize(textSize + 2);
        repeatTitleView.setTextSize(textSize);
        minutesTitleView.setTextSize(textSize);
        minutesInput.setTextSize(textSize);
        AppUtils.setFabBackgroundTint(this, theme, cancelButton);
        AppUtils.setFabBackgroundTint(this, theme, okButton);
        // Pressing the keyboard's done action acts like tapping OK. Returning false leaves the
        // editor's normal handling of the action in place.
        minutesInput.setOnEditorActionListener((v, id, event) -> {
            if (id == EditorInfo.IME_ACTION_DONE) {
                okButton.performClick();
            }
            return false;
        });
    }

    /**
     * The value "00" means follow the device language; any other stored value is used as a
     * language code. Resources are updated only when the current locale differs. This method must
     * run before the layout is inflated so its strings come from the chosen language.
     */
    private void applyLocale() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String lengua = prefs.getString("lengua", "00");
        if (lengua.equals("00")) {
            lengua = Locale.getDefault().getLanguage();
        }
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        Locale locale = new Locale(lengua);
        if (!conf.locale.equals(locale)) {
            conf.setLocale(locale);
            res.updateConfiguration(conf, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before `setContentView`, so this call has to stay
        // ahead of the layout inflation below.
        supportRequestWindowFeature(1);
        applyLocale();
        setContentView(R.layout.activity_alarma_dialog);
        // The order below matters. Extras are read before `applyIcon` uses them, views are bound
        // before they are styled or given listeners, and `applyStyle` attaches the done-key
        // handler that clicks `okButton`.
        readExtras();
        bindViews();
        applyStyle();
        applyIcon();
        setClickListeners();
    }
}
