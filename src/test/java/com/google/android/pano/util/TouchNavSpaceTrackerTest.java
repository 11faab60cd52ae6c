/*
 * Feeds TouchNavSpaceTracker touch-pad and key events, and records in mHeard every callback of one
 * listener that serves as both its touch and its key listener. setUp sets 10 units a millimetre on
 * a 50 by 50 mm pad. stroke plays a down, ten evenly spaced moves and an up, and advances mTime so
 * strokes never overlap in time. Tests check which of fling, flick or plain up ends a stroke, how
 * moves map into pixel positions, and where keys are routed.
 */
package com.google.android.pano.util;

import static com.google.android.pano.TestInput.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchNavSpaceTrackerTest {
    private final List<String> mHeard = new ArrayList<String>();
    private TouchNavSpaceTracker mTracker;
    /**
     * Event clock shared by strokes; each stroke adds its length plus a 1000 ms gap.
     */
    private long mTime;

    @Before
    public void setUp() {
        Listener listener = new Listener();
        mTracker = new TouchNavSpaceTracker(listener, listener);
        // 10 units a millimetre on a 50 mm pad.
        mTracker.setPhysicalDensity(10);
        mTracker.setPhysicalSize(50, 50);
    }

    private class Listener implements TouchNavSpaceTracker.TouchEventListener,
            TouchNavSpaceTracker.KeyEventListener {
        @Override
        public boolean onDown(TouchNavSpaceTracker.PhysicalMotionEvent downEvent) {
            mHeard.add("down");
            return true;
        }

        @Override
        public boolean onUp(TouchNavSpaceTracker.PhysicalMotionEvent upEvent, float velX,
                float velY) {
            mHeard.add("up");
            return true;
        }

        @Override
        public boolean onFling(TouchNavSpaceTracker.PhysicalMotionEvent downEvent,
                TouchNavSpaceTracker.PhysicalMotionEvent currentEvent, float velX, float velY) {
            mHeard.add("fling " + (velX > 0));
            return true;
        }

        @Override
        public boolean onFlick(TouchNavSpaceTracker.PhysicalMotionEvent downEvent,
                TouchNavSpaceTracker.PhysicalMotionEvent currentEvent, int dir, int primaryDir) {
            // Logs whether the flick direction and the primary direction are both up.
            mHeard.add("flick " + (dir == View.FOCUS_UP) + " " + (primaryDir == View.FOCUS_UP));
            return true;
        }

        @Override
        public boolean onMove(TouchNavSpaceTracker.PhysicalMotionEvent downEvent,
                TouchNavSpaceTracker.PhysicalMotionEvent currentEvent, float distX, float distY) {
            mHeard.add("move " + distX + " " + distY);
            return true;
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            mHeard.add("key down");
            return true;
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            mHeard.add("key up");
            // Returns false so that a test can see the tracker pass this answer back.
            return false;
        }

        @Override
        public boolean onKeyLongPress(int keyCode, KeyEvent event) {
            mHeard.add("long press");
            return true;
        }
    }

    /** A stroke from (x0, y0) to (x1, y1) in ten moves over the given time. */
    private void stroke(float x0, float y0, float x1, float y1, long millis) {
        mTracker.onGenericMotionEvent(touch(1, mTime, MotionEvent.ACTION_DOWN, x0, y0));
        for (int i = 1; i <= 10; i++) {
            // Time and position advance a tenth per step; for 100 ms from x 100 to 300 that is 10
            // ms and 20 units a move.
            mTracker.onGenericMotionEvent(touch(1, mTime + millis * i / 10,
                    MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10));
        }
        mTime += millis;
        mTracker.onGenericMotionEvent(touch(1, mTime, MotionEvent.ACTION_UP, x1, y1));
        mTime += 1000;
    }

    private String last() {
        return mHeard.get(mHeard.size() - 1);
    }

    @Test
    public void fastLiftFlingsOrFlicksSlowOneDoesNot() {
        // 200 units, 20 mm, to the right in 100 ms flings, and the velocity sign shows it went
        // right.
        stroke(100, 100, 300, 100, 100);
        assertEquals("fling true", last());
        // 40 units, 4 mm, upward in 20 ms counts as a flick, with up as both the direction and the
        // primary direction.
        stroke(300, 300, 300, 260, 20);
        assertEquals("flick true true", last());
        // The same 20 mm over 5 s is too slow for a fling, so the stroke ends with just the up.
        stroke(100, 100, 300, 100, 5000);
        assertEquals("up", last());
    }

    @Test
    public void movesMovePositionWithinPadInPixels() {
        mTracker.setPixelSize(500, 1000);
        mTracker.setPhysicalPosition(25, 25);
        // The first move has no earlier point, so it reports zero travel.
        mTracker.onGenericMotionEvent(touch(1, 0, MotionEvent.ACTION_MOVE, 100, 100));
        // 50 and -20 units at 10 units a millimetre report as 5 and -2 mm.
        mTracker.onGenericMotionEvent(touch(1, 10, MotionEvent.ACTION_MOVE, 150, 80));
        assertEquals(List.of("move 0.0 0.0", "move 5.0 -2.0"), mHeard);
        // From the centre, 25 + 5 = 30 mm of 50 across 500 px gives 300; 25 - 2 = 23 mm of 50
        // across 1000 px gives 460.
        assertEquals(300, mTracker.getCurrentPixelPosition().x, 0.01);
        assertEquals(460, mTracker.getCurrentPixelPosition().y, 0.01);
        // A pixel position outside the pad is clamped, here to 500 for x and 0 for y.
        mTracker.setPixelPosition(1000, -10);
        assertEquals(500, mTracker.getCurrentPixelPosition().x, 0.01);
        assertEquals(0, mTracker.getCurrentPixelPosition().y, 0.01);

        MotionEvent screen = touch(1, 20, MotionEvent.ACTION_MOVE, 0, 0);
        screen.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        // A touchscreen event is refused and gives no callback, so mHeard keeps its two entries.
        assertFalse(mTracker.onGenericMotionEvent(screen));
        assertEquals(2, mHeard.size());
    }

    @Test
    public void keysGoToKeyListenerLongPressToItsOwnCall() {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        mTracker.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, down);
        // The same key with FLAG_LONG_PRESS goes to onKeyLongPress, not to a second onKeyDown.
        mTracker.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.changeFlags(down, KeyEvent.FLAG_LONG_PRESS));
        // The listener's false from onKeyUp comes back out of the tracker.
        assertFalse(mTracker.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertEquals(List.of("key down", "long press", "key up"), mHeard);
    }
}
