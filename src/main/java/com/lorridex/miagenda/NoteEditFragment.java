/*
 * Fragment that loads an existing text note by its codNot, shows it for editing and writes the
 * changes back to tNotas. onActivityCreated initialises the database manager, reads the note code
 * from the arguments, finds the views and applies the theme, text size, update-date and encryption
 * preferences. Only then does it load the note, because loading needs both the views and the
 * encryption settings. On save the edited fields are escaped, optionally encrypted and written
 * with a refreshed timestamp. The notes widget is then refreshed, and the host activity, which
 * must implement NoteEditListener, is told through onNoteSaved.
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

public class NoteEditFragment extends Fragment
{
    private NoteEditListener listener;
    private FloatingActionButton saveButton;
    private EditText titleInput;
    private EditText textInput;
    private LinearLayout colorLayout;
    private String noteCode;
    private boolean updateDate;
    private boolean encrypted;
    private int colorIndex;
    private String encryptKey;
    private int themeId;
    /**
     * Shared no-op callback used before onCreate attaches the activity and after onDetach, so
     * saveNote can call listener without a null check.
     */
    private static NoteEditListener EMPTY_LISTENER = () -> {};

    interface NoteEditListener
    {
        void onNoteSaved();
    }

    public NoteEditFragment()
    {
        listener = EMPTY_LISTENER;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_notas_texto_edita, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        openDatabase();
        readNoteCode();
        bindViews();
        applyPreferences();
        // Must follow applyPreferences: loadNote relies on encrypted, encryptKey and themeId, and
        // writes into the views found by bindViews.
        loadNote();
        setupSaveButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        // A host activity without NoteEditListener is rejected when the fragment is created,
        // before any view exists.
        if (!(activity instanceof NoteEditListener))
        {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
        listener = (NoteEditListener) activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = EMPTY_LISTENER;
    }

    private void openDatabase()
    {
        // loadNote and saveNote both go through DatabaseManager.getInstance(), which depends on
        // this initialisation running first.
        DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
    }

    private void readNoteCode()
    {
        // The fragment must be created with an arguments bundle holding the note code under COD;
        // without a bundle getArguments returns null and this throws.
        noteCode = getArguments().getString("COD");
    }

    private void bindViews()
    {
        colorLayout = requireView().findViewById(R.id.LayoutColor);
        titleInput = requireView().findViewById(R.id.TitNota);
        textInput = requireView().findViewById(R.id.TxtNota);
        saveButton = requireView().findViewById(R.id.FabOk);
    }

    private void applyPreferences()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        themeId = Integer.parseInt(prefs.getString("temaApp", "1"));
        // When true, saving also overwrites the note's fecha and hora with the current date and
        // time.
        updateDate = prefs.getBoolean("IsUpdNotas", false);
        encrypted = prefs.getBoolean("IsEncript", false);
        encryptKey = prefs.getString("KeyEncript", "");
        encryptKey = AppUtils.decodeText(encryptKey);
        int textSize = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
        titleInput.setTextSize(textSize + 2);
        textInput.setTextSize(textSize - 2);
        AppUtils.setFabBackgroundTint(getActivity(), themeId, saveButton);
    }

    private void loadNote()
    {
        // Columns are read by position from SELECT *: 3 as the title, 4 as the text and 5 as the
        // color index.
        Cursor cursor = DatabaseManager.getInstance().openDatabase().rawQuery("SELECT * FROM tNotas WHERE codNot = '" + noteCode + "' ", null);
        if (cursor.moveToFirst())
        {
            String title = cursor.getString(3);
            String text = cursor.getString(4);
            // decryptHex is tried on each field separately; on failure the exception is printed
            // and the stored value is shown as is.
            if (encrypted)
            {
                try
                {
                    title = CryptoUtil.decryptHex(encryptKey, title);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
                try
                {
                    text = CryptoUtil.decryptHex(encryptKey, text);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // Reverses the apostrophe substitution made on save, so ´ characters become ' in the
            // editor, including any ´ the user typed directly.
            title = title.replace("´", "\'");
            text = text.replace("´", "\'");
            titleInput.setText(title);
            textInput.setText(text);
            // Kept in colorIndex so saveNote can write the same color back; nothing in this
            // fragment changes it.
            colorIndex = cursor.getInt(5);
            // Index 1 uses the theme's waiting background and 2 to 20 pick fixed waiting
            // drawables; other values set no background.
            switch (colorIndex)
            {
                case 1:
                    AppUtils.setWaitingItemBackground(themeId, colorLayout);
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

    private void setupSaveButton()
    {
        saveButton.setOnClickListener(view ->
        {
            saveNote();
        });
    }

    private void saveNote()
    {
        InputMethodManager imm = ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
        if (imm != null)
        {
            imm.hideSoftInputFromWindow(textInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Same apostrophe substitution as on create, so the values fit inside the quoted SQL
        // literals below.
        String title = titleInput.getText().toString().replace("\'", "´");
        String text = textInput.getText().toString().replace("\'", "´");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Each field is encrypted on its own; if encryptAes throws, that field is written
        // unencrypted as typed.
        if (encrypted)
        {
            try
            {
                title = CryptoUtil.encryptAes(encryptKey, title);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            try
            {
                text = CryptoUtil.encryptAes(encryptKey, text);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        Date currentDate = new Date();
        // timeStamp is refreshed on every save, whether or not the date fields are updated.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(currentDate);
        if (updateDate)
        {
            String date = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(currentDate);
            String time = new SimpleDateFormat("HH:mm", Locale.US).format(currentDate);
            // The date string passes through AppUtils.formatDateLabel before storage, the same as
            // when a note is created.
            date = AppUtils.formatDateLabel(date);
            db.execSQL("UPDATE tNotas SET fecha = '" + date + "', hora = '" + time + "', titulo='" + title + "', texto='" + text + "', color='" + colorIndex + "', timeStamp='" + timeStamp + "' WHERE codNot='" + noteCode + "'");
        }
        else
        {
            // Without the update-date preference only title, text, color and timeStamp change;
            // fecha and hora keep their earlier values.
            db.execSQL("UPDATE tNotas SET titulo='" + title + "', texto='" + text + "', color='" + colorIndex + "', timeStamp='" + timeStamp + "' WHERE codNot='" + noteCode + "'");
        }
        // Reached only when the UPDATE did not throw, so the widget refresh and sync mark follow a
        // completed write.
        AppUtils.updateNotasWidget(getActivity());
        AppUtils.markSincroSynced(getActivity().getApplicationContext());
        DatabaseManager.getInstance().closeDatabase();
        // Fires last, after the database is closed, so the host is notified only once the write
        // and widget refresh are done.
        listener.onNoteSaved();
    }
}
