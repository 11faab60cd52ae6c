package com.google.android.pano.widget;

import static com.google.android.pano.TestInput.addTouchPad;
import static com.google.android.pano.TestInput.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Filter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CursorWebViewTest.ShadowPageWebView.class)
public class CursorWebViewTest {
    /** Sizes the view as a web view's renderer does, and records the touches it gets. */
    @Implements(WebView.class)
    public static class ShadowPageWebView extends ShadowWebView {
        static final List<String> sTouches = new ArrayList<String>();

        @RealObject
        private WebView mWebView;

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return mWebView.new PrivateAccess().super_setFrame(left, top, right, bottom);
        }

        @Filter
        @Override
        protected void onTouchEvent(MotionEvent event) {
            sTouches.add(event.getActionMasked() + " " + Math.round(event.getX()) + ","
                    + Math.round(event.getY()));
        }
    }

    private final List<String> mHovers = new ArrayList<String>();
    private Activity mActivity;
    private CursorWebView mView;
    private long mTime;

    @Before
    public void setUp() {
        ShadowPageWebView.sTouches.clear();
        // 6.3 units a millimetre, as pixels_per_mm says; the pad is 50 mm square.
        addTouchPad(1, "pad", 6.3f);
        mActivity = Robolectric.setupActivity(Activity.class);
        mView = new CursorWebView(mActivity) {
            @Override
            public boolean onHoverEvent(MotionEvent event) {
                mHovers.add(Math.round(event.getX()) + "," + Math.round(event.getY()));
                return true;
            }
        };
        mActivity.setContentView(mView);
        shadowOf(Looper.getMainLooper()).idle();
        // The cursor moves over the view and its draw margin less the cursor radius, 20 px a
        // side: 460 x 260 px for 50 x 50 mm.
        mView.layout(0, 0, 420, 220);
        mView.setActive(true);
    }

    private void pad(int action, float x, float y) {
        mTime += 10;
        mView.onGenericMotionEvent(touch(1, mTime, action, x, y));
    }

    private String lastHover() {
        return mHovers.get(mHovers.size() - 1);
    }

    @Test
    public void padMovesCursorAndPageSeesHoverAndTouchAtIt() {
        pad(MotionEvent.ACTION_DOWN, 100, 100);
        pad(MotionEvent.ACTION_MOVE, 100, 100);
        assertEquals("210,110", lastHover());
        // 5 mm right and 2.5 mm up: 46 px and 13 px.
        pad(MotionEvent.ACTION_MOVE, 131.5f, 84.25f);
        assertEquals("256,97", lastHover());

        mView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        mView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(List.of(MotionEvent.ACTION_DOWN + " 256,97",
                MotionEvent.ACTION_UP + " 256,97"), ShadowPageWebView.sTouches);
    }

    @Test
    public void cursorInEdgeMarginScrollsUntilItDriftsOut() {
        pad(MotionEvent.ACTION_DOWN, 0, 100);
        // 21.7 mm right puts the cursor at 430 px, 10 px into the 40 px margin.
        pad(MotionEvent.ACTION_MOVE, 137, 100);
        pad(MotionEvent.ACTION_UP, 137, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(mView.getScrollX() > 0);
        // Without a finger the cursor drifts 2 px a frame back out of the margin, and the
        // scrolling stops before the view's width.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int stopped = mView.getScrollX();
        assertTrue(stopped < 420);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(stopped, mView.getScrollX());
    }

    @Test
    public void activationCentresCursorOnCallersPadSize() {
        mView.setActive(false);
        mView.setPhysicalSize(80, 40);
        mView.setActive(true);
        Canvas canvas = new Canvas();
        mView.onDraw(canvas);
        // At the centre of the 420 x 220 px view.
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        assertEquals(210, drawn.getDrawnCircle(0).centerX, 0);
        assertEquals(110, drawn.getDrawnCircle(0).centerY, 0);
    }

    /** Runs the clock until a frame scrolls the page, and returns how far it scrolled. */
    private int nextFrameScroll() {
        int before = mView.getScrollX();
        for (int i = 0; i < 100 && mView.getScrollX() == before; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        return mView.getScrollX() - before;
    }

    @Test
    public void edgeScrollRunsOnceAFrameAndRestartsWithoutAcceleration() {
        // Frames come every 16 ms of the clock, as on a device.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        pad(MotionEvent.ACTION_DOWN, 0, 100);
        // Far right, in three events of one frame: the cursor is at the edge, at full speed.
        pad(MotionEvent.ACTION_MOVE, 400, 100);
        pad(MotionEvent.ACTION_MOVE, 500, 100);
        pad(MotionEvent.ACTION_MOVE, 600, 100);
        assertEquals(48, nextFrameScroll());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));

        // Back to the middle, where the scroll ends; 5 s later at the edge again, it starts anew.
        pad(MotionEvent.ACTION_MOVE, 450, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        pad(MotionEvent.ACTION_MOVE, 600, 100);
        assertEquals(48, nextFrameScroll());
    }

    @Test
    public void broadcastsChangeSettingsWhileResumed() throws Exception {
        mView.onResume();
        mActivity.sendBroadcast(new Intent("size").putExtra("w", 100f));
        mActivity.sendBroadcast(new Intent("cursor").putExtra("radius", 20));
        shadowOf(Looper.getMainLooper()).idle();
        pad(MotionEvent.ACTION_DOWN, 100, 100);
        // The pad is 100 mm wide now, so the cursor's 25 mm are a quarter of the 460 px; a 20 px
        // radius moves it 10 px right and down.
        pad(MotionEvent.ACTION_MOVE, 100, 100);
        assertEquals("105,120", lastHover());

        mView.onPause();
        mActivity.sendBroadcast(new Intent("cursor").putExtra("radius", 10));
        shadowOf(Looper.getMainLooper()).idle();
        pad(MotionEvent.ACTION_MOVE, 100, 100);
        assertEquals("105,120", lastHover());

        // Another app's broadcasts change nothing.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        shadowOf(mActivity.getPackageManager()).installPackage(other);
        mView.onResume();
        mActivity.createPackageContext(other.packageName, 0)
                .sendBroadcast(new Intent("cursor").putExtra("radius", 10));
        shadowOf(Looper.getMainLooper()).idle();
        pad(MotionEvent.ACTION_MOVE, 100, 100);
        assertEquals("105,120", lastHover());
        mView.onPause();
    }
}
