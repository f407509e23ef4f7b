/*
 * Fills each row of the listview_meteo layout from one DibujoItem, using that type's getters for
 * slots other than their names suggest. getImageFile gives the date, getTime the text, getTitle
 * the pressure, getColorKey the humidity, getBody the temperature, getGroupIndex the icon code,
 * getPosition the wind angle and getType the wind speed. Rows are recycled through a ViewHolder
 * stored in the view's tag. Text size and theme are read from default SharedPreferences on every
 * getView call, so preference changes show on the next redraw.
 */
package com.lorridex.miagenda;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

class WeatherAdapter extends BaseAdapter {

    // Variables de la clase
    private ArrayList<DibujoItem> items;
    private LayoutInflater inflater;
    /**
     * Kept only so getView can read the default SharedPreferences.
     */
    private Context context;


    /**
     * Stores the given list reference as is. Later changes to that list are what getCount and
     * getView read.
     */
    WeatherAdapter(Context contexto,
                   ArrayList<DibujoItem> opciones) {

        items = opciones;
        context = contexto;

        inflater = LayoutInflater.from(contexto);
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

        // The id is the position, so it is not stable if the list order changes.
        return position;
    }

    // Crear o reutilizar fila de la lista
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new holder is built only when there is no recycled row. Otherwise the holder saved in
        // the row's tag is reused, which skips the findViewById calls.
        ViewHolder holder;

        // Generar una nueva fila en la lista
        if (convertView == null) {

            // Inflar la fila
            convertView = inflater.inflate(R.layout.listview_meteo, null);

            // Construir el view holder
            holder = new ViewHolder();
            // These lookups run once per inflated row, and their results are cached in the holder
            // for every later reuse.
            holder.dateView = (TextView) convertView.findViewById(R.id.TxtFecha);
            holder.literalView = (TextView) convertView.findViewById(R.id.TxtLiteral);
            holder.pressureView = (TextView) convertView.findViewById(R.id.TxtPresion);
            holder.humidityView = (TextView) convertView.findViewById(R.id.TxtHumedad);
            holder.temperatureView = (TextView) convertView.findViewById(R.id.TxtTemperatura);
            holder.windSpeedView = (TextView) convertView.findViewById(R.id.TxtVelocidad);
            holder.iconView = (ImageView) convertView.findViewById(R.id.ImgIcono);
            holder.windIconView = (ImageView) convertView.findViewById(R.id.ImgVientos);
            holder.colorLayout = (LinearLayout) convertView.findViewById(R.id.LayoutColor);

            // Establecer el view holder en el objeto tag para recuperalo posteriormente
            convertView.setTag(holder);

        }
        else { // Reutilizar view si ya existe

            // Recuperar view holder
            holder = (ViewHolder) convertView.getTag();
        }

        // Lee las preferencias de la aplicación
        SharedPreferences mPrefes = PreferenceManager.getDefaultSharedPreferences(context);

        // Lee el tamaño de letra seleccionado
        int textSize = Integer.parseInt(mPrefes.getString("tamanoTexto", "16"));

        // Lee el tema de fondo
        int tema = Integer.parseInt(mPrefes.getString("temaApp", "1"));

        // Establece el color de fondo
        AppUtils.setDefaultItemBackground(tema, holder.colorLayout);

        // Establece la fecha de la predicción
        holder.dateView.setText(items.get(position).getImageFile());
        // The date and text use the full size, while the pressure, humidity and temperature use
        // two points less, so a "tamanoTexto" of 16 gives 16 and 14.
        holder.dateView.setTextSize(textSize);

        // Texto literal
        holder.literalView.setText(items.get(position).getTime());
        holder.literalView.setTextSize(textSize);

        // Presión atmosférica
        holder.pressureView.setText(items.get(position).getTitle());
        holder.pressureView.setTextSize(textSize-2);

        // Humedad
        holder.humidityView.setText(items.get(position).getColorKey());
        holder.humidityView.setTextSize(textSize-2);

        // Temperatura
        holder.temperatureView.setText(items.get(position).getBody());
        holder.temperatureView.setTextSize(textSize-2);

        // Icono del tiempo
        int icono = items.get(position).getGroupIndex();
        // Only codes 1, 2, 3, 4, 9, 10, 11, 13 and 50 set an icon. Any other code leaves whatever
        // icon a recycled row already showed.
        switch (icono) {

            case 1:
                holder.iconView.setBackgroundResource(R.mipmap.weater_01);
                break;

            case 2:
                holder.iconView.setBackgroundResource(R.mipmap.weater_02);
                break;

            case 3:
                holder.iconView.setBackgroundResource(R.mipmap.weater_03);
                break;

            case 4:
                holder.iconView.setBackgroundResource(R.mipmap.weater_04);
                break;

            case 9:
                holder.iconView.setBackgroundResource(R.mipmap.weater_09);
                break;

            case 10:
                holder.iconView.setBackgroundResource(R.mipmap.weater_10);
                break;

            case 11:
                holder.iconView.setBackgroundResource(R.mipmap.weater_11);
                break;

            case 13:
                holder.iconView.setBackgroundResource(R.mipmap.weater_13);
                break;

            case 50:
                holder.iconView.setBackgroundResource(R.mipmap.weater_50);
                break;

        }

        // Dirección del viento
        int gradosViento = items.get(position).getPosition();
        // setRotation takes degrees clockwise, so a value of 90 turns the wind icon a quarter
        // turn.
        holder.windIconView.setRotation(gradosViento);

        // Velocidad del viento
        holder.windSpeedView.setText(items.get(position).getType());
        // The wind speed is the smallest text, six points under the base size, so 16 gives 10.
        holder.windSpeedView.setTextSize(textSize-6);

        return convertView;
    }

    /**
     * Caches the row's nine child views so a reused row skips the lookups. It is static so it
     * holds no reference to the adapter.
     */
    static class ViewHolder {

        TextView  dateView;
        TextView  literalView;
        TextView  pressureView;
        TextView  humidityView;
        TextView  temperatureView;
        TextView  windSpeedView;
        ImageView iconView;
        ImageView windIconView;
        LinearLayout colorLayout;
    }
}
