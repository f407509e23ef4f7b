/*
 * Lets the user edit one stored note, found by the code passed in the "COD" argument, and writes
 * the changes back to the tNotas table. onActivityCreated runs setup in a fixed order: database
 * manager, argument, views, preferences, loading the note, then wiring the save button. loadNote
 * depends on fields set by every step before it. When encryption is enabled in preferences, title
 * and text are decrypted on load and encrypted on save with a key decoded from preferences. Saving
 * updates the row and its timestamp, refreshes the notes widget, calls AppUtils.markSincroSynced,
 * and then notifies the host activity through NoteSaveListener.
 */
package com.lorridex.miagenda;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NoteEditFragment2 extends Fragment {

    /**
     * No-op listener used before onCreate assigns the host and again after onDetach, so saveNote
     * can call listener without a null check.
     */
    private static final NoteSaveListener NO_LISTENER = () -> {};

    /**
     * Key of the note row in tNotas, taken from the "COD" argument; used by the SELECT and by both
     * UPDATE statements.
     */
    private String noteCode;
    private int theme;
    private int color;
    /**
     * When true, saveNote also overwrites the row's fecha and hora with the current date and time.
     */
    private boolean updateDate;
    private boolean encrypted;
    private String encryptionKey;

    private EditText titleInput;
    private EditText textInput;
    private LinearLayout colorLayout;
    private FloatingActionButton saveButton;
    private NoteSaveListener listener = NO_LISTENER;

    /**
     * Implemented by the host activity. onCreate throws if it is not, and saveNote calls
     * onNoteSaved after closing the database.
     */
    interface NoteSaveListener {
        void onNoteSaved();
    }

    private void saveNote() {

        // Hides the soft keyboard before saving; if getSystemService returns null, this step is
        // skipped.
        InputMethodManager inputManager = (InputMethodManager)getActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            inputManager.hideSoftInputFromWindow(textInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        // Straight quotes are stored as ´ and loadNote turns them back, so a ´ typed by the user
        // also comes back as a straight quote.
        String title = titleInput.getText().toString().replace("'", "´");
        String text = textInput.getText().toString().replace("'", "´");

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Title and text are encrypted independently; if encryptAes throws, the stack trace is
        // printed and that field is saved as plain text.
        if (encrypted) {
            try {
                title = CryptoUtil.encryptAes(encryptionKey, title);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                text = CryptoUtil.encryptAes(encryptionKey, text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Date date = new Date();
        // Locale.US keeps ASCII digits whatever the device locale. The timestamp is 14 digits,
        // from year down to seconds, and is refreshed on every save.
        SimpleDateFormat ts = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String timeStamp = ts.format(date);
        // With the preference on, the date is formatted dd/MM/yyyy and passed through
        // AppUtils.formatDateLabel, and hora is saved as HH:mm, e.g. 09:05 for five past nine in
        // the morning. Otherwise only title, text, color and timeStamp change.
        if (updateDate) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm", Locale.US);
            String fecha = dateFormat.format(date);
            String hora = hourFormat.format(date);
            fecha = AppUtils.formatDateLabel(fecha);
            db.execSQL("UPDATE tNotas SET fecha = ?, hora = ?, titulo = ?, texto = ?, color = ?, timeStamp = ? WHERE codNot = ?",
                    new Object[]{fecha, hora, title, text, String.valueOf(color), timeStamp, noteCode});
        } else {
            db.execSQL("UPDATE tNotas SET titulo = ?, texto = ?, color = ?, timeStamp = ? WHERE codNot = ?",
                    new Object[]{title, text, String.valueOf(color), timeStamp, noteCode});
        }

        // The widget refresh and sync mark follow the write, and the database opened above is
        // closed only after them.
        AppUtils.updateNotasWidget(getActivity());
        AppUtils.markSincroSynced(getActivity().getApplicationContext());
        DatabaseManager.getInstance().closeDatabase();

        listener.onNoteSaved();
    }

    private void bindSaveClick() {
        saveButton.setOnClickListener(v -> saveNote());
    }

    private void loadPreferences() {
        // Preferencias
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Integer.parseInt reads these string preferences, so a non-numeric stored value throws
        // NumberFormatException during setup.
        theme = Integer.parseInt(prefs.getString("temaApp", "1"));
        updateDate = prefs.getBoolean("IsUpdNotas", false);
        encrypted = prefs.getBoolean("IsEncript", false);
        encryptionKey = prefs.getString("KeyEncript", "");
        // The stored key passes through AppUtils.decodeText before it is used for both encryption
        // and decryption.
        encryptionKey = AppUtils.decodeText(encryptionKey);
        // Requires findViews to have run first. With the default 16, the title is 18 sp and the
        // body 14 sp.
        int fontSize = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
        titleInput.setTextSize(fontSize + 2);
        textInput.setTextSize(fontSize - 2);
        AppUtils.setFabBackgroundTint(getActivity(), theme, saveButton);
    }

    private void initDatabase() {
        // Runs first in onActivityCreated, before any DatabaseManager.getInstance call in this
        // fragment.
        DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
    }

    private void findViews() {
        colorLayout = getView().findViewById(R.id.LayoutColor);
        titleInput = getView().findViewById(R.id.TitNota);
        textInput = getView().findViewById(R.id.TxtNota);
        saveButton = getView().findViewById(R.id.FabOk);
    }

    private void loadNote() {

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Columns are read by position: 3 is the title, 4 the text and 5 the colour, so these
        // positions must match the tNotas column order.
        Cursor cursor = db.rawQuery("SELECT * FROM tNotas WHERE codNot = ?", new String[]{noteCode});

        if (cursor.moveToFirst()) {
            String title = cursor.getString(3);
            String text = cursor.getString(4);

            // Decryption mirrors saveNote; if decryptHex throws, the stack trace is printed and
            // the stored string is shown as it is.
            if (encrypted) {
                try {
                    title = CryptoUtil.decryptHex(encryptionKey, title);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    text = CryptoUtil.decryptHex(encryptionKey, text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            title = title.replace("´", "'");
            text = text.replace("´", "'");

            titleInput.setText(title);
            textInput.setText(text);
            color = cursor.getInt(5);

            // Colour 1 uses AppUtils.setWaitingItemBackground with the theme. Colours 2 to 20 pick
            // the matching _espera drawable, e.g. 12 to lst_fondo_item_color12_espera. Other
            // values leave the layout background untouched.
            switch (color) {
                case 1:
                    AppUtils.setWaitingItemBackground(theme, colorLayout);
                    break;
                case 2:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color02_espera);
                    break;
                case 3:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color03_espera);
                    break;
                case 4:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color04_espera);
                    break;
                case 5:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color05_espera);
                    break;
                case 6:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color06_espera);
                    break;
                case 7:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color07_espera);
                    break;
                case 8:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color08_espera);
                    break;
                case 9:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color09_espera);
                    break;
                case 10:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color10_espera);
                    break;
                case 11:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color11_espera);
                    break;
                case 12:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color12_espera);
                    break;
                case 13:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color13_espera);
                    break;
                case 14:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color14_espera);
                    break;
                case 15:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color15_espera);
                    break;
                case 16:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color16_espera);
                    break;
                case 17:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color17_espera);
                    break;
                case 18:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color18_espera);
                    break;
                case 19:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color19_espera);
                    break;
                case 20:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color20_espera);
                    break;
            }
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }
    }

    private void readArguments() {
        Bundle args = getArguments();
        // The fragment must be given an arguments Bundle; a missing "COD" key leaves noteCode
        // null.
        noteCode = args.getString("COD");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initDatabase();
        readArguments();
        findViews();
        loadPreferences();
        loadNote();
        bindSaveClick();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity context = getActivity();
        // Fails as soon as the fragment is created if the host activity cannot receive save
        // callbacks, rather than later at save time.
        if (context instanceof NoteSaveListener) {
            listener = (NoteSaveListener) context;
        } else {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container; the views inside are looked up later in
        // findViews.
        return inflater.inflate(R.layout.fragment_notas_voz_edita, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the departing activity, so any later saveNote call reaches the
        // no-op listener.
        listener = NO_LISTENER;
    }
}
