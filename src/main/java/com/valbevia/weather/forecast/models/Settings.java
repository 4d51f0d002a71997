/*
 * A serializable set of boolean preferences, all off by default: 12-hour time, Fahrenheit, lock
 * screen, daily notification and ongoing notification.
 */
package com.valbevia.weather.forecast.models;

import java.io.Serializable;

public class Settings implements Serializable {

    public boolean isTimeFormat12 = false;
    public boolean isTemperatureF = false;
    public boolean isLockScreen = false;
    public boolean isDailyNotification = false;
    public boolean isOngoingNotification = false;
}
