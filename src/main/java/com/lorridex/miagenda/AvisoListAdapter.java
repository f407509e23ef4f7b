/*
 * Fills a ListView with one row per AgendaItem from the list given to the constructor, and
 * recycles row views through a holder stored in each view's tag. Each time getView binds a row, it
 * reads a text size and a theme number from the default shared preferences. It then writes the
 * item's notes, time and date strings, picks the row background from the item's priority and the
 * icon from its color number, and shows the alarma image when isDone() is true. getCount, getItem
 * and getItemId all index straight into that same list, so the rows reflect list changes once the
 * adapter is told with notifyDataSetChanged.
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
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Keeps the caller's list reference rather than a copy, so every position the ListView passes in
 * must lie between 0 and items.size()-1 or ArrayList.get throws IndexOutOfBoundsException.
 */
class AvisoListAdapter extends BaseAdapter {
    /**
     * Caches the six child views of one inflated row so a recycled row can be rebound without
     * repeating findViewById; one holder is created per inflated view and lives in that view's
     * tag.
     */
    static class AvisoHolder {
        TableRow colorRow;
        ImageView icon;
        ImageView alarma;
        TextView title;
        TextView date;
        TextView dias;
    }

    /**
     * Built once from the constructor's context and reused for every row that has to be inflated.
     */
    private LayoutInflater inflater;
    /**
     * Same list object the caller passed in; items are read by position on each bind and are never
     * copied or modified here.
     */
    private ArrayList<AgendaItem> items;
    /**
     * Kept so the default shared preferences can be opened on every bind, which lets preference
     * changes reach rows as they are redrawn.
     */
    private Context context;

    /**
     * Stores both arguments exactly as given; neither is checked here.
     */
    AvisoListAdapter(Context context, ArrayList<AgendaItem> items) {
        this.items = items;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Binds the row at position by reusing or inflating a view. The three texts and the alarma
     * visibility are set on every call, but the background and icon are set only for numbers the
     * switches list.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        AvisoHolder holder;

        // A null view means the ListView has no row to recycle, so a new one is inflated; with a
        // null root the layout's root layout parameters are not resolved against parent.
        if (view == null) {
            view = inflater.inflate(R.layout.listview_avisos, null);
            holder = new AvisoHolder();
            holder.colorRow = view.findViewById(R.id.LayoutColor);
            holder.icon = view.findViewById(R.id.ImgIcono);
            holder.alarma = view.findViewById(R.id.ImgAlarma);
            holder.title = view.findViewById(R.id.TxtTexto);
            holder.date = view.findViewById(R.id.TxtFecha);
            holder.dias = view.findViewById(R.id.TxtDias);
            // Stores the holder on the view so the else branch can fetch it when this same view
            // comes back for reuse.
            view.setTag(holder);
        } else {
            // Assumes every recycled view was inflated above and carries an AvisoHolder tag; any
            // other view passed in would make this cast throw ClassCastException.
            holder = (AvisoHolder) view.getTag();
        }

        // Preferences are read on every bind rather than once in the constructor, so a changed
        // text size or theme applies to rows as soon as they are rebound.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The value is stored as a string and parsed here: with nothing stored, the default "16"
        // gives 16, and a non-numeric stored string makes Integer.parseInt throw
        // NumberFormatException out of getView.
        int textSize = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
        // Parsed the same way with a default of 1; this number is handed on to AppUtils only for
        // priority-1 rows.
        int colorApp = Integer.parseInt(prefs.getString("temaApp", "1"));

        // Notes text goes to the title at the full preference size, which TextView.setTextSize
        // reads as scaled pixels.
        holder.title.setText(items.get(position).getNotes());
        holder.title.setTextSize(textSize);
        // A TextView runs a marquee scroll only while it is selected, so marking the title
        // selected lets that scrolling start without focus or touch.
        holder.title.setSelected(true);
        // The date view gets the item's time string and the dias view gets its date string; both
        // are drawn 4 units smaller than the title, so the default size of 16 gives 12 sp.
        holder.date.setText(items.get(position).getTime());
        holder.date.setTextSize(textSize-4);
        holder.dias.setText(items.get(position).getDate());
        holder.dias.setTextSize(textSize-4);

        // Priority picks the row background: 1 delegates to AppUtils with the theme number, and 2
        // to 20 each map to the drawable with the same two-digit suffix, so priority 7 gives
        // lst_fondo_item_color07. Any other priority matches no case and leaves whatever
        // background the view had from the last item bound to it.
        switch (items.get(position).getPriority()) {
            case 1:
                // This is the only case whose background follows the theme preference read above.
                AppUtils.setDefaultItemBackground(colorApp, holder.colorRow);
                break;
            case 2:
                holder.colorRow.setBackgroundResource(R.drawable.lst_fondo_item_color02);
                break;
            case 3:
                holder.colorRow.setBackgroundResource(R.drawable.lst_fondo_item_color03);
                break;
            case 4:
                holder.colorRow.setBackgroundResource(R.drawable.lst_fondo_item_color04);
                break;
            case 5:
                holder.colorRow.setBackgroundResource(R.drawable.lst_fondo_item_color05);
                break;
            case 6:
                holder.colorRow.setBackgroundResource(R.drawable.lst_fondo_item_color06);
                break;
            case 7:
                holder.colorRow.setBackgroundResource(R.drawable.lst_fondo_item_color07);
                break;
            case 8:
                holder.colorRow.setBackgroundResource(R.drawable.lst_fondo_item_color08);
                break;
            case 9:
                holder.colorRow.setBackgroundResource(R.drawable.lst_fondo_item_color09);
                break;
            case 10:
                holder.colorRow.setBackgroundResource(R.drawable.lst_fondo_item_color10);
                break;
            case 11:
                holder.colorRow.setBackgroundResource(R.drawable.lst_fondo_item_color11);
                break;
            case 12:
                holder.colorRow.setBackgroundResource(R.drawable.lst_fondo_item_color12);
                break;
            case 13:
                holder.colorRow.setBackgroundResource(R.drawable.lst_fondo_item_color13);
                break;
            case 14:
                holder.colorRow.setBackgroundResource(R.drawable.lst_fondo_item_color14);
                break;
            case 15:
                holder.colorRow.setBackgroundResource(R.drawable.lst_fondo_item_color15);
                break;
            case 16:
                holder.colorRow.setBackgroundResource(R.drawable.lst_fondo_item_color16);
                break;
            case 17:
                holder.colorRow.setBackgroundResource(R.drawable.lst_fondo_item_color17);
                break;
            case 18:
                holder.colorRow.setBackgroundResource(R.drawable.lst_fondo_item_color18);
                break;
            case 19:
                holder.colorRow.setBackgroundResource(R.drawable.lst_fondo_item_color19);
                break;
            case 20:
                holder.colorRow.setBackgroundResource(R.drawable.lst_fondo_item_color20);
                break;
        }

        // The color number picks the icon from ic_cat_00 to ic_cat_83 by the matching two-digit
        // suffix, so color 5 sets ic_cat_05 and color 42 sets ic_cat_42. The icon is set as the
        // ImageView background, not its image source; numbers below 0 or above 83 match nothing,
        // so the view keeps its previous icon.
        switch (items.get(position).getColor()) {
            case 0:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_00);
                break;
            case 1:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_01);
                break;
            case 2:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_02);
                break;
            case 3:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_03);
                break;
            case 4:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_04);
                break;
            case 5:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_05);
                break;
            case 6:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_06);
                break;
            case 7:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_07);
                break;
            case 8:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_08);
                break;
            case 9:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_09);
                break;
            case 10:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_10);
                break;
            case 11:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_11);
                break;
            case 12:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_12);
                break;
            case 13:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_13);
                break;
            case 14:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_14);
                break;
            case 15:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_15);
                break;
            case 16:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_16);
                break;
            case 17:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_17);
                break;
            case 18:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_18);
                break;
            case 19:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_19);
                break;
            case 20:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_20);
                break;
            case 21:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_21);
                break;
            case 22:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_22);
                break;
            case 23:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_23);
                break;
            case 24:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_24);
                break;
            case 25:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_25);
                break;
            case 26:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_26);
                break;
            case 27:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_27);
                break;
            case 28:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_28);
                break;
            case 29:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_29);
                break;
            case 30:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_30);
                break;
            case 31:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_31);
                break;
            case 32:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_32);
                break;
            case 33:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_33);
                break;
            case 34:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_34);
                break;
            case 35:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_35);
                break;
            case 36:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_36);
                break;
            case 37:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_37);
                break;
            case 38:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_38);
                break;
            case 39:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_39);
                break;
            case 40:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_40);
                break;
            case 41:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_41);
                break;
            case 42:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_42);
                break;
            case 43:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_43);
                break;
            case 44:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_44);
                break;
            case 45:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_45);
                break;
            case 46:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_46);
                break;
            case 47:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_47);
                break;
            case 48:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_48);
                break;
            case 49:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_49);
                break;
            case 50:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_50);
                break;
            case 51:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_51);
                break;
            case 52:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_52);
                break;
            case 53:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_53);
                break;
            case 54:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_54);
                break;
            case 55:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_55);
                break;
            case 56:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_56);
                break;
            case 57:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_57);
                break;
            case 58:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_58);
                break;
            case 59:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_59);
                break;
            case 60:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_60);
                break;
            case 61:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_61);
                break;
            case 62:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_62);
                break;
            case 63:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_63);
                break;
            case 64:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_64);
                break;
            case 65:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_65);
                break;
            case 66:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_66);
                break;
            case 67:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_67);
                break;
            case 68:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_68);
                break;
            case 69:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_69);
                break;
            case 70:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_70);
                break;
            case 71:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_71);
                break;
            case 72:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_72);
                break;
            case 73:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_73);
                break;
            case 74:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_74);
                break;
            case 75:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_75);
                break;
            case 76:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_76);
                break;
            case 77:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_77);
                break;
            case 78:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_78);
                break;
            case 79:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_79);
                break;
            case 80:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_80);
                break;
            case 81:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_81);
                break;
            case 82:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_82);
                break;
            case 83:
                holder.icon.setBackgroundResource(R.mipmap.ic_cat_83);
                break;
        }

        // Visibility is set in both branches because a recycled view may still carry the state of
        // its previous item; GONE also removes the image's space from the row layout.
        if(items.get(position).isDone()){
            holder.alarma.setVisibility(View.VISIBLE);
        }else {
            holder.alarma.setVisibility(View.GONE);
        }

        // The returned view is the object the holder is attached to, whether it was new or
        // recycled.
        return view;
    }

    /**
     * Reads the shared list's current size on each call, so items added or removed by the caller
     * are counted when the ListView asks again.
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Returns the AgendaItem itself typed as Object, so callers must cast it back.
     */
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * The id is just the position, so it does not follow an item when entries are inserted or
     * removed before it.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
