package com.valbevia.weather.forecast.radar.menu;

import com.valbevia.weather.forecast.models.radar.RadarType;

/**
 * Callback for clicks on a radar type item.
 */
public interface RadarTypeListener {

    /**
     * Called with the item the user tapped in the drop menu.
     */
    void onRadarTypeSelected(RadarType radarType);
}
