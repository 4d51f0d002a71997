/*
 * Wraps the hourly block's DataHour entries. getData hands back that same list, not a copy.
 */
package com.valbevia.weather.forecast.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The forecast's hourly block.
 */
public class Hourly implements Serializable {
    private ArrayList<DataHour> data;

    public ArrayList<DataHour> getData() {
        return data;
    }
}
