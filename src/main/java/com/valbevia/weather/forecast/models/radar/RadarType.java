/*
 * Describes one radar option by title, type string and two integer icons, for its normal and
 * active state.
 */
package com.valbevia.weather.forecast.models.radar;

public class RadarType {

    public String title = "";
    public String type = "";
    public int icon = 0;
    public int iconActive = 0;

    public RadarType(String title, String type, int icon, int iconActive) {
        this.title = title;
        this.type = type;
        this.icon = icon;
        this.iconActive = iconActive;
    }
}
