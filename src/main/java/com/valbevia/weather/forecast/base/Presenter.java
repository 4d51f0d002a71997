package com.valbevia.weather.forecast.base;

/**
 * Handle logic, process data.
 */
public abstract class Presenter<V extends MvpView> {

  /**
   * Null until setView and again after detachView; callers must check before use.
   */
  private V view;

  /**
   * Attach to View
   *
   * @param view View
   */
  public void setView(V view) {
    this.view = view;
  }

  /**
   * View detach
   */
  public void detachView() {
    this.view = null;
  }

  /**
   * Get View attached, if no view attached return null
   *
   * @return Attached View
   */
  public V getView() {
    return view;
  }
}
