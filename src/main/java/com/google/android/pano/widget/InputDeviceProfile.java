package com.google.android.pano.widget;

import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * This class is used to store the navigation properties of an input device.
 */
public final class InputDeviceProfile {
    // The default number of swipes needed to cover the width of the device.
    private static final float DEFAULT_SWIPES_PER_SCREEN = 6.2f;
    // The number of swipes per screen used for the at_home remote.
    private static final float AT_HOME_SWIPES_PER_SCREEN = 5.4f;

    // Default is 0.
    private static final float DEFAULT_OVERSHOOT_PROTECTION = 0.f;

    // Properties of the Input Device
    protected boolean mGenerateDpadCenter;
    protected boolean mGenerateFling;
    protected boolean mBlockMovementOnKeyDown;
    protected float mThreshold;
    protected float mOverShootProtection;

    /**
     * Instances come only from getProfile.
     */
    private InputDeviceProfile() {
    }

    public float getThreshold() {
        return mThreshold;
    }

    public float getOvershootProtection() {
        return mOverShootProtection;
    }

    public boolean getGenerateDpadCenter() {
        return mGenerateDpadCenter;
    }

    public boolean getGenerateFling() {
        return mGenerateFling;
    }

    public boolean getBlockMovementOnKeyDown() {
        return mBlockMovementOnKeyDown;
    }

    /**
     * Builds a new profile for each call. The threshold is the device's X range divided by the
     * swipes needed to cross the screen.
     */
    public static InputDeviceProfile getProfile(InputDevice dev) {
        InputDeviceProfile devProfile = new InputDeviceProfile();
        // The name must match exactly. This device gets fewer swipes per screen, so each swipe
        // step is longer: a range of 1000 gives 1000 / 5.4 ≈ 185.2 here and 1000 / 6.2 ≈ 161.3
        // otherwise.
        if (dev.getName().equals("athome_remote")) {
            devProfile.mThreshold = dev.getMotionRange(MotionEvent.AXIS_X).getRange() /
                    AT_HOME_SWIPES_PER_SCREEN;
            devProfile.mOverShootProtection = 0;
            devProfile.mGenerateDpadCenter = false;
            devProfile.mGenerateFling = true;
            // Only this device blocks movement while a key is held down.
            devProfile.mBlockMovementOnKeyDown = true;
        } else {
            devProfile.mThreshold = dev.getMotionRange(MotionEvent.AXIS_X).getRange() /
                    DEFAULT_SWIPES_PER_SCREEN;
            devProfile.mOverShootProtection = DEFAULT_OVERSHOOT_PROTECTION;
            devProfile.mGenerateDpadCenter = false;
            devProfile.mGenerateFling = true;
            devProfile.mBlockMovementOnKeyDown = false;
        }
        return devProfile;
    }
}
