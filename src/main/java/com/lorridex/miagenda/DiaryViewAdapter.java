/*
 * Feeds a read-only list of diary items and renders each row either as text at the user's chosen
 * size or as a full-resolution image. Rows are recycled through a view holder, and the text size
 * is read from default shared preferences on every getView call.
 */
package com.lorridex.miagenda;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class DiaryViewAdapter extends BaseAdapter {
    private ArrayList<DiarioItem> items;
    private LayoutInflater inflater;
    private Context context;

    DiaryViewAdapter(Context context, ArrayList<DiarioItem> items) {
        this.items = items;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Ids are list indices, not stable item identities.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        String xTipo;
        xTipo = items.get(position).getType();

        String xImagen;
        xImagen = items.get(position).getCode();

        // Only a new row pays for inflation and findViewById; recycled rows reuse the views stored
        // in their tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_diario_ver, null);

            holder = new ViewHolder();
            holder.text = convertView.findViewById(R.id.TxtTexto);
            holder.image = convertView.findViewById(R.id.ImgImagen);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SharedPreferences prefe = PreferenceManager.getDefaultSharedPreferences(context);
        int xTamanoTexto = Integer.parseInt(prefe.getString("tamanoTexto", "16"));

        // Types other than "T" load the image named by the item's code from the img folder under
        // the app's external Pictures directory. Both branches reset the other view, because a
        // recycled row may still hold the previous item's text or bitmap.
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
            // A sample size of 1 decodes the file at full size, unlike the edit list's quarter
            // size. A missing file yields a null bitmap, so only the background shows.
            options.inSampleSize = 1;
            Bitmap bitmap = BitmapFactory.decodeFile(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/img/" + xImagen, options);
            holder.image.setImageBitmap(bitmap);
            holder.image.setBackgroundResource(R.drawable.fondo_foto);
            holder.image.setVisibility(View.VISIBLE);

            //Ocultar texto
            holder.text.setText(null);
            holder.text.setVisibility(View.GONE);
        }

        return convertView;
    }

    static class ViewHolder {
        TextView text;
        ImageView image;
    }
}
