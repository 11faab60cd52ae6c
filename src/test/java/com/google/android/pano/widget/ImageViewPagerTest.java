/*
 * Tests ImageViewPager's paging by touchpad on a three-page adapter whose pages are plain Views,
 * with the pager measured and laid out at exactly 1000 by 500. swipe feeds the pager generic
 * motion events from pad device 1, which setUp registers through addTouchPad with 10 units a
 * millimetre. The test checks that a short swipe keeps the page, a long one moves forward, and a
 * reverse one moves back.
 */
package com.google.android.pano.widget;

import static com.google.android.pano.TestInput.touch;
import static com.google.android.pano.TestInput.addTouchPad;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageViewPagerTest {
    private ImageViewPager mPager;

    @Before
    public void setUp() {
        // The pad must be registered before any event names device 1.
        addTouchPad(1, "pad", 10);
        Activity activity = Robolectric.setupActivity(Activity.class);
        mPager = new ImageViewPager(activity);
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself, so identity is enough to match
                // them.
                return view == object;
            }
        });
        activity.setContentView(mPager);
        // Exact specs fix the page width at 1000, which the swipe distances below are measured
        // against.
        mPager.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        mPager.layout(0, 0, 1000, 500);
    }

    /** Swipes on the pad from x 500 to x 500 + distance in ten moves, 10 ms apart. */
    private void swipe(float distance) {
        // Events run from 0 ms through ten moves at 10 to 100 ms to the up at 110 ms.
        mPager.onGenericMotionEvent(touch(1, 0, MotionEvent.ACTION_DOWN, 500, 500));
        for (int i = 1; i <= 10; i++) {
            mPager.onGenericMotionEvent(
                    touch(1, i * 10, MotionEvent.ACTION_MOVE, 500 + distance * i / 10, 500));
        }
        mPager.onGenericMotionEvent(touch(1, 110, MotionEvent.ACTION_UP, 500 + distance, 500));
    }

    @Test
    public void longSwipeChangesPageShortOneDoesNot() {
        // 40 units, about 4 mm on this pad, is too short to turn the page.
        swipe(40);
        assertEquals(0, mPager.getCurrentItem());
        // The pad's direction is inverted: a swipe right drags the pages left, to the next one.
        swipe(300);
        assertEquals(1, mPager.getCurrentItem());
        // The same distance in reverse returns to page 0.
        swipe(-300);
        assertEquals(0, mPager.getCurrentItem());
    }
}
