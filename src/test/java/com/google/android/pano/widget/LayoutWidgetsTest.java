/*
 * Tests widgets that size themselves. Each view is measured with specs built by exactly, atMost
 * and UNSPECIFIED, and its result is read as a "WxH" string. AutoScaleImageView keeps its
 * drawable's aspect ratio along the side chosen by fitFor, and ConstrainedLinearLayout clamps its
 * size to its max attributes. ChildFocusLinearLayout calls its listener before and after a child
 * takes focus, and ExpandableImageGroup grows a square image into the space its second child
 * leaves.
 */
package com.google.android.pano.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.pano.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The layouts and image views that size themselves. */
@RunWith(RobolectricTestRunner.class)
public class LayoutWidgetsTest {
    private Activity mActivity;

    @Before
    public void setUp() {
        mActivity = Robolectric.setupActivity(Activity.class);
    }

    /**
     * The drawable has no shape; only its intrinsic size matters to measuring.
     */
    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    /**
     * An UNSPECIFIED spec ignores its size, so 0 here sets no limit.
     */
    private static final int UNSPECIFIED = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

    private static String measured(View view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void autoScaleImageFitsWidthOrHeightByAspectRatio() {
        AutoScaleImageView forWidth = new AutoScaleImageView(mActivity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fitFor, "width").build());
        forWidth.setImageDrawable(drawable(200, 100));
        // Fitting a width of 400 to the 2:1 drawable gives a height of 400 / 2 = 200.
        assertEquals("400x200", measured(forWidth, exactly(400), UNSPECIFIED));
        // The 200 that the aspect ratio gives is capped by AT_MOST 120.
        assertEquals("400x120", measured(forWidth, exactly(400), atMost(120)));
        // An exact height of 50 wins over the aspect ratio.
        assertEquals("400x50", measured(forWidth, exactly(400), exactly(50)));
        forWidth.setMaxHeight(150);
        // The width still takes all 400 allowed, while the height stops at the max of 150 instead
        // of the 200 the aspect ratio gives.
        assertEquals("400x150", measured(forWidth, atMost(400), UNSPECIFIED));

        AutoScaleImageView forHeight = new AutoScaleImageView(mActivity,
                Robolectric.buildAttributeSet().build());
        forHeight.setImageDrawable(drawable(200, 100));
        assertEquals("200x100", measured(forHeight, UNSPECIFIED, exactly(100)));
        assertEquals("150x100", measured(forHeight, atMost(150), exactly(100)));
        // Without a drawable it measures as an ImageView.
        forHeight.setImageDrawable(null);
        assertEquals("0x100", measured(forHeight, atMost(150), exactly(100)));
    }

    @Test
    public void constrainedLayoutClampsEachSpecMode() {
        ConstrainedLinearLayout layout = new ConstrainedLinearLayout(mActivity,
                Robolectric.buildAttributeSet()
                        .addAttribute(R.attr.panoMaxHeight, "100px")
                        .addAttribute(R.attr.panoMaxWidth, "300px")
                        .build());
        View child = new View(mActivity);
        child.setMinimumWidth(500);
        child.setMinimumHeight(500);
        layout.addView(child);
        // The child asks for 500 by 500, but the layout clamps it to the 300 by 100 maximum, even
        // under EXACTLY.
        assertEquals("300x100", measured(layout, exactly(500), exactly(500)));
        assertEquals("300x100", measured(layout, UNSPECIFIED, UNSPECIFIED));
        // Limits smaller than the maximum are kept: 200 by 50.
        assertEquals("200x50", measured(layout, atMost(200), atMost(50)));

        layout.setMaxWidth(-1);
        layout.setMaxHeight(0);
        // A max width of -1 leaves the width unclamped at the child's 500, while a max height of 0
        // clamps the height to 0.
        assertEquals("500x0", measured(layout, UNSPECIFIED, UNSPECIFIED));
    }

    @Test
    public void childFocusLayoutTellsListenerBeforeAndAfterFocusMoves() {
        ChildFocusLinearLayout layout = new ChildFocusLinearLayout(mActivity);
        View first = new View(mActivity);
        View second = new View(mActivity);
        first.setFocusable(true);
        second.setFocusable(true);
        layout.addView(first);
        layout.addView(second);
        mActivity.setContentView(layout);
        // Focus moves before the listener is set, so this first move is not recorded.
        first.requestFocus();
        List<String> heard = new ArrayList<String>();
        layout.setOnRequestChildFocusListener(
                new ChildFocusLinearLayout.OnRequestChildFocusListener() {
                    @Override
                    public void onBeforeRequestChildFocusListener(View parent, View child,
                            View focused) {
                        // Records whether focus is still on the first child and whether the child
                        // taking focus is the second.
                        heard.add("before " + (parent.findFocus() == first) + " "
                                + (child == second));
                    }

                    @Override
                    public void onRequestChildFocusListener(View parent, View child,
                            View focused) {
                        // Records whether focus has now reached the second child and whether the
                        // reported focused view is that child.
                        heard.add("after " + (parent.findFocus() == second) + " "
                                + (focused == second));
                    }
                });
        second.requestFocus();
        assertEquals(List.of("before true true", "after true true"), heard);
    }

    @Test
    public void expandableImageFillsSpaceSecondChildLeaves() {
        ExpandableImageGroup group = new ExpandableImageGroup(mActivity);
        ImageView image = new ImageView(mActivity);
        image.setImageDrawable(drawable(300, 300));
        View second = new View(mActivity);
        // The 300 by 300 layout params are overwritten by measuring, as the assertions below show.
        group.addView(image, new LinearLayout.LayoutParams(300, 300));
        group.addView(second, new LinearLayout.LayoutParams(100, 200));

        group.setOrientation(LinearLayout.VERTICAL);
        group.measure(exactly(600), exactly(600));
        // 600 x 400 is left: the square image grows to 400.
        assertEquals(400, image.getLayoutParams().width);
        assertEquals(400, image.getLayoutParams().height);

        group.setOrientation(LinearLayout.HORIZONTAL);
        group.measure(exactly(600), exactly(600));
        // 500 x 600 is left: the image grows to 500.
        assertEquals(500, image.getLayoutParams().width);
        assertEquals(500, image.getLayoutParams().height);
        // The image is also set to scale FIT_END.
        assertEquals(ImageView.ScaleType.FIT_END, image.getScaleType());
    }
}
