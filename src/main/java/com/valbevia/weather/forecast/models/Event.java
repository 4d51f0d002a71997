/*
 * Four named event values that carry no data.
 */
package com.valbevia.weather.forecast.models;

public enum Event {
    WEATHER_NEWS_STATUS_CHANGED,
    DARK_BACKGROUND_ENABLE,
    OPEN_NAV_MENU,
    CURRENT_ADDRESS_CHANGED
}
