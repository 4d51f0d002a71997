package com.valbevia.weather.forecast.models.Location;

import java.io.Serializable;

/**
 * The geometry of an address: its location.
 */
public class Geometry implements Serializable {
    private Location location;

    /**
     * Stores the given location as is; null is not checked.
     */
    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
