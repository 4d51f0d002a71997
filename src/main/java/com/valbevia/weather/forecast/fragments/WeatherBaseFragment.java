/*
 * Base for the forecast fragments. It implements the network, banner, forecast, alert and
 * air-quality listener interfaces with empty methods, so subclasses override only the callbacks
 * they need. In onCreate it creates a WeatherPresenter for itself and registers with five
 * WeatherConstants caches, which onDestroy unregisters in the same order. It also supplies shared
 * helpers: a context taken from the current activity, the saved temperature and time-format flags,
 * and a toast.
 */
package com.valbevia.weather.forecast.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valbevia.weather.forecast.MainActivity;
import com.valbevia.weather.forecast.activities.BaseActivity;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.network.RequestType;
import com.valbevia.weather.forecast.network.ResultListener;
import com.valbevia.weather.forecast.weather.WeatherConstants;
import com.valbevia.weather.forecast.weather.callbacks.airquality.AirQualityListener;
import com.valbevia.weather.forecast.weather.callbacks.alert.AlertListener;
import com.valbevia.weather.forecast.weather.callbacks.banner.BannerPageListener;
import com.valbevia.weather.forecast.weather.callbacks.daily.DailyWeatherListener;
import com.valbevia.weather.forecast.weather.callbacks.hourly.HourlyWeatherListener;
import com.valbevia.weather.forecast.weather.presenter.WeatherPresenter;

public class WeatherBaseFragment extends Fragment implements Response.ErrorListener, ResultListener, BannerPageListener,
        HourlyWeatherListener, DailyWeatherListener, AlertListener, AirQualityListener {
    /**
     * Created in onCreate with this fragment as its listener; nothing else in this class uses it.
     */
    private WeatherPresenter weatherPresenter;
    /**
     * Read from MainActivity.getInstance() when the fragment object is constructed; subclasses use
     * it to show the plain background.
     */
    public MainActivity mainActivity = MainActivity.getInstance();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        weatherPresenter = new WeatherPresenter(this);
        // Each register here has a matching unregister in onDestroy(); a fragment left registered would
        // keep receiving cache events after teardown.
        WeatherConstants.AlertCache.register(this);
        WeatherConstants.ForecastCache.register(this);
        WeatherConstants.RadarCache.register(this);
        WeatherConstants.PressureCache.register(this);
        WeatherConstants.PrecipitationCache.register(this);
    }

    @Override
    public void onDestroy() {
        WeatherConstants.AlertCache.unregister(this);
        WeatherConstants.ForecastCache.unregister(this);
        WeatherConstants.RadarCache.unregister(this);
        WeatherConstants.PressureCache.unregister(this);
        WeatherConstants.PrecipitationCache.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    @Override
    public void onError(RequestType requestType, int code, String message) {
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String extra) {
    }

    @Override
    public Context getContext() {
        // Returns BaseActivity.getCurrentActivity() in place of the host the fragment framework
        // would give; subclasses cast this to AppCompatActivity for their toolbars and read
        // preferences through it.
        return BaseActivity.getCurrentActivity();
    }

    /**
     * Reads the stored string on each call, so it reflects the latest save; a missing or
     * non-boolean value counts as false.
     */
    public boolean is12HourFormat() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    /**
     * Same rule as is12HourFormat, for the temperature key that the settings dialog writes.
     */
    public boolean isFahrenheit() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", getContext()));
    }

    @Override
    public void onPressureUnitChanged() {
    }

    @Override
    public void onPrecipitationUnitChanged() {
    }

    @Override
    public void onWindSpeedUnitChanged() {
    }

    @Override
    public void onTemperatureUnitChanged() {
    }

    @Override
    public void updateClock() {
    }

    @Override
    public void onDateFormatChanged() {
    }

    @Override
    public void onTimeFormatChanged() {
    }

    public void showToast(String msg) {
        // Concatenating with an empty string turns a null message into the text null, so a toast
        // is still shown.
        Toast.makeText(MainActivity.getInstance(), "" + msg, Toast.LENGTH_LONG).show();
    }
}
