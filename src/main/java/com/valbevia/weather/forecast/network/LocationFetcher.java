/*
 * Finds the device's current location from its IP address in up to two network steps. When no
 * lookup key is stored yet, it first fetches one, saves it in preferences and then retries. The
 * ipfind request and the key request each clear both timeout runnables and post their own, so only
 * the latest step can time out. Each callback clears both timeouts again when it arrives. The
 * volatile flags tell a timeout whether its step is still running, and every failure reaches the
 * listener as onError with status -101.
 */
package com.valbevia.weather.forecast.network;

import android.content.Context;
import android.os.Handler;

import com.valbevia.weather.forecast.BaseApplication;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.utility.DebugLog;

public class LocationFetcher {

  private ResultListener listener;
  /**
   * Set before the first key request and never cleared, so a later detectLocation with a
   * still-empty key goes straight to the ipfind request instead of fetching a key again.
   */
  private boolean keyRequested = false;
  private RequestType requestType = RequestType.CURRENT_LOCATION_IP;
  /**
   * Created in the constructor with no Looper argument, so both timeouts run on the thread that
   * built this fetcher.
   */
  private Handler handler;

  private volatile boolean locating = false;
  private volatile boolean apiKeyReady = true;
  private volatile boolean networkDone = true;

  //region ---------- PRIVATE VARIABLES ----------
  // Timeout in ms
  private static int timeoutMs = 10000;
  //endregion

  Runnable networkTimeout = new Runnable() {
    @Override
    public void run() {
      // Acts only while the ipfind callback has not yet set networkDone, so a timeout that races
      // with a response does nothing.
      if (!networkDone) {
        DebugLog.loge("Cancel get location from network");
        locating = false;

        // Cancel pending request
        BaseApplication.getInstance().getRequestManager().cancelPendingRequests("GET_ADDRESS_FROM_NETWORK");

        if (listener != null) {
          listener.onError(requestType, -101, "Detect current location failed.");
        }
      }
    }
  };

  // Timeout for API key request
  Runnable keyTimeout = new Runnable() {
    @Override
    public void run() {
      if (!apiKeyReady) {
        DebugLog.loge("Cancel get API key");
        locating = false;

        // Cancel pending request
        BaseApplication.getInstance().getRequestManager().cancelPendingRequests("REQUEST_TAG_GET_KEY");

        if (listener != null) {
          listener.onError(requestType, -101, "Detect current location failed.");
        }
      }
    }
  };

  public LocationFetcher(ResultListener listener) {
    this.listener = listener;
    this.handler = new Handler();
  }

  public boolean isLocating() {
    return locating;
  }

  public void detectLocation(Context context) {
    if (context == null) {
      return;
    }

    String apiKey = PreferenceHelper.getApiKeyFindLocation(context);
    if (apiKey.isEmpty() && !keyRequested) {
      requestApiKey(context);
    } else {
      DebugLog.loge("getAddressFromNetwork");

      networkDone = false;
      locating = true;

      String url = UrlBuilder.buildIpfindUrl(apiKey);
      new GeocodeTask().requestWithContext(context, url, "GET_ADDRESS_FROM_NETWORK", true, new ResponseCallback() {
        @Override
        public void onResponse(boolean isSuccess, Object response) {
          locating = false;
          networkDone = true;

          handler.removeCallbacks(networkTimeout);
          handler.removeCallbacks(keyTimeout);

          // A body without "country_code" counts as a failure even when the request itself
          // succeeded.
          if (isSuccess && String.valueOf(response).contains("country_code")) {
            listener.onSuccess(requestType, String.valueOf(response), "");
          } else {
            if (listener != null) {
              listener.onError(requestType, -101, "Detect current location failed.");
            }
          }
        }
      });

      // Handle timeout for the request
      try {
        handler.removeCallbacks(networkTimeout);
        handler.removeCallbacks(keyTimeout);
        // Ten seconds from now networkTimeout reports failure unless the callback has removed it
        // first.
        handler.postDelayed(networkTimeout, timeoutMs);
      } catch (Exception e) {
      }
    }
  }

  private void requestApiKey(final Context context) {
    keyRequested = true;
    apiKeyReady = false;
    locating = true;

    String url = UrlBuilder.buildIpLookupUrl();
    new GeocodeTask().request(url, "REQUEST_TAG_GET_KEY", true, new ResponseCallback() {
      @Override
      public void onResponse(boolean isSuccess, Object response) {
        apiKeyReady = true;

        handler.removeCallbacks(networkTimeout);
        handler.removeCallbacks(keyTimeout);

        if (isSuccess) {
          String apiKey = String.valueOf(response);
          DebugLog.loge("apiKey received");

          // An empty body, or one holding Volley or exception text, is treated as error text and
          // reported instead of being stored as a key.
          if (apiKey.isEmpty() || apiKey.contains("com.android.volley") || apiKey.contains("Exception")) {
            if (listener != null) {
              locating = false;
              listener.onError(requestType, -101, "Detect current location failed.");
            }
          } else {
            String keySaved = PreferenceHelper.getApiKeyFindLocation(context);
            if (!apiKey.equals(keySaved)) {
              PreferenceHelper.saveApiKeyFindLocation(context, apiKey);
            }
            // Re-entering detectLocation now finds a non-empty key, or at least keyRequested set,
            // so it proceeds to the ipfind request.
            detectLocation(context);
          }
        } else {
          locating = false;
          if (listener != null) {
            listener.onError(requestType, -101, "Detect current location failed.");
          }
        }
      }
    });

    // Handle timeout for the request
    try {

      handler.removeCallbacks(networkTimeout);
      handler.removeCallbacks(keyTimeout);
      handler.postDelayed(keyTimeout, timeoutMs);
    } catch (Exception e) {
    }
  }
}
