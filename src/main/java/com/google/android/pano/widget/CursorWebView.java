/*
 * Draws a cursor over a WebView and drives it from a touch navigation pad. A TouchNavSpaceTracker
 * turns pad motion and keys into a pixel position. onDraw paints that position as a circle, and
 * the listener turns it into hover, down and up events for the page. While the view is active,
 * generic motion events go to the tracker and start a per-frame runnable that scrolls the page
 * whenever the cursor sits within a margin of an edge, speeding up the longer it stays at top
 * speed. The tracker's pixel space is the view size widened on each side by the draw margin minus
 * the cursor radius, and conversions back to view coordinates undo that shift.
 */
package com.google.android.pano.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.google.android.pano.R;
import com.google.android.pano.util.TouchNavSpaceTracker;

/**
 * The WebView that supports displaying a cursor and scrolling it when a trackpad is used.
 */
public class CursorWebView extends WebView {
    private static final String TAG = "CursorWebView";
    private static final boolean DEBUG = false;

    /**
     * Default physical pad size in millimetres, handed to the tracker until setPhysicalSize or a
     * size broadcast replaces it.
     */
    private static final float DEFAULT_WIDTH_MM = 50;
    private static final float DEFAULT_HEIGHT_MM = 50;

    /**
     * Scroll speeds are in pixels per frame: MIN at the inner line of the scroll margin, MAX at
     * the accelerate padding, and MAX_ACCEL is reached after holding MAX for the acceleration
     * duration in milliseconds.
     */
    private static final int SCROLL_AMOUNT_MIN = 3;
    private static final int SCROLL_AMOUNT_MAX = 48;
    private static final int SCROLL_AMOUNT_MAX_ACCEL = 512;
    private static final int SCROLL_ACCELERATION_DURATION = 10000;

    /**
     * Per-frame scroll loop that reposts itself with postOnAnimation until both axis velocities
     * are zero, then clears mScrolling so the next generic motion event can start it again.
     */
    private Runnable mScrollRunnable = new Runnable() {
        // Elapsed-realtime moment each axis first hit full speed, with 0 meaning the axis is not
        // at full speed.
        private long mScrollStartX = 0;
        private long mScrollStartY = 0;

        @Override
        public void run() {
            PointF p = mSpaceTracker.getCurrentPixelPosition();

            float scrollX = getScrollVelocity(p.x, mTrackedWidth);
            float scrollY = getScrollVelocity(p.y, mTrackedHeight);

            // The cursor is outside both margins, so the loop stops here without reposting and
            // resets both acceleration timers.
            if (scrollX == 0 && scrollY == 0) {
                mScrolling = false;
                mScrollStartX = 0;
                mScrollStartY = 0;
                return;
            }

            long time = SystemClock.elapsedRealtime();

            if (!mScrolling) {
                mScrolling = true;
            }

            // TODO: common code below probably could be shared more elegantly
            if (scrollX == mScrollMax || scrollX == -mScrollMax) {
                if (mScrollStartX == 0) {
                    mScrollStartX = time;
                } else {
                    scrollX = addAcceleration(scrollX, time, mScrollStartX);
                }
            } else {
                mScrollStartX = 0;
            }

            if (scrollY == mScrollMax || scrollY == -mScrollMax) {
                if (mScrollStartY == 0) {
                    mScrollStartY = time;
                } else {
                    scrollY = addAcceleration(scrollY, time, mScrollStartY);
                }
            } else {
                mScrollStartY = 0;
            }

            // Without a finger on the pad, nudge the cursor back from the edge it scrolls toward.
            if (!mFingerDown) {
                float newX = p.x;
                float newY = p.y;
                if (scrollX != 0) {
                    newX += (scrollX > 0) ? -mBounceRate : mBounceRate;
                }
                if (scrollY != 0 && !mFingerDown) {
                    newY += (scrollY > 0) ? -mBounceRate : mBounceRate;
                }
                // Pushing the cursor away by mBounceRate each frame eventually takes it out of the
                // margin, which ends the loop.
                mSpaceTracker.setPixelPosition(newX, newY);
            }

            // Reposted before scrolling so the loop continues next frame; the zero-velocity test
            // at the top decides when it ends.
            postOnAnimation(this);

            // Constrain final scroll to current bounds
            int x = getScrollX() + (int) scrollX;
            // The horizontal target is clamped to 0..getWidth().
            if (x < 0) {
                x = 0;
            } else if (x > getWidth()) {
                x = getWidth();
            }

            int y = getScrollY() + (int) scrollY;
            // The vertical target is clamped to 0..content height times scaleY.
            if (y < 0) {
                y = 0;
            } else if (y > getContentHeight() * getScaleY()) {
                y = (int) (getContentHeight() * getScaleY());
            }

            scrollTo(x, y);

            // Indicator position update
            postInvalidate();
        }

        // Adds a boost that grows linearly from 0 to mScrollAccelMax − mScrollMax over
        // mScrollAccelDuration ms, signed like scroll. With defaults, 5000 ms at full speed gives
        // fraction 0.5 and boost 0.5 × (512 − 48) = 232, so 48 becomes 280; from 10000 ms on the
        // speed stays at 512.
        private float addAcceleration(float scroll, long time, long startTime) {
            // A long divided by a float, so the fraction keeps its fractional part.
            float accelerateFraction = (time - startTime) / mScrollAccelDuration;
            if (accelerateFraction > 1) {
                accelerateFraction = 1;
            }
            float scrollAcceleration = accelerateFraction * (mScrollAccelMax - mScrollMax);
            if (!(scroll > 0)) {
                scrollAcceleration = -scrollAcceleration;
            }
            return scroll + scrollAcceleration;
        }
    };

    /**
     * The permission that a sender of the tuning broadcasts must hold. The manifest declares it at
     * signature level, so that only the app itself, or one signed alike, tunes the view.
     */
    private static final String TUNING_PERMISSION =
            "com.google.android.pano.permission.TUNE_CURSOR_WEB_VIEW";

    /**
     * Runtime tuning through broadcast actions "scroll", "size" and "cursor", from senders holding
     * TUNING_PERMISSION. A missing extra leaves its field unchanged. The receiver is registered
     * only between onResume and onPause.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("scroll")) {
                // The duration travels as an int extra although the field is a float.
                mScrollAccelDuration = intent.getIntExtra("accel", (int) mScrollAccelDuration);
                mScrollMin = intent.getIntExtra("min", mScrollMin);
                mScrollMax = intent.getIntExtra("max", mScrollMax);
                mScrollAccelMax = intent.getIntExtra("aMax", mScrollAccelMax);
                Log.d(TAG, "duration " + mScrollAccelDuration +
                        " min " + mScrollMin +
                        " max " + mScrollMax +
                        " accelerated max " + mScrollAccelMax);
            } else if (action.equals("size")) {
                mWidthMm = intent.getFloatExtra("w", mWidthMm);
                mHeightMm = intent.getFloatExtra("h", mHeightMm);
                // The tracker gets the new physical size at once; the stored fields also feed the
                // centring in setActive.
                mSpaceTracker.setPhysicalSize(mWidthMm, mHeightMm);
                mMargin = intent.getIntExtra("margin", mMargin);
                int drawMargin = intent.getIntExtra("drawMargin", mDrawMargin);
                if (drawMargin != mDrawMargin) {
                    mDrawMargin = drawMargin;
                    // Recompute the tracked size for the new draw margin.
                    onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
                }
                Log.d(TAG, "width " + mWidthMm + " height " + mHeightMm
                        + " margin " + mMargin + " draw margin " + mDrawMargin);
            } else if (action.equals("cursor")) {
                // Radius and colours take effect on the next onDraw.
                mTouchSize = intent.getIntExtra("radius", mTouchSize);
                mTouchColor = intent.getIntExtra("color", mTouchColor);
                mNoTouchColor = intent.getIntExtra("color2", mNoTouchColor);
                Log.d(TAG, "radius " + mTouchSize + " color " + mTouchColor +
                        " color2 " + mNoTouchColor);
            }
        }
    };

    /**
     * One object serves as both the touch listener and the key listener of the tracker.
     */
    private SpaceListener mSpaceListener = new SpaceListener();
    private TouchNavSpaceTracker mSpaceTracker;
    /**
     * Size of the tracker's pixel space, set in onSizeChanged; the scroll loop measures edge
     * distances against it.
     */
    private float mTrackedWidth;
    private float mTrackedHeight;
    // Draw margin is used so we can display the entirety of the draw circle at all points on
    // the screen.
    private int mDrawMargin;
    /**
     * Distance from a tracked edge at which getScrollVelocity reaches mScrollMax.
     */
    private int mAccelerateMargin;

    /**
     * Square around the last drawn cursor, invalidated by onMove so the old circle is erased.
     */
    private Rect mInvalidateArea = new Rect();
    /**
     * Scratch rect reused by onDraw for the widened clip and then the cursor centre.
     */
    private Rect mRect = new Rect();
    private Paint mTouchPaint = new Paint();

    // Initialized to defaults
    private float mWidthMm = DEFAULT_WIDTH_MM;
    private float mHeightMm = DEFAULT_HEIGHT_MM;
    private int mScrollMin = SCROLL_AMOUNT_MIN;
    private int mScrollMax = SCROLL_AMOUNT_MAX;
    // Used once scrolling has stayed at the maximum speed - lets us speed things up
    private int mScrollAccelMax = SCROLL_AMOUNT_MAX_ACCEL;
    /**
     * Milliseconds over which the boost ramps up.
     */
    private float mScrollAccelDuration = SCROLL_ACCELERATION_DURATION;

    // Configuration
    private int mTouchColor;
    private int mNoTouchColor;
    /**
     * Cursor radius in pixels.
     */
    private int mTouchSize;
    /**
     * Width of the edge band in which the cursor scrolls the page.
     */
    private int mMargin;
    /**
     * Pixels per frame by which the cursor is pushed back from an edge while no finger is down.
     */
    private float mBounceRate;

    /**
     * While true, the cursor is drawn and generic motion events go to the tracker instead of the
     * WebView.
     */
    private boolean mActive = false;
    /**
     * Set by the down and move callbacks and cleared by up; it selects the cursor colour and turns
     * off the bounce.
     */
    private boolean mFingerDown = false;
    /**
     * True while the scroll runnable is posted, so onGenericMotionEvent does not post a second
     * loop.
     */
    private boolean mScrolling = false;

    /**
     * Synthesized ACTION_DOWN held between the centre key's down and up, then recycled.
     */
    private MotionEvent mDownEvent;

    /**
     * Only senders holding TUNING_PERMISSION reach the receiver; the null handler means delivery
     * on the main thread.
     */
    private void registerIntentListeners(Context context) {
        IntentFilter filter = new IntentFilter("scroll");
        filter.addAction("size");
        filter.addAction("cursor");
        context.registerReceiver(mReceiver, filter, TUNING_PERMISSION, null);

    }

    /**
     * Must follow a matching register, because Context.unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    private void unregisterIntentListeners(Context context) {
        context.unregisterReceiver(mReceiver);
    }

    public CursorWebView(Context context) {
        this(context, null);
    }

    public CursorWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Needed so that onDraw runs and paints the cursor.
        setWillNotDraw(false);
        mSpaceTracker = new TouchNavSpaceTracker(mSpaceListener, mSpaceListener);
        mSpaceTracker.setPhysicalSize(mWidthMm, mHeightMm);

        Resources res = context.getResources();
        // Margins, colours and sizes come from resources; size and cursor broadcasts can override
        // some of them later.
        mMargin = (int) res.getDimension(R.dimen.cursor_web_view_scroll_margin);
        mDrawMargin = (int) res.getDimension(R.dimen.cursor_web_view_draw_margin);
        mAccelerateMargin = (int) res.getDimension(R.dimen.cursor_web_view_accel_padding);
        mBounceRate = res.getDimension(R.dimen.cursor_web_view_bounce_rate);
        mTouchColor = res.getColor(R.color.touch_indicator_active);
        mNoTouchColor = res.getColor(R.color.touch_indicator_inactive);
        mTouchSize = (int) res.getDimension(R.dimen.cursor_touch_size);

        mTouchPaint.setStyle(Paint.Style.FILL);
        setPhysicalDensity(res.getDimension(R.dimen.pixels_per_mm));
    }

    /**
     * The size is also stored so that setActive centres within it.
     */
    public void setPhysicalSize(float widthMm, float heightMm) {
        mWidthMm = widthMm;
        mHeightMm = heightMm;
        mSpaceTracker.setPhysicalSize(widthMm, heightMm);
    }

    public void setPhysicalDensity(float pixelsPerMm) {
        mSpaceTracker.setPhysicalDensity(pixelsPerMm);
    }

    /**
     * Callers must pair onResume with onPause, since one registers the tuning receiver and the
     * other unregisters it.
     */
    public void onResume() {
        registerIntentListeners(getContext());
    }

    public void onPause() {
        unregisterIntentListeners(getContext());
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // The first event while active starts the scroll loop; later ones only update the tracker.
        if (mActive) {
            mSpaceTracker.onGenericMotionEvent(event);
            if (!mScrolling) {
                mScrolling = true;
                postOnAnimation(mScrollRunnable);
            }
            // Consumed so the WebView does not also handle the event.
            return true;
        } else {
            return super.onGenericMotionEvent(event);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The tracker sees key ups and downs first, and a key it reports handled never reaches the
        // WebView; this is how the centre key becomes a synthesized tap.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (mSpaceTracker.onKeyUp(event.getKeyCode(), event)) {
                return true;
            }
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mSpaceTracker.onKeyDown(event.getKeyCode(), event)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Example: a width of 1920 with draw margin 30 and radius 20 gives a tracked width of
        // 1940, so the cursor centre spans from −10 to 1930 in view coordinates.
        mTrackedWidth = w + (2 * (mDrawMargin - mTouchSize));
        mTrackedHeight = h + (2 * (mDrawMargin - mTouchSize));
        mSpaceTracker.setPixelSize(mTrackedWidth, mTrackedHeight);
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);

        // Extend the clip by the draw margin so the whole cursor circle can be drawn.
        c.getClipBounds(mRect);
        // With Op.REPLACE the widened rect becomes the whole clip instead of being intersected
        // with the current one.
        mRect.inset(-mDrawMargin, -mDrawMargin);
        c.clipRect(mRect, Region.Op.REPLACE);
        if (mActive) {
            PointF p = mSpaceTracker.getCurrentPixelPosition();

            // The centre is the tracker position plus the widened clip's left and top plus the
            // radius, which gives the −drawMargin + radius shift used by
            // getViewPositionFromTracker, offset by the clip's origin.
            mRect.left = (int) p.x + mRect.left + mTouchSize;
            mRect.top = (int) p.y + mRect.top + mTouchSize;
            mTouchPaint.setColor(mFingerDown ? mTouchColor : mNoTouchColor);
            c.drawCircle(mRect.left, mRect.top, mTouchSize, mTouchPaint);
            // Remembered so the next onMove invalidates just this square.
            mInvalidateArea.set(mRect.left - mTouchSize, mRect.top - mTouchSize,
                    mRect.left + mTouchSize, mRect.top + mTouchSize);
        }
    }

    public void setActive(boolean active) {
        // Each activation puts the cursor at the centre of the physical pad area; deactivation
        // keeps the tracker position but stops drawing it.
        if (mActive != active) {
            mActive = active;
            if (mActive) {
                mSpaceTracker.setPhysicalPosition(mWidthMm / 2, mHeightMm / 2);
            }
            // TODO: should query physical position on activate and restore pointer
            postInvalidate();
        }
    }

    /**
     * Away from the edges both terms stay 0 and the result is 0. Within mMargin of an edge, the
     * overshoot into the margin is scaled so the speed is ±mScrollMin at the margin line and
     * ±mScrollMax at mAccelerateMargin from the edge, then clamped. Example with margin 40,
     * padding 10 and default speeds: dist 25 gives (−15 / 30) × 45 − 3 = −25.5, dist 10 gives −48,
     * and dist 0 gives −63, clamped to −48.
     */
    private float getScrollVelocity(float dist, float size) {
        float scrollVel = 0;
        float minScroll = 0;
        if (dist < mMargin) {
            scrollVel = dist - mMargin;
            minScroll = -mScrollMin;
        } else if (dist > size - mMargin) {
            scrollVel = dist - (size - mMargin);
            minScroll = mScrollMin;
        }

        // Faster the closer we get to the edge - min speed is MIN and max is MAX
        scrollVel = (scrollVel / (mMargin - mAccelerateMargin)) * (mScrollMax - mScrollMin);
        scrollVel += minScroll;

        // TODO: this assumes there's a symmetry between negative and positive scrolls and
        // that's not necessarily true depending on the UX we want
        if (scrollVel < -mScrollMax) {
            scrollVel = -mScrollMax;
        } else if (scrollVel > mScrollMax) {
            scrollVel = mScrollMax;
        }
        return scrollVel;
    }

    /**
     * Takes a point in the tracker's coordinate space and transforms it into the coordinate
     * space of this View.
     */
    private PointF getViewPositionFromTracker() {
        // Subtracts drawMargin − radius, the room that onSizeChanged added on each side, giving
        // view coordinates without any scroll offset.
        PointF p = mSpaceTracker.getCurrentPixelPosition();
        int[] location = new int[2];
        getLocationOnScreen(location);
        p.x += -mDrawMargin + mTouchSize;
        p.y += -mDrawMargin + mTouchSize;
        return p;
    }

    /**
     * Calls the WebView's own onTouchEvent directly, skipping touch dispatch and touch listeners.
     */
    private void sendOnTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
    }

    private class SpaceListener implements TouchNavSpaceTracker.TouchEventListener,
            TouchNavSpaceTracker.KeyEventListener {
        @Override
        public boolean onDown(TouchNavSpaceTracker.PhysicalMotionEvent downEvent) {
            // Finger contact switches the cursor to the active colour and stops the edge bounce.
            mFingerDown = true;
            return true;
        }

        @Override
        public boolean onUp(TouchNavSpaceTracker.PhysicalMotionEvent upEvent, float velX,
                float velY) {
            mFingerDown = false;
            return true;
        }

        @Override
        public boolean onFling(TouchNavSpaceTracker.PhysicalMotionEvent downEvent,
                TouchNavSpaceTracker.PhysicalMotionEvent currentEvent,
                float velX, float velY) {
            // Flings and flicks are left unhandled.
            return false;
        }

        @Override
        public boolean onFlick(TouchNavSpaceTracker.PhysicalMotionEvent downEvent,
                TouchNavSpaceTracker.PhysicalMotionEvent currentEvent,
                int dir, int primaryDir) {
            return false;
        }

        @Override
        public boolean onMove(TouchNavSpaceTracker.PhysicalMotionEvent downEvent,
                TouchNavSpaceTracker.PhysicalMotionEvent currentEvent,
                float distX, float distY) {
            // A move also implies a finger is down.
            mFingerDown = true;
            // Erases the previously drawn cursor.
            postInvalidate(mInvalidateArea.left, mInvalidateArea.top,
                    mInvalidateArea.right, mInvalidateArea.bottom);
            PointF p = getViewPositionFromTracker();
            // A hover move at the cursor lets the page react as it would to a mouse pointer;
            // pressure is 1, size and precision 0.5.
            MotionEvent event = MotionEvent.obtain(currentEvent.getTime(),
                    currentEvent.getTime(),
                    MotionEvent.ACTION_HOVER_MOVE,
                    p.x,
                    p.y,
                    1f,
                    0.5f,
                    0,
                    0.5f,
                    0.5f,
                    currentEvent.getDeviceId(),
                    0);
            onHoverEvent(event);
            return true;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // The centre key becomes a touch down at the cursor; a down still held from an earlier
            // press is recycled first.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                PointF p = getViewPositionFromTracker();
                if (mDownEvent != null) {
                    mDownEvent.recycle();
                    mDownEvent = null;
                }
                // Kept in mDownEvent until the matching key up.
                mDownEvent = MotionEvent.obtain(event.getDownTime(),
                                            event.getEventTime(),
                                            MotionEvent.ACTION_DOWN,
                                            p.x,
                                            p.y,
                                            1f,
                                            0.5f,
                                            0,
                                            0.5f,
                                            0.5f,
                                            event.getDeviceId(),
                                            0);
                sendOnTouchEvent(mDownEvent);
                return true;
            }
            return false;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                PointF p = getViewPositionFromTracker();
                // Uses the key's down time so this up pairs with the earlier synthesized down as
                // one gesture.
                MotionEvent upEvent = MotionEvent.obtain(event.getDownTime(),
                        event.getEventTime(),
                        MotionEvent.ACTION_UP,
                        p.x,
                        p.y,
                        1f,
                        0.5f,
                        0,
                        0.5f,
                        0.5f,
                        event.getDeviceId(),
                        0);
                // The up is sent before both events are recycled.
                sendOnTouchEvent(upEvent);
                if (mDownEvent != null) {
                    mDownEvent.recycle();
                    mDownEvent = null;
                }
                upEvent.recycle();
                return true;
            }
            return false;
        }

        @Override
        public boolean onKeyLongPress(int keyCode, KeyEvent event) {
            return false;
        }
    }
}
