package com.valbevia.weather.forecast.weather.listeners;

import com.valbevia.weather.forecast.weather.callbacks.airquality.AirQualityListener;
import com.valbevia.weather.forecast.weather.callbacks.alert.AlertListener;
import com.valbevia.weather.forecast.weather.callbacks.banner.BannerPageListener;

/** A view that redraws itself when the temperature, wind or time display settings change. */
public interface DisplaySettings extends AlertListener, BannerPageListener, AirQualityListener {
}
