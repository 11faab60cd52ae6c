package com.google.android.pano.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Shows the item views of a {@link ScrollAdapter} in a row. The selected item is the one that
 * holds focus, else the first.
 */
public class ScrollAdapterView extends LinearLayout {
    private ScrollAdapter mAdapter;
    private PlaybackHeaderTransform mItemTransform;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public ScrollAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setAdapter(ScrollAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        populate();
    }

    /**
     * Keeps a transform that is applied to each item view as the selection changes.
     */
    public void setItemTransform(PlaybackHeaderTransform transform) {
        mItemTransform = transform;
        applyItemTransform();
    }

    /**
     * @return the selected item's view, or null when there is none
     */
    public View getSelectedExpandedView() {
        View focused = getFocusedChild();
        return focused != null ? focused : getChildAt(0);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        applyItemTransform();
    }

    @Override
    public void clearChildFocus(View child) {
        super.clearChildFocus(child);
        applyItemTransform();
    }

    private void populate() {
        removeAllViews();
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                addView(mAdapter.getView(i, null, this));
            }
        }
        applyItemTransform();
    }

    private void applyItemTransform() {
        if (mItemTransform != null) {
            View selected = getSelectedExpandedView();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                mItemTransform.transform(child, child == selected);
            }
        }
    }
}
