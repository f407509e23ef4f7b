package com.lorridex.miagenda;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a DatabaseManager on each test's own database, the start of the app from its launcher, and a
 * finger: the windows are laid out on a 360×640 dp phone (robolectric.properties) and touches go to the window.
 */
class AppTestSupport {

    /**
     * AsyncTasks run inline, so their work is done when the call returns. The static fields
     * outlive a test; clearing them binds the manager to this test's application and database.
     */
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
        // commit() writes synchronously, so the value can be read back at once.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    static void putBoolean(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
    }

    static void putInt(String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt(key, value).commit();
    }

    static String pref(String key) {
        // Returns "" when the key is unset.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString(key, "");
    }

    /** When the alarm with that request code for that receiver goes off, or -1 when none is set. */
    static long scheduledAlarm(int requestCode, Class<?> receiver) {
        android.app.AlarmManager alarms = (android.app.AlarmManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE);
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == requestCode
                    && shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                // The first match wins.
                return a.triggerAtTime;
            }
        }
        return -1;
    }

    /** Starts ActivityLogin as the launcher does and follows it to the host. */
    static ActivityPrincipal startHost() {
        return startHostController().get();
    }

    /**
     * The host is built from the intent ActivityLogin starts, so it gets the extras a real launch
     * would. The idle call runs what setup posted.
     */
    static ActivityController<ActivityPrincipal> startHostController() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        ActivityController<ActivityPrincipal> host = Robolectric.buildActivity(ActivityPrincipal.class, next).setup();
        idle();
        return host;
    }

    static void idle() {
        // Runs only the tasks due now; delayed ones wait for later().
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the host's drawer from the action bar and taps a row (0-8 the sections of pantallasNom, 9 Settings). */
    static void openSection(ActivityPrincipal host, int position) {
        // home opens the drawer. The first slide lets it open before a row is tapped; the second
        // lets it close again.
        shadowOf(host).clickMenuItem(android.R.id.home);
        slide(host.findViewById(R.id.DrawerPrincipal));
        clickRow(host.findViewById(R.id.LstDrawer), position);
        slide(host.findViewById(R.id.DrawerPrincipal));
    }

    /** A second of frames for the drawer: Robolectric draws no window, and a drawer slides as each frame calls its computeScroll. */
    private static void slide(View drawer) {
        // 60 frames of 16 ms, about 960 ms.
        for (int frame = 0; frame < 60; frame++) {
            drawer.computeScroll();
            later(16);
        }
    }

    static Fragment shown(ActivityPrincipal host) {
        return host.getSupportFragmentManager().findFragmentById(R.id.ContenidoPrincipal);
    }

    static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Each call pairs openDatabase with closeDatabase.
     */
    static void exec(String sql, Object... args) {
        DatabaseManager.getInstance().openDatabase().execSQL(sql, args);
        DatabaseManager.getInstance().closeDatabase();
    }

    /** Lets the clock run on, as the pressed state and the drawer's slide take time. */
    static void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The window a finger reaches the view in: the windows are laid out, a form is scrolled to the view as a finger
     * would, and the view must be shown, big enough for a finger and inside its window, which fits the screen.
     */
    private static View reach(View view) {
        // The first idle lays the window out. requestRectangleOnScreen, with immediate set,
        // scrolls the parents to the view, and the second idle settles that scroll.
        idle();
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        idle();
        View window = view.getRootView();
        float dp = view.getResources().getDisplayMetrics().density;
        // getId() is negative for views without an id, so those are named by toString.
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : view.toString();
        Rect seen = new Rect();
        assertTrue(name + " is not on the screen", view.isShown() && view.getGlobalVisibleRect(seen));
        // The minimum is 40 dp, scaled by density: 40 px at 1.0, 120 px at 3.0.
        assertTrue(name + " is too small for a finger: " + view.getWidth() + "x" + view.getHeight() + " px",
                view.getWidth() >= 40 * dp && view.getHeight() >= 40 * dp);
        float[] middle = middle(view);
        // The middle must lie in the visible part, and that part inside the window, or the touch
        // would land elsewhere.
        assertTrue(name + " is off its window", seen.contains((int) middle[0], (int) middle[1])
                && new Rect(0, 0, window.getWidth(), window.getHeight()).contains(seen));
        assertTrue(name + "'s window is bigger than the screen", window.getWidth() <= view.getResources().getDisplayMetrics().widthPixels
                && window.getHeight() <= view.getResources().getDisplayMetrics().heightPixels);
        return window;
    }

    /** The middle of a view in its window. */
    private static float[] middle(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    private static void touch(View window, long down, long at, int action, float x, float y) {
        // A recycled event must not be used again, so it is dispatched first.
        MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger put on the view at (x, y) of the view itself, sent to its window. */
    static void touch(View view, int action, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // The view's own (x, y) plus its place in the window gives window coordinates.
        touch(view.getRootView(), t, t, action, at[0] + x, at[1] + y);
        idle();
    }

    /** The finger is lifted and the next touch comes later than a double tap would. */
    private static void afterwards() {
        // Waits out the double-tap window, plus 100 ms, so the next tap is not read as the second
        // half of a double tap.
        later(ViewConfiguration.getDoubleTapTimeout() + 100);
    }

    /** Taps a view with a finger at its middle. */
    static void tap(View view) {
        View window = reach(view);
        float[] m = middle(view);
        long t = SystemClock.uptimeMillis();
        touch(window, t, t, MotionEvent.ACTION_DOWN, m[0], m[1]);
        // The lift comes 50 ms after the press, far short of a long press.
        touch(window, t, t + 50, MotionEvent.ACTION_UP, m[0], m[1]);
        afterwards();
    }

    /** Holds a finger on a view until it is a long press. */
    static void longPress(View view) {
        View window = reach(view);
        float[] m = middle(view);
        long t = SystemClock.uptimeMillis();
        touch(window, t, t, MotionEvent.ACTION_DOWN, m[0], m[1]);
        // A long press is checked only after the tap timeout, so the wait covers both timeouts
        // plus 100 ms.
        later(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
        // The lift carries the clock as it is after the wait.
        touch(window, t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, m[0], m[1]);
        afterwards();
    }

    /** Taps the row of a settings screen that shows a preference, scrolled to as a finger would. */
    static void tap(PreferenceFragmentCompat settings, String key) {
        RecyclerView list = settings.getListView();
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        // The row is bound only after the scroll is laid out; until then
        // findViewHolderForAdapterPosition finds nothing.
        list.scrollToPosition(position);
        idle();
        tap(list.findViewHolderForAdapterPosition(position).itemView);
    }

    /** Taps a view of the latest dialog. */
    static void clickInDialog(int id) {
        tap(latestDialog().findViewById(id));
    }

    /** The row of a list, scrolled to as a finger would. */
    static View row(ListView list, int position) {
        idle();
        // The list scrolls only when the row is out of view.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            idle();
        }
        // Children count from the first visible row: with row 4 first, position 6 is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Taps the row of a list. */
    static void clickRow(ListView list, int position) {
        tap(row(list, position));
    }

    /** Long-presses the row of a list registered for a context menu. */
    static void longPressRow(ListView list, int position) {
        longPress(row(list, position));
    }

    /** The list screen a section shows, with its group selector (FabCarpeta) and new group (FabAddCarpeta) buttons. */
    static void newGroup(ActivityPrincipal host, String name, int colourId) {
        tap(shown(host).getView().findViewById(R.id.FabAddCarpeta));
        AlertDialog dialog = latestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.TxtTitulo)).setText(name);
        tap(dialog.findViewById(colourId));
        clickInDialog(R.id.FabOk);
    }

    static void chooseGroup(ActivityPrincipal host, int row) {
        tap(shown(host).getView().findViewById(R.id.FabCarpeta));
        clickRow(latestDialog().findViewById(R.id.LstDialog), row);
    }

    static void editGroup(ActivityPrincipal host, int row, String name, int colourId) {
        tap(shown(host).getView().findViewById(R.id.FabCarpeta));
        // A long press on a group row opens that group's options.
        longPressRow(latestDialog().findViewById(R.id.LstDialog), row);
        clickInDialog(R.id.OpEditarGrupo);
        AlertDialog dialog = latestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.TxtTitulo)).setText(name);
        tap(dialog.findViewById(colourId));
        clickInDialog(R.id.FabOk);
    }

    static void deleteGroup(ActivityPrincipal host, int row) {
        tap(shown(host).getView().findViewById(R.id.FabCarpeta));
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

    /** Drags a row of a ClsDragNDropListView by its handle, which sits at the list's left or right, and drops it on another row. */
    static void dragRow(ListView list, int from, int to, boolean leftHandle) {
        // The handle's side is checked, then the finger moves to the target row's height, keeping
        // its x.
        View handle = row(list, from).findViewById(R.id.imgPuntero);
        View window = reach(handle);
        float[] h = middle(handle);
        // True when leftHandle matches a handle left of the list's middle.
        assertTrue(leftHandle == h[0] < middle(list)[0]);
        float y = middle(row(list, to))[1];
        long t = SystemClock.uptimeMillis();
        touch(window, t, t, MotionEvent.ACTION_DOWN, h[0], h[1]);
        touch(window, t, t + 50, MotionEvent.ACTION_MOVE, h[0], y);
        touch(window, t, t + 100, MotionEvent.ACTION_UP, h[0], y);
        afterwards();
    }

    /** The first column of the first row a query gives, or null. */
    static String queryString(String sql, String... args) {
        // The args are bound as strings.
        Cursor c = DatabaseManager.getInstance().openDatabase().rawQuery(sql, args);
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return value;
    }

    /** Swipes a finger sideways across the middle of a view, to the left or to the right. */
    static void swipe(View view, boolean toTheLeft) {
        View window = reach(view);
        float[] m = middle(view);
        // The finger starts 30% of the width to one side of the middle and ends 30% to the other.
        // On a 300 px view, a swipe to the left runs from middle + 90 to middle - 90.
        float reach = view.getWidth() * (toTheLeft ? -0.3f : 0.3f);
        long t = SystemClock.uptimeMillis();
        touch(window, t, t, MotionEvent.ACTION_DOWN, m[0] - reach, m[1]);
        touch(window, t, t + 20, MotionEvent.ACTION_MOVE, m[0], m[1] + 1);
        touch(window, t, t + 40, MotionEvent.ACTION_UP, m[0] + reach, m[1] + 2);
        afterwards();
    }

    /** Installs an app that takes the text (and files) that the share menu sends with that action. */
    static void addShareApp(ActivityPrincipal host, String action, String packageName, String name) {
        android.content.pm.ResolveInfo app = new android.content.pm.ResolveInfo();
        app.activityInfo = new android.content.pm.ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = name;
        app.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = packageName;
        // Only intents with that action and type text/plain resolve to the app.
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent(action).setType("text/plain"), app);
    }
}
