package com.peltera.watchface.blackdarkness.watchface;

public class ConverterUtil {
    /**
     * Rounded to the nearest degree: 33 °F gives 1 °C, 31 °F gives -1 °C.
     */
    public static int convertFahrenheitToCelsius(int fahrenheit)
    {
        return Math.round((fahrenheit - 32) * 5 / 9f);
    }
}
