/*
 * Edits one existing reminder row of tAvisos, the row named by the "COD" argument.
 * onActivityCreated loads preferences and that row into fields and views. Each tappable value then
 * opens a themed dialog or flips a toggle that rewrites its field and label, and the save button
 * writes every field back with a parameterized UPDATE. The fields are the state shared by loading,
 * the dialogs and saving, so nothing reaches the database until saveAlert runs, and saveAlert then
 * cancels and, when the alarm flag is 1, reschedules the alarm, refreshes widgets and calls the
 * host through AvisoCallback. From the melody row the user can pick a stored notification channel
 * or build a new one, which is registered with NotificationManager on API 26+ and inserted into
 * tNotifCanal. Apostrophes are stored as the '´' character, and when the encryption preference is
 * on, title and remarks pass through CryptoUtil in both directions.
 */
package com.lorridex.miagenda;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Can only be hosted by an activity that implements AvisoCallback, because onCreate rejects any
 * other host. All editing state lives in plain instance fields that onActivityCreated fills when
 * the view is created. Those fields keep the loaded values until a dialog or toggle overwrites
 * them, and saveAlert reads them all at once.
 */
public class AvisoEditFragment extends Fragment {

    // Interfaz para la comunicación con la Activity
    interface AvisoCallback {
        /**
         * Called once per save, as the last step of saveAlert. By then the UPDATE, the alarm
         * cancel and reschedule and the widget refresh have all run, so the host can rely on the
         * row already being written when this fires.
         */
        void onAvisoSaved();
    }

    /**
     * Shared no-op callback, used both as the starting value and after onDetach. This keeps
     * listener from ever being null, and a save that happens after detaching calls nothing instead
     * of a stale activity.
     */
    private static AvisoCallback emptyListener = () -> {};
    /**
     * Replaced by the host activity in onCreate and called only from saveAlert.
     */
    private AvisoCallback listener = emptyListener;

    /*  VARIABLES DE INSTANCIA */
    private boolean autoColor = false, encrypted = false, vibrate;
    /**
     * Codes read from and written back to the tAvisos row. iconIndex 0..83 picks an ic_cat
     * drawable, widgetEnabled is 0 or 1, periodicity 1..9 and updateAction 1..5 match the dialog
     * options, and color is the stored color code, which no code here changes after loadAviso.
     * theme (1..7 styled) and textSize come from preferences, and ledIndex 1..8 comes from the LED
     * dialog.
     */
    private int iconIndex, color, widgetEnabled, periodicity, updateAction, textSize, ledIndex, theme;
    /**
     * Dates are dd/MM/yyyy strings and times are HH:mm strings, both parsed by fixed substring
     * positions. weekdays is a seven-character string of '0' and '1' whose first character is day
     * 7 and whose remaining six are days 1 to 6. pickedRingtoneUri and pickedRingtoneName are
     * scratch state for the new-channel dialog. channelId is the value written to the uriMelodia
     * column.
     */
    private String eventDate, eventTime, alarmDate, alarmTime, weekdays, pickedRingtoneUri, pickedRingtoneName, encryptKey, channelId, alertCode;

    /*  VISTAS */
    private EditText titleEdit, remarksEdit;
    /**
     * Value labels that double as tap targets (see setupClickListeners), plus their captions.
     * Every one is sized from the text-size preference in loadPreferences.
     */
    private TextView eventTimeText, eventDateText, widgetText,
            periodText, weekdayText, updateText, alarmText, alarmDateText, alarmTimeText, melodyText, alarmTimeLabel,
            eventDateLabel, eventTimeLabel, widgetLabel, periodLabel, weekdayLabel, updateLabel, alarmLabel, alarmDateLabel, melodyLabel;
    /**
     * Containers whose visibility follows the state. weekdayLayout is visible only for periodicity
     * 9. The alarm date, alarm time and melody layouts are visible only while the alarm flag is 1.
     * colorLayout carries the color background chosen in loadAviso.
     */
    private LinearLayout colorLayout, weekdayLayout, alarmDateLayout, alarmTimeLayout, melodyLayout;
    /**
     * Shows the drawable for iconIndex and opens the icon picker when tapped.
     */
    private ImageView iconImage;
    /**
     * Save button. loadPreferences tints it for the theme, and it is wired to saveAlert as the
     * last setup step.
     */
    private FloatingActionButton okButton;
    /**
     * Holds 0 or 1. It is saved into the notifi column and decides whether saveAlert schedules the
     * alarm again.
     */
    private int alarmEnabled;
    /**
     * Label saved in the melodia column. It holds the ringtone name of a channel picked from the
     * list, or the title of a channel just created here.
     */
    private String melodyName;

    /**
     * Resolving the callback here, before any view exists, makes a wrong host fail at once with
     * IllegalStateException instead of at the first save.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        FragmentActivity activity = getActivity();
        if (activity instanceof AvisoCallback) {
            listener = (AvisoCallback) activity;
        } else {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Switching back to the no-op drops the reference to the detached activity, so later code
        // in this fragment cannot call into it.
        listener = emptyListener;
    }

    /**
     * Runs the setup steps in an order that matters. The database helper must be registered before
     * loadAviso queries, and the "COD" argument must be read before the query uses it. Views must
     * be bound before loadPreferences sizes them. Preferences (encryption flag and key, autoColor,
     * theme) must be loaded before loadAviso decrypts and colors the row.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initDatabase();
        readArguments();
        bindViews();          // findViewById y guardar referencias
        loadPreferences();    // aplicar tema y tamaño de texto
        loadAviso();          // cargar datos desde bd
        setupClickListeners();// configurar onClickListeners
        setupSaveButton();    // botón guardar
    }

    /**
     * Only inflates the layout, with attachToRoot false because the fragment manager attaches it.
     * The view lookups happen later in bindViews through getView(), once this view has been
     * returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Infla el layout del fragmento
        View view = inflater.inflate(R.layout.fragment_avisos_edita, container, false);
        return view;
    }

    /*   Métodos auxiliares   */

    private void initDatabase() {
        // Inicializar la base de datos
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        // Supplies a new DatabaseHelper to DatabaseManager each time the view is created. Every
        // later DatabaseManager.getInstance() call in this class runs after this one.
        DatabaseManager.initializeInstance2(dbHelper);
    }

    /**
     * Caches every view that later steps touch. loadPreferences, loadAviso and the listeners use
     * these fields without null checks, so this must run first. Each lookup goes through
     * getView(), so the view from onCreateView must already exist.
     */
    private void bindViews() {
        // Enlazar vistas con sus IDs
        colorLayout = getView().findViewById(R.id.LayoutColor);
        titleEdit = getView().findViewById(R.id.TxtTitulo);
        remarksEdit = getView().findViewById(R.id.TxtRemarks);
        iconImage = getView().findViewById(R.id.ImgIcono);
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
        okButton = getView().findViewById(R.id.FabOk);
    }

    private void readArguments() {
        // Obtener argumentos pasados al fragmento
        Bundle args = getArguments();
        // The fragment must be created with an arguments Bundle, since getArguments() is used
        // without a null check. The "COD" string becomes alertCode, the row key used by loadAviso,
        // by the UPDATE in saveAlert and by the alarm cancel and schedule calls.
        alertCode = args.getString("COD");
    }

    /**
     * Copies the display and encryption settings into fields before loadAviso needs them. Theme
     * and text size are stored as strings and parsed here, so a non-numeric value throws
     * NumberFormatException. The defaults are theme 1 and size 16, which makes the title 18.
     */
    private void loadPreferences() {
        // Cargar preferencias desde SharedPreferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        autoColor = prefs.getBoolean("IsAutoColor", false);
        theme = Integer.parseInt(prefs.getString("temaApp", "1"));
        encrypted = prefs.getBoolean("IsEncript", false);
        encryptKey = prefs.getString("KeyEncript","");
        // The stored key goes through AppUtils.decodeText first. The decoded value is what
        // CryptoUtil receives in both loadAviso and saveAlert.
        encryptKey = AppUtils.decodeText(encryptKey);
        textSize = Integer.parseInt(prefs.getString("tamanoTexto", "16"));

        // Aplicar tamaño de texto
        titleEdit.setTextSize(textSize + 2);
        // TextView.setTextSize(float) takes scaled pixels (sp), so every label also follows the
        // system font-size setting on top of this preference.
        alarmLabel.setTextSize(textSize);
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
        alarmText.setTextSize(textSize);
        alarmDateLabel.setTextSize(textSize);
        alarmDateText.setTextSize(textSize);
        alarmTimeLabel.setTextSize(textSize);
        alarmTimeText.setTextSize(textSize);
        melodyLabel.setTextSize(textSize);
        melodyText.setTextSize(textSize);
        remarksEdit.setTextSize(textSize);

        //Configra el boton OK
        AppUtils.setFabBackgroundTint(getActivity(), theme, okButton);
    }

    /**
     * Loads the row for alertCode into fields and views. Columns are read by position, so the
     * tAvisos column order must stay as read here: 1 title, 2 icon, 3 color, 5 event date, 6 event
     * time, 7 alarm date, 8 alarm time, 9 melody name, 10 channel id, 11 weekdays, 12 widget, 13
     * periodicity, 14 alarm flag, 15 update action, 20 remarks. Only the first matching row is
     * used.
     */
    private void loadAviso() {
        // Consulta SQL para obtener los datos del aviso
        DatabaseManager dm = DatabaseManager.getInstance();
        SQLiteDatabase db = dm.openDatabase();
        String consulta = "SELECT * FROM tAvisos WHERE codAvi = '" + alertCode + "' " ;

        Cursor c = db.rawQuery(consulta, null);
        // moveToFirst is false when no row matches. In that case nothing below runs, so the fields
        // keep their defaults (null strings and zero codes) and the views keep their layout text.
        if (c.moveToFirst()) {
            // Descifra el título y las observaciones si el cifrado está activado
            String title = c.getString(1);
            String remarks = c.getString(20);
            // With encryption on, both stored values are decrypted. If either decryption throws,
            // the error is printed and that value stays exactly as stored, so the screen still
            // opens and shows the raw text.
            if(encrypted){
                try {
                    title = CryptoUtil.decryptHex(encryptKey, title);
                } catch (Exception exceptionTit) {
                    exceptionTit.printStackTrace();
                }
                try {
                    remarks = CryptoUtil.decryptHex(encryptKey, remarks);
                } catch (Exception exceptionRem) {
                    exceptionRem.printStackTrace();
                }
            }

            // Se reemplaza el carácter usado internamente con la comilla simple
            title = title.replace("´","'");
            // This runs after decryption because saveAlert substitutes '´' for apostrophes before
            // it encrypts. Undoing the two steps in the opposite order restores the typed text.
            remarks = remarks.replace("´","'");

            // Asigno el título a su TextView
            titleEdit.setText(title);
            remarksEdit.setText(remarks);

            // Asigno el icono según el indicador obtenido de la base de datos
            iconIndex = c.getInt(2);
            // Maps 0..83 to the ic_cat drawable with the same number. 00 to 07 are octal literals
            // equal to 0 to 7. A value outside 0..83 matches no case and leaves the image
            // background as it was.
            switch (iconIndex){
                case 00: {iconImage.setBackgroundResource(R.mipmap.ic_cat_00); break;}
                case 01: {iconImage.setBackgroundResource(R.mipmap.ic_cat_01); break;}
                case 02: {iconImage.setBackgroundResource(R.mipmap.ic_cat_02); break;}
                case 03: {iconImage.setBackgroundResource(R.mipmap.ic_cat_03); break;}
                case 04: {iconImage.setBackgroundResource(R.mipmap.ic_cat_04); break;}
                case 05: {iconImage.setBackgroundResource(R.mipmap.ic_cat_05); break;}
                case 06: {iconImage.setBackgroundResource(R.mipmap.ic_cat_06); break;}
                case 07: {iconImage.setBackgroundResource(R.mipmap.ic_cat_07); break;}
                // From 8 on the cases are written in decimal, because 08 and 09 are not valid
                // octal literals in Java.
                case 8: {iconImage.setBackgroundResource(R.mipmap.ic_cat_08); break;}
                case 9: {iconImage.setBackgroundResource(R.mipmap.ic_cat_09); break;}
                case 10: {iconImage.setBackgroundResource(R.mipmap.ic_cat_10); break;}
                case 11: {iconImage.setBackgroundResource(R.mipmap.ic_cat_11); break;}
                case 12: {iconImage.setBackgroundResource(R.mipmap.ic_cat_12); break;}
                case 13: {iconImage.setBackgroundResource(R.mipmap.ic_cat_13); break;}
                case 14: {iconImage.setBackgroundResource(R.mipmap.ic_cat_14); break;}
                case 15: {iconImage.setBackgroundResource(R.mipmap.ic_cat_15); break;}
                case 16: {iconImage.setBackgroundResource(R.mipmap.ic_cat_16); break;}
                case 17: {iconImage.setBackgroundResource(R.mipmap.ic_cat_17); break;}
                case 18: {iconImage.setBackgroundResource(R.mipmap.ic_cat_18); break;}
                case 19: {iconImage.setBackgroundResource(R.mipmap.ic_cat_19); break;}
                case 20: {iconImage.setBackgroundResource(R.mipmap.ic_cat_20); break;}
                case 21: {iconImage.setBackgroundResource(R.mipmap.ic_cat_21); break;}
                case 22: {iconImage.setBackgroundResource(R.mipmap.ic_cat_22); break;}
                case 23: {iconImage.setBackgroundResource(R.mipmap.ic_cat_23); break;}
                case 24: {iconImage.setBackgroundResource(R.mipmap.ic_cat_24); break;}
                case 25: {iconImage.setBackgroundResource(R.mipmap.ic_cat_25); break;}
                case 26: {iconImage.setBackgroundResource(R.mipmap.ic_cat_26); break;}
                case 27: {iconImage.setBackgroundResource(R.mipmap.ic_cat_27); break;}
                case 28: {iconImage.setBackgroundResource(R.mipmap.ic_cat_28); break;}
                case 29: {iconImage.setBackgroundResource(R.mipmap.ic_cat_29); break;}
                case 30: {iconImage.setBackgroundResource(R.mipmap.ic_cat_30); break;}
                case 31: {iconImage.setBackgroundResource(R.mipmap.ic_cat_31); break;}
                case 32: {iconImage.setBackgroundResource(R.mipmap.ic_cat_32); break;}
                case 33: {iconImage.setBackgroundResource(R.mipmap.ic_cat_33); break;}
                case 34: {iconImage.setBackgroundResource(R.mipmap.ic_cat_34); break;}
                case 35: {iconImage.setBackgroundResource(R.mipmap.ic_cat_35); break;}
                case 36: {iconImage.setBackgroundResource(R.mipmap.ic_cat_36); break;}
                case 37: {iconImage.setBackgroundResource(R.mipmap.ic_cat_37); break;}
                case 38: {iconImage.setBackgroundResource(R.mipmap.ic_cat_38); break;}
                case 39: {iconImage.setBackgroundResource(R.mipmap.ic_cat_39); break;}
                case 40: {iconImage.setBackgroundResource(R.mipmap.ic_cat_40); break;}
                case 41: {iconImage.setBackgroundResource(R.mipmap.ic_cat_41); break;}
                case 42: {iconImage.setBackgroundResource(R.mipmap.ic_cat_42); break;}
                case 43: {iconImage.setBackgroundResource(R.mipmap.ic_cat_43); break;}
                case 44: {iconImage.setBackgroundResource(R.mipmap.ic_cat_44); break;}
                case 45: {iconImage.setBackgroundResource(R.mipmap.ic_cat_45); break;}
                case 46: {iconImage.setBackgroundResource(R.mipmap.ic_cat_46); break;}
                case 47: {iconImage.setBackgroundResource(R.mipmap.ic_cat_47); break;}
                case 48: {iconImage.setBackgroundResource(R.mipmap.ic_cat_48); break;}
                case 49: {iconImage.setBackgroundResource(R.mipmap.ic_cat_49); break;}
                case 50: {iconImage.setBackgroundResource(R.mipmap.ic_cat_50); break;}
                case 51: {iconImage.setBackgroundResource(R.mipmap.ic_cat_51); break;}
                case 52: {iconImage.setBackgroundResource(R.mipmap.ic_cat_52); break;}
                case 53: {iconImage.setBackgroundResource(R.mipmap.ic_cat_53); break;}
                case 54: {iconImage.setBackgroundResource(R.mipmap.ic_cat_54); break;}
                case 55: {iconImage.setBackgroundResource(R.mipmap.ic_cat_55); break;}
                case 56: {iconImage.setBackgroundResource(R.mipmap.ic_cat_56); break;}
                case 57: {iconImage.setBackgroundResource(R.mipmap.ic_cat_57); break;}
                case 58: {iconImage.setBackgroundResource(R.mipmap.ic_cat_58); break;}
                case 59: {iconImage.setBackgroundResource(R.mipmap.ic_cat_59); break;}
                case 60: {iconImage.setBackgroundResource(R.mipmap.ic_cat_60); break;}
                case 61: {iconImage.setBackgroundResource(R.mipmap.ic_cat_61); break;}
                case 62: {iconImage.setBackgroundResource(R.mipmap.ic_cat_62); break;}
                case 63: {iconImage.setBackgroundResource(R.mipmap.ic_cat_63); break;}
                case 64: {iconImage.setBackgroundResource(R.mipmap.ic_cat_64); break;}
                case 65: {iconImage.setBackgroundResource(R.mipmap.ic_cat_65); break;}
                case 66: {iconImage.setBackgroundResource(R.mipmap.ic_cat_66); break;}
                case 67: {iconImage.setBackgroundResource(R.mipmap.ic_cat_67); break;}
                case 68: {iconImage.setBackgroundResource(R.mipmap.ic_cat_68); break;}
                case 69: {iconImage.setBackgroundResource(R.mipmap.ic_cat_69); break;}
                case 70: {iconImage.setBackgroundResource(R.mipmap.ic_cat_70); break;}
                case 71: {iconImage.setBackgroundResource(R.mipmap.ic_cat_71); break;}
                case 72: {iconImage.setBackgroundResource(R.mipmap.ic_cat_72); break;}
                case 73: {iconImage.setBackgroundResource(R.mipmap.ic_cat_73); break;}
                case 74: {iconImage.setBackgroundResource(R.mipmap.ic_cat_74); break;}
                case 75: {iconImage.setBackgroundResource(R.mipmap.ic_cat_75); break;}
                case 76: {iconImage.setBackgroundResource(R.mipmap.ic_cat_76); break;}
                case 77: {iconImage.setBackgroundResource(R.mipmap.ic_cat_77); break;}
                case 78: {iconImage.setBackgroundResource(R.mipmap.ic_cat_78); break;}
                case 79: {iconImage.setBackgroundResource(R.mipmap.ic_cat_79); break;}
                case 80: {iconImage.setBackgroundResource(R.mipmap.ic_cat_80); break;}
                case 81: {iconImage.setBackgroundResource(R.mipmap.ic_cat_81); break;}
                case 82: {iconImage.setBackgroundResource(R.mipmap.ic_cat_82); break;}
                case 83: {iconImage.setBackgroundResource(R.mipmap.ic_cat_83); break;}
            }

            // Obtengo el color del decorado
            color = c.getInt(3);
            // displayColor only drives the background shown on this screen. The stored code stays
            // in color, and saveAlert writes that value back, so autoColor never changes the row.
            int displayColor = color;
            // En caso de estar activado autoColor aplico el color según el
            // tiempo que resta hasta la fecha del aviso
            if (autoColor) {

                // Both calendars start at the current instant. fechaAviso then gets only its date
                // replaced, so both share the same time of day before AppUtils.localTimeMillis is
                // applied.
                Calendar fechaHoy = Calendar.getInstance();
                Calendar fechaAviso = Calendar.getInstance();

                // The event date is parsed as dd/MM/yyyy by fixed positions, so a shorter or
                // differently laid out value throws here. Calendar months are zero-based, hence
                // month - 1 below.
                int day = Integer.parseInt(c.getString(5).substring(0, 2));
                int month = Integer.parseInt(c.getString(5).substring(3, 5));
                int year = Integer.parseInt(c.getString(5).substring(6, 10));
                fechaAviso.set(year, month - 1, day);

                // Converts milliseconds to days by integer division, which truncates toward zero.
                // A difference of 10 days gives 10, and any difference strictly between -1 and +1
                // day gives 0.
                int diasparaAviso = (int) ((AppUtils.localTimeMillis(fechaAviso) - AppUtils.localTimeMillis(fechaHoy)) / (1000 * 60 * 60 * 24));

                // The tests run from the widest range to the narrowest, so the last matching one
                // wins: 16 or more days keeps 3, 4..15 gives 5, 1..3 gives 18, 0 gives 11 and a
                // negative count gives 1. For example, 10 days stops at 5 and 2 days ends at 18.
                displayColor = 3;
                if (diasparaAviso < 16) {
                    displayColor = 5;
                }

                if (diasparaAviso < 4) {
                    displayColor = 18;
                }

                if (diasparaAviso < 1) {
                    displayColor = 11;
                }

                if (diasparaAviso < 0) {
                    displayColor = 1;
                }
            }

            // Asigno el fondo del layout de color
            switch (displayColor) {
                // Code 1 is drawn by AppUtils.setWaitingItemBackground with the current theme.
                // Codes 2..20 use fixed lst_fondo_item drawables. Any other code leaves
                // colorLayout unchanged.
                case 01: {
                    AppUtils.setWaitingItemBackground(theme, colorLayout);
                    break;
                }
                case 02: {
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color02_espera);
                    break;
                }
                case 03: {
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color03_espera);
                    break;
                }
                case 04: {
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color04_espera);
                    break;
                }
                case 05: {
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color05_espera);
                    break;
                }
                case 06: {
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color06_espera);
                    break;
                }
                case 07: {
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color07_espera);
                    break;
                }
                case 8: {
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color08_espera);
                    break;
                }
                case 9: {
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color09_espera);
                    break;
                }
                case 10: {
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color10_espera);
                    break;
                }
                case 11: {
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color11_espera);
                    break;
                }
                case 12: {
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color12_espera);
                    break;
                }
                case 13: {
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color13_espera);
                    break;
                }
                case 14: {
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color14_espera);
                    break;
                }
                case 15: {
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color15_espera);
                    break;
                }
                case 16: {
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color16_espera);
                    break;
                }
                case 17: {
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color17_espera);
                    break;
                }
                case 18: {
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color18_espera);
                    break;
                }
                case 19: {
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color19_espera);
                    break;
                }
                case 20: {
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color20_espera);
                    break;
                }
            }
            // Asigno la fecha Del evento y el formato a su TextView
            eventDate = c.getString(5);
            // eventDate keeps the raw stored string, which the date picker and saveAlert parse by
            // position. Only the label passes through AppUtils.formatDateLabel.
            eventDateText.setText(AppUtils.formatDateLabel(eventDate));

            // Asigno la hora del evento y el formato a su TextView
            eventTime = c.getString(6);
            eventTimeText.setText(eventTime);

            // Asigno el estado del widget en el TextView
            widgetEnabled = c.getInt(12);
            // Only 0 and 1 set a label here. toggleWidget later treats any non-zero value as on.
            switch (widgetEnabled) {
                case 0:
                    widgetText.setText(R.string.btnNo);
                    break;
                case 1:
                    widgetText.setText(R.string.btnSi);
                    break;
            }

            // Asigno el indicador de periodicidad en el TextView
            periodicity = c.getInt(13);
            // 9 is the only periodicity that shows the weekday row, and 1..8 hide it. Any other
            // value leaves the row with its layout visibility.
            switch (periodicity) {
                case 1:
                    periodText.setText(R.string.rdb1);
                    weekdayLayout.setVisibility(View.GONE);
                    break;
                case 2:
                    periodText.setText(R.string.rdb2);
                    weekdayLayout.setVisibility(View.GONE);
                    break;
                case 3:
                    periodText.setText(R.string.rdb3);
                    weekdayLayout.setVisibility(View.GONE);
                    break;
                case 4:
                    periodText.setText(R.string.rdb4);
                    weekdayLayout.setVisibility(View.GONE);
                    break;
                case 5:
                    periodText.setText(R.string.rdb5);
                    weekdayLayout.setVisibility(View.GONE);
                    break;
                case 6:
                    periodText.setText(R.string.rdb6);
                    weekdayLayout.setVisibility(View.GONE);
                    break;
                case 7:
                    periodText.setText(R.string.rdb7);
                    weekdayLayout.setVisibility(View.GONE);
                    break;
                case 8:
                    periodText.setText(R.string.rdb8);
                    weekdayLayout.setVisibility(View.GONE);
                    break;
                case 9:
                    periodText.setText(R.string.rdb9);
                    weekdayLayout.setVisibility(View.VISIBLE);
                    break;
            }

            // Asigno la lista de los dias de la semana seleccionados
            String string_weekdays = "";
            // weekdays must have at least seven characters, because positions 0..6 are read below.
            weekdays = c.getString(11);

            // Day names are cut to at most three characters for the one-line summary. Names that
            // are already short are used as they are.
            String LblDia1 = getString(R.string.dia1);
            if (LblDia1.length() > 3) {
                LblDia1 = LblDia1.substring(0, 3);
            }

            String LblDia2 = getString(R.string.dia2);
            if (LblDia2.length() > 3) {
                LblDia2 = LblDia2.substring(0, 3);
            }

            String LblDia3 = getString(R.string.dia3);
            if (LblDia3.length() > 3) {
                LblDia3 = LblDia3.substring(0, 3);
            }

            String LblDia4 = getString(R.string.dia4);
            if (LblDia4.length() > 3) {
                LblDia4 = LblDia4.substring(0, 3);
            }

            String LblDia5 = getString(R.string.dia5);
            if (LblDia5.length() > 3) {
                LblDia5 = LblDia5.substring(0, 3);
            }

            String LblDia6 = getString(R.string.dia6);
            if (LblDia6.length() > 3) {
                LblDia6 = LblDia6.substring(0, 3);
            }

            String LblDia7 = getString(R.string.dia7);
            if (LblDia7.length() > 3) {
                LblDia7 = LblDia7.substring(0, 3);
            }

            // Positions 1..6 map to days 1..6, and position 0 maps to day 7, which is appended
            // last. Each name is preceded by a space, so "1100000" produces a space, the day-1
            // name, a space and the day-7 name.
            if (weekdays.substring(1, 2).equals("1")) {
                string_weekdays += " " + LblDia1;
            }
            if (weekdays.substring(2, 3).equals("1")) {
                string_weekdays += " " + LblDia2;
            }
            if (weekdays.substring(3, 4).equals("1")) {
                string_weekdays += " " + LblDia3;
            }
            if (weekdays.substring(4, 5).equals("1")) {
                string_weekdays += " " + LblDia4;
            }
            if (weekdays.substring(5, 6).equals("1")) {
                string_weekdays += " " + LblDia5;
            }
            if (weekdays.substring(6, 7).equals("1")) {
                string_weekdays += " " + LblDia6;
            }
            if (weekdays.substring(0, 1).equals("1")) {
                string_weekdays += " " + LblDia7;
            }

            // Asigno el texto del resultado
            weekdayText.setText(string_weekdays);

            // Asigno la accion en caso de coincidir la fecha
            updateAction = c.getInt(15);
            // Values 1..5 match the five options of showActionDialog. The value is saved back to
            // procesaAvi.
            switch (updateAction) {
                case 1:
                    updateText.setText(R.string.act1);
                    break;
                case 2:
                    updateText.setText(R.string.act2);
                    break;
                case 3:
                    updateText.setText(R.string.act3);
                    break;
                case 4:
                    updateText.setText(R.string.act4);
                    break;
                case 5:
                    updateText.setText(R.string.act5);
                    break;
            }

            // Asigno el estaus de la Alarma en el TextView
            alarmEnabled = c.getInt(14);
            // The alarm date, time and melody rows are visible only while the flag is 1.
            // toggleAlarm later flips the same three layouts.
            switch (alarmEnabled) {
                case 0:
                    alarmText.setText(R.string.btnNo);

                    alarmDateLayout.setVisibility(View.GONE);
                    alarmTimeLayout.setVisibility(View.GONE);
                    melodyLayout.setVisibility(View.GONE);

                    break;

                case 1:
                    alarmText.setText(R.string.btnSi);

                    alarmDateLayout.setVisibility(View.VISIBLE);
                    alarmTimeLayout.setVisibility(View.VISIBLE);
                    melodyLayout.setVisibility(View.VISIBLE);

                    break;
            }

            // Asigno la fecha de la Alarma y el formato a su TextView
            alarmDate = c.getString(7);
            // The alarm date and time are loaded and saved back whatever the flag is. Switching
            // the alarm on through toggleAlarm replaces them with the event date and time.
            alarmDateText.setText(AppUtils.formatDateLabel(alarmDate));

            // Asigno la hora de la Alarma y el formato a su TextView
            alarmTime = c.getString(8);
            alarmTimeText.setText(alarmTime);

            // Asigno el nombre de la melodía a su TextView
            melodyName = c.getString(9);

            // Asigno el id del canal de notificación
            channelId = c.getString(10);

            // Se reemplaza el carácter usado internamente con la comilla simple
            melodyName = melodyName.replace("´","'");
            // Column 9 can hold '´' from a channel title saved through this screen, so it is
            // turned back into an apostrophe before display.
            melodyText.setText(melodyName);

            c.close();
            dm.closeDatabase();
        }
    }

    /**
     * Each tap either opens a dialog or flips a toggle that writes only to fields and labels.
     * Nothing here touches tAvisos until saveAlert runs.
     */
    private void setupClickListeners() {
        // Configura los listeners para cada elemento interactivo
        iconImage.setOnClickListener(v -> showIconDialog());
        eventDateText.setOnClickListener(v -> showEventDatePicker());
        eventTimeText.setOnClickListener(v -> showEventTimePicker());
        widgetText.setOnClickListener(v -> toggleWidget());
        periodText.setOnClickListener(v -> showPeriodicityDialog());
        weekdayText.setOnClickListener(v -> showWeekdayDialog());
        updateText.setOnClickListener(v -> showActionDialog());
        alarmText.setOnClickListener(v -> toggleAlarm());
        alarmDateText.setOnClickListener(v -> showAlarmDatePicker());
        alarmTimeText.setOnClickListener(v -> showAlarmTimePicker());
        melodyText.setOnClickListener(v -> showNotificationDialog());
    }

    /**
     * Lets the user pick one of 84 icons, indexes 0..83. Each option closes the dialog, stores its
     * index and shows the matching drawable. Closing the dialog without picking leaves iconIndex
     * unchanged.
     */
    private void showIconDialog() {
        // Crear un AlertDialog builder
        // Muestra un diálogo con la lista de iconos disponibles
        AlertDialog.Builder PeriodicidadBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater IconoInflater = (LayoutInflater) getActivity().getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies its own container through
        // setView.
        View dialogView = IconoInflater.inflate(R.layout.dialog_avisos_icono, null);

        LinearLayout IconoDialog = dialogView.findViewById(R.id.IconoDialog);
        LinearLayout LayoutCabe = dialogView.findViewById(R.id.LayoutCabe);

        // Aplica el tema visual (colores de fondo) según la configuración
        switch (theme){
            // Themes 1..7 pick a bar color for the header and an app color for the body. Any other
            // theme value leaves the layout's own colors. Every dialog in this class repeats this
            // mapping.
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
        // Dialog titles are one point larger than body text, except the date pickers, which use
        // two.
        TextView TitDialog = (TextView) dialogView.findViewById(R.id.TitDialog);
        TitDialog.setTextSize(textSize + 1);
        TitDialog.setText(getString(R.string.btnImagen));

        // One container per drawable index, Icono_00 to Icono_83, each wired below to the index
        // with the same number.
        LinearLayout IconoLayOut0 = dialogView.findViewById(R.id.Icono_00);
        LinearLayout IconoLayOut1 = dialogView.findViewById(R.id.Icono_01);
        LinearLayout IconoLayOut2 = dialogView.findViewById(R.id.Icono_02);
        LinearLayout IconoLayOut3 = dialogView.findViewById(R.id.Icono_03);
        LinearLayout IconoLayOut4 = dialogView.findViewById(R.id.Icono_04);
        LinearLayout IconoLayOut5 = dialogView.findViewById(R.id.Icono_05);
        LinearLayout IconoLayOut6 = dialogView.findViewById(R.id.Icono_06);
        LinearLayout IconoLayOut7 = dialogView.findViewById(R.id.Icono_07);
        LinearLayout IconoLayOut8 = dialogView.findViewById(R.id.Icono_08);
        LinearLayout IconoLayOut9 = dialogView.findViewById(R.id.Icono_09);
        LinearLayout IconoLayOut10 = dialogView.findViewById(R.id.Icono_10);
        LinearLayout IconoLayOut11 = dialogView.findViewById(R.id.Icono_11);
        LinearLayout IconoLayOut12 = dialogView.findViewById(R.id.Icono_12);
        LinearLayout IconoLayOut13 = dialogView.findViewById(R.id.Icono_13);
        LinearLayout IconoLayOut14 = dialogView.findViewById(R.id.Icono_14);
        LinearLayout IconoLayOut15 = dialogView.findViewById(R.id.Icono_15);
        LinearLayout IconoLayOut16 = dialogView.findViewById(R.id.Icono_16);
        LinearLayout IconoLayOut17 = dialogView.findViewById(R.id.Icono_17);
        LinearLayout IconoLayOut18 = dialogView.findViewById(R.id.Icono_18);
        LinearLayout IconoLayOut19 = dialogView.findViewById(R.id.Icono_19);
        LinearLayout IconoLayOut20 = dialogView.findViewById(R.id.Icono_20);
        LinearLayout IconoLayOut21 = dialogView.findViewById(R.id.Icono_21);
        LinearLayout IconoLayOut22 = dialogView.findViewById(R.id.Icono_22);
        LinearLayout IconoLayOut23 = dialogView.findViewById(R.id.Icono_23);
        LinearLayout IconoLayOut24 = dialogView.findViewById(R.id.Icono_24);
        LinearLayout IconoLayOut25 = dialogView.findViewById(R.id.Icono_25);
        LinearLayout IconoLayOut26 = dialogView.findViewById(R.id.Icono_26);
        LinearLayout IconoLayOut27 = dialogView.findViewById(R.id.Icono_27);
        LinearLayout IconoLayOut28 = dialogView.findViewById(R.id.Icono_28);
        LinearLayout IconoLayOut29 = dialogView.findViewById(R.id.Icono_29);
        LinearLayout IconoLayOut30 = dialogView.findViewById(R.id.Icono_30);
        LinearLayout IconoLayOut31 = dialogView.findViewById(R.id.Icono_31);
        LinearLayout IconoLayOut32 = dialogView.findViewById(R.id.Icono_32);
        LinearLayout IconoLayOut33 = dialogView.findViewById(R.id.Icono_33);
        LinearLayout IconoLayOut34 = dialogView.findViewById(R.id.Icono_34);
        LinearLayout IconoLayOut35 = dialogView.findViewById(R.id.Icono_35);
        LinearLayout IconoLayOut36 = dialogView.findViewById(R.id.Icono_36);
        LinearLayout IconoLayOut37 = dialogView.findViewById(R.id.Icono_37);
        LinearLayout IconoLayOut38 = dialogView.findViewById(R.id.Icono_38);
        LinearLayout IconoLayOut39 = dialogView.findViewById(R.id.Icono_39);
        LinearLayout IconoLayOut40 = dialogView.findViewById(R.id.Icono_40);
        LinearLayout IconoLayOut41 = dialogView.findViewById(R.id.Icono_41);
        LinearLayout IconoLayOut42 = dialogView.findViewById(R.id.Icono_42);
        LinearLayout IconoLayOut43 = dialogView.findViewById(R.id.Icono_43);
        LinearLayout IconoLayOut44 = dialogView.findViewById(R.id.Icono_44);
        LinearLayout IconoLayOut45 = dialogView.findViewById(R.id.Icono_45);
        LinearLayout IconoLayOut46 = dialogView.findViewById(R.id.Icono_46);
        LinearLayout IconoLayOut47 = dialogView.findViewById(R.id.Icono_47);
        LinearLayout IconoLayOut48 = dialogView.findViewById(R.id.Icono_48);
        LinearLayout IconoLayOut49 = dialogView.findViewById(R.id.Icono_49);
        LinearLayout IconoLayOut50 = dialogView.findViewById(R.id.Icono_50);
        LinearLayout IconoLayOut51 = dialogView.findViewById(R.id.Icono_51);
        LinearLayout IconoLayOut52 = dialogView.findViewById(R.id.Icono_52);
        LinearLayout IconoLayOut53 = dialogView.findViewById(R.id.Icono_53);
        LinearLayout IconoLayOut54 = dialogView.findViewById(R.id.Icono_54);
        LinearLayout IconoLayOut55 = dialogView.findViewById(R.id.Icono_55);
        LinearLayout IconoLayOut56 = dialogView.findViewById(R.id.Icono_56);
        LinearLayout IconoLayOut57 = dialogView.findViewById(R.id.Icono_57);
        LinearLayout IconoLayOut58 = dialogView.findViewById(R.id.Icono_58);
        LinearLayout IconoLayOut59 = dialogView.findViewById(R.id.Icono_59);
        LinearLayout IconoLayOut60 = dialogView.findViewById(R.id.Icono_60);
        LinearLayout IconoLayOut61 = dialogView.findViewById(R.id.Icono_61);
        LinearLayout IconoLayOut62 = dialogView.findViewById(R.id.Icono_62);
        LinearLayout IconoLayOut63 = dialogView.findViewById(R.id.Icono_63);
        LinearLayout IconoLayOut64 = dialogView.findViewById(R.id.Icono_64);
        LinearLayout IconoLayOut65 = dialogView.findViewById(R.id.Icono_65);
        LinearLayout IconoLayOut66 = dialogView.findViewById(R.id.Icono_66);
        LinearLayout IconoLayOut67 = dialogView.findViewById(R.id.Icono_67);
        LinearLayout IconoLayOut68 = dialogView.findViewById(R.id.Icono_68);
        LinearLayout IconoLayOut69 = dialogView.findViewById(R.id.Icono_69);
        LinearLayout IconoLayOut70 = dialogView.findViewById(R.id.Icono_70);
        LinearLayout IconoLayOut71 = dialogView.findViewById(R.id.Icono_71);
        LinearLayout IconoLayOut72 = dialogView.findViewById(R.id.Icono_72);
        LinearLayout IconoLayOut73 = dialogView.findViewById(R.id.Icono_73);
        LinearLayout IconoLayOut74 = dialogView.findViewById(R.id.Icono_74);
        LinearLayout IconoLayOut75 = dialogView.findViewById(R.id.Icono_75);
        LinearLayout IconoLayOut76 = dialogView.findViewById(R.id.Icono_76);
        LinearLayout IconoLayOut77 = dialogView.findViewById(R.id.Icono_77);
        LinearLayout IconoLayOut78 = dialogView.findViewById(R.id.Icono_78);
        LinearLayout IconoLayOut79 = dialogView.findViewById(R.id.Icono_79);
        LinearLayout IconoLayOut80 = dialogView.findViewById(R.id.Icono_80);
        LinearLayout IconoLayOut81 = dialogView.findViewById(R.id.Icono_81);
        LinearLayout IconoLayOut82 = dialogView.findViewById(R.id.Icono_82);
        LinearLayout IconoLayOut83 = dialogView.findViewById(R.id.Icono_83);

        // Asigna click listeners a cada icono para seleccionarlo
        PeriodicidadBuilder.setView(dialogView);
        // The dialog is created and shown before the listeners are attached, because each listener
        // has to capture it in order to close it.
        final AlertDialog dialogPeriodicidad = PeriodicidadBuilder.create();
        dialogPeriodicidad.show();
        IconoLayOut0.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            // 00 is octal zero. The index written here must match the case in loadAviso's switch
            // so the same drawable comes back on reload.
            iconIndex = 00;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_00);
        });
        IconoLayOut1.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 1;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_01);
        });
        IconoLayOut2.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 2;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_02);
        });
        IconoLayOut3.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 3;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_03);
        });
        IconoLayOut4.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 4;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_04);
        });
        IconoLayOut5.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 5;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_05);
        });
        IconoLayOut6.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 6;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_06);
        });
        IconoLayOut7.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 7;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_07);
        });
        IconoLayOut8.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 8;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_08);
        });
        IconoLayOut9.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 9;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_09);
        });
        IconoLayOut10.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 10;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_10);
        });
        IconoLayOut11.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 11;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_11);
        });
        IconoLayOut12.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 12;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_12);
        });
        IconoLayOut13.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 13;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_13);
        });
        IconoLayOut14.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 14;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_14);
        });
        IconoLayOut15.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 15;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_15);
        });
        IconoLayOut16.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 16;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_16);
        });
        IconoLayOut17.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 17;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_17);
        });
        IconoLayOut18.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 18;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_18);
        });
        IconoLayOut19.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 19;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_19);
        });
        IconoLayOut20.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 20;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_20);
        });
        IconoLayOut21.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 21;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_21);
        });
        IconoLayOut22.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 22;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_22);
        });
        IconoLayOut23.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 23;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_23);
        });
        IconoLayOut24.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 24;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_24);
        });
        IconoLayOut25.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 25;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_25);
        });
        IconoLayOut26.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 26;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_26);
        });
        IconoLayOut27.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 27;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_27);
        });
        IconoLayOut28.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 28;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_28);
        });
        IconoLayOut29.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 29;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_29);
        });
        IconoLayOut30.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 30;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_30);
        });
        IconoLayOut31.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 31;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_31);
        });
        IconoLayOut32.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 32;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_32);
        });
        IconoLayOut33.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 33;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_33);
        });
        IconoLayOut34.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 34;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_34);
        });
        IconoLayOut35.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 35;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_35);
        });
        IconoLayOut36.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 36;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_36);
        });
        IconoLayOut37.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 37;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_37);
        });
        IconoLayOut38.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 38;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_38);
        });
        IconoLayOut39.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 39;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_39);
        });
        IconoLayOut40.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 40;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_40);
        });
        IconoLayOut41.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 41;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_41);
        });
        IconoLayOut42.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 42;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_42);
        });
        IconoLayOut43.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 43;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_43);
        });
        IconoLayOut44.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 44;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_44);
        });
        IconoLayOut45.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 45;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_45);
        });
        IconoLayOut46.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 46;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_46);
        });
        IconoLayOut47.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 47;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_47);
        });
        IconoLayOut48.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 48;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_48);
        });
        IconoLayOut49.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 49;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_49);
        });
        IconoLayOut50.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 50;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_50);
        });
        IconoLayOut51.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 51;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_51);
        });
        IconoLayOut52.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 52;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_52);
        });
        IconoLayOut53.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 53;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_53);
        });
        IconoLayOut54.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 54;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_54);
        });
        IconoLayOut55.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 55;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_55);
        });
        IconoLayOut56.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 56;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_56);
        });
        IconoLayOut57.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 57;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_57);
        });
        IconoLayOut58.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 58;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_58);
        });
        IconoLayOut59.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 59;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_59);
        });
        IconoLayOut60.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 60;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_60);
        });
        IconoLayOut61.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 61;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_61);
        });
        IconoLayOut62.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 62;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_62);
        });
        IconoLayOut63.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 63;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_63);
        });
        IconoLayOut64.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 64;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_64);
        });
        IconoLayOut65.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 65;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_65);
        });
        IconoLayOut66.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 66;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_66);
        });
        IconoLayOut67.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 67;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_67);
        });
        IconoLayOut68.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 68;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_68);
        });
        IconoLayOut69.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 69;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_69);
        });
        IconoLayOut70.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 70;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_70);
        });
        IconoLayOut71.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 71;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_71);
        });
        IconoLayOut72.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 72;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_72);
        });
        IconoLayOut73.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 73;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_73);
        });
        IconoLayOut74.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 74;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_74);
        });
        IconoLayOut75.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 75;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_75);
        });
        IconoLayOut76.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 76;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_76);
        });
        IconoLayOut77.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 77;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_77);
        });
        IconoLayOut78.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 78;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_78);
        });
        IconoLayOut79.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 79;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_79);
        });
        IconoLayOut80.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 80;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_80);
        });
        IconoLayOut81.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 81;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_81);
        });
        IconoLayOut82.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 82;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_82);
        });
        IconoLayOut83.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            iconIndex = 83;
            iconImage.setBackgroundResource(R.mipmap.ic_cat_83);
        });
    }

    /**
     * Opens a date picker seeded from eventDate. On OK it writes the choice back as a zero-padded
     * dd/MM/yyyy string. Closing without OK leaves eventDate unchanged.
     */
    private void showEventDatePicker() {
        // Crear un diálogo
        // Muestra un DatePicker para que el usuario eliga la fecha del evento
        AlertDialog.Builder DateBuilder = new android.app.AlertDialog.Builder(getActivity());
        LayoutInflater DateInflater = (LayoutInflater) getActivity().getLayoutInflater();
        View dialogView = DateInflater.inflate(R.layout.dialog_datepicker, null);

        final LinearLayout DateDialog = (LinearLayout) dialogView.findViewById(R.id.DateDialog);
        final LinearLayout LayoutCabe = (LinearLayout) dialogView.findViewById(R.id.LayoutCabe);

        // The same theme mapping as the icon dialog, written with the octal literals 01..07, which
        // equal 1..7.
        switch (theme){
            case 01:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 02:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 03:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 04:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 05:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 06:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 07:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        // Configura el título y tamaño del texto según preferencias
        TextView TitDialog = (TextView) dialogView.findViewById(R.id.TitDialog);
        TitDialog.setTextSize(textSize + 2);
        final DatePicker DatePick = (DatePicker) dialogView.findViewById(R.id.DatePick);

        // Extrae día, mes y año de la fecha actual del evento
        int Day = Integer.parseInt(eventDate.substring(0, 2));
        // DatePicker months run 0..11, so the stored month is reduced by one here and increased by
        // one when it is read back.
        int Month = Integer.parseInt(eventDate.substring(3, 5)) - 1;
        int Year = Integer.parseInt(eventDate.substring(6, 10));
        DatePick.updateDate(Year, Month, Day);
        final FloatingActionButton BtnOk = (FloatingActionButton) dialogView.findViewById(R.id.FabOk);

        AppUtils.setFabBackgroundTint(getActivity(), theme, BtnOk);

        // Configura botón Ok para actualizar la fecha seleccionada
        DateBuilder.setView(dialogView);
        final AlertDialog dialogDate = DateBuilder.create();
        dialogDate.show();
        BtnOk.setOnClickListener(v -> {

            // The dialog is cancelled first. The DatePicker object still holds its values
            // afterwards, so the reads below are unaffected.
            dialogDate.cancel();

            // Padding keeps the fixed-width layout that the substring parsing relies on: day 5 and
            // month 3 become "05" and "03".
            String diaString = Integer.toString(DatePick.getDayOfMonth());
            if (diaString.length() == 1)
                diaString = "0" + diaString;

            String mesString = Integer.toString(DatePick.getMonth() + 1);
            if (mesString.length() == 1)
                mesString = "0" + mesString;

            // The year is not padded, since DatePicker years in its default range are four digits,
            // which matches the substring(6, 10) reads.
            String añoString = Integer.toString(DatePick.getYear());

            // Only the label goes through formatDateLabel. eventDate keeps the plain form so that
            // saveAlert can build ordenFecha from it.
            eventDate = diaString + "/" + mesString + "/" + añoString;
            eventDateText.setText(AppUtils.formatDateLabel(eventDate));
        });
    }

    /**
     * Opens a time picker seeded from eventTime (HH:mm) and writes the zero-padded choice back on
     * OK.
     */
    private void showEventTimePicker() {
        // Muestra un TimePicker para que el usuario eliga la hora del evento
        AlertDialog.Builder TimeBuilder = new android.app.AlertDialog.Builder(getActivity());
        LayoutInflater TimeInflater = (LayoutInflater) getActivity().getLayoutInflater();
        View dialogView = TimeInflater.inflate(R.layout.dialog_timepicker, null);

        final LinearLayout TimerDialog = (LinearLayout) dialogView.findViewById(R.id.TimerDialog);
        final LinearLayout LayoutCabe = (LinearLayout) dialogView.findViewById(R.id.LayoutCabe);

        switch (theme){
            case 01:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 02:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 03:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 04:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 05:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 06:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 07:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView TitDialog = (TextView) dialogView.findViewById(R.id.TitDialog);
        TitDialog.setTextSize(textSize + 1);
        final TimePicker TimePick = dialogView.findViewById(R.id.TimePick);
        // In 24-hour mode getCurrentHour returns 0..23, which pads to the two-digit HH form below.
        TimePick.setIs24HourView(Boolean.TRUE);

        // Extrae hora y minuto de la hora actual del evento
        int Hour = Integer.parseInt(eventTime.substring(0, 2));
        // Minutes are read from positions 3..4, skipping the ':' at position 2. A time not laid
        // out as HH:mm throws NumberFormatException or StringIndexOutOfBoundsException.
        int Minute = Integer.parseInt(eventTime.substring(3, 5));
        TimePick.setCurrentHour(Hour);
        TimePick.setCurrentMinute(Minute);
        final FloatingActionButton BtnOk = (FloatingActionButton) dialogView.findViewById(R.id.FabOk);

        AppUtils.setFabBackgroundTint(getActivity(), theme, BtnOk);

        // Configura botón Ok para actualizar la hora seleccionada
        TimeBuilder.setView(dialogView);
        final AlertDialog dialogTime = TimeBuilder.create();
        dialogTime.show();
        BtnOk.setOnClickListener(v -> {
            dialogTime.cancel();

            String hourString = Integer.toString(TimePick.getCurrentHour());
            if (hourString.length() == 1)
                hourString = "0" + hourString;

            String minuteString = Integer.toString(TimePick.getCurrentMinute());
            if (minuteString.length() == 1)
                minuteString = "0" + minuteString;

            // For example, hour 7 and minute 5 give "07:05". That keeps the five-character form
            // that saveAlert appends to ordenFecha.
            eventTime = hourString + ":" + minuteString;
            eventTimeText.setText(eventTime);
        });
    }

    /**
     * Any value other than 0 counts as on, so a stored 2 would become 0 on the first tap.
     */
    private void toggleWidget() {
        // Alterna el estado del widget entre activado/desactivado
        if (widgetEnabled == 0) {
            widgetEnabled = 1;
            widgetText.setText(R.string.btnSi);
        } else {
            widgetEnabled = 0;
            widgetText.setText(R.string.btnNo);
        }
    }

    /**
     * Offers the nine periodicity options. Choosing one stores its code, updates the label and
     * sets the weekday row and the update-action row to match. Closing without a choice changes
     * nothing.
     */
    private void showPeriodicityDialog() {
        // Muestra las opciones de periodicidad
        android.app.AlertDialog.Builder PeriodicidadBuilder = new android.app.AlertDialog.Builder(getActivity());
        LayoutInflater PeriodicidadInflater = (LayoutInflater) getActivity().getLayoutInflater();
        View dialogView = PeriodicidadInflater.inflate(R.layout.dialog_avisos_periodicidad, null);

        final LinearLayout PeriodicidadDialog = (LinearLayout) dialogView.findViewById(R.id.PeriodicidadDialog);
        final LinearLayout LayoutCabe = (LinearLayout) dialogView.findViewById(R.id.LayoutCabe);

        switch (theme){
            case 01:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                PeriodicidadDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 02:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                PeriodicidadDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 03:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                PeriodicidadDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 04:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                PeriodicidadDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 05:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                PeriodicidadDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 06:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                PeriodicidadDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 07:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                PeriodicidadDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView TitDialog = (TextView) dialogView.findViewById(R.id.TitMenu);
        TitDialog.setTextSize(textSize + 1);
        TitDialog.setText(R.string.titPeriodicidad);
        TextView NombEleDialog1 = (TextView) dialogView.findViewById(R.id.Rdb1);
        NombEleDialog1.setTextSize(textSize);
        TextView NombEleDialog2 = (TextView) dialogView.findViewById(R.id.Rdb2);
        NombEleDialog2.setTextSize(textSize);
        TextView NombEleDialog3 = (TextView) dialogView.findViewById(R.id.Rdb3);
        NombEleDialog3.setTextSize(textSize);
        TextView NombEleDialog4 = (TextView) dialogView.findViewById(R.id.Rdb4);
        NombEleDialog4.setTextSize(textSize);
        TextView NombEleDialog5 = (TextView) dialogView.findViewById(R.id.Rdb5);
        NombEleDialog5.setTextSize(textSize);
        TextView NombEleDialog6 = (TextView) dialogView.findViewById(R.id.Rdb6);
        NombEleDialog6.setTextSize(textSize);
        TextView NombEleDialog7 = (TextView) dialogView.findViewById(R.id.Rdb7);
        NombEleDialog7.setTextSize(textSize);
        TextView NombEleDialog8 = (TextView) dialogView.findViewById(R.id.Rdb8);
        NombEleDialog8.setTextSize(textSize);
        TextView NombEleDialog9 = (TextView) dialogView.findViewById(R.id.Rdb9);
        NombEleDialog9.setTextSize(textSize);

        LinearLayout Opcion1Dialog = (LinearLayout) dialogView.findViewById(R.id.OpRdb1);
        LinearLayout Opcion2Dialog = (LinearLayout) dialogView.findViewById(R.id.OpRdb2);
        LinearLayout Opcion3Dialog = (LinearLayout) dialogView.findViewById(R.id.OpRdb3);
        LinearLayout Opcion4Dialog = (LinearLayout) dialogView.findViewById(R.id.OpRdb4);
        LinearLayout Opcion5Dialog = (LinearLayout) dialogView.findViewById(R.id.OpRdb5);
        LinearLayout Opcion6Dialog = (LinearLayout) dialogView.findViewById(R.id.OpRdb6);
        LinearLayout Opcion7Dialog = (LinearLayout) dialogView.findViewById(R.id.OpRdb7);
        LinearLayout Opcion8Dialog = (LinearLayout) dialogView.findViewById(R.id.OpRdb8);
        LinearLayout Opcion9Dialog = (LinearLayout) dialogView.findViewById(R.id.OpRdb9);

        AppUtils.setDefaultItemBackground(theme, Opcion1Dialog);
        AppUtils.setDefaultItemBackground(theme, Opcion2Dialog);
        AppUtils.setDefaultItemBackground(theme, Opcion3Dialog);
        AppUtils.setDefaultItemBackground(theme, Opcion4Dialog);
        AppUtils.setDefaultItemBackground(theme, Opcion5Dialog);
        AppUtils.setDefaultItemBackground(theme, Opcion6Dialog);
        AppUtils.setDefaultItemBackground(theme, Opcion7Dialog);
        AppUtils.setDefaultItemBackground(theme, Opcion8Dialog);
        AppUtils.setDefaultItemBackground(theme, Opcion9Dialog);

        ImageView ImageView1Dialog = (ImageView) dialogView.findViewById(R.id.OpImg1);
        ImageView ImageView2Dialog = (ImageView) dialogView.findViewById(R.id.OpImg2);
        ImageView ImageView3Dialog = (ImageView) dialogView.findViewById(R.id.OpImg3);
        ImageView ImageView4Dialog = (ImageView) dialogView.findViewById(R.id.OpImg4);
        ImageView ImageView5Dialog = (ImageView) dialogView.findViewById(R.id.OpImg5);
        ImageView ImageView6Dialog = (ImageView) dialogView.findViewById(R.id.OpImg6);
        ImageView ImageView7Dialog = (ImageView) dialogView.findViewById(R.id.OpImg7);
        ImageView ImageView8Dialog = (ImageView) dialogView.findViewById(R.id.OpImg8);
        ImageView ImageView9Dialog = (ImageView) dialogView.findViewById(R.id.OpImg9);

        AppUtils.setContextMenuIcon(theme, ImageView1Dialog);
        AppUtils.setContextMenuIcon(theme, ImageView2Dialog);
        AppUtils.setContextMenuIcon(theme, ImageView3Dialog);
        AppUtils.setContextMenuIcon(theme, ImageView4Dialog);
        AppUtils.setContextMenuIcon(theme, ImageView5Dialog);
        AppUtils.setContextMenuIcon(theme, ImageView6Dialog);
        AppUtils.setContextMenuIcon(theme, ImageView7Dialog);
        AppUtils.setContextMenuIcon(theme, ImageView8Dialog);
        AppUtils.setContextMenuIcon(theme, ImageView9Dialog);
        // As in the other dialogs, the option listeners are attached after show(), because each
        // one captures the created dialog to cancel it.
        PeriodicidadBuilder.setView(dialogView);
        final AlertDialog dialogPeriodicidad = PeriodicidadBuilder.create();
        dialogPeriodicidad.show();

        Opcion1Dialog.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            // 001 to 007 are octal literals equal to 1 to 7. Options 1..8 hide the weekday row and
            // re-enable the update-action row that option 9 disables.
            periodicity = 001;
            periodText.setText(getString(R.string.rdb1));
            weekdayLayout.setVisibility(View.GONE);
            updateText.setEnabled(true);
        });

        Opcion2Dialog.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            periodicity = 002;
            periodText.setText(getString(R.string.rdb2));
            weekdayLayout.setVisibility(View.GONE);
            updateText.setEnabled(true);
        });

        Opcion3Dialog.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            periodicity = 003;
            periodText.setText(getString(R.string.rdb3));
            weekdayLayout.setVisibility(View.GONE);
            updateText.setEnabled(true);
        });

        Opcion4Dialog.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            periodicity = 004;
            periodText.setText(getString(R.string.rdb4));
            weekdayLayout.setVisibility(View.GONE);
            updateText.setEnabled(true);
        });

        Opcion5Dialog.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            periodicity = 005;
            periodText.setText(getString(R.string.rdb5));
            weekdayLayout.setVisibility(View.GONE);
            updateText.setEnabled(true);
        });

        Opcion6Dialog.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            periodicity = 006;
            periodText.setText(getString(R.string.rdb6));
            weekdayLayout.setVisibility(View.GONE);
            updateText.setEnabled(true);
        });

        Opcion7Dialog.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            periodicity = 007;
            periodText.setText(getString(R.string.rdb7));
            weekdayLayout.setVisibility(View.GONE);
            updateText.setEnabled(true);
        });

        Opcion8Dialog.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            periodicity = 8;
            periodText.setText(getString(R.string.rdb8));
            weekdayLayout.setVisibility(View.GONE);
            updateText.setEnabled(true);
        });

        // Periodicity 9 shows the weekday row and forces updateAction to 1 with its label. It also
        // disables the update-action row, so no other action can be chosen while 9 is selected.
        // The final setEnabled(false) overrides the setEnabled(true) just before it.
        Opcion9Dialog.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();
            periodicity = 9;
            periodText.setText(getString(R.string.rdb9));
            weekdayLayout.setVisibility(View.VISIBLE);
            updateText.setEnabled(true);
            updateAction = 1;
            updateText.setText(getString(R.string.act1));
            updateText.setEnabled(false);
        });
    }

    /**
     * Edits the seven weekday flags through checkboxes. OK rebuilds weekdays from scratch along
     * with its summary label. Closing any other way leaves both unchanged.
     */
    private void showWeekdayDialog() {
        // Muestra opciones de días de la semana para avisos semanales
        AlertDialog.Builder DiaSemanaBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater DiaSemanaInflater = (LayoutInflater) getActivity().getLayoutInflater();
        View dialogView = DiaSemanaInflater.inflate(R.layout.dialog_avisos_diasemana, null);

        final LinearLayout DiasemanaDialog = (LinearLayout) dialogView.findViewById(R.id.DiasemanaDialog);
        final LinearLayout LayoutCabe = (LinearLayout) dialogView.findViewById(R.id.LayoutCabe);

        switch (theme){
            case 01:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                DiasemanaDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 02:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                DiasemanaDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 03:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                DiasemanaDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 04:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                DiasemanaDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 05:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                DiasemanaDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 06:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                DiasemanaDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 07:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                DiasemanaDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView TitDialog = (TextView) dialogView.findViewById(R.id.TitMenu);
        TitDialog.setTextSize(textSize + 1);
        TitDialog.setText(R.string.titDiaSemana);

        // Extrae los días que están seleccionados en la cadena 'weekdays'
        final CheckBox Dia1 = (CheckBox) dialogView.findViewById(R.id.Dia1);//dia de la semana 1
        // Each checkbox reads its own position: Dia1..Dia6 use positions 1..6 and Dia7 uses
        // position 0, the same layout that loadAviso decodes.
        Dia1.setChecked(weekdays.substring(1, 2).equals("1"));
        Dia1.setTextSize(textSize);

        final CheckBox Dia2 = (CheckBox) dialogView.findViewById(R.id.Dia2);//dia de la semana 2
        Dia2.setChecked(weekdays.substring(2, 3).equals("1"));
        Dia2.setTextSize(textSize);

        final CheckBox Dia3 = (CheckBox) dialogView.findViewById(R.id.Dia3);//dia de la semana 3
        Dia3.setChecked(weekdays.substring(3, 4).equals("1"));
        Dia3.setTextSize(textSize);

        final CheckBox Dia4 = (CheckBox) dialogView.findViewById(R.id.Dia4);//dia de la semana 4
        Dia4.setChecked(weekdays.substring(4, 5).equals("1"));
        Dia4.setTextSize(textSize);

        final CheckBox Dia5 = (CheckBox) dialogView.findViewById(R.id.Dia5);//dia de la semana 5
        Dia5.setChecked(weekdays.substring(5, 6).equals("1"));
        Dia5.setTextSize(textSize);

        final CheckBox Dia6 = (CheckBox) dialogView.findViewById(R.id.Dia6);//dia de la semana 6
        Dia6.setChecked(weekdays.substring(6, 7).equals("1"));
        Dia6.setTextSize(textSize);

        final CheckBox Dia7 = (CheckBox) dialogView.findViewById(R.id.Dia7);//dia de la semana 7
        Dia7.setChecked(weekdays.substring(0, 1).equals("1"));
        Dia7.setTextSize(textSize);

        final FloatingActionButton BtnOk = (FloatingActionButton) dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), theme, BtnOk);

        DiaSemanaBuilder.setView(dialogView);
        final AlertDialog dialogDiaSemana = DiaSemanaBuilder.create();
        dialogDiaSemana.show();
        BtnOk.setOnClickListener(v -> {
            dialogDiaSemana.cancel();

            // Reconstruye 'weekdays' según checkboxes marcados
            weekdays = "";

            // Dia7 is appended first so it lands at position 0, and the order that follows must
            // match the positions read elsewhere. Checking only Dia1 and Dia7 yields "1100000".
            if (Dia7.isChecked()) {
                weekdays = weekdays + "1";
            } else {
                weekdays = weekdays + "0";
            }

            if (Dia1.isChecked()) {
                weekdays = weekdays + "1";
            } else {
                weekdays = weekdays + "0";
            }
            if (Dia2.isChecked()) {
                weekdays = weekdays + "1";
            } else {
                weekdays = weekdays + "0";
            }
            if (Dia3.isChecked()) {
                weekdays = weekdays + "1";
            } else {
                weekdays = weekdays + "0";
            }
            if (Dia4.isChecked()) {
                weekdays = weekdays + "1";
            } else {
                weekdays = weekdays + "0";
            }
            if (Dia5.isChecked()) {
                weekdays = weekdays + "1";
            } else {
                weekdays = weekdays + "0";
            }
            if (Dia6.isChecked()) {
                weekdays = weekdays + "1";
            } else {
                weekdays = weekdays + "0";
            }

            // Day names are recomputed on each OK with the same three-character cut that loadAviso
            // uses.
            String LblDia1 = getString(R.string.dia1);
            if (LblDia1.length() > 3){
                LblDia1 = LblDia1.substring(0,3);
            }

            String LblDia2 = getString(R.string.dia2);
            if (LblDia2.length() > 3){
                LblDia2 = LblDia2.substring(0,3);
            }

            String LblDia3 = getString(R.string.dia3);
            if (LblDia3.length() > 3){
                LblDia3 = LblDia3.substring(0,3);
            }

            String LblDia4 = getString(R.string.dia4);
            if (LblDia4.length() > 3){
                LblDia4 = LblDia4.substring(0,3);
            }

            String LblDia5 = getString(R.string.dia5);
            if (LblDia5.length() > 3){
                LblDia5 = LblDia5.substring(0,3);
            }

            String LblDia6 = getString(R.string.dia6);
            if (LblDia6.length() > 3){
                LblDia6 = LblDia6.substring(0,3);
            }

            String LblDia7 = getString(R.string.dia7);
            if (LblDia7.length() > 3){
                LblDia7 = LblDia7.substring(0,3);
            }

            // Construye cadena legible de días seleccionados para mostrar en TextView
            String cadena = "";
            // Decodes the string the same way as loadAviso, so this label matches what a reload
            // would show. For example, "1100000" lists day 1 and then day 7.
            if (weekdays.substring(1, 2).equals("1"))
                cadena += " " + LblDia1;
            if (weekdays.substring(2, 3).equals("1"))
                cadena += " " + LblDia2;
            if (weekdays.substring(3, 4).equals("1"))
                cadena += " " + LblDia3;
            if (weekdays.substring(4, 5).equals("1"))
                cadena += " " + LblDia4;
            if (weekdays.substring(5, 6).equals("1"))
                cadena += " " + LblDia5;
            if (weekdays.substring(6, 7).equals("1"))
                cadena += " " + LblDia6;
            if (weekdays.substring(0, 1).equals("1"))
                cadena += " " + LblDia7;
            weekdayText.setText(cadena);
        });
    }

    /**
     * Stores one of five update actions, 1..5, together with its label, and the value is saved to
     * procesaAvi. Choosing periodicity 9 disables the row that opens this dialog.
     */
    private void showActionDialog() {
        // Muestra las opciones de actualización del aviso
        android.app.AlertDialog.Builder ActualizarBuilder = new android.app.AlertDialog.Builder(getActivity());
        LayoutInflater ActualizarInflater = (LayoutInflater) getActivity().getLayoutInflater();
        View dialogView = ActualizarInflater.inflate(R.layout.dialog_avisos_cuando_actualizar, null);

        final LinearLayout ActualizarDialog = (LinearLayout) dialogView.findViewById(R.id.CuandoActualizarDialog);
        final LinearLayout LayoutCabe = (LinearLayout) dialogView.findViewById(R.id.LayoutCabe);

        switch (theme){
            case 01:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                ActualizarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 02:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                ActualizarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 03:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                ActualizarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 04:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                ActualizarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 05:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                ActualizarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 06:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                ActualizarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 07:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                ActualizarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView TitDialog = (TextView) dialogView.findViewById(R.id.TitMenu);
        TitDialog.setTextSize(textSize + 1);
        TitDialog.setText(R.string.titActualiza);
        TextView NombEleDialog1 = (TextView) dialogView.findViewById(R.id.Act1);
        NombEleDialog1.setTextSize(textSize);
        TextView NombEleDialog2 = (TextView) dialogView.findViewById(R.id.Act2);
        NombEleDialog2.setTextSize(textSize);
        TextView NombEleDialog3 = (TextView) dialogView.findViewById(R.id.Act3);
        NombEleDialog3.setTextSize(textSize);
        TextView NombEleDialog4 = (TextView) dialogView.findViewById(R.id.Act4);
        NombEleDialog4.setTextSize(textSize);
        TextView NombEleDialog5 = (TextView) dialogView.findViewById(R.id.Act5);
        NombEleDialog5.setTextSize(textSize);

        LinearLayout Act1Dialog = (LinearLayout) dialogView.findViewById(R.id.OpAct1);
        LinearLayout Act2Dialog = (LinearLayout) dialogView.findViewById(R.id.OpAct2);
        LinearLayout Act3Dialog = (LinearLayout) dialogView.findViewById(R.id.OpAct3);
        LinearLayout Act4Dialog = (LinearLayout) dialogView.findViewById(R.id.OpAct4);
        LinearLayout Act5Dialog = (LinearLayout) dialogView.findViewById(R.id.OpAct5);

        AppUtils.setDefaultItemBackground(theme, Act1Dialog);
        AppUtils.setDefaultItemBackground(theme, Act2Dialog);
        AppUtils.setDefaultItemBackground(theme, Act3Dialog);
        AppUtils.setDefaultItemBackground(theme, Act4Dialog);
        AppUtils.setDefaultItemBackground(theme, Act5Dialog);

        ImageView ImageView1Dialog = (ImageView) dialogView.findViewById(R.id.OpImg1);
        ImageView ImageView2Dialog = (ImageView) dialogView.findViewById(R.id.OpImg2);
        ImageView ImageView3Dialog = (ImageView) dialogView.findViewById(R.id.OpImg3);
        ImageView ImageView4Dialog = (ImageView) dialogView.findViewById(R.id.OpImg4);
        ImageView ImageView5Dialog = (ImageView) dialogView.findViewById(R.id.OpImg5);

        AppUtils.setContextMenuIcon(theme, ImageView1Dialog);
        AppUtils.setContextMenuIcon(theme, ImageView2Dialog);
        AppUtils.setContextMenuIcon(theme, ImageView3Dialog);
        AppUtils.setContextMenuIcon(theme, ImageView4Dialog);
        AppUtils.setContextMenuIcon(theme, ImageView5Dialog);
        ActualizarBuilder.setView(dialogView);
        final AlertDialog dialogActualizar = ActualizarBuilder.create();
        dialogActualizar.show();

        Act1Dialog.setOnClickListener(v -> {
            dialogActualizar.cancel();
            updateAction = 1;
            updateText.setText(getString(R.string.act1));
        });

        Act2Dialog.setOnClickListener(v -> {
            dialogActualizar.cancel();
            updateAction = 2;
            updateText.setText(getString(R.string.act2));
        });

        Act3Dialog.setOnClickListener(v -> {
            dialogActualizar.cancel();
            updateAction = 3;
            updateText.setText(getString(R.string.act3));
        });

        Act4Dialog.setOnClickListener(v -> {
            dialogActualizar.cancel();
            updateAction = 4;
            updateText.setText(getString(R.string.act4));
        });

        Act5Dialog.setOnClickListener(v -> {
            dialogActualizar.cancel();
            updateAction = 5;
            updateText.setText(getString(R.string.act5));
        });
    }

    /**
     * Switching on copies the event date and time into the alarm fields, replacing any alarm date
     * or time chosen before. Switching off only hides the rows, so the previous alarm values are
     * still saved with the flag at 0.
     */
    private void toggleAlarm() {
        // Activa/desactiva la alarma y muestra/oculta campos relacionados
        if (alarmEnabled == 0) {
            alarmEnabled = 1;
            alarmText.setText(R.string.btnSi);

            alarmDateLayout.setVisibility(View.VISIBLE);
            alarmTimeLayout.setVisibility(View.VISIBLE);
            melodyLayout.setVisibility(View.VISIBLE);

            alarmDate = eventDate;
            alarmTime = eventTime;

            alarmDateText.setText(AppUtils.formatDateLabel(alarmDate));
            alarmTimeText.setText(alarmTime);
        } else {
            alarmEnabled = 0;
            alarmText.setText(R.string.btnNo);

            alarmDateLayout.setVisibility(View.GONE);
            alarmTimeLayout.setVisibility(View.GONE);
            melodyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The same flow as showEventDatePicker, but it reads and writes alarmDate, reusing the
     * dialog_datepicker layout.
     */
    private void showAlarmDatePicker() {
        // Muestra un DatePicker para que el usuario eliga la fecha de la alarma
        AlertDialog.Builder AlarmDateBuilder = new android.app.AlertDialog.Builder(getActivity());
        LayoutInflater AlarmDateInflater = (LayoutInflater) getActivity().getLayoutInflater();
        View dialogView = AlarmDateInflater.inflate(R.layout.dialog_datepicker, null);

        final LinearLayout DateDialog = (LinearLayout) dialogView.findViewById(R.id.DateDialog);
        final LinearLayout LayoutCabe = (LinearLayout) dialogView.findViewById(R.id.LayoutCabe);

        switch (theme){
            case 01:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 02:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 03:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 04:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 05:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 06:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 07:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                DateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView TitDialog = (TextView) dialogView.findViewById(R.id.TitDialog);
        TitDialog.setTextSize(textSize + 2);
        final DatePicker DatePick = (DatePicker) dialogView.findViewById(R.id.DatePick);
        // alarmDate must be laid out as dd/MM/yyyy. It comes from column 7 of the row or from
        // toggleAlarm's copy of eventDate.
        int Day = Integer.parseInt(alarmDate.substring(0, 2));
        int Month = Integer.parseInt(alarmDate.substring(3, 5)) - 1;
        int Year = Integer.parseInt(alarmDate.substring(6, 10));
        DatePick.updateDate(Year, Month, Day);

        final FloatingActionButton BtnOk = (FloatingActionButton) dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), theme, BtnOk);

        AlarmDateBuilder.setView(dialogView);
        final AlertDialog dialogDate = AlarmDateBuilder.create();
        dialogDate.show();
        BtnOk.setOnClickListener(v -> {
            dialogDate.cancel();

            String diaString = Integer.toString(DatePick.getDayOfMonth());
            if (diaString.length() == 1)
                diaString = "0" + diaString;

            String mesString = Integer.toString(DatePick.getMonth() + 1);
            if (mesString.length() == 1)
                mesString = "0" + mesString;

            String añoString = Integer.toString(DatePick.getYear());

            alarmDate = diaString + "/" + mesString + "/" + añoString;

            alarmDateText.setText(AppUtils.formatDateLabel(alarmDate));
        });
    }

    /**
     * The same flow as showEventTimePicker, writing a zero-padded HH:mm string into alarmTime.
     */
    private void showAlarmTimePicker() {
        // Muestra un TimePicker para que el usuario eliga la hora de la alarma
        AlertDialog.Builder TimeBuilder = new android.app.AlertDialog.Builder(getActivity());
        LayoutInflater TimeInflater = (LayoutInflater) getActivity().getLayoutInflater();
        View dialogView = TimeInflater.inflate(R.layout.dialog_timepicker, null);

        final LinearLayout TimerDialog = (LinearLayout) dialogView.findViewById(R.id.TimerDialog);
        final LinearLayout LayoutCabe = (LinearLayout) dialogView.findViewById(R.id.LayoutCabe);

        switch (theme){
            case 01:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 02:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 03:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 04:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 05:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 06:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 07:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                TimerDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView TitDialog = (TextView) dialogView.findViewById(R.id.TitDialog);
        TitDialog.setTextSize(textSize + 1);
        final TimePicker TimePick = (TimePicker) dialogView.findViewById(R.id.TimePick);
        TimePick.setIs24HourView(Boolean.TRUE);
        // Parsed by position like eventTime, so "18:45" yields hour 18 and minute 45.
        int Hour = Integer.parseInt(alarmTime.substring(0, 2));
        int Minute = Integer.parseInt(alarmTime.substring(3, 5));
        TimePick.setCurrentHour(Hour);
        TimePick.setCurrentMinute(Minute);
        final FloatingActionButton BtnOk = (FloatingActionButton) dialogView.findViewById(R.id.FabOk);

        AppUtils.setFabBackgroundTint(getActivity(), theme, BtnOk);

        TimeBuilder.setView(dialogView);
        final AlertDialog dialogTime = TimeBuilder.create();
        dialogTime.show();
        BtnOk.setOnClickListener(v -> {
            dialogTime.cancel();

            String hourString = Integer.toString(TimePick.getCurrentHour());
            if (hourString.length() == 1)
                hourString = "0" + hourString;

            String minuteString = Integer.toString(TimePick.getCurrentMinute());
            if (minuteString.length() == 1)
                minuteString = "0" + minuteString;

            alarmTime = hourString + ":" + minuteString;

            alarmTimeText.setText(alarmTime);

        });
    }

    /**
     * Lists the stored notification channels. Picking one sets melodyName and channelId, and the
     * add button switches to showNewNotificationDialog. However the dialog closes, the dismiss
     * listener stops any preview the adapter is playing.
     */
    private void showNotificationDialog() {
        // Muestra lista de canales de notificación existentes
        AlertDialog.Builder PeriodicidadBuilder = new android.app.AlertDialog.Builder(getActivity());
        LayoutInflater PeriodicidadInflater = (LayoutInflater) getActivity().getLayoutInflater();
        View dialogView = PeriodicidadInflater.inflate(R.layout.dialog_notificacion_select, null);

        final LinearLayout NotificationDialog = (LinearLayout) dialogView.findViewById(R.id.NotificationDialog);
        final LinearLayout LayoutCabe = (LinearLayout) dialogView.findViewById(R.id.LayoutCabe);

        switch (theme){
            case 01:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                NotificationDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 02:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                NotificationDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 03:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                NotificationDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 04:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                NotificationDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 05:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                NotificationDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 06:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                NotificationDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 07:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                NotificationDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView TitDialog = (TextView) dialogView.findViewById(R.id.TitDialog);
        TitDialog.setTextSize(textSize + 1);
        TitDialog.setText(getString(R.string.titNotif));

        // Crea una Array tipo lista de elementos, estos serán los que mostraremos luego en la lista
        final ArrayList<NotificationChannelItem> dataList = loadNotificationChannels();
        final ListView dialogList = (ListView) dialogView.findViewById(R.id.LstDialog);
        // The list comes from loadNotificationChannels. With an empty table the list shows no rows
        // and only the add button leads anywhere.
        NotificationsAdapter dialogAdapter = new NotificationsAdapter(getActivity(), dataList);
        dialogList.setAdapter(dialogAdapter);

        final FloatingActionButton BtnMas = (FloatingActionButton) dialogView.findViewById(R.id.FabMas);
        AppUtils.setFabBackgroundTint(getActivity(), theme, BtnMas);

        PeriodicidadBuilder.setView(dialogView);

        final AlertDialog dialogPeriodicidad = PeriodicidadBuilder.create();
        dialogPeriodicidad.show();

        dialogList.setOnItemClickListener((adapterView, view, index, longIndex) -> {
            // dismiss() triggers the dismiss listener below, so any preview stops before the
            // selection is applied.
            dialogPeriodicidad.dismiss();

            // Obtiene el item seleccionado que será el objeto del elemento seleccionado
            final NotificationChannelItem item = (NotificationChannelItem) dialogList.getItemAtPosition(index);

            // Obtenemos el nombre de la melodía del objeto
            melodyName = item.getRingtoneName();

            // Obtenemos el id del canal de notificación del objeto
            channelId = item.getId();

            // Mostramos en TextView el nombre de la melodía
            melodyText.setText(melodyName);

        });

        // Dialog.cancel() also ends in dismiss, so this runs on every way out: item click, add
        // button, back key or an outside tap.
        dialogPeriodicidad.setOnDismissListener(dialog -> {
            final NotificationsAdapter adapter = (NotificationsAdapter) dialogList.getAdapter();
            final Ringtone CurrentRingtone = adapter.getCurrentRingtone();
            if (CurrentRingtone != null) {
                CurrentRingtone.stop();
            }
        });

        // The list dialog is closed before the creation dialog opens, which also stops any preview
        // through the dismiss listener.
        BtnMas.setOnClickListener(v -> {
            dialogPeriodicidad.cancel();

            // Se llama al control para crear una nueva notificación con el propio sonido Temple_bell
            showNewNotificationDialog();

        });
    }

    /**
     * Builds a new notification channel from a title, an LED choice, a vibration flag and a sound,
     * then registers it and stores it in tNotifCanal. Each time the dialog opens, the sound resets
     * to the bundled temple_bell raw resource and vibration resets to off. ledIndex is not reset,
     * so it keeps the last LED pick in this fragment, which is 0 before any pick.
     */
    private void showNewNotificationDialog() {
        // Muestra dialog para crear nuevo canal de notificación personalizado
        pickedRingtoneUri = String.valueOf(new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(getResources().getResourcePackageName(R.raw.temple_bell))
                .appendPath(getResources().getResourceTypeName(R.raw.temple_bell))
                .appendPath(getResources().getResourceEntryName(R.raw.temple_bell))
                .build());
        pickedRingtoneName = "Temple Bell";
        vibrate = false;
        // LED names come from the LedNom array. The LED dialog reads indexes 0..7, so the array
        // needs at least eight entries.
        final String[] arrayLed = getResources().getStringArray(R.array.LedNom);

        AlertDialog.Builder NuevaNotifiBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater NuevaNotifiInflater = (LayoutInflater) getActivity().getLayoutInflater();
        View dialogView = NuevaNotifiInflater.inflate(R.layout.dialog_notificacion_nueva, null);

        final LinearLayout NuevaNotifiDialog = (LinearLayout) dialogView.findViewById(R.id.NuevaNotifiDialog);
        final LinearLayout LayoutCabe = (LinearLayout) dialogView.findViewById(R.id.LayoutCabe);

        switch (theme){
            case 01:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                NuevaNotifiDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 02:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                NuevaNotifiDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 03:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                NuevaNotifiDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 04:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                NuevaNotifiDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 05:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                NuevaNotifiDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 06:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                NuevaNotifiDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 07:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                NuevaNotifiDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView TitDialog = (TextView) dialogView.findViewById(R.id.TitDialog);
        TitDialog.setTextSize(textSize + 1);
        TextView TitleLeds = dialogView.findViewById(R.id.TitLeds);
        TitleLeds.setTextSize(textSize);
        TextView TitleResonancia = dialogView.findViewById(R.id.TitVibrar);
        TitleResonancia.setTextSize(textSize);
        TextView TitleMelodia = dialogView.findViewById(R.id.TitMelodia);
        TitleMelodia.setTextSize(textSize);
        final EditText EntTitulo = (EditText) dialogView.findViewById(R.id.TxtTitulo);
        EntTitulo.setTextSize(textSize);
        final TextView BtnLed = dialogView.findViewById(R.id.TxtLeds);
        BtnLed.setTextSize(textSize);
        // The button starts on the first LED name, matching the Rd01 preselection in the LED
        // dialog.
        BtnLed.setText(arrayLed[0]);
        final TextView BtnResonancia = dialogView.findViewById(R.id.TxtVibrar);
        BtnResonancia.setTextSize(textSize);
        final TextView BtnMelodia = dialogView.findViewById(R.id.TxtMelodia);
        BtnMelodia.setTextSize(textSize);
        BtnMelodia.setText(R.string.melodiaPorDefecto);
        final FloatingActionButton BtnOk = (FloatingActionButton) dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), theme, BtnOk);

        NuevaNotifiBuilder.setView(dialogView);
        final AlertDialog NuevaNotifiDialog1 = NuevaNotifiBuilder.create();
        NuevaNotifiDialog1.show();

        // Each tap inflates a fresh LED dialog preselected on Rd01, not on the current ledIndex.
        // Its OK button maps the checked radio id to 1..8 and stores that in ledIndex.
        BtnLed.setOnClickListener(v -> {
            AlertDialog.Builder LedBuilder = new AlertDialog.Builder(getActivity());
            LayoutInflater LedInflater = (LayoutInflater) getActivity().getLayoutInflater();
            View dialogView2 = LedInflater.inflate(R.layout.dialog_pref_led, null);

            final LinearLayout PrefLedDialog = (LinearLayout) dialogView2.findViewById(R.id.PrefLed);
            final LinearLayout LayoutCabe2 = (LinearLayout) dialogView2.findViewById(R.id.LayoutCabe);

            switch (theme){
                case 01:
                    LayoutCabe2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                    PrefLedDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                    break;
                case 02:
                    LayoutCabe2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                    PrefLedDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                    break;
                case 03:
                    LayoutCabe2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                    PrefLedDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                    break;
                case 04:
                    LayoutCabe2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                    PrefLedDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                    break;
                case 05:
                    LayoutCabe2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                    PrefLedDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                    break;
                case 06:
                    LayoutCabe2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                    PrefLedDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                    break;
                case 07:
                    LayoutCabe2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                    PrefLedDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                    break;
            }

            TextView TitDialog2 = (TextView) dialogView2.findViewById(R.id.TitDialog);
            TitDialog2.setTextSize(textSize + 1);
            TitDialog2.setText(getString(R.string.summaryLed));
            RadioButton NombEleDialog1 = (RadioButton) dialogView2.findViewById(R.id.Rd01);
            // Radio labels carry a five-space prefix, but the name shown on BtnLed afterwards is
            // the unprefixed array entry.
            NombEleDialog1.setText("     " + arrayLed[0]);
            NombEleDialog1.setTextSize(textSize);
            RadioButton NombEleDialog2 = (RadioButton) dialogView2.findViewById(R.id.Rd02);
            NombEleDialog2.setText("     " + arrayLed[1]);
            NombEleDialog2.setTextSize(textSize);
            RadioButton NombEleDialog3 = (RadioButton) dialogView2.findViewById(R.id.Rd03);
            NombEleDialog3.setText("     " + arrayLed[2]);
            NombEleDialog3.setTextSize(textSize);
            RadioButton NombEleDialog4 = (RadioButton) dialogView2.findViewById(R.id.Rd04);
            NombEleDialog4.setText("     " + arrayLed[3]);
            NombEleDialog4.setTextSize(textSize);
            RadioButton NombEleDialog5 = (RadioButton) dialogView2.findViewById(R.id.Rd05);
            NombEleDialog5.setText("     " + arrayLed[4]);
            NombEleDialog5.setTextSize(textSize);
            RadioButton NombEleDialog6 = (RadioButton) dialogView2.findViewById(R.id.Rd06);
            NombEleDialog6.setText("     " + arrayLed[5]);
            NombEleDialog6.setTextSize(textSize);
            RadioButton NombEleDialog7 = (RadioButton) dialogView2.findViewById(R.id.Rd07);
            NombEleDialog7.setText("     " + arrayLed[6]);
            NombEleDialog7.setTextSize(textSize);
            RadioButton NombEleDialog8 = (RadioButton) dialogView2.findViewById(R.id.Rd08);
            NombEleDialog8.setText("     " + arrayLed[7]);
            NombEleDialog8.setTextSize(textSize);

            final RadioGroup RadioList = (RadioGroup) dialogView2.findViewById(R.id.Gruporb);
            // clearCheck followed by check leaves exactly Rd01 selected in the group.
            RadioList.clearCheck();
            RadioList.check(R.id.Rd01);

            final FloatingActionButton BtnOkLed = dialogView2.findViewById(R.id.FabOk);
            AppUtils.setFabBackgroundTint(getActivity(), theme, BtnOkLed);

            // Muestra un diálogo para seleccionar el color del LED
            LedBuilder.setView(dialogView2);
            final AlertDialog LedDialog = LedBuilder.create();
            LedDialog.show();

            BtnOkLed.setOnClickListener(v2 -> {

                LedDialog.cancel();

                int Type;

                // The default branch covers the case where no button is checked and falls back to
                // 1, like Rd01. For example, Rd05 gives Type 5, whose label is arrayLed[4].
                switch (RadioList.getCheckedRadioButtonId()) {
                    case R.id.Rd01:
                        Type = 1;
                        break;
                    case R.id.Rd02:
                        Type = 2;
                        break;
                    case R.id.Rd03:
                        Type = 3;
                        break;
                    case R.id.Rd04:
                        Type = 4;
                        break;
                    case R.id.Rd05:
                        Type = 5;
                        break;
                    case R.id.Rd06:
                        Type = 6;
                        break;
                    case R.id.Rd07:
                        Type = 7;
                        break;
                    case R.id.Rd08:
                        Type = 8;
                        break;
                    default:
                        Type = 1;
                        break;
                }

                BtnLed.setText(arrayLed[Type - 1]);
                ledIndex = Type;
            });
        });

        // Flips vibrate and its label. The flag takes effect only when OK builds the channel.
        BtnResonancia.setOnClickListener(v -> {
                     if (vibrate) {
                vibrate = false;

                BtnResonancia.setText(R.string.btnNo);
            } else {
                vibrate = true;

                BtnResonancia.setText(R.string.btnSi);
            }

        });

        // Opens a list of system alarm and notification tones. Picking one updates
        // pickedRingtoneUri and pickedRingtoneName for the OK handler, and dismissing stops any
        // preview the adapter started.
        BtnMelodia.setOnClickListener(v -> {
            AlertDialog.Builder ToneBuilder = new android.app.AlertDialog.Builder(getActivity());
            LayoutInflater ToneInflater = (LayoutInflater) getActivity().getLayoutInflater();
            View dialogView2 = ToneInflater.inflate(R.layout.dialog_select_ringtone, null);

            final LinearLayout RingToneDialog = (LinearLayout) dialogView2.findViewById(R.id.RingToneDialog);
            final LinearLayout LayoutCabe2 = (LinearLayout) dialogView2.findViewById(R.id.LayoutCabe);

            switch (theme){
                case 01:
                    LayoutCabe2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                    RingToneDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                    break;
                case 02:
                    LayoutCabe2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                    RingToneDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                    break;
                case 03:
                    LayoutCabe2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                    RingToneDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                    break;
                case 04:
                    LayoutCabe2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                    RingToneDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                    break;
                case 05:
                    LayoutCabe2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                    RingToneDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                    break;
                case 06:
                    LayoutCabe2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                    RingToneDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                    break;
                case 07:
                    LayoutCabe2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                    RingToneDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                    break;
            }

            TextView TitDialog2 = (TextView) dialogView2.findViewById(R.id.TitDialog);
            TitDialog2.setTextSize(textSize + 1);
            TitDialog2.setText(getString(R.string.titMelodia));

            // Crea una Array tipo lista de ringtones, estos serán los que mostraremos luego en la lista
            final ArrayList<RingtoneItem> dataListTone = loadSystemRingtones();
            final ListView dialogTone = (ListView) dialogView2.findViewById(R.id.LstDialog);
            RingtonesAdapter dialogAdapterTone = new RingtonesAdapter(getActivity(), dataListTone);
            dialogTone.setAdapter(dialogAdapterTone);
            ToneBuilder.setView(dialogView2);
            final AlertDialog ToneDialog = ToneBuilder.create();
            ToneDialog.show();
            // The tone's URI string and name replace the temple_bell defaults, and the OK handler
            // reads them when it builds the channel.
            dialogTone.setOnItemClickListener((adapterView, view, index, longIndex) -> {
                ToneDialog.dismiss();
                final RingtoneItem ringtone = (RingtoneItem) dialogTone.getItemAtPosition(index);
                pickedRingtoneUri = ringtone.getUri();
                pickedRingtoneName = ringtone.getName();
                BtnMelodia.setText(pickedRingtoneName);
            });

            // This also fires after an item click, since the click calls dismiss, so a preview
            // never outlives the list.
            ToneDialog.setOnDismissListener(dialog -> {
                final RingtonesAdapter ToneAdapter = (RingtonesAdapter) dialogTone.getAdapter();
                final Ringtone CurrentRingtone = ToneAdapter.getCurrentRingtone();
                if (CurrentRingtone != null) {
                    CurrentRingtone.stop();
                }
            });
        });

        // With an empty title the handler returns without closing, so the dialog stays open. A
        // non-empty title creates the channel, inserts its row and selects it for this reminder.
        BtnOk.setOnClickListener(v -> {

            // Obtiene los datos introducidos por el usuario
            String Titulo;
            String MelodiaNom;
            String MelodiaUri;
            String CanalId;

            Titulo = EntTitulo.getText().toString();

            // Comprueba si se ha introducido un titulo, en caso contrario no hace nada
            if (!Titulo.equals("")) {
                NuevaNotifiDialog1.dismiss();

                String TituloMin = Titulo.toLowerCase();
                // The id is derived from the title: "Gym Alarm" gives id
                // "miagenda.reminders.gym_alarm" and channel name "GYM ALARM". Only spaces are
                // replaced, and titles that differ only in letter case give the same id.
                CanalId = "miagenda.reminders." + TituloMin.replace(" ", "_");
                String TituloCanal = TituloMin.toUpperCase();

                MelodiaNom = pickedRingtoneName;

                MelodiaUri = pickedRingtoneUri;

                // Crea Canal de notificación solo para versiones con API 26+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // NotificationChannel exists from API 26 on. On older versions only the table
                    // row is written, and the sound, LED and vibration are not registered with the
                    // system here.
                    final NotificationManager mngr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    if (mngr != null) {
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        // IMPORTANCE_HIGH lets the channel make sound and appear as a heads-up
                        // notification. If a channel with this id already exists, the system keeps
                        // that channel's sound, vibration and light settings, and
                        // createNotificationChannel can change only attributes such as its name.
                        NotificationChannel notificationChannel = new NotificationChannel(CanalId, TituloCanal, importance);
                        if (vibrate) {
                            notificationChannel.enableVibration(true);
                            // Pattern values alternate off and on durations in milliseconds: wait
                            // 10, vibrate 1000, pause 100, vibrate 1000, pause 100, vibrate 1000.
                            // That makes three one-second pulses.
                            notificationChannel.setVibrationPattern(new long[]{10, 1000, 100, 1000, 100, 1000});
                        } else {
                            notificationChannel.enableVibration(false);
                        }
                        // Lights start enabled. LED choice 1 turns them off, and 2..8 set a
                        // ColLedNotif color. Any other ledIndex, such as 0 before a pick, leaves
                        // lights on with no color set here.
                        notificationChannel.enableLights(true);
                        switch (ledIndex) {
                            case 1:
                                notificationChannel.enableLights(false);
                                break;
                            case 2:
                                notificationChannel.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif02));
                                break;
                            case 3:
                                notificationChannel.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif03));
                                break;
                            case 4:
                                notificationChannel.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif04));
                                break;
                            case 5:
                                notificationChannel.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif05));
                                break;
                            case 6:
                                notificationChannel.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif06));
                                break;
                            case 7:
                                notificationChannel.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif07));
                                break;
                            case 8:
                                notificationChannel.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif08));
                                break;
                        }
                        // The sound is attached with sonification and notification-ringtone
                        // attributes. The URI is either the default resource URI or a system tone
                        // URI built by loadSystemRingtones.
                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build();

                        notificationChannel.setSound(Uri.parse(MelodiaUri), audioAttributes);
                        mngr.createNotificationChannel(notificationChannel);
                    }
                }

                // Se obtiene la marca de tiempo del registro
                Date date = new Date();
                // Locale.US keeps the 14-digit yyyyMMddHHmmss stamp in ASCII digits whatever the
                // device locale. saveAlert builds its stamp the same way.
                String TimeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);

                // Se reemplaza la comilla simple por el carácter usado internamente
                Titulo = Titulo.replace("'","´");
                // The substitution comes after the channel is created, so the system channel name
                // keeps the apostrophe. The stored title and ringtone name use '´', which
                // loadNotificationChannels turns back into an apostrophe.
                pickedRingtoneName = pickedRingtoneName.replace("'","´");
                MelodiaNom = pickedRingtoneName;

                // Abre la base de datos y guarda el nuevo canal
                DatabaseManager dm = DatabaseManager.getInstance();
                SQLiteDatabase db = dm.openDatabase();
                // The values are bound as parameters. vibrate is stored as the text "true" or
                // "false" and ledIndex as its decimal text. isDel is the literal 'false' that
                // loadNotificationChannels filters on.
                db.execSQL("INSERT INTO tNotifCanal (idCanal, nombre, isVibrAvi, ledColor, melodia, uriMelodia, timeStamp, isDel) " +
                        "VALUES (?, ?, ?, ?, ?, ?, ?, 'false')",
                        new Object[]{CanalId, Titulo, String.valueOf(vibrate), String.valueOf(ledIndex),
                                MelodiaNom, String.valueOf(MelodiaUri), TimeStamp});
                dm.closeDatabase();

                // Se asigna el nombre y el id del canal a las variables de melodía y canal
                melodyName = Titulo;
                // The new channel becomes this reminder's selection, with melodyName set to the
                // channel title (already carrying '´'), whereas a pick from the channel list sets
                // the ringtone name instead. Neither value reaches tAvisos until saveAlert runs.
                channelId = CanalId;

                // Se muestra el nombre del canal de notificación
                melodyText.setText(Titulo);

                // Reached only on the success path, after the insert has completed.
                AppUtils.markSincroSynced(getActivity().getApplicationContext());

            }

        });

    }

    /**
     * Attached as the last setup step, after loadAviso has filled every field that saveAlert
     * writes.
     */
    private void setupSaveButton() {
        okButton.setOnClickListener(v -> saveAlert());
    }

    /**
     * Writes every field back to the row for alertCode, then handles the alarm and widgets and
     * notifies the host. The steps run in order on the calling thread, and the callback comes
     * last, after the row is written.
     */
    private void saveAlert() {
        // 1. Ocultar teclado
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null. The keyboard is hidden through the title's window
        // token only when the service exists.
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(titleEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // 2. Obtener la marca de tiempo
        Date date = new Date();
        String TimeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);

        String Titulo = titleEdit.getText().toString();
        String remarks = remarksEdit.getText().toString();

        // Se reemplaza la comilla simple por el carácter usado internamente
        Titulo = Titulo.replace("'", "´");
        remarks = remarks.replace("'", "´");
        // melodyName gets the same '´' substitution as title and remarks, matching the reverse
        // step loadAviso applies to column 9.
        melodyName = melodyName.replace("'", "´");

        // Encriptar si está habilitado
        if (encrypted) {
            // Quote substitution runs before encryption so that loadAviso can decrypt first and
            // then substitute back. If encryption throws, the error is printed and that value is
            // saved as plain text.
            try {
                Titulo = CryptoUtil.encryptAes(encryptKey, Titulo);
            } catch (Exception exceptionTit) {
                exceptionTit.printStackTrace();
            }
            try {
                remarks = CryptoUtil.encryptAes(encryptKey, remarks);
            } catch (Exception exceptionRem) {
                exceptionRem.printStackTrace();
            }
        }

        // ordenFecha is yyyyMMdd followed by the HH:mm time. For example, day 05, month 03 and
        // time 09:30 give the four year digits, then "0305", then "09:30". Comparing these strings
        // therefore orders reminders by date and then time.
        String ordenFecha = eventDate.substring(6, 10) + eventDate.substring(3, 5) + eventDate.substring(0, 2) + eventTime;

        // 3. Actualizar base de datos
        DatabaseManager dm = DatabaseManager.getInstance();
        SQLiteDatabase db = dm.openDatabase();

        // Columns written and their sources: melodia from melodyName, uriMelodia from channelId,
        // diasAlarm from weekdays, notifi from alarmEnabled, period from periodicity and
        // procesaAvi from updateAction. color receives the stored code, never the autoColor
        // display value.
        String updateQuery = "UPDATE tAvisos SET " +
                "titulo = ?, " +
                "icono = ?, " +
                "color = ?, " +
                "fechaOrd = ?, " +
                "fechaEve = ?, " +
                "horaEve = ?, " +
                "fechaAvi = ?, " +
                "horaAvi = ?, " +
                "melodia = ?, " +
                "uriMelodia = ?, " +
                "diasAlarm = ?, " +
                "widget = ?, " +
                "period = ?, " +
                "notifi = ?, " +
                "procesaAvi = ?, " +
                "timeStamp = ?, " +
                "remarks = ? " +
                "WHERE codAvi = ?";

        // Every value is bound as a string through String.valueOf, so a null field is written as
        // the text "null" rather than SQL NULL.
        db.execSQL(updateQuery, new Object[]{
                String.valueOf(Titulo),
                String.valueOf(iconIndex),
                String.valueOf(color),
                String.valueOf(ordenFecha),
                String.valueOf(eventDate),
                String.valueOf(eventTime),
                String.valueOf(alarmDate),
                String.valueOf(alarmTime),
                String.valueOf(melodyName),
                String.valueOf(channelId),
                String.valueOf(weekdays),
                String.valueOf(widgetEnabled),
                String.valueOf(periodicity),
                String.valueOf(alarmEnabled),
                String.valueOf(updateAction),
                String.valueOf(TimeStamp),
                String.valueOf(remarks),
                String.valueOf(alertCode)});
        dm.closeDatabase();

        // 4. Cancelar y re-programar alarma
        AppUtils.cancelAvisoAlarm(alertCode, getActivity());
        // Cancellation is called on every save, and the schedule call follows only when the flag
        // is 1. The schedule call uses the same alarm date and time strings that were just saved.
        if (alarmEnabled == 1) {
            AppUtils.scheduleAvisoAlarm(alertCode, alarmDate, alarmTime, getActivity());
        }

        // 5. Actualizar widget
        AppUtils.updateAviWidgets(getActivity());
        // Widgets are refreshed and markSincroSynced is called only after the UPDATE and the alarm
        // calls.
        AppUtils.markSincroSynced(getActivity().getApplicationContext());

        // 6. Notificar a la Activity
        listener.onAvisoSaved();
    }

    // Crea una lista con los Ringtones del sistema filtrando solo los tipo tono de
    // notificación y alarma

    private ArrayList<RingtoneItem> loadSystemRingtones() {
        // Builds the tone list for the new-channel dialog: every alarm tone (type "A") first, then
        // every notification tone (type "N"). Either pass may add nothing, so the list can be
        // empty.
        final ArrayList<RingtoneItem> list = new ArrayList<>();
        // A separate RingtoneManager is created for each type, each with its own cursor.
        RingtoneManager manager = new RingtoneManager(getActivity());
        manager.setType(RingtoneManager.TYPE_ALARM);
        Cursor cursor = manager.getCursor();

        while (cursor.moveToNext()) {
            final RingtoneItem ringtone = new RingtoneItem();
            ringtone.setType("A");
            ringtone.setName(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
            // The cursor's URI column holds the base collection URI, so the row id is appended to
            // address a single tone, giving the base URI, a slash and the id.
            ringtone.setUri(cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + cursor.getString(RingtoneManager.ID_COLUMN_INDEX));
            list.add(ringtone);
        }

        manager = new RingtoneManager(getActivity());
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        cursor = manager.getCursor();

        while (cursor.moveToNext()) {
            final RingtoneItem ringtone = new RingtoneItem();
            ringtone.setType("N");
            ringtone.setName(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
            ringtone.setUri(cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + cursor.getString(RingtoneManager.ID_COLUMN_INDEX));
            list.add(ringtone);
        }

        // The order is alarm tones then notification tones, each in the order its cursor returned
        // them.
        return list;
    }

    /**
     * Reads the channels not flagged as deleted, sorted by name. Columns are read by position as
     * inserted by showNewNotificationDialog: 0 id, 1 name, 2 vibrate text, 3 LED code, 4 ringtone
     * name, 5 ringtone URI.
     */
    private ArrayList<NotificationChannelItem> loadNotificationChannels() {
        final ArrayList<NotificationChannelItem> listNotif = new ArrayList<>();
        final DatabaseManager dm;
        dm = DatabaseManager.getInstance();
        final SQLiteDatabase db = dm.openDatabase();

        // isDel is compared with the text 'false', the same literal the insert stores.
        String consulta = "SELECT * FROM tNotifCanal WHERE isDel ='false' ORDER BY nombre";

        Cursor c = db.rawQuery(consulta, null);
        if (c.moveToFirst()) {
            do {

                NotificationChannelItem item1 = new NotificationChannelItem();
                item1.setId(c.getString(0));
                item1.setName(c.getString(1).replace("´","'"));
                // Boolean.parseBoolean returns true only for "true" in any letter case. Anything
                // else, including null, gives false.
                item1.setVibrate(Boolean.parseBoolean(c.getString(2)));
                // getInt reads the LED code stored as text and yields its number, so "5" becomes
                // 5.
                item1.setLedColor(c.getInt(3));
                // Both name fields reverse the '´' substitution made on insert.
                item1.setRingtoneName(c.getString(4).replace("´","'"));
                item1.setRingtoneUri(c.getString(5));
                listNotif.add(item1);

            } while (c.moveToNext());
        }
        // Closed on every path, including an empty result, before the shared connection is
        // released.
        c.close();
        dm.closeDatabase();

        return listNotif;
    }

}
