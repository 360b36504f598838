/*
 * Checks the home-screen clock widgets under Robolectric. Adding a large or small widget marks it
 * active in the prefs, starts RefreshService and puts a face bitmap in its ImageView. Disabling
 * one kind keeps the services and weather alarm for the other. Disabling the last widget stops
 * RefreshService and then WeatherService, and cancels the alarm. Widgets are created through
 * ShadowAppWidgetManager, and each broadcast is followed by idling the main looper so the
 * receivers have run before anything is checked.
 */
package com.peltera.watchface.blackdarkness.widgets;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.peltera.watchface.blackdarkness.R;
import com.peltera.watchface.blackdarkness.utils.RefreshService;
import com.peltera.watchface.blackdarkness.weather.WeatherService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClockWidgetTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("BlackDarkness_Prefs", Context.MODE_PRIVATE);
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    /** As the launcher does: the first widget of a kind enables its provider, then it is bound. */
    private int addWidget(Class<? extends AppWidgetProvider> provider)
    {
        // ENABLED is sent before createWidget, matching the order in which a provider first
        // becomes enabled and then gets its widget bound.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_ENABLED, provider);
        return widgets.createWidget(provider, R.layout.widget_clock);
    }

    private void broadcast(String action, Class<? extends AppWidgetProvider> provider)
    {
        context.sendBroadcast(new Intent(action).setComponent(new ComponentName(context, provider)));
        // Idling runs what the broadcast queued on the main looper before the caller checks any
        // result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String faceShownBy(int widgetId)
    {
        ImageView view = (ImageView) widgets.getViewFor(widgetId);
        // The bitmap's shadow description names each bitmap drawn onto it, so the face is
        // recognised by the watch_bg_mask and widget_huawei resources appearing there.
        return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getDescription();
    }

    private void assertWidgetShowsFace(Class<? extends AppWidgetProvider> provider, String flag)
    {
        int id = addWidget(provider);
        assertTrue(prefs.getBoolean(flag, false));
        assertEquals(RefreshService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
        String face = faceShownBy(id);
        assertTrue(face.contains("watch_bg_mask"));
        assertTrue(face.contains("widget_huawei"));
    }

    @Test
    public void largeWidgetShowsTheFace()
    {
        assertWidgetShowsFace(ClockWidgetLarge.class, "isLargeWidgetActive");
    }

    @Test
    public void smallWidgetShowsTheFace()
    {
        assertWidgetShowsFace(ClockWidgetSmall.class, "isSmallWidgetActive");
    }

    @Test
    public void removingOneWidgetLeavesTheOtherAndRemovingTheLastStopsTheServices()
    {
        // With weather on, adding the widgets must also leave the weather alarm scheduled, as
        // checked below.
        prefs.edit().putBoolean("isWeatherSwitch", true).commit();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        addWidget(ClockWidgetLarge.class);
        int small = addWidget(ClockWidgetSmall.class);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());

        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED, ClockWidgetLarge.class);
        assertFalse(prefs.getBoolean("isLargeWidgetActive", true));
        // With the small widget still present, disabling the large one must stop no service and
        // keep the alarm. The flag is read with default true, so only a stored false passes.
        assertNull(shadowOf(context).getNextStoppedService());
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        // An update for the remaining small widget must still draw its face.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, ClockWidgetSmall.class);
        assertTrue(faceShownBy(small).contains("watch_bg_mask"));

        broadcast(AppWidgetManager.ACTION_APPWIDGET_DISABLED, ClockWidgetSmall.class);
        // Disabling the last widget stops RefreshService first and WeatherService second, and the
        // alarm is gone.
        assertEquals(RefreshService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertEquals(WeatherService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }
}
