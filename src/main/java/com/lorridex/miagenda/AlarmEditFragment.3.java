package com.lorridex.miagenda;

import android.app.AlertDialog;
import android.media.Ringtone;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.util.ArrayList;

public class AlarmEditFragment extends Fragment {

    // Views
    private TextView dateText2;  // 📅 fecha
    private TextView hourAlarmText;  // 🕒 hora de inicio
    private TextView endTimeView;   // ⏳ hora de fin
    private TextView eventDateLabel;
    private int textSize;
    // Vars
    private int colorTheme;
    private String descripcion;
    private String defaultNotes;
    private String alarmTime;
    private String date;
    private String channelId;


    private void showDatePickerDialog2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_datepicker, null);

        LinearLayout dialogLayout = dialogView.findViewById(R.id.DateDialog);
        LinearLayout laCabe = dialogView.findViewById(R.id.LayoutCabe);
        switch (colorTheme) {
            case 1: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp)); break;
            case 2: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp)); break;
            case 3: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp)); break;
            case 4: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp)); break;
            case 5: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp)); break;
            case 6: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp)); break;
            case 7: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp)); break;
        }

        TextView tcd = dialogView.findViewById(R.id.TitDialog);
        tcd.setTextSize(textSize + 2);

        DatePicker dp = dialogView.findViewById(R.id.DatePick);
        int day = Integer.parseInt(date.substring(0, 2));
        int month = Integer.parseInt(date.substring(3, 5)) - 1;
        int year = Integer.parseInt(date.substring(6, 10));
        dp.updateDate(year, month, day);

        FloatingActionButton fabOk = dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), colorTheme, fabOk);
        builder.setView(dialogView);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        fabOk.setOnClickListener(v -> {
            alertDialog.cancel();

            String numberDay = Integer.toString(dp.getDayOfMonth());
            if (numberDay.length() == 1) numberDay = "0" + numberDay;

            String numberMonth = Integer.toString(dp.getMonth() + 1);
            if (numberMonth.length() == 1) numberMonth = "0" + numberMonth;

            String fechaTxt = numberDay + "/" + numberMonth + "/" + dp.getYear();
            date = fechaTxt;
            dateText2.setText(AppUtils.formatDateLabel(fechaTxt));
        });
    }

    private void showStartTimePickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_timepicker, null);

        LinearLayout dialogLayout = dialogView.findViewById(R.id.TimerDialog);
        LinearLayout laCabe = dialogView.findViewById(R.id.LayoutCabe);
        switch (colorTheme) {
            case 1: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp)); break;
            case 2: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp)); break;
            case 3: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp)); break;
            case 4: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp)); break;
            case 5: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp)); break;
            case 6: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp)); break;
            case 7: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp)); break;
        }

        TextView tcd = dialogView.findViewById(R.id.TitDialog);
        tcd.setTextSize(textSize + 1);

        TimePicker tp = dialogView.findViewById(R.id.TimePick);
        tp.setIs24HourView(true);

        int hour = Integer.parseInt(alarmTime.substring(0, 2));
        int minutes = Integer.parseInt(alarmTime.substring(3, 5));
        tp.setCurrentHour(hour);
        tp.setCurrentMinute(minutes);

        FloatingActionButton fabOk = dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), colorTheme, fabOk);
        builder.setView(dialogView);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        fabOk.setOnClickListener(v -> {
            alertDialog.cancel();

            String hourTxt = Integer.toString(tp.getCurrentHour()).length() == 1
                    ? "0" + tp.getCurrentHour()
                    : Integer.toString(tp.getCurrentHour());
            String minutesTxt = Integer.toString(tp.getCurrentMinute()).length() == 1
                    ? "0" + tp.getCurrentMinute()
                    : Integer.toString(tp.getCurrentMinute());

            // Solo actualizamos alarmTime (hora de inicio)
            alarmTime = hourTxt + ":" + minutesTxt;
            hourAlarmText.setText(alarmTime);
        });
    }

    private void showEndTimePickerDialog() {
        // Dialogo para seleccionar hora de fin (defaultNotes)
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_timepicker, null);

        LinearLayout dialogLayout = dialogView.findViewById(R.id.TimerDialog);
        LinearLayout laCabe = dialogView.findViewById(R.id.LayoutCabe);
        switch (colorTheme) {
            case 1: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp)); break;
            case 2: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp)); break;
            case 3: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp)); break;
            case 4: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp)); break;
            case 5: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp)); break;
            case 6: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp)); break;
            case 7: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp)); break;
        }

        TextView tcd = dialogView.findViewById(R.id.TitDialog);
        tcd.setTextSize(textSize + 1);

        TimePicker tp = dialogView.findViewById(R.id.TimePick);
        tp.setIs24HourView(true);

        int hour = Integer.parseInt(defaultNotes.substring(0, 2));
        int minutes = Integer.parseInt(defaultNotes.substring(3, 5));
        tp.setCurrentHour(hour);
        tp.setCurrentMinute(minutes);

        FloatingActionButton fabOk = dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), colorTheme, fabOk);
        builder.setView(dialogView);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        fabOk.setOnClickListener(v -> {
            alertDialog.cancel();

            String hourTxt = Integer.toString(tp.getCurrentHour()).length() == 1
                    ? "0" + tp.getCurrentHour()
                    : Integer.toString(tp.getCurrentHour());
            String minutesTxt = Integer.toString(tp.getCurrentMinute()).length() == 1
                    ? "0" + tp.getCurrentMinute()
                    : Integer.toString(tp.getCurrentMinute());

            // Actualizamos defaultNotes (hora de fin)
            defaultNotes = hourTxt + ":" + minutesTxt;
            endTimeView.setText(defaultNotes);
        });
    }

    private void showNotificationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_notificacion_select, null);

        LinearLayout dialogLayout = dialogView.findViewById(R.id.NotificationDialog);
        LinearLayout laCabe = dialogView.findViewById(R.id.LayoutCabe);

        switch (colorTheme) {
            case 1: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp)); break;
            case 2: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp)); break;
            case 3: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp)); break;
            case 4: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp)); break;
            case 5: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp)); break;
            case 6: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp)); break;
            case 7: laCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar)); dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp)); break;
        }

        TextView tcd = dialogView.findViewById(R.id.TitDialog);
        tcd.setTextSize(textSize + 1);
        tcd.setText(getString(R.string.titNotif));

        // Cargar canales y poblar ListView
        ArrayList<NotificationChannelItem> channelsList = loadNotifChannels();

        ListView lstDialog = dialogView.findViewById(R.id.LstDialog);
        lstDialog.setAdapter(new NotificationsAdapter(getActivity(), channelsList));

        FloatingActionButton fabMas = dialogView.findViewById(R.id.FabMas);
        AppUtils.setFabBackgroundTint(getActivity(), colorTheme, fabMas);
        builder.setView(dialogView);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        lstDialog.setOnItemClickListener((parent, view, position, id) -> {
            alertDialog.dismiss();
            NotificationChannelItem selected = (NotificationChannelItem) lstDialog.getItemAtPosition(position);
            descripcion = selected.getDescription();
            channelId = selected.getChannelId();
            eventDateLabel.setText(descripcion);
        });

        // Detener el tono en reproduccion al cerrar el dialogo
        alertDialog.setOnDismissListener(dialog1 -> {
            Ringtone current = ((NotificationsAdapter) lstDialog.getAdapter()).getCurrentRingtone();
            if (current != null) current.stop();
        });

        fabMas.setOnClickListener(v -> {
            alertDialog.cancel();
            showNewNotificationDialog();
        });
    }


}
