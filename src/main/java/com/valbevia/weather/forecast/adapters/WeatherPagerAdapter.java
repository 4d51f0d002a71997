package com.valbevia.weather.forecast.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.valbevia.weather.forecast.fragments.HomeFragment;
import com.valbevia.weather.forecast.models.Location.Address;

import java.util.ArrayList;

/**
 * The main screen's pages: one HomeFragment per address. The list ends with the ad address, and
 * that last entry is shown first, so page 0 is the ad page and address i is at page i + 1.
 * A page shows its address only once loadPage is called for it (the page the user is on), because
 * showing an address also sets the toolbar title.
 */
public class WeatherPagerAdapter extends FragmentStatePagerAdapter {
    private final ArrayList<Address> addresses;
    /**
     * The live pages by position, filled in instantiateItem and emptied in destroyItem. A position
     * missing here has no page to update.
     */
    private final SparseArray<HomeFragment> pages = new SparseArray<>();
    // A page asked for before its view exists; it is loaded as soon as the view is created.
    private int pendingPosition = -1;

    public WeatherPagerAdapter(FragmentManager fragmentManager, ArrayList<Address> addresses) {
        super(fragmentManager);
        this.addresses = addresses;
        // Only this manager's own fragments are watched, not nested ones. A page asked for by
        // loadPage before it had a view is loaded here.
        fragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment fragment, View view, Bundle savedInstanceState) {
                if (pendingPosition >= 0 && fragment == pages.get(pendingPosition)) {
                    loadPage(pendingPosition);
                }
            }
        }, false);
    }

    @Override
    public Fragment getItem(int position) {
        return HomeFragment.newInstance(addresses.get(getAddressIndex(position)), false);
    }

    @Override
    public int getCount() {
        return addresses.size();
    }

    // The address list can change under the pager, so every page is rebuilt on a data change.
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        HomeFragment page = (HomeFragment) super.instantiateItem(container, position);
        pages.put(position, page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removed only if it is still the page recorded there, so a newer page already put at that
        // position is not dropped.
        if (pages.get(position) == object) {
            pages.remove(position);
        }
        super.destroyItem(container, position, object);
    }

    /**
     * Index in the address list of the address shown at a page: page 0 shows the last entry (the
     * ad page), page i + 1 shows entry i.
     */
    public int getAddressIndex(int position) {
        if (addresses.isEmpty()) {
            return 0;
        }
        // With 3 addresses, page 0 gives 2 (the last), page 1 gives 0 and page 2 gives 1. An empty
        // list gives 0, though no page exists then.
        return (position + addresses.size() - 1) % addresses.size();
    }

    /** Shows the page's address (cached weather, or a fetch when there is none or it is old). */
    public void loadPage(int position) {
        if (position < 0 || position >= getCount()) {
            return;
        }
        HomeFragment page = pages.get(position);
        if (page == null || page.getView() == null) {
            // Only the latest request waits; a later call replaces it.
            pendingPosition = position;
            return;
        }
        pendingPosition = -1;
        page.updateAddress(addresses.get(getAddressIndex(position)), false);
    }

    /** Back on the main screen: the page shown reloads its address, which refetches stale weather. */
    public void onResumePage(int position) {
        HomeFragment page = pages.get(position);
        // Unlike loadPage, this skips a page that has no view instead of queueing it.
        if (page != null && page.getView() != null) {
            loadPage(position);
        }
    }

    public void refreshAds(int position) {
        HomeFragment page = pages.get(position);
        if (page != null && page.getView() != null) {
            page.refreshAdLayout();
        }
    }

    /** Offline: the pages hide their rate button (new pages read MainActivity.networkFailed). */
    public void setNetworkFailed(boolean networkFailed) {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.valueAt(i).getView() != null) {
                pages.valueAt(i).setRateHidden(networkFailed);
            }
        }
    }
}
