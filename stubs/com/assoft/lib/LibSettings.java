package com.assoft.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Stand-in for the com.assoft.lib helper library's settings and exit prompt (outside code, not
 * served by a registry). The exit prompt asks for a rating before the app closes; it is shown at
 * most the given number of times (counted in the default preferences under the given key), and
 * either of its buttons requests the exit that the app polls with isExitRequested().
 */
public final class LibSettings {

    /** The language the library's prompts are meant for, set by the app. */
    public static String language;

    static Context appContext;
    private static volatile boolean exitRequested;

    /** Shows the exit prompt and returns true, or returns false when the app should exit its own way. */
    public static boolean showExitPrompt(Activity activity, int maxTimes, String key, String appName) {
        if (appContext == null) {
            return false;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        int shown = prefs.getInt(key, 0);
        if (shown >= maxTimes) {
            return false;
        }
        prefs.edit().putInt(key, shown + 1).apply();
        new AlertDialog.Builder(activity)
                .setTitle(appName)
                .setMessage("Enjoying " + appName + "? Please rate it on Google Play.")
                .setCancelable(false)
                .setPositiveButton("Rate", (dialog, which) -> {
                    openStorePage(activity);
                    setExitRequested(true);
                })
                .setNegativeButton("Exit", (dialog, which) -> setExitRequested(true))
                .show();
        return true;
    }

    private static void openStorePage(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
    }

    public static boolean isExitRequested() {
        return exitRequested;
    }

    public static void setExitRequested(boolean requested) {
        exitRequested = requested;
    }
}
