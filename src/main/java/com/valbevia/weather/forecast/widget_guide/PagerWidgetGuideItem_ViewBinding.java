/*
 * ButterKnife binding for PagerWidgetGuideItem. It assigns the step's image and description views
 * from the inflated layout, throwing if either is missing or of another type, and unbind clears
 * both fields.
 */
package com.valbevia.weather.forecast.widget_guide;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valbevia.weather.forecast.R;

public class PagerWidgetGuideItem_ViewBinding implements Unbinder {
  private PagerWidgetGuideItem target;

  public PagerWidgetGuideItem_ViewBinding(PagerWidgetGuideItem target, View source) {
    this.target = target;

    target.ivStepOfGuide = Utils.findRequiredViewAsType(source, R.id.iv_step_of_guide, "field 'ivStepOfGuide'", AppCompatImageView.class);
    target.tvStepDescription = Utils.findRequiredViewAsType(source, R.id.tv_step_description, "field 'tvStepDescription'", TextView.class);
  }

  @Override
  public void unbind() {
    PagerWidgetGuideItem target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind call throw.
    this.target = null;

    target.ivStepOfGuide = null;
    target.tvStepDescription = null;
  }
}
