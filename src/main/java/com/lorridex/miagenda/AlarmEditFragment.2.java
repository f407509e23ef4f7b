package com.lorridex.miagenda;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class AlarmEditFragment extends Fragment {
    private int colorTheme;

    private String date;

    private String daysMask;
    private int accion, avisoPrevio;
    private LinearLayout dateAlarmLayout, hourAlarmLayout;
    private LinearLayout layoutAviso3;
    private TextView alarmText, actionView, dateAlarmText, hourAlarmText, dateLabel;
    private String alarmDate, alarmTime, defaultNotes;
    private int textSize;


    private void showActionDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.l());

        final View alert = l().getLayoutInflater().inflate(R.layout.dialog_avisos_cuando_actualizar, null);

        LinearLayout contentActualiza = alert.findViewById(R.id.CuandoActualizarDialog);

        LinearLayout contentCabeActualiza = alert.findViewById(R.id.LayoutCabe);

        switch (colorTheme) {
            case 1:
                contentCabeActualiza.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.blaBar));
                contentActualiza.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.blaApp));
                break;
            case 2:
                contentCabeActualiza.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.oliBar));
                contentActualiza.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.oliApp));
                break;
            case 3:
                contentCabeActualiza.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.verBar));
                contentActualiza.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.verApp));
                break;
            case 4:
                contentCabeActualiza.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.azuBar));
                contentActualiza.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.azuApp));
                break;
            case 5:
                contentCabeActualiza.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.narBar));
                contentActualiza.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.narApp));
                break;
            case 6:
                contentCabeActualiza.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.rojBar));
                contentActualiza.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.rojApp));
                break;
            case 7:
                contentCabeActualiza.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.negBar));
                contentActualiza.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.negApp));
                break;
        }

        TextView titActualiza = alert.findViewById(R.id.TitMenu);
        titActualiza.setTextSize(this.textSize + 1);
        titActualiza.setText(R.string.titActualiza);

        TextView txToken = alert.findViewById(R.id.Act1);
        txToken.setTextSize(this.textSize);
        txToken = alert.findViewById(R.id.Act2);
        txToken.setTextSize(this.textSize);
        txToken = alert.findViewById(R.id.Act3);
        txToken.setTextSize(this.textSize);
        txToken = alert.findViewById(R.id.Act4);
        txToken.setTextSize(this.textSize);
        txToken = alert.findViewById(R.id.Act5);
        txToken.setTextSize(this.textSize);


        LinearLayout paTok1 = alert.findViewById(R.id.OpAct1);
        LinearLayout paTok2 = alert.findViewById(R.id.OpAct2);
        LinearLayout paTok3 = alert.findViewById(R.id.OpAct3);
        LinearLayout paTok4 = alert.findViewById(R.id.OpAct4);
        LinearLayout paTok5 = alert.findViewById(R.id.OpAct5);

        AppUtils.setDefaultItemBackground(colorTheme, paTok1);
        AppUtils.setDefaultItemBackground(colorTheme, paTok2);
        AppUtils.setDefaultItemBackground(colorTheme, paTok3);
        AppUtils.setDefaultItemBackground(colorTheme, paTok4);
        AppUtils.setDefaultItemBackground(colorTheme, paTok5);

        ImageView isettUnl = alert.findViewById(R.id.OpImg1);
        ImageView isettDat = alert.findViewById(R.id.OpImg2);
        ImageView isettLim = alert.findViewById(R.id.OpImg3);
        ImageView isettPas = alert.findViewById(R.id.OpImg4);
        ImageView isettTok = alert.findViewById(R.id.OpImg5);

        AppUtils.setContextMenuIcon(colorTheme, isettUnl);
        AppUtils.setContextMenuIcon(colorTheme, isettDat);
        AppUtils.setContextMenuIcon(colorTheme, isettLim);
        AppUtils.setContextMenuIcon(colorTheme, isettPas);
        AppUtils.setContextMenuIcon(colorTheme, isettTok);

        dialogBuilder.setView(alert);
        final AlertDialog dialog = dialogBuilder.create();

        dialog.show();


        paTok1.setOnClickListener(
                v -> {
                    dialog.cancel();
                    accion = 1;
                    actionView.setText(getString(R.string.act1));
                }
        );
        paTok2.setOnClickListener(
                v -> {
                    dialog.cancel();
                    accion = 2;
                    actionView.setText(getString(R.string.act2));
                }
        );
        paTok3.setOnClickListener(
                v -> {
                    dialog.cancel();
                    accion = 3;
                    actionView.setText(getString(R.string.act3));
                }
        );
        paTok4.setOnClickListener(
                v -> {
                    dialog.cancel();
                    accion = 4;
                    actionView.setText(getString(R.string.act4));
                }
        );
        paTok5.setOnClickListener(
                v -> {
                    dialog.cancel();
                    accion = 5;
                    actionView.setText(getString(R.string.act5));
                }
        );
    }

    private void toggleSections(){
        if (avisoPrevio == 0) {
            avisoPrevio = 1;
            alarmText.setText(R.string.btnSi);
            dateAlarmLayout.setVisibility(LinearLayout.VISIBLE);
            hourAlarmLayout.setVisibility(LinearLayout.VISIBLE);
            layoutAviso3.setVisibility(LinearLayout.VISIBLE);
            alarmDate=date;
            alarmTime=defaultNotes;
            dateAlarmText.setText(AppUtils.formatDateLabel(alarmDate));
            hourAlarmText.setText(alarmTime);
        } else {
            avisoPrevio = 0;
            alarmText.setText(R.string.btnNo);
            dateAlarmLayout.setVisibility(LinearLayout.GONE);
            hourAlarmLayout.setVisibility(LinearLayout.GONE);
            layoutAviso3.setVisibility(LinearLayout.GONE);
        }

    }

    private void showDaysDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.l());

        final View dia = l().getLayoutInflater().inflate(R.layout.dialog_avisos_diasemana, null);

        LinearLayout contentdia = dia.findViewById(R.id.DiasemanaDialog);

        LinearLayout contentCabedia = dia.findViewById(R.id.LayoutCabe);

        switch (colorTheme) {
            case 1:
                contentCabedia.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.blaBar));
                contentdia.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.blaApp));
                break;
            case 2:
                contentCabedia.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.oliBar));
                contentdia.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.oliApp));
                break;
            case 3:
                contentCabedia.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.verBar));
                contentdia.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.verApp));
                break;
            case 4:
                contentCabedia.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.azuBar));
                contentdia.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.azuApp));
                break;
            case 5:
                contentCabedia.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.narBar));
                contentdia.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.narApp));
                break;
            case 6:
                contentCabedia.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.rojBar));
                contentdia.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.rojApp));
                break;
            case 7:
                contentCabedia.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.negBar));
                contentdia.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.negApp));
                break;
        }

        TextView titdia = dia.findViewById(R.id.TitMenu);
        titdia.setTextSize(this.textSize + 1);
        titdia.setText(R.string.titDiaSemana);

        final CheckBox dia1=dia.findViewById(R.id.Dia1), dia2=dia.findViewById(R.id.Dia2),  dia3=dia.findViewById(R.id.Dia3);
        final CheckBox dia4=dia.findViewById(R.id.Dia4), dia5=dia.findViewById(R.id.Dia5),  dia6=dia.findViewById(R.id.Dia6);
        final CheckBox dia7=dia.findViewById(R.id.Dia7);

        dia1.setChecked(daysMask.substring(1,2).equals("1"));
        dia1.setTextSize(textSize);
        dia2.setChecked(daysMask.substring(2,3).equals("1"));
        dia2.setTextSize(textSize);
        dia3.setChecked(daysMask.substring(3,4).equals("1"));
        dia3.setTextSize(textSize);
        dia4.setChecked(daysMask.substring(4,5).equals("1"));
        dia4.setTextSize(textSize);
        dia5.setChecked(daysMask.substring(5,6).equals("1"));
        dia5.setTextSize(textSize);
        dia6.setChecked(daysMask.substring(6,7).equals("1"));
        dia6.setTextSize(textSize);
        dia7.setChecked(daysMask.substring(0,1).equals("1"));
        dia7.setTextSize(textSize);

        final FloatingActionButton FAB=dia.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(this.l(), colorTheme, FAB);

        dialogBuilder.setView(dia);
        final AlertDialog dialog = dialogBuilder.create();

        dialog.show();


        FAB.setOnClickListener(
                v -> {
                    dialog.cancel();

                    String dias = "", mensajeSi;
                    // La máscara empieza por el día 7 y sigue con los días 1 a 6
                    daysMask = "";
                    daysMask = daysMask + ((dia7.isChecked())? "1" : "0");
                    daysMask = daysMask + ((dia1.isChecked())? "1" : "0");
                    daysMask = daysMask + ((dia2.isChecked())? "1" : "0");
                    daysMask = daysMask + ((dia3.isChecked())? "1" : "0");
                    daysMask = daysMask + ((dia4.isChecked())? "1" : "0");
                    daysMask = daysMask + ((dia5.isChecked())? "1" : "0");
                    daysMask = daysMask + ((dia6.isChecked())? "1" : "0");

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

                    if (daysMask.substring(1,2).equals("1")) dias = dias + " " + dial1;
                    if (daysMask.substring(2,3).equals("1")) dias = dias + " " + dial2;
                    if (daysMask.substring(3,4).equals("1")) dias = dias +  " " + dial3;
                    if (daysMask.substring(4,5).equals("1")) dias = dias +  " " + dial4;
                    if (daysMask.substring(5,6).equals("1")) dias = dias +  " " + dial5;
                    if (daysMask.substring(6,7).equals("1")) dias = dias +  " " + dial6;
                    if (daysMask.substring(0,1).equals("1")) dias = dias +  " " + dial7;

                    dateLabel.setText(dias);}
        );

    }

    private void showDatePickerDialog() { /*Se pide la fecha al usuario*/
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this.l());

        final View datepicker = l().getLayoutInflater().inflate(R.layout.dialog_datepicker, null);

        LinearLayout contentdatepicker = datepicker.findViewById(R.id.DateDialog);

        LinearLayout contentCabedatepicker = datepicker.findViewById(R.id.LayoutCabe);

        switch (colorTheme) {
            case 1:
                contentCabedatepicker.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.blaBar));
                contentdatepicker.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.blaApp));
                break;
            case 2:
                contentCabedatepicker.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.oliBar));
                contentdatepicker.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.oliApp));
                break;
            case 3:
                contentCabedatepicker.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.verBar));
                contentdatepicker.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.verApp));
                break;
            case 4:
                contentCabedatepicker.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.azuBar));
                contentdatepicker.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.azuApp));
                break;
            case 5:
                contentCabedatepicker.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.narBar));
                contentdatepicker.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.narApp));
                break;
            case 6:
                contentCabedatepicker.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.rojBar));
                contentdatepicker.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.rojApp));
                break;
            case 7:
                contentCabedatepicker.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.negBar));
                contentdatepicker.setBackgroundColor(ContextCompat.getColor(this.l(), R.color.negApp));
                break;
        }

        TextView titdatepicker = datepicker.findViewById(R.id.TitDialog);
        titdatepicker.setTextSize(this.textSize + 2);

        final DatePicker selfecha = datepicker.findViewById(R.id.DatePick);
        // alarmDate tiene el formato dd/MM/yyyy
        final int day = Integer.parseInt(alarmDate.substring(0,2));
        final int mon =Integer.parseInt(alarmDate.substring(3,5))-1;
        final int year =Integer.parseInt(alarmDate.substring(6,10));
        selfecha.updateDate(year, mon, day);

        final FloatingActionButton FAB=datepicker.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(this.l(), colorTheme, FAB);

        dialogBuilder.setView(datepicker);
        final AlertDialog dialog = dialogBuilder.create();

        dialog.show();


        FAB.setOnClickListener(
                v -> {
                    dialog.cancel();


                    String mensajeSi, dia, mes, anio;

                    mensajeSi = Integer.toString(selfecha.getDayOfMonth());
                    dia = (mensajeSi.length()==1) ? "0" + mensajeSi: mensajeSi;
                    mensajeSi = Integer.toString(selfecha.getMonth()+1);
                    mes = (mensajeSi.length()==1) ? "0" + mensajeSi: mensajeSi;
                    mensajeSi = Integer.toString(selfecha.getYear());
                    anio = mensajeSi;

                    mensajeSi = dia + "/" + mes + "/" + anio;

                    alarmDate=mensajeSi;
                    dateAlarmText.setText(AppUtils.formatDateLabel(alarmDate));
                }
        );
    }
}
