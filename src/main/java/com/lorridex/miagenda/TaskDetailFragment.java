/*
 * Edits the lines of one task, picked by the COD argument, directly in tTareasDat. Each change
 * opens the database through DatabaseManager, writes, closes it, and then changed() calls
 * markSincroSynced and reloads the list from the table. Titles and line texts pass through decrypt
 * on read; when IsEncript is on, new text goes through CryptoUtil.encryptAes on write. Straight
 * apostrophes are swapped for ´ before storage and back after reading. Deleting only sets isDel
 * and renumbers posicion, so every query filters on isDel='false'.
 */
package com.lorridex.miagenda;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Pantalla de una tarea: sus líneas de tTareasDat, que se añaden, se marcan hechas ("1") o pendientes ("0"),
 * se eliminan, se reordenan arrastrándolas y se copian a otra tarea.
 */
public class TaskDetailFragment extends Fragment {

    /**
     * Task code from the COD argument; every query here is filtered by it.
     */
    private String codTar;
    /**
     * Encryption settings are read once in onActivityCreated, before the first load, because
     * decrypt depends on them.
     */
    private boolean encrypted;
    private String encryptionKey;
    private int theme;
    private ClsDragNDropListViewLeft linesList;
    private EditText newLine;

    private String timeStamp() {
        // Second-precision stamp, used as each row's timeStamp and as the prefix of new line
        // codes.
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    private String decrypt(String text) {
        if (encrypted) {
            try {
                // If decryption fails, the stored text is shown as it is, after the apostrophe
                // swap.
                text = CryptoUtil.decryptHex(encryptionKey, text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Turns back the ´ that addLine puts in place of straight apostrophes.
        return text.replace("´", "'");
    }

    private ArrayList<TaskItem> loadLines() {
        ArrayList<TaskItem> lines = new ArrayList<>();
        // Lines come back in posicion order, which is the order shown.
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(
                "SELECT codTda, flag, texto FROM tTareasDat WHERE codTar = ? AND isDel='false' ORDER BY posicion", new String[]{codTar});
        while (c.moveToNext()) {
            TaskItem line = new TaskItem();
            line.setCode(c.getString(0));
            line.setCheckState(c.getString(1));
            line.setText(decrypt(c.getString(2)));
            lines.add(line);
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return lines;
    }

    private void refreshLines() {
        // A new adapter each time, so the list is rebuilt from the table rather than patched.
        linesList.setAdapter(new TaskListAdapter2(getActivity(), loadLines(), codTar));
    }

    private void changed() {
        // Runs after each write to this task's lines, so the list reflects the table.
        AppUtils.markSincroSynced(getActivity().getApplicationContext());
        refreshLines();
    }

    // Las líneas se añaden al final de la tarea
    private void insertLine(SQLiteDatabase db, String tarea, String flag, String texto) {
        // The position is one more than the live line count: with three live lines the new one
        // gets 4. This relies on deleteLine keeping live positions at 1..n.
        Cursor c = db.rawQuery("SELECT codTda FROM tTareasDat WHERE codTar = ? AND isDel='false'", new String[]{tarea});
        int position = c.getCount() + 1;
        c.close();
        String stamp = timeStamp();
        // codTda is the stamp followed by the position. In copyLines each insert counts one more
        // live row, so codes made within one second still differ.
        db.execSQL("INSERT INTO tTareasDat (codTar, codTda, flag, texto, timeStamp, posicion, isDel) VALUES (?, ?, ?, ?, ?, ?, 'false')",
                new Object[]{tarea, stamp + position, flag, texto, stamp, position});
    }

    private void addLine() {
        // The swap happens before the emptiness check and before encryption.
        String text = newLine.getText().toString().replace("'", "´");
        if (text.length() != 0) {
            if (encrypted) {
                try {
                    text = CryptoUtil.encryptAes(encryptionKey, text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // New lines start pending, with flag "0".
            insertLine(DatabaseManager.getInstance().openDatabase(), codTar, "0", text);
            DatabaseManager.getInstance().closeDatabase();
            newLine.setText("");
            changed();
        }
    }

    private void toggleLine(TaskItem line) {
        // Flips the flag: "0" becomes "1" and any other value becomes "0", and timeStamp is
        // refreshed each time.
        DatabaseManager.getInstance().openDatabase().execSQL("UPDATE tTareasDat SET flag = ?, timeStamp = ? WHERE codTda = ?",
                new Object[]{line.getCheckState().equals("0") ? "1" : "0", timeStamp(), line.getCode()});
        DatabaseManager.getInstance().closeDatabase();
        changed();
    }

    // Elimina la línea (queda marcada como borrada para la sincronización) y cierra el hueco de su posición
    private void deleteLine(TaskItem line) {
        // Shows the line's decrypted text for confirmation; nothing changes until OK is pressed.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_eliminar, null);
        ((TextView) dialogView.findViewById(R.id.TxtMensaje)).setText(line.getText());
        FloatingActionButton okButton = dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(), theme, okButton);
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();
        dialog.show();
        okButton.setOnClickListener(v -> {
            dialog.cancel();
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            db.execSQL("UPDATE tTareasDat SET isDel = 'true', timeStamp = ? WHERE codTda = ?", new Object[]{timeStamp(), line.getCode()});
            // The marked row no longer appears in loadLines, so the remaining lines are renumbered
            // in order: deleting the second of four turns 1, 3, 4 into 1, 2, 3.
            ArrayList<TaskItem> lines = loadLines();
            for (int i = 0; i < lines.size(); i++) {
                db.execSQL("UPDATE tTareasDat SET posicion = ? WHERE codTda = ?", new Object[]{i + 1, lines.get(i).getCode()});
            }
            DatabaseManager.getInstance().closeDatabase();
            changed();
        });
    }

    // Copia las líneas de esta tarea al final de la tarea elegida
    private void copyLines() {
        ArrayList<LabeledText> tasks = new ArrayList<>();
        // Choices are every live task except this one, in posicion order, with titles decrypted
        // for display.
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(
                "SELECT codTar, titulo FROM tTareasCab WHERE codTar <> ? AND isDel='false' ORDER BY posicion", new String[]{codTar});
        while (c.moveToNext()) {
            LabeledText task = new LabeledText();
            task.setLabel(c.getString(0));
            task.setText(decrypt(c.getString(1)));
            tasks.add(task);
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_grupos_seleccionar, null);
        ListView tasksList = dialogView.findViewById(R.id.LstDialog);
        tasksList.setAdapter(new TaskCopyAdapter(getActivity(), tasks));
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(dialogView).create();
        dialog.show();
        tasksList.setOnItemClickListener((parent, view, position, id) -> {
            dialog.cancel();
            // LabeledText carries the task code in its label.
            String target = ((LabeledText) tasksList.getItemAtPosition(position)).getLabel();
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // Flags and texts are copied as stored, still encrypted and with ´ kept. They are
            // appended after the target's lines in this task's order.
            Cursor lines = db.rawQuery("SELECT flag, texto FROM tTareasDat WHERE codTar = ? AND isDel='false' ORDER BY posicion", new String[]{codTar});
            while (lines.moveToNext()) {
                insertLine(db, target, lines.getString(0), lines.getString(1));
            }
            lines.close();
            DatabaseManager.getInstance().closeDatabase();
            // The shown list is not reloaded because this task's lines are unchanged.
            AppUtils.markSincroSynced(getActivity().getApplicationContext());
        });
    }

    /**
     * Called on a drop over another row; it hands the move to the adapter's moveItem and redraws
     * the visible rows.
     */
    private final PickerListener dropListener = (from, to) -> {
        ((TaskListAdapter2) linesList.getAdapter()).moveItem(from, to);
        linesList.invalidateViews();
    };

    private final ListItemListener dragListener = new ListItemListener() {

        // Row background saved at drag start and restored at drag end.
        private Drawable background;

        @Override
        public void onMenuClick(View itemView) {
            // Drag start: the held row is hidden and given the drag background.
            itemView.setVisibility(View.INVISIBLE);
            background = itemView.getBackground();
            itemView.setBackgroundResource(R.drawable.lst_fondo_item_color_dragdrop);
        }

        @Override
        public void onButtonClick(View itemView) {
            // Drag end, whether the row was dropped or the drag was cancelled.
            itemView.setVisibility(View.VISIBLE);
            itemView.setBackground(background);
        }

        @Override
        public void onItemClick(int from, int to, ListView list) {
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
        // Callers must pass the task code under COD in the fragment arguments.
        codTar = getArguments().getString("COD");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        encrypted = prefs.getBoolean("IsEncript", false);
        encryptionKey = AppUtils.decodeText(prefs.getString("KeyEncript", ""));
        theme = Integer.parseInt(prefs.getString("temaApp", "1"));

        TextView title = getView().findViewById(R.id.TxtTitulo);
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery("SELECT titulo FROM tTareasCab WHERE codTar = ?", new String[]{codTar});
        if (c.moveToFirst()) {
            title.setText(decrypt(c.getString(0)));
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        newLine = getView().findViewById(R.id.TxtNueva);
        linesList = getView().findViewById(R.id.LstTareasDat);
        // Drags start only from a row's imgPuntero handle, which ClsDragNDropListViewLeft checks.
        linesList.setDropListener(dropListener);
        linesList.setDragListener(dragListener);
        linesList.setOnItemClickListener((parent, view, position, id) -> toggleLine((TaskItem) linesList.getItemAtPosition(position)));
        // A tap toggles a line and a long press asks to delete it; returning true keeps the tap
        // from also firing.
        linesList.setOnItemLongClickListener((parent, view, position, id) -> {
            deleteLine((TaskItem) linesList.getItemAtPosition(position));
            return true;
        });
        FloatingActionButton addButton = getView().findViewById(R.id.FabAdd);
        FloatingActionButton copyButton = getView().findViewById(R.id.FabCopiar);
        AppUtils.setFabBackgroundTint(getActivity(), theme, addButton);
        AppUtils.setFabBackgroundTint(getActivity(), theme, copyButton);
        addButton.setOnClickListener(v -> addLine());
        copyButton.setOnClickListener(v -> copyLines());
        // First load, run after the encryption settings and listeners are in place.
        refreshLines();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tareas_dat, container, false);
    }
}
