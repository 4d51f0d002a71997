/*
 * Fills list rows with weather details for either hourly or daily forecasts, picking the data list
 * by comparing viewMode with the WeatherConstants mode strings. getView inflates a row once,
 * caches its views in a DetailViewHolder kept as the view's tag, and on every bind writes text
 * from a DataHour or DataDay. Temperatures are converted from Fahrenheit unless useFahrenheit is
 * set, and the precipitation and pressure units are read from SharedPreference on each bind.
 * Tapping a row's detail item opens a WeatherDialogs dialog for that row's item. After binding,
 * refreshDetailVisibility hides the detail block and posts a check that shows it again once any
 * detail text has content.
 */
package com.valbevia.weather.forecast.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.formatting.DateFormatter;
import com.valbevia.weather.forecast.formatting.LocaleHelper;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.fragments.WeatherDialogs;
import com.valbevia.weather.forecast.models.Precipitation;
import com.valbevia.weather.forecast.models.Pressure;
import com.valbevia.weather.forecast.models.weather.DataDay;
import com.valbevia.weather.forecast.models.weather.DataHour;
import com.valbevia.weather.forecast.weather.WeatherConstants;
import com.utility.SharedPreference;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class DailyDetailsAdapter extends BaseAdapter {
    private Context context;
    /**
     * Chooses the list that getCount, getItem and getView read: the daily string selects dayItems,
     * and any other value selects hourItems for counting.
     */
    private String viewMode;
    /**
     * Elements are cast to DataHour when bound or clicked in hourly mode, so they must be DataHour
     * there or a ClassCastException is thrown.
     */
    private ArrayList<Object> hourItems;
    /**
     * Elements are cast to DataDay in daily mode, in the same way as hourItems.
     */
    private ArrayList<Object> dayItems;
    /**
     * Created on the first click of any row and reused by later clicks.
     */
    private WeatherDialogs weatherDialogs;
    /**
     * Passed to DateFormatter for clock times and dates, and to the detail dialog.
     */
    private int timeZoneOffset = 0;
    /**
     * Used for the weekday name of daily rows and passed to the detail dialog.
     */
    private String timeZoneId = "";
    /**
     * Parsed with Double.parseDouble when an hourly row binds, so it must hold a number; the
     * default "0" parses to 0.0.
     */
    private String moonPhase = "0";
    private boolean useFahrenheit;
    private boolean use12HourClock;

    /**
     * The lists are kept as the same references, so changes made to them later show up on the next
     * bind.
     */
    public DailyDetailsAdapter(Context context, ArrayList<Object> listHours,
                               ArrayList<Object> listDays, String timeZoneId, int offset, String viewMode, boolean useFahrenheit, boolean use12HourClock) {
        this.context = context;
        this.hourItems = listHours;
        this.dayItems = listDays;
        this.timeZoneOffset = offset;
        this.timeZoneId = timeZoneId;
        this.viewMode = viewMode;
        this.useFahrenheit = useFahrenheit;
        this.use12HourClock = use12HourClock;
    }

    /**
     * Only hourly rows bound after this call and dialogs opened after it see the new value; rows
     * already on screen keep their text until they are bound again.
     */
    public void setMoonPhase(String moonPhase) {
        this.moonPhase = moonPhase;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final DetailViewHolder holder;
        int iconID;
        // A recycled view is returned as is; ret is replaced only when a new row is inflated.
        View ret = view;

        int viewType = getItemViewType(position);

        if (viewType == 1) {
            //void space
            if (view == null) {
                holder = new DetailViewHolder();

            } else {
                holder = (DetailViewHolder) view.getTag();
            }

            holder.container.setBackgroundDrawable(null);
        } else {
            //existing space
            if (view == null) {
                holder = new DetailViewHolder();
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Passing false uses the parent for layout parameters without attaching the row,
                // because the list attaches the returned view itself.
                ret = layoutInflater.inflate(R.layout.item_list_details_wethear, parent, false);
                holder.timeText = ret.findViewById(R.id.tvTimeHour);
                holder.dateText = ret.findViewById(R.id.tvDateHourly);
                holder.humidityText = ret.findViewById(R.id.tvHumidity);
                holder.chanceOfRainText = ret.findViewById(R.id.tv_chance_of_rain);
                holder.precipitationText = ret.findViewById(R.id.tvPrecipitation);
                holder.windSpeedText = ret.findViewById(R.id.tvWidSpeed);
                holder.windChillText = ret.findViewById(R.id.tvWillChill);
                holder.dewPointText = ret.findViewById(R.id.tvDewPoint);
                holder.cloudCoverText = ret.findViewById(R.id.tvCloudCover);
                holder.ozoneText = ret.findViewById(R.id.tv_ozone);
                holder.pressureText = ret.findViewById(R.id.tvPressure);
                holder.weatherIcon = ret.findViewById(R.id.ivWeather);
                holder.temperatureText = ret.findViewById(R.id.tvTemperature);
                holder.minTemperatureText = ret.findViewById(R.id.tvMinTemperature);
                holder.maxTemperatureText = ret.findViewById(R.id.tvMaxTemperature);
                holder.windDirectionText = ret.findViewById(R.id.tvWindDrect);
                holder.dayText = ret.findViewById(R.id.tvDay);
                holder.summaryText = ret.findViewById(R.id.tv_summary_item);
                holder.unitLabel = ret.findViewById(R.id.tvTypeTemperature);
                holder.temperatureLayout = ret.findViewById(R.id.llTemperature);
                holder.minMaxTemperatureLayout = ret.findViewById(R.id.llMinMaxTemperature);
                holder.uvIndexText = ret.findViewById(R.id.tv_uv_index);
                holder.moonPhasesText = ret.findViewById(R.id.tv_moon_phases);
                holder.backgroundImage = ret.findViewById(R.id.img_background);
                holder.blurView = ret.findViewById(R.id.img_blur);
                holder.detailLayout = ret.findViewById(R.id.ll_detail_weather_item);
                holder.detailItemView = ret.findViewById(R.id.tv_detail_weather_item);
                // The tag lets a recycled view give back its holder, so findViewById runs only
                // once per inflated row.
                ret.setTag(holder);
            } else {
                holder = (DetailViewHolder) view.getTag();
            }
            // Rows are recycled, so the blur and detail views are reset on every bind before the
            // mode branches set their own fields.
            holder.blurView.setVisibility(View.GONE);
            holder.detailLayout.setVisibility(View.GONE);
            holder.dateText.setVisibility(View.VISIBLE);
            // Prints up to three decimals with at least one integer digit, for example 0.12345 as
            // "0.123", 2.5 as "2.5" and 3.0 as "3".
            DecimalFormat df = new DecimalFormat("#0.###");

            // The listener is set again on every bind so that a recycled view opens the dialog for
            // its current position rather than the one it first showed.
            holder.detailItemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (weatherDialogs == null)
                        weatherDialogs = new WeatherDialogs();
                    DataHour hours = null;
                    DataDay days = null;
                    // The mode and the item are read when the click happens, and the item for the
                    // other mode is passed as null.
                    if (viewMode.equals(WeatherConstants.MODE_HOURLY)) {
                        hours = (DataHour) hourItems.get(position);

                    } else if (viewMode.equals(WeatherConstants.MODE_DAILY)) {
                        days = (DataDay) dayItems.get(position);
                    }
                    weatherDialogs.showHourlyDetailDialog(context,
                            days, hours, timeZoneOffset, timeZoneId, moonPhase);
                }
            });


            StringBuilder windDirection = new StringBuilder();
            windDirection.append(context.getString(R.string.details_weather_wind_direct))
                    .append(" ");
            StringBuilder rainProbability = new StringBuilder();
            rainProbability.append(context.getString(R.string.lbl_rain_probability))
                    .append(" ");
            // This local builder hides the moonPhase field, so the field is reached through
            // this.moonPhase further down.
            StringBuilder moonPhase = new StringBuilder();
            moonPhase.append(context.getString(R.string.lbl_moon_phases))
                    .append(" ");
			// The summary is shown only when the current locale's language starts with "en" or
			// "vi", and hidden for every other language.
			if (!LocaleHelper.currentLocale(context.getResources()).getLanguage().startsWith("en") && 
					!LocaleHelper.currentLocale(context.getResources()).getLanguage().startsWith("vi"))  {
				holder.summaryText.setVisibility(View.GONE);
			} else {
				holder.summaryText.setVisibility(View.VISIBLE);
			}
            //hiện thời tiết theo giờ
            if (viewMode.equals(WeatherConstants.MODE_HOURLY)) {
                DataHour hours = (DataHour) hourItems.get(position);
                holder.dayText.setVisibility(View.GONE);
                holder.temperatureLayout.setVisibility(View.VISIBLE);
                holder.minMaxTemperatureLayout.setVisibility(View.GONE);

                //rain probability
                rainProbability.append("(");
                rainProbability.append(WeatherUtils.getPrecipTypeName(context, hours.getPrecipType()))
                        .append(")");
                // A fraction such as "0.5" becomes 50 and gives text like "label (type) 50%"; the
                // int cast truncates instead of rounding, and a null value counts as 0.
                try {
                    String pro = (hours.getPrecipProbability() == null) ? "0" : hours.getPrecipProbability();
                    // The space is appended before the parse runs, so a value that does not parse
                    // still ends with " 0%" through the catch.
                    rainProbability.append(" ").append((int) (Float.parseFloat(pro) * 100));
                } catch (NumberFormatException exception) {
                    rainProbability.append("0");
                }
                rainProbability.append("%");

                holder.summaryText.setText(WeatherUtils.getLocalizedSummary(hours.getSummary(), context));

                // In this adapter Fahrenheit values are shown as given and the Celsius path
                // converts, as in HourlyForecastAdapter.
                if (useFahrenheit) {
                    holder.dewPointText.setText(String.valueOf(Math.round(hours.getDewPoint())));
                    holder.temperatureText.setText(String.valueOf(Math.round(hours.getTemperature())));
                    holder.unitLabel.setText("F");
                    holder.windChillText.setText(String.valueOf(Math.round(hours.getApparentTemperature())));
                } else {
                    holder.dewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hours.getDewPoint()))));
                    holder.temperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hours.getTemperature()))));
                    holder.unitLabel.setText("C");
                    holder.windChillText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hours.getApparentTemperature()))));
                }

                // A missing preference defaults to the mm name and takes the converted branch; any
                // other stored value prints the raw intensity with the inch label.
                if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).
                        equals(Precipitation.mm.toString())) {
                    holder.precipitationText.setText(String.valueOf(df.format(WeatherUtils.convertPrecipitationToMm(hours.getPrecipIntensity()))
                            + " " + context.getString(R.string.unit_mm)));
                } else {
                    holder.precipitationText.setText(df.format(hours.getPrecipIntensity()) + " " +
                            context.getString(R.string.unit_in));
                }

                String strWind = context.getString(R.string.details_weather_wind_speed);
                String unitWind = WeatherUtils.formatWindSpeed(context, hours.getWindSpeed());
                holder.windSpeedText.setText(strWind + " " + unitWind);

                // A missing preference ends up as mbar.
                if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).
                        equals(Pressure.mmHg.toString())) {
                    holder.pressureText.setText(String.valueOf(Math.round(WeatherUtils.convertPressureToMmHg(hours.getPressure())))
                            + " " + context.getString(R.string.unit_mmHg));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).
                        equals(Pressure.inHg.toString())) {
                    holder.pressureText.setText(String.valueOf(Math.round(WeatherUtils.convertPressureToInHg(hours.getPressure())))
                            + " " + context.getString(R.string.unit_inHg));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString())
                        .equals(Pressure.hPa.toString())) {
                    holder.pressureText.setText(String.valueOf(Math.round(hours.getPressure())) +
                            " " + context.getString(R.string.unit_hPa));
                } else {
                    holder.pressureText.setText(String.valueOf(Math.round(hours.getPressure()))
                            + " " + context.getString(R.string.unit_mbar));
                }

                // The index is truncated for the number, so 6.8 shows as 6, while the description
                // is chosen from the unrounded value.
                int uvIndex = (int) hours.getUvIndex();
                String uvDescription = WeatherUtils.getUvIndexDescription(context, hours.getUvIndex());
                holder.uvIndexText.setText(uvIndex + " (" + uvDescription + ")");

                // Times are in seconds and are multiplied into milliseconds; the long literal
                // makes the product long.
                if (!use12HourClock)
                    holder.timeText.setText(DateFormatter.formatTime(hours.getTime() * 1000L, timeZoneOffset, "HH:mm"));
                else
                    holder.timeText.setText(DateFormatter.formatTime(hours.getTime() * 1000L, timeZoneOffset, "hh:mm a"));

                holder.dateText.setText(DateFormatter.formatLocalDate(context, hours.getTime() * 1000L, timeZoneOffset));

                // Cloud cover and humidity are fractions, so 0.42 is shown as "42 %".
                holder.cloudCoverText.setText(Math.round(hours.getCloudCover() * 100.0) + " %");
                holder.humidityText.setText(Math.round(hours.getHumidity() * 100.0) + " %");
                holder.ozoneText.setText(hours.getOzone() + " " + context.getString(R.string.unit_dobson));
                iconID = WeatherUtils.getWeatherIconResource(hours.getSummary(), hours.getIcon(), true);
                windDirection.append(WeatherUtils.getWindDirection(hours.getWindBearing(), context));
                // Hourly rows take the phase set through setMoonPhase, while daily rows use each
                // day's own value.
                moonPhase.append(WeatherUtils.getMoonPhaseName(Double.parseDouble(this.moonPhase), context));
            } else {
                // Placeholder icon for modes other than hourly; daily rows replace it below, and
                // any other mode keeps it and leaves the text fields unset.
                iconID = R.drawable.ic_cloudy_max;
            }
            //Hiển thị thời tiết theo ngày
            if (viewMode.equals(WeatherConstants.MODE_DAILY)) {
                //display daily mode
                DataDay days = (DataDay) dayItems.get(position);
                // The daily layout shows the min/max pair in place of the single temperature
                // block.
                holder.dayText.setVisibility(View.VISIBLE);
                holder.temperatureLayout.setVisibility(View.GONE);
                holder.minMaxTemperatureLayout.setVisibility(View.VISIBLE);
                //rain probability
                rainProbability.append("(");
                rainProbability.append(WeatherUtils.getPrecipTypeName(context, days.getPrecipType()))
                        .append(")");
                try {
                    String pro = (days.getPrecipProbability() == null) ? "0" : days.getPrecipProbability();
                    rainProbability.append(" ").append((int) (Float.parseFloat(pro) * 100));
                } catch (NumberFormatException exception) {
                    rainProbability.append("0");
                }
                rainProbability.append("%");
                holder.summaryText.setText(WeatherUtils.getLocalizedSummary(days.getSummary(), context));

                // Wind chill in daily mode shows the day's maximum apparent temperature.
                if (useFahrenheit) {
                    holder.windChillText.setText(String.valueOf(Math.round(days.getApparentTemperatureMax())));
                    holder.dewPointText.setText(String.valueOf(Math.round(days.getDewPoint())));
                    holder.maxTemperatureText.setText(String.valueOf(Math.round(days.getTemperatureMax())));
                    holder.minTemperatureText.setText(String.valueOf(Math.round(days.getTemperatureMin())));
                } else {
                    holder.windChillText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(days.getApparentTemperatureMax()))));
                    holder.dewPointText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(days.getDewPoint()))));
                    holder.maxTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(days.getTemperatureMax()))));
                    holder.minTemperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(days.getTemperatureMin()))));
                }

                if (SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString()).
                        equals(Precipitation.mm.toString())) {
                    holder.precipitationText.setText(String.valueOf(df.format(WeatherUtils.convertPrecipitationToMm(days.getPrecipIntensity()))
                            + " " + context.getString(R.string.unit_mm)));
                } else {
                    holder.precipitationText.setText(df.format(days.getPrecipIntensity()) + " " +
                            context.getString(R.string.unit_in));
                }

                String strWind = context.getString(R.string.details_weather_wind_speed);
                String unitWind = WeatherUtils.formatWindSpeed(context, days.getWindSpeed());
                holder.windSpeedText.setText(strWind + " " + unitWind);
                // An unset pressure preference falls through to the mbar label.
                if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).
                        equals(Pressure.mmHg.toString())) {
                    holder.pressureText.setText(String.valueOf(Math.round(WeatherUtils.convertPressureToMmHg(days.getPressure())))
                            + " " + context.getString(R.string.unit_mmHg));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).
                        equals(Pressure.inHg.toString())) {
                    holder.pressureText.setText(String.valueOf(Math.round(WeatherUtils.convertPressureToInHg(days.getPressure())))
                            + " " + context.getString(R.string.unit_inHg));
                } else if (SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString()).
                        equals(Pressure.hPa.toString())) {
                    holder.pressureText.setText(String.valueOf(Math.round(days.getPressure()))
                            + " " + context.getString(R.string.unit_hPa));
                } else {
                    holder.pressureText.setText(String.valueOf(Math.round(days.getPressure()))
                            + " " + context.getString(R.string.unit_mbar));
                }

                int uvIndex = (int) days.getUvIndex();
                String uvDescription = WeatherUtils.getUvIndexDescription(context, days.getUvIndex());
                holder.uvIndexText.setText(uvIndex + " (" + uvDescription + ")");
                holder.cloudCoverText.setText(Math.round(days.getCloudCover() * 100.0) + " %");
                // Daily rows swap the meaning of the fields: dateText gets the weekday name in
                // timeZoneId, timeText gets the local date, and dayText is emptied.
                String day = WeatherUtils.formatDayOfWeek(days.getTime() * 1000L, timeZoneId, "EEEE");
                holder.dayText.setText("");
                holder.dateText.setText(day);
                holder.timeText.setText(DateFormatter.formatLocalDate(context, days.getTime() * 1000L, timeZoneOffset));
                holder.humidityText.setText(Math.round(days.getHumidity() * 100.0) + " %");
                holder.temperatureText.setVisibility(View.GONE);
                holder.ozoneText.setText(days.getOzone() + " " + context.getString(R.string.unit_dobson));
                iconID = WeatherUtils.getWeatherIconResource(days.getSummary(), days.getIcon(), true);
                windDirection.append(WeatherUtils.getWindDirection(days.getWindBearing(), context));
                // Parsed from the day's own string, so a value that is not a number throws
                // NumberFormatException here.
                moonPhase.append(WeatherUtils.getMoonPhaseName(Double.parseDouble(days.getMoonPhase()), context));
            }
            // Runs after both mode branches, so the icon and the three label builders are written
            // even for a mode that matched neither branch.
            holder.weatherIcon.setImageResource(iconID);
            holder.windDirectionText.setText(windDirection.toString().trim());
            holder.chanceOfRainText.setText(rainProbability.toString().trim());
            holder.moonPhasesText.setText(moonPhase.toString().trim());
        }

        // Runs on every bind, so each recycled row rechecks whether its detail block has anything
        // to show.
        refreshDetailVisibility(holder);
        return ret;
    }

    /**
     * Hides the detail layout at once, then posts a Runnable to the Handler of the calling
     * thread's Looper, so the check runs after the current bind has finished. The block is shown
     * again when WeatherUtils.hasText reports content for at least one of the listed text views.
     */
    public void refreshDetailVisibility(final DetailViewHolder holder) {
        // A null holder has nothing to update, so the method returns before any view or Handler is
        // touched.
        if (holder == null) return;
        //Hide the detail layout until a field is known to have content
        holder.detailLayout.setVisibility(View.GONE);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (WeatherUtils.hasText(holder.humidityText) ||
                        WeatherUtils.hasText(holder.chanceOfRainText) ||
                        WeatherUtils.hasText(holder.precipitationText) ||
                        WeatherUtils.hasText(holder.windSpeedText) ||
                        WeatherUtils.hasText(holder.windChillText) ||
                        WeatherUtils.hasText(holder.dewPointText) ||
                        WeatherUtils.hasText(holder.cloudCoverText) ||
                        WeatherUtils.hasText(holder.pressureText) ||
                        WeatherUtils.hasText(holder.ozoneText) ||
                        WeatherUtils.hasText(holder.summaryText) ||
                        WeatherUtils.hasText(holder.uvIndexText) ||
                        WeatherUtils.hasText(holder.moonPhasesText) ||
                        WeatherUtils.hasText(holder.windDirectionText)) {
                    //Show the detail layout it there are any text with some content
                    holder.detailLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public int getCount() {
        if (viewMode.equals(WeatherConstants.MODE_DAILY))
            return dayItems.size();

        return hourItems.size();
    }

    @Override
    public Object getItem(int position) {
        if (viewMode.equals(WeatherConstants.MODE_DAILY))
            return dayItems.get(position);

        return hourItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids change when the list changes.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    //hold view for detail item
    public class DetailViewHolder {
        TextView temperatureText, minTemperatureText,
                maxTemperatureText, dayText, dateText, humidityText,
                chanceOfRainText, windChillText, dewPointText, cloudCoverText,
                pressureText, windDirectionText, precipitationText, windSpeedText, summaryText,
                unitLabel, ozoneText, uvIndexText, moonPhasesText, timeText;

        ImageView weatherIcon, backgroundImage;

        View detailItemView, blurView, detailLayout;
        LinearLayout temperatureLayout, minMaxTemperatureLayout;
        ViewGroup container;
    }

}
