package com.peltera.watchface.blackdarkness.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import com.peltera.watchface.blackdarkness.R;
import com.peltera.watchface.blackdarkness.watchface.DrawWatchFace;
import com.peltera.watchface.blackdarkness.weather.WeatherService;
import com.peltera.watchface.blackdarkness.widgets.ClockWidgetLarge;
import com.peltera.watchface.blackdarkness.widgets.ClockWidgetSmall;

public class Utils {

    private static final String SHARED_PREF_NAME = "BlackDarkness_Prefs";
    /**
     * The weather alarm repeats every 45 minutes, the interval the widgets pass to timeToCheck.
     */
    private static final long WEATHER_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES * 3;

    /**
     * Decodes a drawable and scales it to fit a square of the given size, keeping its ratio.
     */
    public static Bitmap getBitmapFromResource(Resources resources, int resId, float size)
    {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resId);
        float ratio = Math.min(size / bitmap.getWidth(), size / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * ratio), Math.round(bitmap.getHeight() * ratio), true);
    }

    /**
     * True once at least interval ms have passed since the time stored under name. A time never
     * stored counts as due.
     */
    public static boolean timeToCheck(PelteraData pelteraData, String name, long interval)
    {
        return System.currentTimeMillis() - pelteraData.getLong(name, 0) >= interval;
    }

    /**
     * Whether a widget face is still on the home screen.
     */
    public static boolean isFaceActive(SharedPreferences sharedPrefs)
    {
        return sharedPrefs.getBoolean("isLargeWidgetActive", false) || sharedPrefs.getBoolean("isSmallWidgetActive", false);
    }

    /**
     * Draws the face for each active widget kind and pushes it to that kind's widgets. The large
     * face is as wide as the screen's shorter side, the small one half of that.
     */
    public static void updateWidgets(Context context, SharedPreferences sharedPrefs)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int size = Math.min(metrics.widthPixels, metrics.heightPixels);
        if (sharedPrefs.getBoolean("isLargeWidgetActive", false)) updateWidget(context, ClockWidgetLarge.class, size);
        if (sharedPrefs.getBoolean("isSmallWidgetActive", false)) updateWidget(context, ClockWidgetSmall.class, size / 2);
    }

    private static void updateWidget(Context context, Class<?> provider, int size)
    {
        DrawWatchFace drawWatchFace = new DrawWatchFace(context, null, true, size);
        drawWatchFace.createWatchWidget();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_clock);
        remoteViews.setImageViewBitmap(R.id.widget_image, drawWatchFace.getWidgetBitmap());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(appWidgetManager.getAppWidgetIds(new ComponentName(context, provider)), remoteViews);
    }

    /**
     * "Start" starts the refresh service; any other action stops it unless a face is still
     * active.
     */
    public static void refreshServiceAction(Context context, String action)
    {
        Intent intent = new Intent(context, RefreshService.class);
        if (action.equals("Start")) context.startService(intent);
        else if (!isFaceActive(context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE))) context.stopService(intent);
    }

    /**
     * "Start" schedules the repeating weather alarm and, when due, runs the weather service now.
     * "Stop" stops the service.
     */
    public static void weatherServiceAction(Context context, String action, boolean due)
    {
        Intent intent = new Intent(context, WeatherService.class);
        if (action.equals("Start"))
        {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + WEATHER_INTERVAL, WEATHER_INTERVAL, weatherAlarmIntent(context));
            if (due) context.startService(intent);
        } else if (action.equals("Stop")) context.stopService(intent);
    }

    public static void cancelWeatherAlarm(Context context)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(weatherAlarmIntent(context));
    }

    private static PendingIntent weatherAlarmIntent(Context context)
    {
        return PendingIntent.getService(context, 0, new Intent(context, WeatherService.class), PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
