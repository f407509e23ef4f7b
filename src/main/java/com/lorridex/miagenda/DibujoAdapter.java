/*
 * Feeds a list of drawing entries to an Android list view and keeps their saved order in the
 * tDibujos table matched to the list when a row is dragged. getView builds each row from a
 * DiaryEntry2, reusing views through ViewHolder and reading text size and theme from default
 * shared preferences on every call. moveItem first reorders the in-memory list, then rewrites the
 * one-based position column in four steps: park the moved row, shift rows down, shift rows up,
 * unpark it. The mode decides whether moveItem updates the global posicion column, the posGrp
 * column within group codGrp, or neither, and whether the drag handle shows.
 */
package com.lorridex.miagenda;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

class DibujoAdapter extends BaseAdapter {
    private ArrayList<DiaryEntry2> items;
    private Context context;
    /**
     * Group code matched only by the mode 2 queries.
     */
    private String codGrp;
    /**
     * 0 shows no drag handle and makes moveItem write no rows; 1 reorders by posicion over the
     * whole table; 2 reorders by posGrp only among rows whose codGrp equals the codGrp field.
     */
    private int mode;
    private LayoutInflater inflater;

    DibujoAdapter(Context con, ArrayList<DiaryEntry2> items, int mode, String codGrp) {
        this.items = items;
        this.context = con;
        this.mode = mode;
        this.codGrp = codGrp;

        inflater = LayoutInflater.from(con);
    }

    /**
     * Takes zero-based list indexes, and the list must match stored positions 1..getCount() row
     * for row, because the updates find rows only by position value. Example with rows a, b, c, d,
     * e and from 1, to 3: the list becomes a, c, d, b, e, and the table ends with b at position 4.
     */
    public void moveItem(int from, int to) {
        // Cambia posicion del elemento dentro del array
        DiaryEntry2 dibujo = items.get(from);
        items.remove(from);
        items.add(to, dibujo);

        // Actualiza base de datos
        Date fecha = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss",Locale.US);
        String timeMark = sdf.format(fecha);

        String query;
        SQLiteDatabase db;

        db = DatabaseManager.getInstance().openDatabase();

        // Stored positions are one-based, so from 1 and to 3 become 2 and 4 here.
        from++;
        to++;

        // The move does not change the list size, so max is the highest stored position.
        int max = getCount();

        // Parks the moved row at 999999 so the shifts below pass over it; this relies on no other
        // row holding that value.
        if (mode == 1) {

            query = "UPDATE tDibujos SET posicion = '999999', timeStamp = '" + timeMark +
                    "' WHERE posicion='" + from + "'";
            db.execSQL(query);

        }

        if (mode == 2) {

            query = "UPDATE tDibujos SET posGrp = '999999', timeStamp = '" + timeMark +
                    "' WHERE codGrp = '" + codGrp + "' AND posGrp='" + from + "'";
            db.execSQL(query);

        }

        // Closes the gap at from by moving each later row down one. Ascending order means each
        // target slot has just been freed; descending would put two rows on one value. With max 5
        // and from 2: 3 to 2, 4 to 3, 5 to 4.
        for (int counter = from + 1; counter <= max; counter++) {

            if (mode == 1) {

                query = "UPDATE tDibujos SET posicion = '" + (counter - 1) + "', timeStamp = '" +
                        timeMark + "' WHERE posicion='" + counter + "'";
                db.execSQL(query);

            }

            if (mode == 2) {

                query = "UPDATE tDibujos SET posGrp = '" + (counter - 1) + "', timeStamp = '" +
                        timeMark + "' WHERE codGrp = '" + codGrp + "' AND posGrp='" + counter + "'";
                db.execSQL(query);

            }

        }

        // Opens a slot at to by moving rows to..max-1 up one, working from the top down for the
        // same reason. With max 5 and to 4, only 4 becomes 5; when to equals max the loop does
        // nothing.
        for (int counter = max - 1; counter >= to; counter--) {

            if (mode == 1) {

                query = "UPDATE tDibujos SET posicion = '" + (counter + 1) + "', timeStamp = '" +
                        timeMark + "' WHERE posicion='" + counter + "'";
                db.execSQL(query);

            }

            if (mode == 2) {

                query = "UPDATE tDibujos SET posGrp = '" + (counter + 1) + "', timeStamp = '" +
                        timeMark + "' WHERE codGrp = '" + codGrp + "' AND posGrp='" + counter + "'";
                db.execSQL(query);

            }
        }

        // Drops the parked row into slot to, leaving each position 1..max used once.
        if (mode == 1) {

            query = "UPDATE tDibujos SET posicion = '" + (to) + "', timeStamp = '" +
                    timeMark + "' WHERE posicion='999999'";
            db.execSQL(query);

        }

        if (mode == 2) {

            query = "UPDATE tDibujos SET posGrp = '" + (to) + "', timeStamp = '" +
                    timeMark + "' WHERE codGrp = '" + codGrp + "' AND posGrp='999999'";
            db.execSQL(query);

        }

        DatabaseManager.getInstance().closeDatabase();

        AppUtils.markSincroSynced(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's current index, so it changes when moveItem reorders rows.
        return position;
    }

    /**
     * Inflates a row only when no recycled view is given and stores its child views in a
     * ViewHolder kept as the view's tag, so later calls read the holder back instead of searching
     * the layout again.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.listview_dibujos, null);
            holder = new ViewHolder();

            holder.imageView = convertView.findViewById(R.id.ImgDibujo);
            holder.titleView = convertView.findViewById(R.id.DibTitulo);
            holder.dateView = convertView.findViewById(R.id.DibFecha);
            holder.timeView = convertView.findViewById(R.id.DibHora);
            holder.colorLayout = convertView.findViewById(R.id.LayoutColor);
            holder.pointerView = convertView.findViewById(R.id.imgPuntero);

            convertView.setTag(holder);

        } else {

            holder = (ViewHolder) convertView.getTag();

        }

        SharedPreferences prefs;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Sizes come from the tamanoTexto preference, default 16, giving title 16, date 12 and
        // time 10; aux is the temaApp theme number, default 1, used for the background and handle
        // icon.
        int txttam = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
        int aux = Integer.parseInt(prefs.getString("temaApp", "1"));

        // getHour fills the title, getMonth the date view and getDay the time view.
        holder.titleView.setText(items.get(position).getHour());
        holder.titleView.setTextSize(txttam);
        holder.titleView.setSelected(true);

        holder.dateView.setText(items.get(position).getMonth());
        holder.dateView.setTextSize(txttam - 4);

        holder.timeView.setText(items.get(position).getDay());
        holder.timeView.setTextSize(txttam - 6);

        // The handle is hidden in mode 0 and shown in modes 1 and 2; any other mode leaves a
        // recycled view's visibility as it was.
        if (mode == 0) {

            holder.pointerView.setVisibility(View.INVISIBLE);

        }

        if (mode == 1) {

            holder.pointerView.setVisibility(View.VISIBLE);

        }

        if (mode == 2) {

            holder.pointerView.setVisibility(View.VISIBLE);

        }

        // Decodes the file named by getYear in the app's external Pictures/dib folder at one
        // eighth of its width and height. If the file cannot be decoded, the bitmap is null and
        // the row shows no image.
        BitmapFactory.Options options;
        options = new BitmapFactory.Options();
        options.inSampleSize = 8;
        Bitmap bitmap = BitmapFactory.decodeFile(
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/dib/" +
                        items.get(position).getYear(), options);
        holder.imageView.setImageBitmap(bitmap);

        // Colorea la nota del color seleccionado
        switch (items.get(position).getColor()) {

            // Color 1 takes the theme's default background and 2 to 30 map to the matching
            // drawables; any other value sets nothing, so a recycled row keeps its earlier
            // background.
            case 1:

                AppUtils.setDefaultItemBackground(aux, holder.colorLayout);
                break;

            case 2:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color02);
                break;

            case 3:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color03);
                break;

            case 4:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color04);
                break;

            case 5:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color05);
                break;

            case 6:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color06);
                break;

            case 7:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color07);
                break;

            case 8:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color08);
                break;

            case 9:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color09);
                break;

            case 10:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color10);
                break;

            case 11:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color11);
                break;

            case 12:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color12);
                break;

            case 13:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color13);
                break;

            case 14:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color14);
                break;

            case 15:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color15);
                break;

            case 16:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color16);
                break;

            case 17:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color17);
                break;

            case 18:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color18);
                break;

            case 19:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color19);
                break;

            case 20:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color20);
                break;

            case 21:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color21);
                break;

            case 22:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color22);
                break;

            case 23:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color23);
                break;

            case 24:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color24);
                break;

            case 25:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color25);
                break;

            case 26:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color26);
                break;

            case 27:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color27);
                break;

            case 28:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color28);
                break;

            case 29:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color29);
                break;

            case 30:

                holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color30);
                break;

        }

        // The handle icon follows the theme and is set on every row, even while hidden.
        AppUtils.setDragDropIcon(aux, holder.pointerView);

        return convertView;

    }

    /**
     * Holds one row's child views so getView can skip findViewById on recycled rows.
     */
    static class ViewHolder {

        ImageView imageView;
        TextView titleView;
        TextView dateView;
        TextView timeView;
        LinearLayout colorLayout;
        ImageView pointerView;

    }

}
