/*
 * ButterKnife binding for ChangeOpacityFragment. It fills the fragment's four view fields from the
 * inflated layout and routes clicks on the apply button and the root container to onApply and
 * fakeClick. Both click views are kept in fields so unbind can remove their listeners. unbind then
 * nulls every field it set and refuses a second call.
 */
package com.valbevia.weather.forecast.widget_guide;

import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valbevia.weather.forecast.R;

public class ChangeOpacityFragment_ViewBinding implements Unbinder {
  private ChangeOpacityFragment target;

  private View applyView;

  private View containerView;

  public ChangeOpacityFragment_ViewBinding(final ChangeOpacityFragment target, View source) {
    this.target = target;

    View view;
    // Each lookup throws at bind time if the layout lacks the id or the view has another type, so
    // the fragment's view fields are set once binding returns.
    target.ivBackground = Utils.findRequiredViewAsType(source, R.id.iv_background, "field 'ivBackground'", ImageView.class);
    target.ivBackgroundPreview = Utils.findRequiredViewAsType(source, R.id.iv_background_preview, "field 'ivBackgroundPreview'", ImageView.class);
    target.seekBarOpacity = Utils.findRequiredViewAsType(source, R.id.seek_bar_opacity, "field 'seekBarOpacity'", AppCompatSeekBar.class);
    target.ivDarkBackground = Utils.findRequiredViewAsType(source, R.id.iv_dark_background, "field 'ivDarkBackground'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.btn_apply, "method 'onApply'");
    applyView = view;
    // Debounced like the container click, so taps in quick succession do not each save the opacity
    // and refresh the widgets.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onApply();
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
    ChangeOpacityFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivBackground = null;
    target.ivBackgroundPreview = null;
    target.seekBarOpacity = null;
    target.ivDarkBackground = null;

    applyView.setOnClickListener(null);
    applyView = null;
    containerView.setOnClickListener(null);
    containerView = null;
  }
}
