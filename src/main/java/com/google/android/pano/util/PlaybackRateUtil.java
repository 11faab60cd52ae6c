/*
 * Turns a distance in [-1, 1] into either a signed playback rate from a fixed table or the label
 * at the same index of a string array resource. Both methods share the range check, the dead zone
 * and getIndex.
 */
package com.google.android.pano.util;

import android.content.Context;

import com.google.android.pano.R;

import java.security.InvalidParameterException;

/**
 * Given a number between [-1, 1], determine the playback rate to use.
 */
public class PlaybackRateUtil {
  private static final int[] PLAYBACK_RATES = {-32, -16, -8, -4, -2, 2, 4, 8, 16, 32};
  private static final int PLAYBACK_STRINGS_ID = R.array.playback_rate;

  public static final int getPlaybackRate(float distance) {
    if (distance < -1 || distance > 1) {
      throw new InvalidParameterException("Distances must be between [-1, 1]");
    }
    int rate = 0;
    // The interval is open, so exactly ±0.2 falls through to the table: 0.2 gives index 5, which
    // is rate 2. Inside the interval the rate stays 0.
    if (distance > -0.2 && distance < 0.2) {
      // Normal playback.
    } else {
      int index = getIndex(distance);
      rate = PLAYBACK_RATES[index];
    }
    return rate;
  }

  public static final String getPlaybackString(float distance, Context c) {
    if (distance < -1 || distance > 1) {
      throw new InvalidParameterException("Distances must be between [-1, 1]");
    }
    String rateString = null;
    if (distance > -0.2 && distance < 0.2) {
      // Normal playback.
    } else {
      String[] strings = c.getResources().getStringArray(PLAYBACK_STRINGS_ID);
      int index = getIndex(distance);
      // Assumes the resource array has at least ten labels, in the same order as PLAYBACK_RATES.
      rateString = strings[index];
    }
    return rateString;
  }

  /**
   * Scales to -5..5, skips the missing zero slot for positives, then shifts to 0..9. For example,
   * 0.5 rounds 2.5 to 3, drops to 2, then shifts to 7, which is rate 8; -1 gives index 0, which is
   * rate -32.
   */
  private static int getIndex(float distance) {
    int distInt = Math.round(distance * 5);
    if (distInt > 0) distInt--;
    distInt += 5;
    return distInt;
  }
}
