/*
 * Lets a ViewPager be paged with a touch-navigation pad. Generic motion events go to a
 * TouchNavGestureDetector, whose down, scroll and fling callbacks here become synthetic touch
 * events in view coordinates, fed to the pager's own touch handling. onDown resets the drag flag
 * and computes the pad-to-view ratio once, which starts at zero. Until it is set, every scaled x
 * is zero. Touch-navigation up and cancel events the detector does not consume are also forwarded,
 * so the pager can end its drag.
 */
package com.google.android.pano.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.InputDevice.MotionRange;
import android.view.MotionEvent;

import com.google.android.pano.util.TouchNavGestureDetector;
import com.google.android.pano.util.TouchNavGestureDetector.OnGestureListener;

public class ImageViewPager extends ViewPager implements OnGestureListener {
    private static final int DEFAULT_OFFSCREEN_PAGE_LIMIT = 2;
    private static final int MIN_SCROLL_LENGTH = 5;
    private static final String TAG = ImageViewPager.class.getSimpleName();
    private boolean mDidStartDrag;
    private final TouchNavGestureDetector mGestureDetector;
    private float mTouchPadToViewRatio;

    public ImageViewPager(Context context) {
        this(context, null);
    }

    public ImageViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mGestureDetector = new TouchNavGestureDetector(context, this);
        // Keeps two pages on each side of the current one attached and laid out.
        setOffscreenPageLimit(DEFAULT_OFFSCREEN_PAGE_LIMIT);
    }

    public boolean onGenericMotionEvent(MotionEvent event) {
        boolean ret = this.mGestureDetector.onGenericMotionEvent(event);
        if (!ret && (event.getSource() & InputDevice.SOURCE_TOUCH_NAVIGATION)
                == InputDevice.SOURCE_TOUCH_NAVIGATION) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    sendScaledMotionEvent(event);
                    return true;
            }
        }
        return ret;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (distanceX == 0.0f) {
            return false;
        }
        InputDevice dev = e1.getDevice();
        MotionRange range = dev.getMotionRange(MotionEvent.AXIS_X);
        if (range == null) {
            return false;
        }
        float res = range.getResolution();
        if (res == 0.0f) {
            res = TouchNavGestureDetector.DEFAULT_TOUCH_RESOLUTION;
        }
        // For example, with resolution 10 and a 60-unit move, 60/10 = 6 is at least 5, so dragging
        // starts and stays on until the next onDown.
        if (this.mDidStartDrag || Math.abs((e2.getX() - e1.getX()) / res) >= MIN_SCROLL_LENGTH) {
            this.mDidStartDrag = true;
        } else {
            this.mDidStartDrag = false;
        }
        if (this.mDidStartDrag) {
            sendScaledMotionEvent(e2);
            return true;
        }
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        sendScaledMotionEvent(e2);
        return true;
    }

    public boolean onDown(MotionEvent e) {
        this.mDidStartDrag = false;
        if (this.mTouchPadToViewRatio == 0.0f) {
            InputDevice dev = e.getDevice();
            MotionRange range = dev.getMotionRange(MotionEvent.AXIS_X);
            if (range == null) {
                return false;
            }
            // The negative ratio inverts direction: a 1920-px view over a 960-unit pad gives -2,
            // so pad x 100 becomes -200.
            this.mTouchPadToViewRatio = -getWidth() / range.getRange();
        }
        sendScaledMotionEvent(e);
        return true;
    }

    // Maps the touchpad x position into view coordinates (inverted) and feeds it as a touch event.
    private void sendScaledMotionEvent(MotionEvent e) {
        int x = (int) (e.getX() * this.mTouchPadToViewRatio);
        // Only x carries meaning; y and meta state are zero, and down time equals event time.
        MotionEvent ev2 = MotionEvent.obtain(e.getEventTime(), e.getEventTime(), e.getActionMasked(), x, 0.0f, 0);
        onTouchEvent(ev2);
        // The obtained event belongs to this method, so it is recycled once the pager has handled
        // it.
        ev2.recycle();
    }
}
