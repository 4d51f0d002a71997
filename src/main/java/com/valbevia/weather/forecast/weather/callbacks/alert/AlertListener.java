package com.valbevia.weather.forecast.weather.callbacks.alert;

/** Told by WeatherConstants.AlertCache when the temperature unit changes. */
public interface AlertListener {
    /**
     * Called from AlertCache.notifyListeners, so register there to receive it.
     */
    void onTemperatureUnitChanged();
}
