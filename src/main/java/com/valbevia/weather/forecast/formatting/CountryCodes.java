/*
 * Declares two constant lists of two-letter country codes, one for imperial units and one for
 * Fahrenheit; interface fields are implicitly public, static and final.
 */
package com.valbevia.weather.forecast.formatting;

public interface CountryCodes {
    String[] IMPERIAL_COUNTRY_CODES = new String[]{
            "GB",
            "US",
            "WS",
            "BS",
            "BZ",
            "VG",
            "VI",
            "KY",
            "DM",
            "DO",
            "GD",
            "MM"
    };

    /**
     * Shares BS, BZ, KY and US with the list above, while PW appears only in this one.
     */
    String[] FAHRENHEIT_COUNTRY_CODES = new String[]{
            "BS",// BAHAMAS
            "BZ",// BELIZE
            "KY",// CAYMAN ISLANDS
            "PW",// PALAU
            "US"// UNITED STATES
    };
}
