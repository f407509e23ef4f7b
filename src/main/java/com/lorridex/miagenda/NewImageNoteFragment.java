/*
 * Screen for creating a note made of a title, a text and a picture picked from the gallery. When
 * the activity is created it opens the database helper, finds its views, reads preferences such as
 * theme, text size, encryption key, current group and picture width, and looks up the group's
 * name, color and next position. The gallery button starts a pick whose result loads the picture
 * into the crop view and allows saving. The OK button then scales the cropped picture, writes it
 * to a file named by a timestamp code, inserts a tNotas row with that same code and hands the code
 * to the host activity through OnNoteSavedListener.
 */
package com.lorridex.miagenda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorridex.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NewImageNoteFragment extends Fragment {

    /**
     * Implemented by the host activity, as onCreate enforces; receives the new note's code after a
     * successful save.
     */
    interface OnNoteSavedListener {
        void onNoteSaved(String noteId);
    }

    /**
     * Does nothing; listener holds it before onCreate and after onDetach, so listener is never
     * null.
     */
    private static OnNoteSavedListener NO_OP_LISTENER = noteId -> { };

    private OnNoteSavedListener listener = NO_OP_LISTENER;
    private FloatingActionButton fabImage, fabRotate, fabOk;
    private LinearLayout LayoutColor;
    private EditText TitNota, TxtNota;
    private CropImageView ImgImagen;
    /**
     * codigoGrupo comes from the NotasCodGrp preference; nombreGrupo is filled by applyNoteColor.
     */
    private String nombreGrupo, codigoGrupo, key;
    /**
     * posicionGrupo stays 0 when no group is set; tmFotoNot is the width in pixels the saved
     * picture is scaled to.
     */
    private int temaApp, colorGrupo, posicionGrupo, tmFotoNot;
    /**
     * cambioImagen turns true only after a successful pick, and saveNote does nothing while it is
     * false.
     */
    private boolean IsEncript, cambioImagen;

    /**
     * Hides the keyboard, then saves only if a picture was picked and its file was written;
     * otherwise no row is inserted and the listener is not called.
     */
    private void saveNote(){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null)
            imm.hideSoftInputFromWindow(TxtNota.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Single quotes become an acute accent so the text cannot end the single-quoted SQL
        // literals built below.
        final String Nombre = TitNota.getText().toString().replace("'", "\u00B4");
        String Texto = TxtNota.getText().toString().replace("'", "\u00B4");

        if (cambioImagen) {
            final Date FHNota = new Date();
            SimpleDateFormat sdfFecha = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            // This 14-digit code is used as the note's codNot, as its timeStamp and as its image
            // file name, so all three match.
            SimpleDateFormat sdfCodigo = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            SimpleDateFormat sdfHora = new SimpleDateFormat("HH:mm", Locale.US);

            final String Fecha = AppUtils.formatDateLabel(sdfFecha.format(FHNota));
            final String Hora = sdfHora.format(FHNota);
            final String Codigo = sdfCodigo.format(FHNota);
            String sNombre = Nombre;
            String sTexto = Texto;

            // Each field is encrypted on its own; if encryption throws, the trace is printed and
            // that field keeps its plain value.
            if (IsEncript) {
                try {
                    sNombre = CryptoUtil.encryptAes(key, Nombre);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    sTexto = CryptoUtil.encryptAes(key, Texto);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Guardamos la imagen de la nota en un archivo
            if (saveImage(Codigo)) {
                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                Cursor c = db.rawQuery("SELECT codNot FROM tNotas WHERE isDel='false'", null);
                // The new note goes after every note not marked deleted, so with 4 of them it gets
                // position 5.
                int Posicion = c.getCount() + 1;
                c.close();

                // colorGrupo and posicionGrupo come from applyNoteColor; isDel 'false' and tipNota
                // 'I' are fixed for notes made on this screen.
                db.execSQL("INSERT INTO tNotas (codNot, fecha, hora, titulo, texto, color, timeStamp, posicion" +
                        ", isDel, codGrp, nomGrp, posGrp, tipNota) VALUES ('" + Codigo + "', '" + Fecha +
                        "', '" + Hora + "', '" + sNombre + "', '" + sTexto + "', '" + colorGrupo +
                        "', '" + Codigo + "', '" + Posicion + "', 'false', '" + codigoGrupo + "', '" +
                        nombreGrupo + "', '" + posicionGrupo + "', 'I')");
                DatabaseManager.getInstance().closeDatabase();
                AppUtils.markSincroSynced(getActivity().getApplicationContext());
                AppUtils.markImgNotSynced(getActivity());
                saveImage(Codigo);
                // Reached only after the insert, so the host receives a code that already exists
                // in tNotas.
                listener.onNoteSaved(Codigo);
            }
        }
    }
    private void bindListeners(){
        // Each tap turns the crop view's picture by 90 degrees.
        fabRotate.setOnClickListener(view -> ImgImagen.rotateImage(90));
        fabImage.setOnClickListener(view -> pickImage());
        fabOk.setOnClickListener(view -> saveNote());
    }
    /**
     * Clears the current picture, then asks the gallery for one with request code 0; the result
     * arrives in onActivityResult.
     */
    private void pickImage(){
        ImgImagen.setImageBitmap(null);
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 0);
    }
    private void applyNoteColor(){
        // The code 000000, which is also the preference default, means no group: the note gets an
        // empty group code and name and color 1.
        if(codigoGrupo.equals("000000")) {
            codigoGrupo = "";
            nombreGrupo = "";
            colorGrupo = 1;
        }
        else {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            // Column 1 of the first matching group row is read as its name and column 2 as its
            // color; if no row matches, both keep their previous values.
            final String sQuery = "SELECT * FROM tNotasGrp WHERE codGrp = '" + codigoGrupo + "' ";
            Cursor mCursor = db.rawQuery(sQuery, null);
            if (mCursor.moveToFirst()) {
                nombreGrupo = mCursor.getString(1);
                colorGrupo = mCursor.getInt(2);
            }
            mCursor.close();
            Cursor c = db.rawQuery("SELECT codNot FROM tNotas WHERE isDel='false' AND codGrp ='" + codigoGrupo + "'", null);
            // Next slot inside the group: with 3 notes in it not marked deleted, the new note gets
            // group position 4.
            posicionGrupo = c.getCount()+1;
            c.close();
            DatabaseManager.getInstance().closeDatabase();
        }
        // Colors 1 to 20 choose a waiting-style background; any other value keeps the one
        // loadPreferences set.
        switch(colorGrupo) {
            case 1:
                AppUtils.setWaitingItemBackground(temaApp, LayoutColor); break;
            case 2:
                LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color02_espera); break;
            case 3:
                LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color03_espera); break;
            case 4:
                LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color04_espera); break;
            case 5:
                LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color05_espera); break;
            case 6:
                LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color06_espera); break;
            case 7:
                LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color07_espera); break;
            case 8:
                LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color08_espera); break;
            case 9:
                LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color09_espera); break;
            case 10:
                LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color10_espera); break;
            case 11:
                LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color11_espera); break;
            case 12:
                LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color12_espera); break;
            case 13:
                LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color13_espera); break;
            case 14:
                LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color14_espera); break;
            case 15:
                LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color15_espera); break;
            case 16:
                LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color16_espera); break;
            case 17:
                LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color17_espera); break;
            case 18:
                LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color18_espera); break;
            case 19:
                LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color19_espera); break;
            case 20:
                LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color20_espera); break;
        }
    }
    /**
     * Must run after findViews, because it sizes and tints the views, and before applyNoteColor,
     * which needs codigoGrupo and temaApp.
     */
    private void loadPreferences(){
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(getActivity());
        temaApp = Integer.parseInt(SP.getString("temaApp", "1"));
        IsEncript = SP.getBoolean("IsEncript", false);
        key = SP.getString("KeyEncript", "");
        key = AppUtils.decodeText(key);
        codigoGrupo = SP.getString("NotasCodGrp", "000000");
        int TamanoTexto = Integer.parseInt(SP.getString("tamanoTexto", "16"));
        // The title is 2 units above the chosen size and the body 2 below, so 16 gives 18 and 14.
        TitNota.setTextSize(TamanoTexto + 2);
        TxtNota.setTextSize(TamanoTexto - 2);
        // Stored as a string like the other numeric preferences, so a non-numeric value throws
        // NumberFormatException.
        tmFotoNot = Integer.parseInt(SP.getString("tmFotoNot", "800"));

        AppUtils.setWaitingItemBackground(temaApp, LayoutColor);
        ImgImagen.setImageResource(R.mipmap.nofoto);                 // Imagen sin imagen por defecto
        AppUtils.setFabBackgroundTint(getActivity(), temaApp, fabImage);
        AppUtils.setFabBackgroundTint(getActivity(), temaApp, fabRotate);
        AppUtils.setFabBackgroundTint(getActivity(), temaApp, fabOk);

        // Resets the guard, so each time the activity is created a new pick is needed before
        // saving.
        cambioImagen = false;
    }
    private void initDatabase() {
        // Must come before applyNoteColor, whose queries go through DatabaseManager.
        DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
    }
    private void findViews(){
        // getView() returns the layout inflated in onCreateView, so this only works after that has
        // run.
        LayoutColor = getView().findViewById(R.id.LayoutColor);
        TitNota = getView().findViewById(R.id.TitNota);
        TxtNota = getView().findViewById(R.id.TxtNota);
        ImgImagen = getView().findViewById(R.id.ImgImagen);
        fabRotate = getView().findViewById(R.id.FabRotate);
        fabOk = getView().findViewById(R.id.FabOk);
        fabImage = getView().findViewById(R.id.FabImagen);
    }
    /**
     * Scales the cropped picture to tmFotoNot pixels wide, keeping its aspect ratio, and writes it
     * as a full-quality JPEG to not/ under the app's external Pictures folder, named after the
     * given code with no extension. Returns false when there is no cropped picture or when writing
     * throws.
     */
    private boolean saveImage(String Nombre){
        boolean isPictureCreated = false;
        Bitmap src = ImgImagen.getCroppedImage();

        if (src != null) {
            int nuevoAncho = tmFotoNot;
            // Integer math keeps the ratio: a 1600 by 1200 picture at width 800 gives height
            // 800*1200/1600 = 600, so both scale factors are 0.5.
            int nuevoAlto = (nuevoAncho * src.getHeight() / src.getWidth());

            float scaleWidth = ((float) nuevoAncho) / src.getWidth();
            float scaleHeight = ((float) nuevoAlto) / src.getHeight();

            // createa matriz para redimensionar
            Matrix matrix = new Matrix();
            // redimensiona
            matrix.postScale(scaleWidth, scaleHeight);

            // Obtiene el nuevo mapa de bits del mapa de bits origen
            Bitmap bmp2 = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);

            try {
                // The not subfolder must already exist, because FileOutputStream does not create
                // parent folders and would throw into the catch below.
                String vFicheroNick = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/not/" + Nombre;

                File file = new File(vFicheroNick);

                // Obtener el flujo de salida sobre el archivo
                OutputStream outFile = new FileOutputStream(file);

                // Almacenar los datos de la imagen en el flujo de salida
                bmp2.compress(Bitmap.CompressFormat.JPEG, 100, outFile);

                // Refrescar el flujo de salida
                outFile.flush();

                // Cerrar el flujo de salida
                outFile.close();
                isPictureCreated = true;
            } catch (Exception e) {
                // Any failure while opening or writing the file is reported only as false.
                isPictureCreated = false;
            }
        }
        return isPictureCreated;
    }

    /**
     * Setup runs in a fixed order of database, views, preferences, group color and listeners, and
     * each step relies on what the earlier ones set.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initDatabase();
        findViews();
        loadPreferences();
        applyNoteColor();
        bindListeners();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any successful result is taken as a picked picture; its URI loads asynchronously and
        // saving becomes possible.
        if(resultCode == Activity.RESULT_OK){
            ImgImagen.setImageUriAsync(data.getData());
            cambioImagen = true;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Fails fast with IllegalStateException if the host activity does not implement
        // OnNoteSavedListener.
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (!(activity instanceof OnNoteSavedListener))
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        listener = (OnNoteSavedListener) activity;
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to container, since the fragment manager adds the view
        // itself.
        return inflater.inflate(R.layout.fragment_notas_imagen_nueva, container, false);
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity, so a save after detaching calls no one.
        listener = NO_OP_LISTENER;
    }
}
