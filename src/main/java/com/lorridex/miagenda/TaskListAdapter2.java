/*
 * Backs a list view of TaskItem rows for one task list, the codTar code, and keeps the 1-based
 * posicion column of tTareasDat in step when an item is dragged. moveItem reorders the in-memory
 * list, then shifts positions in the database through a temporary 999999 marker. getView reuses
 * rows through ViewHolder and styles each one by its check state and the current text-size and
 * theme preferences.
 */
package com.lorridex.miagenda;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * @Descripcion: Adaptador para la lista de tareas.
 */
class TaskListAdapter2 extends BaseAdapter
{
	private String codigoTarea;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * The list passed in by the caller is kept, not copied, so moveItem's reordering is seen by
	 * the caller too.
	 */
	private ArrayList<TaskItem> misTareas;
	
	TaskListAdapter2(Context mContext, ArrayList<TaskItem> aData, String cod)
	{
		// Inicializamos el ArrayList y el cod
		misTareas = aData;
		codigoTarea = cod;	
		context = mContext;
		
		// Para inflar el layout y usar sus views
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Moves the item in memory, then rewrites database positions in the same way. Trace with five
	 * rows A1 B2 C3 D4 E5, from=1 and to=3: B is parked at 999999, then C, D and E move to 2, 3
	 * and 4. Next the row at 4, E, moves to 5, and B takes 4. The result is A1 C2 D3 B4 E5,
	 * matching the list order A C D B E.
	 */
	public void moveItem(int from, int to)
	{
		TaskItem  item = misTareas.get(from);
		
		misTareas.remove(from);
		misTareas.add(to, item);
		
		// Hora actual
        Date date = new Date();
        SimpleDateFormat fecha = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        String formattedDate = fecha.format(date);

        // Actualiza las posiciones
        int fromSQ = from+1;
        int toSQ = to+1;
        // Read after the remove and add, which leave the size unchanged.
        int numReg =  getCount();
        int iSe;
        SQLiteDatabase sqlDB2 = DatabaseManager.getInstance().openDatabase();
        String sSQL;

        // Pone la posicion a 999999
        sSQL = "UPDATE tTareasDat SET posicion = '999999', timeStamp = '"+ formattedDate +"' WHERE posicion='"+ fromSQ +"' AND codTar ='"+ codigoTarea +"'"; 
		// Parks the moving row outside the range 1..numReg so neither shifting loop matches it.
		sqlDB2.execSQL(sSQL);
		
		// Posiciones menores las sube
		for (iSe = (fromSQ+1); iSe <= numReg; iSe++) {
			// Closes the gap left at fromSQ by moving each later row down one, in ascending order,
			// so no two rows ever share a position.
			sSQL = "UPDATE tTareasDat SET posicion = '"+ (iSe-1) +"', timeStamp = '"+ formattedDate +"' WHERE posicion='"+ iSe +"' AND codTar ='"+ codigoTarea +"'"; 
			sqlDB2.execSQL(sSQL);
		}

		// Posiciones mayores las baja
		for (iSe = (numReg-1); iSe >= toSQ; iSe--) {
			// Opens a gap at toSQ by moving rows up one, starting from numReg-1, the highest
			// position left after the gap was closed, and going down so no two rows collide.
			sSQL = "UPDATE tTareasDat SET posicion = '"+ (iSe+1) +"', timeStamp = '"+ formattedDate +"' WHERE posicion='"+ iSe +"' AND codTar ='"+ codigoTarea +"'"; 
			sqlDB2.execSQL(sSQL);
		}
		
		// La posicion buscada la ponemos con el valor correcto
		sSQL = "UPDATE tTareasDat SET posicion = '"+ toSQ +"', timeStamp = '"+ formattedDate +"' WHERE posicion='999999' AND codTar ='"+ codigoTarea +"'"; 
		// The parked row takes the freed position.
		sqlDB2.execSQL(sSQL);

		DatabaseManager.getInstance().closeDatabase();

		// Runs once per move, after the database is closed.
		AppUtils.markSincroSynced(context);
	}

	@Override
	public int getCount() {
		return misTareas.size();
	}

	@Override
	public Object getItem(int position) {
		return misTareas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes when items move.
		return position;
	}

	/**
	 * Caches a row's child views so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
        TextView textView;
        ImageView checkImage;
        ImageView pointerImage;
    }

    @Override
	public View getView(int pos, View view, ViewGroup parent) {
        ViewHolder holder;

        if (view == null)
        {
            view = inflater.inflate(R.layout.listview_tareas_dat, null);
            holder = new ViewHolder();
            holder.textView = (TextView) view.findViewById(R.id.TxtTexto);
            holder.checkImage = (ImageView) view.findViewById(R.id.ImgCheck);
            holder.pointerImage = (ImageView) view.findViewById(R.id.imgPuntero);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
		
		// Preferencias
		SharedPreferences Sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Preferences are read for every row drawn, so a changed size or theme shows the next time
		// rows are drawn. Task text is drawn 2 smaller than the preference.
		int tamanoTextoPref = Integer.parseInt(Sp.getString("tamanoTexto", "16"));
		int themePref = Integer.parseInt(Sp.getString("temaApp", "1"));
        holder.textView.setText(misTareas.get(pos).getText());
        holder.textView.setTextSize(tamanoTextoPref-2);
		
		// "0" shows the unchecked image in normal colour; "1" and "2" show different images, both
		// struck through in the struck-through colour. Any other value leaves whatever styling the
		// recycled row had.
		String ch = misTareas.get(pos).getCheckState();
		
		if (ch.equals("0")) {
            holder.checkImage.setBackgroundResource(R.mipmap.img_check_off);
            holder.textView.setTextColor(ContextCompat.getColor(context,R.color.ColTextos));
            // Clears only the strike-through bit and keeps any other paint flags; this is needed
            // because a recycled row may still carry the strike from a checked item.
            holder.textView.setPaintFlags(holder.textView.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
		}

		if (ch.equals("1")) {
            holder.checkImage.setBackgroundResource(R.mipmap.img_check_on);
            holder.textView.setTextColor(ContextCompat.getColor(context,R.color.ColTachado));
            holder.textView.setPaintFlags(holder.textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
		
		if (ch.equals("2")) {
            holder.checkImage.setBackgroundResource(R.mipmap.img_check_tach);
            holder.textView.setTextColor(ContextCompat.getColor(context,R.color.ColTachado));
            holder.textView.setPaintFlags(holder.textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}

		// Se le asigna el icono de Drag&Drop correspondiente al tema
        AppUtils.setDragDropIcon(themePref, holder.pointerImage);

        return view;
	}
}
