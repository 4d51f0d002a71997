/*
 * Receives each fetcher's outcome, tagged with the RequestType that produced it.
 */
package com.valbevia.weather.forecast.network;

public interface ResultListener {
	public void onSuccess(RequestType requestType, String result, String address);
	public void onError(RequestType requestType, int status, String result);	
}
