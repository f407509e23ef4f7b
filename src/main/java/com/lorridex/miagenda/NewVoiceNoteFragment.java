package com.lorridex.miagenda;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Fragmento para crear notas nuevas mediante grabación de voz.
 */
public class NewVoiceNoteFragment extends Fragment {

    /**
     * Indica si el fragmento se encuentra en plena grabaión de una nota
     */
    private boolean isRecording;

    /**
     * Notificación de que se ha guardado la nota
     */
    interface OnNoteSavedListener {
        void onNoteSaved(String code);
    }

    private static OnNoteSavedListener EMPTY_LISTENER = code -> {}; // No se espera nada
    private OnNoteSavedListener savedListener = EMPTY_LISTENER;
    // Controles del layout
    private LinearLayout  colorLayout;
    private EditText titleField;
    private EditText textField;
    private FloatingActionButton voiceButton;
    private FloatingActionButton saveButton;
    // Código del grupo de notas tomado de las preferencias
    private String groupCode;
    // Nombre del grupo de notas tomado de tNotasGrp
    private String groupName;
    // Código de color para el fondo de las notas
    private int colorIndex;
    // Posición de la nota dentro de su grupo
    private int notePosition;
    // Indica si está encriptado el archivo de notas
    private boolean encryptEnabled;
    // Obtiene el texto de la llave de encriptación y desencripta su contenido si es necesario
    private String encryptKey;
    // Índice para obtener el tema de la preferencia temaApp
    private int themeIndex;
    private MediaRecorder recorder = null;
    private boolean recordingFinished;
    private ClsViewRecord visualizer;
    private Handler handler;

    public NewVoiceNoteFragment() {
        // Required empty public constructor
    }

    // Inicializa la base de datos, los controles, las preferencias y los botones
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The order matters. loadPreferences creates the handler and reads NotasCodGrp, so it runs
        // before applyColorBackground and before setupListeners. This way a tap can never reach a
        // null handler.
        initDatabase();
        findViews();
        loadPreferences();
        applyColorBackground();
        setupListeners();
    }

    // Vincula el callback con la actividad contenedora
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity instanceof OnNoteSavedListener) {
            // The host must implement OnNoteSavedListener. onDetach later swaps in the no-op
            // listener so a late save does not reach a detached activity.
            savedListener = (OnNoteSavedListener) activity;
        } else {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_notas_voz_nueva, container, false);
    }

    // Detiene y libera la grabación en curso
    @Override
    public void onDestroyView ()
    {
        super.onDestroyView ();
        // This releases the microphone if the view goes away mid-recording. stop() throws when
        // nothing was captured, yet reset and release still run. Clearing isRecording makes a
        // pending amplitudeUpdater exit instead of touching the released recorder.
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // La grabación no llegó a iniciarse o no tiene datos
            }
            recorder.reset();
            recorder.release();
            recorder = null;
            isRecording = false;
        }
    }


    // Restablece el callback vacío
    @Override
    public void onDetach() {
        super.onDetach();
        savedListener = EMPTY_LISTENER;
    }

    private void setupListeners() {
        voiceButton.setOnClickListener(v ->
        {
            // The button stays disabled until startRecording succeeds or fails, so a second tap
            // cannot create another recorder.
            if (!isRecording) {
                isRecording = true;
                voiceButton.setEnabled(false);
                voiceButton.setImageResource(R.mipmap.boton_fab_stop);

                checkPermissionAndRecord();
            } else {
                // isRecording is cleared before stopRecording nulls the recorder. The next
                // amplitudeUpdater run then sees false and stops reposting instead of calling
                // getMaxAmplitude on null.
                isRecording = false;
                stopRecording();
            }
        });

        saveButton.setOnClickListener(v ->
        {
            saveNote();
        });

    }

    /**
     * Crea una nueva nota al grupo seleccionado
     */
    private void saveNote() {
        // Oculta el teclado
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(textField.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Recupera los datos pertinentes
        String title = titleField.getText().toString().replace("'", "´");
        String note = textField.getText().toString().replace("'", "´");

        // Nothing is saved until a recording has finished successfully. Typed text alone never
        // creates a note.
        if (recordingFinished)
        {
            Date currentTime =new Date();
            SimpleDateFormat formatoFecha = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            SimpleDateFormat formatoHora = new SimpleDateFormat("HH:mm", Locale.US);
            // Locale.US keeps ASCII digits. The code has one-second resolution and is also used as
            // timeStamp and as the audio file name.
            SimpleDateFormat formatoCodigo = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

            String noteDate = formatoFecha.format(currentTime);
            noteDate = AppUtils.formatDateLabel(noteDate);
            String noteTime = formatoHora.format(currentTime);
            String codeNote = formatoCodigo.format(currentTime);

            // Si está habilitada la encriptación, cifra la información
            if (encryptEnabled) {
                // Here the title is encrypted too, along with the note text.
                try {
                    title = CryptoUtil.encryptAes(encryptKey, title);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    note = CryptoUtil.encryptAes(encryptKey, note);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Obtiene la posición de la nota en el listado de notas
            int notePos = 1;
            // posicion is the count of non-deleted notes across all groups plus one, which places
            // the new note last: with 4 such notes it gets 5.
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor countCursor = db.rawQuery("SELECT codNot FROM tNotas WHERE isDel='false'", null);
            notePos = countCursor.getCount();
            notePos++;
            countCursor.close();
            // Inserta los datos
            String textoSql = "INSERT INTO tNotas " +
                    "(codNot, fecha, hora, titulo, texto, color, timeStamp, posicion, isDel, codGrp, nomGrp, posGrp, tipNota)" +
                    " VALUES (" +
                    "'" + codeNote + "', " +
                    "'" + noteDate + "', " +
                    "'" + noteTime + "', " +
                    "'" + title + "', " +
                    "'" + note + "', " +
                    "'" + colorIndex + "', " +
                    "'" + codeNote + "', " +
                    "'" + notePos + "', " +
                    "'" + "false" + "', " +
                    "'" + groupCode + "', " +
                    "'" + groupName + "', " +
                    "'" + notePosition + "', " +
                    "'V')";
            // posGrp takes notePosition, which stays 0 for the default group because only a real
            // group is counted in applyColorBackground.
            db.execSQL(textoSql);
            DatabaseManager.getInstance().closeDatabase();
            // The row is committed before the audio is moved. If the copy fails, the note row
            // still exists and the recording remains under tempRec.
            AppUtils.markSincroSynced(getActivity().getApplicationContext());
            // Procede a renombrar el archivo de sonido
            moveRecording(codeNote);
            // Procede a retornar a la actividad principal
            savedListener.onNoteSaved(codeNote);

        }
    }

    /**
     * Configura el color de fondo de las notas
     */
    private void applyColorBackground() {
        // La variable global groupCode 000000 significa que se guardará en el grupo DEFECTO
        if (groupCode.equals("000000")) {
            // "000000" is the NotasCodGrp default and marks the default group, stored with an
            // empty code and name and with color 1.
            groupCode = "";
            groupName = "";
            colorIndex = 1;
        } else {
            // Consulta a la tabla tNotasGrp para obtener el nombre y color del grupo
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            String stringQuery = "SELECT * FROM tNotasGrp WHERE codGrp = '" + groupCode + "' ";
            Cursor cadena = db.rawQuery (stringQuery, null);
            // SELECT * relies on column order: index 1 is the name and index 2 is the color. If no
            // row matches, both keep their previous values.
            if (cadena.moveToFirst()) {
                groupName = cadena.getString(1);
                colorIndex = cadena.getInt(2);
            }
            cadena.close();
            // Obtiene la posición de la nota en el grupo
            stringQuery = "SELECT codNot FROM tNotas WHERE isDel='false' AND codGrp ='" + groupCode + "'";
            cadena = db.rawQuery(stringQuery, null);
            // The position within the group is the count of non-deleted notes already in that
            // group plus one.
            notePosition = cadena.getCount();
            notePosition ++;
            cadena.close();
            DatabaseManager.getInstance().closeDatabase();
        }
        // Establece el fondo para la nota
        switch (colorIndex) {
            // A color outside 1..20 matches no case and keeps the background set in
            // loadPreferences.
            case 1: // color por defecto, según el tema
                AppUtils.setWaitingItemBackground(themeIndex, colorLayout);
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

    /**
     * Establece los valores para las preferencias
     */
    private void loadPreferences() {

        // Vincula preferencias generales e inicializa variables de acuerdo con sus valores
        Context context = getActivity();
        SharedPreferences getPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String tmpString = getPrefs.getString ("temaApp", "1");
        // parseInt throws NumberFormatException on non-numeric temaApp or tamanoTexto values.
        themeIndex = Integer.parseInt(tmpString);
        encryptEnabled = getPrefs.getBoolean("IsEncript", false);
        encryptKey = getPrefs.getString("KeyEncript", "");
        encryptKey = AppUtils.decodeText(encryptKey);
        String tmpSize = getPrefs.getString ("tamanoTexto", "16");
        int textSize = Integer.parseInt(tmpSize);
        titleField.setTextSize (textSize + 2);
        // With the default size of 16, the title is 18 and the note text is 14.
        textField.setTextSize(textSize - 2);
        groupCode = getPrefs.getString("NotasCodGrp", "000000");
        AppUtils.setWaitingItemBackground(themeIndex, colorLayout);
        // The recording state starts cleared each time the view is set up.
        recordingFinished = false;
        isRecording = false;
        // This runs on the UI thread, so the handler uses the main looper and amplitudeUpdater
        // runs on the same thread as the click handlers.
        handler = new Handler();

        AppUtils.setFabBackgroundTint(getActivity(), themeIndex, voiceButton);
        AppUtils.setFabBackgroundTint(getActivity(), themeIndex, saveButton);
    }

    /**
     * Inicializa el administrador de la base de datos
     */
    private void initDatabase() {
        DatabaseHelper helpDb = new DatabaseHelper(getActivity());
        // Inicializa la clase de manejo singleton de la base de datos
        DatabaseManager.initializeInstance2(helpDb);
    }

    /**
     * Vincula los controles defindos en el layout con sus objetos correspondientes para su uso en el fragmento
     */
    private void findViews() {
        colorLayout = getView().findViewById(R.id.LayoutColor);
        titleField = getView().findViewById(R.id.TitNota);
        textField = getView().findViewById(R.id.TxtNota);
        voiceButton = getView().findViewById(R.id.FabVoz);
        saveButton = getView().findViewById(R.id.FabOk);
        visualizer = getView().findViewById(R.id.Visualizer);

    }

    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 115;

    // Procedimiento para comprobar los permisos para grabar audio
    private void checkPermissionAndRecord() {
        // Comprobar el permiso de grabar audio
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Solicitar el permiso al usuario
            ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.RECORD_AUDIO }, REQUEST_RECORD_AUDIO_PERMISSION);

            // Restablece el botón y el estado de grabación
            voiceButton.setEnabled(true);
            // The permission request is asynchronous, so no recording starts now. The button is
            // restored so the user can tap again once permission is granted.
            voiceButton.setImageResource(R.mipmap.boton_fab_start);
            isRecording = false;
        } else {
            // El permiso ya ha sido concedido, iniciar la grabación
            startRecording();
        }
    }


    // Procedimiento para mover el archivo de la grabación cuando se guarda la nota
    private void moveRecording(String recName) {
        // This path must match the output file set in startRecording.
        File entrada = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "/not/tempRec");
        File salida = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "/not/" + recName);
        try {
            // The saved file is named after the note code with no extension. The temporary file is
            // deleted only after a successful copy, and on IOException it is kept.
            AppUtils.copyFile(entrada, salida);
        } catch (IOException ex) {
            // Conserva la grabación temporal
            return;
        }

        entrada.delete();
    }


    // Procedimiento para iniciar la grabación
    private void startRecording()
    {
        recorder = new MediaRecorder();
        // MediaRecorder requires this order: audio source, then output format, then encoder and
        // output file, then prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(getActivity().getExternalFilesDir(Environment.DIRECTORY_MUSIC) + "/not/tempRec");

        // Any failure in prepare or start releases the recorder and restores the start icon,
        // leaving the button usable again.
        try {
            recorder.prepare();
            recorder.start();
            // Amplitude polling begins only after start succeeded, so the updater never reads from
            // an unstarted recorder.
            handler.post(amplitudeUpdater);
            voiceButton.setEnabled(true);

        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
            recorder.release();
            recorder = null;
            isRecording = false;
            voiceButton.setEnabled(true);
            voiceButton.setImageResource(R.mipmap.boton_fab_start);
        }

    }

    // Para la grabación
    private void stopRecording()
    {

        if (recorder != null) {
            boolean stopped = true;
            try {
                // stop() throws a RuntimeException when no valid audio was received, for example
                // when stopped right after start. In that case the recording is discarded, the
                // start icon returns and recordingFinished stays false.
                recorder.stop();
            } catch (RuntimeException e) {
                // No se recibieron datos válidos
                stopped = false;
            }
            recorder.reset();
            recorder.release();
            recorder = null;
            if (!stopped) {
                voiceButton.setImageResource(R.mipmap.boton_fab_start);
                return;
            }
            // After a good recording the button is hidden, so each note holds exactly one
            // recording.
            voiceButton.setEnabled(false);
            voiceButton.hide();

            recordingFinished = true;
        }

    }


    /**
     * This polls every 50 ms, about 20 samples per second, and reposts itself only while
     * isRecording is true.
     */
    Runnable amplitudeUpdater = new Runnable() {
        @Override
        public void run() {
            if (isRecording) {
                // getMaxAmplitude returns the peak since the previous call, from 0 to 32767.
                // Doubled, it reaches 65534 before going to the visualizer.
                int amplitude = recorder.getMaxAmplitude() * 2;
                // Agrega la amplitud al ciclo del ClsViewRecord
                visualizer.addAmplitude(amplitude);
                // Actualiza la vista
                visualizer.invalidate();
                // Repite el ciclo después de cierto tiempo
                handler.postDelayed(this, 50); // 50 ms
            }
        }

    };
}
