/*
 * Carries one moment's readings as read-only values with no setters. DataHour reuses every field
 * as is for each hour, and DataDay adds the day's extremes, sun and moon times, so a field added
 * here appears in both.
 */
package com.valbevia.weather.forecast.models.weather;

import java.io.Serializable;

/**
 * Conditions at one moment, in the forecast's units (°F, mph, inches, hPa; humidity and cloud
 * cover as fractions). Times are unix seconds.
 */
public class Currently implements Serializable {
    /**
     * Unix seconds, unlike WeatherEntity's millisecond updatedTime, so multiply by 1000 for Java
     * time APIs: 1500000000 becomes 1500000000000 ms.
     */
    private long time;
    private String summary;
    private String icon;
    private double temperature;
    private double apparentTemperature;
    private double dewPoint;
    /**
     * A fraction, so 0.65 means 65 percent and must be multiplied by 100 for display.
     */
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    /**
     * Also a fraction in the range 0 to 1, like humidity.
     */
    private double cloudCover;
    private double uvIndex;
    private double ozone;
    private double precipIntensity;
    /**
     * Stored as text, unlike the numeric fields, so callers must parse it before comparing or
     * calculating.
     */
    private String precipProbability;
    private String precipType;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public double getUvIndex() {
        return uvIndex;
    }

    public double getOzone() {
        return ozone;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public String getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }
}
