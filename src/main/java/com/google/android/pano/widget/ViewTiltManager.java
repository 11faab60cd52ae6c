package com.google.android.pano.widget;

import android.view.KeyEvent;
import android.view.View;

/**
 * Manages ViewTilt requests based on trackpad input. The information of current
 * focus view is gotten from the {@link ViewTiltDirector}.
 */
public class ViewTiltManager {
    protected final ViewTiltDirector mViewTiltDirector;
    protected float mLastTiltX;
    protected float mLastTiltY;
    protected View mTiltView;
    protected View mTiltToView;
    protected int mLastDpadKeyCode;
    protected float mTiltDiff;

    public ViewTiltManager(ViewTiltDirector director) {
        mViewTiltDirector = director;
        mLastDpadKeyCode = 0;
    }

    public void onNavigationEvent(TrackpadNavigation.NavigationEvent event) {
        if (event.type == TrackpadNavigation.NavigationEvent.TYPE_TILT) {
            View current = mViewTiltDirector.findTiltFromView();
            // Focus moved, so the previous source and target are reset before tracking the new
            // view. A dpad press moves focus, so its offset is kept for the new view.
            if (current != mTiltView) {
                int lastDpadKeyCode = mLastDpadKeyCode;
                resetTilt();
                mLastDpadKeyCode = lastDpadKeyCode;
                mTiltView = current;
            }

            if (mTiltView != null) {
                TrackpadNavigation.TiltEvent tiltEvent = (TrackpadNavigation.TiltEvent) event;
                float x = tiltEvent.x;
                float y = tiltEvent.y;
                int direction;
                // The dominant axis picks the direction. A tie goes horizontal, and zero on an
                // axis maps to LEFT or UP.
                if (Math.abs(tiltEvent.x) >= Math.abs(tiltEvent.y)) {
                    if (x > 0) {
                        direction = View.FOCUS_RIGHT;
                    } else {
                        direction = View.FOCUS_LEFT;
                    }
                } else {
                    if (y > 0) {
                        direction = View.FOCUS_DOWN;
                    } else {
                        direction = View.FOCUS_UP;
                    }
                }

                // If we landed on a completely different view, reset.
                View newToView = mViewTiltDirector.findTiltToView(mTiltView, direction);
                // The old target is reset whenever the neighbour changes, including to or from
                // null.
                if (mTiltToView != newToView) {
                    resetTiltToView();
                    mTiltToView = newToView;
                }

                if (mLastDpadKeyCode != 0) {
                    // If continuing to tilt in the same direction then
                    // discount tilt accumulated during a dpad press.
                    switch (mLastDpadKeyCode) {
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                            // The offset is captured once, on the first tilt event after a dpad
                            // press, mapping the new reading onto the last one. For example, last
                            // y 0.8 and new y 0.1 give 0.7, so a later y of 0.3 becomes 1.0. A
                            // difference of exactly 0 is recomputed on the next event.
                            if (mTiltDiff == 0.0f) {
                                mTiltDiff = mLastTiltY - y;
                            }
                            y += mTiltDiff;
                            tiltEvent.y = Math.max(-1.0f, Math.min(y, 1.0f));
                            break;
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                            if (mTiltDiff == 0.0f) {
                                mTiltDiff = mLastTiltX - x;
                            }
                            x += mTiltDiff;
                            tiltEvent.x = Math.max(-1.0f, Math.min(x, 1.0f));
                            break;
                    }
                }
                // The offset-adjusted, unclamped values are stored for the next offset
                // calculation.
                mLastTiltX = x;
                mLastTiltY = y;
                mViewTiltDirector.handleTilt(mTiltView, mTiltToView, direction, tiltEvent);
            }
        } else if (event.type == TrackpadNavigation.NavigationEvent.TYPE_FINISH) {
            resetTilt();
        }
    }

    /**
     * Only the four dpad keys arm the offset, and other key codes are ignored. mTiltDiff is zeroed
     * so the next tilt event recaptures it.
     */
    public void tiltCompleted(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Set tilt information so that continued tilting in the
                // same direction can be offset.
                mLastDpadKeyCode = keyCode;
                mTiltDiff = 0;
        }
    }

    public void resetTilt() {
        if (mTiltView != null) {
            mViewTiltDirector.resetTilt(mTiltView);
            mTiltView = null;
        }
        resetTiltToView();
        // Drops the dpad offset so the next tilt uses raw readings.
        mLastDpadKeyCode = 0;
    }

    public void resetTiltToView() {
        if (mTiltToView != null) {
            mViewTiltDirector.resetTilt(mTiltToView);
            mTiltToView = null;
        }
    }
}
