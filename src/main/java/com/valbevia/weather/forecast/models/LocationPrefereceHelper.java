package com.valbevia.weather.forecast.models;

import android.content.Context;

import com.valbevia.weather.forecast.database.PreferenceHelper;

/**
 * Persists the index of the selected location under the preference key "POSITION".
 */
public class LocationPrefereceHelper{
    /**
     * Saves the location position
     * @param locationPosition  Location position
     */
    public void setLocationPosition(int locationPosition, Context context) {
       PreferenceHelper.saveIntSPR("POSITION",locationPosition ,context);
    }

    /**
     * Gets the saved location position
     */
    public int getLocationPosition(Context context) {
        // The value returned when nothing has been saved is decided by PreferenceHelper.getIntSPR.
        return PreferenceHelper.getIntSPR("POSITION", context);
    }

}
