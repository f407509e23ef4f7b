/*
 * Shows the drawing settings screen and wires its "delDib" entry to a confirm-and-delete action.
 * The preferences are loaded and the database manager is set up before the click listener is
 * attached. A click builds a delete dialog coloured by the "temaApp" theme and sized by
 * "tamanoTexto", and only its FAB confirms. Confirming removes every row of tDibujos and
 * tDibujosGrp, empties the dib picture folder and updates the sync state.
 */
package com.lorridex.miagenda;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;

// Fragmento ajustes de dibujos
public class DrawingsSettingsFragment extends PreferenceFragmentCompat {
	
	/**
	 * Default shared preferences, fetched once in onCreatePreferences but read again on every
	 * click, so theme and text size changes take effect.
	 */
	private SharedPreferences prefs;
	
	//------------------
	// OnCreatePreferences
	//------------------
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		// Cargar ajustes de dibujos
		addPreferencesFromResource(R.xml.preferencias_dibujos);
		
		// Obtener instancia de las preferencias
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		// Obtener base de datos
		initDatabase();
 
		// Botón borrar dibujos
		setupDeleteDrawingsPreference();

	}

	//-----------------------------
	// Configurar Preferencia Borrar
	//-----------------------------
	private void setupDeleteDrawingsPreference() {
		
		// Acción botón borrar dibujos
		Preference btnBorrar = findPreference("delDib");
		((PreferenceScreen)btnBorrar).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			// The "delDib" key must resolve to a PreferenceScreen; a missing key or another
			// preference type throws when this listener is set.
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				// Both values are parsed from strings on each click, with defaults of 16 and 1; a
				// non-numeric value throws NumberFormatException.
				int tamaTexto = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
				int colorent = Integer.parseInt(prefs.getString("temaApp", "1"));
				
				// Mostrar un AlertDialog personalizado 
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
				LayoutInflater inflater = getActivity().getLayoutInflater();
				View dialogView = inflater.inflate(R.layout.dialog_eliminar, null);
				LinearLayout baseLayout = dialogView.findViewById(R.id.EliminarDialog);
				LinearLayout layoutCabe = dialogView.findViewById(R.id.LayoutCabe);
				// Themes 1 to 7 colour the header and the body; any other value keeps the layout's
				// own colours.
				switch (colorent) {
					case 1 :
						layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.blaBar));
						baseLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.blaApp));
						break;
					case 2 :
						layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.oliBar));
						baseLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.oliApp));
						break;
					case 3 :
						layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.verBar));
						baseLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.verApp));
						break;
					case 4 :
						layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.azuBar));
						baseLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.azuApp));
						break;
					case 5 :
						layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.narBar));
						baseLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.narApp));
						break;
					case 6 :
						layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.rojBar));
						baseLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.rojApp));
						break;
					case 7 :
						layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.negBar));
						baseLayout.setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.negApp));
						break;
				}
				// The title is one point larger than the message, and both show the same string.
				TextView originalTitulo = dialogView.findViewById(R.id.TitDialog);
				originalTitulo.setTextSize(tamaTexto+1);
				originalTitulo.setText(getString(R.string.summaryEliDibujos));
				TextView originalMensaje = dialogView.findViewById(R.id.TxtMensaje);
				originalMensaje.setTextSize(tamaTexto);
				originalMensaje.setText(getString(R.string.summaryEliDibujos));
				FloatingActionButton fab = dialogView.findViewById(R.id.FabOk);
				AppUtils.setFabBackgroundTint(getActivity(), colorent, fab);
				dialog.setView(dialogView);
				// Held in a final variable so the FAB listener can cancel it. Closing the dialog
				// any other way deletes nothing.
				final AlertDialog dialogOri = dialog.create();
				dialogOri.show();
				fab.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					
						// cerrar dialogo
						dialogOri.cancel();
						
						// borrar tablas de dibujos y de grupos
						SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
						// No WHERE clause, so every drawing and every group row is removed.
						db.execSQL("DELETE FROM tDibujos");
						db.execSQL("DELETE FROM tDibujosGrp");
						
						// borrar imágenes
						File dir = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/dib");
						// Only the dib folder under the app's external Pictures directory is
						// cleared; diary images in img are untouched.
						AppUtils.clearDirectory(dir);
						
						// actualizar estado de sincronización
						AppUtils.markSincroSynced(getActivity().getApplicationContext());
						AppUtils.markImgDibSynced(getActivity());
						
						// The connection stays open through the sync calls and is released last.
						DatabaseManager.getInstance().closeDatabase();

					}
				});
					
				// Returning false reports the click as not handled, so Preference's own click
				// handling still runs after the dialog opens.
				return false;
			}
		});					
		
	}
	
	//-------------
	// Base de datos
	//-------------
	private void initDatabase(){
		// Must run before any openDatabase call. onCreatePreferences calls it before the listener
		// that uses the database is attached.
		DatabaseHelper dbhelper = new DatabaseHelper(getActivity());
		DatabaseManager.initializeInstance2(dbhelper);
	}

}
