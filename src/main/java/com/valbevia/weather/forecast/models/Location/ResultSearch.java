package com.valbevia.weather.forecast.models.Location;

import java.util.List;

/**
 * A geocoding answer: its results.
 */
public class ResultSearch {
    private List<Address> results;

    /**
     * Returns the stored list itself, not a copy, so changes to it show here.
     */
    public List<Address> getResults() {
        return results;
    }
}
