/*
 * Tests PlaybackControlsView through its package-visible views and drawables. A recorder listener
 * notes each seek, active change and click as a string, and the tests compare those strings in
 * order. After setCapabilities or setPlayState the tests idle the main looper before checking
 * visibilities, icons or text. Key events, joystick motion and fling events drive seeking and
 * next/previous, and the fling tests first register touchpad device 1 through addTouchPad.
 * recorder and waitFor-style helpers are static so other tests can share them.
 */
package com.google.android.pano.widget;

import static com.google.android.pano.TestInput.addTouchPad;
import static com.google.android.pano.TestInput.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.RemoteControlClient;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.pano.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackControlsViewTest {
    /**
     * Short names for the RemoteControlClient transport flags, ORed together into capability
     * masks.
     */
    static final int PREVIOUS = RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS;
    static final int REWIND = RemoteControlClient.FLAG_KEY_MEDIA_REWIND;
    static final int PLAY = RemoteControlClient.FLAG_KEY_MEDIA_PLAY;
    static final int FAST_FORWARD = RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD;
    static final int NEXT = RemoteControlClient.FLAG_KEY_MEDIA_NEXT;
    static final int PLAYING = RemoteControlClient.PLAYSTATE_PLAYING;

    private Activity mActivity;
    private PlaybackControlsView mView;
    private final List<String> mHeard = new ArrayList<String>();

    /** A listener that notes what it hears. */
    static PlaybackControlsView.Listener recorder(final List<String> heard) {
        return new PlaybackControlsView.Listener() {
            @Override
            public void onSeek(int direction, float magnitude) {
                // One decimal place makes seek magnitudes such as 0.2 and 0.4 compare exactly as
                // text.
                heard.add(String.format("seek %d %.1f", direction, magnitude));
            }

            @Override
            public void onActiveChange(boolean active) {
                heard.add("active " + active);
            }

            @Override
            public void onClick(int buttonId) {
                heard.add("click " + buttonId);
            }
        };
    }

    @Before
    public void setUp() {
        mActivity = Robolectric.setupActivity(Activity.class);
        mView = new PlaybackControlsView(mActivity);
        mActivity.setContentView(mView);
        mView.addListener(recorder(mHeard));
    }

    private void setCapabilities(int capabilities) {
        mView.setCapabilities(capabilities);
        // The tests below read visibilities only after the main looper has run its queued work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(int keyCode) {
        // A full press sends key down and then key up.
        mView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        mView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void capabilitiesShowPreviousAndNextOrSeekButtonsInTheirPlace() {
        // Without rewind and fast forward, the previous and next buttons are shown.
        setCapabilities(PREVIOUS | PLAY | NEXT);
        assertEquals(View.VISIBLE, mView.mPrevView.getVisibility());
        assertEquals(View.VISIBLE, mView.mNextView.getVisibility());
        assertEquals(View.GONE, mView.mRwView.getVisibility());
        assertEquals(View.GONE, mView.mFfwView.getVisibility());

        setCapabilities(PREVIOUS | REWIND | PLAY | FAST_FORWARD | NEXT);
        // With all five flags, rewind and fast forward take the place of previous and next.
        assertEquals(View.GONE, mView.mPrevView.getVisibility());
        assertEquals(View.GONE, mView.mNextView.getVisibility());
        assertEquals(View.VISIBLE, mView.mRwView.getVisibility());
        assertEquals(View.VISIBLE, mView.mFfwView.getVisibility());
    }

    @Test
    public void clickReachesListenerWithButtonId() {
        mView.mPlayView.performClick();
        assertEquals(List.of("click " + R.id.controller_playpause), mHeard);
    }

    @Test
    public void playStateShowsPlayPauseOrRetryIcon() {
        mView.setPlayState(RemoteControlClient.PLAYSTATE_PLAYING, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(mView.mPauseDrawable, mView.mPlayView.getDrawable());
        mView.setPlayState(RemoteControlClient.PLAYSTATE_PAUSED, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(mView.mPlayDrawable, mView.mPlayView.getDrawable());
        mView.setPlayState(RemoteControlClient.PLAYSTATE_ERROR, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(mView.mRetryDrawable, mView.mPlayView.getDrawable());
    }

    @Test
    public void durationAndPositionShowAsTextAndOnSeekBarOnceKnown() {
        shadowOf(Looper.getMainLooper()).idle();
        // Until a duration is known, the time texts and seek bar are invisible.
        assertEquals(View.INVISIBLE, mView.mDurationView.getVisibility());
        assertEquals(View.INVISIBLE, mView.mPositionView.getVisibility());
        assertEquals(View.INVISIBLE, mView.mSeekBar.getVisibility());

        mView.setDuration(3725000);
        mView.setPlayState(RemoteControlClient.PLAYSTATE_PAUSED, 125000, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // 3,725,000 ms is 3,725 s, or 1 h 2 min 5 s, and shows as "1:02:05"; 125,000 ms shows as
        // "2:05".
        assertEquals("1:02:05", mView.mDurationView.getText().toString());
        assertEquals("2:05", mView.mPositionView.getText().toString());
        // The seek bar works in milliseconds: its max is the duration and its progress the
        // position.
        assertEquals(3725000, mView.mSeekBar.getMax());
        assertEquals(125000, mView.mSeekBar.getProgress());
        assertEquals(View.VISIBLE, mView.mDurationView.getVisibility());
        assertEquals(View.VISIBLE, mView.mPositionView.getVisibility());
        assertEquals(View.VISIBLE, mView.mSeekBar.getVisibility());
    }

    @Test
    public void positionMovesWhilePlayingOnlyBetweenResumeAndPause() {
        mView.setDuration(125000);
        // Playing from position 0, starting at the current elapsed time.
        mView.setPlayState(PLAYING, 0, SystemClock.elapsedRealtime());
        mView.onResume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        // 2,100 ms of playing shows as whole seconds, "0:02".
        assertEquals("0:02", mView.mPositionView.getText().toString());
        mView.onPause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After onPause another 3 s passes but the position text stays the same.
        assertEquals("0:02", mView.mPositionView.getText().toString());
    }

    @Test
    public void dpadStepsSeekUntilNormalRateEndsThem() {
        setCapabilities(REWIND | PLAY | FAST_FORWARD);
        mView.mPlayView.requestFocus();
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertSame(mView.mFfwView, mView.findFocus());
        mView.setPlaybackRate(1, null);
        assertSame(mView.mPlayView, mView.findFocus());
        press(KeyEvent.KEYCODE_DPAD_LEFT);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Expected sequence: the two right presses give magnitudes 0.2 then 0.4. Normal rate
        // returns focus to play without any callback. Left then starts rewinding at 0.2, and the
        // right press after it ends seeking with active false and seek 0.
        assertEquals(List.of("active true", "seek 1 0.2", "seek 1 0.4", "seek -1 0.2",
                "active false", "seek 0 0.0"), mHeard);
    }

    @Test
    public void dpadTowardUnsupportedSeekIsNotHandled() {
        setCapabilities(PLAY | FAST_FORWARD);
        mView.mPlayView.requestFocus();
        assertFalse(mView.dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT)));
        // Without rewind, left is not handled, yet a seek 0 is still heard.
        assertEquals(List.of("seek 0 0.0"), mHeard);
    }

    @Test
    public void joystickBeyondDeadZoneSeeksAndBackInsideStops() {
        setCapabilities(REWIND | PLAY | FAST_FORWARD);
        mView.onGenericMotionEvent(joystick(0.5f));
        mView.onGenericMotionEvent(joystick(-0.1f));
        // 0.5 is beyond the dead zone and seeks forward at 0.5; -0.1 is inside it and stops
        // seeking.
        assertEquals(List.of("active true", "seek 1 0.5", "active false", "seek 0 0.0"), mHeard);
    }

    private static MotionEvent joystick(float x) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        // One pointer from a joystick source, with only the X axis set.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void fastHorizontalFlingSendsNextOrPrevious() {
        // 10 units a millimetre: flings need 10 mm and 10 mm/s.
        addTouchPad(1, "pad", 10);
        setCapabilities(PREVIOUS | PLAY | FAST_FORWARD | NEXT);
        MotionEvent down = touch(1, 0, MotionEvent.ACTION_DOWN, 500, 500);
        MotionEvent right = touch(1, 100, MotionEvent.ACTION_UP, 700, 500);
        MotionEvent left = touch(1, 100, MotionEvent.ACTION_UP, 300, 500);
        // 200 units is 20 mm on this pad, and a velocity of 2000 is 200 mm/s, both past the
        // limits.
        mView.onHorizontalFling(down, right, 2000, 0);
        mView.onHorizontalFling(down, left, -2000, 0);
        // A velocity of 50 is 5 mm/s, below 10 mm/s, so the fling is refused and nothing is heard.
        assertFalse(mView.onHorizontalFling(down, right, 50, 0));
        assertEquals(List.of("click " + R.id.controller_next, "click " + R.id.controller_prev),
                mHeard);
    }

    @Test
    public void flingOnPadWithoutResolutionTakesDefaultResolution() {
        // A pad reporting no resolution is read at 6.3 units a millimetre, as scrolls are.
        addTouchPad(1, "pad", 0);
        setCapabilities(PLAY | NEXT);
        MotionEvent down = touch(1, 0, MotionEvent.ACTION_DOWN, 500, 500);
        // 5 units is about 0.8 mm at 6.3 units a millimetre, short of 10 mm, so the fling is
        // refused.
        assertFalse(mView.onHorizontalFling(down,
                touch(1, 10, MotionEvent.ACTION_UP, 505, 500), 500, 0));
        // 200 units is about 31.7 mm, so this fling goes to next.
        assertTrue(mView.onHorizontalFling(down,
                touch(1, 100, MotionEvent.ACTION_UP, 700, 500), 2000, 0));
        assertEquals(List.of("click " + R.id.controller_next), mHeard);
    }

    @Test
    public void setResourcesReplacesIcons() {
        StateScaledDrawable play = mView.mPlayDrawable;
        mView.setResources(new int[] {PlaybackControlsView.RESOURCE_PLAY},
                new int[] {R.drawable.ic_playback_replay, R.drawable.ic_playback_fwd});
        // With one id but two resources, the play drawable is left unchanged.
        assertSame(play, mView.mPlayDrawable);

        mView.setResources(new int[] {PlaybackControlsView.RESOURCE_PLAY,
                PlaybackControlsView.RESOURCE_FASTFORWARD_ICON},
                new int[] {R.drawable.ic_playback_replay, R.drawable.ic_playback_fwd});
        mView.setPlayState(RemoteControlClient.PLAYSTATE_PAUSED, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // With matching lengths, the play icon is replaced and is the one shown while paused.
        assertNotSame(play, mView.mPlayDrawable);
        assertSame(mView.mPlayDrawable, mView.mPlayView.getDrawable());
        // The fast-forward icon resource is stored on the fast-forward view.
        assertEquals(R.drawable.ic_playback_fwd, mView.mFfwView.mSeekRes);
    }

    @Test
    public void layoutAttributesTakeEffect() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.allowPlay, "true")
                .addAttribute(R.attr.allowFastForward, "true")
                .addAttribute(R.attr.allowRewind, "true")
                .addAttribute(R.attr.fastforwardIcon, "@drawable/ic_playback_fwd")
                .addAttribute(R.attr.ffwRwAlpha, "50")
                .build();
        PlaybackControlsView view = new PlaybackControlsView(mActivity, attrs);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view.mRwView.getVisibility());
        assertEquals(View.VISIBLE, view.mFfwView.getVisibility());
        // No next button is allowed, so it stays gone.
        assertEquals(View.GONE, view.mNextView.getVisibility());
        assertEquals(R.drawable.ic_playback_fwd, view.mFfwView.mSeekRes);
        // The ffwRwAlpha value of 50 shows on the rewind view too.
        assertEquals(50, view.mRwView.mSeekAlpha);
    }
}
