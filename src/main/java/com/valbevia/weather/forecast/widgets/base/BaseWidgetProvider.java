/*
 * Shared base for the weather home-screen widgets: it reacts to size changes, update requests and
 * its own click broadcasts, and gives subclasses formatting, sizing and view-binding helpers.
 * onAppWidgetOptionsChanged saves each widget's maximum height under a key chosen by getRowCount,
 * and the canShow checks later read it to decide what fits. onUpdate refreshes the unit and clock
 * fields, then calls the subclass's updateWidget for each id. Clicks wired by bindPendingIntents
 * come back to the same provider class, and onReceive dispatches them by the action extra that
 * createBroadcastIntent sets; a refresh click starts WidgetService and switches the refresh icon
 * through a partial update.
 */
package com.valbevia.weather.forecast.widgets.base;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.valbevia.weather.forecast.MainActivity;
import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.activities.SettingActivity;
import com.valbevia.weather.forecast.custom.BlurEffect;
import com.valbevia.weather.forecast.utils.AppUtils;
import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.formatting.DateFormatter;
import com.valbevia.weather.forecast.formatting.LocaleHelper;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.formatting.WidgetBackgrounds;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.WindSpeed;
import com.valbevia.weather.forecast.models.weather.WeatherEntity;
import com.valbevia.weather.forecast.service.WidgetService;
import com.valbevia.weather.forecast.widgets.AddressStore;
import com.valbevia.weather.forecast.widgets.WidgetHelper;
import com.valbevia.weather.forecast.widgets.WidgetSettings;
import com.valbevia.weather.forecast.widgets.hourly.WidgetHourlyService;
import com.valbevia.weather.forecast.widgets.transparent.WidgetTransparentDailyService;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.TimeZone;

public abstract class BaseWidgetProvider extends AppWidgetProvider
{
    /**
     * Defaults used until updateFormats runs; it only ever assigns "C"/"F" and "12h"/"24h", and
     * the empty views compare timeFormat against "12h".
     */
    protected String temperatureUnit = "C";
    protected String timeFormat      = "12h";

    /**
     * Number of saved addresses, recomputed in onUpdate before any updateWidget call.
     */
    protected int           addressCount = 0;
    /**
     * Created on the first custom-action broadcast in onReceive; next and previous clicks move the
     * widget through addresses using the class given by getPageClass.
     */
    protected AddressStore pager;

    /**
     * layout id for current implementation
     *
     * @return int layout
     */
    public abstract int getLayoutResource(Context context);
    /**
     * Called by onUpdate once per widget id, after the locale, addressCount and formats have been
     * refreshed; an exception here is printed and the loop goes on with the next id.
     */
    public abstract void updateWidget(Context context, AppWidgetManager manager, int appWidgetId);
    /**
     * Passed to the pager on next and previous clicks.
     */
    public abstract Class getPageClass();


    /**
     * Selects both the preference key and the height thresholds used by the size checks; only 1 to
     * 4 are handled, and any other value stores no height and makes every canShow check return
     * false.
     */
    public abstract int getRowCount();

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        context = LocaleHelper.applyLocale(context);

        // The options bundle must hold the maximum height as an Integer, which the cast unboxes;
        // AppWidgetManager reports this height in dp.
        int maxHeight = (int)newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        if(getRowCount() == 1){

            // Each row count has its own key, so widgets with different row counts keep separate
            // heights; widgets with the same row count share one key, so the most recent resize
            // wins.
            SharedPreference.setInt(context,"APPWIDGET_MAX_HEIGHT_ONE_ROW", maxHeight);

            // These thresholds equal the ones in canShowSetting. Example: a two-row widget
            // reporting 230 stores 230, and since 230 ≥ 224 the tall-enough flag is set true.
            int rowMaxHeightAtCustomAppWidgetMin = 100;

            if (maxHeight >= rowMaxHeightAtCustomAppWidgetMin) {
                WidgetHelper.setTallEnoughForRows(context, true);
            } else {
                WidgetHelper.setTallEnoughForRows(context, false);
            }

        }else if(getRowCount() == 2){

            SharedPreference.setInt(context,"APPWIDGET_MAX_HEIGHT_TWO_ROW", maxHeight);

            int rowMaxHeightAtCustomAppWidgetMin = 224;

            if (maxHeight >= rowMaxHeightAtCustomAppWidgetMin) {
                WidgetHelper.setTallEnoughForRows(context, true);
            } else {
                WidgetHelper.setTallEnoughForRows(context, false);
            }

        }else if(getRowCount() == 3){

            SharedPreference.setInt(context,"APPWIDGET_MAX_HEIGHT_THREE_ROW", maxHeight);

            int rowMaxHeightAtCustomAppWidgetMin = 345;

            if (maxHeight >= rowMaxHeightAtCustomAppWidgetMin) {
                WidgetHelper.setTallEnoughForRows(context, true);
            } else {
                WidgetHelper.setTallEnoughForRows(context, false);
            }

        }else if(getRowCount() == 4){

            SharedPreference.setInt(context,"APPWIDGET_MAX_HEIGHT_FOUR_ROW", maxHeight);

            int rowMaxHeightAtCustomAppWidgetMin = 468;

            if (maxHeight >= rowMaxHeightAtCustomAppWidgetMin) {
                WidgetHelper.setTallEnoughForRows(context, true);
            } else {
                WidgetHelper.setTallEnoughForRows(context, false);
            }

        }

        // All widgets are redrawn so the size checks apply the new height at once.
        WeatherUtils.updateWidgets(context);

        DebugLog.loge("\n---------------\nRow: " + getRowCount() + "\nmaxHeight: " + maxHeight + "\n---------------");

    }

    /**
     * Reads the height stored by onAppWidgetOptionsChanged; the default 1 means a widget that
     * never reported its size fails every threshold. Example: a two-row widget stored at 230
     * passes here (198) and canShowSetting (224) but fails canShowDetails (270).
     */
    protected boolean canShowHeader(Context context){

        String deviceModel = Build.MODEL;

        if(getRowCount() == 1){
            int rowMaxHeightAtCustomAppWidgetMin = 89;
            int currentHeight = SharedPreference.getInt(context,
                    "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1);
            // For one and two rows, devices whose model starts with the listed prefix show the
            // header whatever the stored height.
            return currentHeight >= rowMaxHeightAtCustomAppWidgetMin || deviceModel.startsWith("SM-G950F");
        }else if(getRowCount() == 2){
            int rowMaxHeightAtCustomAppWidgetMin = 198;
            int currentHeight = SharedPreference.getInt(context,
                    "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1);
            return currentHeight >= rowMaxHeightAtCustomAppWidgetMin || deviceModel.startsWith("SM-G950F");
        }else if(getRowCount() == 3){
            int rowMaxHeightAtCustomAppWidgetMin = 308;
            int currentHeight = SharedPreference.getInt(context,
                    "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1);
            return currentHeight >= rowMaxHeightAtCustomAppWidgetMin;
        }else if(getRowCount() == 4){
            int rowMaxHeightAtCustomAppWidgetMin = 417;
            int currentHeight = SharedPreference.getInt(context,
                    "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1);
            return currentHeight >= rowMaxHeightAtCustomAppWidgetMin;
        }

        return false;
    }

    protected boolean canShowSetting(Context context){

        if(getRowCount() == 1){
            int rowMaxHeightAtCustomAppWidgetMin = 100;
            int currentHeight = SharedPreference.getInt(context,
                    "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1);
            return currentHeight >= rowMaxHeightAtCustomAppWidgetMin;
        }else if(getRowCount() == 2){
            int rowMaxHeightAtCustomAppWidgetMin = 224;
            int currentHeight = SharedPreference.getInt(context,
                    "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1);
            return currentHeight >= rowMaxHeightAtCustomAppWidgetMin;
        }else if(getRowCount() == 3){
            int rowMaxHeightAtCustomAppWidgetMin = 345;
            int currentHeight = SharedPreference.getInt(context,
                    "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1);
            return currentHeight >= rowMaxHeightAtCustomAppWidgetMin;
        }else if(getRowCount() == 4){
            int rowMaxHeightAtCustomAppWidgetMin = 468;
            int currentHeight = SharedPreference.getInt(context,
                    "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1);
            return currentHeight >= rowMaxHeightAtCustomAppWidgetMin;
        }

        return false;
    }

    /**
     * Same lookup as canShowHeader with the highest thresholds of the three checks for each row
     * count, so details appear only when the settings icon also fits.
     */
    protected boolean canShowDetails(Context context){

        if(getRowCount() == 1){
            int rowMaxHeightAtCustomAppWidgetMin = 125;
            int currentHeight = SharedPreference.getInt(context,
                    "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1);
            return currentHeight >= rowMaxHeightAtCustomAppWidgetMin;
        }else if(getRowCount() == 2){
            int rowMaxHeightAtCustomAppWidgetMin = 270;
            int currentHeight = SharedPreference.getInt(context,
                    "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1);
            return currentHeight >= rowMaxHeightAtCustomAppWidgetMin;
        }else if(getRowCount() == 3){
            int rowMaxHeightAtCustomAppWidgetMin = 415;
            int currentHeight = SharedPreference.getInt(context,
                    "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1);
            return currentHeight >= rowMaxHeightAtCustomAppWidgetMin;
        }else if(getRowCount() == 4){
            int rowMaxHeightAtCustomAppWidgetMin = 560;
            int currentHeight = SharedPreference.getInt(context,
                    "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1);
            return currentHeight >= rowMaxHeightAtCustomAppWidgetMin;
        }

        return false;
    }

    /**
     * Takes the weekday in the given zone and the localized date shifted by that zone's current
     * offset. The weekday and a comma are prefixed only when the date text does not already begin
     * with that weekday, so it never appears twice. The location argument is a time-zone id, as
     * the empty views pass the default zone's id.
     */
    protected String formatDate(Context context, String location) {
        StringBuilder builder = new StringBuilder();
        long now = System.currentTimeMillis();
        String weekday = WeatherUtils.formatDayOfWeek(now, location, "EEE");
        String date = DateFormatter.formatLocalDate(context, now, TimeZone.getTimeZone(location).getOffset(now));
        if (!date.startsWith(weekday)) {
            builder.append(weekday);
            builder.append(", ");
        }

        builder.append(date);
        return builder.toString().trim();
    }

    protected int getWeatherIconResource(String conditionCode, String iconName)
    {
        int resId = WeatherUtils.getWeatherIconResource(iconName);

        // Any condition code containing "Humid" uses the humidity icon, whatever icon name was
        // given.
        if(conditionCode.contains("Humid"))
            resId = R.drawable.humidity;

        return resId;
    }

    /**
     * Reads the unit preference (Kmh when unset) and compares it against each WindSpeed name in
     * turn; the first match converts, rounds with Math.round and appends its unit label. Example:
     * a converted value of 3.6 prints as "4", a space and the label. A stored unit matching none
     * of them falls to the last branch, which prints the input rounded but unconverted with the
     * miles label.
     */
    protected String formatWindSpeed(Context context, double windSpeed) {
        StringBuilder builder = new StringBuilder();

        if(SharedPreference.getString(context,"WIND_SPEED_UNIT",WindSpeed.Kmh.toString()).
                equals(WindSpeed.Kmh.toString())){
            builder.append(String.valueOf(Math.round(WeatherUtils.convertWindSpeedToKmh(windSpeed))));
            builder.append(" ");
            builder.append(context.getString(R.string.distance_km));
        }else if(SharedPreference.getString(context,"WIND_SPEED_UNIT",WindSpeed.Kmh.toString()).
                equals(WindSpeed.Ms.toString())){
            builder.append(String.valueOf(Math.round(WeatherUtils.convertWindSpeedToMs(windSpeed))));
            builder.append(" ");
            builder.append(context.getString(R.string.distance_ms));
        }else if(SharedPreference.getString(context,"WIND_SPEED_UNIT",WindSpeed.Kmh.toString()).
                equals(WindSpeed.Knot.toString())){
            builder.append(String.valueOf(Math.round(WeatherUtils.convertWindSpeedToKnot(windSpeed))));
            builder.append(" ");
            builder.append(context.getString(R.string.distance_knot));
        }else if(SharedPreference.getString(context,"WIND_SPEED_UNIT",WindSpeed.Kmh.toString()).
                equals(WindSpeed.Fts.toString())){
            builder.append(String.valueOf(Math.round(WeatherUtils.convertWindSpeedToFts(windSpeed))));
            builder.append(" ");
            builder.append(context.getString(R.string.distance_fts));
        }else{
            builder.append(String.valueOf(Math.round(windSpeed)));
            builder.append(" ");
            builder.append(context.getString(R.string.distance_mi));
        }
        return builder.toString().trim();
    }

    protected int getBackgroundResource(Context context, String conditionId) {

        int resId = WidgetBackgrounds.getWidgetBackground(conditionId);

        // When the dark-background preference is on, it replaces the condition-based image for
        // every condition.
        if (SharedPreference.getBoolean(context,"KEY_DARK_BACKGROUND_ENABLE",false)) {
            resId = R.drawable.dark_widget_bg;
        }
        return resId;
    }

    /**
     * Returns milliseconds to add to UTC for the address. The weather offset is in hours: "5.5"
     * gives 5.5 × 3,600,000 = 19,800,000. The current address uses the device zone, others the
     * zone id from the weather data.
     */
    protected int getUtcOffset(Address address, WeatherEntity weatherEntity)
    {
        try{
            //UTC Offset
            int offsetWeather  = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);

            TimeZone tz = null;
            if(address.isCurrentAddress){
                tz = TimeZone.getDefault();
            }
            else
            {
                tz = TimeZone.getTimeZone(weatherEntity.getTimezone());
            }

            // Outside daylight saving time the weather offset is used as is
            boolean in_daylight_time = tz.inDaylightTime(Calendar.getInstance().getTime());
            // During daylight time the result becomes the zone's raw offset plus its DST savings;
            // e.g. 3,600,000 + 3,600,000 = 7,200,000, even if the weather offset said 3,600,000.
            if(in_daylight_time){
                int daylightOffset = tz.getRawOffset() + tz.getDSTSavings();

                if(offsetWeather != daylightOffset){

                    offsetWeather = daylightOffset;
                }
            }

            return offsetWeather;
        }catch (Exception e){
            DebugLog.loge(e);
        }
        return 0;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        // Exits before any work when the app reports itself unavailable, leaving the widgets as
        // they are.
        if (!WeatherUtils.isAppAvailable(context)) {
            return;
        }

        // The localized context is passed on so subclasses resolve strings in the app's chosen
        // language.
        context = LocaleHelper.applyLocale(context);

        addressCount = ApplicationModules.getAddressList(context).size();

        // Must run before the loop, because subclasses read temperatureUnit and timeFormat while
        // building each widget.
        updateFormats(context);

        for (int appWidgetId : appWidgetIds) {
            DebugLog.logd("appWidgetId: " + appWidgetId);

            try {
                updateWidget(context,appWidgetManager, appWidgetId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Wires every clickable view of a widget. Broadcast clicks return to this provider through
     * createBroadcastIntent and are handled in onReceive; activity clicks open SettingActivity or
     * MainActivity directly.
     */
    protected void bindPendingIntents(Context context, RemoteViews rv, int appWidgetId, Address address) {

        PendingIntent nextWidgetPendingIntent     = createBroadcastIntent(context,appWidgetId, "com.valbevia.weather.forecastWIDGET_NEXT");
        PendingIntent previousWidgetPendingIntent = createBroadcastIntent(context,appWidgetId, "com.valbevia.weather.forecastWIDGET_PREVIOUS");
        PendingIntent refreshWidgetPendingIntent  = createBroadcastIntent(context,appWidgetId, "com.valbevia.weather.forecastWIDGET_REFRESH");
        // The animation icon gets action "fake" under id 11; onReceive has no branch for "fake",
        // so taps on the spinning icon do nothing.
        PendingIntent animationWidgetPendingIntent  = createBroadcastIntent(context,11, "fake");
        rv.setOnClickPendingIntent(R.id.iv_next_widget, nextWidgetPendingIntent);
        rv.setOnClickPendingIntent(R.id.iv_previous_widget, previousWidgetPendingIntent);
        rv.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshWidgetPendingIntent);
        rv.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, animationWidgetPendingIntent);

        //Click templates for the hourly/daily list items
        final PendingIntent hourlyNextWidgetActivityPendingIntent     = createBroadcastIntent(context,appWidgetId, "com.valbevia.weather.forecast.WIDGET_HOURLY_NEXT");
        final PendingIntent dailyNextWidgetActivityPendingIntent     = createBroadcastIntent(context,appWidgetId, "com.valbevia.weather.forecast.WIDGET_DAILY_NEXT");
        // List items can fire only through these templates, merged with whatever fill-in intent
        // each item sets, so a row click reaches onReceive with the hourly or daily next action.
        rv.setPendingIntentTemplate(R.id.widget_hourly_list,hourlyNextWidgetActivityPendingIntent);
        rv.setPendingIntentTemplate(R.id.widget_daily_list,dailyNextWidgetActivityPendingIntent);

        bindCalendarAndAlarmIntents(context, rv, appWidgetId);

        Intent openAppIntent = new Intent(context, SettingActivity.class);
        // The widget id as action gives each widget its own PendingIntent, since extras alone do
        // not make PendingIntents distinct.
        openAppIntent.setAction(String.valueOf(appWidgetId));
        openAppIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        openAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The activity PendingIntents share request code FLAG_UPDATE_CURRENT; they stay apart only
        // because the intents differ by class and action.
        PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.rl_widget, openAppPendingIntent);


        // This intent has no per-widget action, so all widgets share one PendingIntent for it; its
        // extras are the same for every widget.
        Intent settingIntent = new Intent(context, MainActivity.class);
        settingIntent.putExtra("OPEN_WIDGET_SETTINGS", "OPEN_WIDGET_SETTINGS");
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent openSettingPendingIntent = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(R.id.iv_widget_setting, openSettingPendingIntent);

        // The settings icon's visibility follows WidgetSettings only, independent of
        // canShowSetting.
        if(WidgetSettings.isShowSettingOnWidget(context)){
            rv.setViewVisibility(R.id.iv_widget_setting,View.VISIBLE);
        }else{
            rv.setViewVisibility(R.id.iv_widget_setting,View.GONE);
        }

    }

    /**
     * Also used by both empty views, so date and time taps work even when no location is shown.
     */
    private void bindCalendarAndAlarmIntents(Context context, RemoteViews rv, int appWidgetId) {
        PendingIntent openCalendarAtCurrentDatePendingIntent  = createBroadcastIntent(context,appWidgetId, "WIDGET_OPEN_CALENDAR");
        PendingIntent openAlarmClockAtCurrentTimePendingIntent  = createBroadcastIntent(context,appWidgetId, "WIDGET_OPEN_ALARM");

        rv.setOnClickPendingIntent(R.id.tv_widget_date, openCalendarAtCurrentDatePendingIntent);
        rv.setOnClickPendingIntent(R.id.tv_widget_hour, openAlarmClockAtCurrentTimePendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts (update, options change,
        // deletion) to their callbacks; the code below handles only broadcasts that carry the
        // custom action extra.
        super.onReceive(context, intent);

        if (intent != null && intent.getExtras() != null) {

            Bundle bundle = intent.getExtras();

            String action = "";
            // Stays -1 when the id extra is absent, and the actions below then run with -1.
            int appWidgetId = -1;

            if(bundle.containsKey("com.valbevia.weather.forecastWIDGET_ACTION")){
                action = String.valueOf(bundle.getString("com.valbevia.weather.forecastWIDGET_ACTION", ""));
            }

            if(bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID))
            {
                appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }

            // At most one branch matches, since each compares against a different string; these
            // strings must equal those passed to createBroadcastIntent.
            if(action.isEmpty() == false) {

                DebugLog.loge("["+appWidgetId+"]: "+action);

                if(pager == null )
                {
                    pager = new AddressStore();
                }

                if (action.equals("com.valbevia.weather.forecastWIDGET_NEXT"))
                {
                    pager.moveNext(context, appWidgetId, getPageClass());
                }
                if (action.equals("com.valbevia.weather.forecastWIDGET_PREVIOUS"))
                {
                    pager.movePrevious(context, appWidgetId, getPageClass());
                }
                if (action.equals("com.valbevia.weather.forecastWIDGET_REFRESH"))
                {
                    // The stored id is used as a name for getAddressByName; the found address's id
                    // is then saved back for the widget before the refresh starts.
                    String addressId = WidgetHelper.getWidgetAddressId(context, appWidgetId);
                    // Marked before the lookup, so the widget shows the refresh animation until the
                    // refresh of this address ends.
                    WidgetHelper.markRefreshing(addressId);

                    DebugLog.loge("address_id: "+addressId);
                    Address tempAddress = ApplicationModules.getAddressByName(context,addressId);

                    // If no saved address matches, no refresh service starts and the refresh icon
                    // is not switched.
                    if(tempAddress != null){
                        WidgetHelper.setWidgetAddressId(appWidgetId,ApplicationModules.getAddressId(tempAddress));

                        startRefreshService(context, tempAddress);
                        updateRefreshState(context, appWidgetId);
                    }

                }

                if (action.equals("com.valbevia.weather.forecast.WIDGET_HOURLY_NEXT"))
                {
                    // The widget id, as text, is added to WidgetHelper's shared pending set before
                    // the redraw is requested, so it is already present when the widget updates.
                    WidgetHelper.hourlyPendingIds.add(String.valueOf(appWidgetId));
                    AppUtils.refreshWidget(context,appWidgetId);
                }

                if (action.equals("com.valbevia.weather.forecast.WIDGET_DAILY_NEXT"))
                {
                    WidgetHelper.dailyPendingIds.add(String.valueOf(appWidgetId));
                    AppUtils.refreshWidget(context,appWidgetId);
                }
                if (action.equals("WIDGET_OPEN_CALENDAR"))
                {
                    // The calendar opens only when the preference is on; otherwise this widget's
                    // settings screen opens.
                    if(WidgetSettings.isOpenCalendarWhenClickDate(context)){
                        AppUtils.openCalendar(context);
                    }else{
                        openSettingsActivity(context, appWidgetId);
                    }

                }
                if(action.equals("WIDGET_OPEN_ALARM")){

                    if(WidgetSettings.isOpenAlarmWhenClickTime(context)){
                        AppUtils.openAlarmClock(context);
                    }else{
                        openSettingsActivity(context, appWidgetId);
                    }
                }

            }
        }
    }

    /**
     * Starts SettingActivity for this widget's address id; NEW_TASK is required because a receiver
     * context is not an activity. Any failure to start is printed and ignored.
     */
    private void openSettingsActivity(Context context, int appWidgetId) {
        try{
            String addressId = WidgetHelper.getWidgetAddressId(context, appWidgetId);

            Intent openAppIntent = new Intent(context, SettingActivity.class);
            openAppIntent.setAction(String.valueOf(appWidgetId));
            openAppIntent.putExtra("KEY_LOCATION_WIDGET", addressId);
            openAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(openAppIntent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Layout for a widget without a location: date in the device zone, clock in the current
     * timeFormat, date and time taps, and a whole-widget tap opening SettingActivity with the
     * widget id. timeFormat keeps its last value, "12h" before updateFormats has run.
     */
    public RemoteViews buildEmptyView(Context context, int appWidgetId)
    {
        RemoteViews emptyViews  = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);

        emptyViews.setTextViewText(R.id.tv_location_not_found, context.getString(R.string.lbl_location_not_found));

        emptyViews.setTextViewText(R.id.tv_widget_date, formatDate(context, TimeZone.getDefault().getID()));
        emptyViews.setImageViewResource(R.id.iv_background_widget_empty, getBackgroundResource(context,""));
        if(timeFormat.equals("12h")){
            emptyViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(),"hh:mm a"));
        }else {
            emptyViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(),"HH:mm"));
        }

        bindCalendarAndAlarmIntents(context, emptyViews, appWidgetId);

        Intent openAppIntent = new Intent(context, SettingActivity.class);
        openAppIntent.setAction( String.valueOf(appWidgetId));
        openAppIntent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        openAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        emptyViews.setOnClickPendingIntent(R.id.rl_widget, openAppPendingIntent);

        return  emptyViews;
    }

    /**
     * Same content as buildEmptyView, but the background is the blurred translucent bitmap at the
     * saved opacity instead of a drawable resource.
     */
    public RemoteViews buildTransparentEmptyView(Context context, int appWidgetId)
    {
        RemoteViews emptyTransparentViews  = new RemoteViews(context.getPackageName(), R.layout.view_widget_transparent_empty);

        emptyTransparentViews.setTextViewText(R.id.tv_location_not_found, context.getString(R.string.lbl_location_not_found));

        emptyTransparentViews.setTextViewText(R.id.tv_widget_date, formatDate(context, TimeZone.getDefault().getID()));
        if(timeFormat.equals("12h")){
            emptyTransparentViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(),"hh:mm a"));
        }else {
            emptyTransparentViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(),"HH:mm"));
        }

        bindCalendarAndAlarmIntents(context, emptyTransparentViews, appWidgetId);

        applyTransparentBackground(context, emptyTransparentViews, appWidgetId, WidgetSettings.getTransparentWidgetOpacity(context));

        Intent openAppIntent = new Intent(context, SettingActivity.class);
        openAppIntent.setAction(String.valueOf(appWidgetId));
        openAppIntent.putExtra( AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        openAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        emptyTransparentViews.setOnClickPendingIntent(R.id.rl_widget, openAppPendingIntent);

        return  emptyTransparentViews;
    }

    @TargetApi(14)
    protected void bindListAdapters(Context context, RemoteViews views, int appWidgetId) {
        Intent dailyIntent = new Intent(context, WidgetTransparentDailyService.class);
        dailyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Storing the intent as its own data Uri makes each widget's intent unequal, because
        // intents are compared without their extras; otherwise the system would treat every
        // widget's adapter intent as the same one and reuse one factory.
        Uri daily_data = Uri.parse(dailyIntent.toUri(Intent.URI_INTENT_SCHEME));
        dailyIntent.setData(daily_data);
        views.setRemoteAdapter(R.id.widget_daily_list, dailyIntent);
        // Both lists fall back to the same empty-state view when their adapter has no items.
        views.setEmptyView(R.id.widget_daily_list, R.id.view_widget_empty);


        Intent hourlyIntent = new Intent(context, WidgetHourlyService.class);
        hourlyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        Uri hourly_data = Uri.parse(hourlyIntent.toUri(Intent.URI_INTENT_SCHEME));
        hourlyIntent.setData(hourly_data);
        views.setRemoteAdapter(R.id.widget_hourly_list, hourlyIntent);
        views.setEmptyView(R.id.widget_hourly_list, R.id.view_widget_empty);

    }

    /**
     * Opacity is a 0–1 fraction mapped to alpha 0–255: 0.05 gives 13, 1 gives 255. The dark
     * gradient is rendered to a bitmap, blurred with radius 50 on its own canvas and set as the
     * background image. Only missing resources are caught and logged.
     */
    protected void applyTransparentBackground(Context context, RemoteViews rv, int appWidgetId, float opacity)
    {
        try
        {
            GradientDrawable g = createGradientDrawable(context,R.color.dark, R.color.dark);
            g.setAlpha(Math.round(255 * opacity));
            Bitmap backgroundImage = BlurEffect.drawableToBitmap(g);
            Canvas canvas = new Canvas(backgroundImage);
            BlurEffect blurer = new BlurEffect( backgroundImage );
            blurer.setRadius( 50 );
            blurer.draw(canvas);
            rv.setImageViewBitmap(R.id.iv_background_widget, backgroundImage);

        }catch (Resources.NotFoundException e)
        {
            DebugLog.loge(e);
        }
    }

    /**
     * Its caller passes the same color for both ends, so the gradient is a solid fill.
     */
    private GradientDrawable createGradientDrawable(Context context, int startColor, int endColor){
        return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] {  ContextCompat.getColor(context,startColor), ContextCompat.getColor(context,endColor)});
    }

    /**
     * Copies the app's 12/24-hour and Fahrenheit settings into the fields read while widgets are
     * built.
     */
    protected void updateFormats(Context context){
        //Get App's Time Format
        if(WeatherUtils.is12HourFormat(context))
        {
            timeFormat = "12h";
        }else{
            timeFormat = "24h";
        }

        //Get App's Temperature Unit
        if(WeatherUtils.isFahrenheit(context))
        {
            temperatureUnit = "F";

        }else{

            temperatureUnit = "C";
        }
    }
    
    /**
     * The explicit target is the concrete subclass, so clicks return to the provider that built
     * the widget. All these intents use request code 0; the action, the name plus the widget id
     * ("WIDGET_OPEN_CALENDAR" for widget 42 becomes "WIDGET_OPEN_CALENDAR42"), keeps them apart,
     * while onReceive reads the plain name from the extra.
     */
    protected PendingIntent createBroadcastIntent(Context context,int appWidgetId,String action)
    {
        Intent intent = new Intent(context, this.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.valbevia.weather.forecastWIDGET_ACTION", action);

        intent.setAction(action+String.valueOf(appWidgetId));

        // FLAG_UPDATE_CURRENT keeps one PendingIntent per action and widget, and it replaces the
        // extras when the intent is rebuilt.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Hands the address id and the refresh marker extra to WidgetService.start; any failure,
     * including resolving the address id, is logged and no service starts.
     */
    protected void startRefreshService(Context context, Address address)
    {
        try
        {
            String addressId = ApplicationModules.getAddressId(address);

            DebugLog.loge("");

            Intent i = new Intent(context, WidgetService.class);
            i.putExtra("com.valbevia.weather.forecastWIDGET_REFRESH", "com.valbevia.weather.forecastWIDGET_REFRESH");
            i.putExtra("ADDRESS_ID", addressId);
            WidgetService.start(context, i);

        }catch (Exception ex){
            DebugLog.loge(ex);
        }
    }

    protected void updateRefreshState(Context context, int appWidgetId)
    {
        // Builds a fresh layout holding only the refresh icon visibility; a partial update applies
        // just these two changes and keeps the rest of the widget.
        RemoteViews rv  = new RemoteViews(context.getPackageName(), getLayoutResource(context));

        // The animated icon shows while WidgetHelper reports this widget as refreshing and the
        // static one otherwise, so exactly one of the two is visible.
        if(WidgetHelper.isWidgetRefreshing(appWidgetId))
        {
            rv.setViewVisibility(R.id.iv_refresh_widget,View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation,View.VISIBLE);
        }else
        {
            rv.setViewVisibility(R.id.iv_refresh_widget,View.VISIBLE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);

    }
}
