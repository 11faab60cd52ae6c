package com.google.android.pano.widget;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads and decodes bitmaps off the main thread, keeps them in a memory cache and hands them to
 * a {@link BitmapCallback} on the main thread. One instance serves the process.
 */
public class BitmapDownloader {
    private static final String TAG = "BitmapDownloader";

    private static BitmapDownloader sInstance;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    // Sized in bytes, an eighth of what the process may use.
    private final LruCache<String, Bitmap> mMemCache =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8,
                    Integer.MAX_VALUE)) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };

    private BitmapDownloader() {
    }

    public static synchronized BitmapDownloader getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BitmapDownloader();
        }
        return sInstance;
    }

    /**
     * Receives a loaded bitmap on the main thread, or null when the image can't be had.
     */
    public abstract static class BitmapCallback {
        // The load that this callback waits for; only the main thread reads and writes it.
        Object mTask;

        public abstract void onBitmapRetrieved(Bitmap bitmap);
    }

    /**
     * Loads the bitmap that the options name and hands it to the callback, in place of any load
     * the callback still waits for. Called on the main thread.
     */
    public void getBitmap(final BitmapWorkerOptions options, final BitmapCallback callback) {
        final Object task = new Object();
        callback.mTask = task;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(options);
                if (bitmap != null) {
                    mMemCache.put(options.getCacheKey(), bitmap);
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback.mTask == task) {
                            callback.mTask = null;
                            callback.onBitmapRetrieved(bitmap);
                        }
                    }
                });
            }
        });
    }

    public Bitmap getLargestBitmapFromMemCache(BitmapWorkerOptions options) {
        String key = options.getCacheKey();
        return key == null ? null : mMemCache.get(key);
    }

    /**
     * Drops the load that the callback waits for, so that it is not called. Called on the main
     * thread.
     */
    public void cancelDownload(BitmapCallback callback) {
        callback.mTask = null;
    }

    private static Bitmap load(BitmapWorkerOptions options) {
        try {
            Intent.ShortcutIconResource icon = options.getIconResource();
            if (icon != null) {
                Resources res = options.getContext().getPackageManager()
                        .getResourcesForApplication(icon.packageName);
                int id = res.getIdentifier(icon.resourceName, null, null);
                return id == 0 ? null : BitmapFactory.decodeResource(res, id);
            }
            Uri uri = options.getResourceUri();
            if (uri == null) {
                return null;
            }
            String scheme = uri.getScheme();
            InputStream in = "http".equals(scheme) || "https".equals(scheme)
                    ? new URL(uri.toString()).openStream()
                    : options.getContext().getContentResolver().openInputStream(uri);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException | PackageManager.NameNotFoundException e) {
            Log.w(TAG, "can't load " + options.getCacheKey(), e);
            return null;
        }
    }
}
