/*
 * One lazily made instance, reached through getInstants, serves the database methods. Each of
 * these opens the SQLite database through db(), which keeps one helper bound to the application
 * context. The static methods build the address list from preferences instead. Weather, hourly
 * weather, cities and search results are stored as Gson JSON in a data column. Cached weather is
 * keyed by getAddressId, and hourly weather also by the day's start time. readEntity and
 * readCities read rows through readColumn. searchLocal combines stored server results and the two
 * city tables off the main thread and hands the result to a callback on the main thread.
 */
package com.valbevia.weather.forecast.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.models.FamousCity;
import com.valbevia.weather.forecast.models.LocalCity;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.Location.Geometry;
import com.valbevia.weather.forecast.models.Location.Location;
import com.valbevia.weather.forecast.models.search.SearchAddress;
import com.valbevia.weather.forecast.models.search.SearchAddressEntity;
import com.valbevia.weather.forecast.models.weather.WeatherEntity;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The app's data: the address list (current address first, then the saved ones), and in an
 * SQLite database the weather cached per address id, the hourly weather cached per address and
 * day, the famous and local cities and the searched addresses.
 */
public class ApplicationModules {

    /**
     * The preference key under which the current address is kept as a JSON object.
     */
    private static final String CURRENT_ADDRESS_KEY = "KEY_OBJECT_ADDRESS";
    private static ApplicationModules instance;

    private Database database;

    /**
     * Synchronized so that threads calling at the same time still get one instance.
     */
    public static synchronized ApplicationModules getInstants() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    /**
     * The address the current location was last resolved to, or null.
     */
    public static Address getCurrentAddress(Context context) {
        // The anonymous TypeToken subclass keeps the type at runtime for Gson to read.
        return (Address) PreferenceHelper.getObjectSPR(CURRENT_ADDRESS_KEY, new TypeToken<Address>() {
        }.getType(), context);
    }

    /**
     * The pages to show: with current location on, the current address first (an empty current
     * address while none is known), then the saved addresses.
     */
    public static List<Address> getAddressList(Context context) {
        List<Address> addresses = new ArrayList<>();
        // With current location off, the list holds only the saved addresses.
        if (WeatherUtils.usesCurrentLocation(context)) {
            Address current = getCurrentAddress(context);
            if (current == null) {
                // This placeholder has no formatted address, so its id is "".
                current = new Address();
                current.isCurrentAddress = true;
            }
            addresses.add(current);
        }
        List<Address> saved = Preference.getAddressList(context);
        // A missing saved list is treated as empty.
        if (saved != null) {
            addresses.addAll(saved);
        }
        return addresses;
    }

    /**
     * The key weather is cached under: the formatted address ("" for none).
     */
    public static String getAddressId(Address address) {
        // Every address without a formatted address shares the "" key, and so the same cached
        // weather.
        if (address == null || address.getFormatted_address() == null) {
            return "";
        }
        return address.getFormatted_address();
    }

    /**
     * The address of the list whose id is the given name, or null.
     */
    public static Address getAddressByName(Context context, String name) {
        // Builds the whole list again on each call and returns the first match. If names repeat,
        // the current address wins over saved ones, and an earlier saved one over a later one.
        for (Address address : getAddressList(context)) {
            if (getAddressId(address).equals(name)) {
                return address;
            }
        }
        return null;
    }

    public WeatherEntity getWeatherData(Context context, String addressId) {
        return readEntity(context, "SELECT data FROM weather WHERE address_id = ?", addressId);
    }

    public void saveWeatherData(Context context, String addressId, WeatherEntity weather) {
        ContentValues values = new ContentValues();
        values.put("address_id", addressId);
        values.put("data", new Gson().toJson(weather));
        // address_id is the primary key, so saving again replaces the row; there is at most one
        // row per address.
        db(context).insertWithOnConflict("weather", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The hours of one day (time: the day's start, unix seconds) cached for an address.
     */
    public WeatherEntity getHourlyWeatherData(Context context, long time, String addressId) {
        // The time is bound as text; the column's INTEGER affinity makes SQLite compare it as a
        // number.
        return readEntity(context, "SELECT data FROM hourly_weather WHERE address_id = ? AND time = ?",
                addressId, String.valueOf(time));
    }

    public void saveHourlyWeatherData(Context context, String time, String addressId, WeatherEntity weather) {
        ContentValues values = new ContentValues();
        values.put("address_id", addressId);
        // parseLong throws on a non-numeric time before anything is written. Storing an integer
        // lets the cleanup's "time < ?" compare numerically.
        values.put("time", Long.parseLong(time));
        values.put("data", new Gson().toJson(weather));
        db(context).insertWithOnConflict("hourly_weather", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Drops the cached hours of the days before yesterday.
     */
    public void clearOldDataOfHourlyWeather(Context context) {
        // The cutoff is now minus 86,400 seconds, compared with each stored day start: at 10:00, a
        // row stamped with yesterday's 00:00 (34 hours earlier) is deleted, while today's row
        // stays.
        long yesterday = System.currentTimeMillis() / 1000L - 24 * 60 * 60;
        db(context).delete("hourly_weather", "time < ?", new String[]{String.valueOf(yesterday)});
    }

    public List<FamousCity> getFamousCities(Context context) {
        return readCities(context, "famous_city", FamousCity.class);
    }

    public void insertFamousCity(Context context, List<FamousCity> cities) {
        // Rows are appended on each call; famous_city has no key, so a second call adds the same
        // cities again.
        insertCities(context, "famous_city", cities);
    }

    public List<LocalCity> getLocalCities(Context context) {
        return readCities(context, "local_city", LocalCity.class);
    }

    /**
     * Only into an empty table: a second seeding that started before the first one ended adds
     * nothing.
     */
    public synchronized void insertLocalCities(Context context, List<LocalCity> cities) {
        // The count and the insert run under this object's lock, so a seeding that waits for the
        // lock sees the rows already inserted.
        if (DatabaseUtils.queryNumEntries(db(context), "local_city") == 0) {
            insertCities(context, "local_city", cities);
        }
    }

    /**
     * Keeps a server search's results under their key, for later searches offline.
     */
    public Observable<Boolean> saveAddressSearched(Context context, SearchAddress searchAddress) {
        // fromCallable defers the write until subscription, on whatever scheduler the caller
        // picks, then emits true once.
        return Observable.fromCallable(() -> {
            ContentValues values = new ContentValues();
            // search_key is the primary key, so a later save under the same key replaces the
            // earlier results.
            values.put("search_key", searchAddress.key);
            values.put("data", new Gson().toJson(searchAddress));
            db(context).insertWithOnConflict("search_address", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            return true;
        });
    }

    /**
     * Finds, off the main thread, the searched addresses stored under the text's key, then the
     * famous and local cities whose search name contains it; hands them to the callback on the
     * main thread with the text searched.
     */
    public void searchLocal(Context context, String text, SearchCallback callback) {
        // An exception in the query is only printed, and the callback is not called. The returned
        // subscription is not kept, so the search cannot be cancelled.
        Observable.fromCallable(() -> {
            // The same normalised key is used for the exact lookup in search_address and for the
            // substring match in the city tables.
            String key = WeatherUtils.toSearchName(text);
            List<Address> addresses = new ArrayList<>();
            for (String json : readColumn(context, "SELECT data FROM search_address WHERE search_key = ?", new String[]{key})) {
                // Each stored row is a whole SearchAddress; its results are expanded into one
                // Address each.
                for (SearchAddressEntity entity : new Gson().fromJson(json, SearchAddress.class).results) {
                    addresses.add(toAddress(entity.address_name, entity.latitude, entity.longitude));
                }
            }
            // The key is wrapped in % on both sides for a substring match, once for each of the
            // two placeholders; a % or _ in the key acts as a wildcard.
            String[] like = new String[]{"%" + key + "%", "%" + key + "%"};
            for (String json : readColumn(context, "SELECT data FROM famous_city WHERE search_name LIKE ?"
                    + " UNION ALL SELECT data FROM local_city WHERE search_name LIKE ?", like)) {
                // Rows from both city tables are parsed as FamousCity, and only the name and
                // coordinates are used.
                FamousCity city = new Gson().fromJson(json, FamousCity.class);
                addresses.add(toAddress(city.address_name, city.latitude, city.longitude));
            }
            // Stored search results come first, then the city rows; UNION ALL keeps duplicates, so
            // a city found in both tables appears twice.
            return addresses;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(addresses -> callback.onSearched(text, addresses), Throwable::printStackTrace);
    }

    public interface SearchCallback {
        void onSearched(String textSearched, List<Address> addresses);
    }

    /**
     * Builds an Address holding only a name and coordinates; other fields keep their defaults.
     */
    private static Address toAddress(String name, double latitude, double longitude) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(latitude, longitude)));
        return address;
    }

    private <T> List<T> readCities(Context context, String table, Class<T> type) {
        List<T> cities = new ArrayList<>();
        // The table name is joined into the SQL; it is only ever one of the two fixed city table
        // names.
        for (String json : readColumn(context, "SELECT data FROM " + table, new String[0])) {
            cities.add(new Gson().fromJson(json, type));
        }
        return cities;
    }

    private void insertCities(Context context, String table, List<?> cities) {
        SQLiteDatabase db = db(context);
        // One transaction for all the rows: either every row is inserted or none is, and the
        // writes are committed together.
        db.beginTransaction();
        try {
            for (Object city : cities) {
                ContentValues values = new ContentValues();
                // Any element that is not a FamousCity is cast to LocalCity, so any other type
                // throws and the transaction is rolled back.
                values.put("search_name", city instanceof FamousCity ? ((FamousCity) city).search_name : ((LocalCity) city).search_name);
                values.put("data", new Gson().toJson(city));
                db.insert(table, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            // endTransaction commits only when setTransactionSuccessful was reached; otherwise it
            // rolls back.
            db.endTransaction();
        }
    }

    private WeatherEntity readEntity(Context context, String sql, String... args) {
        List<String> rows = readColumn(context, sql, args);
        // Only the first row is read; null means nothing is cached, and callers must handle that.
        return rows.isEmpty() ? null : new Gson().fromJson(rows.get(0), WeatherEntity.class);
    }

    private List<String> readColumn(Context context, String sql, String[] args) {
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the cursor even if reading fails; only the first column of
        // each row is collected.
        try (Cursor cursor = db(context).rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0));
            }
        }
        return rows;
    }

    /**
     * Synchronized so that calls from the io thread and the main thread share one helper. A new
     * helper is made only when a different application context arrives; getWritableDatabase reuses
     * the helper's open connection.
     */
    private synchronized SQLiteDatabase db(Context context) {
        Context app = context.getApplicationContext();
        if (database == null || database.context != app) {
            database = new Database(app);
        }
        return database.getWritableDatabase();
    }

    private static class Database extends SQLiteOpenHelper {
        final Context context;

        Database(Context context) {
            // Version 1 of "weather.db"; onCreate runs only when the file does not exist yet.
            super(context, "weather.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE weather (address_id TEXT PRIMARY KEY, data TEXT)");
            // The composite key allows one row per address and day start, so saving the same pair
            // again replaces it.
            db.execSQL("CREATE TABLE hourly_weather (address_id TEXT, time INTEGER, data TEXT, PRIMARY KEY (address_id, time))");
            db.execSQL("CREATE TABLE famous_city (search_name TEXT, data TEXT)");
            db.execSQL("CREATE TABLE local_city (search_name TEXT, data TEXT)");
            db.execSQL("CREATE TABLE search_address (search_key TEXT PRIMARY KEY, data TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
