/*
 * Shows the user's stored addresses in a RecyclerView together with a toggle for using the current
 * location, and reports changes back to the screen that started it. The address list is read again
 * from Preference whenever it may have changed, and the LocationAdapter is rebuilt around each new
 * list rather than updated in place. Edit mode swaps the edit icon for the delete icon and tells
 * the adapter to allow selection. Adding a location opens SearchLocationActivity with request code
 * 115 and reloads the list when it returns RESULT_OK. The addressChanged flag collects every
 * change so that each way of finishing with a result can attach the KEY_ADDRESS_LIST_BE_CHANGED
 * extra, and leaving is refused while no address is stored and the current-location flag is off.
 */
package com.valbevia.weather.forecast.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.valbevia.weather.forecast.AppConfig;
import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.adapters.LocationAdapter;
import com.valbevia.weather.forecast.formatting.AdHelper;
import com.valbevia.weather.forecast.formatting.NotificationHelper;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.database.Preference;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.service.NotificationService;
import com.valbevia.weather.forecast.weather.WeatherConstants;
import com.valbevia.weather.forecast.weather.listeners.BackListener;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for the location history. Contains a list of manually stored and current locations.
 */
public class MyLocationActivity extends BaseActivity implements LocationAdapter.ItemClickListener, BackListener {
    private ToggleButton currentLocationToggle;
    private LinearLayout addLocationLayout;
    private LinearLayout bannerLayout;
    Toolbar toolbar;
    private ImageView editLocationIcon; // Button to enable edit mode, to delete locations.
    private ImageView deleteLocationIcon; // Button to delete selected locations.
    private ImageView darkBackground;

    private RecyclerView locationList;
    private LocationAdapter adapter;
    /**
     * Replaced, not edited, when the stored list is reloaded, and each such reload here is
     * followed by a new adapter built on the new instance.
     */
    private ArrayList<Address> addressList = new ArrayList<>();
    /**
     * First stored address at load time, or null when none is stored; onAddressesChanged compares
     * against it to tell whether the first entry has changed and the notification needs
     * refreshing.
     */
    private Address selectedAddress;

    private boolean editMode = false; // Is edit mode enabled?
    private boolean currentLocationEnabled = false; // Is the settings including current location enabled?
    /**
     * Set by the toggle, by a successful add and by onAddressesChanged, and never reset; both
     * finishWithResult and onItemClick add the change extra when it is true.
     */
    private boolean addressChanged = false; // Was there a change in the address list?

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_location);
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the banner is added again each time the screen returns to the
        // foreground.
        updateBanner();
    }

    /**
     * Set up a banner on the bottom of the screen.
     */
    private void updateBanner() {
        if (AppConfig.adsEnabled) {
            AdHelper.addBanner(bannerLayout, WeatherConstants.BANNER_AD_ID);
        }
    }

    /**
     * Find all of the views and set up the displayed items.
     */
    private void initViews() {
        // Get stored locations
        if (Preference.getAddressList(this) != null && Preference.getAddressList(this).size() != 0) {
            addressList = Preference.getAddressList(this);
        } else {
            addressList = new ArrayList<Address>();
        }

        // After the branch above addressList is never null, because a null or an empty stored list
        // both become a new empty list; selectedAddress stays null when nothing is stored.
        if (addressList.size() > 0) {
            selectedAddress = addressList.get(0);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar_edit);
        bannerLayout = (LinearLayout) findViewById(R.id.ll_banner_edit);

        addLocationLayout = (LinearLayout) findViewById(R.id.ll_add_location);
        currentLocationToggle = (ToggleButton) findViewById(R.id.tg_current_location);
        editLocationIcon = (ImageView) findViewById(R.id.iv_edit_location);
        deleteLocationIcon = (ImageView) findViewById(R.id.iv_delete_location);
        locationList = (RecyclerView) findViewById(R.id.rv_my_location);
        darkBackground = (ImageView) findViewById(R.id.iv_dark_background);

        // Initialize the RecyclerView and the adapter to show all of the locations.
        adapter = new LocationAdapter(this, addressList, editMode, this, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivityContext(), LinearLayoutManager.VERTICAL, false);
        locationList.setLayoutManager(layoutManager);
        locationList.setItemAnimator(new DefaultItemAnimator());
        locationList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Hidden until enterEditMode runs, since the adapter starts with editMode false; the edit
        // icon's visibility is set at the end of this method from the stored list.
        deleteLocationIcon.setVisibility(View.GONE);
        // Set back button icon
        toolbar.setNavigationIcon(R.drawable.ic_back);

        // Preference
        currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getActivityContext());
        // The stored flag is applied before the listener below is attached, so restoring it does
        // not count as a user change, does not write the preference again and does not restart the
        // notification service.
        currentLocationToggle.setChecked(currentLocationEnabled);
        // Each user toggle marks the list as changed, stores the new flag, refreshes widgets and,
        // when notifications are on, restarts NotificationService with an empty Intent.
        currentLocationToggle.setOnCheckedChangeListener((button, isChecked) -> {
            addressChanged = true;
            if (isChecked) {
                PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getActivityContext());
                currentLocationEnabled = true;
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, getActivityContext());
                currentLocationEnabled = false;
            }
            WeatherUtils.updateWidgets(getActivityContext());
            if (WeatherUtils.isNotificationEnabled(getActivityContext())) {
                NotificationService.start(getActivityContext(), new Intent());
            }
        });
        // Button listeners
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow goes through the same check as finishActivity, so it may show a
                // toast and keep the screen open instead of closing.
                finishWithResult();
            }
        });

        editLocationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterEditMode();
            }
        });

        deleteLocationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    // With nothing selected the delete icon acts as the way out of edit mode and
                    // brings the edit icon back; otherwise the checked entries are handed to
                    // deleteCheckedAddresses.
                    if (adapter.hasNoSelection()) {
                        editMode = false;
                        deleteLocationIcon.setVisibility(View.GONE);
                        editLocationIcon.setVisibility(View.VISIBLE);
                        adapter.setEditMode(false);
                    } else {
                        adapter.deleteCheckedAddresses(0);
                    }
                }
            }
        });

        addLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyLocationActivity.this, SearchLocationActivity.class);
                // Request code 115 is the one onActivityResult matches before reloading the list.
                startActivityForResult(intent, 115);

            }
        });
        // The edit icon is offered only when at least one address is stored.
        if (Preference.getAddressList(this) == null || Preference.getAddressList(this).size() == 0) {
            editLocationIcon.setVisibility(View.GONE);
        } else {
            editLocationIcon.setVisibility(View.VISIBLE);
        }
        updateDarkBackground();
    }

    public void updateDarkBackground() {
        // Defaults to false, so the dark overlay stays hidden until the setting has been stored as
        // true.
        boolean darkBg = SharedPreference.getBoolean(getActivityContext(), "KEY_DARK_BACKGROUND_ENABLE", false);
        if (!darkBg) {
            darkBackground.setVisibility(View.GONE);
        } else {
            darkBackground.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public synchronized void finishActivity() {
        // Back requests arriving through BackListener get the same exit check as the toolbar
        // arrow.
        finishWithResult();
    }

    /**
     * End this activity adding any changed settings back to the calling activity.
     */
    private void finishWithResult() {
        boolean currentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getActivityContext());
        // Closing is allowed when at least one address is stored or the current-location flag is
        // on; with an empty list and the flag off the toast is shown and the activity stays open.
        if ((Preference.getAddressList(getActivityContext()) != null && Preference.getAddressList(getActivityContext()).size() != 0) || currentLocation) {
            Intent intent = new Intent();
            setResult(Activity.RESULT_OK, intent);
            // The extra is put on the same Intent object that was already passed to setResult.
            if (addressChanged) {
                intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            }
            finish();
        } else {
            Toast.makeText(getActivityContext(), getString(R.string.txt_detele_back), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Non-OK results leave the list untouched, for example when SearchLocationActivity found
        // the chosen address already stored and finished without setting a result.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 115) {
            // SearchLocationActivity has already written the new address through
            // Preference.saveAddress, so the list is read back from storage rather than taken from
            // the returned extra.
            addressChanged = true;
            if (Preference.getAddressList(this) != null && Preference.getAddressList(this).size() != 0) {
                addressList = Preference.getAddressList(this);
            } else {
                addressList = new ArrayList<Address>();
            }
            // Checked rows are carried from the old adapter to the rebuilt one, so selections made
            // in edit mode survive an add.
            List checkedBoxes = new ArrayList<>();
            if (adapter != null) {
                checkedBoxes = adapter.getCheckedList();
            }
            adapter = new LocationAdapter(this, addressList, editMode, this, this);
            adapter.setCheckedList(checkedBoxes);
            locationList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            // Icon visibility follows the reloaded list: both icons are hidden when it is empty,
            // otherwise the one matching the current mode is shown.
            if (Preference.getAddressList(this) == null || Preference.getAddressList(this).size() == 0) {
                editLocationIcon.setVisibility(View.GONE);
                deleteLocationIcon.setVisibility(View.GONE);
            } else {
                if (editMode) {
                    deleteLocationIcon.setVisibility(View.VISIBLE);
                } else {
                    editLocationIcon.setVisibility(View.VISIBLE);
                }
            }
            WeatherUtils.updateWidgets(getActivityContext());
            // The notification service is started only when notifications are on, no address had
            // been selected yet and the current location is not in use; the first address, if any,
            // then becomes the selected one.
            if (WeatherUtils.isNotificationEnabled(getActivityContext()) && selectedAddress == null && !WeatherUtils.usesCurrentLocation(getActivityContext())) {
                if (addressList.size() > 0) {
                    selectedAddress = addressList.get(0);
                }
                NotificationService.start(getActivityContext(), new Intent());
            }
        }
    }

    /**
     * Prompt the user to select the locations they want to delete.
     */
    private void enterEditMode() {
        // Does nothing when edit mode is already on, so repeated taps do not show the toast again.
        if (!editMode) {
            editMode = true;
            deleteLocationIcon.setVisibility(View.VISIBLE);
            editLocationIcon.setVisibility(View.GONE);
            UtilsLib.showToast(MyLocationActivity.this, getString(R.string.lbl_select_addresses_to_delete));
            // The adapter is normally created in initViews; this branch only builds one if that
            // has not happened.
            if (adapter == null) {
                adapter = new LocationAdapter(this, addressList, editMode, this, this);
                locationList.setAdapter(adapter);
            } else {
                adapter.setEditMode(editMode);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(View view, int index, boolean longPress) {
        // Only a tap on the row itself returns a choice; index points into addressList, so tapping
        // index 2 sends back the formatted address of addressList.get(2) with RESULT_OK and closes
        // the screen.
        if (view.getId() == R.id.ll_my_location) {
            Intent intent = new Intent();
            if (addressChanged)
                intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            intent.putExtra("KEY_FORMATTED_ADDRESS", addressList.get(index).getFormatted_address());
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onAddressesChanged() {
        // In edit mode the list is reread from storage and a fresh adapter is built; outside edit
        // mode addressList is kept as it is.
        if (editMode) {
            if (Preference.getAddressList(this) != null && Preference.getAddressList(this).size() != 0) {
                addressList = Preference.getAddressList(this);
            } else {
                addressList = new ArrayList<Address>();
            }

            adapter = new LocationAdapter(this, addressList, editMode, this, this);
            locationList.setAdapter(adapter);
        }
        addressChanged = true;

        // With no addresses left the icons are hidden and selectedAddress is cleared; the
        // notification is refreshed only when notifications are on and the current-location toggle
        // is off.
        if (addressList.size() == 0) {
            editLocationIcon.setVisibility(View.GONE);
            deleteLocationIcon.setVisibility(View.GONE);
            selectedAddress = null;
            if (WeatherUtils.isNotificationEnabled(getActivityContext()) && !currentLocationToggle.isChecked()) {
                NotificationHelper.updateNotification(this);
            }
        } else {
            if (editMode) {
                deleteLocationIcon.setVisibility(View.VISIBLE);
            } else {
                editLocationIcon.setVisibility(View.VISIBLE);
            }
            // Refreshed only when the first address no longer matches selectedAddress, for example
            // selected "A" while the list now starts with "B"; selectedAddress itself is not
            // updated here, so later changes are still compared with "A".
            if (WeatherUtils.isNotificationEnabled(getActivityContext()) && !WeatherUtils.usesCurrentLocation(getActivityContext())
                    && selectedAddress != null && !selectedAddress.getFormatted_address().equals(addressList.get(0).getFormatted_address())) {
                NotificationHelper.updateNotification(this);
            }
        }
        // Widgets are refreshed after every change, whether or not the list is now empty.
        WeatherUtils.updateWidgets(getActivityContext());
    }

}
