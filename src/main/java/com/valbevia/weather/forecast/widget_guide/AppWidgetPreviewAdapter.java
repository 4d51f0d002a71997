/*
 * Shows widget previews in a RecyclerView. Every row inflates the same card layout and, when
 * bound, fills in that item's name, preview image and background image from the shared list. The
 * list is held by reference, so the item count and each row's content follow whatever the caller's
 * list holds at bind time. Clicks on any card go to one listener with no position, so the receiver
 * cannot tell which preview was tapped.
 */
package com.valbevia.weather.forecast.widget_guide;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.valbevia.weather.forecast.R;
import com.valbevia.weather.forecast.base.BaseViewHolder;
import com.utility.DebugLog;

import java.util.List;

public class AppWidgetPreviewAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<WidgetPreviewItem> widgets;
    private OnPreviewClickListener listener;

    /**
     * Both RecyclerView callbacks forward to createHolder and bindHolder. onBindViewHolder casts
     * the holder, so every holder must be a BaseViewHolder, which createHolder guarantees.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseViewHolder) holder, position);
    }

    public AppWidgetPreviewAdapter(Context context, List<WidgetPreviewItem> widgets, OnPreviewClickListener listener) {
        this.context = context;
        this.widgets = widgets;
        this.listener = listener;
    }

    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is passed
        // only so the row's layout params come from it.
        View view = LayoutInflater.from(context).inflate(R.layout.item_app_widgets, parent, false);
        return new ViewHolder(view);
    }

    public void bindHolder(BaseViewHolder holder, int position) {
        holder.bindPosition(position);
    }

    @Override
    public int getItemCount() {
        return widgets.size();
    }

    public class ViewHolder extends BaseViewHolder {
        @BindView(R.id.card_view)
        CardView cardView;
        @BindView(R.id.iv_background_preview)
        AppCompatImageView ivBackgroundPreview;
        @BindView(R.id.iv_widget_preview)
        AppCompatImageView ivWidgetPreview;
        @BindView(R.id.tv_widget_name)
        TextView tvWidgetName;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @Override
        public void bindPosition(int pos) {
            super.bindPosition(pos);
            // Reads the outer adapter's list and context, which is why the holder is an inner
            // class. pos must be within the list's range.
            WidgetPreviewItem item = widgets.get(pos);
            tvWidgetName.setText(item.name);
            loadPreview(context, item.previewImage, ivWidgetPreview);
            loadPreview(context, item.backgroundImage, ivBackgroundPreview);

            // A new listener is set on each bind, replacing the one left from the row's previous
            // item. A null adapter listener makes clicks do nothing.
            cardView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onPreviewClick();
                }
            });
        }

        @Override
        protected void onBind() {

        }
    }

    // Loads the drawable resource into the image view with immediate priority.
    public void loadPreview(Context context, int previewId, ImageView target) {
        // The same resource doubles as the placeholder, so the image shows at once while Glide
        // loads. Any exception from the request is logged and swallowed, leaving the view as it
        // was.
        try {
            Glide.with(context)
                    .load(Integer.valueOf(previewId))
                    .apply(new RequestOptions().dontAnimate().placeholder(previewId)
                            .priority(Priority.IMMEDIATE))
                    .into(target);
        }

        catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * Callback with no arguments: implementers learn only that some preview was clicked.
     */
    public interface OnPreviewClickListener {
        void onPreviewClick();
    }
}
