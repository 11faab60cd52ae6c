/*
 * Shows a downloaded drawable in an ImageView with a fade-in, turning it transparent and then
 * animating it to full opacity over 400 ms.
 */
package com.google.android.pano.widget;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageViewDownloadFadeCallback extends DrawableDownloader.BitmapCallback {
    private static final long IMAGE_ANIM_DURATION = 400L;
    private ImageView mImageView;

    public ImageViewDownloadFadeCallback(ImageView imageView) {
        this.mImageView = imageView;
    }

    public void onBitmapRetrieved(Drawable result) {
        // Alpha must drop first, or the new image would flash in before fading.
        this.mImageView.setAlpha(0.0f);
        this.mImageView.setImageDrawable(result);
        this.mImageView.animate().setDuration(IMAGE_ANIM_DURATION).alpha(1.0f).start();
    }
}
