/*
 * Wraps the daily block's DataDay entries. getData hands back that same list, not a copy.
 */
package com.valbevia.weather.forecast.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The forecast's daily block.
 */
public class Daily implements Serializable {
    private ArrayList<DataDay> data;

    public ArrayList<DataDay> getData() {
        return data;
    }
}
