/*
 * Lists the app's home-screen widgets as a two-column grid of previews, with a menu that opens
 * either a how-to-add guide or the widget settings screen. onCreate fills the item list, hands it
 * to the adapter, then applies the dark background. Tapping any preview, or the guide menu item,
 * shows the guide fragment. While the guide is shown the title changes and the guide menu item is
 * hidden, and Back restores both. The menu reference arrives only after onCreateOptionsMenu, so
 * code touching it checks for null.
 */
package com.valbevia.weather.forecast.widget_guide;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.valbevia.weather.forecast.AppConfig;
import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.formatting.AdHelper;
import com.valbevia.weather.forecast.formatting.FragmentNavigator;
import com.valbevia.weather.forecast.formatting.LocaleHelper;
import com.valbevia.weather.forecast.formatting.WeatherUtils;
import com.valbevia.weather.forecast.weather.WeatherConstants;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.List;

public class AppWidgetsGuideActivity extends AppCompatActivity implements AppWidgetPreviewAdapter.OnPreviewClickListener {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.app_bar_layout)
    AppBarLayout appBarLayout;
    @BindView(R.id.rv_app_widgets)
    RecyclerView rvAppWidgets;
    @BindView(R.id.fr_ads_container)
    FrameLayout frAdsContainer;
    @BindView(R.id.iv_dark_background)
    ImageView ivDarkBackground;

    /**
     * The adapter holds this same list, so items must be loaded before setupRecyclerView. Any
     * later change to the list needs the adapter notified.
     */
    private AppWidgetPreviewAdapter adapter;
    private List<WidgetPreviewItem> widgetItems = new ArrayList<>();
    /**
     * The activity itself, kept for calls that need a Context.
     */
    private Context context;
    /**
     * Null until the options menu is created; showWidgetGuide and onBackPressed skip menu changes
     * while it is null.
     */
    private Menu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_widget);
        context = this;
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Order matters: the list is filled before the adapter is built on it, and
        // updateDarkBackground needs the views bound above.
        loadWidgetItems();
        setupRecyclerView();
        updateDarkBackground();
    }

    public void updateDarkBackground() {
        // A missing preference reads as false. Unlike the settings screen, only the overlay image
        // changes here, not text colors.
        boolean darkBackground = SharedPreference.getBoolean(context,
                "KEY_DARK_BACKGROUND_ENABLE", false);

        if (!darkBackground)
            ivDarkBackground.setVisibility(View.GONE);
        else
            ivDarkBackground.setVisibility(View.VISIBLE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applyLocale(newBase));
    }

    public void setupRecyclerView() {
        adapter = new AppWidgetPreviewAdapter(context, widgetItems, this);
        // Two columns, so the sixteen items below form eight rows.
        rvAppWidgets.setLayoutManager(new GridLayoutManager(context, 2));
        rvAppWidgets.setAdapter(adapter);
    }

    private void loadWidgetItems() {
        // Clearing first keeps a repeat call from duplicating items. Sixteen items follow: eight
        // regular sizes, then the same eight for the transparent variant. Each name is a label
        // plus a size, such as the widget label followed by " [4x2]". Every item gets the current
        // time-of-day background, read separately per item.
        widgetItems.clear();
        String widgetName = getString(R.string.lbl_widget);
        String transparentWidgetName = getString(R.string.lbl_transparent_widget);
        widgetItems.add(new WidgetPreviewItem(R.drawable.widget_preview_4x1, widgetName + " [4x1]", WeatherUtils.getTimeOfDayBackground()));
        widgetItems.add(new WidgetPreviewItem(R.drawable.widget_preview_4x2, widgetName + " [4x2]", WeatherUtils.getTimeOfDayBackground()));
        widgetItems.add(new WidgetPreviewItem(R.drawable.widget_preview_4x3, widgetName + " [4x3]", WeatherUtils.getTimeOfDayBackground()));
        widgetItems.add(new WidgetPreviewItem(R.drawable.widget_preview_4x4, widgetName + " [4x4]", WeatherUtils.getTimeOfDayBackground()));
        widgetItems.add(new WidgetPreviewItem(R.drawable.widget_preview_5x1, widgetName + " [5x1]", WeatherUtils.getTimeOfDayBackground()));
        widgetItems.add(new WidgetPreviewItem(R.drawable.widget_preview_5x2, widgetName + " [5x2]", WeatherUtils.getTimeOfDayBackground()));
        widgetItems.add(new WidgetPreviewItem(R.drawable.widget_preview_5x3, widgetName + " [5x3]", WeatherUtils.getTimeOfDayBackground()));
        widgetItems.add(new WidgetPreviewItem(R.drawable.widget_preview_5x4, widgetName + " [5x4]", WeatherUtils.getTimeOfDayBackground()));

        widgetItems.add(new WidgetPreviewItem(R.drawable.preview_transparent_widget_4x1, transparentWidgetName + " [4x1]", WeatherUtils.getTimeOfDayBackground()));
        widgetItems.add(new WidgetPreviewItem(R.drawable.preview_transparent_widget_4x2, transparentWidgetName + " [4x2]", WeatherUtils.getTimeOfDayBackground()));
        widgetItems.add(new WidgetPreviewItem(R.drawable.preview_transparent_widget_4x3, transparentWidgetName + " [4x3]", WeatherUtils.getTimeOfDayBackground()));
        widgetItems.add(new WidgetPreviewItem(R.drawable.preview_transparent_widget_4x4, transparentWidgetName + " [4x4]", WeatherUtils.getTimeOfDayBackground()));
        widgetItems.add(new WidgetPreviewItem(R.drawable.preview_transparent_widget_5x1, transparentWidgetName + " [5x1]", WeatherUtils.getTimeOfDayBackground()));
        widgetItems.add(new WidgetPreviewItem(R.drawable.preview_transparent_widget_5x2, transparentWidgetName + " [5x2]", WeatherUtils.getTimeOfDayBackground()));
        widgetItems.add(new WidgetPreviewItem(R.drawable.preview_transparent_widget_5x3, transparentWidgetName + " [5x3]", WeatherUtils.getTimeOfDayBackground()));
        widgetItems.add(new WidgetPreviewItem(R.drawable.preview_transparent_widget_5x4, transparentWidgetName + " [5x4]", WeatherUtils.getTimeOfDayBackground()));
    }

    /**
     * Clearing the back stack before adding means only one guide fragment is stacked even if this
     * runs twice, so a single Back returns to the grid.
     */
    public synchronized void showWidgetGuide() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentNavigator.clearBackStack(manager);
        FragmentNavigator.showFragment(AppWidgetsGuideFragment.newInstance(),
                true, "AppWidgetsGuideFragment", manager, R.id.fragment_container);

        getSupportActionBar().setTitle(R.string.lbl_how_to_add_widget);
        if (menu != null) {
            menu.findItem(R.id.action_widget_guide).setVisible(false);
        }
    }

    private void refreshAds() {
        if (AppConfig.adsEnabled) {
            AdHelper.addBanner(frAdsContainer, WeatherConstants.BANNER_AD_ID);
        }
    }

    @Override
    public void onPreviewClick() {
        showWidgetGuide();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, adding the banner again each time when ads are on.
        refreshAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.widget_guide_menu, menu);
        this.menu = menu;

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_widget_guide) {
            showWidgetGuide();
            return true;
        }

        else if (id == R.id.action_widget_settings) {
            // Opens the settings screen as a separate activity rather than a fragment inside this
            // one.
            startActivity(new Intent(context, AppWidgetSettingActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        // An entry means the guide is showing, so the guide menu item and the list title come back
        // before super pops it. With an empty stack, super closes the activity.
        if (manager.getBackStackEntryCount() > 0) {
            if (menu != null) {
                menu.findItem(R.id.action_widget_guide).setVisible(true);
            }
            getSupportActionBar().setTitle(R.string.lbl_app_widgets);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's Up arrow uses the same back handling as the Back key.
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
