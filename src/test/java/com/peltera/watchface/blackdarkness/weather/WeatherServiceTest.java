/*
 * Runs WeatherService against the local OpenWeatherStub, which @Before starts with the
 * observations file and @After stops. The saved weatherUrl is pointed at it. The tests check three
 * things. Enabling a clock widget starts the service, which stores a temperature and condition
 * that a face then draws. Utils schedules and cancels the repeating alarm and starts or stops the
 * service. Nothing is stored without a location or when the request fails. Results are read
 * through PelteraData.
 */
package com.peltera.watchface.blackdarkness.weather;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.peltera.watchface.blackdarkness.utils.PelteraData;
import com.peltera.watchface.blackdarkness.utils.Utils;
import com.peltera.watchface.blackdarkness.watchface.DrawWatchFace;
import com.peltera.watchface.blackdarkness.watchface.FaceCanvas;
import com.peltera.watchface.blackdarkness.widgets.ClockWidgetLarge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Paths;

import openweather.OpenWeatherStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("BlackDarkness_Prefs", Context.MODE_PRIVATE);
    private final PelteraData data = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private OpenWeatherStub openWeather;

    @Before
    public void startOpenWeather() throws Exception
    {
        // Port 0 lets the stub take a free port, and the URL saved below uses whichever port it
        // got.
        openWeather = new OpenWeatherStub(0, Paths.get("stubs/observations.csv"));
        prefs.edit().putString("weatherUrl", "http://127.0.0.1:" + openWeather.getPort() + "/data/2.5/weather").commit();
    }

    @After
    public void stopOpenWeather()
    {
        openWeather.stop();
    }

    private void setDeviceLocation(double lat, double lon)
    {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The stub answers with the observation nearest to this GPS last-known location.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Runs the service's work as its worker thread would. */
    private void runWeatherService(Intent intent)
    {
        // Calling onHandleIntent directly runs the work on the test thread, so its results can be
        // read as soon as it returns.
        Robolectric.buildService(WeatherService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void widgetFetchesTheWeatherAtTheDeviceAndTheFaceShowsIt() throws Exception
    {
        prefs.edit().putBoolean("isWeatherSwitch", true).commit();
        setDeviceLocation(51.4, -0.2);
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(new ComponentName(context, ClockWidgetLarge.class)));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Other services may be started by the same broadcast, so started intents are skipped
        // until WeatherService's turns up.
        do started = shadowOf(context).getNextStartedService();
        while (!started.getComponent().getClassName().equals(WeatherService.class.getName()));

        runWeatherService(started);
        // London in the data file: 11.5 °C is 52.7 °F, and condition 500 is light rain.
        assertEquals(53, data.getInt("currentTemp", 0));
        assertEquals(11, data.getInt("weatherCondition", -1));
        // The stored 53 °F must be drawn as "12°": (53 − 32) × 5 / 9 is about 11.7, which rounds
        // to 12, as does the source 11.5 °C.
        DrawWatchFace face = new DrawWatchFace(context, null, true, 400);
        face.createWatchWidget();
        assertTrue(FaceCanvas.texts(face).contains("12°"));
    }

    @Test
    public void startSchedulesThe45MinuteAlarmAndRunsTheServiceOnlyWhenDue()
    {
        Utils.weatherServiceAction(context, "Start", false);
        // Start without running now schedules an alarm every 45 minutes (2 700 000 ms) but starts
        // no service.
        assertEquals(45 * 60 * 1000, alarms.peekNextScheduledAlarm().getIntervalMs());
        assertNull(shadowOf(context).getNextStartedService());

        // A second Start leaves a single alarm rather than adding one, and with true it also
        // starts WeatherService at once.
        Utils.weatherServiceAction(context, "Start", true);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(WeatherService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());

        // Stop with true stops the service, and cancelWeatherAlarm then leaves no alarm scheduled.
        Utils.weatherServiceAction(context, "Stop", true);
        Utils.cancelWeatherAlarm(context);
        assertEquals(WeatherService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void nothingIsStoredWithoutALocationOrWhenTheRequestFails()
    {
        // Without a location, weatherLastChecked must stay at the default -1.
        runWeatherService(new Intent(context, WeatherService.class));
        assertEquals(-1, data.getLong("weatherLastChecked", -1));

        setDeviceLocation(51.4, -0.2);
        // Stopping the stub makes the request fail, and again weatherLastChecked must stay unset.
        openWeather.stop();
        runWeatherService(new Intent(context, WeatherService.class));
        assertEquals(-1, data.getLong("weatherLastChecked", -1));
    }
}
