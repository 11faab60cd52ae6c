package com.google.android.pano.util;

import android.graphics.PointF;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

/**
 * Keeps a cursor position in a physical space, the touch pad in millimetres, and shows it in a
 * pixel space, the view, each axis mapped proportionally. Touch navigation events move the
 * position and are reported to a {@link TouchEventListener}; keys go to a
 * {@link KeyEventListener}.
 */
public class TouchNavSpaceTracker {
    // A lift at this speed or faster, in millimetres per second, is a fling or a flick.
    private static final float FLING_MIN_VELOCITY = 100;
    // A fast lift after less travel than this, in millimetres, is a flick rather than a fling.
    private static final float FLICK_MAX_DISTANCE = 5;

    /**
     * Receives the touches on the pad. Positions and distances are in millimetres, velocities in
     * millimetres per second.
     */
    public interface TouchEventListener {
        boolean onDown(PhysicalMotionEvent downEvent);

        boolean onUp(PhysicalMotionEvent upEvent, float velX, float velY);

        boolean onFling(PhysicalMotionEvent downEvent, PhysicalMotionEvent currentEvent,
                float velX, float velY);

        /**
         * A short, fast stroke. dir is the direction travelled from down to up, primaryDir the
         * direction the finger moved in as it lifted; each is one of View.FOCUS_LEFT,
         * FOCUS_RIGHT, FOCUS_UP and FOCUS_DOWN.
         */
        boolean onFlick(PhysicalMotionEvent downEvent, PhysicalMotionEvent currentEvent,
                int dir, int primaryDir);

        boolean onMove(PhysicalMotionEvent downEvent, PhysicalMotionEvent currentEvent,
                float distX, float distY);
    }

    /**
     * Receives the keys handed to the tracker.
     */
    public interface KeyEventListener {
        boolean onKeyDown(int keyCode, KeyEvent event);

        boolean onKeyUp(int keyCode, KeyEvent event);

        boolean onKeyLongPress(int keyCode, KeyEvent event);
    }

    /**
     * A touch navigation event, with its place on the pad in millimetres.
     */
    public static class PhysicalMotionEvent {
        private final long mTime;
        private final int mDeviceId;
        final float mX;
        final float mY;

        PhysicalMotionEvent(MotionEvent event, float density) {
            mTime = event.getEventTime();
            mDeviceId = event.getDeviceId();
            mX = event.getX() / density;
            mY = event.getY() / density;
        }

        public long getTime() {
            return mTime;
        }

        public int getDeviceId() {
            return mDeviceId;
        }
    }

    private final TouchEventListener mTouchListener;
    private final KeyEventListener mKeyListener;
    private final VelocityTracker mVelocityTracker = VelocityTracker.obtain();

    private float mPhysicalWidth;
    private float mPhysicalHeight;
    // Pad units per millimetre.
    private float mDensity = 1;
    private float mPixelWidth;
    private float mPixelHeight;
    // The position, in millimetres.
    private float mX;
    private float mY;

    private PhysicalMotionEvent mDownEvent;
    private PhysicalMotionEvent mLastEvent;

    public TouchNavSpaceTracker(TouchEventListener touchListener, KeyEventListener keyListener) {
        mTouchListener = touchListener;
        mKeyListener = keyListener;
    }

    public void setPhysicalSize(float widthMm, float heightMm) {
        mPhysicalWidth = widthMm;
        mPhysicalHeight = heightMm;
        setPhysicalPosition(mX, mY);
    }

    public void setPhysicalDensity(float pixelsPerMm) {
        mDensity = pixelsPerMm;
    }

    public void setPixelSize(float width, float height) {
        mPixelWidth = width;
        mPixelHeight = height;
    }

    public void setPhysicalPosition(float xMm, float yMm) {
        mX = Math.max(0, Math.min(xMm, mPhysicalWidth));
        mY = Math.max(0, Math.min(yMm, mPhysicalHeight));
    }

    public void setPixelPosition(float x, float y) {
        if (mPixelWidth > 0 && mPixelHeight > 0) {
            setPhysicalPosition(x * mPhysicalWidth / mPixelWidth,
                    y * mPhysicalHeight / mPixelHeight);
        }
    }

    public PointF getCurrentPixelPosition() {
        return new PointF(mX * mPixelWidth / mPhysicalWidth, mY * mPixelHeight / mPhysicalHeight);
    }

    /**
     * Handles touch navigation events; events from other sources are left unhandled.
     *
     * @return whether the listener consumed the event
     */
    public boolean onGenericMotionEvent(MotionEvent event) {
        if ((event.getSource() & InputDevice.SOURCE_TOUCH_NAVIGATION)
                != InputDevice.SOURCE_TOUCH_NAVIGATION) {
            return false;
        }
        PhysicalMotionEvent current = new PhysicalMotionEvent(event, mDensity);
        mVelocityTracker.addMovement(event);
        boolean handled = false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownEvent = current;
                mLastEvent = current;
                handled = mTouchListener.onDown(current);
                break;
            case MotionEvent.ACTION_MOVE:
                // A move with no down first starts the gesture where it is.
                if (mDownEvent == null) {
                    mDownEvent = current;
                    mLastEvent = current;
                }
                float distX = current.mX - mLastEvent.mX;
                float distY = current.mY - mLastEvent.mY;
                mLastEvent = current;
                setPhysicalPosition(mX + distX, mY + distY);
                handled = mTouchListener.onMove(mDownEvent, current, distX, distY);
                break;
            case MotionEvent.ACTION_UP:
                mVelocityTracker.computeCurrentVelocity(1000);
                float velX = mVelocityTracker.getXVelocity() / mDensity;
                float velY = mVelocityTracker.getYVelocity() / mDensity;
                handled = mTouchListener.onUp(current, velX, velY);
                if (mDownEvent != null && Math.hypot(velX, velY) >= FLING_MIN_VELOCITY) {
                    float travelX = current.mX - mDownEvent.mX;
                    float travelY = current.mY - mDownEvent.mY;
                    if (Math.hypot(travelX, travelY) < FLICK_MAX_DISTANCE) {
                        handled |= mTouchListener.onFlick(mDownEvent, current,
                                getDirection(travelX, travelY), getDirection(velX, velY));
                    } else {
                        handled |= mTouchListener.onFling(mDownEvent, current, velX, velY);
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                mDownEvent = null;
                mLastEvent = null;
                mVelocityTracker.clear();
                break;
        }
        return handled;
    }

    private static int getDirection(float x, float y) {
        if (Math.abs(x) >= Math.abs(y)) {
            return x > 0 ? View.FOCUS_RIGHT : View.FOCUS_LEFT;
        }
        return y > 0 ? View.FOCUS_DOWN : View.FOCUS_UP;
    }

    /**
     * Hands the key to the KeyEventListener, a long press to its onKeyLongPress.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.isLongPress()) {
            return mKeyListener.onKeyLongPress(keyCode, event);
        }
        return mKeyListener.onKeyDown(keyCode, event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mKeyListener.onKeyUp(keyCode, event);
    }
}
