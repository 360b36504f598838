/*
 * Drives the whole app as the host system would, then writes PNG images of the large and small
 * widgets, the preview screen and the live wallpaper to target/screens. Weather comes from a local
 * OpenWeatherStub reached through the weatherUrl preference, and battery and location come from a
 * sticky broadcast and a shadow fix. Widgets are enabled first, which records start requests for
 * services; these are then built and run by hand, and the weather service is awaited before the
 * widget images are read. The preview and wallpaper follow, each taken down before the next part.
 */
package com.peltera.watchface.blackdarkness;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.widget.ImageView;

import com.peltera.watchface.blackdarkness.watchface.DrawWatchFace;
import com.peltera.watchface.blackdarkness.watchface.FaceWallpaperService;
import com.peltera.watchface.blackdarkness.watchface.PreviewActivity;
import com.peltera.watchface.blackdarkness.weather.WeatherService;
import com.peltera.watchface.blackdarkness.widgets.ClockWidgetLarge;
import com.peltera.watchface.blackdarkness.widgets.ClockWidgetSmall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import openweather.OpenWeatherStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Example run, not part of the tests: mvn -B -ntp test -Dtest=AppScreens. It plays the host's
 * part, as Android would, and saves what each screen shows under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class AppScreens {

    private final Application context = RuntimeEnvironment.getApplication();
    private final File screens = new File("target/screens");

    @Test
    public void saveScreens() throws Exception
    {
        // Port 0 lets the stub pick a free port, which getPort reads back for the URL. The
        // preference then points WeatherService at the stub instead of the public service.
        OpenWeatherStub openWeather = new OpenWeatherStub(0, Paths.get("stubs/observations.csv"));
        context.getSharedPreferences("BlackDarkness_Prefs", Context.MODE_PRIVATE).edit()
                .putString("weatherUrl", "http://127.0.0.1:" + openWeather.getPort() + "/data/2.5/weather")
                .putBoolean("isWeatherSwitch", true).putBoolean("isPhoneSwitch", true).commit();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.5);
        location.setLongitude(-0.12);
        // This gives WeatherService a last known fix, so its request carries lat=51.5 and
        // lon=-0.12.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // Because the broadcast is sticky, RefreshService still receives it when it registers
        // later and stores 57 of 100 as "57%".
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 100));

        // The launcher adds a large and a small widget.
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int large = addWidget(widgets, ClockWidgetLarge.class);
        int small = addWidget(widgets, ClockWidgetSmall.class);

        // Android runs the services that the app asked to start. The weather service works on
        // its own thread and stops itself when done.
        List<Service> services = new ArrayList<>();
        // Drains the start requests that the shadow context recorded. Each service class is built
        // from the intent's component name and run through create and then startCommand with start
        // id 1.
        for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; ) {
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            services.add(Robolectric.buildService(service, intent).create().startCommand(0, 1).get());
        }
        for (Service service : services) {
            if (!(service instanceof WeatherService)) continue;
            // Waits up to 1000 × 10 ms = 10 s for each weather service to stop itself, which an
            // IntentService does after its intent is handled. After that the loop gives up without
            // failing.
            for (int wait = 0; wait < 1000 && !shadowOf(service).isStoppedBySelf(); wait++) Thread.sleep(10);
        }
        // Runs the work posted to the main looper, such as widget updates, before the widget
        // images are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The stub is stopped only after the weather service has finished its request.
        openWeather.stop();
        save("widget_large", widgetImage(widgets, large));
        save("widget_small", widgetImage(widgets, small));

        // The launcher opens the preview.
        ActivityController<PreviewActivity> preview = Robolectric.buildActivity(PreviewActivity.class).setup();
        ImageView face = preview.get().findViewById(R.id.watch_face);
        // The face's drawable appears only after the preview's setup work posts back to the main
        // thread. The loop therefore sleeps and idles the looper in turn, for at most 10 s.
        for (int wait = 0; wait < 1000 && face.getDrawable() == null; wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Advancing the clock 100 ms lets the posted redraw frames run before the image is saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        save("preview", ((BitmapDrawable) face.getDrawable()).getBitmap());
        // Pausing ends the preview's refresh loop before the wallpaper is built.
        preview.pause();

        // The wallpaper picker shows the live wallpaper.
        WallpaperService.Engine engine = Robolectric.buildService(FaceWallpaperService.class).create().get().onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        // The engine's private DrawWatchFace is reached by reflection so that it can draw onto an
        // ordinary bitmap. This way the saved picture does not depend on the wallpaper surface.
        Field field = engine.getClass().getDeclaredField("drawWatchFace");
        field.setAccessible(true);
        int width = context.getResources().getDisplayMetrics().widthPixels, height = context.getResources().getDisplayMetrics().heightPixels;
        Bitmap wallpaper = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(wallpaper);
        // An opaque fill goes behind the face; without it the PNG would keep transparent pixels
        // around the frame.
        canvas.drawColor(0xff202830);
        ((DrawWatchFace) field.get(engine)).setLiveWallpaper(canvas, width / 2f);
        save("wallpaper", wallpaper);
        // Hiding the engine and then destroying it removes the posted draw loop and recycles the
        // face's bitmaps.
        engine.onVisibilityChanged(false);
        engine.onDestroy();
    }

    private int addWidget(ShadowAppWidgetManager widgets, Class<? extends android.appwidget.AppWidgetProvider> provider)
    {
        // Gives the provider its enabled broadcast and handles it on the looper before the shadow
        // manager creates the widget.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(new ComponentName(context, provider)));
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the new widget's id, which widgetImage later uses to look up its view.
        return widgets.createWidget(provider, R.layout.widget_clock);
    }

    private static Bitmap widgetImage(ShadowAppWidgetManager widgets, int id)
    {
        // The widget's view is the ImageView inflated from widget_clock, and its bitmap drawable
        // holds the image that updateAppWidget pushed.
        return ((BitmapDrawable) ((ImageView) widgets.getViewFor(id)).getDrawable()).getBitmap();
    }

    private void save(String name, Bitmap bitmap) throws IOException
    {
        screens.mkdirs();
        File file = new File(screens, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file.getPath());
    }
}
