/*
 * Describes the Dark Sky map layers that can be shown. getRadarTypes builds the selectable list,
 * each entry carrying a DarkSkyLayer enum name as its type string; when one is chosen, toApiName
 * turns that name into the lowercase field name and getUnitSuffix picks a unit suffix from stored
 * preferences. buildMapUrl then joins field, coordinates and suffix into an embed URL.
 * RadarProvider calls these in that order when its Windy flag is off.
 */
package com.valbevia.weather.forecast.helpers.radar;

import android.content.Context;

import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.models.Precipitation;
import com.valbevia.weather.forecast.models.WindSpeed;
import com.valbevia.weather.forecast.models.radar.RadarType;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.List;

public class DarkSkyRadar {

    /**
     * Each constant's name is the type string stored in a RadarType and later passed back to
     * toApiName and getUnitSuffix.
     */
    enum DarkSkyLayer {
        TEMPERATURE,
        APPARENT_TEMPERATURE,
        RADAR,
        PRECIPITATION_RATE,
        WIND_SPEED,
        WIND_GUST,
        DEW_POINT,
        UV_INDEX,
        SEA_LEVEL_PRESSURE,
        OZONE,
        EMOJI
    }

    public static String toApiName(String type) {
        // The first check is case-sensitive and the rest are not; a lowercase "temperature" misses
        // it but still ends at the same default, and a null type throws.
        if (type.equals(DarkSkyLayer.TEMPERATURE.toString())) {
            return "temperature";
        } else if (type.equalsIgnoreCase(DarkSkyLayer.APPARENT_TEMPERATURE.toString())) {
            return "apparent_temperature";
        } else if (type.equalsIgnoreCase(DarkSkyLayer.RADAR.toString())) {
            return "radar";
        } else if (type.equalsIgnoreCase(DarkSkyLayer.PRECIPITATION_RATE.toString())) {
            return "precipitation_rate";
        } else if (type.equalsIgnoreCase(DarkSkyLayer.WIND_SPEED.toString())) {
            return "wind_speed";
        } else if (type.equalsIgnoreCase(DarkSkyLayer.WIND_GUST.toString())) {
            return "wind_gust";
        } else if (type.equalsIgnoreCase(DarkSkyLayer.DEW_POINT.toString())) {
            return "dew_point";
        } else if (type.equalsIgnoreCase(DarkSkyLayer.UV_INDEX.toString())) {
            return "uv_index";
        } else if (type.equalsIgnoreCase(DarkSkyLayer.SEA_LEVEL_PRESSURE.toString())) {
            return "sea_level_pressure";
        } else if (type.equalsIgnoreCase(DarkSkyLayer.OZONE.toString())) {
            return "ozone";
        } else if (type.equalsIgnoreCase(DarkSkyLayer.EMOJI.toString())) {
            return "emoji";
        }
        // Any unknown type falls back to the temperature field.
        return "temperature";
    }

    /**
     * List order is the display order; RADAR and PRECIPITATION_RATE use the same rain icons, and
     * each entry takes a label, type name, normal icon and active icon.
     */
    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> radar_types = new ArrayList<>();
        radar_types.add(new RadarType(context.getString(R.string.lbl_temperature), DarkSkyLayer.TEMPERATURE.toString(),
                R.drawable.ic_temperature_radar, R.drawable.ic_temperature_radar_active));
        radar_types.add(new RadarType(context.getString(R.string.lbl_fell_live), DarkSkyLayer.APPARENT_TEMPERATURE.toString(),
                R.drawable.ic_fell_like, R.drawable.ic_fell_like_active));
        radar_types.add(new RadarType(context.getString(R.string.lbl_radar), DarkSkyLayer.RADAR.toString(),
                R.drawable.ic_rain, R.drawable.ic_rain_active));
        radar_types.add(new RadarType(context.getString(R.string.lbl_forecast), DarkSkyLayer.PRECIPITATION_RATE.toString(),
                R.drawable.ic_rain, R.drawable.ic_rain_active));
        radar_types.add(new RadarType(context.getString(R.string.lbl_wind_speed), DarkSkyLayer.WIND_SPEED.toString(),
                R.drawable.ic_wind, R.drawable.ic_wind_active));
        radar_types.add(new RadarType(context.getString(R.string.lbl_wind_gust), DarkSkyLayer.WIND_GUST.toString(),
                R.drawable.ic_wind_gusts, R.drawable.ic_wind_gusts_active));
        radar_types.add(new RadarType(context.getString(R.string.lbl_dew_point), DarkSkyLayer.DEW_POINT.toString(),
                R.drawable.ic_swell, R.drawable.ic_swell_active));
        radar_types.add(new RadarType(context.getString(R.string.lbl_index_uv), DarkSkyLayer.UV_INDEX.toString(),
                R.drawable.ic_uv_index, R.drawable.ic_uv_index_active));
        radar_types.add(new RadarType(context.getString(R.string.lbl_msl_pressure), DarkSkyLayer.SEA_LEVEL_PRESSURE.toString(),
                R.drawable.ic_perssure, R.drawable.ic_perssure_active));
        // Colons are removed from the ozone label, e.g. "Ozone:" becomes "Ozone".
        radar_types.add(new RadarType(context.getString(R.string.lbl_ozone).replaceAll("\\:", ""), DarkSkyLayer.OZONE.toString(),
                R.drawable.ic_ozone, R.drawable.ic_ozone_active));
        radar_types.add(new RadarType(context.getString(R.string.lbl_emoji), DarkSkyLayer.EMOJI.toString(),
                R.drawable.ic_low_cloud, R.drawable.ic_low_cloud_active));

        return radar_types;
    }

    /**
     * Temperature layers give "_f" or "_c", wind layers "_mph" or "_kmph", rain layers "_mmph" or
     * "_inph", and every other layer, including UV, ozone and emoji, gives "_hpa".
     */
    public static String getUnitSuffix(Context context, String type) {
        if (type.equalsIgnoreCase(DarkSkyLayer.TEMPERATURE.toString()) ||
                type.equalsIgnoreCase(DarkSkyLayer.APPARENT_TEMPERATURE.toString())) {
            if (WeatherUtils.isFahrenheit(context)) {
                return "_f";
            } else {
                return "_c";
            }
        }
        if (type.equalsIgnoreCase(DarkSkyLayer.WIND_SPEED.toString()) ||
                type.equalsIgnoreCase(DarkSkyLayer.WIND_GUST.toString())) {
            // An unset preference counts as km/h, and any stored unit other than mph also gives
            // "_kmph".
            String wind_speed_unit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
            if (wind_speed_unit.equalsIgnoreCase(WindSpeed.Mph.toString())) {
                return "_mph";
            } else {
                return "_kmph";
            }
        }
        if (type.equalsIgnoreCase(DarkSkyLayer.RADAR.toString()) ||
                type.equalsIgnoreCase(DarkSkyLayer.PRECIPITATION_RATE.toString())) {
            String rain_unit = SharedPreference.getString(context, "PRECIPITATION_UNIT", Precipitation.mm.toString());
            // Only a stored mm unit gives "_mmph"; every other stored unit gives "_inph".
            if (rain_unit.equalsIgnoreCase(Precipitation.mm.toString())) {
                return "_mmph";
            } else {
                return "_inph";
            }
        }
        return "_hpa";
    }

    public static String buildMapUrl(String type, double latitude, double longitude, String unitsPreference) {
        StringBuilder html_part1 = new StringBuilder();
        html_part1.append("https://maps.darksky.net/");
        try {
            html_part1.append("@");
            html_part1.append(type);
            html_part1.append(",");
            // Doubles are appended in Java's Double.toString form, so a very small value can
            // appear in exponent form such as 1.0E-4.
            html_part1.append(latitude);
            html_part1.append(",");
            html_part1.append(longitude);
            html_part1.append(",");
            html_part1.append(7);
            html_part1.append(".");
            html_part1.append("js");

            html_part1.append("?embed=true&timeControl=false&fieldControl=false");
            html_part1.append("&defaultField=");
            html_part1.append(type);
            html_part1.append("&defaultUnits=");
            html_part1.append(unitsPreference);
        } catch (Exception er) {

        }
        return html_part1.toString().trim();
    }
}
