/*
 * ButterKnife.bind uses this binding for AppWidgetsGuideFragment. The constructor looks up each
 * required view in the inflated layout, assigns it to the fragment's field, and wires the
 * next-page and container clicks to the fragment's methods through debouncing listeners. unbind
 * reverses all of this and may run only once per binding.
 */
package com.valbevia.weather.forecast.widget_guide;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.weather.indicator.CirclePageIndicatorLockScreen;

public class AppWidgetsGuideFragment_ViewBinding implements Unbinder {
  private AppWidgetsGuideFragment target;

  /**
   * Kept so unbind can detach the click listener from this view; containerView below is kept for
   * the same reason.
   */
  private View nextPageView;

  private View containerView;

  public AppWidgetsGuideFragment_ViewBinding(final AppWidgetsGuideFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing from the layout or the view has another
    // type; the quoted text names the field in that error.
    target.pagerWidgetGuide = Utils.findRequiredViewAsType(source, R.id.pager_widget_guide, "field 'pagerWidgetGuide'", ViewPager.class);
    target.circlePager = Utils.findRequiredViewAsType(source, R.id.circle_pager, "field 'circlePager'", CirclePageIndicatorLockScreen.class);
    target.tvNextGuide = Utils.findRequiredViewAsType(source, R.id.tv_next_guide, "field 'tvNextGuide'", TextView.class);
    target.ivNextGuide = Utils.findRequiredViewAsType(source, R.id.iv_next_guide, "field 'ivNextGuide'", AppCompatImageView.class);
    view = Utils.findRequiredView(source, R.id.ll_next_page, "method 'onNextGuide'");
    nextPageView = view;
    // The debouncing listener drops repeated clicks that arrive in quick succession, so one tap
    // leads to one onNextGuide call.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onNextGuide();
      }
    });
    view = Utils.findRequiredView(source, R.id.rl_container, "method 'fakeClick'");
    containerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.fakeClick();
      }
    });
  }

  @Override
  public void unbind() {
    AppWidgetsGuideFragment target = this.target;
    // A second unbind fails here instead of running on a binding whose fields are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.pagerWidgetGuide = null;
    target.circlePager = null;
    target.tvNextGuide = null;
    target.ivNextGuide = null;

    nextPageView.setOnClickListener(null);
    nextPageView = null;
    containerView.setOnClickListener(null);
    containerView = null;
  }
}
