/*
 * Mirrors the large widget's lifecycle handling for the small clock widget and records its state
 * under isSmallWidgetActive. onEnabled and onUpdate mark the widget active and refresh all widgets
 * through Utils.updateWidgets. onDisabled marks it inactive, passes an empty action to the refresh
 * service, and shuts down weather fetching only if isFaceActive is false.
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

public class ClockWidgetSmall extends AppWidgetProvider {

    private final String TAG = "ClockWidgetSmall";
    private final String SHARED_PREF_NAME = "BlackDarkness_Prefs";

    static final String UPDATE_TIME = "com.peltera.watchface.blackdarkness.WIDGET_UPDATE";
    /**
     * Static and shared across instances; every callback loads them again from the named
     * preference file, so none depends on an earlier call.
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
        // commit() rather than apply() blocks until the write lands, so Utils calls that follow
        // can read the new flag from the same preferences.
        prefEditor.putBoolean("isSmallWidgetActive", true).commit();

        pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");
        Utils.refreshServiceAction(context, "Start");
        if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
            // Started only when isWeatherSwitch is true, with an interval of 3 × 15 minutes = 45
            // minutes passed through timeToCheck.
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
        prefEditor.putBoolean("isSmallWidgetActive", false).commit();

        pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");
        Utils.refreshServiceAction(context.getApplicationContext(), "");
        // Weather is left running while isFaceActive is true; only when it is false are both the
        // service and its alarm cancelled.
        if (!Utils.isFaceActive(sharedPrefs)) {
            Utils.weatherServiceAction(context.getApplicationContext(), "Stop", Utils.timeToCheck(pelteraData, "weatherLastChecked", AlarmManager.INTERVAL_FIFTEEN_MINUTES + AlarmManager.INTERVAL_FIFTEEN_MINUTES + AlarmManager.INTERVAL_FIFTEEN_MINUTES));
            Utils.cancelWeatherAlarm(context.getApplicationContext());
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG,"onUpdate()");
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();
        // Writing true on each update keeps the flag set even when only onUpdate runs.
        prefEditor.putBoolean("isSmallWidgetActive", true).commit();

        Utils.updateWidgets(context, sharedPrefs);
    }
}
