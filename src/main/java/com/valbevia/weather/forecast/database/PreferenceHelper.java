package com.valbevia.weather.forecast.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * The app's settings, in the default SharedPreferences. Booleans are stored as "true"/"false"
 * text, so a key written with saveBooleanSPR reads back with getStringKey and one written with
 * saveStringSPR reads back with getBooleanSPR.
 */
public class PreferenceHelper {

    private static final String KEY_API_KEY_FIND_LOCATION = "KEY_API_KEY_FIND_LOCATION";
    private static final String KEY_RADAR_TYPE = "KEY_RADAR_TYPE";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        // apply() updates the in-memory values at once and writes to disk in the background, so an
        // immediate read already sees the new value.
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * The stored text, or "" when the key was never written.
     */
    public static String getStringKey(String key, Context context) {
        return prefs(context).getString(key, "");
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        saveStringSPR(key, String.valueOf(value), context);
    }

    public static boolean getBooleanSPR(String key, Context context) {
        // A key never written reads as false.
        return getBoolean(context, key, false);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        saveBooleanSPR(key, value, context);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        String value = getStringKey(key, context);
        // Only "true", in any case, gives true; any other non-empty text gives false, not the
        // default.
        return value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
    }

    public static boolean isLockScreenEnable(Context context) {
        // Off until set.
        return getBooleanSPR("KEY_LOCK_SCREEN", context);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        // Ints are stored natively, unlike booleans. A key written as text cannot be read here:
        // SharedPreferences throws ClassCastException for a mismatched type.
        return prefs(context).getInt(key, defaultValue);
    }

    public static void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /**
     * Stores the object as Gson JSON; getObjectSPR reads it back as the given type.
     */
    public static void saveObjectSPR(Object object, String key, Context context) {
        // A null object is stored as the text null, which reads back as null.
        saveStringSPR(key, new Gson().toJson(object), context);
    }

    /**
     * The object stored under key, or null when there is none.
     */
    public static Object getObjectSPR(String key, Type type, Context context) {
        String json = getStringKey(key, context);
        // Text that is not valid JSON for the type throws here; JsonParser.fromJson is the variant
        // that returns null instead.
        return json.isEmpty() ? null : new Gson().fromJson(json, type);
    }

    public static String getApiKeyFindLocation(Context context) {
        return getStringKey(KEY_API_KEY_FIND_LOCATION, context);
    }

    public static void saveApiKeyFindLocation(Context context, String apiKey) {
        saveStringSPR(KEY_API_KEY_FIND_LOCATION, apiKey, context);
    }

    /**
     * The chosen radar layer, "" until one is chosen.
     */
    public static String getRadarType(Context context) {
        return getStringKey(KEY_RADAR_TYPE, context);
    }

    public static void setRadarType(Context context, String radarType) {
        saveStringSPR(KEY_RADAR_TYPE, radarType, context);
    }
}
