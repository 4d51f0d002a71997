/*
 * Describes the Windy map overlays that can be shown. getRadarTypes and getRadarLabel give labels
 * for WindyLayer names, toApiName turns a name into a Windy overlay name, and getUnitLabel picks a
 * unit from stored preferences. buildWindyHtml puts overlay, unit, a level and coordinates into an
 * HTML page that loads the Windy API. mapWidth and mapHeight are static and read each time a page
 * is built, so assigning them first changes the map size.
 */
package com.valbevia.weather.forecast.helpers.radar;

import android.content.Context;

import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.models.Pressure;
import com.valbevia.weather.forecast.models.WindSpeed;
import com.valbevia.weather.forecast.models.radar.RadarType;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.List;

public class WindyRadar {

	/**
	 * Each constant's name is the type string stored in a RadarType and passed back to the other
	 * methods.
	 */
	public enum WindyLayer {
		WIND,
		RAIN_SNOW,
		TEMPERATURE,
		CLOUDS,
		HUMIDITY,
		PRESSURE,
		WAVES,
		CURRENTS
	}

	/**
	 * Inserted as CSS pixel sizes of the map div in buildWindyHtml.
	 */
	public static int mapWidth = 360; // Default width
	public static int mapHeight = 560; // Default height
	public static String toApiName(String type) {
		// HUMIDITY maps to "rh", which buildWindyHtml gives a different level; unknown types fall
		// back to "temp", and a null type throws.
		if (type.equals(WindyLayer.WIND.toString())) {
			return "wind";
		} else if (type.equalsIgnoreCase(WindyLayer.RAIN_SNOW.toString())) {
			return "rain";
		} else if (type.equalsIgnoreCase(WindyLayer.TEMPERATURE.toString())) {
			return "temp";
		} else if (type.equalsIgnoreCase(WindyLayer.CLOUDS.toString())) {
			return "clouds";
		} else if (type.equalsIgnoreCase(WindyLayer.HUMIDITY.toString())) {
			return "rh";
		} else if (type.equalsIgnoreCase(WindyLayer.PRESSURE.toString())) {
			return "pressure";
		} else if (type.equalsIgnoreCase(WindyLayer.WAVES.toString())) {
			return "waves";
		} else if (type.equalsIgnoreCase(WindyLayer.CURRENTS.toString())) {
			return "currents";
		}
		return "temp";
	}

	/**
	 * Rain/snow, humidity, currents and any unknown type fall through to "hPa".
	 */
	public static String getUnitLabel(Context context, String type) {
		if (type.equalsIgnoreCase(WindyLayer.TEMPERATURE.toString())) {
			if (WeatherUtils.isFahrenheit(context)) {
				return "°F";
			} else {
				return "°C";
			}
		}
		if (type.equalsIgnoreCase(WindyLayer.WIND.toString())) {
			// An unset preference counts as km/h, and any stored unit other than mph gives "km/h".
			String wind_speed_unit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
			if (wind_speed_unit.equalsIgnoreCase(WindSpeed.Mph.toString())) {
				return "mph";
			} else {
				return "km/h";
			}
		}
		if (type.equalsIgnoreCase(WindyLayer.PRESSURE.toString())) {
			String pressure_unit = SharedPreference.getString(context, "PRESSURE_UNIT", Pressure.mbar.toString());
			// mmHg and inHg keep their own label; hPa and mbar (the same measure) map to "hPa".
			if (pressure_unit.equalsIgnoreCase(Pressure.mmHg.toString())) {
				return "mmHg";
			} else if (pressure_unit.equalsIgnoreCase(Pressure.inHg.toString())) {
				return "inHg";
			} else {
				return "hPa";
			}
		}
		// Clouds use the wind-speed preference: mph selects "in" and anything else selects "mm".
		if (type.equalsIgnoreCase(WindyLayer.CLOUDS.toString())) {
			String wind_speed_unit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
			if (wind_speed_unit.equalsIgnoreCase(WindSpeed.Mph.toString())) {
				return "in";
			} else {
				return "mm";
			}
		}
		// Waves also follow the wind-speed preference: mph selects "ft" and anything else selects
		// "m".
		if (type.equalsIgnoreCase(WindyLayer.WAVES.toString())) {
			String wind_speed_unit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
			if (wind_speed_unit.equalsIgnoreCase(WindSpeed.Mph.toString())) {
				return "ft";
			} else {
				return "m";
			}
		}
		return "hPa";
	}

	public static List<RadarType> getRadarTypes(Context context) {
		List<RadarType> radarTypes = new ArrayList<>();
		radarTypes.add(new RadarType(context.getString(R.string.wind).replaceAll("\\:", ""), WindyLayer.WIND.toString(),
				R.drawable.ic_wind, R.drawable.ic_wind_active));
		radarTypes.add(new RadarType(context.getString(R.string.lbl_rain_snow), WindyLayer.RAIN_SNOW.toString(),
				R.drawable.ic_rain, R.drawable.ic_rain_active));
		radarTypes.add(new RadarType(context.getString(R.string.settings_temperature), WindyLayer.TEMPERATURE.toString(),
				R.drawable.ic_temperature_radar, R.drawable.ic_temperature_radar_active));
		radarTypes.add(new RadarType(context.getString(R.string.lbl_clouds), WindyLayer.CLOUDS.toString(),
				R.drawable.ic_clouds_radar, R.drawable.ic_clouds_radar_active));
		radarTypes.add(new RadarType(context.getString(R.string.details_weather_humidity).replaceAll("\\:", ""), WindyLayer.HUMIDITY.toString(),
				R.drawable.ic_humidity, R.drawable.ic_humidity_active));
		radarTypes.add(new RadarType(context.getString(R.string.lbl_pressure), WindyLayer.PRESSURE.toString(),
				R.drawable.ic_perssure, R.drawable.ic_perssure_active));
		radarTypes.add(new RadarType(context.getString(R.string.lbl_waves), WindyLayer.WAVES.toString(),
				R.drawable.ic_waves, R.drawable.ic_waves_active));
		radarTypes.add(new RadarType(context.getString(R.string.lbl_currents), WindyLayer.CURRENTS.toString(),
				R.drawable.ic_currents, R.drawable.ic_currents_active));
		return radarTypes;
	}

	/**
	 * Returns the same labels getRadarTypes shows, with colons removed from wind and humidity, and
	 * an empty string for an unknown type.
	 */
	public static String getRadarLabel(Context context, String type){
		if (type.equals(WindyLayer.WIND.toString())) {
			return context.getString(R.string.wind).replaceAll("\\:", "");
		} else if (type.equalsIgnoreCase(WindyLayer.RAIN_SNOW.toString())) {
			return context.getString(R.string.lbl_rain_snow);
		} else if (type.equalsIgnoreCase(WindyLayer.TEMPERATURE.toString())) {
			return context.getString(R.string.settings_temperature);
		} else if (type.equalsIgnoreCase(WindyLayer.CLOUDS.toString())) {
			return context.getString(R.string.lbl_clouds);
		} else if (type.equalsIgnoreCase(WindyLayer.HUMIDITY.toString())) {
			return context.getString(R.string.details_weather_humidity).replaceAll("\\:", "");
		} else if (type.equalsIgnoreCase(WindyLayer.PRESSURE.toString())) {
			return context.getString(R.string.lbl_pressure);
		} else if (type.equalsIgnoreCase(WindyLayer.WAVES.toString())) {
			return context.getString(R.string.lbl_waves);
		} else if (type.equalsIgnoreCase(WindyLayer.CURRENTS.toString())) {
			return context.getString(R.string.lbl_currents);
		}
		return "";
	}

	/**
	 * Expects the Windy overlay name from toApiName, not the enum name, and the label from
	 * getUnitLabel.
	 */
	public static String buildWindyHtml(String radarType, double latitude, double longitude,
										   String unitLabel) {

		// Available layers: "wind", "rain", "temp", "clouds", "rh", "pressure", "waves", "currents"

		DebugLog.loge("radar_type: " + radarType);
		// Default value for all other layers
		String level = "surface";

		// Only "rh" uses level "550h", so humidity is drawn at that level; e.g. "temp" keeps
		// "surface".
		if (radarType.equals("rh")) {
			level = "550h";
		}

		// The page loads Leaflet, sizes the map div from mapHeight and mapWidth, and sets
		// windytyInit with the coordinates and zoom 7. The boot script at the end is loaded async
		// and deferred, and windytyMain receives the map and sets overlay, metric and level.
		// radarType is also used as a property name in W.overlays, so it must be a plain
		// identifier, as every toApiName result is.
		return "<html>\n" +
				"  <head>\n" +
				"    <script src=\"https://cdnjs.cloudflare.com/ajax/libs/leaflet/0.7.7/leaflet.js\"></script>\n" +
				"    <style type=\"text/css\">\n" +
				"      #windyty {    height: " + mapHeight + "px; width: " + mapWidth + "px; \n" +
				"                    margin-left: -8px; margin-right: 8px;\n" +
				"                    position: relative;\n" +
				"                    margin-top: -8px; }\n" +
				"    </style>\n" +
				"  </head>\n" +
				"  <body>\n" +
				"    <div id=\"windyty\"></div>\n" +
				"    \n" +
				"    <script type=\"text/javascript\">\n" +
				"          \n" +
				"      var windytyInit = {\n" +
				"        key: 'YOUR_WINDY_API_KEY',\n" +
				"        lat: " + latitude + ", lon: " + longitude + ", zoom: 7,\n" +
				"      }  \n" +
				"\n" +
				"      function windytyMain(map) {\n" +
				"\t  \n" +
				"\t\tW.setOverlay('" + radarType + "');\n" + // Use the mapped API name
				"\t\tW.overlays." + radarType + ".setMetric('" + unitLabel + "');\n" +
				"\t\tW.setLevel('" + level + "');\n" +
				"        \n" +
				"      }\n" +
				"    </script>\n" +
				"    \n" +
				"\n" +
				"    <script async defer src=\"https://api.windy.com/v2.3/boot.js\"></script> \n" +
				"  </body>\n" +
				"</html>";

	}

	/**
	 * Returns only the overlay and metric statements from windytyMain, without the W.setLevel
	 * call.
	 */
	public static String buildOverlayScript(String radarType, String unitLabel) {
		return "W.setOverlay('" + radarType + "');\n" +
				"W.overlays." + radarType + ".setMetric('" + unitLabel + "');\n";

	}
}
