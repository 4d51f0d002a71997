/*
 * Checks that each of WeatherConstants' three caches forwards its notification to a registered
 * DisplaySettings listener, that the clock updater's update reaches updateClock, and that
 * unregistering stops further calls. One anonymous listener records each callback's name in order.
 * A call reaching the wrong callback, or arriving after unregistering, therefore changes the list.
 */
package com.valbevia.weather.forecast.weather;

import static org.junit.Assert.assertEquals;

import com.valbevia.weather.forecast.weather.listeners.DisplaySettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeatherConstantsTest {

    @Test
    public void eachSettingReachesItsOwnCallbackUntilUnregistered() {
        List<String> calls = new ArrayList<>();
        DisplaySettings screen = new DisplaySettings() {
            @Override public void onTemperatureUnitChanged() { calls.add("temperature"); }
            @Override public void onWindSpeedUnitChanged() { calls.add("wind"); }
            @Override public void onTimeFormatChanged() { calls.add("12h"); }
            @Override public void onDateFormatChanged() { calls.add("date"); }
            @Override public void updateClock() { calls.add("clock"); }
        };
        WeatherConstants.AlertCache.register(screen);
        WeatherConstants.ForecastCache.register(screen);
        WeatherConstants.RadarCache.register(screen);

        WeatherConstants.AlertCache.notifyListeners();
        WeatherConstants.ForecastCache.notifyListeners();
        WeatherConstants.RadarCache.notifyTimeFormatChanged();
        WeatherConstants.RadarCache.notifyListeners();
        WeatherConstants.clockUpdater.update();
        WeatherConstants.AlertCache.unregister(screen);
        WeatherConstants.ForecastCache.unregister(screen);
        WeatherConstants.RadarCache.unregister(screen);
        WeatherConstants.AlertCache.notifyListeners();

        // The five names pin one callback per notify call; the AlertCache notify after
        // unregistering adds none.
        assertEquals(Arrays.asList("temperature", "wind", "12h", "date", "clock"), calls);
    }
}
