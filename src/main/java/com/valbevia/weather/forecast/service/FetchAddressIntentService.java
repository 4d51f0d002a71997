/*
 * Turns a Location from the intent into an address string and sends it to the ResultReceiver from
 * the same intent, with result code 0 on success. The first Geocoder result is joined into a full
 * form and a short form. The full-address setting picks which one is sent, and both are cached
 * under the coordinates rounded to four decimals. When geocoding gives nothing or fails, the
 * cached place for those coordinates is sent instead, or code 1 with "No address found".
 */
package com.valbevia.weather.forecast.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.valbevia.weather.forecast.formatting.PlaceStorage;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class <code>FetchAddressIntentService</code>  return a address string name from Location
 */

public class FetchAddressIntentService extends IntentService {
    /**
     * Set from each intent before any result is sent, since deliverResult sends through it.
     */
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            Location location = intent.getParcelableExtra("com.valbevia.weather.forecast.LOCATION_DATA_EXTRA");
            Geocoder geocoder = null;

            try {
                geocoder = new Geocoder(this, Locale.getDefault());

                // Receiver that gets the result.
                resultReceiver = intent.getParcelableExtra("com.valbevia.weather.forecast.RECEIVER");

                // Address found using the Geocoder.
                List<Address> addresses = null;
                try {
                    // Only one result is requested. An I/O error or bad coordinates leave the list
                    // null, so the cache is tried.
                    addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException | IllegalArgumentException e) {
                }

                // Keeps at most four decimals and drops trailing zeros: 21.028511 gives "21.0285"
                // and 21.5 gives "21.5".
                DecimalFormat df = new DecimalFormat("#.####");
                if (addresses == null || addresses.size() == 0) {
                    sendCachedAddress(location);
                } else {
                    Address address = addresses.get(0);
                    ArrayList<String> addressFragments = new ArrayList<String>();
                    ArrayList<String> addressFragmentsShort = new ArrayList<String>();

                    // If reading the lines throws, the fragments collected so far are kept.
                    try {
                        // Every address line, from line 0 on.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressFragments.add(address.getAddressLine(i));
                        }
                    } catch (Exception e) {
                    }

                    // Short form is the last two fragments; with two or fewer it is all of them.
                    if(addressFragments.size()>2){
                        addressFragmentsShort.add(addressFragments.get(addressFragments.size()-2));
                        addressFragmentsShort.add(addressFragments.get(addressFragments.size()-1));
                    } else {
                        addressFragmentsShort.addAll(addressFragments);
                    }

                    // Lines "12 Main St", "Springfield" and "USA" give the full form "12 Main St,
                    // Springfield, USA" and the short form "Springfield, USA".
                    String addressFull = TextUtils.join(", ", addressFragments);
                    String addressShort = TextUtils.join(", ", addressFragmentsShort);

                    if(!WeatherUtils.isShowFullAddress(this)) {
                        deliverResult(0, addressShort);
                    } else {
                        deliverResult(0, addressFull);
                    }

                    // Cached after delivery under the same rounded coordinate strings that
                    // sendCachedAddress builds for its lookup.
                    GeoPlace place = new GeoPlace();
                    place.latitude = df.format(location.getLatitude());
                    place.longitude = df.format(location.getLongitude());
                    place.full_address_name = addressFull;
                    place.short_address_name = addressShort;
                    PlaceStorage.savePlace(this, place);
                }

            } catch (Exception e) {
                // Any other failure, including failure to construct the Geocoder, falls back to
                // the cache.
                sendCachedAddress(location);
            }
        } catch (Exception e) {
        }
    }

    private void sendCachedAddress(Location location){
        DecimalFormat df = new DecimalFormat("#.####");
        // Because the lookup uses the rounded strings, nearby fixes that round alike share one
        // cache entry.
        GeoPlace place = PlaceStorage.loadPlace(this, df.format(location.getLatitude()), df.format(location.getLongitude()));
        if(place != null) {
            if(!WeatherUtils.isShowFullAddress(this)) {
                deliverResult(0, place.short_address_name);
            } else {
                deliverResult(0, place.full_address_name);
            }
        }else{
            // Code 1 marks failure; every success path sends 0.
            deliverResult(1, "No address found");
        }
    }

    private void deliverResult(int resultCode, String addressMessage) {
        Bundle bundle = new Bundle();
        bundle.putString("com.valbevia.weather.forecast.RESULT_DATA_KEY", addressMessage);
        // The address text travels in the bundle under the RESULT_DATA_KEY string.
        resultReceiver.send(resultCode, bundle);
    }
}
