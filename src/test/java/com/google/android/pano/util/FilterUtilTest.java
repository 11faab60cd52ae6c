/*
 * Checks that FilterUtil hands out one shared filter object per input value, compared by identity
 * with assertSame, and clamps out-of-range input onto the end values. Scrim filters take an alpha
 * clamped to 0..255. Saturation filters take a fraction clamped to 0..1, and nearby fractions
 * share a filter.
 */
package com.google.android.pano.util;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilterUtilTest {
    @Test
    public void scrimFiltersAreSharedPerAlphaAndClamped() {
        assertSame(FilterUtil.getScrimColorFilter(128), FilterUtil.getScrimColorFilter(128));
        // Neighbouring alphas get different filters, so the filters are kept per alpha value, not
        // per band of values.
        assertNotSame(FilterUtil.getScrimColorFilter(128), FilterUtil.getScrimColorFilter(127));
        // -5 clamps to 0 and 300 to 255, so each one reuses the end filter.
        assertSame(FilterUtil.getScrimColorFilter(0), FilterUtil.getScrimColorFilter(-5));
        assertSame(FilterUtil.getScrimColorFilter(255), FilterUtil.getScrimColorFilter(300));
    }

    @Test
    public void saturationFiltersAreSharedPerStepAndClamped() {
        assertSame(FilterUtil.getSaturationFilter(0.5f), FilterUtil.getSaturationFilter(0.5f));
        // 0.5 and 0.499 fall on the same 1/255 step, 0.4 on another.
        assertSame(FilterUtil.getSaturationFilter(0.5f), FilterUtil.getSaturationFilter(0.499f));
        assertNotSame(FilterUtil.getSaturationFilter(0.5f), FilterUtil.getSaturationFilter(0.4f));
        // Out-of-range saturations reuse the filters for 0 and for 1.
        assertSame(FilterUtil.getSaturationFilter(0), FilterUtil.getSaturationFilter(-1));
        assertSame(FilterUtil.getSaturationFilter(1), FilterUtil.getSaturationFilter(1.5f));
    }
}
