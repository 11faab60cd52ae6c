/*
 * Robolectric tests for ViewTiltManager and ViewTiltFocusAnimator. In the first test a row of
 * three TiltView children, each recording handleTilt and resetTilt calls in mHeard, receives tilt
 * and finish events through the manager. The recorded order shows which views are tilted, with
 * what flag and values, and when they reset. The second test subclasses the animator to record
 * each value it sets. It checks that a scheduled focus animation waits for a pre-draw pass and
 * refuses tilt until some time after it ends.
 */
package com.google.android.pano.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** ViewTiltManager with the default director, and ViewTiltFocusAnimator. */
@RunWith(RobolectricTestRunner.class)
public class ViewTiltTest {
    private final List<String> mHeard = new ArrayList<String>();
    private Activity mActivity;

    /** A focusable view that notes its tilts. */
    private class TiltView extends View implements ViewTilt {
        private final String mName;

        TiltView(Context context, String name) {
            super(context);
            mName = name;
            setFocusable(true);
            setLayoutParams(new LinearLayout.LayoutParams(100, 100));
        }

        /**
         * Records the view's name, the flag and the tilt to one decimal, and reports every tilt as
         * handled.
         */
        @Override
        public boolean handleTilt(boolean returnUntilt, TrackpadNavigation.TiltEvent tiltEvent) {
            mHeard.add(String.format("%s %s %.1f %.1f", mName, returnUntilt, tiltEvent.x,
                    tiltEvent.y));
            return true;
        }

        @Override
        public void resetTilt() {
            mHeard.add(mName + " reset");
        }
    }

    @Before
    public void setUp() {
        mActivity = Robolectric.setupActivity(Activity.class);
    }

    /**
     * Builds a tilt with 0 as its first constructor argument and the given x and y.
     */
    private static TrackpadNavigation.TiltEvent tilt(float x, float y) {
        return new TrackpadNavigation.TiltEvent(0, x, y);
    }

    @Test
    public void tiltsFocusedViewAndNeighbourInTiltDirection() {
        LinearLayout row = new LinearLayout(mActivity);
        row.addView(new TiltView(mActivity, "left"));
        TiltView middle = new TiltView(mActivity, "middle");
        row.addView(middle);
        TiltView right = new TiltView(mActivity, "right");
        row.addView(right);
        mActivity.setContentView(row);
        shadowOf(Looper.getMainLooper()).idle();
        middle.requestFocus();
        // The manager is built after focus is on the middle view, with the default director over
        // the row.
        ViewTiltManager manager = new ViewTiltManager(
                new ViewTiltDirector.ViewTiltDirectorDefault(row));

        // Middle is tilted with true and its right-hand neighbour with false; the next tilt,
        // pointing left, first resets the right view, then tilts middle and left; the finish
        // resets both tilted views, middle first.
        manager.onNavigationEvent(tilt(0.5f, 0.1f));
        manager.onNavigationEvent(tilt(-0.5f, 0));
        manager.onNavigationEvent(new TrackpadNavigation.NavigationEvent(
                TrackpadNavigation.NavigationEvent.TYPE_FINISH));
        assertEquals(List.of("middle true 0.5 0.1", "right false 0.5 0.1", "right reset",
                "middle true -0.5 0.0", "left false -0.5 0.0", "middle reset", "left reset"),
                mHeard);

        // After a D-pad right, further tilt right continues from where the last one was.
        mHeard.clear();
        manager.onNavigationEvent(tilt(0.8f, 0));
        // After tiltCompleted with D-pad right, tilt carries on from the last value: 0.1 is
        // reported as 0.8, 0.2 as 0.9 (0.8 plus 0.1 beyond the first), and 0.5 would be 1.2 but is
        // reported as 1.0.
        manager.tiltCompleted(KeyEvent.KEYCODE_DPAD_RIGHT);
        manager.onNavigationEvent(tilt(0.1f, 0));
        manager.onNavigationEvent(tilt(0.2f, 0));
        manager.onNavigationEvent(tilt(0.5f, 0));
        assertEquals(List.of("middle true 0.8 0.0", "right false 0.8 0.0",
                "middle true 0.8 0.0", "right false 0.8 0.0",
                "middle true 0.9 0.0", "right false 0.9 0.0",
                "middle true 1.0 0.0", "right false 1.0 0.0"), mHeard);

        // So does the view that a D-pad right has moved focus to.
        manager.onNavigationEvent(new TrackpadNavigation.NavigationEvent(
                TrackpadNavigation.NavigationEvent.TYPE_FINISH));
        manager.onNavigationEvent(tilt(0.6f, 0));
        // Focus moves to the right view before tiltCompleted, so the next tilt resets middle and
        // right, then tilts right with the carried 0.6; right has nothing beyond it, so no
        // neighbour entry follows.
        right.requestFocus();
        manager.tiltCompleted(KeyEvent.KEYCODE_DPAD_RIGHT);
        mHeard.clear();
        manager.onNavigationEvent(tilt(0.1f, 0));
        assertEquals(List.of("middle reset", "right reset", "right true 0.6 0.0"), mHeard);
    }

    @Test
    public void focusAnimationRunsOnPreDrawAndHoldsOffTilt() {
        View view = new View(mActivity);
        mActivity.setContentView(view);
        List<Float> values = new ArrayList<Float>();
        // The overrides record each value passed to setValue and leave configureAnimation empty,
        // so only the values the animator computes are observed.
        ViewTiltFocusAnimator animator = new ViewTiltFocusAnimator(view) {
            @Override
            protected void setValue(float value) {
                values.add(value);
            }

            @Override
            protected void configureAnimation() {
            }
        };
        animator.scheduleAnimation(true);
        // Scheduling alone starts nothing: tilt is refused and no value is set until a pre-draw
        // pass is dispatched.
        assertFalse(animator.handleTilt(true, tilt(0, 0)));
        assertTrue(values.isEmpty());
        view.getViewTreeObserver().dispatchOnPreDraw();
        assertFalse(animator.handleTilt(true, tilt(0, 0)));
        // Running the looper plays the animation through, from 0 to 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0f, values.get(0), 0);
        assertEquals(1f, values.get(values.size() - 1), 0);
        // Tilt waits a moment after the animation, then drives the value from its first point.
        assertFalse(animator.handleTilt(true, tilt(0, 0)));
        // 300 ms of simulated clock is enough for tilt to be accepted again.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        values.clear();
        assertTrue(animator.handleTilt(true, tilt(0.1f, 0.1f)));
        assertTrue(animator.handleTilt(true, tilt(0.5f, 0.3f)));
        // The first accepted tilt adds no value; only the second, at (0.5, 0.3), sets one: 0.15.
        assertEquals(1, values.size());
        assertEquals(0.15f, values.get(0), 0.001f);
    }
}
