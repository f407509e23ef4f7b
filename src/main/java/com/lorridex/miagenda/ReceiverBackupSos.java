package com.lorridex.miagenda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

// ReceiverBackupSos: BroadcastReceiver que reprograma la alarma de copia de seguridad para dentro de 30 minutos
public class ReceiverBackupSos extends BroadcastReceiver {
    /**
     * Reschedules the backup alarm 30 minutes from now and saves the new date and time in
     * preferences.
     */
    private void showBackupNotification(Context context)  {

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Establezco el contador para la siguiente copia de seguridad a 30 minutos
        Date mFecha = new Date();
        SimpleDateFormat formatterFecha = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        String strFecha = formatterFecha.format(mFecha);
        Calendar cal = Calendar.getInstance();
        // Formatting and parsing back at minute precision drops the seconds, so the alarm lands on
        // a whole minute. If parsing failed, the calendar would keep the current time.
        try { cal.setTime(formatterFecha.parse(strFecha)); } catch (ParseException ex) { }
        cal.add(Calendar.MINUTE,  30); // valor del contador 30 minutos
        strFecha = formatterFecha.format(cal.getTime());
        // strFecha is yyyyMMddHHmm, so fixed offsets split it into year, month, day, hour and
        // minute.
        String strAnoAvi=strFecha.substring(0,4);
        String strMesAvi=strFecha.substring(4,6);
        String strDiaAvi=strFecha.substring(6,8);
        String strHoraAvi=strFecha.substring(8,10);
        String strMinutoAvi=strFecha.substring(10,12);
        String strFechaBackup=strDiaAvi+"/"+strMesAvi+"/"+strAnoAvi;
        String strHoraBackup=strHoraAvi+":"+strMinutoAvi;
        // Programo la alarma de la copia de seguridad
        AppUtils.scheduleExactAlarm(1514119, 1, strFechaBackup, strHoraBackup, context);

        // Guardo los cambios
        final SharedPreferences.Editor editor = prefs.edit();
        // These are the same keys and formats (dd/MM/yyyy, HH:mm) that
        // ReceiverBoot.scheduleNextBackup writes.
        editor.putString("fechaBackup", strFechaBackup);
        editor.putString("horaBackup", strHoraBackup);
        editor.apply();

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        showBackupNotification(context);
    }
}
