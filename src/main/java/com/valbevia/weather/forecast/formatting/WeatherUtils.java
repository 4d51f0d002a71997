package com.valbevia.weather.forecast.formatting;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.models.Precipitation;
import com.valbevia.weather.forecast.models.Pressure;
import com.valbevia.weather.forecast.models.WindSpeed;
import com.valbevia.weather.forecast.models.weather.WeatherEntity;
import com.valbevia.weather.forecast.service.ServiceLockScreen;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by every screen: conversions, labels, icons, formats, settings and
 * the data layer's small helpers.
 */
public class WeatherUtils {

    // == data layer ==

    /**
     * A forecast from its JSON, or null when the text is not one.
     */
    public static WeatherEntity parseWeather(String json) {
        // Returns null for text that is not a forecast, because JsonParser.fromJson catches the
        // failure.
        return JsonParser.fromJson(json, WeatherEntity.class);
    }

    /**
     * The proxy's parameter: the payload's UTF-8 bytes in URL-safe Base64, on one line.
     */
    public static String encodeParams(String payload) {
        // URL_SAFE uses - and _ in place of + and /, NO_WRAP leaves out line breaks, and "="
        // padding stays: "hi" gives "aGk=".
        return Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static String encodeUrlParam(String value) {
        try {
            // Spaces become "+", so "New York" gives "New+York". On failure the text goes out
            // unencoded.
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No connectivity service, or no active network, reads as offline.
        return info != null && info.isConnected();
    }

    /**
     * The text of a data file shipped in the app's assets ("" when it cannot be read).
     */
    public static String readFamousCities(Context context, String fileName) {
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end; with a non-empty buffer it never returns 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // A missing file or a read error gives "".
            return out.toString("UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The records of the local-cities data file whose country field is the given country,
     * "[dev]"-separated like the file.
     */
    public static String getCityData(Context context, String country) {
        StringBuilder records = new StringBuilder();
        // The split takes a regex, so the brackets of "[dev]" are escaped. A missing file yields
        // one empty record, which matches nothing.
        for (String record : readFamousCities(context, "Local_Cities").split("\\[dev\\]")) {
            String[] fields = record.split(";");
            // Field 1 is the country, compared without quotes and ignoring case: "Canada" in
            // quotes matches canada.
            if (fields.length > 1 && fields[1].replaceAll("\"", "").equalsIgnoreCase(country)) {
                // Matches are trimmed and joined with "[dev]", with none before the first.
                records.append(records.length() == 0 ? "" : "[dev]").append(record.trim());
            }
        }
        return records.toString();
    }

    /**
     * The form names are searched in: lower case, without accents.
     */
    public static String toSearchName(String text) {
        // NFD splits accented letters into a base letter and a mark, and \p{M} drops the marks. đ
        // has no such split, so it is mapped by hand: "Đà Nẵng" gives "da nang".
        String plain = Normalizer.normalize(text.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        // Lower-casing with ROOT keeps the result the same for every device language; under
        // Turkish rules "I" would not become "i".
        return plain.replace('đ', 'd').replace('Đ', 'D').toLowerCase(Locale.ROOT);
    }

    public static String formatTime(long timeMs, String pattern) {
        return UtilsLib.getDateTime(timeMs, pattern);
    }

    // == conversions, labels, icons and formats ==

    public static double fahrenheitToCelsius(double fahrenheit) {
        // 212 gives 100 and 32 gives 0. The arithmetic is in double, so 5 / 9 does not truncate.
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double convertWindSpeedToKmh(double mph) {
        // 1 mph is exactly 1.609344 km/h, so 10 mph gives 16.09.
        return mph * 1.609344;
    }

    public static double convertWindSpeedToMs(double mph) {
        // 10 mph gives 4.47 m/s.
        return mph * 0.44704;
    }

    public static double convertWindSpeedToKnot(double mph) {
        // 10 mph gives 8.69 knots.
        return mph * 0.868976;
    }

    public static double convertWindSpeedToFts(double mph) {
        // That is 5280 ft in 3600 s, so 10 mph gives 14.67 ft/s.
        return mph * 1.466667;
    }

    public static double convertPrecipitationToMm(double inches) {
        // 0.5 in gives 12.7 mm.
        return inches * 25.4;
    }

    /** hPa (= mbar) to millimetres of mercury. */
    public static double convertPressureToMmHg(double hPa) {
        // Standard pressure, 1013.25 hPa, gives 760.0 mmHg.
        return hPa * 0.750062;
    }

    /** hPa (= mbar) to inches of mercury. */
    public static double convertPressureToInHg(double hPa) {
        // 1013.25 hPa gives 29.92 inHg.
        return hPa * 0.0295300;
    }

    public static String formatTemperature(long degrees) {
        return String.valueOf(degrees);
    }

    /** A speed given in mph, in the WIND_SPEED_UNIT setting (km/h when unset), with its unit. */
    public static String formatWindSpeed(Context context, double mph) {
        String setting = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        // A setting that matches no unit's name falls back to mph; an unset one gives km/h.
        WindSpeed unit = WindSpeed.Mph;
        for (WindSpeed value : WindSpeed.values()) {
            if (value.toString().equals(setting)) {
                unit = value;
            }
        }
        double speed;
        switch (unit) {
            case Kmh:
                speed = convertWindSpeedToKmh(mph);
                break;
            case Ms:
                speed = convertWindSpeedToMs(mph);
                break;
            case Knot:
                speed = convertWindSpeedToKnot(mph);
                break;
            case Fts:
                speed = convertWindSpeedToFts(mph);
                break;
            default:
                speed = mph;
        }
        // The speed is rounded to a whole number: 10 mph in km/h shows as 16 with its label.
        return Math.round(speed) + " " + getWindSpeedLabel(context, unit);
    }

    public static String getWindSpeedLabel(Context context, WindSpeed unit) {
        switch (unit) {
            case Kmh:
                return context.getString(R.string.distance_km);
            case Ms:
                return context.getString(R.string.distance_ms);
            case Knot:
                return context.getString(R.string.distance_knot);
            case Fts:
                return context.getString(R.string.distance_fts);
            default:
                // Mph, and any unit without its own case, get the miles label.
                return context.getString(R.string.distance_mi);
        }
    }

    public static String getPressureLabel(Context context, Pressure unit) {
        switch (unit) {
            case mmHg:
                return context.getString(R.string.unit_mmHg);
            case inHg:
                return context.getString(R.string.unit_inHg);
            case hPa:
                return context.getString(R.string.unit_hPa);
            default:
                // Any Pressure value without its own case gets the mbar label.
                return context.getString(R.string.unit_mbar);
        }
    }

    public static String getPrecipitationLabel(Context context, Precipitation unit) {
        // Every unit other than in gets the mm label.
        return context.getString(unit == Precipitation.in ? R.string.unit_in : R.string.unit_mm);
    }

    /** The compass point (16 of them) the wind comes from, for a bearing in degrees. */
    public static String getWindDirection(double bearing, Context context) {
        String[] directions = context.getResources().getStringArray(R.array.wind_directions);
        // The bearing is brought into 0..360 even when negative, then split into 16 sectors of
        // 22.5°. 350 and -10 both round to 16, which wraps to entry 0, the sector from 348.75 to
        // 11.25. wind_directions must keep 16 entries for these sectors.
        int index = (int) Math.round(((bearing % 360) + 360) % 360 / 22.5) % directions.length;
        return directions[index];
    }

    /** The UV index level: low (below 3), moderate, high (from 6), very high (from 8), extreme (from 11). */
    public static String getUvIndexDescription(Context context, double uvIndex) {
        int level;
        // A value on a boundary falls in the upper level: 3 is moderate, 6 high, 8 very high, 11
        // extreme. NaN fails every test and reads as extreme.
        if (uvIndex < 3) {
            level = R.string.uv_index_low;
        } else if (uvIndex < 6) {
            level = R.string.uv_index_moderate;
        } else if (uvIndex < 8) {
            level = R.string.uv_index_high;
        } else if (uvIndex < 11) {
            level = R.string.uv_index_very_high;
        } else {
            level = R.string.uv_index_extreme;
        }
        return context.getString(level);
    }

    private static final int[] MOON_PHASE_ICONS = {R.drawable.ic_moon_new, R.drawable.ic_moon_waxing_crescent,
            R.drawable.ic_moon_first_quarter, R.drawable.ic_moon_waxing_gibbous, R.drawable.ic_moon_full,
            R.drawable.ic_moon_waning_gibbous, R.drawable.ic_moon_last_quarter, R.drawable.ic_moon_waning_crescent};

    /** Of the eight phases, the nearest to a Dark Sky moonPhase (0 new, 0.25 first quarter, 0.5 full, 0.75 last quarter). */
    private static int moonPhaseIndex(double moonPhase) {
        // moonPhase is expected in 0..1. 0.25 gives 2 (first quarter), and 0.97 rounds to 8, which
        // wraps to 0 (new).
        return (int) Math.round(moonPhase * 8) % 8;
    }

    public static String getMoonPhaseName(double moonPhase, Context context) {
        // moon_phases must keep the eight phases in the order of MOON_PHASE_ICONS.
        return context.getResources().getStringArray(R.array.moon_phases)[moonPhaseIndex(moonPhase)];
    }

    public static int getMoonPhaseIcon(double moonPhase) {
        return MOON_PHASE_ICONS[moonPhaseIndex(moonPhase)];
    }

    /** Dark Sky's precipType ("rain", "snow", "sleet"; absent when nothing falls: rain). */
    public static String getPrecipTypeName(Context context, String precipType) {
        // Null and unknown types fall through to rain.
        if ("snow".equals(precipType)) {
            return context.getString(R.string.precip_snow);
        } else if ("sleet".equals(precipType)) {
            return context.getString(R.string.precip_sleet);
        }
        return context.getString(R.string.precip_rain);
    }

    public static int precipTypeIcon(String precipType) {
        if ("snow".equals(precipType)) {
            return R.drawable.ic_precip_snow;
        } else if ("sleet".equals(precipType)) {
            return R.drawable.ic_precip_sleet;
        }
        return R.drawable.ic_precip_rain;
    }

    /**
     * Dark Sky's English summary in the app language: the string summary_<words> when the app has
     * it (e.g. summary_partly_cloudy), else the summary as given.
     */
    public static String getLocalizedSummary(String summary, Context context) {
        if (summary == null) {
            return "";
        }
        // Each run of other characters becomes one underscore: "Partly Cloudy" gives
        // summary_partly_cloudy, and "Clear." gives summary_clear_.
        String name = "summary_" + summary.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_");
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        // getIdentifier returns 0 when no such string exists; the summary then stays as given,
        // untrimmed.
        return id == 0 ? summary : context.getString(id);
    }

    /** The icon for a Dark Sky icon name; unknown names get the partly cloudy day icon. */
    public static int getWeatherIconResource(String icon) {
        // Needed because a switch on a null String throws NullPointerException.
        if (icon == null) {
            return R.drawable.ic_weather_partly_cloudy_day;
        }
        switch (icon) {
            case "clear-day":
                return R.drawable.ic_weather_clear_day;
            case "clear-night":
                return R.drawable.ic_weather_clear_night;
            case "rain":
                return R.drawable.ic_weather_rain;
            case "snow":
                return R.drawable.ic_weather_snow;
            case "sleet":
                return R.drawable.ic_weather_sleet;
            case "wind":
                return R.drawable.ic_weather_wind;
            case "fog":
                return R.drawable.ic_weather_fog;
            case "cloudy":
                return R.drawable.ic_weather_cloudy;
            case "partly-cloudy-night":
                return R.drawable.ic_weather_partly_cloudy_night;
            default:
                return R.drawable.ic_weather_partly_cloudy_day;
        }
    }

    /** As getWeatherIconResource(icon); with humidIcon, a summary that says "Humid" gets the humidity icon. */
    public static int getWeatherIconResource(String summary, String icon, boolean humidIcon) {
        // The match is case-sensitive, so "humid" in lower case does not count.
        if (humidIcon && summary != null && summary.contains("Humid")) {
            return R.drawable.humidity;
        }
        return getWeatherIconResource(icon);
    }

    public static boolean isFahrenheit(Context context) {
        // Celsius unless KEY_TEMPERATURE holds "true".
        return PreferenceHelper.getBooleanSPR("KEY_TEMPERATURE", context);
    }

    public static boolean is12HourFormat(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_FORMAT_TIME_12H", context);
    }

    public static String getTimeFormat(Context context) {
        // With the 12-hour pattern, 13:05 shows as "01:05 PM", with the marker in the locale's
        // language; otherwise it shows as "13:05".
        return is12HourFormat(context) ? "hh:mm a" : "HH:mm";
    }

    /** The date of timeMs on this device's clock, in the DATE_FORMAT setting. */
    public static String formatDate(Context context, long timeMs) {
        // The offset is taken at timeMs itself, so a date on the other side of a daylight-saving
        // change gets that day's offset.
        return DateFormatter.formatLocalDate(context, timeMs, TimeZone.getDefault().getOffset(timeMs));
    }

    /** timeMs with the pattern (e.g. "EEE") in the time zone of that id. */
    public static String formatDayOfWeek(long timeMs, String timeZoneId, String pattern) {
        return UtilsLib.getDateTimeByTimezone(timeMs, timeZoneId, pattern);
    }

    public static boolean hasText(TextView textView) {
        return !TextUtils.isEmpty(textView.getText());
    }

    public static String capitalize(String text) {
        // The first letter is upper-cased by the default locale, which applyLocale sets to the app
        // language.
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase(Locale.getDefault()) + text.substring(1);
    }

    /** The entry of key_language_support spoken in the country (code in any case), else "en". */
    public static String getLanguageForCountry(Context context, String countryCode) {
        String[] supported = context.getResources().getStringArray(R.array.key_language_support);
        Locale[] locales = Locale.getAvailableLocales();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            // The country's main language only (Italian in Italy, not the first locale listed for it, German).
            locales = new Locale[]{android.icu.util.ULocale.addLikelySubtags(
                    new android.icu.util.ULocale("und_" + countryCode.toUpperCase(Locale.US))).toLocale()};
        }
        for (Locale locale : locales) {
            // The country matches in any case.
            if (!locale.getCountry().equalsIgnoreCase(countryCode)) {
                continue;
            }
            // The first entry of key_language_support that equals language-country or the bare
            // language wins, in array order: for pt_BR, an earlier "pt" wins over a later "pt-BR".
            for (String code : supported) {
                if (code.equalsIgnoreCase(locale.getLanguage() + "-" + locale.getCountry())
                        || code.equalsIgnoreCase(locale.getLanguage())) {
                    return code;
                }
            }
        }
        // "en" is also the answer for an unknown country code.
        return "en";
    }

    /** In a right-to-left language the hour strip starts from its end. */
    public static boolean shouldScrollToEnd(Context context) {
        Locale locale = LocaleHelper.currentLocale(context.getResources());
        // This reads the resources' locale, so a context from LocaleHelper.applyLocale answers for
        // the app language.
        return TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL;
    }

    // == app-wide actions ==

    private static ProgressDialog progressDialog;

    public static void showProgressDialog(Context context, String message) {
        // One dialog at a time: any earlier one is dismissed first.
        dismissProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // dismiss can throw once the window that showed the dialog is gone; the error is only
            // logged.
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        // Cleared in every case, so the static field does not keep a dismissed dialog and its
        // context.
        progressDialog = null;
    }

    public static MaterialDialog buildLoadingDialog(Context context) {
        // Shows spinning progress that Back and outside touches cannot dismiss.
        return new MaterialDialog.Builder(context)
                .content(R.string.alert_loading_data)
                .progress(true, 0)
                .cancelable(false)
                .build();
    }

    /** Sizes a dialog's content view: width as a percentage of the screen, height too (negative: wrap content). */
    public static void resizeDialog(Context context, View view, int widthPercent, int heightPercent) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view not yet in a layout has no params.
        if (params == null) {
            params = new ViewGroup.LayoutParams(0, 0);
        }
        // Multiplied before dividing so the percentage is not truncated to 0: 1080 px at 90 gives
        // 972 px.
        params.width = metrics.widthPixels * widthPercent / 100;
        params.height = heightPercent < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : metrics.heightPixels * heightPercent / 100;
        view.setLayoutParams(params);
    }

    public static void setKeyboardVisible(Activity activity, boolean visible) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding needs a window token; with nothing focused, the decor view's token is used.
        View view = activity.getCurrentFocus() != null ? activity.getCurrentFocus() : activity.getWindow().getDecorView();
        if (manager == null) {
            return;
        }
        if (visible) {
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void loadBackground(Context context, int resId, ImageView imageView) {
        Glide.with(context).load(resId).into(imageView);
    }

    /** The widget backdrop for this hour: the day one from 6:00 to 18:00, else the night one. */
    public static int getTimeOfDayBackground() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // This is the device's own hour, not the location's: 6:00 to 17:59 counts as day.
        return hour >= 6 && hour < 18 ? R.drawable.clear_day_widget_bg : R.drawable.clear_night_widget_bg;
    }

    public static boolean isNotificationEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context);
    }

    public static boolean usesCurrentLocation(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
    }

    /** The device's place is named by its full address rather than the short "region, country" (off unless set). */
    public static boolean isShowFullAddress(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_SHOW_FULL_ADDRESS", context);
    }

    /** The first-run setup is done (KEY_REMEMBER): from then on the widgets are drawn and refreshed. */
    public static boolean isAppAvailable(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_REMEMBER", context);
    }

    /** The location service has work (current location on) and may run (location permission). */
    public static boolean canStartLocationService(Context context) {
        // Both must hold: current location on and the location permission granted.
        return usesCurrentLocation(context) && RuntimePermissions.checkAccessLocationPermission(context);
    }

    public static boolean isScreenOn(Context context) {
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // No power service reads as off.
        return manager != null && manager.isInteractive();
    }

    /** The device's location is on (GPS or network provider). */
    public static boolean isLocationProviderEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Services are matched by class name. From O this list holds only the app's own
            // services, which is all this check needs.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Sends the user to the overlay permission screen when the app may not draw over others yet. */
    public static void openOverlaySettings(Context context) {
        if (!RuntimePermissions.checkOverlayPermission(context)) {
            // The package: URI opens this app's entry on the permission screen.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** Asks for the overlay permission that the lock screen needs; the result comes back under 1102. */
    public static void requestOverlayPermission(Activity activity) {
        // Below M there is no such screen, and no result comes back under 1102.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())), 1102);
        }
    }

    /**
     * Settings screens of the auto-start managers shipped on some phones.
     */
    private static final ComponentName[] AUTO_START_SETTINGS = {
            new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")};

    /** The phone has an auto-start manager that can keep the app's services from running. */
    public static boolean shouldShowAutoStart(Context context) {
        PackageManager packageManager = context.getPackageManager();
        for (ComponentName component : AUTO_START_SETTINGS) {
            // A resolvable component means the screen exists on this phone; one is enough.
            if (packageManager.resolveActivity(new Intent().setComponent(component), PackageManager.MATCH_DEFAULT_ONLY) != null) {
                return true;
            }
        }
        return false;
    }

    public static void rateApp(Context context) {
        String packageName = context.getPackageName();
        // market: opens the store app; without one, the store's web page opens.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Reposts the ongoing notification when it is on. */
    public static void refreshNotification(Context context) {
        if (isNotificationEnabled(context)) {
            NotificationHelper.updateNotification(context);
        }
    }

    /** Once a minute: the clocks on the widgets and in the ongoing notification move on. */
    public static void handleTimeTick(Context context) {
        // The widgets redraw on every tick, the notification only when it is on.
        updateWidgets(context);
        refreshNotification(context);
    }

    public static void stopLockScreen(Context context) {
        // Stopping a service that is not running does nothing.
        context.stopService(new Intent(context, ServiceLockScreen.class));
    }

    /** Redraws every home-screen widget of the app. */
    public static void updateWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager == null) {
            return;
        }
        for (AppWidgetProviderInfo info : manager.getInstalledProviders()) {
            // Only this app's providers are updated.
            if (!info.provider.getPackageName().equals(context.getPackageName())) {
                continue;
            }
            int[] ids = manager.getAppWidgetIds(info.provider);
            // Providers with no placed widget get no broadcast.
            if (ids.length > 0) {
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // The explicit component sends the ids to this provider only, as the system's own
                // update does.
                intent.setComponent(info.provider);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intent);
            }
        }
    }
}

