/*
 * A LinearLayout whose measure specs are capped by optional maximum height and width before
 * LinearLayout measures its children. The caps come from attributes or setters. A negative value,
 * the default -1, means no cap on that axis. The setters request a new layout so that a changed
 * cap takes effect.
 */
package com.google.android.pano.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.google.android.pano.R;

/**
 *  A layout with configurable maximum height and width.
 */
public class ConstrainedLinearLayout extends LinearLayout {

  /**
   * -1 marks no limit; onMeasure only constrains an axis when its value is zero or more.
   */
  private int mMaxHeight = -1;
  private int mMaxWidth = -1;

  public ConstrainedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    if (attrs != null) {
      initFromAttributes(context, attrs);
    }
  }

  public ConstrainedLinearLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ConstrainedLinearLayout(Context context) {
    this(context, null, 0);
  }

  public int getMaxHeight() {
    return mMaxHeight;
  }

  public int getMaxWidth() {
    return mMaxWidth;
  }

  public void setMaxHeight(int height) {
    mMaxHeight = height;
    requestLayout();
  }

  public void setMaxWidth(int width) {
    mMaxWidth = width;
    requestLayout();
  }

  private void initFromAttributes(Context context, AttributeSet attrs) {
    TypedArray a = context.obtainStyledAttributes(attrs,
        R.styleable.ConstrainedLinearLayout);

    // A missing attribute yields -1, so that axis stays unconstrained.
    mMaxHeight = a.getDimensionPixelSize(
        R.styleable.ConstrainedLinearLayout_panoMaxHeight, -1);
    mMaxWidth = a.getDimensionPixelSize(
        R.styleable.ConstrainedLinearLayout_panoMaxWidth, -1);

    a.recycle();

  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int desiredWidthMeasureSpec, desiredHeightMeasureSpec;
    // Each axis is checked on its own, so one cap can be set without the other.
    if (mMaxHeight >= 0) {
      desiredHeightMeasureSpec = constrainSpec(heightMeasureSpec, mMaxHeight);
    } else {
      desiredHeightMeasureSpec = heightMeasureSpec;
    }
    if (mMaxWidth >= 0) {
      desiredWidthMeasureSpec = constrainSpec(widthMeasureSpec, mMaxWidth);
    } else {
      desiredWidthMeasureSpec = widthMeasureSpec;
    }
    super.onMeasure(desiredWidthMeasureSpec, desiredHeightMeasureSpec);
  }

  /**
   * UNSPECIFIED becomes AT_MOST maxSize, so content cannot grow past the cap. EXACTLY and AT_MOST
   * keep their mode and only shrink: EXACTLY 500 with a max of 300 gives EXACTLY 300, while
   * AT_MOST 200 stays AT_MOST 200.
   */
  private int constrainSpec(int measureSpec, int maxSize) {
    int mode = MeasureSpec.getMode(measureSpec);
    int size = MeasureSpec.getSize(measureSpec);
    if (mode == MeasureSpec.UNSPECIFIED) {
      mode = MeasureSpec.AT_MOST;
      size = maxSize;
    } else if (size > maxSize) {
      size = maxSize;
    }
    return MeasureSpec.makeMeasureSpec(size, mode);
  }
}
