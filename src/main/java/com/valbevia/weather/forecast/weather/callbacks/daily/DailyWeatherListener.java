package com.valbevia.weather.forecast.weather.callbacks.daily;

/** Told by WeatherConstants.PrecipitationCache when the precipitation unit changes. */
public interface DailyWeatherListener {
    /**
     * Called from PrecipitationCache.notifyListeners, so register there to receive it.
     */
    void onPrecipitationUnitChanged();
}
