package com.valbevia.weather.forecast.service;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;

import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.adapters.LockScreenAdapter;
import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.formatting.AppState;
import com.valbevia.weather.forecast.formatting.ForecastHelper;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.models.Location.Address;
import com.valbevia.weather.forecast.models.weather.WeatherEntity;
import com.valbevia.weather.forecast.receiver.ClockReceiver;
import com.valbevia.weather.forecast.receiver.LockScreenReceiver;
import com.valbevia.weather.forecast.weather.indicator.LockScreenEventListener;
import com.valbevia.weather.forecast.weather.listeners.ActionListener;

import java.util.List;

/**
 * The weather lock screen. It runs while the lock-screen setting is on: it registers
 * LockScreenReceiver for the screen events and ClockReceiver for the time tick. A start while the
 * screen is off or the keyguard is up (LockScreenReceiver starts it on screen events) shows the
 * LockScreenAdapter pages of the first address in an overlay window until they are unlocked.
 */
public class ServiceLockScreen extends Service implements ActionListener,
        LockScreenAdapter.LockScreenCallback, LockScreenEventListener {
    /**
     * One instance of each receiver is registered in onCreate and unregistered in onDestroy, so
     * the calls pair up.
     */
    private final LockScreenReceiver lockScreenReceiver = new LockScreenReceiver();
    private final ClockReceiver clockReceiver = new ClockReceiver();
    private WindowManager windowManager;
    private ViewPager pager;
    private LockScreenAdapter adapter;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        registerReceiver(lockScreenReceiver, screenFilter);
        registerReceiver(clockReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // A start while the phone is awake and unlocked adds no overlay.
        if (!powerManager.isScreenOn() || keyguardManager.isKeyguardLocked()) {
            showLockScreen();
        }
        // After the system kills the service it restarts it, and onCreate registers the receivers
        // again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The overlay is removed before the receivers go, so no window outlives the service.
        unlock();
        unregisterReceiver(lockScreenReceiver);
        unregisterReceiver(clockReceiver);
        super.onDestroy();
    }

    private void showLockScreen() {
        List<Address> addresses = ApplicationModules.getAddressList(this);
        // A pager that is not null means the overlay is already up, so a repeated screen event
        // must not add a second window. Nothing is shown with no address or without overlay
        // permission.
        if (pager != null || addresses.isEmpty() || !RuntimePermissions.checkOverlayPermission(this)) {
            return;
        }
        // Only the first address in the list is shown.
        Address address = addresses.get(0);
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(this, ApplicationModules.getAddressId(address));
        String name = address.getFormatted_address();
        // The fallback name applies only to the current-location entry.
        if ((name == null || name.isEmpty()) && address.isCurrentAddress) {
            name = getString(R.string.txt_current_location);
        }
        pager = new ViewPager(this);
        pager.setBackgroundResource(R.drawable.bg1);
        adapter = new LockScreenAdapter(this, weather, name, this, this, this, new ForecastHelper(this), pager);
        pager.setAdapter(adapter);
        // The pages' settings dialog uses the same window type, so it opens above them.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // FLAG_SHOW_WHEN_LOCKED puts the window above the keyguard, and FLAG_LAYOUT_IN_SCREEN lays
        // it out over the whole screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        windowManager.addView(pager, params);
    }

    @Override
    public void unlock() {
        if (pager == null) {
            return;
        }
        // The adapter's time tick is stopped before its pages are destroyed.
        adapter.unregisterTimeTick();
        // Removing the adapter destroys the pages, which also unsubscribes it from the caches.
        pager.setAdapter(null);
        // removeView throws if the view is not attached. The error is logged and the fields are
        // still cleared, so a later show can go ahead.
        try {
            windowManager.removeView(pager);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        pager = null;
        adapter = null;
    }

    // The hour list and the unlock bar scroll sideways, so the pager must not take their swipes.
    @Override
    public void onHourListTouched() {
        pager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onUnlockBarTouched() {
        pager.requestDisallowInterceptTouchEvent(true);
    }

    // An opened ad is shown in its own screen, so the lock screen steps aside.
    @Override
    public void onAdReady() {
        unlock();
    }

    @Override
    public void onViewClicked(View view, boolean isChecked) {
        switch (view.getId()) {
            // Each action unlocks first, so the screen it opens is not covered by the overlay.
            case R.id.iv_camera_lock:
                unlock();
                // A service has no task of its own, so the activity needs FLAG_ACTIVITY_NEW_TASK.
                startActivity(new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            case R.id.iv_share_details_lock:
                unlock();
                AppState.shareApp(this);
                break;
            case R.id.iv_rate_details_lock:
                unlock();
                WeatherUtils.rateApp(this);
                break;
        }
    }

    @Override
    public void onItemClick(View view, int position, boolean isLongClick) {
    }
}
