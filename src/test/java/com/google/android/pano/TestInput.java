package com.google.android.pano;

import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputManager;

/**
 * Touch navigation devices and their events, for tests.
 */
public final class TestInput {
    private TestInput() {
    }

    /**
     * Registers a touch navigation device whose X and Y axes run from 0 to 1000 at the given
     * resolution, in units per millimetre.
     */
    public static InputDevice addTouchPad(int id, String name, float resolution) {
        int source = InputDevice.SOURCE_TOUCH_NAVIGATION;
        InputDevice device = new InputDevice.Builder().setId(id).setName(name).setSources(source)
                .addMotionRange(MotionEvent.AXIS_X, source, 0, 1000, 0, 0, resolution)
                .addMotionRange(MotionEvent.AXIS_Y, source, 0, 1000, 0, 0, resolution)
                .build();
        ShadowInputManager inputManager = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(InputManager.class));
        inputManager.addInputDevice(device);
        return device;
    }

    /** A touch navigation event from the device with that id. */
    public static MotionEvent touch(int deviceId, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, time, action, x, y, 1, 1, 0, 1, 1, deviceId, 0);
        event.setSource(InputDevice.SOURCE_TOUCH_NAVIGATION);
        return event;
    }
}
