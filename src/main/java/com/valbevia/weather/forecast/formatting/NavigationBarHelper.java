package com.valbevia.weather.forecast.formatting;

import android.app.Activity;
import android.view.View;

/** Tells an activity when the system navigation bar is shown or hidden. */
public class NavigationBarHelper {

    public interface NavigationBarListener {
        void onVisibilityChanged(boolean visible);
    }

    public static void setNavigationBarListener(Activity activity, NavigationBarListener listener) {
        // The bar counts as visible while SYSTEM_UI_FLAG_HIDE_NAVIGATION is clear. The decor view
        // keeps one such listener, so a later call replaces this one.
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility ->
                listener.onVisibilityChanged((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0));
    }
}
