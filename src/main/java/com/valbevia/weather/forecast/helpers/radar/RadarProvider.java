/*
 * Chooses between the Windy and Dark Sky radar helpers using one static flag, which is true by
 * default.
 */
package com.valbevia.weather.forecast.helpers.radar;

import android.content.Context;

import com.valbevia.weather.forecast.models.radar.RadarType;

import java.util.List;

public class RadarProvider {
	/**
	 * Shared by the whole process; type strings from one provider's list do not match the other's,
	 * so the flag should stay the same between listing types and building a map.
	 */
	public static boolean useWindy = true;
	public static List<RadarType> getRadarTypes(Context context) {
		if (useWindy){
			return WindyRadar.getRadarTypes(context);
		}else {
			return DarkSkyRadar.getRadarTypes(context);
		}
	}
	public static String buildRadarUrl(Context context, String selectedType, double latitude, double longitude) {
		if (useWindy){
			// Windy returns a complete HTML page while Dark Sky returns a URL, so the result's
			// form depends on the flag.
			return WindyRadar.buildWindyHtml(WindyRadar.toApiName(selectedType), latitude, longitude,
					WindyRadar.getUnitLabel(context, selectedType));
		}else {
			return DarkSkyRadar.buildMapUrl(DarkSkyRadar.toApiName(selectedType), latitude, longitude,
					DarkSkyRadar.getUnitSuffix(context, selectedType));
		}
	}

}
