package com.valbevia.weather.forecast.base;

/**
 * Use for handle View standard all layouts
 */
public interface LayoutView extends ActivityView {

}
