/*
 * Shows one guide step, its text and image, inside the guide pager. The step arrives as a
 * Parcelable in the fragment arguments through newInstance, is read back in onCreate, and is drawn
 * in onViewCreated once ButterKnife has bound the views. Glide loads the image from the step's
 * drawable resource id.
 */
package com.valbevia.weather.forecast.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.valbevia.weather.forecast.R;
import com.utility.DebugLog;

public class PagerWidgetGuideItem extends Fragment {

    @BindView(R.id.iv_step_of_guide)
    AppCompatImageView ivStepOfGuide;
    @BindView(R.id.tv_step_description)
    TextView tvStepDescription;

    private WidgetGuide guide;
    Unbinder unbinder;

    /**
     * @return A new instance of this fragment.
     */
    public static PagerWidgetGuideItem newInstance(WidgetGuide widgetGuide) {
        Bundle args = new Bundle();
        // This key must match the one read in onCreate.
        args.putParcelable("widgetGuide", widgetGuide);
        PagerWidgetGuideItem fragment = new PagerWidgetGuideItem();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Fragment arguments are restored along with the fragment, so the step survives
            // recreation.
            guide = getArguments().getParcelable("widgetGuide");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget_guide_item, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // guide is set only from the arguments, so an instance not made through newInstance has no
        // step to show.
        tvStepDescription.setText(guide.description);
        loadImage(getContext(),guide.iconRes, ivStepOfGuide);
    }

    public void loadImage(Context context, int iconRes, ImageView imageView){
        try {
            // The id is boxed to Integer so Glide loads it as a drawable resource; using the same
            // id as placeholder shows it at once, and dontAnimate skips the fade.
            Glide.with(context)
                    .load((Integer) iconRes)
                    .apply(new RequestOptions().dontAnimate().placeholder(iconRes)
                            .priority(Priority.IMMEDIATE))
                    .into(imageView);
        } catch (Exception e) {
            // A failed load start is only logged, which leaves the image view as it was.
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }
}
