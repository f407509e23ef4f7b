/*
 * Edits one stored drawing. It loads the drawing's title and priority from the tDibujos table and
 * its image from the app's pictures folder under "dib". The user can paint freehand, pick a colour
 * from the image or flood-fill a region, and the accept menu item writes the title back and
 * overwrites the image as JPEG. onActivityCreated runs the set-up steps in a fixed order, ending
 * with a pre-draw hook that scales the bitmap to the view once the view has been measured. The
 * bitmap, canvas and paint built in that hook are shared by the touch handler, the fill task and
 * the save, while two mode flags decide what a touch does. The host activity must implement
 * DrawingSavedListener, which is told after each save.
 */
package com.lorridex.miagenda;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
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
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Fragment with three drawing modes: brush, pick and fill. Brush mode is the state where both
 * pickMode and fillMode are false; each mode button sets at most one of the two flags.
 */
public class DrawingEditFragment extends Fragment
{
    //region DEFINICION

    interface DrawingSavedListener
    {
        /**
         * Called at the end of saveDrawing, after the row update and the image write have been
         * attempted.
         */
        void onDrawingSaved();
    }

    /**
     * No-op callback held before onCreate finds the activity and again after onDetach, so
     * saveDrawing never calls through a null listener.
     */
    private static DrawingSavedListener EMPTY_LISTENER = () -> {};

    private int theme;
    private boolean updateDates;
    private int textSize;
    private boolean encrypted;
    private String encryptionKey;
    /**
     * viewHeight starts at 0 and serves as the "not yet scaled" flag in setupCanvas; after
     * scaling, both fields hold the scaled bitmap size rather than the measured view size.
     */
    private int viewWidth,viewHeight=0;
    /**
     * brushSize is the stroke width currently on the paint; pendingBrushSize holds the seek bar
     * value until the dialog's OK button commits it.
     */
    private int brushSize,pendingBrushSize;
    /**
     * Seed point and the colour under it, both set by the touch handler just before PaintTask
     * starts.
     */
    private int fillTargetColor;
    private Point fillPoint=new Point();
    private Bitmap bitmap;
    private String drawingCode;
    private Canvas canvas;
    private Paint paint;
    /**
     * Previous and current touch points in view coordinates, which equal bitmap pixels once
     * setupCanvas has sized the view to the bitmap.
     */
    float  lastX=0, lastY=0,currentX=0,currentY=0;
    /**
     * Brush colour, also used as the replacement colour passed to the flood fill and as the
     * starting colour of the colour dialog.
     */
    private int currentColor;

    private LinearLayout colorLayout;
    private EditText titleField;
    private ImageView drawingImage;
    private ImageView colorSelector;
    private TextView brushSizeView;
    private ImageButton pickButton;
    private ImageButton brushButton;
    private boolean pickMode;
    private boolean fillMode;
    private ImageButton fillButton;

    private DrawingSavedListener listener=EMPTY_LISTENER;

    //endregion DEFINICION

    //region INICIALIZAR

    @Override // androidx.fragment.app.Fragment
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Order matters: the database manager must exist before loadDrawing queries it,
        // drawingCode must be read before loadDrawing and setupCanvas use it, and the views must
        // be found before preferences and the record are applied to them. loadDrawing also sets
        // brushSize and currentColor, which the canvas hook later copies into the paint.
        initDatabaseTask();
        readArguments();
        findViews();
        loadPreferences();
        loadDrawing();
        setupCanvas();
        setupTouchListener();
        setupButtonListeners();
    }

    private void initDatabaseTask() {
        // loadDrawing and saveDrawing later reach the database only through
        // DatabaseManager.getInstance().
        DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
    }

    private void readArguments() {
        Bundle arguments = getArguments();
        // The fragment must be created with a "COD" argument; it is used both as the row key in
        // tDibujos and as the image file name.
        drawingCode =arguments.getString("COD");
    }

    private void findViews() {
        colorLayout=getView().findViewById(R.id.LayoutColor);
        titleField =getView().findViewById(R.id.TitDibujo);
        drawingImage =getView().findViewById(R.id.ImgDibujo);
        colorSelector =getView().findViewById(R.id.ImgColSel);
        brushSizeView =getView().findViewById(R.id.TxtBrush);
        pickButton =getView().findViewById(R.id.BtnSelPick);
        brushButton =getView().findViewById(R.id.BtnSelBrush);
        fillButton =getView().findViewById(R.id.BtnSelFill);
    }

    private void setupTouchListener() {
        // In brush mode each move draws a segment from the last point to the new one and advances
        // the last point, so a drag becomes a chain of short lines. Pick and fill act only on
        // ACTION_UP. Event coordinates are used directly as pixel indices, which relies on the
        // view being exactly the bitmap's size.
        drawingImage.setOnTouchListener((v,event)->
        {
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    // A down event only records where the stroke starts; nothing is drawn until
                    // the finger moves.
                    if(!pickMode && !fillMode) {
                        lastX=event.getX();
                        lastY=event.getY();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(!pickMode && !fillMode) {
                        currentX=event.getX();
                        currentY=event.getY();
                        // Drawing goes into the bitmap behind the canvas, so the ImageView must be
                        // invalidated to show it.
                        canvas.drawLine(lastX,lastY,currentX,currentY,paint);
                        lastX=currentX;
                        lastY=currentY;
                        drawingImage.invalidate();
                    }
                    break;
                case  MotionEvent.ACTION_UP:
                    if(pickMode){
                        lastX=event.getX();
                        lastY=event.getY();
                        // Bitmap.getPixel throws IllegalArgumentException for coordinates outside
                        // the bitmap, so the pick is ignored there.
                        if(isInsideBitmap((int)lastX,(int)lastY)) {
                            // The picked colour becomes the brush colour and the fill colour, and
                            // the swatch is updated to match.
                            currentColor=bitmap.getPixel((int)lastX,(int)lastY);
                            paint.setColor(currentColor);
                            colorSelector.setBackgroundColor(currentColor);
                        }
                    }
                    if(fillMode) {
                        lastX=event.getX();
                        lastY=event.getY();
                        if(isInsideBitmap((int)lastX,(int)lastY)) {
                            fillPoint.set((int)lastX,(int)lastY);
                            // The target colour is read before the task starts; it is passed with
                            // currentColor to FillPainter in PaintTask.
                            fillTargetColor=bitmap.getPixel((int)lastX,(int)lastY);
                            startPainting();
                        }
                    }
                    break;
            }

            // Consuming every event keeps MOVE and UP events arriving after DOWN.
            return true;
        });
    }

    // A finger released outside the image gives coordinates beyond the bitmap
    private boolean isInsideBitmap(int x, int y) {
        // For a 300 by 200 bitmap, x must be 0 to 299 and y 0 to 199; x equal to 300 is rejected.
        return x >= 0 && y >= 0 && x < bitmap.getWidth() && y < bitmap.getHeight();
    }

    private void setupCanvas() {
        // A pre-draw listener runs before each draw of the view tree, but the viewHeight check
        // lets the scaling run only on the first pass, once the ImageView has a measured size. The
        // listener stays registered and returns true so drawing always proceeds.
        drawingImage.getViewTreeObserver().addOnPreDrawListener(()->{
            if (viewHeight==0) {
                viewHeight = drawingImage.getMeasuredHeight();
                viewWidth = drawingImage.getMeasuredWidth();
                Bitmap bmPre;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                // The image file must exist at this path; its pixel size drives the scaling below.
                bitmap = BitmapFactory.decodeFile(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/dib/" + drawingCode, options);
                int bH = bitmap.getHeight(), bW = bitmap.getWidth(), nH = bH, nW = bW;
                // The bitmap is shrunk to fit with its aspect ratio kept and is never enlarged. A
                // 1000x800 image in a 600x900 view keeps its height (800 ≤ 900), then its width is
                // capped: nW=600 and nH=600*800/1000=480. A 500x1200 image in the same view
                // becomes nH=900 and nW=900*500/1200=375, which already fits. Integer division
                // truncates.
                if (bH > viewHeight) {
                    nH = viewHeight;
                    nW = nH * bW / bH;
                }
                if (nW > viewWidth) {
                    nW = viewWidth;
                    nH = nW * bH / bW;
                }
                // The view is resized to exactly the scaled bitmap, which makes touch coordinates
                // map one to one onto bitmap pixels.
                viewHeight = nH;
                viewWidth = nW;
                ViewGroup.LayoutParams lp = drawingImage.getLayoutParams();
                lp.width = viewWidth;
                lp.height = viewHeight;
                drawingImage.setLayoutParams(lp);
                Matrix mt = new Matrix();
                // The scale factors are nW/bW and nH/bH, for example 0.6 for both in the 1000x800
                // case; filtering smooths the downscale.
                mt.postScale(((float) nW) / bW, ((float) nH) / bH);
                bmPre = Bitmap.createBitmap(bitmap, 0, 0, bW, bH, mt, true);
                bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                // Canvas needs a mutable bitmap, so the scaled image is copied as mutable RGB_565.
                // This copy is the bitmap that strokes, fills, picks and the save all use.
                bitmap = bmPre.copy(Bitmap.Config.RGB_565, true);
                canvas = new Canvas(bitmap);
                paint = new Paint();
                paint.setAntiAlias(true);
                // brushSize was set to 6 in loadDrawing, which runs before this hook fires.
                paint.setStrokeWidth(brushSize);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setDither(false);
                paint.setStrokeJoin(Paint.Join.ROUND);
                // Round caps and joins keep the chain of short segments drawn per move event free
                // of gaps and notches at the corners.
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setColor(currentColor);
                drawingImage.setImageBitmap(bitmap);
            }
            return true;
        });
    }

    private void loadPreferences() {
        SharedPreferences sharedPreferences= PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        // The theme is stored as a string and parsed, with "1" as the default. Values 1 to 7 pick
        // the dialog colour pairs; any other value leaves the dialog colours from the layout.
        theme = Integer.parseInt(sharedPreferences
                .getString("temaApp", "1"));
        updateDates = sharedPreferences.getBoolean("IsUpdDibujos", false);
        encrypted = sharedPreferences.getBoolean("IsEncript",false);
        // The stored key passes through AppUtils.decodeText; it is used only when the encryption
        // preference is on.
        encryptionKey = AppUtils.decodeText(sharedPreferences.getString("KeyEncript",""));
        textSize = Integer.parseInt(sharedPreferences
                .getString("tamanoTexto", "16"));
        // The title is shown two points larger than the body text size.
        titleField.setTextSize(textSize +2);
        brushButton.setImageResource(R.mipmap.img_sel_brush_on);
        fillButton.setImageResource(R.mipmap.img_sel_fill_off);
        pickButton.setImageResource(R.mipmap.img_sel_pick_off);
        // Without this flag onCreateOptionsMenu is never called, and the accept item that triggers
        // saveDrawing would not appear.
        setHasOptionsMenu(true);
    }

    private void loadDrawing()
    {
        String textoTitulo,query;
        int prioridad;
        // Every load starts in brush mode with a 6 px black brush; nothing from the previous
        // session is kept.
        brushSizeView.setText("6\npx");
        pickMode=false;
        fillMode=false;
        brushSize  = 6;
        currentColor= Color.parseColor("#000000");
        colorSelector.setBackgroundColor(currentColor);
        query = "SELECT * FROM tDibujos WHERE codDib = ? ";
        // The result of moveToFirst is not checked, so a row for drawingCode must exist. Columns
        // are read by position (1 as title, 4 as priority), so they depend on the table's column
        // order.
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(query, new String[]{drawingCode});
        c.moveToFirst();
        textoTitulo = c.getString(1);
        if(encrypted){
            try {
                // If decryption throws, the stack trace is printed and the stored text is shown as
                // it is.
                textoTitulo=CryptoUtil.decryptHex(encryptionKey,textoTitulo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // saveDrawing stores apostrophes as acute accents; here they are turned back for display.
        textoTitulo = textoTitulo.replace("´", "'");
        titleField.setText(textoTitulo);
        prioridad = c.getInt(4);
        // Priority 1 uses the theme-aware helper, priorities 2 to 30 each map to their own
        // background, and any other value leaves the layout's background unchanged.
        switch (prioridad){
            case 1:
                AppUtils.setWaitingItemBackground(theme,colorLayout);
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
            default:
                break;
        }
        // The cursor is closed first; closeDatabase pairs with the openDatabase call used for the
        // query.
        c.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    private void startPainting( )
    {
        // The fill runs on a background thread while a non-cancelable dialog stays on screen.
        new PaintTask().execute();
    }

    @SuppressLint("StaticFieldLeak")
    private class PaintTask extends AsyncTask<Void, String, Integer>{

        private AlertDialog progressDialog;
        private TextView messageView;

        @Override
        protected Integer doInBackground(Void... params)
        {
            // publishProgress delivers the text to onProgressUpdate on the UI thread; messageView
            // was already set in onPreExecute, which runs before this method.
            publishProgress(getString(R.string.diagPintando));
            FillPainter painter=new FillPainter();
            // The fill changes the shared bitmap in place; the returned 0 is not used by
            // onPostExecute.
            painter.floodFill(bitmap,fillPoint,fillTargetColor,currentColor);
            return 0;
        }

        @Override
        protected void onPostExecute(Integer resultado) {
            progressDialog.dismiss();

            // The fill wrote straight into the bitmap, so the ImageView must be redrawn to show
            // it.
            drawingImage.invalidate();
        }

        @Override
        protected void onProgressUpdate(String... params) {
            messageView.setText(params[0]);
        }

        @Override
        protected void onPreExecute()
        {
            // The dialog is inflated without a parent; the header and body are coloured per theme
            // in the same way as the other dialogs in this fragment.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_progress_nobar, null);
            LinearLayout RDia = dialogView.findViewById(R.id.ProgresDialogNobar);
            LinearLayout RCab = dialogView.findViewById(R.id.LayoutCabe);
            switch (theme) {
                case 1:
                    RCab.setBackgroundColor(ContextCompat.getColor(getActivity(),
                            R.color.blaBar));
                    RDia.setBackgroundColor(ContextCompat.getColor(getActivity(),
                            R.color.blaApp));
                    break;
                case 2:
                    RCab.setBackgroundColor(ContextCompat.getColor(getActivity(),
                            R.color.oliBar));
                    RDia.setBackgroundColor(ContextCompat.getColor(getActivity(),
                            R.color.oliApp));
                    break;
                case 3:
                    RCab.setBackgroundColor(ContextCompat.getColor(getActivity(),
                            R.color.verBar));
                    RDia.setBackgroundColor(ContextCompat.getColor(getActivity(),
                            R.color.verApp));
                    break;
                case 4:
                    RCab.setBackgroundColor(ContextCompat.getColor(getActivity(),
                            R.color.azuBar));
                    RDia.setBackgroundColor(ContextCompat.getColor(getActivity(),
                            R.color.azuApp));
                    break;
                case 5:
                    RCab.setBackgroundColor(ContextCompat.getColor(getActivity(),
                            R.color.narBar));
                    RDia.setBackgroundColor(ContextCompat.getColor(getActivity(),
                            R.color.narApp));
                    break;
                case 6:
                    RCab.setBackgroundColor(ContextCompat.getColor(getActivity(),
                            R.color.rojBar));
                    RDia.setBackgroundColor(ContextCompat.getColor(getActivity(),
                            R.color.rojApp));
                    break;
                case 7:
                    RCab.setBackgroundColor(ContextCompat.getColor(getActivity(),
                            R.color.negBar));
                    RDia.setBackgroundColor(ContextCompat.getColor(getActivity(),
                            R.color.negApp));
                    break;
                default:
                    break;
            }
            TextView TitDia = dialogView.findViewById(R.id.TitDialog);
            TitDia.setTextSize(textSize + 1);
            TitDia.setText(getString(R.string.diagPintando));

            messageView = dialogView.findViewById(R.id.Mensaje);
            messageView.setTextSize(textSize);
            builder.setView(dialogView);
            // Get the AlertDialog from create()
            progressDialog = builder.create();
            // A non-cancelable dialog keeps the user from dismissing it while the fill is running;
            // only onPostExecute closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    //endregion INICIALIZAR

    //region BOTONES

    private void setupButtonListeners() {
        //BASE DEL PINCEL
        brushSizeView.setOnClickListener(view-> showBrushSizeDialog());
        // Each mode button switches the three icons so that only its own shows as on, and sets the
        // two mode flags to match.
        pickButton.setOnClickListener(view-> selectPickMode());
        colorSelector.setOnClickListener(view-> showColorDialog());
        fillButton.setOnClickListener(view-> selectFillMode());
        brushButton.setOnClickListener(view->
        {
            brushButton.setImageResource(R.mipmap.img_sel_brush_on);
            fillButton.setImageResource(R.mipmap.img_sel_fill_off);
            pickButton.setImageResource(R.mipmap.img_sel_pick_off);
            fillMode=false;
            pickMode=false;
        });
    }

    /**
     * The seek bar starts at the current brush size and the label updates while dragging. Only the
     * OK button applies the value to brushSize and the paint; dismissing the dialog any other way
     * leaves the brush unchanged.
     */
    private void showBrushSizeDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_dibujos_tamano_pincel, null);
        SeekBar Tampin;
        TextView TitTa;
        LinearLayout RDia= dialogView.findViewById(R.id.PincelDialog);
        LinearLayout RCab = dialogView.findViewById(R.id.LayoutCabe);
        FloatingActionButton Btn;
        switch (theme) {
            case 1:
                RCab.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.blaBar));
                RDia.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.blaApp));
                break;
            case 2:
                RCab.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.oliBar));
                RDia.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.oliApp));
                break;
            case 3:
                RCab.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.verBar));
                RDia.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.verApp));
                break;
            case 4:
                RCab.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.azuBar));
                RDia.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.azuApp));
                break;
            case 5:
                RCab.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.narBar));
                RDia.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.narApp));
                break;
            case 6:
                RCab.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.rojBar));
                RDia.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.rojApp));
                break;
            case 7:
                RCab.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.negBar));
                RDia.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.negApp));
                break;
            default:
                break;
        }
        TextView TitDia = dialogView.findViewById(R.id.TitDialog);
        TitDia.setTextSize(textSize + 1);

        TitTa = dialogView.findViewById(R.id.TitTamano);
        TitTa.setTextSize(textSize);
        TitTa.setText(brushSize + " pixel");
        Tampin = dialogView.findViewById(R.id.TamPincel);
        Tampin.setProgress(brushSize);
        // Reset on each opening, so pressing OK without touching the bar reapplies the current
        // size.
        pendingBrushSize =brushSize;
        Btn = dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(),theme,Btn);
        builder.setView(dialogView);
        final AlertDialog alertDialog  = builder.create();
        alertDialog.show();
        Tampin.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {

                int resultado;
                // The listener is only attached to this seek bar, but its id is still checked
                // before anything is updated.
                if(seekBar.getId()== R.id.TamPincel) {
                    resultado= progress + 1;
                    TitTa.setText(resultado + " pixel");
                    pendingBrushSize =progress;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // called when the user first touches the SeekBar
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // called after the user finishes moving the SeekBar
            }
        });

        Btn.setOnClickListener(view ->
        {
            alertDialog.cancel();
            // Updating the paint here means the very next stroke uses the new width; the label
            // beside the canvas shows the size followed by "px".
            brushSize = pendingBrushSize;
            brushSizeView.setText(brushSize+"\npx");
            paint.setStrokeWidth(brushSize);


        });
    }

    /**
     * Pick mode: the next ACTION_UP on the image reads the pixel colour instead of drawing.
     */
    private void selectPickMode() {
        brushButton.setImageResource(R.mipmap.img_sel_brush_off);
        fillButton.setImageResource(R.mipmap.img_sel_fill_off);
        pickButton.setImageResource(R.mipmap.img_sel_pick_on);
        pickMode=true;
        fillMode=false;
    }

    /**
     * HSV colour dialog. A vertical hue strip and a saturation/value square share the hsv array,
     * which is seeded from currentColor. Touches on either control update hsv, move the markers
     * and refresh the new-colour preview, while the old-colour swatch keeps the starting colour.
     * Only the OK button copies the result into currentColor and the paint.
     */
    private void showColorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_dibujos_selcolor, null);
        LinearLayout RDia = dialogView.findViewById(R.id.SelcolorDialog);
        LinearLayout RCab = dialogView.findViewById(R.id.LayoutCabe);
        FloatingActionButton Btn;
        final View vHue;
        final ClsSelcolorSquare vSatVal;
        final ImageView cursor;
        final View oldc;
        final View newc;
        final ImageView target;
        final ViewGroup vContainer;
        // An array is used so the lambdas and anonymous classes below can change its contents
        // while the variable itself stays effectively final.
        float[] hsv = new float[3];
        switch (theme) {
            case 1:
                RCab.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.blaBar));
                RDia.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.blaApp));
                break;
            case 2:
                RCab.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.oliBar));
                RDia.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.oliApp));
                break;
            case 3:
                RCab.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.verBar));
                RDia.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.verApp));
                break;
            case 4:
                RCab.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.azuBar));
                RDia.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.azuApp));
                break;
            case 5:
                RCab.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.narBar));
                RDia.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.narApp));
                break;
            case 6:
                RCab.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.rojBar));
                RDia.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.rojApp));
                break;
            case 7:
                RCab.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.negBar));
                RDia.setBackgroundColor(ContextCompat.getColor(getActivity(),
                        R.color.negApp));
                break;
            default:
                break;
        }
        TextView TitDia = dialogView.findViewById(R.id.TitDialog);
        TitDia.setTextSize(textSize + 1);

        Btn = dialogView.findViewById(R.id.FabOk);
        AppUtils.setFabBackgroundTint(getActivity(),theme,Btn);

        vHue = dialogView.findViewById(R.id.ambilwarna_viewHue);
        vSatVal = dialogView.findViewById(R.id.ambilwarna_viewSatBri);
        cursor = dialogView.findViewById(R.id.ambilwarna_cursor);
        oldc = dialogView.findViewById(R.id.ambilwarna_oldColor);
        newc= dialogView.findViewById(R.id.ambilwarna_newColor);
        target = dialogView.findViewById(R.id.ambilwarna_target);
        vContainer = dialogView.findViewById(R.id.ambilwarna_viewContainer);
        Color.colorToHSV(currentColor, hsv);

        vSatVal.setHue(hsv[0]);
        oldc.setBackgroundColor(currentColor);
        newc.setBackgroundColor(currentColor);



        builder.setView(dialogView);
        final AlertDialog alertDialog  = builder.create();
        alertDialog.show();

        // The markers cannot be placed until the dialog's views have been measured, so their first
        // placement waits for a global layout pass.
        ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                float x1;
                float v;
                float s;
                RelativeLayout.LayoutParams lp;
                //cursor
                x1 = vHue.getMeasuredHeight() - (hsv[0] * vHue.getMeasuredHeight() / 360);
                if (x1 == vHue.getMeasuredHeight())
                    x1 = 0;
                lp = (RelativeLayout.LayoutParams)cursor.getLayoutParams();
                // The cursor is centred on the strip's left edge and on the hue position. Margins
                // are measured inside the container's padding, so that padding is subtracted.
                lp.leftMargin = (int) (vHue.getLeft() - Math.floor(cursor.getMeasuredWidth()/2) - vContainer.getPaddingLeft());
                lp.topMargin = (int) (vHue.getTop() + x1 - Math.floor(cursor.getMeasuredHeight()/2) - vContainer.getPaddingTop());
                cursor.setLayoutParams(lp);

                //target
                v = hsv[1] * vSatVal.getMeasuredWidth();
                s = (1 - hsv[2]) * vSatVal.getMeasuredHeight();
                lp = (RelativeLayout.LayoutParams)target.getLayoutParams();
                lp.leftMargin = (int) (vSatVal.getLeft() + v - Math.floor(target.getMeasuredWidth()/2) - vContainer.getPaddingLeft());
                lp.topMargin = (int) (vSatVal.getTop() + s - Math.floor(target.getMeasuredHeight()/2) - vContainer.getPaddingTop());
                target.setLayoutParams(lp);


                // Removing the listener makes the initial placement run once; later moves are
                // handled by the touch listeners.
                vContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

        };
        vContainer.getViewTreeObserver().addOnGlobalLayoutListener(listener);


        // Down, move and up all set the hue, so both taps and drags work; other actions return
        // false and are not consumed.
        vHue.setOnTouchListener((v, event) ->
        {

            if (event.getAction() == MotionEvent.ACTION_MOVE ||
                    event.getAction() == MotionEvent.ACTION_DOWN ||
                    event.getAction() == MotionEvent.ACTION_UP) {

                float y = event.getY();

                if (y < 0)
                    y = 0;

                if (y > vHue.getMeasuredHeight())
                    y = vHue.getMeasuredHeight() - 0.001f; // to avoid looping from end to start.


                // With a 300 px strip, y = 150 gives 360 - 1.2*150 = 180, and y = 0 gives 360,
                // which is folded to 0. After clamping y to the strip, hue stays in the range from
                // 0 up to below 360.
                float hue = 360f - 360f / vHue.getMeasuredHeight() * y;
                if (hue == 360)
                    hue = 0;
                hsv[0] = hue;

                //Actualiza el color
                vSatVal.setHue(hsv[0]);

                //cursor
                float x1 = vHue.getMeasuredHeight() - (hsv[0] * vHue.getMeasuredHeight() / 360);
                if (x1 == vHue.getMeasuredHeight())
                    x1 = 0;
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)cursor.getLayoutParams();
                lp.leftMargin = (int) (vHue.getLeft() - Math.floor(cursor.getMeasuredWidth()/2) - vContainer.getPaddingLeft());
                lp.topMargin = (int) (vHue.getTop() + x1 - Math.floor(cursor.getMeasuredHeight()/2) - vContainer.getPaddingTop());
                cursor.setLayoutParams(lp);

                //Actualiza el color vista previa
                newc.setBackgroundColor(Color.parseColor(String.format("#%06X", (0xFFFFFF & Color.HSVToColor(hsv)))));



                return true;
            }
            return false;
        });

        vSatVal.setOnTouchListener(new View.OnTouchListener()
        {

            @Override
            public boolean onTouch(View view, MotionEvent event)
            {

                if (event.getAction() == MotionEvent.ACTION_MOVE ||
                        event.getAction() == MotionEvent.ACTION_DOWN ||
                        event.getAction() == MotionEvent.ACTION_UP) {

                    // Touches outside the square are clamped to its edges, so saturation and value
                    // stay between 0 and 1.
                    float x = event.getX();
                    float y = event.getY();

                    if (x < 0)
                        x = 0;

                    if (x > vSatVal.getMeasuredWidth())
                        x = vSatVal.getMeasuredWidth();

                    if (y < 0)
                        y = 0;

                    if (y > vSatVal.getMeasuredHeight())
                        y = vSatVal.getMeasuredHeight();



                    // With a 200x100 square, a touch at (50, 25) gives saturation 50/200 = 0.25
                    // and value 1 - 25/100 = 0.75.
                    hsv[1] = 1f / vSatVal.getMeasuredWidth() * x;
                    hsv[2] = 1f - 1f / vSatVal.getMeasuredHeight() * y;

                    //target
                    float v = hsv[1] * vSatVal.getMeasuredWidth();
                    float s = (1 - hsv[2]) * vSatVal.getMeasuredHeight();
                    RelativeLayout.LayoutParams lp;
                    lp = (RelativeLayout.LayoutParams)target.getLayoutParams();
                    lp.leftMargin = (int) (vSatVal.getLeft() + v - Math.floor(target.getMeasuredWidth()/2) - vContainer.getPaddingLeft());
                    lp.topMargin = (int) (vSatVal.getTop() + s - Math.floor(target.getMeasuredHeight()/2) - vContainer.getPaddingTop());
                    target.setLayoutParams(lp);

                    newc.setBackgroundColor(Color.parseColor(String.format("#%06X", (0xFFFFFF & Color.HSVToColor(hsv)))));

                    return true;
                }
                return false;
            }
        });

        Btn.setOnClickListener(view ->
        {
            alertDialog.cancel();

            // The chosen colour is stored opaque by the same alpha-dropping step used for the
            // preview.
            currentColor= Color.parseColor(String.format("#%06X", (0xFFFFFF & Color.HSVToColor(hsv))));
            paint.setColor(currentColor);
            colorSelector.setBackgroundColor(currentColor);

        });
    }

    /**
     * Fill mode: the next ACTION_UP inside the image starts a flood fill from that point.
     */
    private void selectFillMode() {
            brushButton.setImageResource(R.mipmap.img_sel_brush_off);
            fillButton.setImageResource(R.mipmap.img_sel_fill_on);
            pickButton.setImageResource(R.mipmap.img_sel_pick_off);
            fillMode=true;
            pickMode=false;
    }


    //endregion BOTONES

    //region GRABAR
    private void saveDrawing(){
        // The save hides the keyboard, updates the row, calls the AppUtils sync helpers,
        // overwrites the image file and then notifies the listener, in that order.
        String fechaHora;
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(titleField.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
        File file;
        OutputStream fos;

        //Obtenemos fecha y hora del sistema
        Date dNow = new Date();
        // Locale.US keeps the digits in the compact timestamp ASCII regardless of the device
        // locale.
        SimpleDateFormat ft = new SimpleDateFormat("yyyyMMddHHmmss",Locale.US);
        fechaHora = ft.format(dNow);
        String textoTitulo= titleField.getText().toString();
        // Apostrophes are swapped for acute accents before storing; loadDrawing reverses the swap.
        textoTitulo = textoTitulo.replace("'", "´");
        if(encrypted){
            try {
                // With encryption enabled, the title is stored encrypted with the key read in
                // loadPreferences.
                textoTitulo=CryptoUtil.encryptAes(encryptionKey,textoTitulo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // The preference decides whether the date and time columns are also rewritten; the title
        // and timeStamp are updated in both branches.
        if (updateDates){
            SimpleDateFormat fFe = new SimpleDateFormat("dd/MM/yyyy",Locale.US);
            SimpleDateFormat fHo= new SimpleDateFormat("HH:mm",Locale.US);

            String formattedFe= fFe.format(dNow);
            // The day/month/year string passes through AppUtils.formatDateLabel before it is
            // stored.
            formattedFe=AppUtils.formatDateLabel(formattedFe);
            String formattedHo = fHo.format(dNow);
            db.execSQL("UPDATE tDibujos SET titulo = ?,"
                    + " fecha = ?, hora = ?"
                    + ", timeStamp=? WHERE codDib=?",
                    new Object[]{textoTitulo, formattedFe, formattedHo, fechaHora, drawingCode});
        }else {
            db.execSQL("UPDATE tDibujos SET titulo = ?, timeStamp=? WHERE codDib=?",
                    new Object[]{textoTitulo, fechaHora, drawingCode});
        }

        DatabaseManager.getInstance().closeDatabase();
        AppUtils.markSincroSynced(getActivity().getApplicationContext());
        AppUtils.markImgDibSynced(getActivity());
        try {
            // The image is written over the file setupCanvas read, so the saved picture has the
            // scaled-down size and fits the view without shrinking on the next load.
            file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/dib/" + drawingCode);
            fos = new FileOutputStream(file);
            // JPEG at quality 80 is lossy, so each save recompresses the pixels. Any exception
            // while writing is printed and does not stop the listener call below.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The host activity is notified even if the image write failed.
        listener.onDrawingSaved();
    }
    //endregion GRABAR

    //region RESTO
    @Override // androidx.fragment.app.Fragment
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is shared with another screen; its search item is hidden here when present.
        inflater.inflate(R.menu.menu_dibujos_edita, menu);
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem mi =menu.findItem(R.id.BuscarDibujo);
        if(mi!=null){
            mi.setVisible(false);
        }
    }

    @Override // androidx.fragment.app.Fragment
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the accept item saves; every item is still passed to the superclass.
        if (item.getItemId() == R.id.AceptarDibujo) {
            saveDrawing();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override // androidx.fragment.app.Fragment
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        // The host activity must implement DrawingSavedListener, or creation fails immediately
        // with IllegalStateException instead of failing later at save time.
        if (activity instanceof DrawingSavedListener) {
            listener = (DrawingSavedListener) activity;
        } else {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
    }

    @Override // androidx.fragment.app.Fragment
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_dibujos_edita, container, false);
    }

    @Override // androidx.fragment.app.Fragment
    public void onDetach() {
        super.onDetach();
        // Going back to the no-op callback keeps a late save from calling into the detached
        // activity.
        listener = EMPTY_LISTENER;
    }
    //endregion RESTO
}
