/*
 * Shows one day's diary items in an editable list, each row either text or a downscaled image plus
 * a drag handle, and saves drag-and-drop reordering. moveItem reorders the in-memory list first,
 * then renumbers the 1-based posicion column of that day's rows in tDiarioDat to match, stamping
 * every row it touches with one shared timestamp. getView rereads the display settings from
 * default shared preferences on each call.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

class DiaryEditAdapter extends BaseAdapter {
    /**
     * Every UPDATE in moveItem is limited to rows whose codDia equals this value, which is passed
     * as a bound argument.
     */
    private String dayCode;
    private ArrayList<DiarioItem> items;
    private LayoutInflater inflater;
    private Context context;

    DiaryEditAdapter(Context context, ArrayList<DiarioItem> items, String dayCode) {
        this.items = items;
        this.context = context;
        this.dayCode = dayCode;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Both arguments are 0-based list indices and must be valid, or get or add throws before the
     * database is opened. Example with five items, moving index 1 to 3: [a,b,c,d,e] becomes
     * [a,c,d,b,e]; in the table b is parked, c, d and e drop to 2, 3 and 4, e goes back to 5, and
     * b lands on 4.
     */
    public void moveItem(int startPosition, int endPosition) {
        DiarioItem targetItem = items.get(startPosition);
        items.remove(startPosition);
        items.add(endPosition, targetItem);

        SimpleDateFormat sdf;
        Date d2;
        String xTimeStamp;
        final String ATABLADIARIO = "tDiarioDat";

        d2 = new Date();
        // Locale.US keeps the digits ASCII whatever the device locale, so every row updated by
        // this move gets the same 14-digit stamp.
        sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        xTimeStamp = sdf.format(d2);

        SQLiteDatabase mydatabase = DatabaseManager.getInstance().openDatabase();

        // Rows are numbered from 1, hence the +1; the count is read after the in-memory move,
        // which leaves the size unchanged.
        int originPosition = startPosition + 1;
        int finalPosition = endPosition + 1;
        int numeroItems = getCount();

        //Poner el elemento en una posicion superior a todas las existentes
        String cCodigo = "999999";
        // The shifting updates below only match positions 1..numeroItems, so the parked row stays
        // untouched until the last statement finds it again by this value.
        String insqlcmd =
                "UPDATE " + ATABLADIARIO +
                        " SET posicion = '" + cCodigo + "'" +
                        ", timeStamp = '" + xTimeStamp + "'" +
                        " WHERE posicion='" + originPosition + "'" +
                        " AND codDia = ?";
        mydatabase.execSQL(insqlcmd, new Object[]{dayCode});

        // Desplazar a la izquierda, desde posición origien +1 hasta el final
        originPosition++;
        // i and originPosition advance together, and each pass moves one row back by one to close
        // the gap; afterwards positions 1..numeroItems-1 are filled and numeroItems is free.
        int i = originPosition;
        while (i <= numeroItems) {
            cCodigo = Integer.toString(originPosition - 1);
            insqlcmd =
                    "UPDATE " + ATABLADIARIO +
                            " SET posicion = '" + cCodigo + "'" +
                            ", timeStamp = '" + xTimeStamp + "'" +
                            " WHERE posicion='" + originPosition + "'" +
                            " AND codDia = ?";
            mydatabase.execSQL(insqlcmd, new Object[]{dayCode});
            originPosition++;
            i++;
        }

        // Desplazar a la derecha, desde el último hasta la posición final del elemento
        i = numeroItems - 1;
        // Walking downward moves each row into the slot just freed above it, so no two rows share
        // a number and finalPosition ends up free. When finalPosition equals numeroItems the loop
        // does nothing and the parked row takes the last slot.
        while (i >= finalPosition) {
            cCodigo = Integer.toString(i + 1);
            insqlcmd =
                    "UPDATE " + ATABLADIARIO +
                            " SET posicion = '" + cCodigo + "'" +
                            ", timeStamp = '" + xTimeStamp + "'" +
                            " WHERE posicion='" + i + "'" +
                            " AND codDia = ?";
            mydatabase.execSQL(insqlcmd, new Object[]{dayCode});
            i--;
        }

        // Reubicar el artículo a su posición final
        insqlcmd =
                "UPDATE " + ATABLADIARIO +
                        " SET posicion = '" + finalPosition + "'" +
                        ", timeStamp = '" + xTimeStamp + "'" +
                        " WHERE posicion='999999'" +
                        " AND codDia = ?";
        mydatabase.execSQL(insqlcmd, new Object[]{dayCode});

        DatabaseManager.getInstance().closeDatabase();
        AppUtils.markSincroSynced(context);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        String xTipo;
        xTipo = items.get(position).getType();

        String xNombreCorto;
        xNombreCorto = items.get(position).getCode();

        // Recycled rows reuse the views cached in the holder, so findViewById runs only for newly
        // inflated rows.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_diario_edita, null);
            holder = new ViewHolder();

            holder.text = convertView.findViewById(R.id.TxtTexto);
            holder.image = convertView.findViewById(R.id.ImgImagen);
            holder.colorLayout = convertView.findViewById(R.id.LayoutColor);
            holder.pointer = convertView.findViewById(R.id.imgPuntero);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SharedPreferences prefe = PreferenceManager.getDefaultSharedPreferences(context);
        // Both settings are stored as strings, and a value that isn't a whole number makes
        // parseInt throw.
        int xTamanoTexto = Integer.parseInt(prefe.getString("tamanoTexto", "16"));
        int xTemaApp = Integer.parseInt(prefe.getString("temaApp", "1"));

        // Any type other than "T" is treated as an image whose file name is the item's code. Each
        // branch clears and hides the other view, because a recycled row may still hold the
        // previous item's content.
        if (xTipo.equals("T")) {
            holder.text.setText(items.get(position).getText());
            holder.text.setTextSize(xTamanoTexto);
            holder.text.setVisibility(View.VISIBLE);

            //Ocultar la imagen
            holder.image.setImageBitmap(null);
            holder.image.setBackgroundResource(0);
            holder.image.setVisibility(View.GONE);
        } else {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 4 decodes a quarter of the width and height. decodeFile returns
            // null if the file can't be read, which leaves only the background.
            options.inSampleSize = 4;
            Bitmap bitmap = BitmapFactory.decodeFile(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/img/" + xNombreCorto, options);
            holder.image.setImageBitmap(bitmap);
            holder.image.setBackgroundResource(R.drawable.fondo_foto);
            holder.image.setVisibility(View.VISIBLE);

            //Ocultar texto
            holder.text.setText(null);
            holder.text.setVisibility(View.GONE);
        }

        AppUtils.setDragDropIcon(xTemaApp, holder.pointer);
        return convertView;
    }

    static class ViewHolder {
        TextView text;
        ImageView image;
        RelativeLayout colorLayout;
        ImageView pointer;
    }
}
