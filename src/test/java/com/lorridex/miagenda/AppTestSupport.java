package com.lorridex.miagenda;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: a DatabaseManager on each test's own database, the start of the app from its launcher. */
class AppTestSupport {

    static void resetDatabaseManager() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (String name : new String[]{"instance", "dbHelper"}) {
            Field field = DatabaseManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        DatabaseManager.initializeInstance2(new DatabaseHelper(RuntimeEnvironment.getApplication()));
    }

    static void putPref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    static void putBoolean(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
    }

    static void putInt(String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt(key, value).commit();
    }

    static String pref(String key) {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, "");
    }

    /** When the alarm with that request code for that receiver goes off, or -1 when none is set. */
    static long scheduledAlarm(int requestCode, Class<?> receiver) {
        android.app.AlarmManager alarms = (android.app.AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == requestCode
                    && shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return a.triggerAtTime;
            }
        }
        return -1;
    }

    /** Starts ActivityLogin as the launcher does and follows it to the host. */
    static ActivityPrincipal startHost() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        ActivityController<ActivityPrincipal> host = Robolectric.buildActivity(ActivityPrincipal.class, next).setup();
        idle();
        return host.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses a row of the host's drawer (0-8 the sections of pantallasNom, 9 Settings). */
    static void openSection(ActivityPrincipal host, int position) {
        ListView drawer = host.findViewById(R.id.LstDrawer);
        drawer.performItemClick(null, position, position);
        idle();
    }

    static Fragment shown(ActivityPrincipal host) {
        return host.getSupportFragmentManager().findFragmentById(R.id.ContenidoPrincipal);
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void exec(String sql, Object... args) {
        DatabaseManager.getInstance().openDatabase().execSQL(sql, args);
        DatabaseManager.getInstance().closeDatabase();
    }

    /** Clicks a view of the latest dialog. */
    static void clickInDialog(int id) {
        latestDialog().findViewById(id).performClick();
        idle();
    }

    /** Chooses the row of a list as a tap on it does. */
    static void clickRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    /** Long-presses the row of a list registered for a context menu. */
    static void longPressRow(ListView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
        idle();
    }

    /** The list screen a section shows, with its group selector (FabCarpeta) and new group (FabAddCarpeta) buttons. */
    static void newGroup(ActivityPrincipal host, String name, int colourId) {
        shown(host).getView().findViewById(R.id.FabAddCarpeta).performClick();
        AlertDialog dialog = latestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.TxtTitulo)).setText(name);
        dialog.findViewById(colourId).performClick();
        clickInDialog(R.id.FabOk);
    }

    static void chooseGroup(ActivityPrincipal host, int row) {
        shown(host).getView().findViewById(R.id.FabCarpeta).performClick();
        clickRow(latestDialog().findViewById(R.id.LstDialog), row);
    }

    static void editGroup(ActivityPrincipal host, int row, String name, int colourId) {
        shown(host).getView().findViewById(R.id.FabCarpeta).performClick();
        longPressRow(latestDialog().findViewById(R.id.LstDialog), row);
        clickInDialog(R.id.OpEditarGrupo);
        AlertDialog dialog = latestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.TxtTitulo)).setText(name);
        dialog.findViewById(colourId).performClick();
        clickInDialog(R.id.FabOk);
    }

    static void deleteGroup(ActivityPrincipal host, int row) {
        shown(host).getView().findViewById(R.id.FabCarpeta).performClick();
        longPressRow(latestDialog().findViewById(R.id.LstDialog), row);
        clickInDialog(R.id.OpEliminarGrupo);
        clickInDialog(R.id.FabOk);
    }

    /** Searches from the options menu item searchId and returns the dialog's result list. */
    static ListView search(ActivityPrincipal host, int searchId, String text) {
        shadowOf(host).clickMenuItem(searchId);
        AlertDialog dialog = latestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.TxtTitulo)).setText(text);
        clickInDialog(R.id.FabOk);
        return dialog.findViewById(R.id.LstDialog);
    }

    /** Drags a row of a ClsDragNDropListView by its handle (left or right) and drops it on another row. */
    static void dragRow(ListView list, int from, int to, boolean leftHandle) {
        list.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        float x = leftHandle ? 10 : 470;
        android.view.View a = list.getChildAt(from), b = list.getChildAt(to);
        float y0 = a.getTop() + a.getHeight() / 2f, y1 = b.getTop() + b.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y0, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, x, y1, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x, y1, 0));
        idle();
    }

    /** The first column of the first row a query gives, or null. */
    static String queryString(String sql, String... args) {
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(sql, args);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return value;
    }

    /** Swipes a view sideways, to the left or to the right. */
    static void swipe(android.view.View view, boolean toTheLeft) {
        long t = android.os.SystemClock.uptimeMillis();
        float from = toTheLeft ? 400 : 50, to = toTheLeft ? 50 : 400;
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, from, 100, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_MOVE, (from + to) / 2, 101, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 40, android.view.MotionEvent.ACTION_UP, to, 102, 0));
        idle();
    }

    /** Installs an app that takes the text (and files) that the share menu sends with that action. */
    static void addShareApp(ActivityPrincipal host, String action, String packageName, String name) {
        android.content.pm.ResolveInfo app = new android.content.pm.ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = name;
        app.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent(action).setType("text/plain"), app);
    }
}
