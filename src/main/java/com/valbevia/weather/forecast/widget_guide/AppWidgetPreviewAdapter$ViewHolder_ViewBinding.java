/*
 * Connects a preview row's four view fields to the views found by ID in the row layout, and clears
 * them again on unbind. The constructor must run before any field is used. Unbind may run only
 * once.
 */
package com.valbevia.weather.forecast.widget_guide;

import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valbevia.weather.forecast.R;

public class AppWidgetPreviewAdapter$ViewHolder_ViewBinding implements Unbinder {
  private AppWidgetPreviewAdapter.ViewHolder target;

  /**
   * Each lookup fails if the source view tree has no view with that ID or the view has another
   * type, so the row layout must contain all four views.
   */
  public AppWidgetPreviewAdapter$ViewHolder_ViewBinding(AppWidgetPreviewAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.cardView = Utils.findRequiredViewAsType(source, R.id.card_view, "field 'cardView'", CardView.class);
    target.ivBackgroundPreview = Utils.findRequiredViewAsType(source, R.id.iv_background_preview, "field 'ivBackgroundPreview'", AppCompatImageView.class);
    target.ivWidgetPreview = Utils.findRequiredViewAsType(source, R.id.iv_widget_preview, "field 'ivWidgetPreview'", AppCompatImageView.class);
    target.tvWidgetName = Utils.findRequiredViewAsType(source, R.id.tv_widget_name, "field 'tvWidgetName'", TextView.class);
  }

  @Override
  public void unbind() {
    AppWidgetPreviewAdapter.ViewHolder target = this.target;
    // A second unbind finds the target already cleared and throws instead of nulling the fields
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cardView = null;
    target.ivBackgroundPreview = null;
    target.ivWidgetPreview = null;
    target.tvWidgetName = null;
  }
}
