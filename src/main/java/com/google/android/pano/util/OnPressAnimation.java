package com.google.android.pano.util;

import android.animation.ValueAnimator;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;

/**
 * Utility class for adding an animation to views when they are pressed. This is done by turning on
 * the hardware layer with the animation drawn on it.
 */
public class OnPressAnimation {

    /**
     * A scrim alpha of 128 darkens the view with roughly half-opacity black at the end of the
     * animation.
     */
    public static final int SCRIM_ALPHA = 128;
    public static final long DURATION_MS = 150;
    public static final DecelerateInterpolator INTERPOLATOR = new DecelerateInterpolator(1F);

    /**
     * Hooks up the begin animation method {@link #onPressed}, and the end animation method
     * {@link #onReleased} to the KeyListener of a View.
     */
    public static void setOnPressAnimationListener(final View viewForEvent) {
        setOnPressAnimationListener(viewForEvent, viewForEvent);
    }

    /**
     * Hooks up the begin animation method {@link #onPressed}, and the end animation method
     * {@link #onReleased} to the KeyListener of a View.
     */
    public static void setOnPressAnimationListener(final View viewForEvent,
            final View viewForScrim) {
        viewForEvent.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the DPAD center key drives the scrim. Key repeats send further ACTION_DOWN
                // events, but onPressed ignores them once the hardware layer is on.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    switch (event.getAction()) {
                        case KeyEvent.ACTION_DOWN:
                            onPressed(viewForScrim);
                            break;
                        case KeyEvent.ACTION_UP:
                            onReleased(viewForScrim);
                            break;
                    }
                }
                // Returning false leaves the event unconsumed, so the view's normal click handling
                // still runs.
                return false;
            }
        });
    }

    /**
     * Animates the inputted view as being pressed. This will turn on the hardware layer and animate
     * a scrim drawn on the layer.
     */
    public static void onPressed(final View view) {
        // Do nothing if this view already uses a hardware layer.
        if (view == null || view.getLayerType() == View.LAYER_TYPE_HARDWARE) {
            // A view that already has a hardware layer gets no scrim. This also turns repeated
            // presses into no-ops until onReleased.
            return;
        }

        // Paint that will be reused by our custom draw later.
        final Paint paint = new Paint();

        // Once the view is about to draw, start a ValueAnimator that keeps updating the scrim
        // and triggering invalidates.
        ViewTreeObserver.OnPreDrawListener preDrawListener =
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself on the first pre-draw, so the animation
                        // starts once per press.
                        view.getViewTreeObserver().removeOnPreDrawListener(this);

                        // Create an animator to hold the view on a scrim.
                        ValueAnimator animator = ValueAnimator.ofInt(0, SCRIM_ALPHA);
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                // Update the paint used for the custom draw.
                                int alpha = (Integer) animation.getAnimatedValue();
                                // The paint is the one passed to setLayerType. Changing its filter
                                // recolors the layer when it is next drawn.
                                paint.setColorFilter(FilterUtil.getScrimColorFilter(alpha));

                                // Invalidation will trigger a draw.
                                view.invalidate();
                            }
                        });
                        animator.setDuration(DURATION_MS);
                        animator.setInterpolator(INTERPOLATOR);
                        animator.start();

                        // Returning true lets the pending draw go ahead.
                        return true;
                    }
                };

        // The listener must be registered before the layer is set up, so it sees the draw that
        // follows.
        view.getViewTreeObserver().addOnPreDrawListener(preDrawListener);

        // Creates the hardware layer, drawn with the scrim paint.
        view.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
        view.buildLayer();
    }

    /**
     * Animates the inputted view as being released. This will destroy the hardware layer.
     */
    public static void onReleased(View view) {
        if (view != null) {
            // Dropping the layer also drops the scrim paint, so the view returns to normal at
            // once.
            view.setLayerType(View.LAYER_TYPE_NONE, null);
        }
    }
}
