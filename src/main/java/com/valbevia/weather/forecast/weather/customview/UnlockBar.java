package com.valbevia.weather.forecast.weather.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Slide to unlock: dragging the thumb to the far end and letting go unlocks; letting go anywhere
 * else sends the thumb back to the start.
 */
public class UnlockBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    /**
     * This is out of a max of 100, so the thumb must cover 90 % of the track.
     */
    private static final int UNLOCK_PROGRESS = 90;
    private OnUnlockListener unlockListener;

    public interface OnUnlockListener {
        void onUnlock();
    }

    public UnlockBar(Context context) {
        this(context, null);
    }

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMax(100);
        setOnSeekBarChangeListener(this);
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        this.unlockListener = listener;
    }

    public void reset() {
        setProgress(0);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The check runs only on release, so dragging past 90 and back below it does not unlock.
        if (getProgress() >= UNLOCK_PROGRESS && unlockListener != null) {
            unlockListener.onUnlock();
        }
        // The bar resets after every release, unlocked or not, so it starts at 0 next time.
        reset();
    }
}
