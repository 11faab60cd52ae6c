/*
 * Checks DipUtil's conversions between density-independent pixels and pixels, first with
 * hand-built DisplayMetrics and then with a Context whose density comes from a Robolectric
 * qualifier.
 */
package com.google.android.pano.data.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DipUtilTest {
    @Test
    public void convertsWithDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.density = 2f;
        assertEquals(20f, DipUtil.getPxFromDip(metrics, 10), 0);
        metrics.density = 1.5f;
        // At density 1.5, 30 px is 30 / 1.5 = 20 dip.
        assertEquals(20f, DipUtil.getDipFromPx(metrics, 30), 0);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void convertsWithContextDensity() {
        Context context = RuntimeEnvironment.getApplication();
        // The xhdpi qualifier sets density 2, so 10 dip gives 20 px and 30 px gives 15 dip.
        assertEquals(20f, DipUtil.getPxFromDip(context, 10), 0);
        assertEquals(15f, DipUtil.getDipFromPx(context, 30), 0);
    }
}
