/*
 * Builds a form for creating one reminder row in tAvisos and, on demand, one notification channel
 * row in tNotifCanal, then hands the new reminder's code to the hosting activity.
 * onActivityCreated binds the views, reads preferences and the selected group, fills in defaults
 * and attaches one click handler per field. Each handler opens a themed dialog and writes the
 * choice into a member field and its label, so the member fields hold the whole draft between
 * dialogs. The save button reads those fields, inserts the row, schedules an alarm when one is
 * enabled, refreshes widgets and calls the listener last.
 */
package com.lorridex.miagenda;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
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
import java.util.Date;
import java.util.Locale;

/**
 * Fragmento para crear un nuevo aviso.
 * Permite configurar título, observaciones, icono, fecha, hora, periodicidad,
 * alarma, canal de notificación y guarda el aviso en la base de datos.
 */
public class AvisosNuevaFragment extends Fragment {

    /** Índice de tema activo (1-7) */
    private int themeIndex;
    /** Tamaño de texto general en sp */
    private int textSize;
    /** Indica si se usa el color automático */
    private boolean autoColor;
    /** Indica si los datos deben encriptarse */
    private boolean encrypted;
    /** Clave de encriptación obtenida de preferencias */
    private String encryptKey;
    /** Código del grupo asignado al aviso */
    private String groupCode;
    /** Nombre del grupo asignado al aviso */
    private String groupName;
    /** Color del grupo */
    private int groupColor;

    /** Índice del color del LED del nuevo canal */
    private int ledColorIndex;
    /** Indica si el nuevo canal vibra */
    private boolean vibrate;
    /** Uri de la melodía del nuevo canal */
    private String ringtoneUri;
    /** Nombre de la melodía del nuevo canal */
    private String ringtoneName;
    /** Identificador del canal de notificación seleccionado */
    private String selectedChannelId;
    /** Nombre del canal de notificación seleccionado */
    private String selectedChannelName;

    /** Índice del icono seleccionado */
    private int avisoIcono;
    /** Fecha del evento en formato dd/MM/yyyy */
    private String avisoDate;
    /** Hora del evento en formato HH:mm */
    private String avisoTime;
    /** Activa o desactiva el widget del aviso */
    private int avisoWidget;
    /** Índice de la periodicidad seleccionada */
    private int avisoPeriodIndex;
    /** Días de la semana seleccionados para periodicidad personalizada */
    private String avisoWeekDays;
    /** Modo de actualización del aviso */
    private int avisoUpdateMode;
    /** Fecha de la alarma */
    private String avisoAlarmDate;
    /** Hora de la alarma */
    private String avisoAlarmTime;
    /** Activa o desactiva la alarma */
    private int avisoAlarmActive;

    /** Campo de entrada para el título */
    private EditText TxtTitulo;
    /** Imagen que muestra el icono seleccionado */
    private ImageView ImgIcono;
    /** Campo de entrada para las observaciones */
    private EditText TxtRemarks;
    /** Layout contenedor del color del item */
    private LinearLayout LayoutColor;
    /** Etiqueta de fecha del evento */
    private TextView TitFechaEve;
    /** Muestra la fecha del evento */
    private TextView TxtFechaEve;
    /** Etiqueta de hora del evento */
    private TextView TitHoraEve;
    /** Muestra la hora del evento */
    private TextView TxtHoraEve;
    /** Etiqueta de estado activo del widget */
    private TextView TitWidget;
    /** Muestra si el widget está activo */
    private TextView TxtWidget;
    /** Etiqueta de periodicidad */
    private TextView TitPeriodicidad;
    /** Muestra la periodicidad seleccionada */
    private TextView TxtPeriodicidad;
    /** Etiqueta de días de la semana */
    private TextView TitDiaSemana;
    /** Muestra los días de la semana seleccionados */
    private TextView TxtDiaSemana;
    /** Etiqueta de actualización del aviso */
    private TextView TitActualiza;
    /** Muestra el modo de actualización */
    private TextView TxtActualiza;
    /** Etiqueta de alarma */
    private TextView TitAlarma;
    /** Muestra si la alarma está activa */
    private TextView TxtAlarma;
    /** Etiqueta de fecha de alarma */
    private TextView TitFechaAlarma;
    /** Muestra la fecha de alarma */
    private TextView TxtFechaAlarma;
    /** Etiqueta de hora de alarma */
    private TextView TitHoraAlarma;
    /** Muestra la hora de alarma */
    private TextView TxtHoraAlarma;
    /** Etiqueta de melodía */
    private TextView TitMelodia;
    /** Muestra el nombre de la melodía seleccionada */
    private TextView TxtMelodia;
    /** Contenedor de los días de la semana */
    private LinearLayout LayoutDiaSemana;
    /** Contenedor de fecha de alarma */
    private LinearLayout LayoutFechaAlarma;
    /** Contenedor de hora de alarma */
    private LinearLayout LayoutHoraAlarma;
    /** Contenedor de melodía */
    private LinearLayout LayoutMelodia;
    /** Botón flotante para guardar el aviso */
    private FloatingActionButton FabOk;

    /** Listener que no hace nada, usado mientras no hay actividad asociada */
    private static OnReminderSavedListener defaultListener = new OnReminderSavedListener() {
        // Static no-op callback used before onCreate runs and again after onDetach, so the save
        // handler can call the listener without a null check. A save that happens while no
        // activity is attached is simply not reported to anyone.
        @Override
        public void onReminderSaved(String avisoCod) {}
    };

    /**
     * Starts as the no-op. onCreate replaces it with the host activity, and onDetach puts the
     * no-op back so this field no longer points at the detached activity.
     */
    private OnReminderSavedListener listener = defaultListener;

    /** Interfaz de callback para notificar que se guardó el aviso */
    interface OnReminderSavedListener {
        /**
         * Receives the new reminder's codAvi, which is the yyyyMMddHHmmss text the save handler
         * also stores as timeStamp. The save handler calls it once per pass, and only after the
         * insert has returned, so an exception from execSQL means no call.
         */
        void onReminderSaved(String avisoCod);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host must implement OnReminderSavedListener. Any other host makes the fragment fail
        // during creation with IllegalStateException, so the contract is checked once here rather
        // than on the first save.
        super.onCreate(savedInstanceState);

        // Compruebo si la actividad es un Listener para poder enviar la notificación al activity
        FragmentActivity activity = getActivity();
        if (activity instanceof OnReminderSavedListener) {
            listener = (OnReminderSavedListener)activity;
        } else {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
    }

    /**
     * Inflates without attaching to the container (false) because the fragment manager adds the
     * returned root itself. Views are looked up later in UI_Vincular through getView(), which
     * returns this root only after this method has returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Infla el layout del fragmento de nueva alarma (avisos) y devuelve la vista raíz
        return inflater.inflate(R.layout.fragment_avisos_nueva, container, false);

    }

    @Override
    public void onDetach() {
        // After super.onDetach the no-op is restored, so a save click still delivered after
        // detachment reports to nobody instead of to the former activity.
        super.onDetach();
        // Se desvincula la actividad
        listener = defaultListener;
    }

    @SuppressLint("BatteryLife")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so getView() already returns the inflated layout that
        // UI_Vincular reads. The order of the calls below matters. Views must be bound before
        // UI_Preferencias sizes them. groupCode comes from preferences before UI_GrupoSeleccionado
        // queries the group. selectedChannelName is set in UI_Preferencias before UI_Defecto shows
        // it in TxtMelodia.
        super.onActivityCreated(savedInstanceState);

        // Inicializacion de DatabaseHelper
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        // Gives DatabaseManager a helper built on this activity before any openDatabase call.
        // UI_GrupoSeleccionado, the save handler, loadNotificationChannels and
        // showNewChannelDialog all reach the database through DatabaseManager.getInstance()
        // afterwards.
        DatabaseManager.initializeInstance2(dbHelper);

        // Vinculación de vistas
        UI_Vincular();

        // Carga de preferencias
        UI_Preferencias();

        // Recoge los datos del grupo seleccionado
        UI_GrupoSeleccionado();

        // Valores por defecto
        UI_Defecto();

        // Opción para seleccionar el icono
        UI_Icono();

        // Opción para indicar la fecha del evento
        UI_Fecha();

        // Opción para indicar la hora del evento
        UI_Hora();

        // Opción para activar o no el widget
        UI_Widget();

        // Opción para indicar la periodicidad del aviso
        UI_Periodicidad();

        // Opción para indicar los días de la semana si se selecciona la periodicidad personalizada
        UI_DiaSemana();

        // Opción para indicar el modo de actualizar o no el aviso
        UI_Actualiza();

        // Opción para indicar si se quiere que suene una alarma y cuando
        UI_Alarma();

        // Opción para indicar la fecha de la alarma
        UI_FechaAlarma();

        // Opción para indicar la hora de la alarma
        UI_HoraAlarma();

        // Opción para seleccionar el canal de notificación (y por tanto la melodía)
        UI_Melodia();

        // Opción para salir guardando el aviso
        UI_Salir();

        // Solicita al usuario que excluya la app de la optimización de batería (Android 6+)
        FragmentActivity activity = getActivity();
        // isIgnoringBatteryOptimizations exists only from API 23, so the version test comes first
        // and short-circuits on older devices. While the package is still subject to optimization,
        // the system request screen opens each time this form is built. The Uri names the package
        // with the package: scheme, as that settings action expects.
        if (Build.VERSION.SDK_INT >= 23 && !((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(getActivity().getApplicationContext().getPackageName())) {
            Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, android.net.Uri.parse("package:" + getActivity().getApplicationContext().getPackageName()));
            // startActivity only launches the request. The form stays usable behind it, and
            // nothing here waits for or reads the user's answer.
            startActivity(intent);
        }

    }

    /**
     * Vincula todas las vistas del layout con sus variables miembro.
     */
    private void UI_Vincular() {
        // Vinculación de vistas
        LayoutColor = (LinearLayout) getView().findViewById(R.id.LayoutColor);
        // Every lookup goes through getView(), so this method must run after onCreateView. An id
        // missing from fragment_avisos_nueva leaves its field null, and the failure surfaces later
        // when UI_Preferencias sets text sizes or a handler is attached.
        TxtTitulo = (EditText) getView().findViewById(R.id.TxtTitulo);
        TxtRemarks = (EditText) getView().findViewById(R.id.TxtRemarks);
        ImgIcono = (ImageView) getView().findViewById(R.id.ImgIcono);
        TitFechaEve = (TextView) getView().findViewById(R.id.TitFechaEve);
        TxtFechaEve = (TextView) getView().findViewById(R.id.TxtFechaEve);
        TitHoraEve = (TextView) getView().findViewById(R.id.TitHoraEve);
        TxtHoraEve = (TextView) getView().findViewById(R.id.TxtHoraEve);
        TitWidget = (TextView) getView().findViewById(R.id.TitWidget);
        TxtWidget = (TextView) getView().findViewById(R.id.TxtWidget);
        TitPeriodicidad = (TextView) getView().findViewById(R.id.TitPeriodicidad);
        TxtPeriodicidad = (TextView) getView().findViewById(R.id.TxtPeriodicidad);
        TitDiaSemana = (TextView) getView().findViewById(R.id.TitDiaSemana);
        TxtDiaSemana = (TextView) getView().findViewById(R.id.TxtDiaSemana);
        TitActualiza = (TextView) getView().findViewById(R.id.TitActualiza);
        TxtActualiza = (TextView) getView().findViewById(R.id.TxtActualiza);
        TitAlarma = (TextView) getView().findViewById(R.id.TitAlarma);
        TxtAlarma = (TextView) getView().findViewById(R.id.TxtAlarma);
        TitMelodia = (TextView) getView().findViewById(R.id.TitMelodia);
        TxtMelodia = (TextView) getView().findViewById(R.id.TxtMelodia);
        LayoutDiaSemana = (LinearLayout) getView().findViewById(R.id.LayoutDiaSemana);
        TitFechaAlarma = (TextView) getView().findViewById(R.id.TitFechaAlarma);
        TxtFechaAlarma = (TextView) getView().findViewById(R.id.TxtFechaAlarma);
        TitHoraAlarma = (TextView) getView().findViewById(R.id.TitHoraAlarma);
        TxtHoraAlarma = (TextView) getView().findViewById(R.id.TxtHoraAlarma);
        LayoutFechaAlarma = (LinearLayout) getView().findViewById(R.id.LayoutFechaAlarma);
        LayoutHoraAlarma = (LinearLayout) getView().findViewById(R.id.LayoutHoraAlarma);
        LayoutMelodia = (LinearLayout) getView().findViewById(R.id.LayoutMelodia);
        // This field is the form's save button. The date, time, weekday and channel dialogs
        // declare local variables with the same name for their own buttons, and those locals
        // shadow this field inside their handlers.
        FabOk = (FloatingActionButton) getView().findViewById(R.id.FabOk);
    }

    /**
     * Carga las preferencias de configuración del usuario y las aplica a las vistas.
     */
    private void UI_Preferencias() {
        // Carga de preferencias
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The theme is stored as string preference text and parsed to int. Values 1 to 7 select
        // the colour cases in every dialog switch, and any other number leaves dialog backgrounds
        // as their layouts define them. A non-numeric stored string makes parseInt throw
        // NumberFormatException.
        themeIndex = Integer.parseInt(mySharedPreferences.getString("temaApp", "1"));
        autoColor = mySharedPreferences.getBoolean("IsAutoColor", false);
        // The form starts with the default reminders channel selected. These two values reach the
        // database as melodia and uriMelodia unless the user picks or creates another channel
        // through UI_Melodia.
        selectedChannelName = "Reminders Default";
        selectedChannelId = "miagenda.reminders.default";
        // The encryption flag and key are read even when encryption is off. The key text goes
        // through AppUtils.decodeText, and the result is what CryptoUtil.encryptAes receives in
        // the save handler.
        encrypted = mySharedPreferences.getBoolean("IsEncript", false);
        encryptKey = mySharedPreferences.getString("KeyEncript", "");

        encryptKey = AppUtils.decodeText(encryptKey);
        // Base text size in sp, default 16. The title box gets textSize + 2 (18 with the default),
        // the remaining labels and values below get textSize unchanged, and dialog titles later
        // use textSize + 1 or + 2.
        textSize = Integer.parseInt(mySharedPreferences.getString("tamanoTexto", "16"));
        TxtTitulo.setTextSize(textSize + 2);
        TitFechaEve.setTextSize(textSize);
        TxtFechaEve.setTextSize(textSize);
        TitHoraEve.setTextSize(textSize);
        TxtHoraEve.setTextSize(textSize);
        TitWidget.setTextSize(textSize);
        TxtWidget.setTextSize(textSize);
        TitPeriodicidad.setTextSize(textSize);
        TxtPeriodicidad.setTextSize(textSize);
        TitDiaSemana.setTextSize(textSize);
        TxtDiaSemana.setTextSize(textSize);
        TitActualiza.setTextSize(textSize);
        TxtActualiza.setTextSize(textSize);
        TitAlarma.setTextSize(textSize);
        TxtAlarma.setTextSize(textSize);
        TitFechaAlarma.setTextSize(textSize);
        TxtFechaAlarma.setTextSize(textSize);
        TitHoraAlarma.setTextSize(textSize);
        TxtHoraAlarma.setTextSize(textSize);
        TitMelodia.setTextSize(textSize);
        TxtMelodia.setTextSize(textSize);
        TxtRemarks.setTextSize(textSize);
        // 000000 is the sentinel for no group. UI_GrupoSeleccionado turns it into an empty code
        // and name and colour 1.
        groupCode = mySharedPreferences.getString("AvisosCodGrp", "000000");
        // Applies the theme's waiting-item background first. UI_GrupoSeleccionado may replace it
        // with a group colour right after this. The theme background stays when auto colour is on
        // or when the group colour matches no case.
        AppUtils.setWaitingItemBackground(themeIndex, LayoutColor);
        // Color temático FAB
        AppUtils.setFabBackgroundTint(getActivity(), themeIndex, FabOk);
    }

    /**
     * Carga datos del grupo seleccionado (nombre y color del ítem).
     */
    private void UI_GrupoSeleccionado() {
        // With no group, the reminder is stored with empty codGrp and nomGrp and colour 1. The
        // switch below maps colour 1 back to the theme background.
        if (groupCode.equals("000000")) {
            groupCode = "";
            groupName = "";
            groupColor = 1;
        } else {
            SQLiteDatabase db;
            String mySQL;
            // Looks up the group by its code through a bound parameter. SELECT * is read by
            // position: column 1 is taken as the name and column 2 as the colour number, so
            // tAvisosGrp must keep that column order.
            db = DatabaseManager.getInstance().openDatabase();
            mySQL = "SELECT * FROM tAvisosGrp WHERE codGrp = ? ";
            Cursor myCursor = db.rawQuery(mySQL, new String[]{groupCode});
            // If no row matches, groupName and groupColor keep their previous values, which on a
            // new fragment are the field defaults null and 0. Colour 0 matches no case below.
            // String.valueOf later stores a null name as the four-letter text null.
            if (myCursor.moveToFirst()) {
                groupName = myCursor.getString(1);
                groupColor = myCursor.getInt(2);
            }
            // Cursor and database are closed before any view work, so each openDatabase is paired
            // with a closeDatabase.
            myCursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        // With auto colour on, the switch is skipped and the theme background from UI_Preferencias
        // stays. Otherwise colour 1 reapplies the theme background, colours 2 to 20 choose the
        // matching _espera drawable, and any other number leaves the background unchanged. The
        // same groupColor is what the save handler stores in the color column.
        if (!autoColor) {
            switch (groupColor) {
                case 1:
                    AppUtils.setWaitingItemBackground(themeIndex, LayoutColor);
                    break;
                case 2:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color02_espera);
                    break;
                case 3:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color03_espera);
                    break;
                case 4:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color04_espera);
                    break;
                case 5:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color05_espera);
                    break;
                case 6:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color06_espera);
                    break;
                case 7:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color07_espera);
                    break;
                case 8:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color08_espera);
                    break;
                case 9:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color09_espera);
                    break;
                case 10:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color10_espera);
                    break;
                case 11:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color11_espera);
                    break;
                case 12:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color12_espera);
                    break;
                case 13:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color13_espera);
                    break;
                case 14:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color14_espera);
                    break;
                case 15:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color15_espera);
                    break;
                case 16:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color16_espera);
                    break;
                case 17:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color17_espera);
                    break;
                case 18:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color18_espera);
                    break;
                case 19:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color19_espera);
                    break;
                case 20:
                    LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color20_espera);
                    break;
            }
        }
    }

    /**
     * Establece los valores por defecto del formulario de nueva alarma.
     */
    @SuppressWarnings("deprecation")
    private void UI_Defecto() {
        // Valores por defecto
        Date myTime = new Date();
        // Locale.US fixes ASCII digits so the fixed offsets used later hold. In dd/MM/yyyy the day
        // is at 0-2, the month at 3-5 and the year at 6-10; in HH:mm the hour is at 0-2 and the
        // minute at 3-5. The date pickers, the time pickers and the sort key in the save handler
        // all parse by these positions.
        SimpleDateFormat myFormatFecha = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        SimpleDateFormat myFormatHora = new SimpleDateFormat("HH:mm", Locale.US);
        // Built as a space-prefixed list of short day names, so a non-empty result always begins
        // with a space.
        String myDiaSemana = "";
        // Valores por defecto
        avisoIcono = 0;
        // Category 0 is preselected. The icon dialog keeps avisoIcono and the ic_cat_nn drawable
        // in step, and only the number is stored.
        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_00);
        // Event date and time are both taken from one Date, so they describe the same current
        // instant.
        avisoDate = myFormatFecha.format(myTime);
        avisoTime = myFormatHora.format(myTime);
        TxtFechaEve.setText(AppUtils.formatDateLabel(avisoDate));
        TxtHoraEve.setText(avisoTime);
        // Widget flag starts at 1, shown as yes. The stored value is always 0 or 1 because
        // UI_Widget only toggles between the two.
        avisoWidget = 1;
        TxtWidget.setText(R.string.btnSi);
        // Periodicity option 1 is the default. Options 1 to 9 come from UI_Periodicidad, and only
        // option 9 shows the weekday row.
        avisoPeriodIndex = 1;
        TxtPeriodicidad.setText(R.string.rdb1);
        // Seven flags, one per day, all on by default. Position 0 belongs to dia7 and positions 1
        // to 6 to dia1 through dia6. The weekday dialog reads and rebuilds the string with this
        // same mapping, and the string is stored as diasAlarm whatever periodicity is chosen.
        avisoWeekDays = "1111111";
        String myDia1;
        myDia1 = getString(R.string.dia1);
        // Day names longer than three characters are cut to their first three. Shorter names are
        // used whole, so labels are at most three characters each.
        if (myDia1.length() > 3) {
            myDia1 = myDia1.substring(0,3);
        }
        String myDia2;
        myDia2 = getString(R.string.dia2);
        if (myDia2.length() > 3) {
            myDia2 = myDia2.substring(0,3);
        }
        String myDia3;
        myDia3 = getString(R.string.dia3);
        if (myDia3.length() > 3) {
            myDia3 = myDia3.substring(0,3);
        }
        String myDia4;
        myDia4 = getString(R.string.dia4);
        if (myDia4.length() > 3) {
            myDia4 = myDia4.substring(0,3);
        }
        String myDia5;
        myDia5 = getString(R.string.dia5);
        if (myDia5.length() > 3) {
            myDia5 = myDia5.substring(0,3);
        }
        String myDia6;
        myDia6 = getString(R.string.dia6);
        if (myDia6.length() > 3) {
            myDia6 = myDia6.substring(0,3);
        }
        String myDia7;
        myDia7 = getString(R.string.dia7);
        if (myDia7.length() > 3) {
            myDia7 = myDia7.substring(0,3);
        }
        // Labels are appended in the order dia1 to dia6 and then dia7, although dia7's flag sits
        // at position 0. For example, flags 0110001 give dia1, dia2 and dia6, because position 0
        // is off: the result is a space and dia1's short name, a space and dia2's, then a space
        // and dia6's.
        if (avisoWeekDays.substring(1,2).equals("1")) {
            myDiaSemana = myDiaSemana + " " + myDia1;
        }
        if (avisoWeekDays.substring(2,3).equals("1")) {
            myDiaSemana = myDiaSemana + " " + myDia2;
        }
        if (avisoWeekDays.substring(3,4).equals("1")) {
            myDiaSemana = myDiaSemana + " " + myDia3;
        }
        if (avisoWeekDays.substring(4,5).equals("1")) {
            myDiaSemana = myDiaSemana + " " + myDia4;
        }
        if (avisoWeekDays.substring(5,6).equals("1")) {
            myDiaSemana = myDiaSemana + " " + myDia5;
        }
        if (avisoWeekDays.substring(6,7).equals("1")) {
            myDiaSemana = myDiaSemana + " " + myDia6;
        }
        if (avisoWeekDays.substring(0,1).equals("1")) {
            myDiaSemana = myDiaSemana + " " + myDia7;
        }
        TxtDiaSemana.setText(myDiaSemana);
        // The weekday row stays hidden, matching the default periodicity option 1. Only option 9
        // of the periodicity dialog makes it visible.
        LayoutDiaSemana.setVisibility(View.GONE);
        // Update mode 1 by default. Option 9 of the periodicity dialog forces this same value and
        // locks the control.
        avisoUpdateMode = 1;
        TxtActualiza.setText(R.string.act1);
        // The alarm starts switched off, and its date, time and channel rows are hidden until
        // UI_Alarma turns it on.
        avisoAlarmActive = 0;
        TxtAlarma.setText(R.string.btnNo);
        LayoutFechaAlarma.setVisibility(View.GONE);
        LayoutHoraAlarma.setVisibility(View.GONE);
        LayoutMelodia.setVisibility(View.GONE);
        // Alarm date and time are seeded from the event so they hold valid dd/MM/yyyy and HH:mm
        // text even while hidden. The alarm pickers parse that text by position when opened. The
        // alarm toggle copies the event values again each time it switches the alarm on.
        avisoAlarmDate = avisoDate;
        TxtFechaAlarma.setText(AppUtils.formatDateLabel(avisoAlarmDate));
        avisoAlarmTime = avisoTime;
        TxtHoraAlarma.setText(avisoAlarmTime);
        // Shows the channel name set in UI_Preferencias, which is why UI_Preferencias must run
        // before this method.
        TxtMelodia.setText(selectedChannelName);
    }

    /**
     * Configura el botón flotante de guardar para persistir el nuevo aviso.
     */
    private void UI_Salir() {
        // Listener del FAB "OK"
        FabOk.setOnClickListener(
                new FloatingActionButton.OnClickListener() {

                    // Builds the row only from member fields the dialogs have filled, plus the
                    // title and remarks boxes read at this moment. Any value that a dialog changes
                    // must therefore be written to its field, not only to its label, or the save
                    // will not see it.
                    @SuppressWarnings("deprecation")
                    @Override
                    public void onClick(View arg0) {
                        SQLiteDatabase db;
                        String mySQL;

                        // Oculta teclado
                        InputMethodManager myInputManager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                        // getSystemService may return null, so the keyboard is hidden only when a
                        // manager is available. The title box's window token identifies the window
                        // to hide it from.
                        if (myInputManager != null) {
                            myInputManager.hideSoftInputFromWindow(TxtTitulo.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                        }

                        // Fecha y Hora (Código)
                        Date nowTime = new Date();
                        // One timestamp with second resolution and US digits is used for four
                        // things: codAvi, timeStamp, the code passed to the alarm scheduler and
                        // the code passed to the listener. All four therefore always agree.
                        SimpleDateFormat Formato = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                        String fecha = Formato.format(nowTime);

                        // Titulo aviso
                        String avisoTitle = TxtTitulo.getText().toString();
                        // Apostrophes become acute accents before encryption, so when encryption
                        // is on the ciphertext is of the replaced text. The INSERT below binds
                        // parameters, and this substitution still changes the text that is stored
                        // and shown later.
                        avisoTitle = avisoTitle.replace("'", "´");

                        // Observaciones aviso
                        String avisoRemarks = TxtRemarks.getText().toString();
                        avisoRemarks = avisoRemarks.replace("'", "´");

                        // Nombre de la melodía
                        selectedChannelName = selectedChannelName.replace("'", "´");

                        // Encripto
                        if (encrypted) {
                            // Encripto los datos
                            try {
                                // Only title and remarks are encrypted; dates, group, icon and
                                // channel values are stored as they are. If encryptAes throws, the
                                // stack trace is printed and the variable still holds the text
                                // from before the call, and that text is stored.
                                avisoTitle = CryptoUtil.encryptAes(encryptKey, avisoTitle);
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // Remarks are tried in a separate try block, so a failure on the
                                // title does not stop the remarks from being encrypted, and the
                                // reverse.
                                avisoRemarks = CryptoUtil.encryptAes(encryptKey, avisoRemarks);
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Fecha de ordenacion:
                        String fechaTodo = avisoDate.substring(6,10) + avisoDate.substring(3,5) + avisoDate.substring(0, 2) + avisoTime;

                        // Añado el registro en la base de datos
                        db = DatabaseManager.getInstance().openDatabase();
                        // The statement names 21 columns but has 20 placeholders, because isDel is
                        // written as the literal text false for every new row. The argument array
                        // must list its 20 values in exactly the placeholder order. fechaTodo,
                        // built just above, reorders avisoDate into year, month and day and
                        // appends avisoTime with its colon: for DD/MM/YYYY at hh:mm it gives
                        // YYYYMMDDhh:mm, 13 characters. Each part has fixed width with the most
                        // significant first, so text order equals time order.
                        mySQL = "INSERT INTO tAvisos (codAvi, titulo, icono, color, fechaOrd, fechaEve, horaEve, fechaAvi, horaAvi, melodia, uriMelodia, diasAlarm, widget, period, notifi, procesaAvi, timeStamp, isDel, codGrp, nomGrp, remarks) " +
                                "VALUES " +
                                "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'false', ?, ?, ?)";
                        // Every value is bound as text through String.valueOf. Several columns
                        // hold values under other names: melodia gets the channel name, uriMelodia
                        // the channel id, diasAlarm the weekday flags, period the periodicity
                        // index, notifi the alarm flag, procesaAvi the update mode, and fechaOrd
                        // the sort key.
                        db.execSQL(mySQL, new Object[]{
                                String.valueOf(fecha), String.valueOf(avisoTitle), String.valueOf(avisoIcono), String.valueOf(groupColor),
                                String.valueOf(fechaTodo), String.valueOf(avisoDate), String.valueOf(avisoTime), String.valueOf(avisoAlarmDate),
                                String.valueOf(avisoAlarmTime), String.valueOf(selectedChannelName), String.valueOf(selectedChannelId),
                                String.valueOf(avisoWeekDays), String.valueOf(avisoWidget), String.valueOf(avisoPeriodIndex),
                                String.valueOf(avisoAlarmActive), String.valueOf(avisoUpdateMode), String.valueOf(fecha),
                                String.valueOf(groupCode), String.valueOf(groupName), String.valueOf(avisoRemarks)});
                        // Closed immediately after the insert, so each open is paired with a close
                        // before AppUtils does further work.
                        DatabaseManager.getInstance().closeDatabase();

                        // Programo la alarma si está activa
                        if (avisoAlarmActive == 1) {
                            // Only reminders with the alarm switched on get an alarm scheduled.
                            // The code, alarm date and alarm time passed here are the same values
                            // just stored in codAvi, fechaAvi and horaAvi.
                            AppUtils.scheduleAvisoAlarm(fecha, avisoAlarmDate, avisoAlarmTime, getActivity());
                        }

                        // Actualizo el widget
                        AppUtils.updateAviWidgets(getActivity());

                        // Called after the widget refresh above, with the application context
                        // rather than the activity. The row is already written and the alarm
                        // already handled at this point.
                        AppUtils.markSincroSynced(getActivity().getApplicationContext());

                        // The listener is called last, once the row, the alarm and the widget
                        // refresh are done, so the host reacts to a completed save. After onDetach
                        // this is the no-op default.
                        listener.onReminderSaved(fecha);
                    }
                }
        );
    }

    /**
     * Muestra un AlertDialog con un selector de icono de categoría.
     */
    private void UI_Icono() {

        // Recojo el icono
        ImgIcono.setOnClickListener(
                new ImageView.OnClickListener() {

                    // A fresh dialog view is inflated on every tap, so no option listener or state
                    // carries over between openings. The current avisoIcono is not marked in the
                    // grid.
                    @Override
                    public void onClick(View arg0) {

                        // Construimos un dialogo de selección de icono con una serie de opciones

                        final AlertDialog.Builder myBuilder = new AlertDialog.Builder(getActivity());
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        // Inflated with a null parent because the AlertDialog supplies its own
                        // container once the view is passed to setView.
                        View Vista = inflater.inflate(R.layout.dialog_avisos_icono, null);

                        LinearLayout dialogo_select = (LinearLayout) Vista.findViewById(R.id.IconoDialog);
                        LinearLayout cabecera = (LinearLayout) Vista.findViewById(R.id.LayoutCabe);
                        // Theme 1 to 7 picks a bar colour for the header and an app colour for the
                        // body, and the same seven cases recur in every dialog of this class. Any
                        // other themeIndex leaves both backgrounds as the layout defines them. The
                        // header id LayoutCabe is shared by every dialog layout used here.
                        switch (themeIndex) {
                            case 1:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                                break;
                            case 2:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                                break;
                            case 3:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                                break;
                            case 4:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                                break;
                            case 5:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                                break;
                            case 6:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                                break;
                            case 7:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                                break;
                        }
                        TextView myTitulo = (TextView) Vista.findViewById(R.id.TitDialog);
                        // Dialog titles use textSize + 1, one sp above the field labels and one
                        // below the form's title box.
                        myTitulo.setTextSize(textSize + 1);
                        myTitulo.setText(getString(R.string.btnImagen));

                        // 84 option views with ids Icono_00 to Icono_83. Option n maps to category
                        // n and drawable ic_cat_nn, with names below 10 padded to two digits. Each
                        // id must exist in dialog_avisos_icono, or its listener call below fails
                        // on a null view.
                        LinearLayout myLayoutOp00 = (LinearLayout) Vista.findViewById(R.id.Icono_00);
                        LinearLayout myLayoutOp01 = (LinearLayout) Vista.findViewById(R.id.Icono_01);
                        LinearLayout myLayoutOp02 = (LinearLayout) Vista.findViewById(R.id.Icono_02);
                        LinearLayout myLayoutOp03 = (LinearLayout) Vista.findViewById(R.id.Icono_03);
                        LinearLayout myLayoutOp04 = (LinearLayout) Vista.findViewById(R.id.Icono_04);
                        LinearLayout myLayoutOp05 = (LinearLayout) Vista.findViewById(R.id.Icono_05);
                        LinearLayout myLayoutOp06 = (LinearLayout) Vista.findViewById(R.id.Icono_06);
                        LinearLayout myLayoutOp07 = (LinearLayout) Vista.findViewById(R.id.Icono_07);
                        LinearLayout myLayoutOp08 = (LinearLayout) Vista.findViewById(R.id.Icono_08);
                        LinearLayout myLayoutOp09 = (LinearLayout) Vista.findViewById(R.id.Icono_09);

                        LinearLayout myLayoutOp10 = (LinearLayout) Vista.findViewById(R.id.Icono_10);
                        LinearLayout myLayoutOp11 = (LinearLayout) Vista.findViewById(R.id.Icono_11);
                        LinearLayout myLayoutOp12 = (LinearLayout) Vista.findViewById(R.id.Icono_12);
                        LinearLayout myLayoutOp13 = (LinearLayout) Vista.findViewById(R.id.Icono_13);
                        LinearLayout myLayoutOp14 = (LinearLayout) Vista.findViewById(R.id.Icono_14);
                        LinearLayout myLayoutOp15 = (LinearLayout) Vista.findViewById(R.id.Icono_15);
                        LinearLayout myLayoutOp16 = (LinearLayout) Vista.findViewById(R.id.Icono_16);
                        LinearLayout myLayoutOp17 = (LinearLayout) Vista.findViewById(R.id.Icono_17);
                        LinearLayout myLayoutOp18 = (LinearLayout) Vista.findViewById(R.id.Icono_18);
                        LinearLayout myLayoutOp19 = (LinearLayout) Vista.findViewById(R.id.Icono_19);

                        LinearLayout myLayoutOp20 = (LinearLayout) Vista.findViewById(R.id.Icono_20);
                        LinearLayout myLayoutOp21 = (LinearLayout) Vista.findViewById(R.id.Icono_21);
                        LinearLayout myLayoutOp22 = (LinearLayout) Vista.findViewById(R.id.Icono_22);
                        LinearLayout myLayoutOp23 = (LinearLayout) Vista.findViewById(R.id.Icono_23);
                        LinearLayout myLayoutOp24 = (LinearLayout) Vista.findViewById(R.id.Icono_24);
                        LinearLayout myLayoutOp25 = (LinearLayout) Vista.findViewById(R.id.Icono_25);
                        LinearLayout myLayoutOp26 = (LinearLayout) Vista.findViewById(R.id.Icono_26);
                        LinearLayout myLayoutOp27 = (LinearLayout) Vista.findViewById(R.id.Icono_27);
                        LinearLayout myLayoutOp28 = (LinearLayout) Vista.findViewById(R.id.Icono_28);
                        LinearLayout myLayoutOp29 = (LinearLayout) Vista.findViewById(R.id.Icono_29);

                        LinearLayout myLayoutOp30 = (LinearLayout) Vista.findViewById(R.id.Icono_30);
                        LinearLayout myLayoutOp31 = (LinearLayout) Vista.findViewById(R.id.Icono_31);
                        LinearLayout myLayoutOp32 = (LinearLayout) Vista.findViewById(R.id.Icono_32);
                        LinearLayout myLayoutOp33 = (LinearLayout) Vista.findViewById(R.id.Icono_33);
                        LinearLayout myLayoutOp34 = (LinearLayout) Vista.findViewById(R.id.Icono_34);
                        LinearLayout myLayoutOp35 = (LinearLayout) Vista.findViewById(R.id.Icono_35);
                        LinearLayout myLayoutOp36 = (LinearLayout) Vista.findViewById(R.id.Icono_36);
                        LinearLayout myLayoutOp37 = (LinearLayout) Vista.findViewById(R.id.Icono_37);
                        LinearLayout myLayoutOp38 = (LinearLayout) Vista.findViewById(R.id.Icono_38);
                        LinearLayout myLayoutOp39 = (LinearLayout) Vista.findViewById(R.id.Icono_39);

                        LinearLayout myLayoutOp40 = (LinearLayout) Vista.findViewById(R.id.Icono_40);
                        LinearLayout myLayoutOp41 = (LinearLayout) Vista.findViewById(R.id.Icono_41);
                        LinearLayout myLayoutOp42 = (LinearLayout) Vista.findViewById(R.id.Icono_42);
                        LinearLayout myLayoutOp43 = (LinearLayout) Vista.findViewById(R.id.Icono_43);
                        LinearLayout myLayoutOp44 = (LinearLayout) Vista.findViewById(R.id.Icono_44);
                        LinearLayout myLayoutOp45 = (LinearLayout) Vista.findViewById(R.id.Icono_45);
                        LinearLayout myLayoutOp46 = (LinearLayout) Vista.findViewById(R.id.Icono_46);
                        LinearLayout myLayoutOp47 = (LinearLayout) Vista.findViewById(R.id.Icono_47);
                        LinearLayout myLayoutOp48 = (LinearLayout) Vista.findViewById(R.id.Icono_48);
                        LinearLayout myLayoutOp49 = (LinearLayout) Vista.findViewById(R.id.Icono_49);

                        LinearLayout myLayoutOp50 = (LinearLayout) Vista.findViewById(R.id.Icono_50);
                        LinearLayout myLayoutOp51 = (LinearLayout) Vista.findViewById(R.id.Icono_51);
                        LinearLayout myLayoutOp52 = (LinearLayout) Vista.findViewById(R.id.Icono_52);
                        LinearLayout myLayoutOp53 = (LinearLayout) Vista.findViewById(R.id.Icono_53);
                        LinearLayout myLayoutOp54 = (LinearLayout) Vista.findViewById(R.id.Icono_54);
                        LinearLayout myLayoutOp55 = (LinearLayout) Vista.findViewById(R.id.Icono_55);
                        LinearLayout myLayoutOp56 = (LinearLayout) Vista.findViewById(R.id.Icono_56);
                        LinearLayout myLayoutOp57 = (LinearLayout) Vista.findViewById(R.id.Icono_57);
                        LinearLayout myLayoutOp58 = (LinearLayout) Vista.findViewById(R.id.Icono_58);
                        LinearLayout myLayoutOp59 = (LinearLayout) Vista.findViewById(R.id.Icono_59);

                        LinearLayout myLayoutOp60 = (LinearLayout) Vista.findViewById(R.id.Icono_60);
                        LinearLayout myLayoutOp61 = (LinearLayout) Vista.findViewById(R.id.Icono_61);
                        LinearLayout myLayoutOp62 = (LinearLayout) Vista.findViewById(R.id.Icono_62);
                        LinearLayout myLayoutOp63 = (LinearLayout) Vista.findViewById(R.id.Icono_63);
                        LinearLayout myLayoutOp64 = (LinearLayout) Vista.findViewById(R.id.Icono_64);
                        LinearLayout myLayoutOp65 = (LinearLayout) Vista.findViewById(R.id.Icono_65);
                        LinearLayout myLayoutOp66 = (LinearLayout) Vista.findViewById(R.id.Icono_66);
                        LinearLayout myLayoutOp67 = (LinearLayout) Vista.findViewById(R.id.Icono_67);
                        LinearLayout myLayoutOp68 = (LinearLayout) Vista.findViewById(R.id.Icono_68);
                        LinearLayout myLayoutOp69 = (LinearLayout) Vista.findViewById(R.id.Icono_69);

                        LinearLayout myLayoutOp70 = (LinearLayout) Vista.findViewById(R.id.Icono_70);
                        LinearLayout myLayoutOp71 = (LinearLayout) Vista.findViewById(R.id.Icono_71);
                        LinearLayout myLayoutOp72 = (LinearLayout) Vista.findViewById(R.id.Icono_72);
                        LinearLayout myLayoutOp73 = (LinearLayout) Vista.findViewById(R.id.Icono_73);
                        LinearLayout myLayoutOp74 = (LinearLayout) Vista.findViewById(R.id.Icono_74);
                        LinearLayout myLayoutOp75 = (LinearLayout) Vista.findViewById(R.id.Icono_75);
                        LinearLayout myLayoutOp76 = (LinearLayout) Vista.findViewById(R.id.Icono_76);
                        LinearLayout myLayoutOp77 = (LinearLayout) Vista.findViewById(R.id.Icono_77);
                        LinearLayout myLayoutOp78 = (LinearLayout) Vista.findViewById(R.id.Icono_78);
                        LinearLayout myLayoutOp79 = (LinearLayout) Vista.findViewById(R.id.Icono_79);

                        LinearLayout myLayoutOp80 = (LinearLayout) Vista.findViewById(R.id.Icono_80);
                        LinearLayout myLayoutOp81 = (LinearLayout) Vista.findViewById(R.id.Icono_81);
                        LinearLayout myLayoutOp82 = (LinearLayout) Vista.findViewById(R.id.Icono_82);
                        LinearLayout myLayoutOp83 = (LinearLayout) Vista.findViewById(R.id.Icono_83);

                        myBuilder.setView(Vista);

                        // The dialog must exist and be shown before the option handlers below are
                        // attached. Each handler closes it through this final reference.
                        final AlertDialog dialog = myBuilder.create();
                        dialog.show();

                        myLayoutOp00.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        // Cancelling first closes the picker. The number and the
                                        // preview then change together, so the icon shown on the
                                        // form is the one the save stores as icono.
                                        dialog.cancel();
                                        avisoIcono = 0;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_00);
                                    }
                                }
                        );

                        myLayoutOp01.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 1;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_01);
                                    }
                                }
                        );

                        myLayoutOp02.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 2;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_02);
                                    }
                                }
                        );

                        myLayoutOp03.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 3;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_03);
                                    }
                                }
                        );

                        myLayoutOp04.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 4;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_04);
                                    }
                                }
                        );

                        myLayoutOp05.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 5;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_05);
                                    }
                                }
                        );

                        myLayoutOp06.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 6;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_06);
                                    }
                                }
                        );

                        myLayoutOp07.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 7;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_07);
                                    }
                                }
                        );

                        myLayoutOp08.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 8;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_08);
                                    }
                                }
                        );

                        myLayoutOp09.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 9;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_09);
                                    }
                                }
                        );

                        myLayoutOp10.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 10;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_10);
                                    }
                                }
                        );

                        myLayoutOp11.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 11;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_11);
                                    }
                                }
                        );

                        myLayoutOp12.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 12;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_12);
                                    }
                                }
                        );

                        myLayoutOp13.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 13;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_13);
                                    }
                                }
                        );

                        myLayoutOp14.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 14;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_14);
                                    }
                                }
                        );

                        myLayoutOp15.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 15;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_15);
                                    }
                                }
                        );

                        myLayoutOp16.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 16;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_16);
                                    }
                                }
                        );

                        myLayoutOp17.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 17;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_17);
                                    }
                                }
                        );

                        myLayoutOp18.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 18;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_18);
                                    }
                                }
                        );

                        myLayoutOp19.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 19;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_19);
                                    }
                                }
                        );

                        myLayoutOp20.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        // From 20 upward the same pattern continues, with only the
                                        // number and the drawable id changing between options.
                                        // Adding a category takes a new layout id, a new listener
                                        // here and a matching ic_cat drawable.
                                        avisoIcono = 20;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_20);
                                    }
                                }
                        );

                        myLayoutOp21.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 21;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_21);
                                    }
                                }
                        );

                        myLayoutOp22.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 22;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_22);
                                    }
                                }
                        );

                        myLayoutOp23.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 23;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_23);
                                    }
                                }
                        );

                        myLayoutOp24.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 24;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_24);
                                    }
                                }
                        );

                        myLayoutOp25.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 25;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_25);
                                    }
                                }
                        );

                        myLayoutOp26.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 26;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_26);
                                    }
                                }
                        );

                        myLayoutOp27.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 27;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_27);
                                    }
                                }
                        );

                        myLayoutOp28.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 28;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_28);
                                    }
                                }
                        );

                        myLayoutOp29.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 29;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_29);
                                    }
                                }
                        );

                        myLayoutOp30.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 30;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_30);
                                    }
                                }
                        );

                        myLayoutOp31.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 31;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_31);
                                    }
                                }
                        );

                        myLayoutOp32.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 32;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_32);
                                    }
                                }
                        );

                        myLayoutOp33.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 33;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_33);
                                    }
                                }
                        );

                        myLayoutOp34.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 34;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_34);
                                    }
                                }
                        );

                        myLayoutOp35.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 35;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_35);
                                    }
                                }
                        );

                        myLayoutOp36.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 36;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_36);
                                    }
                                }
                        );

                        myLayoutOp37.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 37;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_37);
                                    }
                                }
                        );

                        myLayoutOp38.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 38;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_38);
                                    }
                                }
                        );

                        myLayoutOp39.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 39;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_39);
                                    }
                                }
                        );

                        myLayoutOp40.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 40;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_40);
                                    }
                                }
                        );

                        myLayoutOp41.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 41;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_41);
                                    }
                                }
                        );

                        myLayoutOp42.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 42;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_42);
                                    }
                                }
                        );

                        myLayoutOp43.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 43;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_43);
                                    }
                                }
                        );

                        myLayoutOp44.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 44;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_44);
                                    }
                                }
                        );

                        myLayoutOp45.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 45;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_45);
                                    }
                                }
                        );

                        myLayoutOp46.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 46;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_46);
                                    }
                                }
                        );

                        myLayoutOp47.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 47;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_47);
                                    }
                                }
                        );

                        myLayoutOp48.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 48;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_48);
                                    }
                                }
                        );

                        myLayoutOp49.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 49;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_49);
                                    }
                                }
                        );

                        myLayoutOp50.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 50;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_50);
                                    }
                                }
                        );

                        myLayoutOp51.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 51;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_51);
                                    }
                                }
                        );

                        myLayoutOp52.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 52;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_52);
                                    }
                                }
                        );

                        myLayoutOp53.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 53;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_53);
                                    }
                                }
                        );

                        myLayoutOp54.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 54;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_54);
                                    }
                                }
                        );

                        myLayoutOp55.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 55;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_55);
                                    }
                                }
                        );

                        myLayoutOp56.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 56;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_56);
                                    }
                                }
                        );

                        myLayoutOp57.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 57;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_57);
                                    }
                                }
                        );

                        myLayoutOp58.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 58;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_58);
                                    }
                                }
                        );

                        myLayoutOp59.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 59;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_59);
                                    }
                                }
                        );

                        myLayoutOp60.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 60;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_60);
                                    }
                                }
                        );

                        myLayoutOp61.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 61;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_61);
                                    }
                                }
                        );

                        myLayoutOp62.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 62;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_62);
                                    }
                                }
                        );

                        myLayoutOp63.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 63;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_63);
                                    }
                                }
                        );

                        myLayoutOp64.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 64;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_64);
                                    }
                                }
                        );

                        myLayoutOp65.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 65;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_65);
                                    }
                                }
                        );

                        myLayoutOp66.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 66;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_66);
                                    }
                                }
                        );

                        myLayoutOp67.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 67;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_67);
                                    }
                                }
                        );

                        myLayoutOp68.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 68;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_68);
                                    }
                                }
                        );

                        myLayoutOp69.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 69;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_69);
                                    }
                                }
                        );

                        myLayoutOp70.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 70;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_70);
                                    }
                                }
                        );

                        myLayoutOp71.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 71;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_71);
                                    }
                                }
                        );

                        myLayoutOp72.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 72;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_72);
                                    }
                                }
                        );

                        myLayoutOp73.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 73;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_73);
                                    }
                                }
                        );

                        myLayoutOp74.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 74;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_74);
                                    }
                                }
                        );

                        myLayoutOp75.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 75;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_75);
                                    }
                                }
                        );

                        myLayoutOp76.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 76;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_76);
                                    }
                                }
                        );

                        myLayoutOp77.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 77;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_77);
                                    }
                                }
                        );

                        myLayoutOp78.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 78;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_78);
                                    }
                                }
                        );

                        myLayoutOp79.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 79;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_79);
                                    }
                                }
                        );

                        myLayoutOp80.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 80;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_80);
                                    }
                                }
                        );

                        myLayoutOp81.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 81;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_81);
                                    }
                                }
                        );

                        myLayoutOp82.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        avisoIcono = 82;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_82);
                                    }
                                }
                        );

                        myLayoutOp83.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        dialog.cancel();
                                        // 83 is the highest category reachable from this dialog,
                                        // so the icono values this form stores range from 0 to 83.
                                        avisoIcono = 83;
                                        ImgIcono.setBackgroundResource(R.mipmap.ic_cat_83);
                                    }
                                }
                        );

                    }
                }
        );
    }

    /**
     * Muestra el selector de fecha para el aviso.
     */
    @SuppressWarnings("deprecation")
    private void UI_Fecha() {

        // Recojo la fecha del evento
        TxtFechaEve.setOnClickListener(
                new TextView.OnClickListener() {

                    /**
                     * Muestra un DatePicker para seleccionar la fecha del evento.
                     */
                    @SuppressLint("SimpleDateFormat")
                    @Override
                    public void onClick(View arg0) {

                        // The picker opens on the date already chosen, parsed from avisoDate by
                        // position. avisoDate must therefore keep the dd/MM/yyyy layout set in
                        // UI_Defecto.
                        int myDay, myMonth, myYear;

                        final AlertDialog.Builder myBuilder = new AlertDialog.Builder(getActivity());
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        View Vista = inflater.inflate(R.layout.dialog_datepicker, null);

                        LinearLayout dialogo_select = (LinearLayout) Vista.findViewById(R.id.DateDialog);
                        LinearLayout cabecera = (LinearLayout) Vista.findViewById(R.id.LayoutCabe);
                        // Same seven-theme colouring as the other dialogs, applied to the
                        // DateDialog body of dialog_datepicker, a layout this handler shares with
                        // the alarm date picker.
                        switch (themeIndex) {
                            case 1:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                                break;
                            case 2:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                                break;
                            case 3:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                                break;
                            case 4:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                                break;
                            case 5:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                                break;
                            case 6:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                                break;
                            case 7:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                                break;
                        }
                        TextView myTitulo = (TextView) Vista.findViewById(R.id.TitDialog);
                        // Date dialog titles are two sp above the base size, one more than most
                        // other dialogs in this class.
                        myTitulo.setTextSize(textSize + 2);

                        // Fecha actual del evento
                        final DatePicker PickerFecha = (DatePicker) Vista.findViewById(R.id.DatePick);
                        myDay = Integer.parseInt(avisoDate.substring(0, 2));
                        // DatePicker months run from 0 to 11, so the stored month is reduced by
                        // one here and increased by one when read back. For month 03 in avisoDate
                        // the picker receives 2.
                        myMonth = Integer.parseInt(avisoDate.substring(3, 5)) - 1;
                        myYear = Integer.parseInt(avisoDate.substring(6, 10));
                        PickerFecha.updateDate(myYear, myMonth, myDay);

                        // Boton Flotante
                        FloatingActionButton FabOk = (FloatingActionButton) Vista.findViewById(R.id.FabOk);
                        // Color temático FAB
                        AppUtils.setFabBackgroundTint(getActivity(), themeIndex, FabOk);

                        // The tinted button just above is the dialog's own button from
                        // dialog_datepicker. It is a local that shadows the form's save button
                        // inside this handler.
                        myBuilder.setView(Vista);

                        final AlertDialog dialog = myBuilder.create();
                        dialog.show();

                        FabOk.setOnClickListener(
                                new Button.OnClickListener() {
                                    public void onClick(View v) {
                                        // Only this button commits a date. Closing the dialog any
                                        // other way leaves avisoDate and its label unchanged.
                                        dialog.cancel();

                                        // Recogo la fecha seleccionada y la cargo

                                        String DiaTxt;
                                        String MesTxt;
                                        String AniTxt;
                                        int Dia;
                                        int Mes;
                                        int Ani;

                                        Dia = PickerFecha.getDayOfMonth();
                                        DiaTxt = Integer.toString(Dia);
                                        // Single-digit days get a leading zero to keep the text at
                                        // fixed width, so day 7 becomes 07.
                                        if (DiaTxt.length() == 1) {
                                            DiaTxt = "0" + DiaTxt;
                                        }

                                        // Picker month 0 becomes 1 and then 01, restoring the 1 to
                                        // 12 numbering used in the stored text.
                                        Mes = PickerFecha.getMonth() + 1;
                                        MesTxt = Integer.toString(Mes);
                                        if (MesTxt.length() == 1) {
                                            MesTxt = "0" + MesTxt;
                                        }

                                        Ani = PickerFecha.getYear();
                                        AniTxt = Integer.toString(Ani);
                                        // The year is not padded, and a four-digit year keeps the
                                        // date at 10 characters as the substring offsets expect.
                                        // The alarm date is not touched here; it copies the event
                                        // date only when the alarm is switched on.
                                        avisoDate = DiaTxt + "/" + MesTxt + "/" + AniTxt;

                                        // The label shows AppUtils.formatDateLabel's rendering,
                                        // while avisoDate keeps the raw dd/MM/yyyy text that gets
                                        // stored and parsed.
                                        TxtFechaEve.setText(AppUtils.formatDateLabel(avisoDate));

                                    }
                                }
                        );

                    }
                }
        );
    }

    /**
     * Muestra el selector de hora para el aviso.
     */
    @SuppressWarnings("deprecation")
    private void UI_Hora() {
        // Recojo la hora del evento
        TxtHoraEve.setOnClickListener(
                new TextView.OnClickListener() {

                    /**
                     * Muestra un TimePicker para seleccionar la hora del evento.
                     */
                    @Override
                    @SuppressLint("SimpleDateFormat")
                    public void onClick(View arg0) {

                        // The picker starts from avisoTime parsed by position, with the hour at
                        // 0-2 and the minute at 3-5 of HH:mm.
                        int myHora, myMinute;

                        final AlertDialog.Builder myBuilder = new AlertDialog.Builder(getActivity());
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        View Vista = inflater.inflate(R.layout.dialog_timepicker, null);

                        LinearLayout dialogo_select = (LinearLayout) Vista.findViewById(R.id.TimerDialog);
                        LinearLayout cabecera = (LinearLayout) Vista.findViewById(R.id.LayoutCabe);
                        // Same theme colouring, applied to the TimerDialog body of
                        // dialog_timepicker, a layout this handler shares with the alarm time
                        // picker.
                        switch (themeIndex) {
                            case 1:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                                break;
                            case 2:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                                break;
                            case 3:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                                break;
                            case 4:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                                break;
                            case 5:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                                break;
                            case 6:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                                break;
                            case 7:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                                break;
                        }
                        TextView myTitulo = (TextView) Vista.findViewById(R.id.TitDialog);
                        myTitulo.setTextSize(textSize + 1);

                        // Hora actual del evento
                        final TimePicker PickerHora = (TimePicker) Vista.findViewById(R.id.TimePick);
                        // 24-hour view keeps the chosen hour in 0 to 23, matching the HH pattern
                        // of the stored text.
                        PickerHora.setIs24HourView(true);
                        myHora = Integer.parseInt(avisoTime.substring(0, 2));
                        myMinute = Integer.parseInt(avisoTime.substring(3, 5));
                        // setCurrentHour and setCurrentMinute are the deprecated forms, which is
                        // why UI_Hora suppresses deprecation warnings.
                        PickerHora.setCurrentHour(myHora);
                        PickerHora.setCurrentMinute(myMinute);

                        // Boton Flotante
                        FloatingActionButton FabOk = (FloatingActionButton) Vista.findViewById(R.id.FabOk);
                        // Color temático FAB
                        AppUtils.setFabBackgroundTint(getActivity(), themeIndex, FabOk);

                        myBuilder.setView(Vista);

                        final AlertDialog dialog = myBuilder.create();
                        dialog.show();

                        FabOk.setOnClickListener(
                                new Button.OnClickListener() {
                                    public void onClick(View v) {
                                        dialog.cancel();

                                        String HoraTxt;
                                        String MinTxt;
                                        int Hora;
                                        int Min;

                                        // getCurrentHour returns an Integer that is unboxed here.
                                        // Values 0 to 9 get a leading zero, so hour 9 with minute
                                        // 5 becomes 09:05.
                                        Hora = PickerHora.getCurrentHour();
                                        HoraTxt = Integer.toString(Hora);
                                        if (HoraTxt.length() == 1) {
                                            HoraTxt = "0" + HoraTxt;
                                        }

                                        Min = PickerHora.getCurrentMinute();
                                        MinTxt = Integer.toString(Min);
                                        if (MinTxt.length() == 1) {
                                            MinTxt = "0" + MinTxt;
                                        }

                                        // Rebuilt as HH:mm so later parsing and the sort key find
                                        // hour and minute at fixed positions. The alarm time keeps
                                        // its own value.
                                        avisoTime = HoraTxt + ":" + MinTxt;

                                        TxtHoraEve.setText(avisoTime);

                                    }
                                }
                        );

                    }
                }
        );
    }

    /**
     * Gestiona la opción de activar/desactivar el widget del aviso.
     */
    private void UI_Widget() {
        // ¿Está activo?
        TxtWidget.setOnClickListener(
                new TextView.OnClickListener() {

                    /**
                     * Alterna entre activo e inactivo para el widget.
                     */
                    public void onClick(View arg0) {
                        // Toggles strictly between 0 and 1 and updates the label in the same step.
                        // The value is stored in the widget column on save.
                        if (avisoWidget == 0) {
                            avisoWidget = 1;
                            TxtWidget.setText(R.string.btnSi);
                        }else {
                            avisoWidget = 0;
                            TxtWidget.setText(R.string.btnNo);
                        }
                    }
                }
        );
    }

    /**
     * Gestiona la selección de periodicidad del aviso mediante un AlertDialog.
     */
    private void UI_Periodicidad() {
        // Recojo la periodicidad
        TxtPeriodicidad.setOnClickListener(
                new TextView.OnClickListener() {

                    /**
                     * Abre un AlertDialog para elegir la periodicidad.
                     */
                    @Override
                    public void onClick(View arg0) {
                        // Construimos un dialogo de seleccion de periodicidad con una serie de opciones

                        final AlertDialog.Builder myBuilder = new AlertDialog.Builder(getActivity());
                        // Each tap rebuilds the dialog from dialog_avisos_periodicidad. The
                        // current avisoPeriodIndex is not marked in it.
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        View Vista = inflater.inflate(R.layout.dialog_avisos_periodicidad, null);

                        LinearLayout dialogo_select = (LinearLayout) Vista.findViewById(R.id.PeriodicidadDialog);
                        LinearLayout cabecera = (LinearLayout) Vista.findViewById(R.id.LayoutCabe);
                        switch (themeIndex) {
                            case 1:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                                break;
                            case 2:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                                break;
                            case 3:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                                break;
                            case 4:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                                break;
                            case 5:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                                break;
                            case 6:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                                break;
                            case 7:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                                break;
                        }
                        // This layout names its title TitMenu rather than TitDialog, so the id
                        // differs by layout and must match the one inflated here.
                        TextView myTitulo = (TextView) Vista.findViewById(R.id.TitMenu);
                        myTitulo.setTextSize(textSize + 1);
                        myTitulo.setText(R.string.titPeriodicidad);

                        // Nine labels, Rdb1 to Rdb9, one per option. The layout must keep these
                        // ids in order because the handler on row n stores n in avisoPeriodIndex.
                        TextView myLabel1 = (TextView) Vista.findViewById(R.id.Rdb1);
                        myLabel1.setTextSize(textSize);

                        TextView myLabel2 = (TextView) Vista.findViewById(R.id.Rdb2);
                        myLabel2.setTextSize(textSize);

                        TextView myLabel3 = (TextView) Vista.findViewById(R.id.Rdb3);
                        myLabel3.setTextSize(textSize);

                        TextView myLabel4 = (TextView) Vista.findViewById(R.id.Rdb4);
                        myLabel4.setTextSize(textSize);

                        TextView myLabel5 = (TextView) Vista.findViewById(R.id.Rdb5);
                        myLabel5.setTextSize(textSize);

                        TextView myLabel6 = (TextView) Vista.findViewById(R.id.Rdb6);
                        myLabel6.setTextSize(textSize);

                        TextView myLabel7 = (TextView) Vista.findViewById(R.id.Rdb7);
                        myLabel7.setTextSize(textSize);

                        TextView myLabel8 = (TextView) Vista.findViewById(R.id.Rdb8);
                        myLabel8.setTextSize(textSize);

                        TextView myLabel9 = (TextView) Vista.findViewById(R.id.Rdb9);
                        myLabel9.setTextSize(textSize);

                        LinearLayout myLayoutOp1 = (LinearLayout) Vista.findViewById(R.id.OpRdb1);
                        LinearLayout myLayoutOp2 = (LinearLayout) Vista.findViewById(R.id.OpRdb2);
                        LinearLayout myLayoutOp3 = (LinearLayout) Vista.findViewById(R.id.OpRdb3);
                        LinearLayout myLayoutOp4 = (LinearLayout) Vista.findViewById(R.id.OpRdb4);
                        LinearLayout myLayoutOp5 = (LinearLayout) Vista.findViewById(R.id.OpRdb5);
                        LinearLayout myLayoutOp6 = (LinearLayout) Vista.findViewById(R.id.OpRdb6);
                        LinearLayout myLayoutOp7 = (LinearLayout) Vista.findViewById(R.id.OpRdb7);
                        LinearLayout myLayoutOp8 = (LinearLayout) Vista.findViewById(R.id.OpRdb8);
                        LinearLayout myLayoutOp9 = (LinearLayout) Vista.findViewById(R.id.OpRdb9);

                        // Each option row gets the theme's default item background from AppUtils,
                        // unlike the form's colour row, which uses the waiting variant.
                        AppUtils.setDefaultItemBackground(themeIndex, myLayoutOp1);
                        AppUtils.setDefaultItemBackground(themeIndex, myLayoutOp2);
                        AppUtils.setDefaultItemBackground(themeIndex, myLayoutOp3);
                        AppUtils.setDefaultItemBackground(themeIndex, myLayoutOp4);
                        AppUtils.setDefaultItemBackground(themeIndex, myLayoutOp5);
                        AppUtils.setDefaultItemBackground(themeIndex, myLayoutOp6);
                        AppUtils.setDefaultItemBackground(themeIndex, myLayoutOp7);
                        AppUtils.setDefaultItemBackground(themeIndex, myLayoutOp8);
                        AppUtils.setDefaultItemBackground(themeIndex, myLayoutOp9);

                        ImageView myImgOp1 = (ImageView) Vista.findViewById(R.id.OpImg1);
                        ImageView myImgOp2 = (ImageView) Vista.findViewById(R.id.OpImg2);
                        ImageView myImgOp3 = (ImageView) Vista.findViewById(R.id.OpImg3);
                        ImageView myImgOp4 = (ImageView) Vista.findViewById(R.id.OpImg4);
                        ImageView myImgOp5 = (ImageView) Vista.findViewById(R.id.OpImg5);
                        ImageView myImgOp6 = (ImageView) Vista.findViewById(R.id.OpImg6);
                        ImageView myImgOp7 = (ImageView) Vista.findViewById(R.id.OpImg7);
                        ImageView myImgOp8 = (ImageView) Vista.findViewById(R.id.OpImg8);
                        ImageView myImgOp9 = (ImageView) Vista.findViewById(R.id.OpImg9);

                        // Iconos del Menu Contextual (Si los tiene)
                        AppUtils.setContextMenuIcon(themeIndex, myImgOp1);
                        // AppUtils.setContextMenuIcon receives only themeIndex and the image, so
                        // all nine option images are treated the same for a given theme.
                        AppUtils.setContextMenuIcon(themeIndex, myImgOp2);
                        AppUtils.setContextMenuIcon(themeIndex, myImgOp3);
                        AppUtils.setContextMenuIcon(themeIndex, myImgOp4);
                        AppUtils.setContextMenuIcon(themeIndex, myImgOp5);
                        AppUtils.setContextMenuIcon(themeIndex, myImgOp6);
                        AppUtils.setContextMenuIcon(themeIndex, myImgOp7);
                        AppUtils.setContextMenuIcon(themeIndex, myImgOp8);
                        AppUtils.setContextMenuIcon(themeIndex, myImgOp9);

                        myBuilder.setView(Vista);

                        final AlertDialog dialog = myBuilder.create();
                        dialog.show();

                        myLayoutOp1.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        // Options 1 to 8 hide the weekday row and re-enable the
                                        // update-mode control, undoing the lock that option 9
                                        // applies. avisoWeekDays keeps its last value and is still
                                        // stored.
                                        dialog.cancel();
                                        avisoPeriodIndex = 1;
                                        TxtPeriodicidad.setText(getString(R.string.rdb1));
                                        LayoutDiaSemana.setVisibility(View.GONE);
                                        TxtActualiza.setEnabled(true);

                                    }
                                }
                        );

                        myLayoutOp2.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        dialog.cancel();
                                        avisoPeriodIndex = 2;
                                        TxtPeriodicidad.setText(getString(R.string.rdb2));
                                        LayoutDiaSemana.setVisibility(View.GONE);
                                        TxtActualiza.setEnabled(true);

                                    }
                                }
                        );

                        myLayoutOp3.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        dialog.cancel();
                                        avisoPeriodIndex = 3;
                                        TxtPeriodicidad.setText(getString(R.string.rdb3));
                                        LayoutDiaSemana.setVisibility(View.GONE);
                                        TxtActualiza.setEnabled(true);

                                    }
                                }
                        );

                        myLayoutOp4.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        dialog.cancel();
                                        avisoPeriodIndex = 4;
                                        TxtPeriodicidad.setText(getString(R.string.rdb4));
                                        LayoutDiaSemana.setVisibility(View.GONE);
                                        TxtActualiza.setEnabled(true);

                                    }
                                }
                        );

                        myLayoutOp5.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        dialog.cancel();
                                        avisoPeriodIndex = 5;
                                        TxtPeriodicidad.setText(getString(R.string.rdb5));
                                        LayoutDiaSemana.setVisibility(View.GONE);
                                        TxtActualiza.setEnabled(true);

                                    }
                                }
                        );

                        myLayoutOp6.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        dialog.cancel();
                                        avisoPeriodIndex = 6;
                                        TxtPeriodicidad.setText(getString(R.string.rdb6));
                                        LayoutDiaSemana.setVisibility(View.GONE);
                                        TxtActualiza.setEnabled(true);

                                    }
                                }
                        );

                        myLayoutOp7.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        dialog.cancel();
                                        avisoPeriodIndex = 7;
                                        TxtPeriodicidad.setText(getString(R.string.rdb7));
                                        LayoutDiaSemana.setVisibility(View.GONE);
                                        TxtActualiza.setEnabled(true);

                                    }
                                }
                        );

                        myLayoutOp8.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        dialog.cancel();
                                        avisoPeriodIndex = 8;
                                        TxtPeriodicidad.setText(getString(R.string.rdb8));
                                        LayoutDiaSemana.setVisibility(View.GONE);
                                        TxtActualiza.setEnabled(true);

                                    }
                                }
                        );

                        myLayoutOp9.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        // Option 9 is the custom periodicity. It makes the weekday
                                        // row visible, forces update mode 1 and disables that
                                        // control.
                                        dialog.cancel();
                                        avisoPeriodIndex = 9;
                                        TxtPeriodicidad.setText(getString(R.string.rdb9));
                                        LayoutDiaSemana.setVisibility(View.VISIBLE);
                                        TxtActualiza.setEnabled(true);
                                        // Con periodicidad personalizada el modo de actualizar queda fijo
                                        avisoUpdateMode = 1;
                                        TxtActualiza.setText(getString(R.string.act1));
                                        // Taps on a disabled TextView do not trigger its click
                                        // listener, so UI_Actualiza's dialog cannot open while
                                        // option 9 is chosen, and mode 1 is what gets stored.
                                        TxtActualiza.setEnabled(false);

                                    }
                                }
                        );

                    }
                }
        );
    }

    /**
     * Gestiona la selección del modo de actualización del aviso.
     */
    private void UI_Actualiza() {
        // Recojo el modo de actualizar o no el aviso
        TxtActualiza.setOnClickListener(
                new TextView.OnClickListener() {

                    /**
                     * Abre un AlertDialog para elegir el modo de actualización.
                     */
                    @Override
                    public void onClick(View arg0) {
                        // Construimos un dialogo de seleccion de modo de actualizar con una serie de opciones

                        final AlertDialog.Builder myBuilder = new AlertDialog.Builder(getActivity());
                        // Five update modes are offered. Row n stores n in avisoUpdateMode and
                        // shows string act n, and the value is saved in the procesaAvi column.
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        View Vista = inflater.inflate(R.layout.dialog_avisos_cuando_actualizar, null);

                        LinearLayout dialogo_select = (LinearLayout) Vista.findViewById(R.id.CuandoActualizarDialog);
                        LinearLayout cabecera = (LinearLayout) Vista.findViewById(R.id.LayoutCabe);
                        switch (themeIndex) {
                            case 1:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                                break;
                            case 2:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                                break;
                            case 3:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                                break;
                            case 4:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                                break;
                            case 5:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                                break;
                            case 6:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                                break;
                            case 7:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                                break;
                        }
                        TextView myTitulo = (TextView) Vista.findViewById(R.id.TitMenu);
                        myTitulo.setTextSize(textSize + 1);
                        myTitulo.setText(R.string.titActualiza);

                        // Label ids Act1 to Act5 and rows OpAct1 to OpAct5 must correspond one to
                        // one, because each row's handler assumes its own number.
                        TextView myLabel1 = (TextView) Vista.findViewById(R.id.Act1);
                        myLabel1.setTextSize(textSize);

                        TextView myLabel2 = (TextView) Vista.findViewById(R.id.Act2);
                        myLabel2.setTextSize(textSize);

                        TextView myLabel3 = (TextView) Vista.findViewById(R.id.Act3);
                        myLabel3.setTextSize(textSize);

                        TextView myLabel4 = (TextView) Vista.findViewById(R.id.Act4);
                        myLabel4.setTextSize(textSize);

                        TextView myLabel5 = (TextView) Vista.findViewById(R.id.Act5);
                        myLabel5.setTextSize(textSize);

                        LinearLayout myLayoutOp1 = (LinearLayout) Vista.findViewById(R.id.OpAct1);
                        LinearLayout myLayoutOp2 = (LinearLayout) Vista.findViewById(R.id.OpAct2);
                        LinearLayout myLayoutOp3 = (LinearLayout) Vista.findViewById(R.id.OpAct3);
                        LinearLayout myLayoutOp4 = (LinearLayout) Vista.findViewById(R.id.OpAct4);
                        LinearLayout myLayoutOp5 = (LinearLayout) Vista.findViewById(R.id.OpAct5);

                        AppUtils.setDefaultItemBackground(themeIndex, myLayoutOp1);
                        AppUtils.setDefaultItemBackground(themeIndex, myLayoutOp2);
                        AppUtils.setDefaultItemBackground(themeIndex, myLayoutOp3);
                        AppUtils.setDefaultItemBackground(themeIndex, myLayoutOp4);
                        AppUtils.setDefaultItemBackground(themeIndex, myLayoutOp5);

                        ImageView myImgOp1 = (ImageView) Vista.findViewById(R.id.OpImg1);
                        ImageView myImgOp2 = (ImageView) Vista.findViewById(R.id.OpImg2);
                        ImageView myImgOp3 = (ImageView) Vista.findViewById(R.id.OpImg3);
                        ImageView myImgOp4 = (ImageView) Vista.findViewById(R.id.OpImg4);
                        ImageView myImgOp5 = (ImageView) Vista.findViewById(R.id.OpImg5);

                        // Iconos del Menu Contextual (Si los tiene)
                        AppUtils.setContextMenuIcon(themeIndex, myImgOp1);
                        AppUtils.setContextMenuIcon(themeIndex, myImgOp2);
                        AppUtils.setContextMenuIcon(themeIndex, myImgOp3);
                        AppUtils.setContextMenuIcon(themeIndex, myImgOp4);
                        AppUtils.setContextMenuIcon(themeIndex, myImgOp5);

                        myBuilder.setView(Vista);

                        final AlertDialog dialog = myBuilder.create();
                        dialog.show();

                        myLayoutOp1.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        // Choosing an option changes only the draft field and its
                                        // label. Nothing reaches the database until the form's
                                        // save button is pressed.
                                        dialog.cancel();
                                        avisoUpdateMode = 1;
                                        TxtActualiza.setText(getString(R.string.act1));
                                    }
                                }
                        );

                        myLayoutOp2.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        dialog.cancel();
                                        avisoUpdateMode = 2;
                                        TxtActualiza.setText(getString(R.string.act2));
                                    }
                                }
                        );

                        myLayoutOp3.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        dialog.cancel();
                                        avisoUpdateMode = 3;
                                        TxtActualiza.setText(getString(R.string.act3));
                                    }
                                }
                        );

                        myLayoutOp4.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        dialog.cancel();
                                        avisoUpdateMode = 4;
                                        TxtActualiza.setText(getString(R.string.act4));
                                    }
                                }
                        );

                        myLayoutOp5.setOnClickListener(
                                new LinearLayout.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        dialog.cancel();
                                        avisoUpdateMode = 5;
                                        TxtActualiza.setText(getString(R.string.act5));
                                    }
                                }
                        );

                    }
                }
        );
    }

    /**
     * Gestiona la opción de activar/desactivar la alarma del aviso.
     */
    private void UI_Alarma() {
        // ¿Está activo?
        TxtAlarma.setOnClickListener(
                new TextView.OnClickListener() {

                    /**
                     * Alterna entre activo e inactivo para la alarma.
                     */
                    public void onClick(View arg0) {
                        // Switching on copies the event date and time into the alarm fields,
                        // overwriting any alarm values picked before. Switching off hides the rows
                        // but keeps the values; with the flag at 0 the save handler schedules
                        // nothing, though alarm date and time are still stored.
                        if (avisoAlarmActive == 0) {
                            // Se activa la alarma, se muestran las opciones y se usan valores por defecto (los del evento)
                            avisoAlarmActive = 1;
                            TxtAlarma.setText(R.string.btnSi);
                            LayoutFechaAlarma.setVisibility(View.VISIBLE);
                            LayoutHoraAlarma.setVisibility(View.VISIBLE);
                            // The channel row appears only with an active alarm. The selected
                            // channel is stored even when the alarm is off.
                            LayoutMelodia.setVisibility(View.VISIBLE);
                            avisoAlarmDate = avisoDate;
                            TxtFechaAlarma.setText(AppUtils.formatDateLabel(avisoAlarmDate));
                            avisoAlarmTime = avisoTime;
                            TxtHoraAlarma.setText(avisoAlarmTime);
                        }else {
                            // Se desactiva la alarma, se ocultan las opciones
                            avisoAlarmActive = 0;
                            TxtAlarma.setText(R.string.btnNo);
                            LayoutFechaAlarma.setVisibility(View.GONE);
                            LayoutHoraAlarma.setVisibility(View.GONE);
                            LayoutMelodia.setVisibility(View.GONE);
                        }
                    }
                }
        );
    }

    /**
     * Gestiona la selección de fecha para la alarma del aviso.
     */
    @SuppressWarnings("deprecation")
    private void UI_FechaAlarma() {
        // Recojo la fecha de la alarma
        TxtFechaAlarma.setOnClickListener(
                new TextView.OnClickListener() {

                    /**
                     * Muestra un DatePicker para seleccionar la fecha de la alarma.
                     */
                    public void onClick(View arg0) {

                        // Same picker as the event date, but bound to avisoAlarmDate. UI_Defecto
                        // or the alarm toggle has already filled that field, so the parse below
                        // always has dd/MM/yyyy text.
                        int myDay, myMonth, myYear;

                        final AlertDialog.Builder myBuilder = new AlertDialog.Builder(getActivity());
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        View Vista = inflater.inflate(R.layout.dialog_datepicker, null);

                        LinearLayout dialogo_select = (LinearLayout) Vista.findViewById(R.id.DateDialog);
                        LinearLayout cabecera = (LinearLayout) Vista.findViewById(R.id.LayoutCabe);
                        switch (themeIndex) {
                            case 1:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                                break;
                            case 2:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                                break;
                            case 3:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                                break;
                            case 4:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                                break;
                            case 5:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                                break;
                            case 6:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                                break;
                            case 7:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                                break;
                        }
                        TextView myTitulo = (TextView) Vista.findViewById(R.id.TitDialog);
                        // Like the event date dialog, this title is two sp above the base size.
                        myTitulo.setTextSize(textSize + 2);

                        // Fecha actual de la alarma
                        final DatePicker PickerFecha = (DatePicker) Vista.findViewById(R.id.DatePick);
                        myDay = Integer.parseInt(avisoAlarmDate.substring(0, 2));
                        myMonth = Integer.parseInt(avisoAlarmDate.substring(3, 5)) - 1;
                        myYear = Integer.parseInt(avisoAlarmDate.substring(6, 10));
                        // updateDate receives the stored month minus one, because the picker
                        // counts months from 0.
                        PickerFecha.updateDate(myYear, myMonth, myDay);

                        // Boton Flotante
                        FloatingActionButton FabOk = (FloatingActionButton) Vista.findViewById(R.id.FabOk);
                        // Color temático FAB
                        AppUtils.setFabBackgroundTint(getActivity(), themeIndex, FabOk);

                        myBuilder.setView(Vista);

                        final AlertDialog dialog = myBuilder.create();
                        dialog.show();

                        FabOk.setOnClickListener(
                                new Button.OnClickListener() {
                                    public void onClick(View v) {
                                        // Writes only the alarm date. The event date and the sort
                                        // key are unaffected, and the pair reaches the scheduler
                                        // only when the alarm flag is 1 at save time.
                                        dialog.cancel();

                                        // Recogo la fecha seleccionada y la cargo

                                        String DiaTxt;
                                        String MesTxt;
                                        String AniTxt;
                                        int Dia;
                                        int Mes;
                                        int Ani;

                                        Dia = PickerFecha.getDayOfMonth();
                                        DiaTxt = Integer.toString(Dia);
                                        if (DiaTxt.length() == 1) {
                                            DiaTxt = "0" + DiaTxt;
                                        }

                                        Mes = PickerFecha.getMonth() + 1;
                                        MesTxt = Integer.toString(Mes);
                                        if (MesTxt.length() == 1) {
                                            MesTxt = "0" + MesTxt;
                                        }

                                        Ani = PickerFecha.getYear();
                                        AniTxt = Integer.toString(Ani);
                                        // Same zero padding as the event date: picker day 5 and
                                        // month 0 give 05/01 followed by the year.
                                        avisoAlarmDate = DiaTxt + "/" + MesTxt + "/" + AniTxt;

                                        // The label uses formatDateLabel while the field keeps the
                                        // raw text passed to AppUtils.scheduleAvisoAlarm.
                                        TxtFechaAlarma.setText(AppUtils.formatDateLabel(avisoAlarmDate));

                                    }
                                }
                        );

                    }
                }
        );
    }

    /**
     * Gestiona la selección de hora para la alarma del aviso.
     */
    @SuppressWarnings("deprecation")
    private void UI_HoraAlarma() {
        // Recojo la hora de la alarma
        TxtHoraAlarma.setOnClickListener(
                new TextView.OnClickListener() {

                    /**
                     * Muestra un TimePicker para seleccionar la hora de la alarma.
                     */
                    public void onClick(View arg0) {

                        // Reads avisoAlarmTime in HH:mm by position. The value is seeded from the
                        // event time, so the parse never sees an empty string.
                        int myHora, myMinute;

                        final AlertDialog.Builder myBuilder = new AlertDialog.Builder(getActivity());
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        View Vista = inflater.inflate(R.layout.dialog_timepicker, null);

                        LinearLayout dialogo_select = (LinearLayout) Vista.findViewById(R.id.TimerDialog);
                        LinearLayout cabecera = (LinearLayout) Vista.findViewById(R.id.LayoutCabe);
                        switch (themeIndex) {
                            case 1:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                                break;
                            case 2:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                                break;
                            case 3:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                                break;
                            case 4:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                                break;
                            case 5:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                                break;
                            case 6:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                                break;
                            case 7:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                                break;
                        }
                        TextView myTitulo = (TextView) Vista.findViewById(R.id.TitDialog);
                        myTitulo.setTextSize(textSize + 1);

                        // Hora actual de la alarma
                        final TimePicker PickerHora = (TimePicker) Vista.findViewById(R.id.TimePick);
                        // 24-hour view keeps the hour in 0 to 23, as in the stored HH.
                        PickerHora.setIs24HourView(true);
                        myHora = Integer.parseInt(avisoAlarmTime.substring(0, 2));
                        myMinute = Integer.parseInt(avisoAlarmTime.substring(3, 5));
                        PickerHora.setCurrentHour(myHora);
                        PickerHora.setCurrentMinute(myMinute);

                        // Boton Flotante
                        FloatingActionButton FabOk = (FloatingActionButton) Vista.findViewById(R.id.FabOk);
                        // Color temático FAB
                        AppUtils.setFabBackgroundTint(getActivity(), themeIndex, FabOk);

                        myBuilder.setView(Vista);

                        final AlertDialog dialog = myBuilder.create();
                        dialog.show();

                        FabOk.setOnClickListener(
                                new Button.OnClickListener() {
                                    public void onClick(View v) {
                                        dialog.cancel();

                                        String HoraTxt;
                                        String MinTxt;
                                        int Hora;
                                        int Min;

                                        Hora = PickerHora.getCurrentHour();
                                        HoraTxt = Integer.toString(Hora);
                                        if (HoraTxt.length() == 1) {
                                            HoraTxt = "0" + HoraTxt;
                                        }

                                        Min = PickerHora.getCurrentMinute();
                                        MinTxt = Integer.toString(Min);
                                        if (MinTxt.length() == 1) {
                                            MinTxt = "0" + MinTxt;
                                        }

                                        // Stored as HH:mm and sent, together with the alarm date
                                        // and the reminder code, to AppUtils.scheduleAvisoAlarm on
                                        // save.
                                        avisoAlarmTime = HoraTxt + ":" + MinTxt;

                                        TxtHoraAlarma.setText(avisoAlarmTime);

                                    }
                                }
                        );

                    }
                }
        );
    }

    /**
     * Gestiona la selección de los días de la semana para la periodicidad personalizada.
     */
    @SuppressWarnings("deprecation")
    private void UI_DiaSemana() {
        // Recojo personalizar
        TxtDiaSemana.setOnClickListener(
                new TextView.OnClickListener() {

                    /**
                     * Muestra un diálogo con checkboxes para seleccionar los días de la semana.
                     */
                    public void onClick(View arg0) {

                        // Opens one checkbox per day, preset from avisoWeekDays as it stands when
                        // the dialog opens, so the boxes show the last confirmed choice.
                        final AlertDialog.Builder myBuilder = new AlertDialog.Builder(getActivity());
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        View Vista = inflater.inflate(R.layout.dialog_avisos_diasemana, null);

                        LinearLayout dialogo_select = (LinearLayout) Vista.findViewById(R.id.DiasemanaDialog);
                        LinearLayout cabecera = (LinearLayout) Vista.findViewById(R.id.LayoutCabe);
                        switch (themeIndex) {
                            case 1:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                                break;
                            case 2:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                                break;
                            case 3:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                                break;
                            case 4:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                                break;
                            case 5:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                                break;
                            case 6:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                                break;
                            case 7:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                                break;
                        }
                        TextView myTitulo = (TextView) Vista.findViewById(R.id.TitMenu);
                        myTitulo.setTextSize(textSize + 1);
                        myTitulo.setText(R.string.titDiaSemana);

                        CheckBox check1 = (CheckBox) Vista.findViewById(R.id.Dia1);
                        // Checkbox Dia1 reads position 1, Dia2 position 2, and so on up to Dia6 at
                        // position 6.
                        check1.setChecked(avisoWeekDays.substring(1,2).equals("1"));
                        check1.setTextSize(textSize);

                        CheckBox check2 = (CheckBox) Vista.findViewById(R.id.Dia2);
                        check2.setChecked(avisoWeekDays.substring(2,3).equals("1"));
                        check2.setTextSize(textSize);

                        CheckBox check3 = (CheckBox) Vista.findViewById(R.id.Dia3);
                        check3.setChecked(avisoWeekDays.substring(3,4).equals("1"));
                        check3.setTextSize(textSize);

                        CheckBox check4 = (CheckBox) Vista.findViewById(R.id.Dia4);
                        check4.setChecked(avisoWeekDays.substring(4,5).equals("1"));
                        check4.setTextSize(textSize);

                        CheckBox check5 = (CheckBox) Vista.findViewById(R.id.Dia5);
                        check5.setChecked(avisoWeekDays.substring(5,6).equals("1"));
                        check5.setTextSize(textSize);

                        CheckBox check6 = (CheckBox) Vista.findViewById(R.id.Dia6);
                        check6.setChecked(avisoWeekDays.substring(6,7).equals("1"));
                        check6.setTextSize(textSize);

                        CheckBox check7 = (CheckBox) Vista.findViewById(R.id.Dia7);
                        // Dia7 reads position 0, the first flag, matching the mapping used when
                        // the labels are built.
                        check7.setChecked(avisoWeekDays.substring(0,1).equals("1"));
                        check7.setTextSize(textSize);

                        // Boton Flotante
                        FloatingActionButton FabOk = (FloatingActionButton) Vista.findViewById(R.id.FabOk);
                        // Color temático FAB
                        AppUtils.setFabBackgroundTint(getActivity(), themeIndex, FabOk);

                        myBuilder.setView(Vista);

                        final AlertDialog dialog = myBuilder.create();
                        dialog.show();

                        FabOk.setOnClickListener(
                                new Button.OnClickListener() {
                                    public void onClick(View v) {
                                        // Only the dialog's button commits. Closing the dialog any
                                        // other way keeps the previous flags and label.
                                        dialog.cancel();

                                        // Recogo la seleccion

                                        String myDiaSemana = "";
                                        String myDia1;
                                        String myDia2;
                                        String myDia3;
                                        String myDia4;
                                        String myDia5;
                                        String myDia6;
                                        String myDia7;

                                        // The string is rebuilt from empty in position order:
                                        // check7 first for position 0, then check1 to check6, so
                                        // it always has exactly seven characters. For example,
                                        // with only Dia2 and Dia7 checked the result is 1010000.
                                        avisoWeekDays = "";
                                        if (check7.isChecked()) {
                                            avisoWeekDays = avisoWeekDays + "1";
                                        }else {
                                            avisoWeekDays = avisoWeekDays + "0";
                                        }
                                        if (check1.isChecked()) {
                                            avisoWeekDays = avisoWeekDays + "1";
                                        }else {
                                            avisoWeekDays = avisoWeekDays + "0";
                                        }
                                        if (check2.isChecked()) {
                                            avisoWeekDays = avisoWeekDays + "1";
                                        }else {
                                            avisoWeekDays = avisoWeekDays + "0";
                                        }
                                        if (check3.isChecked()) {
                                            avisoWeekDays = avisoWeekDays + "1";
                                        }else {
                                            avisoWeekDays = avisoWeekDays + "0";
                                        }
                                        if (check4.isChecked()) {
                                            avisoWeekDays = avisoWeekDays + "1";
                                        }else {
                                            avisoWeekDays = avisoWeekDays + "0";
                                        }
                                        if (check5.isChecked()) {
                                            avisoWeekDays = avisoWeekDays + "1";
                                        }else {
                                            avisoWeekDays = avisoWeekDays + "0";
                                        }
                                        if (check6.isChecked()) {
                                            avisoWeekDays = avisoWeekDays + "1";
                                        }else {
                                            avisoWeekDays = avisoWeekDays + "0";
                                        }

                                        // Short names are rebuilt exactly as in UI_Defecto, using
                                        // the first three characters when the name is longer.
                                        myDia1 = getString(R.string.dia1);
                                        if (myDia1.length() > 3) {
                                            myDia1 = myDia1.substring(0,3);
                                        }
                                        myDia2 = getString(R.string.dia2);
                                        if (myDia2.length() > 3) {
                                            myDia2 = myDia2.substring(0,3);
                                        }
                                        myDia3 = getString(R.string.dia3);
                                        if (myDia3.length() > 3) {
                                            myDia3 = myDia3.substring(0,3);
                                        }
                                        myDia4 = getString(R.string.dia4);
                                        if (myDia4.length() > 3) {
                                            myDia4 = myDia4.substring(0,3);
                                        }
                                        myDia5 = getString(R.string.dia5);
                                        if (myDia5.length() > 3) {
                                            myDia5 = myDia5.substring(0,3);
                                        }
                                        myDia6 = getString(R.string.dia6);
                                        if (myDia6.length() > 3) {
                                            myDia6 = myDia6.substring(0,3);
                                        }
                                        myDia7 = getString(R.string.dia7);
                                        if (myDia7.length() > 3) {
                                            myDia7 = myDia7.substring(0,3);
                                        }

                                        // Label order is dia1 to dia6, then dia7 from position 0.
                                        // With no box checked the flags are 0000000 and the label
                                        // becomes empty.
                                        if (avisoWeekDays.substring(1,2).equals("1")) {
                                            myDiaSemana = myDiaSemana + " " + myDia1;
                                        }
                                        if (avisoWeekDays.substring(2,3).equals("1")) {
                                            myDiaSemana = myDiaSemana + " " + myDia2;
                                        }
                                        if (avisoWeekDays.substring(3,4).equals("1")) {
                                            myDiaSemana = myDiaSemana + " " + myDia3;
                                        }
                                        if (avisoWeekDays.substring(4,5).equals("1")) {
                                            myDiaSemana = myDiaSemana + " " + myDia4;
                                        }
                                        if (avisoWeekDays.substring(5,6).equals("1")) {
                                            myDiaSemana = myDiaSemana + " " + myDia5;
                                        }
                                        if (avisoWeekDays.substring(6,7).equals("1")) {
                                            myDiaSemana = myDiaSemana + " " + myDia6;
                                        }
                                        if (avisoWeekDays.substring(0,1).equals("1")) {
                                            myDiaSemana = myDiaSemana + " " + myDia7;
                                        }

                                        TxtDiaSemana.setText(myDiaSemana);

                                    }
                                }
                        );

                    }
                }
        );
    }

    /**
     * Gestiona la selección de la melodía/canal de notificación del aviso.
     */
    @SuppressWarnings("deprecation")
    private void UI_Melodia() {
        // Recojo la melodia a reproducir
        TxtMelodia.setOnClickListener(
                new TextView.OnClickListener() {

                    /**
                     * Abre un AlertDialog con la lista de canales de notificación disponibles.
                     */
                    public void onClick(View arg0) {
                        // Construimos un dialogo de seleccion de melodia con una serie de opciones

                        final AlertDialog.Builder myBuilder = new AlertDialog.Builder(getActivity());
                        // The channels stored in tNotifCanal are reloaded on each opening, so a
                        // channel created through showNewChannelDialog appears the next time this
                        // dialog opens.
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        View Vista = inflater.inflate(R.layout.dialog_notificacion_select, null);

                        LinearLayout dialogo_select = (LinearLayout) Vista.findViewById(R.id.NotificationDialog);
                        LinearLayout cabecera = (LinearLayout) Vista.findViewById(R.id.LayoutCabe);
                        switch (themeIndex) {
                            case 1:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                                break;
                            case 2:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                                break;
                            case 3:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                                break;
                            case 4:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                                break;
                            case 5:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                                break;
                            case 6:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                                break;
                            case 7:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                                break;
                        }
                        TextView myTitulo = (TextView) Vista.findViewById(R.id.TitDialog);
                        myTitulo.setTextSize(textSize + 1);
                        myTitulo.setText(getString(R.string.titNotif));

                        // Carga las notificaciones
                        ArrayList<NotificationChannelItem> notifiList = loadNotificationChannels();

                        // Creo el Objeto de la clase que es el Adaptador
                        ListView myListNoti = (ListView) Vista.findViewById(R.id.LstDialog);
                        // NotificationsAdapter receives the list loaded from the database. The
                        // item handler below reads entries back through the ListView by position.
                        myListNoti.setAdapter(new NotificationsAdapter(getActivity(), notifiList));

                        // Boton Añadir Notificacion
                        FloatingActionButton FabMas = (FloatingActionButton) Vista.findViewById(R.id.FabMas);
                        // Color temático FAB
                        AppUtils.setFabBackgroundTint(getActivity(), themeIndex, FabMas);

                        myBuilder.setView(Vista);

                        final AlertDialog dialog = myBuilder.create();
                        dialog.show();

                        myListNoti.setOnItemClickListener(
                                new ListView.OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> myAdapter, View myView, int myPosition, long s) {
                                        // dismiss fires the dismiss listener below, which stops
                                        // any ringtone the adapter is playing, before the choice
                                        // is applied.
                                        dialog.dismiss();
                                        NotificationChannelItem myItem = (NotificationChannelItem) myListNoti.getItemAtPosition(myPosition);
                                        // The pair chosen here is what the save stores: the name
                                        // as melodia and the id as uriMelodia. The list holds only
                                        // rows whose isDel is false.
                                        selectedChannelName = myItem.getName();
                                        selectedChannelId = myItem.getId();
                                        TxtMelodia.setText(selectedChannelName);
                                    }

                                }
                        );

                        dialog.setOnDismissListener(
                                new DialogInterface.OnDismissListener() {

                                    @Override
                                    public void onDismiss(DialogInterface dlg) {
                                        // The adapter is read back from the ListView and asked for
                                        // its current ringtone. Null means nothing was started, so
                                        // stop is called only on a real ringtone, and any way of
                                        // closing the dialog ends playback.
                                        NotificationsAdapter myAdapter = (NotificationsAdapter) myListNoti.getAdapter();
                                        Ringtone myRingtone = myAdapter.getCurrentRingtone();
                                        if (myRingtone != null)
                                            myRingtone.stop();
                                    }
                                }
                        );
                        
                        FabMas.setOnClickListener(
                                new FloatingActionButton.OnClickListener() {

                                    public void onClick(View v) {
                                        // cancel also dismisses, so the dismiss listener stops
                                        // playback before the creation dialog opens.
                                        dialog.cancel();
                                        showNewChannelDialog();
                                    }
                                }
                        );

                    }
                }
        );
    }

    /**
     * Carga todas las melodías disponibles en el dispositivo (alarmas y notificaciones).
     *
     * @return Lista de ítems de melodía
     */
    private ArrayList<RingtoneItem> loadRingtones() {
        // Recupero todos tonos de alarma y notificacion
        ArrayList<RingtoneItem> ringList = new ArrayList<>();
        // Collects alarm tones first and then notification tones into one list. Each item is
        // tagged with type A or N.
        String rUri, rNom, rTip;

        // setType chooses which sound category getCursor returns for this manager.
        RingtoneManager ringtoneMgr = new RingtoneManager(getActivity());
        ringtoneMgr.setType(RingtoneManager.TYPE_ALARM);

        Cursor alarmsCursor = ringtoneMgr.getCursor();
        while (alarmsCursor.moveToNext()){
            RingtoneItem objeto = new RingtoneItem();
            rTip = "A";
            objeto.setType(rTip);
            rNom = alarmsCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            objeto.setName(rNom);
            // The playable Uri is formed from the base Uri column, a slash and the row id, giving
            // one Uri per tone.
            rUri = alarmsCursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + alarmsCursor.getString(RingtoneManager.ID_COLUMN_INDEX);
            objeto.setUri(rUri);
            ringList.add(objeto);
        }

        // A second manager for notification tones, whose rows are added after all the alarm rows.
        RingtoneManager ringtoneMgr2 = new RingtoneManager(getActivity());
        ringtoneMgr2.setType(RingtoneManager.TYPE_NOTIFICATION);

        Cursor notificCursor = ringtoneMgr2.getCursor();
        while (notificCursor.moveToNext()){
            RingtoneItem objeto = new RingtoneItem();
            rTip = "N";
            objeto.setType(rTip);
            rNom = notificCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
            objeto.setName(rNom);
            rUri = notificCursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + notificCursor.getString(RingtoneManager.ID_COLUMN_INDEX);
            objeto.setUri(rUri);
            ringList.add(objeto);
        }

        // When neither category has rows the list is empty, the dialog shows nothing to pick, and
        // the bundled default stays selected.
        return ringList;
    }

    /**
     * Carga la lista de canales de notificación guardados que no están borrados.
     *
     * @return Lista de ítems de canales de notificación
     */
    private ArrayList<NotificationChannelItem> loadNotificationChannels() {
        // Recupero todos los canales ya creados
        ArrayList<NotificationChannelItem> ringList = new ArrayList<>();

        SQLiteDatabase db;
        String mySQL;

        db = DatabaseManager.getInstance().openDatabase();

        // Soft-deleted channels, whose isDel text is anything other than false, are left out. Rows
        // come back ordered by name as SQLite compares text.
        mySQL = "SELECT * FROM tNotifCanal WHERE isDel ='false' ORDER BY nombre";
        Cursor myCursor = db.rawQuery(mySQL, null);

        // moveToFirst returns false on an empty result, so the do/while runs only when at least
        // one row exists and then visits each row once.
        if (myCursor.moveToFirst()) {
            do{
                NotificationChannelItem objeto = new NotificationChannelItem();
                // Columns are read by position: 0 id, 1 name, 2 vibrate text, 3 LED index, 4 tone
                // name, 5 tone Uri. This is the same order in which showNewChannelDialog inserts
                // them.
                objeto.setId(myCursor.getString(0));
                objeto.setName(myCursor.getString(1));
                // The vibrate column holds the text true or false, which Boolean.parseBoolean maps
                // back. Any other text reads as false.
                objeto.setVibrate(Boolean.parseBoolean(myCursor.getString(2)));
                objeto.setLedColor(myCursor.getInt(3));
                objeto.setRingtoneName(myCursor.getString(4));
                objeto.setRingtoneUri(myCursor.getString(5));
                ringList.add(objeto);
            } while(myCursor.moveToNext());
        }
        myCursor.close();

        // The database is closed after the cursor, so the DatabaseManager open and close calls
        // stay paired.
        DatabaseManager.getInstance().closeDatabase();

        return ringList;
    }

    /**
     * Muestra un AlertDialog modal para crear un nuevo canal de notificación.
     * El usuario puede indicar:
     * <ul>
     * <li>Nombre del canal</li>
     * <li>Color del LED</li>
     * <li>Activación de la vibración</li>
     * <li>Selección de melodía</li>
     * </ul>
     * Al confirmar, crea el canal en el sistema (solo Android 8.0+),
     * guarda la información en la base de datos y
     * establece el canal recién creado como seleccionado para
     * el aviso que se está editando.
     */
    private void showNewChannelDialog() {
        // LedNom holds the LED option names. Entry n - 1 labels LED index n, and the LED dialog
        // reads entries 0 to 7, so the array needs at least eight.
        final String[] myLedTxt = getResources().getStringArray(R.array.LedNom);

        // Por defecto una melodia que existe en el APK
        Resources res = getResources();
        // The default tone is the bundled raw resource temple_bell. It is addressed as an
        // android.resource Uri built from the resource's package, type and entry names, so it
        // plays without any device tone.
        ringtoneUri = String.valueOf(new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(res.getResourcePackageName(R.raw.temple_bell))
                .appendPath(res.getResourceTypeName(R.raw.temple_bell))
                .appendPath(res.getResourceEntryName(R.raw.temple_bell))
                .build()
        );
        // Defaults for a new channel are this tone and no vibration. ledColorIndex is not reset
        // here and keeps the value from an earlier creation dialog, or 0 on the first; the LED
        // label starts at the first LED name regardless.
        ringtoneName = "Temple Bell";
        vibrate = false;

        final AlertDialog.Builder myBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View Vista = inflater.inflate(R.layout.dialog_notificacion_nueva, null);

        LinearLayout dialogo_select = (LinearLayout) Vista.findViewById(R.id.NuevaNotifiDialog);
        LinearLayout cabecera = (LinearLayout) Vista.findViewById(R.id.LayoutCabe);
        switch (themeIndex) {
            case 1:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }
        TextView myTitulo = (TextView) Vista.findViewById(R.id.TitDialog);
        myTitulo.setTextSize(textSize + 1);

        TextView myTitLed = (TextView) Vista.findViewById(R.id.TitLeds);
        myTitLed.setTextSize(textSize);

        TextView myTitVibra = (TextView) Vista.findViewById(R.id.TitVibrar);
        myTitVibra.setTextSize(textSize);

        TextView myTitTone = (TextView) Vista.findViewById(R.id.TitMelodia);
        myTitTone.setTextSize(textSize);

        // El titulo del canal
        EditText myTitulo2 = (EditText) Vista.findViewById(R.id.TxtTitulo);
        // myTitulo2 is the channel name box. Its text is read only when the OK button is pressed.
        myTitulo2.setTextSize(textSize);

        TextView myTxtLed = (TextView) Vista.findViewById(R.id.TxtLeds);
        myTxtLed.setTextSize(textSize);
        myTxtLed.setText(myLedTxt[0]);

        TextView myTxtVibra = (TextView) Vista.findViewById(R.id.TxtVibrar);
        myTxtVibra.setTextSize(textSize);

        TextView myTxtTone = (TextView) Vista.findViewById(R.id.TxtMelodia);
        myTxtTone.setTextSize(textSize);
        // The tone label starts at the default-melody string while ringtoneUri already points to
        // the bundled tone.
        myTxtTone.setText(R.string.melodiaPorDefecto);

        // Boton Flotante OK
        FloatingActionButton FabOk = (FloatingActionButton) Vista.findViewById(R.id.FabOk);
        // Color temático FAB
        AppUtils.setFabBackgroundTint(getActivity(), themeIndex, FabOk);

        myBuilder.setView(Vista);

        final AlertDialog dialog = myBuilder.create();
        // The dialog is shown before the field handlers and the OK handler are attached. They all
        // write to the fragment fields ringtoneUri, ringtoneName, vibrate and ledColorIndex, which
        // the OK handler reads.
        dialog.show();

        myTxtLed.setOnClickListener(
                new TextView.OnClickListener() {

                    /**
                     * Abre un AlertDialog secundario para seleccionar el color del LED.
                     * Actualiza el índice ledColorIndex y el texto del TextView myTxtLed.
                     */
                    public void onClick(View arg0) {

                        // A nested dialog opened over the creation dialog. Its local names Vista,
                        // dialog and myBuilder shadow the outer ones within this handler.
                        final AlertDialog.Builder myBuilder = new AlertDialog.Builder(getActivity());
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        View Vista = inflater.inflate(R.layout.dialog_pref_led, null);

                        LinearLayout dialogo_select = (LinearLayout) Vista.findViewById(R.id.PrefLed);
                        LinearLayout cabecera = (LinearLayout) Vista.findViewById(R.id.LayoutCabe);
                        switch (themeIndex) {
                            case 1:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                                break;
                            case 2:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                                break;
                            case 3:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                                break;
                            case 4:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                                break;
                            case 5:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                                break;
                            case 6:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                                break;
                            case 7:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                                break;
                        }
                        TextView myTitulo = (TextView) Vista.findViewById(R.id.TitDialog);
                        myTitulo.setTextSize(textSize + 1);
                        myTitulo.setText(getString(R.string.summaryLed));

                        RadioButton myRd0 = (RadioButton) Vista.findViewById(R.id.Rd01);
                        // Labels are padded with five leading spaces. Rd01 to Rd08 read LedNom
                        // entries 0 to 7.
                        myRd0.setText("     " + myLedTxt[0]);
                        myRd0.setTextSize(textSize);

                        RadioButton myRd1 = (RadioButton) Vista.findViewById(R.id.Rd02);
                        myRd1.setText("     " + myLedTxt[1]);
                        myRd1.setTextSize(textSize);

                        RadioButton myRd2 = (RadioButton) Vista.findViewById(R.id.Rd03);
                        myRd2.setText("     " + myLedTxt[2]);
                        myRd2.setTextSize(textSize);

                        RadioButton myRd3 = (RadioButton) Vista.findViewById(R.id.Rd04);
                        myRd3.setText("     " + myLedTxt[3]);
                        myRd3.setTextSize(textSize);

                        RadioButton myRd4 = (RadioButton) Vista.findViewById(R.id.Rd05);
                        myRd4.setText("     " + myLedTxt[4]);
                        myRd4.setTextSize(textSize);

                        RadioButton myRd5 = (RadioButton) Vista.findViewById(R.id.Rd06);
                        myRd5.setText("     " + myLedTxt[5]);
                        myRd5.setTextSize(textSize);

                        RadioButton myRd6 = (RadioButton) Vista.findViewById(R.id.Rd07);
                        myRd6.setText("     " + myLedTxt[6]);
                        myRd6.setTextSize(textSize);

                        RadioButton myRd7 = (RadioButton) Vista.findViewById(R.id.Rd08);
                        myRd7.setText("     " + myLedTxt[7]);
                        myRd7.setTextSize(textSize);

                        RadioGroup myRadioGroup;
                        myRadioGroup = (RadioGroup) Vista.findViewById(R.id.Gruporb);
                        // Selection is reset to Rd01 on every opening, so the dialog does not show
                        // the LED chosen before.
                        myRadioGroup.clearCheck();
                        myRadioGroup.check(R.id.Rd01);

                        myBuilder.setView(Vista);

                        final AlertDialog dialog = myBuilder.create();
                        dialog.show();

                        Vista.findViewById(R.id.FabOk).setOnClickListener(
                                new Button.OnClickListener() {
                                    public void onClick(View v) {
                                        dialog.cancel();

                                        // Recojo
                                        int myLedSelect;
                                        // Maps the checked radio id to LED index 1 to 8. No
                                        // selection and Rd01 both fall to the default 1. For Rd04
                                        // the index is 4 and the label shows LedNom entry 3.
                                        switch (myRadioGroup.getCheckedRadioButtonId()) {
                                            case R.id.Rd02:
                                                myLedSelect = 2;
                                                break;
                                            case R.id.Rd03:
                                                myLedSelect = 3;
                                                break;
                                            case R.id.Rd04:
                                                myLedSelect = 4;
                                                break;
                                            case R.id.Rd05:
                                                myLedSelect = 5;
                                                break;
                                            case R.id.Rd06:
                                                myLedSelect = 6;
                                                break;
                                            case R.id.Rd07:
                                                myLedSelect = 7;
                                                break;
                                            case R.id.Rd08:
                                                myLedSelect = 8;
                                                break;
                                            default:
                                                myLedSelect = 1;
                                                break;
                                        }
                                        // Cargo el indice
                                        ledColorIndex = myLedSelect;
                                        // Text
                                        myTxtLed.setText(myLedTxt[myLedSelect - 1]);

                                    }
                                }
                        );

                    }
                }
        );

        myTxtVibra.setOnClickListener(
                new TextView.OnClickListener() {

                    /**
                     * Alterna el estado de vibración del canal al hacer clic.
                     */
                    public void onClick(View arg0) {
                        // Toggles the vibrate field. The label text is set only on taps, so before
                        // the first tap it shows whatever the layout holds.
                        if (vibrate) {
                            vibrate = false;
                            myTxtVibra.setText(R.string.btnNo);
                        }else {
                            vibrate = true;
                            myTxtVibra.setText(R.string.btnSi);
                        }
                    }
                }
        );

        myTxtTone.setOnClickListener(
                new TextView.OnClickListener() {

                    /**
                     * Abre un AlertDialog para seleccionar la melodía del dispositivo.
                     * Actualiza ringtoneUri, ringtoneName y el texto del TextView myTxtTone.
                     */
                    public void onClick(View arg0) {
                        // Construimos un dialogo de seleccion de melodia con una serie de opciones

                        final AlertDialog.Builder myBuilder = new AlertDialog.Builder(getActivity());
                        // Lists the device's alarm and notification tones from loadRingtones in a
                        // RingtonesAdapter. A pick replaces the bundled default.
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        View Vista = inflater.inflate(R.layout.dialog_select_ringtone, null);

                        LinearLayout dialogo_select = (LinearLayout) Vista.findViewById(R.id.RingToneDialog);
                        LinearLayout cabecera = (LinearLayout) Vista.findViewById(R.id.LayoutCabe);
                        switch (themeIndex) {
                            case 1:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                                break;
                            case 2:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                                break;
                            case 3:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                                break;
                            case 4:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                                break;
                            case 5:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                                break;
                            case 6:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                                break;
                            case 7:
                                cabecera.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                                dialogo_select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                                break;
                        }
                        TextView myTitulo = (TextView) Vista.findViewById(R.id.TitDialog);
                        myTitulo.setTextSize(textSize + 1);
                        myTitulo.setText(getString(R.string.titMelodia));

                        // Carga las melodias
                        ArrayList<RingtoneItem> ringList = loadRingtones();

                        // Creo el Objeto de la clase que es el Adaptador
                        ListView myListRing = (ListView) Vista.findViewById(R.id.LstDialog);
                        myListRing.setAdapter(new RingtonesAdapter(getActivity(), ringList));

                        myBuilder.setView(Vista);

                        final AlertDialog dialog = myBuilder.create();
                        dialog.show();

                        myListRing.setOnItemClickListener(
                                new ListView.OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> myAdapter, View myView, int myPosition, long s) {
                                        // dismiss fires the dismiss listener, which stops any
                                        // preview the adapter may be playing. The chosen Uri and
                                        // title then replace the defaults.
                                        dialog.dismiss();
                                        RingtoneItem myItem = (RingtoneItem) myListRing.getItemAtPosition(myPosition);
                                        ringtoneUri = myItem.getUri();
                                        ringtoneName = myItem.getName();
                                        myTxtTone.setText(ringtoneName);
                                    }

                                }
                        );

                        dialog.setOnDismissListener(
                                new DialogInterface.OnDismissListener() {

                                    @Override
                                    public void onDismiss(DialogInterface dlg) {
                                        // Same playback stop as in the channel list, applied to
                                        // the tone list's adapter.
                                        RingtonesAdapter myAdapter = (RingtonesAdapter) myListRing.getAdapter();
                                        Ringtone myRingtone = myAdapter.getCurrentRingtone();
                                        if (myRingtone != null)
                                            myRingtone.stop();
                                    }
                                }
                        );

                    }
                }
        );

        FabOk.setOnClickListener(
                new FloatingActionButton.OnClickListener() {

                    /**
                     * Crea el nuevo canal de notificación y lo guarda en la base de datos.
                     * Actualiza selectedChannelId y selectedChannelName con el canal creado.
                     */
                    public void onClick(View v) {

                        // The channel is created only when the name box is not empty. An empty
                        // name leaves the dialog open, while a name made only of spaces passes
                        // this check.
                        String idChannel = "";
                        String nomChannel = "";

                        nomChannel = myTitulo2.getText().toString();
                        if (nomChannel.equals("")) {
                            // si es vacio no cierro ventana
                        }else {
                            dialog.dismiss();
                            // The id is derived from the name: lower-cased, spaces turned into
                            // underscores and prefixed with miagenda.reminders. For the name Work
                            // Alerts the id is miagenda.reminders.work_alerts and the
                            // system-visible name is WORK ALERTS.
                            String lowerChannel = nomChannel.toLowerCase();
                            idChannel = "miagenda.reminders." + lowerChannel.replace(" ", "_");
                            String upperChannel = lowerChannel.toUpperCase();
                            // Crea el canal con todas la propiedades
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // Notification channels exist from API 26 only. Below that nothing
                                // is created in the system, but the database row and the selection
                                // below are still written.
                                NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                                if (mNotificationManager != null) {
                                    int importance = NotificationManager.IMPORTANCE_HIGH;
                                    // High importance. The platform keeps most settings of a
                                    // channel once created, so a second call with an id already in
                                    // use does not change its sound, vibration or lights. Names
                                    // that differ only in case, or in spaces versus underscores,
                                    // produce the same id.
                                    NotificationChannel nuevoCanal = new NotificationChannel(idChannel, upperChannel, importance);

                                    if (vibrate) {
                                        nuevoCanal.enableVibration(true);
                                        // The pattern alternates wait and vibrate durations in
                                        // milliseconds, starting with a wait. Here that is a 10 ms
                                        // wait, then three 1000 ms pulses separated by 100 ms,
                                        // 3210 ms in total.
                                        nuevoCanal.setVibrationPattern(new long[]{10, 1000, 100, 1000, 100, 1000});
                                    }else {
                                        nuevoCanal.enableVibration(false);
                                    }

                                    // Lights are enabled first and switched off again only for
                                    // index 1. Indices 2 to 8 set a colour from the ColLedNotif
                                    // resources. Any other index keeps lights enabled without
                                    // setting a colour here.
                                    nuevoCanal.enableLights(true);
                                    switch (ledColorIndex) {
                                        case 1:
                                            nuevoCanal.enableLights(false);
                                            break;
                                        case 2:
                                            nuevoCanal.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif02));
                                            break;
                                        case 3:
                                            nuevoCanal.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif03));
                                            break;
                                        case 4:
                                            nuevoCanal.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif04));
                                            break;
                                        case 5:
                                            nuevoCanal.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif05));
                                            break;
                                        case 6:
                                            nuevoCanal.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif06));
                                            break;
                                        case 7:
                                            nuevoCanal.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif07));
                                            break;
                                        case 8:
                                            nuevoCanal.setLightColor(ContextCompat.getColor(getActivity(), R.color.ColLedNotif08));
                                            break;
                                    }

                                    // Melodia
                                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                            .build();
                                    // The sound is the chosen Uri, either the bundled resource or
                                    // a device tone, with sonification content type and
                                    // notification-ringtone usage.
                                    nuevoCanal.setSound(Uri.parse(ringtoneUri), audioAttributes);

                                    // Registers the configured channel with the system.
                                    mNotificationManager.createNotificationChannel(nuevoCanal);
                                }
                            }
                            // Guarda el canal en la base de datos y borrado false
                            Date nowTime = new Date();
                            // The creation time, with second resolution and US digits, becomes the
                            // row's timeStamp.
                            SimpleDateFormat Formato = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                            String fecha = Formato.format(nowTime);

                            SQLiteDatabase db;
                            String mySQL;

                            // Sustituyo los apostrofes por acento simple
                            nomChannel = nomChannel.replace("'", "´");
                            // Apostrophes are replaced in the stored channel name and tone name.
                            // The system channel was already created from the name as it was
                            // before this replacement.
                            ringtoneName = ringtoneName.replace("'", "´");

                            db = DatabaseManager.getInstance().openDatabase();
                            // Seven placeholders, plus isDel written as the literal false. The
                            // values follow the column order that loadNotificationChannels reads
                            // by position.
                            mySQL = "INSERT INTO tNotifCanal (idCanal, nombre, isVibrAvi, ledColor, melodia, uriMelodia, timeStamp, isDel) " +
                                    "VALUES " +
                                    "(?, ?, ?, ?, ?, ?, ?, 'false')";
                            // vibrate becomes the text true or false and ledColorIndex its decimal
                            // digits, and loadNotificationChannels parses both back.
                            db.execSQL(mySQL, new Object[]{
                                    String.valueOf(idChannel), String.valueOf(nomChannel), String.valueOf(vibrate),
                                    String.valueOf(ledColorIndex), String.valueOf(ringtoneName), String.valueOf(ringtoneUri),
                                    String.valueOf(fecha)});
                            DatabaseManager.getInstance().closeDatabase();

                            // Se selecciona
                            selectedChannelId = idChannel;
                            // The new channel becomes the reminder's selection immediately. Its id
                            // comes from the name before apostrophe replacement, and its displayed
                            // name from after.
                            selectedChannelName = nomChannel;
                            TxtMelodia.setText(selectedChannelName);

                            // Called with the application context once the channel row is written,
                            // as the save handler does after writing a reminder row.
                            AppUtils.markSincroSynced(getActivity().getApplicationContext());
                        }

                    }
                }
        );

    }

}
