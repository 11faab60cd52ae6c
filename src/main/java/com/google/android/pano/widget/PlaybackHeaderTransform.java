package com.google.android.pano.widget;

import android.content.Context;
import android.view.View;

/**
 * The item transform of PlaybackOverlay's controls row: the selected item shown in full, the
 * others dimmed.
 */
public class PlaybackHeaderTransform {
    private static final float UNSELECTED_ALPHA = 0.5f;

    public PlaybackHeaderTransform(Context context) {
    }

    public void transform(View view, boolean selected) {
        view.setAlpha(selected ? 1f : UNSELECTED_ALPHA);
    }
}
