package com.lorridex.miagenda;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Alarms set with AlarmManager do not survive a reboot, so on boot this rebuilds every alarm and
 * brings overdue notices forward.
 */
public class ReceiverBoot extends BroadcastReceiver {  
	@Override  
	public void onReceive(Context context, Intent intent) {
		String action=intent.getAction();
		// Any other action is ignored.
		if(action!=null && action.equals("android.intent.action.BOOT_COMPLETED")) {
			// Inicializar la DB
			DatabaseHelper mDb = new DatabaseHelper(context);
			// The database manager must be initialised here, before checkDues, updateDue, hideDue
			// and notifyDues call DatabaseManager.getInstance().
			DatabaseManager.initializeInstance2(mDb);
			// Cargar isDeleteAvi de las preferencias
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// isDeleteAvi must be loaded before checkDues, because hideDue reads it. checkDues
			// must also run before notifyDues, so that alarms use the updated dates and hidden
			// notices (notifi set to '0') are skipped.
			isDeleteAvi = prefs.getBoolean("IsDelAvi", false);
			// Comprobar todos los avisos si hace falta actualizarlos
			checkDues(context);
			// Reprogramar las alarmas de todos los avisos con notificación
			notifyDues(context);
			// Programar la re-evaluación de avisos a primera hora del día siguiente
			scheduleNewDueEvaluation(context);
			// Programo la alarma de tipo 5 para dentro de 5 minutos
			notifyNextBackup(context);
			// Si es necesario programo la siguiente copia de seguridad automática
			scheduleNextBackup(context);
			// Si es necesario programo la siguiente sincronización
			scheduleNextSync(context);
		}
	}

	private void checkDues(Context context) {
		// Abro la base de datos y busco todos los avisos que no están borrados
		DatabaseManager dbManager = DatabaseManager.getInstance();
		SQLiteDatabase db = dbManager.openDatabase();
		String TABLE_AVISOS = "tAvisos";
		// isDel is stored as the text 'true' or 'false', not as a number.
		String strQuery="SELECT * FROM "+TABLE_AVISOS+" WHERE isDel='false'";
		Cursor result = db.rawQuery(strQuery,null);
		// updateDue and hideDue open and close the database through the manager while this cursor
		// is still open.
		if (result.moveToFirst()) { do {
			// obtener codAvi, frecuencia y ocurrencia única y la fecha para ver si vence
			String codAvi = result.getString(0);
			// Columns are read by position, so this depends on the column order of tAvisos.
			int frecuAvi = result.getInt(15);
			int unicaAvi = result.getInt(13);
			String fechaEve = result.getString(5);
			// fechaEve must be dd/MM/yyyy: characters 0-2 are the day, 3-5 the month and 6-10 the
			// year.
			int Dia = Integer.parseInt(fechaEve.substring(0,2));
			int Mes = Integer.parseInt(fechaEve.substring(3,5));
			int Ano = Integer.parseInt(fechaEve.substring(6,10));
			Calendar calFechaHoy = Calendar.getInstance();
			Calendar calFecha = Calendar.getInstance();
			// Only the date is set, so calFecha keeps the current time of day. Integer division
			// truncates toward zero, so a gap shorter than a full 24 hours counts as 0 days.
			calFecha.set(Ano,Mes-1,Dia);
			long diferencia= calFecha.getTimeInMillis() - calFechaHoy.getTimeInMillis();
			int DiasEntre=(int) (diferencia / (1000 * 60 * 60 * 24)); //milisegundos
			// Frequency 1 expires once today's event time has passed. Frequency 2 expires when the
			// date is in the past, 3 when it is more than one day past, and 4 when it is more than
			// two days past. Any other frequency is left alone. Single-occurrence notices are
			// hidden; the rest move to their next date.
			switch (frecuAvi) {
				case 1:
					if(DiasEntre<0){ //Es el día en el pasado
						if(unicaAvi==1){ hideDue(codAvi); }else{ updateDue(codAvi,context); }
					}
					if(DiasEntre==0){//el evento es hoy
						// compruebo si ya ha pasado la hora del evento
						Date mFecha = new Date();
						SimpleDateFormat formatterFecha = new SimpleDateFormat("HH:mm", Locale.US);
						String strFecha = formatterFecha.format(mFecha);
						String strHoraAvi=strFecha.substring(0,5);
						int minAvisoActual=Integer.parseInt(strHoraAvi.substring(0,2))*60 +
								Integer.parseInt(strHoraAvi.substring(3,5));
						String strHoraEvento=result.getString(6);
						int minEventoActual=Integer.parseInt(strHoraEvento.substring(0,2))*60 +
								Integer.parseInt(strHoraEvento.substring(3,5));
						// Times are compared as minutes since midnight. With the clock at 14:30
						// (870) and the event at 14:00 (840) the span is 30, so the event has
						// passed. The same minute gives 0 and does not count as passed.
						int spanEventoAviso=minAvisoActual-minEventoActual;
						if(spanEventoAviso>0){
							if(unicaAvi==1){ hideDue(codAvi); }else{ updateDue(codAvi,context); }
						}
					}
					break;
				case 2:
					if(DiasEntre<0) { //fecha del evento en el pasado
						if(unicaAvi==1){ hideDue(codAvi); }else{ updateDue(codAvi,context); }
					}
					break;
				case 3:
					if(DiasEntre<-1) { //fecha del evento más de un día en el pasado
						if(unicaAvi==1){ hideDue(codAvi); }else{ updateDue(codAvi,context); }
					}
					break;
				case 4:
					if(DiasEntre<-2) { //fecha del evento más de dos días en el pasado
						if(unicaAvi==1){ hideDue(codAvi); }else{ updateDue(codAvi,context); }
					}
					break;
			} //end switch
		} while (result.moveToNext()); } // while
		result.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	// ESTE MÉTODO CALCULA LAS NUEVAS FECHAS DE LOS AVISOS PROGRAMADOS CUANDO VENCEN
	// ES NECESARIO RECALCULAR LA PROGRAMACIÓN DE LOS AVISOS PORQUE EL MISMO AVISO PUEDE REPETIRSE Y SUCESIVAS DIAS
	// buscar hasta que hay un evento programado en el futuro... si es preciso muestra varios por semana, salta a futuro
	private void updateDue(String codAviWidget, Context context) {

		String strAnoAvi;
		String strMesAvi;
		String strFechaEve;
		String strFechaAvi;
		String strFechaOrd;

		// Obtengo la fecha actual con el formato AAAAMMDDHHMMSS
		Date mFecha = new Date();
		SimpleDateFormat formatterFecha = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		// This timestamp is written with the new dates to mark when the row changed.
		String timeStamp = formatterFecha.format(mFecha);

		// Abro la base de datos, busco los datos de la tabla Avisos
		DatabaseManager dbManager = DatabaseManager.getInstance();
		SQLiteDatabase db = dbManager.openDatabase();
		String TABLE_AVISOS = "tAvisos";
		String strQuery="SELECT * FROM "+TABLE_AVISOS+" WHERE codAvi =?";
		Cursor result = db.rawQuery(strQuery,new String[]{codAviWidget});
		// Precondition: codAviWidget must match an existing row, because the first row is read
		// unconditionally.
		result.moveToFirst();
		// Column 13 holds the frequency, 14 the widget flag, 11 the weekday mask used by frequency
		// 9, 5 and 6 the event date and time, and 7 and 8 the notice date and time.
		int IntFrecuencia=result.getInt(13);
		int IntWidget=result.getInt(14);
		String mensaje=result.getString(11);
		String fechaEve=result.getString(5);
		String horaEve=result.getString(6);
		String fechaAvi=result.getString(7);
		String horaAvi=result.getString(8);
		int Dia = Integer.parseInt(fechaEve.substring(0,2));
		int Mes = Integer.parseInt(fechaEve.substring(3,5));
		int Ano = Integer.parseInt(fechaEve.substring(6,10));
		int DiaMos = Integer.parseInt(fechaAvi.substring(0,2));
		int MesMos = Integer.parseInt(fechaAvi.substring(3,5));
		int AnoMos = Integer.parseInt(fechaAvi.substring(6,10));

		// Valores si no se calcula un nuevo vencimiento
		strFechaEve=fechaEve;
		strFechaAvi=fechaAvi;
		strFechaOrd="";

		// Encontrar siguiente vencimiento
		if(IntFrecuencia==2){ //Anual 2
			// Frequencies 2 to 6 advance exactly one period per call, so a date several periods
			// back can still be in the past afterwards. Frequencies 7 to 9 loop until the date is
			// in the future.
			Ano=Ano+1;
			AnoMos=AnoMos+1;
			Dia=AppUtils.clampDay(Dia, Mes, Ano); DiaMos=AppUtils.clampDay(DiaMos, MesMos, AnoMos); //ajusto el día al último día del mes si no existe
			String strMes = Integer.toString(Mes);
			if(strMes.length()==1) { strMes="0"+strMes; }
			String strDia = Integer.toString(Dia);
			if(strDia.length()==1) { strDia="0"+strDia;	}
			String strAno = Integer.toString(Ano);
			strMesAvi = Integer.toString(MesMos);
			if(strMesAvi.length()==1) { strMesAvi="0"+strMesAvi; }
			// fechaOrd is yyyyMMdd followed by the event time, so rows sort chronologically as
			// plain text.
			strFechaOrd=strAno+strMes+strDia+horaEve;
			strFechaEve=strDia+"/"+strMes+"/"+strAno;
			strAnoAvi = Integer.toString(AnoMos);
			strDia = Integer.toString(DiaMos);
			if(strDia.length()==1) { strDia="0"+strDia; }
			strFechaAvi=strDia+"/"+strMesAvi+"/"+strAnoAvi;//actualizo valores
		}
		if(IntFrecuencia==3){ //Semestral 3
			// The month wraps into the next year: month 9 plus 6 is 15, which becomes month 3 of
			// the following year.
			Mes=Mes+6; if(Mes>12){ Mes=Mes-12; Ano=Ano+1; }
			MesMos=MesMos+6; if(MesMos>12){ MesMos=MesMos-12; AnoMos=AnoMos+1; }
			Dia=AppUtils.clampDay(Dia, Mes, Ano); DiaMos=AppUtils.clampDay(DiaMos, MesMos, AnoMos); //ajusto el día al último día del mes si no existe
			String strMes = Integer.toString(Mes);
			if(strMes.length()==1) { strMes="0"+strMes; }
			String strDia = Integer.toString(Dia);
			if(strDia.length()==1) { strDia="0"+strDia;	}
			String strAno = Integer.toString(Ano);
			strMesAvi = Integer.toString(MesMos);
			if(strMesAvi.length()==1) { strMesAvi="0"+strMesAvi; }
			strFechaOrd=strAno+strMes+strDia+horaEve;
			strFechaEve=strDia+"/"+strMes+"/"+strAno;
			strAnoAvi = Integer.toString(AnoMos);
			strDia = Integer.toString(DiaMos);
			if(strDia.length()==1) { strDia="0"+strDia; }
			strFechaAvi=strDia+"/"+strMesAvi+"/"+strAnoAvi;//actualizo valores
		}
		if(IntFrecuencia==4){ //Trimestral 4
			Mes=Mes+3;
			if(Mes>12){ Mes=Mes-12; Ano=Ano+1;	}
			MesMos=MesMos+3;
			if(MesMos>12){ MesMos=MesMos-12; AnoMos=AnoMos+1;	}
			Dia=AppUtils.clampDay(Dia, Mes, Ano); DiaMos=AppUtils.clampDay(DiaMos, MesMos, AnoMos); //ajusto el día al último día del mes si no existe
			String strMes = Integer.toString(Mes);
			if(strMes.length()==1) { strMes="0"+strMes; }
			String strDia = Integer.toString(Dia);
			if(strDia.length()==1) { strDia="0"+strDia;	}
			String strAno = Integer.toString(Ano);
			strMesAvi = Integer.toString(MesMos);
			if(strMesAvi.length()==1) { strMesAvi="0"+strMesAvi; }
			strFechaOrd=strAno+strMes+strDia+horaEve;
			strFechaEve=strDia+"/"+strMes+"/"+strAno;
			strAnoAvi = Integer.toString(AnoMos);
			strDia = Integer.toString(DiaMos);
			if(strDia.length()==1) { strDia="0"+strDia; }
			strFechaAvi=strDia+"/"+strMesAvi+"/"+strAnoAvi;//actualizo valores
		}
		if(IntFrecuencia==5){ //Bimensual 5
			Mes=Mes+2; if(Mes>12){ Mes=Mes-12; Ano=Ano+1; }
			MesMos=MesMos+2; if(MesMos>12){ MesMos=MesMos-12; AnoMos=AnoMos+1; }
			Dia=AppUtils.clampDay(Dia, Mes, Ano); DiaMos=AppUtils.clampDay(DiaMos, MesMos, AnoMos); //ajusto el día al último día del mes si no existe
			String strMes = Integer.toString(Mes);
			if(strMes.length()==1) { strMes="0"+strMes; }
			String strDia = Integer.toString(Dia);
			if(strDia.length()==1) { strDia="0"+strDia;	}
			String strAno = Integer.toString(Ano);
			strMesAvi = Integer.toString(MesMos);
			if(strMesAvi.length()==1) { strMesAvi="0"+strMesAvi; }
			strFechaOrd=strAno+strMes+strDia+horaEve;
			strFechaEve=strDia+"/"+strMes+"/"+strAno;
			strAnoAvi = Integer.toString(AnoMos);
			strDia = Integer.toString(DiaMos);
			if(strDia.length()==1) { strDia="0"+strDia; }
			strFechaAvi=strDia+"/"+strMesAvi+"/"+strAnoAvi;//actualizo valores
		}
		if(IntFrecuencia==6){ //Mensual 6

			String strMes;
			String strDia;
			String strAno;

			Mes=Mes+1; if(Mes>12){ Mes=Mes-12; Ano=Ano+1; }
			MesMos=MesMos+1; if(MesMos>12){ MesMos=MesMos-12; AnoMos=AnoMos+1; }
			// If clampDay lowers the day, the lowered day is what gets stored, so later periods
			// start from it.
			Dia=AppUtils.clampDay(Dia, Mes, Ano); DiaMos=AppUtils.clampDay(DiaMos, MesMos, AnoMos); //ajusto el día al último día del mes si no existe
			strMes = Integer.toString(Mes);
			if(strMes.length()==1) { strMes="0"+strMes; }
			strDia = Integer.toString(Dia);
			if(strDia.length()==1) { strDia="0"+strDia;	}
			strAno = Integer.toString(Ano);
			strMesAvi = Integer.toString(MesMos);
			if(strMesAvi.length()==1) { strMesAvi="0"+strMesAvi; }
			strFechaOrd=strAno+strMes+strDia+horaEve;
			strFechaEve=strDia+"/"+strMes+"/"+strAno;
			strAnoAvi = Integer.toString(AnoMos);
			strDia = Integer.toString(DiaMos);
			if(strDia.length()==1) { strDia="0"+strDia; }
			strFechaAvi=strDia+"/"+strMesAvi+"/"+strAnoAvi; //actualizo valores
		}
		if(IntFrecuencia==7){ //Quincenal - cada 14 días 7
			SimpleDateFormat formatoFecha = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
			Calendar cal_fecha = Calendar.getInstance();
			// If parsing fails, the calendar keeps the current date and time, and stepping starts
			// from now.
			try{ cal_fecha.setTime(formatoFecha.parse(fechaEve)); }catch (ParseException ex){ }
			Calendar cal_fechaAviso = Calendar.getInstance();
			try{ cal_fechaAviso.setTime(formatoFecha.parse(fechaAvi)); }catch (ParseException ex){ }
			boolean isFECHA_EVENTO_FUTURA=false;
			do {
				// The event date and the notice date move by the same step, which keeps the lead
				// time between them. Parsed dates fall at midnight, so an event dated today is not
				// after now and moves on to the next period.
				cal_fecha.add(Calendar.DATE,  14); //la próxima fecha es 14 días más tarde
				cal_fechaAviso.add(Calendar.DATE, 14);  //la fecha de aviso es 14 días más tarde
				Date hoy = new Date();
				Calendar calendarHoy = Calendar.getInstance(); //fecha/hora actual
				calendarHoy.setTime(hoy);
				Date fecha_evento = cal_fecha.getTime(); //fecha del evento candidata
				Calendar calendarfecha_evento = Calendar.getInstance(); //fecha/hora del evento
				calendarfecha_evento.setTime(fecha_evento);
				if(calendarfecha_evento.getTime().after(calendarHoy.getTime())) {
					//ha encontrado una fecha posterior a la actual
					isFECHA_EVENTO_FUTURA = true; //fecha y hora futura
				}
			}while (!isFECHA_EVENTO_FUTURA);
			strFechaEve = formatoFecha.format(cal_fecha.getTime());
			strFechaAvi = formatoFecha.format(cal_fechaAviso.getTime());
			String strDia=strFechaEve.substring(0,2);
			String strMes=strFechaEve.substring(3,5);
			String strAno=strFechaEve.substring(6,10);
			strFechaOrd=strAno+strMes+strDia+horaEve;
		}
		if(IntFrecuencia==8){ //Semanal - cada 7 días 8
			SimpleDateFormat formatoFecha = new SimpleDateFormat("dd/MM/yyyy",Locale.US);
			Calendar cal_fecha = Calendar.getInstance();
			try{ cal_fecha.setTime(formatoFecha.parse(fechaEve)); }catch (ParseException ex){ }
			Calendar cal_fechaAviso = Calendar.getInstance();
			try{ cal_fechaAviso.setTime(formatoFecha.parse(fechaAvi)); }catch (ParseException ex){ }
			boolean isFECHA_EVENTO_FUTURA=false;
			do {
				cal_fecha.add(Calendar.DATE,  7); //la próxima fecha es 7 días más tarde
				cal_fechaAviso.add(Calendar.DATE, 7);  //la fecha de aviso es 7 días más tarde
				Date hoy = new Date();
				Calendar calendarHoy = Calendar.getInstance(); //fecha/hora actual
				calendarHoy.setTime(hoy);
				Date fecha_evento = cal_fecha.getTime(); //fecha del evento candidata
				Calendar calendarfecha_evento = Calendar.getInstance(); //fecha/hora del evento
				calendarfecha_evento.setTime(fecha_evento);
				if(calendarfecha_evento.getTime().after(calendarHoy.getTime())) {
					//ha encontrado una fecha posterior a la actual
					isFECHA_EVENTO_FUTURA = true; //fecha y hora futura
				}
			}while (!isFECHA_EVENTO_FUTURA);
			strFechaEve = formatoFecha.format(cal_fecha.getTime());
			strFechaAvi = formatoFecha.format(cal_fechaAviso.getTime());
			String strDia=strFechaEve.substring(0,2);
			String strMes=strFechaEve.substring(3,5);
			String strAno=strFechaEve.substring(6,10);
			strFechaOrd=strAno+strMes+strDia+horaEve;
		}
		if(IntFrecuencia==9){ // Días de la semana 9: mensaje marca con "1" los días válidos, empezando por el domingo
			// An all-zero mask would never match a day, so the loop below would not end.
			if(!mensaje.equals("0000000")){ //hay al menos un día válido
				SimpleDateFormat formatoFecha = new SimpleDateFormat("dd/MM/yyyy",Locale.US);
				Calendar cal_fecha = Calendar.getInstance();
				try{ cal_fecha.setTime(formatoFecha.parse(fechaEve)); }catch (ParseException ex){ }
				Calendar cal_fechaAviso = Calendar.getInstance();
				try{cal_fechaAviso.setTime(formatoFecha.parse(fechaAvi)); }catch (ParseException ex){ }
				boolean isFECHA_EVENTO_FUTURA=false;
				do {
					cal_fecha.add(Calendar.DATE,1); //avanzo al mañana
					cal_fechaAviso.add(Calendar.DATE,1); //la fecha de aviso avanza igual
					int iDiaSemana=cal_fecha.get(Calendar.DAY_OF_WEEK);
					// DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so the mask must have 7
					// characters. For example, "0100000" allows only Mondays.
					String strValorDia=mensaje.substring(iDiaSemana-1,iDiaSemana);
					if(strValorDia.equals("1")){ //es día válido, la fecha del evento es válida?
						Date hoy = new Date();
						Calendar calendarHoy = Calendar.getInstance(); //fecha/hora actual
						calendarHoy.setTime(hoy);
						Date fecha_evento = cal_fecha.getTime(); //fecha del evento candidata
						Calendar calendarEvento = Calendar.getInstance(); //fecha/hora del evento
						calendarEvento.setTime(fecha_evento);
						if(calendarEvento.getTime().after(calendarHoy.getTime())) {
							//ha encontrado una fecha posterior a la actual
							isFECHA_EVENTO_FUTURA = true; //fecha y hora futura
						}
					}
				}while (!isFECHA_EVENTO_FUTURA);
				strFechaEve = formatoFecha.format(cal_fecha.getTime());
				strFechaAvi = formatoFecha.format(cal_fechaAviso.getTime());
				String strDia=strFechaEve.substring(0,2);
				String strMes=strFechaEve.substring(3,5);
				String strAno=strFechaEve.substring(6,10);
				strFechaOrd=strAno+strMes+strDia+horaEve;
			} //end Días de la semana
		} //end todas las frecuencias
		result.close();

		// Actualizar base de datos con fechas
		db.execSQL("UPDATE "+TABLE_AVISOS+" SET fechaEve =?, fechaAvi =?, fechaOrd =?, timeStamp=? WHERE codAvi=?",
				new Object[]{strFechaEve, strFechaAvi, strFechaOrd, timeStamp, codAviWidget});

		// programar la nueva notificación
		if(IntWidget==1){
			// Only the dates change, so the stored notice time horaAvi is reused. The alarm is
			// only rescheduled for rows whose widget column is 1.
			AppUtils.scheduleAvisoAlarm(codAviWidget, strFechaAvi, horaAvi, context);
		}

		DatabaseManager.getInstance().closeDatabase();

	}
	private boolean isDeleteAvi;
	/**
	 * With isDeleteAvi set, the row is marked deleted. Otherwise it stays but loses its
	 * notification and widget flags. Either way timeStamp is updated.
	 */
	private void hideDue(String codAviWidget){

		String mFecha;
		String formatoTimeStamp = "yyyyMMddHHmmss";
		String TABLE_AVISOS = "tAvisos";

		// Obtengo la fecha actual con el formato AAAAMMDDHHMMSS
		Date mTimeStamp = new Date();
		SimpleDateFormat formatoTimestamp = new SimpleDateFormat(formatoTimeStamp, Locale.US);
		mFecha = formatoTimestamp.format(mTimeStamp);

		// Open a database connection
		DatabaseManager dbManager = DatabaseManager.getInstance();
		SQLiteDatabase db = dbManager.openDatabase();

		if (isDeleteAvi) {
			db.execSQL("UPDATE " + TABLE_AVISOS + " SET isDel='true', " +
					"timeStamp=? WHERE codAvi=?", new Object[]{mFecha, codAviWidget});
		} else {
			db.execSQL("UPDATE " + TABLE_AVISOS + " SET notifi = '0', widget = '0', " +
					"timeStamp=? WHERE codAvi=?", new Object[]{mFecha, codAviWidget});
		}

		DatabaseManager.getInstance().closeDatabase();
	}

	// ESTE MÉTODO PROGRAMA UNOS MÉTODOS QUE DEBEN EJECUTARSE A PRIMERA HORA DEL DÍA SIGUIENTE
	private void scheduleNewDueEvaluation(Context context) {
		// Obtengo la fecha actual con el formato AAAAMMDD
		Date mFechaActual = new Date();
		String formatoFecha = "yyyyMMdd";
		SimpleDateFormat formatoDeFecha=new SimpleDateFormat(formatoFecha,Locale.US);
		String strFechaActual=formatoDeFecha.format(mFechaActual);

		Calendar cal_HoyYHora = Calendar.getInstance();
		// Formatting and parsing back at day precision truncates to midnight today. One day is
		// then added below.
		try{cal_HoyYHora.setTime(formatoDeFecha.parse(strFechaActual)); }catch (ParseException ex) { }

		// calculo el día de mañana
		cal_HoyYHora.add(Calendar.DATE,  1); //programar para mañana
		String strFechaManana=formatoDeFecha.format(cal_HoyYHora.getTime());

		// Número de segundos que faltan hasta mañana a las 0:00
		String anoHoy=strFechaManana.substring(0,4);
		String mesHoy=strFechaManana.substring(4,6);
		String diaHoy=strFechaManana.substring(6,8);
		int anoMio=Integer.parseInt(anoHoy);
		int mesMio=Integer.parseInt(mesHoy);
		int diaMio=Integer.parseInt(diaHoy);
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal2.clear();
		// clear() zeroes the time fields, so cal2 is midnight local time at the start of tomorrow.
		cal2.set(anoMio,mesMio-1,diaMio);

		long millis1=cal1.getTimeInMillis();
		long millis2=cal2.getTimeInMillis();
		// At 23:00 this gives 3600 + 120 = 3720 seconds, so the alarm fires two minutes after
		// midnight.
		int segAviso=(int)((millis2-millis1) / 1000)+120; //120 seg de margen

		Intent alarmIntent;
		alarmIntent = new Intent(context, ReceiverAvisos.class);
		Bundle myBundle = new Bundle();
		myBundle.putString("COD", "autoAviso");
		alarmIntent.putExtras(myBundle);

		PendingIntent pendingIntent;
		// The fixed request code 555555 and the same intent return the same PendingIntent, so each
		// call replaces the previously set evaluation alarm.
		pendingIntent = PendingIntent.getBroadcast(context, 555555, alarmIntent, 0);

		// programar la alarma
		AlarmManager alarmManager;
		long mLong= System.currentTimeMillis();
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.setTimeInMillis(mLong);
		mCalendar.add(Calendar.SECOND, segAviso);
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) {
			// Since API 19, set() is inexact and the system may deliver the alarm later than
			// requested.
			alarmManager.set(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(), pendingIntent);
		}
	}
	private void notifyDues(Context context){
		// Abro la base de datos y busco todos los avisos con notificación
		DatabaseManager dbManager = DatabaseManager.getInstance();
		SQLiteDatabase db = dbManager.openDatabase();
		String TABLE_AVISOS = "tAvisos";
		// Only notices with notifi = '1' get alarms. Column 0 is the code, and columns 7 and 8 are
		// the notice date and time.
		String strQuery="SELECT * FROM "+TABLE_AVISOS+" WHERE notifi = '1'";
		Cursor result = db.rawQuery(strQuery,null);

		if (result.moveToFirst()) { do {
			// programo la alarma de este aviso con su fecha y hora de aviso
			AppUtils.scheduleAvisoAlarm(result.getString(0), result.getString(7), result.getString(8), context);
		} while (result.moveToNext()); } // while

		result.close();
		DatabaseManager.getInstance().closeDatabase();
	}
	private void notifyNextBackup(Context context) {
		// Programa la alarma 1001230 para dentro de 5 minutos
		// Obtengo la fecha actual con el formato AAAAMMDDhhmm
		Date mFecha = new Date();
		String formatoFecha = "yyyyMMddHHmm";
		SimpleDateFormat formatoDeFecha=new SimpleDateFormat(formatoFecha, Locale.US);
		String strFecha=formatoDeFecha.format(mFecha);
		Calendar cal = Calendar.getInstance();
		try{ cal.setTime(formatoDeFecha.parse(strFecha)); }catch (ParseException ex){ }
		// The time was truncated to the minute first, so at 10:07:50 this yields 10:12, a little
		// over 4 minutes away.
		cal.add(Calendar.MINUTE, 5); //programar para dentro de 5 minutos
		formatoFecha = "dd/MM/yyyy";
		formatoDeFecha=new SimpleDateFormat(formatoFecha, Locale.US);
		String fechaDesdeAvi=formatoDeFecha.format(cal.getTime());
		formatoFecha = "HH:mm";
		formatoDeFecha=new SimpleDateFormat(formatoFecha, Locale.US);
		String horaDesdeAvi=formatoDeFecha.format(cal.getTime());
		int cod=1001230;
		AppUtils.scheduleExactAlarm(cod,5,fechaDesdeAvi,horaDesdeAvi,context);
	}
	private void scheduleNextBackup(Context context){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean IsAutoCopy = prefs.getBoolean("autoBackup", false);
		if(IsAutoCopy) {
			// autoHora must be HH:mm. The default is 02:00.
			String horaVibra=prefs.getString("autoHora","02:00");
			// Obtengo la fecha actual y hora del sistema
			Date mFecha = new Date();
			String formatoFecha = "yyyyMMdd";
			SimpleDateFormat formatoDeFecha=new SimpleDateFormat(formatoFecha, Locale.US);
			String strFecha=formatoDeFecha.format(mFecha);
			int minAvisoActual=Integer.parseInt(horaVibra.substring(0,2))*60 +
					Integer.parseInt(horaVibra.substring(3,5));
			formatoFecha = "HH:mm";
			String strHoraAvi=new SimpleDateFormat(formatoFecha, Locale.US).format(mFecha);
			int minHoraActual=Integer.parseInt(strHoraAvi.substring(0,2))*60 +
					Integer.parseInt(strHoraAvi.substring(3,5));
			// The comparison is strict. With autoHora at 02:00, a boot at 02:00 schedules today
			// and a boot at 02:01 schedules tomorrow.
			if(minHoraActual>minAvisoActual){ //hora del aviso es el mañana
				Calendar cal = Calendar.getInstance();
				try{ cal.setTime(formatoDeFecha.parse(strFecha)); }catch (ParseException ex){ }
				cal.add(Calendar.DATE,  1); //programar para mañana
				strFecha=formatoDeFecha.format(cal.getTime());
			} //end mañana
			String strAnoAvi=strFecha.substring(0,4);
			String strMesAvi=strFecha.substring(4,6);
			String strDiaAvi=strFecha.substring(6,8);
			int cod=1514119;
			String strFechaVibra=strDiaAvi+"/"+strMesAvi+"/"+strAnoAvi;
			String strHoraAviso=horaVibra;
			// Code 1514119 and type 1 match the backup alarm that ReceiverBackupSos reschedules.
			AppUtils.scheduleExactAlarm(cod,1,strFechaVibra,strHoraAviso,context);

			// Guardo en sharePreferences la fecha y hora exactas en las que se muestra la próxima notificación
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putString("fechaBackup", strFechaVibra);
			editor.putString("horaBackup", strHoraAviso);
			editor.apply();
		}
	}
	private void scheduleNextSync(Context context){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean IsAutoSincro = prefs.getBoolean("autoSincro", false);
		String strFreq = prefs.getString("sincroFreq", "3");
		// This is parsed even when auto sync is off, so sincroFreq must always hold an integer
		// string.
		int rFreq=Integer.parseInt(strFreq);

		if(IsAutoSincro) {
			// Frequency 3 and unknown values keep 1. Because values of 3 and above count hours,
			// that gives one hour, while 0 or negative values give one minute.
			int rFreqMinHor=1;
			switch (rFreq) { // Para calcular los minutos u horas entre sincronizaciones
				case 1: rFreqMinHor=15; break; // 0:15
				case 2: rFreqMinHor=30; break; // 0:30
				case 4: rFreqMinHor=2; break; // cada 2 horas
				case 5: rFreqMinHor=3; break; // cada 3 horas
				case 6: rFreqMinHor=6; break; // cada 6 horas
				case 7: rFreqMinHor=12; break; // cada 12 horas
				case 8: rFreqMinHor=24; break; // cada 24 horas
			}
			// Obtengo la fecha actual con el formato AAAAMMDDHHMM
			Date mFecha = new Date();
			// Formateo la fecha actual para comparaciones
			String formatoFecha = "yyyyMMddHHmm";
			SimpleDateFormat formatoDeFecha = new SimpleDateFormat(formatoFecha, Locale.US);
			String strFecha = formatoDeFecha.format(mFecha);
			Calendar cal = Calendar.getInstance();
			try {
				cal.setTime(formatoDeFecha.parse(strFecha));
			} catch (ParseException ex) {
			}
			if (rFreq < 3) {
				cal.add(Calendar.MINUTE, rFreqMinHor);
			} else {
				// For example, frequency 6 at 10:07 gives 16:07. The date rolls over when the
				// hours pass midnight.
				cal.add(Calendar.HOUR, rFreqMinHor);
			}
			formatoFecha = "dd/MM/yyyy";
			formatoDeFecha = new SimpleDateFormat(formatoFecha, Locale.US);
			String strFechaVibra = formatoDeFecha.format(cal.getTime());
			formatoFecha = "HH:mm";
			formatoDeFecha = new SimpleDateFormat(formatoFecha, Locale.US);
			String strHoraAviso = formatoDeFecha.format(cal.getTime());
			int cod = 3233214;
			// Code 3233214 with type 2 is the sync alarm. fechaSincro and horaSincro below record
			// when it is due.
			AppUtils.scheduleExactAlarm(cod, 2, strFechaVibra, strHoraAviso, context);

			// Guardo el actualmente programado
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putString("fechaSincro", strFechaVibra);
			editor.putString("horaSincro", strHoraAviso);
			editor.apply();
		}
	}


}
