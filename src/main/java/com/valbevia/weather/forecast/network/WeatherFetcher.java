/*
 * Requests current forecast data and historical hourly data and reports results to a
 * ResultListener under two RequestTypes. getWeatherData and getWeatherDataHourly refuse to refetch
 * when the previous update is under 15 or 30 minutes old, and otherwise call requestWeather.
 * requestHourlyWeather fetches historical data for a given time. Each request posts a 10-second
 * timeout that cancels the pending request by its tag and reports -101. A response counts only if
 * its body contains both "timezone" and "hourly"; every other outcome is onError with -101 and an
 * empty message.
 */
package com.valbevia.weather.forecast.network;

import android.os.Handler;
import android.util.Log;

import com.valbevia.weather.forecast.BaseApplication;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.utility.DebugLog;

public class WeatherFetcher {

  private RequestType requestType = RequestType.WEATHER_REQUEST;
  private RequestType hourlyRequestType = RequestType.WEATHER_REQUEST_HOURLY;
  /**
   * Set when requestWeather sends and cleared by its response, and timeoutRunnable checks it;
   * setPending lets callers set it directly.
   */
  private boolean requestPending = false;
  /**
   * Blocks both requestWeather and requestHourlyWeather while a historical request is outstanding.
   */
  private boolean hourlyPending = false;
  /**
   * Passed back as the third onSuccess argument for forecast results; the historical path passes
   * the requested time there instead.
   */
  private String address = "";
  private ResultListener listener;
  private Handler timeoutHandler = new Handler();
  /**
   * Both handlers are built at field initialization on the thread that creates this fetcher, so
   * the timeouts run on that thread.
   */
  private Handler hourlyTimeoutHandler = new Handler();

  public WeatherFetcher(ResultListener listener) {
    this.listener = listener;
  }

  public WeatherFetcher(RequestType requestType, ResultListener listener) {
    this.listener = listener;
    this.requestType = requestType;
  }

  Runnable timeoutRunnable = new Runnable() {
    @Override
    public void run() {
      // Still true after ten seconds means no response arrived, so the request is cancelled by the
      // same tag it was sent with.
      if (requestPending) {
        DebugLog.loge("Cancel get weather data");

        // Cancel pending request
        BaseApplication.getInstance().getRequestManager().cancelPendingRequests("GET_WEATHER_DATA" + requestType.toString());

        if (listener != null) {
          listener.onError(requestType, -101, "");
        }
      }
    }
  };

  Runnable hourlyTimeoutRunnable = new Runnable() {
    @Override
    public void run() {
      if (hourlyPending) {
        DebugLog.loge("Cancel get weather data hourly");

        // Cancel pending request
        BaseApplication.getInstance().getRequestManager().cancelPendingRequests("GET_WEATHER_DATA" + hourlyRequestType.toString());

        if (listener != null) {
          listener.onError(hourlyRequestType, -101, "");
        }
      }
    }
  };

  public void setAddress(String address) {
    this.address = address;
  }

  public void setPending(boolean requestPending) {
    this.requestPending = requestPending;
  }

  public void getWeatherData(double latitude, double longitude, long updateTimeMs) {
    DebugLog.loge("getWeatherData");
    // Check if time < 15 minutes then return
    if (updateTimeMs > 0 && System.currentTimeMillis() - updateTimeMs < 1000 * 60 * 15) {
      // Example: an update 10 minutes ago gives 600000 ms, which is under the 900000 ms limit, so
      // the listener gets onError and no request is sent. An updateTimeMs of 0 or less skips this
      // check.
      Log.d(getClass().getSimpleName(), "\n"
          + "RETURN WHEN request lower 15 minutes:: \n"
          + "Current Time: " + WeatherUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss") + "\n"
          + "Updated Time: " + WeatherUtils.formatTime(updateTimeMs, "HH:mm:ss"));

      if (listener != null) {
        listener.onError(requestType, -101, "");
      }
      return;
    }

    requestWeather(latitude, longitude);
  }

  public void getWeatherDataHourly(double latitude, double longitude, long updateTimeMs) {
    // Check if time < 30 minutes then return
    if (updateTimeMs > 0 && System.currentTimeMillis() - updateTimeMs < 1000 * 60 * 30) {
      // The hourly gate is 1800000 ms; past it, the call goes through the same requestWeather and
      // requestType as getWeatherData.
      Log.e(getClass().getSimpleName(), "\n"
          + "RETURN WHEN request lower 30 minutes:: \n"
          + "Current Time: " + WeatherUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss") + "\n"
          + "Updated Time: " + WeatherUtils.formatTime(updateTimeMs, "HH:mm:ss"));

      if (listener != null) {
        listener.onError(requestType, -101, "");
      }
      return;
    }

    requestWeather(latitude, longitude);
  }

  private void requestWeather(double latitude, double longitude) {
    // Only a pending historical request blocks this; a forecast request already in flight does
    // not, and the new request replaces its timeout.
    if (hourlyPending) {
      if (listener != null) {
        listener.onError(requestType, -101, "");
      }
      return;
    }
    requestPending = true;

    String url = UrlBuilder.buildForecastUrl(latitude, longitude);
    new GeocodeTask().request(url, "GET_WEATHER_DATA" + requestType.toString(), true, new ResponseCallback() {
      @Override
      public void onResponse(boolean isSuccess, Object response) {
        requestPending = false;
        if (!isSuccess) {
          if (listener != null) {
            listener.onError(requestType, -101, "");
          }
        } else {
          String responseData = String.valueOf(response);
          // responseData is never null here, because String.valueOf returns "null" for a null
          // response, and that text then fails the substring checks.
          if (responseData != null && !responseData.isEmpty() && responseData.contains("timezone") && responseData.contains("hourly")) {
            if (listener != null) {
              listener.onSuccess(requestType, responseData, address);
            }
          } else {
            if (listener != null) {
              listener.onError(requestType, -101, "");
            }
          }
        }
      }
    });

    if (timeoutHandler == null) {
      timeoutHandler = new Handler();
    }
    // Removing the runnable first means repeated calls keep one pending timeout, timed from the
    // latest request.
    timeoutHandler.removeCallbacks(timeoutRunnable);
    timeoutHandler.postDelayed(timeoutRunnable, 10000);
  }

  public void requestHourlyWeather(double latitude, double longitude, final long time) {
    if (hourlyPending) {
      if (listener != null) {
        listener.onError(hourlyRequestType, -101, "");
      }
      return;
    }
    hourlyPending = true;

    // The historical URL carries the time after the coordinates, and the same value comes back as
    // the third onSuccess argument.
    String url = UrlBuilder.buildHistoricalForecastUrl(latitude, longitude, time);
    new GeocodeTask().request(url, "GET_WEATHER_DATA" + hourlyRequestType.toString(), true, new ResponseCallback() {
      @Override
      public void onResponse(boolean isSuccess, Object response) {
        hourlyPending = false;
        if (!isSuccess) {
          if (listener != null) {
            listener.onError(hourlyRequestType, -101, "");
          }
        } else {
          String responseData = String.valueOf(response);
          if (responseData != null && !responseData.isEmpty() && responseData.contains("timezone") && responseData.contains("hourly")) {
            if (listener != null) {
              listener.onSuccess(hourlyRequestType, responseData, String.valueOf(time));
            }
          } else {
            if (listener != null) {
              listener.onError(hourlyRequestType, -101, "");
            }
          }
        }
      }
    });

    if (hourlyTimeoutHandler == null) {
      hourlyTimeoutHandler = new Handler();
    }
    hourlyTimeoutHandler.removeCallbacks(hourlyTimeoutRunnable);
    hourlyTimeoutHandler.postDelayed(hourlyTimeoutRunnable, 10000);
  }
}
