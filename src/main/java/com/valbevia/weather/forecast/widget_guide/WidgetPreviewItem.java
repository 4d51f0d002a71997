package com.valbevia.weather.forecast.widget_guide;

/**
 * Plain holder for a preview image, a label and a background image resource id.
 */
public class WidgetPreviewItem {
    public int previewImage, backgroundImage;
    public String name;

    public WidgetPreviewItem(int previewImage, String name, int backgroundImage){
        this.previewImage = previewImage;
        this.backgroundImage = backgroundImage;
        this.name = name;
    }
}
