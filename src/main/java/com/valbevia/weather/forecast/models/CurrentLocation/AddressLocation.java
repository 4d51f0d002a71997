package com.valbevia.weather.forecast.models.CurrentLocation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One reverse-geocoding result: the formatted address and its components.
 */
public class AddressLocation implements Serializable {
    /**
     * This list is public with no getter, while formatted_address is private.
     */
    public ArrayList<Components> address_components;
    private String formatted_address;

    public String getFormatted_address() {
        return formatted_address;
    }
}
