/*
 * Robolectric tests for the tasks section, which is section 2 of the host activity. Tasks
 * (tTareasCab) and their lines (tTareasDat) are inserted straight into the database and the
 * section is reopened so the list reloads them. The UI is then driven by taps, touches, drags and
 * dialogs, and each step is checked both on the adapters and in the rows, above all the posicion
 * order, the flag ticks and the soft-delete isDel column. The last test reaches the same tables
 * through the task settings screen.
 */
package com.lorridex.miagenda;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import static com.lorridex.miagenda.AppTestSupport.latestDialog;
import static com.lorridex.miagenda.AppTestSupport.queryString;
import static com.lorridex.miagenda.AppTestSupport.shown;
import static com.lorridex.miagenda.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TareasTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from a reset database manager, so the row counts asserted below count
        // only this test's inserts.
        AppTestSupport.resetDatabaseManager();
    }

    /**
     * Inserts a task header with a fixed date and time and no group (empty codGrp, posGrp 0); cod
     * is used as both codTar and timeStamp.
     */
    static void insertTarea(String cod, String titulo, int posicion) {
        exec("INSERT INTO tTareasCab (codTar, fecha, hora, titulo, color, timeStamp, posicion, isDel, codGrp, nomGrp, posGrp) "
                + "VALUES (?, 'Lun 01 Ene 2024', '10:00', ?, 1, ?, ?, 'false', '', '', 0)", cod, titulo, cod, posicion);
    }

    /**
     * Inserts one line of a task; cod is used as both codTda and timeStamp, and flag "1" marks a
     * ticked line.
     */
    static void insertLinea(String tarea, String cod, String flag, String texto, int posicion) {
        exec("INSERT INTO tTareasDat (codTar, codTda, flag, texto, timeStamp, posicion, isDel) VALUES (?, ?, ?, ?, ?, ?, 'false')",
                tarea, cod, flag, texto, cod, posicion);
    }

    private ActivityPrincipal openTasks() {
        ActivityPrincipal host = AppTestSupport.startHost();
        AppTestSupport.openSection(host, 2);
        return host;
    }

    private ListView tasks(ActivityPrincipal host) {
        return shown(host).getView().findViewById(R.id.LstTareas);
    }

    private ListView lines(ActivityPrincipal host) {
        return shown(host).getView().findViewById(R.id.LstTareasDat);
    }

    private String lineText(ActivityPrincipal host, int position) {
        // Reads the text straight from the adapter's TaskItem, so no row view has to be built.
        return ((TaskItem) lines(host).getAdapter().getItem(position)).getText();
    }

    @Test
    public void listShowsCountsWithSearchReorderAndGroups() {
        ActivityPrincipal host = openTasks();
        insertTarea("1", "Mudanza", 1);
        insertTarea("2", "Boda", 2);
        insertLinea("1", "11", "1", "Cajas", 1);
        insertLinea("1", "12", "0", "Camión", 2);
        // The section is reopened after the inserts so the list is reloaded from the database.
        AppTestSupport.openSection(host, 2);
        // Task 1 has one ticked line (Cajas) out of two, so its counter reads "(1/2)".
        assertEquals("(1/2)", ((TaskItem) tasks(host).getAdapter().getItem(0)).getCounter());

        // Dragging Mudanza from row 0 to row 1 must rewrite posicion, moving it from 1 to 2.
        AppTestSupport.dragRow(tasks(host), 0, 1, true);
        assertEquals("1", queryString("SELECT codTar FROM tTareasCab WHERE posicion = 2"));

        ListView found = AppTestSupport.search(host, R.id.BuscarTarea, "Mud");
        assertEquals(1, found.getAdapter().getCount());
        clickRow(found, 0);
        // The one search result opens the detail screen of that task.
        assertTrue(shown(host) instanceof TaskDetailFragment);

        AppTestSupport.openSection(host, 2);
        AppTestSupport.newGroup(host, "Familia", R.id.Color_03);
        String grupo = queryString("SELECT codGrp FROM tTareasGrp WHERE nombre = 'Familia' AND color = 3");
        assertNotNull(grupo);
        // Task 2 is moved into the new group directly in the database, giving it group position 1.
        exec("UPDATE tTareasCab SET codGrp = ?, posGrp = 1 WHERE codTar = '2'", grupo);
        AppTestSupport.chooseGroup(host, 1);
        // Choosing group 1 filters the list down to the one task in it.
        assertEquals(1, tasks(host).getAdapter().getCount());
        AppTestSupport.editGroup(host, 1, "Parientes", R.id.Color_08);
        assertEquals("Parientes", queryString("SELECT nombre FROM tTareasGrp WHERE codGrp = ? AND color = 8", grupo));
        AppTestSupport.deleteGroup(host, 1);
        // Deleting a group marks it with isDel "true" instead of removing the row, and the list
        // shows both tasks again.
        assertEquals("true", queryString("SELECT isDel FROM tTareasGrp WHERE codGrp = ?", grupo));
        assertEquals(2, tasks(host).getAdapter().getCount());
    }

    @Test
    public void newTaskIsSavedAndOpenedInTheTaskScreen() {
        ActivityPrincipal host = openTasks();
        tap(shown(host).getView().findViewById(R.id.FabAdd));
        ((EditText) latestDialog().findViewById(R.id.TxtTitulo)).setText("Vacaciones");
        clickInDialog(R.id.FabOk);
        Fragment screen = shown(host);
        assertTrue(screen instanceof TaskDetailFragment);
        assertEquals("Vacaciones", ((TextView) screen.getView().findViewById(R.id.TxtTitulo)).getText().toString());
        // The first task ever created gets posicion 1.
        assertEquals("1", queryString("SELECT posicion FROM tTareasCab WHERE titulo = 'Vacaciones' AND isDel = 'false'"));
    }

    @Test
    public void theTaskScreenAddsTicksDeletesReordersAndCopiesLines() {
        ActivityPrincipal host = openTasks();
        insertTarea("1", "Mudanza", 1);
        insertTarea("2", "Boda", 2);
        insertLinea("2", "21", "0", "Traje", 1);
        AppTestSupport.openSection(host, 2);
        // Row 0 is Mudanza, the task with posicion 1, so the three new lines below go to task 1.
        clickRow(tasks(host), 0);
        Fragment screen = shown(host);
        for (String text : new String[]{"Cajas", "Camión", "Llaves"}) {
            ((EditText) screen.getView().findViewById(R.id.TxtNueva)).setText(text);
            tap(screen.getView().findViewById(R.id.FabAdd));
        }
        assertEquals(3, lines(host).getAdapter().getCount());
        // Each added line is unticked and appended, so the third one, Llaves, gets posicion 3.
        assertEquals("3", queryString("SELECT posicion FROM tTareasDat WHERE texto = 'Llaves' AND flag = '0' AND codTar = '1'"));

        // a finger on the tick box, just beside the handle, ticks the line: only the handle starts a drag
        View box = AppTestSupport.row(lines(host), 0).findViewById(R.id.ImgCheck);
        // x = 2 sits at the very left of the tick box, half way down, close to the drag handle.
        AppTestSupport.touch(box, MotionEvent.ACTION_DOWN, 2, box.getHeight() / 2f);
        AppTestSupport.touch(box, MotionEvent.ACTION_UP, 2, box.getHeight() / 2f);
        // Time is advanced by 400 ms before the flag is read, so handling that runs later on the
        // looper has taken place.
        AppTestSupport.later(400);
        assertEquals("1", queryString("SELECT flag FROM tTareasDat WHERE texto = 'Cajas'"));
        clickRow(lines(host), 1);
        // Two clicks on Camión tick it and then untick it, so its flag ends back at "0".
        clickRow(lines(host), 1);
        assertEquals("0", queryString("SELECT flag FROM tTareasDat WHERE texto = 'Camión'"));

        // Moving Llaves from row 2 to row 0 renumbers the lines: Llaves 1, Cajas 2, Camión 3.
        AppTestSupport.dragRow(lines(host), 2, 0, true);
        assertEquals("Llaves", lineText(host, 0));
        assertEquals("1", queryString("SELECT posicion FROM tTareasDat WHERE texto = 'Llaves'"));
        assertEquals("2", queryString("SELECT posicion FROM tTareasDat WHERE texto = 'Cajas'"));

        AppTestSupport.longPressRow(lines(host), 1);
        clickInDialog(R.id.FabOk);
        // Deleting Cajas is a soft delete, and Camión closes the gap, moving from 3 to 2.
        assertEquals("true", queryString("SELECT isDel FROM tTareasDat WHERE texto = 'Cajas'"));
        assertEquals("2", queryString("SELECT posicion FROM tTareasDat WHERE texto = 'Camión'"));
        assertEquals(2, lines(host).getAdapter().getCount());

        tap(screen.getView().findViewById(R.id.FabCopiar));
        ListView targets = latestDialog().findViewById(R.id.LstDialog);
        // The only copy target offered is the other task, Boda.
        assertEquals("Boda", ((LabeledText) targets.getAdapter().getItem(0)).getText());
        clickRow(targets, 0);
        // Boda already has Traje at position 1, so the copied lines are appended after it in their
        // order: Llaves 2, Camión 3.
        assertEquals("2", queryString("SELECT posicion FROM tTareasDat WHERE codTar = '2' AND texto = 'Llaves'"));
        assertEquals("3", queryString("SELECT posicion FROM tTareasDat WHERE codTar = '2' AND texto = 'Camión'"));

        // the list's counts follow the lines
        AppTestSupport.openSection(host, 2);
        // Mudanza has two live lines and none ticked (the ticked Cajas is deleted), while Boda now
        // has three, none of them ticked.
        assertEquals("(0/2)", ((TaskItem) tasks(host).getAdapter().getItem(0)).getCounter());
        assertEquals("(0/3)", ((TaskItem) tasks(host).getAdapter().getItem(1)).getCounter());
    }

    @Test
    public void anEmptyLineIsNotAdded() {
        ActivityPrincipal host = openTasks();
        insertTarea("1", "Mudanza", 1);
        AppTestSupport.openSection(host, 2);
        clickRow(tasks(host), 0);
        tap(shown(host).getView().findViewById(R.id.FabAdd));
        // queryString returns the count as text, hence "0".
        assertEquals("0", queryString("SELECT COUNT(*) FROM tTareasDat"));
    }

    @Test
    public void taskSettingsDeleteAllTasks() {
        ActivityPrincipal host = AppTestSupport.startHost();
        insertTarea("1", "Mudanza", 1);
        insertLinea("1", "11", "1", "Cajas", 1);
        AppTestSupport.openSection(host, 9);
        tap((PreferenceFragmentCompat) shown(host), "prefTareas");
        idle();
        tap((PreferenceFragmentCompat) shown(host), "delTar");
        clickInDialog(R.id.FabOk);
        // Deleting all tasks must empty both tables, not just mark rows with isDel.
        assertEquals("0", queryString("SELECT COUNT(*) FROM tTareasCab"));
        assertEquals("0", queryString("SELECT COUNT(*) FROM tTareasDat"));
    }
}
