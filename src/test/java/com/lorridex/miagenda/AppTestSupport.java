package com.lorridex.miagenda;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: a fresh DatabaseManager per test and the start of the app from its launcher. */
class AppTestSupport {

    static void resetDatabaseManager() throws Exception {
        for (String name : new String[]{"instance", "dbHelper"}) {
            Field field = DatabaseManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    static void putPref(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
    }

    /** Starts ActivityLogin as the launcher does and follows it to the host. */
    static ActivityPrincipal startHost() {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        ActivityController<ActivityPrincipal> host = Robolectric.buildActivity(ActivityPrincipal.class, next).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return host.get();
    }
}
