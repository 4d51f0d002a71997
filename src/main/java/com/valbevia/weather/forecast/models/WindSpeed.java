/*
 * Wind-speed units, each carrying its unit string. getList asks WeatherUtils for one display label
 * per unit in declaration order, so the label at position i belongs to values()[i].
 */
package com.valbevia.weather.forecast.models;

import android.content.Context;

import com.valbevia.weather.forecast.formatting.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum WindSpeed {
    Mph("Mph"),
    Kmh("Kmh"),
    Ms("Ms"),
    Knot("Knot"),
    Fts("Fts");

    protected String value = "";

    public String getValue() {
        return value;
    }

    private WindSpeed(String value) {
        this.value = value;
    }

    public static List<String> getList(Context context) {
        List<String> res = new ArrayList<String>();
        for (WindSpeed value : values()) {
            res.add(WeatherUtils.getWindSpeedLabel(context, value));
        }
        return res;
    }
}
