package com.valbevia.weather.forecast.weather.listeners;

import android.view.View;

/** A tap on a row of a location list, passed back to the screen. */
public interface BackListener {
    /**
     * index is the row's position, and longPress tells a long press apart from a tap.
     */
    void onItemClick(View view, int index, boolean longPress);
}
