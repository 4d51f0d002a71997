package com.valbevia.weather.forecast.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Use for create view holder base. Standard all view holder in {@link RecyclerView}
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

  /**
   * Position while rebinding, for subclasses to read in onBind
   */
  protected int position;

  /**
   * Subclasses are bound through bindPosition so the stored position is set before onBind runs.
   */
  public BaseViewHolder(View itemView) {
    super(itemView);
  }

  /**
   * Bind position in {@link RecyclerView.Adapter#onBindViewHolder(RecyclerView.ViewHolder, int)},
   * should use this function instead {@link #onBind()}
   */
  public void bindPosition(int position) {
    // Position is stored first because onBind reads it.
    this.position = position;
    this.onBind();
  }

  /**
   * Called when position updated.
   */
  protected abstract void onBind();
}
