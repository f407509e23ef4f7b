/*
 * Backs a ListView of Reminder notes and saves drag-and-drop reordering to the tNotas table. The
 * constructor keeps the caller's list by reference, so moveItem reorders that list in memory. It
 * then rewrites the one-based stored positions: the global posicion column when listMode is 1, or
 * posGrp within groupCode when listMode is 2. getView binds each row through a ViewHolder and
 * styles it from the text size and theme preferences, and it shows the drag pointer only in modes
 * 1 and 2.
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

/**
 * Adaptador del ListView de notas. Al mover una nota guarda también el nuevo orden
 * en la base de datos.
 */
class NoteListAdapter extends BaseAdapter {
    // Declaración Global de Notas.
    private ArrayList<Reminder> notes;
    private Context context;
    /**
     * Mode 0 shows the list without a drag pointer and changes no positions; mode 1 edits posicion
     * across all notes; mode 2 edits posGrp inside groupCode.
     */
    private int listMode;
    /**
     * Read only in mode 2, where every position update is limited to rows of this group.
     */
    private String groupCode;
    private LayoutInflater inflater;

    /**
     * Keeps a row's child views in the row's tag, so recycled rows skip the findViewById lookups.
     */
    static class ViewHolder {

        TextView dateText;

        TextView timeText;

        TextView titleText;

        LinearLayout colorLayout;

        ImageView pointerImage;

        ImageView typeImage;

    }

    // Constructor.
    NoteListAdapter(Context aContext, ArrayList<Reminder> aNotes, int aListMode, String aGroupCode) {
        this.notes = aNotes;
        this.context = aContext;
        this.listMode = aListMode;
        this.groupCode = aGroupCode;
        this.inflater = LayoutInflater.from(aContext);
    }

    /**
     * Both indexes are zero-based and must be valid for the list; newPosition counts positions in
     * the list after the removal.
     */
    public void moveItem(int oldPosition, int newPosition) {
        Reminder item = notes.get(oldPosition);
        notes.remove(oldPosition);
        notes.add(newPosition, item);

        Date date = new Date();
        SimpleDateFormat strTimeField = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String timeStamp = strTimeField.format(date);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

        // Stored positions are one-based, so list index i corresponds to stored position i+1.
        int pos01 = oldPosition + 1;
        int pos02 = newPosition + 1;
        int pTotNot;
        // The move does not change the size, so this is also the highest stored position.
        pTotNot = getCount();

        // Apartar temporalmente la nota movida en la posición 999999.
        if (listMode==1) {
            // Parking the moved note at 999999 frees its slot, so the shifts below never give two
            // rows the same position; this only works while no real position reaches 999999.
            db.execSQL("UPDATE tNotas SET posicion = '999999', timeStamp = '" + timeStamp + "' WHERE posicion='" +pos01 + "'");
        }
        if (listMode==2) {
            db.execSQL("UPDATE tNotas SET posGrp = '999999', timeStamp = '" + timeStamp + "' WHERE codGrp = '" +
                    groupCode + "' AND posGrp='" +pos01 + "'");
        }

        // Mover todos los posteriores a la "old" hacia delante.
        for (int f=pos01+1; f<=pTotNot ; f++) {
            int f2 = f - 1;
            if (listMode==1) {
                db.execSQL("UPDATE tNotas SET posicion = '" +f2+ "', timeStamp = '" + timeStamp + "' WHERE posicion='" +f + "'");
            }
            if (listMode==2) {
                db.execSQL("UPDATE tNotas SET posGrp = '" +f2+ "', timeStamp = '" + timeStamp + "' WHERE codGrp = '" +
                        groupCode + "' AND posGrp='" +f + "'");
            }
        }

        // Mover todos los anteriores a la "new" hacia atras.
        for (int f=pTotNot-1; f>=pos02 ; f--) {
            int f2 = f + 1;
            if (listMode==1) {
                db.execSQL("UPDATE tNotas SET posicion = '" +f2+ "', timeStamp = '" + timeStamp + "' WHERE posicion='" +f + "'");
            }
            if (listMode==2) {
                db.execSQL("UPDATE tNotas SET posGrp = '" +f2+ "', timeStamp = '" + timeStamp + "' WHERE codGrp = '" +
                        groupCode + "' AND posGrp='" +f + "'");
            }
        }

        // Actualizar posicion de la nota movida.
        if (listMode==1) {
            // The parked note takes pos02. In the example it lands at 4, so the notes first at 1,
            // 3, 4, 2 and 5 now hold positions 1 to 5, and every row that was touched gets the
            // same timeStamp.
            db.execSQL("UPDATE tNotas SET posicion = '" + pos02 + "', timeStamp = '" + timeStamp + "' WHERE posicion='999999'");
        }
        if (listMode==2) {
            db.execSQL("UPDATE tNotas SET posGrp = '" + pos02 + "', timeStamp = '" + timeStamp + "' WHERE codGrp = '" +
                    groupCode + "' AND posGrp='999999'");
        }

        // In mode 0 the database is still opened and closed with no updates, and the sync marker
        // below is set as well.
        DatabaseManager.getInstance().closeDatabase();

        // Marca Sincronización Pendiente
        AppUtils.markSincroSynced(context);

    }

    // Devuelve Número total de notas (ItemCount).
    @Override
    public int getCount() {
        return notes.size();
    }

    // Devuelve objeto en una posición dada.
    @Override
    public Object getItem(int i) {
        return notes.get(i);
    }

    // Devuelve el [id] de una posición dada.
    @Override
    public long getItemId(int i) {
        // The id is just the current index, so a note's id changes after moveItem.
        return i;
    }

    // Crea o reutiliza la vista de cada nota de la lista.
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        ViewHolder holder;

        // Verificar si el view ya fue inicializado, si no: inicializar e identificar el componentes
        // Obs: Esto evita renderizar el layout en cada llamado -> optimización.
        if (view == null) {
            view = inflater.inflate(R.layout.listview_notas, null);
            holder = new ViewHolder();
            holder.dateText = (TextView) view.findViewById(R.id.TxtFecha);
            holder.timeText = (TextView) view.findViewById(R.id.TxtHora);
            holder.titleText = (TextView) view.findViewById(R.id.TxtTitulo);
            holder.colorLayout = (LinearLayout) view.findViewById(R.id.LayoutColor);
            holder.pointerImage = (ImageView) view.findViewById(R.id.imgPuntero);
            holder.typeImage = (ImageView) view.findViewById(R.id.ImgTipo);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // GET Variables Settings.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Settings are read again on every row bind and stored as strings; parseInt throws on a
        // non-numeric value.
        String fontSize = settings.getString("tamanoTexto","16");
        int tamanoFuente = Integer.parseInt(fontSize);
        fontSize = settings.getString("temaApp","1");
        int temaApp = Integer.parseInt(fontSize);

        // Establecer contenido componentes.
        holder.dateText.setText(notes.get(position).getTitle());
        // The views are filled crosswise: dateText gets getTitle, timeText gets getBody and
        // titleText gets getDate. With text size 16 they are drawn at 12, 10 and 16.
        holder.dateText.setTextSize(tamanoFuente - 4);
        holder.timeText.setText(notes.get(position).getBody());
        holder.timeText.setTextSize(tamanoFuente - 6);
        holder.titleText.setText(notes.get(position).getDate());
        holder.titleText.setTextSize(tamanoFuente);
        holder.titleText.setSelected(true);

        //  Imagen "puntero" para el DragAndDrop según el modo de lista.
        if (listMode==0) {
            // INVISIBLE hides the pointer but keeps its space, so rows line up the same in every
            // mode.
            holder.pointerImage.setVisibility(View.INVISIBLE);
        }
        if (listMode==1) {
            holder.pointerImage.setVisibility(View.VISIBLE);
        }
        if (listMode==2) {
            holder.pointerImage.setVisibility(View.VISIBLE);
        }

        // Aquí se coloca una imagen que identifica el Tipo de nota.
        String tipoNota = notes.get(position).getGroup();
        if (tipoNota.equals("T")) {
            holder.typeImage.setImageResource(R.mipmap.nota_texto);
        }
        if (tipoNota.equals("I")) {
            holder.typeImage.setImageResource(R.mipmap.nota_imagen);
        }
        if (tipoNota.equals("V")) {
            holder.typeImage.setImageResource(R.mipmap.nota_voz);
        }

        //      --- Cambia el Color de fondo de cada Nota ---

        switch (notes.get(position).getType()) {
            // getType picks the background: 1 uses the theme default through AppUtils, 2 to 30 use
            // the drawable with the same number, and any other value sets nothing.
            case 1:
                // Tipo 1 colores por defecto por temas.
                AppUtils.setDefaultItemBackground(temaApp, holder.colorLayout);
                break;
            case 2: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color02);      break;
            case 3: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color03);      break;
            case 4: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color04);      break;
            case 5: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color05);      break;
            case 6: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color06);      break;
            case 7: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color07);      break;
            case 8: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color08);      break;
            case 9: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color09);      break;
            case 10: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color10);     break;
            case 11: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color11);     break;
            case 12: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color12);     break;
            case 13: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color13);     break;
            case 14: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color14);     break;
            case 15: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color15);     break;
            case 16: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color16);     break;
            case 17: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color17);     break;
            case 18: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color18);     break;
            case 19: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color19);     break;
            case 20: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color20);     break;
            case 21: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color21);     break;
            case 22: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color22);     break;
            case 23: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color23);     break;
            case 24: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color24);     break;
            case 25: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color25);     break;
            case 26: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color26);     break;
            case 27: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color27);     break;
            case 28: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color28);     break;
            case 29: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color29);     break;
            case 30: holder.colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color30);     break;
        }

        // Coloreando icono Drag & Drop (puntero.png) según Tema.
        AppUtils.setDragDropIcon(temaApp, holder.pointerImage);

        return view;
    }
}
