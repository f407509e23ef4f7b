/*
 * Lets the user pick a gallery image, crop and rotate it, and store it as a new image entry of one
 * diary. When the fragment is created, the host activity must implement ImageCallback.
 * onActivityCreated then sets up the database manager, reads the diary code and a Parcelable from
 * the arguments, binds the views, styles them from preferences and the diary's stored colour, and
 * opens the picker at once. A successful pick loads the image into the crop view and sets
 * imageChanged. The OK button scales the crop to the preferred width, writes it as a JPEG, inserts
 * a tDiarioDat row, and then reports back through the callback in every case.
 */
package com.lorridex.miagenda;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.lorridex.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DiaryImageFragment extends Fragment {

    //------------------
    //
    // Variables globales
    //
    //------------------

    private String diaryCode;
    /**
     * Received under "STS" and handed back unchanged in onImageReady; nothing in this fragment
     * reads it.
     */
    private Parcelable savedState;
    /**
     * Target width in pixels for the stored photo, taken from the "tmFoto" preference. The height
     * follows the crop's aspect ratio.
     */
    private int photoWidth;
    /**
     * True only after the picker has returned RESULT_OK. While it is false, the OK button writes
     * nothing and only fires the callback.
     */
    private boolean imageChanged;
    private CropImageView cropView;

    private LinearLayout colorLayout;
    private FloatingActionButton rotateButton;
    private FloatingActionButton okButton;
    private FloatingActionButton imageButton;

    // Callback listener para comunicar con la actividad

    interface ImageCallback {
        /**
         * Called when OK is pressed, with the diary code and the Parcelable from the arguments,
         * whether or not an entry was stored.
         */
        void onImageReady(String codDia,Parcelable savedState);
    }

    /**
     * No-op callback, used both before the host is checked and again after detach.
     */
    private static ImageCallback EMPTY_LISTENER =
            (codDia,savedState)-> {
            };

    private ImageCallback callback = EMPTY_LISTENER;

    //------------------
    //
    // Ciclo de vida
    //
    //------------------

    //-----------------------
    // Al crear el fragmento se obtiene el callback
    //-----------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Obtener callback listener
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        // Any host that does not implement ImageCallback makes creation fail here with
        // IllegalStateException, instead of failing later when OK is pressed.
        if (activity instanceof ImageCallback) {
            callback = (ImageCallback) activity;
        }else {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }

    }

    //-----------------------------
    // Cuando se crea, cargamos el layout
    //-----------------------------

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_diario_edita_addimage, container, false);
    }

    //---------------------------
    // Después de crear la actividad completa se obtienen el resto de parámetros
    //---------------------------

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The order of the steps below matters. The database manager must be set before applyStyle
        // queries it. diaryCode must be read before the colour query uses it. Views must be bound
        // before applyStyle colours them and before setupListeners wires them.
        super.onActivityCreated(savedInstanceState);

        // Obtener base de datos
        initDatabase();

        // Obtener argumentos
        readArguments();

        // Obtener referencias del layout
        bindViews();

        // Obtener ajustes aplicación
        applyStyle();

        // Seleccionar imagen
        pickImage();

        // Listeners
        setupListeners();
    }

                  //------------------
                  // Opciones menu
                  //------------------

                  @Override
                  public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

                      // Opciones y barra de búsqueda
                      menuInflater.inflate(R.menu.menu_diario_edita_addimage, menu);
                      super.onCreateOptionsMenu(menu, menuInflater);

                      // findItem searches the whole menu, so the search item is hidden whether it
                      // came from this menu or from the activity's menu. The null check covers
                      // menus that lack it.
                      MenuItem search = menu.findItem(R.id.BuscarDiario);
                      if (search != null) {
                          search.setVisible(false);
                      }

                  }

                          //--------------------------
                          // Listeners
                          //--------------------------

                          private void setupListeners() {

                              // Rotar imagen
                              rotateButton.setOnClickListener(new View.OnClickListener() {
                                  @Override
                                  public void onClick(View v) {
                                      // Each press turns the image a further 90 degrees.
                                      cropView.rotateImage(90);
                                  }
                              });

                              // Guardar imagen tratada
                              okButton.setOnClickListener(new View.OnClickListener() {
                                  @Override
                                  public void onClick(View v) {
                                      // No imageChanged check is made here; saveDiaryImage decides
                                      // whether anything is written.
                                      saveDiaryImage();
                                  }
                              });

                              // Seleccionar imagen de galería
                              imageButton.setOnClickListener(new View.OnClickListener() {
                                  @Override
                                  public void onClick(View v) {
                                      // Reopens the picker. A new pick replaces the image in the
                                      // crop view; a cancelled pick leaves the current image.
                                      pickImage();
                                  }
                              });

                          }

                          //------------------
                          // Seleccionar imagen
                          //------------------

                          private void pickImage() {
                              // The result arrives in onActivityResult, which ignores request code
                              // 0 and checks only for RESULT_OK.
                              Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                              startActivityForResult(intent, 0);
                          }

                  //------------------
                  // Guardar imagen (añadir entrada)
                  //------------------

                  private void saveDiaryImage() {

                      SQLiteDatabase db;
                      int pieSiguiente = 0;
                      Date date;
                      String COD = "";

                      // Without a picked image nothing is stored, but the callback at the end
                      // still runs.
                      if (imageChanged) {

                          // Obtener fecha actual y crear código único
                          date = new Date();
                          // Locale.US keeps the digits ASCII whatever the device locale. The
                          // resulting 14-character, second-resolution string serves as the entry
                          // code, the image file name and the timestamp.
                          SimpleDateFormat s = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                          COD = s.format(date);

                          // Guardar y salvar imagen
                          if (saveCroppedImage(COD)) {

                              // Each openDatabase here is paired with the closeDatabase after the
                              // insert.
                              db = DatabaseManager.getInstance().openDatabase();

                              // Obtener ultima posicion
                              Cursor cursorPos = db.rawQuery("SELECT codDda FROM tDiarioDat WHERE codDia = ? AND isDel='false' ", new String[]{String.valueOf(diaryCode)});
                              // The new position is one past the number of non-deleted entries of
                              // this diary. For example, with 3 live entries the image gets
                              // position 4.
                              pieSiguiente = cursorPos.getCount() + 1;
                              cursorPos.close();

                              // Obtener TimeStamp
                              String timeStamp = COD;

                              // Crear nueva entrada de Imagen
                              db.execSQL("INSERT INTO tDiarioDat (codDia, codDda, tipo, posicion, timeStamp, isDel) VALUES (?, ?, 'I', ?, ?, 'false')", new Object[]{diaryCode, COD, String.valueOf(pieSiguiente), timeStamp});
                              // The insert above stores type 'I', uses the code as both codDda and
                              // timeStamp, and sets isDel to 'false'. The connection is released
                              // before the sync-state calls.
                              DatabaseManager.getInstance().closeDatabase();

                              // Actualizar estado sincronización
                              AppUtils.markSincroSynced(getActivity().getApplicationContext());
                              AppUtils.markImgDiaSynced(getActivity());

                          }

                      }

                      // Notificar que la imagen está lista
                      callback.onImageReady(diaryCode, savedState);

                  }

                          //---------------------
                          // Guardar imagen tratada y obtener si ha ido bien
                          //---------------------

                          private boolean saveCroppedImage(String COD) {

                              Bitmap bitmap, decoded;
                              boolean ok = false;

                              // Obtenemos imagen tratada
                              bitmap = cropView.getCroppedImage();

                              //Obtenemos parametros de nueva imagen
                              if (bitmap != null) {

                                  // Scales the crop to photoWidth and keeps its aspect ratio. A
                                  // 1600x1200 crop at width 800 gives a height of 800*1200/1600 =
                                  // 600 and scales of 0.5 each. Integer division truncates, so a
                                  // 1000x333 crop gives a height of 266 and a height scale of
                                  // 266/333.
                                  int nuevoAlto, nuevoAncho, anchoImg, altoImg;
                                  altoImg = bitmap.getHeight();
                                  anchoImg = bitmap.getWidth();
                                  nuevoAncho = photoWidth;
                                  nuevoAlto = (nuevoAncho * altoImg) / anchoImg;

                                  // Each axis gets its own factor so the truncated height is
                                  // reached exactly. A crop narrower than photoWidth is enlarged.
                                  float scaleWidth = ((float) nuevoAncho / anchoImg);
                                  float scaleHeight = ((float) nuevoAlto / altoImg);

                                  // Matriz de transformación
                                  Matrix matrix = new Matrix();
                                  matrix.postScale(scaleWidth, scaleHeight);

                                  // Reescalamos la imagen a  nuevo tamaño
                                  decoded = Bitmap.createBitmap(bitmap, 0, 0, anchoImg, altoImg, matrix, true);

                                  // The file is written to the img folder under the app's external
                                  // Pictures directory, named by the code with no extension.
                                  // Quality 100 is the highest JPEG setting. If the img folder
                                  // does not exist, the stream cannot be opened.
                                  try {
                                      // Guardar imagen en la carpeta de imágenes de la aplicación
                                      File filename = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/img/" + COD);
                                      FileOutputStream fos = new FileOutputStream(filename);
                                      decoded.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                      fos.flush();
                                      fos.close();
                                      // ok becomes true only after flush and close succeed. Any
                                      // exception, such as a missing folder or an I/O error, is
                                      // swallowed and leaves ok false.
                                      ok = true;
                                  } catch (Exception ignored) {
                                  }

                              }

                              // Returns false when the crop view gave no bitmap or the write
                              // failed.
                              return ok;

                          }


    //---------------------
    // Actualizar la imagen
    //---------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The request code is not checked. A cancelled pick keeps both the previous image and the
        // previous flag.
        if (resultCode == Activity.RESULT_OK) {
            // The image loads asynchronously, and imageChanged is set at once, before the load
            // completes.
            cropView.setImageUriAsync(data.getData());
            imageChanged = true;
        }

    }

    //-----------------------------
    // Matar fragmento
    //-----------------------------

    @Override
    public void onDetach() {

        super.onDetach();
        // Replaced by the no-op callback so a late click does not call into the detached activity.
        callback = EMPTY_LISTENER;

    }

    //--------------------
    //
    // Funciones propias
    //
    //--------------------

    //---------------------
    // Obtener argumentos
    //---------------------

    private void readArguments() {

        // Requires an arguments bundle. "COD" names the diary whose rows are read and written;
        // "STS" is only passed back.
        diaryCode = getArguments().getString("COD");
        savedState = getArguments().getParcelable("STS");

    }

    //------------------
    // Aplicar ajustes
    //------------------

    private void applyStyle() {

        // Obtener ajustes de preferencias
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Both preferences are stored as strings and parsed here, so a non-numeric value throws
        // NumberFormatException. "temaApp" defaults to 1 and "tmFoto" to 800.
        int colorent = Integer.parseInt(prefs.getString("temaApp","1"));
        photoWidth = Integer.parseInt(prefs.getString("tmFoto", "800"));

        // Poner color al layout de resaltado
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Reads the diary's colour index from its header row in tDiarioCab.
        Cursor cursorColor = db.rawQuery("SELECT color FROM tDiarioCab WHERE codDia = ? ", new String[]{String.valueOf(diaryCode)});

        if (cursorColor.moveToFirst()) {
            // Colour 1 follows the app theme through AppUtils, and 2 to 30 map to fixed
            // waiting-state drawables. Any other value, or a missing row, leaves the background as
            // inflated.
            switch (cursorColor.getInt(0)) {
                case 1:
                    AppUtils.setWaitingItemBackground(colorent, colorLayout);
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
                case 21:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color21_espera);
                    break;
                case 22:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color22_espera);
                    break;
                case 23:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color23_espera);
                    break;
                case 24:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color24_espera);
                    break;
                case 25:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color25_espera);
                    break;
                case 26:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color26_espera);
                    break;
                case 27:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color27_espera);
                    break;
                case 28:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color28_espera);
                    break;
                case 29:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color29_espera);
                    break;
                case 30:
                    colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color30_espera);
                    break;
            }
        }

        cursorColor.close();
        DatabaseManager.getInstance().closeDatabase();

        // Cleared before pickImage opens the picker, so only a later RESULT_OK can set it.
        imageChanged = false;

        // Colorear Fab
        AppUtils.setFabBackgroundTint(getActivity(), colorent, imageButton);
        // All three buttons are tinted to the same theme. setHasOptionsMenu afterwards makes the
        // host call onCreateOptionsMenu, which hides the search item.
        AppUtils.setFabBackgroundTint(getActivity(), colorent, rotateButton);
        AppUtils.setFabBackgroundTint(getActivity(), colorent, okButton);

        // Habilitar menú de opciones
        setHasOptionsMenu(true);

    }

    //-------------
    // Base de datos
    //-------------

    private void initDatabase() {
        // A new helper built from the current activity is given to DatabaseManager before any
        // openDatabase call in this fragment.
        DatabaseHelper dbhelper = new DatabaseHelper(getActivity());
        DatabaseManager.initializeInstance2(dbhelper);
    }

    //-------------------
    // Obtener referencias del layout
    //-------------------

    private void bindViews() {
        // getView() is non-null only after onCreateView, which is why binding waits for
        // onActivityCreated.
        colorLayout = getView().findViewById(R.id.LayoutColor);
        cropView = getView().findViewById(R.id.ImgDiario);
        rotateButton = getView().findViewById(R.id.FabRotate);
        okButton = getView().findViewById(R.id.FabOk);
        imageButton = getView().findViewById(R.id.FabImagen);
    }

}
