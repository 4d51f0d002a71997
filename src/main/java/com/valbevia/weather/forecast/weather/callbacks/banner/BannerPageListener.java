package com.valbevia.weather.forecast.weather.callbacks.banner;

/** Told by WeatherConstants.ForecastCache when the wind speed unit changes. */
public interface BannerPageListener {
    /**
     * Called from ForecastCache.notifyListeners, so register there to receive it.
     */
    void onWindSpeedUnitChanged();
}
