/*
 * Robolectric tests for the contacts screen, whose list lives in the fragment holding
 * R.id.LstContactos. Tests seed tContactos and tContacGrp with raw SQL and drive the screens
 * through AppTestSupport, then check both the stored rows and what is shown. They cover search and
 * groups, encrypted saving, and cleaning phone numbers during a database upgrade. Further tests
 * cover detail swiping, calling, sharing, recolouring and regrouping, editing and deleting,
 * contact photos, and importing the device contacts through PhoneContacts. That provider must be
 * registered before the host starts.
 */
package com.lorridex.miagenda;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static com.lorridex.miagenda.AppTestSupport.clickInDialog;
import static com.lorridex.miagenda.AppTestSupport.clickRow;
import static com.lorridex.miagenda.AppTestSupport.exec;
import static com.lorridex.miagenda.AppTestSupport.idle;
import static com.lorridex.miagenda.AppTestSupport.latestDialog;
import static com.lorridex.miagenda.AppTestSupport.queryString;
import static com.lorridex.miagenda.AppTestSupport.shown;
import static com.lorridex.miagenda.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactosTest {

    /**
     * Runs before each test, since several assertions count whole tables and expect only the rows
     * the test itself inserted.
     */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetDatabaseManager();
    }

    /**
     * The code doubles as the timeStamp. Every row has the same company, job title and email,
     * color 1, no group, and isDel 'false'.
     */
    static void insertContacto(String cod, String nombre, String telefono) {
        exec("INSERT INTO tContactos (codCon, nombre, empresa, cargo, email, url, telef1, telef2, fax, direccion, poblacion, provincia, cpostal, pais, texto, color, timeStamp, codGrp, nomGrp, isDel) "
                + "VALUES (?, ?, 'Acme', 'Jefa', 'a@b.es', '', ?, '', '', '', '', '', '', '', '', 1, ?, '', '', 'false')", cod, nombre, telefono, cod);
    }

    private ActivityPrincipal openContacts() {
        ActivityPrincipal host = AppTestSupport.startHost();
        // Section 5 is the one whose fragment holds R.id.LstContactos.
        AppTestSupport.openSection(host, 5);
        return host;
    }

    private ListView contacts(ActivityPrincipal host) {
        return shown(host).getView().findViewById(R.id.LstContactos);
    }

    /**
     * Reads the name from the detail screen, so it fails while the list or an editor is shown
     * instead.
     */
    private String shownName(ActivityPrincipal host) {
        return ((TextView) shown(host).getView().findViewById(R.id.TxtNombre)).getText().toString();
    }

    @Test
    public void listShowsTheGroupsContactsWithSearchAndGroups() {
        ActivityPrincipal host = openContacts();
        insertContacto("1", "Ana", "600111222");
        insertContacto("2", "Bruno", "600333444");
        // Reopened so the list is rebuilt from the rows inserted after the screen first opened.
        AppTestSupport.openSection(host, 5);
        assertEquals("Ana", ((ContactListItem) contacts(host).getAdapter().getItem(0)).getNombre());
        assertEquals("600111222", ((ContactListItem) contacts(host).getAdapter().getItem(0)).getTelefono());

        // Only "Bruno" matches "Bru", and tapping the row opens his detail screen.
        ListView found = AppTestSupport.search(host, R.id.BuscarContacto, "Bru");
        assertEquals(1, found.getAdapter().getCount());
        clickRow(found, 0);
        assertEquals("Bruno", shownName(host));

        AppTestSupport.openSection(host, 5);
        // The group is found by name and by color 2, which is the value stored for R.id.Color_02.
        AppTestSupport.newGroup(host, "Trabajo", R.id.Color_02);
        String grupo = queryString("SELECT codGrp FROM tContacGrp WHERE nombre = 'Trabajo' AND color = 2");
        assertNotNull(grupo);
        exec("UPDATE tContactos SET codGrp = ? WHERE codCon = '2'", grupo);
        // Bruno is the only contact in the new group, so one row remains once position 1 is
        // chosen.
        AppTestSupport.chooseGroup(host, 1);
        assertEquals(1, contacts(host).getAdapter().getCount());
        AppTestSupport.editGroup(host, 1, "Oficina", R.id.Color_05);
        assertEquals("Oficina", queryString("SELECT nombre FROM tContacGrp WHERE codGrp = ? AND color = 5", grupo));
        // The group row is only flagged as deleted, and both contacts are listed again.
        AppTestSupport.deleteGroup(host, 1);
        assertEquals("true", queryString("SELECT isDel FROM tContacGrp WHERE codGrp = ?", grupo));
        assertEquals(2, contacts(host).getAdapter().getCount());
    }

    @Test
    public void newContactIsSavedEncryptedWhenEncryptionIsOn() throws Exception {
        // Encryption is enabled through preferences before the host starts, so the new contact is
        // saved under the key "llave".
        AppTestSupport.putBoolean("IsEncript", true);
        AppTestSupport.putPref("KeyEncript", AppUtils.encodeText("llave"));
        ActivityPrincipal host = openContacts();
        tap(shown(host).getView().findViewById(R.id.FabAdd));
        idle();
        Fragment nuevo = shown(host);
        assertTrue(nuevo instanceof NewContactFragment);
        ((EditText) nuevo.getView().findViewById(R.id.TxtNombre)).setText("Carla");
        ((EditText) nuevo.getView().findViewById(R.id.TxtTelef1)).setText("611222333");
        ((EditText) nuevo.getView().findViewById(R.id.TxtEmail)).setText("carla@x.es");
        tap(nuevo.getView().findViewById(R.id.FabOk));
        idle();

        // The expected value is a fresh encryption of the same text, which relies on encryptAes
        // being deterministic for a given key.
        assertEquals(CryptoUtil.encryptAes("llave", "611222333"), queryString("SELECT telef1 FROM tContactos WHERE nombre = 'Carla'"));
        assertEquals(CryptoUtil.encryptAes("llave", "carla@x.es"), queryString("SELECT email FROM tContactos WHERE nombre = 'Carla'"));
        // After saving, the app returns to the list, which shows the phone number decrypted.
        assertTrue(shown(host) instanceof ContactsFragment);
        assertEquals("611222333", ((ContactListItem) contacts(host).getAdapter().getItem(0)).getTelefono());
    }

    @Test
    public void upgradingADatabaseOfVersion20CleansThePhoneNumbers() {
        // The spaces and hyphen in this number are what the upgrade is expected to strip.
        insertContacto("k1", "Ana", "600 11-22");
        // Dropping tNotifCanal and setting user_version to 20 leaves a database that the helper
        // must handle with its upgrade from version 20.
        exec("DROP TABLE tNotifCanal");
        exec("PRAGMA user_version = 20");
        // SQLiteOpenHelper compares the stored user_version with its own version and runs
        // onUpgrade when the stored one is lower, so this open runs the upgrade. For example, "600
        // 11-22" becomes "6001122".
        new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().close();
        assertEquals("6001122", queryString("SELECT telef1 FROM tContactos WHERE codCon = 'k1'"));
    }

    @Test
    public void anEmptyContactIsNotSaved() {
        // Saving a blank form must write no row.
        ActivityPrincipal host = openContacts();
        tap(shown(host).getView().findViewById(R.id.FabAdd));
        idle();
        tap(shown(host).getView().findViewById(R.id.FabOk));
        idle();
        assertEquals("0", queryString("SELECT COUNT(*) FROM tContactos"));
    }

    @Test
    public void detailSwipesCallsSharesAndChangesColourAndGroup() {
        ActivityPrincipal host = openContacts();
        insertContacto("1", "Ana", "600111222");
        insertContacto("2", "Bruno", "600333444");
        insertContacto("3", "Carla", "600555666");
        // Adds 'g1' as the only group, which the move-to-group dialog later shows at row 1.
        exec("INSERT INTO tContacGrp (codGrp, nombre, color, timeStamp, isDel) VALUES ('g1', 'Amigos', 4, '1', 'false')");
        AppTestSupport.openSection(host, 5);
        // Row 1 is Bruno, because the list is in the order the rows were inserted here.
        clickRow(contacts(host), 1);
        assertEquals("Bruno", shownName(host));
        // A swipe with true moves to the next contact (Bruno to Carla), and one with false moves
        // back. Two backward swipes go from Carla to Ana.
        AppTestSupport.swipe(shown(host).getView().findViewById(R.id.Pantalla), true);
        assertEquals("Carla", shownName(host));
        AppTestSupport.swipe(shown(host).getView().findViewById(R.id.Pantalla), false);
        AppTestSupport.swipe(shown(host).getView().findViewById(R.id.Pantalla), false);
        assertEquals("Ana", shownName(host));

        // CALL_PHONE is granted first, so the call button starts an ACTION_CALL intent with a tel:
        // URI.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        tap(shown(host).getView().findViewById(R.id.FabLlamar01));
        Intent call = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:600111222", call.getDataString());
        // This button sends the first phone number as an sms: URI.
        tap(shown(host).getView().findViewById(R.id.FabWats01));
        assertEquals("sms:600111222", shadowOf(host).getNextStartedActivity().getDataString());

        // Registers a fake ACTION_SEND app so the share chooser has a row 0 to pick, and the
        // started intent is aimed at that package.
        AppTestSupport.addShareApp(host, Intent.ACTION_SEND, "com.example.mail", "Mail");
        shadowOf(host).clickMenuItem(R.id.CompartirContacto);
        clickRow(latestDialog().findViewById(R.id.LstDialog), 0);
        Intent share = shadowOf(host).getNextStartedActivity();
        assertEquals("com.example.mail", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("600111222"));

        // Choosing R.id.Color_12 stores 12 in the contact's color column.
        shadowOf(host).clickMenuItem(R.id.SelectColor);
        clickInDialog(R.id.Color_12);
        assertEquals("12", queryString("SELECT color FROM tContactos WHERE codCon = '1'"));

        // Picking the group in row 1 stores its code 'g1' on the contact.
        tap(shown(host).getView().findViewById(R.id.FabToCarpeta));
        clickRow(latestDialog().findViewById(R.id.LstDialog), 1);
        assertEquals("g1", queryString("SELECT codGrp FROM tContactos WHERE codCon = '1'"));
    }

    @Test
    public void editAndDeleteAContact() {
        ActivityPrincipal host = openContacts();
        insertContacto("1", "Ana", "600111222");
        insertContacto("2", "Bruno", "600333444");
        AppTestSupport.openSection(host, 5);
        clickRow(contacts(host), 0);
        // Edits are made from the detail screen, and saving returns to it showing the same
        // contact.
        tap(shown(host).getView().findViewById(R.id.FabEdit));
        idle();
        Fragment edit = shown(host);
        assertTrue(edit instanceof ContactEditFragment);
        ((EditText) edit.getView().findViewById(R.id.TxtCargo)).setText("Directora");
        tap(edit.getView().findViewById(R.id.FabOk));
        idle();
        assertEquals("Directora", queryString("SELECT cargo FROM tContactos WHERE codCon = '1'"));
        assertEquals("Ana", shownName(host));

        // Deleting flags the row with isDel 'true' and moves on to the next contact, Bruno.
        shadowOf(host).clickMenuItem(R.id.EliminarContacto);
        clickInDialog(R.id.FabOk);
        assertEquals("true", queryString("SELECT isDel FROM tContactos WHERE codCon = '1'"));
        assertEquals("Bruno", shownName(host));

        // Deleting the last remaining contact returns to the list, which is now empty because
        // flagged rows are not listed.
        shadowOf(host).clickMenuItem(R.id.EliminarContacto);
        clickInDialog(R.id.FabOk);
        assertTrue(shown(host) instanceof ContactsFragment);
        assertEquals(0, contacts(host).getAdapter().getCount());
    }

    @Test
    public void aPickedPhotoIsCroppedSavedAndRemoved() throws Exception {
        ActivityPrincipal host = openContacts();
        insertContacto("1", "Ana", "600111222");
        AppTestSupport.openSection(host, 5);
        clickRow(contacts(host), 0);
        // Tapping the photo opens the image fragment, where a picked image is cropped and saved.
        tap(shown(host).getView().findViewById(R.id.ImgImagen));
        idle();
        Fragment photo = shown(host);
        assertTrue(photo instanceof ContactImageFragment);
        // The picked image is 800 by 1600, and the saved picture is expected to come out cropped.
        NotasTest.pickImage(host, photo, R.id.FabImagen, NotasTest.pickedImage(800, 1600));
        tap(photo.getView().findViewById(R.id.FabOk));
        idle();
        // The photo is saved under the app's pictures folder as con/ followed by the contact code.
        File image = new File(host.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "con/1");
        assertTrue(image.exists());
        android.graphics.Bitmap saved = android.graphics.BitmapFactory.decodeFile(image.getPath());
        // The saved image is expected to be 9 wide for every 10 high, within 20 units. For
        // example, 900 by 1000 gives 9000 on both sides.
        assertEquals(9 * saved.getHeight(), 10 * saved.getWidth(), 20);
        assertEquals("Ana", shownName(host));

        // Reopening the image screen and using its delete item, then confirming, removes the file
        // and goes back to the contact.
        tap(shown(host).getView().findViewById(R.id.ImgImagen));
        idle();
        shadowOf(host).clickMenuItem(R.id.EliminarImagen);
        clickInDialog(R.id.FabOk);
        assertFalse(image.exists());
        assertEquals("Ana", shownName(host));
    }

    /** The phone's contacts, as the contacts provider gives them. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Returning true tells the framework that the provider started.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores the uri, selection and order, and fills the caller's own projection with two
         * fixed rows. MatrixCursor.addRow throws if the projection does not have exactly three
         * columns, so the values are matched to the columns by position.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{1, "Diego", "+34 600-777-888"});
            cursor.addRow(new Object[]{2, "Ana", "600 111 222"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsSettingsImportThePhonesContactsAndDeleteAll() {
        // Registered under the "com.android.contacts" authority before the host starts, so the
        // import reads these two rows.
        Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
        ActivityPrincipal host = AppTestSupport.startHost();
        insertContacto("1", "Ana", "600111222");
        AppTestSupport.openSection(host, 9);
        tap((PreferenceFragmentCompat) shown(host), "prefContactos");
        idle();
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) shown(host);

        // Without READ_CONTACTS the import adds nothing, and only the seeded Ana remains.
        tap(prefs, "impCon");
        assertEquals("1", queryString("SELECT COUNT(*) FROM tContactos"));
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        tap(prefs, "impCon");
        // Diego's "+34 600-777-888" is stored with the spaces and hyphens removed and the plus
        // kept.
        assertEquals("+34600777888", queryString("SELECT telef1 FROM tContactos WHERE nombre = 'Diego'"));
        // The phone's "600 111 222" Ana is not added a second time next to the seeded Ana with
        // "600111222".
        assertEquals("1", queryString("SELECT COUNT(*) FROM tContactos WHERE nombre = 'Ana'"));

        // "delCon" asks for confirmation, and OK empties tContactos, including the imported rows.
        tap(prefs, "delCon");
        clickInDialog(R.id.FabOk);
        assertEquals("0", queryString("SELECT COUNT(*) FROM tContactos"));
    }
}
