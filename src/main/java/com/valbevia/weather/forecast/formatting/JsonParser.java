package com.valbevia.weather.forecast.formatting;

import com.google.gson.Gson;

/**
 * Reads JSON text into the app's models with Gson.
 */
public class JsonParser {

    /**
     * The object the text describes, or null when the text is not such JSON.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }
}
