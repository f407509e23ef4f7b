/*
 * Shows one contact row from the tContactos table on a detail screen and lets the user act on it.
 * onActivityCreated runs a fixed sequence. It initialises the database manager, reads the contact
 * code from the arguments, binds views, then loads preferences (theme, text size, encryption,
 * group filter). Only after that does it read the row, decrypt it when encryption is on, and write
 * it into the views. Buttons, the options menu and swipe gestures then call, message, share,
 * recolour, regroup, soft-delete or step through contacts in name order. Each write stamps a
 * timestamp and reports back to the host activity through ContactActionListener with an action
 * string.
 */
package com.lorridex.miagenda;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The fields below are filled by bindViews and loadPreferences and then shared by every handler,
 * so no handler should run before onActivityCreated has finished its sequence.
 */
public class ContactDetailFragment extends Fragment
{
	/**
	 * Background container whose drawable reflects colorIndex; both loadContact and the colour
	 * picker set it.
	 */
	private LinearLayout LayoutColor;
	/**
	 * Shows the contact's picture file or a placeholder; tapping it reports the "imagen" action to
	 * the host.
	 */
	private ImageView ImgImagen;
	/**
	 * The Txt views hold the decrypted, display-ready values, and the call and message buttons
	 * read their numbers back from TxtTelef1 and TxtTelef2, so what is shown is what is dialled.
	 */
	private TextView TxtNombre;
	private TextView TxtEmpresa;
	private TextView TxtCargo;
	private TextView TxtUrl;
	private TextView TxtEmail;
	private TextView TxtTelef1;
	private TextView TxtTelef2;
	private TextView TxtFax;
	private TextView TxtDireccion;
	private TextView TxtPoblacion;
	private TextView TxtProvincia;
	private TextView TxtCpostal;
	private TextView TxtPais;
	private TextView TxtNota;

	/**
	 * Label views for the fields; they only receive the text size from loadPreferences and are
	 * never given text here.
	 */
	private TextView TitEmpresa;
	private TextView TitCargo;
	private TextView TitUrl;
	private TextView TitEmail;
	private TextView TitTelef1;
	private TextView TitTelef2;
	private TextView TitFax;
	private TextView TitDire;
	private TextView TitPobl;
	private TextView TitProv;
	private TextView TitCpos;
	private TextView TitPais;

	/**
	 * wats01 and call01 act on the first phone number and wats02 and call02 on the second; tarjt1
	 * opens the group picker and fabMov opens the editor, as wired in setupContactButtons and
	 * setupFolderButtons.
	 */
	private FloatingActionButton wats01;
	private FloatingActionButton wats02;
	private FloatingActionButton call01;
	private FloatingActionButton call02;
	private FloatingActionButton tarjt1;
    private FloatingActionButton fabMov;

	/**
	 * Shows the group name read from column 18, drawn 4 units smaller than the base text size.
	 */
	private TextView NomGrupo;

	/**
	 * Scroll container that receives the swipe listener and is re-enabled after the end-of-list
	 * sound finishes.
	 */
	private ScrollView sPantalla;

	/**
	 * Group filter for navigation and for finding a neighbour after deletion; the value "000000"
	 * means no filter, so all non-deleted contacts are used.
	 */
	private String groupCode;
	/**
	 * Code of the contact on screen, matched against column codCon; confirmDelete replaces it with
	 * a neighbour's code, which may be null.
	 */
	private String contactCode;
	/**
	 * Theme number from preferences; values 1 to 7 choose dialog header and body colours, and any
	 * other value leaves the inflated layout colours as they are.
	 */
	private int themeIndex;
	/**
	 * Background colour choice for this contact, 1 to 30; it is read from column 15 and written by
	 * saveColor, which uses whatever value is in the field at call time.
	 */
	private int colorIndex;
	/**
	 * Base text size parsed from preferences; other sizes are derived from it by adding or
	 * subtracting fixed offsets.
	 */
	private int textSize;
	/**
	 * When true, most stored text fields are hex ciphertext and pass through CryptoUtil before
	 * use.
	 */
	private boolean encrypted;
	/**
	 * Key for CryptoUtil, already passed through AppUtils.decodeText by loadPreferences.
	 */
	private String encryptKey;
	/**
	 * Placeholder listener that ignores every call; listener falls back to it in onDetach, so
	 * callbacks that arrive after detach go nowhere.
	 */
	private static ContactActionListener NO_OP_LISTENER = (contactCode, action) -> {};
	/**
	 * Receives every action this fragment reports; onCreate replaces the placeholder with the host
	 * activity.
	 */
	private ContactActionListener listener = NO_OP_LISTENER;

	/**
	 * Attaches the phone, messaging and image handlers; it must run after bindViews, because it
	 * dereferences the button and text fields.
	 */
	private void setupContactButtons()
	{
		call01.setOnClickListener(view -> {
			// The number is taken from the view as displayed, so it is already decrypted; an empty
			// field makes the tap do nothing.
			String phone = TxtTelef1.getText().toString();
			if(phone.equals(""))
				return;
			// ACTION_CALL needs the CALL_PHONE runtime permission; without it, this branch only
			// asks for the permission and does not place the call on this tap.
			if(ContextCompat.checkSelfPermission(getActivity(), "android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED)
			{
				// 112 is the request code passed with the permission request; the same code is
				// used for the second number.
				androidx.core.app.ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.CALL_PHONE"},112);
			}
			else
			{
				// ACTION_CALL starts the call directly rather than opening the dialler, which is
				// why the permission check above is needed.
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + phone));
				startActivity(callIntent);
			}
		});

		// Opens a chat for the first number in the messaging app when its package is installed,
		// otherwise falls back to an SMS view, and shows a toast if that also cannot start.
		wats01.setOnClickListener(view -> {
			String phone = TxtTelef1.getText().toString();
			if(phone.equals(""))
				return;
			try
			{
				// getPackageInfo throws NameNotFoundException when the package is absent, so this
				// call serves only as an installed check and its result is discarded.
				getActivity().getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
				// The number is appended to the send link exactly as displayed, with no
				// reformatting.
				String URL = "https://api.whatsapp.com/send?phone=" + phone;
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.setData(Uri.parse(URL));
				startActivity(sendIntent);
			}
			catch(PackageManager.NameNotFoundException e)
			{
				try
				{
					// Fallback when the messaging app is missing: an sms: URI built from the same
					// number opens the default messaging handler.
					Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phone, null));
					startActivity(smsIntent);
				}
				catch(Exception ex2)
				{
					// Reached when no activity can take the SMS intent either; the user only sees
					// this short toast.
					String mensaje = getString(R.string.noWhatsApp);
					Toast t = Toast.makeText(getActivity().getApplicationContext(), mensaje, Toast.LENGTH_SHORT);
					t.show();
				}
			}
		});

		// Same flow as the first call button, but for the second phone field.
		call02.setOnClickListener(view -> {
			String phone = TxtTelef2.getText().toString();
			if(phone.equals(""))
				return;
			if(ContextCompat.checkSelfPermission(getActivity(), "android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED)
			{
				androidx.core.app.ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.CALL_PHONE"},112);
			}
			else
			{
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + phone));
				startActivity(callIntent);
			}
		});

		// Same flow as wats01, but for the second phone field.
		wats02.setOnClickListener(view -> {
			String phone = TxtTelef2.getText().toString();
			if(phone.equals(""))
				return;
			try
			{
				getActivity().getPackageManager().getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
				String URL = "https://api.whatsapp.com/send?phone=" + phone;
				Intent sendIntent = new Intent(Intent.ACTION_VIEW);
				sendIntent.setData(Uri.parse(URL));
				startActivity(sendIntent);
			}
			catch(PackageManager.NameNotFoundException e)
			{
				try
				{
					Intent smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phone, null));
					startActivity(smsIntent);
				}
				catch(Exception ex2)
				{
					String mensaje = getString(R.string.noWhatsApp);
					Toast t = Toast.makeText(getActivity().getApplicationContext(), mensaje, Toast.LENGTH_SHORT);
					t.show();
				}
			}
		});

		// The host decides what "imagen" does; only the contact code is passed.
		ImgImagen.setOnClickListener(view -> listener.onContactAction(contactCode, "imagen"));
	}

	/**
	 * Wires the edit and group buttons; the dialogs they open read themeIndex and textSize, so
	 * loadPreferences must already have run.
	 */
	private void setupFolderButtons()
	{
		fabMov.setOnClickListener(view -> editContact());

		tarjt1.setOnClickListener(view -> showGroupPicker());
	}

	/**
	 * Reads the contact again from the database, builds a plain-text card, and shows its own
	 * chooser of apps that accept text sharing; the database is opened at the start and closed at
	 * the end whether or not a row is found.
	 */
	private void shareContact()
	{
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Columns are read by position: 1 to 14 hold name, company, title, email, web, two phones,
		// fax, address, town, province, postal code, country and notes.
		Cursor cContac = db.rawQuery("SELECT * FROM tContactos WHERE codCon = ? ", new String[]{String.valueOf(contactCode)});
		if(cContac.moveToFirst())
		{
			String nombre = cContac.getString(1);
			String empres = cContac.getString(2);
			String sargo = cContac.getString(3);
			String email = cContac.getString(4);
			String www = cContac.getString(5);
			String telfo = cContac.getString(6);
			String movil = cContac.getString(7);
			String faxes = cContac.getString(8);
			String direc = cContac.getString(9);
			String pobla = cContac.getString(10);
			String provi = cContac.getString(11);
			String z_pos = cContac.getString(12);
			String paiss = cContac.getString(13);
			String notas = cContac.getString(14);

			// Each field is decrypted in its own try block, so one failure does not stop the rest;
			// a field that fails keeps its stored text. The name at position 1 is not decrypted
			// here.
			if(encrypted)
			{
				try
				{
					empres = CryptoUtil.decryptHex(encryptKey, empres);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					sargo = CryptoUtil.decryptHex(encryptKey, sargo);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					email = CryptoUtil.decryptHex(encryptKey, email);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					www = CryptoUtil.decryptHex(encryptKey, www);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					telfo = CryptoUtil.decryptHex(encryptKey, telfo);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					movil = CryptoUtil.decryptHex(encryptKey, movil);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					faxes = CryptoUtil.decryptHex(encryptKey, faxes);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					direc = CryptoUtil.decryptHex(encryptKey, direc);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					pobla = CryptoUtil.decryptHex(encryptKey, pobla);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					provi = CryptoUtil.decryptHex(encryptKey, provi);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					z_pos = CryptoUtil.decryptHex(encryptKey, z_pos);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					paiss = CryptoUtil.decryptHex(encryptKey, paiss);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					notas = CryptoUtil.decryptHex(encryptKey, notas);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}

			// Stored text uses ´ where the user typed an apostrophe (showGroupPicker does the
			// opposite on write), so it is turned back here. The phone, fax and postal code fields
			// are not passed through this replace.
			nombre = nombre.replace("´", "'");
			empres = empres.replace("´", "'");
			sargo = sargo.replace("´", "'");
			email = email.replace("´", "'");
			www = www.replace("´", "'");
			direc = direc.replace("´", "'");
			pobla = pobla.replace("´", "'");
			provi = provi.replace("´", "'");
			paiss = paiss.replace("´", "'");
			notas = notas.replace("´", "'");

			// Subject is the name, with the company in parentheses only when there is one; for
			// name N and company C it is "N (C)", and with no company just "N".
			String enviAsun = "";
			if(!empres.equals(""))
			{
				enviAsun = " (" + empres + ")";
			}

			enviAsun = nombre + enviAsun;
			// Body starts with the name and a blank line, then one "label value" line for each
			// non-empty field.
			StringBuilder enviText = new StringBuilder(nombre + "\n\n");
			if(!empres.equals(""))
				enviText.append(getString(R.string.titEmpresa)).append(" ").append(empres).append("\n");
			if(!sargo.equals(""))
				enviText.append(getString(R.string.titCargo)).append(" ").append(sargo).append("\n");
			// These separators are added even when every field in the group is empty, so a contact
			// with only a name and company gives "N\n\n<company label> C\n" followed by four more
			// newlines.
			enviText.append("\n");
			if(!telfo.equals(""))
				enviText.append(getString(R.string.titTelefono)).append(" ").append(telfo).append("\n");
			// Both phone numbers get the same titTelefono label.
			if(!movil.equals(""))
				enviText.append(getString(R.string.titTelefono)).append(" ").append(movil).append("\n");
			if(!faxes.equals(""))
				enviText.append(getString(R.string.titFax)).append(" ").append(faxes).append("\n");
			enviText.append("\n");
			if(!email.equals(""))
				enviText.append(getString(R.string.titEmail)).append(" ").append(email).append("\n");
			if(!www.equals(""))
				enviText.append(getString(R.string.titUrl)).append(" ").append(www).append("\n");
			enviText.append("\n");
			if(!direc.equals(""))
				enviText.append(getString(R.string.titDireccion)).append(" ").append(direc).append("\n");
			if(!pobla.equals(""))
				enviText.append(getString(R.string.titPoblacion)).append(" ").append(pobla).append("\n");
			if(!provi.equals(""))
				enviText.append(getString(R.string.titProvincia)).append(" ").append(provi).append("\n");
			if(!z_pos.equals(""))
				enviText.append(getString(R.string.titCpostal)).append(" ").append(z_pos).append("\n");
			if(!paiss.equals(""))
				enviText.append(getString(R.string.titPais)).append(" ").append(paiss).append("\n");
			enviText.append("\n");
			if(!notas.equals(""))
				enviText.append(notas).append("\n");

			// The same intent is first used to find apps that accept it and later, once restricted
			// to one package, to launch the chosen app.
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, enviAsun);
			shareIntent.putExtra(Intent.EXTRA_TEXT, enviText.toString());
			shareIntent.setType("text/plain");

			// A custom dialog stands in for the system chooser, so it can follow the app theme and
			// text size.
			AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
			View mView = getActivity().getLayoutInflater().inflate(R.layout.dialog_compartir, null);

			LinearLayout layoutSelectColor = mView.findViewById(R.id.CompartirDialog);
			LinearLayout layoutCabe = mView.findViewById(R.id.LayoutCabe);

			// Theme 1 to 7 picks header (Bar) and body (App) colours; this same mapping appears in
			// the delete, colour and group dialogs.
			switch(themeIndex)
			{
				case 1:
					layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
					layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
					break;
				case 2:
					layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
					layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
					break;
				case 3:
					layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
					layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
					break;
				case 4:
					layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
					layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
					break;
				case 5:
					layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
					layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
					break;
				case 6:
					layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
					layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
					break;
				case 7:
					layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
					layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
					break;
			}

			TextView TitDialog = mView.findViewById(R.id.TitDialog);
			// Dialog titles are one unit larger than the base size, for example 17 when the base
			// is 16.
			TitDialog.setTextSize(textSize + 1);

			ListView ShareListView = mView.findViewById(R.id.LstDialog);

			PackageManager pm = getActivity().getPackageManager();
			// Lists every activity that accepts a text/plain ACTION_SEND, sorted by its display
			// label so the list is alphabetical.
			List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
			Collections.sort(activityList, new ResolveInfo.DisplayNameComparator(pm));

			ArrayList<ListItemData> listItemDataList = new ArrayList<>();
			for(ResolveInfo app : activityList)
			{
				ListItemData item = new ListItemData();
				try
				{
					// loadLabel returns a CharSequence; if it cannot be cast to String, the catch
					// leaves the title empty instead of dropping the app.
					item.setTitle((String)app.activityInfo.loadLabel(pm));
				}
				catch(Exception e)
				{
					item.setTitle("");
				}
				// The package name goes into the subtitle because the click handler reads it back
				// to target the intent.
				item.setSubtitle(app.activityInfo.packageName);
				item.setIcon(app.activityInfo.loadIcon(pm));

				listItemDataList.add(item);
			}

			ShareListAdapter adapter = new ShareListAdapter(getActivity(), listItemDataList);
			ShareListView.setAdapter(adapter);

			mBuilder.setView(mView);
			AlertDialog dialog = mBuilder.create();
			dialog.show();

			// Closes the dialog, then restricts the share intent to the tapped app's package with
			// setPackage, so only that app receives it.
			ShareListView.setOnItemClickListener((parent, v, position, id) -> {
				dialog.cancel();

				ListItemData data;
				data = (ListItemData)ShareListView.getItemAtPosition(position);
				String packageToExportTo = data.getSubtitle();

				shareIntent.setPackage(packageToExportTo);

				startActivity(shareIntent);
			});
		}
		// Runs whether or not the row exists, so the cursor and database are always released.
		cContac.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Swipe left moves to the next contact in name order and swipe right to the previous one.
	 */
	private void setupSwipeGestures()
	{
		sPantalla.setOnTouchListener(new SwipeTouchListener(getActivity(), true)
		{
			@Override
			public void onSwipeLeft()
			{
				goToNext();
			}

			@Override
			public void onSwipeRight()
			{
				goToPrevious();
			}
		} );
	}

	/**
	 * Looks up every view once from the inflated layout; getView is only valid after onCreateView,
	 * and loadPreferences needs these fields to apply text sizes.
	 */
	private void bindViews()
	{
		LayoutColor = getView().findViewById(R.id.LayoutColor);
		ImgImagen = getView().findViewById(R.id.ImgImagen);
		TxtNombre = getView().findViewById(R.id.TxtNombre);
		TxtEmpresa = getView().findViewById(R.id.TxtEmpresa);
		TxtCargo = getView().findViewById(R.id.TxtCargo);
		TxtUrl = getView().findViewById(R.id.TxtUrl);
		TxtEmail = getView().findViewById(R.id.TxtEmail);
		TxtTelef1 = getView().findViewById(R.id.TxtTelef1);
		TxtTelef2 = getView().findViewById(R.id.TxtTelef2);
		TxtFax = getView().findViewById(R.id.TxtFax);
		TxtDireccion = getView().findViewById(R.id.TxtDireccion);
		TxtPoblacion = getView().findViewById(R.id.TxtPoblacion);
		TxtProvincia = getView().findViewById(R.id.TxtProvincia);
		TxtCpostal = getView().findViewById(R.id.TxtCpostal);
		TxtPais = getView().findViewById(R.id.TxtPais);
		// The notes field is bound to the view id TxtObserva.
		TxtNota = getView().findViewById(R.id.TxtObserva);

		TitEmpresa = getView().findViewById(R.id.TitEmpresa);
		TitCargo = getView().findViewById(R.id.TitCargo);
		TitUrl = getView().findViewById(R.id.TitUrl);
		TitEmail = getView().findViewById(R.id.TitEmail);
		TitTelef1 = getView().findViewById(R.id.TitTelef1);
		TitTelef2 = getView().findViewById(R.id.TitTelef2);
		TitFax = getView().findViewById(R.id.TitFax);
		TitDire = getView().findViewById(R.id.TitDireccion);
		TitPobl = getView().findViewById(R.id.TitPoblacion);
		TitProv = getView().findViewById(R.id.TitProvincia);
		TitCpos = getView().findViewById(R.id.TitCpostal);
		TitPais = getView().findViewById(R.id.TitPais);

		wats01 = getView().findViewById(R.id.FabWats01);
		wats02 = getView().findViewById(R.id.FabWats02);
		call01 = getView().findViewById(R.id.FabLlamar01);
		call02 = getView().findViewById(R.id.FabLlamar02);
		tarjt1 = getView().findViewById(R.id.FabToCarpeta);
        fabMov = getView().findViewById(R.id.FabEdit);

		NomGrupo = getView().findViewById(R.id.TxtGrupo);

		sPantalla = getView().findViewById(R.id.Pantalla);
	}

	/**
	 * The host handles "edita"; this fragment only passes the current code.
	 */
	private void editContact()
	{
		listener.onContactAction(contactCode, "edita");
	}

	/**
	 * Fills the views from the row whose codCon equals contactCode, sets the colour background and
	 * loads the picture. When no row matches, the views keep whatever they showed before.
	 */
	private void loadContact()
	{
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Same positional columns as in shareContact, plus the colour at 15 and the group name at
		// 18.
		Cursor cLinkTo = db.rawQuery("SELECT * FROM tContactos WHERE codCon = ? ", new String[]{String.valueOf(contactCode)});
		if(cLinkTo.moveToFirst())
		{
			String nombr = cLinkTo.getString(1);
			String empre = cLinkTo.getString(2);
			String cargo = cLinkTo.getString(3);
			String email = cLinkTo.getString(4);
			String web_e = cLinkTo.getString(5);
			String telf1 = cLinkTo.getString(6);
			String telf2 = cLinkTo.getString(7);
			String fax_s = cLinkTo.getString(8);
			String direc = cLinkTo.getString(9);
			String pobla = cLinkTo.getString(10);
			String provi = cLinkTo.getString(11);
			String z_pos = cLinkTo.getString(12);
			String paias = cLinkTo.getString(13);
			String notas = cLinkTo.getString(14);

			// Unlike shareContact, the group name is also decrypted and shown here.
			String nomgrp = cLinkTo.getString(18);

			// Each field is decrypted on its own, so a bad value only leaves that field as stored;
			// the name at position 1 is not decrypted.
			if(encrypted)
			{
				try
				{
					empre = CryptoUtil.decryptHex(encryptKey, empre);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					cargo = CryptoUtil.decryptHex(encryptKey, cargo);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					email = CryptoUtil.decryptHex(encryptKey, email);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					web_e = CryptoUtil.decryptHex(encryptKey, web_e);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					telf1 = CryptoUtil.decryptHex(encryptKey, telf1);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					telf2 = CryptoUtil.decryptHex(encryptKey, telf2);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					fax_s = CryptoUtil.decryptHex(encryptKey, fax_s);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					direc = CryptoUtil.decryptHex(encryptKey, direc);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					pobla = CryptoUtil.decryptHex(encryptKey, pobla);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					provi = CryptoUtil.decryptHex(encryptKey, provi);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					z_pos = CryptoUtil.decryptHex(encryptKey, z_pos);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					paias = CryptoUtil.decryptHex(encryptKey, paias);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					notas = CryptoUtil.decryptHex(encryptKey, notas);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				try
				{
					nomgrp = CryptoUtil.decryptHex(encryptKey, nomgrp);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}

			// Turns the stored ´ back into an apostrophe for display; phones, fax and postal code
			// are shown without this change.
			nombr = nombr.replace("´", "'");
			empre = empre.replace("´", "'");
			cargo = cargo.replace("´", "'");
			email = email.replace("´", "'");
			web_e = web_e.replace("´", "'");
			direc = direc.replace("´", "'");
			pobla = pobla.replace("´", "'");
			provi = provi.replace("´", "'");
			paias = paias.replace("´", "'");
			notas = notas.replace("´", "'");
			nomgrp = nomgrp.replace("´", "'");

			TxtNombre.setText(nombr);
			TxtEmpresa.setText(empre);
			TxtCargo.setText(cargo);
			TxtUrl.setText(web_e);
			TxtEmail.setText(email);
			TxtTelef1.setText(telf1);
			TxtTelef2.setText(telf2);
			TxtFax.setText(fax_s);
			TxtDireccion.setText(direc);
			TxtPoblacion.setText(pobla);
			TxtProvincia.setText(provi);
			TxtCpostal.setText(z_pos);
			TxtPais.setText(paias);
			TxtNota.setText(notas);

			NomGrupo.setText(nomgrp);

			//Fondo Seleccionado
			colorIndex = cLinkTo.getInt(15);
			// Colour 1 depends on the theme through AppUtils, while 2 to 30 map to fixed
			// drawables; any other value leaves the background unchanged.
			switch(colorIndex)
			{
				case 1:
					AppUtils.setWaitingItemBackground(themeIndex, LayoutColor);
					break;
				case 2:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color02_espera);
					break;
				case 3:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color03_espera);
					break;
				case 4:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color04_espera);
					break;
				case 5:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color05_espera);
					break;
				case 6:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color06_espera);
					break;
				case 7:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color07_espera);
					break;
				case 8:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color08_espera);
					break;
				case 9:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color09_espera);
					break;
				case 10:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color10_espera);
					break;
				case 11:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color11_espera);
					break;
				case 12:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color12_espera);
					break;
				case 13:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color13_espera);
					break;
				case 14:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color14_espera);
					break;
				case 15:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color15_espera);
					break;
				case 16:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color16_espera);
					break;
				case 17:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color17_espera);
					break;
				case 18:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color18_espera);
					break;
				case 19:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color19_espera);
					break;
				case 20:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color20_espera);
					break;
				case 21:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color21_espera);
					break;
				case 22:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color22_espera);
					break;
				case 23:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color23_espera);
					break;
				case 24:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color24_espera);
					break;
				case 25:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color25_espera);
					break;
				case 26:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color26_espera);
					break;
				case 27:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color27_espera);
					break;
				case 28:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color28_espera);
					break;
				case 29:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color29_espera);
					break;
				case 30:
					LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color30_espera);
					break;
			}
			// Cursor and database are released before the file read below, which does not use
			// them.
			cLinkTo.close();
			DatabaseManager.getInstance().closeDatabase();

			// Contact pictures live under the app's external Pictures directory in a con folder,
			// with the contact code as the file name, so renaming codes would orphan images.
			File imgFile = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/con/" + contactCode);

			if(imgFile.exists())
			{
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 1 decodes the bitmap at full resolution with no downscaling.
				options.inSampleSize = 1;
				Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getPath(), options);
				ImgImagen.setImageBitmap(myBitmap);
			}
			else
				ImgImagen.setImageResource(R.mipmap.nofoto);
		}
		else
		{
			// The no-row branch still has to release the cursor and database, because the success
			// branch does so inside its own block.
			cLinkTo.close();
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * Asks for confirmation and, on accept, soft-deletes the contact, removes its picture and
	 * tells the host which contact to show next.
	 */
	private void confirmDelete()
	{
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
		View mView = getActivity().getLayoutInflater().inflate(R.layout.dialog_eliminar, null);

		LinearLayout layoutSelectColor = mView.findViewById(R.id.EliminarDialog);
		LinearLayout layoutCabe = mView.findViewById(R.id.LayoutCabe);

		switch(themeIndex)
		{
			case 1:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
				layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
				break;
			case 2:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
				layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
				break;
			case 3:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
				layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
				break;
			case 4:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
				layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
				break;
			case 5:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
				layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
				break;
			case 6:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
				layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
				break;
			case 7:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
				layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
				break;
		}

		TextView TitDialog = mView.findViewById(R.id.TitDialog);
		TitDialog.setTextSize(textSize + 1);
		TitDialog.setText(getString(R.string.titEliminaContactos));

		TextView TxtMensaje = mView.findViewById(R.id.TxtMensaje);
		TxtMensaje.setTextSize(textSize);
		TxtMensaje.setText(getString(R.string.titEliminaContactos));

		FloatingActionButton mAcept = mView.findViewById(R.id.FabOk);
		// Tints the accept button to the current theme.
		AppUtils.setFabBackgroundTint(getActivity(), themeIndex, mAcept);

		mBuilder.setView(mView);
		AlertDialog dialog = mBuilder.create();
		dialog.show();

		// All work happens on accept; dismissing the dialog leaves the data untouched.
		mAcept.setOnClickListener(v -> {
			dialog.cancel();
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			Cursor cLink;
			// The neighbour search uses the same filter and name order as goToNext, so the
			// replacement matches what swiping would show.
			if(groupCode.equals("000000"))
				cLink = db.rawQuery(
						"SELECT * FROM tContactos WHERE isDel='false' ORDER BY nombre", null);
			else
				cLink = db.rawQuery(
						"SELECT * FROM tContactos WHERE codGrp  = ? AND isDel='false' ORDER BY nombre",
						new String[]{groupCode});

			// Scans in name order. Every row before the current one overwrites prevContactCode,
			// and the row right after it becomes nextContactCode. With A, B, C and B deleted, prev
			// is A and next is C; with C deleted, prev is B and no next is found.
			String nextContactCode = null;
			String prevContactCode = null;
			boolean isNext = false;
			boolean cPos = cLink.moveToFirst();
			if(cPos)
			{
				boolean isPrev = false;
				do
				{
					String codCon = cLink.getString(0);
					if(isPrev)
					{
						nextContactCode = codCon;
						isNext = true;
						break;
					}
					if(codCon.equals(contactCode))
					{
						isPrev = true;
					}
					if(!isPrev)
					{
						prevContactCode = cLink.getString(0);
					}
				}
				while(cLink.moveToNext());

			}

			// The neighbours must be found before the update, because once isDel is true the row
			// no longer appears in these queries.
			cLink.close();

			Date dateNow = new Date();
			// Deletion only marks the row with isDel='true' and a fresh timestamp; the row stays
			// in the table.
			db.execSQL(
					"UPDATE tContactos SET timeStamp = ?, isDel='true' WHERE codCon = ?",
					new Object[]{new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(dateNow), contactCode});

			DatabaseManager.getInstance().closeDatabase();

			// Borrar Imagen del Contacto
			File contacImage = new File(
					getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/con/" + contactCode);
			// The picture is removed only if it exists, and only then does
			// AppUtils.markImgConSynced run.
			if(contacImage.exists())
			{
				contacImage.delete();
				AppUtils.markImgConSynced(getActivity());
			}

	    	// Called after every write in this fragment: delete, colour change and group change.
	    	AppUtils.markSincroSynced(getActivity().getApplicationContext());

			// Show the following contact, or the previous one if the deleted contact was the last
			if(isNext)
			{
				contactCode = nextContactCode;
			}
			else
			{
				// When the deleted contact was the only one in the list, prevContactCode is still
				// null and null is passed to the host.
				contactCode = prevContactCode;
			}
			// Reports "eliminado" with the neighbour's code so the host can show that contact
			// instead.
			listener.onContactAction(contactCode, "eliminado");
		});
	}

	/**
	 * The contact to show comes from the "COD" argument, so the fragment must be created with
	 * arguments holding that key.
	 */
	private void readContactCode()
	{
		contactCode = getArguments().getString("COD");
	}

	/**
	 * Reads display and encryption settings, sizes every text view and tints the buttons, so
	 * bindViews must run first; loadContact must run after, because it uses encrypted and
	 * encryptKey.
	 */
	private void loadPreferences()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Stored as a string preference and parsed; a missing value gives theme 1, while a
		// non-numeric value would make parseInt throw.
		themeIndex = Integer.parseInt(prefs.getString("temaApp", "1"));

		encrypted = prefs.getBoolean("IsEncript", false);
		encryptKey = prefs.getString("KeyEncript", "");
		// The stored key is passed through AppUtils.decodeText before any CryptoUtil call.
		encryptKey = AppUtils.decodeText(encryptKey);

		// The group filter saved in preferences; the default "000000" means all contacts.
		groupCode = prefs.getString("ContacCodGrp", "000000");
		// Base size defaults to 16. With that default the name is drawn at 18, labels and values
		// at 16, dialog titles at 17 and the group name at 12.
		textSize = Integer.parseInt(prefs.getString("tamanoTexto", "16"));

		TxtNombre.setTextSize(textSize + 2);
		TxtNombre.setSelected(true);
		TxtEmpresa.setTextSize(textSize);
		TxtCargo.setTextSize(textSize);
		TxtUrl.setTextSize(textSize);
		TxtEmail.setTextSize(textSize);
		TxtTelef1.setTextSize(textSize);
		TxtTelef2.setTextSize(textSize);
		TxtFax.setTextSize(textSize);
		TxtDireccion.setTextSize(textSize);
		TxtPoblacion.setTextSize(textSize);
		TxtProvincia.setTextSize(textSize);
		TxtCpostal.setTextSize(textSize);
		TxtPais.setTextSize(textSize);
		TxtNota.setTextSize(textSize);

		TitEmpresa.setTextSize(textSize);
		TitCargo.setTextSize(textSize);
		TitUrl.setTextSize(textSize);
		TitEmail.setTextSize(textSize);
		TitTelef1.setTextSize(textSize);
		TitTelef2.setTextSize(textSize);
		TitFax.setTextSize(textSize);
		TitDire.setTextSize(textSize);
		TitPobl.setTextSize(textSize);
		TitProv.setTextSize(textSize);
		TitCpos.setTextSize(textSize);
		TitPais.setTextSize(textSize);

		NomGrupo.setTextSize(textSize - 4);

		AppUtils.setFabBackgroundTint(getActivity(), themeIndex, wats01);
		AppUtils.setFabBackgroundTint(getActivity(), themeIndex, wats02);
		AppUtils.setFabBackgroundTint(getActivity(), themeIndex, call01);
		AppUtils.setFabBackgroundTint(getActivity(), themeIndex, call02);
		AppUtils.setFabBackgroundTint(getActivity(), themeIndex, tarjt1);
        AppUtils.setFabBackgroundTint(getActivity(), themeIndex, fabMov);

		// Needed for onCreateOptionsMenu to be called, which supplies the delete, colour and share
		// items.
		setHasOptionsMenu(true);
	}

	/**
	 * Persists colorIndex for the current contact, then notifies the host with "update"; callers
	 * must set colorIndex first.
	 */
	private void saveColor()
	{
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Date dateNow = new Date();
		// The timestamp is 14 digits running from year to second; Locale.US keeps the digits ASCII
		// whatever the device language.
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(dateNow);
		db.execSQL(
				"UPDATE tContactos SET color = ?, timeStamp = ? WHERE codCon = ?",
				new Object[]{String.valueOf(colorIndex), timeStamp, contactCode});
		DatabaseManager.getInstance().closeDatabase();

		AppUtils.markSincroSynced(getActivity().getApplicationContext());

		listener.onContactAction(contactCode, "update");
	}

	/**
	 * Builds the list for the group picker: an "all" entry first, then every non-deleted group
	 * sorted by name.
	 */
	private ArrayList<DiaryEntry3> loadGroups()
	{
		ArrayList<DiaryEntry3> groups = new ArrayList<>();
		// The "all" entry carries code "000000" and colour 1, which showGroupPicker turns into an
		// empty group assignment.
		DiaryEntry3 diaryEntry3 = new DiaryEntry3();
		diaryEntry3.setImagePath("000000");
		diaryEntry3.setText(getString(R.string.todo));
		diaryEntry3.setPosition(1);
		groups.add(diaryEntry3);
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cLink = db.rawQuery(
				"SELECT codGrp, nombre, color FROM tContacGrp WHERE isDel='false' ORDER BY nombre ",
				null);
		if(cLink.moveToFirst())
		{
			do
			{
				diaryEntry3 = new DiaryEntry3();
				// The group code is stored in the imagePath slot and the group colour in the
				// position slot; showGroupPicker reads them back from those same slots.
				diaryEntry3.setImagePath(cLink.getString(0));
				String Text = cLink.getString(1);
				try
				{
					if(encrypted)
						Text = CryptoUtil.decryptHex(encryptKey, Text);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				// Applied after decryption, as for contact fields; a failed decryption leaves the
				// stored name and still gets this replace.
				Text = Text.replace("´", "'");
				diaryEntry3.setText(Text);
				diaryEntry3.setPosition(cLink.getInt(2));
				groups.add(diaryEntry3);
			}
			while(cLink.moveToNext());
		}
		cLink.close();
		DatabaseManager.getInstance().closeDatabase();

		return groups;
	}

	/**
	 * Shows 30 colour swatches; tapping one closes the dialog, applies the background at once and
	 * saves it.
	 */
	private void showColorPicker()
	{
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
		View mView = getActivity().getLayoutInflater().inflate(R.layout.dialog_colores_fondo, null);

		LinearLayout layoutSelectColor = mView.findViewById(R.id.ColorFondoDialog);
		LinearLayout layoutCabe = mView.findViewById(R.id.LayoutCabe);

		switch(themeIndex)
		{
			case 1:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
				layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
				break;
			case 2:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
				layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
				break;
			case 3:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
				layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
				break;
			case 4:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
				layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
				break;
			case 5:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
				layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
				break;
			case 6:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
				layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
				break;
			case 7:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
				layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
				break;
		}

		TextView TitDialog = mView.findViewById(R.id.TitDialog);
		TitDialog.setTextSize(textSize + 1);

		// Swatch Color_NN sets colorIndex NN, matching the numbering loadContact uses when it
		// reads the colour back.
		LinearLayout color_01 = mView.findViewById(R.id.Color_01);
		LinearLayout color_02 = mView.findViewById(R.id.Color_02);
		LinearLayout color_03 = mView.findViewById(R.id.Color_03);
		LinearLayout color_04 = mView.findViewById(R.id.Color_04);
		LinearLayout color_05 = mView.findViewById(R.id.Color_05);
		LinearLayout color_06 = mView.findViewById(R.id.Color_06);
		LinearLayout color_07 = mView.findViewById(R.id.Color_07);
		LinearLayout color_08 = mView.findViewById(R.id.Color_08);
		LinearLayout color_09 = mView.findViewById(R.id.Color_09);
		LinearLayout color_10 = mView.findViewById(R.id.Color_10);
		LinearLayout color_11 = mView.findViewById(R.id.Color_11);
		LinearLayout color_12 = mView.findViewById(R.id.Color_12);
		LinearLayout color_13 = mView.findViewById(R.id.Color_13);
		LinearLayout color_14 = mView.findViewById(R.id.Color_14);
		LinearLayout color_15 = mView.findViewById(R.id.Color_15);
		LinearLayout color_16 = mView.findViewById(R.id.Color_16);
		LinearLayout color_17 = mView.findViewById(R.id.Color_17);
		LinearLayout color_18 = mView.findViewById(R.id.Color_18);
		LinearLayout color_19 = mView.findViewById(R.id.Color_19);
		LinearLayout color_20 = mView.findViewById(R.id.Color_20);
		LinearLayout color_21 = mView.findViewById(R.id.Color_21);
		LinearLayout color_22 = mView.findViewById(R.id.Color_22);
		LinearLayout color_23 = mView.findViewById(R.id.Color_23);
		LinearLayout color_24 = mView.findViewById(R.id.Color_24);
		LinearLayout color_25 = mView.findViewById(R.id.Color_25);
		LinearLayout color_26 = mView.findViewById(R.id.Color_26);
		LinearLayout color_27 = mView.findViewById(R.id.Color_27);
		LinearLayout color_28 = mView.findViewById(R.id.Color_28);
		LinearLayout color_29 = mView.findViewById(R.id.Color_29);
		LinearLayout color_30 = mView.findViewById(R.id.Color_30);

		mBuilder.setView(mView);
		AlertDialog dialog = mBuilder.create();
		dialog.show();

		// Each handler sets colorIndex before saveColor because saveColor writes the field's
		// current value.
		color_01.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 1;
			// As in loadContact, colour 1 is the theme-dependent background rather than a fixed
			// drawable.
			AppUtils.setWaitingItemBackground(themeIndex, LayoutColor);
			saveColor();
		});

		color_02.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 2;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color02_espera);
			saveColor();
		});

		color_03.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 3;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color03_espera);
			saveColor();
		});

		color_04.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 4;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color04_espera);
			saveColor();
		});

		color_05.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 5;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color05_espera);
			saveColor();
		});

		color_06.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 6;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color06_espera);
			saveColor();
		});

		color_07.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 7;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color07_espera);
			saveColor();
		});

		color_08.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 8;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color08_espera);
			saveColor();
		});

		color_09.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 9;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color09_espera);
			saveColor();
		});

		color_10.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 10;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color10_espera);
			saveColor();
		});

		color_11.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 11;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color11_espera);
			saveColor();
		});

		color_12.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 12;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color12_espera);
			saveColor();
		});

		color_13.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 13;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color13_espera);
			saveColor();
		});

		color_14.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 14;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color14_espera);
			saveColor();
		});

		color_15.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 15;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color15_espera);
			saveColor();
		});

		color_16.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 16;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color16_espera);
			saveColor();
		});

		color_17.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 17;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color17_espera);
			saveColor();
		});

		color_18.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 18;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color18_espera);
			saveColor();
		});

		color_19.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 19;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color19_espera);
			saveColor();
		});

		color_20.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 20;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color20_espera);
			saveColor();
		});

		color_21.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 21;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color21_espera);
			saveColor();
		});

		color_22.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 22;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color22_espera);
			saveColor();
		});

		color_23.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 23;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color23_espera);
			saveColor();
		});

		color_24.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 24;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color24_espera);
			saveColor();
		});

		color_25.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 25;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color25_espera);
			saveColor();
		});

		color_26.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 26;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color26_espera);
			saveColor();
		});

		color_27.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 27;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color27_espera);
			saveColor();
		});

		color_28.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 28;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color28_espera);
			saveColor();
		});

		color_29.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 29;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color29_espera);
			saveColor();
		});

		color_30.setOnClickListener(v -> {
			dialog.cancel();
			colorIndex = 30;
			LayoutColor.setBackgroundResource(R.drawable.lst_fondo_item_color30_espera);
			saveColor();
		});
	}

	/**
	 * Must run before any openDatabase call in this fragment, so it comes first in
	 * onActivityCreated.
	 */
	private void setupDatabase()
	{
		DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
		DatabaseManager.initializeInstance2(dbHelper);
	}

	/**
	 * Lets the user move the contact into a group or out of all groups, then writes the group
	 * code, name and colour to the contact row.
	 */
	private void showGroupPicker()
	{
		AlertDialog.Builder mBuilder = new AlertDialog.Builder(getActivity());
		View mView = getActivity().getLayoutInflater().inflate(R.layout.dialog_grupos_seleccionar, null);

		LinearLayout layoutSelectColor = mView.findViewById(R.id.GruposSeleccionarDialog);
		LinearLayout layoutCabe = mView.findViewById(R.id.LayoutCabe);

		switch(themeIndex)
		{
			case 1:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar));
				layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp));
				break;
			case 2:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar));
				layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp));
				break;
			case 3:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar));
				layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp));
				break;
			case 4:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar));
				layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp));
				break;
			case 5:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar));
				layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp));
				break;
			case 6:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar));
				layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp));
				break;
			case 7:
				layoutCabe.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar));
				layoutSelectColor.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp));
				break;
		}

		TextView TitDialog = mView.findViewById(R.id.TitDialog);
		TitDialog.setTextSize(textSize + 1);

		final ListView grupList = mView.findViewById(R.id.LstDialog);

		// Built fresh each time the dialog opens, so newly added or deleted groups show up.
		ArrayList<DiaryEntry3> dataList = loadGroups();
		GroupListAdapter adapter = new GroupListAdapter(getActivity(), dataList);
		grupList.setAdapter(adapter);

		mBuilder.setView(mView);
		AlertDialog dialog = mBuilder.create();
		dialog.show();

		grupList.setOnItemClickListener((parent, v, position, id) -> {
			dialog.cancel();
			DiaryEntry3 data;
			// Code, name and colour come back from the imagePath, text and position slots filled
			// by loadGroups.
			data = (DiaryEntry3)grupList.getItemAtPosition(position);
			String groupname = data.getText();
			String groupcod = data.getImagePath();
			int groupcol = data.getPosition();
			// Choosing "all" clears the group code and name and resets the colour to 1 instead of
			// storing "000000".
			if(groupcod.equals("000000"))
			{
				groupname = "";
				groupcod = "";
				groupcol = 1;
			}

			// GUARDO EL NOMBRE
			groupname = groupname.replace("'", "´");
			// The name had its apostrophes swapped for ´ just above, before encryption; if
			// encryption throws, groupname keeps its unencrypted value and that is what gets
			// written.
			try
			{
				if(encrypted)
					groupname = CryptoUtil.encryptAes(encryptKey, groupname);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			Date dateNow = new Date();
			String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(dateNow);
			// The contact takes the group's colour, so joining a group replaces any colour chosen
			// before.
			db.execSQL("UPDATE tContactos SET codGrp = ?, nomGrp = ?, color = ?, timeStamp = ? WHERE codCon = ?",
					new Object[]{groupcod, groupname, String.valueOf(groupcol), timeStamp, contactCode});
			DatabaseManager.getInstance().closeDatabase();

	    	AppUtils.markSincroSynced(getActivity().getApplicationContext());

			// Reloads the views from the updated row, then reports "update" with an empty code
			// rather than the contact's own code.
			loadContact();
			listener.onContactAction("", "update");
		});
	}

	/**
	 * Finds the contact just before the current one by scanning the same filtered list in
	 * descending name order and taking the row after the current code. With A, B, C and B current,
	 * the scan sees C, B, A and picks A. If the current contact is first or missing from the list,
	 * a sound plays instead of navigating.
	 */
	private void goToPrevious()
	{
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cLink;
		if(groupCode.equals("000000"))
			cLink = db.rawQuery(
					"SELECT * FROM tContactos WHERE isDel='false' ORDER BY nombre DESC", null);
		else
			cLink = db.rawQuery(
					"SELECT * FROM tContactos WHERE codGrp  = ? AND isDel='false' ORDER BY nombre DESC",
					new String[]{groupCode});

		String prevContactCode = null;
		boolean isPrev = false;
		boolean hasPrev = false;
		boolean cPos = cLink.moveToFirst();
		if(cPos)
		{
			do
			{
				String codCon = cLink.getString(0);
				if(isPrev)
				{
					prevContactCode = codCon;
					hasPrev = true;
					break;
				}
				if(codCon.equals(contactCode))
					isPrev = true;
			}
			while(cLink.moveToNext());
		}
		cLink.close();

		DatabaseManager.getInstance().closeDatabase();
		if(!hasPrev)
		{
			// No previous contact: play the end-of-list sound rather than reporting an action.
			MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), R.raw.fin_paginas);
			mediaPlayer.start();
			// The player is released when the sound ends, and the scroll view is re-enabled at the
			// same moment.
			mediaPlayer.setOnCompletionListener(mp -> {
				mp.release();
				sPantalla.setEnabled(true);
			});
		}
		else
			listener.onContactAction(prevContactCode, "anterior");
	}

	/**
	 * Same scan as goToPrevious in ascending name order. With A, B, C and B current, C is picked;
	 * when the current contact is last or not in the filtered list, the end sound plays and
	 * nothing is reported.
	 */
	private void goToNext()
	{
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor cLink;
		if(groupCode.equals("000000"))
			cLink = db.rawQuery(
					"SELECT * FROM tContactos WHERE isDel='false' ORDER BY nombre", null);
		else
			cLink = db.rawQuery(
					"SELECT * FROM tContactos WHERE codGrp  = ? AND isDel='false' ORDER BY nombre",
					new String[]{groupCode});

		String nextContactCode = null;
		boolean isNext = false;
		boolean hasNext = false;
		boolean cPos = cLink.moveToFirst();
		if(cPos)
		{
			do
			{
				String codCon = cLink.getString(0);
				if(isNext)
				{
					nextContactCode = codCon;
					hasNext = true;
					break;
				}
				if(codCon.equals(contactCode))
					isNext = true;
			}
			while(cLink.moveToNext());
		}
		cLink.close();
		DatabaseManager.getInstance().closeDatabase();
		if(!hasNext)
		{
			MediaPlayer mediaPlayer = MediaPlayer.create(getActivity(), R.raw.fin_paginas);
			mediaPlayer.start();
			mediaPlayer.setOnCompletionListener(mp -> {
				mp.release();
				sPantalla.setEnabled(true);
			});
		}
		else
			listener.onContactAction(nextContactCode, "siguiente");
	}

	/**
	 * Only inflates the layout; view lookup and data loading wait until onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_contactos_ver, container, false);
	}

	/**
	 * The order matters: the database is set up before any query, the code is read before
	 * loadContact, views are bound before preferences size them, and preferences are loaded before
	 * decryption and the dialogs.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setupDatabase();
		readContactCode();
		bindViews();
		loadPreferences();
		loadContact();
		setupContactButtons();
		setupFolderButtons();
		setupSwipeGestures();
	}

	/**
	 * Fails fast if the host activity does not implement ContactActionListener, so later calls
	 * through listener never need a null check.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getActivity() instanceof ContactActionListener) {
			listener = (ContactActionListener) getActivity();
		} else {
			throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
		}
	}

	/**
	 * Swaps in the no-op listener so dialog clicks or a sound completing after detach do not call
	 * into the old activity.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		listener = NO_OP_LISTENER;
	}

	/**
	 * Dispatches the three menu items to their dialogs; the result of the super call is returned
	 * even for handled items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.EliminarContacto)
			confirmDelete();
		else if(id == R.id.SelectColor)
			showColorPicker();
		else if(id == R.id.CompartirContacto)
			shareContact();
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The menu comes from menu_contactos_ver and is only requested because loadPreferences calls
	 * setHasOptionsMenu(true).
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_contactos_ver, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * The host receives a contact code and an action: "imagen", "edita", "eliminado", "update",
	 * "anterior" or "siguiente". The code can be empty after a group change and null after the
	 * only contact in the list is deleted.
	 */
	interface ContactActionListener {
		void onContactAction(String contactCode, String action);
	}
}
