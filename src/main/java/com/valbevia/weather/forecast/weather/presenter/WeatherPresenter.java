package com.valbevia.weather.forecast.weather.presenter;

import com.valbevia.weather.forecast.fragments.WeatherBaseFragment;

/**
 * Presenter made by each weather fragment for itself; the fragments call nothing on it yet.
 */
public class WeatherPresenter {

    /**
     * The fragment is accepted but no reference to it is kept.
     */
    public WeatherPresenter(WeatherBaseFragment fragment) {
    }
}
