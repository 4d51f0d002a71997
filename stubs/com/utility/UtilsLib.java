package com.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the com.utility general helper (outside code, not served by a registry):
 * connectivity, toasts, keyboard, dp/px and time formatting.
 */
public final class UtilsLib {

    public static boolean isNetworkConnect(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Lets network calls made on the main thread run instead of throwing NetworkOnMainThreadException. */
    public static void preventCrashError(Context context) {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
    }

    public static String getInfoDevices(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return "Device: " + Build.MANUFACTURER + " " + Build.MODEL
                + "\nAndroid: " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")"
                + "\nScreen: " + metrics.widthPixels + "x" + metrics.heightPixels + " @" + metrics.densityDpi + "dpi"
                + "\nLocale: " + Locale.getDefault()
                + "\nPackage: " + context.getPackageName();
    }

    public static int convertDPtoPixel(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static float convertPixelsToDp(Context context, int px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /** The time in ms formatted with the pattern in the device's time zone. */
    public static String getDateTime(long timeMs, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMs));
    }

    /** The time in ms formatted with the pattern in the named time zone (e.g. "Asia/Hanoi"). */
    public static String getDateTimeByTimezone(long timeMs, String timeZone, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone(timeZone));
        return format.format(new Date(timeMs));
    }
}
