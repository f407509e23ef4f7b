/*
 * Lets the user pick, crop, rotate, save or delete the picture of one contact, whose code comes
 * from the fragment arguments under "COD". onActivityCreated runs setup in a fixed order:
 * database, contact code, views, preferences, button listeners, and finally the contact's color
 * band plus its stored picture, or the gallery if no picture exists. A gallery pick returns
 * through onActivityResult into the crop view. The OK button stamps the contact row, sets sync
 * flags through AppUtils, writes a 180x200 JPEG named after the contact code under the app's
 * pictures folder in "con", and reports "update". The options menu deletes that file after
 * confirmation and reports "eliminada"; the host activity must implement ContactActionListener or
 * onCreate throws.
 */
package com.lorridex.miagenda;

import static android.app.Activity.RESULT_OK;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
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

public class ContactImageFragment extends Fragment {

    /**
     * Holds the picture being edited; loadPreferences fixes its crop frame at 9:10, the same ratio
     * as the 180x200 output of saveCroppedImage.
     */
    private CropImageView cropImageView;
    private FloatingActionButton rotateButton;
    private FloatingActionButton okButton;
    private FloatingActionButton imageButton;

    // Variables Preferencias
    private int themeId;
    /**
     * Text size in sp read from the "tamanoTexto" preference; the delete dialog title uses one
     * more than this.
     */
    private int textSize;

    private LinearLayout colorLayout;
    /**
     * Used both as the codCon key in tContactos and as the file name of the stored picture;
     * readContactCode sets it before any other step reads it.
     */
    private String contactCode;

    /**
     * Starts as the no-op listener so a call before onCreate or after onDetach does nothing
     * instead of failing on null.
     */
    private ContactActionListener listener = NO_OP_LISTENER;

    interface ContactActionListener {

        /**
         * Receives "update" after a save and "eliminada" after a delete.
         */
        void onContactAction(String action);

    }

    /**
     * Shared empty listener that onDetach restores.
     */
    private static ContactActionListener NO_OP_LISTENER = action -> {
    };

    /**
     * Stamps the row with a 14-digit "yyyyMMddHHmmss" string, whose text order matches time order,
     * sets both sync flags, then writes the image and only afterwards tells the host.
     * saveCroppedImage returns quietly when there is no crop, yet "update" is still sent.
     */
    private void saveChanges() {
        Date mDate = new Date();
        SimpleDateFormat fecha = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String stringDate = fecha.format(mDate);
        DatabaseManager.getInstance().openDatabase().execSQL("UPDATE tContactos SET timeStamp=? WHERE codCon=?", new Object[]{stringDate, String.valueOf(contactCode)});
        DatabaseManager.getInstance().closeDatabase();
        AppUtils.markSincroSynced(getActivity().getApplicationContext());
        AppUtils.markImgConSynced(getActivity());
        saveCroppedImage();
        listener.onContactAction("update");
    }

    private void bindClickListeners() {

        // Each tap turns the picture a further 90 degrees, so four taps bring it back to the
        // start.
        rotateButton.setOnClickListener(v -> cropImageView.rotateImage(90));
        okButton.setOnClickListener(v -> saveChanges());
        imageButton.setOnClickListener(v -> pickImageFromGallery());
    }

    /**
     * Request code 0 is not checked in onActivityResult, so any successful result is treated as
     * the chosen image.
     */
    private void pickImageFromGallery() {
        Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(i, 0);
    }

    private void showDeleteDialog() {

        AlertDialog.Builder myBuild = new AlertDialog.Builder(getActivity());
        View dialogoEliminar = getActivity().getLayoutInflater().inflate(R.layout.dialog_eliminar, null);

        LinearLayout mLayoutEliminar = (LinearLayout) dialogoEliminar.findViewById(R.id.EliminarDialog);
        LinearLayout mLayoutCabe = (LinearLayout) dialogoEliminar.findViewById(R.id.LayoutCabe);

        // Theme ids 1 to 7 pick header and body colors; any other id leaves the layout's own
        // colors.
        switch (themeId) {
            case 1:
                mLayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                mLayoutEliminar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                mLayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                mLayoutEliminar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                mLayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                mLayoutEliminar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                mLayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                mLayoutEliminar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                mLayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                mLayoutEliminar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                mLayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                mLayoutEliminar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                mLayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                mLayoutEliminar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }

        TextView mTxtTituloEl = (TextView) dialogoEliminar.findViewById(R.id.TitDialog);
        mTxtTituloEl.setTextSize(textSize + 1);
        mTxtTituloEl.setText(getString(R.string.titEliDiario));

        TextView mTxtMensaje = (TextView) dialogoEliminar.findViewById(R.id.TxtMensaje);
        mTxtMensaje.setTextSize(textSize);
        mTxtMensaje.setText(getString(R.string.titEliDiario));

        final FloatingActionButton fabElim = (FloatingActionButton) dialogoEliminar.findViewById(R.id.FabOk);

        AppUtils.setFabBackgroundTint(getActivity(), themeId, fabElim);

        myBuild.setView(dialogoEliminar);
        final AlertDialog dialog = myBuild.create();
        dialog.show();

        // Confirming closes the dialog, deletes the picture if present, stamps the row and sets
        // the same flags as a save. The path is built the same way as in loadContactImage and
        // saveCroppedImage, so all three reach one file.
        fabElim.setOnClickListener(v -> {

            dialog.cancel();

            File fileCon = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    + "/con/" + contactCode);
            if (fileCon.exists()) {
                fileCon.delete();
            }

            Date mDate = new Date();
            SimpleDateFormat fecha = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            String stringDate = fecha.format(mDate);
            DatabaseManager.getInstance().openDatabase().execSQL("UPDATE tContactos SET timeStamp=? WHERE codCon=?", new Object[]{stringDate, String.valueOf(contactCode)});
            DatabaseManager.getInstance().closeDatabase();

            AppUtils.markSincroSynced(getActivity().getApplicationContext());
            AppUtils.markImgConSynced(getActivity());
            listener.onContactAction("eliminada");
        });
    }

    private void loadPreferences() {

        // [START leer_preferencias]
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this.getActivity());
        // Defaults "1" and "16" apply only when the key is absent; a stored non-numeric string
        // makes parseInt throw NumberFormatException.
        themeId = Integer.parseInt(sharedPref.getString("temaApp", "1"));
        textSize = Integer.parseInt(sharedPref.getString("tamanoTexto", "16"));
        // [END leer_preferencias]

        cropImageView.setAspectRatio(9, 10);
        // With the ratio fixed the user cannot reshape the frame, so crops keep the 9:10 shape the
        // 180x200 output expects.
        cropImageView.setFixedAspectRatio(true);

        AppUtils.setFabBackgroundTint(getActivity(), themeId, imageButton);
        AppUtils.setFabBackgroundTint(getActivity(), themeId, rotateButton);
        AppUtils.setFabBackgroundTint(getActivity(), themeId, okButton);

        // Needed so onCreateOptionsMenu runs and the delete item appears.
        setHasOptionsMenu(true);
    }

    private void initDatabase() {

        // [START inicializar_DatabaseManager]
        DatabaseHelper mInstanceSqlitehelper = new DatabaseHelper(getActivity());
        // Must run before the getInstance().openDatabase() calls in loadContactImage, saveChanges
        // and the delete dialog.
        DatabaseManager.initializeInstance2(mInstanceSqlitehelper);
        // [END inicializar_DatabaseManager]

    }

    /**
     * getView() is non-null only after onCreateView returns, which is why this runs from
     * onActivityCreated.
     */
    private void bindViews() {

        // [START inicializar_Layouts]
        colorLayout = (LinearLayout) getView().findViewById(R.id.LayoutColor);
        cropImageView = (CropImageView) getView().findViewById(R.id.ImgImagen);
        rotateButton = (FloatingActionButton) getView().findViewById(R.id.FabRotate);
        okButton = (FloatingActionButton) getView().findViewById(R.id.FabOk);
        imageButton = (FloatingActionButton) getView().findViewById(R.id.FabImagen);
        // [END inicializar_Layouts]

    }

    /**
     * Paints the color band from the contact row, then shows the stored picture or, when there is
     * none, opens the gallery at once so a contact without a picture goes straight to picking one.
     */
    private void loadContactImage() {
        Cursor mCursor = DatabaseManager.getInstance().openDatabase().rawQuery(
                "SELECT * FROM tContactos WHERE codCon = ? ", new String[]{String.valueOf(contactCode)});
        if (mCursor.moveToFirst()) {

            // Column 15 of the SELECT * result, so this depends on the table's column order. Value
            // 1 takes a theme-dependent background from AppUtils, 2 to 30 map to fixed drawables,
            // and anything else keeps the current background.
            int contactColor = mCursor.getInt(15);


            switch (contactColor) {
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
            mCursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }

        File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                + "/con/" + contactCode);

        // An existing file is decoded and shown in full, and the user re-crops from it.
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.toString());
            cropImageView.setImageBitmap(bitmap);
        } else {
            pickImageFromGallery();
        }
    }

    /**
     * Scales the current crop to exactly 180x200 and writes it as a JPEG at quality 100, replacing
     * any file already saved under the contact code.
     */
    private void saveCroppedImage() {

        Bitmap cropped = cropImageView.getCroppedImage();
        if (cropped == null) return;

        Bitmap resized;
        int height = cropped.getHeight();
        int width = cropped.getWidth();

        int newWidth = 180;
        int newHeight = 200;

        // Each axis gets its own factor: a 360x400 crop gives 0.5 and 0.5, while a 200x200 crop
        // gives 0.9 and 1.0 and is squeezed to 180x200.
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        // The matrix sets the output size to width times scaleWidth by height times scaleHeight;
        // the true flag asks for filtered, smoother scaling.
        resized = Bitmap.createBitmap(cropped, 0, 0, width, height, matrix, true);
        try {
            File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                    + "/con/" + contactCode);
            OutputStream fOut = new FileOutputStream(file);
            resized.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The fragment must be created with an arguments Bundle carrying the contact code under "COD".
     */
    private void readContactCode() {
        Bundle mBundle = getArguments();
        contactCode = mBundle.getString("COD");
    }

    /**
     * Order matters: the database and code must exist before loadContactImage queries, and the
     * views must be bound before loadPreferences and bindClickListeners touch them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initDatabase();

        readContactCode();

        bindViews();

        loadPreferences();

        bindClickListeners();

        loadContactImage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick leaves the crop view as it was; a chosen image loads asynchronously
        // into the crop view.
        if (resultCode == RESULT_OK) {
            Uri imageUri = data.getData();
            cropImageView.setImageUriAsync(imageUri);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        // The host must implement the callback; otherwise creation fails at once rather than later
        // when a save or delete tries to report.
        if (activity instanceof ContactActionListener) {
            listener = (ContactActionListener) activity;
        } else {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_contactos_imagen, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // Hides the BuscarDiario item when this menu or another contributor adds it, since search
        // does not apply to this screen.
        MenuItem searchItem = menu.findItem(R.id.BuscarDiario);
        if (searchItem != null) {
            searchItem.setVisible(false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_contactos_imagen, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity so late callbacks go to the no-op listener.
        listener = NO_OP_LISTENER;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the EliminarImagen item is handled here; the result still comes from super so other
        // handlers can see the selection.
        if (item.getItemId() == R.id.EliminarImagen) {
            showDeleteDialog();
        }

        return super.onOptionsItemSelected(item);
    }
}
