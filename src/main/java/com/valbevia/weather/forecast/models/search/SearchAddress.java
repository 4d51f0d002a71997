/*
 * Serializable search response made of a key string and its list of matching address entries.
 */
package com.valbevia.weather.forecast.models.search;

import java.io.Serializable;
import java.util.List;

public class SearchAddress implements Serializable {
    public String key = "";
    public List<SearchAddressEntity> results;
}
