package com.valbevia.weather.forecast.models;

/**
 * The location of the caller's IP address, as ipfind gives it.
 */
public class LocationNetwork {
    public String country_code;
    private String city;
    private String country;
    /**
     * Both coordinates default to 0.0 when never set, which cannot be told apart from a real
     * point.
     */
    private double latitude;
    private double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
