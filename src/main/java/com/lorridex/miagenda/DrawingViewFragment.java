/*
 * Shows one stored drawing (its title, date, time, group, color band and image file) and lets the
 * user recolor it, move it to a group, share it, export it as a PDF, delete it, or swipe to the
 * drawing before or after it. onActivityCreated runs the setup steps in a fixed order: database,
 * the "COD" argument, view lookups, preferences, then the record itself and the touch and click
 * listeners. Each change rewrites the tDibujos row with a fresh timestamp, calls the AppUtils sync
 * markers, and reports to the hosting activity through DrawingActionListener with an action string
 * such as "update", "edita", "eliminado", "anterior" or "siguiente". Navigation and deletion walk
 * the same ordering: posicion over all drawings when the group preference is "000000", otherwise
 * posGrp within that one group.
 */
package com.lorridex.miagenda;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import crl.android.pdfwriter.PDFWriter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DrawingViewFragment extends Fragment {

    /**
     * Key of the tDibujos row (codDib) and also the file name, with no extension, of the image
     * under the app's external Pictures directory in "/dib/". deleteDrawing overwrites it with the
     * neighbour to show next, which is null when no other drawing remains.
     */
    private String drawingCode;
    /**
     * Group filter read from the "DibujosCodGrp" preference, defaulting to "000000". That value is
     * the code loadGroups gives its first, all-drawings entry; any other value limits navigation
     * and delete renumbering to rows with that codGrp.
     */
    private String groupCode;
    /**
     * Background color number read from column 4 of the row and changed by the color and group
     * pickers. Only 1 to 30 have a matching background; any other value leaves the band's
     * background as it was.
     */
    private int colorIndex;
    /**
     * Base text size from the "tamanoTexto" preference; every other size is an offset from it.
     * With the default 16 the title gets 18, date, time and group get 12, dialog titles 17 and the
     * delete message 16.
     */
    private int textSize;
    /**
     * Theme number from the "temaApp" preference. Dialog headers and bodies are recolored only for
     * 1 to 7, and the FAB tints and the color 1 background are also derived from it through
     * AppUtils.
     */
    private int themeIndex;
    /**
     * When true, titles and group names go through CryptoUtil on read and write; dates, times and
     * codes are used as stored.
     */
    private boolean isEncrypted;
    /**
     * Key taken from the "KeyEncript" preference after AppUtils.decodeText; it is only used while
     * isEncrypted is true.
     */
    private String encryptionKey;

    private TextView titleView;
    private TextView dateView;
    private TextView timeView;
    private TextView groupView;
    private ImageView drawingImageView;
    private LinearLayout colorLayout;
    private LinearLayout screenLayout;
    private FloatingActionButton folderFab;
    private FloatingActionButton editFab;

    /**
     * True only when loadDrawing found the image file. It gates the edit button and the share and
     * PDF menu items, while recolor, regroup and delete stay available for a record with no file.
     */
    private boolean hasImage;

    /**
     * Listener that ignores every call. mCallback starts as this and is reset to it in onDetach,
     * so a dialog or gesture that fires while no activity is attached calls nothing instead of
     * hitting a null field.
     */
    private static DrawingActionListener NOOP = (code, action) -> {};
    private DrawingActionListener mCallback = NOOP;

    /**
     * Implemented by the hosting activity, which receives a drawing code and an action string and
     * decides what to display next. onCreate refuses to run if the activity does not implement it.
     */
    interface DrawingActionListener {
        void onDrawingAction(String drawingCode, String action);
    }

    /**
     * Relies on getView(), so it can only run after onCreateView has returned the inflated layout;
     * loadPreferences and loadDrawing write into these views and therefore must come after it.
     */
    private void bindViews() {
        colorLayout = (LinearLayout) getView().findViewById(R.id.LayoutColor);
        screenLayout = (LinearLayout) getView().findViewById(R.id.Pantalla);
        titleView = (TextView) getView().findViewById(R.id.TitDibujo);
        dateView = (TextView) getView().findViewById(R.id.TxtFecha);
        timeView = (TextView) getView().findViewById(R.id.TxtHora);
        drawingImageView = (ImageView) getView().findViewById(R.id.ImgDibujo);
        groupView = (TextView) getView().findViewById(R.id.TxtGrupo);
        folderFab = (FloatingActionButton) getView().findViewById(R.id.FabToCarpeta);
        editFab = (FloatingActionButton) getView().findViewById(R.id.FabEdit);
    }

    /**
     * Fills the header from the first tDibujos row whose codDib equals drawingCode, then loads the
     * image file on its own. Columns are read by index from SELECT *, so 1 title, 2 date, 3 time,
     * 4 color and 9 group name depend on the table's column order. It runs at setup and again
     * after a group change to refresh the header.
     */
    private void loadDrawing() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM tDibujos WHERE codDib = '" + drawingCode + "' ", null);
        if (cursor.moveToFirst()) {
            String date = cursor.getString(2);
            dateView.setText(date);
            String time = cursor.getString(3);
            timeView.setText(time);
            String title = cursor.getString(1);
            String group = cursor.getString(9);
            // Each field is decrypted in its own try block, so if the title fails it keeps its
            // stored text and the group is still tried, and the reverse.
            if (isEncrypted) {
                try {
                    title = CryptoUtil.decryptHex(encryptionKey, title);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    group = CryptoUtil.decryptHex(encryptionKey, group);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Apostrophes are stored as acute accents
            title = title.replace("´", "'");
            // Same reversal for the group name; showGroupPicker does the opposite replacement
            // before writing nomGrp.
            group = group.replace("´", "'");
            titleView.setText(title);
            groupView.setText(group);
            // Color 1 takes a theme-dependent background from AppUtils, while 2 to 30 map to the
            // drawable with the same two-digit number, e.g. 7 selects
            // lst_fondo_item_color07_espera.
            colorIndex = cursor.getInt(4);
            switch (colorIndex) {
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
            // The cursor and database are released here, inside the branch for a found row.
            cursor.close();
            DatabaseManager.getInstance().closeDatabase();
        }
        // The image lookup runs even when no row matched; the path is the Pictures directory plus
        // "/dib/" plus drawingCode.
        File imgDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imgFile = new File(imgDir + "/dib/" + drawingCode);
        if (imgFile.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 1 decodes the bitmap at full resolution, with no downsampling.
            options.inSampleSize = 1;
            Bitmap bitmap = BitmapFactory.decodeFile(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/dib/" + drawingCode, options);
            drawingImageView.setImageBitmap(bitmap);
            hasImage = true;
        } else {
            hasImage = false;
        }
    }

    /**
     * The edit button does nothing until an image was loaded; the folder button opens the group
     * picker either way.
     */
    private void setupListeners() {
        editFab.setOnClickListener(v -> {
            if (hasImage) {
                editDrawing();
            }
        });
        folderFab.setOnClickListener(v -> showGroupPicker());
    }

    /**
     * Reads the "COD" argument the fragment was created with; it must run before loadDrawing,
     * which looks the row and file up by this code.
     */
    private void readArguments() {
        drawingCode = getArguments().getString("COD");
    }

    /**
     * Copies the image into the cache directory with a ".jpg" suffix, exposes it through the app's
     * FileProvider authority and builds a send intent for it. Instead of the system chooser it
     * lists every activity that resolves that intent in a themed dialog, and a tap sends the
     * intent to the chosen package.
     */
    private void shareDrawing() {
        String title = titleView.getText().toString();
        ArrayList<Uri> uris = new ArrayList<>();
        File sourceFile = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/dib/" + drawingCode);
        File destFile = new File(getActivity().getCacheDir(), drawingCode + ".jpg");
        try {
            // If the copy throws, the URI list stays empty and the dialog still opens with an
            // intent that carries no stream.
            AppUtils.copyFile(sourceFile, destFile);
            Uri uri = FileProvider.getUriForFile(getActivity(), "com.lorridex.miagenda.provider", destFile);
            uris.add(uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        // The read grant lets the receiving app open the content URI without access to the app's
        // own storage.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        shareIntent.setType("image/jpeg");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_compartir, null);
        LinearLayout dialogLayout = (LinearLayout) dialogView.findViewById(R.id.CompartirDialog);
        LinearLayout headerLayout = (LinearLayout) dialogView.findViewById(R.id.LayoutCabe);
        switch (themeIndex) {
            case 1:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }
        TextView titleView = (TextView) dialogView.findViewById(R.id.TitDialog);
        // The dialog title is one point larger than the base size, e.g. 17 for the default 16.
        titleView.setTextSize(textSize + 1);
        ListView listView = (ListView) dialogView.findViewById(R.id.LstDialog);
        PackageManager pm = getActivity().getPackageManager();
        // Only activities matching the built intent (multiple send of image/jpeg) are returned,
        // then sorted by their display label.
        List<ResolveInfo> activities = pm.queryIntentActivities(shareIntent, 0);
        Collections.sort(activities, new ResolveInfo.DisplayNameComparator(pm));
        ArrayList<ListItemData> dataList = new ArrayList<>();
        for (ResolveInfo resolveInfo : activities) {
            ListItemData item = new ListItemData();
            try {
                // loadLabel returns a CharSequence; a label that is not a String makes the cast
                // throw, and that entry is listed with an empty title.
                item.setTitle((String) resolveInfo.activityInfo.loadLabel(pm));
            } catch (Exception e) {
                item.setTitle("");
            }
            // The package name is kept as the subtitle because the click handler reads it back to
            // target the intent.
            item.setSubtitle(resolveInfo.activityInfo.packageName);
            item.setIcon(resolveInfo.activityInfo.loadIcon(pm));
            dataList.add(item);
        }
        listView.setAdapter(new ShareListAdapter(getActivity(), dataList));
        builder.setView(dialogView);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // The listener is attached after the dialog is shown. The dialog is cancelled first, then
        // setPackage limits resolution of the same intent to the chosen app before it is started.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            alertDialog.cancel();
            ListItemData selectedItem = (ListItemData) listView.getItemAtPosition(position);
            String packageName = selectedItem.getSubtitle();
            shareIntent.setPackage(packageName);
            startActivity(shareIntent);
        });
    }

    /**
     * Writes the current colorIndex and a 14-digit yyyyMMddHHmmss timestamp to the row; Locale.US
     * keeps the digits ASCII whatever the device locale. It then updates the sync markers and
     * tells the activity "update" with this drawing's code.
     */
    private void saveDrawingChanges() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Date currentDate = new Date();
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(currentDate);
        String updateQuery = "UPDATE tDibujos SET color='" + colorIndex + "', timeStamp='" + timestamp + "' WHERE codDib = '" + drawingCode + "'";
        db.execSQL(updateQuery);
        DatabaseManager.getInstance().closeDatabase();
        AppUtils.markSincroSynced(getActivity().getApplicationContext());
        mCallback.onDrawingAction(drawingCode, "update");
    }

    /**
     * Installs the gestures on the screen layout: a single tap opens ActivityFotoZoom with the
     * full image path as "PATH", a right swipe moves to the next drawing and a left swipe to the
     * previous one.
     */
    private void setupZoomGesture() {
        screenLayout.setOnTouchListener(new SwipeTouchListener(getActivity(), true) {
            @Override
            public void onSingleTap() {
                Intent intent = new Intent(DrawingViewFragment.this.getActivity(), ActivityFotoZoom.class);
                intent.putExtra("PATH", DrawingViewFragment.this.getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/dib/" + drawingCode);
                DrawingViewFragment.this.startActivity(intent);
            }

            @Override
            public void onSwipeRight() {
                goToNext();
            }

            @Override
            public void onSwipeLeft() {
                goToPrevious();
            }
        });
    }

    /**
     * Opens a themed dialog holding 30 color tiles, Color_01 to Color_30. Each tile cancels the
     * dialog, stores its own number in colorIndex, repaints the band the same way loadDrawing
     * would and saves, so the number written equals the tile chosen.
     */
    private void showColorPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_colores_fondo, null);
        LinearLayout dialogLayout = (LinearLayout) dialogView.findViewById(R.id.ColorFondoDialog);
        LinearLayout headerLayout = (LinearLayout) dialogView.findViewById(R.id.LayoutCabe);
        switch (themeIndex) {
            case 1:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }
        TextView titleView = (TextView) dialogView.findViewById(R.id.TitDialog);
        titleView.setTextSize(textSize + 1);
        LinearLayout color01 = (LinearLayout) dialogView.findViewById(R.id.Color_01);
        LinearLayout color02 = (LinearLayout) dialogView.findViewById(R.id.Color_02);
        LinearLayout color03 = (LinearLayout) dialogView.findViewById(R.id.Color_03);
        LinearLayout color04 = (LinearLayout) dialogView.findViewById(R.id.Color_04);
        LinearLayout color05 = (LinearLayout) dialogView.findViewById(R.id.Color_05);
        LinearLayout color06 = (LinearLayout) dialogView.findViewById(R.id.Color_06);
        LinearLayout color07 = (LinearLayout) dialogView.findViewById(R.id.Color_07);
        LinearLayout color08 = (LinearLayout) dialogView.findViewById(R.id.Color_08);
        LinearLayout color09 = (LinearLayout) dialogView.findViewById(R.id.Color_09);
        LinearLayout color10 = (LinearLayout) dialogView.findViewById(R.id.Color_10);
        LinearLayout color11 = (LinearLayout) dialogView.findViewById(R.id.Color_11);
        LinearLayout color12 = (LinearLayout) dialogView.findViewById(R.id.Color_12);
        LinearLayout color13 = (LinearLayout) dialogView.findViewById(R.id.Color_13);
        LinearLayout color14 = (LinearLayout) dialogView.findViewById(R.id.Color_14);
        LinearLayout color15 = (LinearLayout) dialogView.findViewById(R.id.Color_15);
        LinearLayout color16 = (LinearLayout) dialogView.findViewById(R.id.Color_16);
        LinearLayout color17 = (LinearLayout) dialogView.findViewById(R.id.Color_17);
        LinearLayout color18 = (LinearLayout) dialogView.findViewById(R.id.Color_18);
        LinearLayout color19 = (LinearLayout) dialogView.findViewById(R.id.Color_19);
        LinearLayout color20 = (LinearLayout) dialogView.findViewById(R.id.Color_20);
        LinearLayout color21 = (LinearLayout) dialogView.findViewById(R.id.Color_21);
        LinearLayout color22 = (LinearLayout) dialogView.findViewById(R.id.Color_22);
        LinearLayout color23 = (LinearLayout) dialogView.findViewById(R.id.Color_23);
        LinearLayout color24 = (LinearLayout) dialogView.findViewById(R.id.Color_24);
        LinearLayout color25 = (LinearLayout) dialogView.findViewById(R.id.Color_25);
        LinearLayout color26 = (LinearLayout) dialogView.findViewById(R.id.Color_26);
        LinearLayout color27 = (LinearLayout) dialogView.findViewById(R.id.Color_27);
        LinearLayout color28 = (LinearLayout) dialogView.findViewById(R.id.Color_28);
        LinearLayout color29 = (LinearLayout) dialogView.findViewById(R.id.Color_29);
        LinearLayout color30 = (LinearLayout) dialogView.findViewById(R.id.Color_30);
        builder.setView(dialogView);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        color01.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 1;
            // Tile 1 uses the theme-dependent background, matching case 1 in loadDrawing so a
            // reload shows the same color.
            AppUtils.setWaitingItemBackground(themeIndex, colorLayout);
            saveDrawingChanges();
        });
        color02.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 2;
            // Tiles 2 to 30 each pair their number with the drawable of the same number, the same
            // pairing loadDrawing uses.
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color02_espera);
            saveDrawingChanges();
        });
        color03.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 3;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color03_espera);
            saveDrawingChanges();
        });
        color04.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 4;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color04_espera);
            saveDrawingChanges();
        });
        color05.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 5;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color05_espera);
            saveDrawingChanges();
        });
        color06.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 6;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color06_espera);
            saveDrawingChanges();
        });
        color07.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 7;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color07_espera);
            saveDrawingChanges();
        });
        color08.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 8;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color08_espera);
            saveDrawingChanges();
        });
        color09.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 9;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color09_espera);
            saveDrawingChanges();
        });
        color10.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 10;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color10_espera);
            saveDrawingChanges();
        });
        color11.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 11;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color11_espera);
            saveDrawingChanges();
        });
        color12.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 12;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color12_espera);
            saveDrawingChanges();
        });
        color13.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 13;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color13_espera);
            saveDrawingChanges();
        });
        color14.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 14;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color14_espera);
            saveDrawingChanges();
        });
        color15.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 15;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color15_espera);
            saveDrawingChanges();
        });
        color16.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 16;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color16_espera);
            saveDrawingChanges();
        });
        color17.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 17;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color17_espera);
            saveDrawingChanges();
        });
        color18.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 18;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color18_espera);
            saveDrawingChanges();
        });
        color19.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 19;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color19_espera);
            saveDrawingChanges();
        });
        color20.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 20;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color20_espera);
            saveDrawingChanges();
        });
        color21.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 21;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color21_espera);
            saveDrawingChanges();
        });
        color22.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 22;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color22_espera);
            saveDrawingChanges();
        });
        color23.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 23;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color23_espera);
            saveDrawingChanges();
        });
        color24.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 24;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color24_espera);
            saveDrawingChanges();
        });
        color25.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 25;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color25_espera);
            saveDrawingChanges();
        });
        color26.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 26;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color26_espera);
            saveDrawingChanges();
        });
        color27.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 27;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color27_espera);
            saveDrawingChanges();
        });
        color28.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 28;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color28_espera);
            saveDrawingChanges();
        });
        color29.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 29;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color29_espera);
            saveDrawingChanges();
        });
        color30.setOnClickListener(v -> {
            alertDialog.cancel();
            colorIndex = 30;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color30_espera);
            saveDrawingChanges();
        });
    }

    /**
     * Only notifies the activity with "edita"; the editing itself happens elsewhere.
     */
    private void editDrawing() {
        mCallback.onDrawingAction(drawingCode, "edita");
    }

    /**
     * Lists the entries from loadGroups in a themed dialog. A tap moves this drawing into the
     * chosen group by rewriting codGrp, nomGrp, posGrp, color and timestamp, then rereads the
     * header and notifies "update" with an empty code.
     */
    private void showGroupPicker() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_grupos_seleccionar, null);
        LinearLayout dialogLayout = (LinearLayout) dialogView.findViewById(R.id.GruposSeleccionarDialog);
        LinearLayout headerLayout = (LinearLayout) dialogView.findViewById(R.id.LayoutCabe);
        switch (themeIndex) {
            case 1:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }
        TextView titleView = (TextView) dialogView.findViewById(R.id.TitDialog);
        titleView.setTextSize(textSize + 1);
        ListView listView = (ListView) dialogView.findViewById(R.id.LstDialog);
        ArrayList<DiaryEntry3> groups = loadGroups();
        listView.setAdapter(new GroupListAdapter(getActivity(), groups));
        builder.setView(dialogView);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        listView.setOnItemClickListener((parent, view, position, id) -> {
            alertDialog.cancel();
            DiaryEntry3 selectedGroup = (DiaryEntry3) listView.getItemAtPosition(position);
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            String groupName = selectedGroup.getText();
            // DiaryEntry3 carries the group code in its image path field and the group's color in
            // its position field, as filled in by loadGroups.
            String selectedGroupCode = selectedGroup.getImagePath();
            // The drawing takes on the chosen group's color, so a move also changes its
            // background.
            int selectedColor = selectedGroup.getPosition();
            int newPosition;
            if (selectedGroupCode.equals("000000")) {
                // "All" entry: detach the drawing from any group
                groupName = "";
                selectedGroupCode = "";
                selectedColor = 1;
                newPosition = 0;
            } else {
                // Appends the drawing at the end of the chosen group: with 3 non-deleted drawings
                // carrying that codGrp, newPosition is 4.
                Cursor cursor = db.rawQuery("SELECT codDib FROM tDibujos WHERE isDel='false' AND codGrp ='" + selectedGroupCode + "'", null);
                newPosition = cursor.getCount() + 1;
                cursor.close();
            }
            // Apostrophes become acute accents before the name is placed inside the quoted SQL
            // literal; loadDrawing and loadGroups turn them back.
            groupName = groupName.replace("'", "´");
            String encryptedGroupName = groupName;
            if (isEncrypted) {
                try {
                    // If encryption throws, the plain name is written to nomGrp.
                    encryptedGroupName = CryptoUtil.encryptAes(encryptionKey, groupName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Date currentDate = new Date();
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(currentDate);
            // For the all-drawings entry this stores an empty codGrp and nomGrp, posGrp 0 and
            // color 1.
            String updateQuery = "UPDATE tDibujos SET codGrp = '" + selectedGroupCode + "', nomGrp = '" + encryptedGroupName + "', posGrp = '" + newPosition + "', color = '" + selectedColor + "', timeStamp='" + timestamp + "' WHERE codDib='" + drawingCode + "'";
            db.execSQL(updateQuery);
            DatabaseManager.getInstance().closeDatabase();
            AppUtils.markSincroSynced(getActivity().getApplicationContext());
            // Rereads the row so the header shows the new group name and color before the activity
            // is told.
            loadDrawing();
            mCallback.onDrawingAction("", "update");
        });
    }

    /**
     * Asks for confirmation in a themed dialog. On OK it finds this drawing's neighbours in the
     * current ordering, soft-deletes the row, renumbers the remaining rows, removes the image
     * file, updates both sync markers and tells the activity which drawing to show instead.
     */
    private void deleteDrawing() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_eliminar, null);
        LinearLayout dialogLayout = (LinearLayout) dialogView.findViewById(R.id.EliminarDialog);
        LinearLayout headerLayout = (LinearLayout) dialogView.findViewById(R.id.LayoutCabe);
        switch (themeIndex) {
            case 1:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
                break;
            case 2:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
                break;
            case 3:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
                break;
            case 4:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
                break;
            case 5:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
                break;
            case 6:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
                break;
            case 7:
                headerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
                dialogLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
                break;
        }
        TextView titleView = (TextView) dialogView.findViewById(R.id.TitDialog);
        titleView.setTextSize(textSize + 1);
        titleView.setText(getString(R.string.titEliDibujo));
        TextView messageView = (TextView) dialogView.findViewById(R.id.TxtMensaje);
        messageView.setTextSize(textSize);
        messageView.setText(getString(R.string.titEliDibujo));
        FloatingActionButton okFab = (FloatingActionButton) dialogView.findViewById(R.id.FabOk);
        // The OK button gets the same theme tint as the fragment's own buttons.
        AppUtils.setFabBackgroundTint(getActivity(), themeIndex, okFab);
        builder.setView(dialogView);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        okFab.setOnClickListener(v -> {
            alertDialog.cancel();
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor cursor;
            if (groupCode.equals("000000")) {
                // With "000000" the neighbours come from the overall posicion order; otherwise
                // only this group's rows in posGrp order are scanned.
                cursor = db.rawQuery("SELECT codDib FROM tDibujos WHERE isDel = 'false' ORDER BY posicion", null);
            } else {
                cursor = db.rawQuery("SELECT codDib FROM tDibujos WHERE codGrp  ='" + groupCode + "' AND isDel = 'false' ORDER BY posGrp", null);
            }
            // Find the neighbours of the drawing so another one can be shown after deleting it
            boolean found = false;
            // With the order A, B, C and B deleted, previous ends as A and next as C, so C is
            // shown. Deleting C leaves next null and previous B, so B is shown. Deleting the only
            // drawing leaves both null.
            String nextDrawingCode = null;
            String previousDrawingCode = null;
            if (cursor.moveToFirst()) {
                boolean afterCurrent = false;
                do {
                    String currentDrawingCode = cursor.getString(0);
                    if (afterCurrent) {
                        nextDrawingCode = currentDrawingCode;
                        found = true;
                        break;
                    }
                    if (currentDrawingCode.equals(drawingCode)) {
                        afterCurrent = true;
                    }
                    if (!afterCurrent) {
                        // Previous is only updated before the current row is reached, so it ends
                        // up holding the row directly before it.
                        previousDrawingCode = cursor.getString(0);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            Date currentDate = new Date();
            String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(currentDate);
            // The row is kept, not removed: isDel 'true' drops it from every query that filters
            // isDel='false', and both positions are set to 0.
            String updateQuery = "UPDATE tDibujos SET timeStamp='" + timestamp + "', isDel='true', posicion = '0', posGrp = '0' WHERE codDib='" + drawingCode + "'";
            db.execSQL(updateQuery);
            // Renumbers posicion from 1 over all remaining drawings in their old order, closing
            // the gap: A=1, B=2, C=3 with B deleted becomes A=1, C=2. Every rewritten row gets the
            // same timestamp as the deletion.
            cursor = db.rawQuery("SELECT codDib FROM tDibujos WHERE isDel='false' ORDER BY posicion", null);
            if (cursor.moveToFirst()) {
                int position = 1;
                do {
                    String updatePositionQuery = "UPDATE tDibujos SET posicion='" + position + "', timeStamp='" + timestamp + "' WHERE codDib='" + cursor.getString(0) + "'";
                    db.execSQL(updatePositionQuery);
                    position++;
                } while (cursor.moveToNext());
            }
            cursor.close();
            // posGrp is renumbered only when a specific group is being viewed, and only within
            // that group.
            if (!groupCode.equals("000000")) {
                cursor = db.rawQuery("SELECT codDib FROM tDibujos WHERE isDel='false' AND codGrp ='" + groupCode + "' ORDER BY posGrp", null);
                if (cursor.moveToFirst()) {
                    // Starts at 0 and is incremented before use, so the first row in the group
                    // gets 1.
                    int groupPosition = 0;
                    do {
                        String drawingCodeForGroup = cursor.getString(0);
                        groupPosition++;
                        String updateGroupPositionQuery = "UPDATE tDibujos SET posGrp='" + groupPosition + "', timeStamp='" + timestamp + "' WHERE codDib='" + drawingCodeForGroup + "'";
                        db.execSQL(updateGroupPositionQuery);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            DatabaseManager.getInstance().closeDatabase();
            // The image file is removed only after the database work is finished and the database
            // is closed.
            File imageFile = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/dib/" + drawingCode);
            if (imageFile.exists()) {
                imageFile.delete();
            }
            AppUtils.markSincroSynced(getActivity().getApplicationContext());
            AppUtils.markImgDibSynced(getActivity());
            // The following drawing is preferred; the preceding one is used only when the deleted
            // drawing was last in the ordering.
            if (found) {
                drawingCode = nextDrawingCode;
            } else {
                drawingCode = previousDrawingCode;
            }
            mCallback.onDrawingAction(drawingCode, "eliminado");
        });
    }

    /**
     * Copies the preferences into fields and applies sizes and FAB tints to the already bound
     * views. It must follow bindViews, and it must precede loadDrawing, which uses the theme,
     * encryption flag and key. setHasOptionsMenu makes the menu callbacks below run.
     */
    private void loadPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Integer.parseInt throws NumberFormatException if the stored string is not a number; the
        // same holds for "tamanoTexto".
        themeIndex = Integer.parseInt(preferences.getString("temaApp", "1"));
        isEncrypted = preferences.getBoolean("IsEncript", false);
        encryptionKey = preferences.getString("KeyEncript", "");
        encryptionKey = AppUtils.decodeText(encryptionKey);
        groupCode = preferences.getString("DibujosCodGrp", "000000");
        textSize = Integer.parseInt(preferences.getString("tamanoTexto", "16"));
        titleView.setTextSize(textSize + 2);
        // The selected state is what a TextView needs for marquee scrolling of a long title; the
        // group line gets the same.
        titleView.setSelected(true);
        dateView.setTextSize(textSize - 4);
        timeView.setTextSize(textSize - 4);
        groupView.setTextSize(textSize - 4);
        groupView.setSelected(true);
        AppUtils.setFabBackgroundTint(getActivity(), themeIndex, folderFab);
        AppUtils.setFabBackgroundTint(getActivity(), themeIndex, editFab);
        setHasOptionsMenu(true);
    }

    /**
     * Builds a single 595 by 842 page (A4 in PDF points) with a title block, the image scaled to
     * 400 points wide and a footer, writes it into the cache directory and asks a viewer app to
     * open it. If creating or writing the file throws, the method returns without opening
     * anything.
     */
    private void exportPdf() {
        String title = titleView.getText().toString();
        String date = dateView.getText().toString() + " / " + timeView.getText().toString();
        String footer = getString(R.string.app_name) + ": 6.3.3 (186) PRO - " + getResources().getString(R.string.copyright);
        // The file name comes from the sanitized title, so two drawings with the same title write
        // the same cache file.
        String fileName = AppUtils.sanitizeFileName(title);
        fileName = fileName + ".pdf";
        PDFWriter document = new PDFWriter(595, 842);
        AppUtils.drawTitleBlock(document, title, date);
        String imagePath = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/dib/" + drawingCode).toString();
        Bitmap originalBitmap = BitmapFactory.decodeFile(imagePath);
        int originalHeight = originalBitmap.getHeight();
        int originalWidth = originalBitmap.getWidth();
        int scaledWidth = 400;
        // Integer arithmetic keeps the aspect ratio: 800 by 1200 gives 400 by 600, while 1000 by
        // 333 gives 133.2 truncated to 133. The scale factors below come from these rounded sizes,
        // so scaleY can differ slightly from scaleX.
        int scaledHeight = originalHeight * scaledWidth / originalWidth;
        Matrix matrix = new Matrix();
        float scaleX = (float) scaledWidth / originalWidth;
        float scaleY = (float) scaledHeight / originalHeight;
        matrix.postScale(scaleX, scaleY);
        Bitmap scaledBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalWidth, originalHeight, matrix, true);
        // x is 100 and y is 700 minus the scaled height, so y plus the height always equals 700; a
        // 600-point-tall image gets y 100.
        document.addImage(100, 700 - scaledHeight, scaledBitmap);
        originalBitmap.recycle();
        scaledBitmap.recycle();
        AppUtils.drawFooter(document, footer);
        String pdfContent = document.asString();
        File pdfFile = new File(getActivity().getCacheDir(), fileName);
        try {
            pdfFile.createNewFile();
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(pdfFile);
                // ISO-8859-1 turns each char of the writer's string below 256 into exactly one
                // byte, so the content is written byte for byte rather than re-encoded.
                fileOutputStream.write(pdfContent.getBytes(StandardCharsets.ISO_8859_1));
                fileOutputStream.close();
                Uri pdfUri = FileProvider.getUriForFile(getActivity(), "com.lorridex.miagenda.provider", pdfFile);
                Intent openPdfIntent = new Intent("android.intent.action.VIEW");
                // NO_HISTORY keeps the viewer out of the back stack, and the read grant lets it
                // open the content URI.
                openPdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
                openPdfIntent.setDataAndType(pdfUri, "application/pdf");
                try {
                    startActivity(openPdfIntent);
                } catch (ActivityNotFoundException e) {
                    Context context = getActivity().getApplicationContext();
                    String noPdfAppMessage = getString(R.string.noPdf);
                    Toast.makeText(context, noPdfAppMessage, Toast.LENGTH_SHORT).show();
                }
            } catch (FileNotFoundException e) {
            }
        } catch (IOException e) {
        }
    }

    private ArrayList<DiaryEntry3> loadGroups() {
        ArrayList<DiaryEntry3> groups = new ArrayList<>();
        DiaryEntry3 defaultGroup = new DiaryEntry3();
        defaultGroup.setImagePath("000000");
        defaultGroup.setText(getString(R.string.todo));
        defaultGroup.setPosition(1);
        groups.add(defaultGroup);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("SELECT codGrp, nombre, color FROM tDibujosGrp WHERE isDel='false' ORDER BY nombre ", null);
        if (cursor.moveToFirst()) {
            do {
                DiaryEntry3 group = new DiaryEntry3();
                group.setImagePath(cursor.getString(0));
                String groupName = cursor.getString(1);
                if (isEncrypted) {
                    try {
                        // On a failed decryption the stored name is listed unchanged.
                        groupName = CryptoUtil.decryptHex(encryptionKey, groupName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                groupName = groupName.replace("´", "'");
                group.setText(groupName);
                group.setPosition(cursor.getInt(2));
                groups.add(group);
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return groups;
    }

    /**
     * Creates the DatabaseHelper and hands it to DatabaseManager.initializeInstance2; it must run
     * before any DatabaseManager.getInstance() call here, which is why it comes first in
     * onActivityCreated.
     */
    private void initDatabase() {
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        DatabaseManager.initializeInstance2(dbHelper);
    }

    /**
     * Scans the current ordering backwards and moves to the drawing placed before the current one;
     * at the start of the list it plays a sound instead.
     */
    private void goToPrevious() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        boolean found = false;
        String previousDrawingCode = null;
        Cursor cursor;
        if (groupCode.equals("000000")) {
            cursor = db.rawQuery("SELECT codDib FROM tDibujos WHERE isDel='false' ORDER BY posicion DESC", null);
        } else {
            cursor = db.rawQuery("SELECT codDib FROM tDibujos WHERE codGrp  ='" + groupCode + "' AND isDel='false' ORDER BY posGrp DESC", null);
        }
        // In descending order the entry after the current one is the previous drawing
        if (cursor.moveToFirst()) {
            boolean afterCurrent = false;
            do {
                String currentDrawingCode = cursor.getString(0);
                if (afterCurrent) {
                    // With ascending order A, B, C and current B, the descending scan reaches B
                    // then A, so A is reported with "anterior". With current A nothing follows it
                    // and the sound plays.
                    previousDrawingCode = currentDrawingCode;
                    found = true;
                    break;
                }
                if (currentDrawingCode.equals(drawingCode)) {
                    afterCurrent = true;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        if (found) {
            mCallback.onDrawingAction(previousDrawingCode, "anterior");
        } else {
            // A local sound marks the end of the list. The player releases itself on completion
            // and the screen layout is re-enabled there.
            MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), R.raw.fin_paginas);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(mp -> {
                mp.release();
                screenLayout.setEnabled(true);
            });
        }
    }

    /**
     * Same scan as goToPrevious in ascending order: with A, B, C and current B the row after B is
     * C, reported with "siguiente"; with current C nothing follows and the end sound plays.
     */
    private void goToNext() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        boolean found = false;
        String nextDrawingCode = null;
        Cursor cursor;
        if (groupCode.equals("000000")) {
            cursor = db.rawQuery("SELECT codDib FROM tDibujos WHERE isDel='false' ORDER BY posicion", null);
        } else {
            cursor = db.rawQuery("SELECT codDib FROM tDibujos WHERE codGrp  ='" + groupCode + "' AND isDel='false' ORDER BY posGrp", null);
        }
        // A drawing code missing from the ordering never sets afterCurrent, so nothing is found
        // and the sound plays.
        if (cursor.moveToFirst()) {
            boolean afterCurrent = false;
            do {
                String currentDrawingCode = cursor.getString(0);
                if (afterCurrent) {
                    nextDrawingCode = currentDrawingCode;
                    found = true;
                    break;
                }
                if (currentDrawingCode.equals(drawingCode)) {
                    afterCurrent = true;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        if (found) {
            mCallback.onDrawingAction(nextDrawingCode, "siguiente");
        } else {
            MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), R.raw.fin_paginas);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(mp -> {
                mp.release();
                screenLayout.setEnabled(true);
            });
        }
    }

    /**
     * The order matters: the database must exist before any query, drawingCode before loadDrawing,
     * views before preferences touch them, and preferences before loadDrawing reads the encryption
     * settings and theme.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initDatabase();
        readArguments();
        bindViews();
        loadPreferences();
        loadDrawing();
        setupListeners();
        setupZoomGesture();
    }

    /**
     * Fails fast with IllegalStateException when the activity does not implement
     * DrawingActionListener; otherwise the activity becomes the callback for every action string.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!(getActivity() instanceof DrawingActionListener)) {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
        mCallback = (DrawingActionListener) getActivity();
    }

    /**
     * Inflates without attaching to the container; the view returned here is what getView() gives
     * back in bindViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dibujos_ver, container, false);
    }

    /**
     * Puts the no-op listener back so a pending dialog or gesture cannot call into a detached
     * activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = NOOP;
    }

    /**
     * Only called because loadPreferences turned on setHasOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_dibujos_ver, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Share and PDF need a loaded image; delete and color are available for every record. Each
     * handled item still returns the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.CompartirDibujo:
                if (hasImage) {
                    shareDrawing();
                }
                break;
            case R.id.EliminarDibujo:
                deleteDrawing();
                break;
            case R.id.PdfDibujo:
                if (hasImage) {
                    exportPdf();
                }
                break;
            case R.id.SelectColor:
                showColorPicker();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
