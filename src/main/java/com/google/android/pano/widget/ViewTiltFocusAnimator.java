package com.google.android.pano.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * This handles the animation and tilt interaction for when an
 * item gets focus. A tilt can occur at any time and drive the animated
 * value directly; a focus animation animates the value from 0 to 1.
 * configureAnimation() and setValue() are used to specialize the "values"
 * being animated appropriately for the current animation or tilt.
 */
public abstract class ViewTiltFocusAnimator implements ViewTreeObserver.OnPreDrawListener {
    static protected Interpolator sFocusAnimationInterpolator = new DecelerateInterpolator(1.0f);
    static protected final long ANIM_DURATION = 150;
    /**
     * Milliseconds after a focus animation ends during which handleTilt refuses tilt, so the
     * animation's end state stays visible briefly.
     */
    static protected final long ANIM_BLOCK_TILT = 250;
    /**
     * Tilt value is the Manhattan distance from the first tilt point, scaled. For example, moving
     * from (0, 0) to (0.4, 0.2) gives 0.25 * (0.6) = 0.15.
     */
    static protected final float TILT_FACTOR = 0.25f;

    static protected final int MODE_NONE = 0;
    static protected final int MODE_ANIMATION = 1;
    static protected final int MODE_TILT = 2;

    protected int mMode = MODE_NONE;
    protected float mInitialTiltX;
    protected float mInitialTiltY;

    protected ValueAnimator mFocusAnimator;
    protected long mLastAnimationEnd;
    protected boolean mScale;
    protected boolean mPending;
    protected View mView;

    protected ValueAnimator.AnimatorUpdateListener mUpdateListener =
        new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = ((Float)animation.getAnimatedValue()).floatValue();
                setValue(value);
            }
        };

    protected AnimatorListenerAdapter mListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            // Also runs after cancel(), so a cancelled animation starts the ANIM_BLOCK_TILT window
            // too.
            mLastAnimationEnd = SystemClock.uptimeMillis();
        }
    };

    /**
     * setValue is used to update the View that is to be animated or tilted with the given value.
     *
     * @param value The current value to which to animate the associated properties of the View.
     */
    abstract protected void setValue(float value);

    /**
     * configureAnimation() is used to configure the values that the value animator will animate, and
     * optionally perform other animation setting changes, such as interpolator.
     */
    abstract protected void configureAnimation();

    public ViewTiltFocusAnimator(View view) {
        mView = view;
    }

    /**
     * Creates the single 0-to-1 animator lazily. Every public entry point calls this before using
     * mFocusAnimator.
     */
    private void init() {
        if (mFocusAnimator == null) {
            mFocusAnimator = ValueAnimator.ofFloat(0f, 1f);
            mFocusAnimator.setDuration(ANIM_DURATION);
            mFocusAnimator.setInterpolator(sFocusAnimationInterpolator);
            mFocusAnimator.addUpdateListener(mUpdateListener);
            mFocusAnimator.addListener(mListener);
        }
    }

    public void scheduleAnimation(boolean scale) {
        init();

        if (mPending) {
            // An animation is already scheduled; only update the scale parameter
            // that it will use when it starts in onPreDraw.
            mScale = scale;
        } else if ((mScale != scale) || (mMode != MODE_ANIMATION)) {
            mScale = scale;
            mMode = MODE_ANIMATION;
            // Restart a running animation right away, otherwise start it on the
            // next pre-draw pass.
            boolean isRunning = mFocusAnimator.isRunning();
            if (isRunning) {
                mFocusAnimator.cancel();
                configureAnimation();
                mFocusAnimator.start();
            } else {
                mPending = true;
                // Starting is deferred to the next pre-draw pass, and invalidate() requests a draw
                // so that pass happens.
                mView.getViewTreeObserver().addOnPreDrawListener(this);
                mView.invalidate();
            }
        }
    }

    public boolean handleTilt(boolean scale, TrackpadNavigation.TiltEvent event) {
        init();

        // While an animation runs or waits to start, tilt is refused. Returning false stops the
        // director from forwarding it to the target view.
        if (mMode == MODE_ANIMATION) {
            if (mFocusAnimator.isRunning() || mPending) {
                return false;
            }
            // If we just finished an animation, block tilt for a short while.
            long currentTime = SystemClock.uptimeMillis();
            if ((currentTime - mLastAnimationEnd) < ANIM_BLOCK_TILT) {
                return false;
            }
        }

        // The first event after a mode or view switch only records the baseline and cancels any
        // animation. setValue starts on the next event.
        if (mScale != scale || mMode != MODE_TILT) {
            // View changed or tilt mode changed, restart.
            mScale = scale;
            mMode = MODE_TILT;
            configureAnimation();
            if (mFocusAnimator.isRunning()) {
                mFocusAnimator.cancel();
            }
            // A pre-draw listener still registered will now only remove itself without starting
            // the animator.
            mPending = false;
            mInitialTiltX = event.x;
            mInitialTiltY = event.y;
        } else {
            // Not clamped here, so the value can exceed 1 for large tilt travel.
            float f = TILT_FACTOR * (Math.abs(event.x - mInitialTiltX)
                    + Math.abs(event.y - mInitialTiltY));
            setValue(f);
        }
        return true;
    }

    @Override
    public boolean onPreDraw() {
        // One-shot listener: it removes itself on every call, whether or not a start was pending.
        mView.getViewTreeObserver().removeOnPreDrawListener(this);
        if (mPending) {
            mPending = false;
            configureAnimation();
            mFocusAnimator.start();
        }
        return true;
    }
}
