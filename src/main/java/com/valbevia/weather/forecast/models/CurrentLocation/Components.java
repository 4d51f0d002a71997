/*
 * A single address component: its long and short names and its list of type tags.
 */
package com.valbevia.weather.forecast.models.CurrentLocation;

import java.util.ArrayList;

public class Components {
    public String long_name = "";
    public String short_name = "";
    public ArrayList<String> types = new ArrayList<String>();
}
