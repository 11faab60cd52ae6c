/*
 * Drives TouchNavGestureDetector with touch-pad events built by TestInput, and records each
 * listener callback as a string to check when it reports down, scroll and fling and whether it
 * claims each event. setUp registers device 1 as a touch pad at 10 units a millimetre, and send
 * wraps each event for that device.
 */
package com.google.android.pano.util;

import static com.google.android.pano.TestInput.addTouchPad;
import static com.google.android.pano.TestInput.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.InputDevice;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchNavGestureDetectorTest {
    /**
     * Callbacks in arrival order, with the first event's x and the scroll deltas, so tests compare
     * whole sequences.
     */
    private final List<String> mCalls = new ArrayList<String>();
    private float mVelocityX;
    private TouchNavGestureDetector mDetector;

    @Before
    public void setUp() {
        // 10 units a millimetre: a scroll needs 10 units of travel.
        addTouchPad(1, "pad", 10);
        mDetector = new TouchNavGestureDetector(RuntimeEnvironment.getApplication(),
                new TouchNavGestureDetector.OnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent event) {
                        mCalls.add("down " + event.getX());
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                        mCalls.add("scroll " + e1.getX() + " " + dx + " " + dy);
                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                        mCalls.add("fling " + e1.getX());
                        mVelocityX = vx;
                        return true;
                    }
                });
    }

    private boolean send(long time, int action, float x, float y) {
        return mDetector.onGenericMotionEvent(touch(1, time, action, x, y));
    }

    @Test
    public void reportsDownScrollsSinceLastScrollAndFling() {
        assertTrue(send(0, MotionEvent.ACTION_DOWN, 100, 100));
        // 5 units is half a millimetre, under the 10-unit scroll travel, so the move is not
        // claimed and nothing is reported.
        assertFalse(send(10, MotionEvent.ACTION_MOVE, 105, 100));
        // The first scroll measures from the down at 100, not from the unclaimed move at 105: dx
        // is 100 - 130 = -30. Later scrolls measure from the previous scroll, 130 to 160 giving
        // -30 and y 100 to 90 giving +10.
        assertTrue(send(20, MotionEvent.ACTION_MOVE, 130, 100));
        assertTrue(send(30, MotionEvent.ACTION_MOVE, 160, 90));
        assertTrue(send(40, MotionEvent.ACTION_UP, 190, 90));
        assertEquals(List.of("down 100.0", "scroll 100.0 -30.0 0.0", "scroll 100.0 -30.0 10.0",
                "fling 100.0"), mCalls);
        // The finger moved right, so the fling velocity is positive even though the scroll deltas
        // are negative.
        assertTrue(mVelocityX > 0);
    }

    @Test
    public void moveWithoutDownStartsGestureAndStillLiftHasNoFling() {
        // A move with no earlier down opens a gesture and is reported as a down at 300.
        send(0, MotionEvent.ACTION_MOVE, 300, 300);
        // 40 units downward reports dy of 300 - 340 = -40.
        send(10, MotionEvent.ACTION_MOVE, 300, 340);
        send(20, MotionEvent.ACTION_UP, 300, 340);
        send(30, MotionEvent.ACTION_DOWN, 500, 500);
        // The tap at 500 never moves, so it ends with no fling and only its down is recorded.
        send(40, MotionEvent.ACTION_UP, 500, 500);
        assertEquals(List.of("down 300.0", "scroll 300.0 0.0 -40.0", "fling 300.0",
                "down 500.0"), mCalls);
    }

    @Test
    public void leavesOtherSourcesAndEventsWithoutDeviceUnhandled() {
        MotionEvent screen = touch(1, 0, MotionEvent.ACTION_DOWN, 1, 1);
        // A touchscreen source is left alone even when the event is from device 1.
        screen.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        assertFalse(mDetector.onGenericMotionEvent(screen));
        // Device 99 was never added, so its event has no device and is not handled.
        assertFalse(mDetector.onGenericMotionEvent(touch(99, 0, MotionEvent.ACTION_DOWN, 1, 1)));
        assertTrue(mCalls.isEmpty());
    }
}
