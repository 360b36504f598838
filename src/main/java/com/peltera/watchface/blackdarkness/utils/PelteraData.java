package com.peltera.watchface.blackdarkness.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's small data store: values live in the private preferences file named by fileName.
 * The key is accepted for the callers' sake; the values are stored as they are.
 */
public class PelteraData {

    private final SharedPreferences preferences;

    public PelteraData(Context context, String fileName, String key)
    {
        preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
    }

    public int getInt(String name, int defaultValue)
    {
        return preferences.getInt(name, defaultValue);
    }

    public long getLong(String name, long defaultValue)
    {
        return preferences.getLong(name, defaultValue);
    }

    public void putInt(String name, int value)
    {
        preferences.edit().putInt(name, value).commit();
    }

    public void putLong(String name, long value)
    {
        preferences.edit().putLong(name, value).commit();
    }
}
