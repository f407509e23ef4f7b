package com.lorridex.miagenda;

import android.annotation.TargetApi;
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
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalendarDayFragment extends Fragment {
    /* ============ INTERFAZ DE CALLBACK - Comunicación con la Actividad ============ */
    
    /**
     * Listener para acciones del calendario.
     * Debe ser implementado por la actividad que hospeda este fragmento.
     */
    interface DayActionListener {
        /**
         * fecha is always the current day in dd/MM/yyyy form. evento is the tapped event's name,
         * or "" when no event is involved. accion is one of "anterior", "siguiente", "seleve" or
         * "neweve", as sent by this class.
         */
        void onDayAction(String fecha, String evento, String accion);
    }

    /* ============ ATRIBUTOS PRIVATE ============ */

    /** Lista de eventos del día actual */
    private ListView eventList;
    /** Texto que muestra la fecha del día actual */
    private TextView dateText;
    /** Texto que muestra información meteorológica del día */
    private TextView weatherText;
    /** Lista de canales de notificación */
    private ListView notificationList;
    /** ImageView con icono del tiempo */
    private ImageView weatherIcon;
    /** Tamaño de fuente configurado en las preferencias del usuario */
    private int          textSize;
    /** Identificador del tema visual actual */
    private int          theme;
    /** FloatingActionButton para añadir nuevos eventos */
    private FloatingActionButton addButton;
    /** Fecha actual que se está visualizando en formato "dd/MM/yyyy" */
    private String       currentDate;
    /** Listener que notifica a la actividad cuando ocurren acciones */
    private DayActionListener listener = NO_OP_LISTENER;
    /** Implementación vacía del listener para evitar nulls */
    private static DayActionListener NO_OP_LISTENER = (fecha, evento, accion) -> {};

    /** Indica si la notificación tiene vibración - Botón de vibración */
    private boolean      vibrate;
    /** Color del LED de notificación (1=desactivado, 2-8=colores disponibles) */
    private int          ledColor;
    /** Nombre legible de la melodía seleccionada para las notificaciones */
    private String       ringtoneName;
    /** URI del sonido de la melodía seleccionada para las notificaciones */
    private String       ringtoneUri;
    /** ID del canal de notificación que se está editando en los ajustes del sistema */
    private String       channelId;
    /** Indica si los datos sensibles (categorías) están encriptados */
    private boolean      encrypted;
    /** Clave para desencriptar las categorías */
    private String       encryptionKey;
    /** Ciudad para obtener información del tiempo*/
    private String       city;
    /** País para obtener información del tiempo*/
    private String       country;


    /* ============ LÓGICA DE CONFIGURACIÓN ============ */
    
    private void bindAddButton() {
        // The new event screen is requested from the host with the current date and no event name.
        addButton.setOnClickListener(v -> openNewEvent());
    }

    /**
     * Swiping left moves to the next day and swiping right to the previous one. The touch listener
     * is on the event list, so swipes are detected only over the list area.
     */
    private void setupSwipeListener() {
        /* Cambiar de día con el gesto de deslizar */
        eventList.setOnTouchListener(new SwipeTouchListener(getActivity(), false) {
            @Override
            public void onSwipeLeft() {
                showNextDay();
            }
            @Override
            public void onSwipeRight() {
                showPreviousDay();
            }
        });
    }

    /**
     * The default channel is never editable. On Android 8 and later, a channel's sound and
     * vibration belong to the system once the channel is created, so editing opens the system
     * channel settings. Below Android 8 there are no system channels, and the values live only in
     * tNotifCanal, edited through an in-app dialog.
     */
    private void editNotificationChannel(String idGroup) {
        if(!idGroup.equals("miagenda.reminders.default")){ /* No se puede editar el canal por defecto */
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // channelId has to be stored before the settings screen starts, because
                // onActivityResult reads it to know which row to update.
                channelId = idGroup;
                /* Android 8 + */
                Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName())
                        .putExtra(Settings.EXTRA_CHANNEL_ID, idGroup);
                startActivityForResult(intent, 0);
            }
            else{
                /* Android 7- */
                /* Abrir base de datos y leer datos del canal */
                SQLiteDatabase bd = DatabaseManager.getInstance().openDatabase();
                Cursor c = bd.rawQuery("SELECT * FROM tNotifCanal WHERE idCanal = ?", new String[]{idGroup});
                // Precondition: a row with this idCanal exists. Columns are read by position: 1
                // name, 2 vibration as the text "true"/"false", 3 LED number, 4 melody name, 5
                // melody URI.
                c.moveToFirst();
                String channelName = c.getString(1);
                // Vibration is stored as text. parseBoolean reads anything other than "true",
                // ignoring case and including null, as false.
                vibrate = Boolean.parseBoolean(c.getString(2));
                ledColor = c.getInt(3);
                ringtoneName = c.getString(4);
                ringtoneUri = c.getString(5);
                /* Cerrar registro de apertura de la base de datos */
                c.close();
                DatabaseManager.getInstance().closeDatabase();
                final String[]TxtLed = getResources().getStringArray(R.array.LedNom );
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = getActivity().getLayoutInflater();
                View alerta = inflater.inflate(R.layout.dialog_notificacion_edita, null);
                /* LinearLayout principal del dialog*/
                LinearLayout dialogNotif = (LinearLayout) alerta.findViewById(R.id.EditaNotifiDialog);
                /* LinearLayout cabecera del dialog*/
                LinearLayout dialogCabe  = alerta.findViewById(R.id.LayoutCabe);
                /* Dependiendo del tema, fondo de los linearLayout cabecera y principal */
                switch (theme){
                    case 1:
                        dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                        dialogNotif.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                        break;
                    case 2:
                        dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                        dialogNotif.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                        break;
                    case 3:
                        dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                        dialogNotif.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                        break;
                    case 4:
                        dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                        dialogNotif.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                        break;
                    case 5:
                        dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                        dialogNotif.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                        break;
                    case 6:
                        dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                        dialogNotif.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                        break;
                    case 7:
                        dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                        dialogNotif.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                }
                /* Asigna texto y tamaño de fuente del encabezado del dialog */
                TextView tvTitulo = alerta.findViewById(R.id.TitDialog);
                // Dialog titles are always one step larger than the user's text size.
                tvTitulo.setTextSize(textSize + 1);
                tvTitulo.setText(channelName);
                /* Asigna tamaño de fuente del resto de textos a mostrar el dialog */
                TextView tvOpcion = alerta.findViewById(R.id.TitLeds);
                tvOpcion.setTextSize(textSize);
                tvOpcion = alerta.findViewById(R.id.TitVibrar);
                tvOpcion.setTextSize(textSize);
                tvOpcion = alerta.findViewById(R.id.TitMelodia);
                tvOpcion.setTextSize(textSize);
                /* Mostrar color del led */
                final TextView txtLed = alerta.findViewById(R.id.TxtLeds);
                txtLed.setTextSize(textSize);
                // LED numbers run from 1 (off) to 8 and index the LedNom array at 0 to 7. A stored
                // 0, for example a row never initialised, is raised to 1 so the index is not -1.
                if (ledColor < 1){ledColor = 1;} /* Comprueba que estén inicializadas las opciones */
                txtLed.setText(TxtLed[ledColor - 1]);
                /* Mostrar la opción de vibración */
                final TextView txtVibrar = alerta.findViewById(R.id.TxtVibrar);
                txtVibrar.setTextSize(textSize);
                txtVibrar.setText(vibrate ? R.string.btnSi: R.string.btnNo);
                /* Mostrar la opción de la melodía */
                final TextView txtMelodia = alerta.findViewById(R.id.TxtMelodia);
                txtMelodia.setTextSize(textSize);
                txtMelodia.setText(ringtoneName);
                /* Botón Fab para cerrar el dialog */
                final FloatingActionButton fabOk = alerta.findViewById(R.id.FabOk);
                AppUtils.setFabBackgroundTint(getActivity(), theme, fabOk);
                /* Mostrar el dialog */
                builder.setView(alerta);
                final AlertDialog dialog = builder.create();
                dialog.show();
                /* Establecer tipo de led */
                txtLed.setOnClickListener(v -> {
                    AlertDialog.Builder builderLed = new AlertDialog.Builder(getActivity());
                    LayoutInflater inflaterLed = getActivity().getLayoutInflater();
                    View alertaLed = inflaterLed.inflate(R.layout.dialog_pref_led, null);
                    /* LinearLayout principal del dialog*/
                    LinearLayout dialogPrefLed = alertaLed.findViewById(R.id.PrefLed);
                    /* LinearLayout cabecera del dialog*/
                    LinearLayout dialogCabeLed  = alertaLed.findViewById(R.id.LayoutCabe);
                    /* Dependiendo del tema, fondo de los linearLayout cabecera y principal */
                    switch (theme){
                        case 1:
                            dialogCabeLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                            dialogPrefLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                            break;
                        case 2:
                            dialogCabeLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                            dialogPrefLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                            break;
                        case 3:
                            dialogCabeLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                            dialogPrefLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                            break;
                        case 4:
                            dialogCabeLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                            dialogPrefLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                            break;
                        case 5:
                            dialogCabeLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                            dialogPrefLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                            break;
                        case 6:
                            dialogCabeLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                            dialogPrefLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                            break;
                        case 7:
                            dialogCabeLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                            dialogPrefLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                    }
                    /* Asigna texto y tamaño de fuente del encabezado del dialog */
                    TextView tvTituloLed = alertaLed.findViewById(R.id.TitDialog);
                    tvTituloLed.setTextSize(textSize + 1);
                    tvTituloLed.setText(getString(R.string.summaryLed));
                    /* RadioButton01 */
                    RadioButton rb1 = alertaLed.findViewById(R.id.Rd01);
                    rb1.setText("     " + TxtLed[0] );
                    rb1.setTextSize(textSize);
                    /* RadioButton02 */
                    RadioButton rb2 = alertaLed.findViewById(R.id.Rd02);
                    rb2.setText("     " + TxtLed[1] );
                    rb2.setTextSize(textSize);
                    /* RadioButton03 */
                    RadioButton rb3 = alertaLed.findViewById(R.id.Rd03);
                    rb3.setText("     " + TxtLed[2] );
                    rb3.setTextSize(textSize);
                    /* RadioButton04 */
                    RadioButton rb4 = alertaLed.findViewById(R.id.Rd04);
                    rb4.setText("     " + TxtLed[3] );
                    rb4.setTextSize(textSize);
                    /* RadioButton05 */
                    RadioButton rb5 = alertaLed.findViewById(R.id.Rd05);
                    rb5.setText("     " + TxtLed[4] );
                    rb5.setTextSize(textSize);
                    /* RadioButton06 */
                    RadioButton rb6 = alertaLed.findViewById(R.id.Rd06);
                    rb6.setText("     " + TxtLed[5] );
                    rb6.setTextSize(textSize);
                    /* RadioButton07 */
                    RadioButton rb7 = alertaLed.findViewById(R.id.Rd07);
                    rb7.setText("     " + TxtLed[6] );
                    rb7.setTextSize(textSize);
                    /* RadioButton08 */
                    RadioButton rb8 = alertaLed.findViewById(R.id.Rd08);
                    rb8.setText("     " + TxtLed[7] );
                    rb8.setTextSize(textSize);
                    /* Define el grupo del RadioButton */
                    final RadioGroup rgLed = alertaLed.findViewById(R.id.Gruporb);
                    // Only values 1 to 8 check a button. Any other value leaves the group empty,
                    // and confirming with nothing checked falls back to 1.
                    rgLed.clearCheck(); /* Limpia el Grupo */
                    /* Borra el radioGroup y establece el RadioButton seleccionado */
                    switch (ledColor){
                        case 1: rgLed.check(R.id.Rd01); break;
                        case 2: rgLed.check(R.id.Rd02); break;
                        case 3: rgLed.check(R.id.Rd03); break;
                        case 4: rgLed.check(R.id.Rd04); break;
                        case 5: rgLed.check(R.id.Rd05); break;
                        case 6: rgLed.check(R.id.Rd06); break;
                        case 7: rgLed.check(R.id.Rd07); break;
                        case 8: rgLed.check(R.id.Rd08); break;
                    }
                    /* Muestra el diálogo */
                    builderLed.setView(alertaLed);
                    final AlertDialog dialogLed = builderLed.create();
                    dialogLed.show();
                    /* Evento que cierra el diálogo para seleccionar un led */
                    alertaLed.findViewById(R.id.FabOk).setOnClickListener(view -> {
                        dialogLed.cancel();
                        /* Guarda en una variable la opción seleccionado (1-8) */
                        int nColor; /* Numero de color para el array color */
                        switch (rgLed.getCheckedRadioButtonId()){
                            case R.id.Rd01: nColor = 1; break;
                            case R.id.Rd02: nColor = 2; break;
                            case R.id.Rd03: nColor = 3; break;
                            case R.id.Rd04: nColor = 4; break;
                            case R.id.Rd05: nColor = 5; break;
                            case R.id.Rd06: nColor = 6; break;
                            case R.id.Rd07: nColor = 7; break;
                            case R.id.Rd08: nColor = 8; break;
                            // getCheckedRadioButtonId returns -1 when nothing is checked. That
                            // case lands here and becomes LED 1 (off).
                            default: nColor = 1; break;
                        }
                        /* Asigna el color seleccionado */
                        txtLed.setText(TxtLed[nColor - 1]);
                        // The choice only changes the field and the label. Nothing is saved until
                        // the edit dialog's confirm button is pressed, and closing that dialog
                        // another way discards it.
                        ledColor = nColor;
                    });
                });
                /* Establecer si tiene vibración el canal de notificación */
                txtVibrar.setOnClickListener(v -> {
                    if (vibrate) {
                        vibrate = false;
                        txtVibrar.setText(R.string.btnNo);
                    } else {
                        vibrate = true;
                        txtVibrar.setText(R.string.btnSi);
                    }
                });
                /* Establecer la melodía del canal de notificación */
                txtMelodia.setOnClickListener(v -> {
                    AlertDialog.Builder builderRing = new AlertDialog.Builder(getActivity());
                    LayoutInflater inflaterRing = getActivity().getLayoutInflater();
                    View alertaRing = inflaterRing.inflate(R.layout.dialog_select_ringtone, null);
                    /* LinearLayout principal del dialog*/
                    LinearLayout dialogGrupo = alertaRing.findViewById(R.id.RingToneDialog);
                    /* LinearLayout cabecera del dialog*/
                    LinearLayout dialogCabeRing  = alertaRing.findViewById(R.id.LayoutCabe);
                    /* Dependiendo del tema, fondo de los linearLayout cabecera y principal */
                    switch (theme){
                        case 1:
                            dialogCabeRing.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                            dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                            break;
                        case 2:
                            dialogCabeRing.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                            dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                            break;
                        case 3:
                            dialogCabeRing.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                            dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                            break;
                        case 4:
                            dialogCabeRing.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                            dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                            break;
                        case 5:
                            dialogCabeRing.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                            dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                            break;
                        case 6:
                            dialogCabeRing.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                            dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                            break;
                        case 7:
                            dialogCabeRing.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                            dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                    }
                    /* Asigna texto y tamaño de fuente del encabezado del dialog */
                    TextView tvTituloRing = alertaRing.findViewById(R.id.TitDialog);
                    tvTituloRing.setTextSize(textSize + 1);
                    tvTituloRing.setText(getString(R.string.titMelodia));
                    ArrayList<RingtoneItem> tonos = loadRingtones();
                    final ListView rings = alertaRing.findViewById(R.id.LstDialog);
                    rings.setAdapter(new RingtonesAdapter(getActivity(), tonos));
                    builderRing.setView(alertaRing);
                    final AlertDialog dialogGrp = builderRing.create();
                    dialogGrp.show(); /* Mostrar el dialog */
                    /* Evento lanzado al seleccionar un elemento del menu */
                    rings.setOnItemClickListener((parent, view, position, id) -> {
                        /* Cerrar dialogo */
                        dialogGrp.dismiss();
                        /* Seleccionar elemento de la lista y su uri */
                        RingtoneItem opcion  =  (RingtoneItem) rings.getItemAtPosition(position);
                        ringtoneUri = opcion.getUri();
                        // Name and URI are updated together, so the pair saved later always
                        // describes the same tone.
                        txtMelodia.setText(ringtoneName = opcion.getName());
                    });
                    /* Detiene el ringtone en reproducción al cerrar el diálogo */
                    dialogGrp.setOnDismissListener(dialogInterface -> {
                        RingtonesAdapter adapter = (RingtonesAdapter) rings.getAdapter();
                        Ringtone currentRingtone = adapter.getCurrentRingtone();
                        if (currentRingtone != null) {
                            currentRingtone.stop();
                        }
                    });
                });
                /* Evento al pulsar el fab el el diálogo */
                fabOk.setOnClickListener(arg0 -> {
                    dialog.cancel();
                    Calendar calendar=Calendar.getInstance();
                    SimpleDateFormat formatter;
                    formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                    // A 14-digit timestamp from year down to second, in Locale.US digits, so
                    // string order matches time order.
                    String strFecha=formatter.format(calendar.getTime());
                    // Booleans and LED numbers are stored as text, for example "true" and "3",
                    // matching how they are read back with parseBoolean and getInt.
                    String sVibrate = vibrate + "", sLedColor = ledColor+"";
                    // Stored names replace ' with ´, the convention that loadNotificationChannels
                    // reverses. The field itself is changed, so the dialog's values stay in stored
                    // form afterwards.
                    ringtoneName = ringtoneName.replace("'","´");
                    /* Guarda los nuevos datos del canal de notificaciones
                        Abrir base de datos, editar datos del canal y cerrar base de datos */
                    DatabaseManager.getInstance().openDatabase().execSQL("UPDATE tNotifCanal SET isVibrAvi = ?, ledColor = ?, melodia = ?, uriMelodia = ?, timeStamp = ? WHERE idCanal = ?",
                            new Object[]{sVibrate, sLedColor, ringtoneName, ringtoneUri, strFecha, idGroup});
                    DatabaseManager.getInstance().closeDatabase();
                    // Every write to tNotifCanal in this class is followed by this call.
                    AppUtils.markSincroSynced(getActivity().getApplicationContext());
                });
            }
        }
    }

    /**
     * The default channel can never be deleted. Deletion is soft: the row is kept with
     * isDel='true' and a fresh timestamp, so loadNotificationChannels no longer lists it.
     */
    private void deleteNotificationChannel(String idGroup, String nameGroup) {
        if (!idGroup.equals("miagenda.reminders.default")) { /* No se puede eliminar el canal por defecto */
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View alerta = inflater.inflate(R.layout.dialog_eliminar, null);
            /* LinearLayout principal del dialog*/
            LinearLayout dialogGrupo = alerta.findViewById(R.id.EliminarDialog);
            /* LinearLayout cabecera del dialog*/
            LinearLayout dialogCabe  = alerta.findViewById(R.id.LayoutCabe);
            /* Dependiendo del tema, fondo de los linearLayout cabecera y principal */
            switch (theme){
                case 1:
                    dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                    dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                    break;
                case 2:
                    dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                    dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                    break;
                case 3:
                    dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                    dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                    break;
                case 4:
                    dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                    dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                    break;
                case 5:
                    dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                    dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                    break;
                case 6:
                    dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                    dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                    break;
                case 7:
                    dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                    dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                    break;
            }
            /* Asigna texto y tamaño de fuente del encabezado del dialog */
            TextView tvTitulo = alerta.findViewById(R.id.TitDialog);
            tvTitulo.setTextSize(textSize + 1);
            tvTitulo.setText(getString(R.string.btnEliminar));
            /* Muestra el nombre del canal a eliminar */
            TextView textMensaje = alerta.findViewById(R.id.TxtMensaje);
            textMensaje.setTextSize(textSize);
            textMensaje.setText(nameGroup);
            final FloatingActionButton fabOk = alerta.findViewById(R.id.FabOk);
            AppUtils.setFabBackgroundTint(getActivity(), theme, fabOk);
            builder.setView(alerta);
            final AlertDialog dialog = builder.create();
            dialog.show();
            /* Evento al pulsar el fab el el diálogo */
            fabOk.setOnClickListener(view -> {
                dialog.cancel(); /* elimina el diálogo */
                /* Abrir base de datos y marcar el canal como eliminado */
                SQLiteDatabase bd = DatabaseManager.getInstance().openDatabase();
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                String strFecha = formatter.format(calendar.getTime());
                // Reminders refer to their channel through tAvisos.uriMelodia holding the channel
                // id. After marking the channel deleted, the next statement moves those reminders
                // to the default channel so none is left pointing at a removed id.
                bd.execSQL("UPDATE tNotifCanal SET timeStamp = ?, isDel='true' WHERE idCanal = ?", new Object[]{strFecha, idGroup});
                /* Los avisos que usaban este canal pasan al canal por defecto */
                bd.execSQL("UPDATE tAvisos SET melodia = 'Reminders Default', uriMelodia = 'miagenda.reminders.default' WHERE uriMelodia = ?", new Object[]{idGroup});
                /* Cerrar el registro de apertura de la base de datos */
                DatabaseManager.getInstance().closeDatabase();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    /* Android 8 + */
                    NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        // On Android 8 and later the system channel is removed too. Below Android
                        // 8 only the database marks exist.
                        notificationManager.deleteNotificationChannel(idGroup);
                    }
                }
                AppUtils.markSincroSynced(getActivity().getApplicationContext());
            });
        }
    }

    /**
     * theme and textSize are stored as strings in the preferences and parsed here. A non-numeric
     * value throws NumberFormatException. The default size 16 gives a 20 date label and a 12
     * weather label.
     */
    private void loadPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Themes 1 to 7 select a bar/background color pair in every dialog of this class. Any
        // other value leaves the layouts' own backgrounds.
        theme = Integer.parseInt(preferences.getString("temaApp", "1"));
        /* Lee desde las preferencias el tamaño de texto elegido por el usario */
        textSize = Integer.parseInt(preferences.getString("tamanoTexto", "16"));
        /* Cambia el tamaño del texto */
        dateText.setTextSize(textSize + 4);
        weatherText.setTextSize(textSize - 4);
        /* Cifrado de las categorías */
        encrypted = preferences.getBoolean("IsEncript", false);
        // The key is kept only for decrypting categories in loadEvents, and is read even when
        // encryption is off.
        encryptionKey = AppUtils.decodeText(preferences.getString("KeyEncript",""));
        // City and country only label the weather text; they do not choose which tMeteo row is
        // read.
        city = preferences.getString("metCiudad","Granada");
        country = preferences.getString("metPais","ES");
        AppUtils.setFabBackgroundTint(getActivity(), theme, addButton);
        // Required for onCreateOptionsMenu to be called, and with it the notification channel
        // entry.
        setHasOptionsMenu(true);
    }

    /* ============ LÓGICA DE DATOS ============ */
    private ArrayList<RingtoneItem> loadRingtones() {
        // Alarm tones come first, tagged "A", then notification tones, tagged "N". Each URI is the
        // base content URI plus "/" plus the row id, the same form onActivityResult compares
        // against.
        ArrayList<RingtoneItem> tonos = new ArrayList<>();
        /* Alarm ringtones */
        RingtoneManager ringtoneManager = new RingtoneManager(getActivity());
        ringtoneManager.setType(RingtoneManager.TYPE_ALARM);
        Cursor cursor = ringtoneManager.getCursor();
        while (cursor.moveToNext()) {
            RingtoneItem datos = new RingtoneItem();
            datos.setType("A");
            datos.setName(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
            datos.setUri(cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + cursor.getString(RingtoneManager.ID_COLUMN_INDEX));
            tonos.add(datos);
        }
        /* Notificatión ringtones */
        ringtoneManager = new RingtoneManager(getActivity());
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
        cursor = ringtoneManager.getCursor();
        while (cursor.moveToNext()) {
            RingtoneItem datos = new RingtoneItem();
            datos.setType("N");
            datos.setName(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
            datos.setUri(cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + cursor.getString(RingtoneManager.ID_COLUMN_INDEX));
            tonos.add(datos);
        }
        return tonos;
    }

    /**
     * Loads the non-deleted reminders whose fechaEve equals currentDate, ordered by fechaOrd.
     * Columns are read by position: 0 name, 1 category, 2 priority, 3 color, 5 event date in
     * dd/MM/yyyy, 6 date, 14 archived. Changing the table's column order changes what every field
     * receives.
     */
    private ArrayList<ScheduleItem> loadEvents() {
        ArrayList<ScheduleItem> eventos = new ArrayList<>();
        /* Abrir la base de datos */
        SQLiteDatabase bd = DatabaseManager.getInstance().openDatabase();
        /* Seleccionar los avisos de la fecha actual */
        Cursor c= bd.rawQuery("SELECT * FROM tAvisos WHERE fechaEve = ? AND isDel ='false' ORDER BY fechaOrd", new String[]{currentDate});
        if (c.moveToFirst()){
            do {
                ScheduleItem evento = new ScheduleItem();
                evento.setName(c.getString(0));
                evento.setPriority(c.getInt(2));
                evento.setColor(c.getInt(3));
                evento.setDate(c.getString(6));
                /* Guarda el estado de archivado, '1' es true, '0' es false */
                evento.setArchived(c.getInt(14) == 1);
                String cat = c.getString(1);
                /* Verifica que la base de datos tenga el cifrado de datos sensibles (categorías) */
                if(encrypted) {
                    try {
                        cat = CryptoUtil.decryptHex(encryptionKey, cat);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Apostrophes are stored as the acute accent ´ throughout this class, so they are
                // turned back into ' for display.
                evento.setCategory(cat.replace("´","'"));
                /* Obtener el dias restantes para el evento */
                Calendar fechaHoy = Calendar.getInstance();
                /* Crear los calendar con las dos fechas */
                Calendar fechaEvento = Calendar.getInstance();
                /* Coge dia del formato fecha elegido en java (dd/mm/aaaa) */
                int dia = Integer.parseInt(c.getString(5).substring(0,2));
                /* Coge mes del formato fecha elegido en java */
                int mes = Integer.parseInt(c.getString(5).substring(3,5));
                /* Coge año del formato fecha elegido en java */
                fechaEvento.set(Integer.parseInt(c.getString(5).substring(6,10)), mes-1, (dia));
                /* Calcular los milisegundos y ajustar los días */
                int dias = (int) ((AppUtils.localTimeMillis(fechaEvento) - AppUtils.localTimeMillis(fechaHoy))/86400000);
                String sdias = Integer.toString(dias) + " " + getString(R.string.txtDias);
                // Zero days shows the localized "today" text instead of a number.
                if (dias == 0) {sdias = getString(R.string.titHoy);}
                /* Terminar cálculo de días que quedan para el evento */
                evento.setTime(sdias);
                eventos.add(evento);
            } while(c.moveToNext());
        }
        /* Cerrar el registro de apertura de la base de datos */
        c.close();
        /* Cerrar la base de datos */
        DatabaseManager.getInstance().closeDatabase();
        return eventos;
    }

    /**
     * Non-deleted channels sorted by name. ´ is turned back into ' in both the channel name and
     * the melody name.
     */
    private ArrayList<NotificationChannelItem> loadNotificationChannels() {
        NotificationChannelItem grupo;
        ArrayList<NotificationChannelItem> grupos = new ArrayList<>();
        /* Abrir la base de datos */
        SQLiteDatabase bd = DatabaseManager.getInstance().openDatabase();
        /* Seleccionar los canales de notificación no eliminados */
        Cursor c= bd.rawQuery("SELECT * FROM tNotifCanal WHERE isDel ='false' ORDER BY nombre", null);
        if (c.moveToFirst()){
            do {
                /* Lee los elemento de la consulta en el array grupos */
                grupo = new NotificationChannelItem();
                grupo.setId(c.getString(0));
                grupo.setName(c.getString(1).replace("´","'"));
                grupo.setVibrate(Boolean.parseBoolean(c.getString(2)));
                grupo.setLedColor(c.getInt(3));
                grupo.setRingtoneName(c.getString(4).replace("´","'"));
                grupo.setRingtoneUri(c.getString(5));
                grupos.add(grupo);
            } while(c.moveToNext());
        }
        /* Cerrar el registro de apertura de la base de datos */
        c.close();
        /* Cerrar la base de datos */
        DatabaseManager.getInstance().closeDatabase();
        return grupos;
    }

    /**
     * Must run before any DatabaseManager.getInstance() call in this fragment, which is why
     * onActivityCreated calls it first.
     */
    private void initDatabase() {
        /* Inicializa el gestor de la base de datos (Singleton) */
        DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
    }
    
    /* ============ NAVEGACIÓN ENTRE DÍAS ============ */
    
    /**
     * Navega al día anterior.
     * Decrementa la fecha en 1 día y notifica a la actividad.
     */
    private void showPreviousDay() {
        // If currentDate does not parse, the calendar stays at the present moment, so the step
        // starts from today. Calendar.add carries across month and year ends; for example, 01/03
        // minus one day gives the last day of February.
        Locale locale = Locale.US;
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy", locale);
        Calendar calendar = Calendar.getInstance();
        try {
            // Only the listener learns the new date. This fragment does not reload its list or
            // weather here.
            calendar.setTime(dateFormatter.parse(currentDate));
            
        } catch (ParseException error) {
        }
        /* Fecha - 1 dia */
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        currentDate = dateFormatter.format(calendar.getTime());
        /* Delegar el evento de swipe derecho a Ver Calendario */
        listener.onDayAction(currentDate, "", "anterior");
    }

    /**
     * Navega al día siguiente.
     * Incrementa la fecha en 1 día y notifica a la actividad.
     */
    private void showNextDay() {
        // Same rules as showPreviousDay, one day forward. For example, 31/12 becomes 01/01 of the
        // next year.
        Locale locale = Locale.US;
        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy", locale);
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(dateFormatter.parse(currentDate));
        } catch (ParseException error) {
        }
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        currentDate = dateFormatter.format(calendar.getTime());
        /* Delegar el evento de swipe izquiero a Ver Calendario */
        listener.onDayAction(currentDate, "", "siguiente");
    }

    /* ============ ACTUALIZACIÓN DE VISTA ============ */
    
    private void refreshEventList() {
        ArrayList<ScheduleItem> eventos = loadEvents();
        ListAdapter adapter = new CalendarAdapter(getActivity(), eventos);
        eventList.setAdapter(adapter);
        // The tapped event is identified to the host only by its name plus the current date.
        eventList.setOnItemClickListener((parent, view, position, id) -> {
            ScheduleItem evento  =  (ScheduleItem) eventList.getItemAtPosition(position);
            /* Delegar el evento de tap en item del calendario acalendario ver */
            listener.onDayAction(currentDate, evento.getName(), "seleve");
        });
    }

    /**
     * getView is non-null only after onCreateView, so this must not run earlier in the lifecycle.
     */
    private void bindViews() {
        dateText = getView().findViewById(R.id.TxtFecha);
        weatherText = getView().findViewById(R.id.TxtMeteo);
        eventList = getView().findViewById(R.id.LstAvisos);
        weatherIcon = getView().findViewById(R.id.ImgWeater);
        addButton = getView().findViewById(R.id.FabAdd);
    }

    /**
     * notificationList is stored in a field because showChannelMenu reads the tapped item from it
     * by position. It must therefore be set before any item click.
     */
    private void showNotificationsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View alerta = inflater.inflate(R.layout.dialog_notificacion_mant, null);
        /* LinearLayout principal del dialog*/
        LinearLayout dialogNotif = alerta.findViewById(R.id.NotificationDialog);
        /* LinearLayout cabecera del dialog*/
        LinearLayout dialogCabe  = alerta.findViewById(R.id.LayoutCabe);
        /* Dependiendo del tema, fondo de los linearLayout cabecera y principal */
        switch (theme){
            case 1:
                dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialogNotif.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialogNotif.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialogNotif.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialogNotif.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialogNotif.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialogNotif.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialogNotif.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
        }
        /* Asigna texto y tamaño de fuente del encabezado del dialog */
        TextView tvTitulo = alerta.findViewById(R.id.TitDialog);
        tvTitulo.setTextSize(textSize + 1);
        tvTitulo.setText(getString(R.string.titNotif));
        /* Recupera los canales de notificación guardados en la base de datos */
        ArrayList<NotificationChannelItem> grupos = loadNotificationChannels();
        notificationList = alerta.findViewById(R.id.LstDialog);
        /* Asigna el adaptador con los canales de notificación */
        notificationList.setAdapter(new NotificationsAdapter(getActivity(), grupos));
        /* Botón Fab para añadir un canal de notificación */
        final FloatingActionButton fabOk = alerta.findViewById(R.id.FabMas);
        AppUtils.setFabBackgroundTint(getActivity(), theme, fabOk);
        /* Mostrar el dialog */
        builder.setView(alerta);
        final AlertDialog dialog = builder.create();
        dialog.show();
        /* Evento lanzado al seleccionar un elemento del menu */
        notificationList.setOnItemClickListener((adapterView, view, position, id) -> {
            /* Cerrar dialogo */
            dialog.dismiss();
            // The list dialog is dismissed first, so the channel menu replaces it rather than
            // stacking on top.
            showChannelMenu(position);
        });
        /* Detiene el ringtone en reproducción al cerrar el diálogo */
        dialog.setOnDismissListener(dialogInterface -> {
            NotificationsAdapter adapter = (NotificationsAdapter) notificationList.getAdapter();
            Ringtone currentRingtone = adapter.getCurrentRingtone();
            if (currentRingtone != null) {
                currentRingtone.stop();
            }
        });
        /* Evento al pulsar el fab el el diálogo */
        fabOk.setOnClickListener(view -> {
            /* Cerrar dialogo de mantenimiento y crear un nuevo canal */
            dialog.cancel();
            showNewChannelDialog();
        });
    }

    /**
     * Weather is read from tMeteo by the same dd/MM/yyyy date. Column 1 is an icon code and column
     * 2 the text. With no row, or an icon code outside the listed ones, the text or icon keeps
     * whatever it showed before.
     */
    private void updateWeather() {
        /* Dar formato a la fecha de los días de la semana */
        String asd = AppUtils.formatDateLabel(currentDate);
        /* Escribe fecha */
        dateText.setText(asd);
        /* Abrir la base de datos y obtener los datos del tiempo */
        SQLiteDatabase bd = DatabaseManager.getInstance().openDatabase();
        Cursor c = bd.rawQuery("SELECT * FROM tMeteo WHERE fecha = ?", new String[]{currentDate});
        if (c.moveToFirst()){
            /* Escribe (ciudad + pais + tiempo) */
            String sTemp = city + " (" + country + ") \n" + c.getString(2);
            weatherText.setText(sTemp);
            int id = c.getInt(1);
            switch (id) {
                case 9:weatherIcon.setBackgroundResource(R.mipmap.weater_09);break;
                case 10:weatherIcon.setBackgroundResource(R.mipmap.weater_10);break;
                case 11:weatherIcon.setBackgroundResource(R.mipmap.weater_11);break;
                case 13:weatherIcon.setBackgroundResource(R.mipmap.weater_13);break;
                case 50:weatherIcon.setBackgroundResource(R.mipmap.weater_50);break;
                case 1:weatherIcon.setBackgroundResource(R.mipmap.weater_01);break;
                case 2:weatherIcon.setBackgroundResource(R.mipmap.weater_02);break;
                case 3:weatherIcon.setBackgroundResource(R.mipmap.weater_03);break;
                case 4:weatherIcon.setBackgroundResource(R.mipmap.weater_04);break;
            }
        }
        c.close();
    }

    /**
     * posicion is an index into notificationList's current adapter, the list shown in the
     * maintenance dialog.
     */
    private void showChannelMenu(final int posicion) {
        /* Obtener los datos del canal de notificación seleccionado */
        NotificationChannelItem grupo  =  (NotificationChannelItem) notificationList.getItemAtPosition(posicion);
        final String idGroup = grupo.getId(); /* Id del canal seleccionado */
        final String nameGroup = grupo.getName();  /* Nombre del canal seleccionado */
        /* Crea el dialog MAIN context Menu */
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View alerta = inflater.inflate(R.layout.context_menu_canales, null);
        /* LinearLayout principal del dialog*/
        LinearLayout dialogGrupo = alerta.findViewById(R.id.ContextMenuCanales);
        /* LinearLayout cabecera del dialog*/
        LinearLayout dialogCabe  = alerta.findViewById(R.id.LayoutCabe);
        /* Dependiendo del tema, fondo de los linearLayout cabecera y principal */
        switch (theme){
            case 1:
                dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
        }
        TextView textTitulo = alerta.findViewById(R.id.TitMenu);
        textTitulo.setTextSize(textSize + 1);
        textTitulo.setText(nameGroup);
        /* Asigna tamaño de fuente de las opciones elegibles del contect menu */
        final TextView tvEditar = alerta.findViewById(R.id.EditarGrupo);
        tvEditar.setTextSize(textSize);
        final TextView tvEliminar = alerta.findViewById(R.id.EliminarGrupo);
        tvEliminar.setTextSize(textSize);
        final LinearLayout opEditar = alerta.findViewById(R.id.OpEditarGrupo);
        final LinearLayout opEliminar = alerta.findViewById(R.id.OpEliminarGrupo);
        /* Fondo de las opciones según el tema */
        AppUtils.setDefaultItemBackground(theme, opEditar);
        AppUtils.setDefaultItemBackground(theme, opEliminar);
        builder.setView(alerta);
        final AlertDialog dialogGrp = builder.create();
        dialogGrp.show();
        /* Eventos con los views seleccionado en el context menu*/
        opEditar.setOnClickListener(view -> {
            dialogGrp.cancel(); /* Cierra el menu */
            editNotificationChannel(idGroup);
        });
        /* Evento tap eliminar el canal de notificación */
        opEliminar.setOnClickListener(view -> {
            dialogGrp.cancel(); /* Cierra el menu */
            deleteNotificationChannel(idGroup, nameGroup);
        });
    }

    /**
     * A new channel starts as the bundled temple bell sound, no vibration and LED 1 (off). All
     * four values are held in fields until the confirm button saves them.
     */
    private void showNewChannelDialog() {
        /* Iniciar datos por defecto, temple bell, no vibrar, led desactivado */
        Resources resources = getResources();
        ringtoneUri = String.valueOf (new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(resources.getResourcePackageName(R.raw.temple_bell))
                .appendPath(resources.getResourceTypeName(R.raw.temple_bell))
                .appendPath(resources.getResourceEntryName(R.raw.temple_bell))
                .build());
        ringtoneName = "Temple Bell";
        vibrate = false;
        ledColor = 1;
        final String[]TxtLed = getResources().getStringArray(R.array.LedNom );
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View alerta = inflater.inflate(R.layout.dialog_notificacion_nueva, null);
        /* LinearLayout principal del dialog*/
        LinearLayout dialogNotif = alerta.findViewById(R.id.NuevaNotifiDialog);
        /* LinearLayout cabecera del dialog*/
        LinearLayout dialogCabe  = alerta.findViewById(R.id.LayoutCabe);
        /* Dependiendo del tema, fondo de los linearLayout cabecera y principal */
        switch (theme){
            case 1:
                dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialogNotif.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialogNotif.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialogNotif.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialogNotif.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialogNotif.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialogNotif.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                dialogCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialogNotif.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
        }
        /* Asigna tamaño de fuente del título del dialog */
        TextView tvTitulo = alerta.findViewById(R.id.TitDialog);
        tvTitulo.setTextSize(textSize + 1);
        /* Asigna tamaño de fuente al campo editText, leds, vibración y melodía */
        TextView tvOpcion = alerta.findViewById(R.id.TitLeds);
        tvOpcion.setTextSize(textSize);
        tvOpcion = alerta.findViewById(R.id.TitVibrar);
        tvOpcion.setTextSize(textSize);
        tvOpcion = alerta.findViewById(R.id.TitMelodia);
        tvOpcion.setTextSize(textSize);
        /* campo editText */
        final EditText txtNombre = alerta.findViewById(R.id.TxtTitulo);
        txtNombre.setTextSize(textSize);
        /* Mostrar color del led */
        final TextView txtLed = alerta.findViewById(R.id.TxtLeds);
        txtLed.setTextSize(textSize);
        txtLed.setText(TxtLed[0]);
        /* Mostrar la opción de vibración */
        final TextView txtVibrar = alerta.findViewById(R.id.TxtVibrar);
        txtVibrar.setTextSize(textSize);
        /* Mostrar la opción de la melodía */
        final TextView txtMelodia = alerta.findViewById(R.id.TxtMelodia);
        txtMelodia.setTextSize(textSize);
        txtMelodia.setText(R.string.melodiaPorDefecto);
        /* Botón Fab para cerrar el dialog */
        final FloatingActionButton fabOk = alerta.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), theme, fabOk);
        /* Mostrar el dialog */
        builder.setView(alerta);
        final AlertDialog dialog = builder.create();
        dialog.show();
        /* Establecer tipo de led */
        txtLed.setOnClickListener(v -> {
            AlertDialog.Builder builderLed = new AlertDialog.Builder(getActivity());
            LayoutInflater inflaterLed = getActivity().getLayoutInflater();
            View alertaLed = inflaterLed.inflate(R.layout.dialog_pref_led, null);
            /* LinearLayout principal del dialog*/
            LinearLayout dialogPrefLed = alertaLed.findViewById(R.id.PrefLed);
            /* LinearLayout cabecera del dialog*/
            LinearLayout dialogCabeLed  = alertaLed.findViewById(R.id.LayoutCabe);
            /* Dependiendo del tema, fondo de los linearLayout cabecera y principal */
            switch (theme){
                case 1:
                    dialogCabeLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                    dialogPrefLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                    break;
                case 2:
                    dialogCabeLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                    dialogPrefLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                    break;
                case 3:
                    dialogCabeLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                    dialogPrefLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                    break;
                case 4:
                    dialogCabeLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                    dialogPrefLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                    break;
                case 5:
                    dialogCabeLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                    dialogPrefLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                    break;
                case 6:
                    dialogCabeLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                    dialogPrefLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                    break;
                case 7:
                    dialogCabeLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                    dialogPrefLed.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
            }
            /* Asigna texto y tamaño de fuente del encabezado del dialog */
            TextView tvTituloLed = alertaLed.findViewById(R.id.TitDialog);
            tvTituloLed.setTextSize(textSize + 1);
            tvTituloLed.setText(getString(R.string.summaryLed));
            /* RadioButton01 */
            RadioButton rb1 = alertaLed.findViewById(R.id.Rd01);
            rb1.setText("     " + TxtLed[0] );
            rb1.setTextSize(textSize);
            /* RadioButton02 */
            RadioButton rb2 = alertaLed.findViewById(R.id.Rd02);
            rb2.setText("     " + TxtLed[1] );
            rb2.setTextSize(textSize);
            /* RadioButton03 */
            RadioButton rb3 = alertaLed.findViewById(R.id.Rd03);
            rb3.setText("     " + TxtLed[2] );
            rb3.setTextSize(textSize);
            /* RadioButton04 */
            RadioButton rb4 = alertaLed.findViewById(R.id.Rd04);
            rb4.setText("     " + TxtLed[3] );
            rb4.setTextSize(textSize);
            /* RadioButton05 */
            RadioButton rb5 = alertaLed.findViewById(R.id.Rd05);
            rb5.setText("     " + TxtLed[4] );
            rb5.setTextSize(textSize);
            /* RadioButton06 */
            RadioButton rb6 = alertaLed.findViewById(R.id.Rd06);
            rb6.setText("     " + TxtLed[5] );
            rb6.setTextSize(textSize);
            /* RadioButton07 */
            RadioButton rb7 = alertaLed.findViewById(R.id.Rd07);
            rb7.setText("     " + TxtLed[6] );
            rb7.setTextSize(textSize);
            /* RadioButton08 */
            RadioButton rb8 = alertaLed.findViewById(R.id.Rd08);
            rb8.setText("     " + TxtLed[7] );
            rb8.setTextSize(textSize);
            /* Define el grupo del RadioButton */
            final RadioGroup rgLed = alertaLed.findViewById(R.id.Gruporb);
            rgLed.clearCheck(); /* Limpia el Grupo */
            rgLed.check(R.id.Rd01); /* Selecciona el primer RadioButton */
            /* Muestra el diálogo */
            builderLed.setView(alertaLed);
            final AlertDialog dialogLed = builderLed.create();
            dialogLed.show();
            /* Evento que cierra el diálogo para seleccionar un led */
            alertaLed.findViewById(R.id.FabOk).setOnClickListener(view -> {
                dialogLed.cancel();
                /* Guarda en una variable la opción seleccionado (1-8) */
                int nColor; /* Numero de color para el array color */
                switch (rgLed.getCheckedRadioButtonId()){
                    case R.id.Rd01: nColor = 1; break;
                    case R.id.Rd02: nColor = 2; break;
                    case R.id.Rd03: nColor = 3; break;
                    case R.id.Rd04: nColor = 4; break;
                    case R.id.Rd05: nColor = 5; break;
                    case R.id.Rd06: nColor = 6; break;
                    case R.id.Rd07: nColor = 7; break;
                    case R.id.Rd08: nColor = 8; break;
                    default: nColor = 1; break;
                }
                /* Asigna el color seleccionado */
                txtLed.setText(TxtLed[nColor - 1]);
                ledColor = nColor;
            });
        });
        /* Establecer si tiene vibración el canal de notificación */
        txtVibrar.setOnClickListener(v -> {
            if (vibrate) {
                vibrate = false;
                txtVibrar.setText(R.string.btnNo);
            } else {
                vibrate = true;
                txtVibrar.setText(R.string.btnSi);
            }
        });
        /* Establecer la melodía del canal de notificación */
        txtMelodia.setOnClickListener(v -> {
            AlertDialog.Builder builderRing = new AlertDialog.Builder(getActivity());
            LayoutInflater inflaterRing = getActivity().getLayoutInflater();
            View alertaRing = inflaterRing.inflate(R.layout.dialog_select_ringtone, null);
            /* LinearLayout principal del dialog*/
            LinearLayout dialogGrupo = alertaRing.findViewById(R.id.RingToneDialog);
            /* LinearLayout cabecera del dialog*/
            LinearLayout dialogCabeRing  = alertaRing.findViewById(R.id.LayoutCabe);
            /* Dependiendo del tema, fondo de los linearLayout cabecera y principal */
            switch (theme){
                case 1:
                    dialogCabeRing.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                    dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                    break;
                case 2:
                    dialogCabeRing.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                    dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                    break;
                case 3:
                    dialogCabeRing.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                    dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                    break;
                case 4:
                    dialogCabeRing.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                    dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                    break;
                case 5:
                    dialogCabeRing.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                    dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                    break;
                case 6:
                    dialogCabeRing.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                    dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                    break;
                case 7:
                    dialogCabeRing.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                    dialogGrupo.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
            }
            /* Asigna texto y tamaño de fuente del encabezado del dialog */
            TextView tvTituloRing = alertaRing.findViewById(R.id.TitDialog);
            tvTituloRing.setTextSize(textSize + 1);
            tvTituloRing.setText(getString(R.string.titMelodia));
            ArrayList<RingtoneItem> tonos = loadRingtones();
            final ListView rings = alertaRing.findViewById(R.id.LstDialog);
            rings.setAdapter(new RingtonesAdapter(getActivity(), tonos));
            builderRing.setView(alertaRing);
            final AlertDialog dialogGrp = builderRing.create();
            dialogGrp.show(); /* Mostrar el dialog */
            /* Evento lanzado al seleccionar un elemento del menu */
            rings.setOnItemClickListener((parent, view, position, id) -> {
                /* Cerrar dialogo */
                dialogGrp.dismiss();
                /* Seleccionar elemento de la lista y su uri */
                RingtoneItem opcion  =  (RingtoneItem) rings.getItemAtPosition(position);
                ringtoneUri = opcion.getUri();
                txtMelodia.setText(ringtoneName = opcion.getName());
            });
            /* Detiene el ringtone en reproducción al cerrar el diálogo */
            dialogGrp.setOnDismissListener(dialogInterface -> {
                RingtonesAdapter adapter = (RingtonesAdapter) rings.getAdapter();
                Ringtone currentRingtone = adapter.getCurrentRingtone();
                if (currentRingtone != null) {
                    currentRingtone.stop();
                }
            });
        });
        /* Evento al pulsar el fab el el diálogo */
        fabOk.setOnClickListener(arg0 -> {
            String strNombre = txtNombre.getText().toString(); /* Nombre del canal de notificación*/
            // An empty name keeps the dialog open and saves nothing.
            if (!strNombre.equals("")) { /* El usuario ha indicado el nombre del canal*/
                dialog.dismiss();
                String strMinusculas = strNombre.toLowerCase();
                // The id is derived from the name. For example, "Work Calls" becomes
                // "miagenda.reminders.work_calls", while the system display name is "WORK CALLS".
                // Two names that differ only in case or in spaces versus underscores produce the
                // same id.
                String strIdCanal = strMinusculas.replace(" ","_");
                // Vibration and LED are converted to text here because the row stores them as
                // strings.
                String sVibrate = vibrate + "", sLedColor = ledColor+"";
                strIdCanal = "miagenda.reminders." + strIdCanal;
                String strMayusculas = strMinusculas.toUpperCase();
                /* Android Oreo (API 26): se crea el canal de notificación */
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    /* Obtiene el servicio de notificaciones */
                    NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        // If a channel with this id already exists, Android keeps its existing
                        // sound, vibration and lights; only the name can change.
                        NotificationChannel channel = new NotificationChannel(strIdCanal,strMayusculas, NotificationManager.IMPORTANCE_HIGH);
                        if (vibrate){
                            channel.enableVibration(true);
                            // The pattern alternates wait and vibrate in milliseconds: wait 10,
                            // vibrate 1000, pause 100, vibrate 1000, pause 100, vibrate 1000.
                            channel.setVibrationPattern(new long[]{10, 1000, 100, 1000, 100, 1000});
                        }
                        else {
                            channel.enableVibration(false);
                        }
                        /* Configurar la luz de notificación en opciones de grupo */
                        channel.enableLights(true);
                        switch (ledColor){
                            case 1: channel.enableLights(false); break;
                            case 2: channel.setLightColor(ContextCompat.getColor(getActivity(),R.color.ColLedNotif02));break;
                            case 3: channel.setLightColor(ContextCompat.getColor(getActivity(),R.color.ColLedNotif03));break;
                            case 4: channel.setLightColor(ContextCompat.getColor(getActivity(),R.color.ColLedNotif04));break;
                            case 5: channel.setLightColor(ContextCompat.getColor(getActivity(),R.color.ColLedNotif05));break;
                            case 6: channel.setLightColor(ContextCompat.getColor(getActivity(),R.color.ColLedNotif06));break;
                            case 7: channel.setLightColor(ContextCompat.getColor(getActivity(),R.color.ColLedNotif07));break;
                            case 8: channel.setLightColor(ContextCompat.getColor(getActivity(),R.color.ColLedNotif08));break;
                        }
                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build();
                        channel.setSound(Uri.parse(ringtoneUri), audioAttributes);
                        /* Crea el canal de notificación */
                        notificationManager.createNotificationChannel(channel);
                    }
                } /* Fin Condición API 26 */
                Calendar calendar=Calendar.getInstance();
                SimpleDateFormat formatter;
                formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                String strFecha=formatter.format(calendar.getTime());
                // The apostrophe is replaced only after the system channel is created. The Android
                // channel name keeps ' while tNotifCanal stores ´.
                strNombre = strNombre.replace("'", "´");
                ringtoneName = ringtoneName.replace("'", "´");
                /* Abrir base de datos, guardar datos del canal y cerrar base de datos */
                DatabaseManager.getInstance().openDatabase().execSQL("INSERT INTO tNotifCanal (idCanal, nombre, isVibrAvi, ledColor, melodia, uriMelodia, timeStamp, isDel) VALUES (?, ?, ?, ?, ?, ?, ?, 'false')",
                        new Object[]{strIdCanal, strNombre, sVibrate, sLedColor, ringtoneName, ringtoneUri, strFecha});
                DatabaseManager.getInstance().closeDatabase();
                AppUtils.markSincroSynced(getActivity().getApplicationContext());
            }
        });
    }

    private void openNewEvent() {
        listener.onDayAction(currentDate, "", "neweve");
    }

    private void loadCurrentDate() {
        Bundle args = getArguments();
        // The "CFEC" argument must be present; arguments are required for this fragment. An empty
        // string means no date was chosen, and today's date is used in dd/MM/yyyy with Locale.US
        // so the digits stay ASCII for the later parsing.
        currentDate = args.getString("CFEC");
        if (currentDate.equals("")) {
            Date date = new Date();
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            currentDate = dateFormatter.format(date);
        }
    }
    
    /* ============ MÉTODOS DEL CICLO DE VIDA DEL FRAGMENT ============ */

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Order matters here. The database manager must be initialised before loadCurrentDate's
        // callers touch the database. bindViews must run before loadPreferences, updateWeather and
        // refreshEventList, because all three write to the views it looks up.
        super.onActivityCreated(savedInstanceState);
        /* Iniciar base de datos */
        initDatabase();
        /* Bloque de inizilización */
        loadCurrentDate();
        bindViews();
        loadPreferences();
        updateWeather();
        refreshEventList();
        bindAddButton();
        setupSwipeListener();
    }

    /** Solo Android 8 +*/
    @TargetApi(26)
    @Override
    /** Cuando se usa el retorno startActivityForResult(intent, código de solicitud); */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        /* Obtiene el servicio de notificaciones */
        NotificationManager systemNotification = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        // This only runs after the channel settings screen opened by editNotificationChannel,
        // which requires API 26. requestCode and resultCode are not checked, and channelId must
        // still hold the id set before the screen was opened.
        if (systemNotification != null) {
            NotificationChannel channelNotification = systemNotification.getNotificationChannel(channelId);
            // String.valueOf turns a null sound into the text "null", which never matches a
            // ringtone URI. A silent channel therefore leaves the stored melody untouched.
            String uri = String.valueOf(channelNotification.getSound());
            RingtoneManager ringtoneManager = new RingtoneManager(getActivity());
            ringtoneManager.setType(RingtoneManager.TYPE_ALL);
            Cursor cursor = ringtoneManager.getCursor();
            String name = "";
            /* Busca el nombre de la melodía elegida en los ajustes del canal */
            while (cursor.moveToNext()) {
                // Ringtone URIs are built as the base URI, then "/", then the row id, the same
                // form loadRingtones stores. This keeps the comparison with the system channel's
                // sound consistent.
                String notificationTitle = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                String notificationRingtoneUri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX) + "/" + cursor.getString(RingtoneManager.ID_COLUMN_INDEX);
                if (uri.equals(notificationRingtoneUri)) {
                    name = notificationTitle;
                    break;
                }
            }
            // The row is updated only when the channel's sound matches a ringtone listed by
            // RingtoneManager. A sound outside that list keeps the previous name and URI in
            // tNotifCanal. This applies to the bundled resource sound used for new channels.
            if (!name.isEmpty()) {
                Calendar calendar = Calendar.getInstance();
                SimpleDateFormat formatter;
                formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                String strFecha = formatter.format(calendar.getTime());
                name = name.replace("'", "´");
                DatabaseManager.getInstance().openDatabase().execSQL("UPDATE tNotifCanal SET melodia = ?, uriMelodia = ?, timeStamp = ? WHERE idCanal = ?",
                        new Object[]{name, uri, strFecha, channelId});
                DatabaseManager.getInstance().closeDatabase();
                AppUtils.markSincroSynced(getActivity().getApplicationContext());
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        // The host activity must implement DayActionListener. Failing fast here means the fragment
        // never runs with a listener that cannot receive day changes, event taps or new-event
        // requests.
        if (activity instanceof DayActionListener) {
            listener = (DayActionListener)  activity;
        } else {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate( R.menu.menu_calendar_ver, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calendar_ver, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Resetting to the no-op listener lets swipes, taps or the add button firing after detach
        // do nothing, rather than call into an activity that is gone.
        listener = NO_OP_LISTENER;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the notifications entry is handled here; other items pass straight to the base
        // class.
        switch (item.getItemId()) {
            case R.id.Notificaciones:
                /* Mantenimiento de los canales de notificación */
                showNotificationsDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
