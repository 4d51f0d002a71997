/*
 * Binds a list of radar types to the cells of the drop-menu grid and marks the item whose type
 * matches the selected type string. The list is held by reference from the caller. setSelectedType
 * rebinds every row so the highlight moves. A click hands the bound RadarType to the
 * RadarTypeListener, which decides whether the selection really changes.
 */
package com.valbevia.weather.forecast.radar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.models.radar.RadarType;
import com.valbevia.weather.forecast.radar.menu.RadarTypeListener;

import java.util.List;

/**
 * Adapter showing the radar types of the drop menu.
 */
public class RadarTypeAdapter extends RecyclerView.Adapter<RadarTypeAdapter.RadarTypeHolder>{

    private Context context;
    private List<RadarType> radarTypes;
    private RadarTypeListener listener;
    /**
     * Compared without regard to case against each item's type. A null value or no match leaves
     * every item in the inactive style.
     */
    private String selectedType;

    public RadarTypeAdapter(Context context, List<RadarType> radarTypes, RadarTypeListener listener, String selectedType){
        this.context = context;
        this.radarTypes = radarTypes;
        this.listener = listener;
        this.selectedType = selectedType;
    }

    public void setSelectedType(String selectedType) {
        this.selectedType = selectedType;
        // A full rebind is used because both the row that was active and the row that becomes
        // active must change style.
        notifyDataSetChanged();
    }

    @Override
    public RadarTypeHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_drop, parent, false);
        return new RadarTypeHolder(view);
    }

    @Override
    public void onBindViewHolder(RadarTypeHolder holder, int position) {
        final RadarType radarType = radarTypes.get(position);

        holder.titleView.setText(radarType.title);

        // Both branches set the icon, the background and the text color, so a recycled holder
        // never keeps the styling of the row it showed before.
        if(radarType.type.equalsIgnoreCase(selectedType)){
            holder.iconView.setImageResource(radarType.iconActive);
            holder.itemContainer.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.black));
        }else{
            holder.iconView.setImageResource(radarType.icon);
            holder.itemContainer.setBackgroundResource(R.drawable.bg_item_drop_radar);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
        }

        // The click reports the RadarType captured when this position was bound. A later rebind
        // installs a new listener with the current item.
        holder.itemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRadarTypeSelected(radarType);
            }
        });
    }

    @Override
    public int getItemCount() {
        return radarTypes.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so one view type is enough.
        return 0;
    }

    /**
     * Caches the three views of an item_menu_drop layout, which are looked up once when the holder
     * is created.
     */
    public class RadarTypeHolder extends RecyclerView.ViewHolder {

        ViewGroup itemContainer;
        TextView titleView;
        ImageView iconView;

        public RadarTypeHolder(View v) {
            super(v);

            titleView = (TextView)v.findViewById(R.id.tv_type_map_radar);
            iconView = (ImageView)v.findViewById(R.id.iv_type_map_radar);
            itemContainer = (ViewGroup)v.findViewById(R.id.view_type_radar_item);
        }
    }
}
