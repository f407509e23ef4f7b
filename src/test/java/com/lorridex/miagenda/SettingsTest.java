/*
 * Robolectric tests of the settings section (section 9 of ActivityPrincipal). They check that each
 * preference key opens its own screen, and that general choices are stored in the default
 * SharedPreferences and take effect when the host starts again. They also cover the app-password
 * dialog with its recovery data, and the encryption of stored fields with a key. Choices are made
 * in dialogs by tapping a radio button or filling EditTexts and then FabOk. Results are read from
 * the preferences, the database or the message dialog that follows.
 */
package com.lorridex.miagenda;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static com.lorridex.miagenda.AppTestSupport.idle;
import static com.lorridex.miagenda.AppTestSupport.latestDialog;
import static com.lorridex.miagenda.AppTestSupport.queryString;
import static com.lorridex.miagenda.AppTestSupport.shown;
import static com.lorridex.miagenda.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The application's default SharedPreferences, the same store the settings screens write to,
     * fetched in setUp after the database reset.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetDatabaseManager();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private ActivityPrincipal openSettings() {
        ActivityPrincipal host = AppTestSupport.startHost();
        AppTestSupport.openSection(host, 9);
        return host;
    }

    /**
     * Taps a preference by key and runs pending work. It returns the fragment shown afterwards:
     * the new screen if the key opens one, otherwise the same list.
     */
    private PreferenceFragmentCompat clickSetting(ActivityPrincipal host, String key) {
        tap((PreferenceFragmentCompat) shown(host), key);
        idle();
        return (PreferenceFragmentCompat) shown(host);
    }

    private void choose(int radioId) {
        AlertDialog dialog = latestDialog();
        tap(dialog.findViewById(radioId));
        tap(dialog.findViewById(R.id.FabOk));
    }

    @Test
    public void settingsListOpensEachScreenAndShowsTheVersion() {
        ActivityPrincipal host = openSettings();
        SettingsFragment settings = (SettingsFragment) shown(host);
        assertTrue(settings.findPreference("about").getSummary().toString().startsWith("6.3.3 (186) PRO"));
        assertNull(settings.findPreference("quitar"));

        // Pairs of preference key and the simple name of the fragment it opens. Pressing back
        // after each one must return to SettingsFragment, so the next key is tapped on the list
        // again.
        String[][] screens = {{"prefGenerales", "GeneralPreferencesFragment"}, {"prefSeguridad", "SecurityPreferencesFragment"},
                {"prefAvisos", "ReminderSettingsFragment"}, {"prefCalendario", "CalendarPrefsFragment"}, {"prefNotas", "NotesPreferenceFragment"},
                {"prefTareas", "TaskPreferencesFragment"}, {"prefContactos", "ContactsPreferenceFragment"},
                {"prefClaves", "ClavesPreferenceFragment"}, {"prefDiario", "DiarySettingsFragment"},
                {"prefDibujos", "DrawingsSettingsFragment"}, {"wheater", "TemperaturePrefsFragment"}};
        for (String[] screen : screens) {
            Fragment opened = clickSetting(host, screen[0]);
            assertEquals(screen[1], opened.getClass().getSimpleName());
            host.onBackPressed();
            idle();
            assertTrue(shown(host) instanceof SettingsFragment);
        }
    }

    @Test
    public void generalChoicesAreSavedAndTakeEffect() {
        ActivityPrincipal host = openSettings();
        PreferenceFragmentCompat general = clickSetting(host, "prefGenerales");

        // Radio ids don't match the stored values. Rd3 stores "4" for PantIni and temaApp, "20"
        // for tamanoTexto and "es" for lengua, while Rd1 stores "1" for botAtras.
        tap(general, "PantIni");
        choose(R.id.Rd3);
        tap(general, "temaApp");
        choose(R.id.Rd3);
        tap(general, "tamanoTexto");
        choose(R.id.Rd3);
        tap(general, "lengua");
        choose(R.id.Rd3);
        tap(general, "botAtras");
        choose(R.id.Rd1);

        assertEquals("4", prefs.getString("PantIni", ""));
        assertEquals("4", prefs.getString("temaApp", ""));
        assertEquals("20", prefs.getString("tamanoTexto", ""));
        assertEquals("es", prefs.getString("lengua", ""));
        assertEquals("1", prefs.getString("botAtras", ""));
        // The start-screen summary shows the chosen screen's name after a separator.
        assertEquals(" - Reminders", general.findPreference("PantIni").getSummary().toString());

        // back with botAtras "1" closes the app even from a detail screen
        host.onBackPressed();
        assertTrue(host.isFinishing());

        // started again, the app speaks the chosen language
        ActivityPrincipal again = AppTestSupport.startHost();
        assertEquals("Avisos", again.getTitle().toString());
        assertEquals("es", again.getResources().getConfiguration().locale.getLanguage());
        ListView drawer = again.findViewById(R.id.LstDrawer);
        TextView row = drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.TxtTitulo);
        assertEquals("Diario", row.getText().toString());
        assertEquals(20f, row.getTextSize() / again.getResources().getDisplayMetrics().scaledDensity, 0.01);
        assertEquals(again.getColor(R.color.azuApp), ((android.graphics.drawable.ColorDrawable) drawer.getBackground()).getColor());
    }

    @Test
    @Config(qualifiers = "+de")
    public void theSystemLanguageFollowsThePhone() {
        ActivityPrincipal host = openSettings();
        tap(clickSetting(host, "prefGenerales"), "lengua");
        choose(R.id.Rd0);
        // Rd0 stores "00", and the host started next shows German strings, following the device
        // locale.
        assertEquals("00", prefs.getString("lengua", ""));

        ActivityPrincipal again = AppTestSupport.startHost();
        assertEquals("Tagebuch", again.getTitle().toString());
        ListView drawer = again.findViewById(R.id.LstDrawer);
        assertEquals("Notizen", ((TextView) drawer.getAdapter().getView(1, null, drawer).findViewById(R.id.TxtTitulo)).getText().toString());
    }

    /**
     * Fills the five fields of the password dialog and confirms. The outcome appears in a message
     * dialog that resultMessage reads.
     */
    private void passwordDialog(PreferenceFragmentCompat security, String clave1, String clave2, String email, String pregunta, String respuesta) {
        tap(security, "clave");
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.TxtClave1)).setText(clave1);
        ((EditText) dialog.findViewById(R.id.TxtClave2)).setText(clave2);
        ((EditText) dialog.findViewById(R.id.TxtEmail)).setText(email);
        ((EditText) dialog.findViewById(R.id.TxtPregunta)).setText(pregunta);
        ((EditText) dialog.findViewById(R.id.TxtRespuesta)).setText(respuesta);
        tap(dialog.findViewById(R.id.FabOk));
    }

    private String resultMessage() {
        return ((TextView) latestDialog().findViewById(R.id.Mensaje)).getText().toString();
    }

    @Test
    public void appPasswordIsSetChangedAndRemoved() {
        ActivityPrincipal host = openSettings();
        PreferenceFragmentCompat security = clickSetting(host, "prefSeguridad");

        passwordDialog(security, "uno", "dos", "a@b.c", "Color?", "azul");
        // Two different passwords are refused and nothing is stored.
        assertEquals("The two passwords differ.", resultMessage());
        assertEquals("", prefs.getString("klaveApp", ""));

        passwordDialog(security, "uno", "uno", "a@b.c", "Color?", "azul");
        // The password and the recovery question are stored encoded, and AppUtils.decodeText turns
        // them back into the typed text.
        assertEquals("uno", AppUtils.decodeText(prefs.getString("klaveApp", "")));
        assertEquals("Color?", AppUtils.decodeText(prefs.getString("pregSeg", "")));
        assertEquals("Password (uno)", security.findPreference("clave").getTitle().toString());

        // With a password set, ActivityLogin starts no other activity and shows the recovery
        // question.
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("Color?", ((TextView) login.findViewById(R.id.TxtPregunta)).getText().toString());

        passwordDialog(security, "tres", "tres", "", "", "");
        // With recovery data left empty, the password is still saved but the recovery question is
        // cleared to "".
        assertEquals("The app password is saved.\n\nThe recovery data are incomplete and were not saved.", resultMessage());
        assertEquals("tres", AppUtils.decodeText(prefs.getString("klaveApp", "")));
        assertEquals("", prefs.getString("pregSeg", "x"));

        passwordDialog(security, "", "", "", "", "");
        assertEquals("The app password has been removed.", resultMessage());
        assertEquals("", prefs.getString("klaveApp", "x"));
        // Once the password is removed, ActivityLogin goes straight on to ActivityPrincipal.
        login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        assertEquals(ActivityPrincipal.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void encryptionEncryptsTheStoredFieldsAndDecryptsThemBack() throws Exception {
        ActivityPrincipal host = openSettings();
        DatabaseManager.getInstance().openDatabase().execSQL(
                "INSERT INTO tNotas (codNot, titulo, texto, isDel) VALUES ('1', 'Compra', 'pan', 'false')");
        // The note is inserted through the shared DatabaseManager, and each openDatabase is paired
        // with a closeDatabase.
        DatabaseManager.getInstance().closeDatabase();
        PreferenceFragmentCompat security = clickSetting(host, "prefSeguridad");

        tap(security, "encript");
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.TxtClave)).setText("llave");
        tap(dialog.findViewById(R.id.FabOk));
        idle();

        assertTrue(prefs.getBoolean("IsEncript", false));
        assertEquals("llave", AppUtils.decodeText(prefs.getString("KeyEncript", "")));
        String titulo = queryString("SELECT titulo FROM tNotas WHERE codNot = '1'");
        // The stored title equals CryptoUtil.encryptAes of the key and the plain text, so fields
        // are replaced by that helper's output.
        assertEquals(CryptoUtil.encryptAes("llave", "Compra"), titulo);
        assertEquals("The data are encrypted.", resultMessage());

        // The second confirmation enters no key, yet it turns the flag off and restores both the
        // title and the text from the stored key.
        tap(security, "encript");
        tap(latestDialog().findViewById(R.id.FabOk));
        idle();

        assertFalse(prefs.getBoolean("IsEncript", true));
        assertEquals("Compra", queryString("SELECT titulo FROM tNotas WHERE codNot = '1'"));
        assertEquals("pan", queryString("SELECT texto FROM tNotas WHERE codNot = '1'"));
    }

    @Test
    public void theScreenTurnedWhileTheDataAreEncryptedKeepsTheKeyWithTheData() throws Exception {
        ActivityController<ActivityPrincipal> controller = AppTestSupport.startHostController();
        AppTestSupport.openSection(controller.get(), 9);
        NotasTest.insertNota("1", "Compra", 1, "", 0, "T");
        PreferenceFragmentCompat security = clickSetting(controller.get(), "prefSeguridad");
        List<Runnable> running = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the encryption task can be run by hand at
        // a chosen moment.
        ShadowPausedAsyncTask.overrideExecutor(running::add);

        tap(security, "encript");
        ((EditText) latestDialog().findViewById(R.id.TxtClave)).setText("llave");
        tap(latestDialog().findViewById(R.id.FabOk));
        // The encryption task finishes on the test thread, then the activity is recreated as on a
        // screen turn. The flag and the encrypted title must still match the key afterwards.
        running.get(0).run();
        controller.recreate();
        idle();

        assertTrue(prefs.getBoolean("IsEncript", false));
        assertEquals(CryptoUtil.encryptAes("llave", "Compra"), queryString("SELECT titulo FROM tNotas WHERE codNot = '1'"));
    }

    @Test
    public void anEmptyKeyIsRefusedAndNothingIsEncrypted() {
        ActivityPrincipal host = openSettings();
        DatabaseManager.getInstance().openDatabase().execSQL(
                "INSERT INTO tNotas (codNot, titulo, texto, isDel) VALUES ('1', 'Compra', 'pan', 'false')");
        DatabaseManager.getInstance().closeDatabase();
        PreferenceFragmentCompat security = clickSetting(host, "prefSeguridad");
        tap(security, "encript");
        // Confirming with no key typed leaves the flag off and the title unchanged.
        tap(latestDialog().findViewById(R.id.FabOk));
        idle();
        assertFalse(prefs.getBoolean("IsEncript", false));
        assertEquals("Compra", queryString("SELECT titulo FROM tNotas WHERE codNot = '1'"));
    }
}
