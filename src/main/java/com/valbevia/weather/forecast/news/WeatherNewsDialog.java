/*
 * Shows today's weather for one address as a card in an overlay window that can appear above other
 * apps, and sends the user into the app from it. show() stores the context, address and weather,
 * inflates and binds the layout, sets up a non-cancelable overlay Dialog, fills it through
 * bindWeather, then shows it and updates the counters in WeatherNewsHelper. The click handlers
 * close the card through dismissIfShowing, which keeps the caller's dismiss listener and drops the
 * dialog reference, while dismiss() removes that listener first. After closing, unbind() releases
 * the views; showAds and adjustBackgroundHeight can only run while the views are bound.
 */
package com.valbevia.weather.forecast.news;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.text.html.builder.HtmlBuilder;
import com.valbevia.weather.forecast.BaseApplication;
import com.valbevia.weather.forecast.MainActivity;
import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.formatting.AdHelper;
import com.valbevia.weather.forecast.formatting.DateFormatter;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.formatting.WidgetBackgrounds;
import com.valbevia.weather.forecast.models.Event;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.weather.Currently;
import com.valbevia.weather.forecast.models.weather.DataDay;
import com.valbevia.weather.forecast.models.weather.WeatherEntity;
import com.valbevia.weather.forecast.service.ServiceLockScreen;
import com.google.android.gms.ads.AdView;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

public class WeatherNewsDialog {
    @BindView(R.id.tv_rain_probability)
    TextView tvRainProbability;
    @BindView(R.id.ivPrecipType)
    ImageView ivSummary;
    @BindView(R.id.tvSummary)
    TextView tvSummary;
    @BindView(R.id.tvWind)
    TextView tvWind;
    @BindView(R.id.tv_link_app_settings)
    TextView tvLinkToAppSettings;
    @BindView(R.id.tv_address_name)
    TextView tvAddressName;
    @BindView(R.id.iv_background_weather_news)
    ImageView ivBackgroundWeatherNews;
    @BindView(R.id.tvDate)
    TextView tvDate;
    @BindView(R.id.tvHour)
    TextView tvHour;
    @BindView(R.id.tvHourType)
    TextView tvHourType;
    @BindView(R.id.tv_temp_min)
    TextView tvTempMin;
    @BindView(R.id.tv_temp_min_unit)
    TextView tvTempMinUnit;
    @BindView(R.id.tv_temp_max)
    TextView tvTempMax;
    @BindView(R.id.tv_temp_max_unit)
    TextView tvTempMaxUnit;
    @BindView(R.id.tvMinTemperature)
    TextView tvMinTemperature;
    @BindView(R.id.tvMaxTemperature)
    TextView tvMaxTemperature;
    @BindView(R.id.ll_ads_weather_news)
    LinearLayout llAdsWeatherNews;
    @BindView(R.id.ll_turn_off_feature)
    LinearLayout llTurnOffFeature;
    @BindView(R.id.ll_content_news)
    LinearLayout llContentNews;
    @BindView(R.id.tv_ads_error)
    TextView tvAdsError;
    @BindView(R.id.container_weather_news)
    CardView containerWeatherNews;

    private Context context;
    private Address address;
    private WeatherEntity weather;
    private Currently currently;
    private Unbinder unbinder;
    private Dialog dialog;

    /**
     * Milliseconds east of UTC for the shown location, recomputed by each bindWeather call and
     * passed to DateFormatter for the date and clock texts.
     */
    private int timezoneOffset = 0;
    /**
     * Sizes are in dp and go through UtilsLib.convertDPtoPixel where they are used.
     */
    final int contentWidth = 326;
    final int largeHeight = 275;
    final int smallHeight = 245;
    final int minHeight = 150;
    final int maxHeight = 170;
    final int adsHeight = 103;
    /**
     * Counts taps on the background image for the life of this object and is never reset, so
     * onClickContainer acts on the second tap and on every tap after it.
     */
    int tapCount = 0;

    /**
     * Any exception is logged and swallowed, so a failed show leaves no dialog on screen and the
     * listener is called at once. The shown-today mark and the turn-off count are updated only after
     * show() succeeds.
     */
    public void show(final Context context, final Address address, WeatherEntity weatherEntity, DialogInterface.OnDismissListener listener) {
        try {
            // Kept in fields because bindWeather, the size helpers and the click handlers all read
            // them later.
            this.context = context;
            this.address = address;
            this.weather = weatherEntity;

            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.view_weather_news, null);
            // Assigns every @BindView field and the four click handlers, so it must run before any
            // view is touched below.
            unbinder = ButterKnife.bind(this, view);

            {
                // Link text is a white description, a space, then the settings label in blue,
                // rendered as HTML.
                HtmlBuilder html = new HtmlBuilder();
                html.font().color(Color.WHITE).text(context.getString(R.string.lbl_turn_off_feature_description)).close().text(" ");
                html.close().font().color(Color.parseColor("#42A8D0")).text(context.getString(R.string.lbl_app_settings)).close();
                // From API 24 the one-argument Html.fromHtml is deprecated, so the mode flag is
                // passed there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    tvLinkToAppSettings.setText(Html.fromHtml(html.toString(), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    tvLinkToAppSettings.setText(Html.fromHtml(html.toString()));
                }
            }

            dialog = new Dialog(this.context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Back key and outside touches cannot close the card, so only the handlers below or
            // dismiss() end it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setContentView(view);
            // API 26 and later accept only TYPE_APPLICATION_OVERLAY for windows over other apps,
            // and older releases use TYPE_SYSTEM_ALERT. Without the overlay permission
            // dialog.show() throws and the catch below reports the dismissal.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            // Fires when a click handler closes the card; dismiss() removes it first, so closing
            // from outside gives no callback.
            dialog.setOnDismissListener(listener);

            // Copies the window's current attributes, then asks for full width, height wrapped to
            // the content, and centring.
            final WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(layoutParams);

            // Filled before show() so the card never appears empty. If binding fails,
            // dismissIfShowing sets dialog to null, dialog.show() then throws
            // NullPointerException, and the catch calls the listener with null.
            bindWeather(weatherEntity);
            dialog.show();

            // Set only after a successful show, and adjustBackgroundHeight reads this visibility.
            // Because the count below rises on each show, the hint appears on the first ten shows
            // (counts 0 to 9).
            if (WeatherNewsHelper.shouldShowTurnOffDescription(this.context)) {
                llTurnOffFeature.setVisibility(View.VISIBLE);
            } else {
                llTurnOffFeature.setVisibility(View.GONE);
            }

            WeatherNewsHelper.incrementTurnOffCount(this.context);
            WeatherNewsHelper.markShownToday(this.context);
        } catch (Exception e) {
            DebugLog.loge(e);
            // dialog may still be null here, either because the failure came before it was created
            // or because a failed bind dropped it, so the listener must accept null.
            listener.onDismiss(dialog);
        }
    }

    /**
     * Removes the listener before closing so the caller is not called back. The dialog field stays
     * set, unlike in dismissIfShowing.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.setOnDismissListener(null);
            dialog.dismiss();
        }
    }

    /**
     * unbinder is not cleared, so a second call reaches the binding's once-only guard and throws
     * IllegalStateException.
     */
    public void unbind() {
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    /**
     * A null AdView changes nothing. Otherwise the background grows by 103 dp, for example to 275
     * + 103 = 378 dp with the hint visible or 245 + 103 = 348 dp without it.
     */
    public void showAds(AdView mAdView) {
        if (mAdView != null) {
            AdHelper.addAdView(llAdsWeatherNews, mAdView);
            adjustBackgroundHeight(adsHeight);
        }
    }

    /**
     * value is extra height in dp added to the base height. A failure, such as views already
     * cleared by unbind, is printed and ignored.
     */
    public void adjustBackgroundHeight(int value) {
        try {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivBackgroundWeatherNews.getLayoutParams();
            int height = smallHeight;
            // Follows the hint as shown; its count may have moved on since.
            if (llTurnOffFeature.getVisibility() == View.VISIBLE) {
                height = largeHeight;
            }
            layoutParams.height = UtilsLib.convertDPtoPixel(context, height + value);
            ivBackgroundWeatherNews.setLayoutParams(layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the turn-off count before show() increments it, so the choice of 275 or 245 dp matches
     * the hint visibility that show() sets afterwards. The card width is fixed at 326 dp.
     */
    private void updateLayoutSizes() {
        int height = smallHeight;
        if (WeatherNewsHelper.shouldShowTurnOffDescription(context)) {
            height = largeHeight;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) llContentNews.getLayoutParams();
        layoutParams.height = UtilsLib.convertDPtoPixel(context, height);
        llContentNews.setLayoutParams(layoutParams);
        layoutParams = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
        layoutParams.width = UtilsLib.convertDPtoPixel(context, contentWidth);
        containerWeatherNews.setLayoutParams(layoutParams);
    }

    @SuppressLint("DefaultLocale")
    public void bindWeather(WeatherEntity weatherEntity) {
        DebugLog.loge("");
        // Runs outside the try, so a failure here reaches the caller; in show() it ends in the
        // outer catch.
        updateLayoutSizes();
        this.weather = weatherEntity;
        try {
            currently = weatherEntity.getCurrently();
            // Can return null, and then the first temperature read below throws and the outer
            // catch closes the card.
            DataDay todayData = getTodayData();
            containerWeatherNews.setVisibility(View.VISIBLE);

            try {
                // Offset text is in hours, so "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms.
                // Unparseable text leaves the previous value.
                float offset = Float.parseFloat(weather.getOffset());
                timezoneOffset = (int) (offset * 60 * 60 * 1000);
            } catch (NumberFormatException e) {
                // Do nothing
            }
            // Both branches replace the parsed value with the zone's current offset, including
            // daylight saving. The device zone is used for the current address and the weather's
            // named zone otherwise. An unknown zone ID makes TimeZone.getTimeZone return GMT,
            // giving 0.
            if (address.isCurrentAddress) {
                TimeZone tz = TimeZone.getDefault();
                int offset = tz.getRawOffset();
                if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                    offset = offset + tz.getDSTSavings();
                }
                if (timezoneOffset != offset) {
                    timezoneOffset = offset;
                }
            } else {
                TimeZone tz = TimeZone.getTimeZone(weather.getTimezone());
                int offset = tz.getRawOffset();
                if (tz.inDaylightTime(Calendar.getInstance().getTime())) {
                    offset = offset + tz.getDSTSavings();
                }
                if (timezoneOffset != offset) {
                    timezoneOffset = offset;
                }
            }

            String icon = currently.getIcon();
            int summaryResId = WeatherUtils.getWeatherIconResource(icon);
            // A summary containing "Humid" shows the humidity image in place of the icon's image.
            if (currently.getSummary().contains("Humid")) {
                summaryResId = R.drawable.humidity;
            }
            int backgroundResId = WidgetBackgrounds.getWidgetBackground(icon);
            // When the dark-background preference is set, it replaces the icon-based background.
            if (SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false)) {
                backgroundResId = R.drawable.dark_widget_bg;
            }
            ivBackgroundWeatherNews.setImageResource(backgroundResId);
            ivSummary.setImageResource(summaryResId);

            tvDate.setText(DateFormatter.getCurrentDate(context, timezoneOffset));
            tvHour.setText(DateFormatter.formatCurrentTime(timezoneOffset, "HH:mm"));
            tvHourType.setText("");
            // With a 12-hour clock the 24-hour text is overwritten and the AM/PM field filled, so
            // the field stays empty only in 24-hour mode.
            if (WeatherUtils.is12HourFormat(context)) {
                tvHour.setText(DateFormatter.formatCurrentTime(timezoneOffset, "hh:mm"));
                tvHourType.setText(DateFormatter.formatCurrentTime(timezoneOffset, "a"));
            }
            tvSummary.setText(WeatherUtils.getLocalizedSummary(currently.getSummary(), context));
            tvAddressName.setText(address.getFormatted_address());

            // Temperatures are treated as Fahrenheit and only converted for Celsius. For example,
            // 68.4 rounds to 68 °F, or converts to (68.4 − 32) × 5/9 ≈ 20.2 and rounds to 20 °C.
            if (WeatherUtils.isFahrenheit(context)) {
                tvTempMax.setText(String.format("%d", Math.round(todayData.getTemperatureMax())));
                tvTempMin.setText(String.format("%d", Math.round(todayData.getTemperatureMin())));
                tvMinTemperature.setText(String.format("%d", Math.round(todayData.getTemperatureMin())));
                tvMaxTemperature.setText(String.format("%d", Math.round(todayData.getTemperatureMax())));
                tvTempMinUnit.setText("F");
                tvTempMaxUnit.setText("F");
            } else {
                tvTempMax.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.fahrenheitToCelsius(todayData.getTemperatureMax()))));
                tvTempMin.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.fahrenheitToCelsius(todayData.getTemperatureMin()))));
                tvMinTemperature.setText(String.format("%d", Math.round(WeatherUtils.fahrenheitToCelsius(todayData.getTemperatureMin()))));
                tvMaxTemperature.setText(String.format("%d", Math.round(WeatherUtils.fahrenheitToCelsius(todayData.getTemperatureMax()))));
                tvTempMinUnit.setText("C");
                tvTempMaxUnit.setText("C");
            }

            String windSpeed = WeatherUtils.formatWindSpeed(context, currently.getWindSpeed());
            String windDirection = WeatherUtils.getWindDirection(currently.getWindBearing(), context);
            tvWind.setText(windSpeed + ", " + windDirection);

            // Builds "(type) NN%". A null probability counts as "0", and "0.5" gives (int)(0.5 ×
            // 100) = 50, so the result reads "(type) 50%". Unparseable text appends 0 instead.
            StringBuilder rainProbabilityBuilder = new StringBuilder();
            rainProbabilityBuilder.append("(");
            rainProbabilityBuilder.append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType()));
            rainProbabilityBuilder.append(")");
            try {
                rainProbabilityBuilder.append(" ");
                rainProbabilityBuilder.append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                rainProbabilityBuilder.append("0");
            }
            rainProbabilityBuilder.append("%");
            tvRainProbability.setText(rainProbabilityBuilder.toString().trim());
        } catch (Exception e) {
            dismissIfShowing();
            e.printStackTrace();
        }
    }

    /**
     * Daily times are in seconds, hence × 1000. A day matches when its date in the weather's zone
     * equals today's date there. With no match the first day is used, and the method returns null
     * when weather is null, the daily list is missing or the list is empty.
     */
    private DataDay getTodayData() {
        if (this.weather != null) {
            try {
                List<DataDay> dataDays = this.weather.getDaily().getData();
                for (int i = 0; i < dataDays.size(); i++) {
                    if (UtilsLib.getDateTimeByTimezone(dataDays.get(i).getTime() * 1000L, weather.getTimezone(), "dd-MM-yyyy")
                            .equals(UtilsLib.getDateTimeByTimezone(System.currentTimeMillis(), weather.getTimezone(), "dd-MM-yyyy"))) {
                        return dataDays.get(i);
                    }
                }
                return dataDays.get(0);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        return null;
    }

    private void stopLockScreenService() {
        // Stops the lock-screen service only if it is running. A failure while stopping is printed
        // and ignored.
        if (WeatherUtils.isServiceRunning(context, ServiceLockScreen.class)) {
            try {
                Intent intent = new Intent(context, ServiceLockScreen.class);
                context.stopService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Closes through dialog.dismiss() with the listener still attached, so the caller's dismiss
     * callback fires.
     */
    private void dismissIfShowing() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Dropped even when not shown yet, so a card whose binding failed is never shown.
            dialog = null;
        }
    }

    /**
     * Starts MainActivity only when BaseApplication reports no visible activity.
     * FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity, and CLEAR_TOP
     * reuses an existing MainActivity in the task.
     */
    private void openMainActivity() {
        stopLockScreenService();
        if (!BaseApplication.isActivityVisible()) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    @OnClick(R.id.iv_background_weather_news)
    void onClickContainer() {
        // The first tap does nothing, and the second and any later tap open the app and close the
        // card.
        tapCount++;
        if (tapCount >= 2) {
            openMainActivity();
            dismissIfShowing();
        }
    }

    @OnClick(R.id.tv_link_app_settings)
    void onOpenAppSettings() {
        // The card closes before the activity starts. When an activity is already visible, only
        // the service stop and the close happen, with no extra and no event.
        stopLockScreenService();
        dismissIfShowing();
        if (!BaseApplication.isActivityVisible()) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
            // Posted after the start request so that an open menu can be shown on the settings
            // screen.
            EventBus.getDefault().post(Event.OPEN_NAV_MENU);
        }
    }

    @OnClick(R.id.btn_got_it)
    void onGotIt() {
        // Closes with the listener kept, so the caller learns of the dismissal.
        dismissIfShowing();
    }

    @OnClick(R.id.btn_more_details)
    void onMoreDetails() {
        // Does the same as a second tap on the background.
        openMainActivity();
        dismissIfShowing();
    }
}
