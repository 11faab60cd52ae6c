/*
 * Draws a seek indicator: two overlapping copies of one icon, the trailing copy clipped, slide
 * across the view with a stretched line behind them and a playback-rate label ahead of them, all
 * mirrored when the direction is left. Callers pass a position to updatePosition and a rate to
 * updatePlaybackRate. Each of these only stores targets and timestamps and asks for a redraw;
 * onDraw then advances the snap and rate animations from the elapsed clock. onMeasure must run
 * before drawing, because it computes the icon sizes and reserved label width that onDraw reads.
 * Focus selects the larger, more opaque active look.
 */
package com.google.android.pano.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import com.google.android.pano.R;

import java.text.DecimalFormat;

public class SeekButton extends View {

    /**
     * Level for the clipped icon copy. ClipDrawable levels run from 0 to 10000, so 8000 shows 80%
     * of its width, kept on the side given by the gravity chosen in updateDrawables.
     */
    public static final int CLIP_LEVEL = 8000;

    public static final int DIRECTION_RIGHT = 1;
    public static final int DIRECTION_LEFT = 2;
    /**
     * Selectors for setResource; each names which resource the passed id replaces.
     */
    public static final int RESOURCE_BUTTON_ICON = 0;
    public static final int RESOURCE_STRETCH_ICON = 1;
    public static final int RESOURCE_TEXT_COLOR = 2;
    public static final int RESOURCE_ALPHA = 3;
    public static final int RESOURCE_ALPHA_ACTIVE = 4;
    public static final int RESOURCE_TEXT_SIZE = 5;

    public static final int SEEK_ALPHA_DEFAULT = 102;
    public static final int SEEK_ALPHA_ACTIVE = 255;
    public static final float ICON_OVERLAP = .1f;

    protected static final float INACTIVE_SCALE_DEFAULT = 0.73f;

    protected static final int WIDTH_ICON_MUTLIPLIER = 4;

    /**
     * Sample label measured in onMeasure to reserve a fixed text width, so the reserved space is
     * the same whatever label is drawn later.
     */
    protected static final String MEASURE_DUMMY_TEXT = "125.5x";

    /**
     * State of the rate-change animation, which picks the way the icons flow in
     * drawSeekIconAnimating; a start time of -1 marks no animation running.
     */
    protected static final int ANIMATION_NONE = 0;
    protected static final int ANIMATION_INCREASING = 1;
    protected static final int ANIMATION_DECREASING = 2;
    protected static final float ANIMATION_DISTANCE_SCALE = 1.0f;
    protected static final float ANIMATION_HEIGHT_SCALE = .5f;
    protected static final int ANIMATION_DURATION_MS = 500; // ms
    protected int mAnimationState = ANIMATION_NONE;
    protected long mAnimationStartTime = -1;

    /**
     * Position changes smaller than this jump at once; larger ones glide over
     * SNAP_ANIMATION_DURATION_MS in onDraw.
     */
    protected static final float MIN_SNAP_DISTANCE = .05f;
    protected float mPosition = 0f;
    protected float mTargetPosition = 0f;
    protected long mStartSnapTime = 0;
    protected static final int SNAP_ANIMATION_DURATION_MS = 150; // ms

    protected Drawable mSeek;
    protected ClipDrawable mClippedSeek;
    protected int mSeekRes;
    protected int mSeekAlpha;
    protected int mSeekActiveAlpha;
    /**
     * Fraction of the active icon size used when the view lacks focus; it is applied in onMeasure.
     */
    protected float mInactiveScale;

    protected Drawable mStretch;
    protected int mStretchRes;

    protected int mDirection;
    protected Resources mRes;

    protected int mStretchRange;
    protected float mRate = 1f;
    protected String mDisplayRate = null;

    protected DecimalFormat mRateFormat = new DecimalFormat("#.#");

    protected Paint mTextPaint = new Paint();
    protected int mTextColor;
    protected float mTextSize;
    protected int mTextPadding;
    private float mMaxTextWidth;

    /**
     * Scratch rectangle reused for the bounds of every drawable in a draw pass, so each use sets
     * the edges it needs before setBounds.
     */
    protected Rect mRect = new Rect();

    /**
     * Width of the full icon pair, twice the drawable's intrinsic width, scaled in onMeasure to
     * the measured height.
     */
    private int mIconWidth;

    private int mIconHeight;

    private int mInactiveIconWidth;
    private int mInactiveIconHeight;

    public SeekButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRes = context.getResources();
        initDefaults();
        if (attrs != null) {
            initFromAttributes(context, attrs);
        }
    }

    /**
     * Replaces one resource by selector and ignores unknown selectors. Icon ids are compared
     * before all drawables are reloaded, while color, alpha and size are read from resources on
     * every call.
     */
    public void setResource(int which, int resId) {
        switch (which) {
            case SeekButton.RESOURCE_BUTTON_ICON:
                if (mSeekRes != resId) {
                    mSeekRes = resId;
                    updateDrawables();
                    postInvalidate();
                }
                break;
            case SeekButton.RESOURCE_STRETCH_ICON:
                if (mStretchRes != resId) {
                    mStretchRes = resId;
                    updateDrawables();
                    postInvalidate();
                }
                break;
            case SeekButton.RESOURCE_TEXT_COLOR:
                int color = mRes.getColor(resId);
                if (mTextColor != color) {
                    mTextColor = color;
                    mTextPaint.setColor(color);
                    postInvalidate();
                }
                break;
            case SeekButton.RESOURCE_ALPHA:
                // Only the low byte of the integer is kept, so the alpha lands in 0..255.
                int alpha = mRes.getInteger(resId) & 0xFF;
                setButtonAlpha(alpha);
                break;
            case SeekButton.RESOURCE_ALPHA_ACTIVE:
                int activeAlpha = mRes.getInteger(resId) & 0xFF;
                setButtonActiveAlpha(activeAlpha);
                break;
            case SeekButton.RESOURCE_TEXT_SIZE:
                float textSize = mRes.getDimension(resId);
                if (mTextSize != textSize) {
                    mTextSize = textSize;
                    mTextPaint.setTextSize(textSize);
                    // The label width reserved for it is measured again.
                    requestLayout();
                    postInvalidate();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stores the inactive alpha, masked to 0..255, and redraws only when the value passed differs
     * from the stored one.
     */
    public void setButtonAlpha(int alpha) {
        if (mSeekAlpha != alpha) {
            mSeekAlpha = alpha & 0xFF;
            postInvalidate();
        }
    }

    public void setButtonActiveAlpha(int activeAlpha) {
        if (mSeekActiveAlpha != activeAlpha) {
            mSeekActiveAlpha = activeAlpha & 0xFF;
            postInvalidate();
        }
    }

    /**
     * Only the field changes; the clip gravity and text alignment chosen in updateDrawables stay
     * as they were until that method runs again.
     */
    public void setDirection(int direction) {
        mDirection = direction;
    }

    /**
     * Jumps straight to positions within MIN_SNAP_DISTANCE and otherwise sets a target that onDraw
     * glides toward. The snap timer starts only when no glide is running, so a target moved
     * mid-glide keeps the first start time. Example: at 0.2, updatePosition(0.5) starts the timer,
     * while updatePosition(0.23) sets both fields to 0.23 at once.
     */
    public void updatePosition(float position) {
        final float distToPosition = Math.abs(position - mPosition);
        if (mTargetPosition == mPosition && distToPosition > MIN_SNAP_DISTANCE) {
            mStartSnapTime = SystemClock.elapsedRealtime();
        }
        mTargetPosition = position;
        if (distToPosition < MIN_SNAP_DISTANCE) {
            mPosition = mTargetPosition;
        }
        postInvalidateOnAnimation();
    }

    /**
     * A rate of 0 or 1 stops the icon flow, a lower rate runs it decreasing and a higher one
     * increasing. A repeated change in the same direction keeps the running start time. The label
     * passed in replaces the old one on every call, even when it is null.
     */
    public void updatePlaybackRate(float rate, String displayRate) {
        mDisplayRate = displayRate;
        if (mRate != rate) {
            if (rate == 0 || rate == 1) {
                mAnimationState = ANIMATION_NONE;
                mAnimationStartTime = -1;
            } else {
                long currTime = SystemClock.elapsedRealtime();
                if (mRate > rate) { // Slowing down
                    if (mAnimationState != ANIMATION_DECREASING) {
                        // Example: 200 ms into an increasing run, the start moves back to 300 ms
                        // ago, so the decreasing run begins at fraction 0.6, which mirrors the old
                        // 0.4 because the in and out roles swap.
                        if (mAnimationState == ANIMATION_INCREASING) {
                            // switching directions so reset time to properly
                            // match the second animation cycle.
                            mAnimationStartTime = currTime -
                                    (ANIMATION_DURATION_MS - (currTime - mAnimationStartTime));
                        } else {
                            mAnimationStartTime = currTime;
                        }
                    }
                    mAnimationState = ANIMATION_DECREASING;
                } else {
                    if (mAnimationState != ANIMATION_INCREASING) {
                        // Same mirroring of the elapsed time as in the slowing-down branch.
                        if (mAnimationState == ANIMATION_DECREASING) {
                            // switching directions so reset time to properly
                            // match the second animation cycle.
                            mAnimationStartTime = currTime -
                                    (ANIMATION_DURATION_MS - (currTime - mAnimationStartTime));
                        } else {
                            mAnimationStartTime = currTime;
                        }
                    }
                    mAnimationState = ANIMATION_INCREASING;
                }
            }
            mRate = rate;
            postInvalidate();
        }

        // With no label given for a rate other than 0 or 1, one is formatted with at most one
        // decimal: 1.5 gives "1.5x" and 2 gives "2x".
        if (mDisplayRate == null && rate != 0 && rate != 1) {
            mDisplayRate = mRateFormat.format(rate) + "x";
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int w = getWidth();
        final int h = getHeight();

        // Focus picks the icon width used in the layout math here and the alpha below.
        boolean active = isActive();
        int iconWidth = active ? mIconWidth : mInactiveIconWidth;
        // Centre of the icon pair at position 0: half the icon width in from the leading padding
        // edge, counted from the right edge when the direction is left.
        int stretchXStart = iconWidth / 2;
        if (mDirection == DIRECTION_RIGHT) {
            stretchXStart += getPaddingLeft();
        } else {
            stretchXStart += getPaddingRight();
            stretchXStart = getWidth() - stretchXStart;
        }
        // Track length left after padding, the reserved label width and one icon width, so
        // position 1 puts the centre this far past stretchXStart. Example: width 400, no padding,
        // label 50 and icon 50 give 300, and position 0.5 going right puts the centre at 25 + 150
        // = 175.
        int stretchableWidth =
                (int) (w - getPaddingLeft() - getPaddingRight() - mMaxTextWidth - iconWidth);
        int directionMult = 1;
        if (mDirection == DIRECTION_LEFT) {
            directionMult = -1;
        }
        // Each frame covers the elapsed fraction of the snap duration of the remaining gap: at 75
        // ms the fraction is 0.5, so half the gap is covered. At 150 ms the position lands
        // exactly, and frames are requested until then.
        if (mPosition != mTargetPosition) {
            float snapFraction = (SystemClock.elapsedRealtime() - mStartSnapTime) / (float)
                    SNAP_ANIMATION_DURATION_MS;
            if (snapFraction >= 1.0f) {
                mPosition = mTargetPosition;
            } else {
                mPosition += (mTargetPosition - mPosition) * snapFraction;
                postInvalidateOnAnimation();
            }
        }
        int stretchX = stretchXStart + (int) (directionMult * stretchableWidth * mPosition);

        // overlap is 5% of the icon width, and iconOffset is half the width minus that. Example:
        // width 100 gives overlap 5 and iconOffset 45, so each half spans 50 pixels and the two
        // halves share 10 pixels around the centre.
        int overlap = (int) (iconWidth * ICON_OVERLAP / 2.0f);
        int iconOffset = (iconWidth / 2) - overlap;
        int alpha = active ? mSeekActiveAlpha : mSeekAlpha;
        // The stretch line is centred vertically and runs from the leading padding edge to the
        // outer edge of the trailing icon half; it is skipped at position 0 or below.
        if (mPosition > 0) {
            int stretchHeight = mStretch.getIntrinsicHeight();
            mRect.top = h / 2 - stretchHeight / 2;
            mRect.bottom = h / 2 + stretchHeight / 2;
            if (mDirection == DIRECTION_LEFT) {
                mRect.left = stretchX + iconOffset;
                mRect.right = w - getPaddingRight();
            } else {
                mRect.left = getPaddingLeft();
                mRect.right = stretchX - iconOffset;
            }
            mStretch.setAlpha(alpha);
            mStretch.setBounds(mRect);
            mStretch.draw(canvas);
        }
        // Both icon drawables take the focus-dependent alpha. The animated path overrides mSeek's
        // alpha for each icon, and mClippedSeek is used only in the static path.
        mSeek.setAlpha(alpha);
        mClippedSeek.setAlpha(alpha);
        // The static pair is drawn only when no rate animation is running or one has just
        // finished.
        if (!drawSeekIconAnimating(canvas, stretchX, overlap, iconOffset)) {
            drawSeekIcon(canvas, stretchX, overlap, iconOffset);
        }
        if (mDisplayRate != null) {
            // The label starts one padding past the outer edge of the leading icon half. The text
            // alignment set in updateDrawables makes it grow away from the icon in either
            // direction.
            int textX = stretchX;
            if (mDirection == DIRECTION_LEFT) {
                textX -= (mTextPadding + iconOffset);
            } else {
                textX += (mTextPadding + iconOffset);
            }
            Paint.FontMetrics fm = mTextPaint.getFontMetrics();
            // Places the baseline so the font's top-to-bottom box is centred on the view's
            // vertical middle.
            int textY =  (int)(-fm.top - ((fm.bottom - fm.top) / 2f) + h / 2);

            canvas.drawText(mDisplayRate, textX, textY, mTextPaint);
        }
    }

    /**
     * Returns true if an effect was drawn.
     */
    private boolean drawSeekIconAnimating(
            Canvas canvas, int stretchX, int overlap, int iconOffset) {
        if (mAnimationState == ANIMATION_NONE) {
            return false;
        }
        // Elapsed fraction of ANIMATION_DURATION_MS. Once it reaches 1, the state resets and false
        // lets the static pair draw in the same frame.
        float position = SystemClock.elapsedRealtime() - mAnimationStartTime;
        position = position / ANIMATION_DURATION_MS;
        if (position >= 1.0f) {
            mAnimationState = ANIMATION_NONE;
            mAnimationStartTime = -1;
            return false;
        }
        // Distances use the active icon size even when unfocused. offsetIn falls from one icon
        // width to 0 while offsetOut rises from 0 to it, and the middle icon shifts by iconOffset
        // minus overlap.
        int animationOffsetIn = (int)
                (mIconWidth * ANIMATION_DISTANCE_SCALE * (1 - position));
        int animationOffsetOut =
                (int) (mIconWidth * ANIMATION_DISTANCE_SCALE * position);
        int animationSecondaryOffset = (int) ((iconOffset - overlap) * position);
        // Height insets that scale an icon between half and full height. With height 60, the
        // incoming inset is 15 at fraction 0 (30 pixels tall) and 0 at fraction 1; the outgoing
        // inset runs the other way.
        int animationHeightOffsetIn = (int)
                ((mIconHeight -
                 mIconHeight * (ANIMATION_HEIGHT_SCALE * position +
                                (1.0f - ANIMATION_HEIGHT_SCALE))) / 2.0f);
        int animationHeightOffsetOut = (int)
                ((mIconHeight -
                 mIconHeight *
                        (ANIMATION_HEIGHT_SCALE * (1 - position) +
                                (1.0f - ANIMATION_HEIGHT_SCALE))) / 2.0f);
        // Incoming icons fade in with this alpha and outgoing ones fade out with its complement.
        int alpha = (int) (position * 255);

        // First icon: an increasing run slides it into the trailing half's slot, growing and
        // fading in; a decreasing run moves it back out of that slot, shrinking and fading out.
        int offset = mAnimationState == ANIMATION_INCREASING ?
                animationOffsetIn : animationOffsetOut;
        if (mDirection == DIRECTION_LEFT) {
            mRect.left = stretchX - overlap + offset;
            mRect.right = stretchX + iconOffset + offset;
        } else {
            mRect.left = stretchX - iconOffset - offset;
            mRect.right = stretchX + overlap - offset;
        }
        offset = mAnimationState == ANIMATION_INCREASING ?
                animationHeightOffsetIn : animationHeightOffsetOut;
        mRect.top = getPaddingTop() + offset;
        mRect.bottom = getPaddingTop() + mIconHeight - offset;

        mSeek.setAlpha(mAnimationState == ANIMATION_INCREASING ? alpha : 255 - alpha);
        mSeek.setBounds(mRect);
        mSeek.draw(canvas);

        // Middle icon at full size and opacity. The branch picks its start slot so it moves
        // forward when increasing and backward when decreasing, in either direction.
        if ((mDirection == DIRECTION_LEFT && mAnimationState == ANIMATION_INCREASING) ||
            (mDirection == DIRECTION_RIGHT && mAnimationState == ANIMATION_DECREASING)) {
            mRect.left = stretchX - overlap - animationSecondaryOffset;
            mRect.right = stretchX + iconOffset - animationSecondaryOffset;
        } else {
            mRect.left = stretchX - iconOffset + animationSecondaryOffset;
            mRect.right = stretchX + overlap + animationSecondaryOffset;
        }

        mRect.top = getPaddingTop();
        mRect.bottom = getPaddingTop() + mIconHeight;

        mSeek.setAlpha(255);
        mSeek.setBounds(mRect);
        mSeek.draw(canvas);

        // Third icon: an increasing run moves it forward out of the leading half's slot, shrinking
        // and fading out; a decreasing run brings it there from ahead, growing and fading in.
        offset = mAnimationState == ANIMATION_INCREASING ?
                animationOffsetOut : animationOffsetIn;
        if (mDirection == DIRECTION_LEFT) {
            mRect.left = stretchX - iconOffset - offset;
            mRect.right = stretchX + overlap - offset;
        } else {
            mRect.left = stretchX - overlap + offset;
            mRect.right = stretchX + iconOffset + offset;
        }
        offset = mAnimationState == ANIMATION_INCREASING ?
                animationHeightOffsetOut : animationHeightOffsetIn;
        mRect.top = getPaddingTop() + offset;
        mRect.bottom = getPaddingTop() + mIconHeight - offset;

        mSeek.setAlpha(mAnimationState == ANIMATION_INCREASING ? 255 - alpha : alpha);
        mSeek.setBounds(mRect);
        mSeek.draw(canvas);
        // Keeps frames coming until the fraction reaches 1.
        postInvalidateOnAnimation();
        return true;
    }

    /**
     * Static pair: the clipped copy sits on the trailing side and the full copy on the leading
     * side.
     */
    private void drawSeekIcon(Canvas canvas, int stretchX, int overlap, int iconOffset) {
        boolean isActive = isActive();
        int iconHeight;
        if (isActive) {
            iconHeight = mIconHeight;
        } else {
            iconHeight = mInactiveIconHeight;
        }
        int topOffset;
        if (isActive) {
            topOffset = 0;
        } else {
            // Unfocused icons are centred within the active height: 60 against 43 gives a top
            // offset of 8.
            topOffset = (mIconHeight - mInactiveIconHeight) / 2;
        }

        if (mDirection == DIRECTION_LEFT) {
            mRect.left = stretchX - overlap;
            mRect.right = stretchX + iconOffset;
        } else {
            mRect.left = stretchX - iconOffset;
            mRect.right = stretchX + overlap;
        }
        mRect.top = getPaddingTop() + topOffset;
        mRect.bottom = mRect.top + iconHeight;
        mClippedSeek.setBounds(mRect);
        mClippedSeek.draw(canvas);

        if (mDirection == DIRECTION_LEFT) {
            mRect.left = stretchX - iconOffset;
            mRect.right = stretchX + overlap;
        } else {
            mRect.left = stretchX - overlap;
            mRect.right = stretchX + iconOffset;
        }
        mSeek.setBounds(mRect);
        mSeek.draw(canvas);
    }

    private boolean isActive() {
        return hasFocus();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth;
        int desiredHeight;

        // The icon spans two copies of the drawable side by side, hence twice the intrinsic width.
        mIconWidth = mSeek.getIntrinsicWidth() * 2;
        mIconHeight = mSeek.getIntrinsicHeight();

        mMaxTextWidth = mTextPaint.measureText(MEASURE_DUMMY_TEXT);
        float maxTextHeight = mTextPaint.getFontMetrics().bottom -
                mTextPaint.getFontMetrics().top;

        // Room for four icon widths plus horizontal padding and the sample label; the height fits
        // the icon plus vertical padding or the text, whichever is taller.
        desiredWidth = (int) (mIconWidth * WIDTH_ICON_MUTLIPLIER + getPaddingLeft() +
                getPaddingRight() + mMaxTextWidth);
        desiredHeight = (int) Math.max(mIconHeight + getPaddingTop() + getPaddingBottom(),
                maxTextHeight);

        int width;
        int height;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        //Measure Width
        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                //Must be this size
                width = widthSize;
                break;
            case MeasureSpec.AT_MOST:
                //Can't be bigger than...
                width = Math.min(desiredWidth, widthSize);
                break;
            case MeasureSpec.UNSPECIFIED:
                width = desiredWidth;
            // UNSPECIFIED falls through to default, which gives the same desired width.
            default:
                width = desiredWidth;
        }

        //Measure Height
        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                //Must be this size
                height = heightSize;
                break;
            case MeasureSpec.AT_MOST:
                //Can't be bigger than...
                height = Math.min(desiredHeight, heightSize);
                break;
            case MeasureSpec.UNSPECIFIED:
            default:
                //Be whatever you want
                height = desiredHeight;
        }

        // The icon is scaled uniformly so its height equals the measured view height, and the
        // compound assignment truncates back to int. Example: a 40x30 drawable gives 80x30; height
        // 60 gives scale 2 and 160x60, and the 0.73 inactive scale then gives 116x43.
        if (mIconHeight != height) {
            float scale = (float) height / (float) mIconHeight;

            mIconHeight *= scale;
            mIconWidth *= scale;
        }

        mInactiveIconHeight = (int)(mIconHeight * mInactiveScale);
        mInactiveIconWidth = (int)(mIconWidth * mInactiveScale);
        //MUST call this
        setMeasuredDimension(width, height);
    }

    /**
     * Loads the drawables here, so onMeasure and onDraw have them even when no XML attributes are
     * given.
     */
    protected void initDefaults() {
        mTextSize = mRes.getDimension(R.dimen.playback_rate_text_size);
        mTextColor = mRes.getColor(R.color.text_primary_color_half_alpha);
        mTextPadding = (int) mRes.getDimension(R.dimen.playback_rate_text_padding);
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTextPaint.setAntiAlias(true);

        mSeekRes = R.drawable.ic_playback_scrub_fwd;
        mStretchRes = R.drawable.ic_playback_scrubber_line;

        mSeekAlpha = SEEK_ALPHA_DEFAULT;
        mSeekActiveAlpha = SEEK_ALPHA_ACTIVE;
        mDirection = DIRECTION_RIGHT;
        mInactiveScale = INACTIVE_SCALE_DEFAULT;

        updateDrawables();
    }

    /**
     * Reads overrides from the SeekButton styleable; the drawables reload only when a setting they
     * depend on has changed.
     */
    protected void initFromAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekButton);

        boolean updateDrawables = false;
        mSeekAlpha = a.getInt(R.styleable.SeekButton_seekAlpha, SEEK_ALPHA_DEFAULT);
        mSeekActiveAlpha = a.getInt(R.styleable.SeekButton_seekActiveAlpha, SEEK_ALPHA_ACTIVE);
        mDirection = a.getInt(R.styleable.SeekButton_seekDirection, DIRECTION_RIGHT);
        // Clip gravity and text alignment follow the direction.
        updateDrawables = mDirection != DIRECTION_RIGHT;

        if (a.hasValue(R.styleable.SeekButton_seekIcon)) {
            mSeekRes = a.getResourceId(R.styleable.SeekButton_seekIcon,
                    R.drawable.ic_playback_scrub_fwd);
            updateDrawables = true;
        }
        if (a.hasValue(R.styleable.SeekButton_seekStretchIcon)) {
            mStretchRes = a.getResourceId(R.styleable.SeekButton_seekStretchIcon,
                    R.drawable.ic_playback_scrubber_line);
            updateDrawables = true;
        }
        if (a.hasValue(R.styleable.SeekButton_seekTextColor)) {
            mTextColor = a.getColor(R.styleable.SeekButton_seekTextColor, mTextColor);
            mTextPaint.setColor(mTextColor);
        }
        if (a.hasValue((R.styleable.SeekButton_seekTextSize))) {

            mTextSize = a.getDimension(R.styleable.SeekButton_seekTextSize, mTextSize);
            mTextPaint.setTextSize(mTextSize);
        }

        if (a.hasValue((R.styleable.SeekButton_inactiveScale))) {
            mInactiveScale = a.getFloat(R.styleable.SeekButton_inactiveScale, mInactiveScale);
            updateDrawables = true;
            // Recompute the inactive icon size from the new scale.
            mInactiveIconHeight = (int)(mIconHeight * mInactiveScale);
            mInactiveIconWidth = (int)(mIconWidth * mInactiveScale);
        }
        if (updateDrawables) {
            updateDrawables();
        }
    }

    /**
     * For either direction, the label grows away from the icon and the clipped copy keeps the 80%
     * on its trailing side.
     */
    protected void updateDrawables() {
        mTextPaint.setTextAlign(mDirection == DIRECTION_LEFT ? Paint.Align.RIGHT : Paint.Align.LEFT);
        mSeek = mRes.getDrawable(mSeekRes);
        mClippedSeek = new ClipDrawable(mSeek, mDirection == DIRECTION_RIGHT ?
                Gravity.LEFT : Gravity.RIGHT,
                ClipDrawable.HORIZONTAL);
        mClippedSeek.mutate();
        // mSeek is loaded again after wrapping, so the full copy is a separate Drawable object
        // from the one inside the clip and keeps its own bounds.
        mSeek = mRes.getDrawable(mSeekRes);
        mClippedSeek.setLevel(CLIP_LEVEL);
        mStretch = mRes.getDrawable(mStretchRes);
    }
}
