/*
 * Checks the conversions and labels used to show raw forecast values. Wind, pressure and
 * precipitation are converted to the unit chosen in the preferences, and temperature and the clock
 * are switched by string preferences. Direction, UV index, moon phase, precipitation type and icon
 * are chosen from raw numbers and codes. Each unit list is asserted in order, so a picker's
 * positions map onto these entries; the drawer test's unit picks rely on that order.
 */
package com.valbevia.weather.forecast.formatting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.utility.SharedPreference;
import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.models.Precipitation;
import com.valbevia.weather.forecast.models.Pressure;
import com.valbevia.weather.forecast.models.WindSpeed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WeatherUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void windSpeedIsShownInTheChosenUnit() {
        SharedPreference.setString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        // The raw speed is in miles per hour. 10 × 1.609344 = 16.09, shown as 16 km/h; 10 ×
        // 0.44704 = 4.47, shown as 4 m/s.
        assertEquals("16 km/h", WeatherUtils.formatWindSpeed(context, 10));
        SharedPreference.setString(context, "WIND_SPEED_UNIT", WindSpeed.Ms.toString());
        assertEquals("4 m/s", WeatherUtils.formatWindSpeed(context, 10));
        assertEquals(Arrays.asList("mph", "km/h", "m/s", "knot", "ft/s"), WindSpeed.getList(context));
    }

    @Test
    public void pressureAndPrecipitationConvertFromDarkSkyUnits() {
        // 1013.25 hPa is one standard atmosphere: 760 mmHg, or about 29.92 inHg. 1 inch of
        // precipitation is 25.4 mm.
        assertEquals(760, Math.round(WeatherUtils.convertPressureToMmHg(1013.25)));
        assertEquals(29.92, WeatherUtils.convertPressureToInHg(1013.25), 0.01);
        assertEquals(Arrays.asList("mmHg", "inHg", "hPa", "mbar"), Pressure.getList(context));
        assertEquals(25.4, WeatherUtils.convertPrecipitationToMm(1), 1e-9);
        assertEquals(Arrays.asList("mm", "in"), Precipitation.getList(context));
    }

    @Test
    public void temperatureAndClockFollowTheStringPreferences() {
        assertEquals(100, WeatherUtils.fahrenheitToCelsius(212), 1e-9);
        // With nothing stored yet, both switches read as off, which gives Celsius and the 24-hour
        // pattern.
        assertFalse(WeatherUtils.isFahrenheit(context));
        assertEquals("HH:mm", WeatherUtils.getTimeFormat(context));
        PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", "true", context);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", context);
        assertTrue(WeatherUtils.isFahrenheit(context));
        assertEquals("hh:mm a", WeatherUtils.getTimeFormat(context));
    }

    @Test
    public void darkSkyValuesGetTheirLabelsAndIcons() {
        // 355° falls in the north sector, which wraps past 360°; 200° falls in south-southwest.
        assertEquals("N", WeatherUtils.getWindDirection(355, context));
        assertEquals("SSW", WeatherUtils.getWindDirection(200, context));
        assertEquals("Low", WeatherUtils.getUvIndexDescription(context, 2.9));
        assertEquals("Extreme", WeatherUtils.getUvIndexDescription(context, 11));
        assertEquals("Full moon", WeatherUtils.getMoonPhaseName(0.52, context));
        assertEquals(R.drawable.ic_moon_waning_crescent, WeatherUtils.getMoonPhaseIcon(0.9));
        // A null precipitation type is labelled as rain rather than failing.
        assertEquals("Rain", WeatherUtils.getPrecipTypeName(context, null));
        assertEquals("Snow", WeatherUtils.getPrecipTypeName(context, "snow"));
        // The same summary and icon code give the humidity icon when the last argument is true,
        // and the code's own partly-cloudy icon when it is false.
        assertEquals(R.drawable.humidity, WeatherUtils.getWeatherIconResource("Humid and Partly Cloudy", "partly-cloudy-day", true));
        assertEquals(R.drawable.ic_weather_partly_cloudy_day, WeatherUtils.getWeatherIconResource("Humid and Partly Cloudy", "partly-cloudy-day", false));
    }
}
