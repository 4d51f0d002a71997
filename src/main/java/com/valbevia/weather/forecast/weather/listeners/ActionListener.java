package com.valbevia.weather.forecast.weather.listeners;

import android.view.View;

/** Clicks passed from a list row or a page to the screen that shows it. */
public interface ActionListener {
    /**
     * isLongClick tells a long press apart from a tap; position is the row.
     */
    void onItemClick(View view, int position, boolean isLongClick);

    void onViewClicked(View view, boolean isChecked);
}
