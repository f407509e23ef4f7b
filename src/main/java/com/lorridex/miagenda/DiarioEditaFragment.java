/*
 * Shows one diary entry for editing: a header with date, time and colour read from tDiarioCab, and
 * a list of the entry's items read in order from tDiarioDat, with text items decrypted when
 * encryption is enabled in preferences. The host activity must implement DiarioEditaListener,
 * because going back, adding an image or text, and editing an item are all passed to it as an
 * action string, often together with the list's scroll state. That state comes back through the
 * "STS" argument, so the list reopens at the same place. The date and time dialogs write their
 * changes straight to tDiarioCab with a fresh timestamp. onActivityCreated runs the setup steps in
 * a fixed order, because later steps read fields that earlier steps fill.
 */
package com.lorridex.miagenda;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DiarioEditaFragment extends Fragment {
	/**
	 * Starts as the no-op listener and is replaced by the host activity in onCreate. onDetach
	 * resets it to the no-op, so a late click reaches nothing rather than a detached activity.
	 */
	private DiarioEditaListener listener;
	/**
	 * Reorders the adapter when a drag ends, using the from and to positions.
	 */
	private PickerListener dropListener;
	/**
	 * Given to the drag-and-drop list as its remove listener; its anonymous body adds no
	 * behaviour.
	 */
	private Marker removeListener;
	/**
	 * Changes how a row looks while it is dragged and restores it afterwards.
	 */
	private ListItemListener dragListener;
	/**
	 * Read from the "COD" argument; every query and every listener call is keyed by it.
	 */
	private String diaryCode;
	/**
	 * Header date as a yyyyMMddHHmm string: characters 0-4 are the year, 4-6 the month and 6-8 the
	 * day. Characters 8-12 are kept unchanged when the date is edited.
	 */
	private String date;
	/**
	 * Header time as "HH:mm"; showTimePicker reads the hour from characters 0-2 and the minute
	 * from characters 3-5.
	 */
	private String time;
	/**
	 * Theme number from preferences, default 1; values 1 to 7 choose the dialog colours.
	 */
	private int theme;
	private int textSize;
	/**
	 * Header colour from column 7; loadHeader must set it before loadItems copies it onto each
	 * item.
	 */
	private int colorIndex;
	private boolean isEncrypted;
	/**
	 * Stored in preferences in encoded form and decoded by AppUtils.decodeText before it is used
	 * as the decryption key.
	 */
	private String encryptKey;
	/**
	 * The list's scroll state: seeded from the "STS" argument and refreshed just before each
	 * hand-off to the listener.
	 */
	private Parcelable savedListState;

	private LinearLayout colorLayout;
	private TextView dateText;
	private TextView timeText;
	private ListView listView;
	private FloatingActionButton fabOk;

	private static DiarioEditaListener NO_OP_LISTENER = (codDia, codDda, accion, bundle) -> {
	};

	/**
	 * The listeners are built here before any view exists. Their bodies read listView only when
	 * they run, which is after setupList has bound it.
	 */
	public DiarioEditaFragment() {
		listener = NO_OP_LISTENER;
		dropListener = new PickerListener() {
			// Works only when the adapter is a DiaryEditAdapter. invalidateViews redraws the
			// visible rows so they show the new order.
			@Override
			public void onValueChanged(int from, int to) {
				ListAdapter adapter = listView.getAdapter();
				if (adapter instanceof DiaryEditAdapter) {
					((DiaryEditAdapter) adapter).moveItem(from, to);
					listView.invalidateViews();
				}
			}
		};
		removeListener = new Marker() {
		};
		dragListener = new ListItemListener() {
			// Holds the row's background from onMenuClick until onButtonClick puts it back. If
			// onButtonClick runs first, the background is set to null.
			Drawable savedBackground;

			@Override
			public void onButtonClick(View view) {
				view.setVisibility(View.VISIBLE);
				view.setBackground(savedBackground);
				ImageView indicator = view.findViewById(R.id.imgPuntero);
				if (indicator != null) {
					indicator.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onItemClick(int from, int to, ListView listview) {
			}

			@Override
			public void onMenuClick(View view) {
				view.setVisibility(View.INVISIBLE);
				savedBackground = view.getBackground();
				view.setBackgroundResource(R.drawable.lst_fondo_item_color_dragdrop);
				ImageView indicator = view.findViewById(R.id.imgPuntero);
				if (indicator != null) {
					indicator.setVisibility(View.INVISIBLE);
				}
			}
		};
	}

	/**
	 * Asks the host to go back with the "volver" action, an empty item code and no list state.
	 */
	private void goBack() {
		listener.onEditAction(diaryCode, "", "volver", null);
	}

	private void setupFabListener() {
		fabOk.setOnClickListener(v -> goBack());
	}

	private void bindDateTimeClicks() {
		dateText.setOnClickListener(v -> showDatePicker());
		timeText.setOnClickListener(v -> showTimePicker());
	}

	/**
	 * Must run after bindViews, since it sizes dateText and timeText and tints fabOk. Sizes come
	 * from a string preference, so with "16" the date uses 18 and the time 14. A value that is not
	 * numeric makes parseInt throw.
	 */
	private void loadPreferences() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		theme = Integer.parseInt(prefs.getString("temaApp", "1"));
		textSize = Integer.parseInt(prefs.getString("tamanoTexto", "16"));
		dateText.setTextSize(textSize + 2);
		timeText.setTextSize(textSize - 2);
		isEncrypted = prefs.getBoolean("IsEncript", false);
		encryptKey = prefs.getString("KeyEncript", "");
		encryptKey = AppUtils.decodeText(encryptKey);
		AppUtils.setFabBackgroundTint(getActivity(), theme, fabOk);
		// Needed so onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);
	}

	/**
	 * Returns the entry's items that are not flagged isDel, ordered by posicion. Only rows of type
	 * "T" get a text; other types carry just their code, type and colour.
	 */
	private ArrayList<DiarioItem> loadItems() {
		ArrayList<DiarioItem> itemList = new ArrayList<>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String detailQuery = "SELECT codDda, tipo, texto FROM tDiarioDat "
				+ "WHERE codDia = ?" + " AND isDel='false' ORDER BY posicion";
		Cursor detailCursor = db.rawQuery(detailQuery, new String[]{String.valueOf(diaryCode)});
		if (detailCursor.moveToFirst()) {
			do {
				DiarioItem item = new DiarioItem();
				item.setCode(detailCursor.getString(0));
				item.setType(detailCursor.getString(1));
				item.setColor(colorIndex);
				String text = detailCursor.getString(2);
				if (detailCursor.getString(1).equals("T")) {
					if (isEncrypted) {
						try {
							// If decryption throws, the trace is printed and the stored value is
							// shown as it is.
							text = CryptoUtil.decryptHex(encryptKey, text);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// Stored text uses the acute accent in place of the apostrophe; it is turned
					// back into an apostrophe for display.
					text = text.replace("´", "'");
					item.setText(text);
				}
				itemList.add(item);
			} while (detailCursor.moveToNext());
		}
		// The cursor is closed and the database released on every path, including when the query
		// returns no rows.
		detailCursor.close();
		DatabaseManager.getInstance().closeDatabase();
		return itemList;
	}

	private void openDatabase() {
		// Must run before any DatabaseManager.getInstance call in this fragment, so
		// onActivityCreated calls it first.
		DatabaseManager.initializeInstance2(new DatabaseHelper(getActivity()));
	}

	/**
	 * Needs diaryCode and colorIndex already set. The saved state is restored only after the
	 * adapter is attached, because the list has nothing to scroll before that.
	 */
	private void setupList() {
		ArrayList<DiarioItem> itemList = loadItems();
		listView.setAdapter(new DiaryEditAdapter(getActivity(), itemList, diaryCode));
		if (savedListState != null) {
			listView.onRestoreInstanceState(savedListState);
		}
		// Reordering is wired only when the layout supplies the drag-and-drop list subclass; a
		// plain ListView just gets item clicks.
		if (listView instanceof ClsDragNDropListViewRight) {
			((ClsDragNDropListViewRight) listView).setDropListener(dropListener);
			((ClsDragNDropListViewRight) listView).setRemoveListener(removeListener);
			((ClsDragNDropListViewRight) listView).setDragListener(dragListener);
		}
		// The action is "edita" plus the item type, so a "T" item sends "editaT". The scroll state
		// is saved first so the host can hand it back through "STS".
		listView.setOnItemClickListener((parent, view, position, itemId) -> {
			DiarioItem item = (DiarioItem) listView.getItemAtPosition(position);
			String action = "edita" + item.getType();
			String codDda = item.getCode();
			savedListState = listView.onSaveInstanceState();
			listener.onEditAction(diaryCode, codDda, action, savedListState);
		});
	}

	private void bindViews() {
		colorLayout = getView().findViewById(R.id.LayoutColor);
		dateText = getView().findViewById(R.id.TxtFecha);
		timeText = getView().findViewById(R.id.TxtHora);
		listView = getView().findViewById(R.id.LstDiarioEdita);
		fabOk = getView().findViewById(R.id.FabOk);
	}

	/**
	 * Reads the header by column position. Columns 1-4 are joined with spaces into the visible
	 * date, column 5 is the time, column 6 the sortable date and column 7 the colour. If no row
	 * matches, the header fields keep their defaults.
	 */
	private void loadHeader() {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		String headerQuery = "SELECT * FROM tDiarioCab WHERE codDia = ? ";
		Cursor headerCursor = db.rawQuery(headerQuery, new String[]{String.valueOf(diaryCode)});
		if (headerCursor.moveToFirst()) {
			String dateLine = headerCursor.getString(1) + " " + headerCursor.getString(2) + " "
					+ headerCursor.getString(3) + " " + headerCursor.getString(4);
			dateText.setText(dateLine);
			timeText.setText(headerCursor.getString(5));
			date = headerCursor.getString(6);
			time = headerCursor.getString(5);
			colorIndex = headerCursor.getInt(7);
			// Index 0 and any value outside 1-30 leave the default background. Index 1 depends on
			// the theme and is set through AppUtils; 2-30 each map to a fixed drawable.
			switch (colorIndex) {
				case 0: break;
				case 1: AppUtils.setWaitingItemBackground(theme, colorLayout); break;
				case 2: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color02_espera); break;
				case 3: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color03_espera); break;
				case 4: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color04_espera); break;
				case 5: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color05_espera); break;
				case 6: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color06_espera); break;
				case 7: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color07_espera); break;
				case 8: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color08_espera); break;
				case 9: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color09_espera); break;
				case 10: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color10_espera); break;
				case 11: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color11_espera); break;
				case 12: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color12_espera); break;
				case 13: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color13_espera); break;
				case 14: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color14_espera); break;
				case 15: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color15_espera); break;
				case 16: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color16_espera); break;
				case 17: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color17_espera); break;
				case 18: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color18_espera); break;
				case 19: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color19_espera); break;
				case 20: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color20_espera); break;
				case 21: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color21_espera); break;
				case 22: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color22_espera); break;
				case 23: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color23_espera); break;
				case 24: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color24_espera); break;
				case 25: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color25_espera); break;
				case 26: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color26_espera); break;
				case 27: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color27_espera); break;
				case 28: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color28_espera); break;
				case 29: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color29_espera); break;
				case 30: colorLayout.setBackgroundResource(R.drawable.lst_fondo_item_color30_espera); break;
			}
		}
		headerCursor.close();
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Asks the host to add an image, passing the current scroll state so the list can be restored
	 * on return.
	 */
	private void addImageItem() {
		savedListState = listView.onSaveInstanceState();
		listener.onEditAction(diaryCode, "", "addimage", savedListState);
	}

	/**
	 * Asks the host to add a text item, passing the scroll state in the same way as addImageItem.
	 */
	private void addTextItem() {
		savedListState = listView.onSaveInstanceState();
		listener.onEditAction(diaryCode, "", "addtext", savedListState);
	}

	/**
	 * Expects arguments with a "COD" string; "STS" may be absent, which leaves savedListState null
	 * and skips the restore.
	 */
	private void readArguments() {
		diaryCode = getArguments().getString("COD");
		savedListState = getArguments().getParcelable("STS");
	}

	/**
	 * Opens a themed date dialog set to the stored date. On OK it rewrites the display parts and
	 * the yyyyMMddHHmm date in tDiarioCab.
	 */
	private void showDatePicker() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_datepicker, null);

		LinearLayout dialogContainer = dialogView.findViewById(R.id.DateDialog);
		LinearLayout headerBar = dialogView.findViewById(R.id.LayoutCabe);
		switch (theme) {
			case 1: headerBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar)); dialogContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp)); break;
			case 2: headerBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar)); dialogContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp)); break;
			case 3: headerBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar)); dialogContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp)); break;
			case 4: headerBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar)); dialogContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp)); break;
			case 5: headerBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar)); dialogContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp)); break;
			case 6: headerBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar)); dialogContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp)); break;
			case 7: headerBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar)); dialogContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp)); break;
		}

		TextView titleView = dialogView.findViewById(R.id.TitDialog);
		titleView.setTextSize(textSize + 2);

		DatePicker datePicker = dialogView.findViewById(R.id.DatePick);
		// DatePicker months count from zero: "202403150930" gives year 2024, month index 2 and day
		// 15.
		int dayOfMonth = Integer.parseInt(date.substring(6, 8));
		int monthOfYear = Integer.parseInt(date.substring(4, 6)) - 1;
		int year = Integer.parseInt(date.substring(0, 4));
		datePicker.updateDate(year, monthOfYear, dayOfMonth);

		FloatingActionButton okButton = dialogView.findViewById(R.id.FabOk);
		AppUtils.setFabBackgroundTint(getActivity(), theme, okButton);
		dialogBuilder.setView(dialogView);
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
		okButton.setOnClickListener(v -> {
			dialog.cancel();
			String dayStr = Integer.toString(datePicker.getDayOfMonth());
			if (dayStr.length() == 1) dayStr = "0" + dayStr;
			String monthNumStr = Integer.toString(datePicker.getMonth() + 1);
			String monthNumPadded = monthNumStr.length() == 1 ? "0" + monthNumStr : monthNumStr;
			String yearStr = Integer.toString(datePicker.getYear());
			// Keeps the stored hour and minute: 5 March 2024 with "0930" kept becomes
			// "202403050930".
			date = yearStr + monthNumPadded + dayStr + date.substring(8, 12);
			Locale locale = Locale.getDefault();
			SimpleDateFormat sqlDateFormat = new SimpleDateFormat("yyyyMMddHHmm", locale);
			SimpleDateFormat dayNameFormat = new SimpleDateFormat("E", locale);
			SimpleDateFormat monthNameFormat = new SimpleDateFormat("MMM", locale);
			Calendar cal = Calendar.getInstance();
			// If parsing fails, the calendar stays at the current time, and the day and month
			// names then describe today.
			try {
				cal.setTime(sqlDateFormat.parse(date));
			} catch (ParseException e) {
				// Sigue con calendario por defecto
			}
			// Upper-cases the first letter of the locale's short day and month names, so a
			// lowercase "mar" becomes "Mar".
			String dayName = dayNameFormat.format(cal.getTime()).substring(0, 1).toUpperCase(locale)
					+ dayNameFormat.format(cal.getTime()).substring(1);
			String monthName = monthNameFormat.format(cal.getTime()).substring(0, 1).toUpperCase(locale)
					+ monthNameFormat.format(cal.getTime()).substring(1);
			String displayDate = dayName + " " + dayStr + " " + monthName + " " + yearStr;
			dateText.setText(displayDate);
			Date now = new Date();
			// Locale.US keeps the timestamp in ASCII digits whatever the device locale.
			SimpleDateFormat fullFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			String timeStamp = fullFormat.format(now);
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			// Updates the display parts and the sortable date in one statement, so the two stay
			// consistent.
			String updateQuery = "UPDATE tDiarioCab SET sDia = ?, nDia = ?, mes=?, ano=?, timeStamp=?, fecha =?"
					+ " WHERE codDia=?";
			db.execSQL(updateQuery, new Object[]{dayName, dayStr, monthName, yearStr, timeStamp, date,
					String.valueOf(diaryCode)});
			AppUtils.markSincroSynced(getActivity().getApplicationContext());
			DatabaseManager.getInstance().closeDatabase();
		});
	}

	/**
	 * Opens a 24-hour time dialog set to the stored time. On OK it saves the new "HH:mm" to
	 * tDiarioCab with a fresh timestamp.
	 */
	private void showTimePicker() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.dialog_timepicker, null);

		LinearLayout timerLayout = dialogView.findViewById(R.id.TimerDialog);
		LinearLayout headerBar = dialogView.findViewById(R.id.LayoutCabe);
		switch (theme) {
			case 1: headerBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaBar)); timerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.blaApp)); break;
			case 2: headerBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliBar)); timerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.oliApp)); break;
			case 3: headerBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verBar)); timerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.verApp)); break;
			case 4: headerBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuBar)); timerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.azuApp)); break;
			case 5: headerBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narBar)); timerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.narApp)); break;
			case 6: headerBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojBar)); timerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.rojApp)); break;
			case 7: headerBar.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negBar)); timerLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.negApp)); break;
		}

		TextView titleView = dialogView.findViewById(R.id.TitDialog);
		titleView.setTextSize(textSize + 1);

		TimePicker timePicker = dialogView.findViewById(R.id.TimePick);
		timePicker.setIs24HourView(true);
		int hour = Integer.parseInt(time.substring(0, 2));
		int minute = Integer.parseInt(time.substring(3, 5));
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);

		FloatingActionButton okButton = dialogView.findViewById(R.id.FabOk);
		AppUtils.setFabBackgroundTint(getActivity(), theme, okButton);
		dialogBuilder.setView(dialogView);
		AlertDialog dialog = dialogBuilder.create();
		dialog.show();
		okButton.setOnClickListener(v -> {
			dialog.cancel();
			String hourStr = Integer.toString(timePicker.getCurrentHour());
			// Pads both parts to two digits, so hour 9 and minute 5 are stored as "09:05", the
			// form read back by substring.
			if (hourStr.length() == 1) hourStr = "0" + hourStr;
			String minuteStr = Integer.toString(timePicker.getCurrentMinute());
			String minutePadded = minuteStr.length() == 1 ? "0" + minuteStr : minuteStr;
			time = hourStr + ":" + minutePadded;
			timeText.setText(time);
			Date now = new Date();
			SimpleDateFormat fullFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
			String timeStamp = fullFormat.format(now);
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			String updateQuery = "UPDATE tDiarioCab SET hora = ?, timeStamp=?"
					+ " WHERE codDia=?";
			db.execSQL(updateQuery, new Object[]{time, timeStamp, String.valueOf(diaryCode)});
			AppUtils.markSincroSynced(getActivity().getApplicationContext());
			DatabaseManager.getInstance().closeDatabase();
		});
	}

	/**
	 * The order matters: the database instance before any query, arguments before diaryCode is
	 * used, views before preferences size them, and the header before the list so colorIndex is
	 * set.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		openDatabase();
		readArguments();
		bindViews();
		loadPreferences();
		loadHeader();
		setupList();
		bindDateTimeClicks();
		setupFabListener();
	}

	/**
	 * Fails fast when the host does not implement DiarioEditaListener, because every navigation
	 * action goes through it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentActivity hostActivity = getActivity();
		if (hostActivity instanceof DiarioEditaListener) {
			listener = (DiarioEditaListener) hostActivity;
		} else {
			throw new IllegalStateException("Error: La actividad debe implementar el callback del fragmento");
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_diario_edita, menu);
		super.onCreateOptionsMenu(menu, inflater);
		// The shared menu includes a search item that is hidden on this screen.
		MenuItem searchItem = menu.findItem(R.id.BuscarDiario);
		if (searchItem != null) searchItem.setVisible(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_diario_edita, container, false);
	}

	/**
	 * Drops the activity reference so the fragment does not call a detached host.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		listener = NO_OP_LISTENER;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both add actions run their hand-off and then still return the superclass result.
		switch (item.getItemId()) {
			case R.id.NuevaImagen:
				addImageItem();
				break;
			case R.id.NuevoTexto:
				addTextItem();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Actions sent here are "volver", "addimage", "addtext" and "edita" plus an item type. The
	 * last argument is the list's saved state, or null when going back.
	 */
	interface DiarioEditaListener {
		void onEditAction(String diaryCode, String codDda, String accion, Parcelable bundle);
	}
}
