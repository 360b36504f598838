/*
 * Keeps the large clock widget's active flag in the shared preferences in step with the platform's
 * widget lifecycle, and starts or stops background services around it. Enabling and updating set
 * isLargeWidgetActive to true and then redraw through Utils.updateWidgets. Disabling sets the flag
 * to false and stops weather work only when Utils.isFaceActive reports false. Each callback
 * reloads the preferences itself, so the callbacks can run in any order.
 */
package com.peltera.watchface.blackdarkness.widgets;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.peltera.watchface.blackdarkness.utils.PelteraData;
import com.peltera.watchface.blackdarkness.utils.Utils;

public class ClockWidgetLarge extends AppWidgetProvider {

    private final String TAG = "ClockWidgetLarge";
    private final String SHARED_PREF_NAME = "BlackDarkness_Prefs";

    static final String UPDATE_TIME = "com.peltera.watchface.blackdarkness.WIDGET_UPDATE";
    /**
     * Static, so these are shared by every instance of this provider; each callback reassigns both
     * before using them.
     */
    private static SharedPreferences sharedPrefs;
    private static SharedPreferences.Editor prefEditor;
    private PelteraData pelteraData;

    @Override
    public void onEnabled(Context context) {
        Log.d(TAG,"onEnabled()");
        super.onEnabled(context);

        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // commit() writes synchronously, so the flag is already stored before the services start
        // and the widgets redraw below.
        prefEditor.putBoolean("isLargeWidgetActive", true).commit();

        pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");
        Utils.refreshServiceAction(context, "Start");
        if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
            Log.d(TAG,"isWeatherSwitch");
            // Weather runs only when the user's weather switch is on; the interval handed to
            // timeToCheck is three fifteen-minute intervals, 45 minutes in all.
            Utils.weatherServiceAction(context, "Start", Utils.timeToCheck(pelteraData, "weatherLastChecked", AlarmManager.INTERVAL_FIFTEEN_MINUTES + AlarmManager.INTERVAL_FIFTEEN_MINUTES + AlarmManager.INTERVAL_FIFTEEN_MINUTES));
        }

        Utils.updateWidgets(context, sharedPrefs);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d(TAG,"onDisabled()");
        super.onDisabled(context);

        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        prefEditor.putBoolean("isLargeWidgetActive", false).commit();

        pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");
        Utils.refreshServiceAction(context.getApplicationContext(), "");
        if (!Utils.isFaceActive(sharedPrefs)) {
            // The weather service and its alarm are stopped only when isFaceActive is false, so
            // they keep running while it is true.
            Utils.weatherServiceAction(context.getApplicationContext(), "Stop", Utils.timeToCheck(pelteraData, "weatherLastChecked", AlarmManager.INTERVAL_FIFTEEN_MINUTES + AlarmManager.INTERVAL_FIFTEEN_MINUTES + AlarmManager.INTERVAL_FIFTEEN_MINUTES));
            Utils.cancelWeatherAlarm(context.getApplicationContext());
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG,"onUpdate()");
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // The flag is set to true again on every update, so it is stored as true whenever the
        // widget is redrawn, whatever callbacks ran before.
        prefEditor.putBoolean("isLargeWidgetActive", true).commit();

        Utils.updateWidgets(context, sharedPrefs);
    }
}
