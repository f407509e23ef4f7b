/*
 * Shows one diary entry, selected by the code passed in the fragment arguments, and offers actions
 * on it: recolouring, sharing, PDF export, soft deletion, editing and swiping to neighbouring
 * entries. The entry's header row in tDiarioCab gives the date line, time and colour, and its
 * tDiarioDat rows give the text and image items of the list. Text items are decrypted when the
 * encryption preference is on. Every action that changes which entry is shown, or needs the host
 * to react, goes out through the EntryActionListener, which is the host activity between onCreate
 * and onDetach. Setup in onActivityCreated must run in its fixed order, because later steps read
 * the fields that earlier steps fill.
 */
package com.lorridex.miagenda;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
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
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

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

/**
 * Keeps the current entry code, colour and preference values in fields, so the dialogs, the swipe
 * handlers and the list reload all work on the same state.
 */
public class DiarioVerFragment extends Fragment {
    private static EntryActionListener NO_OP_LISTENER = (entryCode, action) -> {};

    private ListView entryList;
    private LinearLayout colorLayout;
    private TextView dateView;
    private TextView timeView;
    private FloatingActionButton editFab;

    /**
     * Value of the codDia column for the entry on screen; it is read from the "COD" argument and
     * replaced after a delete, and every query is built from it.
     */
    private String entryCode;
    /**
     * Colour number read from column 7 of the header row; the handled values are 1 to 30, and it
     * is written back to the database by saveEntry.
     */
    private int colorIndex;
    /**
     * Base text size from preferences; the date gets +2, the time −2 and the dialog titles +1.
     */
    private int textSize;
    /**
     * Theme number from preferences; values 1 to 7 pick dialog colours, and it is also passed to
     * the AppUtils helpers for FABs and colour 1.
     */
    private int themeIndex;
    /**
     * When true, text items are passed through CryptoUtil.decryptHex with encryptionKey before
     * they are shown, shared or exported.
     */
    private boolean encrypted;
    /**
     * Key produced by AppUtils.decodeText from the stored "KeyEncript" preference.
     */
    private String encryptionKey;

    /**
     * Scroll state of the list, captured only in saveEntry so the rebuilt list in setupList
     * returns to the same position.
     */
    private Parcelable listState;
    /**
     * Receives action strings "update", "edita", "eliminado", "anterior" and "siguiente" together
     * with an entry code.
     */
    private EntryActionListener listener;

    /**
     * The no-op listener is set here so that nothing can call a null listener before onCreate
     * runs.
     */
    public DiarioVerFragment() {
        this.listener = NO_OP_LISTENER;
    }

    /**
     * Builds the adapter from loadEntries on each call, so it reflects the current colorIndex and
     * the current database rows; saveEntry calls it again after a colour change.
     */
    private void setupList() {
        ArrayList<DiarioItem> items = loadEntries();
        entryList.setAdapter(new DiaryViewAdapter(getActivity(), items));

        // Restores the scroll position only once saveEntry has captured one; on the first build
        // listState is still null.
        if (listState != null) {
            entryList.onRestoreInstanceState(listState);
        }

        // Only image items react to a tap; text items and any other type are ignored.
        entryList.setOnItemClickListener((parent, itemView, position, id) -> {
            DiarioItem clicked = (DiarioItem) entryList.getItemAtPosition(position);
            String dataCode = clicked.getType();
            String mediaName = clicked.getCode();
            // The item code of an image row is the file name inside the app's Pictures/img folder,
            // so the full path is built from it for the zoom screen.
            if (dataCode.equals("I")) {
                Intent zoomIntent = new Intent(getActivity(), ActivityFotoZoom.class);
                // The path is handed to ActivityFotoZoom as the "PATH" extra.
                zoomIntent.putExtra("PATH", getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/img/" + mediaName);
                startActivity(zoomIntent);
            }
        });
    }

    /**
     * Must run after the view exists and before loadPreferences, which sets text sizes on dateView
     * and timeView and tints editFab.
     */
    private void bindViews() {
        colorLayout = getView().findViewById(R.id.LayoutColor);
        dateView = getView().findViewById(R.id.TxtFecha);
        timeView = getView().findViewById(R.id.TxtHora);
        entryList = getView().findViewById(R.id.LstDiarioVer);
        editFab = getView().findViewById(R.id.FabEdit);
    }

    /**
     * Reads the header row once; columns 1 to 4 become the date line, column 5 the time and column
     * 7 the colour number.
     */
    private void loadHeader() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM tDiarioCab WHERE codDia = '" + entryCode + "' ", null);

        // If no row matches entryCode, the date, time and background stay as they are in the
        // layout.
        if (cursor.moveToFirst()) {
            // The four columns are joined with single spaces, so four values a, b, c and d show as
            // "a b c d".
            String headerText = cursor.getString(1) + " " + cursor.getString(2) + " " + cursor.getString(3) + " " + cursor.getString(4);
            dateView.setText(headerText);
            timeView.setText(cursor.getString(5));
            // Stored in the field so that loadEntries, which runs afterwards in setupList, can
            // give every item the same colour.
            colorIndex = cursor.getInt(7);
            // Colour 1 is drawn by AppUtils.setWaitingItemBackground according to the theme;
            // colours 2 to 30 map to fixed drawables, and any other number leaves the background
            // unchanged.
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
        }
        // The cursor is closed before the database is released; each method here pairs
        // openDatabase with one closeDatabase.
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Editing is not done here; the button only asks the host through openEditor.
     */
    private void setupFabListener() {
        editFab.setOnClickListener(v -> openEditor());
    }

    /**
     * Fails with a null pointer if the fragment was created without arguments; "COD" must hold the
     * entry code.
     */
    private void readArguments() {
        Bundle arguments = getArguments();
        entryCode = arguments.getString("COD");
    }

    /**
     * Collects the entry as a subject, a text body and copies of its images, then shows its own
     * list of the apps able to take that intent instead of the system chooser.
     */
    private void shareEntry() {
        StringBuilder contentBuilder = new StringBuilder();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // moveToFirst is not checked, so the header row must exist for the subject to be built.
        Cursor headerCursor = db.rawQuery("SELECT * FROM tDiarioCab WHERE codDia = '" + entryCode + "' ", null);
        headerCursor.moveToFirst();
        // The subject is the drawer title followed by header columns 1 to 5, each separated by a
        // space.
        String subject = getString(R.string.titDrawer1) + ": " + headerCursor.getString(1) + " " + headerCursor.getString(2) + " " + headerCursor.getString(3) + " " + headerCursor.getString(4) + " " + headerCursor.getString(5);
        headerCursor.close();

        // Only live text items (tipo 'T', isDel 'false') are read, in their stored position order.
        Cursor textCursor = db.rawQuery("SELECT texto FROM tDiarioDat WHERE codDia = '" + entryCode + "' AND tipo = 'T' AND isDel ='false' ORDER BY posicion", null);
        if (textCursor.moveToFirst()) {
            do {
                String itemText = textCursor.getString(0);
                // If decryption throws, the stack trace is printed and the stored text is used as
                // it is.
                if (encrypted) {
                    try {
                        itemText = CryptoUtil.decryptHex(encryptionKey, itemText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Each text has the acute accent mark "´" turned into an apostrophe and is
                // followed by a blank line.
                contentBuilder.append(itemText.replace("´", "'"));
                contentBuilder.append("\n\n");
            } while (textCursor.moveToNext());
        }
        // One more newline closes the body; with no text items the body is just that single
        // newline.
        contentBuilder.append("\n");
        textCursor.close();

        // Images are shared as content URIs to copies in the cache directory, not to the originals
        // in external storage.
        ArrayList<Uri> imageUris = new ArrayList<>();
        Cursor imageCursor = db.rawQuery("SELECT codDda FROM tDiarioDat WHERE codDia = '" + entryCode + "' AND tipo = 'I' AND isDel ='false' ORDER BY posicion", null);
        // On a fresh cursor moveToNext moves to the first row, so this check behaves like
        // moveToFirst.
        if (imageCursor.moveToNext()) {
            do {
                String mediaName = imageCursor.getString(0);
                File sourceFile = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/img/" + mediaName);
                // The copy gets ".jpg" appended to the stored name, so "abc" is copied as
                // "abc.jpg".
                File cacheFile = new File(getActivity().getCacheDir(), mediaName + ".jpg");
                try {
                    AppUtils.copyFile(sourceFile, cacheFile);
                    // The URI comes from the app's FileProvider authority; an image whose copy
                    // fails with IOException is left out of the share.
                    imageUris.add(FileProvider.getUriForFile(getActivity(), "com.lorridex.miagenda.provider", cacheFile));
                } catch (IOException ignored) {
                }
            } while (imageCursor.moveToNext());
        }
        imageCursor.close();
        DatabaseManager.getInstance().closeDatabase();

        // ACTION_SEND_MULTIPLE carries the subject, the text and the image URI list together.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        // Lets the receiving app read the FileProvider URIs in EXTRA_STREAM.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, contentBuilder.toString());
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        // The type is text/plain even when images are attached, so only apps that accept that type
        // are listed below.
        shareIntent.setType("text/plain");

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        final View dialogView = getActivity().getLayoutInflater().inflate( R.layout.dialog_compartir, null);
        LinearLayout dialogLayout = dialogView.findViewById( R.id.CompartirDialog);
        LinearLayout headerLayout = (LinearLayout)dialogView.findViewById(R.id.LayoutCabe);

        // Theme numbers 1 to 7 colour the header bar and the body of the dialog; any other value
        // keeps the layout's own colours.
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
            default:
                break;
        }

        TextView dialogTitle = (TextView)dialogView.findViewById(R.id.TitDialog);
        // The title is drawn one size step above the base text size.
        dialogTitle.setTextSize(textSize + 1);
        ListView actionList = dialogView.findViewById( R.id.LstDialog);

        // Asks which activities accept the share intent, so the dialog lists only apps able to
        // handle it.
        final PackageManager packageManager = getActivity().getPackageManager();
        List resolvedActivities = packageManager.queryIntentActivities(shareIntent, 0);
        // The raw List is sorted in place by each activity's display label.
        Collections.sort( resolvedActivities, new ResolveInfo.DisplayNameComparator(packageManager));

        ArrayList<ListItemData> actionItems = new ArrayList<>();
        for (Object item : resolvedActivities) {
            ResolveInfo resolveInfo = (ResolveInfo)item;
            ListItemData itemData = new ListItemData();
            try {
                // If the label cannot be loaded or cast to String, the entry gets an empty title
                // instead of being dropped.
                itemData.setTitle((String) resolveInfo.activityInfo.loadLabel( packageManager ));
            } catch (Exception e) {
                itemData.setTitle( "" );
            }
            // The package name is kept as the subtitle because the click handler reads it back to
            // target the intent.
            itemData.setSubtitle( resolveInfo.activityInfo.packageName );
            itemData.setIcon( resolveInfo.activityInfo.loadIcon( packageManager ));
            actionItems.add( itemData );
        }

        // The list is filled before the dialog is shown; the click handler is attached after show
        // and still uses the same dialog object.
        actionList.setAdapter(new ShareListAdapter(getActivity(), actionItems));
        dialogBuilder.setView(dialogView);
        final AlertDialog dialogInstance = dialogBuilder.create();
        dialogInstance.show();

        // Choosing a row closes the dialog, binds the intent to that package with setPackage and
        // starts it directly, bypassing any system chooser.
        actionList.setOnItemClickListener((parent, itemView, position, id) -> {
            dialogInstance.cancel();
            ListItemData selectedItem = (ListItemData) actionList.getItemAtPosition(position);
            String packageName = selectedItem.getSubtitle();
            shareIntent.setPackage(packageName);
            startActivity(shareIntent);
        });
    }

    /**
     * Stores colorIndex with a fresh timestamp, reloads the list so items pick up the new colour,
     * and tells the host with "update".
     */
    private void saveEntry() {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Date currentDate = new Date();
        // Locale.US keeps the digits of the timestamp in ASCII whatever the device locale is,
        // giving 14 characters such as yyyyMMddHHmmss.
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String timeStamp = timeFormat.format(currentDate);
        // Only the color and timeStamp columns of the header row are changed; the item rows are
        // not touched.
        db.execSQL("UPDATE tDiarioCab SET color='" + colorIndex + "', timeStamp='" + timeStamp + "' WHERE codDia = '" + entryCode + "'");
        DatabaseManager.getInstance().closeDatabase();
        AppUtils.markSincroSynced(getActivity().getApplicationContext());
        // The scroll state must be captured before setupList replaces the adapter, otherwise the
        // list would jump back to the top.
        listState = entryList.onSaveInstanceState();
        setupList();
        // The host is told after the list has been refreshed.
        listener.onEntryAction(entryCode, "update");
    }

    /**
     * The list itself receives the touch events; the false flag is passed to SwipeTouchListener as
     * the code gives it.
     */
    private void setupSwipeListener() {
        entryList.setOnTouchListener(new SwipeTouchListener(getActivity(), false) {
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
     * Shows a grid of 30 colour options; picking one closes the dialog, sets colorIndex, repaints
     * the header background and saves through saveEntry.
     */
    private void showColorDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        final View dialogView = getActivity().getLayoutInflater().inflate( R.layout.dialog_colores_fondo, null);
        LinearLayout dialogLayout = dialogView.findViewById(R.id.ColorFondoDialog);
        LinearLayout headerLayout = dialogView.findViewById(R.id.LayoutCabe);

        // Same theme colouring as in the share and delete dialogs.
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
            default:
                break;
        }

        TextView dialogTitle = dialogView.findViewById(R.id.TitDialog);
        // The title is drawn one size step above the base text size, as in the other dialogs.
        dialogTitle.setTextSize(textSize + 1);

        LinearLayout colorOption01 = dialogView.findViewById(R.id.Color_01);
        LinearLayout colorOption02 = dialogView.findViewById(R.id.Color_02);
        LinearLayout colorOption03 = dialogView.findViewById(R.id.Color_03);
        LinearLayout colorOption04 = dialogView.findViewById(R.id.Color_04);
        LinearLayout colorOption05 = dialogView.findViewById(R.id.Color_05);
        LinearLayout colorOption06 = dialogView.findViewById(R.id.Color_06);
        LinearLayout colorOption07 = dialogView.findViewById(R.id.Color_07);
        LinearLayout colorOption08 = dialogView.findViewById(R.id.Color_08);
        LinearLayout colorOption09 = dialogView.findViewById(R.id.Color_09);
        LinearLayout colorOption10 = dialogView.findViewById(R.id.Color_10);
        LinearLayout colorOption11 = dialogView.findViewById(R.id.Color_11);
        LinearLayout colorOption12 = dialogView.findViewById(R.id.Color_12);
        LinearLayout colorOption13 = dialogView.findViewById(R.id.Color_13);
        LinearLayout colorOption14 = dialogView.findViewById(R.id.Color_14);
        LinearLayout colorOption15 = dialogView.findViewById(R.id.Color_15);
        LinearLayout colorOption16 = dialogView.findViewById(R.id.Color_16);
        LinearLayout colorOption17 = dialogView.findViewById(R.id.Color_17);
        LinearLayout colorOption18 = dialogView.findViewById(R.id.Color_18);
        LinearLayout colorOption19 = dialogView.findViewById(R.id.Color_19);
        LinearLayout colorOption20 = dialogView.findViewById(R.id.Color_20);
        LinearLayout colorOption21 = dialogView.findViewById(R.id.Color_21);
        LinearLayout colorOption22 = dialogView.findViewById(R.id.Color_22);
        LinearLayout colorOption23 = dialogView.findViewById(R.id.Color_23);
        LinearLayout colorOption24 = dialogView.findViewById(R.id.Color_24);
        LinearLayout colorOption25 = dialogView.findViewById(R.id.Color_25);
        LinearLayout colorOption26 = dialogView.findViewById(R.id.Color_26);
        LinearLayout colorOption27 = dialogView.findViewById(R.id.Color_27);
        LinearLayout colorOption28 = dialogView.findViewById(R.id.Color_28);
        LinearLayout colorOption29 = dialogView.findViewById(R.id.Color_29);
        LinearLayout colorOption30 = dialogView.findViewById(R.id.Color_30);

        // All 30 option views are looked up before the dialog is created, so each lambda below can
        // capture its own view and the dialog.
        dialogBuilder.setView(dialogView);
        final AlertDialog dialogInstance = dialogBuilder.create();
        dialogInstance.show();

        // Option 1 does not use a fixed drawable; like loadHeader, it lets
        // AppUtils.setWaitingItemBackground pick the background from the theme.
        colorOption01.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 1;
            AppUtils.setWaitingItemBackground(themeIndex, colorLayout);
            saveEntry();
        });
        // Options 2 to 30 follow one pattern: close, set the number, apply the matching drawable,
        // save; the number must match the case used in loadHeader for the colour to show the same
        // after a reload.
        colorOption02.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 2;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color02_espera);
            saveEntry();
        });
        colorOption03.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 3;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color03_espera);
            saveEntry();
        });
        colorOption04.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 4;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color04_espera);
            saveEntry();
        });
        colorOption05.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 5;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color05_espera);
            saveEntry();
        });
        colorOption06.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 6;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color06_espera);
            saveEntry();
        });
        colorOption07.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 7;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color07_espera);
            saveEntry();
        });
        colorOption08.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 8;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color08_espera);
            saveEntry();
        });
        colorOption09.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 9;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color09_espera);
            saveEntry();
        });
        colorOption10.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 10;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color10_espera);
            saveEntry();
        });
        colorOption11.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 11;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color11_espera);
            saveEntry();
        });
        colorOption12.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 12;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color12_espera);
            saveEntry();
        });
        colorOption13.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 13;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color13_espera);
            saveEntry();
        });
        colorOption14.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 14;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color14_espera);
            saveEntry();
        });
        colorOption15.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 15;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color15_espera);
            saveEntry();
        });
        colorOption16.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 16;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color16_espera);
            saveEntry();
        });
        colorOption17.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 17;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color17_espera);
            saveEntry();
        });
        colorOption18.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 18;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color18_espera);
            saveEntry();
        });
        colorOption19.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 19;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color19_espera);
            saveEntry();
        });
        colorOption20.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 20;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color20_espera);
            saveEntry();
        });
        colorOption21.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 21;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color21_espera);
            saveEntry();
        });
        colorOption22.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 22;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color22_espera);
            saveEntry();
        });
        colorOption23.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 23;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color23_espera);
            saveEntry();
        });
        colorOption24.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 24;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color24_espera);
            saveEntry();
        });
        colorOption25.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 25;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color25_espera);
            saveEntry();
        });
        colorOption26.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 26;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color26_espera);
            saveEntry();
        });
        colorOption27.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 27;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color27_espera);
            saveEntry();
        });
        colorOption28.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 28;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color28_espera);
            saveEntry();
        });
        colorOption29.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 29;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color29_espera);
            saveEntry();
        });
        colorOption30.setOnClickListener(v -> {
            dialogInstance.cancel();
            colorIndex = 30;
            colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color30_espera);
            saveEntry();
        });
    }

    /**
     * Sends the current entry code with the "edita" action; the host decides how to open the
     * editor.
     */
    private void openEditor() {
        listener.onEntryAction(entryCode, "edita");
    }

    /**
     * Asks for confirmation, then finds a neighbouring entry in the current filter, deletes the
     * entry's image files, marks the header and item rows as deleted and reports the neighbour to
     * the host.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        final View dialogView = getActivity().getLayoutInflater().inflate( R.layout.dialog_eliminar, null );
        LinearLayout dialogLayout = dialogView.findViewById(R.id.EliminarDialog);
        LinearLayout headerLayout = dialogView.findViewById(R.id.LayoutCabe);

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
            default:
                break;
        }

        TextView messageTitle = dialogView.findViewById(R.id.TitDialog);
        messageTitle.setTextSize(textSize + 1);
        // Both the title and the message body are set from the same string resource.
        messageTitle.setText(getString(R.string.titEliDiario));
        TextView messageBody = dialogView.findViewById(R.id.TxtMensaje);
        messageBody.setTextSize(textSize);
        messageBody.setText(getString(R.string.titEliDiario));
        FloatingActionButton okButton = dialogView.findViewById(R.id.FabOk);
        // The confirm button is tinted to the current theme by AppUtils.
        AppUtils.setFabBackgroundTint(getActivity(), themeIndex, okButton);
        dialogBuilder.setView(dialogView);
        final AlertDialog dialogInstance = dialogBuilder.create();
        dialogInstance.show();

        // All work happens only when the user confirms; closing the dialog any other way leaves
        // the entry untouched.
        okButton.setOnClickListener(v -> {
            dialogInstance.cancel();
            // entryBefore ends up as the row just before the current one in date-descending order
            // (a newer entry), and entryAfter as the row just after it (an older one).
            String entryBefore = null;
            boolean isNext = false;
            String entryAfter = null;
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // "filtro" is stored as a string and parsed below; its values 0 to 4 pick the same
            // entry sets as the swipe navigation, so the neighbour is taken from the list the user
            // sees.
            String filterValue = prefs.getString("filtro", "0");
            String relativeDate = prefs.getString("anoFiltro", "");
            Date currentDate = new Date();
            Locale currentLocale = Locale.getDefault();
            SimpleDateFormat monthFormat = new SimpleDateFormat("MM", currentLocale);
            SimpleDateFormat monthShort = new SimpleDateFormat("MMM", currentLocale);
            SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", currentLocale);

            Cursor cursor;
            // Filter 0 takes all live entries, 1 the current month, 2 and 3 a window reaching two
            // or five months back, and 4 the year stored in "anoFiltro".
            switch (Integer.parseInt(filterValue)) {
                case 0:
                    cursor = db.rawQuery("SELECT * FROM tDiarioCab WHERE isDel ='false' ORDER BY fecha DESC", null);
                    break;
                case 1:
                    // The month is the locale's short month name with its first letter uppercased,
                    // so the query needs the mes column to hold the same spelling.
                    String currentMonth = monthShort.format(currentDate).substring(0, 1).toUpperCase(currentLocale) + monthShort.format(currentDate).substring(1);
                    cursor = db.rawQuery("SELECT * FROM tDiarioCab WHERE mes ='" + currentMonth + "' AND ano ='" + yearFormat.format(currentDate) + "' AND isDel ='false' ORDER BY fecha DESC", null);
                    break;
                case 2:
                    String currentYear = yearFormat.format(currentDate);
                    int yearNumber = Integer.parseInt(currentYear);
                    String currentMonthNum = monthFormat.format(currentDate);
                    // Going back two months wraps into the previous year: in month 02 the value is
                    // 0, which becomes 12 with the year lowered by one.
                    int monthNumber = Integer.parseInt(currentMonthNum) - 2;
                    if (monthNumber < 1) {
                        monthNumber += 12;
                        yearNumber--;
                    }
                    String yearString = Integer.toString(yearNumber);
                    String monthString = Integer.toString(monthNumber);
                    // Single-digit months are padded so that month 9 becomes "09" and the string
                    // stays six characters long.
                    if (monthString.length() == 1) {
                        monthString = "0" + monthString;
                    }
                    // Start and end are compared with fecha as plain strings; in month 05 of year
                    // Y, for example, the range runs from "Y03010000" to "Y05312359".
                    String filterStart = yearString + monthString + "010000";
                    String filterEnd = currentYear + currentMonthNum + "312359";
                    cursor = db.rawQuery("SELECT * FROM tDiarioCab WHERE fecha >'" + filterStart + "' AND fecha <'" + filterEnd + "' AND isDel ='false' ORDER BY fecha DESC", null);
                    break;
                case 3:
                    String currentYearNum = yearFormat.format(currentDate);
                    int yearNumberVal = Integer.parseInt(currentYearNum);
                    String currentMonthStr = monthFormat.format(currentDate);
                    // Same window as filter 2 but five months back; in month 03 the value is −2,
                    // which becomes 10 of the previous year.
                    int monthNumberVal = Integer.parseInt(currentMonthStr) - 5;
                    if (monthNumberVal < 1) {
                        monthNumberVal += 12;
                        yearNumberVal--;
                    }
                    String yearStringVal = Integer.toString(yearNumberVal);
                    String monthStringVal = Integer.toString(monthNumberVal);
                    if (monthStringVal.length() == 1) {
                        monthStringVal = "0" + monthStringVal;
                    }
                    String filterStartDate = yearStringVal + monthStringVal + "010000";
                    String filterEndDate = currentYearNum + currentMonthStr + "312359";
                    cursor = db.rawQuery("SELECT * FROM tDiarioCab WHERE fecha >'" + filterStartDate + "' AND fecha <'" + filterEndDate + "' AND isDel ='false' ORDER BY fecha DESC", null);
                    break;
                case 4:
                    // Filter 4 matches the year text saved in "anoFiltro"; the default is an empty
                    // string.
                    cursor = db.rawQuery("SELECT * FROM tDiarioCab WHERE ano ='" + relativeDate + "' AND isDel ='false' ORDER BY fecha DESC", null);
                    break;
                default:
                    cursor = null;
                    break;
            }

            // A filter value outside 0 to 4 leaves the cursor null here.
            if (cursor.moveToFirst()) {
                boolean foundNext = false;
                do {
                    String code = cursor.getString(0);
                    if (!foundNext) {
                        if (code.equals(entryCode)) {
                            foundNext = true;
                        }
                        // Updating entryBefore only while the current code is still unseen keeps
                        // it at the last row above the entry; for the top row it stays null.
                        if (!foundNext) {
                            entryBefore = cursor.getString(0);
                        }
                    } else {
                        // The first row after the entry becomes entryAfter and the scan stops.
                        isNext = true;
                        entryAfter = code;
                        break;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            // Image files are removed from storage for good, while the database rows below are
            // only flagged.
            Cursor mediaCursor = db.rawQuery("SELECT codDda FROM tDiarioDat WHERE tipo = 'I' AND codDia = '" + entryCode + "' AND isDel ='false' ORDER BY posicion", null);
            if (mediaCursor.moveToFirst()) {
                do {
                    String mediaName = mediaCursor.getString(0);
                    File mediaFile = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/img/" + mediaName);
                    if (mediaFile.exists()) {
                        // A file already missing is skipped, so deleting an entry whose images
                        // were lost does not fail.
                        mediaFile.delete();
                    }
                } while (mediaCursor.moveToNext());
            }
            mediaCursor.close();

            Date updateDate = new Date();
            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            String timeStamp = timeFormat.format(updateDate);
            // Header and items share one timestamp and are flagged isDel 'true'; every query in
            // this fragment filters on isDel 'false', so the entry disappears from all of them.
            db.execSQL("UPDATE tDiarioCab SET timeStamp='" + timeStamp + "', isDel='true' WHERE codDia='" + entryCode + "'");
            db.execSQL("UPDATE tDiarioDat SET timeStamp='" + timeStamp + "', isDel='true' WHERE codDia='" + entryCode + "'");
            DatabaseManager.getInstance().closeDatabase();
            AppUtils.markSincroSynced(getActivity().getApplicationContext());
            // The older neighbour is preferred; if the deleted entry was the last row, the newer
            // one is used, and if it was the only row the host receives null.
            if (isNext) {
                entryCode = entryAfter;
            } else {
                entryCode = entryBefore;
            }
            // The host gets the new entry code with "eliminado" and decides what to show next.
            listener.onEntryAction( entryCode, "eliminado");
        }); // fin okButton
    }

    /**
     * Reads the theme, text size and encryption settings; it must run after bindViews and before
     * loadHeader and setupList, which use these fields.
     */
    private void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Theme and text size are stored as strings, so a value that is not a number would throw
        // here; the defaults are "1" and "16".
        themeIndex = Integer.parseInt(prefs.getString("temaApp", "1"));
        textSize = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
        // With the default size 16, the date is drawn at 18 and the time at 14.
        dateView.setTextSize(textSize + 2);
        timeView.setTextSize(textSize - 2);
        encrypted = prefs.getBoolean("IsEncript", false);
        String rawKey = prefs.getString("KeyEncript", "");
        // The stored key is passed through AppUtils.decodeText before it is given to CryptoUtil.
        encryptionKey = AppUtils.decodeText(rawKey);
        AppUtils.setFabBackgroundTint(getActivity(), themeIndex, editFab);
        // Without this call onCreateOptionsMenu is never invoked and the share, delete, PDF and
        // colour actions would not appear.
        setHasOptionsMenu(true);
    }

    /**
     * Writes the entry to a paged PDF in the cache directory and opens it with any viewer that
     * accepts application/pdf; a toast appears when no viewer exists.
     */
    private void exportPdf() {
        String appName = getString(R.string.titDrawer1);
        String dateText = dateView.getText().toString() + " / " + timeView.getText().toString();
        String footerText = getString(R.string.app_name) + ": 6.3.3 (186) PRO - " + getResources().getString(R.string.copyright);
        // The file name is built from the drawer title and the visible date and time, passed
        // through AppUtils.sanitizeFileName.
        String baseName = AppUtils.sanitizeFileName(appName + "_" + dateText);
        String fileName = baseName + ".pdf";
        // Page width and height are passed in PDF units, and y is measured upward from the bottom
        // edge of the page.
        PDFWriter pdfDocument = new PDFWriter(595, 842);
        // 735 is the first usable y below the title block, and 45 is the lowest y used before a
        // new page starts.
        int currentY = 735;
        AppUtils.drawTitleBlock(pdfDocument, appName, dateText);
        // Text and images share the same left margin of 100.
        int leftX = 100;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor cursor = db.rawQuery("SELECT texto, tipo, codDda FROM tDiarioDat WHERE codDia = '" + entryCode + "' AND isDel ='false' ORDER BY posicion", null);
        if (cursor.moveToFirst()) {
            do {
                String entryType = cursor.getString(1);
                // Rows of type 'T' are text; every other type is treated as an image whose file
                // name is in codDda.
                if (entryType.equals("T")) {
                    String entryText = cursor.getString(0);
                    if (encrypted) {
                        try {
                            entryText = CryptoUtil.decryptHex(encryptionKey, entryText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    String cleanText = entryText.replace("´", "'");
                    // AppUtils.drawWrappedText draws the text, starts new pages as needed and
                    // returns the y at which the next item starts.
                    currentY = AppUtils.drawWrappedText(pdfDocument, cleanText, currentY, appName, dateText, footerText, leftX);
                } else {
                    File imageFile = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/img/" + cursor.getString(2));
                    // Images whose file is missing are skipped without leaving a gap.
                    if (imageFile.exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.toString());
                        int originalHeight = bitmap.getHeight();
                        int originalWidth = bitmap.getWidth();
                        // Images are scaled to a width of 400 and the height keeps the aspect
                        // ratio: a 1200×900 photo becomes 400×300, using integer division.
                        int adjustedHeight = (400 * originalHeight) / originalWidth;
                        int adjustedWidth = 400;
                        Matrix matrix = new Matrix();
                        // Separate x and y factors are used so the matrix gives exactly the width
                        // and height computed above.
                        matrix.postScale((float) adjustedWidth / originalWidth, (float) adjustedHeight / originalHeight);
                        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, originalWidth, originalHeight, matrix, true);
                        // not enough room left on the page for the image: start a new one
                        if (currentY < 735 && currentY - adjustedHeight < 45) {
                            AppUtils.startNewPage(pdfDocument, appName, dateText, footerText);
                            currentY = 735;
                        }
                        // The image is placed with its bottom edge at the new y; at y 400 a
                        // 300-high image sits with its bottom at 100 and is followed by a 30 gap,
                        // leaving 70.
                        currentY -= adjustedHeight;
                        pdfDocument.addImage(leftX, currentY, scaledBitmap);
                        currentY -= 30;
                        // When the gap reaches the bottom limit, a fresh page is started so the
                        // next item begins at the top.
                        if (currentY <= 45) {
                            AppUtils.startNewPage(pdfDocument, appName, dateText, footerText);
                            currentY = 735;
                        }
                        // Both bitmaps are released at once to limit memory use when the entry
                        // holds many photos.
                        bitmap.recycle();
                        scaledBitmap.recycle();
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        // The footer is drawn once more after the loop, for the final page.
        AppUtils.drawFooter(pdfDocument, footerText);
        // The whole document is held as one string and written as ISO-8859-1 so that each
        // character becomes one byte.
        String baseUri = pdfDocument.asString();
        File pdfFile = new File(getActivity().getCacheDir(), fileName);
        try {
            pdfFile.createNewFile();
            try {
                FileOutputStream outputStream = new FileOutputStream(pdfFile);
                outputStream.write(baseUri.getBytes(StandardCharsets.ISO_8859_1));
                outputStream.close();
                Uri pdfUri = FileProvider.getUriForFile(getActivity(), "com.lorridex.miagenda.provider", pdfFile);
                Intent openIntent = new Intent(Intent.ACTION_VIEW);
                // The viewer gets read access to the FileProvider URI, and NO_HISTORY keeps it off
                // the back stack once the user leaves it.
                openIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
                openIntent.setDataAndType(pdfUri, "application/pdf");
                try {
                    startActivity(openIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.noPdf), Toast.LENGTH_SHORT).show();
                }
            } catch (FileNotFoundException e) {
            }
        } catch (IOException ioException) {
        }
    }

    /**
     * Builds the list items for the current entry in stored position order; every item carries the
     * header colour and only text items get text.
     */
    private ArrayList<DiarioItem> loadEntries() {
        ArrayList<DiarioItem> items = new ArrayList<>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Soft-deleted item rows are excluded by the isDel filter.
        Cursor cursor = db.rawQuery("SELECT codDda, tipo, texto FROM tDiarioDat WHERE codDia = '" + entryCode + "' AND isDel ='false' ORDER BY posicion", null);
        if (cursor.moveToFirst()) {
            do {
                DiarioItem item = new DiarioItem();
                item.setCode(cursor.getString(0));
                item.setType(cursor.getString(1));
                // colorIndex must already be loaded by loadHeader, or every item keeps its
                // previous or default colour.
                item.setColor(colorIndex);
                String itemText = cursor.getString(2);
                // Image items keep only their code and type, and the adapter finds their files by
                // that code.
                if (cursor.getString(1).equals("T")) {
                    if (encrypted) {
                        try {
                            itemText = CryptoUtil.decryptHex(encryptionKey, itemText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // If decryption failed, the stored text is shown as it is; the acute accent
                    // mark is turned into an apostrophe as in sharing and PDF export.
                    item.setText(itemText.replace("´", "'"));
                }
                items.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return items;
    }

    /**
     * Registers the database helper with DatabaseManager before any method here calls
     * getInstance().openDatabase().
     */
    private void initDatabase() {
        DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
    }

    /**
     * Looks for the entry that follows the current one in date-ascending order under the active
     * filter and reports it as "anterior"; at the end of the list it plays a sound instead.
     */
    private void goToPrevious() {
        String previousEntry = null;
        boolean hasPrevious = false;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String filterValue = prefs.getString("filtro", "0");
        String relativeDate = prefs.getString("anoFiltro", "");
        Date currentDate = new Date();
        Locale currentLocale = Locale.getDefault();
        SimpleDateFormat monthFormat = new SimpleDateFormat("MM", currentLocale);
        SimpleDateFormat monthShort = new SimpleDateFormat("MMM", currentLocale);
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", currentLocale);

        Cursor cursor;
        // Same filters as the delete handler, but in ascending order, so the next row found is the
        // newer neighbour.
        switch (Integer.parseInt(filterValue)) {
            case 0:
                cursor = db.rawQuery("SELECT * FROM tDiarioCab WHERE isDel ='false' ORDER BY fecha", null);
                break;
            case 1:
                String currentMonth = monthShort.format(currentDate).substring(0, 1).toUpperCase(currentLocale) + monthShort.format(currentDate).substring(1);
                cursor = db.rawQuery("SELECT * FROM tDiarioCab WHERE mes ='" + currentMonth + "' AND ano ='" + yearFormat.format(currentDate) + "' AND isDel ='false' ORDER BY fecha", null);
                break;
            case 2:
                String currentYear = yearFormat.format(currentDate);
                int yearNumber = Integer.parseInt(currentYear);
                String currentMonthNum = monthFormat.format(currentDate);
                int monthNumber = Integer.parseInt(currentMonthNum) - 2;
                if (monthNumber < 1) {
                    monthNumber += 12;
                    yearNumber--;
                }
                String yearString = Integer.toString(yearNumber);
                String monthString = Integer.toString(monthNumber);
                if (monthString.length() == 1) {
                    monthString = "0" + monthString;
                }
                String filterStart = yearString + monthString + "010000";
                String filterEnd = currentYear + currentMonthNum + "312359";
                cursor = db.rawQuery("SELECT * FROM tDiarioCab WHERE fecha >'" + filterStart + "' AND fecha <'" + filterEnd + "' AND isDel ='false' ORDER BY fecha", null);
                break;
            case 3:
                String nowYear = yearFormat.format(currentDate);
                int yearNumberVal = Integer.parseInt(nowYear);
                String nowMonth = monthFormat.format(currentDate);
                int monthNumberVal = Integer.parseInt(nowMonth) - 5;
                if (monthNumberVal < 1) {
                    monthNumberVal += 12;
                    yearNumberVal--;
                }
                String yearStringVal = Integer.toString(yearNumberVal);
                String monthStringVal = Integer.toString(monthNumberVal);
                if (monthStringVal.length() == 1) {
                    monthStringVal = "0" + monthStringVal;
                }
                String filterStartDate = yearStringVal + monthStringVal + "010000";
                String filterEndDate = nowYear + nowMonth + "312359";
                cursor = db.rawQuery("SELECT * FROM tDiarioCab WHERE fecha >'" + filterStartDate + "' AND fecha <'" + filterEndDate + "' AND isDel ='false' ORDER BY fecha", null);
                break;
            case 4:
                cursor = db.rawQuery("SELECT * FROM tDiarioCab WHERE ano ='" + relativeDate + "' AND isDel ='false' ORDER BY fecha", null);
                break;
            default:
                cursor = null;
                break;
        }

        // The first row after the current code is taken; if the code is not in the filtered set,
        // nothing is found.
        if (cursor.moveToFirst()) {
            boolean foundNext = false;
            do {
                String code = cursor.getString(0);
                if (!foundNext) {
                    if (code.equals(entryCode)) {
                        foundNext = true;
                    }
                } else {
                    previousEntry = code;
                    hasPrevious = true;
                    break;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        // The host loads the neighbouring entry; this fragment does not switch entries by itself.
        if (hasPrevious) {
            listener.onEntryAction(previousEntry, "anterior");
        } else {
            // The end-of-list sound is played, and the player is released when it finishes.
            MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), R.raw.fin_paginas);
            mediaPlayer.start();
            // When the sound ends, the list is set to enabled again.
            mediaPlayer.setOnCompletionListener(mp -> {
                mp.release();
                entryList.setEnabled(true);
            });
        }
    }

    /**
     * Mirror of goToPrevious using descending order, so the row after the current one is the older
     * neighbour, reported as "siguiente".
     */
    private void goToNext() {
        String nextEntry = null;
        boolean hasNext = false;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String filterValue = prefs.getString("filtro", "0");
        String relativeDate = prefs.getString("anoFiltro", "");
        Date currentDate = new Date();
        Locale currentLocale = Locale.getDefault();
        SimpleDateFormat monthFormat = new SimpleDateFormat("MM", currentLocale);
        SimpleDateFormat monthShort = new SimpleDateFormat("MMM", currentLocale);
        SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy", currentLocale);

        Cursor cursor;
        switch (Integer.parseInt(filterValue)) {
            case 0:
                // Descending order here, against ascending in goToPrevious, is the only difference
                // between the two directions.
                cursor = db.rawQuery("SELECT * FROM tDiarioCab WHERE isDel ='false' ORDER BY fecha DESC", null);
                break;
            case 1:
                String currentMonth = monthShort.format(currentDate).substring(0, 1).toUpperCase(currentLocale) + monthShort.format(currentDate).substring(1);
                cursor = db.rawQuery("SELECT * FROM tDiarioCab WHERE mes ='" + currentMonth + "' AND ano ='" + yearFormat.format(currentDate) + "' AND isDel ='false' ORDER BY fecha DESC", null);
                break;
            case 2:
                String currentYear = yearFormat.format(currentDate);
                int yearNumber = Integer.parseInt(currentYear);
                String currentMonthNum = monthFormat.format(currentDate);
                int monthNumber = Integer.parseInt(currentMonthNum) - 2;
                if (monthNumber < 1) {
                    monthNumber += 12;
                    yearNumber--;
                }
                String yearString = Integer.toString(yearNumber);
                String monthString = Integer.toString(monthNumber);
                if (monthString.length() == 1) {
                    monthString = "0" + monthString;
                }
                String filterStart = yearString + monthString + "010000";
                String filterEnd = currentYear + currentMonthNum + "312359";
                cursor = db.rawQuery("SELECT * FROM tDiarioCab WHERE fecha >'" + filterStart + "' AND fecha <'" + filterEnd + "' AND isDel ='false' ORDER BY fecha DESC", null);
                break;
            case 3:
                String nowYear = yearFormat.format(currentDate);
                int yearNumberVal = Integer.parseInt(nowYear);
                String nowMonth = monthFormat.format(currentDate);
                int monthNumberVal = Integer.parseInt(nowMonth) - 5;
                if (monthNumberVal < 1) {
                    monthNumberVal += 12;
                    yearNumberVal--;
                }
                String yearStringVal = Integer.toString(yearNumberVal);
                String monthStringVal = Integer.toString(monthNumberVal);
                if (monthStringVal.length() == 1) {
                    monthStringVal = "0" + monthStringVal;
                }
                String filterStartDate = yearStringVal + monthStringVal + "010000";
                String filterEndDate = nowYear + nowMonth + "312359";
                cursor = db.rawQuery("SELECT * FROM tDiarioCab WHERE fecha >'" + filterStartDate + "' AND fecha <'" + filterEndDate + "' AND isDel ='false' ORDER BY fecha DESC", null);
                break;
            case 4:
                cursor = db.rawQuery("SELECT * FROM tDiarioCab WHERE ano ='" + relativeDate + "' AND isDel ='false' ORDER BY fecha DESC", null);
                break;
            default:
                cursor = null;
                break;
        }

        if (cursor.moveToFirst()) {
            boolean foundNext = false;
            do {
                String code = cursor.getString(0);
                if (!foundNext) {
                    if (code.equals(entryCode)) {
                        foundNext = true;
                    }
                } else {
                    // Only the first row after the current code is used.
                    nextEntry = code;
                    hasNext = true;
                    break;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        // At the oldest entry there is no next row, so the end-of-list sound plays instead.
        if (hasNext) {
            listener.onEntryAction(nextEntry, "siguiente");
        } else {
            MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), R.raw.fin_paginas);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(mp -> {
                mp.release();
                entryList.setEnabled(true);
            });
        }
    }

    /**
     * Binds the listener to the host activity; hosting this fragment in an activity without
     * EntryActionListener fails at once with IllegalStateException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity activity = getActivity();
        if (activity instanceof EntryActionListener) {
            listener = (EntryActionListener) activity;
        } else {
            throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
        }
    }

    /**
     * Each step relies on the ones before it: the database, then the entry code, views,
     * preferences, header with colour, list, FAB and swipe handling.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initDatabase();
        readArguments();
        bindViews();
        loadPreferences();
        loadHeader();
        setupList();
        setupFabListener();
        setupSwipeListener();
    }

    /**
     * Only inflates the layout; the views are looked up later in bindViews, once onActivityCreated
     * runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate( R.layout.fragment_diario_ver, container, false);
    }

    /**
     * Called only because loadPreferences enables the options menu with setHasOptionsMenu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.menu_diario_ver, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Sends each menu item to its action; other ids fall through to the default case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.CompartirDiario:
                shareEntry();
                break;
            case R.id.EliminarDiario:
                showDeleteDialog();
                break;
            case R.id.PdfDiario:
                exportPdf();
                break;
            case R.id.SelectColor:
                showColorDialog();
                break;
            default:
                break;
        }
        // The super result is returned even for the items handled above.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replacing the listener with the no-op keeps callbacks fired after detaching, such as from a
     * dialog still open, from reaching the old activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = NO_OP_LISTENER;
    }

    /**
     * Contract the host activity must fulfil; onCreate rejects any activity that does not
     * implement it.
     */
    interface EntryActionListener {
        /**
         * entryCode is the entry the action refers to and can be null after deleting the only
         * entry in the filter; action is one of the fixed strings used in this fragment.
         */
        void onEntryAction(String entryCode, String action);
    }
}
