/*
 * Builds request URLs for the IP location, geocoding, forecast and historical forecast services.
 * Except for the ipfind URL, each method writes a query-style payload of version, a numeric type,
 * app_id and the target request URL. It passes that payload through WeatherUtils.encodeParams and
 * appends the result to one api.php endpoint as the param value. Each of these methods logs the
 * unencoded payload.
 */
package com.valbevia.weather.forecast.network;

import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.utility.DebugLog;

import java.text.DecimalFormat;

public class UrlBuilder {
	
	// Get address from network by IP
	public static String buildIpfindUrl(String apiKey) {
		// The key is concatenated as given, so an empty key yields a URL ending in "auth=".
		return "https://ipfind.co/me?auth=" + apiKey;
	}
	
	public static String buildIpLookupUrl() {
	
		StringBuilder requestPayload = new StringBuilder("version=1&");
		// Type 1 marks the IP lookup; the geocode builders use 4, the forecast builder 2 and the
		// historical forecast builder 5.
		requestPayload.append("type=1");
		requestPayload.append("&app_id=");
		requestPayload.append("YOUR_APP_ID");
		requestPayload.append("&request=https://ipfind.co/me?auth=SERVER_KEY");
		
		String params            = WeatherUtils.encodeParams(requestPayload.toString());
		String url = "https://api.weather-service.example/api.php?param=";
        url += params;
        // The payload is logged before encoding, so the log shows the readable request.
        DebugLog.logd("URL: " + requestPayload.toString());
		
		return url.trim();
	}
	
	// Get geocode from latitude & longitude
	public static String buildGeocodeUrl(double latitude, double longitude) {

        DecimalFormat decimalFormat = new DecimalFormat("#.####");
        String latitudePrepared = decimalFormat.format(latitude).replaceAll("\\,", ".");
        String longitudePrepared = decimalFormat.format(longitude).replaceAll("\\,", ".");

        StringBuilder requestPayload = new StringBuilder("version=1&");
        requestPayload.append("type=4");
        requestPayload.append("&app_id=");
        requestPayload.append("YOUR_APP_ID");
        requestPayload.append("&request=https://maps.googleapis.com/maps/api/geocode/json?");
        requestPayload.append("latlng=");
        // Double.toString writes the coordinates with a dot in any locale, e.g. 21.0285 and
        // 105.8542 give latlng=21.0285,105.8542. Values under 0.001 in magnitude come out in E
        // notation, such as 1.0E-4.
        requestPayload.append(latitude);
        requestPayload.append(",");
        requestPayload.append(longitude);
        requestPayload.append("&key=SERVER_KEY");
		
		String params            = WeatherUtils.encodeParams(requestPayload.toString());
		String url = "https://api.weather-service.example/api.php?param=";
        url += params;
        DebugLog.logd("URL: " + requestPayload.toString());

		return url.trim();
	}

	// Get lat & lon from address
	public static String buildAddressGeocodeUrl(String address) {
		StringBuilder requestPayload = new StringBuilder("version=1&");
		requestPayload.append("type=4");
		requestPayload.append("&app_id=");
		requestPayload.append("YOUR_APP_ID");
		requestPayload.append("&request=https://maps.googleapis.com/maps/api/geocode/json?");
		requestPayload.append("address=");
		// Only the address goes through WeatherUtils.encodeUrlParam before it joins the payload;
		// the coordinate builders append numbers directly.
		requestPayload.append(WeatherUtils.encodeUrlParam(address));
		requestPayload.append("&key=SERVER_KEY");
				
		String params            = WeatherUtils.encodeParams(requestPayload.toString());
		String url = "https://api.weather-service.example/api.php?param=";
        url += params;
        DebugLog.logd("URL: " + requestPayload.toString());

		return url.trim();
	}
	
	// Get forecast from latitude & longitude
	public static String buildForecastUrl(double latitude, double longitude) {

        DecimalFormat decimalFormat = new DecimalFormat("#.00");
        String latitudePrepared = decimalFormat.format(latitude).replaceAll("\\,", ".");
        String longitudePrepared = decimalFormat.format(longitude).replaceAll("\\,", ".");

        StringBuilder requestPayload = new StringBuilder("version=1&");
        requestPayload.append("type=2");
        requestPayload.append("&app_id=");
        requestPayload.append("YOUR_APP_ID");
        requestPayload.append("&request=https://api.forecast.io/forecast/SERVER_KEY/");
        // Coordinates follow the forecast path as "lat,lon", e.g. 48.8566,2.3522; the historical
        // builder appends ",time" after them.
        requestPayload.append(latitude);
        requestPayload.append(",");
        requestPayload.append(longitude);
		
		String params            = WeatherUtils.encodeParams(requestPayload.toString());
		String url = "https://api.weather-service.example/api.php?param=";
        url += params;
        DebugLog.logd("URL: " + requestPayload.toString());

		return url.trim();
	}

	// Get historical forecast from latitude, longitude and time
	public static String buildHistoricalForecastUrl(double latitude, double longitude, long time) {

		StringBuilder requestPayload = new StringBuilder("version=1&");
		requestPayload.append("type=5");
		requestPayload.append("&app_id=");
		requestPayload.append("YOUR_APP_ID");
		requestPayload.append("&request=https://api.forecast.io/forecast/SERVER_KEY/");
		requestPayload.append(latitude);
		requestPayload.append(",");
		requestPayload.append(longitude);
		requestPayload.append(",");
		// The time is appended as a plain long, giving a path such as 48.8566,2.3522,1500000000.
		requestPayload.append(time);

		String params            = WeatherUtils.encodeParams(requestPayload.toString());
		String url = "https://api.weather-service.example/api.php?param=";
		url += params;
        DebugLog.logd("URL: " + requestPayload.toString());

		return url.trim();
	}

}
