/*
 * Robolectric tests for the weather section. Before each test a stub OpenWeatherMap HTTP server
 * starts on a free port, fed from a file of cities, and the "urlMeteo" preference is pointed at
 * it. The tests then drive the host activity through menu items, dialogs and settings screens.
 * They check the saved preferences, the rows in tMeteo, the rendered list rows, toasts and the
 * alarm scheduled for ReceiverMeteo. The server field is shared across each test and stopped in
 * tearDown, so every test talks to its own instance.
 */
package com.lorridex.miagenda;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import openweathermap.OpenWeatherMapServer;

import static com.lorridex.miagenda.AppTestSupport.clickInDialog;
import static com.lorridex.miagenda.AppTestSupport.idle;
import static com.lorridex.miagenda.AppTestSupport.latestDialog;
import static com.lorridex.miagenda.AppTestSupport.pref;
import static com.lorridex.miagenda.AppTestSupport.queryString;
import static com.lorridex.miagenda.AppTestSupport.shown;
import static com.lorridex.miagenda.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /**
     * Application context used to fire ReceiverMeteo directly and to read string resources for
     * toast checks.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before the stub server starts and before any host activity is created in the test.
        AppTestSupport.resetDatabaseManager();
        // Port 0 lets the system pick a free port, and the stub answers from the cities file,
        // resolved from the working directory.
        server = OpenWeatherMapServer.start(0, Paths.get("stubs/openweathermap/cities.txt"));
        // The real port is read back from the running server, so the app's requests reach this
        // stub rather than the public service.
        AppTestSupport.putPref("urlMeteo", "http://localhost:" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private ActivityPrincipal openWeather() {
        ActivityPrincipal host = AppTestSupport.startHost();
        // Section 8 is the one whose shown fragment is WeatherFragment, as the rotation test
        // asserts.
        AppTestSupport.openSection(host, 8);
        return host;
    }

    /**
     * Writes the three preferences read as the saved city directly, skipping the search dialog.
     */
    private void chooseCity(String id, String name, String country) {
        AppTestSupport.putPref("metCodigo", id);
        AppTestSupport.putPref("metCiudad", name);
        AppTestSupport.putPref("metPais", country);
    }

    /**
     * Returns whichever dialog is latest after OK: the city list when a search ran, or the same
     * location dialog when the text was too short to search.
     */
    private AlertDialog searchCity(ActivityPrincipal host, String text) {
        shadowOf(host).clickMenuItem(R.id.SelPosicion);
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.TxtCiudad)).setText(text);
        clickInDialog(R.id.FabOk);
        return latestDialog();
    }

    private String rowText(ActivityPrincipal host, int position, int id) {
        ListView list = shown(host).getView().findViewById(R.id.LstMeteo);
        // Builds the row from the adapter with no recycled view, so the row renders even if the
        // ListView never laid it out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void searchListsTheMatchingCitiesAndTheChosenOneIsSaved() {
        ActivityPrincipal host = openWeather();
        // "LOND" matches two stub cities; item 1 is Londrina, so item 0, clicked below, is London.
        ListView cities = searchCity(host, "LOND").findViewById(R.id.LstDialog);
        assertEquals(2, cities.getAdapter().getCount());
        assertEquals("Londrina", ((TextTriple) cities.getAdapter().getItem(1)).getLabel());

        AppTestSupport.clickRow(cities, 0);
        assertEquals("London", pref("metCiudad"));
        assertEquals("GB", pref("metPais"));
        assertEquals("2643743", pref("metCodigo"));
        // The city label is the name, the country code in brackets and a trailing space.
        assertEquals("London (GB) ", ((TextView) shown(host).getView().findViewById(R.id.TxtCiudad)).getText().toString());

        // the service answers in UTF-8: a name with an accent is listed, saved and shown as it is
        cities = searchCity(host, "Córd").findViewById(R.id.LstDialog);
        assertEquals("Córdoba", ((TextTriple) cities.getAdapter().getItem(0)).getLabel());
        AppTestSupport.clickRow(cities, 0);
        assertEquals("Córdoba", pref("metCiudad"));
        assertEquals("Córdoba (ES) ", ((TextView) shown(host).getView().findViewById(R.id.TxtCiudad)).getText().toString());
    }

    @Test
    public void searchWithNoMatchListsNoCityAndAShortTextSearchesNothing() {
        ActivityPrincipal host = openWeather();
        // A search with no match still opens the list dialog, just with zero rows.
        assertEquals(0, ((ListView) searchCity(host, "Zaragoza").findViewById(R.id.LstDialog)).getAdapter().getCount());

        // With only two letters no list appears: the location dialog stays open, keeps the text,
        // and no city code is saved.
        AlertDialog location = searchCity(host, "Ma");
        assertTrue(location.isShowing());
        assertEquals("Ma", ((EditText) location.findViewById(R.id.TxtCiudad)).getText().toString());
        assertEquals("", pref("metCodigo"));
    }

    @Test
    public void forecastIsStoredAndShownDayByDay() {
        chooseCity("2643743", "London", "GB");
        ActivityPrincipal host = openWeather();
        shadowOf(host).clickMenuItem(R.id.UpdMeteo);
        idle();

        // The update downloads a 16-day forecast, one stored row per day, with the first row dated
        // today.
        assertEquals("16", queryString("SELECT COUNT(*) FROM tMeteo"));
        assertEquals(AlarmasTest.date(0), queryString("SELECT fecha FROM tMeteo LIMIT 1"));
        assertEquals("27", queryString("SELECT velocidad FROM tMeteo LIMIT 1"));
        ListView list = shown(host).getView().findViewById(R.id.LstMeteo);
        assertEquals(16, list.getAdapter().getCount());
        assertEquals("overcast clouds", rowText(host, 0, R.id.TxtLiteral));
        assertEquals("Temperature 4 / 9 °C", rowText(host, 0, R.id.TxtTemperatura));
        assertEquals("Pressure 999 hPa", rowText(host, 1, R.id.TxtPresion));
        assertEquals("Humidity 79 %", rowText(host, 2, R.id.TxtHumedad));
        assertEquals("27 km/h", rowText(host, 3, R.id.TxtVelocidad));
        assertNotEquals("", pref("metFecha"));
        // A positive trigger time means the update also armed the periodic ReceiverMeteo alarm.
        assertTrue(AppTestSupport.scheduledAlarm(1001230, ReceiverMeteo.class) > 0);
    }

    @Test
    public void theScreenTurnedWhileTheForecastLoadsShowsTheWeatherAgain() {
        chooseCity("2643743", "London", "GB");
        ActivityController<ActivityPrincipal> controller = AppTestSupport.startHostController();
        AppTestSupport.openSection(controller.get(), 8);
        List<Runnable> running = new ArrayList<>();
        // Captured instead of executed, so the test controls exactly when the background load runs
        // relative to the recreate.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        shadowOf(controller.get()).clickMenuItem(R.id.UpdMeteo);
        // The load runs before the activity is recreated, and idle then delivers its result to the
        // new instance, as on a rotation mid-load.
        running.get(0).run();
        controller.recreate();
        idle();
        assertTrue(shown(controller.get()) instanceof WeatherFragment);
    }

    @Test
    public void receiverRefreshesTheSavedCitysForecastAndRearmsItself() {
        // With no saved city the receiver stores nothing, yet still rearms the alarm.
        new ReceiverMeteo().onReceive(context, new Intent(context, ReceiverMeteo.class));
        idle();
        assertEquals("0", queryString("SELECT COUNT(*) FROM tMeteo"));
        long now = System.currentTimeMillis();
        // The expected trigger is six hours ahead, 6 × 3600 × 1000 = 21,600,000 ms, within a
        // 65-second tolerance.
        assertTrue(Math.abs(AppTestSupport.scheduledAlarm(1001230, ReceiverMeteo.class) - (now + 6 * 3600 * 1000L)) < 65 * 1000);

        // Once Madrid is saved, the same receiver call fills all 16 days, and day 4 of the stub
        // data is light rain.
        chooseCity("3117735", "Madrid", "ES");
        new ReceiverMeteo().onReceive(context, new Intent(context, ReceiverMeteo.class));
        idle();
        assertEquals("16", queryString("SELECT COUNT(*) FROM tMeteo"));
        assertEquals("light rain", queryString("SELECT literal FROM tMeteo WHERE fecha = ?",
                AlarmasTest.date(4)));
        assertNotEquals("", pref("metFecha"));
    }

    @Test
    public void serviceAddressAndTemperatureAreSetInTheSettingsAndTheForecastUsesThem() {
        chooseCity("3117735", "Madrid", "ES");
        String address = pref("urlMeteo");
        // An unreachable address is set first, so the later update can only succeed if the value
        // typed in settings is saved.
        AppTestSupport.putPref("urlMeteo", "http://localhost:1");
        ActivityPrincipal host = AppTestSupport.startHost();
        AppTestSupport.openSection(host, 9);
        // "wheater" is the key of the preference that opens the weather settings screen.
        tap((PreferenceFragmentCompat) shown(host), "wheater");
        idle();
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) shown(host);
        tap(prefs, "urlMeteo");
        // This dialog is the androidx one, found through the preference library's dialog fragment
        // tag rather than latestDialog.
        androidx.appcompat.app.AlertDialog field = (androidx.appcompat.app.AlertDialog) ((DialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog();
        ((EditText) field.findViewById(android.R.id.edit)).setText(address);
        tap(field.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(address, pref("urlMeteo"));
        tap(prefs, "isGradosCent");
        AlertDialog dialog = latestDialog();
        // Rd1 selects Fahrenheit, which is stored as false under "IsGradosCent" and summarised as
        // " - Fahrenheit".
        tap(dialog.findViewById(R.id.Rd1));
        clickInDialog(R.id.FabOk);
        assertEquals(false, PreferenceManager.getDefaultSharedPreferences(context).getBoolean("IsGradosCent", true));
        assertEquals(" - Fahrenheit", prefs.findPreference("isGradosCent").getSummary().toString());

        tap(prefs, "webWeather");
        Intent web = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://openweathermap.org/", web.getDataString());

        AppTestSupport.openSection(host, 8);
        shadowOf(host).clickMenuItem(R.id.UpdMeteo);
        idle();
        // The Madrid forecast is now shown in Fahrenheit, 46 / 62 °F, which also confirms the
        // restored address was used.
        assertEquals("Temperature 46 / 62 °F", rowText(host, 0, R.id.TxtTemperatura));
    }

    @Test
    public void serviceDownSaysSoAndKeepsTheStoredForecast() {
        chooseCity("2514256", "Malaga", "ES");
        ActivityPrincipal host = openWeather();
        shadowOf(host).clickMenuItem(R.id.UpdMeteo);
        idle();
        // The server is stopped only after a first successful load, so 16 rows are already stored.
        server.stop(0);
        // "-" marks metFecha, so the test can check that a failed update leaves it untouched.
        AppTestSupport.putPref("metFecha", "-");

        shadowOf(host).clickMenuItem(R.id.UpdMeteo);
        idle();
        assertEquals(context.getString(R.string.titProcError), ShadowToast.getTextOfLatestToast());
        assertEquals("-", pref("metFecha"));
        assertEquals("16", queryString("SELECT COUNT(*) FROM tMeteo"));

        // A city search while the service is down shows the same error toast and keeps the saved
        // city code.
        searchCity(host, "Madrid");
        assertEquals(context.getString(R.string.titProcError), ShadowToast.getTextOfLatestToast());
        assertEquals("2514256", pref("metCodigo"));
    }
}
