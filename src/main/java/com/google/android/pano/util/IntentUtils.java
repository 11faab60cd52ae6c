/*
 * Static helpers for intents. They launch an activity and report a missing target as false instead
 * of throwing, test a Uri's scheme, and recognize four picker actions.
 */
package com.google.android.pano.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Utility class for Intents.
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    /**
     * Wraps the {@link Context#startActivity} method to catch exceptions caused by non-existent
     * activities.
     */
    public static boolean startActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static boolean isContentUri(Uri uri) {
        // The literal is the receiver, so a Uri with no scheme gives false. The match is exact and
        // case-sensitive.
        return "content".equals(uri.getScheme());
    }

    public static boolean isIntentUri(Uri uri) {
        return "intent".equals(uri.getScheme());
    }

    public static boolean isCallUri(Uri uri) {
        return "call".equals(uri.getScheme());
    }

    public static boolean isPickerActivity(Intent intent) {
        final String action = intent.getAction();
        // An intent with no action matches none of the four strings and returns false.
        return "com.google.android.pano.action.BROWSE_PICKER".equals(action)
                || "com.google.android.pano.action.BROWSE_PICKER_TRANSLUCENT".equals(action)
                || "com.google.android.pano.action.SEARCH_PICKER".equals(action)
                || "com.google.android.pano.action.SEARCH_PICKER_TRANSLUCENT".equals(action);
    }
}
