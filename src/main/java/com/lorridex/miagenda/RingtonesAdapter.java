package com.lorridex.miagenda;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

// Adaptador ListView Lista de sonidos
class RingtonesAdapter extends BaseAdapter{
	
	/**
	 * Items must have a non-null type, because getView calls equals on it.
	 */
	private ArrayList<RingtoneItem> items; // lista de objetos sonido
	private LayoutInflater inflater;           // inflater para layout item lista
	private Context context;
	/**
	 * One ringtone is shared by all rows, so starting a new sound stops the previous one.
	 */
	private Ringtone currentRingtone;

    //------------------
	// Constructor
	//------------------	
	RingtonesAdapter(Context ctx, ArrayList<RingtoneItem> list) {
	    
		items = list;
		context = ctx;
	    inflater = LayoutInflater.from(ctx);  // inflater para pintar el layout

	}

    //------------------
	// Reproducir sonido
	//------------------	    
	private void playRingtone(String uriString) {

		// Stops the last sound so that only one plays at a time.
		if (currentRingtone != null) {
			currentRingtone.stop();
		}

		Uri uri = Uri.parse(uriString);
		// getRingtone returns null for a URI it cannot play. Then nothing plays, and the field
		// stays null until the next press.
		currentRingtone = RingtoneManager.getRingtone(context,uri);

		if (currentRingtone != null) {
			currentRingtone.play();
		}

	}

	/**
	 * Gives the owner access to the last started sound. It is null before any play or after an
	 * unplayable URI.
	 */
	Ringtone getCurrentRingtone() {
		return currentRingtone;
	}

	@Override
	public int getCount() {
	    return items.size();
	}
	
	@Override
	public Object getItem(int pos) {
	    return items.get(pos);
	}
	
	@Override
	public long getItemId(int pos) {
	    // The id is just the position.
	    return pos;
	}
		
	//-------------------------------
	// Clase con los elementos del layout item
	//-------------------------------
	static class RingtoneViewHolder {
	    
		ImageView icon;
		TextView title;
		ImageButton playButton;
		LinearLayout colorLayout;
		
	}
	
	//-------------------------------
	// Vincular y crear la vista del item
	//-------------------------------
	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
	    RingtoneViewHolder holder;
	    
	    // Si no existe la vista se crea
	    if (convertView == null) {
	        
	        // Inflar el Layout a la Vista
	        convertView = inflater.inflate(R.layout.listview_ringtones, null);
	     
	        // Obtener las referencias
	        holder = new RingtoneViewHolder();
	        holder.icon = convertView.findViewById(R.id.Imagen);
	        holder.title = convertView.findViewById(R.id.Titulo);
	        holder.playButton = convertView.findViewById(R.id.BtnSonar);
	        holder.colorLayout = convertView.findViewById(R.id.LayoutColor);

	        
	        // Guardar ids en el holder
	        convertView.setTag(holder);   
	    } else { // Si existe se recupera el holder
	        holder = (RingtoneViewHolder)convertView.getTag();
	    }
		
        // Obtener preferencias
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Preferences are read on every bind, so a change shows up as rows are redrawn.
		int tamaTexto = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
		int colorent = Integer.parseInt(prefs.getString("temaApp", "1"));
		
		// Poner valores al Holder 
	    holder.title.setText(items.get(pos).getName());
		holder.title.setTextSize(tamaTexto);
		
		// Actualizar color de fondo elemento
		AppUtils.setDefaultItemBackground(colorent, holder.colorLayout);
		
		// Configurar el botón sonar
		holder.playButton.setOnClickListener(new View.OnClickListener() {
			// The listener is replaced on every bind because rows are recycled. pos is the
			// position bound this time.
			@Override
			public void onClick(View v) {
				playRingtone(items.get(pos).getUri());
			}
		});

		// poner icono
		String tipo = items.get(pos).getType();
		// "A" gets the alarm icon and "N" the notification icon. Any other type sets no icon here.
		if (tipo.equals("A")) {
			holder.icon.setBackgroundResource(R.mipmap.ic_tone_alarm);
		}
		if (tipo.equals("N")) {
			holder.icon.setBackgroundResource(R.mipmap.ic_tone_notif);
		}
	    return convertView;
	}
	
}
