package com.valbevia.weather.forecast.weather.callbacks.airquality;

/**
 * Told by WeatherConstants.RadarCache: the 12/24-hour setting changed (onTimeFormatChanged), the
 * date format changed (onDateFormatChanged), or a minute passed (updateClock, the clock).
 */
public interface AirQualityListener {
    void onTimeFormatChanged();

    void onDateFormatChanged();

    /**
     * Called by WeatherConstants.clockUpdater for every RadarCache listener.
     */
    void updateClock();
}
