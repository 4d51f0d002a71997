/*
 * The home screen: it shows a splash while an open-app interstitial loads, then runs the location
 * flow (permission, GPS prompts, LocationService or an IP lookup), and pages through the saved
 * addresses with an advertisement entry kept last. onCreate registers five broadcast receivers and
 * EventBus, then calls initViews, which loads the addresses and posts the pager setup 100 ms
 * later. It then starts the splash timer; when the splash ends, onSplashFinished either runs
 * setupLocationFlow at once or shows the ad and defers that call to the ad's onAdClosed. The
 * addressList object is shared by the pager adapter, the receivers and the network callbacks,
 * which all refill it in place. Results from child activities come back through onActivityResult
 * by request code, and back presses go through handleBackPress.
 */
package com.valbevia.weather.forecast;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.assoft.lib.LibSettings;
import com.assoft.lib.LibraryInitializer;
import com.assoft.lib.LocaleHelper;
import com.valbevia.weather.forecast.activities.BaseActivity;
import com.valbevia.weather.forecast.adapters.WeatherPagerAdapter;
import com.valbevia.weather.forecast.activities.MyLocationActivity;
import com.valbevia.weather.forecast.network.LocationFetcher;
import com.valbevia.weather.forecast.network.RequestType;
import com.valbevia.weather.forecast.custom.CustomViewPager;
import com.valbevia.weather.forecast.formatting.AdHelper;
import com.valbevia.weather.forecast.formatting.AppState;
import com.valbevia.weather.forecast.formatting.PlaceStorage;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.database.Preference;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.fragments.NavigationDrawerFragment;
import com.valbevia.weather.forecast.fragments.DailyForecastFragment;
import com.valbevia.weather.forecast.fragments.HourlyForecastFragment;
import com.valbevia.weather.forecast.fragments.DayHourlyForecastFragment;
import com.valbevia.weather.forecast.models.Event;
import com.valbevia.weather.forecast.models.FamousCity;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.Location.Geometry;
import com.valbevia.weather.forecast.models.Location.Location;
import com.valbevia.weather.forecast.models.LocationNetwork;
import com.valbevia.weather.forecast.radar.RadarActivity;
import com.valbevia.weather.forecast.service.LocationService;
import com.valbevia.weather.forecast.service.ServiceLockScreen;
import com.valbevia.weather.forecast.weather.WeatherConstants;
import com.valbevia.weather.forecast.weather.listeners.SingleClickListener;
import com.valbevia.weather.forecast.weather.listeners.LockSettingsListener;
import com.valbevia.weather.forecast.weather.customview.PageChangeListener;
import com.valbevia.weather.forecast.weather.indicator.CirclePageIndicator;
import com.valbevia.weather.forecast.widget_guide.AppWidgetSettingActivity;
import com.valbevia.weather.forecast.news.WeatherNewsHelper;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends BaseActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback, NavigationDrawerFragment.NavigationDrawerCallbacks, LockSettingsListener {

    /**
     * Told when the home lock toggle changes the lock-screen setting. The lock click handler,
     * showLockScreenOffDialog and the 1102 result all call it without a null check, so
     * setLockListener must be called before any of those can run.
     */
    private LockSettingsListener lockListener;

    public void setLockListener(LockSettingsListener lockListener) {
        this.lockListener = lockListener;
    }

    /**
     * Minimum splash time. startSplashTimer adds 5000 ms when the build is not the pro version, so
     * the whole timer runs for either 2000 or 7000 ms.
     */
    private static int splashDurationMs = 2000;

    /**
     * Assigned to this near the end of onCreate, after the receivers, views and splash timer are
     * set up.
     */
    public static MainActivity instance = null;
    /**
     * The saved addresses with one advertisement entry appended by addAdAddress. Every path
     * rebuilds it with clear and addAll instead of reassigning it, so the pager adapter and the
     * PageChangeListener, which got this same object in setupViewPager, keep referring to the
     * current contents.
     */
    private ArrayList<Address> addressList = new ArrayList<>();
    public NavigationDrawerFragment navigationDrawer;

    private WeatherPagerAdapter pagerAdapter;
    public HourlyForecastFragment hourlyFragment;
    public DailyForecastFragment dailyFragment;
    public DayHourlyForecastFragment dayHourlyFragment;
    @BindView(R.id.progress_loading)
    FrameLayout mProgressLoading;

    @BindView(R.id.iv_dark_background)
    ImageView ivDarkBackground;

    private ConnectivityManager connectivityManager;

    /**
     * Copied from the KEY_CURRENT_LOCATION preference in loadAddressesAndCheckLocation. Other
     * methods read the preference again rather than this field.
     */
    private boolean currentLocationEnabled;
    private String locationWidgetAddress;
    /**
     * firstRun allows the GPS settings dialog only once and is cleared together with its
     * preference. locationRequested marks a lookup the user asked for, so the result moves the
     * pager to page 1. hasWidget comes from the launch intent and makes the widget's address page
     * get selected after loading.
     */
    private boolean firstRun = false, locationRequested = false, hasWidget = false, lockScreenEnabled = false;
    private CustomViewPager pager;
    private CirclePageIndicator pageIndicator;
    private LinearLayout locationLayout;
    private RelativeLayout optionLayout;
    private LinearLayout titleToolbarLayout;

    private String savedTitle;

    private Toolbar toolbar;
    private TextView titleText;
    private TextView lockText;

    private ImageView homeImage;
    private ImageView locationImage;
    private ImageView giftImage;
    private ImageView lockImage;
    private LinearLayout lockLayout;
    private View splashView;

    private PageChangeListener pageChangeListener;
    private LocationFetcher locationIpRequester;
    private ProgressDialog loadingDialog;
    private AlertDialog networkDialog;
    private MaterialDialog overlayPermissionDialog;
    private int counter = 0;

    private InterstitialAd interstitialAd;
    private InterstitialAd openAppAd; // Open apps ad
    /**
     * Each ad slot retries up to twice with alternate unit ids, and its counter goes back to 0
     * after a load or after the third failure. interstitialShowCount counts back presses from
     * fragments and drives maybeShowInterstitial.
     */
    private int bannerRetryCount = 0,
            bannerPageRetryCount = 0,
            bannerDialogRetryCount = 0,
            openAppRetryCount = 0,
            interstitialShowCount = 0;

    private AlertDialog exitDialog;

    /**
     * Set by setOfflineMode and never cleared in this class. handleBackPress reads it to skip the
     * library exit prompt.
     */
    public boolean networkFailed = false;
    public boolean openSettingsRequested = false;
    /**
     * Set true in onStop and false in onResume, so onSplashFinished does not show the open-app ad
     * while the screen is stopped.
     */
    public volatile boolean stopped = false;
    /**
     * Set once maybeShowInterstitial has shown the ad, and from then on showExitAdOrDialog skips
     * the exit ad.
     */
    private volatile boolean interstitialShown = false;
    /**
     * Set by localeReceiver and read in onRestoreInstanceState to restart the screen under the new
     * locale.
     */
    private volatile boolean localeChanged = false;
    /**
     * Cleared in onDestroy. onError and onSuccess ignore IP lookup results once it is false.
     */
    private volatile boolean active = true;
    /**
     * pendingAdLoad means the open-app ad was shown at the end of the splash, so onAdClosed must
     * hide the loader and run setupLocationFlow. pendingAdExit means the same ad was shown on
     * exit, so onAdOpened must bring up the exit dialog.
     */
    private volatile boolean pendingAdLoad = false;
    private volatile boolean pendingAdExit = false;
    private CountDownTimer splashTimer;

    private Handler handler = new Handler();
    /**
     * Switches the title from end ellipsis to a marquee. A repeat limit of -1 makes the marquee
     * repeat without end, and focus is needed for it to scroll.
     */
    Runnable marqueeRunnable = new Runnable() {
        @Override
        public void run() {
            titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleText.setMarqueeRepeatLimit(-1);
            titleText.setSingleLine(true);
            titleText.setFocusable(true);
        }
    };

    Handler titleHandler;

    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    /**
     * Resets the title to end ellipsis and posts the marquee for 3 s later. Removing the pending
     * runnable first means a quick run of title changes restarts the 3 s wait instead of queuing
     * several switches.
     */
    public void scheduleTitleMarquee() {
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setSingleLine(true);
        titleText.setFocusable(true);

        if (titleHandler == null) {
            titleHandler = new Handler();
        }

        titleHandler.removeCallbacks(marqueeRunnable);
        titleHandler.postDelayed(marqueeRunnable, 3000L);
    }

    /**
     * The order of steps matters here: ButterKnife.bind supplies mProgressLoading, and initViews
     * assigns splashView, before startSplashTimer uses both. The open-app ad is requested before
     * the timer so the timer's first tick can check openAppAd. Helper library setup and banner
     * loading wait 2 s.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_home);
        ButterKnife.bind(this);

        // Records the language of the current resources locale in LibSettings for the helper
        // library.
        LibSettings.language = LocaleHelper.getLocale(getResources()).getLanguage();
        BaseApplication.mainActivityRunning = true;
        UtilsLib.preventCrashError(this);

        locationIpRequester = new LocationFetcher(this);

        hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);

        firstRun = PreferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);

        // Every receiver registered here is unregistered in onDestroy. When one is added or
        // removed, change both places, or the unregister call throws for a receiver that was never
        // registered.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(locationReceiver, new IntentFilter("com.valbevia.weather.forecastBROADCAST_LOCATION_SERVICE_ACTION"));
        registerReceiver(lockScreenReceiver, new IntentFilter("com.valbevia.weather.forecast.unlock"));
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        initViews();

        // Requests the open-app interstitial into openAppAd. startSplashTimer polls that field to
        // decide when to end the splash.
        new Thread(() -> {
            loadInterstitialAd(getString(R.string.interstitial_open_app));
        }).run();

        startSplashTimer();

        handleWidgetSettingsIntent();

        loadFamousCities();

        instance = this;

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Helper library setup and the three banner slots start 2 s after creation. Fragments pick
        // up the banners later through refreshFragments when each one loads.
        new Handler().postDelayed(() -> {
            initHelperLibrary();
            loadBannerAds();
        }, 2000);
        WeatherUtils.loadBackground(this, R.drawable.bg1, homeImage);
        // Purges stale hourly weather 3 s after start. The work is in ApplicationModules.
        clearOldHourlyWeather();
        EventBus.getDefault().register(this);
        // When there is no connection at launch, the screen is flagged offline right away.
        // pagerAdapter is still null at this point, so only the flag and the drawer change here.
        if (!UtilsLib.isNetworkConnect(this)) {
            setOfflineMode();
        }
    }

    /**
     * Runs once the splash ends, either directly or after the open-app ad closes. When online with
     * location permission, it shows the GPS settings dialog a single time (GPS off on a first run,
     * flag persisted false), and otherwise starts LocationService. Without permission it requests
     * it; when offline, location is skipped. The last four calls run in every case.
     */
    private void setupLocationFlow() {
        if (WeatherUtils.isNetworkAvailable(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                if (!isGpsProviderEnabled() && firstRun) {
                    firstRun = false;
                    PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getActivityContext());
                    showGpsSettingsDialog();
                } else {
                    startLocationService();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getActivityContext());
            }
        }
        updateLockScreenService();
        // Must come before showProVersionPromptIfDue, which returns early when
        // openSettingsRequested is set, so a launch that opens settings never shows the pro prompt
        // as well.
        handleSettingsIntent();
        showProVersionPromptIfDue();
        showOverlayPermissionDialog(true);
    }

    /**
     * Only the presence of the OPEN_APP_SETTINGS extra matters, not its value. The drawer opens
     * 200 ms later, and only if the flag is still set then.
     */
    public void handleSettingsIntent() {
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")) {
            openSettingsRequested = true;
        }
        new Handler().postDelayed(() -> {
            if (openSettingsRequested) {
                openNavigationDrawer();
            }
        }, 200);
    }

    /**
     * Removing the extra after starting AppWidgetSettingActivity stops a later read of this same
     * intent from opening the widget settings again.
     */
    public void handleWidgetSettingsIntent() {
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("OPEN_WIDGET_SETTINGS")) {
            startActivity(new Intent(getActivityContext(), AppWidgetSettingActivity.class));
            getIntent().removeExtra("OPEN_WIDGET_SETTINGS");
        }
    }

    /**
     * Shows the open-app ad on exit only when it is loaded and no interstitial has been shown this
     * session. pendingAdExit makes onAdOpened bring up the exit dialog, so the dialog is already
     * there when the ad goes away. In every other case the dialog is shown directly.
     */
    public void showExitAdOrDialog() {
        if (openAppAd != null && openAppAd.isLoaded() && !interstitialShown) {
            pendingAdExit = true;
            openAppAd.show();
        } else {
            showExitDialog();
        }
    }

    /**
     * Persists how many times the overlay permission prompt was cancelled. The prompt's Cancel
     * button calls this.
     */
    private void incrementOverlayCancelCount() {
        int count = SharedPreference.getInt(this, "com.valbevia.weather.forecastCOUNT_CANCEL_OVERLAY_PERMISSION", 0);
        SharedPreference.setInt(this, "com.valbevia.weather.forecastCOUNT_CANCEL_OVERLAY_PERMISSION", count + 1);
    }

    /**
     * True from the second cancel on. Counts 0 and 1 still prompt; 2 or more skip the prompt.
     */
    private boolean shouldSkipOverlayPrompt() {
        int cancelCount = SharedPreference.getInt(this, "com.valbevia.weather.forecastCOUNT_CANCEL_OVERLAY_PERMISSION", 0);
        return cancelCount >= 2;
    }

    /**
     * Does nothing when weather news is off or overlay permission is already held, and never
     * stacks a second dialog on a visible one. With shouldCountCancel set and two or more cancels
     * recorded, it turns weather news off instead of prompting. For example, after two cancels the
     * next launch disables the feature. With shouldCountCancel false, the prompt shows whatever
     * the count.
     */
    public void showOverlayPermissionDialog(boolean shouldCountCancel) {
        DebugLog.loge("Overlay permission: " + RuntimePermissions.checkOverlayPermission(this));
        if (!WeatherNewsHelper.isWeatherNewsEnabled(getActivityContext()) || RuntimePermissions.checkOverlayPermission(this)) {
            return;
        }
        if (overlayPermissionDialog == null || !overlayPermissionDialog.isShowing()) {
            if (shouldSkipOverlayPrompt() && shouldCountCancel) {
                WeatherNewsHelper.setWeatherNewsEnabled(getActivityContext(), false);
            } else {
                overlayPermissionDialog = new MaterialDialog.Builder(getActivityContext())
                        .title(R.string.lbl_today_weather_news)
                        .content(R.string.lbl_description_today_weather_news_permission)
                        .negativeText(R.string.button_cancel)
                        .onNegative((dialog, which) -> incrementOverlayCancelCount())
                        .positiveText(R.string.lbl_grant)
                        .onPositive((dialog, which) -> RuntimePermissions.requestOverlayPermission(this))
                        .build();
                overlayPermissionDialog.show();
            }
        }
    }

    private void clearOldHourlyWeather() {
        new Handler().postDelayed(() -> ApplicationModules.getInstants().clearOldDataOfHourlyWeather(getActivityContext()), 3000);
    }

    /**
     * Warns with the low-accuracy dialog when GPS is on but the location mode is not high
     * accuracy, then starts LocationService either way. It always returns true.
     */
    public boolean startLocationService() {
        if (!isLocationEnabled() && isGpsProviderEnabled()) {
            showGpsLowAccuracyDialog();
        }
        startService(new Intent(this, LocationService.class));
        return true;
    }

    /**
     * On KitKat and later this is true only for LOCATION_MODE_HIGH_ACCURACY. Battery-saving or
     * sensors-only mode gives false, and a missing setting is logged and also gives false. On
     * older versions any non-empty list of allowed providers counts as enabled.
     */
    public boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            boolean isLocationEnabled = false;
            try {
                int locationMode = Settings.Secure.getInt(getActivityContext().getContentResolver(), "location_mode");
                if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                    if (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                        isLocationEnabled = true;
                    }
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return isLocationEnabled;
        } else if (TextUtils.isEmpty(Settings.Secure.getString(getActivityContext().getContentResolver(), "location_providers_allowed"))) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Cancel clears locationRequested and the loading dialog. Settings opens the location source
     * screen with request 116, and onActivityResult then starts the service if GPS is on and falls
     * back to the IP lookup if it is not.
     */
    private void showGpsLowAccuracyDialog() {
        new MaterialDialog.Builder(getActivityContext())
                .content(R.string.lbl_alert_gps_low_accuracy_mode)
                .cancelable(false).negativeText(R.string.button_cancel).onNegative((dialog, which) -> {
            locationRequested = false;
            dismissLoadingDialog();
        }).positiveText(R.string.settings).onPositive((dialog, which) -> startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 116)).build().show();
    }

    /**
     * Delivered on the main thread by EventBus while registered, which is between onCreate and
     * onDestroy.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        if (event == Event.DARK_BACKGROUND_ENABLE) {
            updateDarkBackground();
        } else if (event == Event.OPEN_NAV_MENU) {
            openNavigationDrawer();
        }
    }

    /**
     * Clearing stopped lets a later end of the splash show the open-app ad. The banners are
     * attached again, and the adapter is told which page is current.
     */
    @Override
    protected void onResume() {
        super.onResume();
        stopped = false;
        BaseApplication.activityResumed();

        updateLockIcon();

        refreshFragments();

        if (pagerAdapter != null) {
            pagerAdapter.onResumePage(pager.getCurrentItem());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseApplication.activityPaused();
    }

    /**
     * Setting stopped here keeps onSplashFinished from showing the ad while the screen is not
     * visible. It still runs the location flow.
     */
    @Override
    protected void onStop() {
        stopped = true;
        WeatherUtils.setKeyboardVisible(this, false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        active = false;
        // A splash still counting down would otherwise run the location flow on this closed screen.
        splashTimer.cancel();
        unregisterReceiver(locationReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(lockScreenReceiver);
        unregisterReceiver(timeTickReceiver);
        EventBus.getDefault().unregister(this);
        BaseApplication.mainActivityRunning = false;
        super.onDestroy();
    }

    /**
     * Skipped for the pro build or when settings are being opened. 500 ms later it bumps a
     * persisted launch count. The dialog shows at count 3, after which the count jumps to 5, so
     * the next calls give 6, 7 and so on, and it shows again at 10, 15, 20. Count 5 itself is
     * never reached. Choosing OK or Later sets the disable flag that stops all of this.
     */
    private void showProVersionPromptIfDue() {
        if (AppConfig.isProVersion || openSettingsRequested) {
            return;
        }
        new Handler().postDelayed(() -> {
            boolean proDisabled = SharedPreference.getBoolean(getActivityContext(), "GET_PRO_APP_VERSION_DISABLE", false);
            if (proDisabled) {
                return;
            }
            int launchCount = SharedPreference.getInt(getActivityContext(), "GET_PRO_APP_VERSION", 0) + 1;
            SharedPreference.setInt(getActivityContext(), "GET_PRO_APP_VERSION", launchCount);
            if (launchCount > 0 && (launchCount == 3 || launchCount % 5 == 0)) {
                if (launchCount == 3) {
                    SharedPreference.setInt(getActivityContext(), "GET_PRO_APP_VERSION", 5);
                }
                showProVersionDialog();
            }
        }, 500);
    }

    /**
     * Acts only when localeReceiver has flagged a locale change. The flags clear the task so a
     * single fresh MainActivity starts under the new locale, and this instance finishes.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (localeChanged) {
            Intent restartIntent = new Intent(this, MainActivity.class);
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(restartIntent);
            finish();
        }
    }

    //Banner ad
    private void loadBannerAds() {
        if (!AppConfig.adsEnabled || !UtilsLib.isNetworkConnect(getActivityContext()))
            return;
        loadBannerAd(getString(R.string.banner_id));
        loadMediumBannerAd(getString(R.string.banner_medium_ad_page));
        loadDialogBannerAd(getString(R.string.banner_medium_ad_dialog));
    }

    /**
     * Retry chain: the primary id fails, the count becomes 1 and retry_1 is tried; if that fails,
     * the count becomes 2 and retry_2 is tried; a third failure resets the count to 0 and stops.
     * The failed view is removed from its parent before the static field is replaced. On success
     * the fragments are refreshed so they attach the new view.
     */
    private void loadBannerAd(String adsId) {
        if (!AppConfig.adsEnabled || !UtilsLib.isNetworkConnect(getActivityContext()))
            return;
        WeatherConstants.bannerView = AdHelper.createBannerAd(getActivityContext(), adsId, new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int adError) {
                super.onAdFailedToLoad(adError);
                WeatherConstants.bannerView.setVisibility(View.GONE);
                DebugLog.loge("\n" + "---" + "\n" + "adsId: " + adsId + "\n" + "tryToReloadBannerAds: " + bannerRetryCount + "\n" + "---");

                if (bannerRetryCount < 2) {
                    if (WeatherConstants.bannerView != null && WeatherConstants.bannerView.getParent() != null) {
                        ((ViewGroup) WeatherConstants.bannerView.getParent()).removeView(WeatherConstants.bannerView);
                    }
                    bannerRetryCount++;
                    if (bannerRetryCount == 1) {
                        loadBannerAd(getString(R.string.banner_id_retry_1));
                    } else if (bannerRetryCount == 2) {
                        loadBannerAd(getString(R.string.banner_id_retry_2));
                    }
                } else {
                    bannerRetryCount = 0;
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                WeatherConstants.bannerView.setVisibility(View.VISIBLE);
                bannerRetryCount = 0;
                refreshFragments();
            }
        });
    }

    /**
     * Same retry chain as loadBannerAd, for the page banner slot, with null checks because this
     * field can be read before the first load sets it.
     */
    private void loadMediumBannerAd(String adsId) {
        if (!AppConfig.adsEnabled || !UtilsLib.isNetworkConnect(getActivityContext()))
            return;
        WeatherConstants.pageBannerView = AdHelper.createMediumBanner(getActivityContext(), adsId, new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int adError) {
                super.onAdFailedToLoad(adError);
                if (WeatherConstants.pageBannerView != null) {
                    WeatherConstants.pageBannerView.setVisibility(View.GONE);
                }
                DebugLog.loge("\n" + "---" + "\n" + "adsId: " + adsId + "\n" + "tryToReloadBannerAdsPage: " + bannerPageRetryCount + "\n" + "---");
                if (bannerPageRetryCount < 2) {
                    if (WeatherConstants.pageBannerView != null && WeatherConstants.pageBannerView.getParent() != null) {
                        ((ViewGroup) WeatherConstants.pageBannerView.getParent()).removeView(WeatherConstants.pageBannerView);
                    }
                    bannerPageRetryCount++;
                    if (bannerPageRetryCount == 1) {
                        loadMediumBannerAd(getString(R.string.banner_medium_ad_page_retry_1));
                    } else if (bannerPageRetryCount == 2) {
                        loadMediumBannerAd(getString(R.string.banner_medium_ad_page_retry_2));
                    }
                } else {
                    bannerPageRetryCount = 0;
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                bannerPageRetryCount = 0;
                if (WeatherConstants.pageBannerView != null) {
                    WeatherConstants.pageBannerView.setVisibility(View.VISIBLE);
                    refreshFragments();
                }
            }
        });
    }

    /**
     * Same retry chain for the exit dialog banner. No refresh is needed on load, because
     * showExitDialog attaches this view each time it builds the dialog.
     */
    private void loadDialogBannerAd(String adsId) {
        if (!AppConfig.adsEnabled || !UtilsLib.isNetworkConnect(getActivityContext()))
            return;
        WeatherConstants.dialogBannerView = AdHelper.createMediumBanner(getActivityContext(), adsId, new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdFailedToLoad(int adError) {
                super.onAdFailedToLoad(adError);
                if (WeatherConstants.dialogBannerView != null) {
                    WeatherConstants.dialogBannerView.setVisibility(View.GONE);
                }
                DebugLog.loge("\n" + "---" + "\n" + "adsId: " + adsId + "\n" + "tryToReloadBannerDialogQuitApp: " + bannerDialogRetryCount + "\n" + "---");

                if (bannerDialogRetryCount < 2) {
                    if (WeatherConstants.dialogBannerView != null && WeatherConstants.dialogBannerView.getParent() != null) {
                        ((ViewGroup) WeatherConstants.dialogBannerView.getParent()).removeView(WeatherConstants.dialogBannerView);
                    }
                    bannerDialogRetryCount++;
                    if (bannerDialogRetryCount == 1) {
                        loadDialogBannerAd(getString(R.string.banner_medium_ad_dialog_retry_1));
                    } else if (bannerDialogRetryCount == 2) {
                        loadDialogBannerAd(getString(R.string.banner_medium_ad_dialog_retry_2));
                    }
                } else {
                    bannerDialogRetryCount = 0;
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                bannerDialogRetryCount = 0;
                if (WeatherConstants.dialogBannerView != null) {
                    WeatherConstants.dialogBannerView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Same two-retry chain. After the third failure openAppAd is set to null, which the splash
     * timer reads as no ad and ends the splash early. onAdOpened and onAdClosed carry out whatever
     * pendingAdExit or pendingAdLoad asked for.
     */
    private void loadInterstitialAd(String adsId) {
        if (!AppConfig.adsEnabled || !UtilsLib.isNetworkConnect(getActivityContext())) {
            return;
        }
        openAppAd = AdHelper.createInterstitial(getActivityContext(), adsId, new com.google.android.gms.ads.AdListener() {

            @Override
            public void onAdFailedToLoad(int adError) {
                super.onAdFailedToLoad(adError);
                DebugLog.loge("\n" + "---" + "\n" + "adsId: " + adsId + "\n" + "tryToReloadInterstitialOPA: " + openAppRetryCount + "\n" + "---");

                if (openAppRetryCount < 2) {
                    openAppRetryCount++;
                    if (openAppRetryCount == 1) {
                        loadInterstitialAd(getString(R.string.interstitial_open_app_retry_1));
                    } else if (openAppRetryCount == 2) {
                        loadInterstitialAd(getString(R.string.interstitial_open_app_retry_2));
                    }
                } else {
                    openAppAd = null;
                    openAppRetryCount = 0;
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                if (pendingAdExit) {
                    pendingAdExit = false;
                    showExitDialog();
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (pendingAdLoad) {
                    pendingAdLoad = false;
                    // The loader stayed visible behind the ad, and handleBackPress ignores back
                    // presses until this line hides it.
                    mProgressLoading.setVisibility(View.GONE);
                    setupLocationFlow();
                }
            }
        });
    }

    /**
     * Each fragment reference is null while that fragment is not shown (handleBackPress clears
     * them all), so only live fragments reattach their banners.
     */
    private void refreshFragments() {
        if (pagerAdapter != null && pager != null) {
            pagerAdapter.refreshAds(pager.getCurrentItem());
        }
        if (dailyFragment != null) {
            dailyFragment.applyBottomBanner();
        }
        if (hourlyFragment != null) {
            hourlyFragment.applyBottomBanner();
        }
        if (dayHourlyFragment != null) {
            dayHourlyFragment.updateBanners();
        }
    }

    /**
     * When the screen is stopped or no ad is loaded, the location flow runs at once and the loader
     * is hidden. Otherwise the ad is shown and the loader stays up until onAdClosed. The splash
     * image is hidden in both cases.
     */
    private void onSplashFinished() {
        if (!stopped && openAppAd != null && openAppAd.isLoaded()) {
            pendingAdLoad = true;
            openAppAd.show();
        } else {
            setupLocationFlow();
            mProgressLoading.setVisibility(View.GONE);
        }
        splashView.setVisibility(View.GONE);
    }

    /**
     * Ticks every 100 ms for a total of 2000 ms on the pro build and 7000 ms otherwise. For
     * example, on the free build with the ad loaded at 3.5 s: the splash image hides at 2 s, and
     * the tick near 3.5 s ends the timer and calls onSplashFinished. If the ad never loads,
     * onFinish at 7 s calls it instead.
     */
    private void startSplashTimer() {
        splashView.setVisibility(View.VISIBLE);
        mProgressLoading.setVisibility(View.VISIBLE);
        final long startTotal = splashDurationMs + (AppConfig.isProVersion ? 0L : 5000L);
        splashTimer = new CountDownTimer(startTotal, 100L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Finish early when there is no open-app ad or it is ready to be shown
                if (openAppAd == null || (openAppAd != null && openAppAd.isLoaded() && BaseApplication.isActivityVisible())) {
                    // Cancelling before calling onSplashFinished keeps onFinish from calling it a
                    // second time.
                    splashTimer.cancel();
                    onSplashFinished();
                    return;
                }
                // Once the minimum splash time has passed, only the splash image is hidden. The
                // loader stays up while the timer waits for the ad.
                if (startTotal - millisUntilFinished >= splashDurationMs) {
                    splashView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFinish() {
                onSplashFinished();
            }
        };
        splashTimer.start();
    }

    public boolean isGpsProviderEnabled() {
        return ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Cannot be dismissed by tapping outside. Settings opens the location screen with request 116.
     * Cancel falls back to the IP lookup when the user asked for location, and starts
     * LocationService otherwise.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);
        builder.setPositiveButton(R.string.button_settings, (dialog, which) -> {
            dialog.dismiss();
            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 116);
        });
        builder.setNegativeButton(R.string.button_cancel, (dialog, which) -> {
            if (locationRequested) {
                requestLocationByIp(true);
            } else {
                startLocationService();
            }
            dialog.dismiss();
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * For 1004: when granted and GPS is on, LocationService starts; when granted and GPS is off,
     * the GPS dialog shows and the first-run flag is persisted false; when denied, the IP lookup
     * runs. An empty grantResults, as from an interrupted request, counts as denied. For 1010, a
     * toast shows only when phone-state access was denied and a rationale may still be shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1004:
                boolean isRequestPermissionGranted;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isRequestPermissionGranted = true;
                } else {
                    isRequestPermissionGranted = false;
                }
                if (isRequestPermissionGranted) {
                    if (isGpsProviderEnabled()) {
                        startLocationService();
                    } else {
                        showGpsSettingsDialog();
                        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getActivityContext());
                    }
                } else {
                    locationRequested = false;
                    requestLocationByIp(true);
                }
                return;
            case 1010:
                if ((grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                        && ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_PHONE_STATE")) {
                    UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Returns false and does nothing while a network is connected. Otherwise it opens Wi-Fi
     * settings with request 115, whose result checks the network again and reloads.
     */
    public boolean openWifiSettingsIfDisconnected() {
        NetworkInfo currentNetwork = this.connectivityManager.getActiveNetworkInfo();
        if (currentNetwork != null && currentNetwork.isConnected()) {
            return false;
        }
        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 115);
        return true;
    }

    /**
     * Makes the lock-screen service match the KEY_LOCK_SCREEN preference on every location flow
     * run.
     */
    private void updateLockScreenService() {
        boolean isLockScreen = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this);
        if (isLockScreen) {
            startLockScreenService();
        } else {
            stopLockScreenService();
        }
    }

    private void startLockScreenService() {
        startService(new Intent(this, ServiceLockScreen.class));
    }

    private void stopLockScreenService() {
        stopService(new Intent(this, ServiceLockScreen.class));
    }

    private void initHelperLibrary() {
        try {
            LibraryInitializer.init(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Closes any earlier dialog first, so at most one loading dialog exists. It can be cancelled
     * by back or by tapping outside, and dismissLoadingDialog handles it either way.
     */
    private void showLoadingDialog(String msg) {
        try {
            dismissLoadingDialog();
            this.loadingDialog = new ProgressDialog(this);
            this.loadingDialog.setMessage(msg);
            this.loadingDialog.setCancelable(true);
            this.loadingDialog.setCanceledOnTouchOutside(true);
            this.loadingDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs from initViews before the pager views are looked up, so it only fills addressList and
     * decides on follow-up work. The pager itself is built later by the posted setupViewPager.
     */
    private void loadAddressesAndCheckLocation() {
        this.addressList.clear();
        this.addressList.addAll(ApplicationModules.getAddressList(getActivityContext()));

        addAdAddress(this.addressList);

        this.currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // Returning here means the network is up and current location is on. Both early returns
        // skip the network dialog, which shows only when the network is down.
        boolean online = WeatherUtils.isNetworkAvailable(this);
        if (online && this.currentLocationEnabled) {
            Address currentAddress = ApplicationModules.getCurrentAddress(getActivityContext());
            // The current location is enabled but there is no stored fix, so an IP lookup fills it
            // in. A stored fix needs nothing more here.
            if (currentAddress == null || currentAddress.getGeometry() == null) {
                requestLocationByIp(true);
                return;
            }
            return;
        }
        if (!online) {
            showNetworkSettingsDialog();
        }
    }

    /**
     * Returns at once while a lookup is already running, so the many triggers (connectivity,
     * dialogs, results) cannot start parallel requests. It needs a network and the
     * current-location preference. The result arrives in onSuccess or onError as
     * RequestType.CURRENT_LOCATION_IP.
     */
    private void requestLocationByIp(boolean showLoading) {
        if (locationIpRequester.isLocating()) {
            return;
        }
        if (WeatherUtils.isNetworkAvailable(this) && PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            DebugLog.loge("requestLocationIP");
            if (showLoading) {
                showLoadingDialog(getString(R.string.alert_detecting_data));
            }
            locationIpRequester.detectLocation(getActivityContext());
        }
    }

    /**
     * Cannot be dismissed by tapping outside. The dialog is kept in networkDialog so the
     * connectivity receiver and the 115 result can close it once the network returns. Cancel
     * clears locationRequested.
     */
    private void showNetworkSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openWifiSettingsIfDisconnected();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                locationRequested = false;
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        this.networkDialog = builder.create();
        this.networkDialog.show();
    }

    /**
     * Page i+1 shows addressList entry i, as selectAddressPage assumes. With two or more entries
     * the pager opens on page 1; with exactly one it loads page 0 directly. Any exception is
     * swallowed, leaving the pager set up only up to that step.
     */
    private void setupViewPager() {
        try {
            pagerAdapter = new WeatherPagerAdapter(getSupportFragmentManager(), addressList);
            pager.setAdapter(pagerAdapter);
            pageIndicator.setViewPager(pager);
            float density = getResources().getDisplayMetrics().density;
            // The indicator radius is 5 dp in pixels, for example 10 px at density 2.0.
            pageIndicator.setRadius(5.0f * density);
            pageChangeListener = new PageChangeListener(pager, pagerAdapter, addressList);
            pageIndicator.setOnPageChangeListener(pageChangeListener);
            if (addressList.size() >= 2) {
                pager.setCurrentItem(1);
            }
            // The title comes from the first entry. After addAdAddress the list always has at
            // least the ad entry, so get(0) has something to return.
            setToolbarTitle(addressList.get(0).getFormatted_address());
            if (addressList.size() == 1) {
                pagerAdapter.loadPage(0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Picks the first entry whose formatted address matches, ignoring case, and moves to its page
     * (index + 1). A null or unmatched name leaves the page as it is.
     */
    private void selectAddressPage(String addressName) {
        if (pager == null) {
            return;
        }
        for (int i = 0; i < addressList.size(); i++) {
            if (addressList.get(i).getFormatted_address().equalsIgnoreCase(addressName)) {
                pager.setCurrentItem(i + 1);
                return;
            }
        }
    }

    /**
     * Sets up the toolbar, drawer, splash and button handlers, then posts the pager setup for 100
     * ms later. Until setupViewPager runs, the title shows the advertisement text.
     */
    private void initViews() {
        boolean hasLocationService = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        loadAddressesAndCheckLocation();
        pager = (CustomViewPager) findViewById(R.id.pager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicatorHome);
        splashView = findViewById(R.id.rl_splash);
        locationLayout = (LinearLayout) findViewById(R.id.llLocation);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        View navigationDrawerView = findViewById(R.id.navigation_drawer);
        optionLayout = (RelativeLayout) findViewById(R.id.rl_option_home);
        titleToolbarLayout = (LinearLayout) findViewById(R.id.llTitleToolbar);
        homeImage = (ImageView) findViewById(R.id.ivHome);
        locationImage = (ImageView) findViewById(R.id.ivLocation);
        giftImage = (ImageView) findViewById(R.id.iv_gift_home);
        lockImage = findViewById(R.id.iv_lock_home);
        lockLayout = findViewById(R.id.ll_lock_home);
        lockText = findViewById(R.id.tv_lock_home);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        assert toolbar != null;
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleText = (TextView) toolbar.findViewById(R.id.tvTitle);
        titleText.setText(getString(R.string.txt_advertisement));
        titleText.setSelected(true);
        giftImage.setVisibility(View.GONE);
        this.navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawer.setSettingsListener(this);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        assert navigationDrawerView != null;
        // The drawer takes 80% of the screen width in integer pixels, for example 1080 * 8 / 10 =
        // 864.
        navigationDrawerView.getLayoutParams().width = (width * 8) / 10;
        if (hasLocationService) {
            this.locationImage.setVisibility(View.VISIBLE);
        } else {
            this.locationImage.setVisibility(View.GONE);
        }
        splashView.setVisibility(View.VISIBLE);
        this.navigationDrawer.setUp(R.id.navigation_drawer, drawerLayout, this.toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // The pager is not clickable while the drawer is open and becomes clickable again when it
        // closes.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                pager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                pager.setClickable(true);
            }
        });

        toolbar.setNavigationOnClickListener(v -> {
            openNavigationDrawer();
        });
        titleToolbarLayout.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Taps are ignored while the drawer is open. Offline, the network dialog shows
                // instead of MyLocationActivity.
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    return;
                }
                if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                    Intent intent = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(intent, 110);
                    // Lock mode 1 is LOCK_MODE_LOCKED_CLOSED while MyLocationActivity is open. Its
                    // result (110) unlocks it with mode 0.
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    return;
                }
                showNetworkSettingsDialog();
            }
        });
        assert this.locationLayout != null;

        // Clearing hasWidget stops a later location result from moving back to the widget's
        // address. Setting locationRequested makes that result move to page 1.
        locationImage.setOnClickListener(v -> {
            hasWidget = false;
            locationRequested = true;
            if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                if (RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                    if (isGpsProviderEnabled()) {
                        showLoadingDialog(getString(R.string.alert_detecting_data));
                        startLocationService();
                    } else {
                        showGpsSettingsDialog();
                    }
                } else {
                    RuntimePermissions.requestLocationPermission(getActivityContext());
                }
            } else {
                showNetworkSettingsDialog();
            }

        });
        giftImage.setOnClickListener(v -> {
            if (WeatherUtils.isNetworkAvailable(getActivityContext())) {
                showGiftAd();
            } else {
                openWifiSettingsIfDisconnected();
            }
        });
        // Reads the preference again on every tap. Turning the lock on needs overlay permission;
        // without it, only the permission request is made and the preference stays off. Turning it
        // off goes through a confirmation dialog.
        lockLayout.setOnClickListener(view -> {
            lockScreenEnabled = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivityContext());
            WeatherConstants.lockToggleInProgress = false;
            if (!lockScreenEnabled) {
                if (RuntimePermissions.checkOverlayPermission(MainActivity.this)) {
                    PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivityContext());
                    lockImage.setImageResource(R.drawable.ic_lock_home);
                    lockListener.onLockSettingsChanged(true, "LOCK_HOME");
                    Toast.makeText(getActivityContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                    startLockScreenService();
                } else {
                    WeatherUtils.requestOverlayPermission(MainActivity.this);
                }
            } else {
                showLockScreenOffDialog();
            }
        });
        updateLockIcon();
        updateDarkBackground();
        // The pager setup waits 100 ms after initViews. A widget launch then selects the address
        // named by the KEY_LOCATION_WIDGET extra.
        new Handler().postDelayed(() -> {
            setupViewPager();
            if (this.hasWidget) {
                locationWidgetAddress = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
                selectAddressPage(locationWidgetAddress);
            }
        }, 100);
    }

    /**
     * Called from initViews and on the DARK_BACKGROUND_ENABLE event. It reflects the stored flag,
     * which defaults to off.
     */
    public void updateDarkBackground() {
        boolean isDarkBG = SharedPreference.getBoolean(getActivityContext(), "KEY_DARK_BACKGROUND_ENABLE", false);
        if (!isDarkBG) {
            ivDarkBackground.setVisibility(View.GONE);
        } else {
            ivDarkBackground.setVisibility(View.VISIBLE);
        }
    }

    public TextView getLockText() {
        return lockText;
    }

    /**
     * Routes the toolbar up action through the same handleBackPress logic as a back press.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finishActivity();
        return super.onSupportNavigateUp();
    }

    /**
     * Cannot be dismissed by tapping outside. Turn off clears the preference, updates the icon and
     * the listener, and stops the service. Keep changes nothing.
     */
    private void showLockScreenOffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), (dialogInterface, i) -> {
            PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivityContext());
            lockImage.setImageResource(R.drawable.ic_unlock_home);
            lockListener.onLockSettingsChanged(false, "LOCK_HOME");
            stopLockScreenService();
        });
        builder.setNegativeButton(getString(R.string.txt_keep), (dialogInterface, i) -> {

        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Called from initViews, onResume and after the 1102 result, so the icon follows changes made
     * elsewhere, such as in the drawer or the lock-screen service.
     */
    private void updateLockIcon() {
        lockScreenEnabled = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivityContext());
        if (lockScreenEnabled) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    public void setLocationClickable(boolean flag) {
        this.locationLayout.setClickable(flag);
        this.titleToolbarLayout.setClickable(flag);

    }

    public void setNavigationIcon(Drawable icon) {
        this.toolbar.setNavigationIcon(icon);
    }

    /**
     * savedTitle holds the home title, so handleBackPress and openNavigationDrawer can put it back
     * after a fragment changes the toolbar.
     */
    public void setToolbarTitle(String title) {
        titleText.setText(title);
        scheduleTitleMarquee();
        this.savedTitle = title;
    }

    /**
     * Hides the pager, the location button and the options row so a full-screen fragment shows
     * over the background. handleBackPress and openNavigationDrawer make the pager and options
     * visible again.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void showBackgroundOnly(int resId) {
        homeImage.setBackgroundResource(resId);
        locationImage.setVisibility(View.GONE);
        pager.setVisibility(View.GONE);
        optionLayout.setVisibility(View.GONE);
    }

    /**
     * On the home screen it uses the background set by setDefaultBackground, or bg1 while that is
     * still 0. The search page has its own image.
     */
    public void setHomeBackground(boolean isSearchPage) {
        if (!isSearchPage) {
            if (backgroundResId != 0) {
                homeImage.setBackgroundResource(backgroundResId);
            } else {
                homeImage.setBackgroundResource(R.drawable.bg1);
            }
        } else {
            homeImage.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    /**
     * 0 until setDefaultBackground is called. setHomeBackground treats 0 as unset.
     */
    private int backgroundResId;

    public void setDefaultBackground(int resId) {
        this.backgroundResId = resId;
        // This sets the image layer of homeImage, while setHomeBackground and showBackgroundOnly
        // set its background layer.
        this.homeImage.setImageResource(resId);
    }

    /**
     * Dispatches on the request code: 115 comes from Wi-Fi settings, 110 from MyLocationActivity,
     * 116 from location source settings, 1102 is the code this method treats as the overlay
     * permission result, and 888 comes from the radar screen. Several blocks can match one call
     * only through their separate if tests.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Address currentAddress;
        boolean isCurrentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (requestCode == 115) {
            currentAddress = ApplicationModules.getCurrentAddress(this);
            if (WeatherUtils.isNetworkAvailable(this)) {
                if (this.networkDialog != null && this.networkDialog.isShowing()) {
                    this.networkDialog.dismiss();
                }
                if (RuntimePermissions.checkAccessLocationPermission(getActivityContext()) && isCurrentLocationEnabled && !isGpsProviderEnabled() && this.firstRun) {
                    showGpsSettingsDialog();
                }
                // && binds tighter than ||. The page reloads when a located current address exists
                // or the current location is off. For example, with the current location on and no
                // address, it goes on to the service or IP branches.
                if (currentAddress != null && currentAddress.getGeometry() != null || !isCurrentLocationEnabled) {
                    if (pagerAdapter != null) {
                        pagerAdapter.loadPage(pager.getCurrentItem());
                    }
                } else if (WeatherUtils.isLocationProviderEnabled(getActivityContext()) && RuntimePermissions.checkAccessLocationPermission(getActivityContext())) {
                    startLocationService();
                } else {
                    requestLocationByIp(true);
                }
            } else {
                showNetworkSettingsDialog();
            }
        }
        // Unlocks the drawer for any 110 result, including a cancelled one, undoing the lock set
        // when MyLocationActivity was opened.
        if (requestCode == 110) {
            NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        // With RESULT_OK the code expects data to be non-null.
        if (resultCode == RESULT_OK && requestCode == 110) {
            updateLocationButtons();
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddresses();
                setupViewPager();
            }
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                selectAddressPage(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
            }
        }
        if (requestCode == 116) {
            if (isGpsProviderEnabled()) {
                showLoadingDialog(getString(R.string.alert_detecting_data));
                startLocationService();
            } else {
                requestLocationByIp(true);
            }
        }
        // Either way the listener hears the new state and updateLocationButtons is not needed. The
        // icon is synced from the preference afterwards.
        if (requestCode == 1102) {
            if (!RuntimePermissions.checkOverlayPermission(this)) {
                lockListener.onLockSettingsChanged(false, "LOCK_HOME");
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivityContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockListener.onLockSettingsChanged(true, "LOCK_HOME");
                Toast.makeText(getActivityContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockScreenService();
            }
            updateLockIcon();
        }
        // A radar result can report a changed address list. It is rebuilt before the named address
        // is selected, so the page index matches the new list.
        if (resultCode == RESULT_OK && requestCode == 888 && data.getExtras() != null && data.getExtras().containsKey("ADDRESS_NAME")) {
            if (data.getExtras().containsKey("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddresses();
                setupViewPager();
            }
            selectAddressPage(data.getExtras().getString("ADDRESS_NAME"));
        }
    }

    /**
     * Rebuilds the list with the ad entry last. When the first entry is the current-address entry
     * with no fix yet, it starts an IP lookup to fill it in.
     */
    private void reloadAddresses() {
        this.addressList.clear();
        this.addressList.addAll(ApplicationModules.getAddressList(getActivityContext()));

        addAdAddress(this.addressList);

        if (!this.addressList.isEmpty() && this.addressList.get(0).isCurrentAddress && this.addressList.get(0).getGeometry() == null) {
            requestLocationByIp(true);
        }
    }

    /**
     * Nulls the field even when the dialog was already dismissed, so showLoadingDialog always
     * builds a new one.
     */
    private void dismissLoadingDialog() {
        try {
            if (this.loadingDialog != null) {
                if (this.loadingDialog.isShowing()) {
                    this.loadingDialog.dismiss();
                }
                this.loadingDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Fallback used by onError. It reads the Preference store rather than ApplicationModules, and
     * a null list still gets the ad entry so setupViewPager has a page to show.
     */
    private void loadAddressesFromPreference() {
        try {
            dismissLoadingDialog();
            this.addressList.clear();
            if (Preference.getAddressList(this) != null) {
                this.addressList.addAll(Preference.getAddressList(this));
            }

            addAdAddress(this.addressList);
            setupViewPager();
        } catch (Exception e) {
        }
    }

    /**
     * Marks the screen offline: the rate entry is hidden and the adapter, if it exists yet, is
     * flagged. networkFailed is not reset here.
     */
    public void setOfflineMode() {
        networkFailed = true;
        if (navigationDrawer != null) {
            navigationDrawer.setRateHidden(true);
        }
        if (pagerAdapter != null) {
            pagerAdapter.setNetworkFailed(true);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);

        setOfflineMode();
        dismissLoadingDialog();
    }

    /**
     * Acts only on IP lookup failures while the screen is alive. The stored address list is
     * reused, and the message is shown only when no located current address was saved earlier.
     */
    @Override
    public void onError(RequestType type, int code, String msg) {
        super.onError(type, code, msg);
        if (type.equals(RequestType.CURRENT_LOCATION_IP) && active) {

            setOfflineMode();
            dismissLoadingDialog();
            Address addressExisted = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
            }.getType(), getActivityContext());
            if (addressExisted == null || addressExisted.getGeometry() == null) {
                loadAddressesFromPreference();
                UtilsLib.showToast(this, msg);
            }
        }
    }

    /**
     * A response counts as valid only when it is an IP lookup, the screen is alive and the JSON
     * text contains "country_code". Anything else sets offline mode. A valid result updates or
     * creates the current address, rebuilds the list and pager, and seeds local cities for the
     * country.
     */
    @Override
    public void onSuccess(RequestType type, String json, String message) {
        super.onSuccess(type, json, message);
        try {
            if (!type.equals(RequestType.CURRENT_LOCATION_IP) || !active || !json.contains("country_code")) {
                setOfflineMode();
            } else {
                locationImage.setVisibility(View.VISIBLE);

                LocationNetwork locationNetwork = parseLocationNetwork(json);
                Address address = ApplicationModules.getCurrentAddress(getActivityContext());
                if (address == null) {
                    address = new Address();
                    address.isCurrentAddress = true;
                }
                // When parsing failed, locationNetwork is null and this block throws. The address
                // then keeps its old name, or gets the current-location label if it had none, and
                // is saved again below.
                try {
                    // The name is built as city + "," + country, for example "Hanoi,Vietnam".
                    address.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                    address.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude())));
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", getActivityContext());
                    PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, this);
                } catch (Exception e) {
                    if (address.getFormatted_address() == null || address.getFormatted_address().isEmpty())
                        address.setFormatted_address(getString(R.string.txt_current_location));
                }
                PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", getActivityContext());
                this.addressList.clear();
                this.addressList.addAll(ApplicationModules.getAddressList(getActivityContext()));
                addAdAddress(this.addressList);
                dismissLoadingDialog();
                if (pagerAdapter == null) {
                    setupViewPager();
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }
                // Moves to page 1 only when the user asked for their location, and clears the
                // request so later results do not move the pager.
                if (this.pager != null && this.addressList.size() >= 2 && this.locationRequested) {
                    this.locationRequested = false;
                    this.pager.setCurrentItem(1);
                }
                if (pager.getCurrentItem() == 1) {
                    pagerAdapter.loadPage(1);
                }
                if (this.hasWidget) {
                    selectAddressPage(locationWidgetAddress);
                }
                // With a null locationNetwork this throws, and the outer catch sets offline mode
                // after the list was already refreshed.
                PlaceStorage.seedLocalCities(this, locationNetwork.getCountry());
            }
        } catch (Exception e) {
            setOfflineMode();
        }
    }

    /**
     * Parses the text to a JSON tree first, then maps it to LocationNetwork. It returns null on
     * any parse error, which the caller's try blocks absorb.
     */
    private LocationNetwork parseLocationNetwork(String json) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(gson.fromJson(json, JsonElement.class), new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Replaces the content container. With addToStack set, handleBackPress later pops the entry
     * and restores the home pager. Exceptions from the transaction, such as committing after the
     * state was saved, are swallowed.
     */
    public void showFragment(Fragment fragment, boolean addToStack) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, fragment);
            if (addToStack) {
                ft.addToBackStack(null);
            }
            ft.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Shows the open-app ad when the counter is 0, 3, 6 and so on, so on the first return from a
     * fragment and then every third one. The counter advances whether or not an ad was ready, and
     * only when ads are enabled.
     */
    private void maybeShowInterstitial() {

        if (AppConfig.adsEnabled) {
            if ((interstitialShowCount == 0 || interstitialShowCount % 3 == 0) && openAppAd != null && openAppAd.isLoaded()) {
                openAppAd.show();
                interstitialShown = true;
            }

            interstitialShowCount++;
        }
    }

    @Override
    public synchronized void finishActivity() {
        handleBackPress();
    }

    /**
     * Does nothing while the loader is visible during the splash or the ad. Otherwise it pops a
     * fragment and restores home, or closes an open drawer, or runs the exit path. When offline,
     * or when LibSettings.showExitPrompt returns false, the app's own exit runs; otherwise
     * scheduleExit waits for the library to allow exit.
     */
    public void handleBackPress() {
        try {
            if (mProgressLoading == null || mProgressLoading.getVisibility() != View.VISIBLE) {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                    try {
                        // Clearing the fragment fields makes refreshFragments and other users skip
                        // fragments that are no longer shown.
                        dailyFragment = null;
                        hourlyFragment = null;
                        dayHourlyFragment = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    pager.setVisibility(View.VISIBLE);
                    optionLayout.setVisibility(View.VISIBLE);
                    maybeShowInterstitial();
                    WeatherUtils.setKeyboardVisible(this, false);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setHomeBackground(false);
                    setToolbarTitle(savedTitle);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationButtons();
                    optionLayout.setVisibility(View.VISIBLE);
                    setLocationEnabled(false);
                } else {
                    if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
                    } else {
                        boolean exitPromptSkipped = networkFailed ||
                                (!LibSettings.showExitPrompt(this,
                                        1, WeatherConstants.exitAppKey,
                                        getString(R.string.app_name)));
                        if (exitPromptSkipped) {
                            SharedPreferences exitAppPreferences = getSharedPreferences("com.assoft.weatherforecast.EXIT_APP_PREF", MODE_PRIVATE);
                            // The never-show-again box in showExitDialog saves EXIT_APP_SEL. Once
                            // it is set, exit finishes at once without the ad or the dialog.
                            if (!exitAppPreferences.getBoolean("EXIT_APP_SEL", false)) {
                                showExitAdOrDialog();
                            } else {
                                finish();
                            }
                        } else {
                            scheduleExit();
                        }
                    }
                }
                refreshFragments();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Polls until the exit prompt reports that the app may close
    private Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            // The library flag is reset before finishing so it does not make another exit pass
            // finish right away. Until the flag is set, the check repeats every 100 ms.
            if (LibSettings.isExitRequested()) {
                LibSettings.setExitRequested(false);
                handler.removeCallbacks(exitRunnable);

                exitRunnable = null;
                handler = null;
                finish();
            } else {
                handler.postDelayed(this, 100L);
            }
        }
    };

    private void scheduleExit() {
        handler.postDelayed(exitRunnable, 100L);
    }

    /**
     * Always enables the title. The location button is shown and enabled only when the
     * current-location preference is on.
     */
    private void updateLocationButtons() {
        this.titleToolbarLayout.setEnabled(true);
        boolean isCurrentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (isCurrentLocationEnabled) {
            this.locationImage.setEnabled(true);
            this.locationImage.setVisibility(View.VISIBLE);
            return;
        }
        this.locationImage.setVisibility(View.GONE);
    }

    /**
     * OK and Later both set the disable flag and end future prompts; OK also opens the pro
     * version. No thanks has no handler, so the prompt keeps coming at its regular counts.
     */
    public void showProVersionDialog() {
        new MaterialDialog.Builder(this)
                .content(R.string.lbl_get_pro_version_title)
                .neutralText(getString(R.string.lbl_later))
                .positiveText(getString(R.string.lbl_ok))
                .onPositive((dialog, which) -> {
                    SharedPreference.setBoolean(getActivityContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                    AppState.openProVersion(getActivityContext());
                })
                .negativeText(getString(R.string.lbl_no_thanks))
                .onNeutral((dialog, which) -> SharedPreference.setBoolean(getActivityContext(), "GET_PRO_APP_VERSION_DISABLE", true))
                .build()
                .show();
    }

    /**
     * Builds a new dialog each time and attaches the shared exit dialog banner. The checkbox saves
     * its state as soon as it changes, so ticking it and then pressing No still skips the dialog
     * on later exits. Yes finishes after 150 ms.
     */
    private void showExitDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.msg_exit_app);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_exit_app_2, null);
        RelativeLayout bannerContainer = (RelativeLayout) dialogView.findViewById(R.id.ll_ads_container_exit);
        AdHelper.addAdView(bannerContainer, WeatherConstants.dialogBannerView);
        CheckBox neverShowAgainCheckbox = (CheckBox) dialogView.findViewById(R.id.cb_never_show_again);
        neverShowAgainCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences prefs = getSharedPreferences("com.assoft.weatherforecast.EXIT_APP_PREF", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("EXIT_APP_SEL", isChecked);
            editor.apply();
        });
        dialogBuilder.setView(dialogView);
        dialogBuilder.setPositiveButton(R.string.btn_yes, (dialog, which) -> {
            exitDialog.dismiss();
            finishDelayed();
        });
        dialogBuilder.setNegativeButton(R.string.btn_no, (dialog, which) -> dialog.cancel());
        exitDialog = dialogBuilder.create();
        exitDialog.show();
    }

    public void showGiftAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            interstitialAd.loadAd(AdHelper.buildAdRequest(getActivityContext()));
        }
    }

    /**
     * The location service broadcast registered in onCreate. A DETECT_LOCATION extra asks for the
     * IP lookup. Otherwise the address list is read again, the pager is refreshed, and page 1 is
     * selected or loaded. Unlike onSuccess, this path leaves locationRequested set.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("DETECT_LOCATION")) {
                MainActivity.this.requestLocationByIp(true);
                return;
            }
            MainActivity.this.dismissLoadingDialog();
            List<Address> addressList = ApplicationModules.getAddressList(context);
            MainActivity.this.addressList.clear();
            MainActivity.this.addressList.addAll(addressList);
            addAdAddress(MainActivity.this.addressList);
            if (MainActivity.this.pagerAdapter == null) {
                MainActivity.this.setupViewPager();
            } else {
                MainActivity.this.pagerAdapter.notifyDataSetChanged();
            }
            if (MainActivity.this.pager != null && MainActivity.this.addressList.size() >= 2 && MainActivity.this.locationRequested) {
                MainActivity.this.pager.setCurrentItem(1);
            }
            if (MainActivity.this.pager.getCurrentItem() == 1) {
                MainActivity.this.pagerAdapter.loadPage(1);
            }
        }
    };

    /**
     * Finishes 150 ms after the exit dialog's Yes, after that dialog has been dismissed.
     */
    private void finishDelayed() {
        new Handler().postDelayed(() -> {
            finish();
        }, 150);
    }

    /**
     * Only sets the flag. The restart happens in onRestoreInstanceState.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity.this.localeChanged = true;
        }
    };

    /**
     * Proceeds when online, when no saved list exists, or when the saved list is non-empty, so
     * only offline with an empty saved list shows the toast. popBackStack is asynchronous, so the
     * count read afterwards still includes the popped entry: with 2 entries the back icon stays,
     * and with 1 the home state is restored.
     */
    public void openNavigationDrawer() {
        try {
            if (WeatherUtils.isNetworkAvailable(this) || Preference.getAddressList(getActivityContext()) == null || Preference.getAddressList(getActivityContext()).size() != 0) {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                    pager.setVisibility(View.VISIBLE);
                    optionLayout.setVisibility(View.VISIBLE);
                    homeImage.setBackgroundResource(backgroundResId);
                    WeatherUtils.setKeyboardVisible(this, false);
                    if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                        setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
                    } else {
                        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                        setHomeBackground(false);
                        setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                        updateLocationButtons();
                        setToolbarTitle(savedTitle);
                        setLocationEnabled(false);
                        optionLayout.setVisibility(View.VISIBLE);
                    }
                } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
                } else {
                    NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
                }
            } else {
                Toast.makeText(getActivityContext(), R.string.network_not_found, Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drawer position 0 opens MyLocationActivity (or the network dialog when offline), and
     * position 1 moves the pager to page 1. Other positions are ignored.
     */
    @Override
    public void onItemSelected(int position) {
        switch (position) {
            case 0:
                if (WeatherUtils.isNetworkAvailable(this)) {
                    Intent intent = new Intent(this, MyLocationActivity.class);
                    startActivityForResult(intent, 110); //mở add adress
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    return;
                }
                showNetworkSettingsDialog();
                return;
            case 1:
                this.pager.setCurrentItem(1);
                return;
            default:
                return;
        }
    }

    /**
     * Same as drawer position 0 but without the network check. The drawer stays locked until the
     * 110 result unlocks it.
     */
    public void openMyLocation() {
        Intent intent = new Intent(this, MyLocationActivity.class);
        startActivityForResult(intent, 110); //mở add adress
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * The sense is inverted: true makes the location views not clickable and false makes them
     * clickable.
     */
    public void setLocationEnabled(boolean flag) {
        if (flag) {
            this.locationLayout.setClickable(false);
            this.titleToolbarLayout.setClickable(false);
        } else {
            this.locationLayout.setClickable(true);
            this.titleToolbarLayout.setClickable(true);
        }
    }

    // Moves the advertisement page to the end of the list, adding one if missing
    private void addAdAddress(ArrayList<Address> addressList) {
        try {
            Address adAddress = null;
            if (addressList == null) {
                addressList = new ArrayList<>();
            } else {
                for (int i = 0; i < addressList.size(); i++) {
                    if (addressList.get(i).isAdView()) {
                        adAddress = addressList.get(i);
                        addressList.remove(i);
                        break;
                    }
                }
            }
            if (adAddress != null) {
                addressList.add(adAddress);
            } else {
                adAddress = new Address(getString(R.string.txt_advertisement), true);
                addressList.add(adAddress);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }

    /**
     * Updates only the home icon; the caller already saved the preference.
     */
    @Override
    public void onLockSettingsChanged(boolean isEnabled, String from) {
        if (isEnabled) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else
            lockImage.setImageResource(R.drawable.ic_unlock_home);
    }

    /**
     * Runs on an IO thread. When the famous-city table is empty, it reads the Famous_Cities source
     * through WeatherUtils and inserts it through PlaceStorage. The result is ignored, and errors
     * are only logged on the main thread.
     */
    @SuppressLint("CheckResult")
    public void loadFamousCities() {
        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> {
            try {
                List<FamousCity> cities = ApplicationModules.getInstants().getFamousCities(this);
                if (cities == null || cities.isEmpty()) {
                    String famousCitiesList = WeatherUtils.readFamousCities(this, "Famous_Cities");
                    PlaceStorage.insertFamousCities(this, famousCitiesList);
                }
                emitter.onNext(true);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(result -> {
        }, throwable -> {
            DebugLog.loge(throwable.getMessage());
        });
    }

    /**
     * Needs a network. When the current page maps to the last list entry, which is the ad entry,
     * the first address is sent instead. The 888 result selects the address that the radar screen
     * returns.
     */
    public void openRadar() {
        if (!UtilsLib.isNetworkConnect(getActivityContext())) {
            UtilsLib.showToast(getActivityContext(), getActivityContext().getString(R.string.network_not_found));
            return;
        }
        String addressName = addressList.get(pagerAdapter.getAddressIndex(pager.getCurrentItem())).getFormatted_address();
        if (pagerAdapter.getAddressIndex(pager.getCurrentItem()) == addressList.size() - 1) {
            addressName = addressList.get(0).getFormatted_address();
        }
        Intent intent = new Intent(MainActivity.this, RadarActivity.class);
        intent.putExtra("ADDRESS_NAME", addressName);
        startActivityForResult(intent, 888);
    }

    /**
     * The click binding makes the loader and splash consume taps, so touches do not reach the
     * views underneath.
     */
    @OnClick({R.id.progress_loading, R.id.rl_splash})
    void fakeClick() {
    }

    /**
     * Coming back online dismisses the network dialog, then starts an IP lookup when the current
     * location is on but not stored, or reloads the current page. Going offline closes the loading
     * dialog and shows a toast but does not call setOfflineMode. Failures are swallowed.
     */
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Address address;
            boolean isCurrentLocationEnabled;

            boolean connected = false;
            try {
                connected = WeatherUtils.isNetworkAvailable(MainActivity.this);
            } catch (Exception e) {
            }

            try {
                if (connected) {
                    if (MainActivity.this.networkDialog != null && MainActivity.this.networkDialog.isShowing()) {
                        MainActivity.this.networkDialog.dismiss();
                    }
                    isCurrentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
                    address = ApplicationModules.getCurrentAddress(MainActivity.this.getActivityContext());
                    if (address == null && isCurrentLocationEnabled) {
                        MainActivity.this.requestLocationByIp(true);
                    } else if (MainActivity.this.pagerAdapter != null) {
                        MainActivity.this.pagerAdapter.loadPage(MainActivity.this.pager.getCurrentItem());
                    }
                } else {
                    MainActivity.this.dismissLoadingDialog();
                    Toast.makeText(MainActivity.this.getActivityContext(), MainActivity.this.getActivityContext().getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * Keeps the home icon and the drawer in step with the preference when the unlock broadcast
     * arrives.
     */
    BroadcastReceiver lockScreenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                lockImage.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockImage.setImageResource(R.drawable.ic_unlock_home);
            }
            if (navigationDrawer != null) {
                navigationDrawer.onResume();
            }
        }
    };

    /**
     * ACTION_TIME_TICK arrives once a minute while registered and drives the shared clock update.
     */
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WeatherConstants.clockUpdater.update();
        }
    };
}
