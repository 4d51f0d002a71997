/*
 * Each getter and setter fetches the context's default preferences anew, and setters commit with
 * apply(), so later reads see a write at once while it is saved to disk in the background.
 */
package com.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Stand-in for the com.utility preference helper (outside code, not served by a registry): reads
 * and writes the app's default SharedPreferences.
 */
public final class SharedPreference {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long defValue) {
        return prefs(context).getLong(key, defValue);
    }

    public static void setLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static float getFloat(Context context, String key, float defValue) {
        return prefs(context).getFloat(key, defValue);
    }

    public static void setFloat(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).apply();
    }
}
