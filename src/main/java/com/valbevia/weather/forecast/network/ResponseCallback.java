package com.valbevia.weather.forecast.network;

/**
 * Result callback for model
 */
public interface ResponseCallback {

  /**
   * Result or error callback
   *
   * @param isSuccess Success flag
   * @param response Result, String or Object
   */
  void onResponse(boolean isSuccess, Object response);
}
