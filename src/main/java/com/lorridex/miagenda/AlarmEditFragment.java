package com.lorridex.miagenda;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AlarmEditFragment extends Fragment {

    interface EditCallback {
        void onEdit(String mensaje);
    }

    private static EditCallback NO_LISTENER = mensaje -> {
        // no-op
    };

    private String alarmDate;
    private TextView alarmTimeTitle;
    private TextView alarmTimeText;
    private String alarmTime;
    private TextView melodyTitle;
    private TextView melodyText;
    private String extra1;
    private String extra2;
    private EditText etDetalle;
    private LinearLayout alarmLayout;
    private LinearLayout daysLayout;
    private LinearLayout actionLayout;
    private LinearLayout melodyLayout;
    private FloatingActionButton okButton;
    private int desTam;
    private boolean cifrado;
    private String claveCif;
    private boolean mostrar2;
    private boolean modificado;
    private int color;
    private int colorTema;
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
    private String fechaMostrar;
    private TextView eventTimeTitle;
    private TextView eventTimeText;
    private String minutosMostrar;
    private TextView widgetTitle;
    private TextView widgetText;
    private int activo;
    private TextView periodTitle;
    private TextView periodText;
    private int periodo;
    private TextView daysTitle;
    private TextView daysText;
    private String daysMask;
    private TextView actionTitle;
    private TextView actionText;
    private int accion;
    private TextView notifyTitle;
    private TextView notifyText;
    private int avisoPop;
    private TextView alarmDateTitle;
    private TextView alarmDateText;

    private EditCallback listener = NO_LISTENER;

    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_avisos_actualiza, null);

        LinearLayout layoutCabe = dialogView.findViewById(R.id.LayoutCabe);
        LinearLayout updateDialog = dialogView.findViewById(R.id.ActualizaDialog);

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
        text1.setTextSize(desTam + 1);
        TextView text2 = dialogView.findViewById(R.id.TxtMensaje);
        text2.setTextSize(desTam);
        text2.setText(titulo);

        FloatingActionButton okButton = dialogView.findViewById(R.id.FabOk);

        AppUtils.setFabBackgroundTint(getActivity(), colorTema, okButton);

        builder.setView(dialogView);

        final AlertDialog alert = builder.create();

        alert.show();

        okButton.setOnClickListener(v -> {
            alert.cancel();

            recalculateAlarmDates();

        });
    }

    private void saveAlarm() {

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(etTitulo.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

        String sFormato = "yyyyMMddHHmmss";
        SimpleDateFormat formato = new SimpleDateFormat(sFormato, Locale.US);
        Date dFecha = new Date();
        String dateTimeStamp = formato.format(dFecha);

        titulo = etTitulo.getText().toString();
        titulo = titulo.replace("'", "\u00B4");// carácter raro
        String detalle = etDetalle.getText().toString();
        detalle = detalle.replace("'", "\u00B4");// carácter raro
        extra1 = extra1.replace("'", "\u00B4");// carácter raro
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

        String fArray = fechaMostrar.substring(6, 10) + fechaMostrar.substring(3, 5)
                + fechaMostrar.substring(0, 2) + minutosMostrar;

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        db.execSQL("UPDATE tAvisos SET titulo = ?, icono = ?, color = ?, fechaOrd = ?, fechaEve = ?," +
                " horaEve = ?, fechaAvi = ?, horaAvi = ?, melodia = ?, uriMelodia = ?," +
                " diasAlarm = ?, widget = ?, period = ?, notifi = ?, procesaAvi = ?," +
                " timeStamp = ?, remarks = ? WHERE codAvi = ?",
                new Object[]{titulo, String.valueOf(iconIndex), String.valueOf(color), fArray, fechaMostrar,
                        minutosMostrar, alarmDate, alarmTime, extra1, extra2,
                        daysMask, String.valueOf(activo), String.valueOf(periodo), String.valueOf(avisoPop),
                        String.valueOf(accion), dateTimeStamp, detalle, codAvi});
        DatabaseManager.getInstance().closeDatabase();

        AppUtils.cancelAvisoAlarm(codAvi, getActivity());

        if (avisoPop == 1) {
            AppUtils.scheduleAvisoAlarm(codAvi, alarmDate, alarmTime, getActivity());
        }
        AppUtils.updateAviWidgets(getActivity());

        AppUtils.markSincroSynced(getActivity().getApplicationContext());

        listener.onEdit("update");
    }

    private void setupListeners() {
        iconView.setOnClickListener(v -> showIconDialog());
        alarmDateText.setOnClickListener(v -> showDatePickerDialog());
        alarmTimeText.setOnClickListener(v -> showStartTimePickerDialog());
        eventDateText.setOnClickListener(v -> showDatePickerDialog2());
        eventTimeText.setOnClickListener(v -> showEndTimePickerDialog());
        daysText.setOnClickListener(v -> showDaysDialog());
        actionText.setOnClickListener(v -> showActionDialog());
        widgetText.setOnClickListener(v -> toggleWidget());
        notifyText.setOnClickListener(v -> toggleSections());
        melodyText.setOnClickListener(v -> showNotificationDialog());
        periodText.setOnClickListener(v -> showPeriodicityDialog());
    }

    private void bindSaveListener() {
        okButton.setOnClickListener(view -> saveAlarm());
    }

    private void recalculateAlarmDates() {
        String sFormato = "yyyyMMddHHmmss";
        SimpleDateFormat formato = new SimpleDateFormat(sFormato, Locale.US);
        Date dFechaSis = new Date();
        String dateTimeStamp = formato.format(dFechaSis);

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        int actual_eve_aux_dia = Integer.parseInt((fechaMostrar.substring(0, 2)));
        int actual_eve_aux_mes = Integer.parseInt((fechaMostrar.substring(3, 5)));
        int actual_eve_aux_ano = Integer.parseInt((fechaMostrar.substring(6, 10)));

        int actual_avi_aux_dia = Integer.parseInt((alarmDate.substring(0, 2)));
        int actual_avi_aux_mes = Integer.parseInt((alarmDate.substring(3, 5)));
        int actual_avi_aux_ano = Integer.parseInt((alarmDate.substring(6, 10)));

        //Una única vez
        if (periodo == 1) {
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
            actual_eve_aux_ano = actual_eve_aux_ano + 1;
            actual_avi_aux_ano = actual_avi_aux_ano + 1;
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
            db.execSQL("UPDATE tAvisos SET fechaEve = ?, fechaAvi = ?, fechaOrd = ?, timeStamp = ? WHERE codAvi = ?",
                    new Object[]{nuevaFechaEve, nuevaFechaAvi, fArray, dateTimeStamp, codAvi});
        }

        //Semestral
        if (periodo == 3) {
            actual_eve_aux_mes = actual_eve_aux_mes + 6;
            actual_avi_aux_mes = actual_avi_aux_mes + 6;
            if (actual_eve_aux_mes > 12) {
                actual_eve_aux_mes = actual_eve_aux_mes - 12;
                actual_eve_aux_ano = actual_eve_aux_ano + 1;
            }
            if (actual_avi_aux_mes > 12) {
                actual_avi_aux_mes = actual_avi_aux_mes - 12;
                actual_avi_aux_ano = actual_avi_aux_ano + 1;
            }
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
            db.execSQL("UPDATE tAvisos SET fechaEve = ?, fechaAvi = ?, fechaOrd = ?, timeStamp = ? WHERE codAvi = ?",
                    new Object[]{nuevaFechaEve, nuevaFechaAvi, fArray, dateTimeStamp, codAvi});
        }

        //Trimestral
        if (periodo == 4) {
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
            db.execSQL("UPDATE tAvisos SET fechaEve = ?, fechaAvi = ?, fechaOrd = ?, timeStamp = ? WHERE codAvi = ?",
                    new Object[]{nuevaFechaEve, nuevaFechaAvi, fArray, dateTimeStamp, codAvi});
        }

        //Bimensual
        if (periodo == 5) {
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
            db.execSQL("UPDATE tAvisos SET fechaEve = ?, fechaAvi = ?, fechaOrd = ?, timeStamp = ? WHERE codAvi = ?",
                    new Object[]{nuevaFechaEve, nuevaFechaAvi, fArray, dateTimeStamp, codAvi});
        }

        //Mensual
        if (periodo == 6) {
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
            db.execSQL("UPDATE tAvisos SET fechaEve = ?, fechaAvi = ?, fechaOrd = ?, timeStamp = ? WHERE codAvi = ?",
                    new Object[]{nuevaFechaEve, nuevaFechaAvi, fArray, dateTimeStamp, codAvi});
        }

        //Quincenal
        if (periodo == 7) {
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
            boolean ok = false;
            do {
                eventDate.add(Calendar.DATE, 14);//Suma una quincena
                alarmDateCal.add(Calendar.DATE, 14);//Suma una quincena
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

        //Semanal
        if (periodo == 8) {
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
            do {
                eventDate.add(Calendar.DATE, 1);//Suma un día
                alarmDateCal.add(Calendar.DATE, 1);//Suma un día
                int dSemana = eventDate.get(Calendar.DAY_OF_WEEK);
                String s = daysMask.substring((dSemana - 1), dSemana);
                if (s.equals("1")) {//Día marcado en la máscara
                    Date dFechaAct = new Date();
                    ok = (eventDate.getTime().after(dFechaAct));
                }
            } while (ok != true);
            fechaMostrar = sdf.format(eventDate.getTime());
            alarmDate = sdf.format(alarmDateCal.getTime());
            String eve_aux_dia = fechaMostrar.substring(0, 2);
            String eve_aux_mes = fechaMostrar.substring(3, 5);
            String eve_aux_ano = fechaMostrar.substring(6, 10);
            String fArray = eve_aux_ano + eve_aux_mes + eve_aux_dia + minutosMostrar;

            db.execSQL("UPDATE tAvisos SET fechaEve = ?, fechaAvi = ?, fechaOrd = ?, timeStamp = ? WHERE codAvi = ?",
                    new Object[]{fechaMostrar, alarmDate, fArray, dateTimeStamp, codAvi});
        }

        DatabaseManager.getInstance().closeDatabase();

        AppUtils.cancelAvisoAlarm(codAvi, getActivity());

        if (avisoPop == 1) {
            AppUtils.scheduleAvisoAlarm(codAvi, alarmDate, alarmTime, getActivity());
        }
        AppUtils.updateAviWidgets(getActivity());

        AppUtils.markSincroSynced(getActivity().getApplicationContext());

        listener.onEdit("update");
    }

}
