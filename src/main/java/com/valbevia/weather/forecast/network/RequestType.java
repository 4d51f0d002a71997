/*
 * Tags each request so listeners can tell which call a result answers.
 */
package com.valbevia.weather.forecast.network;

public enum RequestType {
	ADDRESS_DETAILS,
	WEATHER_REQUEST,
	WEATHER_REQUEST_HOURLY,
	LOCATION_REQUEST,
	CURRENT_LOCATION_IP,
	LOCK_WEATHER,
	NOTIFI_WEATHER,
	WIDGET_WEATHER,
	NOTIFI_TEMP_WEATHER;
}
