package com.valbevia.weather.forecast.models.weather;

/**
 * One day of the daily block: the Currently fields plus the day's extremes, sun and moon.
 */
public class DataDay extends Currently {
    /**
     * Both extremes are kept for the real temperature, but only the maximum for the apparent one.
     */
    private double temperatureMin;
    private double temperatureMax;
    private double apparentTemperatureMax;
    /**
     * Sunrise and sunset are kept as longs, in the units the forecast gave.
     */
    private long sunriseTime;
    private long sunsetTime;
    /**
     * The moon phase is kept as text and handed on unchanged.
     */
    private String moonPhase;

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public String getMoonPhase() {
        return moonPhase;
    }
}
