/*
 * Builds the diary preferences screen and wires two of its entries to themed dialogs.
 * onCreatePreferences loads the XML, caches the default SharedPreferences, registers a database
 * helper and sets the photo-size summary before attaching the click listeners. The delete entry's
 * OK button empties both diary tables, runs the AppUtils sync markers and clears the img folder of
 * the app's external pictures directory. The photo-size entry saves the chosen tmFoto string and
 * refreshes the summary through updatePhotoSummary, the same method used at start-up.
 */
package com.lorridex.miagenda;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;

public class DiarySettingsFragment extends PreferenceFragmentCompat {

	/**
	 * Assigned once in onCreatePreferences; every helper and dialog reads tamanoTexto, temaApp and
	 * tmFoto from it, so it must be set before any of them runs.
	 */
	private SharedPreferences prefs;
	
	@Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferencias_diario);

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Registers a DatabaseHelper with DatabaseManager ahead of the delete handler's
		// getInstance().openDatabase() and closeDatabase() calls.
		initDatabase();
		updatePhotoSummary();
		initDeletePreference();
		initPhotoPreference();
	}

	// Diary settings

	private void initDeletePreference() {

		// The cast expects delAge to be declared as a PreferenceScreen in preferencias_diario; an
		// absent key gives null here.
		PreferenceScreen eliAge = (PreferenceScreen) findPreference("delAge");

		eliAge.setOnPreferenceClickListener(preference -> {

			final AlertDialog.Builder builder;

			// Both values are stored as strings and parsed on each click, so a change made
			// elsewhere shows the next time the dialog opens; a non-numeric value makes parseInt
			// throw NumberFormatException.
			int t_letra = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
			int temaApp = Integer.parseInt(prefs.getString("temaApp", "1"));

			builder = new AlertDialog.Builder(getActivity());
			LayoutInflater factory = getActivity().getLayoutInflater();
			@SuppressLint("InflateParams") View Dialogo = factory.inflate(
					R.layout.dialog_eliminar, null);

			LinearLayout EliminarDialog = (LinearLayout) Dialogo.findViewById(R.id.EliminarDialog);
			LinearLayout LayoutCabe = (LinearLayout) Dialogo.findViewById(R.id.LayoutCabe);

			// Theme codes 1 to 7 each pick a header (Bar) and body (App) colour pair; any other
			// value leaves the layout's own backgrounds.
			switch (temaApp) {
			case 1:
				LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.blaBar));
				EliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.blaApp));
				break;
			case 2:
				LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.oliBar));
				EliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.oliApp));
				break;
			case 3:
				LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.verBar));
				EliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.verApp));
				break;
			case 4:
				LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.azuBar));
				EliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.azuApp));
				break;
			case 5:
				LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.narBar));
				EliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.narApp));
				break;
			case 6:
				LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.rojBar));
				EliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.rojApp));
				break;
			case 7:
				LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.negBar));
				EliminarDialog.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.negApp));
				break;
			}

			TextView titulo = (TextView) Dialogo.findViewById(R.id.TitDialog);
			// The title is one size step above the message, e.g. tamanoTexto 16 gives 17 for the
			// title and 16 for the message; both show the same string.
			titulo.setTextSize(t_letra + 1);
			titulo.setText(getString(R.string.summaryEliDiario));

			TextView mensaje = (TextView) Dialogo.findViewById(R.id.TxtMensaje);
			mensaje.setTextSize(t_letra);
			mensaje.setText(getString(R.string.summaryEliDiario));

			FloatingActionButton btnok = (FloatingActionButton) Dialogo.findViewById(R.id.FabOk);
			AppUtils.setFabBackgroundTint(getActivity(), temaApp, btnok);

			builder.setView(Dialogo);
			android.app.AlertDialog tmFoto = builder.create();

			tmFoto.show();

			// The dialog closes first, then every row of both diary tables is deleted with no
			// WHERE clause, the markers run and the stored images are removed. Dismissing the
			// dialog any other way deletes nothing.
			btnok.setOnClickListener(v -> {
				tmFoto.cancel();

				SQLiteDatabase db = DatabaseManager.getInstance()
						.openDatabase();

				db.execSQL("DELETE FROM tDiarioCab");
				db.execSQL("DELETE FROM tDiarioDat");

				AppUtils.markSincroSynced(getActivity().getApplicationContext());
				AppUtils.markImgDiaSynced(getActivity());

				AppUtils
						.clearDirectory(new File(getActivity().getExternalFilesDir(
																  Environment.DIRECTORY_PICTURES)
																  + "/img"));

				// Pairs with openDatabase above and is reached only if the steps between complete
				// without throwing.
				DatabaseManager.getInstance().closeDatabase();
			});

			// Returning false reports the click as not consumed, so the preference's default click
			// handling still runs.
			return false;
		});
	}

	/**
	 * Maps the stored tmFoto string to a tmFotosNom entry shown after a dash, e.g. "1200" becomes
	 * " - " plus the third name. Any value other than 500, 800 or 1200 leaves the summary as it
	 * was.
	 */
	private void updatePhotoSummary() {
		final String tamFoto = prefs.getString("tmFoto", "800");
		String[] TamFotosNom = getResources()
				.getStringArray(R.array.tmFotosNom);
		Preference TamanoFoto = findPreference("tmFoto");
		if (tamFoto.equals("500")) {
			TamanoFoto.setSummary(" - " + TamFotosNom[0]);
		}
		if (tamFoto.equals("800")) {
			TamanoFoto.setSummary(" - " + TamFotosNom[1]);
		}
		if (tamFoto.equals("1200")) {
			TamanoFoto.setSummary(" - " + TamFotosNom[2]);
		}
	}

	private void initDatabase() {
		DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
	}

	private void initPhotoPreference() {
		PreferenceScreen tmFoto = (PreferenceScreen) findPreference("tmFoto");

		tmFoto.setOnPreferenceClickListener(preference -> {
			showPhotoSizeDialog();

			return false;
		});

	}

	/**
	 * Builds the themed size picker, starting with the radio button that matches the stored tmFoto
	 * (default 800, so Rd1).
	 */
	private void showPhotoSizeDialog() {
		int t_letra = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
		int temaApp = Integer.parseInt(prefs.getString("temaApp", "1"));
		final String tamFoto = prefs.getString("tmFoto", "800");

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater factory = getActivity().getLayoutInflater();
		@SuppressLint("InflateParams") View Dialogo = factory.inflate(
				R.layout.dialog_pref_tamfoto, null);

		LinearLayout PrefTamfoto = (LinearLayout) Dialogo.findViewById(R.id.PrefTamfoto);
		LinearLayout LayoutCabe = (LinearLayout) Dialogo.findViewById(R.id.LayoutCabe);

		switch (temaApp) {
			case 1:
				LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.blaBar));
				PrefTamfoto.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.blaApp));
				break;
			case 2:
				LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.oliBar));
				PrefTamfoto.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.oliApp));
				break;
			case 3:
				LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.verBar));
				PrefTamfoto.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.verApp));
				break;
			case 4:
				LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.azuBar));
				PrefTamfoto.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.azuApp));
				break;
			case 5:
				LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.narBar));
				PrefTamfoto.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.narApp));
				break;
			case 6:
				LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.rojBar));
				PrefTamfoto.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.rojApp));
				break;
			case 7:
				LayoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.negBar));
				PrefTamfoto.setBackgroundColor(ContextCompat.getColor(getActivity(),
						R.color.negApp));
				break;
		}

		TextView titulo = (TextView) Dialogo.findViewById(R.id.TitDialog);
		titulo.setTextSize(t_letra + 1);
		titulo.setText(getString(R.string.summaryTmFoto));

		String[] TamFotosNom = getResources()
				.getStringArray(R.array.tmFotosNom);

		RadioButton Rd0 = (RadioButton) Dialogo.findViewById(R.id.Rd0);
		// Labels come from the same tmFotosNom array as the summary, so indexes 0, 1 and 2 must
		// stay aligned with 500, 800 and 1200 in both methods.
		Rd0.setText("     " + TamFotosNom[0]);
		Rd0.setTextSize(t_letra);

		RadioButton Rd1 = (RadioButton) Dialogo.findViewById(R.id.Rd1);
		Rd1.setText("     " + TamFotosNom[1]);
		Rd1.setTextSize(t_letra);

		RadioButton Rd2 = (RadioButton) Dialogo.findViewById(R.id.Rd2);
		Rd2.setText("     " + TamFotosNom[2]);
		Rd2.setTextSize(t_letra);

		final RadioGroup Gruporb = (RadioGroup) Dialogo.findViewById(R.id.Gruporb);

		// Cleared first so an unrecognised stored value leaves nothing checked.
		Gruporb.clearCheck();
		if (tamFoto.equals("500")) {
			Gruporb.check(R.id.Rd0);
		}
		if (tamFoto.equals("800")) {
			Gruporb.check(R.id.Rd1);
		}
		if (tamFoto.equals("1200")) {
			Gruporb.check(R.id.Rd2);
		}

		FloatingActionButton fuardar = (FloatingActionButton) Dialogo.findViewById(R.id.FabOk);
		AppUtils.setFabBackgroundTint(getActivity(), temaApp, fuardar);

		builder.setView(Dialogo);
		final android.app.AlertDialog tmFoto = builder.create();
		tmFoto.show();

		fuardar.setOnClickListener(v -> {
			tmFoto.cancel();

			// With nothing checked getCheckedRadioButtonId returns -1, no branch matches and the
			// initial "500" is saved.
			int seleccion = Gruporb.getCheckedRadioButtonId();
			String Tfgrande = "500";

			if (seleccion == R.id.Rd0) {
				Tfgrande = "500";
			} else if (seleccion == R.id.Rd1) {
				Tfgrande = "800";
			} else if (seleccion == R.id.Rd2) {
				Tfgrande = "1200";
			}

			SharedPreferences.Editor editor = prefs.edit();

			editor.putString("tmFoto", Tfgrande);
			// apply() writes to disk in the background but updates the in-memory values at once,
			// so the following updatePhotoSummary already reads the new choice.
			editor.apply();

			updatePhotoSummary();
		});
	}

}
