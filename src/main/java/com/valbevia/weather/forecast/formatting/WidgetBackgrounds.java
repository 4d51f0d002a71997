/*
 * Maps a weather condition string to the drawable used as a widget background. A null condition
 * gets its own default drawable, and any string not matched below gets the partly-cloudy-day
 * drawable.
 */
package com.valbevia.weather.forecast.formatting;

import com.valbevia.weather.forecast.R;

public class WidgetBackgrounds {

    public static int getWidgetBackground(String in_condition) {
        // Handled first because switching on a null String would throw a NullPointerException.
        if (in_condition == null) {
            return R.drawable.default_bg_widget;
        }
        int icon = R.drawable.partly_cloudy_day_widget_bg;
        // String switch cases match exactly, so "Rain" or "clear_day" falls to the default branch.
        switch (in_condition) {
            case "clear-day":
                icon = R.drawable.clear_day_widget_bg;
                break;
            case "clear-night":
                icon = R.drawable.clear_night_widget_bg;
                break;
            case "rain":
                icon = R.drawable.rain_widget_bg;
                break;
            case "snow":
                icon = R.drawable.snow_widget_bg;
                break;
            case "sleet":
                icon = R.drawable.sleet_widget_bg;
                break;
            case "wind":
                icon = R.drawable.wind_widget_bg;
                break;
            case "fog":
                icon = R.drawable.fog_widget_bg;
                break;
            case "cloudy":
                icon = R.drawable.cloudy_widget_bg;
                break;
            case "partly-cloudy-day":
                icon = R.drawable.partly_cloudy_day_widget_bg;
                break;
            case "partly-cloudy-night":
                icon = R.drawable.partly_cloudy_night_widget_bg;
                break;
            case "night":
                icon = R.drawable.night_widget_bg;
                break;
            default:
                icon = R.drawable.partly_cloudy_day_widget_bg;
                break;
        }
        return icon;
    }
}
