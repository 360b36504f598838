package com.peltera.watchface.blackdarkness.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.peltera.watchface.blackdarkness.R;

/**
 * Icons for the codes that weather/OpenWeather/ConvertCondition returns.
 */
public class WeatherIcons {

    /** Size of the icon art; the blank icon has it too, so it scales like the others. */
    private static final int ICON_SIZE = 40;

    /**
     * Never null: the do-not-show value 3200, the unset value -1 and any other unknown code give
     * a blank icon.
     */
    public static Bitmap getWeatherIcon(int code, Context context)
    {
        int resId;
        switch (code)
        {
            case 2: case 4: case 37: resId = R.drawable.weather_storm; break;
            case 9: case 11: case 12: resId = R.drawable.weather_rain; break;
            case 5: case 8: case 10: case 17: resId = R.drawable.weather_sleet; break;
            case 14: case 16: case 41: case 46: resId = R.drawable.weather_snow; break;
            case 15: resId = R.drawable.weather_fog; break;
            case 20: case 24: resId = R.drawable.weather_wind; break;
            case 25: resId = R.drawable.weather_cold; break;
            case 32: resId = R.drawable.weather_clear; break;
            case 36: resId = R.drawable.weather_hot; break;
            case 44: resId = R.drawable.weather_cloud; break;
            default: return Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888);
        }
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }
}
