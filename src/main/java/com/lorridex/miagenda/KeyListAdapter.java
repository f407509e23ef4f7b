/*
 * Supplies the rows of a list, one per DiaryEntry in a list held by reference from the caller.
 * Each row shows the entry's date as its title and its notes as its subtitle, sized from the
 * "tamanoTexto" preference, plus a colored strip chosen from the entry's count. Row views are
 * recycled: the first inflate attaches a ViewHolder as the view's tag, so later calls skip the
 * child lookups.
 */
package com.lorridex.miagenda;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

// Adaptador para usar con el ListView listview_claves
class KeyListAdapter extends BaseAdapter {
    /**
     * The caller's list itself, not a copy; getCount, getItem and getView all index straight into
     * it.
     */
    private ArrayList<DiaryEntry> items; // Colección de elementos del ListView
    private LayoutInflater inflater; // Crea la interface Inflate.
    /**
     * Kept so every getView call can read the default SharedPreferences.
     */
    private Context context;

    KeyListAdapter(Context contexto, ArrayList<DiaryEntry> items) {
        this.items = items;
        context= contexto;
        inflater = LayoutInflater.from(contexto); // Crea la interface a partir del context
    }

    public int getCount() {
        return items.size();
    }
    public Object getItem(int posicion) {
        return items.get(posicion);
    }
    /**
     * The position doubles as the id, so an item's id changes when entries are inserted or removed
     * before it.
     */
    public long getItemId(int posicion) {
        return posicion;
    }

    /**
     * Builds or rebinds one row. Preferences are read again on each call, so a changed text size
     * or theme shows on rows drawn after the change.
     */
    public View getView(int posicion, View reutilizar, ViewGroup padre) {
        ViewHolder holder;

        // Only a fresh view is inflated and has its children looked up; a recycled view gets its
        // ViewHolder back from the tag set below.
        if(reutilizar==null) {
            reutilizar = inflater.inflate(R.layout.listview_claves, null); //Recuperamos la vista XML.
            holder = new ViewHolder();
            holder.titleView = reutilizar.findViewById(R.id.TxtTitulo);
            holder.urlView = reutilizar.findViewById(R.id.TxtUrl);
            holder.colorView = reutilizar.findViewById(R.id.LayoutColor);
            reutilizar.setTag(holder);
        } else{
             holder = (ViewHolder) reutilizar.getTag();
        }

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        // The size is stored as a string and parsed, so a non-numeric value throws
        // NumberFormatException; with the default 16 the title is 16 and the subtitle 12.
        int TamanoTexto = Integer.parseInt(SP.getString("tamanoTexto", "16"));
        // The theme only matters for count 1, whose default background depends on it.
        int temaApp = Integer.parseInt(SP.getString("temaApp", "1"));

        // titulo
        holder.titleView.setText(items.get(posicion).getDate());
        holder.titleView.setTextSize(TamanoTexto);
        holder.titleView.setSelected(true);
        // subtítulo
        holder.urlView.setText(items.get(posicion).getNotes());
        // Four units below the title size, so a size of 18 gives a subtitle of 14.
        holder.urlView.setTextSize(TamanoTexto - 4);

        // Color linear layout
        switch (items.get(posicion).getCount()) {
            case 1: AppUtils.setDefaultItemBackground(temaApp, holder.colorView); break;
            case 2: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color02); break;
            case 3: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color03); break;
            case 4: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color04); break;
            case 5: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color05); break;
            case 6: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color06); break;
            case 7: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color07); break;
            case 8: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color08); break;
            case 9: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color09); break;
            case 10: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color10); break;
            case 11: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color11); break;
            case 12: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color12); break;
            case 13: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color13); break;
            case 14: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color14); break;
            case 15: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color15); break;
            case 16: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color16); break;
            case 17: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color17); break;
            case 18: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color18); break;
            case 19: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color19); break;
            case 20: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color20); break;
            case 21: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color21); break;
            case 22: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color22); break;
            case 23: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color23); break;
            case 24: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color24); break;
            case 25: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color25); break;
            case 26: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color26); break;
            case 27: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color27); break;
            case 28: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color28); break;
            case 29: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color29); break;
            case 30: holder.colorView.setBackgroundResource(R.drawable.lst_fondo_item_color30); break;
        }

        return reutilizar;
    }

    /**
     * Caches the three child views of a row so rebinding a recycled row needs no findViewById
     * calls.
     */
    static class ViewHolder {
        TextView titleView, urlView;
        LinearLayout colorView;
    }
}
