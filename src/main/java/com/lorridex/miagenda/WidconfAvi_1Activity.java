/*
 * Accepts or rejects a newly placed widget without any user input. onCreate reads the widget id
 * from the launching intent, then the IsAviWidget preference decides whether the activity returns
 * RESULT_OK or RESULT_CANCELED with that id. The activity finishes inside onCreate either way.
 */
package com.lorridex.miagenda;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class WidconfAvi_1Activity extends Activity {
    private int appWidgetId;

	private void leePreferencias() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// IsAviWidget defaults to true, so the widget is accepted unless the setting was
		// explicitly turned off.
		boolean novWidget = prefs.getBoolean("IsAviWidget", true);
            if (!novWidget) {
            Toast.makeText(getApplicationContext(), R.string.noWidg, Toast.LENGTH_LONG).show();
            Intent intentCancel = new Intent();
            intentCancel.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetId);
            this.setResult(RESULT_CANCELED, intentCancel);
        } else {
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetId);
            setResult(RESULT_OK, resultValue);
        }
        this.finish();
    }
	
	private void leeidWid() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // A cancelled result is set first so that any other way of leaving rejects the widget;
        // without extras, appWidgetId keeps its default of 0.
        setResult(RESULT_CANCELED);
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.widconf_avi_1);
        leeidWid();
        leePreferencias();
    }
}
