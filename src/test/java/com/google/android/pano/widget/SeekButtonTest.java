/*
 * Robolectric tests for SeekButton that build it with or without layout attributes and read its
 * package-visible fields. The helpers draw the button at a fixed 400 by 48 px before reading the
 * icon's bounds. After each updatePosition they advance the system clock, so the icon is read at
 * its final place. Tests compare the icon's centre at positions 0, 0.5 and 1, check the parsed
 * attributes and label alignment, and check the rate label.
 */
package com.google.android.pano.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.pano.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SeekButtonTest {
    private Activity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.setupActivity(Activity.class);
    }

    /** Lays the button out 400 px wide, draws it, and gives the icon's centre. */
    private static int drawnIconCentre(SeekButton button) {
        // Exact specs fix the size whatever the content, and the icon's bounds are read only after
        // a full measure, layout and draw.
        button.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(48, View.MeasureSpec.EXACTLY));
        button.layout(0, 0, 400, 48);
        button.draw(new Canvas(Bitmap.createBitmap(400, 48, Bitmap.Config.ARGB_8888)));
        return button.mSeek.getBounds().centerX();
    }

    /** Moves the button to the position and lets the snap animation end. */
    private static void moveTo(SeekButton button, float position) {
        button.updatePosition(position);
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
    }

    @Test
    public void updatePositionMovesIconAlongTheLine() {
        // With null attributes the button uses its defaults, under which the icon moves right as
        // position rises.
        SeekButton button = new SeekButton(mActivity, null);
        int start = drawnIconCentre(button);
        moveTo(button, 0.5f);
        int half = drawnIconCentre(button);
        moveTo(button, 1f);
        int end = drawnIconCentre(button);
        assertTrue(start < half);
        // Equal steps within 1 px: from 0 to 0.5 and from 0.5 to 1 the icon moves the same
        // distance, so its centre is linear in position.
        assertEquals(half - start, end - half, 1);
    }

    @Test
    public void attributesFromLayoutTakeEffect() {
        // The values are given as layout strings: a direction name, a drawable reference and a
        // float as text.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.seekDirection, "left")
                .addAttribute(R.attr.seekIcon, "@drawable/ic_playback_scrub_rwd")
                .addAttribute(R.attr.inactiveScale, "0.5")
                .build();
        SeekButton button = new SeekButton(mActivity, attrs);
        // The drawable reference resolves to its resource id, and the scale text to 0.5f.
        assertEquals(R.drawable.ic_playback_scrub_rwd, button.mSeekRes);
        assertEquals(0.5f, button.mInactiveScale, 0);
        int start = drawnIconCentre(button);
        moveTo(button, 0.5f);
        // With direction left, moving to 0.5 takes the icon left of where it began.
        assertTrue(drawnIconCentre(button) < start);
    }

    @Test
    public void directionAloneFromLayoutSetsLabelAlignment() {
        SeekButton button = new SeekButton(mActivity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.seekDirection, "left").build());
        // Only the direction is given, and that alone sets the label paint to right alignment.
        assertEquals(Paint.Align.RIGHT, button.mTextPaint.getTextAlign());
    }

    @Test
    public void playbackRateShowsLabel() {
        SeekButton button = new SeekButton(mActivity, null);
        // A rate with no label is shown with an x suffix, 2.5 giving "2.5x"; a given label
        // replaces the number, and a rate of 1 with no label clears the display to null.
        button.updatePlaybackRate(2.5f, null);
        assertEquals("2.5x", button.mDisplayRate);
        button.updatePlaybackRate(16, "fast");
        assertEquals("fast", button.mDisplayRate);
        button.updatePlaybackRate(1, null);
        assertNull(button.mDisplayRate);
    }
}
