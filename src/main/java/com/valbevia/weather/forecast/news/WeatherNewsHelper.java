/*
 * Keeps the once-a-day and enable rules for the weather card in shared preferences and registers a
 * receiver for screen on/off broadcasts. The shown-date string written by markShownToday is
 * compared by shouldShowWeatherNews with today's date, and the turn-off count raised by
 * incrementTurnOffCount limits how often the turn-off hint appears. All members are static, and
 * the receiver reference is shared between the register and unregister calls.
 */
package com.valbevia.weather.forecast.news;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.models.Event;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class WeatherNewsHelper {
    // Registered instance, kept so that the same receiver can be unregistered later
    private static ScreenStateReceiver screenStateReceiver;

    /**
     * Returns false when the feature is off, when no date has been stored yet or before 05:00.
     * Otherwise it returns true only when the stored date differs from today. The first call ever
     * stores today's date, so nothing shows on that day.
     */
    public static boolean shouldShowWeatherNews(Context context) {
        boolean isEnabled = SharedPreference.getBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", true);
        if (!isEnabled) {
            return false;
        }
        String lastShownToday = SharedPreference.getString(context, "com.utilityFLAG_SHOW_WEATHER_NEWS", "");
        if (lastShownToday.isEmpty()) {
            markShownToday(context);
            return false;
        }
        // Hour of day in 24-hour form, so "04" gives 4 and returns false, while "05" passes this
        // check.
        int hour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
        if (hour < 5) {
            return false;
        }

        // Today is formatted here with Joda, while markShownToday writes through UtilsLib. The two
        // strings must come out identical in the same pattern, or the card is offered again the
        // same day.
        String today = formatDate(System.currentTimeMillis(), "dd/MM/yyyy");
        DebugLog.loge("\n---\n" + "flagToday: " + today + "\n" + "flagStored: " + lastShownToday + "\n---");
        return !lastShownToday.equals(today);
    }

    private static String formatDate(long millis, String format) {
        DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(format);
        dateTimeFormatter.withLocale(Locale.ENGLISH);
        return dateTimeFormatter.print(millis);
    }

    /**
     * Writes today's date as dd/MM/yyyy, which shouldShowWeatherNews then compares as plain text.
     */
    public static void markShownToday(Context context) {
        SharedPreference.setString(context, "com.utilityFLAG_SHOW_WEATHER_NEWS", UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy"));
    }

    /**
     * Has no upper bound and keeps counting after the hint stops showing.
     */
    public static void incrementTurnOffCount(Context context) {
        int count = PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0);
        PreferenceHelper.setInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", count + 1);
    }

    /**
     * True while the count is 0 to 9, that is, for the first ten shows.
     */
    public static boolean shouldShowTurnOffDescription(Context context) {
        return PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0) < 10;
    }

    /**
     * Posts the change so that subscribers can refresh any displayed state.
     */
    public static void setWeatherNewsEnabled(Context context, boolean isEnabled) {
        SharedPreference.setBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", isEnabled);
        EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);
    }

    public static boolean isWeatherNewsEnabled(Context context) {
        return SharedPreference.getBoolean(context, "com.utilitySHOW_WEATHER_NEWS_ENABLE", true);
    }

    /**
     * Each call creates a new receiver and stores it in the shared field. A failed registration is
     * printed and ignored.
     */
    public static void registerScreenReceiver(Context context) {
        try {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenStateReceiver = new ScreenStateReceiver();
            context.registerReceiver(screenStateReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if no receiver is stored. The field is cleared only after the unregister call
     * succeeds.
     */
    public static void unregisterScreenReceiver(Context context) {
        try {
            if (screenStateReceiver != null) {
                context.unregisterReceiver(screenStateReceiver);
                screenStateReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
