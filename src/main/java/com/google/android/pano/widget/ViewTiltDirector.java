package com.google.android.pano.widget;

import android.view.FocusFinder;
import android.view.View;
import android.view.ViewGroup;

/**
 * This interface is used by ViewTiltManager to find the next view to focus
 * according to current focused view and navigation direction, or to find the
 * current focused view. It's also used by the ViewTiltManager to pass tilt
 * events to the director, or to notify director some view need be reset.
 */
public interface ViewTiltDirector {
    public void resetTilt(View view);

    public void handleTilt(View tiltFromView, View tiltToView, int trackpadDirection,
            TrackpadNavigation.TiltEvent event);

    /**
     * Returns the next focus view of currentView given the direction.
     *
     * @return the new focused view
     */
    public View findTiltToView(View currentView, int trackpadDirection);

    /**
     * Find the current focused view to start tilt from.
     *
     * @return the view to tilt
     */
    public View findTiltFromView();

    /**
     * Default director: focus search is limited to mRoot, and views that do not implement ViewTilt
     * are skipped without error.
     */
    static class ViewTiltDirectorDefault implements ViewTiltDirector {
        protected final ViewGroup mRoot;

        public ViewTiltDirectorDefault(ViewGroup root) {
            mRoot = root;
        }

        @Override
        public View findTiltFromView() {
            return mRoot.findFocus();
        }

        @Override
        public View findTiltToView(View fromView, int direction) {
            // FocusFinder returns null when mRoot has no focusable view in that direction, so
            // callers must accept a null target.
            View toView = FocusFinder.getInstance().findNextFocus(mRoot, fromView, direction);
            return toView;
        }

        @Override
        public void resetTilt(View view) {
            if (view instanceof ViewTilt) {
                ((ViewTilt) view).resetTilt();
            }
        }

        @Override
        public void handleTilt(View tiltFrom,
                View tiltTo, int direction, TrackpadNavigation.TiltEvent event) {
            if (tiltFrom instanceof ViewTilt) {
                // The target is tilted only if the source accepted the tilt by returning true.
                // When the source is not a ViewTilt, the target gets the event unconditionally.
                if (((ViewTilt) tiltFrom).handleTilt(true, event) && tiltTo instanceof ViewTilt) {
                    ((ViewTilt) tiltTo).handleTilt(false, event);
                }
            } else if (tiltTo instanceof ViewTilt) {
                ((ViewTilt) tiltTo).handleTilt(false, event);
            }
        }
    }
}
