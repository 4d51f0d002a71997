package com.valbevia.weather.forecast.widget_guide;

/**
 * Plain holder for a position, a label and a drawable resource id.
 */
public class WidgetPreviewItem {
    public int position, iconRes;
    public String text;

    public WidgetPreviewItem(int position, String text, int iconRes){
        this.position = position;
        this.iconRes = iconRes;
        this.text = text;
    }
}
