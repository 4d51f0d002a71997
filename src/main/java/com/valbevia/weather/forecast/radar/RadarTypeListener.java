/*
 * Callback for a radar type picked from the type menu.
 */
package com.valbevia.weather.forecast.radar;

import com.valbevia.weather.forecast.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeSelected(RadarType radarType);
}
