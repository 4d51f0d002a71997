/*
 * A serializable place with latitude and longitude held as strings that default to "0", plus full
 * and short address names.
 */
package com.valbevia.weather.forecast.models;

import java.io.Serializable;

public class GeoPlace implements Serializable{
    public String latitude = "0";
    public String longitude = "0";
    public String full_address_name = "";
    public String short_address_name = "";
}
