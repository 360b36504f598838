package com.peltera.watchface.blackdarkness.utils;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.IBinder;

/**
 * Helper service: while it runs it keeps phoneBattery as the phone's battery level and redraws the
 * widgets when the level changes and every minute.
 */
public class RefreshService extends Service {

    private final String SHARED_PREF_NAME = "BlackDarkness_Prefs";

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
            {
                String level = Math.round(intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100f
                        / intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)) + "%";
                // Battery broadcasts also come for voltage and temperature; only a new level
                // redraws.
                if (level.equals(sharedPrefs.getString("phoneBattery", ""))) return;
                sharedPrefs.edit().putString("phoneBattery", level).commit();
            }
            Utils.updateWidgets(RefreshService.this, sharedPrefs);
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(refreshReceiver, filter);
    }

    @Override
    public void onDestroy()
    {
        unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
