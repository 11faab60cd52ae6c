package com.google.android.pano.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * Handles input events, lets other classes know about events.
 */
public abstract class AbsControlsView extends FrameLayout {

  protected ArrayList<Listener> mListeners;

  public AbsControlsView(Context context, AttributeSet attrs) {
    super(context, attrs);

    // These run from this constructor before subclass field initializers and before mListeners
    // exists. Implementations must not rely on either.
    initDefaults();
    if (attrs != null) {
      initFromAttributes(context, attrs);
    }

    mListeners = new ArrayList<Listener>();
  }

  protected abstract void initDefaults();

  protected abstract void initFromAttributes(Context context,
      AttributeSet attrs);

  /**
   * Give focus to a default subview if this view acts as a container.
   */
  protected abstract void focusDefaultView();

  /**
   * Gives listeners a signal that user has interacted with the controls.
   */
  protected void sendOnClick(int buttonId) {
    // Iterates over a copy, so a listener may add or remove listeners from its callback without a
    // ConcurrentModificationException.
    ArrayList<Listener> list = new ArrayList<Listener>(mListeners);
    for (Listener listener : list) {
      listener.onClick(buttonId);
    }
  }

  /**
   * Let listeners know when controls become active or inactive.
   * @param active
   */
  protected void sendOnActiveChange(boolean active) {
    ArrayList<Listener> list = new ArrayList<Listener>(mListeners);
    for (Listener listener : list) {
      listener.onActiveChange(active);
    }
  }

  public void addListener(Listener listener) {
    mListeners.add(listener);
  }

  public void removeListener(Listener listener) {
    mListeners.remove(listener);
  }

  /**
   * Views return false by default. Override this with the onHorizontal* methods; a false return
   * means the event was not consumed.
   */
  public boolean handlesHorizontalGestures() {
    return false;
  }

  public boolean onHorizontalScroll(MotionEvent e1, MotionEvent e2, float distanceX,
      float distanceY) {
    return false;
  }

  public boolean onHorizontalScrollEnd(MotionEvent lastEvent) {
    return false;
  }

  public boolean onHorizontalFling(MotionEvent e1, MotionEvent e2,
      float velocityX, float velocityY) {
    return false;
  }

  /**
   * Implement this to get notified when controls are interacted with or made
   * active/inactive.
   */
  public interface Listener {
    void onActiveChange(boolean active);
    void onClick(int buttonId);
  }
}
