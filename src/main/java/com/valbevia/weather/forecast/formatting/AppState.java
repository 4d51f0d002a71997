/*
 * Builds the intents for the drawer's share, problem report, more-apps and pro-version actions,
 * and sends each one through open, which adds FLAG_ACTIVITY_NEW_TASK and catches
 * ActivityNotFoundException. The static cachedValue is shared state: openMoreApps opens the store
 * page for it directly when it is non-empty. Otherwise openMoreApps asks MoreAppsFetcher and opens
 * whatever that returns, or the developer page when the answer is empty.
 */
package com.valbevia.weather.forecast.formatting;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.network.MoreAppsFetcher;

/** The drawer's app actions: share, report a problem, more apps, the pro version. */
public class AppState {

    private static final String STORE_APP = "https://play.google.com/store/apps/details?id=";
    private static final String STORE_DEVELOPER = "https://play.google.com/store/apps/developer?id=Example+Studio";

    /** The app id MoreAppsFetcher found last ("" until it has answered). */
    public static String cachedValue = "";

    public static void saveMoreApps(Context context, String appId) {
        // The context goes unused; the id lives only in this static field, so it is gone when the
        // process restarts.
        cachedValue = appId;
    }

    public static void shareApp(Context activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // The store address plus this app's own package name, so the shared link points to this
        // app's page.
        intent.putExtra(Intent.EXTRA_TEXT, STORE_APP + activity.getPackageName());
        open(activity, Intent.createChooser(intent, activity.getString(R.string.app_name)));
    }

    public static void reportProblem(Context context) {
        // A bare mailto: URI lets only mail apps answer, with no recipient filled in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        open(context, intent);
    }

    /** The app MoreAppsFetcher finds (asked until it names one), else the developer's page. */
    public static void openMoreApps(Context context) {
        // A cached id skips the network lookup entirely.
        if (!cachedValue.isEmpty()) {
            open(context, new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_APP + cachedValue)));
            return;
        }
        new MoreAppsFetcher(context, appId -> open(context, new Intent(Intent.ACTION_VIEW,
                Uri.parse(appId.isEmpty() ? STORE_DEVELOPER : STORE_APP + appId)))).fetchMoreApps();
    }

    /** The paid version's store page. */
    public static void openProVersion(Context context) {
        // The paid package is this package name plus ".pro", for example a.b becomes a.b.pro.
        open(context, new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_APP + context.getPackageName() + ".pro")));
    }

    private static void open(Context context, Intent intent) {
        // Needed because callers may pass a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // When no app can handle the intent, the failure is only printed and the user sees
        // nothing.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
