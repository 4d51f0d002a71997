package com.valbevia.weather.forecast.weather.callbacks.hourly;

/** Told by WeatherConstants.PressureCache when the pressure unit changes. */
public interface HourlyWeatherListener {
    /**
     * Called from PressureCache.notifyListeners, so register there to receive it.
     */
    void onPressureUnitChanged();
}
