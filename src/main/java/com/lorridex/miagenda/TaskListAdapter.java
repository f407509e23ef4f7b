/*
 * Feeds a list view of task headers from an in-memory list of TaskItem and, when an item is
 * dragged, reorders both that list and the stored positions in tTareasCab. getView fills each row
 * through a ViewHolder, sizes the text from the tamanoTexto preference and chooses a background
 * from the item's colour code. The sortMode given at construction decides whether the drag pointer
 * is shown and which position column moveItem rewrites. Mode 1 uses the global posicion column,
 * mode 2 uses posGrp limited to the group in groupCodeText, and mode 0 hides the pointer and
 * leaves the database untouched.
 */
package com.lorridex.miagenda;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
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

class TaskListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * The caller's list is stored by reference, so moveItem reorders that same list in place.
     */
    private ArrayList<TaskItem> tasks;
    private Context contxt;
    /**
     * The code branches on 0, 1 and 2; any other value neither updates positions nor changes the
     * pointer's visibility.
     */
    private int sortMode;
    /**
     * Bound as the codGrp parameter when sortMode is 2, so only positions inside that group are
     * shifted.
     */
    private String groupCodeText;

    TaskListAdapter(Context context, ArrayList<TaskItem> tasks, int sortMode, String groupCodeText) {
        this.tasks = tasks;
        this.contxt = context;
        this.sortMode = sortMode;
        this.groupCodeText = groupCodeText;
        this.inflater = LayoutInflater.from(this.contxt);
    }

    /**
     * Takes 0-based list indexes. The update parks the moved row at 999999, shifts later rows down
     * to close the gap, shifts rows up to open a slot at the destination, then puts the parked row
     * there. Example with five rows, moving index 1 to index 3 (positions 2 to 4): row 2 is
     * parked, rows 3, 4 and 5 become 2, 3 and 4, then 4 becomes 5 and the parked row takes 4,
     * matching the list order a, c, d, b, e.
     */
    public void moveItem(int posItemMovido, int posItemDestino) {

        // stuff items in the arraylist
        TaskItem curItemAdapter = tasks.get(posItemMovido);
        // Removing then inserting keeps the size unchanged, so getCount below still gives the
        // original item count.
        tasks.remove (posItemMovido);
        tasks.add(posItemDestino, curItemAdapter);

        // Obtenemos posicion absoluta de sincronizacion
        Date codigo = new Date();
        String posSinc = new SimpleDateFormat("yyyyMMddHHmmss",Locale.US).format(codigo);


        // Modificamos los valores de la bbdd
        SQLiteDatabase dbTareasCab = DatabaseManager.getInstance().openDatabase();

        // Table positions are 1-based while list indexes are 0-based.
        posItemMovido= posItemMovido+1;
        posItemDestino= posItemDestino+1;

        // Realizar el intercambio de posiciones en la base de datos
        int itemsCount = getCount();

        // Actualizamos la posición del elemento movido a una posición falsa de 999999
        if (sortMode == 1)
            dbTareasCab.execSQL("UPDATE tTareasCab SET posicion = '999999', timeStamp = '" + posSinc + "' WHERE posicion='" + posItemMovido + "'");
        // The parking value 999999 takes the moved row out of the numbering so the shifts below
        // never match it; this holds while the list has fewer rows than that.
        if (sortMode ==2)
            dbTareasCab.execSQL("UPDATE tTareasCab SET posGrp = '999999', timeStamp = '" + posSinc + "' WHERE codGrp = ? AND posGrp='" + posItemMovido + "'", new Object[]{groupCodeText});
            
        // Actualizamos las posicionese los elementes desde i=posicionItemMovida hasta i=itemsCount
        // Restando una posición a todas las posiciones
        for (int i = posItemMovido + 1; i <= itemsCount; i++) {
            // In ascending order, each row moves into the slot freed by the previous update,
            // starting with the moved row's own slot.
            if (sortMode == 1)
                dbTareasCab.execSQL("UPDATE tTareasCab SET posicion = '" + (i - 1) + "', timeStamp = '" + posSinc + "' WHERE posicion='" + i + "'");
            if (sortMode ==2)
                dbTareasCab.execSQL("UPDATE tTareasCab SET posGrp = '" + (i - 1) + "', timeStamp = '" + posSinc + "' WHERE codGrp = ? AND posGrp='" + i + "'", new Object[]{groupCodeText});
        }

        // Sumamos una posición a los elementos desde el final hasta la posición de destino
        for (int i = (itemsCount-1); i >= posItemDestino; i--) {
            // Descending order matters here: going upward, each update would land on a position
            // still held by the next row, and the next iteration would then move both rows.
            // Starting at itemsCount-1 works because the first loop left position itemsCount
            // empty.
            if (sortMode == 1)
                dbTareasCab.execSQL("UPDATE tTareasCab SET posicion = '" + (i + 1) + "', timeStamp = '" + posSinc + "' WHERE posicion='" + i + "'");
            if (sortMode ==2)
                dbTareasCab.execSQL("UPDATE tTareasCab SET posGrp = '" + (i + 1) + "', timeStamp = '" + posSinc + "' WHERE codGrp = ? AND posGrp='" + i + "'", new Object[]{groupCodeText});
        }

        //Actualizamos la posición correcta del registro partido
        if (sortMode == 1)
            dbTareasCab.execSQL("UPDATE tTareasCab SET posicion = '" + posItemDestino + "', timeStamp = '" + posSinc + "' WHERE posicion='999999'");
        // Puts the parked row at the destination; every row touched in this method gets the same
        // posSinc timestamp.
        if (sortMode ==2)
            dbTareasCab.execSQL("UPDATE tTareasCab SET posGrp = '" + posItemDestino + "', timeStamp = '" + posSinc + "' WHERE codGrp = ? AND posGrp='999999'", new Object[]{groupCodeText});

        // Cerramos la conexión a la base de datos
        DatabaseManager.getInstance().closeDatabase();

        // Marks the sync state through AppUtils once all position updates are written.
        AppUtils.markSincroSynced (contxt);
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public Object getItem(int i) {
        return tasks.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row index doubles as the id, so an item's id changes when it is moved.
        return i;
    }

    /**
     * Caches a row's child views in its tag so findViewById runs only when a new row is inflated.
     */
    static class ViewHolder {
        TextView dateView;
        TextView timeView;
        TextView titleView;
        TextView counterView;
        LinearLayout colorLayout;
        ImageView pointerView;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // A null convertView means no row is available for reuse, so a new one is inflated and its
        // holder attached; otherwise the holder comes back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_tareas_cab, null);
            holder = new ViewHolder();
            holder.dateView = convertView.findViewById(R.id.TxtFecha);
            holder.timeView = convertView.findViewById(R.id.TxtHora);
            holder.titleView = convertView.findViewById(R.id.TxtTitulo);
            holder.counterView = convertView.findViewById(R.id.TxtContador);
            holder.colorLayout = convertView.findViewById(R.id.LayoutColor);
            holder.pointerView = convertView.findViewById(R.id.imgPuntero);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Obtenemos la configuración de SharedPreferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(contxt);

        // Cargamos y aplicamos el tamaño del texto de las preferencias
        int idTam = Integer.parseInt(preferences.getString("tamanoTexto", "16"));
        int idTema = Integer.parseInt(preferences.getString("temaApp", "1"));

        // Establecemos los datos en la vista
        holder.dateView.setText(tasks.get(position).getDate());
        // Sizes are offsets from the preference; with the default 16, the date is 12, the time 10,
        // the title 16 and the counter 14.
        holder.dateView.setTextSize(idTam - 4);  // Ajustar el tamaño del texto según idTam

        holder.timeView.setText(this.tasks.get(position).getTime());
        holder.timeView.setTextSize(idTam - 6);  // Ajustar el tamaño del texto según idTam

        holder.titleView.setText(this.tasks.get(position).getTitle());
        holder.titleView.setTextSize(idTam);  // Ajustar el tamaño del texto según idTam
        holder.titleView.setSelected(true);

        holder.counterView.setText(this.tasks.get(position).getCounter());
        holder.counterView.setTextSize(idTam - 2);  // Ajustar el tamaño del texto según idTam

        // The drag pointer is shown only in the two modes where moveItem writes positions.
        if (sortMode ==0){holder.pointerView.setVisibility(View.INVISIBLE);}
        if (sortMode ==1){holder.pointerView.setVisibility(View.VISIBLE);}
        if (sortMode ==2){holder.pointerView.setVisibility(View.VISIBLE);}

        // Colour code 1 takes a theme-dependent background from AppUtils, codes 2 to 30 take fixed
        // drawables, and other codes set no background here.
        switch (this.tasks.get(position).getColor()) {
            case 1:
                AppUtils.setDefaultItemBackground(idTema,holder.colorLayout);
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

        // The pointer icon follows the theme for every row, including rows where the pointer is
        // hidden.
        AppUtils.setDragDropIcon(idTema, holder.pointerView);

        return convertView;
    }
}
