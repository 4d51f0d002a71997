/*
 * Persists four widget preferences through SharedPreference, each under its own fixed key, with a
 * static setter and a matching getter for each one. Getters return a default when nothing has been
 * saved, so callers such as the widget provider can read them before any settings screen has
 * written a value.
 */
package com.valbevia.weather.forecast.widgets;

import android.content.Context;

import com.utility.SharedPreference;

public class WidgetSettings
{
    /**
     * These strings are the stored preference names; changing one leaves earlier saved values
     * unreachable, and the getter falls back to its default.
     */
    private static final String KEY_TRANSPARENT_WIDGET_OPACITY      = "TRANSPARENT_WIDGET_OPACITY";
    private static final String KEY_SHOW_SETTING_ON_WIDGET          = "SHOW_SETTING_ON_WIDGET";
    private static final String KEY_OPEN_CALENDAR_WHEN_CLICK_DATE   = "OPEN_CALENDAR_WHEN_CLICK_DATE";
    private static final String KEY_OPEN_ALARM_WHEN_CLICK_TIME      = "OPEN_ALARM_WHEN_CLICK_TIME";

    public static void setTransparentWidgetOpacity(Context context, float value)
    {
        SharedPreference.setFloat(context, KEY_TRANSPARENT_WIDGET_OPACITY, value);
    }

    public static float getTransparentWidgetOpacity(Context context)
    {
        // With the default 0.05, applyTransparentBackground computes alpha round(255 × 0.05) =
        // round(12.75) = 13.
        return SharedPreference.getFloat(context, KEY_TRANSPARENT_WIDGET_OPACITY, 0.05f);
    }

    public static void setShowSettingOnWidget(Context context, boolean value)
    {
        SharedPreference.setBoolean(context, KEY_SHOW_SETTING_ON_WIDGET, value);
    }

    public static boolean isShowSettingOnWidget(Context context)
    {
        return SharedPreference.getBoolean(context, KEY_SHOW_SETTING_ON_WIDGET, true);
    }

    public static void setOpenCalendarWhenClickDate(Context context, boolean value)
    {
        SharedPreference.setBoolean(context, KEY_OPEN_CALENDAR_WHEN_CLICK_DATE, value);
    }

    public static boolean isOpenCalendarWhenClickDate(Context context)
    {
        // False by default, so a tap on the widget date opens the settings screen instead of the
        // calendar; the alarm flag below works the same way for the time.
        return SharedPreference.getBoolean(context, KEY_OPEN_CALENDAR_WHEN_CLICK_DATE, false);
    }

    public static void setOpenAlarmWhenClickTime(Context context, boolean value)
    {
        SharedPreference.setBoolean(context, KEY_OPEN_ALARM_WHEN_CLICK_TIME, value);
    }

    public static boolean isOpenAlarmWhenClickTime(Context context)
    {
        return SharedPreference.getBoolean(context, KEY_OPEN_ALARM_WHEN_CLICK_TIME, false);
    }
}
