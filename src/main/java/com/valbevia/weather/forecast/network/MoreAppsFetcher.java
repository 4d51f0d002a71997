/*
 * Fetches a "moreapp" value from a store page request, saves it through AppState and hands it to a
 * callback. The callback gets an empty string on failure or after 10 seconds. The timeout nulls
 * the callback, so a response that arrives later is still saved but is not reported a second time.
 */
package com.valbevia.weather.forecast.network;

import android.content.Context;
import android.os.Handler;

import com.valbevia.weather.forecast.formatting.AppState;
import com.utility.DebugLog;

import org.json.JSONObject;

/**
 * Fetcher for more apps
 */
public class MoreAppsFetcher implements ResponseCallback {

  private final Context context;
  private MoreAppsCallback callback;
  /**
   * Lets the timeout tell whether onResponse has already run.
   */
  private volatile boolean loading = false;
  private Handler handler = new Handler();

  public MoreAppsFetcher(Context context, MoreAppsCallback callback) {
    this.context = context;
    this.callback = callback;
  }

  public void fetchMoreApps() {
    if (context == null) {
      return;
    }

    String url = "https://play.google.com/store/apps/developer?id=Example+Studio";
    loading = true;

    // Timeout callback
    handler.postDelayed(() -> {
      if (loading) {
        // Callback with empty data
        loading = false;
        if (callback != null) {
          callback.onLoaded("");
          // Dropping the callback keeps a late onResponse from calling it after the empty result.
          callback = null;
        }
      }
    }, 10000);

    // Start fetch data, result comes back in onResponse
    new GeocodeTask().requestWithContext(context, url,
        "com.valbevia.weather.forecastMORE_APPS_API", false, this);
  }

  @Override public void onResponse(boolean isSuccess, Object response) {
    loading = false;

    // Ignore if null context
    if (context == null) {
      return;
    }

    if (isSuccess) {
      try {
        // The body must be JSON with a string "moreapp" field; any parse failure falls to the
        // catch and reports "".
        String moreApp = new JSONObject(String.valueOf(response)).getString("moreapp");

        DebugLog.loge(moreApp);
        AppState.saveMoreApps(context, moreApp);
        if (callback != null) {
          callback.onLoaded(moreApp);
        }
      } catch (Exception e) {
        DebugLog.loge(e);
        if (callback != null) {
          callback.onLoaded("");
        }
      }
    } else {
      DebugLog.loge(response);
      if (callback != null) {
        callback.onLoaded("");
      }
    }
  }

  public interface MoreAppsCallback {

    /**
     * Data loaded or timeout callback
     */
    void onLoaded(String appId);
  }
}
