/*
 * Checks that the weather detail dialogs show the same parsed Paris forecast first in Celsius and
 * then in Fahrenheit. The unit is switched through the stored temperature preference before each
 * pass. One forecast, one activity and one WeatherDialogs instance serve both passes. Each show
 * call opens a new dialog, and the assertions read its text views back through the latest shown
 * dialog, so every check must come after the call it verifies.
 */
package com.valbevia.weather.forecast.fragments;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.models.weather.DataDay;
import com.valbevia.weather.forecast.models.weather.WeatherEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class WeatherDialogsTest {

    /**
     * Looks the id up in whichever dialog was shown last; the cast assumes the id names a TextView
     * in that dialog.
     */
    private static String text(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void detailDialogsShowTheForecastInCelsiusAndInFahrenheit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The \\A delimiter matches only at the start of input, so next() returns the whole
        // resource as one string for the parser.
        WeatherEntity forecast = WeatherUtils.parseWeather(new Scanner(getClass().getResourceAsStream("/forecast_paris.json"), "UTF-8").useDelimiter("\\A").next());
        // The first daily entry is used as today by the current-conditions and daily dialogs.
        DataDay today = forecast.getDaily().getData().get(0);
        // One hour in milliseconds, handed to every dialog as the offset.
        int offsetMs = 3600000;
        WeatherDialogs dialogs = new WeatherDialogs();
        // setting, unit, temperature, min, max, dew point, feels like, hour temperature, day feels like
        String[][] cases = {{"false", "C", "10", "5", "15", "0", "5", "20", "14"},
                {"true", "F", "50", "41", "59", "32", "41", "68", "57"}};
        // Each Fahrenheit cell is its Celsius cell converted and rounded: 10 C gives 10 × 9/5 + 32
        // = 50 F, and 14 C gives 57.2, shown as 57. c[0] is the stored setting, so "true" selects
        // Fahrenheit.
        for (String[] c : cases) {
            // Saved before the dialogs open, because each dialog formats temperatures in the unit
            // stored at that moment.
            PreferenceHelper.saveStringSPR("KEY_TEMPERATURE", c[0], activity);

            dialogs.showCurrentlyDialog(activity, forecast.getCurrently(), offsetMs, today);
            assertEquals(c[1], text(R.id.tvTypeTemperature));
            assertEquals(c[2] + " " + c[3] + " " + c[4], text(R.id.tvTemperature) + " " + text(R.id.tvMinTemperature) + " " + text(R.id.tvMaxTemperature));
            // the wind speed (10 mph, in the default km/h) follows the direction; the rain chance keeps its own text
            assertEquals(WeatherUtils.getWindDirection(180, activity) + " 16 km/h", text(R.id.tvWind));
            assertEquals("(Rain) 40%", text(R.id.tv_rain_probability));

            dialogs.showWeatherDetailDialog(activity, forecast, forecast.getCurrently(), offsetMs);
            assertEquals(c[5] + " " + c[6], text(R.id.tvDewPoint) + " " + text(R.id.tvWillHome));
            assertEquals("1013 mbar 08:00 17:30", text(R.id.tvPressure) + " " + text(R.id.tvSunrise) + " " + text(R.id.tvSunset));

            // With no day and an hour entry, the dialog shows that hour. Its temperature and unit
            // are joined without a space, e.g. 20C, then the hour text.
            dialogs.showHourlyDetailDialog(activity, null, forecast.getHourly().getData().get(0), offsetMs, "Europe/Paris", "0.5");
            assertEquals(c[7] + c[1] + " 09:00", text(R.id.tvTemperature) + text(R.id.tvTypeTemperature) + " " + text(R.id.tvTimeHour));

            // With a day and no hour, it shows the day, and the day's feels-like value goes in
            // tvWillChill.
            dialogs.showHourlyDetailDialog(activity, today, null, offsetMs, "Europe/Paris", "0.5");
            assertEquals(c[8] + " " + c[3] + " " + c[4], text(R.id.tvWillChill) + " " + text(R.id.tvMinTemperature) + " " + text(R.id.tvMaxTemperature));
        }
    }
}
