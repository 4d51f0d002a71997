package com.valbevia.weather.forecast.database;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.valbevia.weather.forecast.models.Location.Address;

import java.util.ArrayList;

/**
 * The addresses the user saved from the search screen, in order of saving.
 */
public class Preference {

    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    /**
     * The saved addresses, or null when none was ever saved.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<Address> getAddressList(Context context) {
        // The TypeToken carries the element type, so Gson builds Address items instead of generic
        // maps.
        return (ArrayList<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST,
                new TypeToken<ArrayList<Address>>() {
                }.getType(), context);
    }

    public static void saveAddress(Context context, Address address) {
        ArrayList<Address> addresses = getAddressList(context);
        // Nothing is stored yet, so the first save starts a new list.
        if (addresses == null) {
            addresses = new ArrayList<>();
        }
        // Appended at the end with no duplicate check; saving the same address twice keeps both.
        addresses.add(address);
        // The whole list is rewritten as one JSON value.
        saveAddressList(context, addresses);
    }

    public static void saveAddressList(Context context, ArrayList<Address> addresses) {
        PreferenceHelper.saveObjectSPR(addresses, KEY_ADDRESS_LIST, context);
    }
}
