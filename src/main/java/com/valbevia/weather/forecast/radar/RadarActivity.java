/*
 * Shows a weather radar map for the address named in the launch intent inside a WebView, with a
 * radar type menu, a reload button and an optional banner ad. onCreate reads the address name and
 * hands it to RadarPresenter. The presenter then calls back through RadarView to fill the address
 * label and to load the radar page. The map size kept in WindyRadar is recomputed whenever the ad
 * or the navigation bar changes the free height, and such a change reloads the page. The UI
 * callbacks share three pieces of state: a page-load timeout, the page-loaded flag and the
 * menu-open flag.
 */
package com.valbevia.weather.forecast.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.valbevia.weather.forecast.AppConfig;
import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.base.BaseActivity;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.formatting.AdHelper;
import com.valbevia.weather.forecast.formatting.NavigationBarHelper;
import com.valbevia.weather.forecast.formatting.ScreenUtils;
import com.valbevia.weather.forecast.helpers.radar.RadarProvider;
import com.valbevia.weather.forecast.helpers.radar.WindyRadar;
import com.valbevia.weather.forecast.models.AppSettings;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.radar.RadarType;
import com.valbevia.weather.forecast.radar.menu.DropMenuView;
import com.valbevia.weather.forecast.weather.WeatherConstants;
import com.google.android.gms.ads.AdListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class RadarActivity extends BaseActivity implements RadarView {

    @BindView(R.id.btn_back_radar)
    LinearLayout btnBackRadar;
    @BindView(R.id.tv_address_radar)
    TextView tvAddressRadar;
    @BindView(R.id.view_title_radar)
    LinearLayout viewTitleRadar;
    @BindView(R.id.web_view_radar)
    WebView webViewRadar;
    @BindView(R.id.progressBar)
    ProgressBar progressBar;
    @BindView(R.id.tv_progress)
    TextView tvProgress;
    @BindView(R.id.rl_progress)
    RelativeLayout rlProgress;
    @BindView(R.id.btn_radar_reload)
    ImageView btnRadarReload;
    @BindView(R.id.btn_radar_gift)
    ImageView btnRadarGift;
    @BindView(R.id.fr_drop_menu_radar)
    FrameLayout frDropMenuRadar;
    @BindView(R.id.rl_content_radar)
    RelativeLayout rlContentRadar;
    @BindView(R.id.tv_type_radar)
    TextView tvTypeRadar;
    @BindView(R.id.iv_drop_menu)
    ImageView ivDropMenu;
    @BindView(R.id.iv_close_radar)
    ImageView ivCloseRadar;
    @BindView(R.id.btn_drop_menu_radar)
    LinearLayout btnDropMenuRadar;
    @BindView(R.id.ll_ads_radar)
    LinearLayout llAdsRadar;

    private String addressName;
    private Context context;
    private RadarPresenter presenter;

    /**
     * Tracks whether the type menu is shown. toggleDropMenu flips it and onRadarTypeSelected
     * clears it, because hideDropMenu leaves it untouched.
     */
    private boolean dropMenuOpen = false;
    private DropMenuView radarOverlay;

    private boolean navBarShown = false;
    private boolean webPageLoaded = false;

    /**
     * Ad and navigation bar heights, in dp, that the current layout was computed with.
     * updateLayoutMargins compares new values against these to decide whether to reload, so
     * callers assign them only after that call.
     */
    private int adOffset = 0;
    private int navBarHeight = 0;

    /**
     * Created lazily on first use. Handler() binds to the calling thread's looper, and these calls
     * come from the UI thread, so the timeout task runs there too.
     */
    private Handler timeoutHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        ButterKnife.bind(this);
        context = this;
        readIntentExtras();
        presenter = new RadarPresenter(context, addressName);
        presenter.setView(this);

        // Sets WindyRadar's map size before presenter.start builds the first page. Both offsets
        // are still 0, so this call does not reload.
        updateLayoutMargins(0, 0);

        presenter.start();
        setupSystemUi();

        loadBannerAd();
    }

    /**
     * Leaves addressName null when the intent has no extras or no ADDRESS_NAME key, and the
     * presenter receives it as is.
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("ADDRESS_NAME")) addressName = getIntent().getStringExtra("ADDRESS_NAME");
        }
    }

    @OnClick(R.id.btn_back_radar) void onBack() {
        onBackPressed();
    }

    private void toggleDropMenu() {
        //Opening the menu requires a network connection, otherwise display a toast
        if (!dropMenuOpen) {
            if (!UtilsLib.isNetworkConnect(context)) {
                UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                return;
            }
        }
        // The flag flips only after the network check, so a refused open leaves the menu closed.
        // Closing never needs the network.
        dropMenuOpen = !dropMenuOpen;
        if (dropMenuOpen) {
            showDropMenu();
        } else {
            hideDropMenu();
        }
    }

    /**
     * Builds a fresh DropMenuView on each open, passing this activity to receive the chosen type.
     * hideDropMenu removes it again.
     */
    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);
        if (frDropMenuRadar != null) {
            radarOverlay = new DropMenuView(getActivityContext(), this);
            frDropMenuRadar.addView(radarOverlay);
        }
    }

    private void hideDropMenu() {
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    @OnClick(R.id.btn_radar_reload) void onReload() {
        presenter.loadRadarPage();
    }

    @OnClick(R.id.btn_radar_gift) void onShowGift() {

    }

    @OnClick({R.id.iv_drop_menu, R.id.iv_close_radar}) void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    @Override
    public void onRadarTypeSelected(RadarType radarType) {
        // hideDropMenu does not touch the flag, so it is cleared here to keep the next toggle
        // opening the menu.
        dropMenuOpen = false;
        tvTypeRadar.setText(radarType.title);
        hideDropMenu();
        // Once a page has finished loading, the overlay is switched by running a script in that
        // page, built from the type mapped by toApiName plus its unit label. Before that, the
        // whole page is rebuilt instead.
        if (webPageLoaded) {
            String unitLabel = WindyRadar.getUnitLabel(getActivityContext(), radarType.type);
            String script = WindyRadar.buildOverlayScript(
                    WindyRadar.toApiName(radarType.type),
                    unitLabel
            );
            // A javascript: URL runs the script in the current page without navigating away.
            webViewRadar.loadUrl("javascript:" + script);
        } else {
            presenter.loadRadarPage();
        }
    }

    @Override
    public void showAddress(Address address) {
        // Dereferences address directly, so it expects a non-null value. The type label comes from
        // the stored preference, not from the address.
        tvAddressRadar.setText(address.getFormatted_address());
        String radarType = PreferenceHelper.getRadarType(context);
        tvTypeRadar.setText(WindyRadar.getRadarLabel(context, radarType));
    }

    @Override
    public void showSettings(AppSettings settings) {

    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void showRadarPage(String url) {
        // Cleared while a page loads and set once it has finished. Only then do type changes take
        // the JavaScript path in onRadarTypeSelected; before, they load the page again.
        webPageLoaded = false;
        WebSettings webSettings = webViewRadar.getSettings();
        webSettings.setJavaScriptEnabled(true); // enable javascript

        webViewRadar.setBackgroundColor(Color.TRANSPARENT);

        // With useWindy, the argument is HTML markup loaded with an empty base URL rather than an
        // address to fetch. Otherwise it is fetched as a URL, with zoom enabled.
        if (RadarProvider.useWindy) {
            webViewRadar.loadDataWithBaseURL("", url, "text/html", "UTF-8", null);
            webViewRadar.getSettings().setAppCacheEnabled(true);
            webViewRadar.getSettings().setDomStorageEnabled(true);

        } else {
            webViewRadar.loadUrl(url);
            webViewRadar.getSettings().setBuiltInZoomControls(true);
            webViewRadar.getSettings().setSupportZoom(true);
            webViewRadar.getSettings().setAllowContentAccess(true);
        }

        // Failures while clearing are printed and ignored, so the clients below are still
        // installed.
        try {
            webViewRadar.clearSslPreferences();
            webViewRadar.clearFormData();
            webViewRadar.clearCache(true);
            webViewRadar.clearHistory();
            webViewRadar.clearMatches();
        } catch (Exception e) {
            e.printStackTrace();
        }

        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    // Shows progress as a percentage, e.g. 42 becomes "42%", where %% yields a
                    // literal percent sign. Exceptions are swallowed so a progress update never
                    // breaks loading.
                    tvProgress.setText(String.format("%d%%", newProgress));
                } catch (Exception ignored) {
                }
            }
        });

        webViewRadar.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                DebugLog.loge("url: " + url);
                // Hides the map and shows the progress panel until onPageFinished or the timeout
                // runs.
                webViewRadar.setVisibility(View.GONE);
                rlProgress.setVisibility(View.VISIBLE);

                // Restarts the 90-second timeout on every page start, replacing any earlier
                // pending one.
                startLoadTimeout();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Set before the UI updates, so a type change takes the script path even if the
                // code below throws.
                webPageLoaded = true;
                try {
                    rlProgress.setVisibility(View.GONE);
                    webViewRadar.setVisibility(View.VISIBLE);
                    // Cancel any pending timeout when page finished
                    if (timeoutHandler == null) {
                        timeoutHandler = new Handler();
                    }
                    timeoutHandler.removeCallbacks(loadTimeoutTask);
                } catch (Exception e) {

                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling aborts the load on any certificate error instead of proceeding.
                handler.cancel();
            }
        });
    }

    // Timeout for page loading to avoid infinite progress if resources fail/hang
    Runnable loadTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Stops the load and hides the progress panel. The WebView keeps the visibility set in
            // onPageStarted.
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Removes the task before posting, so only one timeout is ever pending. 90000 ms is 90 seconds
     * counted from the latest page start.
     */
    private void startLoadTimeout() {
        if (timeoutHandler == null) {
            timeoutHandler = new Handler();
        }
        timeoutHandler.removeCallbacks(loadTimeoutTask);
        timeoutHandler.postDelayed(loadTimeoutTask, 90000);
    }

    // Handle Ad
    public void loadBannerAd() {
        // The gift button is always hidden here. The banner is built only when AppConfig enables
        // ads and the network is up, and it is kept in the shared WeatherConstants.bannerView.
        btnRadarGift.setVisibility(View.GONE);
        if (AppConfig.adsEnabled) {
            if (UtilsLib.isNetworkConnect(context)) {
                WeatherConstants.bannerView = AdHelper.createBannerAd(getActivityContext(), getString(R.string.banner_id), new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // The margins are recomputed before adOffset changes, since
                        // updateLayoutMargins reloads only when its arguments differ from the
                        // stored fields. For example, going from 50 to 0 triggers a reload.
                        updateLayoutMargins(0, navBarHeight);
                        adOffset = 0;
                        if (WeatherConstants.bannerView != null) {
                            WeatherConstants.bannerView.setVisibility(View.GONE);
                        }

                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // Reserves 50 dp for the banner. adOffset still holds the old value during
                        // this call, so a change from 0 to 50 reloads the page with a smaller map.
                        updateLayoutMargins(50, navBarHeight);
                        adOffset = 50;
                        if (WeatherConstants.bannerView != null) {
                            WeatherConstants.bannerView.setVisibility(View.VISIBLE);
                        }
                    }
                });
                // Adds the banner to the ad container right away; the listener sets its visibility
                // later.
                AdHelper.addAdView(llAdsRadar, WeatherConstants.bannerView);
            }
        }
    }

    /**
     * Hides the navigation bar on devices that have one. Except on the one model excluded below,
     * it then listens for the bar reappearing and shrinks the map to fit.
     */
    private void setupSystemUi() {
        if (ScreenUtils.hasNavigationBar(getResources())) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            // The navigation bar listener is skipped on the LGE Nexus 5
            if (Build.MANUFACTURER.equalsIgnoreCase("LGE")
                    && Build.MODEL.equalsIgnoreCase("Nexus 5")) {
                return;
            }
            //adjust the layout when the navigation bar is shown or hidden
            NavigationBarHelper.setNavigationBarListener(this, new NavigationBarHelper.NavigationBarListener() {
                @Override
                public void onVisibilityChanged(boolean visible) {
                    // navBarShown ignores repeated callbacks for the same state, so only a
                    // hidden-to-shown or shown-to-hidden change updates the layout.
                    if (visible && !navBarShown) {
                        navBarShown = true;
                        // The pixel result, less a fixed 48, is turned into dp, since
                        // updateLayoutMargins adds it to dp values before converting.
                        int navHeight = (int) UtilsLib.convertPixelsToDp(getActivityContext(),
                                ScreenUtils.getRealScreenHeight(getActivityContext()) - ScreenUtils.getScreenHeight(getActivityContext()) - 48);
                        // Called before navBarHeight is updated, so the comparison inside sees the
                        // old height and reloads.
                        updateLayoutMargins(adOffset, navHeight);
                        DebugLog.loge("navHeight: " + navHeight);
                        navBarHeight = navHeight;
                    } else if (!visible && navBarShown){
                        navBarShown = false;
                        updateLayoutMargins(adOffset, 0);
                        navBarHeight = 0;
                    }
                }
            });
        }
    }

    /**
     * Computes the map size in pixels, then stores it in dp in WindyRadar. Both arguments are in
     * dp. For example, with adheight 50 and navBarHeight 20 on a device with a navigation bar, 126
     * dp converted to pixels, plus the status bar height, is subtracted from the real screen
     * height.
     */
    private void updateLayoutMargins(int adheight, int navBarHeight) {
        int screenWidth = ScreenUtils.getScreenWidth(context);
        int screenHeight = ScreenUtils.getScreenHeight(context);
        // Used only when the device has no navigation bar. Here the fixed 56 dp is subtracted
        // together with the ad height from the usable screen height.
        int screenHeightWithoutNavBar = screenHeight - (UtilsLib.convertDPtoPixel(context, 56 + adheight) + ScreenUtils.getStatusBarHeight(context));
        int mapHeight;
        // Devices with a navigation bar start from the real display height, so the space for the
        // bar comes from navBarHeight instead.
        if (ScreenUtils.hasNavigationBar(getResources())) {
            int realScreenHeight = ScreenUtils.getRealScreenHeight(context);
            mapHeight = realScreenHeight - (UtilsLib.convertDPtoPixel(context, 56 + adheight + navBarHeight) + ScreenUtils.getStatusBarHeight(context));
        } else {
            mapHeight = screenHeightWithoutNavBar;
        }
        WindyRadar.mapWidth = (int) UtilsLib.convertPixelsToDp(context, screenWidth);
        WindyRadar.mapHeight = (int) UtilsLib.convertPixelsToDp(context, mapHeight);

        // Reload Radar
        if (this.adOffset != adheight || this.navBarHeight != navBarHeight) {
            presenter.loadRadarPage();
        }
    }

    @Override
    protected void onDestroy() {
        // The pending timeout is removed first so it cannot stop a destroyed WebView.
        if (timeoutHandler != null) {
            timeoutHandler.removeCallbacks(loadTimeoutTask);
        }
        // An exception in any of these steps skips the rest of them, but super.onDestroy still
        // runs.
        try {
            webViewRadar.stopLoading();
            presenter.detachView();
            webViewRadar.destroy();
        } catch (Exception ignored) {

        }
        super.onDestroy();
    }
}
