/*
 * Checks that a time or date is shifted by a location's UTC offset, given in milliseconds, before
 * it is formatted, and that the date pattern comes from the DATE_FORMAT preference.
 */
package com.valbevia.weather.forecast.formatting;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.utility.SharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DateFormatterTest {

    private static final int HOUR = 3600 * 1000;
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void timeIsShownAtTheLocationsOffset() {
        long noonUtc = 12L * HOUR;
        // Noon UTC plus 9 hours gives 21:00. Minus 5.5 hours gives 06:30, which the 12-hour
        // pattern shows with AM.
        assertEquals("21:00", DateFormatter.formatTime(noonUtc, 9 * HOUR, "HH:mm"));
        assertEquals("06:30 AM", DateFormatter.formatTime(noonUtc, -(5 * HOUR + HOUR / 2), "hh:mm a"));
    }

    @Test
    public void dateFollowsTheDateFormatPreference() {
        long lateEveningUtc = 23L * HOUR;
        SharedPreference.setString(context, "DATE_FORMAT", "dd/MM/yyyy");
        // 23:00 UTC plus 2 hours is 01:00 on the next day, so the date moves to 2 January 1970;
        // with a zero offset it stays on 1 January.
        assertEquals("02/01/1970", DateFormatter.formatLocalDate(context, lateEveningUtc, 2 * HOUR));
        SharedPreference.setString(context, "DATE_FORMAT", DateFormatter.SYSTEM_DATE_FORMAT);
        assertEquals("Jan 1, 1970", DateFormatter.formatLocalDate(context, lateEveningUtc, 0));
    }
}
