package com.valbevia.weather.forecast.base;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Standard all layouts
 */
public abstract class BaseLayout extends FrameLayout implements LayoutView {

  /**
   * Null when the layout was created with a context that is not a BaseActivity.
   */
  private BaseActivity baseActivity;

  public BaseLayout(Context context) {
    super(context);
    bindActivity(context);
  }

  /**
   * Listen tracking if this view bind with Activity
   */
  private void bindActivity(Context context) {
    // Only a BaseActivity context is bound and notified; any other context leaves the field null.
    if (context instanceof BaseActivity) {
      baseActivity = (BaseActivity) context;
      baseActivity.onAttachedToActivity();
    }
  }

  /**
   * Get activity if attached.
   */
  public BaseActivity getBaseActivity() {
    return baseActivity;
  }

  /**
   * Init layout
   */
  protected abstract void initViews();

}
