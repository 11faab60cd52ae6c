package com.google.android.pano;

import android.view.InputDevice;
import android.view.MotionEvent;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMotionEvent;

/**
 * Finds a motion event's device by its id, as the framework does; Robolectric's own shadow finds
 * only a device set on that very event, which a copy of it loses.
 */
@Implements(MotionEvent.class)
public class ShadowDeviceMotionEvent extends ShadowMotionEvent {
    @RealObject
    private MotionEvent mEvent;

    @Override
    protected InputDevice getDevice() {
        return InputDevice.getDevice(mEvent.getDeviceId());
    }
}
