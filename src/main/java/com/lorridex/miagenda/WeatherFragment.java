package com.lorridex.miagenda;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment para obtener la prediccion del tiempo...
 * Se utiliza la api de tipo REST con metodo GET de openweathermap.org
 */
public class WeatherFragment extends Fragment {
	private String city, country, cityId, searchQuery;
	private TextView cityText, updateText, byText;
    private boolean useCelsius;
	private LinearLayout layoutHeader, layoutFooter;
	private ListView listMeteo;
    private int textSize, theme, forecastDays;
 	// Array para mantener el listado de ciudades buscadas
    private ArrayList<TextTriple> cities = new ArrayList<>();


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Inicializa la base de datos
		initDatabase();
		bindViews();
		loadPreferences();
		// Actualiza la cabecera con la informacion almacenada en preferences...
		updateHeader();
		// Lee todos los elementos de meteo en la base de datos y los representa en la lista...
		showWeatherList();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
		inflater.inflate(R.menu.menu_meteo, menu);
		super.onCreateOptionsMenu(menu,inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_meteo, container, false);
		return rootView;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.SelPosicion:
				// Ventana para editar la posicion…
				showLocationDialog();
				break;
			case R.id.UpdMeteo:
				// Verifica si se ha definido una ciudad, sino muestra la ventana para localizar una…
				if (cityId.equals("")) {
					showLocationDialog();
				} else {
					// Ejecuta la tarea en segundo plano en busca del tiempo en la ciudad configurada…
					new ForecastTask().execute();
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}


/**
 * --------------------------------------------------------------------------------------
 * Bloque de metodos privados...
 * --------------------------------------------------------------------------------------
 */

	// Lee las preferencias por defecto de la aplicacion para tamaño fuente, tipo escala y tema…
	private void loadPreferences() {
		// Lee los preferencias del usuario de la caja de datos por defecto y define la presentacion de la agenda...
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
		textSize = Integer.parseInt(p.getString("tamanoTexto", "16"));
		useCelsius = p.getBoolean("IsGradosCent", true);
		Log.v("LORRIDEX: ------->", "------------------------>" + useCelsius);
		theme = Integer.parseInt(p.getString("temaApp", "1"));
		cityText.setTextSize(textSize + 2);
		updateText.setTextSize(textSize + 2);
		byText.setTextSize(textSize);
		// El valor por defecto es 16 dias...
		forecastDays = 16;
		setHasOptionsMenu(true);
	}

	// Lee los datos de la tabla tMeteo y las carga en un ArrayList a modo de objeto...
	private ArrayList<DibujoItem> readWeatherFromDb() {
		ArrayList<DibujoItem> meteoList = new ArrayList<DibujoItem>();
		// Posiciona el cursor al principio de la tabla y vuelca todo el contenido al objeto meteoList...
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM tMeteo", null);
		if (cursor.moveToFirst()) {
			do {
				DibujoItem item = new DibujoItem();
				Locale locale = Locale.getDefault();
				String strTempMinima, strTempMaxima, strIntGrados;
				SimpleDateFormat formatoFecha = new SimpleDateFormat("dd/MM/yyyy", locale);
				Date dateObte;
				try {
					dateObte = formatoFecha.parse(cursor.getString(0));
					formatoFecha = new SimpleDateFormat("EEEE", locale);
					SimpleDateFormat formaDia = new SimpleDateFormat("d", locale);
					String cadDiaSem = formatoFecha.format(dateObte).substring(0, 1).toUpperCase(locale) + formatoFecha.format(dateObte).substring(1);
					item.setImageFile(cadDiaSem + " " + formaDia.format(dateObte));
					// Asigna el icono del tiempo almacenado...
					item.setGroupIndex(cursor.getInt(1));
					item.setTime(cursor.getString(2).replace("´", "'"));
					strIntGrados = getString(R.string.centigrados);
					strTempMinima = cursor.getString(5);
					strTempMaxima = cursor.getString(6);
					if (!useCelsius) {
						strIntGrados = getString(R.string.farenheit);
						strTempMinima = String.valueOf((Integer.parseInt(strTempMinima) * 9) / 5 + 32);
						strTempMaxima = String.valueOf((Integer.parseInt(strTempMaxima) * 9) / 5 + 32);
					}
					item.setBody(getString(R.string.temperatura) + " " + strTempMinima + " / " + strTempMaxima + " " + strIntGrados);
					item.setTitle(getString(R.string.presion) + " " + cursor.getString(4) + " " + getString(R.string.hpa));
					if (cursor.getString(3) != null) {
						if (!cursor.getString(3).equals("0")) {
							item.setColorKey(getString(R.string.humedad) + " " + cursor.getString(3) + " " + getString(R.string.porciento));
						} else {
							item.setColorKey("");
						}
					} else {
						item.setColorKey("");
					}
					item.setType(cursor.getString(7) + " km/h");
					item.setPosition(Integer.parseInt(cursor.getString(8)));
				} catch (ParseException pe) {
					continue;
				}
				meteoList.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return meteoList;
	}
	
	// Inicializa la base de datos
	private void initDatabase() {
		DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
	}

	// Muestra el listado del tiempo con la informacion de base de datos...
	private void showWeatherList() {
		listMeteo.setAdapter(new WeatherAdapter(getActivity(), readWeatherFromDb()));
	}


	// Inicializa los objetos del fragment para que reconozcan las referencias...
	private void bindViews() {
		layoutHeader = (LinearLayout) getView().findViewById(R.id.LayoutCabecera);
		layoutFooter = (LinearLayout) getView().findViewById(R.id.LayoutPie);
		listMeteo    = (ListView)     getView().findViewById(R.id.LstMeteo);
		cityText     = (TextView)     getView().findViewById(R.id.TxtCiudad);
		updateText   = (TextView)     getView().findViewById(R.id.TxtUpdate);
		byText	     = (TextView)     getView().findViewById(R.id.TxtBy);
	}

	// Muestra la ventana para localizar la ciudad...
	private void showLocationDialog() {
		final AlertDialog.Builder LocaAlert = new AlertDialog.Builder(getActivity());
		// Carga la vista para localizar la ciudad…
		View vistaLoca = getActivity().getLayoutInflater().inflate(R.layout.dialog_meteo_localiza, null);
		// Recupera los elementos del layout para aplicar el tema seleccionado...
		LinearLayout layoutDiaTiem = vistaLoca.findViewById(R.id.MeteoLogDialog);
		LinearLayout layoutCabeTiem = vistaLoca.findViewById(R.id.LayoutCabe);
		switch (theme) {
			case 1:
				layoutCabeTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
				layoutDiaTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
				break;
			case 2:
				layoutCabeTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
				layoutDiaTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
				break;
			case 3:
				layoutCabeTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
				layoutDiaTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
				break;
			case 4:
				layoutCabeTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
				layoutDiaTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
				break;
			case 5:
				layoutCabeTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
				layoutDiaTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
				break;
			case 6:
				layoutCabeTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
				layoutDiaTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
				break;
			case 7:
				layoutCabeTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
				layoutDiaTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
				break;
		}
		// Asigna el tamaño de los textos definido en preferences...
		((TextView)vistaLoca.findViewById(R.id.TitDialog)).setTextSize(textSize + 1);
		EditText etxSearch = vistaLoca.findViewById(R.id.TxtCiudad);
		etxSearch.setTextSize(textSize);
		// Recupera el FloatingActionButton y modifica el color...
		FloatingActionButton fabBuscar = vistaLoca.findViewById(R.id.FabOk);
		// Asigna el color del boton desde el utilitario común...
		AppUtils.setFabBackgroundTint(getActivity(), theme, fabBuscar);

		// Listener para reconocer el 'intro' de Editext
		etxSearch.setOnEditorActionListener((v, actionId, event) -> {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				fabBuscar.performClick();
			}
			return false;
		});

		LocaAlert.setView(vistaLoca);
		final AlertDialog alertDlg = LocaAlert.create();
		alertDlg.show();

		// Listener para reconocer el click en el boton
		fabBuscar.setOnClickListener(v -> {
			searchQuery = etxSearch.getText().toString();
			if (searchQuery.length() > 2) {
				alertDlg.cancel();
				// Dispara la tarea para localizar las posibles ciudades…
				new CityLookupTask().execute();
			}
		});
	}

	// Programa una alarma para dentro de seis horas...
	private void addCalendarEvent() {
		Date date = new Date();
		SimpleDateFormat formatoFecha = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
		SimpleDateFormat formatoFechAlarma = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
		SimpleDateFormat formatoHoraAlarma = new SimpleDateFormat("HH:mm", Locale.US);
		String cadFecha = formatoFecha.format(date);
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(formatoFechAlarma.parse(cadFecha));
		} catch (ParseException pe) {
			// Continua con la fecha y hora actuales...
		}
		cal.add(Calendar.HOUR, 6);
		AppUtils.scheduleExactAlarm(1001230, 5,
				formatoFechAlarma.format(cal.getTime()),
				formatoHoraAlarma.format(cal.getTime()), getActivity());
	}

	// Actualiza el encabezado con la información de lugar y fecha...
	private void updateHeader() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
		city        = p.getString("metCiudad", "");
		country     = p.getString("metPais", "");
		cityId      = p.getString("metCodigo", "");
		String fecha= p.getString("metFecha", "");
		if (cityId.equals("")) {
			fecha = "";
		}
		String cad = city + " (" + country + ") ";
		cityText.setText(cad);
		updateText.setText(fecha);
		switch (theme) {
			case 1:
				layoutHeader.setBackgroundResource(R.drawable.lst_fondo_item_colcarp01);
				break;
			case 2:
				layoutHeader.setBackgroundResource(R.drawable.lst_fondo_item_colcarp02);
				break;
			case 3:
				layoutHeader.setBackgroundResource(R.drawable.lst_fondo_item_colcarp03);
				break;
			case 4:
				layoutHeader.setBackgroundResource(R.drawable.lst_fondo_item_colcarp04);
				break;
			case 5:
				layoutHeader.setBackgroundResource(R.drawable.lst_fondo_item_colcarp05);
				break;
			case 6:
				layoutHeader.setBackgroundResource(R.drawable.lst_fondo_item_colcarp06);
				break;
			case 7:
				layoutHeader.setBackgroundResource(R.drawable.lst_fondo_item_colcarp07);
				break;
		}
		// Asigna el color del Layout Pie usando el método común...
		AppUtils.setDefaultItemBackground(theme, layoutFooter);
	}

/**
 * --------------------------------------------------------------------------------------
 * FIN Bloque de metodos privados...
 * --------------------------------------------------------------------------------------
 */


/**
 *  ---------------------------------------------------
 *  -- Buscar ciudad conforme texto introducido --
 *  ---------------------------------------------------
 */
	@SuppressLint("StaticFieldLeak")
	private class CityLookupTask extends AsyncTask<Void, String, Integer> {
	    private AlertDialog dlgProcess;
	    private TextView txtMensaje;

	    // Lee las ciudades que coinciden con el texto y almacena un objeto TextTriple en cities...
	    private int getCiudades() {
	    	// Limpia el array de ciudades
			cities.clear();
	    	JsonHttpRequest jParserGnl = new JsonHttpRequest();
	        List<NameValuePair> parametrizaGnl = new ArrayList<NameValuePair>();
	        try {
				parametrizaGnl.add(new BasicNameValuePair("q",      searchQuery));
				parametrizaGnl.add(new BasicNameValuePair("type",   "like"));
				parametrizaGnl.add(new BasicNameValuePair("APPID",  "YOUR_OPENWEATHERMAP_APPID"));
			} catch (Exception pae) {
				// Continua...
	 		}
	    	ContentValues params = new ContentValues();
	    	params.put("q",	   searchQuery);
	    	params.put("type", "like");
	    	params.put("APPID", "YOUR_OPENWEATHERMAP_APPID");
	        JSONObject jGnlGet = jParserGnl.request(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("urlMeteo", "https://api.openweathermap.org") + "/data/2.5/find", "GET", parametrizaGnl);
	    	if (jGnlGet == null) { return 1; }
	        try {
	        	JSONArray jGnlSql = jGnlGet.getJSONArray("list");
	        	// Lee todas las ciudades coincidentes...
	        	for (int i = 0; i < jGnlSql.length(); i++) {
	        		JSONObject foreCast = jGnlSql.getJSONObject(i);
	        		String codeCity = foreCast.getString("id");
	        		String cityName = foreCast.getString("name");
	        		JSONObject foreCountry = foreCast.getJSONObject("sys");
	        		String country = foreCountry.getString("country");
	        		// Añade un objeto TextTriple con el codigo, nombre y pais de la ciudad
	        		TextTriple city = new TextTriple();
	        		city.setAlias(codeCity);
	        		city.setLabel(cityName);
	        		city.setCode(country);
	        		cities.add(city);
	        	}
	        	return 0;
	        } catch (JSONException e) {
	 	        e.printStackTrace();
	 	        return 1;
	        }
	    }
	    
	    @Override
	    protected Integer doInBackground(Void... arg0) {
	        publishProgress(getString(R.string.titProcesando));
	        return getCiudades();
	    }

	    @Override
	    protected void onPostExecute(Integer resultFun) {
			if (!isAdded()) return;
			dlgProcess.dismiss();
			if (resultFun == 1) {
				// Se ha producido un error leyendo ciudades relacionadas…
				Toast.makeText(getActivity().getApplicationContext(), getString(R.string.titProcError), Toast.LENGTH_LONG).show();
			}
			if (resultFun == 0) {
				// Se han leido las ciudades relacionadas…
				final AlertDialog.Builder LocaAlert = new AlertDialog.Builder(getActivity());
				// Carga la vista para seleccionar la ciudad…
				View vistaLoca = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_ciudad, null);
				// Recupera los elementos del layout para aplicar el tema seleccionado...
				LinearLayout layoutDiaTiem = vistaLoca.findViewById(R.id.SelectCiudadDialog);
				LinearLayout layoutCabeTiem = vistaLoca.findViewById(R.id.LayoutCabe);
				switch (theme) {
					case 1:
						layoutCabeTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
						layoutDiaTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
						break;
					case 2:
						layoutCabeTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
						layoutDiaTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
						break;
					case 3:
						layoutCabeTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
						layoutDiaTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
						break;
					case 4:
						layoutCabeTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
						layoutDiaTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
						break;
					case 5:
						layoutCabeTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
						layoutDiaTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
						break;
					case 6:
						layoutCabeTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
						layoutDiaTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
						break;
					case 7:
						layoutCabeTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
						layoutDiaTiem.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
						break;
				}
				// Asigna el tamaño de los textos definido en preferences...
				((TextView)vistaLoca.findViewById(R.id.TitDialog)).setTextSize(textSize + 1);
				// Asigna el Array de ciudades a la lista...
				final ListView lstMessage = vistaLoca.findViewById(R.id.LstDialog);
				lstMessage.setAdapter(new CityListAdapter(getActivity(), cities));

				LocaAlert.setView(vistaLoca);
				final AlertDialog alertDlg = LocaAlert.create();
				alertDlg.show();

				// Listener para reconocer la ciudad seleccionada en la lista
				lstMessage.setOnItemClickListener((arg0, arg1, pos, index2) -> {
					// Desmonta la ventana y guarda localizacion...
					alertDlg.cancel();
					TextTriple itemObject = (TextTriple) lstMessage.getItemAtPosition(pos);
					// Guarda los datos en preferencias...
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor editor = preferences.edit();
					city        = itemObject.getLabel();
					country     = itemObject.getCode();
					cityId      = itemObject.getAlias();
					editor.putString("metCodigo", cityId);
					editor.putString("metCiudad", city);
					editor.putString("metPais", country);
					editor.apply();
					SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
					db.execSQL("DELETE FROM tMeteo");
					DatabaseManager.getInstance().closeDatabase();
					// Carga el literal con el titulo con donde se pide el desglose meteorologico
					String cad = city + " (" + country + ") ";
					cityText.setText(cad);
					// Recarga el listado de los dias del tiempo en la ventana…
					showWeatherList();
					// Carga el tiempo de la nueva ubicacion…
					new ForecastTask().execute();
				});
			}
		}
			
		@Override
		protected void onProgressUpdate(String... values) {
		    txtMensaje.setText(values[0]);
		}
		    	
		@Override
		protected void onPreExecute() {
			// Carga el layout del dialogado de progreso y muestra el mensaje...
			final AlertDialog.Builder dlgProgress = new AlertDialog.Builder(getActivity());
			// Carga el Layout del dialogado de progreso sin barra...
		    LayoutInflater inflaterDialogView = getActivity().getLayoutInflater();
		    View dlgProView = inflaterDialogView.inflate(R.layout.dialog_progress_nobar, null);
		    // Recupera los elementos del layout para aplicar el tema seleccionado...
			LinearLayout layoutDialog = dlgProView.findViewById(R.id.ProgresDialogNobar);
			LinearLayout layoutCabe = dlgProView.findViewById(R.id.LayoutCabe);
		    switch (theme) {
				case 1:
					layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
					layoutDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
		    		break;
		    	case 2:
					layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
		    		layoutDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
		    		break;
		    	case 3:
					layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
					layoutDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
		    		break;
		    	case 4:
					layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
					layoutDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
		    		break;
		    	case 5:
					layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
		    		layoutDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
		    		break;
		    	case 6:
					layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
		    		layoutDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
		    		break;
		    	case 7:
					layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
					layoutDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
		    		break;
			 }
		    // Asigna el tamaño de los textos definido en preferences...
		    ((TextView)dlgProView.findViewById(R.id.TitDialog)).setTextSize(textSize+1);
		    ((TextView)dlgProView.findViewById(R.id.TitDialog)).setText(getString(R.string.titProcesando));
		    txtMensaje = (TextView)dlgProView.findViewById(R.id.Mensaje);
		    txtMensaje.setTextSize(textSize);
			dlgProgress.setView(dlgProView);
			dlgProcess = dlgProgress.create();
			// Muestra el Dialog y deshabilita el cancelar;
			dlgProcess.setCancelable(false);
			dlgProcess.show();
	    }
	}

/**
 *  ---------------------------
 *  -- FIN Buscar ciudad --
 *  ---------------------------
 */


/**
 *  ----------------------------------------
 *  -- Obtener tiempo para una ubicacion  --
 *  ----------------------------------------
 */
	@SuppressLint("StaticFieldLeak")
	private class ForecastTask extends AsyncTask<Void, String, Integer> {
	    private AlertDialog dlgProcess;
	    private TextView txtMensaje;
	    private String[] weatherDate, weatherText, weatherIcono, weatherHumedad, weatherPresion, weatherMin, weatherMax, weatherSpeed, weatherWind;
 	    private ForecastTask() {
	    	// Inicializa el array de fechas y datos de tiempo…
	    	weatherDate		= new String[20];
	 	    weatherText		= new String[20];
			weatherIcono	= new String[20];
			weatherHumedad	= new String[20];
			weatherPresion	= new String[20];
			weatherMin		= new String[20];
			weatherMax		= new String[20];
			weatherSpeed	= new String[20];
			weatherWind		= new String[20];
	    }
	    
	    // Lee los pronosticos del tiempo de la ciudad...
	    private int getTiempo() {
	    	JsonHttpRequest jParserTiem = new JsonHttpRequest();
	        List<NameValuePair> parametrizaTiem = new ArrayList<NameValuePair>();
	        parametrizaTiem.add(new BasicNameValuePair("id",   		cityId));
	        parametrizaTiem.add(new BasicNameValuePair("cnt",		Integer.toString(forecastDays)));
	        parametrizaTiem.add(new BasicNameValuePair("lang",		getString(R.string.lenMeteo)));
	        parametrizaTiem.add(new BasicNameValuePair("APPID", 	"YOUR_OPENWEATHERMAP_APPID"));
	        parametrizaTiem.add(new BasicNameValuePair("units", 	"metric"));
	        JSONObject jTiemGet = jParserTiem.request(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("urlMeteo", "https://api.openweathermap.org") + "/data/2.5/forecast/daily", "GET", parametrizaTiem);
	    	if (jTiemGet == null) { return 1; }
	        try {
	        	String tempMin, tempMax, Conditions, velocidad, humedad, presion, rumbo;
	        	JSONArray jTiemSql = jTiemGet.getJSONArray("list");

	        	// Lee todos los elementos de forecast y volcar al array.
	        	for (int i = 0; i < jTiemSql.length(); i++) {
	        		JSONObject forecst = jTiemSql.getJSONObject(i);
	                String epochFecha  = forecst.getString("dt");
	                String epochHume  = forecst.getString("humidity");
	                String epochPresi = forecst.getString("pressure");
	                String epochSpeed = forecst.getString("speed");
	                String epochWind  = forecst.getString("deg");
	                JSONArray epochCond = forecst.getJSONArray("weather");
	                JSONObject epochItem = epochCond.getJSONObject(0);
	                Conditions = epochItem.getString("icon");
	                String condTexto= epochItem.getString("description");
	                JSONObject epochTemp = forecst.getJSONObject("temp");
	                tempMin = epochTemp.getString("min");
	                tempMax = epochTemp.getString("max");
	                // Ajusta los datos para desechar los decimales..
	                int pIndex = 0;
	                int pIndex2 = 0;
	                int pIndex3 = 0;
	                pIndex =epochPresi.indexOf(".");
	                if (pIndex > 0) {
	                	epochPresi = epochPresi.substring(0,pIndex);
	                }
	                pIndex2 =tempMin.indexOf(".");
	                if (pIndex2 > 0) {
	                	tempMin = tempMin.substring(0,pIndex2);
	                }
	                pIndex3 =tempMax.indexOf(".");
	                if (pIndex3 > 0) {
	                	tempMax = tempMax.substring(0,pIndex3);
	                }
					float fSpeed = Float.parseFloat(epochSpeed);
					// Convierte a Km/h el valor de velocidad...
	                velocidad=Integer.toString(Math.round((float)(3.6*fSpeed)));
	                humedad = epochHume;
	                presion = epochPresi;
	                rumbo   = epochWind;
					// Formatea y ajusta el dato de fecha para almacenarlo…
	                long loadedForecastDate = Integer.parseInt(epochFecha);
	          		long javaTimestamp = loadedForecastDate * 1000L;
					String date = "";
					Date dateObj = new Date(javaTimestamp);
					SimpleDateFormat formatoFecha = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
					date = formatoFecha.format(dateObj);
					// Sustituye el apostrofe del literal por el acento agudo...
					condTexto = condTexto.replace("'","´");
					// Guarda los datos recuperados de fecha y tiempo...
	                weatherDate[i]		= date;
	                weatherText[i]		= condTexto;
	    		    weatherIcono[i] 	= Conditions.substring(0, 2);
	    		    weatherHumedad[i]	= humedad;
	    		    weatherPresion[i]	= presion;
	    		    weatherMin[i]    	= tempMin;
	    		    weatherMax[i]    	= tempMax;
	    		    weatherSpeed[i]		= velocidad;
	    		    weatherWind[i]		= rumbo;
	        	}
	        	return 0;
	        } catch (JSONException e) {
	 	        e.printStackTrace();
	 	        return 1;
	        }
	    }
	    
	    @Override
	    protected Integer doInBackground(Void... arg0) {
	        publishProgress(getString(R.string.titProcesando));
	        return getTiempo();
	    }

	    @Override
	    protected void onPostExecute(Integer resultFun) {
			if (!isAdded()) return;
			dlgProcess.dismiss();
			if (resultFun == 1) {
				// Se ha producido un error leyendo el tiempo de la ubicacion seleccionada…
				Toast.makeText(getActivity().getApplicationContext(), getString(R.string.titProcError), Toast.LENGTH_LONG).show();
			}
			if (resultFun == 0) {
				// Se ha leido el pronostico del tiempo…
				// Elimina los registros almacenados previamente...
				SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
				db.execSQL("DELETE FROM tMeteo");
				// Vuelca el contenido de los arrays en la tabla de meteorologia...
				for (int i = 0; i < forecastDays; i++) {
					db.execSQL("INSERT INTO tMeteo (fecha, icono, literal, humedad, presion, minima, maxima, velocidad, rumbo ) " + 
							   "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
							   new Object[] {String.valueOf(weatherDate[i]), String.valueOf(weatherIcono[i]), String.valueOf(weatherText[i]),
							   		  String.valueOf(weatherHumedad[i]), String.valueOf(weatherPresion[i]), String.valueOf(weatherMin[i]),
							   		  String.valueOf(weatherMax[i]), String.valueOf(weatherSpeed[i]), String.valueOf(weatherWind[i])});
				}
				// Cierra la base de datos
				DatabaseManager.getInstance().closeDatabase();
				// Actualiza la cabecera con la informacion correspondiente de los datos recuperados...
				SimpleDateFormat formatoFecha = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
				String fechaUpdate= formatoFecha.format(new Date());
				// Guarda la fecha en preferences...
				SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getActivity());
				SharedPreferences.Editor e = p.edit();
				e.putString("metFecha", fechaUpdate);
				e.apply();
				// Programa la alarma...
				addCalendarEvent();
				// Vuelve a actualizar el header…
				updateHeader();
				// Muestra el nuevo tiempo en la ventana...
				showWeatherList();
			}
		}
			
		@Override
		protected void onProgressUpdate(String... values) {
		    txtMensaje.setText(values[0]);
		}
		    	
		@Override
		protected void onPreExecute() {
			// Carga el layout del dialogado de progreso y muestra el mensaje...
			final AlertDialog.Builder dlgProgress = new AlertDialog.Builder(getActivity());
			// Carga el Layout del dialogado de progreso sin barra...
		    LayoutInflater inflaterDialogView = getActivity().getLayoutInflater();
		    View dlgProView = inflaterDialogView.inflate(R.layout.dialog_progress_nobar, null);
			// Recupera los elementos del layout para aplicar el tema seleccionado...
			LinearLayout layoutDialog = dlgProView.findViewById(R.id.ProgresDialogNobar);
			LinearLayout layoutCabe = dlgProView.findViewById(R.id.LayoutCabe);
	  		switch (theme) {
	  		case 1:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
				layoutDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
	    		break;
	    	case 2:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
	    		layoutDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
	    		break;
	    	case 3:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
				layoutDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
	    		break;
	    	case 4:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
				layoutDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
	    		break;
	    	case 5:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
	    		layoutDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
	    		break;
	    	case 6:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
	    		layoutDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
	    		break;
	    	case 7:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
				layoutDialog.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
	    		break;
		    } 
		    // Asigna el tamaño de los textos definido en preferences...
		    ((TextView)dlgProView.findViewById(R.id.TitDialog)).setTextSize(textSize+1);
		    ((TextView)dlgProView.findViewById(R.id.TitDialog)).setText(getString(R.string.btnMeteo));
		    txtMensaje = (TextView)dlgProView.findViewById(R.id.Mensaje);
		    txtMensaje.setTextSize(textSize);
			dlgProgress.setView(dlgProView);
			dlgProcess = dlgProgress.create();
			// Muestra el Dialog y deshabilita el cancelar;
			dlgProcess.setCancelable(false);
			dlgProcess.show();
	    }
	}

/**
 *  ----------------------------------------
 *  -- FIN Obtener tiempo para una ubicacion --
 *  ----------------------------------------
 */

}
