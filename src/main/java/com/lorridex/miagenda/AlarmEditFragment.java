/*
 * Edits one stored notice row of table tAvisos, identified by the "COD" argument, inside a
 * fragment whose host activity must implement EditCallback. At creation it reads the row into
 * fields and views through cargarAviso. Edits made through the themed dialogs stay in memory until
 * the OK button runs saveAlarm, which writes every column in one UPDATE, rebuilds the alarm and
 * reports "update" to the host. Icon picks, color picks and new notification channels are written
 * to the database at once instead. The update menu action advances the stored dates by the chosen
 * periodicity, and delete only flags the row; most write paths then refresh widgets through
 * AppUtils.
 */
package com.lorridex.miagenda;

import android.annotation.SuppressLint;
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AlarmEditFragment extends Fragment {

    /**
     * Implemented by the host activity. onEdit receives "update" after a save or a date advance,
     * and "deleted" after a soft delete.
     */
    interface EditCallback {
        void onEdit(String mensaje);
    }

    /**
     * Placeholder used before onCreate attaches the host and again after onDetach. Because of it,
     * listener is never null and calls made after detaching are simply dropped.
     */
    private static EditCallback NO_LISTENER = mensaje -> {
        // no-op
    };

    /**
     * Alarm date as dd/MM/yyyy text. The date picker and recalculateAlarmDates slice it at fixed
     * offsets 0-2, 3-5 and 6-10, so day and month must stay two digits wide.
     */
    private String alarmDate;
    private TextView alarmTimeTitle;
    private TextView alarmTimeText;
    /**
     * Alarm time as HH:mm text; the start time picker reads the hour from characters 0-2 and the
     * minutes from 3-5.
     */
    private String alarmTime;
    private TextView melodyTitle;
    private TextView melodyText;
    /**
     * Name of the chosen notification channel. saveAlarm stores it in column melodia and the
     * matching channelId in uriMelodia.
     */
    private String channelName;
    private String channelId;
    private EditText etDetalle;
    private LinearLayout alarmLayout;
    private LinearLayout daysLayout;
    private LinearLayout actionLayout;
    private LinearLayout melodyLayout;
    private FloatingActionButton okButton;
    /**
     * Base text size, parsed from preference tamanoTexto. Body labels use it as is, while dialog
     * titles add 1 or 2.
     */
    private int desTam;
    /**
     * When true, saveAlarm encrypts title and detail with claveCif and cargarAviso decrypts them
     * on load.
     */
    private boolean cifrado;
    private String claveCif;
    /**
     * Preference IsDelAvi. In recalculateAlarmDates a one-time notice (periodo 1) is flagged
     * deleted when this is true, and only switched off when it is false.
     */
    private boolean mostrar2;
    private boolean modificado;
    /**
     * Stored background color code from 1 to 30, matching the swatch numbers of showColorDialog.
     */
    private int color;
    /**
     * App theme from 1 to 7, read from preference temaApp. Every dialog colors its header and body
     * from it; any other value leaves the colors of the inflated layout.
     */
    private int colorTema;
    /**
     * Primary key of the edited row, taken from the "COD" argument and used in every WHERE clause
     * of this fragment.
     */
    private String codAvi;
    private boolean nuevo;
    private String textoOriginal;
    private LinearLayout mainLayout;
    private String detalleOriginal;
    private EditText etTitulo;
    private int iconoOriginal;
    private String titulo;
    private ImageView iconView;
    private int iconIndex;
    private TextView eventDateTitle;
    private TextView eventDateText;
    /**
     * Event date as dd/MM/yyyy. Together with minutosMostrar it also builds the sort key stored as
     * fechaOrd.
     */
    private String fechaMostrar;
    private TextView eventTimeTitle;
    private TextView eventTimeText;
    /**
     * Event time as HH:mm. It is appended unchanged to the sort key.
     */
    private String minutosMostrar;
    private TextView widgetTitle;
    private TextView widgetText;
    /**
     * Widget flag, 0 or 1, stored in column widget.
     */
    private int activo;
    private TextView periodTitle;
    private TextView periodText;
    /**
     * Periodicity code from 1 to 9, on which recalculateAlarmDates branches: 1 once, 2 yearly, 3
     * six months, 4 three months, 5 two months, 6 monthly, 7 every 14 days, 8 every 7 days, 9
     * marked weekdays.
     */
    private int periodo;
    private TextView daysTitle;
    private TextView daysText;
    /**
     * Seven characters, each '0' or '1'. Index 0 matches Calendar.SUNDAY and indexes 1 to 6 the
     * following weekdays, as recalculateAlarmDates reads it.
     */
    private String daysMask;
    private TextView actionTitle;
    private TextView actionText;
    /**
     * Action code from 1 to 5, stored in column procesaAvi. It is forced to 1 while periodo is 9.
     */
    private int accion;
    private TextView notifyTitle;
    private TextView notifyText;
    /**
     * Notification flag, 0 or 1. When it is 1 the alarm sections are visible, and saving or
     * advancing the dates schedules the alarm again.
     */
    private int avisoPop;
    private TextView alarmDateTitle;
    private TextView alarmDateText;

    /**
     * Preference IsAutoColor. When true, the background follows the days remaining to the event
     * and the color menu item is hidden.
     */
    private boolean active;
    /**
     * Vibration choice for a channel being created in showNewNotificationDialog.
     */
    private boolean isVibraAvi;
    /**
     * Sound URI and name for the channel being created. Both are reset to the bundled temple_bell
     * resource each time that dialog opens.
     */
    private String ringtoneUri;
    private String ringtoneName;
    /**
     * LED option from 1 to 8 picked in the LED dialog. Option 1 turns the channel lights off and
     * options 2 to 8 select a color resource.
     */
    private int tipoLed;

    /**
     * Starts as NO_LISTENER and is replaced by the host activity in onCreate.
     */
    private EditCallback listener = NO_LISTENER;

    /**
     * Asks for confirmation of the update action and shows the current titulo. Only the OK button
     * advances the dates; closing the dialog any other way changes nothing.
     */
    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_avisos_actualiza, null);

        LinearLayout layoutCabe = dialogView.findViewById(R.id.LayoutCabe);
        LinearLayout updateDialog = dialogView.findViewById(R.id.ActualizaDialog);

        // Themes 1 to 7 each pick a matching header and body color. Any other value leaves the
        // inflated colors.
        switch (colorTema) {
            case 1:
                layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                updateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                updateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                updateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                updateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                updateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                updateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                updateDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView text1 = dialogView.findViewById(R.id.TitDialog);
        // The title is one size above the body text.
        text1.setTextSize(desTam + 1);
        TextView text2 = dialogView.findViewById(R.id.TxtMensaje);
        text2.setTextSize(desTam);
        text2.setText(titulo);

        // Local button of this dialog. It is separate from the fragment's okButton field, which
        // runs saveAlarm.
        FloatingActionButton okButton = dialogView.findViewById(R.id.FabOk);

        AppUtils.setFabBackgroundTint(getActivity(), colorTema, okButton);

        builder.setView(dialogView);

        // The dialog is created and shown before the listener is attached; the lambda captures
        // alert so it can close the dialog.
        final AlertDialog alert = builder.create();

        alert.show();

        // The dialog is cancelled first, so recalculateAlarmDates runs with it already closed.
        okButton.setOnClickListener(v -> {
            alert.cancel();

            // Only the stored dates and, for one-time notices, the flags are written on this path.
            // It does read the in-memory fechaMostrar, alarmDate, periodo and daysMask, so those
            // reflect any edits made on the form.
            recalculateAlarmDates();

        });
    }

    /**
     * Writes every editable field of the form back to the row in one UPDATE, then rebuilds the
     * alarm and tells the host. Before writing, single quotes in text fields are swapped for the
     * acute accent, which cargarAviso swaps back on load.
     */
    private void saveAlarm() {

        // Hides the keyboard first. getSystemService may return null, and the call is skipped in
        // that case.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(etTitulo.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Modification stamp as 14 digits with the year first, written to column timeStamp.
        // Locale.US keeps the digits in ASCII.
        String sFormato = "yyyyMMddHHmmss";
        SimpleDateFormat formato = new SimpleDateFormat(sFormato, Locale.US);
        Date dFecha = new Date();
        String dateTimeStamp = formato.format(dFecha);

        titulo = etTitulo.getText().toString();
        // Each single quote becomes an acute accent, and cargarAviso restores it on load.
        titulo = titulo.replace("'", "\u00B4");// carácter raro
        String detalle = etDetalle.getText().toString();
        detalle = detalle.replace("'", "\u00B4");// carácter raro
        // channelName is rewritten in the field itself, not only in the value written.
        channelName = channelName.replace("'", "\u00B4");// carácter raro
        // With cifrado on, title and detail are encrypted separately. If either call throws, the
        // stack trace is printed and that value is stored as the user typed it.
        if (cifrado) {
            try {// Cifra el título
                titulo = CryptoUtil.encryptAes(claveCif, titulo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {// Cifra el detalle
                detalle = CryptoUtil.encryptAes(claveCif, detalle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Sort key made of year, month and day taken from fechaMostrar, followed by the HH:mm
        // time. For example, day 05, month 03 and time 14:30 give the year followed by "0305" and
        // then "14:30".
        String fArray = fechaMostrar.substring(6, 10) + fechaMostrar.substring(3, 5)
                + fechaMostrar.substring(0, 2) + minutosMostrar;

        // One connection serves the UPDATE and is closed right after it.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // The parameter array must follow the placeholders in order: seventeen SET values and then
        // codAvi for the WHERE clause, eighteen in all. Numbers are passed as their string form.
        db.execSQL("UPDATE tAvisos SET titulo = ?, icono = ?, color = ?, fechaOrd = ?, fechaEve = ?," +
                " horaEve = ?, fechaAvi = ?, horaAvi = ?, melodia = ?, uriMelodia = ?," +
                " diasAlarm = ?, widget = ?, period = ?, notifi = ?, procesaAvi = ?," +
                " timeStamp = ?, remarks = ? WHERE codAvi = ?",
                new Object[]{titulo, String.valueOf(iconIndex), String.valueOf(color), fArray, fechaMostrar,
                        minutosMostrar, alarmDate, alarmTime, channelName, channelId,
                        daysMask, String.valueOf(activo), String.valueOf(periodo), String.valueOf(avisoPop),
                        String.valueOf(accion), dateTimeStamp, detalle, codAvi});
        DatabaseManager.getInstance().closeDatabase();

        // Any pending alarm for the row is removed first. A notice switched off therefore keeps
        // none, and one switched on is scheduled again from the new alarmDate and alarmTime.
        AppUtils.cancelAvisoAlarm(codAvi, getActivity());

        if (avisoPop == 1) {
            // The alarm is scheduled from the in-memory date and time, so the values chosen in the
            // pickers take effect even before the form is reopened.
            AppUtils.scheduleAvisoAlarm(codAvi, alarmDate, alarmTime, getActivity());
        }
        AppUtils.updateAviWidgets(getActivity());

        // Every write path in this fragment ends with this call.
        AppUtils.markSincroSynced(getActivity().getApplicationContext());

        // The host decides what happens after the save.
        listener.onEdit("update");
    }

    /**
     * Wires each value label to the dialog or toggle that edits it. Values change only in memory
     * until saveAlarm runs.
     */
    private void setupListeners() {
        iconView.setOnClickListener(v -> showIconDialog());
        // The alarm pickers read alarmDate and alarmTime, and the event pickers read fechaMostrar
        // and minutosMostrar. All four must already hold well-formed text from cargarAviso.
        alarmDateText.setOnClickListener(v -> showDatePickerDialog());
        alarmTimeText.setOnClickListener(v -> showStartTimePickerDialog());
        eventDateText.setOnClickListener(v -> showDatePickerDialog2());
        eventTimeText.setOnClickListener(v -> showEndTimePickerDialog());
        daysText.setOnClickListener(v -> showDaysDialog());
        actionText.setOnClickListener(v -> showActionDialog());
        // Tapping the widget or notify label flips the flag directly, with no dialog.
        widgetText.setOnClickListener(v -> toggleWidget());
        notifyText.setOnClickListener(v -> toggleSections());
        melodyText.setOnClickListener(v -> showNotificationDialog());
        periodText.setOnClickListener(v -> showPeriodicityDialog());
    }

    private void bindSaveListener() {
        // The OK button is the only caller of saveAlarm.
        okButton.setOnClickListener(view -> saveAlarm());
    }

    /**
     * Advances the stored event and alarm dates by one step of periodo, or past the current time
     * for the day-based periods, and writes them with a new stamp. It then cancels the alarm and,
     * if notification is on, schedules it again. Both dates move by the same amount, so the gap
     * between alarm and event is kept, apart from day adjustment in the month steps.
     */
    private void recalculateAlarmDates() {
        String sFormato = "yyyyMMddHHmmss";
        SimpleDateFormat formato = new SimpleDateFormat(sFormato, Locale.US);
        Date dFechaSis = new Date();
        String dateTimeStamp = formato.format(dFechaSis);

        // One connection is opened for whichever branch runs, and it is closed once after all of
        // them.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Both dd/MM/yyyy strings are split into day, month and year. The month-based branches use
        // these numbers, while the day-based branches parse the strings again with
        // SimpleDateFormat.
        int actual_eve_aux_dia = Integer.parseInt((fechaMostrar.substring(0, 2)));
        int actual_eve_aux_mes = Integer.parseInt((fechaMostrar.substring(3, 5)));
        int actual_eve_aux_ano = Integer.parseInt((fechaMostrar.substring(6, 10)));

        int actual_avi_aux_dia = Integer.parseInt((alarmDate.substring(0, 2)));
        int actual_avi_aux_mes = Integer.parseInt((alarmDate.substring(3, 5)));
        int actual_avi_aux_ano = Integer.parseInt((alarmDate.substring(6, 10)));

        //Una única vez
        if (periodo == 1) {
            // One-time notice. With mostrar2 the row is flagged deleted; otherwise only the
            // notification and widget flags drop to 0. Setting avisoPop to 0 also skips the
            // reschedule at the end, and the dates are left as they are.
            if (mostrar2) {
                db.execSQL("UPDATE tAvisos SET timeStamp = ?, isDel = 'true' WHERE codAvi = ?",
                        new Object[]{dateTimeStamp, codAvi});
            } else {
                avisoPop = 0;
                activo = 0;
                db.execSQL("UPDATE tAvisos SET notifi = ?, widget = ?, timeStamp = ? WHERE codAvi = ?",
                        new Object[]{String.valueOf(avisoPop), String.valueOf(activo), dateTimeStamp, codAvi});
            }
        }

        //Anual
        if (periodo == 2) {
            // Yearly step: one is added to both years, then each day passes through
            // AppUtils.clampDay with the new month and year before formatting.
            actual_eve_aux_ano = actual_eve_aux_ano + 1;
            actual_avi_aux_ano = actual_avi_aux_ano + 1;
            actual_eve_aux_dia = AppUtils.clampDay(actual_eve_aux_dia, actual_eve_aux_mes, actual_eve_aux_ano);
            actual_avi_aux_dia = AppUtils.clampDay(actual_avi_aux_dia, actual_avi_aux_mes, actual_avi_aux_ano);
            // Day and month are padded to two digits so the result keeps the dd/MM/yyyy offsets;
            // for example 7 becomes "07".
            String dia = Integer.toString(actual_eve_aux_dia);
            if (dia.length() == 1) {
                dia = "0" + dia;
            }
            String mes = Integer.toString(actual_eve_aux_mes);
            if (mes.length() == 1) {
                mes = "0" + mes;
            }
            String ano = Integer.toString(actual_eve_aux_ano);
            // New event date text, in the same layout cargarAviso and the pickers expect.
            String nuevaFechaEve = dia + "/" + mes + "/" + ano;
            // Sort key built from the new event date parts plus minutosMostrar, in the same layout
            // saveAlarm writes.
            String fArray = ano + mes + dia + minutosMostrar;
            dia = Integer.toString(actual_avi_aux_dia);
            if (dia.length() == 1) {
                dia = "0" + dia;
            }
            mes = Integer.toString(actual_avi_aux_mes);
            if (mes.length() == 1) {
                mes = "0" + mes;
            }
            ano = Integer.toString(actual_avi_aux_ano);
            // The alarm date is formatted the same way from its own advanced parts.
            String nuevaFechaAvi = dia + "/" + mes + "/" + ano;
            // Only alarmDate is reassigned in memory here, so the reschedule at the end uses the
            // new alarm date. fechaMostrar keeps its earlier text in memory on the month-based
            // paths.
            alarmDate = nuevaFechaAvi;
            // Writes event date, alarm date, sort key and stamp; all other columns keep their
            // stored values.
            db.execSQL("UPDATE tAvisos SET fechaEve = ?, fechaAvi = ?, fechaOrd = ?, timeStamp = ? WHERE codAvi = ?",
                    new Object[]{nuevaFechaEve, nuevaFechaAvi, fArray, dateTimeStamp, codAvi});
        }

        //Semestral
        if (periodo == 3) {
            // Six-month step. When the month passes 12 it wraps with a year carry; for example
            // month 9 becomes 15, which is month 3 of the next year.
            actual_eve_aux_mes = actual_eve_aux_mes + 6;
            actual_avi_aux_mes = actual_avi_aux_mes + 6;
            // Event and alarm wrap independently, so they may land in different years. One
            // subtraction is enough because the month is at most 12 + 6 = 18.
            if (actual_eve_aux_mes > 12) {
                actual_eve_aux_mes = actual_eve_aux_mes - 12;
                actual_eve_aux_ano = actual_eve_aux_ano + 1;
            }
            if (actual_avi_aux_mes > 12) {
                actual_avi_aux_mes = actual_avi_aux_mes - 12;
                actual_avi_aux_ano = actual_avi_aux_ano + 1;
            }
            // The day goes through AppUtils.clampDay only after month and year are final, so it is
            // checked against the target month.
            actual_eve_aux_dia = AppUtils.clampDay(actual_eve_aux_dia, actual_eve_aux_mes, actual_eve_aux_ano);
            actual_avi_aux_dia = AppUtils.clampDay(actual_avi_aux_dia, actual_avi_aux_mes, actual_avi_aux_ano);
            String dia = Integer.toString(actual_eve_aux_dia);
            if (dia.length() == 1) {
                dia = "0" + dia;
            }
            String mes = Integer.toString(actual_eve_aux_mes);
            if (mes.length() == 1) {
                mes = "0" + mes;
            }
            String ano = Integer.toString(actual_eve_aux_ano);
            String nuevaFechaEve = dia + "/" + mes + "/" + ano;
            // Sort key from the advanced event parts, as in the yearly branch.
            String fArray = ano + mes + dia + minutosMostrar;
            dia = Integer.toString(actual_avi_aux_dia);
            if (dia.length() == 1) {
                dia = "0" + dia;
            }
            mes = Integer.toString(actual_avi_aux_mes);
            if (mes.length() == 1) {
                mes = "0" + mes;
            }
            ano = Integer.toString(actual_avi_aux_ano);
            String nuevaFechaAvi = dia + "/" + mes + "/" + ano;
            alarmDate = nuevaFechaAvi;
            db.execSQL("UPDATE tAvisos SET fechaEve = ?, fechaAvi = ?, fechaOrd = ?, timeStamp = ? WHERE codAvi = ?",
                    new Object[]{nuevaFechaEve, nuevaFechaAvi, fArray, dateTimeStamp, codAvi});
        }

        //Trimestral
        if (periodo == 4) {
            // Three-month step. For example month 11 gives 14, which is month 2 of the next year.
            actual_eve_aux_mes = actual_eve_aux_mes + 3;
            actual_avi_aux_mes = actual_avi_aux_mes + 3;
            if (actual_eve_aux_mes > 12) {
                actual_eve_aux_mes = actual_eve_aux_mes - 12;
                actual_eve_aux_ano = actual_eve_aux_ano + 1;
            }
            if (actual_avi_aux_mes > 12) {
                actual_avi_aux_mes = actual_avi_aux_mes - 12;
                actual_avi_aux_ano = actual_avi_aux_ano + 1;
            }
            // Same day adjustment as the other month-based branches.
            actual_eve_aux_dia = AppUtils.clampDay(actual_eve_aux_dia, actual_eve_aux_mes, actual_eve_aux_ano);
            actual_avi_aux_dia = AppUtils.clampDay(actual_avi_aux_dia, actual_avi_aux_mes, actual_avi_aux_ano);
            String dia = Integer.toString(actual_eve_aux_dia);
            if (dia.length() == 1) {
                dia = "0" + dia;
            }
            String mes = Integer.toString(actual_eve_aux_mes);
            if (mes.length() == 1) {
                mes = "0" + mes;
            }
            String ano = Integer.toString(actual_eve_aux_ano);
            String nuevaFechaEve = dia + "/" + mes + "/" + ano;
            String fArray = ano + mes + dia + minutosMostrar;
            dia = Integer.toString(actual_avi_aux_dia);
            if (dia.length() == 1) {
                dia = "0" + dia;
            }
            mes = Integer.toString(actual_avi_aux_mes);
            if (mes.length() == 1) {
                mes = "0" + mes;
            }
            ano = Integer.toString(actual_avi_aux_ano);
            String nuevaFechaAvi = dia + "/" + mes + "/" + ano;
            alarmDate = nuevaFechaAvi;
            db.execSQL("UPDATE tAvisos SET fechaEve = ?, fechaAvi = ?, fechaOrd = ?, timeStamp = ? WHERE codAvi = ?",
                    new Object[]{nuevaFechaEve, nuevaFechaAvi, fArray, dateTimeStamp, codAvi});
        }

        //Bimensual
        if (periodo == 5) {
            // Two-month step. For example month 12 gives 14, which is month 2 of the next year.
            actual_eve_aux_mes = actual_eve_aux_mes + 2;
            actual_avi_aux_mes = actual_avi_aux_mes + 2;
            if (actual_eve_aux_mes > 12) {
                actual_eve_aux_mes = actual_eve_aux_mes - 12;
                actual_eve_aux_ano = actual_eve_aux_ano + 1;
            }
            if (actual_avi_aux_mes > 12) {
                actual_avi_aux_mes = actual_avi_aux_mes - 12;
                actual_avi_aux_ano = actual_avi_aux_ano + 1;
            }
            actual_eve_aux_dia = AppUtils.clampDay(actual_eve_aux_dia, actual_eve_aux_mes, actual_eve_aux_ano);
            actual_avi_aux_dia = AppUtils.clampDay(actual_avi_aux_dia, actual_avi_aux_mes, actual_avi_aux_ano);
            String dia = Integer.toString(actual_eve_aux_dia);
            if (dia.length() == 1) {
                dia = "0" + dia;
            }
            String mes = Integer.toString(actual_eve_aux_mes);
            if (mes.length() == 1) {
                mes = "0" + mes;
            }
            String ano = Integer.toString(actual_eve_aux_ano);
            String nuevaFechaEve = dia + "/" + mes + "/" + ano;
            String fArray = ano + mes + dia + minutosMostrar;
            dia = Integer.toString(actual_avi_aux_dia);
            if (dia.length() == 1) {
                dia = "0" + dia;
            }
            mes = Integer.toString(actual_avi_aux_mes);
            if (mes.length() == 1) {
                mes = "0" + mes;
            }
            ano = Integer.toString(actual_avi_aux_ano);
            String nuevaFechaAvi = dia + "/" + mes + "/" + ano;
            alarmDate = nuevaFechaAvi;
            db.execSQL("UPDATE tAvisos SET fechaEve = ?, fechaAvi = ?, fechaOrd = ?, timeStamp = ? WHERE codAvi = ?",
                    new Object[]{nuevaFechaEve, nuevaFechaAvi, fArray, dateTimeStamp, codAvi});
        }

        //Mensual
        if (periodo == 6) {
            // Monthly step. For example month 12 gives 13, which is month 1 of the next year.
            actual_eve_aux_mes = actual_eve_aux_mes + 1;
            actual_avi_aux_mes = actual_avi_aux_mes + 1;
            if (actual_eve_aux_mes > 12) {
                actual_eve_aux_mes = actual_eve_aux_mes - 12;
                actual_eve_aux_ano = actual_eve_aux_ano + 1;
            }
            if (actual_avi_aux_mes > 12) {
                actual_avi_aux_mes = actual_avi_aux_mes - 12;
                actual_avi_aux_ano = actual_avi_aux_ano + 1;
            }
            actual_eve_aux_dia = AppUtils.clampDay(actual_eve_aux_dia, actual_eve_aux_mes, actual_eve_aux_ano);
            actual_avi_aux_dia = AppUtils.clampDay(actual_avi_aux_dia, actual_avi_aux_mes, actual_avi_aux_ano);
            String dia = Integer.toString(actual_eve_aux_dia);
            if (dia.length() == 1) {
                dia = "0" + dia;
            }
            String mes = Integer.toString(actual_eve_aux_mes);
            if (mes.length() == 1) {
                mes = "0" + mes;
            }
            String ano = Integer.toString(actual_eve_aux_ano);
            String nuevaFechaEve = dia + "/" + mes + "/" + ano;
            String fArray = ano + mes + dia + minutosMostrar;
            dia = Integer.toString(actual_avi_aux_dia);
            if (dia.length() == 1) {
                dia = "0" + dia;
            }
            mes = Integer.toString(actual_avi_aux_mes);
            if (mes.length() == 1) {
                mes = "0" + mes;
            }
            ano = Integer.toString(actual_avi_aux_ano);
            String nuevaFechaAvi = dia + "/" + mes + "/" + ano;
            alarmDate = nuevaFechaAvi;
            db.execSQL("UPDATE tAvisos SET fechaEve = ?, fechaAvi = ?, fechaOrd = ?, timeStamp = ? WHERE codAvi = ?",
                    new Object[]{nuevaFechaEve, nuevaFechaAvi, fArray, dateTimeStamp, codAvi});
        }

        //Quincenal
        if (periodo == 7) {
            // Every 14 days. Both dates are parsed with the pattern they are stored in; if a parse
            // fails, that calendar keeps the current instant from Calendar.getInstance.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            Calendar eventDate = Calendar.getInstance();
            try {
                eventDate.setTime(sdf.parse(fechaMostrar));
            } catch (ParseException ignored) {
            }
            Calendar alarmDateCal = Calendar.getInstance();
            try {
                alarmDateCal.setTime(sdf.parse(alarmDate));
            } catch (ParseException ignored) {
            }
            // Steps both dates by 14 days at least once, and repeats until the event date lies
            // after the current time. For example, an event 30 days in the past moves 3 steps, to
            // 12 days ahead.
            boolean ok = false;
            do {
                eventDate.add(Calendar.DATE, 14);//Suma una quincena
                alarmDateCal.add(Calendar.DATE, 14);//Suma una quincena
                Date dFechaAct = new Date();
                // Only the event date is tested; the alarm date just keeps the same offset from
                // it.
                ok = (eventDate.getTime().after(dFechaAct));
            } while (!ok);
            // Both fields are formatted again as dd/MM/yyyy. They are reused for the UPDATE and
            // for the reschedule below.
            fechaMostrar = sdf.format(eventDate.getTime());
            alarmDate = sdf.format(alarmDateCal.getTime());
            String eve_aux_dia = fechaMostrar.substring(0, 2);
            String eve_aux_mes = fechaMostrar.substring(3, 5);
            String eve_aux_ano = fechaMostrar.substring(6, 10);
            // Sort key from the new event date and minutosMostrar.
            String fArray = eve_aux_ano + eve_aux_mes + eve_aux_dia + minutosMostrar;

            db.execSQL("UPDATE tAvisos SET fechaEve = ?, fechaAvi = ?, fechaOrd = ?, timeStamp = ? WHERE codAvi = ?",
                    new Object[]{fechaMostrar, alarmDate, fArray, dateTimeStamp, codAvi});
        }

        //Semanal
        if (periodo == 8) {
            // Weekly variant of the loop above, with 7-day steps. For example, an event 10 days in
            // the past moves 2 steps, to 4 days ahead.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            Calendar eventDate = Calendar.getInstance();
            try {
                eventDate.setTime(sdf.parse(fechaMostrar));
            } catch (ParseException ignored) {
            }
            Calendar alarmDateCal = Calendar.getInstance();
            try {
                alarmDateCal.setTime(sdf.parse(alarmDate));
            } catch (ParseException ignored) {
            }
            // As in the 14-day branch, at least one step is always taken, even when the event date
            // is already in the future.
            boolean ok = false;
            do {
                eventDate.add(Calendar.DATE, 7);//Suma una semana
                alarmDateCal.add(Calendar.DATE, 7);//Suma una semana
                Date dFechaAct = new Date();
                ok = (eventDate.getTime().after(dFechaAct));
            } while (!ok);
            fechaMostrar = sdf.format(eventDate.getTime());
            alarmDate = sdf.format(alarmDateCal.getTime());
            String eve_aux_dia = fechaMostrar.substring(0, 2);
            String eve_aux_mes = fechaMostrar.substring(3, 5);
            String eve_aux_ano = fechaMostrar.substring(6, 10);
            String fArray = eve_aux_ano + eve_aux_mes + eve_aux_dia + minutosMostrar;

            db.execSQL("UPDATE tAvisos SET fechaEve = ?, fechaAvi = ?, fechaOrd = ?, timeStamp = ? WHERE codAvi = ?",
                    new Object[]{fechaMostrar, alarmDate, fArray, dateTimeStamp, codAvi});
        }

        //Días especificos, solo si hay días definidos
        if (periodo == 9 && !daysMask.equals("0000000")) {
            // Runs only when at least one weekday is marked, because the day-by-day search below
            // stops only on a marked day.
            boolean ok = false;
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            Calendar eventDate = Calendar.getInstance();
            try {
                eventDate.setTime(sdf.parse(fechaMostrar));
            } catch (ParseException ignored) {
            }
            Calendar alarmDateCal = Calendar.getInstance();
            try {
                alarmDateCal.setTime(sdf.parse(alarmDate));
            } catch (ParseException ignored) {
            }
            // Advances one day at a time, at least once, until the event date falls on a marked
            // weekday and lies after the current time.
            do {
                eventDate.add(Calendar.DATE, 1);//Suma un día
                alarmDateCal.add(Calendar.DATE, 1);//Suma un día
                // Calendar numbers weekdays from 1 (SUNDAY) to 7 (SATURDAY), so dSemana - 1
                // indexes the mask; for example MONDAY, 2, reads character 1.
                int dSemana = eventDate.get(Calendar.DAY_OF_WEEK);
                String s = daysMask.substring((dSemana - 1), dSemana);
                if (s.equals("1")) {//Día marcado en la máscara
                    Date dFechaAct = new Date();
                    // ok is recomputed only on marked days, so an unmarked day never ends the
                    // loop.
                    ok = (eventDate.getTime().after(dFechaAct));
                }
            } while (ok != true);
            // The new dates replace both fields and feed the UPDATE and the reschedule.
            fechaMostrar = sdf.format(eventDate.getTime());
            alarmDate = sdf.format(alarmDateCal.getTime());
            String eve_aux_dia = fechaMostrar.substring(0, 2);
            String eve_aux_mes = fechaMostrar.substring(3, 5);
            String eve_aux_ano = fechaMostrar.substring(6, 10);
            String fArray = eve_aux_ano + eve_aux_mes + eve_aux_dia + minutosMostrar;

            db.execSQL("UPDATE tAvisos SET fechaEve = ?, fechaAvi = ?, fechaOrd = ?, timeStamp = ? WHERE codAvi = ?",
                    new Object[]{fechaMostrar, alarmDate, fArray, dateTimeStamp, codAvi});
        }

        // The connection is closed before the alarm work, which does not use it.
        DatabaseManager.getInstance().closeDatabase();

        // Removes any alarm and, with notification still on, schedules one from the possibly
        // advanced alarmDate and the unchanged alarmTime.
        AppUtils.cancelAvisoAlarm(codAvi, getActivity());

        if (avisoPop == 1) {
            AppUtils.scheduleAvisoAlarm(codAvi, alarmDate, alarmTime, getActivity());
        }
        AppUtils.updateAviWidgets(getActivity());

        AppUtils.markSincroSynced(getActivity().getApplicationContext());

        listener.onEdit("update");
    }

    /**
     * Inflates fragment_calendar_edita without attaching it; the views are looked up later in
     * bindViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Vinculación del fragmento con la descripción del layout
        return inflater.inflate(R.layout.fragment_calendar_edita, container, false);
    }

    /**
     * Runs the setup steps in the order each one needs: database before any query, codAvi before
     * loading the row, views before sizing and filling them, and preferences such as theme,
     * encryption and auto color before cargarAviso reads them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        initDatabase();

        // readArguments must run before cargarAviso, which queries by codAvi.
        readArguments();

        bindViews();

        // Needs the views from bindViews, since it sets their text sizes and tints okButton.
        loadPreferences();

        // Needs codAvi, the bound views, and cifrado, claveCif, active and colorTema already set.
        cargarAviso();

        // Listeners are attached last, so no dialog can open before the fields it reads are
        // filled.
        setupListeners();

        bindSaveListener();
    }

    /**
     * Looks up the host as the callback when the fragment is created. A host that does not
     * implement EditCallback stops the fragment with IllegalStateException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // La actividad debe implementar el callback
        FragmentActivity actividad = getActivity();
        if (actividad instanceof EditCallback) {
            listener = (EditCallback) actividad;
        } else {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference, so later callbacks go to the no-op listener instead of a
        // detached activity.
        listener = NO_LISTENER;
    }

    /**
     * The menu is enabled in loadPreferences through setHasOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_calendar_edita, menu);
        super.onCreateOptionsMenu(menu, inflater);
        // Retiramos la opción de cambiar color
        if (active) {
            // With auto color on, cargarAviso picks the background from the days remaining, so a
            // manual color would not be shown. The color item is hidden in that case.
            MenuItem item = menu.findItem(R.id.SelectColor);
            if (item != null)
                item.setVisible(false);
        }
    }

    /**
     * Sends each of the three menu actions to its dialog, and still returns the result of the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        if (itemId == R.id.ActualizarAviso) {
            showUpdateDialog();
        } else if (itemId == R.id.EliminarAviso) {
            showDeleteDialog();
        } else if (itemId == R.id.SelectColor) {
            showColorDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows 84 icon choices with indexes 0 to 83. A tap closes the dialog, shows the icon and
     * writes it at once through saveIcon, without waiting for the OK button.
     */
    private void showIconDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(
                R.layout.dialog_avisos_icono,
                null
        );
        // Header and body colors follow colorTema 1 to 7, as in the other dialogs.
        LinearLayout llyIcono = dialogView.findViewById(R.id.IconoDialog);
        LinearLayout llyCabe = dialogView.findViewById(R.id.LayoutCabe);

        // Temática de los elementos
        switch (colorTema) {

            case 1:
                llyCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                llyIcono.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;

            case 2: // Oliva
                llyCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                llyIcono.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;

            case 3: // Verde
                llyCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                llyIcono.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;

            case 4: // Azul
                llyCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                llyIcono.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;

            case 5:
                llyCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                llyIcono.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;

            case 6: // Rojo
                llyCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                llyIcono.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;

            case 7: // Negro
                llyCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                llyIcono.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        // Título
        TextView titDialog = dialogView.findViewById(R.id.TitDialog);
        // Title one size above the body text.
        titDialog.setTextSize(desTam + 1);
        titDialog.setText(getString(R.string.btnImagen));

        // Botones
        LinearLayout ilyIcono00 = dialogView.findViewById(R.id.Icono_00);
        // Each layout id Icono_NN matches mipmap ic_cat_NN and index NN. cargarAviso uses the same
        // mapping when loading.
        LinearLayout ilyIcono01 = dialogView.findViewById(R.id.Icono_01);
        LinearLayout ilyIcono02 = dialogView.findViewById(R.id.Icono_02);
        LinearLayout ilyIcono03 = dialogView.findViewById(R.id.Icono_03);
        LinearLayout ilyIcono04 = dialogView.findViewById(R.id.Icono_04);
        LinearLayout ilyIcono05 = dialogView.findViewById(R.id.Icono_05);
        LinearLayout ilyIcono06 = dialogView.findViewById(R.id.Icono_06);
        LinearLayout ilyIcono07 = dialogView.findViewById(R.id.Icono_07);
        LinearLayout ilyIcono08 = dialogView.findViewById(R.id.Icono_08);
        LinearLayout ilyIcono09 = dialogView.findViewById(R.id.Icono_09);
        LinearLayout ilyIcono10 = dialogView.findViewById(R.id.Icono_10);
        LinearLayout ilyIcono11 = dialogView.findViewById(R.id.Icono_11);
        LinearLayout ilyIcono12 = dialogView.findViewById(R.id.Icono_12);
        LinearLayout ilyIcono13 = dialogView.findViewById(R.id.Icono_13);
        LinearLayout ilyIcono14 = dialogView.findViewById(R.id.Icono_14);
        LinearLayout ilyIcono15 = dialogView.findViewById(R.id.Icono_15);
        LinearLayout ilyIcono16 = dialogView.findViewById(R.id.Icono_16);
        LinearLayout ilyIcono17 = dialogView.findViewById(R.id.Icono_17);
        LinearLayout ilyIcono18 = dialogView.findViewById(R.id.Icono_18);
        LinearLayout ilyIcono19 = dialogView.findViewById(R.id.Icono_19);
        LinearLayout ilyIcono20 = dialogView.findViewById(R.id.Icono_20);
        LinearLayout ilyIcono21 = dialogView.findViewById(R.id.Icono_21);
        LinearLayout ilyIcono22 = dialogView.findViewById(R.id.Icono_22);
        LinearLayout ilyIcono23 = dialogView.findViewById(R.id.Icono_23);
        LinearLayout ilyIcono24 = dialogView.findViewById(R.id.Icono_24);
        LinearLayout ilyIcono25 = dialogView.findViewById(R.id.Icono_25);
        LinearLayout ilyIcono26 = dialogView.findViewById(R.id.Icono_26);
        LinearLayout ilyIcono27 = dialogView.findViewById(R.id.Icono_27);
        LinearLayout ilyIcono28 = dialogView.findViewById(R.id.Icono_28);
        LinearLayout ilyIcono29 = dialogView.findViewById(R.id.Icono_29);
        LinearLayout ilyIcono30 = dialogView.findViewById(R.id.Icono_30);
        LinearLayout ilyIcono31 = dialogView.findViewById(R.id.Icono_31);
        LinearLayout ilyIcono32 = dialogView.findViewById(R.id.Icono_32);
        LinearLayout ilyIcono33 = dialogView.findViewById(R.id.Icono_33);
        LinearLayout ilyIcono34 = dialogView.findViewById(R.id.Icono_34);
        LinearLayout ilyIcono35 = dialogView.findViewById(R.id.Icono_35);
        LinearLayout ilyIcono36 = dialogView.findViewById(R.id.Icono_36);
        LinearLayout ilyIcono37 = dialogView.findViewById(R.id.Icono_37);
        LinearLayout ilyIcono38 = dialogView.findViewById(R.id.Icono_38);
        LinearLayout ilyIcono39 = dialogView.findViewById(R.id.Icono_39);
        LinearLayout ilyIcono40 = dialogView.findViewById(R.id.Icono_40);
        LinearLayout ilyIcono41 = dialogView.findViewById(R.id.Icono_41);
        LinearLayout ilyIcono42 = dialogView.findViewById(R.id.Icono_42);
        LinearLayout ilyIcono43 = dialogView.findViewById(R.id.Icono_43);
        LinearLayout ilyIcono44 = dialogView.findViewById(R.id.Icono_44);
        LinearLayout ilyIcono45 = dialogView.findViewById(R.id.Icono_45);
        LinearLayout ilyIcono46 = dialogView.findViewById(R.id.Icono_46);
        LinearLayout ilyIcono47 = dialogView.findViewById(R.id.Icono_47);
        LinearLayout ilyIcono48 = dialogView.findViewById(R.id.Icono_48);
        LinearLayout ilyIcono49 = dialogView.findViewById(R.id.Icono_49);
        LinearLayout ilyIcono50 = dialogView.findViewById(R.id.Icono_50);
        LinearLayout ilyIcono51 = dialogView.findViewById(R.id.Icono_51);
        LinearLayout ilyIcono52 = dialogView.findViewById(R.id.Icono_52);
        LinearLayout ilyIcono53 = dialogView.findViewById(R.id.Icono_53);
        LinearLayout ilyIcono54 = dialogView.findViewById(R.id.Icono_54);
        LinearLayout ilyIcono55 = dialogView.findViewById(R.id.Icono_55);
        LinearLayout ilyIcono56 = dialogView.findViewById(R.id.Icono_56);
        LinearLayout ilyIcono57 = dialogView.findViewById(R.id.Icono_57);
        LinearLayout ilyIcono58 = dialogView.findViewById(R.id.Icono_58);
        LinearLayout ilyIcono59 = dialogView.findViewById(R.id.Icono_59);
        LinearLayout ilyIcono60 = dialogView.findViewById(R.id.Icono_60);
        LinearLayout ilyIcono61 = dialogView.findViewById(R.id.Icono_61);
        LinearLayout ilyIcono62 = dialogView.findViewById(R.id.Icono_62);
        LinearLayout ilyIcono63 = dialogView.findViewById(R.id.Icono_63);
        LinearLayout ilyIcono64 = dialogView.findViewById(R.id.Icono_64);
        LinearLayout ilyIcono65 = dialogView.findViewById(R.id.Icono_65);
        LinearLayout ilyIcono66 = dialogView.findViewById(R.id.Icono_66);
        LinearLayout ilyIcono67 = dialogView.findViewById(R.id.Icono_67);
        LinearLayout ilyIcono68 = dialogView.findViewById(R.id.Icono_68);
        LinearLayout ilyIcono69 = dialogView.findViewById(R.id.Icono_69);
        LinearLayout ilyIcono70 = dialogView.findViewById(R.id.Icono_70);
        LinearLayout ilyIcono71 = dialogView.findViewById(R.id.Icono_71);
        LinearLayout ilyIcono72 = dialogView.findViewById(R.id.Icono_72);
        LinearLayout ilyIcono73 = dialogView.findViewById(R.id.Icono_73);
        LinearLayout ilyIcono74 = dialogView.findViewById(R.id.Icono_74);
        LinearLayout ilyIcono75 = dialogView.findViewById(R.id.Icono_75);
        LinearLayout ilyIcono76 = dialogView.findViewById(R.id.Icono_76);
        LinearLayout ilyIcono77 = dialogView.findViewById(R.id.Icono_77);
        LinearLayout ilyIcono78 = dialogView.findViewById(R.id.Icono_78);
        LinearLayout ilyIcono79 = dialogView.findViewById(R.id.Icono_79);
        LinearLayout ilyIcono80 = dialogView.findViewById(R.id.Icono_80);
        LinearLayout ilyIcono81 = dialogView.findViewById(R.id.Icono_81);
        LinearLayout ilyIcono82 = dialogView.findViewById(R.id.Icono_82);
        LinearLayout ilyIcono83 = dialogView.findViewById(R.id.Icono_83);

        // The dialog is shown before the listeners are attached; each lambda captures it so it can
        // close it.
        builder.setView(dialogView);
        AlertDialog dialog = builder.create();
        dialog.show();

        // Every handler follows one pattern: close the dialog, set iconIndex, show the mipmap with
        // the same number, then persist.
        ilyIcono00.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 0;
            iconView.setBackgroundResource(R.mipmap.ic_cat_00);
            // saveIcon writes only icono and the stamp; other unsaved edits on the form stay in
            // memory.
            saveIcon();
        });

        ilyIcono01.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 1;
            iconView.setBackgroundResource(R.mipmap.ic_cat_01);
            saveIcon();
        });

        ilyIcono02.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 2;
            iconView.setBackgroundResource(R.mipmap.ic_cat_02);
            saveIcon();
        });

        ilyIcono03.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 3;
            iconView.setBackgroundResource(R.mipmap.ic_cat_03);
            saveIcon();
        });

        ilyIcono04.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 4;
            iconView.setBackgroundResource(R.mipmap.ic_cat_04);
            saveIcon();
        });

        ilyIcono05.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 5;
            iconView.setBackgroundResource(R.mipmap.ic_cat_05);
            saveIcon();
        });

        ilyIcono06.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 6;
            iconView.setBackgroundResource(R.mipmap.ic_cat_06);
            saveIcon();
        });

        ilyIcono07.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 7;
            iconView.setBackgroundResource(R.mipmap.ic_cat_07);
            saveIcon();
        });

        ilyIcono08.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 8;
            iconView.setBackgroundResource(R.mipmap.ic_cat_08);
            saveIcon();
        });

        ilyIcono09.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 9;
            iconView.setBackgroundResource(R.mipmap.ic_cat_09);
            saveIcon();
        });

        ilyIcono10.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 10;
            iconView.setBackgroundResource(R.mipmap.ic_cat_10);
            saveIcon();
        });

        ilyIcono11.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 11;
            iconView.setBackgroundResource(R.mipmap.ic_cat_11);
            saveIcon();
        });

        ilyIcono12.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 12;
            iconView.setBackgroundResource(R.mipmap.ic_cat_12);
            saveIcon();
        });

        ilyIcono13.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 13;
            iconView.setBackgroundResource(R.mipmap.ic_cat_13);
            saveIcon();
        });

        ilyIcono14.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 14;
            iconView.setBackgroundResource(R.mipmap.ic_cat_14);
            saveIcon();
        });

        ilyIcono15.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 15;
            iconView.setBackgroundResource(R.mipmap.ic_cat_15);
            saveIcon();
        });

        ilyIcono16.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 16;
            iconView.setBackgroundResource(R.mipmap.ic_cat_16);
            saveIcon();
        });

        ilyIcono17.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 17;
            iconView.setBackgroundResource(R.mipmap.ic_cat_17);
            saveIcon();
        });

        ilyIcono18.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 18;
            iconView.setBackgroundResource(R.mipmap.ic_cat_18);
            saveIcon();
        });

        ilyIcono19.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 19;
            iconView.setBackgroundResource(R.mipmap.ic_cat_19);
            saveIcon();
        });

        ilyIcono20.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 20;
            iconView.setBackgroundResource(R.mipmap.ic_cat_20);
            saveIcon();
        });

        ilyIcono21.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 21;
            iconView.setBackgroundResource(R.mipmap.ic_cat_21);
            saveIcon();
        });

        ilyIcono22.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 22;
            iconView.setBackgroundResource(R.mipmap.ic_cat_22);
            saveIcon();
        });

        ilyIcono23.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 23;
            iconView.setBackgroundResource(R.mipmap.ic_cat_23);
            saveIcon();
        });

        ilyIcono24.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 24;
            iconView.setBackgroundResource(R.mipmap.ic_cat_24);
            saveIcon();
        });

        ilyIcono25.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 25;
            iconView.setBackgroundResource(R.mipmap.ic_cat_25);
            saveIcon();
        });

        ilyIcono26.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 26;
            iconView.setBackgroundResource(R.mipmap.ic_cat_26);
            saveIcon();
        });

        ilyIcono27.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 27;
            iconView.setBackgroundResource(R.mipmap.ic_cat_27);
            saveIcon();
        });

        ilyIcono28.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 28;
            iconView.setBackgroundResource(R.mipmap.ic_cat_28);
            saveIcon();
        });

        ilyIcono29.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 29;
            iconView.setBackgroundResource(R.mipmap.ic_cat_29);
            saveIcon();
        });

        ilyIcono30.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 30;
            iconView.setBackgroundResource(R.mipmap.ic_cat_30);
            saveIcon();
        });

        ilyIcono31.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 31;
            iconView.setBackgroundResource(R.mipmap.ic_cat_31);
            saveIcon();
        });

        ilyIcono32.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 32;
            iconView.setBackgroundResource(R.mipmap.ic_cat_32);
            saveIcon();
        });

        ilyIcono33.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 33;
            iconView.setBackgroundResource(R.mipmap.ic_cat_33);
            saveIcon();
        });

        ilyIcono34.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 34;
            iconView.setBackgroundResource(R.mipmap.ic_cat_34);
            saveIcon();
        });

        ilyIcono35.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 35;
            iconView.setBackgroundResource(R.mipmap.ic_cat_35);
            saveIcon();
        });

        ilyIcono36.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 36;
            iconView.setBackgroundResource(R.mipmap.ic_cat_36);
            saveIcon();
        });

        ilyIcono37.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 37;
            iconView.setBackgroundResource(R.mipmap.ic_cat_37);
            saveIcon();
        });

        ilyIcono38.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 38;
            iconView.setBackgroundResource(R.mipmap.ic_cat_38);
            saveIcon();
        });

        ilyIcono39.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 39;
            iconView.setBackgroundResource(R.mipmap.ic_cat_39);
            saveIcon();
        });

        ilyIcono40.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 40;
            iconView.setBackgroundResource(R.mipmap.ic_cat_40);
            saveIcon();
        });

        ilyIcono41.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 41;
            iconView.setBackgroundResource(R.mipmap.ic_cat_41);
            saveIcon();
        });

        ilyIcono42.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 42;
            iconView.setBackgroundResource(R.mipmap.ic_cat_42);
            saveIcon();
        });

        ilyIcono43.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 43;
            iconView.setBackgroundResource(R.mipmap.ic_cat_43);
            saveIcon();
        });

        ilyIcono44.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 44;
            iconView.setBackgroundResource(R.mipmap.ic_cat_44);
            saveIcon();
        });

        ilyIcono45.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 45;
            iconView.setBackgroundResource(R.mipmap.ic_cat_45);
            saveIcon();
        });

        ilyIcono46.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 46;
            iconView.setBackgroundResource(R.mipmap.ic_cat_46);
            saveIcon();
        });

        ilyIcono47.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 47;
            iconView.setBackgroundResource(R.mipmap.ic_cat_47);
            saveIcon();
        });

        ilyIcono48.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 48;
            iconView.setBackgroundResource(R.mipmap.ic_cat_48);
            saveIcon();
        });

        ilyIcono49.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 49;
            iconView.setBackgroundResource(R.mipmap.ic_cat_49);
            saveIcon();
        });

        ilyIcono50.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 50;
            iconView.setBackgroundResource(R.mipmap.ic_cat_50);
            saveIcon();
        });

        ilyIcono51.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 51;
            iconView.setBackgroundResource(R.mipmap.ic_cat_51);
            saveIcon();
        });

        ilyIcono52.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 52;
            iconView.setBackgroundResource(R.mipmap.ic_cat_52);
            saveIcon();
        });

        ilyIcono53.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 53;
            iconView.setBackgroundResource(R.mipmap.ic_cat_53);
            saveIcon();
        });

        ilyIcono54.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 54;
            iconView.setBackgroundResource(R.mipmap.ic_cat_54);
            saveIcon();
        });

        ilyIcono55.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 55;
            iconView.setBackgroundResource(R.mipmap.ic_cat_55);
            saveIcon();
        });

        ilyIcono56.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 56;
            iconView.setBackgroundResource(R.mipmap.ic_cat_56);
            saveIcon();
        });

        ilyIcono57.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 57;
            iconView.setBackgroundResource(R.mipmap.ic_cat_57);
            saveIcon();
        });

        ilyIcono58.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 58;
            iconView.setBackgroundResource(R.mipmap.ic_cat_58);
            saveIcon();
        });

        ilyIcono59.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 59;
            iconView.setBackgroundResource(R.mipmap.ic_cat_59);
            saveIcon();
        });

        ilyIcono60.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 60;
            iconView.setBackgroundResource(R.mipmap.ic_cat_60);
            saveIcon();
        });

        ilyIcono61.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 61;
            iconView.setBackgroundResource(R.mipmap.ic_cat_61);
            saveIcon();
        });

        ilyIcono62.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 62;
            iconView.setBackgroundResource(R.mipmap.ic_cat_62);
            saveIcon();
        });

        ilyIcono63.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 63;
            iconView.setBackgroundResource(R.mipmap.ic_cat_63);
            saveIcon();
        });

        ilyIcono64.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 64;
            iconView.setBackgroundResource(R.mipmap.ic_cat_64);
            saveIcon();
        });

        ilyIcono65.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 65;
            iconView.setBackgroundResource(R.mipmap.ic_cat_65);
            saveIcon();
        });

        ilyIcono66.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 66;
            iconView.setBackgroundResource(R.mipmap.ic_cat_66);
            saveIcon();
        });

        ilyIcono67.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 67;
            iconView.setBackgroundResource(R.mipmap.ic_cat_67);
            saveIcon();
        });

        ilyIcono68.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 68;
            iconView.setBackgroundResource(R.mipmap.ic_cat_68);
            saveIcon();
        });

        ilyIcono69.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 69;
            iconView.setBackgroundResource(R.mipmap.ic_cat_69);
            saveIcon();
        });

        ilyIcono70.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 70;
            iconView.setBackgroundResource(R.mipmap.ic_cat_70);
            saveIcon();
        });

        ilyIcono71.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 71;
            iconView.setBackgroundResource(R.mipmap.ic_cat_71);
            saveIcon();
        });

        ilyIcono72.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 72;
            iconView.setBackgroundResource(R.mipmap.ic_cat_72);
            saveIcon();
        });

        ilyIcono73.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 73;
            iconView.setBackgroundResource(R.mipmap.ic_cat_73);
            saveIcon();
        });

        ilyIcono74.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 74;
            iconView.setBackgroundResource(R.mipmap.ic_cat_74);
            saveIcon();
        });

        ilyIcono75.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 75;
            iconView.setBackgroundResource(R.mipmap.ic_cat_75);
            saveIcon();
        });

        ilyIcono76.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 76;
            iconView.setBackgroundResource(R.mipmap.ic_cat_76);
            saveIcon();
        });

        ilyIcono77.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 77;
            iconView.setBackgroundResource(R.mipmap.ic_cat_77);
            saveIcon();
        });

        ilyIcono78.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 78;
            iconView.setBackgroundResource(R.mipmap.ic_cat_78);
            saveIcon();
        });

        ilyIcono79.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 79;
            iconView.setBackgroundResource(R.mipmap.ic_cat_79);
            saveIcon();
        });

        ilyIcono80.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 80;
            iconView.setBackgroundResource(R.mipmap.ic_cat_80);
            saveIcon();
        });

        ilyIcono81.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 81;
            iconView.setBackgroundResource(R.mipmap.ic_cat_81);
            saveIcon();
        });

        ilyIcono82.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 82;
            iconView.setBackgroundResource(R.mipmap.ic_cat_82);
            saveIcon();
        });

        ilyIcono83.setOnClickListener(view -> {

            dialog.cancel();
            iconIndex = 83;
            iconView.setBackgroundResource(R.mipmap.ic_cat_83);
            saveIcon();
        });
    }

    /**
     * Persists iconIndex alone with a new timestamp, then refreshes widgets.
     */
    private void saveIcon() {

        // Marca de tiempo de la modificación
        Date dtmFecSys = new Date();
        // 14-digit stamp with the year first, the same format as the other writes.
        SimpleDateFormat sdfFecSys = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String sFecSys = sdfFecSys.format(dtmFecSys);

        SQLiteDatabase sqlDataBase = DatabaseManager.getInstance().openDatabase();
        sqlDataBase.execSQL(
                "UPDATE tAvisos SET icono = ?, timeStamp = ? WHERE codAvi = ?",
                new Object[]{String.valueOf(iconIndex), sFecSys, codAvi}
        );
        // The widget refresh runs while the connection is still open; it is closed only
        // afterwards.
        AppUtils.updateAviWidgets(getActivity());

        AppUtils.markSincroSynced(getActivity().getApplicationContext());

        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Offers five action choices; a tap sets accion and its label. The value reaches the database
     * only through saveAlarm, in column procesaAvi.
     */
    private void showActionDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getActivity());

        final View alert = getActivity().getLayoutInflater().inflate(R.layout.dialog_avisos_cuando_actualizar, null);

        LinearLayout contentActualiza = alert.findViewById(R.id.CuandoActualizarDialog);

        LinearLayout contentCabeActualiza = alert.findViewById(R.id.LayoutCabe);

        // Themed header and body for colorTema 1 to 7.
        switch (colorTema) {
            case 1:
                contentCabeActualiza.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.blaBar));
                contentActualiza.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.blaApp));
                break;
            case 2:
                contentCabeActualiza.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.oliBar));
                contentActualiza.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.oliApp));
                break;
            case 3:
                contentCabeActualiza.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.verBar));
                contentActualiza.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.verApp));
                break;
            case 4:
                contentCabeActualiza.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.azuBar));
                contentActualiza.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.azuApp));
                break;
            case 5:
                contentCabeActualiza.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.narBar));
                contentActualiza.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.narApp));
                break;
            case 6:
                contentCabeActualiza.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.rojBar));
                contentActualiza.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.rojApp));
                break;
            case 7:
                contentCabeActualiza.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.negBar));
                contentActualiza.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.negApp));
                break;
        }

        TextView titActualiza = alert.findViewById(R.id.TitMenu);
        titActualiza.setTextSize(this.desTam + 1);
        titActualiza.setText(R.string.titActualiza);

        // One TextView reference is reused for the five option labels, each set to the body text
        // size.
        TextView txToken = alert.findViewById(R.id.Act1);
        txToken.setTextSize(this.desTam);
        txToken = alert.findViewById(R.id.Act2);
        txToken.setTextSize(this.desTam);
        txToken = alert.findViewById(R.id.Act3);
        txToken.setTextSize(this.desTam);
        txToken = alert.findViewById(R.id.Act4);
        txToken.setTextSize(this.desTam);
        txToken = alert.findViewById(R.id.Act5);
        txToken.setTextSize(this.desTam);


        LinearLayout paTok1 = alert.findViewById(R.id.OpAct1);
        LinearLayout paTok2 = alert.findViewById(R.id.OpAct2);
        LinearLayout paTok3 = alert.findViewById(R.id.OpAct3);
        LinearLayout paTok4 = alert.findViewById(R.id.OpAct4);
        LinearLayout paTok5 = alert.findViewById(R.id.OpAct5);

        // AppUtils styles the five rows and their icons for the current theme.
        AppUtils.setDefaultItemBackground(colorTema, paTok1);
        AppUtils.setDefaultItemBackground(colorTema, paTok2);
        AppUtils.setDefaultItemBackground(colorTema, paTok3);
        AppUtils.setDefaultItemBackground(colorTema, paTok4);
        AppUtils.setDefaultItemBackground(colorTema, paTok5);

        ImageView isettUnl = alert.findViewById(R.id.OpImg1);
        ImageView isettDat = alert.findViewById(R.id.OpImg2);
        ImageView isettLim = alert.findViewById(R.id.OpImg3);
        ImageView isettPas = alert.findViewById(R.id.OpImg4);
        ImageView isettTok = alert.findViewById(R.id.OpImg5);

        AppUtils.setContextMenuIcon(colorTema, isettUnl);
        AppUtils.setContextMenuIcon(colorTema, isettDat);
        AppUtils.setContextMenuIcon(colorTema, isettLim);
        AppUtils.setContextMenuIcon(colorTema, isettPas);
        AppUtils.setContextMenuIcon(colorTema, isettTok);

        dialogBuilder.setView(alert);
        final AlertDialog dialog = dialogBuilder.create();

        // Listeners are attached after show(), and each closes the captured dialog first.
        dialog.show();


        // Option n sets accion to n and the label to act n; for example the third row gives 3.
        paTok1.setOnClickListener(
                v -> {
                    dialog.cancel();
                    accion = 1;
                    actionText.setText(getString(R.string.act1));
                }
        );
        paTok2.setOnClickListener(
                v -> {
                    dialog.cancel();
                    accion = 2;
                    actionText.setText(getString(R.string.act2));
                }
        );
        paTok3.setOnClickListener(
                v -> {
                    dialog.cancel();
                    accion = 3;
                    actionText.setText(getString(R.string.act3));
                }
        );
        paTok4.setOnClickListener(
                v -> {
                    dialog.cancel();
                    accion = 4;
                    actionText.setText(getString(R.string.act4));
                }
        );
        paTok5.setOnClickListener(
                v -> {
                    dialog.cancel();
                    accion = 5;
                    actionText.setText(getString(R.string.act5));
                }
        );
    }

    /**
     * Flips the notification flag. Turning it on shows the alarm, action and melody sections and
     * copies the event date and time into the alarm date and time. Turning it off only hides the
     * sections and leaves alarmDate and alarmTime as they were.
     */
    private void toggleSections(){
        if (avisoPop == 0) {
            avisoPop = 1;
            notifyText.setText(R.string.btnSi);
            alarmLayout.setVisibility(LinearLayout.VISIBLE);
            actionLayout.setVisibility(LinearLayout.VISIBLE);
            melodyLayout.setVisibility(LinearLayout.VISIBLE);
            // Each switch from 0 to 1 overwrites any earlier alarm date and time with the event
            // values.
            alarmDate=fechaMostrar;
            alarmTime=minutosMostrar;
            // The date label is formatted through AppUtils.formatDateLabel, while the time is
            // shown as stored.
            alarmDateText.setText(AppUtils.formatDateLabel(alarmDate));
            alarmTimeText.setText(alarmTime);
        } else {
            avisoPop = 0;
            notifyText.setText(R.string.btnNo);
            alarmLayout.setVisibility(LinearLayout.GONE);
            actionLayout.setVisibility(LinearLayout.GONE);
            melodyLayout.setVisibility(LinearLayout.GONE);
        }

    }

    /**
     * Edits daysMask with seven checkboxes. The mask and its label are rebuilt on OK and are
     * stored only through saveAlarm.
     */
    private void showDaysDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getActivity());

        final View dia = getActivity().getLayoutInflater().inflate(R.layout.dialog_avisos_diasemana, null);

        LinearLayout contentdia = dia.findViewById(R.id.DiasemanaDialog);

        LinearLayout contentCabedia = dia.findViewById(R.id.LayoutCabe);

        // Theme colors for header and body, 1 to 7.
        switch (colorTema) {
            case 1:
                contentCabedia.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.blaBar));
                contentdia.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.blaApp));
                break;
            case 2:
                contentCabedia.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.oliBar));
                contentdia.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.oliApp));
                break;
            case 3:
                contentCabedia.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.verBar));
                contentdia.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.verApp));
                break;
            case 4:
                contentCabedia.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.azuBar));
                contentdia.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.azuApp));
                break;
            case 5:
                contentCabedia.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.narBar));
                contentdia.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.narApp));
                break;
            case 6:
                contentCabedia.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.rojBar));
                contentdia.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.rojApp));
                break;
            case 7:
                contentCabedia.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.negBar));
                contentdia.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.negApp));
                break;
        }

        TextView titdia = dia.findViewById(R.id.TitMenu);
        titdia.setTextSize(this.desTam + 1);
        titdia.setText(R.string.titDiaSemana);

        // dia1 to dia6 map to mask positions 1 to 6, and dia7 to position 0, the SUNDAY slot that
        // recalculateAlarmDates reads.
        final CheckBox dia1=dia.findViewById(R.id.Dia1), dia2=dia.findViewById(R.id.Dia2),  dia3=dia.findViewById(R.id.Dia3);
        final CheckBox dia4=dia.findViewById(R.id.Dia4), dia5=dia.findViewById(R.id.Dia5),  dia6=dia.findViewById(R.id.Dia6);
        final CheckBox dia7=dia.findViewById(R.id.Dia7);

        // substring(n, n+1) reads one mask character. The mask must be at least seven characters
        // long, or these reads throw.
        dia1.setChecked(daysMask.substring(1,2).equals("1"));
        dia1.setTextSize(desTam);
        dia2.setChecked(daysMask.substring(2,3).equals("1"));
        dia2.setTextSize(desTam);
        dia3.setChecked(daysMask.substring(3,4).equals("1"));
        dia3.setTextSize(desTam);
        dia4.setChecked(daysMask.substring(4,5).equals("1"));
        dia4.setTextSize(desTam);
        dia5.setChecked(daysMask.substring(5,6).equals("1"));
        dia5.setTextSize(desTam);
        dia6.setChecked(daysMask.substring(6,7).equals("1"));
        dia6.setTextSize(desTam);
        dia7.setChecked(daysMask.substring(0,1).equals("1"));
        dia7.setTextSize(desTam);

        // OK button tinted for the theme. It is the only control that writes the mask.
        final FloatingActionButton FAB=dia.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(this.getActivity(), colorTema, FAB);

        dialogBuilder.setView(dia);
        final AlertDialog dialog = dialogBuilder.create();

        dialog.show();


        FAB.setOnClickListener(
                v -> {
                    // The dialog closes before the mask is rebuilt; all states are read from the
                    // captured checkboxes.
                    dialog.cancel();

                    // dias collects the label and starts empty.
                    String dias = "", mensajeSi;
                    // La máscara empieza por el día 7 y sigue con los días 1 a 6
                    daysMask = "";
                    // Position 0 comes first, then dia1 to dia6. For example, only dia7 and dia6
                    // checked gives "1000001".
                    daysMask = daysMask + ((dia7.isChecked())? "1" : "0");
                    daysMask = daysMask + ((dia1.isChecked())? "1" : "0");
                    daysMask = daysMask + ((dia2.isChecked())? "1" : "0");
                    daysMask = daysMask + ((dia3.isChecked())? "1" : "0");
                    daysMask = daysMask + ((dia4.isChecked())? "1" : "0");
                    daysMask = daysMask + ((dia5.isChecked())? "1" : "0");
                    daysMask = daysMask + ((dia6.isChecked())? "1" : "0");

                    // Day names are cut to at most three characters for the compact label.
                    mensajeSi=getString(R.string.dia1);
                    if (mensajeSi.length() > 3)  mensajeSi = mensajeSi.substring(0, 3);
                    String dial1=mensajeSi;
                    mensajeSi=getString(R.string.dia2);
                    if (mensajeSi.length() > 3)  mensajeSi = mensajeSi.substring(0, 3);
                    String dial2=mensajeSi;
                    mensajeSi=getString(R.string.dia3);
                    if (mensajeSi.length() > 3)  mensajeSi = mensajeSi.substring(0, 3);
                    String dial3=mensajeSi;
                    mensajeSi=getString(R.string.dia4);
                    if (mensajeSi.length() > 3)  mensajeSi = mensajeSi.substring(0, 3);
                    String dial4=mensajeSi;
                    mensajeSi=getString(R.string.dia5);
                    if (mensajeSi.length() > 3)  mensajeSi = mensajeSi.substring(0, 3);
                    String dial5=mensajeSi;
                    mensajeSi=getString(R.string.dia6);
                    if (mensajeSi.length() > 3)  mensajeSi = mensajeSi.substring(0, 3);
                    String dial6=mensajeSi;
                    mensajeSi=getString(R.string.dia7);
                    if (mensajeSi.length() > 3)  mensajeSi = mensajeSi.substring(0, 3);
                    String dial7=mensajeSi;

                    // The label lists dia1 to dia6 and then dia7 last, each with a leading space.
                    // So "1000001" gives the short dia6 name followed by the short dia7 name, and
                    // a mask with no marked day gives an empty label.
                    if (daysMask.substring(1,2).equals("1")) dias = dias + " " + dial1;
                    if (daysMask.substring(2,3).equals("1")) dias = dias + " " + dial2;
                    if (daysMask.substring(3,4).equals("1")) dias = dias +  " " + dial3;
                    if (daysMask.substring(4,5).equals("1")) dias = dias +  " " + dial4;
                    if (daysMask.substring(5,6).equals("1")) dias = dias +  " " + dial5;
                    if (daysMask.substring(6,7).equals("1")) dias = dias +  " " + dial6;
                    if (daysMask.substring(0,1).equals("1")) dias = dias +  " " + dial7;

                    // Only the label and the field change here; the mask is stored by saveAlarm.
                    daysText.setText(dias);}
        );

    }

    /**
     * Picks the alarm date, starting from alarmDate. On OK, alarmDate becomes the chosen date as
     * dd/MM/yyyy.
     */
    private void showDatePickerDialog() { /*Se pide la fecha al usuario*/
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.getActivity());

        final View datepicker = getActivity().getLayoutInflater().inflate(R.layout.dialog_datepicker, null);

        LinearLayout contentdatepicker = datepicker.findViewById(R.id.DateDialog);

        LinearLayout contentCabedatepicker = datepicker.findViewById(R.id.LayoutCabe);

        // Theme colors for header and body, 1 to 7.
        switch (colorTema) {
            case 1:
                contentCabedatepicker.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.blaBar));
                contentdatepicker.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.blaApp));
                break;
            case 2:
                contentCabedatepicker.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.oliBar));
                contentdatepicker.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.oliApp));
                break;
            case 3:
                contentCabedatepicker.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.verBar));
                contentdatepicker.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.verApp));
                break;
            case 4:
                contentCabedatepicker.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.azuBar));
                contentdatepicker.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.azuApp));
                break;
            case 5:
                contentCabedatepicker.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.narBar));
                contentdatepicker.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.narApp));
                break;
            case 6:
                contentCabedatepicker.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.rojBar));
                contentdatepicker.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.rojApp));
                break;
            case 7:
                contentCabedatepicker.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.negBar));
                contentdatepicker.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.negApp));
                break;
        }

        TextView titdatepicker = datepicker.findViewById(R.id.TitDialog);
        // The date picker title is two sizes above the body text.
        titdatepicker.setTextSize(this.desTam + 2);

        final DatePicker selfecha = datepicker.findViewById(R.id.DatePick);
        // alarmDate tiene el formato dd/MM/yyyy
        final int day = Integer.parseInt(alarmDate.substring(0,2));
        // DatePicker months are 0-based, so "03" becomes 2 here; getMonth()+1 restores it below.
        final int mon =Integer.parseInt(alarmDate.substring(3,5))-1;
        final int year =Integer.parseInt(alarmDate.substring(6,10));
        // Seeds the picker with the current alarm date; the year from characters 6-10 is passed as
        // is.
        selfecha.updateDate(year, mon, day);

        final FloatingActionButton FAB=datepicker.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(this.getActivity(), colorTema, FAB);

        dialogBuilder.setView(datepicker);
        final AlertDialog dialog = dialogBuilder.create();

        dialog.show();


        // The listener is attached after show(), and the dialog closes before the value is read.
        FAB.setOnClickListener(
                v -> {
                    dialog.cancel();


                    String mensajeSi, dia, mes, anio;

                    // Day and month are padded to two digits, so later fixed-offset parsing keeps
                    // working.
                    mensajeSi = Integer.toString(selfecha.getDayOfMonth());
                    dia = (mensajeSi.length()==1) ? "0" + mensajeSi: mensajeSi;
                    mensajeSi = Integer.toString(selfecha.getMonth()+1);
                    mes = (mensajeSi.length()==1) ? "0" + mensajeSi: mensajeSi;
                    mensajeSi = Integer.toString(selfecha.getYear());
                    anio = mensajeSi;

                    mensajeSi = dia + "/" + mes + "/" + anio;

                    // Only memory and the label change; saveAlarm stores the date.
                    alarmDate=mensajeSi;
                    alarmDateText.setText(AppUtils.formatDateLabel(alarmDate));
                }
        );
    }

    /**
     * Same picker used for the event date. On OK, fechaMostrar is replaced and the event label
     * refreshed.
     */
    private void showDatePickerDialog2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_datepicker, null);

        LinearLayout dialogLayout = dialogView.findViewById(R.id.DateDialog);
        LinearLayout laCabe = dialogView.findViewById(R.id.LayoutCabe);
        // Theme colors for header and body, 1 to 7.
        switch (colorTema) {
            case 1: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp)); break;
            case 2: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp)); break;
            case 3: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp)); break;
            case 4: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp)); break;
            case 5: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp)); break;
            case 6: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp)); break;
            case 7: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp)); break;
        }

        TextView tcd = dialogView.findViewById(R.id.TitDialog);
        tcd.setTextSize(desTam + 2);

        DatePicker dp = dialogView.findViewById(R.id.DatePick);
        int day = Integer.parseInt(fechaMostrar.substring(0, 2));
        // 0-based month for DatePicker, as in the alarm date picker.
        int month = Integer.parseInt(fechaMostrar.substring(3, 5)) - 1;
        int year = Integer.parseInt(fechaMostrar.substring(6, 10));
        dp.updateDate(year, month, day);

        FloatingActionButton fabOk = dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), colorTema, fabOk);
        builder.setView(dialogView);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        fabOk.setOnClickListener(v -> {
            alertDialog.cancel();

            String numberDay = Integer.toString(dp.getDayOfMonth());
            if (numberDay.length() == 1) numberDay = "0" + numberDay;

            String numberMonth = Integer.toString(dp.getMonth() + 1);
            if (numberMonth.length() == 1) numberMonth = "0" + numberMonth;

            // The year is used as returned, while day and month are padded; for example day 4 and
            // month 9 give "04/09/" followed by the year.
            String fechaTxt = numberDay + "/" + numberMonth + "/" + dp.getYear();
            fechaMostrar = fechaTxt;
            eventDateText.setText(AppUtils.formatDateLabel(fechaTxt));
        });
    }

    /**
     * Edits the alarm time with a 24-hour TimePicker seeded from alarmTime.
     */
    private void showStartTimePickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_timepicker, null);

        LinearLayout dialogLayout = dialogView.findViewById(R.id.TimerDialog);
        LinearLayout laCabe = dialogView.findViewById(R.id.LayoutCabe);
        // Theme colors for header and body, 1 to 7.
        switch (colorTema) {
            case 1: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp)); break;
            case 2: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp)); break;
            case 3: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp)); break;
            case 4: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp)); break;
            case 5: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp)); break;
            case 6: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp)); break;
            case 7: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp)); break;
        }

        TextView tcd = dialogView.findViewById(R.id.TitDialog);
        tcd.setTextSize(desTam + 1);

        TimePicker tp = dialogView.findViewById(R.id.TimePick);
        // The 24-hour view makes getCurrentHour return 0 to 23, which fits the HH:mm text.
        tp.setIs24HourView(true);

        // alarmTime must be HH:mm; characters 0-2 give the hour and 3-5 the minutes.
        int hour = Integer.parseInt(alarmTime.substring(0, 2));
        int minutes = Integer.parseInt(alarmTime.substring(3, 5));
        tp.setCurrentHour(hour);
        tp.setCurrentMinute(minutes);

        FloatingActionButton fabOk = dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), colorTema, fabOk);
        builder.setView(dialogView);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        fabOk.setOnClickListener(v -> {
            alertDialog.cancel();

            // Single-digit hours and minutes get a leading zero; for example 7 and 5 give "07:05".
            String hourTxt = Integer.toString(tp.getCurrentHour()).length() == 1
                    ? "0" + tp.getCurrentHour()
                    : Integer.toString(tp.getCurrentHour());
            String minutesTxt = Integer.toString(tp.getCurrentMinute()).length() == 1
                    ? "0" + tp.getCurrentMinute()
                    : Integer.toString(tp.getCurrentMinute());

            // Solo actualizamos alarmTime (hora de inicio)
            alarmTime = hourTxt + ":" + minutesTxt;
            // Only memory and the label change until saveAlarm.
            alarmTimeText.setText(alarmTime);
        });
    }

    /**
     * Edits the event time minutosMostrar with the same 24-hour picker; saveAlarm uses the result
     * in the sort key.
     */
    private void showEndTimePickerDialog() {
        // Dialogo para seleccionar hora de fin (minutosMostrar)
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_timepicker, null);

        LinearLayout dialogLayout = dialogView.findViewById(R.id.TimerDialog);
        LinearLayout laCabe = dialogView.findViewById(R.id.LayoutCabe);
        // Theme colors for header and body, 1 to 7.
        switch (colorTema) {
            case 1: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp)); break;
            case 2: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp)); break;
            case 3: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp)); break;
            case 4: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp)); break;
            case 5: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp)); break;
            case 6: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp)); break;
            case 7: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp)); break;
        }

        TextView tcd = dialogView.findViewById(R.id.TitDialog);
        tcd.setTextSize(desTam + 1);

        TimePicker tp = dialogView.findViewById(R.id.TimePick);
        tp.setIs24HourView(true);

        // Seeded from minutosMostrar, which must be HH:mm.
        int hour = Integer.parseInt(minutosMostrar.substring(0, 2));
        int minutes = Integer.parseInt(minutosMostrar.substring(3, 5));
        tp.setCurrentHour(hour);
        tp.setCurrentMinute(minutes);

        FloatingActionButton fabOk = dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), colorTema, fabOk);
        builder.setView(dialogView);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        fabOk.setOnClickListener(v -> {
            alertDialog.cancel();

            // Same two-digit padding as the alarm time picker.
            String hourTxt = Integer.toString(tp.getCurrentHour()).length() == 1
                    ? "0" + tp.getCurrentHour()
                    : Integer.toString(tp.getCurrentHour());
            String minutesTxt = Integer.toString(tp.getCurrentMinute()).length() == 1
                    ? "0" + tp.getCurrentMinute()
                    : Integer.toString(tp.getCurrentMinute());

            // Actualizamos defaultNotes (hora de fin)
            minutosMostrar = hourTxt + ":" + minutesTxt;
            // Only memory and the label change; the value is stored as horaEve and in fechaOrd on
            // save.
            eventTimeText.setText(minutosMostrar);
        });
    }

    /**
     * Lists the stored notification channels. Picking one sets channelName and channelId for this
     * notice, and the add button opens the creation dialog instead.
     */
    private void showNotificationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_notificacion_select, null);

        LinearLayout dialogLayout = dialogView.findViewById(R.id.NotificationDialog);
        LinearLayout laCabe = dialogView.findViewById(R.id.LayoutCabe);

        // Theme colors for header and body, 1 to 7.
        switch (colorTema) {
            case 1: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp)); break;
            case 2: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp)); break;
            case 3: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp)); break;
            case 4: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp)); break;
            case 5: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp)); break;
            case 6: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp)); break;
            case 7: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp)); break;
        }

        TextView tcd = dialogView.findViewById(R.id.TitDialog);
        tcd.setTextSize(desTam + 1);
        tcd.setText(getString(R.string.titNotif));

        // Cargar canales y poblar ListView
        ArrayList<NotificationChannelItem> channelsList = loadNotifChannels();

        ListView lstDialog = dialogView.findViewById(R.id.LstDialog);
        // The adapter may play sound previews and exposes the current one through
        // getCurrentRingtone.
        lstDialog.setAdapter(new NotificationsAdapter(getActivity(), channelsList));

        FloatingActionButton fabMas = dialogView.findViewById(R.id.FabMas);
        AppUtils.setFabBackgroundTint(getActivity(), colorTema, fabMas);
        builder.setView(dialogView);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // Item clicks read the channel object straight from the list by position.
        lstDialog.setOnItemClickListener((parent, view, position, id) -> {
            // dismiss also fires the dismiss listener below, so any preview stops.
            alertDialog.dismiss();
            NotificationChannelItem selected = (NotificationChannelItem) lstDialog.getItemAtPosition(position);
            // Name and id are set together so they stay consistent; saveAlarm writes both.
            channelName = selected.getName();
            channelId = selected.getId();
            melodyText.setText(channelName);
        });

        // Detener el tono en reproduccion al cerrar el dialogo
        alertDialog.setOnDismissListener(dialog1 -> {
            // Runs however the dialog closes. cancel also ends in dismiss, so the add button path
            // stops previews as well.
            Ringtone current = ((NotificationsAdapter) lstDialog.getAdapter()).getCurrentRingtone();
            if (current != null) current.stop();
        });

        fabMas.setOnClickListener(v -> {
            // Closes the list before the creation dialog opens; that dialog applies the new
            // channel itself.
            alertDialog.cancel();
            showNewNotificationDialog();
        });
    }

    /**
     * Nine periodicity rows set periodo from 1 to 9 together with its label. Only option 9 shows
     * the weekday row and locks the action.
     */
    private void showPeriodicityDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout= inflater.inflate(R.layout.dialog_avisos_periodicidad, null);
        final LinearLayout PeriodicidadDialog = layout.findViewById(R.id.PeriodicidadDialog);

        LinearLayout LayoutCabe = layout.findViewById(R.id.LayoutCabe);
        // Theme colors for header and body, 1 to 7.
        switch (colorTema) {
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

        TextView TitMenu = layout.findViewById(R.id.TitMenu);
        TitMenu.setTextSize(desTam+1);
        TitMenu.setText(R.string.titPeriodicidad);

        // Option labels use the body text size.
        TextView Rdb1 = layout.findViewById(R.id.Rdb1);
        Rdb1.setTextSize(desTam);
        TextView Rdb2 = layout.findViewById(R.id.Rdb2);
        Rdb2.setTextSize(desTam);
        TextView Rdb3 = layout.findViewById(R.id.Rdb3);
        Rdb3.setTextSize(desTam);
        TextView Rdb4 = layout.findViewById(R.id.Rdb4);
        Rdb4.setTextSize(desTam);
        TextView Rdb5 = layout.findViewById(R.id.Rdb5);
        Rdb5.setTextSize(desTam);
        TextView Rdb6 = layout.findViewById(R.id.Rdb6);
        Rdb6.setTextSize(desTam);
        TextView Rdb7 = layout.findViewById(R.id.Rdb7);
        Rdb7.setTextSize(desTam);
        TextView Rdb8 = layout.findViewById(R.id.Rdb8);
        Rdb8.setTextSize(desTam);
        TextView Rdb9 = layout.findViewById(R.id.Rdb9);
        Rdb9.setTextSize(desTam);

        // Rows and icons are styled for the theme by AppUtils.
        final LinearLayout OpRdb1 = layout.findViewById(R.id.OpRdb1);
        final LinearLayout OpRdb2 = layout.findViewById(R.id.OpRdb2);
        final LinearLayout OpRdb3 = layout.findViewById(R.id.OpRdb3);
        final LinearLayout OpRdb4 = layout.findViewById(R.id.OpRdb4);
        final LinearLayout OpRdb5 = layout.findViewById(R.id.OpRdb5);
        final LinearLayout OpRdb6 = layout.findViewById(R.id.OpRdb6);
        final LinearLayout OpRdb7 = layout.findViewById(R.id.OpRdb7);
        final LinearLayout OpRdb8 = layout.findViewById(R.id.OpRdb8);
        final LinearLayout OpRdb9 = layout.findViewById(R.id.OpRdb9);
        AppUtils.setDefaultItemBackground(colorTema, OpRdb1);
        AppUtils.setDefaultItemBackground(colorTema, OpRdb2);
        AppUtils.setDefaultItemBackground(colorTema, OpRdb3);
        AppUtils.setDefaultItemBackground(colorTema, OpRdb4);
        AppUtils.setDefaultItemBackground(colorTema, OpRdb5);
        AppUtils.setDefaultItemBackground(colorTema, OpRdb6);
        AppUtils.setDefaultItemBackground(colorTema, OpRdb7);
        AppUtils.setDefaultItemBackground(colorTema, OpRdb8);
        AppUtils.setDefaultItemBackground(colorTema, OpRdb9);

        final ImageView Img1 = layout.findViewById(R.id.OpImg1);
        final ImageView Img2 = layout.findViewById(R.id.OpImg2);
        final ImageView Img3 = layout.findViewById(R.id.OpImg3);
        final ImageView Img4 = layout.findViewById(R.id.OpImg4);
        final ImageView Img5 = layout.findViewById(R.id.OpImg5);
        final ImageView Img6 = layout.findViewById(R.id.OpImg6);
        final ImageView Img7 = layout.findViewById(R.id.OpImg7);
        final ImageView Img8 = layout.findViewById(R.id.OpImg8);
        final ImageView Img9 = layout.findViewById(R.id.OpImg9);
        AppUtils.setContextMenuIcon(colorTema, Img1);
        AppUtils.setContextMenuIcon(colorTema, Img2);
        AppUtils.setContextMenuIcon(colorTema, Img3);
        AppUtils.setContextMenuIcon(colorTema, Img4);
        AppUtils.setContextMenuIcon(colorTema, Img5);
        AppUtils.setContextMenuIcon(colorTema, Img6);
        AppUtils.setContextMenuIcon(colorTema, Img7);
        AppUtils.setContextMenuIcon(colorTema, Img8);
        AppUtils.setContextMenuIcon(colorTema, Img9);

        builder.setView(layout);
        final AlertDialog dialog = builder.create();
        dialog.show();

        // Options 1 to 8 hide the weekday row and enable the action field again after option 9 has
        // locked it.
        OpRdb1.setOnClickListener(v -> {
            dialog.cancel();
            periodo = 1;
            periodText.setText(getString(R.string.rdb1));
            daysLayout.setVisibility(View.GONE);
            actionText.setEnabled(true);
        });

        OpRdb2.setOnClickListener(v -> {
            dialog.cancel();
            periodo = 2;
            periodText.setText(getString(R.string.rdb2));
            daysLayout.setVisibility(View.GONE);
            actionText.setEnabled(true);
        });

        OpRdb3.setOnClickListener(v -> {
            dialog.cancel();
            periodo = 3;
            periodText.setText(getString(R.string.rdb3));
            daysLayout.setVisibility(View.GONE);
            actionText.setEnabled(true);
        });

        OpRdb4.setOnClickListener(v -> {
            dialog.cancel();
            periodo = 4;
            periodText.setText(getString(R.string.rdb4));
            daysLayout.setVisibility(View.GONE);
            actionText.setEnabled(true);
        });

        OpRdb5.setOnClickListener(v -> {
            dialog.cancel();
            periodo = 5;
            periodText.setText(getString(R.string.rdb5));
            daysLayout.setVisibility(View.GONE);
            actionText.setEnabled(true);
        });

        OpRdb6.setOnClickListener(v -> {
            dialog.cancel();
            periodo = 6;
            periodText.setText(getString(R.string.rdb6));
            daysLayout.setVisibility(View.GONE);
            actionText.setEnabled(true);
        });

        OpRdb7.setOnClickListener(v -> {
            dialog.cancel();
            periodo = 7;
            periodText.setText(getString(R.string.rdb7));
            daysLayout.setVisibility(View.GONE);
            actionText.setEnabled(true);
        });

        OpRdb8.setOnClickListener(v -> {
            dialog.cancel();
            periodo = 8;
            periodText.setText(getString(R.string.rdb8));
            daysLayout.setVisibility(View.GONE);
            actionText.setEnabled(true);
        });

        // Weekday period: the weekday row appears, accion is forced to 1 with its label, and the
        // action field is disabled. The action cannot be changed while periodo is 9.
        OpRdb9.setOnClickListener(v -> {
            dialog.cancel();
            periodo = 9;
            periodText.setText(getString(R.string.rdb9));
            daysLayout.setVisibility(View.VISIBLE);
            actionText.setEnabled(true);
            accion=1;
            actionText.setText(getString(R.string.act1));
            actionText.setEnabled(false);
        });
    }

    /**
     * Flips activo; any value other than 0 becomes 0.
     */
    private void toggleWidget() {
        if (activo==0) {
            activo=1;
            widgetText.setText(R.string.btnSi);
        } else {
            activo=0;
            widgetText.setText(R.string.btnNo);
        }
    }

    /**
     * Asks for confirmation, then flags the row deleted instead of removing it.
     */
    private void showDeleteDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View layout= inflater.inflate(R.layout.dialog_eliminar, null);
        final LinearLayout EliminarDialog = layout.findViewById(R.id.EliminarDialog);
        LinearLayout LayoutCabe = layout.findViewById(R.id.LayoutCabe);
        // Theme colors for header and body, 1 to 7.
        switch (colorTema) {
            case 1:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                EliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                EliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.verBar));
                EliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                EliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                EliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                EliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                EliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }
        TextView TitDialog = layout.findViewById(R.id.TitDialog);
        TitDialog.setTextSize(desTam+1);
        TitDialog.setText(getString(R.string.titEliminaAvisos));
        TextView TxtMensaje = layout.findViewById(R.id.TxtMensaje);
        TxtMensaje.setTextSize(desTam);
        // The message uses the same string as the title.
        TxtMensaje.setText(getString(R.string.titEliminaAvisos));
        final FloatingActionButton FabOk = layout.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), colorTema, FabOk);
        builder.setView(layout);
        final AlertDialog dialog = builder.create();
        dialog.show();

        FabOk.setOnClickListener(v -> {
            dialog.cancel();
            // Soft delete: the notice is only flagged as deleted
            SQLiteDatabase dbconnec = DatabaseManager.getInstance().openDatabase();
            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            // isDel is stored as the text 'true', the same value recalculateAlarmDates writes for
            // one-time notices.
            dbconnec.execSQL("UPDATE tAvisos SET timeStamp=?, isDel='true' WHERE codAvi=?",
                    new Object[]{dateFormat.format(date), codAvi});
            DatabaseManager.getInstance().closeDatabase();
            // The row's alarm is cancelled, so the flagged notice keeps no pending alarm.
            AppUtils.cancelAvisoAlarm(codAvi, getActivity());
            // Actualizar appWidget
            AppUtils.updateAviWidgets(getActivity());
            // Marks sync state through AppUtils, as the other write paths do.
            AppUtils.markSincroSynced(getActivity().getApplicationContext());
            // The host is told "deleted" rather than "update".
            listener.onEdit("deleted");
        });
    }

    /**
     * Reads display and security preferences and applies the text size to every label of the form.
     * It needs bindViews to have run, and cargarAviso needs its results.
     */
    private void loadPreferences() {
        SharedPreferences preferenciasApp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // active also decides, in onCreateOptionsMenu, whether the color item is hidden.
        active = preferenciasApp.getBoolean("IsAutoColor", false);
        // temaApp and tamanoTexto are stored as strings and parsed. The defaults "1" and "16"
        // apply when a key is absent, and a non-numeric value throws NumberFormatException.
        colorTema = Integer.parseInt(preferenciasApp.getString("temaApp", "1"));
        mostrar2 = preferenciasApp.getBoolean("IsDelAvi", false);
        // cifrado switches encryption on for both load and save.
        cifrado = preferenciasApp.getBoolean("IsEncript", false);
        claveCif = preferenciasApp.getString("KeyEncript", "");
        // The stored key passes through AppUtils.decodeText before use.
        claveCif = AppUtils.decodeText(claveCif);

        desTam = Integer.parseInt(preferenciasApp.getString("tamanoTexto", "16"));
        // The title field is two sizes above the body text.
        etTitulo.setTextSize(desTam +2);
        eventDateTitle.setTextSize(desTam);
        eventDateText.setTextSize(desTam);
        eventTimeTitle.setTextSize(desTam);
        eventTimeText.setTextSize(desTam);
        widgetTitle.setTextSize(desTam);
        widgetText.setTextSize(desTam);
        periodTitle.setTextSize(desTam);
        periodText.setTextSize(desTam);
        daysTitle.setTextSize(desTam);
        daysText.setTextSize(desTam);
        actionTitle.setTextSize(desTam);
        actionText.setTextSize(desTam);
        notifyTitle.setTextSize(desTam);
        notifyText.setTextSize(desTam);
        alarmDateTitle.setTextSize(desTam);
        alarmDateText.setTextSize(desTam);
        alarmTimeTitle.setTextSize(desTam);
        alarmTimeText.setTextSize(desTam);
        melodyTitle.setTextSize(desTam);
        melodyText.setTextSize(desTam);
        etDetalle.setTextSize(desTam);

        // okButton is tinted here, so bindViews must already have found it.
        AppUtils.setFabBackgroundTint(getActivity(), colorTema, okButton);
        // Enables the options menu; onCreateOptionsMenu relies on active having been read above.
        setHasOptionsMenu(true);
    }

    /**
     * Builds a list of device sounds: alarm sounds first, typed "A", then notification sounds,
     * typed "N".
     */
    private ArrayList<RingtoneItem> loadRingtones() {
        ArrayList<RingtoneItem> list = new ArrayList<>();
        RingtoneItem ltn;
        RingtoneManager manager = new RingtoneManager(getActivity());
        manager.setType(RingtoneManager.TYPE_ALARM);
        // In RingtoneManager cursors, columns 0, 1 and 2 are the id, the title and the base URI,
        // so base + "/" + id gives each sound's URI.
        Cursor cursor = manager.getCursor();
        while (cursor.moveToNext()) {
            ltn = new RingtoneItem();
            ltn.setType("A");
            ltn.setName(cursor.getString(1));
            ltn.setUri(cursor.getString(2) + "/" + cursor.getString(0));
            list.add(ltn);
        }

        // A separate manager reads the notification type in the same way.
        RingtoneManager manager2 = new RingtoneManager(getActivity());
        manager2.setType(RingtoneManager.TYPE_NOTIFICATION);
        Cursor cursor2 = manager2.getCursor();
        while (cursor2.moveToNext()) {
            ltn = new RingtoneItem();
            ltn.setType("N");
            ltn.setName(cursor2.getString(1));
            ltn.setUri(cursor2.getString(2) + "/" + cursor2.getString(0));
            list.add(ltn);
        }

        return list;
    }

    /**
     * Returns every channel row not flagged deleted, sorted by nombre; an empty table gives an
     * empty list.
     */
    private ArrayList<NotificationChannelItem> loadNotifChannels() {
        NotificationChannelItem canal;
        ArrayList<NotificationChannelItem> list = new ArrayList<>();

        SQLiteDatabase dbconnec = DatabaseManager.getInstance().openDatabase();
        String SQL = "SELECT * FROM tNotifCanal WHERE isDel ='false' ORDER BY nombre";
        Cursor cursor = dbconnec.rawQuery(SQL, null);
        // moveToFirst guards the do-while, so an empty result adds nothing.
        if (cursor.moveToFirst()) {
            do {
                canal = new NotificationChannelItem();
                // Columns are read by position, so they follow the column order of tNotifCanal.
                canal.setId(cursor.getString(0));
                canal.setName(cursor.getString(1));
                // Vibration is stored as text; parseBoolean gives true only for "true", ignoring
                // case.
                canal.setVibrate(Boolean.parseBoolean(cursor.getString(2)));
                canal.setLedColor(cursor.getInt(3));
                canal.setRingtoneName(cursor.getString(4));
                canal.setRingtoneUri(cursor.getString(5));
                list.add(canal);
            } while(cursor.moveToNext());
        }
        // Cursor and connection are both closed before returning.
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return list;
    }

    /**
     * Creates a DatabaseHelper and registers it with DatabaseManager. This must happen before any
     * openDatabase call in this fragment.
     */
    private void initDatabase() {
        DatabaseHelper db = new DatabaseHelper(getActivity());
        DatabaseManager.initializeInstance2(db);
    }

    /**
     * Looks up every form view once. getView() is available because onActivityCreated runs after
     * onCreateView has returned the layout.
     */
    private void bindViews() {
        mainLayout = getView().findViewById(R.id.LayoutColor);
        etTitulo = getView().findViewById(R.id.TxtTitulo);
        etDetalle = getView().findViewById(R.id.TxtRemarks);
        iconView = getView().findViewById(R.id.ImgIcono);
        eventDateTitle = getView().findViewById(R.id.TitFechaEve);
        eventDateText = getView().findViewById(R.id.TxtFechaEve);
        eventTimeTitle = getView().findViewById(R.id.TitHoraEve);
        eventTimeText = getView().findViewById(R.id.TxtHoraEve);
        widgetTitle = getView().findViewById(R.id.TitWidget);
        widgetText = getView().findViewById(R.id.TxtWidget);
        periodTitle = getView().findViewById(R.id.TitPeriodicidad);
        periodText = getView().findViewById(R.id.TxtPeriodicidad);
        daysTitle = getView().findViewById(R.id.TitDiaSemana);
        daysText = getView().findViewById(R.id.TxtDiaSemana);
        actionTitle = getView().findViewById(R.id.TitActualiza);
        actionText = getView().findViewById(R.id.TxtActualiza);
        notifyTitle = getView().findViewById(R.id.TitAlarma);
        notifyText = getView().findViewById(R.id.TxtAlarma);
        alarmDateTitle = getView().findViewById(R.id.TitFechaAlarma);
        alarmDateText = getView().findViewById(R.id.TxtFechaAlarma);
        alarmTimeTitle = getView().findViewById(R.id.TitHoraAlarma);
        alarmTimeText = getView().findViewById(R.id.TxtHoraAlarma);
        melodyTitle = getView().findViewById(R.id.TitMelodia);
        melodyText = getView().findViewById(R.id.TxtMelodia);
        // Section containers: the days row follows periodo, and the alarm, action and melody rows
        // follow avisoPop.
        daysLayout = getView().findViewById(R.id.LayoutDiaSemana);
        alarmLayout = getView().findViewById(R.id.LayoutFechaAlarma);
        actionLayout = getView().findViewById(R.id.LayoutHoraAlarma);
        melodyLayout = getView().findViewById(R.id.LayoutMelodia);
        okButton = getView().findViewById(R.id.FabOk);
    }

    /**
     * Loads the row for codAvi into fields and views. Nothing is filled when no row matches.
     */
    private void cargarAviso() {
        // SELECT * is read by position, so every index below depends on the column order of
        // tAvisos.
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(
                "SELECT * FROM tAvisos WHERE codAvi = ? ", new String[]{String.valueOf(codAvi)});
        if (c.moveToFirst()) {
            // Index 1 gives the title and index 20 the detail.
            String strNomAvi = c.getString(1);
            String strDesAvi = c.getString(20);

            // A decryption failure prints the stack trace and leaves the stored text shown as is.
            if (cifrado) {
                try { strNomAvi = CryptoUtil.decryptHex(claveCif, strNomAvi); } catch (Exception e) { e.printStackTrace(); }
                try { strDesAvi = CryptoUtil.decryptHex(claveCif, strDesAvi); } catch (Exception e) { e.printStackTrace(); }
            }

            // Restores the single quotes that were replaced at save time.
            strNomAvi = strNomAvi.replace("´", "'");
            strDesAvi = strDesAvi.replace("´", "'");

            etDetalle.setText(strDesAvi);
            etTitulo.setText(strNomAvi);
            // titulo keeps the decrypted title for the update dialog.
            titulo = strNomAvi;

            iconIndex = c.getInt(2);

            // Index 0 to 83 picks ic_cat_NN; a value outside that range leaves the layout's
            // default image.
            switch (iconIndex) {
                case 0: iconView.setBackgroundResource(R.mipmap.ic_cat_00); break;
                case 1: iconView.setBackgroundResource(R.mipmap.ic_cat_01); break;
                case 2: iconView.setBackgroundResource(R.mipmap.ic_cat_02); break;
                case 3: iconView.setBackgroundResource(R.mipmap.ic_cat_03); break;
                case 4: iconView.setBackgroundResource(R.mipmap.ic_cat_04); break;
                case 5: iconView.setBackgroundResource(R.mipmap.ic_cat_05); break;
                case 6: iconView.setBackgroundResource(R.mipmap.ic_cat_06); break;
                case 7: iconView.setBackgroundResource(R.mipmap.ic_cat_07); break;
                case 8: iconView.setBackgroundResource(R.mipmap.ic_cat_08); break;
                case 9: iconView.setBackgroundResource(R.mipmap.ic_cat_09); break;
                case 10: iconView.setBackgroundResource(R.mipmap.ic_cat_10); break;
                case 11: iconView.setBackgroundResource(R.mipmap.ic_cat_11); break;
                case 12: iconView.setBackgroundResource(R.mipmap.ic_cat_12); break;
                case 13: iconView.setBackgroundResource(R.mipmap.ic_cat_13); break;
                case 14: iconView.setBackgroundResource(R.mipmap.ic_cat_14); break;
                case 15: iconView.setBackgroundResource(R.mipmap.ic_cat_15); break;
                case 16: iconView.setBackgroundResource(R.mipmap.ic_cat_16); break;
                case 17: iconView.setBackgroundResource(R.mipmap.ic_cat_17); break;
                case 18: iconView.setBackgroundResource(R.mipmap.ic_cat_18); break;
                case 19: iconView.setBackgroundResource(R.mipmap.ic_cat_19); break;
                case 20: iconView.setBackgroundResource(R.mipmap.ic_cat_20); break;
                case 21: iconView.setBackgroundResource(R.mipmap.ic_cat_21); break;
                case 22: iconView.setBackgroundResource(R.mipmap.ic_cat_22); break;
                case 23: iconView.setBackgroundResource(R.mipmap.ic_cat_23); break;
                case 24: iconView.setBackgroundResource(R.mipmap.ic_cat_24); break;
                case 25: iconView.setBackgroundResource(R.mipmap.ic_cat_25); break;
                case 26: iconView.setBackgroundResource(R.mipmap.ic_cat_26); break;
                case 27: iconView.setBackgroundResource(R.mipmap.ic_cat_27); break;
                case 28: iconView.setBackgroundResource(R.mipmap.ic_cat_28); break;
                case 29: iconView.setBackgroundResource(R.mipmap.ic_cat_29); break;
                case 30: iconView.setBackgroundResource(R.mipmap.ic_cat_30); break;
                case 31: iconView.setBackgroundResource(R.mipmap.ic_cat_31); break;
                case 32: iconView.setBackgroundResource(R.mipmap.ic_cat_32); break;
                case 33: iconView.setBackgroundResource(R.mipmap.ic_cat_33); break;
                case 34: iconView.setBackgroundResource(R.mipmap.ic_cat_34); break;
                case 35: iconView.setBackgroundResource(R.mipmap.ic_cat_35); break;
                case 36: iconView.setBackgroundResource(R.mipmap.ic_cat_36); break;
                case 37: iconView.setBackgroundResource(R.mipmap.ic_cat_37); break;
                case 38: iconView.setBackgroundResource(R.mipmap.ic_cat_38); break;
                case 39: iconView.setBackgroundResource(R.mipmap.ic_cat_39); break;
                case 40: iconView.setBackgroundResource(R.mipmap.ic_cat_40); break;
                case 41: iconView.setBackgroundResource(R.mipmap.ic_cat_41); break;
                case 42: iconView.setBackgroundResource(R.mipmap.ic_cat_42); break;
                case 43: iconView.setBackgroundResource(R.mipmap.ic_cat_43); break;
                case 44: iconView.setBackgroundResource(R.mipmap.ic_cat_44); break;
                case 45: iconView.setBackgroundResource(R.mipmap.ic_cat_45); break;
                case 46: iconView.setBackgroundResource(R.mipmap.ic_cat_46); break;
                case 47: iconView.setBackgroundResource(R.mipmap.ic_cat_47); break;
                case 48: iconView.setBackgroundResource(R.mipmap.ic_cat_48); break;
                case 49: iconView.setBackgroundResource(R.mipmap.ic_cat_49); break;
                case 50: iconView.setBackgroundResource(R.mipmap.ic_cat_50); break;
                case 51: iconView.setBackgroundResource(R.mipmap.ic_cat_51); break;
                case 52: iconView.setBackgroundResource(R.mipmap.ic_cat_52); break;
                case 53: iconView.setBackgroundResource(R.mipmap.ic_cat_53); break;
                case 54: iconView.setBackgroundResource(R.mipmap.ic_cat_54); break;
                case 55: iconView.setBackgroundResource(R.mipmap.ic_cat_55); break;
                case 56: iconView.setBackgroundResource(R.mipmap.ic_cat_56); break;
                case 57: iconView.setBackgroundResource(R.mipmap.ic_cat_57); break;
                case 58: iconView.setBackgroundResource(R.mipmap.ic_cat_58); break;
                case 59: iconView.setBackgroundResource(R.mipmap.ic_cat_59); break;
                case 60: iconView.setBackgroundResource(R.mipmap.ic_cat_60); break;
                case 61: iconView.setBackgroundResource(R.mipmap.ic_cat_61); break;
                case 62: iconView.setBackgroundResource(R.mipmap.ic_cat_62); break;
                case 63: iconView.setBackgroundResource(R.mipmap.ic_cat_63); break;
                case 64: iconView.setBackgroundResource(R.mipmap.ic_cat_64); break;
                case 65: iconView.setBackgroundResource(R.mipmap.ic_cat_65); break;
                case 66: iconView.setBackgroundResource(R.mipmap.ic_cat_66); break;
                case 67: iconView.setBackgroundResource(R.mipmap.ic_cat_67); break;
                case 68: iconView.setBackgroundResource(R.mipmap.ic_cat_68); break;
                case 69: iconView.setBackgroundResource(R.mipmap.ic_cat_69); break;
                case 70: iconView.setBackgroundResource(R.mipmap.ic_cat_70); break;
                case 71: iconView.setBackgroundResource(R.mipmap.ic_cat_71); break;
                case 72: iconView.setBackgroundResource(R.mipmap.ic_cat_72); break;
                case 73: iconView.setBackgroundResource(R.mipmap.ic_cat_73); break;
                case 74: iconView.setBackgroundResource(R.mipmap.ic_cat_74); break;
                case 75: iconView.setBackgroundResource(R.mipmap.ic_cat_75); break;
                case 76: iconView.setBackgroundResource(R.mipmap.ic_cat_76); break;
                case 77: iconView.setBackgroundResource(R.mipmap.ic_cat_77); break;
                case 78: iconView.setBackgroundResource(R.mipmap.ic_cat_78); break;
                case 79: iconView.setBackgroundResource(R.mipmap.ic_cat_79); break;
                case 80: iconView.setBackgroundResource(R.mipmap.ic_cat_80); break;
                case 81: iconView.setBackgroundResource(R.mipmap.ic_cat_81); break;
                case 82: iconView.setBackgroundResource(R.mipmap.ic_cat_82); break;
                case 83: iconView.setBackgroundResource(R.mipmap.ic_cat_83); break;
            }

            // color keeps the stored code even when auto color overrides what is shown, so
            // saveAlarm writes it back unchanged.
            color = c.getInt(3);
            int iColor = color;
            if (active) {
                // Color chosen by how many days remain until the alarm fechaMostrar
                Calendar fechaActual = Calendar.getInstance();
                // Only year, month and day are set below, so fechaNac keeps the current time of
                // day and the difference is close to a whole number of days.
                Calendar fechaNac = Calendar.getInstance();
                // The text at index 5 is read as dd/MM/yyyy and split at fixed offsets.
                int date = Integer.parseInt(c.getString(5).substring(0, 2));
                int month = Integer.parseInt(c.getString(5).substring(3, 5));
                int year = Integer.parseInt(c.getString(5).substring(6, 10));

                // Calendar months are 0-based, hence month-1.
                fechaNac.set(year, month-1, date);
                // Both instants pass through AppUtils.localTimeMillis before they are subtracted.
                long alarmTime = AppUtils.localTimeMillis(fechaNac);
                long currentTime = AppUtils.localTimeMillis(fechaActual);

                // 86400000 ms make one day; integer division truncates toward zero, so 3.9 days
                // gives 3.
                int diff = (int) ((alarmTime - currentTime) / 86400000L);

                // Later tests override earlier ones: 16 or more days gives 3, 4 to 15 gives 5, 1
                // to 3 gives 18, 0 gives 11 and negative gives 1. For example, diff 2 gives 18.
                iColor = diff < 16 ? 5 : 3;
                if(diff < 4) iColor = 18;
                if(diff < 1) iColor = 11;
                if(diff < 0) iColor = 1;
            }

            // Code 1 uses a themed background from AppUtils, and codes 2 to 30 the drawables
            // lst_fondo_item_colorNN_espera. Any other value leaves the layout default.
            switch (iColor) {
                case 1: AppUtils.setWaitingItemBackground(colorTema, mainLayout); break;
                case 2: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color02_espera); break;
                case 3: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color03_espera); break;
                case 4: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color04_espera); break;
                case 5: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color05_espera); break;
                case 6: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color06_espera); break;
                case 7: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color07_espera); break;
                case 8: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color08_espera); break;
                case 9: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color09_espera); break;
                case 10: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color10_espera); break;
                case 11: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color11_espera); break;
                case 12: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color12_espera); break;
                case 13: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color13_espera); break;
                case 14: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color14_espera); break;
                case 15: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color15_espera); break;
                case 16: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color16_espera); break;
                case 17: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color17_espera); break;
                case 18: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color18_espera); break;
                case 19: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color19_espera); break;
                case 20: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color20_espera); break;
                case 21: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color21_espera); break;
                case 22: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color22_espera); break;
                case 23: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color23_espera); break;
                case 24: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color24_espera); break;
                case 25: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color25_espera); break;
                case 26: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color26_espera); break;
                case 27: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color27_espera); break;
                case 28: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color28_espera); break;
                case 29: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color29_espera); break;
                case 30: mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color30_espera); break;
            }

            // The event date label goes through AppUtils.formatDateLabel, while the time at index
            // 6 is shown as stored.
            fechaMostrar = c.getString(5);
            eventDateText.setText(AppUtils.formatDateLabel(fechaMostrar));

            minutosMostrar = c.getString(6);
            eventTimeText.setText(minutosMostrar);

            // Values 0 and 1 set the label; other values leave it as the layout has it.
            activo = c.getInt(12);
            if(activo == 0) widgetText.setText(R.string.btnNo);
            else if(activo == 1) widgetText.setText(R.string.btnSi);

            // Only period 9 shows the weekday row.
            periodo = c.getInt(13);
            if(periodo == 1){
                periodText.setText(R.string.rdb1); daysLayout.setVisibility(View.GONE);
            }else if(periodo == 2){
                periodText.setText(R.string.rdb2); daysLayout.setVisibility(View.GONE);
            }else if(periodo == 3){
                periodText.setText(R.string.rdb3); daysLayout.setVisibility(View.GONE);
            }else if(periodo == 4){
                periodText.setText(R.string.rdb4); daysLayout.setVisibility(View.GONE);
            }else if(periodo == 5){
                periodText.setText(R.string.rdb5); daysLayout.setVisibility(View.GONE);
            }else if(periodo == 6){
                periodText.setText(R.string.rdb6); daysLayout.setVisibility(View.GONE);
            }else if(periodo == 7){
                periodText.setText(R.string.rdb7); daysLayout.setVisibility(View.GONE);
            }else if(periodo == 8){
                periodText.setText(R.string.rdb8); daysLayout.setVisibility(View.GONE);
            }else if(periodo == 9){
                periodText.setText(R.string.rdb9); daysLayout.setVisibility(View.VISIBLE);
            }

            // Mask from index 11; the label is built as in showDaysDialog, with the names cut to
            // three characters and dia7 last.
            daysMask = c.getString(11);

            String strDias = "";
            String strD1 = getString(R.string.dia1); if(strD1.length() > 3) strD1 = strD1.substring(0, 3);
            String strD2 = getString(R.string.dia2); if(strD2.length() > 3) strD2 = strD2.substring(0, 3);
            String strD3 = getString(R.string.dia3); if(strD3.length() > 3) strD3 = strD3.substring(0, 3);
            String strD4 = getString(R.string.dia4); if(strD4.length() > 3) strD4 = strD4.substring(0, 3);
            String strD5 = getString(R.string.dia5); if(strD5.length() > 3) strD5 = strD5.substring(0, 3);
            String strD6 = getString(R.string.dia6); if(strD6.length() > 3) strD6 = strD6.substring(0, 3);
            String strD7 = getString(R.string.dia7); if(strD7.length() > 3) strD7 = strD7.substring(0, 3);

            if(daysMask.substring(1, 2).equals("1")) strDias = strDias + " " + strD1;
            if(daysMask.substring(2, 3).equals("1")) strDias = strDias + " " + strD2;
            if(daysMask.substring(3, 4).equals("1")) strDias = strDias + " " + strD3;
            if(daysMask.substring(4, 5).equals("1")) strDias = strDias + " " + strD4;
            if(daysMask.substring(5, 6).equals("1")) strDias = strDias + " " + strD5;
            if(daysMask.substring(6, 7).equals("1")) strDias = strDias + " " + strD6;
            if(daysMask.substring(0, 1).equals("1")) strDias = strDias + " " + strD7;
            daysText.setText(strDias);

            // Action label for codes 1 to 5.
            accion = c.getInt(15);
            if(accion == 1) actionText.setText(R.string.act1);
            else if(accion == 2) actionText.setText(R.string.act2);
            else if(accion == 3) actionText.setText(R.string.act3);
            else if(accion == 4) actionText.setText(R.string.act4);
            else if(accion == 5) actionText.setText(R.string.act5);

            // The notification flag sets the visibility of the three alarm sections.
            avisoPop = c.getInt(14);
            if(avisoPop == 0){
                notifyText.setText(R.string.btnNo);
                actionLayout.setVisibility(View.GONE);
                alarmLayout.setVisibility(View.GONE);
                melodyLayout.setVisibility(View.GONE);
            }else if(avisoPop == 1){
                notifyText.setText(R.string.btnSi);
                actionLayout.setVisibility(View.VISIBLE);
                alarmLayout.setVisibility(View.VISIBLE);
                melodyLayout.setVisibility(View.VISIBLE);
            }

            // Alarm date at index 7 and alarm time at index 8.
            alarmDate = c.getString(7);
            alarmDateText.setText(AppUtils.formatDateLabel(alarmDate));

            alarmTime = c.getString(8);
            alarmTimeText.setText(alarmTime);

            // Channel name and id at indexes 9 and 10; the name gets its quotes restored.
            channelName = c.getString(9);
            channelId = c.getString(10);
            channelName = channelName.replace("´", "'");
            melodyText.setText(channelName);

            // Cursor and connection are closed only inside this branch.
            c.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    /**
     * Creates a new notification channel. Name, LED, vibration and sound are chosen in nested
     * dialogs. OK registers the channel with the system from API 26, inserts it into tNotifCanal
     * and selects it for this notice.
     */
    @SuppressLint("InflateParams")
    private void showNewNotificationDialog() {
        // The default sound is an android.resource URI built from the package, type and entry name
        // of R.raw.temple_bell.
        ringtoneUri = String.valueOf(new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(getResources().getResourcePackageName(R.raw.temple_bell))
                .appendPath(getResources().getResourceTypeName(R.raw.temple_bell))
                .appendPath(getResources().getResourceEntryName(R.raw.temple_bell))
                .build());
        ringtoneName = "Temple Bell";
        // Each opening resets vibration to off, matching the label.
        isVibraAvi = false;
        // LED names come from the array LedNom. Entries 0 to 7 label the eight options, and entry
        // 0 is shown at first.
        String[] campLed = getResources().getStringArray(R.array.LedNom);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_notificacion_nueva, null);
        LinearLayout mainBackground = (LinearLayout) dialogView.findViewById(R.id.NuevaNotifiDialog);
        LinearLayout mainForeground = (LinearLayout) dialogView.findViewById(R.id.LayoutCabe);
        // Theme colors for header and body, 1 to 7.
        switch (colorTema) {
            case 1:
                mainForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                mainBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                mainForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                mainBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                mainForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                mainBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                mainForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                mainBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                mainForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                mainBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                mainForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                mainBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                mainForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                mainBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }
        TextView lbNomTmpNot = (TextView) dialogView.findViewById(R.id.TitDialog);
        lbNomTmpNot.setTextSize(desTam + 1);
        TextView lbNomLedNot = (TextView) dialogView.findViewById(R.id.TitLeds);
        lbNomLedNot.setTextSize(desTam);
        TextView lbAvisoVibra = (TextView) dialogView.findViewById(R.id.TitVibrar);
        lbAvisoVibra.setTextSize(desTam);
        TextView lbNomAvisNot = (TextView) dialogView.findViewById(R.id.TitMelodia);
        lbNomAvisNot.setTextSize(desTam);
        EditText etNomTmpNot = (EditText) dialogView.findViewById(R.id.TxtTitulo);
        etNomTmpNot.setTextSize(desTam);
        TextView etNomLedNot = (TextView) dialogView.findViewById(R.id.TxtLeds);
        etNomLedNot.setTextSize(desTam);
        etNomLedNot.setText(campLed[0]);
        TextView etAvisoVibra = (TextView) dialogView.findViewById(R.id.TxtVibrar);
        etAvisoVibra.setTextSize(desTam);
        TextView etNomAvisNot = (TextView) dialogView.findViewById(R.id.TxtMelodia);
        etNomAvisNot.setTextSize(desTam);
        // The sound label starts with the default melody string, matching ringtoneUri above.
        etNomAvisNot.setText(R.string.melodiaPorDefecto);
        FloatingActionButton btn_ok = (FloatingActionButton) dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), colorTema, btn_ok);
        builder.setView(dialogView);
        AlertDialog nuevaNotificacion = builder.create();
        nuevaNotificacion.show();
        // Tapping the LED label opens a dialog with eight radio options.
        etNomLedNot.setOnClickListener(v1 -> {
            AlertDialog.Builder ledBuilder = new AlertDialog.Builder(getActivity());
            View ledView = getActivity().getLayoutInflater().inflate(R.layout.dialog_pref_led, null);
            LinearLayout ledBackground = (LinearLayout) ledView.findViewById(R.id.PrefLed);
            LinearLayout ledForeground = (LinearLayout) ledView.findViewById(R.id.LayoutCabe);
            // The LED dialog uses the same theme colors.
            switch (colorTema) {
                case 1:
                    ledForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                    ledBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                    break;
                case 2:
                    ledForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                    ledBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                    break;
                case 3:
                    ledForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                    ledBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                    break;
                case 4:
                    ledForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                    ledBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                    break;
                case 5:
                    ledForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                    ledBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                    break;
                case 6:
                    ledForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                    ledBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                    break;
                case 7:
                    ledForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                    ledBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                    break;
            }
            TextView ledTitle = (TextView) ledView.findViewById(R.id.TitDialog);
            ledTitle.setTextSize(desTam + 1);
            ledTitle.setText(getString(R.string.summaryLed));
            RadioButton rb_01 = (RadioButton) ledView.findViewById(R.id.Rd01);
            rb_01.setText("     " + campLed[0]);
            rb_01.setTextSize(desTam);
            RadioButton rb_02 = (RadioButton) ledView.findViewById(R.id.Rd02);
            rb_02.setText("     " + campLed[1]);
            rb_02.setTextSize(desTam);
            RadioButton rb_03 = (RadioButton) ledView.findViewById(R.id.Rd03);
            rb_03.setText("     " + campLed[2]);
            rb_03.setTextSize(desTam);
            RadioButton rb_04 = (RadioButton) ledView.findViewById(R.id.Rd04);
            rb_04.setText("     " + campLed[3]);
            rb_04.setTextSize(desTam);
            RadioButton rb_05 = (RadioButton) ledView.findViewById(R.id.Rd05);
            rb_05.setText("     " + campLed[4]);
            rb_05.setTextSize(desTam);
            RadioButton rb_06 = (RadioButton) ledView.findViewById(R.id.Rd06);
            rb_06.setText("     " + campLed[5]);
            rb_06.setTextSize(desTam);
            RadioButton rb_07 = (RadioButton) ledView.findViewById(R.id.Rd07);
            rb_07.setText("     " + campLed[6]);
            rb_07.setTextSize(desTam);
            RadioButton rb_08 = (RadioButton) ledView.findViewById(R.id.Rd08);
            rb_08.setText("     " + campLed[7]);
            rb_08.setTextSize(desTam);
            // The group is cleared and Rd01 checked every time the dialog opens.
            final RadioGroup rg_arr = (RadioGroup) ledView.findViewById(R.id.Gruporb);
            rg_arr.clearCheck();
            rg_arr.check(R.id.Rd01);

            ledBuilder.setView(ledView);
            AlertDialog ledDialog = ledBuilder.create();
            ledDialog.show();
            ledView.findViewById(R.id.FabOk).setOnClickListener(v2 -> {
                final int ledOption;
                String ledName;
                ledDialog.cancel();
                // Radio ids map to options 1 to 8; with nothing checked, option 1 is used.
                switch (rg_arr.getCheckedRadioButtonId()) {
                    case R.id.Rd01:
                        ledOption = 1;
                        break;
                    case R.id.Rd02:
                        ledOption = 2;
                        break;
                    case R.id.Rd03:
                        ledOption = 3;
                        break;
                    case R.id.Rd04:
                        ledOption = 4;
                        break;
                    case R.id.Rd05:
                        ledOption = 5;
                        break;
                    case R.id.Rd06:
                        ledOption = 6;
                        break;
                    case R.id.Rd07:
                        ledOption = 7;
                        break;
                    case R.id.Rd08:
                        ledOption = 8;
                        break;
                    default:
                        ledOption = 1;
                        break;
                }
                // Option n shows LedNom entry n-1; for example option 3 shows entry 2.
                ledName = campLed[ledOption - 1];
                etNomLedNot.setText(ledName);
                tipoLed = ledOption;
            });
        });
        // Tapping the vibration label flips isVibraAvi and its yes or no label.
        etAvisoVibra.setOnClickListener(v1 -> {
            if (isVibraAvi) {
                isVibraAvi = false;
                etAvisoVibra.setText(R.string.btnNo);
            } else {
                isVibraAvi = true;
                etAvisoVibra.setText(R.string.btnSi);
            }
        });
        // Tapping the sound label lists device sounds from loadRingtones; a pick sets ringtoneUri
        // and ringtoneName.
        etNomAvisNot.setOnClickListener(v1 -> {
            AlertDialog.Builder ringtoneBuilder = new AlertDialog.Builder(getActivity());
            View ringtoneView = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_ringtone, null);
            LinearLayout ringtoneBackground = (LinearLayout) ringtoneView.findViewById(R.id.RingToneDialog);
            LinearLayout ringtoneForeground = (LinearLayout) ringtoneView.findViewById(R.id.LayoutCabe);
            switch (colorTema) {
                case 1:
                    ringtoneForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                    ringtoneBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                    break;
                case 2:
                    ringtoneForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                    ringtoneBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                    break;
                case 3:
                    ringtoneForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                    ringtoneBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                    break;
                case 4:
                    ringtoneForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                    ringtoneBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                    break;
                case 5:
                    ringtoneForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                    ringtoneBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                    break;
                case 6:
                    ringtoneForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                    ringtoneBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                    break;
                case 7:
                    ringtoneForeground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                    ringtoneBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                    break;
            }
            TextView ringtoneTitle = (TextView) ringtoneView.findViewById(R.id.TitDialog);
            ringtoneTitle.setTextSize(desTam + 1);
            ringtoneTitle.setText(getString(R.string.titMelodia));
            ArrayList<RingtoneItem> soundsList = loadRingtones();
            final ListView lstRingtones = (ListView) ringtoneView.findViewById(R.id.LstDialog);
            lstRingtones.setAdapter(new RingtonesAdapter(getActivity(), soundsList));

            ringtoneBuilder.setView(ringtoneView);
            AlertDialog ringtoneDialog = ringtoneBuilder.create();
            ringtoneDialog.show();
            // dismiss fires the dismiss listener, which stops any preview.
            lstRingtones.setOnItemClickListener((parent1, itemClicked, position, id) -> {
                ringtoneDialog.dismiss();
                RingtoneItem selected = (RingtoneItem) lstRingtones.getItemAtPosition(position);
                ringtoneUri = selected.getUri();
                ringtoneName = selected.getName();
                etNomAvisNot.setText(ringtoneName);
            });
            // Stop the preview that may still be playing when the picker closes
            ringtoneDialog.setOnDismissListener(dialog -> {
                // Stops the preview once the list closes, by any path.
                RingtonesAdapter adp = (RingtonesAdapter) lstRingtones.getAdapter();
                Ringtone ringtone = adp.getCurrentRingtone();
                if (ringtone != null) ringtone.stop();
            });
        });
        // An empty name keeps the dialog open and does nothing else.
        btn_ok.setOnClickListener(v1 -> {
            String newName = etNomTmpNot.getText().toString();
            if (!newName.equals("")) {
                nuevaNotificacion.dismiss();
                String lowerName = newName.toLowerCase();
                // The channel id is a fixed prefix plus the lowercase name with spaces turned into
                // underscores; for example "My Bell" gives the prefix followed by "my_bell". The
                // same name always gives the same id.
                String idCanal = "miagenda.reminders." + lowerName.replace(" ", "_");
                NotificationManager notificationManager;
                NotificationChannel channel;
                // The system channel is named with the upper-case form of the lowercase name,
                // while the database row keeps newName as typed.
                CharSequence upperName = lowerName.toUpperCase();
                // NotificationChannel exists only from API 26; below that, only the database row
                // and the selection happen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        channel = new NotificationChannel(idCanal, upperName,
                                NotificationManager.IMPORTANCE_HIGH);

                        // The vibration pattern alternates wait and vibrate durations in
                        // milliseconds, starting with a wait.
                        if (isVibraAvi) {
                            channel.enableVibration(true);
                            channel.setVibrationPattern(new long[]{10, 1000, 100, 1000, 100, 1000});
                        } else {
                            channel.enableVibration(false);
                        }

                        // Lights start enabled; option 1 turns them off and options 2 to 8 set a
                        // color resource.
                        channel.enableLights(true);
                        switch (tipoLed) {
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

                        // The sound is played with notification ringtone usage and sonification
                        // content type.
                        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build();
                        // The sound is the URI chosen in the picker, or the bundled default.
                        channel.setSound(Uri.parse(ringtoneUri), audioAttributes);

                        // Registers the channel with the system under idCanal.
                        notificationManager.createNotificationChannel(channel);
                    }
                }
                Date now = new Date();
                String TimeStmp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(now);

                // Quotes are replaced only after the system channel is created, so only the
                // database copy is changed.
                newName = newName.replace("'", "\u00b4");
                ringtoneName = ringtoneName.replace("'", "\u00b4");

                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                // isDel 'false' makes the row visible to loadNotifChannels; the vibration flag and
                // LED option are stored as text.
                db.execSQL("INSERT INTO tNotifCanal (idCanal, nombre, isVibrAvi, ledColor, melodia, uriMelodia, timeStamp, isDel) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{idCanal, newName, String.valueOf(isVibraAvi), String.valueOf(tipoLed),
                                ringtoneName, ringtoneUri, TimeStmp, "false"});
                DatabaseManager.getInstance().closeDatabase();

                // The new channel is selected for this notice in memory only; saveAlarm stores it
                // in tAvisos.
                channelName = newName;
                channelId = idCanal;
                melodyText.setText(channelName);
                AppUtils.markSincroSynced(getActivity().getApplicationContext());
            }
        });
    }

    /**
     * codAvi comes from the "COD" string argument, so the fragment must be created with arguments.
     */
    private void readArguments() {
        Bundle argumentos = getArguments();
        codAvi = argumentos.getString("COD");
    }

    /**
     * Persists only color with a new stamp, then refreshes widgets.
     */
    private void saveAvisoColor() {
        SQLiteDatabase database = DatabaseManager.getInstance().openDatabase();
        Date date = new Date();
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(date);
        database.execSQL("UPDATE tAvisos SET color=?, timeStamp=? WHERE codAvi = ?",
                new Object[]{String.valueOf(color), timeStamp, codAvi});
        DatabaseManager.getInstance().closeDatabase();
        AppUtils.updateAviWidgets(getActivity());
        AppUtils.markSincroSynced(getActivity().getApplicationContext());
    }

    /**
     * Shows 30 color swatches. A tap sets color, repaints mainLayout and writes the code at once
     * through saveAvisoColor.
     */
    private void showColorDialog(){
        // Crea el cuadro de diálogo
        AlertDialog.Builder builderColorDialog = new AlertDialog.Builder(getActivity());
        final View mView = getActivity().getLayoutInflater().inflate(R.layout.dialog_colores_fondo, null);

        // Constantes para el cuadro de diálogo
        final int COLOR_SEL = 1;
        // Codes 1 to 30 equal the swatch numbers, and COLOR_SEL is code 1.
        final int COLOR_02 = 2;
        final int COLOR_03 = 3;
        final int COLOR_04 = 4;
        final int COLOR_05 = 5;
        final int COLOR_06 = 6;
        final int COLOR_07 = 7;
        final int COLOR_08 = 8;
        final int COLOR_09 = 9;
        final int COLOR_10 = 10;
        final int COLOR_11 = 11;
        final int COLOR_12 = 12;
        final int COLOR_13 = 13;
        final int COLOR_14 = 14;
        final int COLOR_15 = 15;
        final int COLOR_16 = 16;
        final int COLOR_17 = 17;
        final int COLOR_18 = 18;
        final int COLOR_19 = 19;
        final int COLOR_20 = 20;
        final int COLOR_21 = 21;
        final int COLOR_22 = 22;
        final int COLOR_23 = 23;
        final int COLOR_24 = 24;
        final int COLOR_25 = 25;
        final int COLOR_26 = 26;
        final int COLOR_27 = 27;
        final int COLOR_28 = 28;
        final int COLOR_29 = 29;
        final int COLOR_30 = 30;

        // Objetos del diálogo
        final LinearLayout LayoutColorDialog = (LinearLayout)mView.findViewById(R.id.ColorFondoDialog);
        final LinearLayout LayoutDialogCabe = (LinearLayout)mView.findViewById(R.id.LayoutCabe);
        TextView itemDialog = (TextView) mView.findViewById(R.id.TitDialog); // Asigna el tamaño de texto
        // Each Color_NN layout pairs with code NN, the same mapping cargarAviso uses.
        LinearLayout Color01 = (LinearLayout)mView.findViewById(R.id.Color_01);
        LinearLayout Color02 = (LinearLayout)mView.findViewById(R.id.Color_02);
        LinearLayout Color03 = (LinearLayout)mView.findViewById(R.id.Color_03);
        LinearLayout Color04 = (LinearLayout)mView.findViewById(R.id.Color_04);
        LinearLayout Color05 = (LinearLayout)mView.findViewById(R.id.Color_05);
        LinearLayout Color06 = (LinearLayout)mView.findViewById(R.id.Color_06);
        LinearLayout Color07 = (LinearLayout)mView.findViewById(R.id.Color_07);
        LinearLayout Color08 = (LinearLayout)mView.findViewById(R.id.Color_08);
        LinearLayout Color09 = (LinearLayout)mView.findViewById(R.id.Color_09);
        LinearLayout Color10 = (LinearLayout)mView.findViewById(R.id.Color_10);
        LinearLayout Color11 = (LinearLayout)mView.findViewById(R.id.Color_11);
        LinearLayout Color12 = (LinearLayout)mView.findViewById(R.id.Color_12);
        LinearLayout Color13 = (LinearLayout)mView.findViewById(R.id.Color_13);
        LinearLayout Color14 = (LinearLayout)mView.findViewById(R.id.Color_14);
        LinearLayout Color15 = (LinearLayout)mView.findViewById(R.id.Color_15);
        LinearLayout Color16 = (LinearLayout)mView.findViewById(R.id.Color_16);
        LinearLayout Color17 = (LinearLayout)mView.findViewById(R.id.Color_17);
        LinearLayout Color18 = (LinearLayout)mView.findViewById(R.id.Color_18);
        LinearLayout Color19 = (LinearLayout)mView.findViewById(R.id.Color_19);
        LinearLayout Color20 = (LinearLayout)mView.findViewById(R.id.Color_20);
        LinearLayout Color21 = (LinearLayout)mView.findViewById(R.id.Color_21);
        LinearLayout Color22 = (LinearLayout)mView.findViewById(R.id.Color_22);
        LinearLayout Color23 = (LinearLayout)mView.findViewById(R.id.Color_23);
        LinearLayout Color24 = (LinearLayout)mView.findViewById(R.id.Color_24);
        LinearLayout Color25 = (LinearLayout)mView.findViewById(R.id.Color_25);
        LinearLayout Color26 = (LinearLayout)mView.findViewById(R.id.Color_26);
        LinearLayout Color27 = (LinearLayout)mView.findViewById(R.id.Color_27);
        LinearLayout Color28 = (LinearLayout)mView.findViewById(R.id.Color_28);
        LinearLayout Color29 = (LinearLayout)mView.findViewById(R.id.Color_29);
        LinearLayout Color30 = (LinearLayout)mView.findViewById(R.id.Color_30);

        // INICIO TEMA APP + TAMAÑO TEXTO DIALOGOS
        switch (colorTema){
            // Theme colors for header and body, 1 to 7.
            case 1:
                LayoutDialogCabe.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.blaBar));
                LayoutColorDialog.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                LayoutDialogCabe.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.oliBar));
                LayoutColorDialog.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                LayoutDialogCabe.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.verBar));
                LayoutColorDialog.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                LayoutDialogCabe.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.azuBar));
                LayoutColorDialog.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                LayoutDialogCabe.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.narBar));
                LayoutColorDialog.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                LayoutDialogCabe.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.rojBar));
                LayoutColorDialog.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                LayoutDialogCabe.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.negBar));
                LayoutColorDialog.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        // The dialog title is one size above the body text.
        itemDialog.setTextSize(desTam+1);
        // FIN TEMA APP + TAMAÑO TEXTO DIALOGOS

        builderColorDialog.setView(mView);
        final AlertDialog alertDialog = builderColorDialog.create();
        alertDialog.show();

        // Listeners
        Color01.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                // Code 1 uses the themed waiting background from AppUtils rather than a numbered
                // drawable, as cargarAviso does.
                color = COLOR_SEL;
                AppUtils.setWaitingItemBackground(colorTema, mainLayout);
                // Written immediately, without waiting for the OK button.
                saveAvisoColor();
            }
        });

        // Codes 2 to 30 each use the drawable lst_fondo_item_colorNN_espera with the same number.
        Color02.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_02;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color02_espera);
                saveAvisoColor();
            }
        });

        Color03.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_03;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color03_espera);
                saveAvisoColor();
            }
        });

        Color04.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_04;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color04_espera);
                saveAvisoColor();
            }
        });

        Color05.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_05;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color05_espera);
                saveAvisoColor();
            }
        });

        Color06.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_06;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color06_espera);
                saveAvisoColor();
            }
        });

        Color07.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_07;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color07_espera);
                saveAvisoColor();
            }
        });

        Color08.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_08;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color08_espera);
                saveAvisoColor();
            }
        });

        Color09.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_09;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color09_espera);
                saveAvisoColor();
            }
        });

        Color10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_10;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color10_espera);
                saveAvisoColor();
            }
        });

        Color11.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_11;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color11_espera);
                saveAvisoColor();
            }
        });

        Color12.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_12;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color12_espera);
                saveAvisoColor();
            }
        });

        Color13.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_13;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color13_espera);
                saveAvisoColor();
            }
        });

        Color14.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_14;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color14_espera);
                saveAvisoColor();
            }
        });

        Color15.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_15;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color15_espera);
                saveAvisoColor();
            }
        });

        Color16.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_16;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color16_espera);
                saveAvisoColor();
            }
        });

        Color17.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_17;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color17_espera);
                saveAvisoColor();
            }
        });

        Color18.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_18;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color18_espera);
                saveAvisoColor();
            }
        });

        Color19.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_19;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color19_espera);
                saveAvisoColor();
            }
        });

        Color20.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_20;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color20_espera);
                saveAvisoColor();
            }
        });

        Color21.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_21;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color21_espera);
                saveAvisoColor();
            }
        });

        Color22.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_22;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color22_espera);
                saveAvisoColor();
            }
        });

        Color23.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_23;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color23_espera);
                saveAvisoColor();
            }
        });

        Color24.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_24;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color24_espera);
                saveAvisoColor();
            }
        });

        Color25.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_25;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color25_espera);
                saveAvisoColor();
            }
        });

        Color26.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_26;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color26_espera);
                saveAvisoColor();
            }
        });

        Color27.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_27;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color27_espera);
                saveAvisoColor();
            }
        });

        Color28.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_28;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color28_espera);
                saveAvisoColor();
            }
        });

        Color29.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_29;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color29_espera);
                saveAvisoColor();
            }
        });

        Color30.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertDialog.cancel();
                color = COLOR_30;
                mainLayout.setBackgroundResource(R.drawable.lst_fondo_item_color30_espera);
                saveAvisoColor();
            }
        });

    }
}
