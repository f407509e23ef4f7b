/*
 * Downloads a daily weather forecast for the city code saved in preferences and stores it in the
 * tMeteo table. It also reschedules its own alarm each time it runs. onReceive calls three steps
 * in a fixed order: leeBaseDatos registers the database helper, leeCiudad loads the city code and
 * day count into fields, and principal schedules the next alarm and, when a city is set, starts
 * the background task. That task parses the JSON reply into parallel arrays off the main thread.
 * onPostExecute then replaces the table rows and records the refresh time under metFecha.
 */
package com.lorridex.miagenda;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiverMeteo extends BroadcastReceiver {

	/**
	 * Context the background task uses to read preferences and string resources; it is assigned
	 * only just before the task starts.
	 */
	private Context c;
	private String codCiudad;
	/**
	 * Number of days sent as the cnt parameter and of rows written afterwards; fixed at 16, which
	 * fits in the 20 slots of each array.
	 */
	private int numDias;

	private void principal(Context context) {
		// The next alarm is scheduled before the city check, so the six-hour cycle keeps running
		// even while no city is configured.
		programaAviso(context);
		if (!codCiudad.equals("")) {
			c = context;
			new cargaInfoMeteo().execute();
		}

	}

	private void leeCiudad(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		codCiudad = prefs.getString("metCodigo", "");
		numDias = 16;
	}

	private void leeBaseDatos(Context context) {
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		DatabaseManager.initializeInstance2(databaseHelper);
	}

	private void programaAviso(Context context) {
		String fecha;
		Date hoy = new Date();
		java.text.SimpleDateFormat formatoFecha = new java.text.SimpleDateFormat(
				"yyyyMMddHHmm", java.util.Locale.US);
		java.text.SimpleDateFormat formatDia = new java.text.SimpleDateFormat(
				"dd/MM/yyyy", java.util.Locale.US);
		java.text.SimpleDateFormat formatHora = new java.text.SimpleDateFormat(
				"HH:mm", java.util.Locale.US);
		fecha = formatoFecha.format(hoy);

		Calendar calendarAviso = Calendar.getInstance();
		// A parse failure is swallowed, which leaves the calendar at the instant
		// Calendar.getInstance gave it.
		try {
			calendarAviso.setTime(formatDia.parse(fecha));
		} catch (ParseException e) {

		}
		// Six hours are added and the result is passed as separate dd/MM/yyyy and HH:mm strings;
		// 21:30 becomes 03:30, and Calendar rolls the day forward.
		calendarAviso.add(Calendar.HOUR, 6);
		AppUtils.scheduleExactAlarm(1001230, 5, formatDia.format(calendarAviso.getTime()), formatHora.format(calendarAviso.getTime()), context);
	}

	@SuppressLint("StaticFieldLeak")
	private class cargaInfoMeteo extends AsyncTask<Void, String, Integer> {
		/**
		 * Parallel arrays indexed by forecast position: slot i of each array holds one field of
		 * the same day, stored as a display-ready string.
		 */
		private String[] fecha = new String[20];
		private String[] icono = new String[20];
		private String[] desc = new String[20];
		private String[] humedad = new String[20];
		private String[] presion = new String[20];
		private String[] minima = new String[20];
		private String[] maxima = new String[20];
		private String[] velocidad = new String[20];
		private String[] rumbo = new String[20];

		/**
		 * Returns 1 when the request gives null or a JSON field is missing or of the wrong type,
		 * and 0 otherwise; entries parsed before a JSON error stay in the arrays.
		 */
		private int obtieneForecastCiudad() {
			int id;
			int cnt;
			String fechaInt;
			String fechaFin;
			String humeAux;
			String presiAux;
			String minimaAux;
			String maximaAux;
			String velociAux;
			String rumboAux;
			String iconoAux;
			String literalAux;
			Date dia;
			java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
					"dd/MM/yyyy", java.util.Locale.US);
			JsonHttpRequest req = new JsonHttpRequest();
			String url = PreferenceManager.getDefaultSharedPreferences(c).getString("urlMeteo", "https://api.openweathermap.org") + "/data/2.5/forecast/daily";
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			boolean ok = true;

			JSONArray list;
			JSONObject firstWeather;
			JSONObject temperatura;
			JSONObject elemento;

			params.add(new BasicNameValuePair("id", codCiudad));
			params.add(new BasicNameValuePair("cnt", Integer.toString(numDias)));
			params.add(new BasicNameValuePair("lang", c.getString(R.string.lenMeteo)));
			params.add(new BasicNameValuePair("APPID", "YOUR_OPENWEATHERMAP_APPID"));
            // Unidades métricas: velocidad en m/s, que luego se pasa a km/h.
            params.add(new BasicNameValuePair("units", "metric"));
			JSONObject headers = req.request(url, "GET", params);
			if (headers == null) {
				return 1;
			} else {
				try {
					list = headers.getJSONArray("list");
					for (id = 0; id < list.length(); id++) {
						elemento = list.getJSONObject(id);
						fechaInt = elemento.getString("dt");
						humeAux = elemento.getString("humidity");
						presiAux = elemento.getString("pressure");
						velociAux = elemento.getString("speed");
						rumboAux = elemento.getString("deg");
						firstWeather = elemento.getJSONArray("weather")
								.getJSONObject(0);
						iconoAux = firstWeather.getString("icon");
						literalAux = firstWeather.getString("description");
						temperatura = elemento.getJSONObject("temp");
						minimaAux = temperatura.getString("min");
						maximaAux = temperatura.getString("max");
						// formateo de la parte entera del número
						cnt = presiAux.indexOf(".");
						// Pressure and temperatures are cut at the decimal point, not rounded:
						// 1013.8 becomes 1013 and -2.7 becomes -2; the > 0 test leaves a value
						// that starts with a point unchanged.
						if (cnt > 0)
							presiAux = presiAux.substring(0, cnt);
						cnt = minimaAux.indexOf(".");
						if (cnt > 0)
							minimaAux = minimaAux.substring(0, cnt);
						cnt = maximaAux.indexOf(".");
						if (cnt > 0)
							maximaAux = maximaAux.substring(0, cnt);

						// m/s a km/h
						double kkk = Float.parseFloat(velociAux);
						// Speed is multiplied by 3.6 and rounded to the nearest whole km/h, so 5.2
						// m/s gives 18.72 and is stored as 19.
						velociAux = Integer.toString(Math
								.round((float) (kkk * 3.6)));
						// formateo
						dia = new Date(1000L * Integer.parseInt(fechaInt));
						// dt holds Unix seconds, multiplied by 1000 into Date's milliseconds and
						// then formatted as dd/MM/yyyy in the device's default time zone.
						fechaFin = sdf.format(dia).toString();
						desc[id] = literalAux.replace("'", "´");
						fecha[id] = fechaFin;
						icono[id] = iconoAux.substring(0, 2);
						humedad[id] = humeAux;
						presion[id] = presiAux;
						minima[id] = minimaAux;
						maxima[id] = maximaAux;
						velocidad[id] = velociAux;
						rumbo[id] = rumboAux;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					ok = false;
				}

				if (ok)
					return 0;
				else
					return 1;
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return obtieneForecastCiudad();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Nothing is written unless parsing fully succeeded, so a failed fetch leaves the
			// previous rows and metFecha as they were.
			if (result == 0) {
				SQLiteDatabase db = DatabaseManager.getInstance()
						.openDatabase();
				int i;
				// The table is emptied first, then exactly numDias rows are inserted from slots 0
				// to numDias - 1 through bound parameters.
				db.execSQL("DELETE FROM tMeteo");

				for (i = 0; i < numDias; i++)
					db.execSQL("INSERT INTO tMeteo (fecha, icono, literal, humedad, presion, minima, maxima, velocidad, rumbo ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
							new Object[] {
									String.valueOf(fecha[i]),
									String.valueOf(icono[i]),
									String.valueOf(desc[i]),
									String.valueOf(humedad[i]),
									String.valueOf(presion[i]),
									String.valueOf(minima[i]),
									String.valueOf(maxima[i]),
									String.valueOf(velocidad[i]),
									String.valueOf(rumbo[i]) });

                DatabaseManager.getInstance().closeDatabase();
				SharedPreferences.Editor edit;

				java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
						"dd/MM/yyyy HH:mm", java.util.Locale.US);
				String fecha = sdf.format(new Date()).toString();

				edit = PreferenceManager.getDefaultSharedPreferences(c).edit();
				edit.putString("metFecha", fecha);

				edit.apply();
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// leeBaseDatos must run first because onPostExecute gets the database through
		// DatabaseManager.getInstance, and leeCiudad must run before principal, which tests
		// codCiudad.
		leeBaseDatos(context);
		leeCiudad(context);
		principal(context);

	}
}
