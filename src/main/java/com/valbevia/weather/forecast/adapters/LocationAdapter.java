/*
 * Shows the saved addresses, one row per entry of the list passed in; that list is edited in
 * place. Rows always forward taps to the BackListener with their position. In edit mode each row
 * also shows a check box whose listener adds or removes its position in checkedList.
 * getCheckedList and setCheckedList let callers read or restore that selection.
 * deleteCheckedAddresses then removes the chosen rows, saves the remaining list through
 * Preference, rebinds every row and tells the ItemClickListener.
 */
package com.valbevia.weather.forecast.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.database.Preference;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.weather.listeners.BackListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * RecyclerView adapter of the saved locations. A tap on a row goes to the BackListener; in edit
 * mode each row shows a check box, and the checked rows (kept as positions) can be deleted from
 * the stored list.
 */
public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {
    private Context context;
    private ArrayList<Address> addresses;
    private boolean editMode;
    private ItemClickListener itemClickListener;
    private BackListener backListener;
    private List<Integer> checkedList = new ArrayList<>();

    public interface ItemClickListener {
        void onAddressesChanged();
    }

    public LocationAdapter(Context context, ArrayList<Address> addresses, boolean editMode,
                           ItemClickListener itemClickListener, BackListener backListener) {
        this.context = context;
        this.addresses = addresses;
        this.editMode = editMode;
        this.itemClickListener = itemClickListener;
        this.backListener = backListener;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (!editMode) {
            // Leaving edit mode drops the selection; entering it keeps any selection set before.
            checkedList.clear();
        }
        // Every row is rebound so that check boxes appear or disappear.
        notifyDataSetChanged();
    }

    public boolean hasNoSelection() {
        return checkedList.isEmpty();
    }

    public List getCheckedList() {
        return checkedList;
    }

    @SuppressWarnings("unchecked")
    public void setCheckedList(List checkedList) {
        // Copies into a new list, so later changes to the caller's list do not change the
        // selection. The cast is unchecked because the parameter is a raw List.
        this.checkedList = new ArrayList<Integer>(checkedList);
    }

    /**
     * Removes the checked addresses at or after firstIndex, stores what is left as the saved
     * address list (this adapter shows that list), then tells the ItemClickListener.
     */
    public void deleteCheckedAddresses(int firstIndex) {
        // Removing from the highest position down keeps the indices still to go valid. With {1, 3}
        // checked, 3 goes first and then 1; in ascending order, removing 1 would shift the old 3
        // to index 2.
        Collections.sort(checkedList, Collections.reverseOrder());
        for (int position : checkedList) {
            // Positions below firstIndex are never removed, and positions past the end are
            // skipped; with firstIndex 1, row 0 always stays.
            if (position >= firstIndex && position < addresses.size()) {
                // position is an int here, so this is remove(int index), not removal of an equal
                // object.
                addresses.remove(position);
            }
        }
        // Cleared because the stored positions no longer match the rows.
        checkedList.clear();
        Preference.saveAddressList(context, addresses);
        notifyDataSetChanged();
        itemClickListener.onAddressesChanged();
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new LocationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_location, parent, false));
    }

    @Override
    public void onBindViewHolder(LocationViewHolder holder, final int position) {
        holder.nameText.setText(addresses.get(position).getFormatted_address());
        // Detached before setChecked, so restoring a recycled box's state does not run the
        // listener of the row it last showed and change checkedList.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        holder.checkBox.setChecked(checkedList.contains(position));
        holder.checkBox.setOnCheckedChangeListener((button, isChecked) -> {
            // Integer.valueOf makes this a removal by value, not by index. Removing first keeps
            // each position in the list at most once.
            checkedList.remove(Integer.valueOf(position));
            if (isChecked) {
                checkedList.add(position);
            }
        });
        holder.rowLayout.setOnClickListener(v -> backListener.onItemClick(v, position, false));
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    public class LocationViewHolder extends RecyclerView.ViewHolder {
        View rowLayout;
        TextView nameText;
        CheckBox checkBox;

        public LocationViewHolder(View itemView) {
            super(itemView);
            rowLayout = itemView.findViewById(R.id.ll_my_location);
            nameText = itemView.findViewById(R.id.tv_my_location);
            checkBox = itemView.findViewById(R.id.cb_my_location);
        }
    }
}
