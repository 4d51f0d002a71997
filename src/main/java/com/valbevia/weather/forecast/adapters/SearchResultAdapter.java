/*
 * Feeds search results to a ListView, one row per Address in the list passed in. getView reuses a
 * recycled row when given one, sets its text to the formatted address, and attaches a click
 * listener that reports the row's index to the BackListener. Item ids are simply the indices.
 */
package com.valbevia.weather.forecast.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.weather.listeners.BackListener;

import java.util.ArrayList;

/**
 * ListView adapter of the locations a search found: one row per address; a tap on a row is passed
 * to the listener with its index.
 */
public class SearchResultAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Address> addresses;
    private BackListener listener;

    public SearchResultAdapter(Context context, ArrayList<Address> addresses, BackListener listener) {
        this.context = context;
        this.addresses = addresses;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    @Override
    public Object getItem(int position) {
        return addresses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row's index in the list.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // Inflates a new row only when the ListView offers no recycled one.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_search_location, parent, false);
        }
        ((TextView) view.findViewById(R.id.tv_item_search)).setText(addresses.get(position).getFormatted_address());
        // Set on every call, so a recycled row reports its current position, not the one it was
        // first made for.
        view.findViewById(R.id.ll_item_search).setOnClickListener(v -> listener.onItemClick(v, position, false));
        return view;
    }
}
