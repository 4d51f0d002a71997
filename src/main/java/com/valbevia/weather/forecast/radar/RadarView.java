/*
 * Callbacks the radar presenter uses to update the screen, plus radar type selection inherited
 * from RadarTypeListener.
 */
package com.valbevia.weather.forecast.radar;

import com.valbevia.weather.forecast.base.MvpView;
import com.valbevia.weather.forecast.models.AppSettings;
import com.valbevia.weather.forecast.models.Location.Address;

public interface RadarView extends MvpView, RadarTypeListener {
    void showSettings(AppSettings settings);

    void showAddress(Address address);

    void showRadarPage(String url);
}
