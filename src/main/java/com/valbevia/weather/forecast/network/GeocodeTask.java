package com.valbevia.weather.forecast.network;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.valbevia.weather.forecast.AppConfig;
import com.valbevia.weather.forecast.BaseApplication;

/**
 * One GET through the app's Volley queue, under a tag the callers cancel by. Success hands on
 * the body, failure the Volley error. The flag says whether Volley may cache the answer.
 */
public class GeocodeTask {

    /**
     * Ten seconds per attempt.
     */
    private static final int TIMEOUT_MS = 10000;

    public void request(String url, String tag, boolean shouldCache, final ResponseCallback callback) {
        send(url, tag, shouldCache,
                body -> callback.onResponse(true, body),
                error -> callback.onResponse(false, error));
    }

    /**
     * The context is unused, so this behaves exactly like request without it.
     */
    public void requestWithContext(Context context, String url, String tag, boolean shouldCache, ResponseCallback callback) {
        request(url, tag, shouldCache, callback);
    }

    /**
     * Reports to a ResultListener under the given type; extra comes back as onSuccess's third
     * argument.
     */
    public void request(String url, String tag, boolean shouldCache, final ResultListener listener,
                        final RequestType type, final String extra) {
        send(url, tag, shouldCache,
                body -> listener.onSuccess(type, body, extra),
                error -> listener.onError(type, error.networkResponse == null ? -1 : error.networkResponse.statusCode,
                        String.valueOf(error)));
    }

    public void execute(String url, String tag, boolean shouldCache, ResultListener listener, RequestType type) {
        // extra is empty here, so onSuccess receives an empty string as its third argument.
        request(url, tag, shouldCache, listener, type, "");
    }

    private void send(String url, String tag, boolean shouldCache, Response.Listener<String> onBody,
                      Response.ErrorListener onError) {
        // The url passes through AppConfig.serverUrl before the request is built.
        StringRequest request = new StringRequest(AppConfig.serverUrl(url), onBody, onError);
        request.setShouldCache(shouldCache);
        // With zero retries and a backoff multiplier of 1, each request gets a single 10 s try.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
        BaseApplication.getInstance().getRequestManager().addToRequestQueue(request, tag);
    }
}
