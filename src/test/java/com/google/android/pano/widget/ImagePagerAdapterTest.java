/*
 * Robolectric tests for how ImagePagerAdapter pages show their image, and for the
 * ImageViewDownloadFadeCallback and BitmapDownloader that load it. Each page is instantiated into
 * a FrameLayout, and the test then watches the page's icon ImageView as loads end. The anonymous
 * adapter from adapter() reads the fields mLowResUri and mHighResUri when it loads, so a test sets
 * them before instantiateItem. Images are blank PNG squares, written as file Uris or served over
 * HTTP, and each one is told apart by its pixel width. waitFor gives background work real time
 * while it runs main-looper callbacks, and play advances animation frames once the Choreographer
 * is paused.
 */
package com.google.android.pano.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.pano.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ImagePagerAdapterTest {
    /**
     * Gives each test a fresh directory, removed afterwards, so the image files of one test never
     * reach another.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Activity mActivity;
    private FrameLayout mContainer;
    /**
     * Null unless a test sets it; loadsIconResourceWithoutHighResolutionUri leaves the
     * high-resolution one null so the icon resource is used.
     */
    private Uri mLowResUri;
    private Uri mHighResUri;

    /** Pages show the low- and high-resolution Uris given, or the play icon. */
    private ImagePagerAdapter adapter() {
        // A framework layout whose icon is the page's image.
        return new ImagePagerAdapter(mActivity, android.R.layout.activity_list_item,
                android.R.id.icon) {
            @Override
            public int getCount() {
                // Three positions, 0 to 2; the tests instantiate only 0 and 1.
                return 3;
            }

            @Override
            protected void setPosition(int position) {
            }

            @Override
            protected Uri getLowResolutionUri(int width, int height) {
                return mLowResUri;
            }

            @Override
            protected Uri getHighResolutionUri(int width, int height) {
                return mHighResUri;
            }

            @Override
            protected Intent.ShortcutIconResource getImageResource() {
                // Fallback image; loadsIconResourceWithoutHighResolutionUri expects it to show 32
                // pixels wide.
                return Intent.ShortcutIconResource.fromContext(mActivity,
                        R.drawable.ic_playback_play);
            }
        };
    }

    @Before
    public void setUp() {
        // setupActivity takes the activity through create, start and resume, so the content view
        // below is attached to a window.
        mActivity = Robolectric.setupActivity(Activity.class);
        mContainer = new FrameLayout(mActivity);
        mActivity.setContentView(mContainer);
    }

    private static byte[] png(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the size matters, because tests tell images apart by width; quality 100 keeps PNG
        // output lossless.
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private Uri file(String name, int size) throws Exception {
        // newFile fails if the name already exists, so each name may be used only once per test.
        File file = mFolder.newFile(name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(png(size));
        }
        return Uri.fromFile(file);
    }

    /** Runs the main looper, a millisecond at a time, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a 10 ms real sleep, which gives about five seconds before the
        // assertion below fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        // Checked once more after the loop, so a timeout fails here with the condition still
        // false.
        assertTrue(condition.getAsBoolean());
    }

    /** Runs the animation frames of the next milliseconds. */
    static void play(long millis) {
        // Each step covers 10 ms, so play(1000) runs 100 steps.
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static int shownWidth(ImageView image) {
        // No drawable counts as width 0; otherwise the drawable must be a BitmapDrawable or the
        // cast throws.
        return image.getDrawable() == null ? 0
                : ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void showsLowResolutionFadedInThenHighResolution() throws Exception {
        // The high-resolution image comes over loopback HTTP once the low-resolution one is seen.
        byte[] body = png(16);
        // Holds the HTTP reply back until the low-resolution image has been seen, so the
        // high-resolution image cannot arrive first.
        CountDownLatch lowResSeen = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/high.png", exchange -> {
            try {
                lowResSeen.await();
            } catch (InterruptedException e) {
                // The handler may throw only IOException, so the interrupt is wrapped.
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Frames, and with them the fade, advance only with the clock.
        ShadowChoreographer.setPaused(true);
        try {
            mLowResUri = file("low.png", 4);
            mHighResUri = Uri.parse(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/high.png");
            View page = (View) adapter().instantiateItem(mContainer, 0);
            ImageView image = page.findViewById(android.R.id.icon);
            // Hidden before any image has arrived.
            assertEquals(View.GONE, image.getVisibility());
            waitFor(() -> shownWidth(image) == 4);
            assertEquals(View.VISIBLE, image.getVisibility());
            // Fading in: the view is still mostly transparent, its image opaque.
            assertTrue(image.getAlpha() < 0.5f);
            // The fade works on the view's alpha; the drawable's own alpha stays full at 255.
            assertEquals(255, image.getImageAlpha());
            lowResSeen.countDown();
            waitFor(() -> shownWidth(image) == 16);
            // A further second of frames finishes the fade, which must end at exactly 1.
            play(1000);
            assertEquals(1f, image.getAlpha(), 0);
        } finally {
            // Counting down again is harmless, and it frees a handler still blocked on the latch
            // if an assertion failed before the first countDown.
            lowResSeen.countDown();
            server.stop(0);
        }

        // The high-resolution image is in the memory cache now, and shown at once.
        View next = (View) adapter().instantiateItem(mContainer, 1);
        // The server is stopped here, so a width of 16 on the first check could not have come from
        // a new fetch.
        assertEquals(16, shownWidth((ImageView) next.findViewById(android.R.id.icon)));
    }

    @Test
    public void loadsIconResourceWithoutHighResolutionUri() throws Exception {
        View page = (View) adapter().instantiateItem(mContainer, 0);
        ImageView image = page.findViewById(android.R.id.icon);
        // mHighResUri is null in this test, so the 32-pixel image can only be the play icon
        // resource.
        waitFor(() -> shownWidth(image) == 32);
    }

    @Test
    public void fadeCallbackFadesLoadedImageIn() throws Exception {
        ImageView image = new ImageView(mActivity);
        // Attached to the container, as an image shown on screen would be.
        mContainer.addView(image);
        BitmapDownloader.getInstance(mActivity).getBitmap(
                new BitmapWorkerOptions.Builder(mActivity).resource(file("image.png", 4)).build(),
                new ImageViewDownloadFadeCallback(image));
        // Paused only after the load is requested, so the fade cannot finish before the first
        // alpha check.
        ShadowChoreographer.setPaused(true);
        waitFor(() -> shownWidth(image) == 4);
        assertTrue(image.getAlpha() < 0.5f);
        play(1000);
        assertEquals(1f, image.getAlpha(), 0);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void fadeCallbackShowsImageAtItsPixelSize() {
        ImageView image = new ImageView(mActivity);
        // A bitmap decoded on a device carries the screen's density; Robolectric's carry none.
        Bitmap bitmap = Bitmap.createBitmap(mActivity.getResources().getDisplayMetrics(), 120, 80,
                Bitmap.Config.ARGB_8888);
        new ImageViewDownloadFadeCallback(image).onBitmapRetrieved(bitmap);
        // The intrinsic size must equal the bitmap's 120 by 80 pixels, not a size scaled for the
        // xhdpi density.
        assertEquals(120, image.getDrawable().getIntrinsicWidth());
        assertEquals(80, image.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void destroyedPageIsNotLoadedAndIsReused() throws Exception {
        mHighResUri = file("high.png", 16);
        ImagePagerAdapter adapter = adapter();
        View page = (View) adapter.instantiateItem(mContainer, 0);
        // Destroying the page removes it from the container, as the next line checks.
        adapter.destroyItem(mContainer, 0, page);
        assertEquals(0, mContainer.getChildCount());
        // Another caller's load of the same image ends; the destroyed page's never does.
        ImageView other = new ImageView(mActivity);
        BitmapDownloader.getInstance(mActivity).getBitmap(
                new BitmapWorkerOptions.Builder(mActivity).resource(mHighResUri).build(),
                new ImageViewDownloadFadeCallback(other));
        waitFor(() -> other.getDrawable() != null);
        ImageView image = page.findViewById(android.R.id.icon);
        // Even after the same Uri has loaded for another view, the destroyed page stays hidden.
        assertEquals(View.GONE, image.getVisibility());

        // Position 1 gets back the very page destroyed at position 0, so destroyed views are
        // reused.
        assertSame(page, adapter.instantiateItem(mContainer, 1));
    }

    @Test
    public void unreadableUriLeavesImageHidden() throws Exception {
        // The file is never created, so this Uri cannot be read.
        mHighResUri = Uri.fromFile(new File(mFolder.getRoot(), "missing.png"));
        View page = (View) adapter().instantiateItem(mContainer, 0);
        ImageView image = page.findViewById(android.R.id.icon);
        // A readable load queued behind it ends first, so the unreadable one has ended too.
        ImageView other = new ImageView(mActivity);
        BitmapDownloader.getInstance(mActivity).getBitmap(
                new BitmapWorkerOptions.Builder(mActivity).resource(file("other.png", 2)).build(),
                new ImageViewDownloadFadeCallback(other));
        waitFor(() -> other.getDrawable() != null);
        assertEquals(View.GONE, image.getVisibility());
    }
}
