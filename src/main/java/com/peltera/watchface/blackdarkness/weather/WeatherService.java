/*
 * Makes one pass per intent on the IntentService worker thread. It picks a location, builds the
 * request from the weatherUrl preference and the coordinates, and reads the whole answer as one
 * JSON object. It then writes the temperature, condition code and check time to the "data"
 * PelteraData file and redraws the widgets. The weatherLastChecked stamp written here is the time
 * that Utils.timeToCheck measures from.
 */
package com.peltera.watchface.blackdarkness.weather;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.peltera.watchface.blackdarkness.R;
import com.peltera.watchface.blackdarkness.utils.PelteraData;
import com.peltera.watchface.blackdarkness.utils.Utils;
import com.peltera.watchface.blackdarkness.weather.OpenWeather.ConvertCondition;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches the current weather for the device's last known location from OpenWeather, on the
 * service's worker thread, stores it in PelteraData and redraws the widgets. With no known
 * location, or when the request fails, nothing is stored.
 */
public class WeatherService extends IntentService {

    private final String TAG = "WeatherService";
    private final String SHARED_PREF_NAME = "BlackDarkness_Prefs";
    /**
     * Default of the "weatherUrl" preference.
     */
    static final String OPEN_WEATHER_URL = "https://api.openweathermap.org/data/2.5/weather";

    public WeatherService()
    {
        super("WeatherService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        Location location = getLastKnownLocation();
        if (location == null)
        {
            Log.d(TAG, "no known location");
            return;
        }
        try
        {
            // units=imperial makes "temp" arrive in Fahrenheit, so currentTemp is stored in
            // Fahrenheit. The face converts it when Celsius is chosen, as the drawing tests show
            // with 50 giving 10°.
            URL url = new URL(sharedPrefs.getString("weatherUrl", OPEN_WEATHER_URL) + "?lat=" + location.getLatitude()
                    + "&lon=" + location.getLongitude() + "&units=imperial&appid=" + getString(R.string.open_weather_api_key));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            JSONObject weather;
            try (InputStream in = connection.getInputStream())
            {
                // The \A delimiter makes the whole stream a single token, so next() returns the
                // full response body for JSONObject to parse.
                weather = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            } finally
            {
                // This runs whether reading or parsing succeeds or throws, so the connection is
                // released on both paths.
                connection.disconnect();
            }
            PelteraData pelteraData = new PelteraData(this, "data", "DATA_KEY_PLACEHOLDER");
            // Math.round on a double returns a long, which is cast back to int: 49.6 °F is stored
            // as 50.
            pelteraData.putInt("currentTemp", (int) Math.round(weather.getJSONObject("main").getDouble("temp")));
            // Only the first entry of the "weather" array counts. Its OpenWeather id goes through
            // ConvertCondition to the code that WeatherIcons maps to an icon.
            pelteraData.putInt("weatherCondition", ConvertCondition.ConvertConditionResult(weather.getJSONArray("weather").getJSONObject(0).getInt("id")));
            pelteraData.putLong("weatherLastChecked", System.currentTimeMillis());
            // The widgets are redrawn only after all three values have been written, so they never
            // show a half-updated reading.
            Utils.updateWidgets(this, sharedPrefs);
        } catch (IOException | JSONException e)
        {
            // HttpURLConnection.getInputStream throws IOException on error status codes, so failed
            // answers also end here. Nothing is stored, and the earlier values stay until the next
            // run.
            Log.e(TAG, "weather request failed", e);
        }
    }

    private Location getLastKnownLocation()
    {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only enabled providers are asked, in the order LocationManager lists them. The first
        // non-null last fix is used, with no check of its age or accuracy.
        for (String provider : locationManager.getProviders(true))
        {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) return location;
        }
        return null;
    }
}
