package com.google.android.pano.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * What {@link BitmapDownloader} is to load: a Uri, or an icon resource of a package.
 */
public class BitmapWorkerOptions {
    private final Context mContext;
    private final Uri mResourceUri;
    private final Intent.ShortcutIconResource mIconResource;

    private BitmapWorkerOptions(Context context, Uri resourceUri,
            Intent.ShortcutIconResource iconResource) {
        mContext = context;
        mResourceUri = resourceUri;
        mIconResource = iconResource;
    }

    Context getContext() {
        return mContext;
    }

    Uri getResourceUri() {
        return mResourceUri;
    }

    Intent.ShortcutIconResource getIconResource() {
        return mIconResource;
    }

    /**
     * The key of the loaded bitmap in the memory cache.
     */
    String getCacheKey() {
        if (mResourceUri != null) {
            return mResourceUri.toString();
        }
        return mIconResource == null ? null
                : mIconResource.packageName + "/" + mIconResource.resourceName;
    }

    public static class Builder {
        private final Context mContext;
        private Uri mResourceUri;
        private Intent.ShortcutIconResource mIconResource;

        public Builder(Context context) {
            mContext = context.getApplicationContext();
        }

        /**
         * Loads the Uri, in place of any resource set before.
         */
        public Builder resource(Uri resourceUri) {
            mResourceUri = resourceUri;
            mIconResource = null;
            return this;
        }

        /**
         * Loads the icon resource, in place of any Uri set before.
         */
        public Builder resource(Intent.ShortcutIconResource iconResource) {
            mIconResource = iconResource;
            mResourceUri = null;
            return this;
        }

        public BitmapWorkerOptions build() {
            return new BitmapWorkerOptions(mContext, mResourceUri, mIconResource);
        }
    }
}
