package com.google.android.pano.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Hands the images of {@link BitmapDownloader} on as Drawables.
 */
public final class DrawableDownloader {
    private DrawableDownloader() {
    }

    /**
     * A BitmapDownloader callback that receives the loaded image as a Drawable, or null when the
     * image can't be had.
     */
    public abstract static class BitmapCallback extends BitmapDownloader.BitmapCallback {
        @Override
        public void onBitmapRetrieved(Bitmap bitmap) {
            BitmapDrawable drawable = null;
            if (bitmap != null) {
                // Drawn at the bitmap's own density, so that it keeps its pixel size.
                drawable = new BitmapDrawable(null, bitmap);
                drawable.setTargetDensity(bitmap.getDensity());
            }
            onBitmapRetrieved(drawable);
        }

        public abstract void onBitmapRetrieved(Drawable drawable);
    }
}
