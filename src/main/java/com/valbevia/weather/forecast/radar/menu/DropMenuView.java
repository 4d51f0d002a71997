/*
 * Inflates the radar-type menu, fills it with the types from RadarProvider and shows them in a
 * two-column grid through RadarTypeAdapter. The selected type is read from stored preferences.
 * When none is stored it falls back to the first type, which is then saved. Item clicks come back
 * here from the adapter. A selection is kept only while the network is available; it is then
 * saved, highlighted and passed on to the outer listener given in the constructor.
 */
package com.valbevia.weather.forecast.radar.menu;

import android.content.Context;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.base.BaseLayout;
import com.valbevia.weather.forecast.database.PreferenceHelper;
import com.valbevia.weather.forecast.helpers.radar.RadarProvider;
import com.valbevia.weather.forecast.models.radar.RadarType;
import com.valbevia.weather.forecast.radar.adapter.RadarTypeAdapter;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

/**
 * The class is a view to Radar Type Menu.
 */
public class DropMenuView extends BaseLayout implements RadarTypeListener {

    private Context context;
    private RadarTypeAdapter adapter;
    private List<RadarType> radarTypes = new ArrayList<>();
    private com.valbevia.weather.forecast.radar.RadarTypeListener listener;
    /**
     * Stays empty until loadRadarTypes reads the stored value.
     */
    private String selectedType = "";

    private View contentView;
    private RecyclerView dropMenuList;

    public DropMenuView(Context context, com.valbevia.weather.forecast.radar.RadarTypeListener listener){
        super(context);
        this.listener = listener;
        this.context = context;
        init();
    }

    public void init() {
        contentView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
        addView(contentView);

        // Must run before initViews, because the adapter is built from the list and the selected
        // type set here.
        loadRadarTypes();

        initViews();
    }

    private void loadRadarTypes() {
        // This same list object is handed to the adapter, so it is refilled in place rather than
        // replaced.
        radarTypes.clear();
        radarTypes.addAll(RadarProvider.getRadarTypes(context));

        selectedType = PreferenceHelper.getRadarType(context);

        // With no stored choice, the first provided type becomes the default and is stored, so
        // later reads agree.
        if(selectedType.isEmpty()){
            selectedType = radarTypes.get(0).type;
            PreferenceHelper.setRadarType(context, selectedType);
        }
    }

    @Override
    protected void initViews() {
        adapter = new RadarTypeAdapter(context, radarTypes, this, selectedType);

        dropMenuList = (RecyclerView)contentView.findViewById(R.id.rv_drop_menu);
        GridLayoutManager layoutManager = new GridLayoutManager(context,2);
        dropMenuList.setLayoutManager(layoutManager);
        dropMenuList.setItemAnimator(new DefaultItemAnimator());
        dropMenuList.setAdapter(adapter);
    }

    @Override
    public void onRadarTypeSelected(RadarType radarType) {
        // Without a connection the click only shows a toast. The preference, the highlight and the
        // outer listener are left untouched.
        if(!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        this.selectedType = radarType.type;
        // The order is: store the preference, re-highlight in the adapter, then notify the outer
        // listener.
        PreferenceHelper.setRadarType(context, selectedType);
        adapter.setSelectedType(selectedType);
        listener.onRadarTypeSelected(radarType);
    }
}
