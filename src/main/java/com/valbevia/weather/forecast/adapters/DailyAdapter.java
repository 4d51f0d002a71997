/*
 * Binds a list of DataDay entries to day rows. Each row shows the weekday name formatted in the
 * given time zone, an icon chosen from the summary and icon code, and the rounded highest and
 * lowest temperatures. The list is used as passed in, and the temperature unit is fixed when the
 * adapter is built. Only the weekday label reacts to taps, which report the row's position to the
 * listener.
 */
package com.valbevia.weather.forecast.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.models.weather.DataDay;
import com.valbevia.weather.forecast.weather.listeners.ActionListener;
import com.valbevia.weather.forecast.weather.listeners.DisplaySettings;

import java.util.ArrayList;

/**
 * RecyclerView adapter of the day list: one row per DataDay with the weekday in the location's
 * time zone, the icon and the highest and lowest temperature. A tap on the day is passed to the
 * listener, when there is one.
 */
public class DailyAdapter extends RecyclerView.Adapter<DailyAdapter.DayViewHolder> {
    private ArrayList<DataDay> days;
    private String timeZoneId;
    private boolean useFahrenheit;
    private ActionListener listener;

    public DailyAdapter(Context context, ArrayList<DataDay> days, String timeZoneId, boolean useFahrenheit,
                        ActionListener listener, DisplaySettings displaySettings) {
        this.days = days;
        this.timeZoneId = timeZoneId;
        this.useFahrenheit = useFahrenheit;
        this.listener = listener;
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DayViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_day_view, parent, false));
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, final int position) {
        DataDay day = days.get(position);
        // getTime is in unix seconds; multiplying by 1000L gives milliseconds in long arithmetic,
        // so 1,700,000,000 s becomes 1,700,000,000,000 ms without int overflow. The pattern "EEEE"
        // gives the full weekday name.
        holder.dayText.setText(WeatherUtils.formatDayOfWeek(day.getTime() * 1000L, timeZoneId, "EEEE"));
        holder.summaryIcon.setImageResource(WeatherUtils.getWeatherIconResource(day.getSummary(), day.getIcon(), true));
        // Forecast temperatures are °F; they are converted unless the setting is Fahrenheit.
        double max = useFahrenheit ? day.getTemperatureMax() : WeatherUtils.fahrenheitToCelsius(day.getTemperatureMax());
        double min = useFahrenheit ? day.getTemperatureMin() : WeatherUtils.fahrenheitToCelsius(day.getTemperatureMin());
        // Math.round rounds halves up, so 21.5 shows as "22°" and -0.5 as "0°".
        holder.maxText.setText(Math.round(max) + "°");
        holder.minText.setText(Math.round(min) + "°");
        // Only the day label is clickable, not the whole row. The position is the one captured at
        // bind time, and taps are ignored when no listener was given.
        holder.dayText.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(v, position, false);
            }
        });
    }

    @Override
    public int getItemCount() {
        return days.size();
    }

    public class DayViewHolder extends RecyclerView.ViewHolder {
        TextView dayText;
        ImageView summaryIcon;
        TextView maxText;
        TextView minText;

        public DayViewHolder(View itemView) {
            super(itemView);
            // Views are looked up once when the holder is made, and every later bind reuses them.
            dayText = itemView.findViewById(R.id.tvDayItem);
            summaryIcon = itemView.findViewById(R.id.iv_day_summary);
            maxText = itemView.findViewById(R.id.tv_day_max);
            minText = itemView.findViewById(R.id.tv_day_min);
        }
    }
}
