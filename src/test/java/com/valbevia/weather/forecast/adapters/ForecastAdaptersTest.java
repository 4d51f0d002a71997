/*
 * Binds single rows of the hour, day and detail adapters to a forecast parsed from
 * forecast_paris.json. Each check joins the text of named views with spaces and compares it to one
 * expected string. Rows are inflated under a detached FrameLayout, so no activity is needed. The
 * last test sets the date format and varies only the offset, so the shown hour and date follow the
 * offset passed in.
 */
package com.valbevia.weather.forecast.adapters;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.utility.SharedPreference;
import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.models.weather.WeatherEntity;
import com.valbevia.weather.forecast.weather.WeatherConstants;
import com.valbevia.weather.forecast.weather.listeners.ActionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class ForecastAdaptersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final FrameLayout parent = new FrameLayout(context);
    /**
     * The \A delimiter makes Scanner return the whole stream as one token; JUnit makes a new
     * instance per test, so this is parsed once per test.
     */
    private final WeatherEntity forecast = WeatherUtils.parseWeather(
            new Scanner(getClass().getResourceAsStream("/forecast_paris.json"), "UTF-8").useDelimiter("\\A").next());

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void hourAndDayListsBindRowsOfTheForecast() {
        // 3600000 is one hour, in the same milliseconds that hourRow passes as its offsets.
        HourlyForecastAdapter hours = new HourlyForecastAdapter(context, forecast.getHourly().getData(), 3600000, false, false, null, null);
        HourlyForecastAdapter.HourViewHolder hour = hours.onCreateViewHolder(parent, 0);
        hours.onBindViewHolder(hour, 0);
        assertEquals("09:00 20 40%", text(hour.itemView, R.id.tvHourItem) + " " + text(hour.itemView, R.id.tvTemperature)
                + " " + text(hour.itemView, R.id.tv_hourly_rain_probability));

        // One-element array so the anonymous listener can write back: -1 means never called, and
        // -2 means a click came from another view.
        final int[] clicked = {-1};
        DailyAdapter days = new DailyAdapter(context, forecast.getDaily().getData(), "Europe/Paris", true, new ActionListener() {
            @Override
            public void onItemClick(View view, int position, boolean isLongClick) {
                clicked[0] = view.getId() == R.id.tvDayItem ? position : -2;
            }

            @Override
            public void onViewClicked(View view, boolean isChecked) {
            }
        }, null);
        DailyAdapter.DayViewHolder day = days.onCreateViewHolder(parent, 0);
        days.onBindViewHolder(day, 0);
        assertEquals("Tuesday 59° 41°", text(day.itemView, R.id.tvDayItem) + " " + text(day.itemView, R.id.tv_day_max)
                + " " + text(day.itemView, R.id.tv_day_min));
        day.itemView.findViewById(R.id.tvDayItem).performClick();
        // Clicking the day name on row 0 reports position 0 with tvDayItem as the view.
        assertEquals(0, clicked[0]);
    }

    @Test
    public void detailRowsShowPressureInMbarWhenNoUnitIsSet() {
        // The hourly list is filled and the daily list is empty, matching MODE_HOURLY; the daily
        // adapter below is the mirror image.
        DailyDetailsAdapter hourly = new DailyDetailsAdapter(context, new ArrayList<Object>(forecast.getHourly().getData()),
                new ArrayList<Object>(), "Europe/Paris", 3600000, WeatherConstants.MODE_HOURLY, false, false);
        View row = hourly.getView(0, null, parent);
        assertEquals("20C 1013 mbar", text(row, R.id.tvTemperature) + text(row, R.id.tvTypeTemperature) + " " + text(row, R.id.tvPressure));

        DailyDetailsAdapter daily = new DailyDetailsAdapter(context, new ArrayList<Object>(),
                new ArrayList<Object>(forecast.getDaily().getData()), "Europe/Paris", 3600000, WeatherConstants.MODE_DAILY, true, false);
        row = daily.getView(0, null, parent);
        assertEquals("59 41 1013 mbar", text(row, R.id.tvMaxTemperature) + " " + text(row, R.id.tvMinTemperature) + " " + text(row, R.id.tvPressure));
    }

    @Test
    public void hourRowsAreDatedAtThePlaceWhateverTheDeviceClock() {
        // Fixes the date pattern so tvDateHourly's text is predictable.
        SharedPreference.setString(context, "DATE_FORMAT", "dd/MM/yyyy");
        // 08:00 UTC on 14/11/2023: 22:00 on the 13th at UTC-10, 22:00 on the 14th at UTC+14.
        assertEquals("22:00 13/11/2023", hourRow(-36000000));
        assertEquals("22:00 14/11/2023", hourRow(50400000));
    }

    private String hourRow(int offset) {
        // The zone passed is "UTC", so only the offset shifts the first hourly entry: an offset of
        // 50400000 is 14 hours, and 08:00 plus 14 h gives 22:00.
        View row = new DailyDetailsAdapter(context, new ArrayList<Object>(forecast.getHourly().getData()), new ArrayList<Object>(),
                "UTC", offset, WeatherConstants.MODE_HOURLY, false, false).getView(0, null, parent);
        return text(row, R.id.tvTimeHour) + " " + text(row, R.id.tvDateHourly);
    }
}
