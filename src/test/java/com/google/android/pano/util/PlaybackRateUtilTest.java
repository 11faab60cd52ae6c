/*
 * Checks how PlaybackRateUtil maps a signed distance in -1..1 to a signed playback rate and an
 * "Nx" label. A dead zone around zero gives rate 0 and no label. Larger distances give faster
 * rates, up to 32 at the ends, and values past ±1 throw InvalidParameterException.
 */
package com.google.android.pano.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.InvalidParameterException;

@RunWith(RobolectricTestRunner.class)
public class PlaybackRateUtilTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void mapsDistanceToRateAndLabel() {
        assertEquals(-32, PlaybackRateUtil.getPlaybackRate(-1));
        assertEquals("-32x", PlaybackRateUtil.getPlaybackString(-1, mContext));
        // The sign is kept: ±0.2 gives ±2, so negative distances mirror the positive ones.
        assertEquals(-2, PlaybackRateUtil.getPlaybackRate(-0.2f));
        assertEquals(2, PlaybackRateUtil.getPlaybackRate(0.2f));
        assertEquals("2x", PlaybackRateUtil.getPlaybackString(0.2f, mContext));
        // 0.6 gives 8, between 2 at 0.2 and 32 at 1.
        assertEquals(8, PlaybackRateUtil.getPlaybackRate(0.6f));
        assertEquals(32, PlaybackRateUtil.getPlaybackRate(1));
        assertEquals("32x", PlaybackRateUtil.getPlaybackString(1, mContext));
    }

    @Test
    public void deadZoneIsNormalPlayback() {
        // 0.19 either way is still normal playback while 0.2 gives 2, so the dead zone ends
        // between them.
        assertEquals(0, PlaybackRateUtil.getPlaybackRate(0.19f));
        assertEquals(0, PlaybackRateUtil.getPlaybackRate(-0.19f));
        // Inside the dead zone the label is null rather than a string.
        assertNull(PlaybackRateUtil.getPlaybackString(0.1f, mContext));
    }

    @Test(expected = InvalidParameterException.class)
    public void refusesRateOutsideRange() {
        // Just past 1 already throws, so the range ends at exactly ±1.
        PlaybackRateUtil.getPlaybackRate(1.01f);
    }

    @Test(expected = InvalidParameterException.class)
    public void refusesLabelOutsideRange() {
        // The label path checks the range as well.
        PlaybackRateUtil.getPlaybackString(-1.5f, mContext);
    }
}
