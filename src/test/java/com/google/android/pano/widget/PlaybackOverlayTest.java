/*
 * Robolectric tests for PlaybackOverlay hosted in an activity, with a scroll row of two items: the
 * controls from AbsControlsControllerTest.controller() at position 0 and a plain button at
 * position 1. setUp registers the overlay and a recorder as listeners of that controller, and adds
 * an overlay listener that writes "shown" and "hidden". Overlay and controls events therefore
 * arrive interleaved in the one list mHeard, which the tests compare exactly. Tests drive the
 * overlay through focus changes, key events, touch-pad motion events built with TestInput, and
 * runs of the main looper, either for due tasks only or for a set span of simulated time.
 */
package com.google.android.pano.widget;

import static com.google.android.pano.TestInput.addTouchPad;
import static com.google.android.pano.TestInput.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.pano.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackOverlayTest {
    private Activity mActivity;
    private PlaybackOverlay mOverlay;
    private PlaybackControlsView mControls;
    /**
     * The button served at adapter position 1; getView hands back this same instance every time,
     * so tests can focus it and read its alpha directly.
     */
    private Button mOtherItem;
    /**
     * Filled in arrival order; JUnit makes a new test instance for each test method, so every test
     * starts with it empty.
     */
    private final List<String> mHeard = new ArrayList<String>();

    @Before
    public void setUp() {
        mActivity = Robolectric.setupActivity(Activity.class);
        // As the layout inflater builds the overlay of the caller's layout.
        mOverlay = new PlaybackOverlay(mActivity, Robolectric.buildAttributeSet().build());
        mOverlay.onFinishInflate();
        mActivity.setContentView(mOverlay);

        // The README's example, with a second item in the row.
        final AbsControlsController controller = AbsControlsControllerTest.controller();
        controller.addListener(mOverlay);
        controller.addListener(PlaybackControlsViewTest.recorder(mHeard));
        mOtherItem = new Button(mActivity);
        // Both positions report the controller as their item; position 0 has the controller build
        // its view with an inflater from the parent's context, while position 1 ignores
        // convertView and always returns mOtherItem.
        mOverlay.setScrollAdapter(new ScrollAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Object getItem(int position) {
                return controller;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return position == 1 ? mOtherItem : controller.getView(
                        LayoutInflater.from(parent.getContext()), convertView, parent);
            }
        });
        // The cast lets tests reach package-visible fields such as mPlayView, mSeekBar and the
        // time labels.
        mControls = (PlaybackControlsView) controller.getView();
        // Rewind, play, fast forward and next are granted; the drag test below expects a click on
        // R.id.controller_next.
        mControls.setCapabilities(PlaybackControlsViewTest.REWIND | PlaybackControlsViewTest.PLAY
                | PlaybackControlsViewTest.FAST_FORWARD | PlaybackControlsViewTest.NEXT);
        // Overlay visibility changes go into the same list as controls events, so expected lists
        // show their relative order.
        mOverlay.setListener(new PlaybackOverlay.Listener() {
            @Override
            public void onOverlayShown() {
                mHeard.add("shown");
            }

            @Override
            public void onOverlayHidden() {
                mHeard.add("hidden");
            }
        });
        // Runs the tasks queued by the setup calls before any test reads children, focus or alpha.
        idle();
    }

    /**
     * Runs only tasks already due on the main looper; unlike idleFor it does not move simulated
     * time forward, so delayed tasks stay queued.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scrollAdapterShowsControlsAndSelectedItemInFull() {
        ScrollAdapterView row = mOverlay.getAdapterView();
        // Two children, one per adapter position; the selected one, the controls at first, is at
        // full alpha and the other at half.
        assertEquals(2, row.getChildCount());
        assertSame(mControls, row.getSelectedExpandedView());
        assertEquals(1f, mControls.getAlpha(), 0);
        assertEquals(0.5f, mOtherItem.getAlpha(), 0);

        // Focusing the button makes it the selected expanded view and swaps the two alphas.
        mOtherItem.requestFocus();
        assertSame(mOtherItem, row.getSelectedExpandedView());
        assertEquals(0.5f, mControls.getAlpha(), 0);
        assertEquals(1f, mOtherItem.getAlpha(), 0);
    }

    /**
     * The qualifiers give a 960 by 540 dp landscape screen at xhdpi, which at 2 px per dp is 1920
     * by 1080 px.
     */
    @Test
    @Config(qualifiers = "w960dp-h540dp-land-xhdpi")
    public void controlsLieSideBySideAtTheirNaturalSize() {
        // A 125000 ms duration and a playing state from position 0, stamped with the current
        // elapsed time, give both time labels text to lay out.
        mControls.setDuration(125000);
        mControls.setPlayState(PlaybackControlsViewTest.PLAYING, 0, SystemClock.elapsedRealtime());
        // 100 ms of simulated time lets tasks due in that span run before any widths are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View rewind = mControls.mRwView;
        View play = mControls.mPlayView;
        View forward = mControls.mFfwView;
        assertTrue(rewind.getWidth() > 0 && play.getWidth() > 0 && forward.getWidth() > 0);
        // All three buttons have width and sit left to right without overlap, and the seek bar is
        // at least as wide as the buttons' parent.
        assertTrue(rewind.getRight() <= play.getLeft() && play.getRight() <= forward.getLeft());
        assertTrue(mControls.mSeekBar.getWidth() >= ((View) play.getParent()).getWidth());
        // At this screen width both time labels must fit on a single line.
        assertEquals(1, mControls.mPositionView.getLineCount());
        assertEquals(1, mControls.mDurationView.getLineCount());
    }

    @Test
    public void metadataShowsAndShowsOverlayOnlyWhenChanged() {
        Bitmap art = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        MetadataView.MetadataHolder metadata = new MetadataView.MetadataHolder();
        metadata.title = "Title";
        metadata.artwork = art;
        // Hiding first gives a known start and the first "hidden"; with auto-hide off, the overlay
        // that setMetadata then shows stays at alpha 1 for the checks.
        mOverlay.hideOverlay(false);
        mOverlay.setAutoHideAfterShow(false);
        mOverlay.setMetadata(metadata, true);
        idle();
        // assertSame requires the background to show the very Bitmap instance set in the metadata.
        assertSame(art, ((BitmapDrawable) mOverlay.mBackground.getDrawable()).getBitmap());
        // Child 1 of the metadata frame holds the title; child 0 is gone here and visible after
        // the second call.
        assertEquals("Title", ((TextView) mOverlay.mMetadataFrame.getChildAt(1)).getText());
        assertEquals(View.GONE, mOverlay.mMetadataFrame.getChildAt(0).getVisibility());
        assertEquals(1f, mOverlay.getAlpha(), 0);

        mOverlay.hideOverlay(false);
        // With false as the second argument the overlay is not shown again and stays at alpha 0,
        // so the expected list has no second "shown".
        mOverlay.setMetadata(metadata, false);
        idle();
        assertEquals(0f, mOverlay.getAlpha(), 0);
        assertNull(((BitmapDrawable) mOverlay.mBackground.getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, mOverlay.mMetadataFrame.getChildAt(0).getVisibility());
        assertEquals(List.of("hidden", "shown", "hidden"), mHeard);
    }

    @Test
    public void hidesAndShowsAndAutoHidesUnlessControlsAreActive() {
        // No "shown" precedes the first expected "hidden", so the overlay is already visible here;
        // 3500 ms of simulated time is enough for it to hide itself.
        mOverlay.showOverlayIfNecessary();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals(0f, mOverlay.getAlpha(), 0);
        // The second call shows it again and emits "shown".
        mOverlay.showOverlayIfNecessary();
        idle();
        assertEquals(1f, mOverlay.getAlpha(), 0);

        // A seek makes the controls active, and the overlay stays.
        mControls.mPlayView.requestFocus();
        // The D-pad right on the focused play button is heard as "active true" then "seek 1 0.2";
        // while the controls stay active, five simulated seconds pass without an auto-hide.
        mControls.dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1f, mOverlay.getAlpha(), 0);
        // Only this explicit hide gives the last "hidden"; no "active false" is heard before it.
        mOverlay.hideOverlay();
        idle();
        assertEquals(0f, mOverlay.getAlpha(), 0);
        assertEquals(List.of("hidden", "shown", "active true", "seek 1 0.2", "hidden"), mHeard);
    }

    @Test
    public void errorShowsAndClears() {
        View errorView = mOverlay.findViewById(R.id.error_view);
        assertEquals(View.GONE, errorView.getVisibility());
        // The error view starts gone; setError shows it with the text placed in error_text, and
        // clearError hides it again.
        mOverlay.setError("No network");
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals("No network",
                ((TextView) mOverlay.findViewById(R.id.error_text)).getText().toString());
        mOverlay.clearError();
        assertEquals(View.GONE, errorView.getVisibility());
    }

    @Test
    public void horizontalDragSeeksAndFlingSkipsVerticalDragGoesToChildren() {
        // 10 units a millimetre: an 18 mm drag seeks at half strength.
        addTouchPad(1, "pad", 10);
        // The play button holds focus, and its generic motion listener records each action it
        // receives, which shows what the overlay passes on to children.
        mControls.mPlayView.requestFocus();
        List<Integer> childEvents = new ArrayList<Integer>();
        mControls.mPlayView.setOnGenericMotionListener((v, event) -> {
            childEvents.add(event.getActionMasked());
            return true;
        });
        mOverlay.dispatchGenericMotionEvent(touch(1, 0, MotionEvent.ACTION_DOWN, 500, 500));
        // The move is 180 units right and 5 down within 10 ms, so x dominates; the up that follows
        // ends the seek and makes the controls inactive.
        mOverlay.dispatchGenericMotionEvent(touch(1, 10, MotionEvent.ACTION_MOVE, 680, 505));
        mOverlay.dispatchGenericMotionEvent(touch(1, 20, MotionEvent.ACTION_UP, 680, 505));
        assertEquals(List.of("active true", "seek 1 0.5", "click " + R.id.controller_next,
                "active false", "seek 0 0.0"), mHeard);

        mHeard.clear();
        childEvents.clear();
        // This gesture moves 5 units right and 200 down, so y dominates: nothing is heard from the
        // controls, and the play button receives both the down and the move.
        mOverlay.dispatchGenericMotionEvent(touch(1, 40, MotionEvent.ACTION_DOWN, 500, 500));
        mOverlay.dispatchGenericMotionEvent(touch(1, 50, MotionEvent.ACTION_MOVE, 505, 700));
        assertTrue(mHeard.isEmpty());
        assertEquals(List.of(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE), childEvents);
    }
}
