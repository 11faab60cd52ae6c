/*
 * Checks through Robolectric's shadow package manager that PanoUtils.isPanoInstalled is false
 * before the companion package is installed, true after it is, and false for a null manager.
 */
package com.google.android.pano.data.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PanoUtilsTest {
    @Test
    public void findsCompanionPackageOnlyWhenInstalled() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // A fresh Robolectric application has nothing installed, so the package is not found yet.
        assertFalse(PanoUtils.isPanoInstalled(pm));
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.canvas";
        // Installing through the shadow makes the package visible to later lookups on this same
        // manager.
        shadowOf(pm).installPackage(info);
        assertTrue(PanoUtils.isPanoInstalled(pm));
        // A null manager gives false rather than throwing.
        assertFalse(PanoUtils.isPanoInstalled(null));
    }
}
