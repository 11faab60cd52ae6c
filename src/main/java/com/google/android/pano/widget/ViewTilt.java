package com.google.android.pano.widget;

/**
 * Interface for views that handle tilt events themselves.
 */
public interface ViewTilt {

    /**
     * Handle a tilt event on this view.
     *
     * @param returnUntilt whether a tilt back to neutral is requested
     * @param tiltEvent The tilt event.
     * @return True if this view handled the tilt event.
     */
    boolean handleTilt(boolean returnUntilt, TrackpadNavigation.TiltEvent tiltEvent);

    /**
     * Reset any tilt effect applied by this view.
     */
    void resetTilt();
}
