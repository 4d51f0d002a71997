/*
 * Builds and shows pop-up dialogs that give details of the weather: current conditions, a fuller
 * current-conditions sheet, and one forecast day or hour. Each show method inflates its layout on
 * its first call and keeps the child views in fields of this object. On later calls it refills
 * those same views, detaches the root from any earlier parent, wraps it in a new Dialog sized to
 * full width and centered, and sets the close icon to dismiss that dialog. Units for temperature,
 * time, wind, pressure and precipitation are read from stored preferences on every call, and
 * source temperatures are treated as Fahrenheit and converted only when the Celsius setting is
 * active.
 */
package com.valbevia.weather.forecast.fragments;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.formatting.DateFormatter;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.models.Precipitation;
import com.valbevia.weather.forecast.models.Pressure;
import com.valbevia.weather.forecast.models.WindSpeed;
import com.valbevia.weather.forecast.models.weather.Currently;
import com.valbevia.weather.forecast.models.weather.DataDay;
import com.valbevia.weather.forecast.models.weather.DataHour;
import com.valbevia.weather.forecast.models.weather.WeatherEntity;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.text.DecimalFormat;

/**
 * Keeps one inflated view tree per kind of dialog for the life of the instance; showing the same
 * kind again moves that tree into the newer dialog instead of building a second one.
 */
public class WeatherDialogs {
    private View containerView;
    private ImageView summaryIcon;
    private TextView dateText;
    private TextView summaryText;
    private TextView minTemperatureText;
    private TextView maxTemperatureText;
    private TextView temperatureText;
    private TextView temperatureTypeText;
    private TextView windText;
    private TextView rainProbabilityText;
    private ImageView closeIcon;
    /**
     * Root of the current-conditions layout; it stays null until the first showCurrentlyDialog
     * call, which inflates it and looks up the fields above from it once.
     */
    private View currentlyView;
    private TextView hourText;

    /**
     * Does no setup, because each view tree is created lazily by the show method that needs it.
     */
    public WeatherDialogs() {
    }

    /**
     * Fills the current-conditions layout from currently, takes the day's min and max from today,
     * and opens the result in a new dialog. offsetMillis is passed to DateFormatter for the shown
     * date and clock time. Everything runs inside one try, so a null today or a null field in
     * currently stops the method before the dialog is built.
     */
    public void showCurrentlyDialog(final Context context, Currently currently, int offsetMillis, DataDay today){
        if (currentlyView == null){
            // Inflated with no parent so the view can later become a dialog's content; the cached
            // views keep the context of this first call, even when later calls pass another
            // context.
            currentlyView = LayoutInflater.from(context).inflate(R.layout.dialog_detail_currently,null);
            dateText = currentlyView.findViewById(R.id.tvDate);
            hourText = currentlyView.findViewById(R.id.tvHour);
            temperatureText = currentlyView.findViewById(R.id.tvTemperature);
            temperatureTypeText = currentlyView.findViewById(R.id.tvTypeTemperature);
            maxTemperatureText = currentlyView.findViewById(R.id.tvMaxTemperature);
            minTemperatureText = currentlyView.findViewById(R.id.tvMinTemperature);
            rainProbabilityText = currentlyView.findViewById(R.id.tv_rain_probability);
            windText = currentlyView.findViewById(R.id.tvWind);
            summaryText = currentlyView.findViewById(R.id.tvSummary);
            summaryIcon = currentlyView.findViewById(R.id.iv_summary);
            closeIcon = currentlyView.findViewById(R.id.iv_close_dialog);
            containerView = currentlyView.findViewById(R.id.rl_dialog_container);
        }
        try {
            // A view can have only one parent. When an earlier dialog still holds this one, that
            // parent drops all its children, so setContentView below can attach the view without
            // an IllegalStateException.
            if (currentlyView.getParent() != null) {
                ((ViewGroup) currentlyView.getParent()).removeAllViews();
            }

            // Picks the drawable from the icon code; the summary test below can still override it.
            int iconId = WeatherUtils.getWeatherIconResource(currently.getIcon());

            // Case-sensitive substring test. A summary such as "Humid and Overcast" replaces the
            // icon chosen from the icon code with the humidity drawable.
            if (currently.getSummary().contains("Humid")) {
                            iconId  = R.drawable.humidity;
            }

            summaryIcon.setImageResource(iconId);
            dateText.setText(DateFormatter.getCurrentDate(context,offsetMillis));
                    // Uses the 24-hour pattern unless the 12-hour preference is set, so the same
                    // moment shows as 14:05 or as 02:05 PM.
                    if (!is12HourFormat(context)) {
                hourText.setText(DateFormatter.formatCurrentTime(offsetMillis, "HH:mm"));
            } else {
                                hourText.setText(DateFormatter.formatCurrentTime(offsetMillis, "hh:mm a"));
            }
            summaryText.setText(WeatherUtils.getLocalizedSummary(currently.getSummary(),context));
                    // Source temperatures are Fahrenheit, so this branch only rounds them. The min
                    // and max come from today rather than from currently.
                    if(isFahrenheit(context)) {
                                temperatureText.setText(""+Math.round(currently.getTemperature()));
                                minTemperatureText.setText(""+Math.round(today.getTemperatureMin()));
                                maxTemperatureText.setText(""+Math.round(today.getTemperatureMax()));
                                temperatureTypeText.setText("F");
            }else {
                // A Celsius reading that rounds to 1 through 9 gets a leading zero, so 5 is shown
                // as "05"; 0, negative values and values of 10 or more are shown unpadded. Only
                // the current temperature is padded, never the min or max.
                if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                                    temperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                } else {
                                    temperatureText.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                                }
                                minTemperatureText.setText(""+Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin())));
                                maxTemperatureText.setText(""+Math.round(WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax())));
                                temperatureTypeText.setText("C");
            }
            // Builds "(type) NN%": the localized precipitation type in parentheses, then the
            // probability string times 100 truncated to an int. For example "0.37" gives 37 and
            // "0.999" gives 99.
            StringBuilder sb = new StringBuilder();
            sb.append("(")
                    .append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType()))
                    .append(")");
            try {
                // A null probability is parsed as "0". The space is appended before parsing
                // begins, so an unparseable string still produces "(type) 0%" through the catch.
                sb.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                sb.append(0);
            }
            sb.append("%");
                    // trim strips only outer whitespace, so an empty type name still leaves "()"
                    // in front of the percentage.
                    rainProbabilityText.setText(sb.toString().trim());

            StringBuilder sb2 = new StringBuilder();

                    // The preference is read again for each test, with Kmh as the default. The
                    // values Kmh, Ms, Knot and Fts each select a converter; any other value falls
                    // to the last branch, which shows the unconverted speed labeled with
                    // distance_mi.
                    if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                        sb2.append(String.valueOf(Math.round(WeatherUtils.convertWindSpeedToKmh(currently.getWindSpeed())))).append(" ").append(context.getString(R.string.distance_km));
                    } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                        sb2.append(String.valueOf(Math.round(WeatherUtils.convertWindSpeedToMs(currently.getWindSpeed())))).append(" ").append(context.getString(R.string.distance_ms));
                    } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                        sb2.append(String.valueOf(Math.round(WeatherUtils.convertWindSpeedToKnot(currently.getWindSpeed())))).append(" ").append(context.getString(R.string.distance_knot));
                    } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                        sb2.append(String.valueOf(Math.round(WeatherUtils.convertWindSpeedToFts(currently.getWindSpeed())))).append(" ").append(context.getString(R.string.distance_fts));
                    } else {
                        sb2.append(String.valueOf(Math.round(currently.getWindSpeed()))).append(" ").append(context.getString(R.string.distance_mi));
                    }
                    // The direction text is set first, and a space followed by the speed and its
                    // unit is then appended to the same view.
                    windText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), context));
                    windText.append(" " + sb2);


                    // A new Dialog is created on every call while the content view is reused, so
                    // only the newest dialog holds the view.
                    final Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(currentlyView);
            dialog.show();

                    // Starts from the window's current attributes so that only size and gravity
                    // change: full screen width, the height of the content, and centered.
                    android.view.WindowManager.LayoutParams lp = new android.view.WindowManager.LayoutParams();
                    lp.copyFrom(dialog.getWindow()
                            .getAttributes());
                    lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
                    lp.gravity = Gravity.CENTER;
                    dialog.getWindow()
                            .setAttributes(lp);
                    // The listener is replaced on each call and captures this call's dialog, so
                    // the close icon always dismisses the most recently shown one. A failure while
                    // dismissing is logged, not thrown.
                    closeIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                DebugLog.loge(e);
                            }

                        }
                    });

        } catch (Exception e) {
            // Failures anywhere above end here and are printed. If the failure happens before
            // show, no dialog appears.
            e.printStackTrace();
        }
    }

    /**
     * Root of the detail layout, inflated on the first showWeatherDetailDialog call; the fields
     * below are looked up from it only once.
     */
    private View weatherDetailView;
    private TextView humidityText;
    private TextView chanceOfRainText;
    private TextView precipitationText;
    private TextView apparentTemperatureText;
    private TextView sunriseText;
    private TextView dewPointText;
    private TextView cloudCoverText;
    private TextView uvIndexText;
    private TextView pressureText;
    private TextView sunsetText;
    private TextView moonPhaseText;
    private ImageView weatherIcon;
    private ImageView moonPhaseIcon;
    private ImageView dialogCloseIcon;
    /**
     * Unit label that only the hour branch of showHourlyDetailDialog writes; it is looked up from
     * the item layout.
     */
    TextView typeTemperatureText;
    /**
     * Shows humidity, cloud cover, dew point, apparent temperature, precipitation, pressure, UV
     * index, rain chance, sunrise, sunset and moon phase. Point values come from currently, while
     * sun times and moon phase come from the first entry of weatherEntity's daily data. Any
     * exception, such as an empty daily list or a moon phase that does not parse, is caught and
     * logged, and if it occurs before show no dialog appears.
     */
    public void showWeatherDetailDialog(final Context context, WeatherEntity weatherEntity, Currently currently, int offsetMillis) {
        if (weatherDetailView == null){
            weatherDetailView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail,null);

            humidityText = weatherDetailView.findViewById(R.id.tvHumidity);
            chanceOfRainText = weatherDetailView.findViewById(R.id.tv_chance_of_rain);
            precipitationText = weatherDetailView.findViewById(R.id.tvPrecipitation);
            apparentTemperatureText = weatherDetailView.findViewById(R.id.tvWillHome);
            sunriseText = weatherDetailView.findViewById(R.id.tvSunrise);
            dewPointText = weatherDetailView.findViewById(R.id.tvDewPoint);
            cloudCoverText = weatherDetailView.findViewById(R.id.tvCloudCover);
            uvIndexText = weatherDetailView.findViewById(R.id.tv_uv_index);
            pressureText = weatherDetailView.findViewById(R.id.tvPressure);
            sunsetText = weatherDetailView.findViewById(R.id.tvSunset);
            moonPhaseText = weatherDetailView.findViewById(R.id.tv_moon_phases);
            weatherIcon = weatherDetailView.findViewById(R.id.ivWeatherHome);
            moonPhaseIcon = weatherDetailView.findViewById(R.id.iv_moon_phases);
            dialogCloseIcon = weatherDetailView.findViewById(R.id.iv_close_dialog);

        }
        try {
            if (weatherDetailView.getParent() != null) {
                ((ViewGroup) weatherDetailView.getParent()).removeAllViews();
            }
            // Uses the same icon choice as the current-conditions dialog, including the "Humid"
            // override.
            int iconId = WeatherUtils.getWeatherIconResource(currently.getIcon());

            if (currently.getSummary().contains("Humid")) {
                iconId = R.drawable.humidity;
            }
            // Cloud cover is a fraction turned into a rounded percentage, so 0.456 is shown as
            // 46%. Humidity below is converted the same way.
            cloudCoverText.setText(String.valueOf(Math.round(currently.getCloudCover() * 100)) + "%");
            weatherIcon.setImageResource(iconId);
            humidityText.setText(String.valueOf(Math.round(currently.getHumidity() * 100)) + "%");
            // Dew point and apparent temperature are stored in Fahrenheit and converted only for
            // the Celsius setting. No unit letter is written for them here.
            if (isFahrenheit(context)) {
                dewPointText.setText(String.valueOf(Math.round(currently.getDewPoint())));
                apparentTemperatureText.setText(String.valueOf(Math.round(currently.getApparentTemperature())));
            } else {
                dewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getDewPoint()))));
                apparentTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature()))));
            }
            // Writes at least one integer digit and up to six fraction digits, dropping trailing
            // zeros: 0.25 prints "0.25" and 2.0 prints "2".
            DecimalFormat format = new DecimalFormat("#0.######");
                    // Millimetres is the default. Any other stored value shows the raw intensity
                    // with the inch unit.
                    if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                        precipitationText.setText(format.format(WeatherUtils.convertPrecipitationToMm(currently.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm));

                    } else {
                        precipitationText.setText(format.format(currently.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
                    }
                    // The default is mbar. mmHg and inHg convert the value, while hPa, mbar and
                    // any unknown value show the raw pressure rounded and differ only in the unit
                    // label.
                    if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                        pressureText.setText(String.valueOf(Math.round(WeatherUtils.convertPressureToMmHg(currently.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
                    } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                        pressureText.setText(String.valueOf(Math.round(WeatherUtils.convertPressureToInHg(currently.getPressure()))) + " " + context.getString(R.string.unit_inHg));
                    } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                        pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_hPa));
                    } else {
                        pressureText.setText(String.valueOf(Math.round(currently.getPressure())) + " " + context.getString(R.string.unit_mbar));
                    }
            // The number is truncated but the description is given the full value, so 6.8 is shown
            // as 6 next to the description computed for 6.8.
            int uvIndex = (int) currently.getUvIndex();
                    String uvDesc = WeatherUtils.getUvIndexDescription(context, currently.getUvIndex());
            uvIndexText.setText(uvIndex+" ("+uvDesc+")");
                    StringBuilder sb = new StringBuilder();
            sb.append("(")
                    .append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType()))
                    .append(")");
            try {
                sb.append(" ").append((int) (Float.parseFloat(currently.getPrecipProbability() == null ? "0" : currently.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                sb.append(0);
            }
            sb.append("%");
            chanceOfRainText.setText(sb.toString().trim());
                    // Sun times use the same choice between 24-hour and 12-hour patterns as the
                    // clock in showCurrentlyDialog.
                    if (!is12HourFormat(context)) {
                        // Sun times are in seconds and are multiplied by 1000 to get milliseconds.
                        // The 1000L keeps the product in long arithmetic, so large epoch values do
                        // not wrap around.
                        sunriseText.setText(DateFormatter.formatTime((weatherEntity.getDaily().getData().get(0).getSunriseTime()) * 1000L, offsetMillis, "HH:mm"));
                        sunsetText.setText(DateFormatter.formatTime((weatherEntity.getDaily().getData().get(0).getSunsetTime()) * 1000L, offsetMillis, "HH:mm"));
                    } else {
                        sunriseText.setText(DateFormatter.formatTime((weatherEntity.getDaily().getData().get(0).getSunriseTime()) * 1000L, offsetMillis, "hh:mm a"));
                        sunsetText.setText(DateFormatter.formatTime((weatherEntity.getDaily().getData().get(0).getSunsetTime()) * 1000L, offsetMillis, "hh:mm a"));
                    }
                    // The moon phase is held as a string and is parsed to a double separately for
                    // the name and for the icon.
                    moonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase()), context));
                    moonPhaseIcon.setImageResource(WeatherUtils.getMoonPhaseIcon(Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase())));

                    // As in showCurrentlyDialog, a fresh Dialog takes over the cached view, and
                    // size and gravity are set after show.
                    final Dialog dialog = new Dialog(context);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(weatherDetailView);
            dialog.show();

                    android.view.WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(dialog.getWindow()
                            .getAttributes());
                    lp.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
                    lp.height = android.view.WindowManager.LayoutParams.WRAP_CONTENT;
                    lp.gravity = Gravity.CENTER;
                    dialog.getWindow()
                            .setAttributes(lp);
                    // Rebinds the close icon to this call's dialog, so the newest dialog is the
                    // one dismissed.
                    dialogCloseIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                DebugLog.loge(e);
                            }

                        }
                    });
        } catch (Exception e){
            // Logged through DebugLog, whereas showCurrentlyDialog prints the stack trace instead.
            DebugLog.loge(e);
        }
    }

    // Daily and hourly item views
    TextView summaryItemText;
    TextView timeHourText;
    TextView dateHourlyText;
    TextView hourlyHumidityText;
    TextView hourlyRainChanceText;
    TextView hourlyPrecipitationText;
    TextView windSpeedText;
    TextView windChillText;
    TextView hourlyDewPointText;
    TextView hourlyCloudCoverText;
    TextView hourlyPressureText;
    TextView hourlyTemperatureText;
    TextView minTemperatureItemText;
    TextView maxTemperatureItemText;
    TextView windDirectionText;
    TextView ozoneText;
    TextView dayText;
    TextView uvIndexItemText;
    TextView hourlyMoonPhaseText;
    ImageView weatherIconImage;
    /**
     * Row with the single temperature and its unit. The hour branch shows it and the day branch
     * hides it.
     */
    LinearLayout temperatureLayout;
    /**
     * Row with the min and max temperatures. The day branch shows it and the hour branch hides it.
     */
    LinearLayout minMaxTemperatureLayout;
    View closeImageView;

    /**
     * Root shared by the day and hour variants of the item dialog, inflated on the first
     * showHourlyDetailDialog call.
     */
    private View hourlyItemView;

    /**
     * Shows details for one forecast day when dataDay is not null, otherwise for one hour when
     * dataHour is not null; dataDay wins when both are given. moonPhase is read only by the hour
     * branch, because a day carries its own phase. Nothing here is wrapped in a try, so a null
     * field or an unparseable number propagates to the caller before the dialog is created.
     */
    public void showHourlyDetailDialog(Context context, DataDay dataDay, DataHour dataHour , int offsetMillis, String timeZoneId, String moonPhase){
        if (hourlyItemView == null) {
            hourlyItemView = LayoutInflater.from(context).inflate(R.layout.dialog_weather_detail_item, null);


            summaryItemText = hourlyItemView.findViewById(R.id.tv_summary_item);
            timeHourText = hourlyItemView.findViewById(R.id.tvTimeHour);
            dateHourlyText = hourlyItemView.findViewById(R.id.tvDateHourly);
            hourlyHumidityText = hourlyItemView.findViewById(R.id.tvHumidity);
            hourlyRainChanceText = hourlyItemView.findViewById(R.id.tv_chance_of_rain);
            hourlyPrecipitationText = hourlyItemView.findViewById(R.id.tvPrecipitation);
            windSpeedText = hourlyItemView.findViewById(R.id.tvWidSpeed);
            windChillText = hourlyItemView.findViewById(R.id.tvWillChill);
            hourlyDewPointText = hourlyItemView.findViewById(R.id.tvDewPoint);
            hourlyCloudCoverText = hourlyItemView.findViewById(R.id.tvCloudCover);
            hourlyPressureText = hourlyItemView.findViewById(R.id.tvPressure);
            weatherIconImage = hourlyItemView.findViewById(R.id.ivWeather);
            hourlyTemperatureText = hourlyItemView.findViewById(R.id.tvTemperature);
            minTemperatureItemText = hourlyItemView.findViewById(R.id.tvMinTemperature);
            maxTemperatureItemText = hourlyItemView.findViewById(R.id.tvMaxTemperature);
            windDirectionText = hourlyItemView.findViewById(R.id.tvWindDrect);
            dayText = hourlyItemView.findViewById(R.id.tvDay);
            typeTemperatureText = hourlyItemView.findViewById(R.id.tvTypeTemperature);
            temperatureLayout = hourlyItemView.findViewById(R.id.llTemperature);
            minMaxTemperatureLayout = hourlyItemView.findViewById(R.id.llMinMaxTemperature);
            ozoneText = hourlyItemView.findViewById(R.id.tv_ozone);
            uvIndexItemText = hourlyItemView.findViewById(R.id.tv_uv_index);
            hourlyMoonPhaseText = hourlyItemView.findViewById(R.id.tv_moon_phases);

            closeImageView = hourlyItemView.findViewById(R.id.iv_close_dialog);

        }
        int weatherIconId ;
        // Writes up to five fraction digits, one fewer than the detail dialog: 0.123456 prints
        // "0.12346".
        DecimalFormat precipitationFormat = new DecimalFormat("#0.#####");
        if (dataDay != null ){

            // Day layout: the day label is visible and the min/max row replaces the single
            // temperature row.
            dayText.setVisibility(View.VISIBLE);
            temperatureLayout.setVisibility(View.GONE);
            minMaxTemperatureLayout.setVisibility(View.VISIBLE);

            if (isFahrenheit(context)) {
                // For a day, the apparent-temperature field shows the maximum apparent
                // temperature.
                windChillText.setText(String.valueOf(Math.round(dataDay.getApparentTemperatureMax())));
                hourlyDewPointText.setText(String.valueOf(Math.round(dataDay.getDewPoint())));
                maxTemperatureItemText.setText(String.valueOf(Math.round(dataDay.getTemperatureMax())));
                minTemperatureItemText.setText(String.valueOf(Math.round(dataDay.getTemperatureMin())));
            } else {
                windChillText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getApparentTemperatureMax()))));
                hourlyDewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getDewPoint()))));
                maxTemperatureItemText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax()))));
                minTemperatureItemText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin()))));
            }
                    // Precipitation, pressure and wind below follow the same preference keys,
                    // defaults and fallbacks as the other dialogs, applied to the day's values.
                    if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                        hourlyPrecipitationText.setText(String.valueOf(precipitationFormat.format(WeatherUtils.convertPrecipitationToMm(dataDay.getPrecipIntensity())) + " " + context.getString(R.string.unit_mm)));
                    } else {
                        hourlyPrecipitationText.setText(precipitationFormat.format(dataDay.getPrecipIntensity()) + " " + context.getString(R.string.unit_in));
                    }
                    if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                        hourlyPressureText.setText(String.valueOf(Math.round(WeatherUtils.convertPressureToMmHg(dataDay.getPressure()))) + " " + context.getString(R.string.unit_mmHg));
                    } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                        hourlyPressureText.setText(String.valueOf(Math.round(WeatherUtils.convertPressureToInHg(dataDay.getPressure()))) + " " + context.getString(R.string.unit_inHg));
                    } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                        hourlyPressureText.setText(String.valueOf(Math.round(dataDay.getPressure())) + " " + context.getString(R.string.unit_hPa));
                    } else {
                        hourlyPressureText.setText(String.valueOf(Math.round(dataDay.getPressure())) + " " + context.getString(R.string.unit_mbar));
                    }
                    if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                        windSpeedText.setText(Math.round(WeatherUtils.convertWindSpeedToKmh(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_km));
                    } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                        windSpeedText.setText(Math.round(WeatherUtils.convertWindSpeedToMs(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_ms));
                    } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                        windSpeedText.setText(Math.round(WeatherUtils.convertWindSpeedToKnot(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_knot));
                    } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                        windSpeedText.setText(Math.round(WeatherUtils.convertWindSpeedToFts(dataDay.getWindSpeed())) + " " + context.getString(R.string.distance_fts));
                    } else {
                        windSpeedText.setText(Math.round(dataDay.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
                    }
            // The UV number is truncated while the description gets the full value, as in the
            // detail dialog.
            int uvIndex = (int) dataDay.getUvIndex();
            String uvDesc = WeatherUtils.getUvIndexDescription(context, dataDay.getUvIndex());
            uvIndexItemText.setText(uvIndex+" ("+uvDesc+")");
            // Percentages here are written as "NN %" with a space, while the detail dialog writes
            // "NN%".
            hourlyCloudCoverText.setText(Math.round(dataDay.getCloudCover()*100)+" %");
            String dateHourly = DateFormatter.formatLocalDate(context, dataDay.getTime() * 1000L, offsetMillis);


            summaryItemText.setText(WeatherUtils.getLocalizedSummary(dataDay.getSummary(), context));
            // The day label is made visible but left empty; the date goes into dateHourlyText
            // instead.
            dayText.setText("");
            dateHourlyText.setText(dateHourly);
            // The time pattern comes from WeatherUtils.getTimeFormat here, while the hour branch
            // chooses between the two patterns itself.
            timeHourText.setText(DateFormatter.formatTime(dataDay.getTime() * 1000L, offsetMillis, WeatherUtils.getTimeFormat(context)));
            hourlyHumidityText.setText(String.valueOf(Math.round(dataDay.getHumidity()*100))+" %");
            hourlyTemperatureText.setVisibility(View.GONE);
            windDirectionText.setText(WeatherUtils.getWindDirection(dataDay.getWindBearing(), context));
            // Parses the day's own moon phase string; a value that is not numeric throws
            // NumberFormatException out of this method.
            hourlyMoonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(dataDay.getMoonPhase()), context));
            StringBuilder sb = new StringBuilder();
            sb.append("(")
                    .append(WeatherUtils.getPrecipTypeName(context, dataDay.getPrecipType()))
                    .append(")");
            try {
                sb.append(" ").append((int) (Float.parseFloat(dataDay.getPrecipProbability() == null ? "0" : dataDay.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                sb.append(0);
            }
            sb.append("%");
            hourlyRainChanceText.setText(sb.toString().trim());

            // Ozone is printed exactly as the model returns it, without rounding, followed by the
            // Dobson unit string.
            ozoneText.setText(dataDay.getOzone()+" "+context.getString(R.string.unit_dobson));

            // Same icon choice and "Humid" override as the other dialogs, stored for the shared
            // setImageResource call after the branches.
            int iconId = WeatherUtils.getWeatherIconResource(dataDay.getIcon());

            if (dataDay.getSummary().contains("Humid")) {
                iconId = R.drawable.humidity;
            }
            weatherIconId = iconId;

        } else if (dataHour != null ){

            // Hour layout: the day label is hidden and the single temperature row replaces the
            // min/max row.
            dayText.setVisibility(View.GONE);
            temperatureLayout.setVisibility(View.VISIBLE);
            minMaxTemperatureLayout.setVisibility(View.GONE);

            if (isFahrenheit(context)) {
                hourlyDewPointText.setText(String.valueOf(Math.round(dataHour.getDewPoint())));
                windChillText.setText(String.valueOf(Math.round(dataHour.getApparentTemperature())));
                hourlyTemperatureText.setText(String.valueOf(Math.round(dataHour.getTemperature())));
                typeTemperatureText.setText("F");
            } else {
                hourlyDewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getDewPoint()))));
                windChillText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getApparentTemperature()))));
                hourlyTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(dataHour.getTemperature()))));
                typeTemperatureText.setText("C");
            }
            // Loading of units
                    if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.mmHg.toString())) {
                        hourlyPressureText.setText(String.valueOf(Math.round(WeatherUtils.convertPressureToMmHg(dataHour.getPressure())))+" "+context.getString(R.string.unit_mmHg));
                    } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.inHg.toString())) {
                        hourlyPressureText.setText(String.valueOf(Math.round(WeatherUtils.convertPressureToInHg(dataHour.getPressure())))+" "+context.getString(R.string.unit_inHg));
                    } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).equals(Pressure.hPa.toString())) {
                        hourlyPressureText.setText(String.valueOf(Math.round(dataHour.getPressure()))+" "+context.getString(R.string.unit_hPa));
                    } else {
                        hourlyPressureText.setText(String.valueOf(Math.round(dataHour.getPressure())) +" "+ context.getString(R.string.unit_mbar));
                    }
                    if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).equals(Precipitation.mm.toString())) {
                        hourlyPrecipitationText.setText(String.valueOf(precipitationFormat.format(WeatherUtils.convertPrecipitationToMm(dataHour.getPrecipIntensity()))+" "+context.getString(R.string.unit_mm)));
                    } else {
                        hourlyPrecipitationText.setText(precipitationFormat.format(dataHour.getPrecipIntensity()) +" "+ context.getString(R.string.unit_in));
                    }
                    if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
                        windSpeedText.setText(Math.round(WeatherUtils.convertWindSpeedToKmh(dataHour.getWindSpeed())) +" "+ context.getString(R.string.distance_km));
                    } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
                        windSpeedText.setText(Math.round(WeatherUtils.convertWindSpeedToMs(dataHour.getWindSpeed())) +" "+ context.getString(R.string.distance_ms));
                    } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
                        windSpeedText.setText(Math.round(WeatherUtils.convertWindSpeedToKnot(dataHour.getWindSpeed())) +" "+ context.getString(R.string.distance_knot));
                    } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
                        windSpeedText.setText(Math.round(WeatherUtils.convertWindSpeedToFts(dataHour.getWindSpeed())) +" "+ context.getString(R.string.distance_fts));
                    } else {
                        windSpeedText.setText(Math.round(dataHour.getWindSpeed()) +" "+ context.getString(R.string.distance_mi));
                    }

            // Truncates the UV number and passes the full value to the description, like the day
            // branch.
            int uvIndex = (int) dataHour.getUvIndex();
            String uvDesc = WeatherUtils.getUvIndexDescription(context, dataHour.getUvIndex());
            uvIndexItemText.setText(uvIndex+" ("+uvDesc+")");
            // Picks between the 24-hour and 12-hour patterns directly from the preference.
            if (!is12HourFormat(context)) {
                timeHourText.setText(DateFormatter.formatTime(dataHour.getTime() * 1000L, offsetMillis, "HH:mm"));
            } else {
                timeHourText.setText(DateFormatter.formatTime(dataHour.getTime() * 1000L, offsetMillis, "hh:mm a"));
            }
            summaryItemText.setText(WeatherUtils.getLocalizedSummary(dataHour.getSummary(), context));
            dateHourlyText.setText(DateFormatter.formatLocalDate(context, dataHour.getTime() * 1000L, offsetMillis));
            hourlyCloudCoverText.setText(String.valueOf(Math.round(dataHour.getCloudCover() * 100)) +" %");
            hourlyHumidityText.setText(String.valueOf(Math.round(dataHour.getHumidity() * 100)) +" %");
            windDirectionText.setText(WeatherUtils.getWindDirection(dataHour.getWindBearing(), context));
            // An hour carries no moon phase of its own, so the moonPhase string passed by the
            // caller is parsed instead.
            hourlyMoonPhaseText.setText(WeatherUtils.getMoonPhaseName(Double.parseDouble(moonPhase), context));
            StringBuilder sb = new StringBuilder();
            sb.append("(")
                    .append(WeatherUtils.getPrecipTypeName(context, dataHour.getPrecipType()))
                    .append(")");
            try {
                sb.append(" ").append((int) (Float.parseFloat(dataHour.getPrecipProbability() == null ? "0" : dataHour.getPrecipProbability()) * 100));
            } catch (NumberFormatException e) {
                sb.append(0);
            }
            sb.append("%");
            hourlyRainChanceText.setText(sb.toString().trim());

            ozoneText.setText(dataHour.getOzone() +" "+ context.getString(R.string.unit_dobson));


            int iconId = WeatherUtils.getWeatherIconResource(dataHour.getIcon());

            if (dataHour.getSummary().contains("Humid")) {
                iconId = R.drawable.humidity;
            }
            weatherIconId = iconId;
        } else {
            // Fallback icon when neither a day nor an hour is given. In that case no text is
            // written, so the views keep whatever the previous call set.
            weatherIconId = R.drawable.ic_cloudy_max;
        }
        // Every path above assigns weatherIconId, so the icon is always set before the dialog
        // opens.
        weatherIconImage.setImageResource(weatherIconId);

        // Detaches the cached view from any earlier dialog before it becomes the content of the
        // new one.
        if (hourlyItemView.getParent() != null){
            ((ViewGroup)hourlyItemView.getParent()).removeAllViews();
        }


        // A new dialog is created for each call, with the same full-width, centered window
        // attributes as the other dialogs.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(hourlyItemView);

        dialog.show();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow()
                .getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.gravity = Gravity.CENTER;
        dialog.getWindow()
                .setAttributes(lp);
        // Rebinds the close icon to this call's dialog and logs any failure while dismissing it.
        closeImageView.setOnClickListener(view ->
        {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                DebugLog.loge(e);
            }

        });
    }


    /**
     * Reads the temperature flag as a string. Boolean.parseBoolean returns true only for "true" in
     * any letter case, so a missing or different value means Celsius.
     */
    public boolean isFahrenheit(Context context) {
        // false == Celsius
        // true == Fahrenheit
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_TEMPERATURE", context));
    }
    /**
     * Reads the clock flag as a string. Only "true" in any letter case selects 12-hour time; any
     * other value, including a missing one, gives 24-hour time.
     */
    public boolean is12HourFormat(Context context) {
        // false == 24h
        // true == 12h
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

}
