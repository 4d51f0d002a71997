package com.valbevia.weather.forecast.models.weather;

/**
 * One hour of the hourly block: the same fields as Currently.
 */
public class DataHour extends Currently {
}
