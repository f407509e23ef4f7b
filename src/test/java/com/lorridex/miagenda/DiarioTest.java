/*
 * Robolectric tests that drive the diary section (section 0 of ActivityPrincipal) from end to end.
 * Each test seeds header rows in tDiarioCab and item rows in tDiarioDat through
 * AppTestSupport.exec. It then taps views, menu items and dialogs, and checks the list adapters,
 * the database rows and the image files under the app's pictures directory. Most tests open the
 * section, insert rows and then open section 0 again, so the list is read after the rows exist.
 * The zoom test builds ActivityFotoZoom directly and feeds it hand-made multi-touch events through
 * the fingers, pinch and drag helpers.
 */
package com.lorridex.miagenda;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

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
public class DiarioTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from the state resetDatabaseManager sets up
        // rather than from rows an earlier test left behind.
        AppTestSupport.resetDatabaseManager();
    }

    /**
     * Adds one diary header row. The day name, day, month, hour and colour are fixed, so only the
     * year and the sortable fecha (yyyyMMddHHmm) set where the entry falls. The code is reused as
     * the timeStamp, and isDel is the text 'false', not a boolean.
     */
    static void insertEntrada(String cod, String ano, String fecha) {
        exec("INSERT INTO tDiarioCab (codDia, sDia, nDia, mes, ano, hora, fecha, color, timeStamp, isDel) VALUES (?, 'Lun', '1', 'Ene', ?, '10:00', ?, 1, ?, 'false')",
                cod, ano, fecha, cod);
    }

    /**
     * Adds one item of entry dia. tipo 'T' holds text and 'I' an image whose file is img/<cod>
     * under the pictures directory. posicion orders the items inside the entry, counting from 1.
     * The item code is also stored as its timeStamp.
     */
    static void insertLinea(String dia, String cod, String tipo, String texto, int posicion) {
        exec("INSERT INTO tDiarioDat (codDia, codDda, tipo, texto, posicion, timeStamp, isDel) VALUES (?, ?, ?, ?, ?, ?, 'false')",
                dia, cod, tipo, texto, posicion, cod);
    }

    private ActivityPrincipal openDiary() {
        ActivityPrincipal host = AppTestSupport.startHost();
        AppTestSupport.openSection(host, 0);
        return host;
    }

    /**
     * Looks the list up in whatever fragment is shown right now. Callers fetch it again after each
     * action, because taps and swipes can replace the shown fragment.
     */
    private ListView list(ActivityPrincipal host, int id) {
        return shown(host).getView().findViewById(id);
    }

    @Test
    public void listShowsTheEntriesByDateWithTheYearFilterAndSearch() {
        ActivityPrincipal host = openDiary();
        insertEntrada("20230105100000", "2023", "202301051000");
        insertEntrada("20240105100000", "2024", "202401051000");
        insertLinea("20230105100000", "1", "T", "Nevó mucho", 1);
        insertLinea("20240105100000", "2", "T", "Día de playa", 1);
        // Reopens the section so the list is built again from the rows just inserted.
        AppTestSupport.openSection(host, 0);
        assertEquals(2, list(host, R.id.LstDiario).getAdapter().getCount());
        // Entries are listed newest first, so the 2024 entry is row 0. Each row's getImagePath
        // carries the entry's codDia.
        assertEquals("20240105100000", ((Contact) list(host, R.id.LstDiario).getAdapter().getItem(0)).getImagePath());

        tap(shown(host).getView().findViewById(R.id.FabFiltro));
        // With Rd4 checked, the year typed in TxtAno limits the list to that year's entries, here
        // only the 2023 one.
        tap(latestDialog().findViewById(R.id.Rd4));
        ((EditText) latestDialog().findViewById(R.id.TxtAno)).setText("2023");
        clickInDialog(R.id.FabOk);
        assertEquals(1, list(host, R.id.LstDiario).getAdapter().getCount());
        assertEquals("20230105100000", ((Contact) list(host, R.id.LstDiario).getAdapter().getItem(0)).getImagePath());

        // "playa" appears only in the item text of the 2024 entry, so the search looks into
        // tDiarioDat lines and not just the headers.
        ListView found = AppTestSupport.search(host, R.id.BuscarDiario, "playa");
        assertEquals(1, found.getAdapter().getCount());
        clickRow(found, 0);
        assertTrue(shown(host) instanceof DiarioVerFragment);
    }

    @Test
    public void aNewEntryGetsTextAndImageItemsThatAreEditedReorderedAndDeleted() throws Exception {
        ActivityPrincipal host = openDiary();
        tap(shown(host).getView().findViewById(R.id.FabAdd));
        idle();
        assertTrue(shown(host) instanceof DiarioEditaFragment);
        // FabAdd writes the header row before any item is added, which is why its codDia can
        // already be read here.
        String dia = queryString("SELECT codDia FROM tDiarioCab");
        assertNotNull(dia);

        shadowOf(host).clickMenuItem(R.id.NuevoTexto);
        idle();
        ((EditText) shown(host).getView().findViewById(R.id.Texto)).setText("Primera línea");
        tap(shown(host).getView().findViewById(R.id.FabOk));
        idle();
        Thread.sleep(1000); // an item's code is the second it is made in
        shadowOf(host).clickMenuItem(R.id.NuevaImagen);
        idle();
        Fragment image = shown(host);
        // With the default photo size, the 1600×400 picture is saved 800 pixels wide, half its
        // width, as checked below.
        NotasTest.pickImage(host, image, R.id.FabImagen, NotasTest.pickedImage(1600, 400));
        tap(image.getView().findViewById(R.id.FabOk));
        idle();
        assertTrue(shown(host) instanceof DiarioEditaFragment);
        assertEquals(2, list(host, R.id.LstDiarioEdita).getAdapter().getCount());
        // The image was added after the text, so it got posicion 2. Its codDda is also its file
        // name under img/.
        String foto = queryString("SELECT codDda FROM tDiarioDat WHERE codDia = ? AND tipo = 'I' AND posicion = 2", dia);
        Bitmap saved = BitmapFactory.decodeFile(new File(host.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img/" + foto).getPath());
        assertEquals(800, saved.getWidth());

        // the text item is edited
        clickRow(list(host, R.id.LstDiarioEdita), 0);
        Fragment text = shown(host);
        assertTrue(text instanceof EditDiaryFragment);
        ((EditText) text.getView().findViewById(R.id.Texto)).setText("Primera línea, corregida");
        tap(text.getView().findViewById(R.id.FabOk));
        idle();
        assertEquals("Primera línea, corregida", queryString("SELECT texto FROM tDiarioDat WHERE codDia = ? AND tipo = 'T'", dia));

        // dragged by the right handle, the image goes first
        AppTestSupport.dragRow(list(host, R.id.LstDiarioEdita), 1, 0, false);
        assertEquals("1", queryString("SELECT posicion FROM tDiarioDat WHERE codDda = ?", foto));

        // the image item is replaced by another picture, then deleted
        clickRow(list(host, R.id.LstDiarioEdita), 0);
        Fragment edit = shown(host);
        assertTrue(edit instanceof DiaryEditFragment);
        // The replacement picture is saved under the same codDda file. A 400×400 square scaled to
        // 800 wide is 800 high, which is what the next check reads.
        NotasTest.pickImage(host, edit, R.id.FabImagen, NotasTest.pickedImage(400, 400));
        tap(edit.getView().findViewById(R.id.FabOk));
        idle();
        assertEquals(800, BitmapFactory.decodeFile(new File(host.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img/" + foto).getPath()).getHeight());
        clickRow(list(host, R.id.LstDiarioEdita), 0);
        // Deleting an item only marks it: isDel becomes 'true' and the row stays in tDiarioDat,
        // while the edit list drops it.
        shadowOf(host).clickMenuItem(R.id.EliminarEntrada);
        clickInDialog(R.id.FabOk);
        assertEquals("true", queryString("SELECT isDel FROM tDiarioDat WHERE codDda = ?", foto));
        assertEquals(1, list(host, R.id.LstDiarioEdita).getAdapter().getCount());

        // Confirming the edit screen leaves the editor for the entry's view.
        tap(shown(host).getView().findViewById(R.id.FabOk));
        idle();
        assertTrue(shown(host) instanceof DiarioVerFragment);
    }

    @Test
    public void viewingAnEntrySwipesColoursDeletesAndZoomsItsImage() throws Exception {
        ActivityPrincipal host = openDiary();
        insertEntrada("1", "2024", "202401011000");
        insertEntrada("2", "2024", "202401021000");
        insertEntrada("3", "2024", "202401031000");
        insertLinea("2", "21", "T", "Texto", 1);
        insertLinea("2", "22", "I", "", 2);
        File img = new File(host.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img/22");
        // The viewer and the zoom look the picture up by the item code, so the file is copied to
        // img/22.
        Files.copy(new File(NotasTest.pickedImage(10, 10).getPath()).toPath(), img.toPath());
        AppTestSupport.openSection(host, 0);
        // Sorted newest first, the rows are entries 3, 2 and 1, so row 1 opens entry 2, the only
        // one with items.
        clickRow(list(host, R.id.LstDiario), 1);
        ListView items = list(host, R.id.LstDiarioVer);
        assertEquals("Texto", ((DiarioItem) items.getAdapter().getItem(0)).getText());
        assertEquals("I", ((DiarioItem) items.getAdapter().getItem(1)).getType());

        // Tapping an image item starts ActivityFotoZoom with the file's full path in the PATH
        // extra, and that activity shows the 10-pixel-wide bitmap read from it.
        clickRow(items, 1);
        Intent zoom = shadowOf(host).getNextStartedActivity();
        assertEquals(img.getPath(), zoom.getStringExtra("PATH"));
        ActivityFotoZoom foto = Robolectric.buildActivity(ActivityFotoZoom.class, zoom).setup().get();
        assertEquals(10, ((android.graphics.drawable.BitmapDrawable) ((TouchImageView) foto.findViewById(R.id.TouchImage)).getDrawable()).getBitmap().getWidth());

        // A swipe moves to a neighbouring entry, which has no items, and the opposite swipe comes
        // back to entry 2 with its two items. The list is looked up again after each swipe because
        // the view is rebuilt.
        AppTestSupport.swipe(items, true);
        assertEquals(0, list(host, R.id.LstDiarioVer).getAdapter().getCount());
        AppTestSupport.swipe(list(host, R.id.LstDiarioVer), false);
        assertEquals(2, list(host, R.id.LstDiarioVer).getAdapter().getCount());

        shadowOf(host).clickMenuItem(R.id.SelectColor);
        clickInDialog(R.id.Color_14);
        assertEquals("14", queryString("SELECT color FROM tDiarioCab WHERE codDia = '2'"));

        // Deleting the entry marks its header isDel 'true' and removes its item's picture file
        // from disk. The view fragment stays on screen.
        shadowOf(host).clickMenuItem(R.id.EliminarDiario);
        clickInDialog(R.id.FabOk);
        assertEquals("true", queryString("SELECT isDel FROM tDiarioCab WHERE codDia = '2'"));
        assertFalse(img.exists());
        assertTrue(shown(host) instanceof DiarioVerFragment);
    }

    /** Fingers on the zoomed photo, at (x, y) of the view each, sent to its window. */
    private static void fingers(TouchImageView view, long down, int action, float... xy) {
        // The offset of the view in its window is added to every point, because the events go to
        // the root view and are routed down from window coordinates.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // xy holds x,y pairs, one per finger, so 4 floats make 2 pointers, with ids 0 and 1 in
        // that order.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            places[i] = new MotionEvent.PointerCoords();
            places[i].x = at[0] + xy[2 * i];
            places[i].y = at[1] + xy[2 * i + 1];
            places[i].pressure = 1;
            places[i].size = 1;
        }
        // Every event of one gesture shares the same down time while its event time is now, and
        // each pointer is a finger on a touchscreen source.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, ids.length, ids, places,
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        AppTestSupport.later(20);
    }

    /** Two fingers put down startSpan apart, one above the other: the pinch begins once they are fromSpan apart and scales until toSpan. */
    private static void pinch(TouchImageView view, float startSpan, float fromSpan, float toSpan) {
        // Both fingers stay on the vertical line through the centre, at equal distances above and
        // below it, so the span is just the vertical gap.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        fingers(view, down, MotionEvent.ACTION_DOWN, x, y - startSpan / 2);
        // The second finger to touch is pointer index 1, which the action carries in its
        // pointer-index bits.
        fingers(view, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - startSpan / 2, x, y + startSpan / 2);
        // The first move sets the span at which scaling is measured. In the zoom test, 180 to 220
        // only starts the pinch, and 220 to 440 then gives a factor of 2.
        fingers(view, down, MotionEvent.ACTION_MOVE, x, y - fromSpan / 2, x, y + fromSpan / 2);
        fingers(view, down, MotionEvent.ACTION_MOVE, x, y - toSpan / 2, x, y + toSpan / 2);
        // The second finger lifts first (index 1), then ACTION_UP ends the gesture with only the
        // first finger's point.
        fingers(view, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y - toSpan / 2, x, y + toSpan / 2);
        fingers(view, down, MotionEvent.ACTION_UP, x, y - toSpan / 2);
    }

    /**
     * One finger pressed at the centre and moved dx pixels to the right, with no vertical
     * movement.
     */
    private static void drag(TouchImageView view, float dx) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        fingers(view, down, MotionEvent.ACTION_DOWN, x, y);
        fingers(view, down, MotionEvent.ACTION_MOVE, x + dx, y);
        fingers(view, down, MotionEvent.ACTION_UP, x + dx, y);
    }

    /** Where the photo stands in the view. */
    private static RectF placeOf(TouchImageView view) {
        // 800×1600 matches the photo built in the zoom test. Mapping that rectangle through the
        // view's image matrix gives where the photo is drawn, in view pixels.
        RectF photo = new RectF(0, 0, 800, 1600);
        view.getImageMatrix().mapRect(photo);
        return photo;
    }

    @Test
    public void thePhotoZoomShowsTheWholePhotoZoomsFromThereAndMovesItOnlyZoomed() throws Exception {
        ActivityFotoZoom foto = Robolectric.buildActivity(ActivityFotoZoom.class,
                new Intent().putExtra("PATH", NotasTest.pickedImage(800, 1600).getPath())).setup().get();
        idle();
        TouchImageView view = foto.findViewById(R.id.TouchImage);
        // The tall photo is fitted by height: it fills the view's height and is centred on both
        // axes.
        RectF fitted = placeOf(view);
        assertEquals(view.getHeight(), fitted.height(), 1);
        assertEquals(view.getWidth() / 2f, fitted.centerX(), 1);
        assertEquals(view.getHeight() / 2f, fitted.centerY(), 1);

        // At the fitted size, a drag leaves the photo exactly where it was.
        drag(view, 40);
        assertEquals(fitted, placeOf(view));

        // Scaling runs from the 220 span to 440, a factor of 440/220 = 2, so the photo's height
        // doubles.
        pinch(view, 180, 220, 440);
        assertEquals(2 * fitted.height(), placeOf(view).height(), 1);
        float left = placeOf(view).left;
        // Once zoomed, the same 40-pixel drag moves the photo 40 pixels to the right.
        drag(view, 40);
        assertEquals(left + 40, placeOf(view).left, 1);

        // 180/500 = 0.36 of the doubled size would be 0.72 of the fitted one. The photo instead
        // comes back exactly to the fitted rectangle, so zooming out stops at the fitted view.
        pinch(view, 540, 500, 180);
        assertEquals(fitted, placeOf(view));
    }

    @Test
    public void anEntryIsExportedToPdfAndShared() throws Exception {
        ActivityPrincipal host = openDiary();
        insertEntrada("2", "2024", "202401021000");
        insertLinea("2", "21", "T", "Un día (largo) de excursión", 1);
        insertLinea("2", "22", "I", "", 2);
        Files.copy(new File(NotasTest.pickedImage(20, 10).getPath()).toPath(),
                new File(host.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img/22").toPath());
        insertLinea("2", "23", "I", "", 3);
        Files.copy(new File(NotasTest.pickedImage(20, 30).getPath()).toPath(),
                new File(host.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img/23").toPath());
        AppTestSupport.openSection(host, 0);
        clickRow(list(host, R.id.LstDiario), 0);

        shadowOf(host).clickMenuItem(R.id.PdfDiario);
        // The PDF is offered through a viewing intent whose URI comes from the app's provider. Its
        // last path segment names the file in the cache directory.
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals("application/pdf", open.getType());
        Uri uri = open.getData();
        assertEquals("com.lorridex.miagenda.provider", uri.getAuthority());
        File pdf = new File(host.getCacheDir(), uri.getLastPathSegment());
        // ISO-8859-1 turns each byte into one char, so the PDF's raw bytes, including the
        // single-byte accented letters, can be searched as text.
        String content = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(content.startsWith("%PDF-1.4"));
        // The text's own parentheses come out as angle brackets, since parentheses delimit PDF
        // string literals.
        assertTrue(content.contains("(Un d\u00eda <largo> de excursi\u00f3n "));
        // The 20×10 picture is drawn 400 wide and so 200 high.
        assertTrue(content.contains("/Subtype /Image /Width 400 /Height 200"));
        // the tall photo doesn't fit below the first one: it starts the next page, whole
        assertTrue(content.contains("q 400 0 0 600 100 135 cm"));
        assertTrue(content.endsWith("%%EOF\n"));

        // Registers a fake app that accepts ACTION_SEND_MULTIPLE, so the share chooser has a row 0
        // to pick.
        AppTestSupport.addShareApp(host, Intent.ACTION_SEND_MULTIPLE, "com.example.mail", "Mail");
        shadowOf(host).clickMenuItem(R.id.CompartirDiario);
        clickRow(latestDialog().findViewById(R.id.LstDialog), 0);
        Intent share = shadowOf(host).getNextStartedActivity();
        assertEquals("com.example.mail", share.getPackage());
        // The entry's text travels in EXTRA_TEXT and its pictures as provider URIs in
        // EXTRA_STREAM.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("excursión"));
        ArrayList<Uri> images = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lorridex.miagenda.provider", images.get(0).getAuthority());
    }

    @Test
    public void diarySettingsSetThePhotoSizeAndDeleteAll() throws Exception {
        ActivityPrincipal host = AppTestSupport.startHost();
        insertEntrada("2", "2024", "202401021000");
        // Section 9 is the settings list, and prefDiario opens the diary settings.
        AppTestSupport.openSection(host, 9);
        tap((PreferenceFragmentCompat) shown(host), "prefDiario");
        idle();
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) shown(host);
        tap(prefs, "tmFoto");
        // Rd2 stores "1200" as the photo width.
        tap(latestDialog().findViewById(R.id.Rd2));
        clickInDialog(R.id.FabOk);
        assertEquals("1200", android.preference.PreferenceManager.getDefaultSharedPreferences(host).getString("tmFoto", ""));

        // Opens the image-item editor for entry "2" directly, without going through the diary
        // screens.
        host.onEditAction("2", "", "addimage", null);
        idle();
        Fragment image = shown(host);
        NotasTest.pickImage(host, image, R.id.FabImagen, NotasTest.pickedImage(300, 300));
        tap(image.getView().findViewById(R.id.FabOk));
        idle();
        String foto = queryString("SELECT codDda FROM tDiarioDat WHERE tipo = 'I'");
        // The 300-pixel-wide picture is saved 1200 wide: the stored width follows tmFoto even when
        // that makes the picture larger.
        assertEquals(1200, BitmapFactory.decodeFile(new File(host.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "img/" + foto).getPath()).getWidth());

        AppTestSupport.openSection(host, 9);
        tap((PreferenceFragmentCompat) shown(host), "prefDiario");
        idle();
        // Unlike deleting a single item, delAge removes the rows from both tables, so the counts
        // drop to 0.
        tap((PreferenceFragmentCompat) shown(host), "delAge");
        clickInDialog(R.id.FabOk);
        assertEquals("0", queryString("SELECT COUNT(*) FROM tDiarioCab"));
        assertEquals("0", queryString("SELECT COUNT(*) FROM tDiarioDat"));
    }
}
