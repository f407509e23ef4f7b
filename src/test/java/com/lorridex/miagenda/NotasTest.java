/*
 * Robolectric tests for the notes section, opened as section 1 of ActivityPrincipal. They cover
 * text, image and voice notes, groups, search with apostrophes, keeping a note through activity
 * recreation, settings and the notes widget. Notes are inserted into tNotas through exec or
 * created through the FabAdd type dialog. Results are checked in the database and in files under
 * the pictures or music directory's not folder. pickedImage and pickImage are also used by
 * DiarioTest to feed images to any fragment's picker.
 */
package com.lorridex.miagenda;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileOutputStream;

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
public class NotasTest {

    private Activity app;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetDatabaseManager();
    }

    /**
     * The code doubles as the timeStamp and the text is always 'texto'. tipNota is 'T', 'I' or 'V'
     * for text, image and voice notes, as the queries below use them.
     */
    static void insertNota(String cod, String titulo, int posicion, String grupo, int posGrp, String tipo) {
        exec("INSERT INTO tNotas (codNot, fecha, hora, titulo, texto, color, timeStamp, posicion, isDel, codGrp, nomGrp, posGrp, tipNota) "
                + "VALUES (?, 'Lun 01 Ene 2024', '10:00', ?, 'texto', 1, ?, ?, 'false', ?, '', ?, ?)", cod, titulo, cod, posicion, grupo, posGrp, tipo);
    }

    private ActivityPrincipal openNotes() {
        ActivityPrincipal host = AppTestSupport.startHost();
        AppTestSupport.openSection(host, 1);
        return host;
    }

    private ListView notes(ActivityPrincipal host) {
        return shown(host).getView().findViewById(R.id.LstNotas);
    }

    private String rowTitle(ListView list, int position) {
        // The adapter item's getDate returns the note's title.
        return ((Reminder) list.getAdapter().getItem(position)).getDate();
    }

    /**
     * FabAdd opens a dialog of note types. OpTip1, OpTip2 and OpTip3 lead to the text, image and
     * voice screens, as the tests check.
     */
    private Fragment newNote(ActivityPrincipal host, int option) {
        tap(shown(host).getView().findViewById(R.id.FabAdd));
        clickInDialog(option);
        return shown(host);
    }

    @Test
    public void listShowsTheGroupsNotesWithSearchReorderAndGroups() {
        ActivityPrincipal host = openNotes();
        insertNota("1", "Compra", 1, "", 0, "T");
        insertNota("2", "Libros", 2, "", 0, "T");
        insertNota("3", "Viaje", 3, "", 0, "T");
        AppTestSupport.openSection(host, 1);
        assertEquals("Compra", rowTitle(notes(host), 0));

        // Moving row 0 to row 2 renumbers the rows: note 1 goes to posicion 3 and note 2 to 1.
        AppTestSupport.dragRow(notes(host), 0, 2, true);
        assertEquals("1", queryString("SELECT codNot FROM tNotas WHERE posicion = 3"));
        assertEquals("2", queryString("SELECT codNot FROM tNotas WHERE posicion = 1"));
        assertEquals("Compra", rowTitle(notes(host), 2));

        ListView found = AppTestSupport.search(host, R.id.BuscarNota, "Lib");
        assertEquals(1, found.getAdapter().getCount());
        clickRow(found, 0);
        assertTrue(shown(host) instanceof NoteEditFragment);

        AppTestSupport.openSection(host, 1);
        AppTestSupport.newGroup(host, "Casa", R.id.Color_04);
        String grupo = queryString("SELECT codGrp FROM tNotasGrp WHERE nombre = 'Casa' AND color = 4");
        assertNotNull(grupo);
        exec("UPDATE tNotas SET codGrp = ?, posGrp = 1 WHERE codNot = '3'", grupo);
        AppTestSupport.chooseGroup(host, 1);
        assertEquals(1, notes(host).getAdapter().getCount());
        assertEquals("Viaje", rowTitle(notes(host), 0));
        AppTestSupport.editGroup(host, 1, "Hogar", R.id.Color_06);
        assertEquals("Hogar", queryString("SELECT nombre FROM tNotasGrp WHERE codGrp = ? AND color = 6", grupo));
        AppTestSupport.deleteGroup(host, 1);
        assertEquals("true", queryString("SELECT isDel FROM tNotasGrp WHERE codGrp = ?", grupo));
        // With the group deleted, all three notes are listed again.
        assertEquals(3, notes(host).getAdapter().getCount());

        // an apostrophe is stored as ´, and the search finds it as typed
        insertNota("4", "Carta d´Ana", 4, "", 0, "T");
        // The row is inserted with ´ as stored, and the search typed with ' still finds it.
        assertEquals(1, AppTestSupport.search(host, R.id.BuscarNota, "d'Ana").getAdapter().getCount());
    }

    @Test
    public void textNoteIsCreatedAndEdited() {
        ActivityPrincipal host = openNotes();
        Fragment nueva = newNote(host, R.id.OpTip1);
        assertTrue(nueva instanceof NoteCreateFragment);
        ((EditText) nueva.getView().findViewById(R.id.TitNota)).setText("Ideas");
        ((EditText) nueva.getView().findViewById(R.id.TxtNota)).setText("Pintar la valla");
        tap(nueva.getView().findViewById(R.id.FabOk));
        idle();
        assertTrue(shown(host) instanceof NotasFragment);
        assertEquals("Pintar la valla", queryString("SELECT texto FROM tNotas WHERE titulo = 'Ideas' AND tipNota = 'T'"));

        clickRow(notes(host), 0);
        Fragment edit = shown(host);
        assertTrue(edit instanceof NoteEditFragment);
        assertEquals("Ideas", ((EditText) edit.getView().findViewById(R.id.TitNota)).getText().toString());
        ((EditText) edit.getView().findViewById(R.id.TxtNota)).setText("Pintar la valla de verde");
        tap(edit.getView().findViewById(R.id.FabOk));
        idle();
        assertEquals("Pintar la valla de verde", queryString("SELECT texto FROM tNotas WHERE titulo = 'Ideas'"));
    }

    @Test
    public void aNoteStartedBeforeTheScreenIsRecreatedIsSavedIntoTheNotes() {
        // A controller is used so the activity can be recreated while the new-note screen is open.
        ActivityController<ActivityPrincipal> controller = AppTestSupport.startHostController();
        AppTestSupport.openSection(controller.get(), 1);
        newNote(controller.get(), R.id.OpTip1);
        controller.recreate();
        idle();
        ActivityPrincipal host = controller.get();
        ((EditText) shown(host).getView().findViewById(R.id.TitNota)).setText("Girada");
        tap(shown(host).getView().findViewById(R.id.FabOk));
        idle();
        assertTrue(shown(host) instanceof NotasFragment);
        // The title typed after recreation is saved and listed, so the restored screen is still
        // wired to the notes list.
        assertEquals("Girada", rowTitle(notes(host), 0));
    }

    @Test
    public void anEmptyTextNoteIsNotSavedBelowALongList() {
        ActivityPrincipal host = openNotes();
        for (int i = 1; i <= 17; i++) {
            insertNota("" + i, "Nota " + i, i, "", 0, "T");
        }
        AppTestSupport.openSection(host, 1);
        tap(newNote(host, R.id.OpTip1).getView().findViewById(R.id.FabOk));
        idle();
        // FabOk on a note with no title or text adds no row, and the count stays at the 17
        // inserted.
        assertEquals("17", queryString("SELECT COUNT(*) FROM tNotas"));
    }

    static Uri pickedImage(int width, int height) throws Exception {
        // Every call writes to the same picked.png, so a later call replaces the image an earlier
        // URI points to. DiarioTest copies the file right away for this reason.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Answers the image picker the fragment started with the image of uri. */
    static void pickImage(ActivityPrincipal host, Fragment fragment, int buttonId, Uri uri) {
        tap(fragment.getView().findViewById(buttonId));
        // The tap must have launched ACTION_PICK; the result is then handed straight to the
        // fragment with request code 0 and the image's URI.
        Intent pick = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        fragment.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    @Test
    public void imageNoteIsPickedRotatedSavedAtThePhotoSizeAndEdited() throws Exception {
        ActivityPrincipal host = openNotes();
        Fragment nueva = newNote(host, R.id.OpTip2);
        assertTrue(nueva instanceof NewImageNoteFragment);
        ((EditText) nueva.getView().findViewById(R.id.TitNota)).setText("Plano");
        pickImage(host, nueva, R.id.FabImagen, pickedImage(400, 200));
        // Rotating turns the 400x200 pick upright, 200x400, and it is stored at 800x1600, 800
        // pixels wide.
        tap(nueva.getView().findViewById(R.id.FabRotate));
        tap(nueva.getView().findViewById(R.id.FabOk));
        idle();

        String cod = queryString("SELECT codNot FROM tNotas WHERE titulo = 'Plano' AND tipNota = 'I'");
        File image = new File(host.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "not/" + cod);
        Bitmap saved = BitmapFactory.decodeFile(image.getPath());
        assertEquals(800, saved.getWidth());
        assertEquals(1600, saved.getHeight());

        clickRow(notes(host), 0);
        Fragment edit = shown(host);
        assertTrue(edit instanceof NoteImageEditFragment);
        pickImage(host, edit, R.id.FabImagen, pickedImage(300, 300));
        tap(edit.getView().findViewById(R.id.FabOk));
        idle();
        // The replacement overwrites the same not/<code> file; the 300x300 pick comes back 800
        // high.
        assertEquals(800, BitmapFactory.decodeFile(image.getPath()).getHeight());
    }

    @Test
    public void voiceNoteIsRecordedAndSaved() throws Exception {
        ActivityPrincipal host = openNotes();
        // Granted here so the first tap on FabVoz starts recording.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Fragment nueva = newNote(host, R.id.OpTip3);
        assertTrue(nueva instanceof NewVoiceNoteFragment);
        ((EditText) nueva.getView().findViewById(R.id.TitNota)).setText("Recado");
        View record = nueva.getView().findViewById(R.id.FabVoz);
        tap(record);
        File temp = new File(host.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "not/tempRec");
        // the recorder's shadow writes no sound: the test leaves what it would have recorded
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        // The second tap stops the recording. Saving then moves tempRec to not/<code>: the file
        // has the 4 bytes written above, and tempRec is gone.
        tap(record);
        tap(nueva.getView().findViewById(R.id.FabOk));
        idle();

        String cod = queryString("SELECT codNot FROM tNotas WHERE titulo = 'Recado' AND tipNota = 'V'");
        assertNotNull(cod);
        assertEquals(4, new File(host.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "not/" + cod).length());
        assertFalse(temp.exists());
        clickRow(notes(host), 0);
        // A voice note opens NoteEditFragment2.
        assertTrue(shown(host) instanceof NoteEditFragment2);
    }

    @Test
    public void withoutTheMicrophonePermissionNothingIsRecorded() {
        ActivityPrincipal host = openNotes();
        Fragment nueva = newNote(host, R.id.OpTip3);
        tap(nueva.getView().findViewById(R.id.FabVoz));
        tap(nueva.getView().findViewById(R.id.FabOk));
        idle();
        // Without the permission granted the tap records nothing and FabOk saves no note, while
        // the button stays enabled.
        assertEquals("0", queryString("SELECT COUNT(*) FROM tNotas"));
        assertTrue(nueva.getView().findViewById(R.id.FabVoz).isEnabled());
    }

    @Test
    public void notesSettingsSetThePhotoSizeAndDeleteAll() throws Exception {
        ActivityPrincipal host = AppTestSupport.startHost();
        insertNota("1", "Compra", 1, "", 0, "T");
        AppTestSupport.openSection(host, 9);
        tap((PreferenceFragmentCompat) shown(host), "prefNotas");
        idle();
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) shown(host);
        tap(prefs, "tmFotoNot");
        // Option Rd0 stores "500" under tmFotoNot.
        tap(latestDialog().findViewById(R.id.Rd0));
        clickInDialog(R.id.FabOk);
        assertEquals("500", android.preference.PreferenceManager.getDefaultSharedPreferences(host).getString("tmFotoNot", ""));

        tap(prefs, "delNot");
        clickInDialog(R.id.FabOk);
        // delNot removes every note row.
        assertEquals("0", queryString("SELECT COUNT(*) FROM tNotas"));

        AppTestSupport.openSection(host, 1);
        Fragment nueva = newNote(host, R.id.OpTip2);
        ((EditText) nueva.getView().findViewById(R.id.TitNota)).setText("Foto");
        pickImage(host, nueva, R.id.FabImagen, pickedImage(1000, 1000));
        tap(nueva.getView().findViewById(R.id.FabOk));
        idle();
        String cod = queryString("SELECT codNot FROM tNotas WHERE titulo = 'Foto'");
        // The 1000x1000 pick is stored 500 wide, following the setting chosen above.
        assertEquals(500, BitmapFactory.decodeFile(new File(host.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "not/" + cod).getPath()).getWidth());
    }

    @Test
    public void notesWidgetShowsTheChosenNoteAndOpensTheApp() {
        ActivityPrincipal host = AppTestSupport.startHost();
        insertNota("20240101100000", "Compra", 1, "", 0, "T");
        insertNota("20240101100001", "Libros", 2, "", 0, "T");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(host));
        // Creates a notes widget in the shadow manager. Its id is passed to the configuration
        // activity, which ties the chosen note to it.
        int id = widgets.createWidget(WidgetNotas.class, R.layout.widget_notas);
        WidconfNotasActivity conf = Robolectric.buildActivity(WidconfNotasActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // Picking row 1, "Libros", finishes the configuration with RESULT_OK and puts that title
        // in the widget.
        clickRow(conf.findViewById(R.id.LstNotas), 1);
        assertEquals(Activity.RESULT_OK, shadowOf(conf).getResultCode());
        View view = widgets.getViewFor(id);
        assertEquals("Libros", ((TextView) view.findViewById(R.id.TxtTitulo)).getText().toString());

        exec("UPDATE tNotas SET titulo = 'Libros nuevos' WHERE codNot = '20240101100001'");
        // The widget only shows the new title after this explicit refresh.
        AppUtils.updateNotasWidget(host);
        idle();
        assertEquals("Libros nuevos", ((TextView) widgets.getViewFor(id).findViewById(R.id.TxtTitulo)).getText().toString());

        // Tapping the widget's ColorBase view starts ActivityLogin.
        widgets.getViewFor(id).findViewById(R.id.ColorBase).performClick();
        assertEquals(ActivityLogin.class.getName(), shadowOf(host.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
