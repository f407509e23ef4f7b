/*
 * Builds a new reminder from a form and stores it as one row in tAvisos. The host activity must
 * implement ReminderSaveListener. onActivityCreated prepares the database helper, reads the date
 * argument, binds views, applies preferences, loads the active group and fills in defaults before
 * it attaches click handlers. Each value row opens a themed AlertDialog whose handler writes
 * straight into the fragment's state fields. saveReminder reads those fields, may encrypt the
 * text, inserts the row, schedules an alarm if one is set and reports the event date to the
 * activity. The melody dialog lists rows from tNotifCanal and can branch into creating a new
 * notification channel.
 */
package com.lorridex.miagenda;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

// Edita un nuevo aviso
public class NewReminderFragment extends Fragment {

    /**
     * Callback the host activity must implement, because onCreate casts the activity to it.
     * saveReminder calls it once after each insert and passes eventDate in dd/MM/yyyy form as the
     * argument.
     */
    interface ReminderSaveListener {
        void onReminderSaved(String creationDate);
    }

    /**
     * A single shared callback that ignores its argument. listener holds it before onCreate
     * replaces it and again after onDetach, so a call through listener while no activity is
     * attached does nothing.
     */
    private static ReminderSaveListener noOpListener = savedText -> {};

    /**
     * Starts as the no-op and is replaced in onCreate by the attached activity. onDetach puts the
     * no-op back, so the fragment keeps no reference to an activity that has gone.
     */
    private ReminderSaveListener listener = noOpListener;

    // Declaración de widgets

    private LinearLayout colorLayout, weekdayLayout, alarmDateLayout, alarmTimeLayout, melodyLayout;

    /**
     * Free-text inputs, read only in saveReminder, where apostrophes are replaced and the text may
     * be encrypted. The title field's window token is also used there to close the soft keyboard.
     */
    private EditText titleField, remarksField;

    /**
     * Shows the chosen icon as its background resource. showIconPicker updates it together with
     * iconIndex, so the image on screen and the stored index stay in step. Tapping it opens that
     * picker.
     */
    private ImageView iconView;

    /**
     * Label and value pairs for the event date and time. The value views are clickable. They show
     * eventDate passed through AppUtils.formatDateLabel, and eventTime exactly as stored in HH:mm
     * form.
     */
    private TextView eventDateLabel, eventDateText, eventTimeLabel, eventTimeText;
    /**
     * Widget flag row. Tapping widgetText flips widgetEnabled between 1 and 0 and shows the
     * matching yes or no string.
     */
    private TextView widgetLabel, widgetText;
    /**
     * Periodicity row. periodText shows the string rdb1 to rdb9 that matches periodIndex 1 to 9.
     * Choosing option 9 also changes the weekday and update rows.
     */
    private TextView periodLabel, periodText;
    /**
     * Weekday row. It is visible only after periodicity option 9 is chosen. weekdayText lists the
     * shortened names of the days whose positions are set in weekdayMask.
     */
    private TextView weekdayLabel, weekdayText;
    /**
     * Update-option row. updateText shows act1 to act5 for updateIndex 1 to 5. It is disabled, and
     * so ignores taps, while periodicity option 9 is selected.
     */
    private TextView updateLabel, updateText;
    /**
     * Alarm on/off row. Toggling it shows or hides the alarm date, alarm time and melody rows
     * together, through their three container layouts.
     */
    private TextView alarmLabel, alarmText;
    /**
     * Alarm date and time values. Each is edited by its own picker dialog, and both are preset
     * from the event date and time whenever the alarm is switched on.
     */
    private TextView alarmDateLabel, alarmDateText, alarmTimeLabel, alarmTimeText;
    /**
     * Melody row. melodyText shows melodyName, the display name of the notification channel picked
     * from the list or just created.
     */
    private TextView melodyLabel, melodyText;

    /**
     * Floating action button that runs saveReminder on each tap. Its tint follows themeIndex
     * through AppUtils.setFabBackgroundTint.
     */
    private FloatingActionButton saveButton;

    // Variables

    private String groupId, groupName, melodyName, notificationChannelId, ringtoneUri, ringtoneTitle;
    /**
     * Form state written by the dialogs and read by saveReminder. eventDate and alarmDate are
     * dd/MM/yyyy strings and eventTime and alarmTime are HH:mm. weekdayMask is seven 0 or 1
     * characters: index 0 belongs to dia7 and indexes 1 to 6 to dia1 to dia6. creationDate is the
     * CFEC argument, or today when that is empty.
     */
    private String eventDate, eventTime, weekdayMask, alarmDate, alarmTime, encryptionKey, creationDate;
    /**
     * Integer choices, each stored as text in the row: iconIndex 0 to 83, periodIndex 1 to 9,
     * updateIndex 1 to 5, and widgetEnabled and alarmEnabled as 0 or 1. themeIndex picks the
     * colour set for every dialog and is expected to be 1 to 7.
     */
    private int iconIndex, colorIndex, periodIndex, themeIndex, updateIndex, widgetEnabled, alarmEnabled;
    /**
     * textSize is the base font size from preferences, and titles are drawn a little larger.
     * ledIndex is the LED choice 1 to 8 from the new-channel dialog. It stays 0 until that choice
     * is first confirmed.
     */
    private int textSize, ledIndex;
    /**
     * When true, title and remarks go through CryptoUtil.encryptAes with encryptionKey before the
     * insert. The value comes from the IsEncript preference, which defaults to false.
     */
    private boolean encrypted;
    /**
     * Vibration flag for a channel being created in showNewChannelDialog. It is set to false each
     * time that dialog opens and flipped by tapping its vibration row.
     */
    private boolean vibrate;

    /**
     * Looks up every form view in the fragment's inflated layout. getView() is non-null only after
     * onCreateView, which is why this runs from onActivityCreated. It must run before
     * loadPreferences and resetForm, because both call methods on these fields.
     */
    private void bindViews() {
        colorLayout = getView().findViewById(R.id.LayoutColor);
        titleField = getView().findViewById(R.id.TxtTitulo);
        remarksField = getView().findViewById(R.id.TxtRemarks);
        iconView = getView().findViewById(R.id.ImgIcono);
        eventDateLabel = getView().findViewById(R.id.TitFechaEve);
        eventDateText = getView().findViewById(R.id.TxtFechaEve);
        eventTimeLabel = getView().findViewById(R.id.TitHoraEve);
        eventTimeText = getView().findViewById(R.id.TxtHoraEve);
        widgetLabel = getView().findViewById(R.id.TitWidget);
        widgetText = getView().findViewById(R.id.TxtWidget);
        periodLabel = getView().findViewById(R.id.TitPeriodicidad);
        periodText = getView().findViewById(R.id.TxtPeriodicidad);
        weekdayLabel = getView().findViewById(R.id.TitDiaSemana);
        weekdayText = getView().findViewById(R.id.TxtDiaSemana);
        updateLabel = getView().findViewById(R.id.TitActualiza);
        updateText = getView().findViewById(R.id.TxtActualiza);
        alarmLabel = getView().findViewById(R.id.TitAlarma);
        alarmText = getView().findViewById(R.id.TxtAlarma);
        alarmDateLabel = getView().findViewById(R.id.TitFechaAlarma);
        alarmDateText = getView().findViewById(R.id.TxtFechaAlarma);
        alarmTimeLabel = getView().findViewById(R.id.TitHoraAlarma);
        alarmTimeText = getView().findViewById(R.id.TxtHoraAlarma);
        melodyLabel = getView().findViewById(R.id.TitMelodia);
        melodyText = getView().findViewById(R.id.TxtMelodia);
        weekdayLayout = getView().findViewById(R.id.LayoutDiaSemana);
        alarmDateLayout = getView().findViewById(R.id.LayoutFechaAlarma);
        alarmTimeLayout = getView().findViewById(R.id.LayoutHoraAlarma);
        melodyLayout = getView().findViewById(R.id.LayoutMelodia);
        saveButton = getView().findViewById(R.id.FabOk);
    }

    /**
     * Reads the default SharedPreferences for theme, encryption settings, text size and the active
     * group code, which defaults to 000000. Integer.parseInt throws NumberFormatException if
     * temaApp or tamanoTexto holds non-numeric text. Their defaults are 1 and 16.
     */
    private void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Obtenemos el tema de la app
        String appThemeString = prefs.getString("temaApp", "1");
        themeIndex = Integer.parseInt(appThemeString);
        // Por defecto el canal de notificación es el de los avisos
        melodyName = "Reminders Default";
        // melodyName and notificationChannelId start as the default reminders channel.
        // showMelodyDialog or a newly created channel replaces both together. saveReminder inserts
        // them as the melodia and uriMelodia columns.
        notificationChannelId = "miagenda.reminders.default";
        // Si los avisos se guardan encriptados, obtenemos la clave de seguridad
        boolean isEncrypted = prefs.getBoolean("IsEncript", false);
        encrypted = isEncrypted;
        String textKey = prefs.getString("KeyEncript", "");
        // The stored key text is passed through AppUtils.decodeText before use. It is read even
        // when encryption is off, but saveReminder uses it only when encrypted is true.
        encryptionKey = AppUtils.decodeText(textKey);
        // Obtenemos el tamaño de texto
        String textLengthString = prefs.getString("tamanoTexto", "16");
        textSize = Integer.parseInt(textLengthString);
        // Establecemos el tamaño de los widgets
        titleField.setTextSize(textSize + 2);
        eventDateLabel.setTextSize(textSize);
        eventTimeLabel.setTextSize(textSize);
        eventDateText.setTextSize(textSize);
        eventTimeText.setTextSize(textSize);
        widgetLabel.setTextSize(textSize);
        widgetText.setTextSize(textSize);
        periodLabel.setTextSize(textSize);
        periodText.setTextSize(textSize);
        weekdayLabel.setTextSize(textSize);
        weekdayText.setTextSize(textSize);
        updateLabel.setTextSize(textSize);
        updateText.setTextSize(textSize);
        alarmLabel.setTextSize(textSize);
        alarmText.setTextSize(textSize);
        alarmDateLabel.setTextSize(textSize);
        alarmDateText.setTextSize(textSize);
        alarmTimeLabel.setTextSize(textSize);
        alarmTimeText.setTextSize(textSize);
        melodyLabel.setTextSize(textSize);
        melodyText.setTextSize(textSize);
        remarksField.setTextSize(textSize);
        // Obtenemos el grupo de avisos activo
        groupId = prefs.getString("AvisosCodGrp", "000000");
        // Establecemos los fondos de pantalla
        AppUtils.setWaitingItemBackground(themeIndex, colorLayout);
        // Establecemos el color de los FABs
        AppUtils.setFabBackgroundTint(getActivity(), themeIndex, saveButton);
    }

    /**
     * Fills the form with defaults: icon 0, the received event date, the current time, widget on,
     * periodicity 1 with all seven days set, update option 1 and alarm off. The alarm date and
     * time are preset to the event values. The hidden alarm rows therefore already hold strings
     * that the pickers can parse.
     */
    private void resetForm() {
        Date date = new Date();
        // Both formatters use Locale.US so the digits stay ASCII whatever the device locale.
        // dd/MM/yyyy is the layout that every fixed-position substring in this class expects.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.US);

        // Establecemos el icono por defecto
        iconIndex = 0;
        iconView.setBackgroundResource(R.mipmap.ic_cat_00);

        // Establecemos la fecha del evento
        eventDate = dateFormatter.format(date);
        // Se establece la fecha recibida en el campo de la fecha del evento
        eventDate = creationDate;
        // The formatted current date assigned just above is replaced here by creationDate. The
        // form therefore opens on the date received in the CFEC argument, or on today when that
        // argument was empty.
        eventDateText.setText(AppUtils.formatDateLabel(eventDate));
        // Establecemos la hora del evento
        eventTime = timeFormatter.format(date);
        // The event time starts at the current clock time in HH:mm form. For example, five past
        // nine in the morning appears as 09:05.
        eventTimeText.setText(eventTime);
        // Por defecto el aviso se mostrará en el widget
        widgetEnabled = 1;
        widgetText.setText(getString(R.string.btnSi));
        // Por defecto la periodicidad es la primera opción
        periodIndex = 1;
        periodText.setText(getString(R.string.rdb1));
        // Por defecto todos los días de la semana están marcados
        weekdayMask = "1111111";
        // Each day name is cut to at most three characters for the summary. A name of three or
        // fewer characters is kept whole, so substring never reads past its end.
        String day1 = getString(R.string.dia1);
        if (day1.length() > 3) { day1 = day1.substring(0, 3); }
        String day2 = getString(R.string.dia2);
        if (day2.length() > 3) { day2 = day2.substring(0, 3); }
        String day3 = getString(R.string.dia3);
        if (day3.length() > 3) { day3 = day3.substring(0, 3); }
        String day4 = getString(R.string.dia4);
        if (day4.length() > 3) { day4 = day4.substring(0, 3); }
        String day5 = getString(R.string.dia5);
        if (day5.length() > 3) { day5 = day5.substring(0, 3); }
        String day6 = getString(R.string.dia6);
        if (day6.length() > 3) { day6 = day6.substring(0, 3); }
        String day7 = getString(R.string.dia7);
        if (day7.length() > 3) { day7 = day7.substring(0, 3); }
        String text = "";
        // The summary lists days in the order dia1 to dia6 and then dia7, which matches mask
        // indexes 1 to 6 and then 0. Each day adds a leading space. With mask 1000001 only indexes
        // 6 and 0 are set, giving a space, the dia6 abbreviation, a space and the dia7
        // abbreviation.
        if (weekdayMask.substring(1, 2).equals("1")) { text = " " + day1; }
        if (weekdayMask.substring(2, 3).equals("1")) { text = text + " " + day2; }
        if (weekdayMask.substring(3, 4).equals("1")) { text = text + " " + day3; }
        if (weekdayMask.substring(4, 5).equals("1")) { text = text + " " + day4; }
        if (weekdayMask.substring(5, 6).equals("1")) { text = text + " " + day5; }
        if (weekdayMask.substring(6, 7).equals("1")) { text = text + " " + day6; }
        if (weekdayMask.substring(0, 1).equals("1")) { text = text + " " + day7; }
        weekdayText.setText(text);
        // The weekday row starts hidden because periodicity 1 is selected. Only option 9 in
        // showPeriodicityDialog shows it.
        weekdayLayout.setVisibility(View.GONE);
        // Por defecto la opción de actualizar es la primera
        updateIndex = 1;
        updateText.setText(getString(R.string.act1));
        // Por defecto el aviso no lleva alarma
        alarmEnabled = 0;
        alarmText.setText(getString(R.string.btnNo));
        // The alarm rows start hidden to match alarmEnabled 0. toggleAlarm shows and hides the
        // same three layouts.
        alarmDateLayout.setVisibility(View.GONE);
        alarmTimeLayout.setVisibility(View.GONE);
        melodyLayout.setVisibility(View.GONE);
        // The event values are copied so the alarm pickers can parse a date and time even before
        // the alarm is switched on. If the event date changes later while the alarm stays off,
        // these copies keep the earlier value, and that value is what gets inserted.
        alarmDate = eventDate;
        alarmDateText.setText(AppUtils.formatDateLabel(alarmDate));
        alarmTime = eventTime;
        alarmTimeText.setText(alarmTime);
        // Shows the default channel name. loadPreferences sets melodyName and must therefore run
        // before this method.
        melodyText.setText(melodyName);
    }

    /**
     * Connects each value view to its editor. Every handler only changes fields and displayed
     * text. Nothing reaches the database until the floating button is pressed.
     */
    private void setupClickListeners() {
        // Definimos las acciones de los widgets

        // Al pulsar el icono se abre la ventana de dialogo para su edición
        iconView.setOnClickListener(v -> showIconPicker());

        // Al pulsar la fecha del evento se abre la ventana de dialogo para su edición
        eventDateText.setOnClickListener(v -> showEventDatePicker());

        // Al pulsar la hora del evento se abre la ventana de dialogo para su edición
        eventTimeText.setOnClickListener(v -> showEventTimePicker());

        // Si se pulsa la opción del widget se cambia
        widgetText.setOnClickListener(v -> toggleWidget());

        // Al pulsar la periodicidad se abre la ventana de dialogo para su edición
        periodText.setOnClickListener(v -> showPeriodicityDialog());

        // Al pulsar los dias de la semana se abre la ventana de dialogo para su edición
        weekdayText.setOnClickListener(v -> showWeekdayDialog());

        // Al pulsar la opción de actualizar se abre la ventana de dialogo para su edición
        updateText.setOnClickListener(v -> showUpdateOptionsDialog());

        // Si se pulsa la alarma se heredan la fecha y la hora del evento
        alarmText.setOnClickListener(v -> toggleAlarm());

        // Al pulsar la fecha de la alarma se abre la ventana de dialogo para su edición
        alarmDateText.setOnClickListener(v -> showAlarmDatePicker());

        // Al pulsar la hora de la alarma se abre la ventana de dialogo para su edición
        alarmTimeText.setOnClickListener(v -> showAlarmTimePicker());

        // Al pulsar la melodia de la alarma se abre la ventana de dialogo para su edición
        melodyText.setOnClickListener(v -> showMelodyDialog());
    }

    /**
     * Kept apart from the value handlers. Each tap runs saveReminder once, which inserts one row
     * with a fresh time-based identifier.
     */
    private void setupSaveButton() {
        // Al pulsar el botón flotante se inserta el registro en la base de datos
        saveButton.setOnClickListener(v -> saveReminder());
    }

    /**
     * Suppresses lint's BatteryLife check, because the method below sends
     * ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS directly.
     */
    @SuppressLint("BatteryLife")
    private void requestBatteryExemption() {
        // Para Android API 23 o superior, si la aplicación no está exenta de las optimizaciones
        // de la batería, abre el dialogo correspondiente para que el usuario ponga la exepción
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent;
            // Asks PowerManager whether this package is already exempt from battery optimizations.
            // The check only runs on API 23 and later, where that call exists.
            PowerManager power = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
            String packageName = getActivity().getApplicationContext().getPackageName();
            // If the package is not exempt, the system request screen starts. This happens every
            // time onActivityCreated runs until the user grants the exemption.
            if (!power.isIgnoringBatteryOptimizations(packageName)) {
                // The package: URI names this app, so the system screen asks about this package
                // and not some other one.
                intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + packageName));
                startActivity(intent);
            }
        }
    }

    /**
     * Flips alarmEnabled between 0 and 1 and shows or hides the alarm date, time and melody rows.
     * Switching on always copies eventDate and eventTime again. An alarm date or time picked
     * before the alarm was switched off is lost when it is switched back on.
     */
    private void toggleAlarm() {
        if (alarmEnabled == 0) {
            alarmEnabled = 1;
            alarmText.setText(getString(R.string.btnSi));
            alarmDateLayout.setVisibility(View.VISIBLE);
            alarmTimeLayout.setVisibility(View.VISIBLE);
            melodyLayout.setVisibility(View.VISIBLE);
            alarmDate = eventDate;
            alarmTime = eventTime;
            alarmDateText.setText(AppUtils.formatDateLabel(alarmDate));
            alarmTimeText.setText(alarmTime);
        } else {
            // Switching off only hides the rows. alarmDate and alarmTime keep their values and are
            // still inserted, with notifi stored as 0.
            alarmEnabled = 0;
            alarmText.setText(getString(R.string.btnNo));
            alarmDateLayout.setVisibility(View.GONE);
            alarmTimeLayout.setVisibility(View.GONE);
            melodyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Turns the form state into one tAvisos row, then runs its side effects in order: insert,
     * schedule the alarm if enabled, refresh widgets, update the sync marker and notify the
     * activity. All of it runs on the thread that delivered the click.
     */
    private void saveReminder() {
        // Una vez rellenado el formulario se insertan los datos en la base de datos
        String alarmId, sortingDate;

        // Ocultamos el teclado
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when the input method manager exists. The title field's
        // window token tells it which window's keyboard to close.
        if (imm != null) {
            imm.hideSoftInputFromWindow(titleField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Generamos un codigo para identificar el aviso con formato aaaammddhhmmss
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        // The identifier is the current time to the second as 14 digits in yyyyMMddHHmmss form.
        // The same string is stored as both codAvi and timeStamp, and it is passed to the alarm
        // scheduler.
        alarmId = dateFormat.format(date);
        // Obtenemos los valores de los distintos registros para insertarlos en la tabla tAvisos
        String title = titleField.getText().toString().replace("'","´");
        String remarks = remarksField.getText().toString().replace("'","´");
        melodyName = melodyName.replace("'","´");
        // Si el aviso se guarda encriptado, los campos texto serán encriptados
        if (encrypted) {
            try {
                title = CryptoUtil.encryptAes(encryptionKey, title);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                remarks = CryptoUtil.encryptAes(encryptionKey, remarks);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Builds a sort key by reordering dd/MM/yyyy into year, month and day and appending the
        // HH:mm time unchanged. A date DD/MM/YYYY with time HH:mm yields YYYYMMDDHH:mm. Every part
        // has a fixed width, so string order matches time order. eventDate must have at least ten
        // characters.
        sortingDate = eventDate.substring(6,10) + (eventDate.substring(3, 5)) + (eventDate.substring(0, 2)) + eventTime;
        // openDatabase here is matched by the closeDatabase right after the insert. The other
        // queries in this class follow the same open and close pairing.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Binds 20 values to the placeholders, and isDel is written as the literal text false.
        // Each integer choice goes through String.valueOf. The channel id goes into uriMelodia,
        // the weekday mask into diasAlarm, alarmEnabled into notifi and updateIndex into
        // procesaAvi. groupId and groupName come from loadGroup.
        db.execSQL("INSERT INTO tAvisos (codAvi, titulo, icono, color, fechaOrd, fechaEve, horaEve, fechaAvi, horaAvi, melodia, uriMelodia, diasAlarm, widget, period, notifi, procesaAvi, timeStamp, isDel, codGrp, nomGrp, remarks) VALUES " +
                "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'false', ?, ?, ?)",
                new Object[]{alarmId, title, String.valueOf(iconIndex), String.valueOf(colorIndex), sortingDate, eventDate, eventTime, alarmDate,
                        alarmTime, melodyName, notificationChannelId, weekdayMask, String.valueOf(widgetEnabled), String.valueOf(periodIndex), String.valueOf(alarmEnabled),
                        String.valueOf(updateIndex), alarmId, groupId, String.valueOf(groupName), remarks});
        DatabaseManager.getInstance().closeDatabase();
        // Si el aviso tiene la alarma activa, se programa la alarma
        if (alarmEnabled == 1) {
            // The alarm is scheduled only when the alarm switch is on, using the reminder's codAvi
            // with alarmDate and alarmTime. The row is stored either way.
            AppUtils.scheduleAvisoAlarm(alarmId, alarmDate, alarmTime, getActivity());
        }
        // Actualizamos los widgets
        AppUtils.updateAviWidgets(getActivity());
        // Indicamos que hay avisos no sincronizados
        AppUtils.markSincroSynced(getActivity().getApplicationContext());
        // Avisamos a la actividad con la fecha del evento
        listener.onReminderSaved(eventDate);
    }

    /**
     * Reads the CFEC string argument into creationDate. getArguments() must be non-null and hold
     * that key, because the value is used directly. An empty string falls back to today's date in
     * dd/MM/yyyy.
     */
    private void loadCreationDate() {
        Bundle arguments = getArguments();
        // Recogo la fecha recibida
        creationDate = arguments.getString("CFEC");
        if (creationDate.equals("")) {
            // Obtenemos la fecha actual
            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            creationDate = dateFormat.format(date);
        }
    }

    /**
     * Gives DatabaseManager a new DatabaseHelper bound to the activity. This must happen before
     * any openDatabase call, which is why onActivityCreated runs it first.
     */
    private void initDatabase() {
        DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
    }

    /**
     * Turns groupId, set by loadPreferences, into groupName and colorIndex. The code 000000 gives
     * an ungrouped reminder: empty group id and name, and colour 1. Any other code is looked up in
     * tAvisosGrp. With no matching row, groupName stays null and colorIndex stays 0.
     */
    private void loadGroup() {
        // Obtenemos los datos del grupo de avisos activo
        if (groupId.equals("000000")) {
            // Si el grupo activo es 000000 se muestran todos los avisos por lo que se establece
            // la configuración por defecto para un nuevo aviso
            groupId = "";
            groupName = "";
            colorIndex = 1;
        } else {
            // Si no es el código universal, accedemos a la base de datos
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            String selectQuery = "SELECT * FROM tAvisosGrp WHERE codGrp = ? ";
            // The group code is bound as a query argument. Because the query uses SELECT *, the
            // column positions 1 and 2 read below depend on the table's column order.
            Cursor cursor = db.rawQuery(selectQuery, new String[]{groupId});
            // Looping de los registros, aunque no debiera recorrerse más de un registro
            if (cursor.moveToFirst()) {
                // Only the first row is read, even if more rows share the code. Column 1 gives the
                // name and column 2 the colour index stored with the reminder.
                groupName = cursor.getString(1);
                colorIndex = cursor.getInt(2);
            }
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * The setup order matters. The database must be ready before loadGroup queries it, and
     * creationDate must be read before resetForm copies it. Views must be bound before
     * loadPreferences sizes them. loadPreferences sets groupId and melodyName before loadGroup and
     * resetForm use them, and handlers are attached only after the defaults are in place.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initDatabase();
        loadCreationDate();
        bindViews();
        loadPreferences();
        loadGroup();
        resetForm();
        setupClickListeners();
        setupSaveButton();
        // The battery prompt runs last, so the form is fully built before the system screen may
        // open on top of it.
        requestBatteryExemption();
    }

    /**
     * Throws IllegalStateException when the host activity does not implement ReminderSaveListener.
     * Once it passes, listener holds the activity, and saveReminder can call it with no type
     * check.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity instanceof ReminderSaveListener) {
            listener = (ReminderSaveListener) activity;
        } else {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflates without attaching to container, as fragments must. bindViews looks up the views
        // later through getView().
        return inflater.inflate(R.layout.fragment_calendar_nueva, container, false);
    }

    /**
     * Puts the no-op callback back, so listener no longer points at the detached activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = noOpListener;
    }

    //----------------------------- Listas desplegables -----------------------------

    private void showIconPicker() {
        // Creo el cuadro de dialogo de los iconos
        AlertDialog.Builder adbuIconos = new AlertDialog.Builder(getActivity());
        // Opens a grid of 84 icons numbered 0 to 83. The layout is inflated with a null parent and
        // then handed to the dialog through setView.
        View dialoglayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_avisos_icono, null);

        // The header and body backgrounds follow themeIndex. Values outside 1 to 7 match no case
        // and leave the layout's own colours. Every themed dialog in this class uses the same
        // rule.
        LinearLayout IconoDialog = dialoglayout.findViewById(R.id.IconoDialog);
        LinearLayout LayoutCabe = dialoglayout.findViewById(R.id.LayoutCabe);
        // Estableciendo los fondos de pantalla
        switch (themeIndex) {
            case 1:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                IconoDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                IconoDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                IconoDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                IconoDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                IconoDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                IconoDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                IconoDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }
        // Asignamos el titulo
        TextView TitDialog = dialoglayout.findViewById(R.id.TitDialog);
        // Dialog titles use textSize plus one. The date pickers are the exception and use plus
        // two.
        TitDialog.setTextSize(textSize + 1);
        TitDialog.setText(getString(R.string.btnImagen));
        // Variables auxiliares de los LinearLayout
        LinearLayout Icono_00 = dialoglayout.findViewById(R.id.Icono_00);
        // Each Icono_NN cell pairs with index NN and mipmap ic_cat_NN in the handlers below.
        // Adding an icon needs a layout id, a mipmap and a handler that all agree.
        LinearLayout Icono_01 = dialoglayout.findViewById(R.id.Icono_01);
        LinearLayout Icono_02 = dialoglayout.findViewById(R.id.Icono_02);
        LinearLayout Icono_03 = dialoglayout.findViewById(R.id.Icono_03);
        LinearLayout Icono_04 = dialoglayout.findViewById(R.id.Icono_04);
        LinearLayout Icono_05 = dialoglayout.findViewById(R.id.Icono_05);
        LinearLayout Icono_06 = dialoglayout.findViewById(R.id.Icono_06);
        LinearLayout Icono_07 = dialoglayout.findViewById(R.id.Icono_07);
        LinearLayout Icono_08 = dialoglayout.findViewById(R.id.Icono_08);
        LinearLayout Icono_09 = dialoglayout.findViewById(R.id.Icono_09);
        LinearLayout Icono_10 = dialoglayout.findViewById(R.id.Icono_10);
        LinearLayout Icono_11 = dialoglayout.findViewById(R.id.Icono_11);
        LinearLayout Icono_12 = dialoglayout.findViewById(R.id.Icono_12);
        LinearLayout Icono_13 = dialoglayout.findViewById(R.id.Icono_13);
        LinearLayout Icono_14 = dialoglayout.findViewById(R.id.Icono_14);
        LinearLayout Icono_15 = dialoglayout.findViewById(R.id.Icono_15);
        LinearLayout Icono_16 = dialoglayout.findViewById(R.id.Icono_16);
        LinearLayout Icono_17 = dialoglayout.findViewById(R.id.Icono_17);
        LinearLayout Icono_18 = dialoglayout.findViewById(R.id.Icono_18);
        LinearLayout Icono_19 = dialoglayout.findViewById(R.id.Icono_19);
        LinearLayout Icono_20 = dialoglayout.findViewById(R.id.Icono_20);
        LinearLayout Icono_21 = dialoglayout.findViewById(R.id.Icono_21);
        LinearLayout Icono_22 = dialoglayout.findViewById(R.id.Icono_22);
        LinearLayout Icono_23 = dialoglayout.findViewById(R.id.Icono_23);
        LinearLayout Icono_24 = dialoglayout.findViewById(R.id.Icono_24);
        LinearLayout Icono_25 = dialoglayout.findViewById(R.id.Icono_25);
        LinearLayout Icono_26 = dialoglayout.findViewById(R.id.Icono_26);
        LinearLayout Icono_27 = dialoglayout.findViewById(R.id.Icono_27);
        LinearLayout Icono_28 = dialoglayout.findViewById(R.id.Icono_28);
        LinearLayout Icono_29 = dialoglayout.findViewById(R.id.Icono_29);
        LinearLayout Icono_30 = dialoglayout.findViewById(R.id.Icono_30);
        LinearLayout Icono_31 = dialoglayout.findViewById(R.id.Icono_31);
        LinearLayout Icono_32 = dialoglayout.findViewById(R.id.Icono_32);
        LinearLayout Icono_33 = dialoglayout.findViewById(R.id.Icono_33);
        LinearLayout Icono_34 = dialoglayout.findViewById(R.id.Icono_34);
        LinearLayout Icono_35 = dialoglayout.findViewById(R.id.Icono_35);
        LinearLayout Icono_36 = dialoglayout.findViewById(R.id.Icono_36);
        LinearLayout Icono_37 = dialoglayout.findViewById(R.id.Icono_37);
        LinearLayout Icono_38 = dialoglayout.findViewById(R.id.Icono_38);
        LinearLayout Icono_39 = dialoglayout.findViewById(R.id.Icono_39);
        LinearLayout Icono_40 = dialoglayout.findViewById(R.id.Icono_40);
        LinearLayout Icono_41 = dialoglayout.findViewById(R.id.Icono_41);
        LinearLayout Icono_42 = dialoglayout.findViewById(R.id.Icono_42);
        LinearLayout Icono_43 = dialoglayout.findViewById(R.id.Icono_43);
        LinearLayout Icono_44 = dialoglayout.findViewById(R.id.Icono_44);
        LinearLayout Icono_45 = dialoglayout.findViewById(R.id.Icono_45);
        LinearLayout Icono_46 = dialoglayout.findViewById(R.id.Icono_46);
        LinearLayout Icono_47 = dialoglayout.findViewById(R.id.Icono_47);
        LinearLayout Icono_48 = dialoglayout.findViewById(R.id.Icono_48);
        LinearLayout Icono_49 = dialoglayout.findViewById(R.id.Icono_49);
        LinearLayout Icono_50 = dialoglayout.findViewById(R.id.Icono_50);
        LinearLayout Icono_51 = dialoglayout.findViewById(R.id.Icono_51);
        LinearLayout Icono_52 = dialoglayout.findViewById(R.id.Icono_52);
        LinearLayout Icono_53 = dialoglayout.findViewById(R.id.Icono_53);
        LinearLayout Icono_54 = dialoglayout.findViewById(R.id.Icono_54);
        LinearLayout Icono_55 = dialoglayout.findViewById(R.id.Icono_55);
        LinearLayout Icono_56 = dialoglayout.findViewById(R.id.Icono_56);
        LinearLayout Icono_57 = dialoglayout.findViewById(R.id.Icono_57);
        LinearLayout Icono_58 = dialoglayout.findViewById(R.id.Icono_58);
        LinearLayout Icono_59 = dialoglayout.findViewById(R.id.Icono_59);
        LinearLayout Icono_60 = dialoglayout.findViewById(R.id.Icono_60);
        LinearLayout Icono_61 = dialoglayout.findViewById(R.id.Icono_61);
        LinearLayout Icono_62 = dialoglayout.findViewById(R.id.Icono_62);
        LinearLayout Icono_63 = dialoglayout.findViewById(R.id.Icono_63);
        LinearLayout Icono_64 = dialoglayout.findViewById(R.id.Icono_64);
        LinearLayout Icono_65 = dialoglayout.findViewById(R.id.Icono_65);
        LinearLayout Icono_66 = dialoglayout.findViewById(R.id.Icono_66);
        LinearLayout Icono_67 = dialoglayout.findViewById(R.id.Icono_67);
        LinearLayout Icono_68 = dialoglayout.findViewById(R.id.Icono_68);
        LinearLayout Icono_69 = dialoglayout.findViewById(R.id.Icono_69);
        LinearLayout Icono_70 = dialoglayout.findViewById(R.id.Icono_70);
        LinearLayout Icono_71 = dialoglayout.findViewById(R.id.Icono_71);
        LinearLayout Icono_72 = dialoglayout.findViewById(R.id.Icono_72);
        LinearLayout Icono_73 = dialoglayout.findViewById(R.id.Icono_73);
        LinearLayout Icono_74 = dialoglayout.findViewById(R.id.Icono_74);
        LinearLayout Icono_75 = dialoglayout.findViewById(R.id.Icono_75);
        LinearLayout Icono_76 = dialoglayout.findViewById(R.id.Icono_76);
        LinearLayout Icono_77 = dialoglayout.findViewById(R.id.Icono_77);
        LinearLayout Icono_78 = dialoglayout.findViewById(R.id.Icono_78);
        LinearLayout Icono_79 = dialoglayout.findViewById(R.id.Icono_79);
        LinearLayout Icono_80 = dialoglayout.findViewById(R.id.Icono_80);
        LinearLayout Icono_81 = dialoglayout.findViewById(R.id.Icono_81);
        LinearLayout Icono_82 = dialoglayout.findViewById(R.id.Icono_82);
        LinearLayout Icono_83 = dialoglayout.findViewById(R.id.Icono_83);

        // The dialog is built and shown before any cell handler is attached. Every handler
        // captures it to close it, so it must exist first.
        adbuIconos.setView(dialoglayout);
        final AlertDialog dialog = adbuIconos.create();
        dialog.show();

        // Acciones de los iconos

        Icono_00.setOnClickListener(v -> {
            // Each handler closes the dialog, records the index later stored as the icono column
            // and shows the matching mipmap. iconIndex and the image on screen therefore agree.
            dialog.cancel();
            iconIndex = 0;
            iconView.setBackgroundResource(R.mipmap.ic_cat_00);
        });
        Icono_01.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 1;
            iconView.setBackgroundResource(R.mipmap.ic_cat_01);
        });
        Icono_02.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 2;
            iconView.setBackgroundResource(R.mipmap.ic_cat_02);
        });
        Icono_03.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 3;
            iconView.setBackgroundResource(R.mipmap.ic_cat_03);
        });
        Icono_04.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 4;
            iconView.setBackgroundResource(R.mipmap.ic_cat_04);
        });
        Icono_05.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 5;
            iconView.setBackgroundResource(R.mipmap.ic_cat_05);
        });
        Icono_06.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 6;
            iconView.setBackgroundResource(R.mipmap.ic_cat_06);
        });
        Icono_07.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 7;
            iconView.setBackgroundResource(R.mipmap.ic_cat_07);
        });
        Icono_08.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 8;
            iconView.setBackgroundResource(R.mipmap.ic_cat_08);
        });
        Icono_09.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 9;
            iconView.setBackgroundResource(R.mipmap.ic_cat_09);
        });
        Icono_10.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 10;
            iconView.setBackgroundResource(R.mipmap.ic_cat_10);
        });
        Icono_11.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 11;
            iconView.setBackgroundResource(R.mipmap.ic_cat_11);
        });
        Icono_12.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 12;
            iconView.setBackgroundResource(R.mipmap.ic_cat_12);
        });
        Icono_13.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 13;
            iconView.setBackgroundResource(R.mipmap.ic_cat_13);
        });
        Icono_14.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 14;
            iconView.setBackgroundResource(R.mipmap.ic_cat_14);
        });
        Icono_15.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 15;
            iconView.setBackgroundResource(R.mipmap.ic_cat_15);
        });
        Icono_16.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 16;
            iconView.setBackgroundResource(R.mipmap.ic_cat_16);
        });
        Icono_17.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 17;
            iconView.setBackgroundResource(R.mipmap.ic_cat_17);
        });
        Icono_18.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 18;
            iconView.setBackgroundResource(R.mipmap.ic_cat_18);
        });
        Icono_19.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 19;
            iconView.setBackgroundResource(R.mipmap.ic_cat_19);
        });
        Icono_20.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 20;
            iconView.setBackgroundResource(R.mipmap.ic_cat_20);
        });
        Icono_21.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 21;
            iconView.setBackgroundResource(R.mipmap.ic_cat_21);
        });
        Icono_22.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 22;
            iconView.setBackgroundResource(R.mipmap.ic_cat_22);
        });
        Icono_23.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 23;
            iconView.setBackgroundResource(R.mipmap.ic_cat_23);
        });
        Icono_24.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 24;
            iconView.setBackgroundResource(R.mipmap.ic_cat_24);
        });
        Icono_25.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 25;
            iconView.setBackgroundResource(R.mipmap.ic_cat_25);
        });
        Icono_26.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 26;
            iconView.setBackgroundResource(R.mipmap.ic_cat_26);
        });
        Icono_27.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 27;
            iconView.setBackgroundResource(R.mipmap.ic_cat_27);
        });
        Icono_28.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 28;
            iconView.setBackgroundResource(R.mipmap.ic_cat_28);
        });
        Icono_29.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 29;
            iconView.setBackgroundResource(R.mipmap.ic_cat_29);
        });
        Icono_30.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 30;
            iconView.setBackgroundResource(R.mipmap.ic_cat_30);
        });
        Icono_31.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 31;
            iconView.setBackgroundResource(R.mipmap.ic_cat_31);
        });
        Icono_32.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 32;
            iconView.setBackgroundResource(R.mipmap.ic_cat_32);
        });
        Icono_33.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 33;
            iconView.setBackgroundResource(R.mipmap.ic_cat_33);
        });
        Icono_34.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 34;
            iconView.setBackgroundResource(R.mipmap.ic_cat_34);
        });
        Icono_35.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 35;
            iconView.setBackgroundResource(R.mipmap.ic_cat_35);
        });
        Icono_36.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 36;
            iconView.setBackgroundResource(R.mipmap.ic_cat_36);
        });
        Icono_37.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 37;
            iconView.setBackgroundResource(R.mipmap.ic_cat_37);
        });
        Icono_38.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 38;
            iconView.setBackgroundResource(R.mipmap.ic_cat_38);
        });
        Icono_39.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 39;
            iconView.setBackgroundResource(R.mipmap.ic_cat_39);
        });
        Icono_40.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 40;
            iconView.setBackgroundResource(R.mipmap.ic_cat_40);
        });
        Icono_41.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 41;
            iconView.setBackgroundResource(R.mipmap.ic_cat_41);
        });
        Icono_42.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 42;
            iconView.setBackgroundResource(R.mipmap.ic_cat_42);
        });
        Icono_43.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 43;
            iconView.setBackgroundResource(R.mipmap.ic_cat_43);
        });
        Icono_44.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 44;
            iconView.setBackgroundResource(R.mipmap.ic_cat_44);
        });
        Icono_45.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 45;
            iconView.setBackgroundResource(R.mipmap.ic_cat_45);
        });
        Icono_46.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 46;
            iconView.setBackgroundResource(R.mipmap.ic_cat_46);
        });
        Icono_47.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 47;
            iconView.setBackgroundResource(R.mipmap.ic_cat_47);
        });
        Icono_48.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 48;
            iconView.setBackgroundResource(R.mipmap.ic_cat_48);
        });
        Icono_49.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 49;
            iconView.setBackgroundResource(R.mipmap.ic_cat_49);
        });
        Icono_50.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 50;
            iconView.setBackgroundResource(R.mipmap.ic_cat_50);
        });
        Icono_51.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 51;
            iconView.setBackgroundResource(R.mipmap.ic_cat_51);
        });
        Icono_52.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 52;
            iconView.setBackgroundResource(R.mipmap.ic_cat_52);
        });
        Icono_53.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 53;
            iconView.setBackgroundResource(R.mipmap.ic_cat_53);
        });
        Icono_54.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 54;
            iconView.setBackgroundResource(R.mipmap.ic_cat_54);
        });
        Icono_55.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 55;
            iconView.setBackgroundResource(R.mipmap.ic_cat_55);
        });
        Icono_56.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 56;
            iconView.setBackgroundResource(R.mipmap.ic_cat_56);
        });
        Icono_57.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 57;
            iconView.setBackgroundResource(R.mipmap.ic_cat_57);
        });
        Icono_58.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 58;
            iconView.setBackgroundResource(R.mipmap.ic_cat_58);
        });
        Icono_59.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 59;
            iconView.setBackgroundResource(R.mipmap.ic_cat_59);
        });
        Icono_60.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 60;
            iconView.setBackgroundResource(R.mipmap.ic_cat_60);
        });
        Icono_61.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 61;
            iconView.setBackgroundResource(R.mipmap.ic_cat_61);
        });
        Icono_62.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 62;
            iconView.setBackgroundResource(R.mipmap.ic_cat_62);
        });
        Icono_63.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 63;
            iconView.setBackgroundResource(R.mipmap.ic_cat_63);
        });
        Icono_64.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 64;
            iconView.setBackgroundResource(R.mipmap.ic_cat_64);
        });
        Icono_65.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 65;
            iconView.setBackgroundResource(R.mipmap.ic_cat_65);
        });
        Icono_66.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 66;
            iconView.setBackgroundResource(R.mipmap.ic_cat_66);
        });
        Icono_67.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 67;
            iconView.setBackgroundResource(R.mipmap.ic_cat_67);
        });
        Icono_68.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 68;
            iconView.setBackgroundResource(R.mipmap.ic_cat_68);
        });
        Icono_69.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 69;
            iconView.setBackgroundResource(R.mipmap.ic_cat_69);
        });
        Icono_70.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 70;
            iconView.setBackgroundResource(R.mipmap.ic_cat_70);
        });
        Icono_71.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 71;
            iconView.setBackgroundResource(R.mipmap.ic_cat_71);
        });
        Icono_72.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 72;
            iconView.setBackgroundResource(R.mipmap.ic_cat_72);
        });
        Icono_73.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 73;
            iconView.setBackgroundResource(R.mipmap.ic_cat_73);
        });
        Icono_74.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 74;
            iconView.setBackgroundResource(R.mipmap.ic_cat_74);
        });
        Icono_75.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 75;
            iconView.setBackgroundResource(R.mipmap.ic_cat_75);
        });
        Icono_76.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 76;
            iconView.setBackgroundResource(R.mipmap.ic_cat_76);
        });
        Icono_77.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 77;
            iconView.setBackgroundResource(R.mipmap.ic_cat_77);
        });
        Icono_78.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 78;
            iconView.setBackgroundResource(R.mipmap.ic_cat_78);
        });
        Icono_79.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 79;
            iconView.setBackgroundResource(R.mipmap.ic_cat_79);
        });
        Icono_80.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 80;
            iconView.setBackgroundResource(R.mipmap.ic_cat_80);
        });
        Icono_81.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 81;
            iconView.setBackgroundResource(R.mipmap.ic_cat_81);
        });
        Icono_82.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 82;
            iconView.setBackgroundResource(R.mipmap.ic_cat_82);
        });
        // The last cell. 83 is the highest index this picker can produce.
        Icono_83.setOnClickListener(v -> {
            dialog.cancel();
            iconIndex = 83;
            iconView.setBackgroundResource(R.mipmap.ic_cat_83);
        });
    }

    /**
     * Shows a themed DatePicker preset from eventDate. Confirming writes the picked day back as
     * dd/MM/yyyy. Closing the dialog any other way leaves eventDate unchanged.
     */
    private void showEventDatePicker() {

        AlertDialog.Builder databuilder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_datepicker, null);

        LinearLayout DateDialog = dialogView.findViewById(R.id.DateDialog);
        LinearLayout LayoutCabe = dialogView.findViewById(R.id.LayoutCabe);
        // Estableciendo los fondos de pantalla
        switch (themeIndex) {
            case 1:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }
        // Asignamos el titulo
        TextView TitDialog = dialogView.findViewById(R.id.TitDialog);
        TitDialog.setTextSize(textSize + 2);

        final DatePicker myDatePicker = dialogView.findViewById(R.id.DatePick);

        // Parses dd/MM/yyyy by fixed positions. DatePicker counts months from 0, so a stored month
        // of 03 becomes 2 here.
        int day = Integer.parseInt(eventDate.substring(0, 2));
        int month = Integer.parseInt(eventDate.substring(3, 5)) - 1;
        int year = Integer.parseInt(eventDate.substring(6, 10));
        myDatePicker.updateDate(year, month, day);
        FloatingActionButton FabOk = dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), themeIndex, FabOk);
        databuilder.setView(dialogView);
        AlertDialog datedialog = databuilder.create();
        datedialog.show();

        FabOk.setOnClickListener(v -> {

            // cancel only closes the dialog. The picker view keeps its values and is read
            // afterwards.
            datedialog.cancel();

            // Day and month are padded to two digits so later substring positions stay valid. The
            // picker's month 2 becomes 3 and then 03, and day 7 becomes 07.
            String TxtDia = Integer.toString(myDatePicker.getDayOfMonth());
            if (TxtDia.length() == 1) {
                TxtDia = '0' + TxtDia;
            }

            String TxtMes = Integer.toString(myDatePicker.getMonth() + 1);
            if (TxtMes.length() == 1) {
                TxtMes = '0' + TxtMes;
            }

            String TxtAno = Integer.toString(myDatePicker.getYear());
            // Changing the event date does not touch alarmDate. The alarm picks up the new date
            // only when it is switched on again in toggleAlarm.
            eventDate = TxtDia + "/" + TxtMes + "/" + TxtAno;
            eventDateText.setText(AppUtils.formatDateLabel(eventDate));
        });
    }

    /**
     * Time version of showEventDatePicker. It shows a 24-hour TimePicker preset from eventTime and
     * writes HH:mm back on confirm.
     */
    private void showEventTimePicker() {
        AlertDialog.Builder timebuilder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_timepicker, null);

        LinearLayout TimerDialog = dialogView.findViewById(R.id.TimerDialog);
        LinearLayout LayoutCabe = dialogView.findViewById(R.id.LayoutCabe);
        // Estableciendo los fondos de pantalla
        switch (themeIndex) {
            case 1:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }
        // Asignamos el titulo
        TextView TitDialog = dialogView.findViewById(R.id.TitDialog);
        TitDialog.setTextSize(textSize + 1);
        // Coloca el Timepicker en formato 24 horas
        final TimePicker myTimePicker = dialogView.findViewById(R.id.TimePick);
        // In 24-hour mode getCurrentHour returns 0 to 23. The padding below turns that into 00 to
        // 23, with no AM/PM conversion needed.
        myTimePicker.setIs24HourView(Boolean.TRUE);
        // eventTime must be HH:mm: characters 0 and 1 hold the hour, and characters 3 and 4 the
        // minute.
        int Hora = Integer.parseInt(eventTime.substring(0, 2));
        int Minuto = Integer.parseInt(eventTime.substring(3, 5));
        myTimePicker.setCurrentHour(Hora);
        myTimePicker.setCurrentMinute(Minuto);
        FloatingActionButton FabOk = dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), themeIndex, FabOk);
        timebuilder.setView(dialogView);
        AlertDialog timerdialog = timebuilder.create();
        timerdialog.show();

        FabOk.setOnClickListener(v -> {

            timerdialog.cancel();

            // Hour and minute are padded like the date parts, so 9 and 5 become 09:05.
            String TxtHora = Integer.toString(myTimePicker.getCurrentHour());
            if (TxtHora.length() == 1) {
                TxtHora = '0' + TxtHora;
            }

            String TxtMinuto = Integer.toString(myTimePicker.getCurrentMinute());
            if (TxtMinuto.length() == 1) {
                TxtMinuto = '0' + TxtMinuto;
            }
            eventTime = TxtHora + ":" + TxtMinuto;
            eventTimeText.setText(eventTime);
        });
    }

    /**
     * Same picker as showEventDatePicker, but bound to alarmDate and alarmDateText. It can only be
     * opened while the alarm rows are visible.
     */
    private void showAlarmDatePicker() {

        AlertDialog.Builder databuilder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_datepicker, null);

        LinearLayout DateDialog = dialogView.findViewById(R.id.DateDialog);
        LinearLayout LayoutCabe = dialogView.findViewById(R.id.LayoutCabe);
        switch (themeIndex) {
            case 1:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }
        TextView TitDialog = dialogView.findViewById(R.id.TitDialog);
        TitDialog.setTextSize(textSize + 2);

        final DatePicker myDatePicker = dialogView.findViewById(R.id.DatePick);

        // alarmDate holds the value copied from eventDate by resetForm or toggleAlarm, or the last
        // date picked here, all in dd/MM/yyyy form.
        int day = Integer.parseInt(alarmDate.substring(0, 2));
        int month = Integer.parseInt(alarmDate.substring(3, 5)) - 1;
        int year = Integer.parseInt(alarmDate.substring(6, 10));
        myDatePicker.updateDate(year, month, day);
        FloatingActionButton FabOk = dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), themeIndex, FabOk);
        databuilder.setView(dialogView);
        AlertDialog datedialog = databuilder.create();
        datedialog.show();

        FabOk.setOnClickListener(v -> {

            datedialog.cancel();

            String TxtDia = Integer.toString(myDatePicker.getDayOfMonth());
            if (TxtDia.length() == 1) {
                TxtDia = '0' + TxtDia;
            }

            String TxtMes = Integer.toString(myDatePicker.getMonth() + 1);
            if (TxtMes.length() == 1) {
                TxtMes = '0' + TxtMes;
            }

            String TxtAno = Integer.toString(myDatePicker.getYear());
            // Writes only alarmDate. eventDate and the sort key built in saveReminder are
            // unaffected.
            alarmDate = TxtDia + "/" + TxtMes + "/" + TxtAno;
            alarmDateText.setText(AppUtils.formatDateLabel(alarmDate));
        });
    }
    /**
     * Alarm version of showEventTimePicker, reading and writing alarmTime.
     */
    private void showAlarmTimePicker() {
        AlertDialog.Builder timebuilder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_timepicker, null);

        LinearLayout TimerDialog = dialogView.findViewById(R.id.TimerDialog);
        LinearLayout LayoutCabe = dialogView.findViewById(R.id.LayoutCabe);
        switch (themeIndex) {
            case 1:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }
        TextView TitDialog = dialogView.findViewById(R.id.TitDialog);
        TitDialog.setTextSize(textSize + 1);
        final TimePicker myTimePicker = dialogView.findViewById(R.id.TimePick);
        myTimePicker.setIs24HourView(Boolean.TRUE);
        int Hora = Integer.parseInt(alarmTime.substring(0, 2));
        int Minuto = Integer.parseInt(alarmTime.substring(3, 5));
        myTimePicker.setCurrentHour(Hora);
        myTimePicker.setCurrentMinute(Minuto);
        FloatingActionButton FabOk = dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), themeIndex, FabOk);
        timebuilder.setView(dialogView);
        AlertDialog timerdialog = timebuilder.create();
        timerdialog.show();

        FabOk.setOnClickListener(v -> {

            timerdialog.cancel();

            String TxtHora = Integer.toString(myTimePicker.getCurrentHour());
            if (TxtHora.length() == 1) {
                TxtHora = '0' + TxtHora;
            }

            String TxtMinuto = Integer.toString(myTimePicker.getCurrentMinute());
            if (TxtMinuto.length() == 1) {
                TxtMinuto = '0' + TxtMinuto;
            }
            // The HH:mm result is passed with alarmDate to AppUtils.scheduleAvisoAlarm on save,
            // but only if the alarm is on.
            alarmTime = TxtHora + ":" + TxtMinuto;
            alarmTimeText.setText(alarmTime);
        });
    }

    /**
     * Flips widgetEnabled between 0 and 1. Any value other than 0 is treated as on. The value is
     * stored as the widget column.
     */
    private void toggleWidget() {
        if (widgetEnabled == 0) {
            widgetEnabled = 1;
            widgetText.setText(getString(R.string.btnSi));
        } else {
            widgetEnabled = 0;
            widgetText.setText(getString(R.string.btnNo));
        }
    }

    /**
     * Lists nine periodicity options. Choosing one sets periodIndex and its label, and also
     * decides whether the weekday row shows and the update option can be changed.
     */
    private void showPeriodicityDialog() {
        AlertDialog.Builder iconobuilder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_avisos_periodicidad, null);
        LinearLayout PeriodicidadDialog = dialogView.findViewById(R.id.PeriodicidadDialog);
        LinearLayout LayoutCabe = dialogView.findViewById(R.id.LayoutCabe);

        switch (themeIndex) {
            case 1:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                PeriodicidadDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                PeriodicidadDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                PeriodicidadDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                PeriodicidadDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                PeriodicidadDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                PeriodicidadDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                PeriodicidadDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }
        TextView TitDialog = dialogView.findViewById(R.id.TitMenu);
        TitDialog.setTextSize(textSize + 1);
        TitDialog.setText(R.string.titPeriodicidad);
        TextView Rdb1 = dialogView.findViewById(R.id.Rdb1);
        Rdb1.setTextSize(textSize);
        TextView Rdb2 = dialogView.findViewById(R.id.Rdb2);
        Rdb2.setTextSize(textSize);
        TextView Rdb3 = dialogView.findViewById(R.id.Rdb3);
        Rdb3.setTextSize(textSize);
        TextView Rdb4 = dialogView.findViewById(R.id.Rdb4);
        Rdb4.setTextSize(textSize);
        TextView Rdb5 = dialogView.findViewById(R.id.Rdb5);
        Rdb5.setTextSize(textSize);
        TextView Rdb6 = dialogView.findViewById(R.id.Rdb6);
        Rdb6.setTextSize(textSize);
        TextView Rdb7 = dialogView.findViewById(R.id.Rdb7);
        Rdb7.setTextSize(textSize);
        TextView Rdb8 = dialogView.findViewById(R.id.Rdb8);
        Rdb8.setTextSize(textSize);
        TextView Rdb9 = dialogView.findViewById(R.id.Rdb9);
        Rdb9.setTextSize(textSize);
        // Variables auxiliares de las filas de la lista
        LinearLayout OpRdb1 = dialogView.findViewById(R.id.OpRdb1);
        LinearLayout OpRdb2 = dialogView.findViewById(R.id.OpRdb2);
        LinearLayout OpRdb3 = dialogView.findViewById(R.id.OpRdb3);
        LinearLayout OpRdb4 = dialogView.findViewById(R.id.OpRdb4);
        LinearLayout OpRdb5 = dialogView.findViewById(R.id.OpRdb5);
        LinearLayout OpRdb6 = dialogView.findViewById(R.id.OpRdb6);
        LinearLayout OpRdb7 = dialogView.findViewById(R.id.OpRdb7);
        LinearLayout OpRdb8 = dialogView.findViewById(R.id.OpRdb8);
        LinearLayout OpRdb9 = dialogView.findViewById(R.id.OpRdb9);
        // Estableciendo los fondos de pantalla
        AppUtils.setDefaultItemBackground(themeIndex, OpRdb1);
        AppUtils.setDefaultItemBackground(themeIndex, OpRdb2);
        AppUtils.setDefaultItemBackground(themeIndex, OpRdb3);
        AppUtils.setDefaultItemBackground(themeIndex, OpRdb4);
        AppUtils.setDefaultItemBackground(themeIndex, OpRdb5);
        AppUtils.setDefaultItemBackground(themeIndex, OpRdb6);
        AppUtils.setDefaultItemBackground(themeIndex, OpRdb7);
        AppUtils.setDefaultItemBackground(themeIndex, OpRdb8);
        AppUtils.setDefaultItemBackground(themeIndex, OpRdb9);
        // Variables auxiliares de los iconos de la lista
        ImageView OpImg1 = dialogView.findViewById(R.id.OpImg1);
        ImageView OpImg2 = dialogView.findViewById(R.id.OpImg2);
        ImageView OpImg3 = dialogView.findViewById(R.id.OpImg3);
        ImageView OpImg4 = dialogView.findViewById(R.id.OpImg4);
        ImageView OpImg5 = dialogView.findViewById(R.id.OpImg5);
        ImageView OpImg6 = dialogView.findViewById(R.id.OpImg6);
        ImageView OpImg7 = dialogView.findViewById(R.id.OpImg7);
        ImageView OpImg8 = dialogView.findViewById(R.id.OpImg8);
        ImageView OpImg9 = dialogView.findViewById(R.id.OpImg9);
        // Estableciendo los fondos de pantalla
        AppUtils.setContextMenuIcon(themeIndex, OpImg1);
        AppUtils.setContextMenuIcon(themeIndex, OpImg2);
        AppUtils.setContextMenuIcon(themeIndex, OpImg3);
        AppUtils.setContextMenuIcon(themeIndex, OpImg4);
        AppUtils.setContextMenuIcon(themeIndex, OpImg5);
        AppUtils.setContextMenuIcon(themeIndex, OpImg6);
        AppUtils.setContextMenuIcon(themeIndex, OpImg7);
        AppUtils.setContextMenuIcon(themeIndex, OpImg8);
        AppUtils.setContextMenuIcon(themeIndex, OpImg9);
        // Creo el cuadro de dialogo
        iconobuilder.setView(dialogView);
        final AlertDialog dialog = iconobuilder.create();
        dialog.show();
        // Accion de los mensajes
        OpRdb1.setOnClickListener(v -> {
            // Options 1 to 8 all work the same way. Each hides the weekday row and enables the
            // update option again, undoing option 9. weekdayMask keeps its last value and is still
            // stored.
            dialog.cancel();
            periodIndex = 1;
            periodText.setText(getString(R.string.rdb1));
            weekdayLayout.setVisibility(View.GONE);
            updateText.setEnabled(true);
        });
        OpRdb2.setOnClickListener(v -> {
            dialog.cancel();
            periodIndex = 2;
            periodText.setText(getString(R.string.rdb2));
            weekdayLayout.setVisibility(View.GONE);
            updateText.setEnabled(true);
        });
        OpRdb3.setOnClickListener(v -> {
            dialog.cancel();
            periodIndex = 3;
            periodText.setText(getString(R.string.rdb3));
            weekdayLayout.setVisibility(View.GONE);
            updateText.setEnabled(true);
        });
        OpRdb4.setOnClickListener(v -> {
            dialog.cancel();
            periodIndex = 4;
            periodText.setText(getString(R.string.rdb4));
            weekdayLayout.setVisibility(View.GONE);
            updateText.setEnabled(true);
        });
        OpRdb5.setOnClickListener(v -> {
            dialog.cancel();
            periodIndex = 5;
            periodText.setText(getString(R.string.rdb5));
            weekdayLayout.setVisibility(View.GONE);
            updateText.setEnabled(true);
        });
        OpRdb6.setOnClickListener(v -> {
            dialog.cancel();
            periodIndex = 6;
            periodText.setText(getString(R.string.rdb6));
            weekdayLayout.setVisibility(View.GONE);
            updateText.setEnabled(true);
        });
        OpRdb7.setOnClickListener(v -> {
            dialog.cancel();
            periodIndex = 7;
            periodText.setText(getString(R.string.rdb7));
            weekdayLayout.setVisibility(View.GONE);
            updateText.setEnabled(true);
        });
        OpRdb8.setOnClickListener(v -> {
            dialog.cancel();
            periodIndex = 8;
            periodText.setText(getString(R.string.rdb8));
            weekdayLayout.setVisibility(View.GONE);
            updateText.setEnabled(true);
        });
        OpRdb9.setOnClickListener(v -> {
            dialog.cancel();
            periodIndex = 9;
            periodText.setText(getString(R.string.rdb9));
            // Option 9 is the only one that shows the weekday row. It also resets updateIndex to 1
            // and leaves the update option disabled, since the final setEnabled(false) wins over
            // the earlier true. That option cannot be changed while option 9 stays selected.
            weekdayLayout.setVisibility(View.VISIBLE);
            updateText.setEnabled(true);
            updateIndex = 1;
            updateText.setText(getString(R.string.act1));
            updateText.setEnabled(false);
        });
    }

    /**
     * Edits weekdayMask through seven checkboxes and rebuilds the summary text on confirm. Closing
     * the dialog without confirming keeps the previous mask.
     */
    private void showWeekdayDialog() {
        AlertDialog.Builder iconobuilder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_avisos_diasemana, null);
        LinearLayout DiasemanaDialog = dialogView.findViewById(R.id.DiasemanaDialog);
        LinearLayout LayoutCabe = dialogView.findViewById(R.id.LayoutCabe);

        switch (themeIndex) {
            case 1:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                DiasemanaDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                DiasemanaDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                DiasemanaDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                DiasemanaDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                DiasemanaDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                DiasemanaDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                DiasemanaDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }
        // Asignamos el titulo
        TextView TitDialog = dialogView.findViewById(R.id.TitMenu);
        TitDialog.setTextSize(textSize + 1);
        TitDialog.setText(R.string.titDiaSemana);
        final CheckBox Dia1 = dialogView.findViewById(R.id.Dia1);
        // Checkboxes Dia1 to Dia6 read mask positions 1 to 6 and Dia7 reads position 0. The mask
        // is rebuilt below with the same mapping.
        Dia1.setChecked(weekdayMask.substring(1, 2).equals("1"));
        Dia1.setTextSize(textSize);
        final CheckBox Dia2 = dialogView.findViewById(R.id.Dia2);
        Dia2.setChecked(weekdayMask.substring(2, 3).equals("1"));
        Dia2.setTextSize(textSize);
        final CheckBox Dia3 = dialogView.findViewById(R.id.Dia3);
        Dia3.setChecked(weekdayMask.substring(3, 4).equals("1"));
        Dia3.setTextSize(textSize);
        final CheckBox Dia4 = dialogView.findViewById(R.id.Dia4);
        Dia4.setChecked(weekdayMask.substring(4, 5).equals("1"));
        Dia4.setTextSize(textSize);
        final CheckBox Dia5 = dialogView.findViewById(R.id.Dia5);
        Dia5.setChecked(weekdayMask.substring(5, 6).equals("1"));
        Dia5.setTextSize(textSize);
        final CheckBox Dia6 = dialogView.findViewById(R.id.Dia6);
        Dia6.setChecked(weekdayMask.substring(6, 7).equals("1"));
        Dia6.setTextSize(textSize);
        final CheckBox Dia7 = dialogView.findViewById(R.id.Dia7);
        Dia7.setChecked(weekdayMask.substring(0, 1).equals("1"));
        Dia7.setTextSize(textSize);
        FloatingActionButton FabOk = dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), themeIndex, FabOk);
        // Creo el cuadro de dialogo
        iconobuilder.setView(dialogView);
        final AlertDialog dialog = iconobuilder.create();
        dialog.show();

        FabOk.setOnClickListener(v -> {
            dialog.cancel();

            // The mask is rebuilt from scratch in position order, Dia7 first, so it always has
            // exactly seven characters. With every box cleared it becomes 0000000 and the summary
            // is empty.
            weekdayMask = "";
            if (Dia7.isChecked()) {
                weekdayMask += "1";
            } else {
                weekdayMask += "0";
            }
            if (Dia1.isChecked()) {
                weekdayMask += "1";
            } else {
                weekdayMask += "0";
            }
            if (Dia2.isChecked()) {
                weekdayMask += "1";
            } else {
                weekdayMask += "0";
            }
            if (Dia3.isChecked()) {
                weekdayMask += "1";
            } else {
                weekdayMask += "0";
            }
            if (Dia4.isChecked()) {
                weekdayMask += "1";
            } else {
                weekdayMask += "0";
            }
            if (Dia5.isChecked()) {
                weekdayMask += "1";
            } else {
                weekdayMask += "0";
            }
            if (Dia6.isChecked()) {
                weekdayMask += "1";
            } else {
                weekdayMask += "0";
            }
            // Uses the same truncation and order as resetForm, so the summary matches the new
            // mask.
            String day1 = getString(R.string.dia1);
            if (day1.length() > 3) { day1 = day1.substring(0, 3); }
            String day2 = getString(R.string.dia2);
            if (day2.length() > 3) { day2 = day2.substring(0, 3); }
            String day3 = getString(R.string.dia3);
            if (day3.length() > 3) { day3 = day3.substring(0, 3); }
            String day4 = getString(R.string.dia4);
            if (day4.length() > 3) { day4 = day4.substring(0, 3); }
            String day5 = getString(R.string.dia5);
            if (day5.length() > 3) { day5 = day5.substring(0, 3); }
            String day6 = getString(R.string.dia6);
            if (day6.length() > 3) { day6 = day6.substring(0, 3); }
            String day7 = getString(R.string.dia7);
            if (day7.length() > 3) { day7 = day7.substring(0, 3); }
            String text = "";
            if (weekdayMask.substring(1, 2).equals("1")) { text = " " + day1; }
            if (weekdayMask.substring(2, 3).equals("1")) { text = text + " " + day2; }
            if (weekdayMask.substring(3, 4).equals("1")) { text = text + " " + day3; }
            if (weekdayMask.substring(4, 5).equals("1")) { text = text + " " + day4; }
            if (weekdayMask.substring(5, 6).equals("1")) { text = text + " " + day5; }
            if (weekdayMask.substring(6, 7).equals("1")) { text = text + " " + day6; }
            if (weekdayMask.substring(0, 1).equals("1")) { text = text + " " + day7; }
            weekdayText.setText(text);
        });

    }

    /**
     * Five update options. Each sets updateIndex 1 to 5, stored as procesaAvi, and its label. The
     * row that opens this dialog is disabled while periodicity option 9 is chosen, so the dialog
     * cannot be opened then.
     */
    private void showUpdateOptionsDialog() {
        AlertDialog.Builder iconobuilder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_avisos_cuando_actualizar, null);

        LinearLayout CuandoActualizarDialog = dialogView.findViewById(R.id.CuandoActualizarDialog);
        LinearLayout LayoutCabe = dialogView.findViewById(R.id.LayoutCabe);
        switch (themeIndex) {
            case 1:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                CuandoActualizarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                CuandoActualizarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                CuandoActualizarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                CuandoActualizarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                CuandoActualizarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                CuandoActualizarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                CuandoActualizarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }
        // Asignamos el titulo
        TextView TitDialog = dialogView.findViewById(R.id.TitMenu);
        TitDialog.setTextSize(textSize + 1);
        TitDialog.setText(R.string.titActualiza);
        TextView Act1 = dialogView.findViewById(R.id.Act1);
        Act1.setTextSize(textSize);
        TextView Act2 = dialogView.findViewById(R.id.Act2);
        Act2.setTextSize(textSize);
        TextView Act3 = dialogView.findViewById(R.id.Act3);
        Act3.setTextSize(textSize);
        TextView Act4 = dialogView.findViewById(R.id.Act4);
        Act4.setTextSize(textSize);
        TextView Act5 = dialogView.findViewById(R.id.Act5);
        Act5.setTextSize(textSize);
        // Variables auxiliares de las filas de la lista
        LinearLayout OpAct1 = dialogView.findViewById(R.id.OpAct1);
        LinearLayout OpAct2 = dialogView.findViewById(R.id.OpAct2);
        LinearLayout OpAct3 = dialogView.findViewById(R.id.OpAct3);
        LinearLayout OpAct4 = dialogView.findViewById(R.id.OpAct4);
        LinearLayout OpAct5 = dialogView.findViewById(R.id.OpAct5);
        // Estableciendo los fondos de pantalla
        AppUtils.setDefaultItemBackground(themeIndex, OpAct1);
        AppUtils.setDefaultItemBackground(themeIndex, OpAct2);
        AppUtils.setDefaultItemBackground(themeIndex, OpAct3);
        AppUtils.setDefaultItemBackground(themeIndex, OpAct4);
        AppUtils.setDefaultItemBackground(themeIndex, OpAct5);
        // Variables auxiliares de los iconos de la lista
        ImageView OpImg1 = dialogView.findViewById(R.id.OpImg1);
        ImageView OpImg2 = dialogView.findViewById(R.id.OpImg2);
        ImageView OpImg3 = dialogView.findViewById(R.id.OpImg3);
        ImageView OpImg4 = dialogView.findViewById(R.id.OpImg4);
        ImageView OpImg5 = dialogView.findViewById(R.id.OpImg5);
        // Estableciendo los fondos de pantalla
        AppUtils.setContextMenuIcon(themeIndex, OpImg1);
        AppUtils.setContextMenuIcon(themeIndex, OpImg2);
        AppUtils.setContextMenuIcon(themeIndex, OpImg3);
        AppUtils.setContextMenuIcon(themeIndex, OpImg4);
        AppUtils.setContextMenuIcon(themeIndex, OpImg5);
        // Creo el cuadro de dialogo
        iconobuilder.setView(dialogView);
        final AlertDialog dialog = iconobuilder.create();
        dialog.show();
        // Accion de los mensajes
        OpAct1.setOnClickListener(v -> {
            dialog.cancel();
            updateIndex = 1;
            updateText.setText(getString(R.string.act1));
        });
        OpAct2.setOnClickListener(v -> {
            dialog.cancel();
            updateIndex = 2;
            updateText.setText(getString(R.string.act2));
        });
        OpAct3.setOnClickListener(v -> {
            dialog.cancel();
            updateIndex = 3;
            updateText.setText(getString(R.string.act3));
        });
        OpAct4.setOnClickListener(v -> {
            dialog.cancel();
            updateIndex = 4;
            updateText.setText(getString(R.string.act4));
        });
        OpAct5.setOnClickListener(v -> {
            dialog.cancel();
            updateIndex = 5;
            updateText.setText(getString(R.string.act5));
        });

    }

    /**
     * Lists the stored notification channels. Tapping one sets melodyName and
     * notificationChannelId together. The add button switches to showNewChannelDialog.
     */
    private void showMelodyDialog() {
        AlertDialog.Builder databuilder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_notificacion_select, null);

        LinearLayout NotificationDialog = dialogView.findViewById(R.id.NotificationDialog);
        LinearLayout LayoutCabe = dialogView.findViewById(R.id.LayoutCabe);
        switch (themeIndex) {
            case 1:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                NotificationDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                NotificationDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                NotificationDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                NotificationDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                NotificationDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                NotificationDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                NotificationDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }
        // Asignamos el titulo
        TextView TitDialog = dialogView.findViewById(R.id.TitDialog);
        TitDialog.setTextSize(textSize + 1);
        TitDialog.setText(getString(R.string.titNotif));
        // Obtenemos la lista de los canales de notificación disponibles
        ArrayList<NotificationChannelItem> notificationList = loadNotificationChannels();
        final ListView myNotificationList = dialogView.findViewById(R.id.LstDialog);
        // The adapter gets the activity and the list. The dismiss handler below asks the same
        // adapter for the ringtone it is currently playing.
        myNotificationList.setAdapter(new NotificationsAdapter(getActivity(), notificationList));
        FloatingActionButton FabMas = dialogView.findViewById(R.id.FabMas);
        AppUtils.setFabBackgroundTint(getActivity(), themeIndex, FabMas);
        // Creo el cuadro de dialogo
        databuilder.setView(dialogView);
        final AlertDialog dialog = databuilder.create();
        dialog.show();

        myNotificationList.setOnItemClickListener((parent, itemRow, position, id) -> {

            // Establecemos el nombre de la notificación y su identificador
            dialog.dismiss();
            // getItemAtPosition returns the adapter's item, cast to NotificationChannelItem. Its
            // name is shown as the melody, and its id is the value stored in uriMelodia.
            NotificationChannelItem selectedNotification = (NotificationChannelItem) myNotificationList.getItemAtPosition(position);
            melodyName = selectedNotification.getName();
            notificationChannelId = selectedNotification.getId();
            melodyText.setText(melodyName);
        });

        // Runs whenever the dialog closes, whether by selection, back press or cancel. It stops
        // any ringtone the adapter is playing, so a preview does not keep sounding after the
        // dialog is gone.
        dialog.setOnDismissListener(dialog1 -> {

            // Se ha cerrado el dialogo

            // Paramos la melodía si se estaba reproduciendo
            NotificationsAdapter adapter = (NotificationsAdapter) myNotificationList.getAdapter();
            Ringtone ringtone = adapter.getCurrentRingtone();
            if (ringtone != null) {
                ringtone.stop();
            }
        });


        FabMas.setOnClickListener(view -> {
            // Se ha pulsado el boton de añadir canal de notificación
            dialog.cancel();
            // The list dialog is cancelled first, which also runs the dismiss handler above and
            // stops any preview. Only then does the creation dialog open.
            showNewChannelDialog();
        });
    }

    /**
     * Reads every non-deleted row of tNotifCanal, sorted by nombre, by column position: id, name,
     * vibrate text, LED number, ringtone name and ringtone URI. An empty table gives an empty
     * list, not null.
     */
    private ArrayList<NotificationChannelItem> loadNotificationChannels() {
        ArrayList<NotificationChannelItem> notificationList = new ArrayList<>();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        String selectQuery = "SELECT * FROM tNotifCanal WHERE isDel ='false' ORDER BY nombre";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                NotificationChannelItem notification = new NotificationChannelItem();
                notification.setId(cursor.getString(0));
                notification.setName(cursor.getString(1));
                // The vibrate column holds text. Boolean.parseBoolean returns true only for true
                // in any letter case, and false for anything else.
                notification.setVibrate(Boolean.parseBoolean(cursor.getString(2)));
                notification.setLedColor(cursor.getInt(3));
                notification.setRingtoneName(cursor.getString(4));
                notification.setRingtoneUri(cursor.getString(5));
                notificationList.add(notification);
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        return notificationList;
    }

    /**
     * Opens a form for a new notification channel. Defaults are the bundled temple_bell sound, no
     * vibration and the first LED name. Confirming with a non-empty name creates the system
     * channel on API 26 and later, stores it in tNotifCanal and makes it the reminder's channel.
     */
    private void showNewChannelDialog() {
        // Establecemos la melodía por defecto
        Resources res = getResources();
        ringtoneUri = String.valueOf(new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(res.getResourcePackageName(R.raw.temple_bell))
                .appendPath(res.getResourceTypeName(R.raw.temple_bell))
                .appendPath(res.getResourceEntryName(R.raw.temple_bell))
                .build());
        ringtoneTitle = "Temple Bell";
        // vibrate is reset for each new channel, but ledIndex is not. It keeps the value from an
        // earlier confirmation in this fragment, or 0 if there was none.
        vibrate = false;
        // Y los leds
        String[] LedArray = this.getResources().getStringArray(R.array.LedNom);

        // Creo el cuadro de dialogo con el mensaje de Nueva Notificación
        AlertDialog.Builder adbuNuevaNotificacion = new AlertDialog.Builder(getActivity());
        View dialoglayout = getActivity().getLayoutInflater().inflate(R.layout.dialog_notificacion_nueva, null);

        LinearLayout NuevaNotifiDialog = dialoglayout.findViewById(R.id.NuevaNotifiDialog);
        LinearLayout LayoutCabe = dialoglayout.findViewById(R.id.LayoutCabe);
        switch (themeIndex) {
            case 1:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                NuevaNotifiDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                NuevaNotifiDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                NuevaNotifiDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                NuevaNotifiDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                NuevaNotifiDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                NuevaNotifiDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                NuevaNotifiDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }
        // Asignamos el titulo
        TextView TitDialog = dialoglayout.findViewById(R.id.TitDialog);
        TitDialog.setTextSize(textSize + 1);
        // Asignando valor a los titulos de los campos
        TextView TitLeds = dialoglayout.findViewById(R.id.TitLeds);
        TitLeds.setTextSize(textSize);
        TextView TitVibrar = dialoglayout.findViewById(R.id.TitVibrar);
        TitVibrar.setTextSize(textSize);

        TextView TitMelodia = dialoglayout.findViewById(R.id.TitMelodia);
        TitMelodia.setTextSize(textSize);
        // Estableciendo el tamaño de los textos
        EditText TxtTitulo = dialoglayout.findViewById(R.id.TxtTitulo);
        TxtTitulo.setTextSize(textSize);
        final TextView TxtLeds = dialoglayout.findViewById(R.id.TxtLeds);
        TxtLeds.setTextSize(textSize);
        // The LED label starts at LedArray[0] while ledIndex may still be 0. The LED dialog below
        // needs LedArray to hold at least eight names.
        TxtLeds.setText(LedArray[0]);
        final TextView TxtVibrar = dialoglayout.findViewById(R.id.TxtVibrar);
        TxtVibrar.setTextSize(textSize);
        final TextView TxtMelodia = dialoglayout.findViewById(R.id.TxtMelodia);
        TxtMelodia.setTextSize(textSize);
        TxtMelodia.setText(R.string.melodiaPorDefecto);
        FloatingActionButton FabOk = dialoglayout.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), themeIndex, FabOk);
        // Creo el cuadro de dialogo con el mensaje de Nueva Notificación
        adbuNuevaNotificacion.setView(dialoglayout);
        final AlertDialog dialog = adbuNuevaNotificacion.create();
        dialog.show();
        // Añadimos la acción al campo de los leds para que se abra la ventana de dialogo de selección
        TxtLeds.setOnClickListener(v -> {
            // Creo el cuadro de dialogo de selección de LEDs
            AlertDialog.Builder adbuPrefLed = new AlertDialog.Builder(getActivity());
            // LED picker dialog. It opens on top of the creation dialog and selects the first
            // option each time, whatever was chosen before.
            View dialoglayout1 = getActivity().getLayoutInflater().inflate(R.layout.dialog_pref_led, null);
            LinearLayout PrefLed = dialoglayout1.findViewById(R.id.PrefLed);
            LinearLayout LayoutCabe1 = dialoglayout1.findViewById(R.id.LayoutCabe);
            switch (themeIndex) {
                case 1:
                    LayoutCabe1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                    PrefLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                    break;
                case 2:
                    LayoutCabe1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                    PrefLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                    break;
                case 3:
                    LayoutCabe1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                    PrefLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                    break;
                case 4:
                    LayoutCabe1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                    PrefLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                    break;
                case 5:
                    LayoutCabe1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                    PrefLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                    break;
                case 6:
                    LayoutCabe1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                    PrefLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                    break;
                case 7:
                    LayoutCabe1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                    PrefLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                    break;
            }
            // Asignamos el titulo
            TextView TitDialog1 = dialoglayout1.findViewById(R.id.TitDialog);
            TitDialog1.setTextSize(textSize + 1);
            TitDialog1.setText(getString(R.string.summaryLed));
            // Asignando etiquetas a los radioButton
            RadioButton Rd01 = dialoglayout1.findViewById(R.id.Rd01);
            Rd01.setText("     " + LedArray[0]);
            Rd01.setTextSize(textSize);
            RadioButton Rd02 = dialoglayout1.findViewById(R.id.Rd02);
            Rd02.setText("     " + LedArray[1]);
            Rd02.setTextSize(textSize);
            RadioButton Rd03 = dialoglayout1.findViewById(R.id.Rd03);
            Rd03.setText("     " + LedArray[2]);
            Rd03.setTextSize(textSize);
            RadioButton Rd04 = dialoglayout1.findViewById(R.id.Rd04);
            Rd04.setText("     " + LedArray[3]);
            Rd04.setTextSize(textSize);
            RadioButton Rd05 = dialoglayout1.findViewById(R.id.Rd05);
            Rd05.setText("     " + LedArray[4]);
            Rd05.setTextSize(textSize);
            RadioButton Rd06 = dialoglayout1.findViewById(R.id.Rd06);
            Rd06.setText("     " + LedArray[5]);
            Rd06.setTextSize(textSize);
            RadioButton Rd07 = dialoglayout1.findViewById(R.id.Rd07);
            Rd07.setText("     " + LedArray[6]);
            Rd07.setTextSize(textSize);
            RadioButton Rd08 = dialoglayout1.findViewById(R.id.Rd08);
            Rd08.setText("     " + LedArray[7]);
            Rd08.setTextSize(textSize);
            // Creo los RadioButton
            final RadioGroup rbg = dialoglayout1.findViewById(R.id.Gruporb);
            rbg.clearCheck();
            // clearCheck followed by check makes Rd01 the selection each time the dialog opens.
            rbg.check(R.id.Rd01);

            adbuPrefLed.setView(dialoglayout1);
            final AlertDialog dialog1 = adbuPrefLed.create();
            dialog1.show();
            // Botón de aceptación
            dialoglayout1.findViewById(R.id.FabOk).setOnClickListener(v12 -> {
                dialog1.cancel();
                // led starts at 1, so Rd01, or no selection at all, maps to the first entry. Rd02
                // to Rd08 map to 2 to 8, and LedArray[led - 1] gives the matching name.
                int led = 1;
                // Function auxiliar para mirar cual está seleccionado
                switch (rbg.getCheckedRadioButtonId()) {
                    case R.id.Rd02:
                        led = 2;
                        break;
                    case R.id.Rd03:
                        led = 3;
                        break;
                    case R.id.Rd04:
                        led = 4;
                        break;
                    case R.id.Rd05:
                        led = 5;
                        break;
                    case R.id.Rd06:
                        led = 6;
                        break;
                    case R.id.Rd07:
                        led = 7;
                        break;
                    case R.id.Rd08:
                        led = 8;
                        break;
                }
                TxtLeds.setText(LedArray[led - 1]);
                // Only this confirmation changes ledIndex. The value is then saved as the ledColor
                // column and decides the channel's light colour.
                ledIndex = led;
            });
        });

        // Añadimos la acción a la opción de vibración
        TxtVibrar.setOnClickListener(v -> {
            // Each tap flips vibrate and its label. The flag is read when the channel is created
            // and saved as isVibrAvi.
            if (vibrate) {
                vibrate = false;
                TxtVibrar.setText(R.string.btnNo);
            } else {
                vibrate = true;
                TxtVibrar.setText(R.string.btnSi);
            }
        });

        // Añadimos la acción al campo de melodía para que se abra la ventana de dialogo de selección
        TxtMelodia.setOnClickListener(v -> {
            // Ringtone picker dialog. It lists system alarm sounds followed by notification sounds
            // from getRingtoneList. Choosing one replaces ringtoneUri and ringtoneTitle.
            AlertDialog.Builder databuilder = new AlertDialog.Builder(getActivity());
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_ringtone, null);

            LinearLayout RingToneDialog = dialogView.findViewById(R.id.RingToneDialog);
            LinearLayout LayoutCabe2 = dialogView.findViewById(R.id.LayoutCabe);
            switch (themeIndex) {
                case 1:
                    LayoutCabe2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                    RingToneDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                    break;
                case 2:
                    LayoutCabe2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                    RingToneDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                    break;
                case 3:
                    LayoutCabe2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                    RingToneDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                    break;
                case 4:
                    LayoutCabe2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                    RingToneDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                    break;
                case 5:
                    LayoutCabe2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                    RingToneDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                    break;
                case 6:
                    LayoutCabe2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                    RingToneDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                    break;
                case 7:
                    LayoutCabe2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                    RingToneDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                    break;
            }
            // Asignamos el titulo
            TextView TitDialog2 = dialogView.findViewById(R.id.TitDialog);
            TitDialog2.setTextSize(textSize + 1);
            TitDialog2.setText(getString(R.string.titMelodia));
            // Obtenemos la lista de melodias de notificación disponibles
            ArrayList<RingtoneItem> ringtoneList = getRingtoneList();
            final ListView myRingtoneList = dialogView.findViewById(R.id.LstDialog);
            myRingtoneList.setAdapter(new RingtonesAdapter(getActivity(), ringtoneList));
            databuilder.setView(dialogView);
            final AlertDialog dialog1 = databuilder.create();
            dialog1.show();

            // Selecting a sound closes the picker first, which runs the dismiss handler below,
            // then stores the URI and name and shows the name in the creation dialog.
            myRingtoneList.setOnItemClickListener((parent, itemRow, position, id) -> {

                // Establecemos el título de la melodía y su identificador
                dialog1.dismiss();
                RingtoneItem selectedRingtone = (RingtoneItem) myRingtoneList.getItemAtPosition(position);
                ringtoneUri = selectedRingtone.getUri();
                ringtoneTitle = selectedRingtone.getName();
                TxtMelodia.setText(ringtoneTitle);
            });
            // Stops the adapter's preview whenever the picker closes, so a ringtone started from
            // the list does not outlast the dialog.
            dialog1.setOnDismissListener(dialog2 -> {
                // Se ha cerrado el dialogo
                // Paramos la melodía si se estaba reproduciendo
                RingtonesAdapter adapter = (RingtonesAdapter) myRingtoneList.getAdapter();
                Ringtone ringtone = adapter.getCurrentRingtone();
                if (ringtone != null) {
                    ringtone.stop();
                }
            });
        });

        // Botón de aceptación
        FabOk.setOnClickListener(v -> {
            // An empty name leaves the dialog open and does nothing else. Any non-empty name, even
            // one of spaces only, goes ahead.
            if (!TxtTitulo.getText().toString().equals("")) {
                dialog.dismiss();

                // Guardando los datos
                String channelName = TxtTitulo.getText().toString().toLowerCase();
                // The id is the name in lower case with spaces turned into underscores, after a
                // fixed prefix. The visible title is the upper-case form. The name My Tone gives
                // id miagenda.reminders.my_tone and title MY TONE.
                String channelId = "miagenda.reminders." + channelName.replace(" ","_");
                String channelTitle = channelName.toUpperCase();

                // Si el dispositivo es Android Oreo 8.0 o superior se crea el canal de notificación
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    if (mNotificationManager != null) {
                        // Channels are created with IMPORTANCE_HIGH. Below API 26 no system
                        // channel is created, but the row is still saved and selected.
                        NotificationChannel channel = new NotificationChannel(channelId, channelTitle, NotificationManager.IMPORTANCE_HIGH);
                        if (vibrate) {
                            channel.enableVibration(true);
                            // Vibration pattern values alternate wait and vibrate times in
                            // milliseconds, starting with a wait. Here that is a 10 ms wait, then
                            // three 1000 ms pulses with 100 ms pauses between them, 3210 ms in
                            // all.
                            long[] vibratePattern = { 10L, 1000L, 100L, 1000L, 100L, 1000L };
                            channel.setVibrationPattern(vibratePattern);
                        } else {
                            channel.enableVibration(false);
                        }
                        // Lights are switched on first and then adjusted. ledIndex 1 turns them
                        // off, 2 to 8 set a colour resource, and 0 leaves them on with no colour
                        // set.
                        channel.enableLights(true);
                        switch (ledIndex) {
                            case 1:
                                channel.enableLights(false);
                                break;
                            case 2:
                                channel.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif02));
                                break;
                            case 3:
                                channel.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif03));
                                break;
                            case 4:
                                channel.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif04));
                                break;
                            case 5:
                                channel.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif05));
                                break;
                            case 6:
                                channel.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif06));
                                break;
                            case 7:
                                channel.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif07));
                                break;
                            case 8:
                                channel.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif08));
                                break;
                        }
                        // The sound uses notification-ringtone usage and the sonification content
                        // type. Uri.parse restores the URI string picked in the ringtone list, or
                        // the bundled default.
                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build();
                        channel.setSound(Uri.parse(ringtoneUri), audioAttributes);
                        // Registers the channel with the system under channelId, with the settings
                        // built above.
                        mNotificationManager.createNotificationChannel(channel);
                    }
                }

                // Obtenemos la marca de tiempo con formato aaaammddhhmmss
                Date date = new Date();
                // Like the reminder id, this timestamp is the current time as 14 digits in
                // yyyyMMddHHmmss form.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                String alarmId = dateFormat.format(date);
                // Obtenemos los valores de los distintos registros para insertarlos en la tabla tNotifCanal
                String title = TxtTitulo.getText().toString().replace("'","´");
                ringtoneTitle = ringtoneTitle.replace("'","´");

                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                // Stores vibrate as the text true or false, which loadNotificationChannels reads
                // back with Boolean.parseBoolean, and ledIndex as text. isDel is the literal
                // false, so the new row passes the list query's filter.
                db.execSQL("INSERT INTO tNotifCanal (idCanal, nombre, isVibrAvi, ledColor, melodia, uriMelodia, timeStamp, isDel) VALUES " +
                        "(?, ?, ?, ?, ?, ?, ?, 'false')",
                        new Object[]{channelId, title, String.valueOf(vibrate), String.valueOf(ledIndex), ringtoneTitle, ringtoneUri, alarmId});
                DatabaseManager.getInstance().closeDatabase();
                // Selects the new channel for the reminder by setting the same two fields a tap in
                // the list dialog sets.
                melodyName = title;
                notificationChannelId = channelId;
                melodyText.setText(title);
                AppUtils.markSincroSynced(getActivity().getApplicationContext());

            }

        });

    }

    /**
     * Builds the list for the ringtone picker. All alarm sounds come first, marked A, followed by
     * all notification sounds, marked N, each read from its own RingtoneManager cursor.
     */
    private ArrayList<RingtoneItem> getRingtoneList() {
        ArrayList<RingtoneItem> ringtoneList = new ArrayList<>();

        // Añadimos los sonidos Alarm
        RingtoneManager ringtoneManager = new RingtoneManager(getActivity());
        ringtoneManager.setType(RingtoneManager.TYPE_ALARM);
        // Obtenemos la lista
        Cursor cursor = ringtoneManager.getCursor();
        // Looping de todas las "Alarmas" obtenidas.
        while (cursor.moveToNext()) {
            RingtoneItem ringtone = new RingtoneItem();
            ringtone.setType("A");
            // RingtoneManager cursors hold the row id in column 0, the title in column 1 and the
            // base URI in column 2. The full URI is the base, a slash and the id, so row 42 ends
            // in /42.
            ringtone.setName(cursor.getString(1));
            ringtone.setUri(cursor.getString(2) + "/" + cursor.getString(0));
            ringtoneList.add(ringtone);
        }

        // Añadimos los sonidos de notificación
        RingtoneManager ringtoneManagerN = new RingtoneManager(getActivity());
        // A second manager is used because setType decides which kind of sound its cursor returns,
        // and the notification list needs its own cursor.
        ringtoneManagerN.setType(RingtoneManager.TYPE_NOTIFICATION);
        // Obtenemos la lista
        Cursor cursorN = ringtoneManagerN.getCursor();
        // Looping de todas las "Notificaciones" obtenidas.
        while (cursorN.moveToNext()) {
            RingtoneItem ringtone = new RingtoneItem();
            ringtone.setType("N");
            ringtone.setName(cursorN.getString(1));
            ringtone.setUri(cursorN.getString(2) + "/" + cursorN.getString(0));
            ringtoneList.add(ringtone);
        }

        return ringtoneList;
    }

}
