/*
 * Holds a minimum and maximum temperature pair as public integer fields, set once by the
 * constructor.
 */
package com.valbevia.weather.forecast.models.radar;

public class RadarModel {
    public int minTemperature;
    public int maxTemperature;

    public RadarModel(int minTemperature, int maxTemperature) {
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
    }
}
