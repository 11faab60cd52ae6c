package com.google.android.pano.util;

import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.VelocityTracker;

/**
 * Follows the gesture of one touch navigation device for {@link TouchNavGestureDetector}: the
 * focus point, the down event and the velocity.
 */
public class TouchNavMotionTracker {
    // Velocities are reported in device units per second.
    private static final int VELOCITY_UNITS_MS = 1000;

    // Device units per millimetre, and the distance in millimetres that makes a scroll.
    private final float mResolution;
    private final float mMinimumScrollDistance;

    private final VelocityTracker mVelocityTracker = VelocityTracker.obtain();
    private MotionEvent mDownEvent;
    private float mCurrX, mCurrY, mPrevX, mPrevY;
    private float mXVel, mYVel;

    private TouchNavMotionTracker(float resolution, float minimumScrollDistance) {
        mResolution = resolution;
        mMinimumScrollDistance = minimumScrollDistance;
    }

    /**
     * Builds a tracker that measures distances with the device's X axis resolution, or with
     * {@link TouchNavGestureDetector#DEFAULT_TOUCH_RESOLUTION} where the device reports none.
     *
     * @param minimumScrollDistance in millimetres
     */
    public static TouchNavMotionTracker buildTrackerForDevice(InputDevice device,
            float minimumScrollDistance) {
        InputDevice.MotionRange range = device.getMotionRange(MotionEvent.AXIS_X);
        float resolution = range == null ? 0 : range.getResolution();
        if (resolution <= 0) {
            resolution = TouchNavGestureDetector.DEFAULT_TOUCH_RESOLUTION;
        }
        return new TouchNavMotionTracker(resolution, minimumScrollDistance);
    }

    /**
     * Stores the current focus point.
     *
     * @return whether it lies at least the minimum scroll distance from the previous values
     */
    public boolean setNewValues(float x, float y) {
        mCurrX = x;
        mCurrY = y;
        double distance = Math.hypot(mCurrX - mPrevX, mCurrY - mPrevY) / mResolution;
        return distance >= mMinimumScrollDistance;
    }

    public void updatePrevValues() {
        mPrevX = mCurrX;
        mPrevY = mCurrY;
    }

    public float getScrollX() {
        return mPrevX - mCurrX;
    }

    public float getScrollY() {
        return mPrevY - mCurrY;
    }

    public void addMovement(MotionEvent event) {
        mVelocityTracker.addMovement(event);
    }

    /**
     * @return whether there is a velocity to report
     */
    public boolean computeVelocity() {
        mVelocityTracker.computeCurrentVelocity(VELOCITY_UNITS_MS);
        mXVel = mVelocityTracker.getXVelocity();
        mYVel = mVelocityTracker.getYVelocity();
        return mXVel != 0 || mYVel != 0;
    }

    public float getXVel() {
        return mXVel;
    }

    public float getYVel() {
        return mYVel;
    }

    public MotionEvent getDownEvent() {
        return mDownEvent;
    }

    public void setDownEvent(MotionEvent event) {
        mDownEvent = event;
    }

    /**
     * Recycles the down event and readies the tracker for the next gesture.
     */
    public void clear() {
        if (mDownEvent != null) {
            mDownEvent.recycle();
            mDownEvent = null;
        }
        mVelocityTracker.clear();
    }
}
