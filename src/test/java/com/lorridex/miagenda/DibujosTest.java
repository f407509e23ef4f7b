/*
 * Robolectric tests of the drawings section (section 7) and of FillPainter's flood fill. Native
 * graphics mode makes bitmaps really drawn, so pixels of saved images can be read back and
 * compared. Seeded drawings are a tDibujos row plus a white 40×30 JPEG at dib/<cod> under the
 * pictures directory. Tests drive the list with groups, the editor, the viewer, PDF export,
 * sharing and the settings screen. The last two tests call FillPainter.floodFill on plain bitmaps.
 */
package com.lorridex.miagenda;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static com.lorridex.miagenda.AppTestSupport.clickInDialog;
import static com.lorridex.miagenda.AppTestSupport.clickRow;
import static com.lorridex.miagenda.AppTestSupport.exec;
import static com.lorridex.miagenda.AppTestSupport.idle;
import static com.lorridex.miagenda.AppTestSupport.latestDialog;
import static com.lorridex.miagenda.AppTestSupport.queryString;
import static com.lorridex.miagenda.AppTestSupport.shown;
import static com.lorridex.miagenda.AppTestSupport.tap;
import static com.lorridex.miagenda.AppTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DibujosTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetDatabaseManager();
    }

    /**
     * Adds an ungrouped drawing (empty codGrp and nomGrp, posGrp 0), with its code reused as the
     * timeStamp. Its picture is written as a white JPEG at quality 90.
     */
    static void insertDibujo(ActivityPrincipal host, String cod, String titulo, int posicion) throws Exception {
        exec("INSERT INTO tDibujos (codDib, titulo, fecha, hora, color, timeStamp, posicion, isDel, codGrp, nomGrp, posGrp) "
                + "VALUES (?, ?, 'Lun 01 Ene 2024', '10:00', 1, ?, ?, 'false', '', '', 0)", cod, titulo, cod, posicion);
        Bitmap white = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(new File(host.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "dib/" + cod))) {
            white.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private ActivityPrincipal openDrawings() {
        ActivityPrincipal host = AppTestSupport.startHost();
        AppTestSupport.openSection(host, 7);
        return host;
    }

    private ListView drawings(ActivityPrincipal host) {
        return shown(host).getView().findViewById(R.id.LstDibujos);
    }

    /**
     * One straight stroke, pressed at (x0, y0) and lifted at (x1, y1), in the canvas's own
     * coordinates.
     */
    private static void stroke(View canvas, float x0, float y0, float x1, float y1) {
        touch(canvas, MotionEvent.ACTION_DOWN, x0, y0);
        touch(canvas, MotionEvent.ACTION_MOVE, x1, y1);
        touch(canvas, MotionEvent.ACTION_UP, x1, y1);
    }

    /**
     * Picks a colour in the ambilwarna dialog by touching the top of the hue bar and then the
     * top-right corner of the saturation/brightness square. That corner is full saturation and
     * full brightness. The fill test then expects the painted area to be near Color.RED.
     */
    private static void chooseRed(Fragment screen) {
        tap(screen.getView().findViewById(R.id.ImgColSel));
        idle();
        View hue = latestDialog().findViewById(R.id.ambilwarna_viewHue);
        touch(hue, MotionEvent.ACTION_DOWN, 5, 0);
        touch(hue, MotionEvent.ACTION_UP, 5, 0);
        View square = latestDialog().findViewById(R.id.ambilwarna_viewSatBri);
        touch(square, MotionEvent.ACTION_DOWN, square.getMeasuredWidth() - 1, 0);
        touch(square, MotionEvent.ACTION_UP, square.getMeasuredWidth() - 1, 0);
        clickInDialog(R.id.FabOk);
    }

    /**
     * Each channel may differ by less than 40, which absorbs the changes that JPEG compression
     * makes to saved pixels.
     */
    private static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 40 && Math.abs(Color.green(color) - Color.green(expected)) < 40
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
    }

    private Bitmap savedImage(ActivityPrincipal host, String cod) {
        return BitmapFactory.decodeFile(new File(host.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "dib/" + cod).getPath());
    }

    @Test
    public void listShowsTheGroupsDrawingsWithSearchReorderAndGroups() throws Exception {
        ActivityPrincipal host = openDrawings();
        insertDibujo(host, "1", "Casa", 1);
        insertDibujo(host, "2", "Perro", 2);
        AppTestSupport.openSection(host, 7);
        // Rows follow posicion, so "Casa" at position 1 is row 0, and this item's getYear returns
        // the drawing code.
        assertEquals("1", ((DiaryEntry2) drawings(host).getAdapter().getItem(0)).getYear());

        // Moving row 0 below row 1 gives "Casa" posicion 2.
        AppTestSupport.dragRow(drawings(host), 0, 1, true);
        assertEquals("1", queryString("SELECT codDib FROM tDibujos WHERE posicion = 2"));

        ListView found = AppTestSupport.search(host, R.id.BuscarDibujo, "Per");
        assertEquals(1, found.getAdapter().getCount());
        clickRow(found, 0);
        assertTrue(shown(host) instanceof DrawingViewFragment);

        AppTestSupport.openSection(host, 7);
        AppTestSupport.newGroup(host, "Animales", R.id.Color_13);
        String grupo = queryString("SELECT codGrp FROM tDibujosGrp WHERE nombre = 'Animales' AND color = 13");
        assertNotNull(grupo);
        // Puts "Perro" into the new group as its first member (posGrp 1) by writing the row
        // directly.
        exec("UPDATE tDibujos SET codGrp = ?, posGrp = 1 WHERE codDib = '2'", grupo);
        // Choosing group 1 limits the list to that group's one drawing.
        AppTestSupport.chooseGroup(host, 1);
        assertEquals(1, drawings(host).getAdapter().getCount());
        // a new drawing goes after the group's last one
        tap(shown(host).getView().findViewById(R.id.FabAdd));
        ((EditText) shown(host).getView().findViewById(R.id.TitDibujo)).setText("Gato");
        shadowOf(host).clickMenuItem(R.id.AceptarDibujo);
        idle();
        // With the group chosen, the new drawing gets posGrp 2, one past the group's only drawing.
        assertEquals("2", queryString("SELECT posGrp FROM tDibujos WHERE titulo = 'Gato' AND codGrp = ?", grupo));
        AppTestSupport.editGroup(host, 1, "Fauna", R.id.Color_15);
        assertEquals("Fauna", queryString("SELECT nombre FROM tDibujosGrp WHERE codGrp = ? AND color = 15", grupo));
        // Deleting the group only marks it (isDel 'true'), and the list shows all three drawings
        // again.
        AppTestSupport.deleteGroup(host, 1);
        assertEquals("true", queryString("SELECT isDel FROM tDibujosGrp WHERE codGrp = ?", grupo));
        assertEquals(3, drawings(host).getAdapter().getCount());
    }

    @Test
    public void aNewDrawingKeepsItsStrokesAndFillInItsSavedImage() {
        ActivityPrincipal host = openDrawings();
        tap(shown(host).getView().findViewById(R.id.FabAdd));
        idle();
        Fragment screen = shown(host);
        assertTrue(screen instanceof DrawingFragment);
        ((EditText) screen.getView().findViewById(R.id.TitDibujo)).setText("Bandera");
        View canvas = screen.getView().findViewById(R.id.ImgDibujo);
        // The coordinates used below, up to y 80, fit only on a canvas larger than 100 in both
        // directions.
        int width = canvas.getMeasuredWidth();
        assertTrue(width > 100 && canvas.getMeasuredHeight() > 100);

        // A line drawn in the default colour, right to left across the full width at y 40, cuts
        // the canvas into an upper part and a lower part.
        stroke(canvas, width - 1, 40, 0, 40);
        chooseRed(screen);
        // BtnSelFill switches to fill mode, so the next touch fills the area under (20, 80) with
        // the chosen red instead of drawing.
        tap(screen.getView().findViewById(R.id.BtnSelFill));
        touch(canvas, MotionEvent.ACTION_DOWN, 20, 80);
        touch(canvas, MotionEvent.ACTION_UP, 20, 80);
        idle();
        shadowOf(host).clickMenuItem(R.id.AceptarDibujo);
        idle();

        String cod = queryString("SELECT codDib FROM tDibujos WHERE titulo = 'Bandera'");
        assertNotNull(cod);
        Bitmap saved = savedImage(host, cod);
        // The saved image has the canvas's pixel coordinates. Above the line stays white, the line
        // is black, and the fill covers the whole lower part down to the bottom-right corner
        // without crossing the line.
        assertTrue(near(saved.getPixel(20, 10), Color.WHITE));
        assertTrue(near(saved.getPixel(20, 40), Color.BLACK));
        assertTrue(near(saved.getPixel(20, 80), Color.RED));
        assertTrue(near(saved.getPixel(width - 5, saved.getHeight() - 5), Color.RED));
        assertTrue(shown(host) instanceof DibujosFragment);
    }

    @Test
    public void anEditedDrawingOpensWithItsImageAndSavesTheChanges() throws Exception {
        ActivityPrincipal host = openDrawings();
        insertDibujo(host, "1", "Casa", 1);
        AppTestSupport.openSection(host, 7);
        clickRow(drawings(host), 0);
        tap(shown(host).getView().findViewById(R.id.FabEdit));
        idle();
        Fragment edit = shown(host);
        assertTrue(edit instanceof DrawingEditFragment);
        assertEquals("Casa", ((EditText) edit.getView().findViewById(R.id.TitDibujo)).getText().toString());
        idle();
        // The stroke crosses the 40×30 picture at row 15 in image pixels.
        stroke(edit.getView().findViewById(R.id.ImgDibujo), 0, 15, 40, 15);
        shadowOf(host).clickMenuItem(R.id.AceptarDibujo);
        idle();

        Bitmap saved = savedImage(host, "1");
        // Row 15 is now black while row 0 is still white, so the edit was drawn over the loaded
        // picture and not on a blank canvas.
        assertTrue(near(saved.getPixel(20, 15), Color.BLACK));
        assertTrue(near(saved.getPixel(20, 0), Color.WHITE));
        assertTrue(shown(host) instanceof DrawingViewFragment);
    }

    @Test
    public void viewingADrawingSwipesColoursMovesDeletesAndZooms() throws Exception {
        ActivityPrincipal host = openDrawings();
        insertDibujo(host, "1", "Casa", 1);
        insertDibujo(host, "2", "Perro", 2);
        exec("INSERT INTO tDibujosGrp (codGrp, nombre, color, timeStamp, isDel) VALUES ('g1', 'Fauna', 3, '1', 'false')");
        AppTestSupport.openSection(host, 7);
        clickRow(drawings(host), 0);
        // A swipe on Pantalla moves from "Casa" to the next drawing, "Perro".
        AppTestSupport.swipe(shown(host).getView().findViewById(R.id.Pantalla), false);
        assertEquals("Perro", ((android.widget.TextView) shown(host).getView().findViewById(R.id.TitDibujo)).getText().toString());

        // Tapping the picture opens ActivityFotoZoom on the shown drawing's file.
        tap(shown(host).getView().findViewById(R.id.Pantalla));
        Intent zoom = shadowOf(host).getNextStartedActivity();
        assertEquals(ActivityFotoZoom.class.getName(), zoom.getComponent().getClassName());
        assertTrue(zoom.getStringExtra("PATH").endsWith("/dib/2"));

        shadowOf(host).clickMenuItem(R.id.SelectColor);
        clickInDialog(R.id.Color_06);
        assertEquals("6", queryString("SELECT color FROM tDibujos WHERE codDib = '2'"));
        tap(shown(host).getView().findViewById(R.id.FabToCarpeta));
        // In the folder dialog, row 1 is the seeded group g1, and choosing it stores that code in
        // the drawing's codGrp.
        clickRow(latestDialog().findViewById(R.id.LstDialog), 1);
        assertEquals("g1", queryString("SELECT codGrp FROM tDibujos WHERE codDib = '2'"));

        // Deleting marks the row isDel 'true' and removes its picture file. The viewer then shows
        // the remaining drawing.
        shadowOf(host).clickMenuItem(R.id.EliminarDibujo);
        clickInDialog(R.id.FabOk);
        assertEquals("true", queryString("SELECT isDel FROM tDibujos WHERE codDib = '2'"));
        assertFalse(new File(host.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "dib/2").exists());
        assertEquals("Casa", ((android.widget.TextView) shown(host).getView().findViewById(R.id.TitDibujo)).getText().toString());
    }

    @Test
    public void aDrawingIsExportedToPdfAndShared() throws Exception {
        ActivityPrincipal host = openDrawings();
        insertDibujo(host, "1", "Casa", 1);
        AppTestSupport.openSection(host, 7);
        clickRow(drawings(host), 0);

        shadowOf(host).clickMenuItem(R.id.PdfDibujo);
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals("application/pdf", open.getType());
        File pdf = new File(host.getCacheDir(), open.getData().getLastPathSegment());
        String content = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(content.startsWith("%PDF-1.4"));
        // The title is written as a PDF text-show operation, and the drawing is embedded as an
        // image object.
        assertTrue(content.contains("(Casa) Tj"));
        assertTrue(content.contains("/Subtype /Image"));

        AppTestSupport.addShareApp(host, Intent.ACTION_SEND_MULTIPLE, "com.example.chat", "Chat");
        shadowOf(host).clickMenuItem(R.id.CompartirDibujo);
        clickRow(latestDialog().findViewById(R.id.LstDialog), 0);
        Intent share = shadowOf(host).getNextStartedActivity();
        assertEquals("com.example.chat", share.getPackage());
        // Drawings are shared as JPEG images through provider URIs.
        assertEquals("image/jpeg", share.getType());
        java.util.ArrayList<Uri> images = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("com.lorridex.miagenda.provider", images.get(0).getAuthority());
    }

    @Test
    public void drawingsSettingsDeleteAllDrawings() throws Exception {
        ActivityPrincipal host = AppTestSupport.startHost();
        insertDibujo(host, "1", "Casa", 1);
        AppTestSupport.openSection(host, 9);
        tap((PreferenceFragmentCompat) shown(host), "prefDibujos");
        idle();
        tap((PreferenceFragmentCompat) shown(host), "delDib");
        // delDib removes the rows themselves (count 0), not just marks them, and deletes the
        // picture files.
        clickInDialog(R.id.FabOk);
        assertEquals("0", queryString("SELECT COUNT(*) FROM tDibujos"));
        assertFalse(new File(host.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "dib/1").exists());
    }

    @Test
    public void theFillStopsAtLinesAndKeepsSimilarColoursTogether() {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // The black column at x 10 spans every row, so there is no path around it from the left
        // half to the right half.
        for (int i = 0; i < 20; i++) {
            bitmap.setPixel(10, i, Color.BLACK);
        }
        // The pixel (3, 3) differs from white by 5 in each channel, and the fill still treats it
        // as part of the white area.
        bitmap.setPixel(3, 3, Color.rgb(250, 250, 250));
        new FillPainter().floodFill(bitmap, new Point(2, 2), Color.WHITE, Color.BLUE);
        // The fill reaches the far corner of the left half, stops at the black line and leaves the
        // right half white.
        assertEquals(Color.BLUE, bitmap.getPixel(0, 19));
        assertEquals(Color.BLUE, bitmap.getPixel(3, 3));
        assertEquals(Color.BLACK, bitmap.getPixel(10, 5));
        assertEquals(Color.WHITE, bitmap.getPixel(15, 5));
    }

    @Test
    public void aFillWithAColourCloseToTheAreasOwnEnds() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // The replacement colour is close to the white being replaced. The fill runs on a daemon
        // thread so that, if it never ended, it would not keep the JVM alive after join gives up
        // at 5 seconds.
        Thread fill = new Thread(() -> new FillPainter().floodFill(bitmap, new Point(2, 2), Color.WHITE, Color.rgb(248, 248, 248)));
        fill.setDaemon(true);
        fill.start();
        fill.join(5000);
        assertFalse("the fill never ends", fill.isAlive());
        // Once the fill ends, the start pixel is still plain white.
        assertEquals(Color.WHITE, bitmap.getPixel(2, 2));
    }
}
