package com.google.android.pano.data.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Utility class to convert unit of the original input.
 */
public final class DipUtil {

  private DipUtil() {
    // prevent instantiation
  }

  /**
   * Converts from device independent pixel to pixel by the given display metrics and pixel count
   * @param metrics obtained by resources.getDisplayMetrics()
   * @param dip value in device independent pixel
   * @return value in pixels
   */
  public static float getPxFromDip(DisplayMetrics metrics, float dip) {
    // applyDimension with COMPLEX_UNIT_DIP multiplies by metrics.density, so 10 dip at density 2.0
    // gives 20 px.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics);
  }

  /**
   * Converts from device independent pixel to pixel by the given context and pixel count
   * @param context obtained by getContext()
   * @param dip value in device independent pixel
   * @return value in pixels
   */
  public static float getPxFromDip(Context context, float dip) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
        context.getResources().getDisplayMetrics());
  }

  /**
   * Converts from pixel to device independent pixel by the given display metrics and pixel count
   * @param metrics obtained by resources.getDisplayMetrics()
   * @param px value in pixels
   * @return value in device independent
   */
  public static float getDipFromPx(DisplayMetrics metrics, float px) {
    // This is the inverse of the dip-to-px scaling, so 30 px at density 1.5 gives 20 dip. A
    // density of 0 gives infinity or NaN rather than an exception.
    return px / metrics.density;
  }

  /**
   * Converts from pixel to device independent pixel by the given context and pixel count
   * @param context obtained by getContext()
   * @param px value in pixels
   * @return value in device independent
   */
  public static float getDipFromPx(Context context, float px) {
    // Delegating keeps both overloads on the same division.
    return getDipFromPx(context.getResources().getDisplayMetrics(), px);
  }
}
