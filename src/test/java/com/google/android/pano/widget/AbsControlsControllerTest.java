/*
 * Checks that an AbsControlsController passes its listeners on to the view it inflates. Listeners
 * added before and after getView both receive the view's clicks, and a removed listener stops
 * receiving them. controller() builds a minimal controller, and PlaybackControlsViewTest.recorder
 * supplies listeners that log clicks as strings.
 */
package com.google.android.pano.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AbsControlsControllerTest {
    /** A controller that returns a PlaybackControlsView, as the README's example writes it. */
    static AbsControlsController controller() {
        return new AbsControlsController() {
            @Override
            protected AbsControlsView inflateView(LayoutInflater inflater, View convertView,
                    ViewGroup parent) {
                // convertView is ignored, so each inflateView call builds a fresh view from the
                // parent's context.
                return new PlaybackControlsView(parent.getContext());
            }

            @Override
            public int getViewType() {
                // A fixed view type and id, since the test uses only one kind of controller.
                return 0;
            }

            @Override
            public int getId() {
                return 0;
            }
        };
    }

    @Test
    public void viewGetsListenersAddedBeforeAndAfter() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AbsControlsController controller = controller();
        List<String> first = new ArrayList<String>();
        List<String> second = new ArrayList<String>();
        controller.addListener(PlaybackControlsViewTest.recorder(first));
        AbsControlsView view = controller.getView(LayoutInflater.from(activity), null,
                new FrameLayout(activity));
        AbsControlsView.Listener later = PlaybackControlsViewTest.recorder(second);
        controller.addListener(later);
        // Both listeners see click 7; after removeListener only the first sees click 8, so adding
        // and removing reach a view that is already built.
        view.sendOnClick(7);
        controller.removeListener(later);
        view.sendOnClick(8);
        assertEquals(List.of("click 7", "click 8"), first);
        assertEquals(List.of("click 7"), second);
    }
}
