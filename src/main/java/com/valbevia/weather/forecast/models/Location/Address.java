/*
 * Serializable location record holding formatted address text, a Geometry whose location supplies
 * the latitude and longitude used for weather requests, and an integer id. It also has public
 * country, city and current-address fields, which default to empty strings or false.
 */
package com.valbevia.weather.forecast.models.Location;

import java.io.Serializable;

public class Address implements Serializable {

    private String formatted_address;
    private Geometry geometry;

    private int id;
    private boolean isAdView = false;

    public String country = "";
    public String city = "";

    public Address() {
    }

    /**
     * Leaves geometry null and id zero, so geometry must be set before anything reads coordinates
     * from it.
     */
    public Address(String formatted_address, boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }

    public boolean isCurrentAddress = false;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }
}
