/*
 * Pager adapter whose pages are inflated layouts holding one image, recycled through a pool of
 * detached views. Each page has a loader that shows a low-resolution bitmap first and then the
 * high-resolution one. instantiateItem takes a pooled view or inflates one, calls setPosition,
 * then asks the subclass for URIs and starts loading; destroyItem cancels the load and returns the
 * view to the pool. The subclass getters answer for whichever position setPosition last received.
 */
package com.google.android.pano.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.pano.R;

import java.util.ArrayList;

/**
 * This is a PagerAdapter that extends the concept by constraining the pagers to just
 * images.
 */
public abstract class ImagePagerAdapter extends PagerAdapter {
    private static final String TAG = ImagePagerAdapter.class.getSimpleName();

    /**
     * Detached page views, reused last-in first-out by instantiateItem.
     */
    private final ArrayList<View> mViews = new ArrayList<View>();

    private final Context mContext;

    private int mLayoutResourceId;

    private int mImageViewId;

    protected ImagePagerAdapter(Context context, int layoutResourceId, int imageViewId) {
        mContext = context;
        mLayoutResourceId = layoutResourceId;
        mImageViewId = imageViewId;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final View view;
        final ImageLoader loader;
        // A new page is inflated once and tagged with its loader, so a reused view keeps its
        // loader.
        if (mViews.isEmpty()) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context
                    .LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(mLayoutResourceId, null);
            ImageView imageView = (ImageView)view.findViewById(mImageViewId);
            loader = new ImageLoader(imageView);
            view.setTag(R.id.LoaderTagId, loader);
        } else {
            view = mViews.remove(mViews.size() - 1);
            loader = (ImageLoader) view.getTag(R.id.LoaderTagId);
        }
        container.addView(view);
        // The container size is passed to the subclass so it can pick URIs for that size.
        int width = container.getWidth();
        int height = container.getHeight();
        // Must run before the URI and resource getters.
        setPosition(position);
        Uri lowResUri = getLowResolutionUri(width, height);
        Uri highResUri = getHighResolutionUri(width, height);
        Intent.ShortcutIconResource resource = getImageResource();
        // Hook for the page's other views; it runs before loading begins and does nothing by
        // default.
        bindContent(view);
        loader.startLoading(lowResUri, highResUri, resource);
        return view;
    }

    protected void bindContent(View viewBase) {
    }

    protected abstract void setPosition(int position);

    protected abstract Uri getLowResolutionUri(int width, int height);

    protected abstract Uri getHighResolutionUri(int width, int height);

    protected abstract Intent.ShortcutIconResource getImageResource();

    /**
     * Loads bitmaps into one ImageView, receives results as the downloader callback, and passes
     * itself to cancelDownload.
     */
    private static class ImageLoader extends BitmapDownloader.BitmapCallback {

        private final ImageView mImage;

        private BitmapWorkerOptions mHighResolutionOptions;

        public ImageLoader(ImageView image) {
            mImage = image;
        }

        public void startLoading(Uri lowResolutionUri, Uri highResolutionUri,
                Intent.ShortcutIconResource resource) {
            // The image stays hidden until a bitmap arrives, so a reused page does not show its
            // previous picture.
            mImage.setVisibility(View.GONE);
            BitmapWorkerOptions options = null;
            // Clears any pending high-resolution request left from the view's previous page.
            mHighResolutionOptions = null;
            Context context = mImage.getContext();
            BitmapWorkerOptions.Builder builder = new BitmapWorkerOptions.Builder(context);
            // The high-resolution options use the URI when one is given and otherwise the fallback
            // icon resource.
            if (highResolutionUri != null) {
                builder.resource(highResolutionUri);
            } else {
                builder.resource(resource);
            }
            BitmapWorkerOptions highResOptions = builder.build();
            BitmapDownloader downloader = BitmapDownloader.getInstance(context);
            if (lowResolutionUri != null) {
                // A cached bitmap for the high-resolution options is shown at once and ends
                // loading. Otherwise the low-resolution URI is fetched and the high-resolution
                // request waits for onBitmapRetrieved.
                Bitmap result = downloader.getLargestBitmapFromMemCache(highResOptions);
                if (result != null) {
                    this.onBitmapRetrieved(result);
                } else {
                    builder.resource(lowResolutionUri);
                    options = builder.build();
                    downloader.getBitmap(options, this);
                    mHighResolutionOptions = highResOptions;
                }
            } else {
                downloader.getBitmap(highResOptions, this);
            }
        }

        public void cancel() {
            BitmapDownloader downloader = BitmapDownloader.getInstance(mImage.getContext());
            downloader.cancelDownload(this);
        }

        @Override
        public void onBitmapRetrieved(Bitmap result) {
            // Null results leave the image as it was.
            if (result != null) {
                mImage.setImageBitmap(result);
                // Fades in only when the image was not already showing, so the high-resolution
                // swap after a low-resolution one does not flash.
                if (!mImage.isShown()) {
                    mImage.setAlpha(0f);
                    mImage.animate().alpha(1).start();
                }
                mImage.setVisibility(View.VISIBLE);
                // A pending high-resolution request starts once the first, low-resolution bitmap
                // lands.
                if (mHighResolutionOptions != null) {
                    BitmapDownloader downloader = BitmapDownloader.getInstance(
                            mImage.getContext());
                    downloader.getBitmap(mHighResolutionOptions, this);
                    // Null it to ensure we only try running the highRes once.
                    mHighResolutionOptions = null;
                }
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        ImageLoader loader = (ImageLoader) view.getTag(R.id.LoaderTagId);
        // Cancels any outstanding download before the view goes back to the pool.
        loader.cancel();
        container.removeView(view);
        mViews.add(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are the views themselves, so identity is enough.
        return object == view;
    }
}
