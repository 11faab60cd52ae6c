/*
 * Sizes the first child image to fill whatever the layout's padding and second child leave along
 * the orientation axis, keeping its drawable's aspect ratio, then measures again with the new
 * size.
 */
package com.google.android.pano.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A LinearLayout whose first child is an image and whose second child is another view.
 * The image is resized, keeping its aspect ratio, to fill the space left over by the
 * second view within this layout's padding.
 */
public class ExpandableImageGroup extends LinearLayout {

    public ExpandableImageGroup(Context context) {
        super(context);
    }

    public ExpandableImageGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableImageGroup(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass yields the measured size of this layout and of the second child.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        ImageView image = (ImageView) getChildAt(0);
        View secondView = getChildAt(1);
        if (image != null) {
            LinearLayout.LayoutParams imageParams =
                (LayoutParams) image.getLayoutParams();
            Drawable drawable = image.getDrawable();

            // Without a drawable there is no aspect ratio, so the first measure stands.
            if (drawable == null) {
                return;
            }

            boolean isVertical = getOrientation() == LinearLayout.VERTICAL;

            // Space left for the image; the second child is subtracted only on the axis the layout
            // stacks along.
            float height = getMeasuredHeight() - getPaddingTop()
                    - getPaddingBottom()
                    - (isVertical ? secondView.getMeasuredHeight() : 0);
            float width = getMeasuredWidth() - getPaddingRight()
                    - getPaddingLeft()
                    - ((!isVertical) ? secondView.getMeasuredWidth() : 0);

            float drawableHeight = drawable.getIntrinsicHeight();
            float drawableWidth = drawable.getIntrinsicWidth();

            // The smaller fit wins so the image fits in both directions. Example: 300 × 200 free
            // for a 100 × 100 drawable gives min(200/100, 300/100) = 2, a 200 × 200 image.
            float ratio = Math.min(height / drawableHeight,
                    width / drawableWidth);

            // Skips the resize when the drawable already fits within 1% of its natural size.
            if (ratio > .99 && ratio < 1.01) {
                return;
            }

            // Fit the ratio
            width = drawableWidth * ratio + getPaddingLeft()
                    + getPaddingRight();
            height = drawableHeight * ratio + getPaddingTop()
                    + getPaddingBottom();

            imageParams.height = (int) (height);
            imageParams.width = (int) (width);

            image.setLayoutParams(imageParams);
            // FIT_END aligns the scaled drawable to the right and bottom of the image view.
            image.setScaleType(ImageView.ScaleType.FIT_END);

            // Re-measure now that we have adjusted the size.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
