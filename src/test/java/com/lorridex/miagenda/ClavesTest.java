/*
 * Robolectric tests for the passwords screen, which shows its list in the fragment holding
 * R.id.LstClaves. Each test resets the database and seeds tClaves with raw SQL through
 * insertClave. Then it drives the screen through the AppTestSupport helpers and reads the stored
 * rows back with queryString. The tests cover listing, search and groups, saving with encryption
 * on, refusing an empty entry, editing, and deleting everything from settings. A last test checks
 * the CryptoUtil round trip on its own.
 */
package com.lorridex.miagenda;

import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.lorridex.miagenda.AppTestSupport.clickInDialog;
import static com.lorridex.miagenda.AppTestSupport.clickRow;
import static com.lorridex.miagenda.AppTestSupport.exec;
import static com.lorridex.miagenda.AppTestSupport.idle;
import static com.lorridex.miagenda.AppTestSupport.queryString;
import static com.lorridex.miagenda.AppTestSupport.shown;
import static com.lorridex.miagenda.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ClavesTest {

    /**
     * Runs before each test, because tests count and read rows directly and expect only the rows
     * they inserted themselves.
     */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetDatabaseManager();
    }

    /**
     * The code is also used as the timeStamp, so several rows can be inserted without clashing.
     * Every row gets the same email, user and password 'pw', color 1, no group, and isDel stored
     * as the text 'false'.
     */
    static void insertClave(String cod, String titulo, String url) {
        exec("INSERT INTO tClaves (codCla, titulo, url, email, usuario, clave, texto, color, timeStamp, isDel, codGrp, nomGrp) "
                + "VALUES (?, ?, ?, 'yo@x.es', 'yo', 'pw', '', 1, ?, 'false', '', '')", cod, titulo, url, cod);
    }

    private ActivityPrincipal openClaves() {
        ActivityPrincipal host = AppTestSupport.startHost();
        // Section 6 is the one whose fragment holds R.id.LstClaves, the list that claves reads.
        AppTestSupport.openSection(host, 6);
        return host;
    }

    private ListView claves(ActivityPrincipal host) {
        return shown(host).getView().findViewById(R.id.LstClaves);
    }

    /**
     * Takes the screen's root view, so it only works on a fragment that is currently shown.
     */
    private void fill(Fragment screen, int id, String text) {
        ((EditText) screen.getView().findViewById(id)).setText(text);
    }

    @Test
    public void listShowsTheGroupsEntriesWithSearchAndGroups() {
        ActivityPrincipal host = openClaves();
        insertClave("1", "Banco", "banco.es");
        insertClave("2", "Correo", "correo.es");
        // The rows were inserted after the screen opened, so the section is reopened to rebuild
        // the list from them.
        AppTestSupport.openSection(host, 6);
        // The list item carries the title in getDate and the url in getNotes.
        DiaryEntry first = (DiaryEntry) claves(host).getAdapter().getItem(0);
        assertEquals("Banco", first.getDate());
        assertEquals("banco.es", first.getNotes());

        // Searching "Corr" leaves only "Correo", and tapping that row opens the editor.
        ListView found = AppTestSupport.search(host, R.id.BuscarClave, "Corr");
        assertEquals(1, found.getAdapter().getCount());
        clickRow(found, 0);
        assertTrue(shown(host) instanceof EditClaveFragment);

        AppTestSupport.openSection(host, 6);
        // The new group is looked up by name and by color 10, which is the value stored for the
        // R.id.Color_10 choice.
        AppTestSupport.newGroup(host, "Webs", R.id.Color_10);
        String grupo = queryString("SELECT codGrp FROM tClavesGrp WHERE nombre = 'Webs' AND color = 10");
        assertNotNull(grupo);
        exec("UPDATE tClaves SET codGrp = ? WHERE codCla = '2'", grupo);
        // Only the row moved into the group is listed, so position 1 in the group chooser is
        // expected to be the new group.
        AppTestSupport.chooseGroup(host, 1);
        assertEquals(1, claves(host).getAdapter().getCount());
        AppTestSupport.editGroup(host, 1, "Internet", R.id.Color_11);
        assertEquals("Internet", queryString("SELECT nombre FROM tClavesGrp WHERE codGrp = ? AND color = 11", grupo));
        // Deleting a group only flags it as isDel 'true', and the list goes back to showing both
        // rows.
        AppTestSupport.deleteGroup(host, 1);
        assertEquals("true", queryString("SELECT isDel FROM tClavesGrp WHERE codGrp = ?", grupo));
        assertEquals(2, claves(host).getAdapter().getCount());
    }

    @Test
    public void newEntryIsSavedEncryptedAndShownDecrypted() throws Exception {
        // Encryption is switched on through preferences before the host starts, with the key
        // stored in the form AppUtils.encodeText gives it.
        AppTestSupport.putBoolean("IsEncript", true);
        AppTestSupport.putPref("KeyEncript", AppUtils.encodeText("llave"));
        ActivityPrincipal host = openClaves();
        tap(shown(host).getView().findViewById(R.id.FabAdd));
        idle();
        Fragment nueva = shown(host);
        assertTrue(nueva instanceof NewPasswordFragment);
        fill(nueva, R.id.TxtTitulo, "Banco");
        fill(nueva, R.id.TxtUrl, "banco.es");
        fill(nueva, R.id.TxtEmail, "yo@x.es");
        fill(nueva, R.id.TxtUsuario, "yo");
        fill(nueva, R.id.TxtClave, "s3cr3t");
        fill(nueva, R.id.TxtObserva, "pin 1234");
        tap(nueva.getView().findViewById(R.id.FabOk));
        idle();

        // Matching a fresh encryptAes result against the stored value expects the same key and
        // text to always give the same ciphertext.
        assertEquals(CryptoUtil.encryptAes("llave", "s3cr3t"), queryString("SELECT clave FROM tClaves WHERE titulo = 'Banco'"));
        assertEquals(CryptoUtil.encryptAes("llave", "banco.es"), queryString("SELECT url FROM tClaves WHERE titulo = 'Banco'"));
        // The url is stored encrypted but listed as plain text.
        assertEquals("banco.es", ((DiaryEntry) claves(host).getAdapter().getItem(0)).getNotes());
        clickRow(claves(host), 0);
        assertEquals("s3cr3t", ((EditText) shown(host).getView().findViewById(R.id.TxtClave)).getText().toString());
        assertEquals("pin 1234", ((EditText) shown(host).getView().findViewById(R.id.TxtObserva)).getText().toString());
    }

    @Test
    public void anEmptyEntryIsNotSaved() {
        ActivityPrincipal host = openClaves();
        tap(shown(host).getView().findViewById(R.id.FabAdd));
        idle();
        // Saves the form with every field left blank.
        tap(shown(host).getView().findViewById(R.id.FabOk));
        idle();
        assertEquals("0", queryString("SELECT COUNT(*) FROM tClaves"));
    }

    @Test
    public void anEntryIsEdited() {
        ActivityPrincipal host = openClaves();
        insertClave("1", "Banco", "banco.es");
        AppTestSupport.openSection(host, 6);
        clickRow(claves(host), 0);
        Fragment edit = shown(host);
        assertEquals("yo", ((EditText) edit.getView().findViewById(R.id.TxtUsuario)).getText().toString());
        // No encryption preference is set here, so the new password is expected to be stored as
        // typed.
        fill(edit, R.id.TxtClave, "nueva");
        tap(edit.getView().findViewById(R.id.FabOk));
        idle();
        assertEquals("nueva", queryString("SELECT clave FROM tClaves WHERE codCla = '1'"));
        assertTrue(shown(host) instanceof ClavesFragment);
    }

    @Test
    public void passwordsSettingsDeleteAllEntries() {
        ActivityPrincipal host = AppTestSupport.startHost();
        insertClave("1", "Banco", "banco.es");
        AppTestSupport.openSection(host, 9);
        // Section 9 shows a PreferenceFragmentCompat, and "prefClaves" opens the passwords
        // settings inside it.
        tap((PreferenceFragmentCompat) shown(host), "prefClaves");
        idle();
        tap((PreferenceFragmentCompat) shown(host), "delCla");
        // "delCla" asks for confirmation, and its OK button is what empties tClaves.
        clickInDialog(R.id.FabOk);
        assertEquals("0", queryString("SELECT COUNT(*) FROM tClaves"));
    }

    @Test
    public void cryptoUtilRoundTripsAndAWrongKeyFails() throws Exception {
        // The text includes non-ASCII characters to check that they survive the encrypt and
        // decrypt round trip.
        String sealed = CryptoUtil.encryptAes("llave", "contraseña ñ €");
        assertEquals("contraseña ñ €", CryptoUtil.decryptHex("llave", sealed));
        // The ciphertext is upper-case hex, so decryptHex must parse hex before decrypting.
        assertTrue(sealed.matches("[0-9A-F]+"));
        assertNotEquals(sealed, CryptoUtil.encryptAes("otra", "contraseña ñ €"));
        // A wrong key either throws BadPaddingException or yields different text, and the test
        // accepts both outcomes.
        try {
            assertNotEquals("contraseña ñ €", CryptoUtil.decryptHex("otra", sealed));
        } catch (javax.crypto.BadPaddingException expected) {
            // AES refuses most wrong keys outright
        }
        // Text that is not hex fails while parsing, before any decryption, with
        // NumberFormatException.
        try {
            CryptoUtil.decryptHex("llave", "not hex");
            fail();
        } catch (NumberFormatException expected) {
        }
    }
}
