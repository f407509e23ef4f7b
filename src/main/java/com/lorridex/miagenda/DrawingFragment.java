package com.lorridex.miagenda;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Fragmento para crear un dibujo nuevo.
 */
public class DrawingFragment extends Fragment {

	// --- Atributos principales del dibujo ---
	private int canvasHeight, canvasWidth, themeIndex;
	private String groupCode;
	private String groupName;
	private int groupColor;
	private int groupPosition;

	// --- Configuración ---
	private int textSizeSp;
	private boolean encryptEnabled;
	private String encryptionKey;

	// --- Elementos de la interfaz de usuario ---
	private LinearLayout colorLayout;
	private ImageButton pickButton, fillButton, brushButton;
	private TextView brushSizeLabel;
	private EditText titleInput;
	private ImageView drawingView, colorPreview;

	// --- Elementos del lienzo de dibujo ---
	private Bitmap bitmap;
	private Canvas canvas;
	private Paint paint;
	private int paintColor; // Color actualmente seleccionado
	private int brushSize;  // Grosor del pincel actualmente seleccionado
	private int pendingBrushSize; // Grosor de pincel en espera (cuando se arrastra el SeekBar)

	// --- Variables para el modo de color seleccionado ---
	private boolean pickMode, fillMode;

	// Punto de inicio para el rellenado
	private Point fillPoint = new Point();

	// Color inicial para el rellenado
	private int fillTargetColor;

	// Variables auxiliares para el seguimiento del toque
	float lastX = 0, lastY = 0, currentX = 0, currentY = 0;

	// --- Callback para comunicar el resultado a la actividad ---
	interface DrawingSavedListener {
		void onDrawingSaved(String drawingCode);
	}

	/**
	 * This shared no-op listener stands in for the activity outside attach and detach, so listener
	 * is never null.
	 */
	private static DrawingSavedListener EMPTY_LISTENER = drawingCode -> {
	};

	private DrawingSavedListener listener = EMPTY_LISTENER;

	// Guardar dibujo en base de datos y almacenar imagen en almacenamiento externo
	private void saveDrawing() {
		// Ocultar teclado antes de guardar
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// The keyboard is hidden using the title field's window token. If there is no
			// InputMethodManager, this step is skipped.
			imm.hideSoftInputFromWindow(titleInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}

		// Obtener el texto y sustituir comillas simples
		String title = titleInput.getText().toString().replace("'", "´");

		// Fecha y hora actuales
		Date now = new Date();
		// Locale.US keeps the digits ASCII on any device locale. The 14-digit timestamp is used
		// both as codDib and as the image file name, so two saves in the same second produce the
		// same code.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
		SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

		String date = AppUtils.formatDateLabel(dateFormat.format(now));
		String time = timeFormat.format(now);
		String timeStamp = timeStampFormat.format(now);

		// Encriptar si está habilitado
		if (encryptEnabled) {
			try {
				// If encryption throws, the exception is only printed and the title is stored as
				// plain text.
				title = CryptoUtil.encryptAes(encryptionKey, title);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Guardar en base de datos
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		// Calcular posición nueva
		Cursor allSketchesCursor = db.rawQuery("SELECT codDib FROM tDibujos WHERE isDel='false'", null);
		// The new drawing goes after all drawings not marked deleted. With 4 such rows, its
		// position is 5. isDel is stored as the text 'false'.
		int newPosition = allSketchesCursor.getCount() + 1;
		allSketchesCursor.close();

		// codDib and timeStamp both receive the same value. Numbers are bound as strings.
		// String.valueOf turns a null groupName into the text "null".
		db.execSQL("INSERT INTO tDibujos (codDib, titulo, fecha, hora, color, timeStamp, posicion, isDel, codGrp, nomGrp, posGrp ) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, 'false', ?, ?, ?)",
				new Object[]{timeStamp, title, date, time, String.valueOf(groupColor), timeStamp,
						String.valueOf(newPosition), groupCode, String.valueOf(groupName),
						String.valueOf(groupPosition)});

		// This pairs with the openDatabase call above and must run once per open.
		DatabaseManager.getInstance().closeDatabase();

		AppUtils.markSincroSynced(getActivity().getApplicationContext());
		AppUtils.markImgDibSynced(getActivity());

		// Guardar la imagen en almacenamiento externo
		try {
			// The file goes in the app's external pictures directory under "dib/", named by the
			// timestamp with no extension. The database row is already written, so a failed write
			// here leaves a row without an image.
			File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/dib/" + timeStamp);
			FileOutputStream fileOutputStream = new FileOutputStream(file);
			// JPEG at quality 80 stores no alpha. The canvas was filled white, so untouched areas
			// stay white.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Notificar a la actividad que el dibujo fue guardado
		listener.onDrawingSaved(timeStamp);
	}

	// Asignar listeners a los botones de herramientas
	private void setButtonListeners() {
		brushSizeLabel.setOnClickListener(v -> showBrushSizeDialog());
		pickButton.setOnClickListener(v -> selectPickMode());
		colorPreview.setOnClickListener(v -> showColorDialog());
		fillButton.setOnClickListener(v -> selectFillMode());
		brushButton.setOnClickListener(v -> {
			// Brush mode is the state where both pickMode and fillMode are false.
			brushButton.setImageResource(R.mipmap.img_sel_brush_on);
			fillButton.setImageResource(R.mipmap.img_sel_fill_off);
			pickButton.setImageResource(R.mipmap.img_sel_pick_off);
			fillMode = false;
			pickMode = false;
		});
	}

	// Crear el lienzo y el pincel cuando la vista ya está medida
	private void setupCanvas() {
		drawingView.getViewTreeObserver().addOnPreDrawListener(() -> {
			// The pre-draw listener stays registered and fires before every frame. The zero-height
			// check creates the bitmap only on the first pass after measuring. Returning true lets
			// each frame draw.
			if (canvasHeight == 0) {
				// Obtener dimensiones del lienzo
				canvasHeight = drawingView.getMeasuredHeight();
				canvasWidth = drawingView.getMeasuredWidth();

				// Crear el bitmap y su canvas
				bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(bitmap);
				// The canvas starts opaque white instead of transparent. Picked colours and the
				// saved JPEG see white where nothing was drawn.
				canvas.drawColor(Color.parseColor("#ffffff"));

				// Configurar el pincel
				paint = new Paint();
				paint.setAntiAlias(true);
				// brushSize and paintColor are already set by resetBrush, which onActivityCreated
				// calls before setupCanvas.
				paint.setStrokeWidth(brushSize);
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setDither(false);
				paint.setStrokeJoin(Paint.Join.ROUND);
				paint.setStrokeCap(Paint.Cap.ROUND);
				paint.setColor(paintColor);

				drawingView.setImageBitmap(bitmap);
			}
			return true;
		});
	}


	// Aplicar el color de fondo del grupo seleccionado
	private void applyGroupColor() {

		// ¿Añadir a grupo de dibujos?
		if (groupCode.equals("000000")) {
			// No
			groupCode = "";
			groupName = "";
			groupColor = 1;
		} else {
			// Si
			// Obtener datos del grupo de dibujos
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			Cursor cursorGrp = db.rawQuery("SELECT * FROM tDibujosGrp WHERE codGrp = ? ", new String[]{groupCode});
			// The columns are read by index from SELECT *, so they depend on the column order of
			// tDibujosGrp. If no row matches, groupName and groupColor keep their previous values.
			if (cursorGrp.moveToFirst()) {
				groupName = cursorGrp.getString(1);
				groupColor = cursorGrp.getInt(2);
			}
			cursorGrp.close();


			// obtener posGrp
			Cursor allSNotesCursor = db.rawQuery("SELECT codDib FROM tDibujos WHERE isDel='false' AND codGrp =?", new String[]{groupCode});
			// The drawing goes last within its group, counted the same way as the overall
			// position. Without a group, groupPosition stays 0.
			groupPosition = allSNotesCursor.getCount() + 1;
			allSNotesCursor.close();

			DatabaseManager.getInstance().closeDatabase();
		}

		// Cambiar el fondo en función de groupColor.
		switch (groupColor) {
			case 1:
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

	// Cargar preferencias del usuario y aplicar configuraciones iniciales
	private void loadPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// parseInt throws if the stored preference is not numeric.
		themeIndex = Integer.parseInt(prefs.getString("temaApp", "1"));

		// Cifrado
		encryptEnabled = prefs.getBoolean("IsEncript", false);
		encryptionKey = prefs.getString("KeyEncript", "");
		encryptionKey = AppUtils.decodeText(encryptionKey);

		textSizeSp = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
		// The title is drawn 2 sp above the user's text size. Dialog titles use +1 sp.
		titleInput.setTextSize(textSizeSp + 2);

		// Obtener el código del grupo de dibujos de las preferencias
		groupCode = prefs.getString("DibujosCodGrp", "000000");

		// Aplicar colores de fondo según el tema
		AppUtils.setWaitingItemBackground(themeIndex, colorLayout);

		// Aplicar estilos a botones
		brushButton.setImageResource(R.mipmap.img_sel_brush_on);
		fillButton.setImageResource(R.mipmap.img_sel_fill_off);
		pickButton.setImageResource(R.mipmap.img_sel_pick_off);

		// Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
		// fragment.
		setHasOptionsMenu(true);
	}

	/**
	 * This must run before applyGroupColor and saveDrawing, which use
	 * DatabaseManager.getInstance().
	 */
	private void initStorage() {
		DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
	}

	/**
	 * getView() is valid here because onActivityCreated runs after onCreateView. This must run
	 * before loadPreferences, which uses titleInput and colorLayout.
	 */
	private void bindViews() {
		colorLayout = getView().findViewById(R.id.LayoutColor);
		titleInput = getView().findViewById(R.id.TitDibujo);
		drawingView = getView().findViewById(R.id.ImgDibujo);
		colorPreview = getView().findViewById(R.id.ImgColSel);
		brushSizeLabel = getView().findViewById(R.id.TxtBrush);
		pickButton = getView().findViewById(R.id.BtnSelPick);
		brushButton = getView().findViewById(R.id.BtnSelBrush);
		fillButton = getView().findViewById(R.id.BtnSelFill);
	}

	private void setupTouchListener() {
		drawingView.setOnTouchListener((v, event) -> {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// In pick or fill mode, DOWN and MOVE never draw. Those modes act only on
					// ACTION_UP.
					if (!(pickMode || fillMode)) {
						lastX = event.getX();
						lastY = event.getY();
					}
					break;

				case MotionEvent.ACTION_MOVE:
					if (!(pickMode || fillMode)) {
						// Obtener el toque
						currentX = event.getX();
						currentY = event.getY();
						// Joining the previous sample to the current one turns separate MOVE
						// events into one continuous stroke. The round caps and joins set in
						// setupCanvas smooth the segment ends.
						canvas.drawLine(lastX, lastY, currentX, currentY, paint);
						lastX = currentX;
						lastY = currentY;
						// The bitmap is changed in place, so the ImageView has to be told to
						// redraw.
						drawingView.invalidate();
					}
					break;

				case MotionEvent.ACTION_UP:
					if (pickMode) {
						lastX = event.getX();
						lastY = event.getY();
						// Ignorar toques soltados fuera del lienzo
						if (lastX >= 0 && lastY >= 0 && lastX < bitmap.getWidth() && lastY < bitmap.getHeight()) {
							// The picked colour is copied into both the paint and the preview so
							// they stay in step.
							paintColor = bitmap.getPixel((int) lastX, (int) lastY);
							paint.setColor(paintColor);
							colorPreview.setBackgroundColor(paintColor);
						}
					}

					if (fillMode) {
						lastX = event.getX();
						lastY = event.getY();
						// Ignorar toques soltados fuera del lienzo
						if (lastX >= 0 && lastY >= 0 && lastX < bitmap.getWidth() && lastY < bitmap.getHeight()) {
							fillPoint.set((int) lastX, (int) lastY);
							// The target colour and point are captured on the UI thread before the
							// task starts. doInBackground reads these fields, not the event.
							fillTargetColor = bitmap.getPixel((int) lastX, (int) lastY);
							fillBitmap();
						}
					}
					break;
			}

			// Returning true consumes ACTION_DOWN, so the view keeps receiving MOVE and UP for the
			// same gesture.
			return true;
		});

	}

	// Resetear el pincel a su configuración predeterminada
	private void resetBrush() {
		// The label text must match the brushSize set below.
		brushSizeLabel.setText("6\npx");
		pickMode = false;
		fillMode = false;
		brushSize = 6;
		paintColor = Color.parseColor("#000000");
		colorPreview.setBackgroundColor(paintColor);
	}

	// Rellenar en segundo plano desde el punto tocado
	private void fillBitmap() {
		// The fill runs off the UI thread and changes bitmap directly. The view is refreshed only
		// in onPostExecute.
		new ProgressPaintTask().execute(new Void[0]);
	}

	/**
	 * The inner task keeps a reference to the fragment for as long as it runs.
	 */
	@SuppressLint("StaticFieldLeak")
	private class ProgressPaintTask extends AsyncTask<Void, String, Integer> {

		private AlertDialog progressDialog;
		private TextView messageView;

		@Override
		protected Integer doInBackground(Void... params) {
			// trabajo en segundo plano
			publishProgress(getString(R.string.diagPintando));

			FillPainter fillPainter = new FillPainter();
			fillPainter.floodFill(bitmap, fillPoint, fillTargetColor, paintColor);

			return 0;
		}

		@Override
		protected void onPreExecute() {
			// onPreExecute runs on the UI thread before doInBackground. messageView is therefore
			// set before publishProgress reaches onProgressUpdate.
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// Obtener el diseño de diálogo personalizado
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.dialog_progress_nobar, null);
			LinearLayout ll1 = dialogView.findViewById(R.id.ProgresDialogNobar);

			LinearLayout ll2 = dialogView.findViewById(R.id.LayoutCabe);

			// Aplicar diseño con el color del tema
			switch (themeIndex) {
				case 1:
					ll2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
					ll1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
					break;
				case 2:
					ll2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
					ll1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
					break;
				case 3:
					ll2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
					ll1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
					break;
				case 4:
					ll2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
					ll1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
					break;
				case 5:
					ll2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
					ll1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
					break;
				case 6:
					ll2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
					ll1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
					break;
				case 7:
					ll2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
					ll1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
					break;
			}

			// Obtener la referencia de TextView
			TextView titleTextView = dialogView.findViewById(R.id.TitDialog);

			// Establecer tamaño de texto
			titleTextView.setTextSize(textSizeSp + 1);

			// Establecer el texto
			titleTextView.setText(getString(R.string.diagPintando));

			// Obtener la referencia de TextView
			messageView = dialogView.findViewById(R.id.Mensaje);

			// Establecer tamaño de texto
			messageView.setTextSize(textSizeSp);

			// Establecer la vista personalizada en el constructor del diálogo.
			builder.setView(dialogView);

			// Crear el diálogo
			progressDialog = builder.create();

			// Evitar que el usuario cierre el diálogo
			progressDialog.setCancelable(false);

			// Mostrar dialogo
			progressDialog.show();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// actualiza la interfaz de usuario
			messageView.setText(values[0]);
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Cerrar el diálogo
			progressDialog.dismiss();
			// Invalidar dibujo
			drawingView.invalidate();
		}
	}

	// Mostrar el diálogo para seleccionar el tamaño del pincel
	private void showBrushSizeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Obtener el diseño de diálogo personalizado
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_dibujos_tamano_pincel, null);
		LinearLayout ll1 = dialogView.findViewById(R.id.PincelDialog);

		LinearLayout ll2 = dialogView.findViewById(R.id.LayoutCabe);

		switch (themeIndex) {
			case 1:
				ll2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
				ll1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
				break;
			case 2:
				ll2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
				ll1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
				break;
			case 3:
				ll2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
				ll1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
				break;
			case 4:
				ll2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
				ll1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
				break;
			case 5:
				ll2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
				ll1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
				break;
			case 6:
				ll2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
				ll1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
				break;
			case 7:
				ll2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
				ll1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
				break;
		}

		// Obtener la referencia de TextView
		TextView titleTextView = dialogView.findViewById(R.id.TitDialog);

		// Establecer tamaño de texto
		titleTextView.setTextSize(textSizeSp + 1);

		// Obtener la referencia de TextView
		TextView sizeTextView = dialogView.findViewById(R.id.TitTamano);

		// Establecer tamaño de texto
		sizeTextView.setTextSize(textSizeSp);

		// Establecer el tamaño del pincel actual
		sizeTextView.setText(brushSize + " pixel");

		// Obtener el control SeekBar de la interfaz de usuario
		SeekBar brushSeekBar = (SeekBar) dialogView.findViewById(R.id.TamPincel);

		// Establecer el tamaño del pincel actual
		brushSeekBar.setProgress(brushSize);

		// Establecer el valor de espera
		pendingBrushSize = brushSize;

		// Obtener el botón FAB de la interfaz de usuario
		FloatingActionButton fabButton = dialogView.findViewById(R.id.FabOk);

		// Establecer el color de fondo del botón
		AppUtils.setFabBackgroundTint(getActivity(), themeIndex, fabButton);

		// Establecer la vista personalizada en el constructor del diálogo.
		builder.setView(dialogView);

		// Crear el diálogo
		AlertDialog dialog = builder.create();

		// Mostrar dialogo
		dialog.show();

		// Obtener el cambio de progreso del control SeekBar
		brushSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The label shows progress + 1, while pendingBrushSize ends up with the raw
				// progress. Progress 5 shows "6 pixel" and stores 5.
				if (seekBar.getId() == R.id.TamPincel) {
					// Añadir 1
					progress = progress + 1;
					// Formatear el número en la interfaz de usuario
					sizeTextView.setText(progress + " pixel");
					// Establecer el tamaño de pincel en espera
					pendingBrushSize = progress - 1;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar p1) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar p1) {
			}
		});

		// Obtener el click FAB
		fabButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View p1) {
				// Fin del diálogo
				dialog.cancel();

				// Establecer el pincel
				brushSize = pendingBrushSize;

				// Formatear el número en la interfaz de usuario
				brushSizeLabel.setText(brushSize + "\npx");

				// Establecer ancho de linea
				paint.setStrokeWidth(brushSize);
			}
		});
	}

	// Activar el modo de "rellenado"
	private void selectFillMode() {
		brushButton.setImageResource(R.mipmap.img_sel_brush_off);
		fillButton.setImageResource(R.mipmap.img_sel_fill_on);
		pickButton.setImageResource(R.mipmap.img_sel_pick_off);

		// Activar el rellenado
		fillMode = true;
		// Pick and fill modes exclude each other. Entering either one clears the other.
		pickMode = false;
	}

	// Mostrar el diálogo para seleccionar un color
	private void showColorDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Obtener el diseño de diálogo personalizado
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_dibujos_selcolor, null);
		LinearLayout ll1 = dialogView.findViewById(R.id.SelcolorDialog);

		LinearLayout ll2 = dialogView.findViewById(R.id.LayoutCabe);

		switch (themeIndex) {
			case 1:
				ll2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
				ll1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
				break;
			case 2:
				ll2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
				ll1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
				break;
			case 3:
				ll2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
				ll1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
				break;
			case 4:
				ll2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
				ll1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
				break;
			case 5:
				ll2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
				ll1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
				break;
			case 6:
				ll2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
				ll1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
				break;
			case 7:
				ll2.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
				ll1.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
				break;
		}

		// Obtener la referencia de TextView
		TextView titleTextView = dialogView.findViewById(R.id.TitDialog);

		// Establecer tamaño de texto
		titleTextView.setTextSize(textSizeSp + 1);

		// Obtener el botón FAB de la interfaz de usuario
		FloatingActionButton fabButton = dialogView.findViewById(R.id.FabOk);

		// Establecer el color de fondo del botón
		AppUtils.setFabBackgroundTint(getActivity(), themeIndex, fabButton);

		// Obtener la referencia de ClsSelcolorSquare
		View viewHue = dialogView.findViewById(R.id.ambilwarna_viewHue);
		ClsSelcolorSquare viewSatBri = (ClsSelcolorSquare) dialogView.findViewById(R.id.ambilwarna_viewSatBri);
		ImageView selCursor = (ImageView) dialogView.findViewById(R.id.ambilwarna_cursor);
		View viewOldColor = dialogView.findViewById(R.id.ambilwarna_oldColor);
		View viewNewColor = dialogView.findViewById(R.id.ambilwarna_newColor);
		ImageView selTarget = (ImageView) dialogView.findViewById(R.id.ambilwarna_target);
		ViewGroup viewContainer = (ViewGroup) dialogView.findViewById(R.id.ambilwarna_viewContainer);

		float[] mHSV = new float[3];

		// Obtener el color actualmente seleccionado
		Color.colorToHSV(paintColor, mHSV);

		// Establecer color de fondo inicial
		viewSatBri.setHue(mHSV[0]);
		viewOldColor.setBackgroundColor(paintColor);
		viewNewColor.setBackgroundColor(paintColor);

		// Establecer la vista personalizada en el constructor del diálogo.
		builder.setView(dialogView);

		// Crear el diálogo
		AlertDialog dialog = builder.create();

		// Mostrar dialogo
		dialog.show();

		// Colocar el cursor de tono y el objetivo de saturación/brillo una vez medidas las vistas
		viewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {

				// Obtenemos el círculo cursor y usamos su ancho y altura.
				float hue = mHSV[0];
				// The cursor position is the inverse of the touch formula. With height 360 and hue
				// 90, the cursor sits at 360 - 90 = 270 px from the top. A hue of 0 maps to the
				// full height and is moved to the top.
				float pointerPosition = viewHue.getMeasuredHeight() - (hue * viewHue.getMeasuredHeight() / 360.f);

				if (pointerPosition == viewHue.getMeasuredHeight())
					pointerPosition = 0.f;

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selCursor.getLayoutParams();
				layoutParams.leftMargin = (int) (viewHue.getLeft() - Math.floor(selCursor.getMeasuredWidth() / 2) - viewContainer.getPaddingLeft());
				layoutParams.topMargin = (int) (viewHue.getTop() + pointerPosition - Math
						.floor(selCursor.getMeasuredHeight() / 2) - viewContainer.getPaddingTop());
				selCursor.setLayoutParams(layoutParams);

				float s = mHSV[1];
				float v = 1.f - mHSV[2];

				// The target is placed by the same mapping, run backwards. Saturation 0.5 on a 200
				// px wide square gives x = 100, and the marker is then centred on that point.
				float x = s * viewSatBri.getMeasuredWidth();
				float y = v * viewSatBri.getMeasuredHeight();

				layoutParams = (RelativeLayout.LayoutParams) selTarget.getLayoutParams();
				layoutParams.leftMargin = (int) (viewSatBri.getLeft() + x - Math.floor(selTarget.getMeasuredWidth() / 2) - viewContainer
						.getPaddingLeft());
				layoutParams.topMargin = (int) (viewSatBri.getTop() + y - Math.floor(selTarget.getMeasuredHeight() / 2) - viewContainer
						.getPaddingTop());

				selTarget.setLayoutParams(layoutParams);

				// The listener is removed after the first layout. From then on, only the touch
				// handlers move the markers.
				viewContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		});

		viewHue.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View p1, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_MOVE) || (event.getAction() == MotionEvent.ACTION_DOWN)
						|| (event.getAction() == MotionEvent.ACTION_UP)) {

					float y = event.getY();

					if (y < 0.f)
						y = 0.f;

					if (y > viewHue.getMeasuredHeight())
						y = viewHue.getMeasuredHeight() - 0.001f; // to avoid looping from end to start.

					float hue = 360.f - 360.f / viewHue.getMeasuredHeight() * y;

					// The top edge (y = 0) gives 360. That is folded to 0 so hue stays in [0,
					// 360), the range the cursor maths below expects.
					if (hue == 360.f)
						hue = 0.f;

					mHSV[0] = hue;

					// Actualiza el color principal con HSV actual
					viewSatBri.setHue(mHSV[0]);

					float pointerPosition = viewHue.getMeasuredHeight() - (mHSV[0] * viewHue
							.getMeasuredHeight() / 360.f);

					if (pointerPosition == viewHue.getMeasuredHeight())
						pointerPosition = 0.f;

					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selCursor.getLayoutParams();
					layoutParams.leftMargin = (int) (viewHue.getLeft() - Math.floor(selCursor.getMeasuredWidth() / 2) - viewContainer.getPaddingLeft());
					layoutParams.topMargin = (int) (viewHue.getTop() + pointerPosition - Math
							.floor(selCursor.getMeasuredHeight() / 2) - viewContainer.getPaddingTop());
					selCursor.setLayoutParams(layoutParams);

					// Masking with 0xFFFFFF drops the alpha byte, and "#RRGGBB" parses as opaque.
					// So the preview, and the colour later chosen, is always fully opaque.
					viewNewColor.setBackgroundColor(Color.parseColor(String.format("#%06X", 0xFFFFFF & Color
							.HSVToColor(mHSV))));
					return true;
				}

				return false;
			}
		});

		viewSatBri.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View p1, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_MOVE) || (event.getAction() == MotionEvent.ACTION_DOWN)
						|| (event.getAction() == MotionEvent.ACTION_UP)) {

					float x = event.getX(); // tocando x
					float y = event.getY(); // tocando y

					if (x < 0.f)
						x = 0.f;
					if (x > viewSatBri.getMeasuredWidth())
						x = viewSatBri.getMeasuredWidth();
					if (y < 0.f)
						y = 0.f;
					if (y > viewSatBri.getMeasuredHeight())
						y = viewSatBri.getMeasuredHeight();

					// Saturation grows left to right and value shrinks top to bottom. With width
					// 200 and x = 50, saturation is 0.25. With height 200 and y = 150, value is
					// 0.25.
					mHSV[1] = 1.f / viewSatBri.getMeasuredWidth() * x;
					mHSV[2] = 1.f - (1.f / viewSatBri.getMeasuredHeight() * y);

					float s = mHSV[1];
					float v = 1.f - mHSV[2];

					float xx = s * viewSatBri.getMeasuredWidth();
					float yy = v * viewSatBri.getMeasuredHeight();

					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selTarget.getLayoutParams();
					layoutParams.leftMargin = (int) (viewSatBri.getLeft() + xx - Math.floor(selTarget.getMeasuredWidth() / 2) - viewContainer
							.getPaddingLeft());
					layoutParams.topMargin = (int) (viewSatBri.getTop() + yy - Math.floor(selTarget.getMeasuredHeight() / 2) - viewContainer
							.getPaddingTop());

					selTarget.setLayoutParams(layoutParams);

					viewNewColor.setBackgroundColor(Color.parseColor(String.format("#%06X", 0xFFFFFF & Color
							.HSVToColor(mHSV))));
					return true;
				}
				return false;
			}
		});

		fabButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View p1) {
				// Fin del diálogo
				dialog.cancel();

				// Obtener el color seleccionado
				paintColor = Color.parseColor(String.format("#%06X", 0xFFFFFF & Color
						.HSVToColor(mHSV)));

				paint.setColor(paintColor);

				// Actualizar el color en la interfaz de usuario
				colorPreview.setBackgroundColor(paintColor);
			}
		});
	}

	// Activar el modo de "selección de color"
	private void selectPickMode() {
		brushButton.setImageResource(R.mipmap.img_sel_brush_off);
		fillButton.setImageResource(R.mipmap.img_sel_fill_off);
		pickButton.setImageResource(R.mipmap.img_sel_pick_on);

		// Establecer color siguiendo el lienzo
		pickMode = true;
		fillMode = false;
	}


	// Crear el fragmento y asignar todos los elementos principales:
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Obligatorio llamar a la super clase.
		super.onActivityCreated(savedInstanceState);

		// Inicializar la base de datos
		initStorage();

		// Obtener la referencia de las vistas de la interfaz de usuario
		bindViews();

		// Cargar todas las preferencias
		loadPreferences();

		// Aplicar el color de fondo del grupo
		applyGroupColor();

		// Establecer el tamaño del pincel en espera y la herramienta de selección
		resetBrush();

		// Configurar el lienzo
		setupCanvas();

		// Escuche todos los toques en los controles
		setupTouchListener();

		// Escuchar clicks en los botones
		setButtonListeners();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// se asegura que la actividad implemente el callback
		FragmentActivity activity = getActivity();
		// Creating this fragment in an activity that does not implement DrawingSavedListener fails
		// right away in onCreate.
		if (activity instanceof DrawingSavedListener) {
			listener = (DrawingSavedListener) activity;
		} else {
			throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
		}
	}

	// Crear el menu correspondiente para el fragment
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflar el menú del fragmento
		inflater.inflate(R.menu.menu_dibujos_nueva, menu);

		// Ocultar el elemento de búsqueda, ya que no lo necesitamos en este fragmento
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem searchItem = menu.findItem(R.id.BuscarDibujo);
		// The menu inflated for this fragment includes a search item that is hidden here.
		if (searchItem != null) searchItem.setVisible(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Inflar el diseño del fragmento
		return inflater.inflate(R.layout.fragment_dibujos_nueva, container, false);
	}

	@Override
	public void onDetach() {

		super.onDetach();

		listener = EMPTY_LISTENER;
	}

	// Capturar los menu del fragment
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.AceptarDibujo) {
			// Guardar el dibujo
			saveDrawing();

		}

		// After a save, the item is still passed to super.
		return super.onOptionsItemSelected(item);
	}
}
