package com.valbevia.weather.forecast.models;

import android.content.Context;

import com.valbevia.weather.forecast.database.PreferenceHelper;

/**
 * Persists the index of the selected location under the preference key "POSITION".
 */
public class LocationPreferenceHelper{
    /**
     * Saves the location position
     * @param locationPosition  Location position
     */
    public void setLocationPosition(int locationPosition, Context context) {
       PreferenceHelper.setInt(context, "POSITION", locationPosition);
    }

    /**
     * Gets the saved location position
     */
    public int getLocationPosition(Context context) {
        // Defaults to 0 when nothing was saved, so an unsaved position reads the same as a saved
        // 0.
        return PreferenceHelper.getInt(context, "POSITION", 0);
    }

}
