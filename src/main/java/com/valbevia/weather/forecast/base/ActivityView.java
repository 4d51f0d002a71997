/*
 * Marker view type for activities; it adds nothing to MvpView.
 */
package com.valbevia.weather.forecast.base;

public interface ActivityView extends MvpView {

}
