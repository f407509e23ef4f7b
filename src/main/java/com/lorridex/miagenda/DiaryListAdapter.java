/*
 * Turns a list of Contact items into rows of the listview_diario layout, reusing row views through
 * a ViewHolder stored in each view's tag. On every call, getView reads the text size and theme
 * from the default shared preferences, fills five text views from the item's getters, and picks
 * the row background from the item's colour number. The adapter reads the caller's list directly,
 * so its count and items follow whatever that list holds when the list view asks.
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

class DiaryListAdapter extends BaseAdapter {

    /**
     * Kept by reference from the constructor, not copied; positions passed to getItem and getView
     * index straight into it.
     */
    private ArrayList<Contact> diaryEntries;
    private LayoutInflater inflater;
    /**
     * Needed on each getView call to fetch the default shared preferences.
     */
    private Context context;

    /**
     * Holds the child views found once per inflated row, so recycled rows skip the findViewById
     * lookups.
     */
    static class ViewHolder{
        TextView dayText;
        TextView monthText;
        TextView yearText;
        TextView hourText;
        TextView contentText;
        LinearLayout colorLayout;
    }

    DiaryListAdapter(Context context, ArrayList<Contact> diaryEntries){
        this.diaryEntries = diaryEntries;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return diaryEntries.size();
    }

    @Override
    public Object getItem(int i) {
        return diaryEntries.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the position as the id, so an item's id changes whenever its position in the list
        // changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        final ViewHolder viewHolder;
        //REUTILIZACION DE RECURSOS
        if(view==null){
            view = inflater.inflate(R.layout.listview_diario, null);

            viewHolder = new ViewHolder();

            viewHolder.dayText = view.findViewById(R.id.TxtDia);
            viewHolder.monthText = view.findViewById(R.id.TxtMes);
            viewHolder.yearText = view.findViewById(R.id.TxtAno);
            viewHolder.hourText = view.findViewById(R.id.TxtHora);
            viewHolder.contentText = view.findViewById(R.id.TxtTexto);
            viewHolder.colorLayout = view.findViewById(R.id.LayoutColor);

            view.setTag(viewHolder);
        } else{
            viewHolder = (ViewHolder) view.getTag();
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final int SIZE_TEXT = Integer.parseInt(prefs.getString("tamanoTexto","16"));
        final int THEME = Integer.parseInt(prefs.getString("temaApp","1"));

        // Each label is filled from a Contact getter as written: dayText from getEmail, monthText
        // from getTelefono, yearText from getCargo, hourText from getNombre.
        viewHolder.dayText.setText(diaryEntries.get(i).getEmail());
        viewHolder.dayText.setTextSize(SIZE_TEXT-4);

        viewHolder.monthText.setText(diaryEntries.get(i).getTelefono());
        viewHolder.monthText.setTextSize(SIZE_TEXT-4);

        viewHolder.yearText.setText(diaryEntries.get(i).getCargo());
        viewHolder.yearText.setTextSize(SIZE_TEXT-4);

        viewHolder.hourText.setText(diaryEntries.get(i).getNombre());
        viewHolder.hourText.setTextSize(SIZE_TEXT-4);

        // The content line is set 2 sp larger than the four labels above (SIZE_TEXT - 2 against
        // SIZE_TEXT - 4).
        viewHolder.contentText.setText(diaryEntries.get(i).getCodigo());
        viewHolder.contentText.setTextSize(SIZE_TEXT-2);

        // Colour 1 gets the theme-dependent default background from AppUtils. Colours 2 to 30 map
        // to the drawable with the same two-digit number, e.g. 7 to lst_fondo_item_color07. Any
        // other value sets nothing, so a recycled row keeps the background it had for its previous
        // item.
        switch (diaryEntries.get(i).getColor()){
            case 1:
                AppUtils.setDefaultItemBackground(THEME, viewHolder.colorLayout);
                break;
            case 2:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color02);
                break;
            case 3:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color03);
                break;
            case 4:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color04);
                break;
            case 5:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color05);
                break;
            case 6:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color06);
                break;
            case 7:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color07);
                break;
            case 8:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color08);
                break;
            case 9:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color09);
                break;
            case 10:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color10);
                break;
            case 11:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color11);
                break;
            case 12:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color12);
                break;
            case 13:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color13);
                break;
            case 14:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color14);
                break;
            case 15:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color15);
                break;
            case 16:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color16);
                break;
            case 17:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color17);
                break;
            case 18:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color18);
                break;
            case 19:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color19);
                break;
            case 20:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color20);
                break;
            case 21:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color21);
                break;
            case 22:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color22);
                break;
            case 23:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color23);
                break;
            case 24:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color24);
                break;
            case 25:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color25);
                break;
            case 26:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color26);
                break;
            case 27:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color27);
                break;
            case 28:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color28);
                break;
            case 29:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color29);
                break;
            case 30:
                viewHolder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color30);
                break;
        }

        // The same view is returned whether it was inflated or recycled, with the holder still in
        // its tag for the next reuse.
        return view;
    }
}
