/*
 * Stores and loads geocoded places, and turns delimited city strings into city records for the
 * database layer. Places are kept in one JSON object held in shared preferences under
 * "GEO_PLACES", keyed by "latitude,longitude". The save and the two insert methods build RxJava
 * observables that do their work on the IO scheduler and ignore the result, so callers return
 * before the work finishes. loadPlace and seedLocalCities run on the caller's thread.
 * seedLocalCities reads the local-city table and hands a country's city string to
 * insertLocalCities only when that table is empty.
 */
package com.valbevia.weather.forecast.formatting;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;

import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.models.FamousCity;
import com.valbevia.weather.forecast.models.GeoPlace;
import com.valbevia.weather.forecast.models.LocalCity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class PlaceStorage {


    /**
     * Reads the whole JSON map, adds this place only when its key is absent, and writes the map
     * back, so the first save of a coordinate pair wins and later saves do not overwrite it.
     */
    public static void savePlace(Context context, GeoPlace place) {
        Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            String places_string = SharedPreference.getString(context, "GEO_PLACES", "{}");
            try {
                JSONObject places = new JSONObject(places_string);
                StringBuilder
                        lat_long = new StringBuilder();
                // The key is the textual form of each coordinate joined by a comma, e.g. 40.4 and
                // -3.7 give "40.4,-3.7"; loadPlace finds the entry only when its strings format
                // the same way.
                lat_long.append(place.latitude);
                lat_long.append(",");
                lat_long.append(place.longitude);
                if (!places.has(lat_long.toString().trim())) {
                    JSONObject place_json = new JSONObject(new Gson().toJson(place));
                    DebugLog.loge("Save Place:\n" + place_json.toString());
                    places.put(lat_long.toString().trim(), place_json);
                    SharedPreference.setString(context, "GEO_PLACES", places.toString());
                }
                // Emits true whether or not a new entry was written, so the emission does not show
                // which case happened.
                emitter.onNext(true);
            } catch (Exception e) {
                DebugLog.loge(e);
                emitter.onError(e);
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(v -> {
        });

    }

    /**
     * Returns the stored GeoPlace for the exact "lat,lon" key, or null when the key is absent or
     * the stored JSON cannot be parsed.
     */
    public static GeoPlace loadPlace(Context context, String lat, String lon) {
        StringBuilder key = new StringBuilder();
        String places_string = SharedPreference.getString(context, "GEO_PLACES", "{}");
        key.append(lat);
        key.append(",");
        key.append(lon);
        try {
            JSONObject places = new JSONObject(places_string);
            if (places.has(key.toString().trim())) {
                JSONObject place_json = places.getJSONObject(key.toString().trim());
                // For a non-generic class such as GeoPlace this TypeToken gives the same type as
                // GeoPlace.class.
                Type type = new TypeToken<GeoPlace>() {
                }.getType();
                GeoPlace place = new Gson().fromJson(String.valueOf(place_json), type);
                DebugLog.loge("Get Place:\n" + place_json);
                return place;
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

        return null;
    }

    /**
     * Does nothing for a null context or a null or empty country, and only logs any exception.
     */
    public static void seedLocalCities(Context context, String input_country) {
        try {
            if (context == null || input_country == null || input_country.isEmpty()) {
                return;
            }
            boolean valid = false;
            // Case-insensitive match against the seeded-country list; only a listed country goes
            // on to the table check.
            for (int i = 0; i < CountryList.SEEDED_COUNTRIES.length; i++) {
                if (CountryList.SEEDED_COUNTRIES[i].equalsIgnoreCase(input_country)) {
                    valid = true;
                    break;
                }
            }
            if (valid) {
                // Seeding is chosen only when the local-city list is null or empty, so a table
                // that already holds rows is left as it is.
                List<LocalCity> cities = ApplicationModules.getInstants().getLocalCities(context);
                if (cities == null || cities.isEmpty()) {// to check if it has not been seeded, or empty
                    // Insertion runs asynchronously, so a second call made before it finishes can
                    // still see an empty table; the insert itself then adds nothing.
                    insertLocalCities(context, WeatherUtils.getCityData(context, input_country));
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Input holds records separated by the literal text "[dev]"; each record has fields separated
     * by ";", where index 1 is the country, 2 the city, 3 the latitude and 4 the longitude, and
     * field 0 is not read. Double quotes are removed from each used field.
     */
    public static void insertFamousCities(Context context, String cities_array) {
        Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            try {
                DebugLog.logd("insertFamousCities: \n" + cities_array);
                if (context != null && cities_array != null && !cities_array.isEmpty()) {
                    String[] latlong_array = cities_array.split("\\[dev\\]");
                    List<FamousCity> ncities = new ArrayList<>();
                    for (int i = 0; i < latlong_array.length; i++) {
                        try {
                            String[] place_array = latlong_array[i].split("\\;");
                            // Only a NumberFormatException skips a single record; any other
                            // exception, such as a record with fewer than five fields, ends the
                            // whole batch in the outer catch before anything is inserted.
                            String countryname = place_array[1].replaceAll("\"", "");
                            String cityname = place_array[2].replaceAll("\"", "");
                            String address = cityname + ", " + countryname;
                            double latitude = Double.parseDouble(place_array[3].replaceAll("\"", ""));
                            double longitude = Double.parseDouble(place_array[4].replaceAll("\"", ""));
                            // When the city name equals the country name the address is the
                            // country alone, e.g. "Singapore" instead of "Singapore, Singapore".
                            if (cityname.equals(countryname)) {
                                address = countryname;
                            }
                            FamousCity city = new FamousCity();
                            city.address_name = address;
                            city.search_name = WeatherUtils.toSearchName(address);
                            city.city_name = cityname;
                            city.country_name = countryname;
                            city.latitude = latitude;
                            city.longitude = longitude;
                            ncities.add(city);
                        } catch (NumberFormatException er) {
                            DebugLog.loge(er);
                        }
                    }
                    // All parsed cities go in one call, which still runs when every record was
                    // skipped and the list is empty.
                    ApplicationModules.getInstants().insertFamousCity(context, ncities);
                }
                emitter.onNext(true);
            } catch (Exception e) {
                DebugLog.loge(e);
                emitter.onError(e);
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(v -> {
        });

    }

    /**
     * Parses the same "[dev]" and ";" record format as insertFamousCities, but always builds the
     * address as "city, country" with no same-name case.
     */
    public static void insertLocalCities(Context context, String cities_array) {
        Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            try {
                if (context != null && cities_array != null && !cities_array.isEmpty()) {
                    String[] latlong_array = cities_array.split("\\[dev\\]");
                    List<LocalCity> ncities = new ArrayList<>();
                    for (int i = 0; i < latlong_array.length; i++) {
                        try {
                            String[] place_array = latlong_array[i].split("\\;");
                            String countryname = place_array[1].replaceAll("\"", "");
                            String cityname = place_array[2].replaceAll("\"", "");
                            String address = cityname + ", " + countryname;
                            double latitude = Double.parseDouble(place_array[3].replaceAll("\"", ""));
                            double longitude = Double.parseDouble(place_array[4].replaceAll("\"", ""));
                            LocalCity city = new LocalCity();
                            city.address_name = address;
                            city.search_name = WeatherUtils.toSearchName(address);
                            city.city_name = cityname;
                            city.country_name = countryname;
                            city.latitude = latitude;
                            city.longitude = longitude;
                            ncities.add(city);
                        } catch (NumberFormatException er) {
                            DebugLog.loge(er);
                        }
                    }
                    // Reached only when the context and input are present; records that failed to
                    // parse are already left out of the list.
                    ApplicationModules.getInstants().insertLocalCities(context, ncities);
                }
                emitter.onNext(true);
            } catch (Exception e) {
                DebugLog.loge(e);
                emitter.onError(e);
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(v -> {
        });

    }
}
