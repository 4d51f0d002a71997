/*
 * Pressure units, each carrying its unit string. getList asks WeatherUtils for one display label
 * per unit in declaration order, so the label at position i belongs to values()[i].
 */
package com.valbevia.weather.forecast.models;

import android.content.Context;

import com.valbevia.weather.forecast.formatting.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Pressure {
    mmHg("mmHg"),
    inHg("inHg"),
    hPa("hPa"),
    mbar("mbar");

    protected String value = "";

    public String getValue() {
        return value;
    }

    private Pressure(String value) {
        this.value = value;
    }

    public static List<String> getList(Context context) {
        List<String> res = new ArrayList<String>();
        for (Pressure value : values()) {
            res.add(WeatherUtils.getPressureLabel(context, value));
        }
        return res;
    }
}
