/*
 * Draws a wrapped drawable scaled and faded by view state. onStateChange picks the matching
 * StateProperties and invalidates only when that entry changes; draw scales the bounds about their
 * centre and multiplies the entry's alpha by the one from setAlpha.
 */
package com.google.android.pano.widget;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.StateSet;

/**
 * Wraps a drawable and draws it, centred in the bounds, at the alpha and the scale of the first
 * {@link StateProperties} whose state set matches the current state.
 */
public class StateScaledDrawable extends Drawable {

    /**
     * The look for a state set; an empty state set matches any state.
     */
    public static class StateProperties {
        public int alpha = 255;
        public float scale = 1;
        /**
         * WILD_CARD is an empty set, which matches every state; as the first match wins, such an
         * entry belongs last in the array.
         */
        public int[] state = StateSet.WILD_CARD;
    }

    private final Drawable mDrawable;
    private final StateProperties[] mProperties;
    private StateProperties mCurrent;
    private int mAlpha = 255;
    private final Rect mRect = new Rect();

    public StateScaledDrawable(Drawable drawable, StateProperties[] properties) {
        mDrawable = drawable;
        mProperties = properties;
        // No entry may match, leaving mCurrent null; draw then uses scale 1 and the alpha from
        // setAlpha alone.
        mCurrent = findProperties(getState());
    }

    private StateProperties findProperties(int[] state) {
        for (StateProperties properties : mProperties) {
            if (StateSet.stateSetMatches(properties.state, state)) {
                return properties;
            }
        }
        return null;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        StateProperties properties = findProperties(state);
        if (properties == mCurrent) {
            return false;
        }
        mCurrent = properties;
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        float scale = mCurrent == null ? 1 : mCurrent.scale;
        // For example, an entry alpha of 128 with setAlpha(128) gives 128 * 128 / 255 = 64 after
        // integer division.
        int alpha = mCurrent == null ? mAlpha : mCurrent.alpha * mAlpha / 255;
        Rect bounds = getBounds();
        int width = (int) (bounds.width() * scale);
        int height = (int) (bounds.height() * scale);
        mRect.set(0, 0, width, height);
        // Bounds (0, 0, 100, 100) at scale 0.5 give a 50 by 50 rect offset by 50 - 25 = 25, so
        // (25, 25, 75, 75).
        mRect.offset(bounds.centerX() - width / 2, bounds.centerY() - height / 2);
        // The bounds are recomputed on every draw, so any set directly on the wrapped drawable are
        // overwritten.
        mDrawable.setBounds(mRect);
        mDrawable.setAlpha(alpha);
        mDrawable.draw(canvas);
    }

    @Override
    public int getIntrinsicWidth() {
        return mDrawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mDrawable.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mDrawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
