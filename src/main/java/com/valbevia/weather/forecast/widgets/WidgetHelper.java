package com.valbevia.weather.forecast.widgets;

import android.content.Context;
import android.os.Build;

import com.utility.SharedPreference;
import com.valbevia.weather.forecast.BaseApplication;
import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.formatting.WeatherUtils;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Widget state: the address index each widget shows (stored), and in memory the address each
 * widget drew last, the addresses being refreshed, the last failed refresh of each address and
 * the list pages waiting to turn.
 */
public class WidgetHelper {

    private static final String KEY_ADDRESS_INDEX = "WIDGET_ADDRESS_INDEX_";
    /**
     * 30 * 60 * 1000 = 1,800,000 ms. After showRefreshFailed, needsRefresh refuses the address
     * until this much time has passed.
     */
    private static final long RETRY_AFTER_FAILURE_MS = 30 * 60 * 1000;

    /** Widget ids whose hourly / daily list turns to its next page at its next reload. */
    public static final Set<String> hourlyPendingIds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    public static final Set<String> dailyPendingIds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    /**
     * These three maps live in memory only. After a process restart isWidgetRefreshing stays false
     * until setWidgetAddressId runs again.
     */
    private static final Map<Integer, String> widgetAddressIds = new ConcurrentHashMap<>();
    /**
     * An address stays here from markRefreshing until updateWidget(addressId). Until then
     * needsRefresh is false for it.
     */
    private static final Set<String> refreshingAddressIds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private static final Map<String, Long> failedRefreshTimes = new ConcurrentHashMap<>();

    public static void setTallEnoughForRows(Context context, boolean tallEnough) {
        SharedPreference.setBoolean(context, "KEY_WIDGET_TALL_ENOUGH_FOR_ROWS", tallEnough);
    }

    public static int getAddressIndex(Context context, int appWidgetId) {
        // The key is the prefix plus the widget id, e.g. "WIDGET_ADDRESS_INDEX_12" for widget 12.
        // A widget with no stored index reads 0.
        return SharedPreference.getInt(context, KEY_ADDRESS_INDEX + appWidgetId, 0);
    }

    static void setAddressIndex(Context context, int appWidgetId, int index) {
        SharedPreference.setInt(context, KEY_ADDRESS_INDEX + appWidgetId, index);
    }

    /** The id of the address at the widget's index. */
    public static String getWidgetAddressId(Context context, int appWidgetId) {
        return ApplicationModules.getAddressId(new AddressStore().getAddress(context, getAddressIndex(context, appWidgetId), appWidgetId));
    }

    /** Notes the address the widget shows, for isWidgetRefreshing. */
    public static void setWidgetAddressId(int appWidgetId, String addressId) {
        // ConcurrentHashMap rejects null keys and values, so a null addressId throws here and in
        // the other maps.
        widgetAddressIds.put(appWidgetId, addressId);
    }

    /** Marks the address as being refreshed until updateWidget(addressId). */
    public static void markRefreshing(String addressId) {
        refreshingAddressIds.add(addressId);
    }

    public static boolean isWidgetRefreshing(int appWidgetId) {
        String addressId = widgetAddressIds.get(appWidgetId);
        // False if the widget never noted an address, or if its address is not in the refreshing
        // set.
        return addressId != null && refreshingAddressIds.contains(addressId);
    }

    /** A refresh of the address may start: none is running and none failed in the last 30 minutes. */
    public static boolean needsRefresh(String addressId) {
        Long failedAt = failedRefreshTimes.get(addressId);
        // Both a running refresh and a recent failure block a new one. A failure exactly 30
        // minutes old no longer blocks (>=).
        return !refreshingAddressIds.contains(addressId)
                && (failedAt == null || System.currentTimeMillis() - failedAt >= RETRY_AFTER_FAILURE_MS);
    }

    public static void showRefreshSucceeded(String addressId) {
        // Clearing the failure time lets needsRefresh allow the next refresh at once.
        failedRefreshTimes.remove(addressId);
    }

    public static void showRefreshFailed(String addressId) {
        failedRefreshTimes.put(addressId, System.currentTimeMillis());
    }

    /** The refresh of the address is over: every widget is redrawn. */
    public static void updateWidget(String addressId) {
        // This is removed before the redraw, so isWidgetRefreshing is already false while the
        // widgets are drawn.
        refreshingAddressIds.remove(addressId);
        WeatherUtils.updateWidgets(BaseApplication.getInstance());
    }

    public static boolean isSamsungS8(Context context) {
        return Build.MODEL.startsWith("SM-G950") || Build.MODEL.startsWith("SM-G955");
    }
}
