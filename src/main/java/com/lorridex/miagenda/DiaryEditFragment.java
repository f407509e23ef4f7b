/*
 * Shows one diary entry's picture in a crop view and lets the user rotate it, replace it from the
 * gallery, save the crop, or delete the entry. The picture lives in the app's external Pictures
 * folder under "img/" and is named by the entry code. The saved picture is scaled to a preferred
 * width and written as JPEG, and the entry row in tDiarioDat gets a new timestamp. Delete marks
 * the row as deleted and renumbers the diary's remaining entries. Setup in onActivityCreated runs
 * in a fixed order, and the host activity, which must implement the callback, hears "editada" or
 * "eliminada" after each change.
 */
package com.lorridex.miagenda;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorridex.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DiaryEditFragment extends Fragment {

    /**
     * Callback to the host activity. It gets a reason string ("editada" after a save, "eliminada"
     * after a delete), the diary code, and the scroll state taken from the arguments and returned
     * unchanged.
     */
    interface DiaryChangeListener {
        void onDiaryChanged( String motivo, String codDia, Parcelable scrollState );
    }

    /**
     * Shared do-nothing callback, used before attach and again after detach, so a late click never
     * reaches a detached activity.
     */
    private static DiaryChangeListener noOpListener = (motivo, codDia, scrollState) -> {
        // No hacer nada
    };

    private DiaryChangeListener listener = noOpListener;
    /**
     * Theme number from the "temaApp" preference. It picks the button tint, the waiting-item
     * background for diary color 1, and the delete dialog colors (themes 1 to 7).
     */
    private int themeId;
    /**
     * Base text size from "tamanoTexto", used for the delete dialog message; the dialog title gets
     * one point more.
     */
    private int textSize;
    /**
     * Target width in pixels for the saved picture, from "tmFoto" (default 800); the height
     * follows the crop's aspect ratio.
     */
    private int maxImageWidth;
    private String diaryCode;
    /**
     * Entry code: both the codDda key of the row in tDiarioDat and the file name of the stored
     * picture.
     */
    private String entryCode;
    /**
     * Opaque state from the "STS" argument, passed back to the listener without being read here.
     */
    private Parcelable entryStatus;

    private LinearLayout colorLayout;
    private CropImageView imageView;
    private FloatingActionButton rotateButton;
    private FloatingActionButton okButton;
    private FloatingActionButton imageButton;

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_diario_edita_ediimage,
                container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: the database must be set up before loadPreferences queries it, and
        // arguments and views must exist before preferences color the views and look up the diary
        // by code.
        initDatabase();
        readArguments();
        bindViews();
        loadPreferences();
        loadSavedImage();
        setupListeners();
    }

    private void initDatabase() {
        DatabaseManager.initializeInstance2( new DatabaseHelper(getActivity()) );
    }

    private void readArguments() {
        // Requires arguments carrying "COD", "DAT" and "STS"; these are set by whoever creates the
        // fragment.
        diaryCode = getArguments().getString( "COD" );
        entryCode = getArguments().getString( "DAT" );
        entryStatus = getArguments().getParcelable( "STS" );
    }

    private void bindViews() {
        // getView() is valid here because onActivityCreated runs after onCreateView has returned
        // the inflated layout.
        colorLayout = getView().findViewById( R.id.LayoutColor );
        imageView = getView().findViewById( R.id.ImgDiario );
        rotateButton = getView().findViewById( R.id.FabRotate );
        okButton = getView().findViewById( R.id.FabOk );
        imageButton = getView().findViewById( R.id.FabImagen );
    }

    private void loadSavedImage() {
        // The same path is built again in saveCroppedImage, the delete dialog and
        // onActivityResult, so a change to it must be made in all four places.
        File imgFile = new  File( getActivity().getExternalFilesDir(
                Environment.DIRECTORY_PICTURES) + "/img/" + entryCode);

        // With no stored picture the crop view stays empty.
        if( imgFile.exists()){
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.toString());
            imageView.setImageBitmap(myBitmap);
        }
    }

    private void setupListeners() {
        // Each tap rotates the picture inside the crop view by another 90 degrees.
        rotateButton.setOnClickListener( view -> imageView.rotateImage (90) );

        okButton.setOnClickListener( view -> {
            Date todayDate = new Date();
            // Locale.US keeps the digits ASCII on any device. The 14-digit year-first format sorts
            // as text in the same order as time.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            String timeStamp = formatter.format(todayDate);
            // Only the timestamp changes here. The open is paired with the close on the next line,
            // so the database is released before the file is written.
            DatabaseManager.getInstance().openDatabase().execSQL("UPDATE tDiarioDat" +
                    " SET timeStamp=?" +
                    " WHERE codDda=?", new Object[]{timeStamp, String.valueOf(entryCode)});
            DatabaseManager.getInstance().closeDatabase();
            AppUtils.markSincroSynced( getActivity().getApplicationContext() );
            // The listener is called only after the file write, so the activity refreshes with the
            // new picture on disk.
            saveCroppedImage(entryCode);
            listener.onDiaryChanged( "editada", diaryCode, entryStatus );
        });

        imageButton.setOnClickListener( view -> {
            // Clears the view before the gallery opens. onActivityResult either loads the picked
            // image or reloads the stored file; request code 0 is not checked there.
            imageView.setImageBitmap (null);
            Intent intent = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
            startActivityForResult( intent, 0 );
        });
    }

    private void saveCroppedImage(String entryCode) {
        // When the crop view returns null, nothing is written and the old file stays.
        Bitmap origBitmap = imageView.getCroppedImage();
        if (origBitmap != null) {
            int destHeight;
            int destWidth;
            int origHeight;
            int origWidth;
            origHeight = origBitmap.getHeight();
            origWidth = origBitmap.getWidth();
            // Coordenadas en pixels para el destino
            destWidth = maxImageWidth;
            // Multiplying before dividing keeps precision under integer division. Example: a
            // 1200x900 crop at width 800 gives 800*900/1200 = 600 high; a 1000x333 crop gives
            // 266400/1000 = 266.
            destHeight = (destWidth * origHeight) / origWidth;
            // Both scale factors are nearly equal, so the aspect ratio is kept. A crop narrower
            // than maxImageWidth is scaled up, not left as it is.
            float scaleWidth = ((float) destWidth) / origWidth;
            float scaleHeight = ((float) destHeight) / origHeight;
            Matrix matrix = new Matrix();
            matrix.postScale( scaleWidth, scaleHeight);
            // The final true turns on bilinear filtering, giving smoother results when scaling.
            Bitmap resizedBitmap = Bitmap.createBitmap( origBitmap, 0, 0, origWidth, origHeight, matrix, true);
            try {
                // Overwrites the file that loadSavedImage and onActivityResult read.
                File imgFile = new  File( getActivity().getExternalFilesDir(
                        Environment.DIRECTORY_PICTURES) + "/img/" + entryCode);
                OutputStream os = new FileOutputStream(imgFile);
                // JPEG at quality 100, so the size on disk depends mostly on the width preference.
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.flush();
                os.close();
            } catch (Exception e) {
            }
        }
    }

    private void loadPreferences() {
        SharedPreferences sp;
        sp = PreferenceManager.getDefaultSharedPreferences( getActivity() );

        // Leemos el Tema
        themeId = Integer.parseInt(sp.getString("temaApp", "1"));
        // Recuperamos el tamaño de la letra
        textSize = Integer.parseInt(sp.getString("tamanoTexto", "16"));
        // Recuperamos el tamaño de la imagen
        maxImageWidth = Integer.parseInt(sp.getString("tmFoto", "800"));

        // Color de imagen
        // Sacamos datos del diario
        Cursor cClrImg = DatabaseManager.getInstance().openDatabase().rawQuery(
                "SELECT color FROM tDiarioCab WHERE codDia = ? ", new String[]{String.valueOf(diaryCode)});
        // If the diary row is missing, the layout keeps its default background.
        if (cClrImg.moveToFirst()) {
            switch (cClrImg.getInt(0)) {
                // Color 1 depends on the theme through AppUtils. Colors 2 to 30 map to fixed
                // drawables, and any other value leaves the background unchanged.
                case 1: AppUtils.setWaitingItemBackground(themeId, colorLayout); break;
                case 2: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color02_espera); break;
                case 3: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color03_espera); break;
                case 4: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color04_espera); break;
                case 5: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color05_espera); break;
                case 6: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color06_espera); break;
                case 7: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color07_espera); break;
                case 8: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color08_espera); break;
                case 9: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color09_espera); break;
                case 10: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color10_espera); break;
                case 11: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color11_espera); break;
                case 12: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color12_espera); break;
                case 13: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color13_espera); break;
                case 14: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color14_espera); break;
                case 15: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color15_espera); break;
                case 16: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color16_espera); break;
                case 17: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color17_espera); break;
                case 18: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color18_espera); break;
                case 19: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color19_espera); break;
                case 20: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color20_espera); break;
                case 21: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color21_espera); break;
                case 22: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color22_espera); break;
                case 23: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color23_espera); break;
                case 24: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color24_espera); break;
                case 25: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color25_espera); break;
                case 26: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color26_espera); break;
                case 27: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color27_espera); break;
                case 28: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color28_espera); break;
                case 29: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color29_espera); break;
                case 30: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color30_espera); break;
            }
        }
        // The cursor is closed before the database, matching the open done for the query.
        cClrImg.close();
        DatabaseManager.getInstance().closeDatabase();

        // The three buttons are tinted only after bindViews has set them, one more reason for the
        // setup order.
        AppUtils.setFabBackgroundTint( getActivity(), themeId, imageButton );
        AppUtils.setFabBackgroundTint( getActivity(), themeId, rotateButton );
        AppUtils.setFabBackgroundTint( getActivity(), themeId, okButton );

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Cogemos el identificador del Item selecionado
        int id = item.getItemId();
        //Hacer que se ejecute la accion segun el item seleccionado.
        if( id == R.id.EliminarEntrada) {
            // Only the delete item is handled here; every item, including this one, still goes on
            // to the superclass.
            showDeleteDialog();
        }
        return super.onOptionsItemSelected(item);
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        // Inflated with no parent because the AlertDialog supplies its own container through
        // setView.
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_eliminar, null);
        LinearLayout dialogTam = dialogView.findViewById(R.id.EliminarDialog);
        LinearLayout dialogCabe = dialogView.findViewById(R.id.LayoutCabe);
        // Asignación del Color
        switch (themeId) {
            case 1 :
                dialogCabe.setBackgroundColor(ContextCompat.getColor( getActivity(), R.color.blaBar));
                dialogTam.setBackgroundColor(ContextCompat.getColor( getActivity(), R.color.blaApp));
                break;
            case 2 :
                dialogCabe.setBackgroundColor(ContextCompat.getColor( getActivity(), R.color.oliBar));
                dialogTam.setBackgroundColor(ContextCompat.getColor( getActivity(), R.color.oliApp));
                break;
            case 3 :
                dialogCabe.setBackgroundColor(ContextCompat.getColor( getActivity(), R.color.verBar));
                dialogTam.setBackgroundColor(ContextCompat.getColor( getActivity(), R.color.verApp));
                break;
            case 4 :
                dialogCabe.setBackgroundColor(ContextCompat.getColor( getActivity(), R.color.azuBar));
                dialogTam.setBackgroundColor(ContextCompat.getColor( getActivity(), R.color.azuApp));
                break;
            case 5 :
                dialogCabe.setBackgroundColor(ContextCompat.getColor( getActivity(), R.color.narBar));
                dialogTam.setBackgroundColor(ContextCompat.getColor( getActivity(), R.color.narApp));
                break;
            case 6 :
                dialogCabe.setBackgroundColor(ContextCompat.getColor( getActivity(), R.color.rojBar));
                dialogTam.setBackgroundColor(ContextCompat.getColor( getActivity(), R.color.rojApp));
                break;
            case 7 :
                dialogCabe.setBackgroundColor(ContextCompat.getColor( getActivity(), R.color.negBar));
                dialogTam.setBackgroundColor(ContextCompat.getColor( getActivity(), R.color.negApp));
                break;
        }
        TextView mTexto = dialogView.findViewById(R.id.TitDialog);
        mTexto.setTextSize(textSize +1);
        mTexto.setText(getString( R.string.titEliDiario ));
        mTexto = dialogView.findViewById(R.id.TxtMensaje);
        mTexto.setTextSize(textSize);
        mTexto.setText(getString( R.string.titEliDiario ));
        // Looked up inside dialogView, so it is the dialog's own button and not the fragment's
        // okButton with the same id.
        FloatingActionButton mFabDialog = dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint( getActivity(), themeId, mFabDialog );
        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // The click handler is attached after show(). Cancelling first closes the dialog before
        // the database work.
        mFabDialog.setOnClickListener( view -> {
            alertDialog.cancel();
            File file = new File( getActivity().getExternalFilesDir(
                            Environment.DIRECTORY_PICTURES) + "/img/" + entryCode);
            // The picture file is removed first, so only the row remains, marked as deleted.
            if (file.exists()) file.delete();
            SQLiteDatabase sQLiteDatabaseDel = DatabaseManager.getInstance().openDatabase();
            Date todayDate = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            String timeStamp = formatter.format(todayDate);
            // Soft delete: the row stays, with isDel set to the text 'true' and position 0, so the
            // renumbering query below leaves it out.
            sQLiteDatabaseDel.execSQL("UPDATE tDiarioDat" +
                    " SET timeStamp=?, isDel='true', posicion = '0'" +
                    " WHERE codDda=?", new Object[]{timeStamp, String.valueOf(entryCode)});
            // Renumbers the diary's remaining entries 1..n in their current order. Example:
            // positions 1,2,3,4 with 2 deleted become 1,3,4 and then 1,2,3; every renumbered row
            // gets the same timestamp.
            Cursor cPosiciones = sQLiteDatabaseDel.rawQuery(
                    "SELECT codDda FROM tDiarioDat" +
                            " WHERE codDia =?" +
                            " AND isDel ='false'" +
                            " ORDER BY posicion", new String[]{String.valueOf(diaryCode)});
            if (cPosiciones.moveToFirst()) {
                //Contador
                int wPos = 1;
                //Actualizamos la posicion de las entradas del Diario
                do {
                    sQLiteDatabaseDel.execSQL("UPDATE tDiarioDat" +
                            " SET posicion=?," +
                            " timeStamp=?" +
                            " WHERE codDda=?", new Object[]{String.valueOf(wPos), timeStamp, cPosiciones.getString(0)});
                    //Sumamos una unidad al contador
                    wPos++;
                } while (cPosiciones.moveToNext());
            }
            cPosiciones.close();
            // Closed only after the cursor, since the renumbering loop reads and writes on the
            // same connection.
            DatabaseManager.getInstance().closeDatabase();
            AppUtils.markSincroSynced( getActivity().getApplicationContext() );
            AppUtils.markImgDiaSynced( getActivity() );
            // Reported after both sync markers are set, so the activity sees the updated state.
            listener.onDiaryChanged( "eliminada", diaryCode, entryStatus );
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picked image loads asynchronously into the crop view. Otherwise the stored file is
        // reloaded, because the view was cleared before the gallery opened.
        if( resultCode == Activity.RESULT_OK ) {
            imageView.setImageUriAsync(data.getData());
        } else {
            File imgFile = new File( getActivity().getExternalFilesDir(
                            Environment.DIRECTORY_PICTURES) + "/img/" + entryCode);
            if( imgFile.exists()){
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.toString());
                imageView.setImageBitmap(myBitmap);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        // Asegúrate de que la actividad implementa la interfaz desde la actividad
        if( getActivity() instanceof DiaryChangeListener ) {
            listener = (DiaryChangeListener) getActivity();
        } else {
            throw new IllegalStateException(
                    "Error: La actividad debe implementar el callback del fragmento"
            );
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Limpia la referencia al listener
        listener = noOpListener;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_diario_edita_ediimage, menu);
        super.onCreateOptionsMenu( menu, inflater );
        // The menu may also contain the activity's search item; it is hidden on this screen if
        // present.
        MenuItem mSearch = menu.findItem( R.id.BuscarDiario );
        if (mSearch != null) mSearch.setVisible(false);
    }
}
