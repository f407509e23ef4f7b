/*
 * Hosts every section of the agenda in one activity. The drawer picks a section number from 1 to
 * 10, and showSection swaps that section's list fragment into ContenidoPrincipal; each fragment's
 * callback then swaps in its detail or editor screen the same way. No fragment back stack is used:
 * the enDetalle flag set by showFragment tells onBackPressed whether to return to the section list
 * or leave. Fields shared across callbacks hold the section, the list scroll state and the last
 * calendar day, contact and drawing shown, so callbacks without a code argument can reopen that
 * screen.
 */
package com.lorridex.miagenda;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ActivityPrincipal extends AppCompatActivity implements SettingsFragment.SettingsCallback,
        AvisosFragment.OnAvisoActionListener, AvisoEditFragment.AvisoCallback, AvisosNuevaFragment.OnReminderSavedListener,
        CalendarMonthFragment.MonthActionListener, CalendarDayFragment.DayActionListener, NewReminderFragment.ReminderSaveListener,
        AlarmEditFragment.EditCallback, NotasFragment.NotasCallback, NoteCreateFragment.NoteCreateListener,
        NewImageNoteFragment.OnNoteSavedListener, NewVoiceNoteFragment.OnNoteSavedListener, NoteEditFragment.NoteEditListener,
        NoteEditFragment2.NoteSaveListener, NoteImageEditFragment.OnSaveListener, TasksFragment.TaskActionListener,
        ContactsFragment.ContactsListener, ContactDetailFragment.ContactActionListener, ContactImageFragment.ContactActionListener,
        ContactEditFragment.ContactEditListener, NewContactFragment.OnContactSavedListener,
        ClavesFragment.OnClaveActionListener, EditClaveFragment.OnClaveSavedListener, NewPasswordFragment.OnPasswordSavedListener,
        DiarioFragment.DiarioCallback, DiarioVerFragment.EntryActionListener, DiarioEditaFragment.DiarioEditaListener,
        EditDiaryFragment.OnDiaryChangedListener, DiaryEditFragment.DiaryChangeListener, DiaryImageFragment.ImageCallback,
        DiaryTextFragment.TextAddedListener, DibujosFragment.OnActionListener, DrawingFragment.DrawingSavedListener,
        DrawingViewFragment.DrawingActionListener, DrawingEditFragment.DrawingSavedListener {

    // Drawer icons, one per row in order. setupDrawer reads index i for row i, so this array needs
    // one more entry than pantallasNom has names; the last entry is the Settings row.
    private static final int[] ICONOS = {R.mipmap.ic_seccion_01, R.mipmap.ic_seccion_02, R.mipmap.ic_seccion_03,
            R.mipmap.ic_seccion_04, R.mipmap.ic_seccion_05, R.mipmap.ic_seccion_06, R.mipmap.ic_seccion_07,
            R.mipmap.ic_seccion_08, R.mipmap.ic_seccion_09, R.mipmap.ic_seccion_10};

    private SharedPreferences prefs;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    // Number of the section shown: 1 to 9 for the pantallasNom screens and 10 for Settings.
    // Callbacks use it to decide where to return, and onAction uses it to tell drawings (8) from
    // the diary.
    private int seccion;
    // True while a detail or editor screen replaces a section list; only showFragment sets it.
    private boolean enDetalle;
    // Scroll state of the section list. Each list callback saves it when a row is chosen, and
    // showSection passes it back as STS when it rebuilds that same list.
    private Parcelable listState;
    // Last calendar day opened; onEdit uses it to return to that day after an alarm is edited.
    private String fechaCalendario;
    // Code of the contact shown, kept so the callbacks without a code argument can reopen it.
    private String codigoContacto;
    // Same role as codigoContacto, for the drawing shown in DrawingViewFragment.
    private String codigoDibujo;

    // Switches the app's resources to the language stored under lengua, where "00" means the
    // device's language. The configuration is updated only when it differs, and onCreate calls
    // this before setContentView so the layout is inflated with the chosen strings.
    private void applyLocale() {
        String lengua = prefs.getString("lengua", "00");
        if (lengua.equals("00")) {
            lengua = Locale.getDefault().getLanguage();
        }
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        Locale locale = new Locale(lengua);
        if (!conf.locale.equals(locale)) {
            conf.setLocale(locale);
            res.updateConfiguration(conf, null);
        }
    }

    // Colours the action bar, drawer and content area with one bar/background colour pair. temaApp
    // holds a number from 1 to 7, so "3" picks index 2, the third pair; any other value makes the
    // lookup throw.
    private void applyTheme() {
        int[][] colores = {{R.color.blaBar, R.color.blaApp}, {R.color.oliBar, R.color.oliApp}, {R.color.verBar, R.color.verApp},
                {R.color.azuBar, R.color.azuApp}, {R.color.narBar, R.color.narApp}, {R.color.rojBar, R.color.rojApp},
                {R.color.negBar, R.color.negApp}};
        int[] tema = colores[Integer.parseInt(prefs.getString("temaApp", "1")) - 1];
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, tema[0])));
        }
        findViewById(R.id.LstDrawer).setBackgroundColor(ContextCompat.getColor(this, tema[1]));
        findViewById(R.id.ContenidoPrincipal).setBackgroundColor(ContextCompat.getColor(this, tema[1]));
    }

    // Builds the drawer rows, wires a row tap to its section and connects the drawer toggle to the
    // action bar.
    private void setupDrawer() {
        drawerLayout = findViewById(R.id.DrawerPrincipal);
        ListView drawerList = findViewById(R.id.LstDrawer);
        String[] nombres = getResources().getStringArray(R.array.pantallasNom);
        ArrayList<DiaryTextEntry> filas = new ArrayList<>();
        // The loop runs one step past the last name to add a final Settings row. With nine names
        // it makes ten rows, and row position p opens section p + 1, so the last row opens 10.
        for (int i = 0; i <= nombres.length; i++) {
            DiaryTextEntry fila = new DiaryTextEntry();
            // DiaryTextEntry serves as the row holder, with its position field carrying the icon
            // resource.
            fila.setPosition(ICONOS[i]);
            fila.setText(i < nombres.length ? nombres[i] : getString(R.string.titAjustes));
            filas.add(fila);
        }
        drawerList.setAdapter(new DrawerAdapter(this, filas));
        drawerList.setOnItemClickListener((parent, view, position, id) -> {
            drawerLayout.closeDrawers();
            showSection(position + 1);
        });
        // The toggle animates the home icon along with the drawer and, through
        // onOptionsItemSelected, opens or closes it. syncState makes the icon match the drawer's
        // current state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawerAbrir, R.string.drawerCerrar);
        drawerLayout.addDrawerListener(drawerToggle);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        drawerToggle.syncState();
    }

    // Canales de notificación que el código usa y ninguna pantalla crea
    private void createNotificationChannels() {
        // Adds the default reminder channel to the tNotifCanal table only when no row with its id
        // exists. The row gets vibration on, the default notification sound and a yyyyMMddHHmmss
        // timestamp.
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.rawQuery("SELECT idCanal FROM tNotifCanal WHERE idCanal = 'miagenda.reminders.default'", null);
        if (!c.moveToFirst()) {
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
            db.execSQL("INSERT INTO tNotifCanal (idCanal, nombre, isVibrAvi, ledColor, melodia, uriMelodia, timeStamp, isDel) VALUES (?, ?, 'true', 1, ?, ?, ?, 'false')",
                    new Object[]{"miagenda.reminders.default", "Reminders Default", getString(R.string.melodiaPorDefecto),
                            Settings.System.DEFAULT_NOTIFICATION_URI.toString(), timeStamp});
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        // Android notification channels exist only from API 26. Creating a channel whose id is
        // already registered does not add a second one, so running this on every start keeps one
        // channel per id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel("miagenda.reminders.default", "Reminders Default", NotificationManager.IMPORTANCE_HIGH));
                manager.createNotificationChannel(new NotificationChannel("miagenda.backup.completed", getString(R.string.tituloAutoBackup), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }

    // Carpetas de las imágenes y las notas de voz, que el código usa y nada crea
    private void createFolders() {
        // Makes the subfolders under the app's external Pictures and Music folders; mkdirs does
        // nothing for folders that already exist, and its result is ignored.
        for (String carpeta : new String[]{"con", "dib", "img", "not"}) {
            new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), carpeta).mkdirs();
        }
        new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC), "not").mkdirs();
    }

    // Revisión diaria de los avisos, como la programa ReceiverBoot
    private void scheduleAutoAviso() {
        // Sets one alarm for 00:02:00 tomorrow that wakes ReceiverAvisos with COD autoAviso; a
        // start at 15:30 moves the date to the next day and the time to 00:02. The fixed request
        // code and equal intent match the earlier PendingIntent, so each call replaces the pending
        // alarm rather than adding one.
        Calendar manana = Calendar.getInstance();
        manana.add(Calendar.DATE, 1);
        manana.set(manana.get(Calendar.YEAR), manana.get(Calendar.MONTH), manana.get(Calendar.DATE), 0, 2, 0);
        Intent intent = new Intent(this, ReceiverAvisos.class);
        intent.putExtra("COD", "autoAviso");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 555555, intent, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, manana.getTimeInMillis(), pendingIntent);
        }
    }

    // Replaces whatever fills ContenidoPrincipal with the given fragment and records whether it is
    // a detail screen. Nothing is added to the back stack, so going back is left to onBackPressed.
    private void showFragment(Fragment fragment, Bundle args, boolean detalle) {
        fragment.setArguments(args);
        enDetalle = detalle;
        getSupportFragmentManager().beginTransaction().replace(R.id.ContenidoPrincipal, fragment).commit();
    }

    // Bundle with a single string, mostly the COD code that a detail screen opens.
    private Bundle args(String key, String value) {
        Bundle args = new Bundle();
        args.putString(key, value);
        return args;
    }

    // Shows a section's list screen and re-applies title and theme, so theme changes made in
    // Settings show on return.
    private void showSection(int nueva) {
        // The saved scroll state is kept only when the same section is shown again. Coming back
        // from a detail screen restores the list position, while switching to another section
        // passes a null STS.
        if (nueva != seccion) {
            listState = null;
        }
        seccion = nueva;
        // Sections 1 to 9 take their title from pantallasNom at index seccion - 1; 10 is Settings.
        setTitle(seccion <= 9 ? getResources().getStringArray(R.array.pantallasNom)[seccion - 1] : getString(R.string.titAjustes));
        applyTheme();
        Bundle args = new Bundle();
        args.putParcelable("STS", listState);
        // Every case passes detalle false, so a back press on a section list leaves instead of
        // reloading it.
        switch (seccion) {
            case 1:
                showFragment(new DiarioFragment(), args, false);
                break;
            case 2:
                showFragment(new NotasFragment(), args, false);
                break;
            case 3:
                showFragment(new TasksFragment(), args, false);
                break;
            case 4:
                showFragment(new AvisosFragment(), args, false);
                break;
            case 5:
                showFragment(new CalendarMonthFragment(), args, false);
                break;
            case 6:
                showFragment(new ContactsFragment(), args, false);
                break;
            case 7:
                showFragment(new ClavesFragment(), args, false);
                break;
            case 8:
                showFragment(new DibujosFragment(), args, false);
                break;
            case 9:
                showFragment(new WeatherFragment(), args, false);
                break;
            case 10:
                showFragment(new SettingsFragment(), args, false);
                break;
        }
    }

    // Opens the settings page for the chosen key as a detail screen, so back returns to the
    // Settings list; an unknown key opens nothing.
    @Override
    public void onSettingSelected(String key) {
        Fragment fragment = null;
        switch (key) {
            case "prefGenerales":
                fragment = new GeneralPreferencesFragment();
                break;
            case "prefSeguridad":
                fragment = new SecurityPreferencesFragment();
                break;
            case "prefAvisos":
                fragment = new ReminderSettingsFragment();
                break;
            case "prefNotas":
                fragment = new NotesPreferenceFragment();
                break;
            case "prefTareas":
                fragment = new TaskPreferencesFragment();
                break;
            case "prefContactos":
                fragment = new ContactsPreferenceFragment();
                break;
            case "prefClaves":
                fragment = new ClavesPreferenceFragment();
                break;
            case "prefDiario":
                fragment = new DiarySettingsFragment();
                break;
            case "prefDibujos":
                fragment = new DrawingsSettingsFragment();
                break;
            case "prefCalendario":
                fragment = new CalendarPrefsFragment();
                break;
            case "prefMeteo":
                fragment = new TemperaturePrefsFragment();
                break;
            case "autoBackup":
                fragment = new AutoBackupPreferences();
                break;
            case "sincroniza":
                fragment = new SyncPreferencesFragment();
                break;
        }
        if (fragment != null) {
            showFragment(fragment, new Bundle(), true);
        }
    }

    // Order matters here. applyLocale reads prefs, the locale must be set before the layout is
    // inflated, and the database manager must exist before createNotificationChannels queries it.
    // The drawer also needs the inflated views.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        applyLocale();
        setContentView(R.layout.activity_principal);
        DatabaseManager.initializeInstance2(new DatabaseHelper(this));
        createNotificationChannels();
        createFolders();
        scheduleAutoAviso();
        setupDrawer();
        // On a fresh start the section comes from PantIni, default "1". After recreation the
        // fragment manager restores the shown fragment itself, so only the fields are read back.
        if (savedInstanceState == null) {
            showSection(Integer.parseInt(prefs.getString("PantIni", "1")));
        } else {
            seccion = savedInstanceState.getInt("seccion");
            enDetalle = savedInstanceState.getBoolean("enDetalle");
            listState = savedInstanceState.getParcelable("listState");
            fechaCalendario = savedInstanceState.getString("fechaCalendario");
            codigoContacto = savedInstanceState.getString("codigoContacto");
            codigoDibujo = savedInstanceState.getString("codigoDibujo");
        }
    }

    // Saves every field the callbacks rely on, under the same keys onCreate reads back.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("seccion", seccion);
        outState.putBoolean("enDetalle", enDetalle);
        outState.putParcelable("listState", listState);
        outState.putString("fechaCalendario", fechaCalendario);
        outState.putString("codigoContacto", codigoContacto);
        outState.putString("codigoDibujo", codigoDibujo);
    }

    // Saves the list position, then opens the chosen reminder by its code or the new-reminder
    // form; other actions leave the screen as it is.
    @Override
    public void onAvisoAction(String codAvi, String action, Parcelable state) {
        listState = state;
        if (action.equals("select")) {
            showFragment(new AvisoEditFragment(), args("COD", codAvi), true);
        } else if (action.equals("alta")) {
            showFragment(new AvisosNuevaFragment(), new Bundle(), true);
        }
    }

    // Returns from the reminder editor to the current section's list, with its saved scroll state.
    @Override
    public void onAvisoSaved() {
        showSection(seccion);
    }

    // AvisosNuevaFragment da el código del aviso; NewReminderFragment, el día del calendario
    @Override
    public void onReminderSaved(String avisoCod) {
        // In section 5 the saved reminder came from the calendar, so its day view is reopened; in
        // any other section the list is rebuilt.
        if (seccion == 5) {
            onMonthDaySelected(avisoCod);
        } else {
            showSection(seccion);
        }
    }

    // Opens the day view with the day as CFEC and remembers that day for later returns.
    @Override
    public void onMonthDaySelected(String fecha) {
        fechaCalendario = fecha;
        showFragment(new CalendarDayFragment(), args("CFEC", fecha), true);
    }

    @Override
    public void onDayAction(String fecha, String evento, String accion) {
        // Previous and next only reopen the day view with the new day. Opening or adding an event
        // first remembers the day so onEdit can come back to it; unknown actions do nothing.
        switch (accion) {
            case "anterior":
            case "siguiente":
                onMonthDaySelected(fecha);
                break;
            case "seleve":
                fechaCalendario = fecha;
                showFragment(new AlarmEditFragment(), args("COD", evento), true);
                break;
            case "neweve":
                fechaCalendario = fecha;
                showFragment(new NewReminderFragment(), args("CFEC", fecha), true);
                break;
        }
    }

    // The message is ignored; the alarm editor always returns to the remembered day.
    @Override
    public void onEdit(String mensaje) {
        onMonthDaySelected(fechaCalendario);
    }

    // El editor de una nota depende de su tipo: T texto, I imagen, V voz
    @Override
    public void onNoteAction(String codNot, String fuente, Parcelable state) {
        listState = state;
        Fragment fragment = null;
        if (fuente.equals("select")) {
            Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery("SELECT tipNota FROM tNotas WHERE codNot = ?", new String[]{codNot});
            String tipo = c.moveToFirst() ? c.getString(0) : "T";
            c.close();
            DatabaseManager.getInstance().closeDatabase();
            fragment = tipo.equals("I") ? new NoteImageEditFragment() : tipo.equals("V") ? new NoteEditFragment2() : new NoteEditFragment();
        } else if (fuente.equals("alta1")) {
            fragment = new NoteCreateFragment();
        } else if (fuente.equals("alta2")) {
            fragment = new NewImageNoteFragment();
        } else if (fuente.equals("alta3")) {
            fragment = new NewVoiceNoteFragment();
        }
        if (fragment != null) {
            // Every note screen receives the given code as COD, the creators included.
            showFragment(fragment, args("COD", codNot), true);
        }
    }

    // The note creators and editors all return to the note list with the saved scroll state.
    @Override
    public void onNoteInserted(String timeStamp) {
        showSection(seccion);
    }

    @Override
    public void onNoteSaved(String code) {
        showSection(seccion);
    }

    @Override
    public void onNoteSaved() {
        showSection(seccion);
    }

    @Override
    public void onSaved() {
        showSection(seccion);
    }

    // Choosing a task and creating one open the same detail screen, with the list's code as COD;
    // other actions only store the scroll state.
    @Override
    public void onTaskAction(String detail, String action, Parcelable state) {
        listState = state;
        if (action.equals("select") || action.equals("nueva")) {
            showFragment(new TaskDetailFragment(), args("COD", detail), true);
        }
    }

    // Remembers the contact so callbacks that carry no code can reopen its detail screen.
    private void showContact(String codCon) {
        codigoContacto = codCon;
        showFragment(new ContactDetailFragment(), args("COD", codCon), true);
    }

    // List callback: saves the scroll position, then opens the chosen contact or the new-contact
    // form.
    @Override
    public void onContactAction(String contactCode, String action, Parcelable state) {
        listState = state;
        if (action.equals("select")) {
            showContact(contactCode);
        } else if (action.equals("alta")) {
            showFragment(new NewContactFragment(), new Bundle(), true);
        }
    }

    // Detail callback: imagen and edita open their screens for this contact. After a delete or a
    // previous/next step the given code is shown, and a null code returns to the list.
    @Override
    public void onContactAction(String contactCode, String action) {
        switch (action) {
            case "imagen":
                showFragment(new ContactImageFragment(), args("COD", contactCode), true);
                break;
            case "edita":
                showFragment(new ContactEditFragment(), args("COD", contactCode), true);
                break;
            case "eliminado":
            case "anterior":
            case "siguiente":
                if (contactCode == null) {
                    showSection(seccion);
                } else {
                    showContact(contactCode);
                }
                break;
        }
    }

    // La imagen del contacto mostrado se ha guardado o eliminado
    @Override
    public void onContactAction(String action) {
        showContact(codigoContacto);
    }

    // The save without arguments reopens the remembered contact; the keyed one below returns to
    // the contact list.
    @Override
    public void onContactSaved() {
        showContact(codigoContacto);
    }

    @Override
    public void onContactSaved(String key) {
        showSection(seccion);
    }

    // Saves the list position, then opens the chosen password entry or the new-password form.
    @Override
    public void onClaveAction(String claveId, String action, Parcelable state) {
        listState = state;
        if (action.equals("select")) {
            showFragment(new EditClaveFragment(), args("COD", claveId), true);
        } else if (action.equals("alta")) {
            showFragment(new NewPasswordFragment(), new Bundle(), true);
        }
    }

    // onClaveSaved and onPasswordSaved both rebuild the password list with the saved scroll state.
    @Override
    public void onClaveSaved() {
        showSection(seccion);
    }

    // Devuelve el código de la clave nueva
    @Override
    public void onPasswordSaved(String password) {
        showSection(seccion);
    }

    // Bundle for the diary editors: the entry code as COD, a line code or "" as DAT, and a scroll
    // state as STS, which may be null.
    private Bundle args(String cod, String dat, Parcelable state) {
        Bundle args = args("COD", cod);
        args.putString("DAT", dat);
        args.putParcelable("STS", state);
        return args;
    }

    // DiarioFragment y DibujosFragment comparten este método: la sección mostrada dice de quién es
    @Override
    public void onAction(String searchKey, String typeAction, Parcelable state) {
        listState = state;
        // Section 8 is drawings, whose list uses "alta" for a new item. The diary list uses "new"
        // and opens the entry editor with an empty DAT; any other action only stores the scroll
        // state.
        if (seccion == 8) {
            if (typeAction.equals("select")) {
                showDrawing(searchKey);
            } else if (typeAction.equals("alta")) {
                showFragment(new DrawingFragment(), new Bundle(), true);
            }
        } else if (typeAction.equals("select")) {
            showFragment(new DiarioVerFragment(), args("COD", searchKey), true);
        } else if (typeAction.equals("new")) {
            showFragment(new DiarioEditaFragment(), args(searchKey, "", null), true);
        }
    }

    // From the diary viewer, edita opens the editor and update keeps the current screen. Any other
    // action shows the given entry or, with a null code, the diary list.
    @Override
    public void onEntryAction(String entryCode, String action) {
        if (action.equals("edita")) {
            showFragment(new DiarioEditaFragment(), args(entryCode, "", null), true);
        } else if (!action.equals("update")) {
            if (entryCode == null) {
                showSection(seccion);
            } else {
                showFragment(new DiarioVerFragment(), args("COD", entryCode), true);
            }
        }
    }

    // From the entry editor, each accion opens one screen with the entry code. The two line
    // editors also get the line code, and each screen gets the editor's scroll state to hand back
    // through onEntryChanged; an unknown accion does nothing.
    @Override
    public void onEditAction(String diaryCode, String codDda, String accion, Parcelable bundle) {
        switch (accion) {
            case "volver":
                showFragment(new DiarioVerFragment(), args("COD", diaryCode), true);
                break;
            case "editaT":
                showFragment(new EditDiaryFragment(), args(diaryCode, codDda, bundle), true);
                break;
            case "editaI":
                showFragment(new DiaryEditFragment(), args(diaryCode, codDda, bundle), true);
                break;
            case "addimage":
                showFragment(new DiaryImageFragment(), args(diaryCode, "", bundle), true);
                break;
            case "addtext":
                showFragment(new DiaryTextFragment(), args(diaryCode, "", bundle), true);
                break;
        }
    }

    // Every line editor ends here: the action is ignored and the entry editor is reopened with the
    // scroll state it handed over.
    @Override
    public void onEntryChanged(String action, String diaryCode, Parcelable state) {
        showFragment(new DiarioEditaFragment(), args(diaryCode, "", state), true);
    }

    // onDiaryChanged, onImageReady and onTextAdded all lead into onEntryChanged.
    @Override
    public void onDiaryChanged(String motivo, String codDia, Parcelable scrollState) {
        onEntryChanged(motivo, codDia, scrollState);
    }

    @Override
    public void onImageReady(String codDia, Parcelable savedState) {
        onEntryChanged("", codDia, savedState);
    }

    @Override
    public void onTextAdded(String codDia, Parcelable status) {
        onEntryChanged("", codDia, status);
    }

    // Remembers the drawing so onDrawingSaved() can reopen it after an edit.
    private void showDrawing(String codDib) {
        codigoDibujo = codDib;
        showFragment(new DrawingViewFragment(), args("COD", codDib), true);
    }

    // The save with a code ignores the code and returns to the drawing list.
    @Override
    public void onDrawingSaved(String drawingCode) {
        showSection(seccion);
    }

    // edita opens the editor. After a delete or a previous/next step the given drawing is shown,
    // or the list when the code is null.
    @Override
    public void onDrawingAction(String drawingCode, String action) {
        switch (action) {
            case "edita":
                showFragment(new DrawingEditFragment(), args("COD", drawingCode), true);
                break;
            case "eliminado":
            case "anterior":
            case "siguiente":
                if (drawingCode == null) {
                    showSection(seccion);
                } else {
                    showDrawing(drawingCode);
                }
                break;
        }
    }

    // El dibujo mostrado se ha editado
    @Override
    public void onDrawingSaved() {
        showDrawing(codigoDibujo);
    }

    // botAtras "1" cierra la app; "0" vuelve antes a la pantalla principal de la sección
    @Override
    public void onBackPressed() {
        // An open drawer takes the back press for itself and is only closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else if (enDetalle && Integer.parseInt(prefs.getString("botAtras", "0")) == 0) {
            showSection(seccion);
        } else {
            // When isSincroExit is on, ReceiverSincroniza is notified before leaving. With no
            // fragment back stack, super finishes the activity.
            if (prefs.getBoolean("isSincroExit", false)) {
                sendBroadcast(new Intent(this, ReceiverSincroniza.class));
            }
            super.onBackPressed();
        }
    }

    // Lets the drawer toggle consume the home button before normal menu handling.
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
