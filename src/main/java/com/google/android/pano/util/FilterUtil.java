/*
 * Hands out color filters from two 256-slot arrays created on first use: one caches black scrim
 * overlays keyed by alpha, the other saturation matrices keyed by saturation scaled to 0–255. A
 * repeated request for the same level returns the same filter object.
 */
package com.google.android.pano.util;

import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

/**
 * Utility class for getting color filters. Has some memoization to reduce object allocation.
 */
public class FilterUtil {

    private static PorterDuffColorFilter[] sScrimFilters;
    private static ColorMatrixColorFilter[] sSaturationFilters;

    public static PorterDuffColorFilter getScrimColorFilter(int alpha) {
        if (alpha < 0) {
            alpha = 0;
        } else if (alpha > 255) {
            alpha = 255;
        }
        if (sScrimFilters == null) {
            sScrimFilters = new PorterDuffColorFilter[256];
        }
        if (sScrimFilters[alpha] == null) {
            // SRC_ATOP paints the translucent black only where the source is already opaque, so
            // transparent areas stay clear.
            sScrimFilters[alpha] = new PorterDuffColorFilter(Color.argb(alpha, 0, 0, 0),
                    PorterDuff.Mode.SRC_ATOP);
        }
        return sScrimFilters[alpha];
    }

    public static ColorMatrixColorFilter getSaturationFilter(float saturation) {
        // The cast truncates, so a saturation of 0.5 becomes index 127 and is stored as 127/255 ≈
        // 0.498. Any input above 1 clamps to 255, which is full saturation.
        int index = (int) (saturation * 255);
        if (index < 0) {
            index = 0;
        } else if (index > 255) {
            index = 255;
        }
        if (sSaturationFilters == null) {
            sSaturationFilters = new ColorMatrixColorFilter[256];
        }
        if (sSaturationFilters[index] == null) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(index / 255f);
            sSaturationFilters[index] = new ColorMatrixColorFilter(matrix);
        }
        return sSaturationFilters[index];
    }
}
