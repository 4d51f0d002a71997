/*
 * RecyclerView adapter that shows one compact row per DataHour: an icon, the temperature, the
 * clock time and the rain probability with an icon for the precipitation type. onCreateViewHolder
 * inflates a row and HourViewHolder looks up its views once. onBindViewHolder then fills those
 * views from the list entry at the bound position, converting from Fahrenheit unless useFahrenheit
 * is set and picking a 24-hour or 12-hour clock pattern.
 */
package com.valbevia.weather.forecast.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.formatting.DateFormatter;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.models.weather.DataHour;
import com.valbevia.weather.forecast.weather.listeners.ActionListener;
import com.valbevia.weather.forecast.weather.listeners.DisplaySettings;

import java.util.ArrayList;

public class HourlyForecastAdapter extends RecyclerView.Adapter<HourlyForecastAdapter.HourViewHolder> {

    protected Context context;
    /**
     * Kept by reference; its size is the item count, and entries are read again on each bind.
     */
    private ArrayList<DataHour> hours;
    /**
     * Offset passed to DateFormatter when the hour label is formatted.
     */
    private int timeZoneOffset = 0;
    private boolean use12HourClock;
    private boolean useFahrenheit;
    private ActionListener listener;
    private DisplaySettings displaySettings;

    public HourlyForecastAdapter(Context context, ArrayList<DataHour> hours, int timeZoneOffset,
                                 boolean useFahrenheit, boolean use12HourClock, ActionListener listener, DisplaySettings displaySettings) {
        this.context = context;
        this.timeZoneOffset = timeZoneOffset;
        this.hours = hours;
        this.use12HourClock = use12HourClock;
        this.useFahrenheit = useFahrenheit;
        this.listener = listener;
        this.displaySettings = displaySettings;
    }

    @Override
    public HourViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_hour_view, parent, false);
        return new HourViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HourViewHolder holder, int position) {
        DataHour hour = hours.get(position);
        // The true flag is passed for the icon lookup in the same way as in DailyDetailsAdapter.
        int icon = WeatherUtils.getWeatherIconResource(hour.getSummary(), hour.getIcon(), true);
        holder.summaryIcon.setImageResource(icon);
        // Readings are rounded as given when useFahrenheit is true and converted with fahrenheitToCelsius
        // otherwise, since the forecast values are in Fahrenheit.
        if (useFahrenheit) {
            holder.temperatureText.setText(String.valueOf(Math.round(hour.getTemperature())));
        } else {
            holder.temperatureText.setText(String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hour.getTemperature()))));
        }
        // Times are in seconds and are turned into milliseconds; "HH:mm" gives 14:05, while "hh:mm
        // a" gives a 12-hour time with a marker.
        if (!use12HourClock) {
            holder.hourText.setText(DateFormatter.formatTime(hour.getTime() * 1000L, timeZoneOffset, "HH:mm"));
        } else {
            holder.hourText.setText(DateFormatter.formatTime(hour.getTime() * 1000L, timeZoneOffset, "hh:mm a"));
        }
        StringBuilder prob = new StringBuilder();
        // A fraction such as "0.5" becomes "50%"; a null value gives "0%" and the int cast
        // truncates. A value that cannot be parsed throws before anything is appended, and the
        // catch then writes "0".
        try {
            String pro = (hour.getPrecipProbability() == null) ? "0" : hour.getPrecipProbability();
            prob = prob.append((int) (Float.parseFloat(pro) * 100));
        } catch (NumberFormatException exp) {
            prob = prob.append("0");
        }
        prob.append("%");
        // The icon is chosen from the precipitation type on its own, whatever the probability.
        holder.rainIcon.setImageResource(WeatherUtils.precipTypeIcon(hour.getPrecipType()));
        holder.rainProbabilityText.setText(prob.toString());
    }

    @Override
    public int getItemCount() {
        return hours.size();
    }

    /**
     * Each view is looked up once when the holder is created, and the same holder is reused across
     * binds.
     */
    public class HourViewHolder extends RecyclerView.ViewHolder {
        public TextView hourText;
        public TextView temperatureText;
        public ImageView summaryIcon;
        private LinearLayout hourLayout;
        public TextView rainProbabilityText;
        public ImageView rainIcon;

        public HourViewHolder(View itemView) {
            super(itemView);
            hourText = itemView.findViewById(R.id.tvHourItem);
            temperatureText = itemView.findViewById(R.id.tvTemperature);
            summaryIcon = itemView.findViewById(R.id.iv_hourly_summary);
            rainProbabilityText = itemView.findViewById(R.id.tv_hourly_rain_probability);
            rainIcon = itemView.findViewById(R.id.iv_hourly_rain_probability);
            hourLayout = itemView.findViewById(R.id.ll_hour);
        }
    }
}
