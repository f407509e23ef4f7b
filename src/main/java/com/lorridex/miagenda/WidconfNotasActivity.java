/*
 * Lets the user choose which note a notes widget shows. onCreate registers the database, reads the
 * widget id, binds views, applies the colour theme and loads the encryption settings, then fills
 * the list from tNotas. The order matters: the theme needs the bound layout, and the loader needs
 * the database and the key. Tapping a note saves its code under a per-widget key, refreshes that
 * widget and returns RESULT_OK.
 */
package com.lorridex.miagenda;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class WidconfNotasActivity extends AppCompatActivity {
    private int widgetId;
    
    private LinearLayout layout;
    private ListView listView;
    
    /**
     * Set by applyTheme from IsEncript and KeyEncript; loadNotes uses them to decrypt the date
     * column.
     */
    private boolean encrypted;
    private String key;

    private void setupListView() {
        ArrayList<Reminder> arrRecordatorios = loadNotes();
        listView.setAdapter(new NotesWidgetAdapter(this, arrRecordatorios));

        listView.setOnItemClickListener((parent, view, position, id) -> {
            Reminder selected = (Reminder) listView.getItemAtPosition(position);

            SharedPreferences.Editor editor = getSharedPreferences("WidgetPrefs", Context.MODE_PRIVATE).edit();
            // The code is saved under cod_ plus the widget id in the WidgetPrefs file, so widget
            // 42 uses cod_42 and each widget keeps its own note; apply updates the in-memory
            // preferences at once, before updateWidget runs.
            editor.putString("cod_" + widgetId, selected.getCode());
            editor.apply();

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(WidconfNotasActivity.this);
            WidgetNotas.updateWidget(WidconfNotasActivity.this, appWidgetManager, widgetId);

            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // Returning OK with the id confirms that the widget is placed.
            setResult(RESULT_OK, resultValue);
            finish();
        });
    }

    private void bindViews() {
        layout = findViewById(R.id.WidConfNotas);
        listView = findViewById(R.id.LstNotas);
    }

    private void readWidgetId() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // The result starts as cancelled, so backing out without tapping a note does not keep the
        // widget.
        setResult(RESULT_CANCELED);
    }

    private void applyTheme() {
        // Recuperamos las preferencias
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // temaApp is stored as a string: values 1 to 7 pick background and bar colours, any other
        // number keeps the layout defaults, and non-numeric text makes parseInt throw.
        int color = Integer.parseInt(prefs.getString("temaApp", "1"));

        // Fijamos colores de la pantalla según el tema
        ActionBar actionBar = getSupportActionBar();
        
        switch (color) {
            case 1:
                layout.setBackgroundColor(ContextCompat.getColor(this, R.color.blaApp));
                actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.blaBar)));
                break;
            case 2:
            	layout.setBackgroundColor(ContextCompat.getColor(this, R.color.oliApp));
            	actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.oliBar)));
            	break;
            case 3:
                layout.setBackgroundColor(ContextCompat.getColor(this, R.color.verApp));
                actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.verBar)));
                break;
            case 4:
                layout.setBackgroundColor(ContextCompat.getColor(this, R.color.azuApp));
                actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.azuBar)));
                break;
            case 5:
                layout.setBackgroundColor(ContextCompat.getColor(this, R.color.narApp));
                actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.narBar)));
                break;
            case 6:
                layout.setBackgroundColor(ContextCompat.getColor(this, R.color.rojApp));
                actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.rojBar)));
                break;
            case 7:
                layout.setBackgroundColor(ContextCompat.getColor(this, R.color.negApp));
                actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.negBar)));
                break;
        }

        // Comprueba si el widget de notas está habilitado
        boolean novWidget = prefs.getBoolean("IsNotWidget", true);

        // Datos de encriptación
        encrypted = prefs.getBoolean("IsEncript", false);
        key = prefs.getString("KeyEncript", "");
        key = AppUtils.decodeText(key);

        // finish() only asks for the activity to close, so onCreate still goes on to setupListView
        // after the toast.
        if (!novWidget) {
            Toast.makeText(getApplicationContext(), R.string.noWidg, Toast.LENGTH_LONG).show();
            
            Intent intentCancel = new Intent();
            intentCancel.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            this.setResult(RESULT_CANCELED, intentCancel);
            this.finish();
        }
    }

    /**
     * Builds the list from undeleted notes in posicion order and reads columns by index, so it
     * depends on the column order of tNotas: 0 code, 1 title, 2 body, 3 date, 5 type, 12 validity
     * marker.
     */
    private ArrayList<Reminder> loadNotes() {
        ArrayList<Reminder> notas = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        String sql = "SELECT * FROM tNotas WHERE isDel='false' ORDER BY posicion";
        Cursor cursor = db.rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            do {
                // Las notas marcadas con "V" no se muestran
                String valida = cursor.getString(12);
                // A continue inside a do-while jumps to the moveToNext condition, so a skipped row
                // still moves the cursor on.
                if (valida.equals("V")) continue;

                Reminder recordatorio = new Reminder();
                recordatorio.setCode(cursor.getString(0));
                recordatorio.setTitle(cursor.getString(1));
                recordatorio.setBody(cursor.getString(2));

                recordatorio.setType(cursor.getInt(5));
                String fecha = cursor.getString(3);

                // Only the date value is decrypted; if decryption throws, the error is printed and
                // the stored text is kept as it is.
                if (encrypted) {
                    try {
                        fecha = CryptoUtil.decryptHex(key, fecha);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Acute accents are turned back into apostrophes after decryption.
                fecha = fecha.replace("´", "'");
                recordatorio.setDate(fecha);

                notas.add(recordatorio);
            } while (cursor.moveToNext());
        }

        // The cursor and the DatabaseManager connection are both released before returning,
        // including when no rows match.
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return notas;
    }

    private void openDatabase() {
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        DatabaseManager.initializeInstance2(databaseHelper);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widconf_notas);

        openDatabase();
        readWidgetId();
        bindViews();
        applyTheme();
        setupListView();
    }
}
