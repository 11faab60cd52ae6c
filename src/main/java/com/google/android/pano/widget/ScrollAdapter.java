package com.google.android.pano.widget;

import android.widget.BaseAdapter;

/**
 * The adapter of a {@link ScrollAdapterView}. Its item views may be {@link AbsControlsView}s,
 * such as those an {@link AbsControlsController} returns.
 */
public abstract class ScrollAdapter extends BaseAdapter {
}
