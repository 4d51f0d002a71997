package com.valbevia.weather.forecast.formatting;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.utility.SharedPreference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Times and dates as the clock of a location shows them: the location is given by its offset
 * from UTC in milliseconds.
 */
public class DateFormatter {

    public static final String SYSTEM_DATE_FORMAT = "SYSTEM_DATE_FORMAT";

    /** The time ms (UTC) with the pattern, at UTC+offsetMs. */
    public static String formatTime(long timeMs, int offsetMs, String pattern) {
        // A new format is made per call because SimpleDateFormat is not thread-safe and atOffset
        // changes its zone.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        return atOffset(format, timeMs, offsetMs);
    }

    /** Now at UTC+offsetMs, with the pattern. */
    public static String formatCurrentTime(int offsetMs, String pattern) {
        return formatTime(System.currentTimeMillis(), offsetMs, pattern);
    }

    /** The date of ms at UTC+offsetMs, in the DATE_FORMAT preference ("" or SYSTEM_DATE_FORMAT: the system's). */
    public static String formatLocalDate(Context context, long timeMs, int offsetMs) {
        return atOffset(getDateFormat(context), timeMs, offsetMs).trim();
    }

    /** Today's date at UTC+offsetMs, in the DATE_FORMAT preference. */
    public static String getCurrentDate(Context context, int offsetMs) {
        return formatLocalDate(context, System.currentTimeMillis(), offsetMs);
    }

    /**
     * Formatting the shifted instant in UTC gives the fields of a clock at that offset: 12:00 UTC
     * with offsetMs 3600000 prints as 13:00.
     */
    private static String atOffset(java.text.DateFormat format, long timeMs, int offsetMs) {
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timeMs + offsetMs));
    }

    private static java.text.DateFormat getDateFormat(Context context) {
        String pattern = SharedPreference.getString(context, "DATE_FORMAT", "");
        // The marker is matched ignoring case.
        if (pattern.isEmpty() || pattern.equalsIgnoreCase(SYSTEM_DATE_FORMAT)) {
            String systemPattern = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);
            // When the system holds no pattern, the medium date format of the current locale is
            // used.
            return TextUtils.isEmpty(systemPattern) ? DateFormat.getMediumDateFormat(context)
                    : new SimpleDateFormat(systemPattern, Locale.getDefault());
        }
        // A stored pattern that SimpleDateFormat cannot parse throws IllegalArgumentException
        // here.
        return new SimpleDateFormat(pattern, Locale.getDefault());
    }
}
