/*
 * Holds one coordinate pair that is set only by the constructor and read through getters, so a
 * built point never changes.
 */
package com.valbevia.weather.forecast.models.Location;

import java.io.Serializable;

/**
 * A point, as geocoding results give it (geometry.location.lat/lng).
 */
public class Location implements Serializable {
    private double lat;
    private double lng;

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
