/*
 * Checks that StateScaledDrawable chooses a set of properties for each drawable state and draws
 * its wrapped drawable with that entry's alpha and scale inside the bounds. A recording Icon
 * stands in for the wrapped drawable, and a callback counts invalidations. The test can therefore
 * see both what was drawn and whether a state change asked for a redraw.
 */
package com.google.android.pano.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StateScaledDrawableTest {
    /** A 40 px icon that notes where and how it was last drawn. */
    private static class Icon extends Drawable {
        /**
         * Bounds copied at the last draw; mAlpha holds the latest setAlpha value and mDrawnAlpha
         * the value in force at that draw.
         */
        final Rect mDrawn = new Rect();
        int mAlpha;
        int mDrawnAlpha;

        @Override
        public void draw(Canvas canvas) {
            mDrawn.set(getBounds());
            mDrawnAlpha = mAlpha;
        }

        @Override
        public void setAlpha(int alpha) {
            mAlpha = alpha;
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }

        @Override
        public int getIntrinsicWidth() {
            return 40;
        }
    }

    private static final int ENABLED = android.R.attr.state_enabled;
    private static final int FOCUSED = android.R.attr.state_focused;

    /**
     * Counts invalidateDrawable calls from the drawable under test, through the callback set on it
     * below.
     */
    private int mInvalidations;

    @Test
    public void focusedIconIsFullAndUnfocusedDimmedAndSmaller() {
        // The properties that PlaybackControlsView gives its icons.
        StateScaledDrawable.StateProperties focused = new StateScaledDrawable.StateProperties();
        focused.alpha = 255;
        focused.scale = 1;
        focused.state = new int[] {ENABLED, FOCUSED};
        StateScaledDrawable.StateProperties other = new StateScaledDrawable.StateProperties();
        other.alpha = 100;
        other.scale = 0.73f;
        // An empty state list for the second entry; the test expects it to serve both the
        // enabled-only state and no state at all.
        other.state = new int[0];
        Icon icon = new Icon();
        StateScaledDrawable drawable = new StateScaledDrawable(icon,
                new StateScaledDrawable.StateProperties[] {focused, other});
        drawable.setCallback(new Drawable.Callback() {
            @Override
            public void invalidateDrawable(Drawable who) {
                mInvalidations++;
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
            }
        });
        drawable.setBounds(0, 0, 100, 100);
        // The intrinsic width comes from the wrapped 40 px icon, not from the 100 px bounds.
        assertEquals(40, drawable.getIntrinsicWidth());

        // The state is given as focused then enabled, the reverse of the entry's order, and still
        // selects the full-size, full-alpha entry; setState returns true because the look changed.
        assertTrue(drawable.setState(new int[] {FOCUSED, ENABLED}));
        // The Icon never touches its canvas, so drawing with null works here.
        drawable.draw(null);
        assertEquals(new Rect(0, 0, 100, 100), icon.mDrawn);
        assertEquals(255, icon.mDrawnAlpha);

        assertTrue(drawable.setState(new int[] {ENABLED}));
        drawable.draw(null);
        // Scale 0.73 of 100 px is 73 px, centred: (100 - 73) / 2 = 13.5, which places the icon
        // from 14 to 87.
        assertEquals(new Rect(14, 14, 87, 87), icon.mDrawn);
        assertEquals(100, icon.mDrawnAlpha);
        // A change of state that keeps the look doesn't redraw it.
        assertFalse(drawable.setState(new int[0]));
        // One invalidation for each of the two state changes that altered the look, and none for
        // the last.
        assertEquals(2, mInvalidations);
    }
}
