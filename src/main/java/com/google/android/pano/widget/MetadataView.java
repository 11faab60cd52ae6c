package com.google.android.pano.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the metadata of what is playing: its artwork and its title.
 */
public class MetadataView extends LinearLayout {

    /**
     * The metadata to show.
     */
    public static class MetadataHolder {
        public Bitmap artwork;
        public String title;
    }

    private final ImageView mArtworkView;
    private final TextView mTitleView;
    private Bitmap mArtwork;
    private String mTitle;

    public MetadataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        mArtworkView = new ImageView(context);
        mTitleView = new TextView(context);
        addView(mArtworkView);
        addView(mTitleView);
    }

    /**
     * Shows the metadata, its artwork only when showArtwork is true.
     *
     * @return whether the metadata differs from the one shown
     */
    public boolean setMetadata(MetadataHolder metadata, boolean showArtwork) {
        boolean changed = metadata.artwork != mArtwork || !TextUtils.equals(metadata.title, mTitle);
        mArtwork = metadata.artwork;
        mTitle = metadata.title;
        mTitleView.setText(mTitle);
        mArtworkView.setImageBitmap(showArtwork ? mArtwork : null);
        mArtworkView.setVisibility(showArtwork && mArtwork != null ? VISIBLE : GONE);
        return changed;
    }
}
