/*
 * Lets the user pick the opacity of the transparent widget background with a seek bar, previews it
 * live on an image, and saves it only when apply is pressed. The stored value is a float from
 * WidgetSettings, mapped to the seek bar as a whole-number percentage, and the preview alpha
 * follows the bar on every change. Applying writes the value back, refreshes the widgets through
 * WeatherUtils and shows a toast. An extra dark-background image is shown or hidden according to a
 * shared preference flag.
 */
package com.valbevia.weather.forecast.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.widgets.WidgetSettings;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

public class ChangeOpacityFragment extends Fragment {

    @BindView(R.id.iv_background)
    ImageView ivBackground;
    @BindView(R.id.iv_background_preview)
    ImageView ivBackgroundPreview;
    @BindView(R.id.seek_bar_opacity)
    AppCompatSeekBar seekBarOpacity;
    @BindView(R.id.iv_dark_background)
    ImageView ivDarkBackground;

    private Context context;

    Unbinder unbinder;

    /**
     * @return A new instance of this fragment.
     */
    public static ChangeOpacityFragment newInstance() {
        Bundle args = new Bundle();
        ChangeOpacityFragment fragment = new ChangeOpacityFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_widget_opacity, container, false);
        unbinder = ButterKnife.bind(this, view);
        // The stored opacity in 0..1 becomes a percentage, and the cast truncates it, so 0.555
        // gives progress 55.
        seekBarOpacity.setProgress((int) (WidgetSettings.getTransparentWidgetOpacity(context) * 100));
        // The preview starts at the exact stored value, not at the truncated percentage.
        ivBackgroundPreview.setAlpha(WidgetSettings.getTransparentWidgetOpacity(context));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        seekBarOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Only the preview changes while dragging, so progress 40 gives alpha 0.4 and
                // nothing is stored until apply.
                ivBackgroundPreview.setAlpha((float) seekBarOpacity.getProgress() / 100f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Needs the bound ivDarkBackground, so it is called only once the view exists.
        updateDarkBackground();
    }

    public void updateDarkBackground() {
        // A missing flag counts as false, which hides the image.
        boolean isDarkBackground = SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false);
        if (!isDarkBackground) {
            ivDarkBackground.setVisibility(View.GONE);
        } else {
            ivDarkBackground.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.btn_apply)
    void onApply() {
        // Float division turns progress back into 0..1, so 75 becomes 0.75, before the widgets are
        // redrawn with it.
        WidgetSettings.setTransparentWidgetOpacity(context, (float) seekBarOpacity.getProgress() / 100);
        WeatherUtils.updateWidgets(context);
        UtilsLib.showToast(context, context.getString(R.string.msg_set_opacity_successfully));
    }

    // Swallows clicks on the root container.
    @OnClick(R.id.rl_container)
    void fakeClick() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }
}
