package com.google.android.pano.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.google.android.pano.R;

/** The height or width of this image will be locked to the defined view */
public class AutoScaleImageView extends ImageView {

  private static final String TAG = "AutoScaleImageView";
  private static final boolean DBG = false;

  public static final int FIT_FOR_HEIGHT = 0;
  public static final int FIT_FOR_WIDTH = 1;

  /**
   * FIT_FOR_HEIGHT takes the height from the spec and derives the width; FIT_FOR_WIDTH does the
   * reverse.
   */
  private int mFitFor = FIT_FOR_HEIGHT;

  public AutoScaleImageView(Context context, AttributeSet attrs) {
    super(context, attrs);

    initFromAttributes(context, attrs);
    // CENTER_CROP fills the measured box and crops the parts lost to rounding or clamping.
    setScaleType(ImageView.ScaleType.CENTER_CROP);
  }

  private void initFromAttributes(Context context, AttributeSet attrs) {
    TypedArray a = context.obtainStyledAttributes(attrs,
        R.styleable.AutoScaleImageView);

    mFitFor = a.getInt(R.styleable.AutoScaleImageView_fitFor, FIT_FOR_HEIGHT);

    a.recycle();
  }

  /**
   * We scale our content properly, but we don't want to appear larger than our
   * max size, and handle unspecifieds like Views usually do.
   */
  private int resolveAdjustedSize(int desiredSize, int maxSize, int measureSpec) {
    // Kept as desiredSize if the mode matches none of the cases.
    int result = desiredSize;
    int specMode = MeasureSpec.getMode(measureSpec);
    int specSize = MeasureSpec.getSize(measureSpec);
    switch (specMode) {
      case MeasureSpec.AT_MOST:
        // Respect AT_MOST value if that was what is called for by measure
        // spec.
        result = Math.min(Math.min(desiredSize, specSize), maxSize);
        break;
      case MeasureSpec.UNSPECIFIED:
        // Return minimum of desired width or maximum width
        result = Math.min(desiredSize, maxSize);
        break;
      case MeasureSpec.EXACTLY:
        // Return specified size
        result = specSize;
        break;
    }
    return result;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (getDrawable() != null) {
      int srcWidth = getDrawable().getIntrinsicWidth();
      int srcHeight = getDrawable().getIntrinsicHeight();
      // A zero dimension would divide by zero in the aspect ratio, so ImageView measures normally
      // instead.
      if (srcWidth != 0 && srcHeight != 0) {
        if (mFitFor == FIT_FOR_WIDTH) {
          // Spec size is used whatever the mode. Example: width 400 and a 200x100 drawable give a
          // height of 200, which is then clamped by the max height and height spec.
          int newWidth = MeasureSpec.getSize(widthMeasureSpec);
          int newHeight = (int) (newWidth * ((float) srcHeight / srcWidth));

          newHeight = resolveAdjustedSize(newHeight, getMaxHeight(), heightMeasureSpec);

          setMeasuredDimension(newWidth, newHeight);
        } else {
          int newHeight = MeasureSpec.getSize(heightMeasureSpec);
          int newWidth = (int) (newHeight * ((float) srcWidth / srcHeight));

          newWidth = resolveAdjustedSize(newWidth, getMaxWidth(), widthMeasureSpec);

          setMeasuredDimension(newWidth, newHeight);
        }
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }
}
