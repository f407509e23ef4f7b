/*
 * Screen fragment that lets the user type a new text note and stores it as a row in tNotas.
 * onActivityCreated runs its setup in a fixed order. It initialises the database manager and finds
 * the views. It then reads the theme, text size, encryption flag and key, and the current group
 * code from preferences. Next it looks up the group's name, color and next in-group position, and
 * only then wires the save button. Saving reads the inputs, optionally encrypts them, inserts the
 * row and reports the new note's timestamp code to the host activity, which must implement
 * NoteCreateListener.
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

public class NoteCreateFragment extends Fragment
{
    /**
     * Shared no-op listener used before onCreate and after onDetach, so listener never has to be
     * checked for null.
     */
    private static NoteCreateListener EMPTY_LISTENER = s -> {};
    private NoteCreateListener listener;
    private FloatingActionButton saveButton;
    private EditText titleInput;
    private EditText textInput;
    private LinearLayout colorLayout;
    private String groupCode;
    private String groupName;
    private int groupColor;
    private boolean encrypted;
    private String encryptKey;
    private int notePosition;
    private int themeId;

    /**
     * Implemented by the host activity; receives the timestamp string that also becomes the
     * inserted note's codNot.
     */
    interface NoteCreateListener
    {
        void onNoteInserted(String timeStamp);
    }

    public NoteCreateFragment()
    {
        listener = EMPTY_LISTENER;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_notas_texto_nueva, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Order matters: applyGroupSettings needs the initialised DatabaseManager, loadPreferences
        // sets sizes on views that bindViews must have found, and applyGroupSettings reads the
        // groupCode and themeId that loadPreferences stored.
        openDatabase();
        bindViews();
        loadPreferences();
        applyGroupSettings();
        setupSaveButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        // A host that cannot receive onNoteInserted is rejected as soon as the fragment is
        // created.
        if (!(activity instanceof NoteCreateListener))
        {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
        listener = (NoteCreateListener) activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        this.listener = EMPTY_LISTENER;
    }

    private void openDatabase()
    {
        DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
    }

    private void bindViews()
    {
        // requireView throws if onCreateView has not returned a view, so this must run after the
        // view exists.
        colorLayout = requireView().findViewById(R.id.LayoutColor);
        titleInput = requireView().findViewById(R.id.TitNota);
        textInput = requireView().findViewById(R.id.TxtNota);
        saveButton = requireView().findViewById(R.id.FabOk);
    }

    private void loadPreferences()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        themeId = Integer.parseInt(prefs.getString("temaApp", "1"));
        encrypted = prefs.getBoolean("IsEncript", false);
        encryptKey = prefs.getString("KeyEncript", "");
        // The stored key is kept encoded and is passed through AppUtils.decodeText before it is
        // used for encryption.
        encryptKey = AppUtils.decodeText(encryptKey);
        // "000000" is the default and is treated by applyGroupSettings as no group.
        groupCode = prefs.getString("NotasCodGrp", "000000");
        int textSize = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
        titleInput.setTextSize(textSize + 2);
        textInput.setTextSize(textSize - 2);
        // Sets the theme's waiting background first; applyGroupSettings may replace it with a
        // group color.
        AppUtils.setWaitingItemBackground(themeId, colorLayout);
        AppUtils.setFabBackgroundTint(getActivity(), themeId, saveButton);
    }

    private void applyGroupSettings()
    {
        // With no group, the note is saved with empty group fields and color 1, and notePosition
        // keeps its default 0.
        if (groupCode.equals("000000"))
        {
            groupCode = "";
            groupName = "";
            groupColor = 1;
        } else
        {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // Column 1 is taken as the group name and column 2 as its color; if no group row
            // matches, groupName stays null and groupColor 0, so no background case below applies.
            Cursor cursor = db.rawQuery("SELECT * FROM tNotasGrp WHERE codGrp = '" + groupCode + "' ", null);
            if (cursor.moveToFirst())
            {
                groupName = cursor.getString(1);
                groupColor = cursor.getInt(2);
            }
            cursor.close();
            Cursor c2 = db.rawQuery("SELECT codNot FROM tNotas WHERE isDel='false' AND codGrp ='" + groupCode + "'", null);
            // The in-group position is one past the count of non-deleted notes in this group; for
            // example, three such notes give 4.
            notePosition = c2.getCount() + 1;
            c2.close();
            DatabaseManager.getInstance().closeDatabase();
        }
        // Index 1 uses the theme's waiting background and 2 to 20 pick fixed waiting drawables;
        // other values leave the background set in loadPreferences.
        switch (groupColor)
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

    }

    private void setupSaveButton()
    {
        saveButton.setOnClickListener(v ->
        {
            saveNewNote();
        });
    }

    private void saveNewNote()
    {
        InputMethodManager imm = ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
        if (imm != null) {
            imm.hideSoftInputFromWindow(textInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Apostrophes are swapped for ´ so the text cannot close the quoted SQL literals built
        // below; NoteEditFragment swaps them back when loading.
        String title = titleInput.getText().toString().replace("\'", "´");
        String text = textInput.getText().toString().replace("\'", "´");
        // Nothing is saved and no callback fires when both title and text are empty.
        if (title.length() + text.length() != 0)
        {
            Date currentDate = new Date();
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            // The 14-digit yyyyMMddHHmmss stamp serves as both the note code and its timeStamp
            // column, so it has one-second resolution.
            SimpleDateFormat timeStampFormatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.US);
            String date = dateFormatter.format(currentDate);
            date = AppUtils.formatDateLabel(date);
            String time = timeFormatter.format(currentDate);
            String timeStamp = timeStampFormatter.format(currentDate);
            // Each field is encrypted separately; if encryptAes throws, the exception is printed
            // and that field is stored as typed.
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
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor c = db.rawQuery("SELECT codNot FROM tNotas WHERE isDel='false'", null);
            // The overall position is one past the count of all non-deleted notes, independent of
            // the group position computed earlier.
            int position = c.getCount() + 1;
            c.close();
            // Values are inserted as quoted literals in the column order listed, with isDel
            // 'false' and tipNota 'T'.
            db.execSQL("INSERT INTO tNotas (codNot, fecha, hora, titulo, texto, color, timeStamp, posicion, isDel, codGrp, nomGrp, posGrp, tipNota) VALUES ('" + timeStamp + "', '" + date + "', '" + time + "', '" + title + "', '" + text + "', '" + groupColor + "', '" + timeStamp + "', '" + position + "', 'false', '" + groupCode + "', '" + groupName + "', '" + notePosition + "', 'T')");
            DatabaseManager.getInstance().closeDatabase();
            // Reached only when the insert did not throw, since execSQL raises on SQL errors and
            // stops the method before the sync mark and callback.
            AppUtils.markSincroSynced(getActivity().getApplicationContext());
            listener.onNoteInserted(timeStamp);
        }
    }
}
