/*
 * A LinearLayout that lets one optional listener watch child focus requests. The listener is
 * called once before and once after the framework's own requestChildFocus handling. With no
 * listener set, it behaves as a plain LinearLayout.
 */
package com.google.android.pano.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ChildFocusLinearLayout extends LinearLayout {

  /**
   * Single slot: setting a listener replaces the previous one, and setting null turns both
   * callbacks off.
   */
  private OnRequestChildFocusListener mOnRequestChildFocusListener;

  /**
   * Used to intercept onRequestFocus events
   */
  public interface OnRequestChildFocusListener {
    /*
     * Called before the onRequestChildFocus on the real Focused child.
     */
    public void onBeforeRequestChildFocusListener(View parent, View child, View focused);

    /*
     * Called after the onRequestChildFocus on the real Focused child.
     */
    public void onRequestChildFocusListener(View parent, View child, View focused);
  }

  public ChildFocusLinearLayout(Context context) {
    super(context);
  }

  public ChildFocusLinearLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ChildFocusLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Notifies the OnRequestChildFocusListener before and after the child focus request.
   */
  @Override
  public void requestChildFocus(View child, final View focused) {
    // Runs before ViewGroup records the new focused child and passes the request up to its own
    // parent.
    if (mOnRequestChildFocusListener != null) {
      mOnRequestChildFocusListener.onBeforeRequestChildFocusListener(this, child, focused);
    }

    super.requestChildFocus(child, focused);

    // Runs after the super call has updated this layout's focused child and sent the request up
    // the parent chain, so the listener sees the new focus state.
    if (mOnRequestChildFocusListener != null) {
      mOnRequestChildFocusListener.onRequestChildFocusListener(this, child, focused);
    }
  }

  public void setOnRequestChildFocusListener(OnRequestChildFocusListener onRequestChildFocusListener) {
    mOnRequestChildFocusListener = onRequestChildFocusListener;
  }

  public OnRequestChildFocusListener getOnRequestChildFocusListener() {
    return mOnRequestChildFocusListener;
  }
}
