/*
 * Empty marker type that bounds the view type parameter of Presenter.
 */
package com.valbevia.weather.forecast.base;

public interface MvpView {

}
