/*
 * Robolectric tests of RefreshService and the Utils helpers against the "BlackDarkness_Prefs"
 * file. Robolectric gives each test a fresh application, so every test starts with empty
 * preferences and no recorded services.
 */
package com.peltera.watchface.blackdarkness.utils;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;

import com.peltera.watchface.blackdarkness.R;
import com.peltera.watchface.blackdarkness.widgets.ClockWidgetSmall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("BlackDarkness_Prefs", Context.MODE_PRIVATE);

    @Test
    public void refreshServiceStoresThePhoneBatteryAndRedrawsTheWidgets()
    {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int id = widgets.createWidget(ClockWidgetSmall.class, R.layout.widget_clock);
        ImageView view = (ImageView) widgets.getViewFor(id);
        // The current drawable is kept so that the later assertNotSame checks, which compare
        // identity, pass only if a redraw replaced it.
        Drawable before = view.getDrawable();

        // Creating the service registers its receiver for time ticks and battery changes.
        Robolectric.buildService(RefreshService.class).create();
        // A level of 57 on a scale of 100 rounds to "57%". That string differs from the stored
        // default "", so the receiver stores it and redraws.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("57%", prefs.getString("phoneBattery", ""));
        Drawable afterBattery = view.getDrawable();
        assertNotSame(before, afterBattery);

        // Time ticks skip the battery-level comparison, so every tick redraws, and a new drawable
        // replaces the one from the battery redraw.
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(afterBattery, view.getDrawable());
    }

    @Test
    public void timeToCheckIsDueOnceTheIntervalHasPassed()
    {
        PelteraData data = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");
        // This is 2,700,000 ms, the same 45 minutes as WEATHER_INTERVAL.
        long interval = 45 * 60 * 1000;
        // With nothing stored the stamp reads as 0, so now − 0 is far beyond the interval.
        assertTrue(Utils.timeToCheck(data, "weatherLastChecked", interval));
        data.putLong("weatherLastChecked", System.currentTimeMillis() - interval);
        // Exactly one interval ago already counts as due, because the check is >= and passing time
        // only widens the gap.
        assertTrue(Utils.timeToCheck(data, "weatherLastChecked", interval));
        data.putLong("weatherLastChecked", System.currentTimeMillis() - interval + 5000);
        // The stamp is 5 s inside the interval, so the check is not due unless 5 s pass between
        // the put and the check.
        assertFalse(Utils.timeToCheck(data, "weatherLastChecked", interval));
    }

    @Test
    public void aFaceIsActiveWhileEitherWidgetIs()
    {
        assertFalse(Utils.isFaceActive(prefs));
        prefs.edit().putBoolean("isSmallWidgetActive", true).commit();
        assertTrue(Utils.isFaceActive(prefs));
        prefs.edit().putBoolean("isSmallWidgetActive", false).putBoolean("isLargeWidgetActive", true).commit();
        assertTrue(Utils.isFaceActive(prefs));
    }

    @Test
    public void refreshServiceIsStoppedOnlyWhenNoFaceRemains()
    {
        prefs.edit().putBoolean("isLargeWidgetActive", true).commit();
        // Any action other than "Start", here the empty string, is a stop request. It is dropped
        // while a face is active, so no stop is recorded.
        Utils.refreshServiceAction(context, "");
        assertEquals(null, shadowOf(context).getNextStoppedService());
        prefs.edit().putBoolean("isLargeWidgetActive", false).commit();
        Utils.refreshServiceAction(context, "");
        assertEquals(RefreshService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }
}
