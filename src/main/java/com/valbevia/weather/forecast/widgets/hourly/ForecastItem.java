/*
 * One widget row: a time in milliseconds, a temperature range and a weather icon key.
 */
package com.valbevia.weather.forecast.widgets.hourly;

public class ForecastItem {

    public long time = 0;
    public double maxTemperature;
    public double minTemperature;
    public String icon = "";
}
