/*
 * Reschedules the sync alarm for thirty minutes from now and updates the sync status preferences.
 * The previously scheduled date and time move into the last-run keys, and the last-run text is set
 * to the sync error title.
 */
package com.lorridex.miagenda;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class ReceiverSincronizaSos extends BroadcastReceiver {

	private void principal(Context context) {
		String fecha;
		String hora;
		String fechaSincro;
		String fechaUltima;
		String horaUltima;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		fechaUltima = prefs.getString("fechaSincro", "00/00/0000");
		horaUltima = prefs.getString("horaSincro", "00:00");

		Date hoy = new Date();
		java.text.SimpleDateFormat formatoFecha = new java.text.SimpleDateFormat(
				"yyyyMMddHHmm", java.util.Locale.US);
		fecha = formatoFecha.format(hoy);

		Calendar calendar = Calendar.getInstance();
		// Parsing the minute-resolution string back drops seconds and milliseconds, so the alarm
		// falls on a whole minute.
		try {
			calendar.setTime(formatoFecha.parse(fecha));
		} catch (ParseException e) {

		}
		calendar.add(Calendar.MINUTE, 30);
		fecha = formatoFecha.format(calendar.getTime());
		// Substring offsets follow yyyyMMddHHmm: 0-4 year, 4-6 month, 6-8 day, 8-10 hour, 10-12
		// minute; 23:45 plus 30 minutes has already rolled over to 00:15 of the next day at this
		// point.
		fechaSincro = fecha.substring(6, 8);
		fechaSincro += '/';
		fechaSincro += fecha.substring(4, 6);
		fechaSincro += '/';
		fechaSincro += fecha.substring(0, 4);
		hora = fecha.substring(8, 10);
		hora += ':';
		hora += fecha.substring(10, 12);

		AppUtils.scheduleExactAlarm(3233214, 2, fechaSincro, hora, context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("fechaSincro", fechaSincro);
		edit.putString("horaSincro", hora);
		edit.putString("fechaUltimo", fechaUltima);
		edit.putString("horaUltimo", horaUltima);
		edit.putString("textoUltimo", context.getString(R.string.tituloSincroError));
		edit.apply();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		principal(context);
	}

}
