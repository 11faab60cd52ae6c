/*
 * Checks which ImageView.ScaleType ImageUtil.getImageViewScaleType returns for each int it maps
 * and for one it does not.
 */
package com.google.android.pano.data.util;

import static org.junit.Assert.assertEquals;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {
    @Test
    public void mapsEachScaleTypeAndUnknownToFit() {
        assertEquals(ImageView.ScaleType.FIT_CENTER, ImageUtil.getImageViewScaleType(0));
        assertEquals(ImageView.ScaleType.CENTER_CROP, ImageUtil.getImageViewScaleType(1));
        assertEquals(ImageView.ScaleType.CENTER, ImageUtil.getImageViewScaleType(2));
        // 7 is not among the mapped values and falls back to FIT_CENTER, as 0 does.
        assertEquals(ImageView.ScaleType.FIT_CENTER, ImageUtil.getImageViewScaleType(7));
    }
}
