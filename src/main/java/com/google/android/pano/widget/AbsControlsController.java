package com.google.android.pano.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * API to the business logic portion of this library's controls widgets.
 */
public abstract class AbsControlsController {

  protected AbsControlsView mView;
  /**
   * Kept here so every listener is attached again to each newly inflated view.
   */
  protected ArrayList<AbsControlsView.Listener> mListeners;

  public AbsControlsController() {
    mListeners = new ArrayList<AbsControlsView.Listener>();
  }

  /**
   * Returns a view containing the controls widgets.
   */
  public AbsControlsView getView(LayoutInflater inflater,
      View convertView, ViewGroup parent) {
    // Replaces mView on each call. Listeners added to a previous view are not removed from that
    // view.
    mView = inflateView(inflater, convertView, parent);
    for (AbsControlsView.Listener listener : mListeners) {
      mView.addListener(listener);
    }
    return mView;
  }

  /**
   * Notifies the controller that the view has been unselected.
   */
  public void onViewUnselected() {
    // Until the next getView, addListener and removeListener change only the stored list.
    mView = null;
  }

  protected abstract AbsControlsView inflateView(LayoutInflater inflater,
      View convertView, ViewGroup parent);

  public void addListener(AbsControlsView.Listener listener) {
    mListeners.add(listener);
    if (mView != null) {
      mView.addListener(listener);
    }
  }

  public void removeListener(AbsControlsView.Listener listener) {
    mListeners.remove(listener);
    if (mView != null) {
      mView.removeListener(listener);
    }
  }

  public AbsControlsView getView() {
    return mView;
  }

  /**
   * Returns the id of the view type that will be inflated.
   */
  public abstract int getViewType();

  /**
   * Returns the id of the controller
   */
  public abstract int getId();
}
