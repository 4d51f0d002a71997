/*
 * Decides whether to show the lock screen on each received event by asking for audio focus on the
 * voice-call stream. When the lock screen is disabled in preferences, it is stopped and nothing
 * else happens. Otherwise a new focus listener replaces the previous one. Granted focus, a gain, a
 * permanent loss or a duckable loss start ServiceLockScreen. A transient loss waits 100 ms and
 * stops the lock screen if the phone is ringing or in a call. The service starts only when at
 * least one saved address exists.
 */
package com.valbevia.weather.forecast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.valbevia.weather.forecast.database.ApplicationModules;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.service.ServiceLockScreen;
import com.utility.DebugLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The receiver class  receives lock screen events  and handle logic with ServiceLockScreen
 */
public class LockScreenReceiver extends BroadcastReceiver {
    /**
     * Set on every event. The delayed mode check reads it as well, so it uses the manager stored
     * by the latest event.
     */
    private AudioManager mAudioManager;
    /**
     * Kept so that the next event can abandon it; it is null before the first request.
     */
    private AudioManager.OnAudioFocusChangeListener lastFocusListener;

    @Override
    public void onReceive(final Context context, Intent intent) {
        if(!PreferenceHelper.isLockScreenEnable(context)) {
            WeatherUtils.stopLockScreen(context);
            return;
        }String action = intent.getAction();
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The application context is passed because the focus listener and the delayed task can
        // run after onReceive has returned.
        requestAudioFocus(context.getApplicationContext(), action);
    }

    private void startLockScreenService(Context context, String action) {
        if (context == null){
            return;
        }

        try {
            Intent serviceIntent = new Intent(context, ServiceLockScreen.class);

            // An empty address list leaves the lock screen service unstarted.
            if (!ApplicationModules.getAddressList(context).isEmpty()) {
                context.startService(serviceIntent);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public void requestAudioFocus(final Context context, final String action) {
        AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    startLockScreenService(context, action);
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    // A transient loss is checked again after 100 ms by reading the audio mode. A
                    // ring or call then stops the lock screen, while other short interruptions
                    // leave it as it is.
                    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                    executor.schedule(new Runnable() {
                        @Override
                        public void run() {
                            DebugLog.loge("onAudioFocusChange defer mode = " + mAudioManager.getMode());
                            switch (mAudioManager.getMode()){
                                case AudioManager.MODE_RINGTONE:
                                case AudioManager.MODE_IN_CALL:
                                    WeatherUtils.stopLockScreen(context);
                                    break;
                            }
                        }
                    }, 100, TimeUnit.MILLISECONDS);
                    // The scheduled check still runs; the thread ends after it.
                    executor.shutdown();
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    DebugLog.loge( "onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    startLockScreenService(context, action);
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    startLockScreenService(context, action);
                }
            }
        };
        // Focus is requested on the voice-call stream so call activity triggers the listener
        // above; granted focus (no call going on) shows the lock screen now. The listener of the
        // previous event is given up first, so only the newest one is kept.
        if (lastFocusListener != null) {
            mAudioManager.abandonAudioFocus(lastFocusListener);
        }
        lastFocusListener = focusChangeListener;
        if (mAudioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_VOICE_CALL,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            startLockScreenService(context, action);
        }
    }
}
