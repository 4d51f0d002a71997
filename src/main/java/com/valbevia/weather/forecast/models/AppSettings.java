/*
 * Holds the chosen temperature and wind-speed unit strings; the constructor overwrites the "C" and
 * "Kmh" defaults.
 */
package com.valbevia.weather.forecast.models;

public class AppSettings {
    public String temperature = "C";
    public String windSpeed = "Kmh";

    public AppSettings(String temperature, String windSpeed) {
        this.temperature = temperature;
        this.windSpeed = windSpeed;
    }
}
