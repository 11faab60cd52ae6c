package com.google.android.pano.data.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

/**
 * Utility class to query whether packages are installed.
 */
public final class PanoUtils {

  private static final String TAG = "PanoUtils";

  private static final String PANO_APP_PACKAGE_NAME = "com.google.android.canvas";

  private PanoUtils() {
    // prevent instantiation
  }

  /**
   * Checks if the Pano app is installed on the device.
   *
   * @param pm The returned value of {@link android.content.Context#getPackageManager()}.
   * @return Whether or not the Pano app is installed.
   */
  public static boolean isPanoInstalled(PackageManager pm) {
    return isPackageInstalled(pm, PANO_APP_PACKAGE_NAME);
  }

  private static boolean isPackageInstalled(PackageManager pm, String packageName) {
    // A null manager counts as not installed instead of throwing.
    if (pm == null) {
      Log.w(TAG, "Null PackageManager in isPackageInstalled method");
      return false;
    }
    boolean ret = false;
    // A null or empty name returns false without querying.
    if (!TextUtils.isEmpty(packageName)) {
      try {
        // Flags 0 asks for basic info only. NameNotFoundException leaves ret false.
        PackageInfo pi = pm.getPackageInfo(packageName, 0);
        ret = pi != null;
      } catch (PackageManager.NameNotFoundException ignore) {
        // not found
      }
    }
    return ret;
  }
}
