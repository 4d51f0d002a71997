/*
 * Keeps a process-wide reference to the running Application, set in onCreate, so static code can
 * reach it through getInstance. Network requests share one Volley queue created on first use. A
 * visibility flag is flipped by activityResumed and activityPaused. Before onCreate has run,
 * getInstance returns null.
 */
package com.valbevia.weather.forecast;

import android.app.Application;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.utility.RuntimePermissions;
import com.valbevia.weather.forecast.news.WeatherNewsHelper;

/**
 * The Application: a singleton with the app's Volley request queue and the main screen's
 * visibility.
 */
public class BaseApplication extends Application {

    private static BaseApplication instance;
    private static boolean activityVisible;
    public static boolean mainActivityRunning;

    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned right after super.onCreate, so anything started below can already reach the
        // application through getInstance.
        instance = this;
        // The news card's screen receiver, registered at boot too, lives as long as the process.
        if (WeatherNewsHelper.isWeatherNewsEnabled(this) && RuntimePermissions.checkOverlayPermission(this)) {
            WeatherNewsHelper.registerScreenReceiver(this);
        }
    }

    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * Returns the application itself, so callers can reach the queue methods through it.
     */
    public BaseApplication getRequestManager() {
        return this;
    }

    public RequestQueue getRequestQueue() {
        // Built once with the application context rather than an activity, so the queue can
        // outlive any screen; later calls reuse it.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // A null or empty tag falls back to "BaseApplication", so every request carries a tag that
        // cancelAll can match.
        request.setTag(TextUtils.isEmpty(tag) ? "BaseApplication" : tag);
        getRequestQueue().add(request);
    }

    public void cancelPendingRequests(Object tag) {
        // When no request was ever queued there is nothing to cancel, and no queue is created just
        // to cancel.
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
