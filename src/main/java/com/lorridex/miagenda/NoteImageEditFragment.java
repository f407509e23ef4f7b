/*
 * Edits one note from table tNotas, chosen by the "COD" argument, together with an image file
 * named after the note code in the "not" folder of the app's external pictures directory.
 * onActivityCreated runs setup in a fixed order: the database is registered, the argument read and
 * the views bound before the preferences (which set text sizes and encryption) and the note itself
 * are loaded. The save button writes title, text, color and a timestamp back, then saves the
 * cropped image scaled to the preferred width, then tells the host activity through
 * OnSaveListener. The host must implement that interface or onCreate throws.
 */
package com.lorridex.miagenda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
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

public class NoteImageEditFragment extends Fragment{
	
    /**
     * A shared no-op listener means listener is never null, both before onCreate assigns the host
     * and after onDetach drops it.
     */
    private static OnSaveListener noOpListener = () -> { };

	private FloatingActionButton saveButton;
	private FloatingActionButton imageButton;
	private FloatingActionButton rotateButton;

	/**
	 * The note's codNot key, also used as the image file name.
	 */
	private String noteCode;

	private LinearLayout colorLayout;
	private EditText titleEdit;
	private EditText textEdit;
	private CropImageView imageView;

	private int theme;
	private boolean updateDateTime;
	/**
	 * Set only by loadNote and written back unchanged by saveNote. It stays 0 if no row was found.
	 */
	private int noteColor;
	private boolean encrypted;
	private String encryptionKey;
	private int photoMaxWidth;

    private OnSaveListener listener = noOpListener;

    /**
     * Hides the keyboard and maps apostrophes to acute accents. When encryption is on, it encrypts
     * title and text with CryptoUtil.encryptAes. The row is then updated by codNot with a 14-digit
     * yyyyMMddHHmmss stamp, and the image is saved before the listener fires.
     */
    private void saveNote() {
        InputMethodManager inputMgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMgr != null) {
            inputMgr.hideSoftInputFromWindow(textEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Apostrophes are stored as acute accents
        String title = titleEdit.getText().toString().replace("'", "´");
        String text = textEdit.getText().toString().replace("'", "´");
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        if (encrypted) {
            // If encryption throws, the trace is printed and that field is stored as the plain,
            // accent-mapped text.
            try {
                title = CryptoUtil.encryptAes(encryptionKey, title);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                text = CryptoUtil.encryptAes(encryptionKey, text);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        Date now = new Date();
        SimpleDateFormat stampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String stamp = stampFormat.format(now);
        // Only with the "IsUpdNotas" preference are fecha (formatted through
        // AppUtils.formatDateLabel) and hora (HH:mm) rewritten as well. Otherwise the note keeps
        // its original date and time.
        if (updateDateTime) {
            SimpleDateFormat dateFmt = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
            SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm", Locale.US);
            String dateStr = dateFmt.format(now);
            String timeStr = timeFmt.format(now);
            db.execSQL("UPDATE tNotas SET fecha = ?, hora = ?, titulo = ?, texto = ?, color = ?, timeStamp = ? WHERE codNot = ?",
                    new Object[]{AppUtils.formatDateLabel(dateStr), timeStr, title, text, String.valueOf(noteColor), stamp, noteCode});
        } else {
            db.execSQL("UPDATE tNotas SET titulo = ?, texto = ?, color = ?, timeStamp = ? WHERE codNot = ?",
                    new Object[]{title, text, String.valueOf(noteColor), stamp, noteCode});
        }
        // The database is closed before the AppUtils widget and sync calls and before the image
        // file is written.
        DatabaseManager.getInstance().closeDatabase();
        AppUtils.updateNotasWidget(getActivity());
        AppUtils.markSincroSynced(getActivity().getApplicationContext());
        AppUtils.markImgNotSynced(getActivity());
        saveImage(noteCode);
        // Runs last so the host reacts only after both the row and the image are written.
        listener.onSaved();
    }
	
	private void setListeners(){
		// Each tap turns the crop view's image by another 90 degrees.
		rotateButton.setOnClickListener(view -> imageView.rotateImage(90));
		imageButton.setOnClickListener(view -> pickImage());
		saveButton.setOnClickListener(view -> saveNote());
		
	}

	/**
	 * The crop view is cleared before the gallery opens. If the pick is cancelled,
	 * onActivityResult reloads the saved file so the old image comes back.
	 */
	private void pickImage(){
		imageView.setImageBitmap(null);
		Intent image = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(image, 0);
	}
	
	/**
	 * With the default text size "16", the title shows at 18 and the body at 14. photoMaxWidth
	 * defaults to 800 pixels. The stored key is passed through AppUtils.decodeText before use, and
	 * any non-numeric size throws from parseInt.
	 */
	private void loadPreferences(){

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		String theme = prefs.getString("temaApp", "1");
		this.theme = Integer.parseInt(theme);

		updateDateTime = prefs.getBoolean("IsUpdNotas", false);
		encrypted = prefs.getBoolean("IsEncript", false);
		encryptionKey = prefs.getString("KeyEncript", "");
		encryptionKey = AppUtils.decodeText(encryptionKey);
		String textSize = prefs.getString("tamanoTexto", "16");
		int textCase = Integer.parseInt(textSize);
		titleEdit.setTextSize(textCase + 2);
		textEdit.setTextSize(textCase - 2);
		String size = prefs.getString("tmFotoNot", "800");
		photoMaxWidth = Integer.parseInt(size);
		AppUtils.setFabBackgroundTint(getActivity(), this.theme, imageButton);
        AppUtils.setFabBackgroundTint(getActivity(), this.theme, rotateButton);
		AppUtils.setFabBackgroundTint(getActivity(), this.theme, saveButton);
	}
	
	/**
	 * Must run before any openDatabase call, which is why onActivityCreated calls it first.
	 */
	private void initDatabase(){
        DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
	}
	
	private void bindViews(){
		// getView is only non-null after onCreateView, so this has to run from onActivityCreated
		// or later.
		colorLayout = getView().findViewById(R.id.LayoutColor);
		titleEdit = getView().findViewById(R.id.TitNota);
		textEdit = getView().findViewById(R.id.TxtNota);
		imageView = getView().findViewById(R.id.ImgImagen);
		rotateButton = getView().findViewById(R.id.FabRotate);
		saveButton = getView().findViewById(R.id.FabOk);
		imageButton = getView().findViewById(R.id.FabImagen);
	}
	
	/**
	 * Columns are read by index: 3 is the title, 4 the text and 5 the color. When encryption is
	 * on, title and text go through CryptoUtil.decryptHex, and on failure the stored value is
	 * shown as is. Accents are mapped back to apostrophes, reversing saveNote.
	 */
	private void loadNote(){
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor query = db.rawQuery("SELECT * FROM tNotas WHERE codNot = ?", new String[]{noteCode});

		if (query.moveToFirst()) {
			String tit = query.getString(3);
			String txt = query.getString(4);

			if(encrypted){
				try {
                    tit = CryptoUtil.decryptHex(encryptionKey, tit);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				try {
					txt = CryptoUtil.decryptHex(encryptionKey, txt);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			tit = tit.replace("´", "'");
			txt = txt.replace("´", "'");
			titleEdit.setText(tit);
			textEdit.setText(txt);
			
			noteColor = query.getInt(5);
			
			// Color 1 uses AppUtils' theme-dependent waiting background, and 2 to 20 use fixed
			// "_espera" drawables. Other values leave the layout's own background.
			switch (noteColor) {
			case 1: AppUtils.setWaitingItemBackground(theme, colorLayout);
				break;
			case 2: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color02_espera);
				break;
			case 3: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color03_espera);
				break;
			case 4: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color04_espera);
				break;
			case 5: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color05_espera);
				break;
			case 6: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color06_espera);
				break;
			case 7: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color07_espera);
				break;
			case 8: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color08_espera);
				break;
			case 9: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color09_espera);
				break;
			case 10: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color10_espera);
				break;
			case 11: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color11_espera);
				break;
			case 12: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color12_espera);
				break;
			case 13: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color13_espera);
				break;
			case 14: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color14_espera);
				break;
			case 15: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color15_espera);
				break;
			case 16: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color16_espera);
				break;
			case 17: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color17_espera);
				break;
			case 18: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color18_espera);
				break;
			case 19: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color19_espera);
				break;
			case 20: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color20_espera);
				break;
			default:
				break;
			}

			query.close();
	        DatabaseManager.getInstance().closeDatabase();
			
		    // If no image file exists for this note, the crop view stays empty.
		    File imgFile = new File(this.getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)+"/not/" + noteCode);
			if (imgFile.exists()) {
				Bitmap imagen = BitmapFactory.decodeFile(imgFile.toString());
			    imageView.setImageBitmap(imagen);
			}
		}
	}
	
	/**
	 * Scales the crop to photoMaxWidth and keeps the aspect ratio. For example, a 1600x1200 crop
	 * with a width of 800 gives nH = 1200*800/1600 = 600, a scale of 0.5 on both axes. It then
	 * writes a quality-100 JPEG over the note's file. With no cropped image the existing file is
	 * left alone, and write exceptions are caught and dropped.
	 */
	private void saveImage(String codNot){
		
		Bitmap bmp = imageView.getCroppedImage();
		if(bmp!=null){
            int h, w, nH;
            h = bmp.getHeight();
            w = bmp.getWidth();

            nH = (h * photoMaxWidth) / w;

            Matrix mat = new Matrix();
            mat.postScale((float) photoMaxWidth / w, (float) nH / h);
            Bitmap bits = Bitmap.createBitmap(bmp, 0, 0, w, h, mat, true);
            OutputStream stream;
            try {
                File file = new File(this.getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)+"/not/" + codNot);
                stream = new FileOutputStream(file);
                bits.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                stream.flush();
                stream.close();
            } catch (Exception ex) {}
        }
	}
	
	private void readArguments(){
		// The fragment must be created with an arguments bundle; the "COD" entry gives the note
		// code.
		noteCode = getArguments().getString("COD");
	}
	
	@Override  
	public void onActivityCreated(Bundle savedInstanceState) {  
	   super.onActivityCreated(savedInstanceState);
	   initDatabase();
	   readArguments();
	   bindViews();
	   loadPreferences();
	   loadNote();
	   setListeners();
	}
	
	@Override
	public void onActivityResult(int request, int result, Intent data) {
		
		// The request code is ignored because only one launch uses this fragment. A picked image
		// loads asynchronously into the crop view; otherwise the saved file is restored, since
		// pickImage had cleared the view.
		if (result == Activity.RESULT_OK){
			
			Uri selectedImage = data.getData();
			
			imageView.setImageUriAsync(selectedImage);
         
	    }else{
            File imgFile = new File(this.getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)+"/not/" + noteCode);
	    	if (imgFile.exists()) {
	    		Bitmap imagen = BitmapFactory.decodeFile(imgFile.toString());
	    	    imageView.setImageBitmap(imagen);
	    	}
	    }	
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentActivity activity = getActivity();
		// Fails fast when the host activity cannot receive onSaved, rather than failing later at
		// save time.
		if (!(activity instanceof OnSaveListener)) {
			throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
		}
		listener = (OnSaveListener) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_notas_imagen_edita, container, false);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the reference to the detached activity so a later save cannot call into it.
		listener = noOpListener;
	}
	
	/**
	 * onSaved is called once per save, after the database row and the image file have both been
	 * written.
	 */
	interface OnSaveListener {
		void onSaved();
	}
	
}
