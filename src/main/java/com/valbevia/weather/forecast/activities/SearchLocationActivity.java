/*
 * Lets the user find a place by name and add it to the stored address list, searching a local
 * cache first and a geocoding server when the cache finds nothing. Typed text passes through a
 * PublishSubject debounced to 400 ms into searchLocally, whose callback shows up to 50 matches or,
 * when there are none, calls searchOnServer; the search key and the recent-search label start a
 * server search directly. A server reply is parsed in onSuccess, saved to the local store by
 * saveAndShowResults and then read back with a second local search, while a 10 second timeout
 * falls back to the local search if no reply has been handled. The fields lastQuery,
 * lastSearchedQuery and awaitingServer are shared across these callbacks to drop stale replies and
 * to avoid repeating a search. Tapping a result stores it through Preference unless an address
 * with the same text is already stored, and returns RESULT_OK to the caller.
 */
package com.valbevia.weather.forecast.activities;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valbevia.weather.forecast.AppConfig;
import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.adapters.SearchResultAdapter;
import com.valbevia.weather.forecast.network.UrlBuilder;
import com.valbevia.weather.forecast.network.RequestType;
import com.valbevia.weather.forecast.network.GeocodeTask;
import com.valbevia.weather.forecast.formatting.AdHelper;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.database.Preference;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.Location.ResultSearch;
import com.valbevia.weather.forecast.models.search.SearchAddress;
import com.valbevia.weather.forecast.models.search.SearchAddressEntity;
import com.valbevia.weather.forecast.weather.WeatherConstants;
import com.valbevia.weather.forecast.weather.listeners.BackListener;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Allow the user to search for a new location to add to their history.
 */
public class SearchLocationActivity extends BaseActivity implements BackListener {

    /**
     * Its height is compared with the root view's in the layout listener to detect whether the
     * soft keyboard is open.
     */
    private View container;
    private View progressBar;
    private ImageView closeIcon;
    private TextView recentSearchLabel;
    private EditText searchInput;
    private ListView resultList;
    private LinearLayout bottomBanner;
    private ImageView darkBackground;

    private SearchResultAdapter resultAdapter;
    private ArrayList<Address> results = new ArrayList<>();
    /**
     * Latest text in the input, updated on every change; callbacks compare against it to drop
     * replies for text the user has since changed.
     */
    private String lastQuery = "";
    /**
     * Text most recently sent to the server; searchLocally skips a query equal to it, and it is
     * reset once a timeout or a matching server reply has been handled.
     */
    private String lastSearchedQuery = "";

    /**
     * Set by the layout listener; decides whether the close icon hides the keyboard or leaves the
     * screen.
     */
    private boolean keyboardVisible = false;

    private PublishSubject<String> searchSubject; // Emits the text as the user types
    private boolean awaitingServer = false; // Is the activity waiting for a reply from the server?

    private Handler timeoutHandler; // Server request timeout

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_search_location);
        initViews();
    }

    private void initViews() {
        container = findViewById(R.id.container_search);
        progressBar = findViewById(R.id.progressBar);
        closeIcon = (ImageView) findViewById(R.id.iv_close);
        recentSearchLabel = (TextView) findViewById(R.id.tv_recent_address_searched);
        searchInput = (EditText) findViewById(R.id.et_search_location);
        resultList = (ListView) findViewById(R.id.lv_search_location);
        bottomBanner = (LinearLayout) findViewById(R.id.ll_banner_bottom);
        darkBackground = (ImageView) findViewById(R.id.iv_dark_background);

        // Hidden until a local search returns matches, after which tapping it asks the server for
        // the same text.
        recentSearchLabel.setVisibility(View.GONE);

        // The subject has to exist before the text listener below can emit into it.
        setupSearchSubject();
        setupKeyboardListener();

        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clear the text if there is any, otherwise hide the keyboard or close the activity.
                if (searchInput.getText().toString().isEmpty()) {
                    if (keyboardVisible) {
                        UtilsLib.hideKeyboard(getActivityContext(), searchInput);
                    } else {
                        onBackPressed();
                    }
                } else {
                    searchInput.setText("");
                }

            }
        });

        recentSearchLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recentSearchLabel.setVisibility(View.GONE);
                UtilsLib.hideKeyboard(getActivityContext(), searchInput);
                // Skips the local cache and asks the server with the trimmed text.
                searchOnServer(searchInput.getText().toString().trim());
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                lastQuery = searchInput.getText().toString();
                // Emptying the field clears the results at once, bypassing the debounce, and
                // nothing is emitted, so no search runs for empty text.
                if (searchInput.getText().toString().isEmpty()) {
                    recentSearchLabel.setVisibility(View.GONE);
                    // Clear results when the user removes all text.
                    results.clear();
                    showResults();
                } else {
                    // Every non-empty change is emitted; the debounce lets only the last value
                    // through after 400 ms of quiet, so typing "Par" and then "Pari" within that
                    // time searches only "Pari".
                    searchSubject.onNext(searchInput.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard search action goes straight to the server, like tapping the
                // recent-search label.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    recentSearchLabel.setVisibility(View.GONE);
                    UtilsLib.hideKeyboard(getActivityContext(), searchInput);
                    searchOnServer(searchInput.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });

        updateBanner();
        updateDarkBackground();
    }

    public void updateDarkBackground() {
        boolean darkBg = SharedPreference.getBoolean(getActivityContext(), "KEY_DARK_BACKGROUND_ENABLE", false);
        if (!darkBg) {
            darkBackground.setVisibility(View.GONE);
        } else {
            darkBackground.setVisibility(View.VISIBLE);
        }
    }

    public void updateBanner() {
        if (AppConfig.adsEnabled) {
            DebugLog.loge("");
            AdHelper.addBanner(bottomBanner, WeatherConstants.BANNER_AD_ID);
        }
    }

    /**
     * Set up the observable object to search the local database after the user has stopped typing for a little while.
     */
    private void setupSearchSubject() {
        searchSubject = PublishSubject.create();
        // Values are delivered on the main thread, so searchLocally can change views and the
        // results list directly.
        searchSubject.debounce(400L, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) {
                        if (s != null && !s.isEmpty()) {
                            searchLocally(s);
                        }
                    }
                });
    }

    /**
     * Set up a listener to detect when the keyboard is displayed in order to hide the banner.
     */
    private void setupKeyboardListener() {
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A difference above 200 pixels is treated as the keyboard being open; with a root
                // of 1920 and a container of 1400 the difference is 520, so the banner is hidden
                // at once.
                int heightDiff = container.getRootView().getHeight() - container.getHeight();
                if (heightDiff > 200) {
                    keyboardVisible = true;
                    bottomBanner.setVisibility(View.GONE);
                } else {
                    keyboardVisible = false;
                    // Showing the banner waits 250 ms and checks the flag again, so a layout pass
                    // that reports the keyboard within that time keeps it hidden.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!keyboardVisible) {
                                bottomBanner.setVisibility(View.VISIBLE);
                            }
                        }
                    }, 250);
                }
            }
        });
    }

    /**
     * Show the list of locations found matching the query.
     */
    public void showResults() {
        // A new adapter is built on the shared results list on every call, so callers only change
        // results before calling this.
        resultAdapter = new SearchResultAdapter(this, results, this);
        resultList.setAdapter(resultAdapter);
        resultAdapter.notifyDataSetChanged();
        resultList.setVisibility(View.VISIBLE);
    }

    /**
     * Search the local database for the given query.
     *
     * @param query
     */
    private void searchLocally(String query) {
        // Text already sent to the server is not searched locally again; the server path refreshes
        // the list itself once its reply is stored.
        if (lastSearchedQuery.equals(query)) {
            return;
        }
        DebugLog.loge("searchLocal");
        ApplicationModules.getInstants().searchLocal(this, query, (textSearched, searchList) -> {
            // Ignores the callback unless its text still matches the input, which drops stale
            // replies when the user keeps typing. Spaces around the text do not count.
            if (lastQuery.trim().equals(textSearched.trim())) {
                try {
                    results.clear();
                    // Large match sets are cut to the first 50 entries, so 73 matches show 50; the
                    // sublist is copied because subList is only a view of searchList.
                    if (searchList.size() >= 50) {
                        ArrayList<Address> subList = new ArrayList<>(searchList.subList(0, 50));
                        results.addAll(subList);
                    } else {
                        results.addAll(searchList);
                    }
                    showResults();
                    // An empty local result hands the same query to the server; otherwise the
                    // label is shown so the user can still ask the server.
                    if (results.isEmpty()) {
                        recentSearchLabel.setVisibility(View.GONE);
                        searchOnServer(query);
                    } else {
                        recentSearchLabel.setVisibility(View.VISIBLE);
                    }

                } catch (Exception ex) {
                    DebugLog.loge(ex);
                }
            }
        });
    }

    /**
     * Search on the server for the query.
     *
     * @param query
     */
    private void searchOnServer(String query) {
        // Without a network only a toast is shown, and lastSearchedQuery and awaitingServer keep
        // their previous values.
        if (WeatherUtils.isNetworkAvailable(this)) {
            lastSearchedQuery = query;
            progressBar.setVisibility(View.VISIBLE);
            // The timeout runnable and the reply handler each act only while this is still set,
            // and each clears it when it does.
            awaitingServer = true;
            DebugLog.loge("searchOnServer");
            GeocodeTask dataService = new GeocodeTask();
            String urlString = UrlBuilder.buildAddressGeocodeUrl(query);
            dataService.request(urlString, "SEARCH_ADDRESS", true, this, RequestType.LOCATION_REQUEST, query);
            // The timeout starts only after the request has been issued, replacing any earlier
            // pending one.
            resetTimeout();
        } else {
            Toast.makeText(getActivityContext(), getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Restart the timeout for the server search.
     */
    public void resetTimeout() {
        // The Handler is created on first use; removing pending callbacks first keeps at most one
        // timeout queued, so searches started at 0 s and 4 s time out once, at 14 s.
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, 10000);
    }

    /**
     * When the server search times out, fall back to the local search.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Does nothing when a matching reply has already been handled, since
            // saveAndShowResults clears awaitingServer before reading the cache again.
            if (awaitingServer) {
                awaitingServer = false;
                DebugLog.loge("Time out search address");
                progressBar.setVisibility(View.GONE);
                // Cleared before the fallback search, so searchLocally does not skip the same text.
                lastSearchedQuery = "";
                searchLocally(searchInput.getText().toString().trim());
            }
        }
    };

    /**
     * Receiving results, add them to the local database and display them.
     *
     * @param searchText
     * @param resultSearch
     */
    private void saveAndShowResults(final String searchText, ResultSearch resultSearch) {
        // Replies without text or results are dropped here, leaving the progress bar and
        // awaitingServer for the timeout to clear.
        if (searchText == null || searchText.isEmpty() || resultSearch == null || resultSearch.getResults() == null) {
            return;
        }
        SearchAddress searchAddress = new SearchAddress();
        // The cache entry is keyed by the search text converted with WeatherUtils.toSearchName.
        searchAddress.key = WeatherUtils.toSearchName(searchText);
        List<SearchAddressEntity> searchAddressList = new ArrayList<>();
        for (int i = 0; i < resultSearch.getResults().size(); i++) {
            // Each result is copied in its own try block, so an entry that throws, such as one
            // with no geometry, is skipped while the rest are still stored.
            try {
                Address addressItem = resultSearch.getResults().get(i);
                SearchAddressEntity searchAddressStored = new SearchAddressEntity();
                searchAddressStored.address_name = addressItem.getFormatted_address();
                searchAddressStored.country_name = "";
                searchAddressStored.latitude = addressItem.getGeometry().getLocation().getLat();
                searchAddressStored.longitude = addressItem.getGeometry().getLocation().getLng();

                searchAddressList.add(searchAddressStored);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        searchAddress.results = searchAddressList;

        // The save runs on an IO thread and its callback on the main thread, where the views are
        // updated.
        ApplicationModules.getInstants().saveAddressSearched(this, searchAddress)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ignored -> {
                    // if current query is same as latest query (spaces around either one aside)
                    if (searchText.trim().equals(lastQuery.trim()) && awaitingServer) { // search again
                        // Cleared before the second local search so the pending timeout no longer
                        // starts its own fallback search.
                        awaitingServer = false;
                        // The cache is searched again for the reply's text now that the server
                        // results have been stored.
                        ApplicationModules.getInstants().searchLocal(this, searchText, (textSearched, searchList) -> {
                            progressBar.setVisibility(View.GONE);
                            recentSearchLabel.setVisibility(View.GONE);
                            // Reset so later local searches for this text are not skipped.
                            lastSearchedQuery = "";
                            // Results are shown only if the input still holds the same text;
                            // unlike searchLocally, this list is not cut to 50 entries.
                            if (searchInput.getText().toString().trim().equals(textSearched.trim())) {
                                try {
                                    results.clear();
                                    results.addAll(searchList);
                                    showResults();
                                } catch (Exception ex) {
                                    DebugLog.loge(ex);
                                }
                                // A toast reports an empty result, and this path starts no further
                                // search.
                                if (results.isEmpty()) {
                                    UtilsLib.showToast(getActivityContext(), getString(R.string.lbl_no_result_found));
                                }
                            }
                        });
                    }
                });
    }

    @Override
    public synchronized void finishActivity() {
        // Back requests arriving through BackListener simply finish, with no result set.
        closeScreen();
    }

    private void closeScreen() {
        finish();
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String searchText) {
        // The base class handles every reply first; only location replies are processed here.
        super.onSuccess(requestType, response, searchText);

        DebugLog.logd("searchText: " + searchText);
        if (requestType.equals(RequestType.LOCATION_REQUEST)) {
            ResultSearch resultSearch = parseResultSearch(response);
            if (resultSearch != null) { // save data to database for searching offline
                saveAndShowResults(searchText, resultSearch);
            }

        }
    }

    /**
     * Parsed in two steps, first to a JsonElement tree and then to ResultSearch; any parse failure
     * is printed and becomes null, which onSuccess skips.
     */
    private ResultSearch parseResultSearch(String json) {
        try {
            Gson gson = new Gson();
            JsonElement jsonElement = gson.fromJson(json, JsonElement.class);
            return gson.fromJson(jsonElement, new TypeToken<ResultSearch>() {
            }.getType());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public void onItemClick(View view, int index, boolean isLongPress) {
        if (view.getId() == R.id.ll_item_search) {
            ArrayList<Address> storedAddress = Preference.getAddressList(this);
            boolean sameAddress = false;
            if (storedAddress != null) {
                for (int i = 0; i < Preference.getAddressList(this).size(); i++) {
                    Address address = Preference.getAddressList(this).get(i);
                    // A tapped result counts as already stored when its formatted address matches
                    // a stored one ignoring case, so "Paris, France" and "paris, france" are
                    // treated as the same.
                    sameAddress = results.get(index).getFormatted_address().equalsIgnoreCase(address.getFormatted_address())
                            & address.getFormatted_address() != null;
                    if (sameAddress) break;
                }
            }
            // A duplicate finishes without setting a result, which Android reports as
            // RESULT_CANCELED, so MyLocationActivity leaves its list untouched.
            if (!sameAddress) {
                // Stored before returning, since MyLocationActivity reloads the list from
                // Preference rather than reading the extra.
                Preference.saveAddress(this, results.get(index));
                Intent intent = new Intent();
                setResult(Activity.RESULT_OK, intent);
                // The extra is put on the same Intent object that was already passed to setResult.
                intent.putExtra("KEY_ADD_ADDRESS_SEARCH", results.get(index));
            }
            finish();
        }
    }
}
