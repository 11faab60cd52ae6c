/*
 * Tests TrackpadNavigation, which turns touch-navigation motion events from a pad into D-pad keys,
 * focus moves, and fling and tilt events for a row of two buttons. setUp registers two pads,
 * builds the row, focuses the first button, and only then wraps the row. The Row handler writes
 * every fling and tilt it receives into mHeard. Helpers replay gestures through
 * deliverGenericMotionEvent with explicit event times, so speeds come from those times. Tests
 * check focus, keys heard by a button, fling strings, settings read from shared preferences, and
 * the remote's centre key.
 */
package com.google.android.pano.widget;

import static com.google.android.pano.TestInput.addTouchPad;
import static com.google.android.pano.TestInput.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackpadNavigationTest {
    private final List<String> mHeard = new ArrayList<String>();
    private Activity mActivity;
    private Button mFirst;
    private Button mSecond;
    private TrackpadNavigation mNavigation;

    /** A row of buttons that notes the navigation events that reach it. */
    private class Row extends LinearLayout implements TrackpadNavigation.OnNavigationEventHandler {
        Row(Context context) {
            super(context);
        }

        @Override
        public boolean onNavigationEvent(TrackpadNavigation.NavigationEvent event) {
            if (event instanceof TrackpadNavigation.FlingEvent) {
                TrackpadNavigation.FlingEvent fling = (TrackpadNavigation.FlingEvent) event;
                mHeard.add("fling " + fling.direction + " " + fling.repeats);
            } else if (event instanceof TrackpadNavigation.TiltEvent) {
                TrackpadNavigation.TiltEvent tilt = (TrackpadNavigation.TiltEvent) event;
                mHeard.add(String.format("tilt %.2f %.2f", tilt.x, tilt.y));
            }
            return false;
        }
    }

    @Before
    public void setUp() {
        // X from 0 to 1000: a key every 161 units, flings past 290.
        addTouchPad(1, "pad", 10);
        // Device 2 has the name athome_remote; only the last test uses it.
        addTouchPad(2, "athome_remote", 10);
        mActivity = Robolectric.setupActivity(Activity.class);
        Row row = new Row(mActivity);
        mFirst = new Button(mActivity);
        mSecond = new Button(mActivity);
        row.addView(mFirst);
        row.addView(mSecond);
        mActivity.setContentView(row);
        shadowOf(Looper.getMainLooper()).idle();
        // The first button has focus before the navigation is built, so swipes right start from
        // it.
        mFirst.requestFocus();
        mNavigation = new TrackpadNavigation(row);
    }

    private void pad(int device, long time, int action, float x, float y) {
        mNavigation.deliverGenericMotionEvent(touch(device, time, action, x, y));
    }

    /** A swipe right on the pad from x 200, over the given time. */
    private void swipeRight(int device, long start, float distance, long millis) {
        // For swipeRight(1, 0, 200, 1000): a down at 200, a move to 300 at 500 ms, a move to 400
        // at 1000 ms, and the up there.
        pad(device, start, MotionEvent.ACTION_DOWN, 200, 500);
        pad(device, start + millis / 2, MotionEvent.ACTION_MOVE, 200 + distance / 2, 500);
        pad(device, start + millis, MotionEvent.ACTION_MOVE, 200 + distance, 500);
        pad(device, start + millis, MotionEvent.ACTION_UP, 200 + distance, 500);
    }

    /**
     * Keeps only fling entries, so tilt entries from the same swipes stay out of the comparison.
     */
    private List<String> flings() {
        List<String> flings = new ArrayList<String>();
        for (String heard : mHeard) {
            if (heard.startsWith("fling")) {
                flings.add(heard);
            }
        }
        return flings;
    }

    @Test
    public void swipeSendsDpadKeyToFocusedViewOrMovesFocus() {
        // A slow 200-unit swipe passes one key step; with no key listener on the first button, the
        // D-pad right moves focus to the second.
        swipeRight(1, 0, 200, 1000);
        assertSame(mSecond, mSecond.getRootView().findFocus());

        // Now the second button consumes the key, so the next swipe delivers its down (action 0)
        // and up (action 1) to it and focus stays.
        mSecond.setOnKeyListener((v, keyCode, event) -> {
            mHeard.add("key " + keyCode + " " + event.getAction());
            return true;
        });
        swipeRight(1, 2000, 200, 1000);
        assertSame(mSecond, mSecond.getRootView().findFocus());
        assertTrue(mHeard.contains("key " + KeyEvent.KEYCODE_DPAD_RIGHT + " 0"));
        assertTrue(mHeard.contains("key " + KeyEvent.KEYCODE_DPAD_RIGHT + " 1"));
    }

    @Test
    public void fastLongSwipeFlingsAndCountsRepeatsSlowOneDoesNot() {
        // The first two swipes cover 350 units in 150 ms, about 2.3 units per ms, and both fling,
        // the second one, 1000 ms later, counted as a repeat; the third covers the same distance
        // in 600 ms, about 0.6 per ms, and does not fling.
        swipeRight(1, 0, 350, 150);
        swipeRight(1, 1000, 350, 150);
        swipeRight(1, 2000, 350, 600);
        assertEquals(List.of("fling " + View.FOCUS_RIGHT + " 0", "fling " + View.FOCUS_RIGHT + " 1"),
                flings());
    }

    /** Fingers on the pad with ids from firstId up, at those x and y 500. */
    private void fingers(long time, int action, int firstId, float... xs) {
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = firstId + i;
            places[i] = new MotionEvent.PointerCoords();
            places[i].x = xs[i];
            places[i].y = 500;
        }
        // After the coords come meta state 0, button state 0, x and y precision 1, device id 1
        // (the first pad), edge flags 0, the touch navigation source and flags 0;
        // ACTION_POINTER_UP with no index bits lifts the pointer at index 0.
        mNavigation.deliverGenericMotionEvent(MotionEvent.obtain(0, time, action, xs.length,
                fingers, places, 0, 0, 1, 1, 1, 0, InputDevice.SOURCE_TOUCH_NAVIGATION, 0));
    }

    @Test
    public void trackingGoesOnFromTheFingerLeftWhenTheTrackedOneLifts() {
        pad(1, 0, MotionEvent.ACTION_DOWN, 200, 500);
        // The first finger, at 200, lifts from beside a second one at 700.
        fingers(10, MotionEvent.ACTION_POINTER_UP, 0, 200, 700);
        // 20 units from where the second finger was: no key.
        fingers(20, MotionEvent.ACTION_MOVE, 1, 720);
        // Had tracking stayed on the lifted finger, 720 would be 520 units from its 200, far past
        // one key step, and focus would have moved.
        assertSame(mFirst, mFirst.getRootView().findFocus());
    }

    @Test
    public void movesReportTilt() {
        // From x 500, moves to 520 and then to 550 yield a single tilt event, with y at 0 because
        // the finger stays at 500.
        pad(1, 0, MotionEvent.ACTION_DOWN, 500, 500);
        pad(1, 10, MotionEvent.ACTION_MOVE, 520, 500);
        pad(1, 20, MotionEvent.ACTION_MOVE, 550, 500);
        assertEquals(List.of("tilt 0.31 0.00"), mHeard);
    }

    @Test
    public void readSettingsAppliesInversionThresholdAndLockAxis() {
        // Each key is the prefix passed to readSettings, here "Row", plus the setting name;
        // inversion is stored as a string, threshold and lock axis as ints.
        mActivity.getSharedPreferences("trackpad", Context.MODE_PRIVATE).edit()
                .putString("RowInverseX", "true")
                .putInt("RowThreshold", 50)
                .putInt("RowLockAxis", 1)
                .commit();
        // Focus starts on the second button, so a key that moves focus left has somewhere to go.
        mSecond.requestFocus();
        pad(1, 0, MotionEvent.ACTION_DOWN, 500, 500);
        // Settings are read after the down, and the move that follows already uses them.
        mNavigation.readSettings(mActivity, "Row");
        // 60 units right pass the threshold of 50, and the inverted key moves focus left.
        pad(1, 10, MotionEvent.ACTION_MOVE, 560, 500);
        assertSame(mFirst, mFirst.getRootView().findFocus());
        // A stored lock axis of 1 reads back as true.
        assertTrue(mNavigation.getLockAxis());
    }

    @Test
    public void atHomeRemoteBlocksMovementWhileCenterIsHeld() {
        // Pad 2 is the remote; the centre key down carries device id 2 as its seventh constructor
        // argument, matching the pad.
        pad(2, 0, MotionEvent.ACTION_DOWN, 200, 500);
        mNavigation.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_DPAD_CENTER, 0, 0, 2, 0));
        pad(2, 10, MotionEvent.ACTION_MOVE, 500, 500);
        pad(2, 20, MotionEvent.ACTION_UP, 500, 500);
        // The 300-unit move would pass a key step, yet focus stays on the first button and no
        // fling or tilt reaches the row.
        assertSame(mFirst, mFirst.getRootView().findFocus());
        assertTrue(mHeard.isEmpty());
    }
}
