package com.google.android.pano.data.util;

import android.widget.ImageView;

/**
 * Utility class to convert values between Pano and Image-loading libraries.
 */
public final class ImageUtil {
  private ImageUtil() {
    // Prevent instantiation.
  }

  /**
   * Converts a Pano scale type constant to the corresponding ImageView.ScaleType.
   *
   * @param panoScaleType The constant for the Pano scale type.
   * @return the corresponding ImageView.ScaleType
   */
  public static ImageView.ScaleType getImageViewScaleType(int panoScaleType) {
    ImageView.ScaleType type;
    // Any unrecognised value falls back to FIT_CENTER, the same as 0, so no input is rejected.
    switch (panoScaleType) {
        case 1: //FILL:
            // CENTER_CROP fills the view and crops whatever overflows.
            type = ImageView.ScaleType.CENTER_CROP;
            break;
        case 2: // CENTER:
            type = ImageView.ScaleType.CENTER;
            break;
        case 0: // FIT:
        default:
            type = ImageView.ScaleType.FIT_CENTER;
            break;
    }
    return type;
  }
}
