/*
 * Checks that OnPressAnimation, once attached to a view, reacts only to the centre d-pad key. On
 * press it puts the view on a hardware layer whose paint carries the shared scrim filter at
 * SCRIM_ALPHA, and on release it drops the layer. The view sits in a real activity so that key
 * dispatch and pre-draw run as they would on a device.
 */
package com.google.android.pano.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OnPressAnimationTest {
    /**
     * Dispatches a bare key event and returns whether the view consumed it.
     */
    private static boolean key(View view, int action, int keyCode) {
        return view.dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    @Test
    public void centerKeyDarkensViewOnHardwareLayerUntilReleased() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        View view = new View(activity);
        activity.setContentView(view);
        OnPressAnimation.setOnPressAnimationListener(view);

        // Other keys leave the layer alone, and none of these keys is consumed, so they still
        // reach the view's normal handling.
        assertFalse(key(view, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(View.LAYER_TYPE_NONE, view.getLayerType());

        assertFalse(key(view, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(View.LAYER_TYPE_HARDWARE, view.getLayerType());
        // The test runs a pre-draw pass and drains the main looper before it reads the layer
        // paint.
        view.getViewTreeObserver().dispatchOnPreDraw();
        shadowOf(Looper.getMainLooper()).idle();
        // View keeps its layer paint in a private field, so it is read by reflection.
        Paint layerPaint = ReflectionHelpers.getField(view, "mLayerPaint");
        // assertSame checks that the paint holds the very instance cached by FilterUtil, not an
        // equal copy.
        assertSame(FilterUtil.getScrimColorFilter(OnPressAnimation.SCRIM_ALPHA),
                layerPaint.getColorFilter());

        assertFalse(key(view, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(View.LAYER_TYPE_NONE, view.getLayerType());
    }
}
