/*
 * Shows a four-page swipeable guide in which each page is a PagerWidgetGuideItem built from a
 * WidgetGuide with a text and an image. A single next button advances the pager or, on the last
 * page, leaves the screen through the activity's back handling. ButterKnife binds the views in
 * onCreateView and unbinds them in onDestroyView, so the bound fields are usable only between
 * those two calls. onViewCreated fills guideSteps, hands that same list to GuidePagerAdapter,
 * links the circle indicator, and uses updateButtons to keep the button's label and icon in step
 * with the selected page.
 */
package com.valbevia.weather.forecast.widget_guide;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.weather.indicator.CirclePageIndicatorLockScreen;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetsGuideFragment extends Fragment {

    @BindView(R.id.pager_widget_guide)
    ViewPager pagerWidgetGuide;
    @BindView(R.id.circle_pager)
    CirclePageIndicatorLockScreen circlePager;
    @BindView(R.id.tv_next_guide)
    TextView tvNextGuide;
    @BindView(R.id.iv_next_guide)
    AppCompatImageView ivNextGuide;

    private Unbinder unbinder;
    /**
     * Steps shown by the pager; the adapter keeps a reference to this same list, so its size is
     * also the page count.
     */
    private List<WidgetGuide> guideSteps = new ArrayList<>();
    private GuidePagerAdapter pagerAdapter;
    private Context context;

    /**
     * @return A new instance of this fragment.
     */
    public static AppWidgetsGuideFragment newInstance() {
        Bundle args = new Bundle();
        AppWidgetsGuideFragment fragment = new AppWidgetsGuideFragment();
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
        View view = inflater.inflate(R.layout.fragment_widget_guide, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        circlePager.setStrokeColor(Color.BLUE);
        circlePager.setFillColor(Color.BLUE);

        // Must run before the adapter is built, since the adapter reads this list for its page
        // count.
        addSteps();

        pagerAdapter = new GuidePagerAdapter(getActivity().getSupportFragmentManager(), guideSteps);
        pagerWidgetGuide.setAdapter(pagerAdapter);

        circlePager.setViewPager(pagerWidgetGuide);

        // The pager starts on page 0 and the listener below reports only later selections, so the
        // first page's button state is set by hand here.
        updateButtons(0);

        pagerWidgetGuide.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateButtons(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void addSteps() {
        // Cleared first because the fragment, and so this list, can outlive its view; a newly
        // created view would otherwise append a second set of four steps.
        guideSteps.clear();
        guideSteps.add(new WidgetGuide(getString(R.string.lbl_guide_app_widgets_step_0), R.drawable.guide_step_0));
        guideSteps.add(new WidgetGuide(getString(R.string.lbl_guide_app_widgets_step_1), R.drawable.guide_step_1));
        guideSteps.add(new WidgetGuide(getString(R.string.lbl_guide_app_widgets_step_2), R.drawable.guide_step_2));
        guideSteps.add(new WidgetGuide(getString(R.string.lbl_guide_app_widgets_step_3), R.drawable.guide_step_3));
    }

    /**
     * Index size - 1 is the last page (3 with the four steps above); there the button reads as a
     * finish with a check icon, elsewhere as next with an arrow.
     */
    private void updateButtons(int position){
        if (position == guideSteps.size() -1){
            tvNextGuide.setText(getString(R.string.lbl_ok_got_it));
            ivNextGuide.setImageResource(R.drawable.ic_check_black_24dp);
        } else{
            tvNextGuide.setText(getString(R.string.lbl_next));
            ivNextGuide.setImageResource(R.drawable.ic_arrow_right_black_24dp);
        }
    }

    @OnClick(R.id.ll_next_page)
    void onNextGuide() {
        // Uses the same last-index test as updateButtons, so the action matches the label shown:
        // on page 2 of 0..3 it moves to page 3, and on page 3 it calls the activity's
        // onBackPressed.
        if (pagerWidgetGuide.getCurrentItem() == guideSteps.size() - 1) {
            getActivity().onBackPressed();
        } else {
            pagerWidgetGuide.setCurrentItem(pagerWidgetGuide.getCurrentItem() + 1);
        }
    }

    // Swallows clicks on the root container.
    @OnClick(R.id.rl_container)
    void fakeClick() {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound views and click listeners; the view fields stay null from here until
        // the next onCreateView.
        unbinder.unbind();
    }
}
