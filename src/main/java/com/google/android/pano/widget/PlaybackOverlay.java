package com.google.android.pano.widget;

import android.animation.Animator;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.pano.R;
import com.google.android.pano.util.TouchNavGestureDetector;

/**
 * PlaybackOverlay is a view used in conjunction with a video view for displaying metadata and
 * customizable control buttons.
 */
public class PlaybackOverlay extends FrameLayout implements AbsControlsView.Listener {
    private static final int MSG_HIDE_CONTROLS = 101;

    /**
     * Length of both the fade-in and the fade-out.
     */
    private static final int CONTROLS_ANIMATION_DURATION_MS = 500;
    /**
     * Delay before an auto-hide, counted from the last time the timer was armed.
     */
    private static final int SHOW_CONTROLS_DURATION_MS = 3000;

    private static final int ANIMATION_NONE = 0;
    private static final int ANIMATION_FADE_IN = 1;
    private static final int ANIMATION_FADE_OUT = 2;

    /**
     * Interface definition for a callback to be invoked when the overlay is shown or hidden.
     */
    public interface Listener {
        /** Called when the overlay is shown */
        void onOverlayShown();

        /** Called when the overlay is hidden */
        void onOverlayHidden();
    }

    protected MetadataView mMetadataFrame;
    protected ScrollAdapterView mControlsView;
    protected View mErrorView;
    protected TextView mErrorTextView;
    protected ImageView mBackground;
    protected Listener mListener;

    protected int mMetaBgRes;
    protected int mControlsBgRes;
    protected int mErrorIconRes;
    protected boolean mShowMeta;

    protected PlaybackHeaderTransform mHeaderTransform;

    private Handler mHandler;

    private TouchNavGestureDetector.OnGestureListener mGestureListener =
            new TouchNavGestureDetector.OnGestureListener() {
                public boolean onScroll(MotionEvent e1, MotionEvent e2,
                        float vX, float vY) {
                    // if the scroll is mostly horizontal, send a
                    // horizontal scroll
                    View v = mControlsView.getSelectedExpandedView();
                    if ((v != null) && (v instanceof AbsControlsView)) {
                        AbsControlsView controlsView = (AbsControlsView) v;
                        if (controlsView.handlesHorizontalGestures()) {
                            float diffX = e2.getX() - e1.getX();
                            float diffY = e2.getY() - e1.getY();
                            // if the most of the motion is horizontal or the drag is continuing
                            // and the scroll hasn't ended
                            if ((Math.abs(diffX) > Math.abs(diffY) || mHorizontalLocked)) {
                                // send a horizontal scroll event
                                if (controlsView.onHorizontalScroll(e1, e2, vX, vY)) {
                                    // The lock is set only when the controls view accepted the
                                    // scroll. From then on, later scrolls are forwarded even if
                                    // mostly vertical, until ACTION_UP or ACTION_CANCEL clears the
                                    // lock.
                                    mHorizontalLocked = true;
                                    return true;
                                }
                            }
                        }
                    }
                    // do not handle the scroll
                    return false;
                }

                public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
                    // if the fling is mostly horizontal, send a
                    // horizontal fling
                    View v = mControlsView.getSelectedExpandedView();
                    if ((v != null) && (v instanceof AbsControlsView)) {
                        AbsControlsView controlsView = (AbsControlsView) v;
                        if (controlsView.handlesHorizontalGestures()) {
                            // if the most of the motion is horizontal or the drag is continuing
                            // and the scroll hasn't ended
                            if (Math.abs(vX) > Math.abs(vY) || mHorizontalLocked) {
                                // send the horizontal fling event
                                return controlsView.onHorizontalFling(e1, e2, vX, vY);
                            }
                        }
                    }
                    return false;
                }

                public boolean onDown(MotionEvent motionEvent) {
                    // Returning false from onDown leaves down events unconsumed, so children still
                    // receive them.
                    return false;
                }
            };

    // Has the user started an horizontal scroll
    protected boolean mHorizontalLocked = false;
    private boolean mSeenDown = false;

    // is the view currently being interacted with
    private boolean mViewIsActive = false;

    /*
     * Reference to the view that had focus before hiding, restored when shown again
     */
    private View mFocusedView;

    // do we hide this view after a while
    private boolean mAutoHideAfterShow;

    private int mAnimationState = ANIMATION_NONE;

    /**
     * Field initializers run in textual order after super(), so getContext() is already set and
     * mGestureListener, declared above, is non-null here. Moving this field above the listener
     * would pass null.
     */
    protected TouchNavGestureDetector mGestureDetector =
            new TouchNavGestureDetector(getContext(), mGestureListener);

    public PlaybackOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);

        // set up default values
        initDefaults();
        // set up any custom attributes used in the view, defaulting to those from initDefaults
        initFromAttributes(context, attrs);

        // With no Looper argument, the Handler binds to the constructing thread's looper. Hide
        // messages and posted metadata updates therefore run on that thread.
        mHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                boolean handled = false;
                switch (msg.what) {
                    case MSG_HIDE_CONTROLS:
                        hideOverlay();
                        handled = true;
                        break;
                }
                return handled;
            }
        });
    }

    /**
     * Sets the scroll adapter for the button row of the control, to define available buttons for a
     * specific media stream.
     *
     * @param scrollAdapter the adapter for the bottom row buttons
     */
    public void setScrollAdapter(ScrollAdapter scrollAdapter) {
        mControlsView.setAdapter(scrollAdapter);
    }

    /**
     * Gets the adapter view for the button row of the control.
     *
     * @return the adapter view
     */
    public ScrollAdapterView getAdapterView() {
        return mControlsView;
    }

    /**
     * Sets the listener for overlay events like showing and hiding.
     *
     * @param listener the listener
     */
    public void setListener(PlaybackOverlay.Listener listener) {
        mListener = listener;
    }

    /**
     * Set metadata to be shown in control overlay
     *
     * @param metadata metadata information
     * @param useArtForBackground if true, use artwork for background
     */
    public void setMetadata(final MetadataView.MetadataHolder metadata,
            final boolean useArtForBackground) {
        setMetadata(metadata, useArtForBackground, true);
    }

    /**
     * Set metadata to be shown in control overlay
     *
     * @param metadata metadata information
     * @param useArtForBackground if true, use artwork for background
     * @param showIfChanged should the overlay show if the new metadata is different from the
     *            current
     */
    public void setMetadata(final MetadataView.MetadataHolder metadata,
            final boolean useArtForBackground, final boolean showIfChanged) {
        // determine if the metadata has changed
        final boolean changed = mMetadataFrame.setMetadata(metadata, !useArtForBackground);

        Runnable setMetadata = new Runnable() {
            public void run() {
                // if we should use the artwork for the background do so
                if (useArtForBackground && (metadata.artwork != null)) {
                    mBackground.setImageBitmap(metadata.artwork);
                } else {
                    mBackground.setImageBitmap(null);
                }

                // don't show the overlay for a repeated metadata
                if (changed && showIfChanged) {
                    showOverlayIfNecessary();
                }
            }
        };
        mHandler.post(setMetadata);
    }

    /**
     * Set error message and show the error view.
     *
     * @param error error message
     */
    public void setError(String error) {
        mErrorTextView.setText(error);
        mErrorView.setVisibility(View.VISIBLE);
    }

    /**
     * Clear error message and hide the error view.
     */
    public void clearError() {
        mErrorTextView.setText(null);
        mErrorView.setVisibility(View.GONE);
    }

    /**
     * Set if the view should be hidden after some time. The view is hidden SHOW_CONTROLS_DURATION_MS
     * after it is shown, unless it is being interacted with
     *
     * @param enable if the auto-hide should be enabled
     */
    public void setAutoHideAfterShow(boolean enable) {
        // Setting the same value again is a no-op, so it never re-arms a pending timer.
        if (mAutoHideAfterShow != enable) {
            mAutoHideAfterShow = enable;
            // stop any scheduled auto-hide
            mHandler.removeMessages(MSG_HIDE_CONTROLS);
            // While the view is active no timer is armed; onActiveChange(false) arms it later.
            if (enable && !mViewIsActive) {
                // if the view is visible or becoming visible, then start hide sequence
                if (mAnimationState == ANIMATION_FADE_IN || (mAnimationState == ANIMATION_NONE && getAlpha() == 1)) {
                    mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, SHOW_CONTROLS_DURATION_MS);
                }
            }
        }
    }

    public boolean getAutoHideAfterShow() {
        return mAutoHideAfterShow;
    }

    @Override
    public boolean dispatchGenericFocusedEvent(MotionEvent ev) {
        boolean handled = true;
        // Only events from a touch-navigation source go through the gesture detector. All other
        // sources take the normal dispatch path.
        if ((ev.getSource() & InputDevice.SOURCE_TOUCH_NAVIGATION)
                != InputDevice.SOURCE_TOUCH_NAVIGATION) {
            handled = super.dispatchGenericFocusedEvent(ev);
        } else {
            // touch nav is handled here
            boolean consumed = false;
            // Lock state from before the detector runs. It is compared below to detect the moment
            // a horizontal scroll takes ownership of the gesture.
            final boolean wasHorizontalLocked = mHorizontalLocked;

            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mSeenDown = true;
            } else if ((mSeenDown == false)
                    && (ev.getActionMasked() == MotionEvent.ACTION_MOVE)) {
                // fix up gesture detector with a down
                ev.setAction(MotionEvent.ACTION_DOWN);
                // The same event is fed to the detector twice: first with its action rewritten to
                // ACTION_DOWN so a gesture starts at this position, then, after being restored to
                // ACTION_MOVE, as the first move. This covers a move that arrives without a
                // preceding down.
                mGestureDetector.onGenericMotionEvent(ev);
                ev.setAction(MotionEvent.ACTION_MOVE);
                // our down event has been dispatched
                mSeenDown = true;
            }

            // the gesture detector only consumes horizontal gestures
            if (mGestureDetector.onGenericMotionEvent(ev)) {
                // this consumed this motion event, so don't pass it on
                consumed = true;
            }

            if (ev.getActionMasked() == MotionEvent.ACTION_UP
                    || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                mSeenDown = false;

                // The lock lasts exactly one gesture. Any up or cancel clears it, and that event
                // is kept from the children.
                if (mHorizontalLocked) {
                    mHorizontalLocked = false;
                    // the horizontal scroll owned this gesture, so the children don't get it
                    consumed = true;
                }

                // Called on every up or cancel, even when no horizontal scroll took place.
                View v = mControlsView.getSelectedExpandedView();
                if ((v != null) && (v instanceof AbsControlsView)) {
                    ((AbsControlsView) v).onHorizontalScrollEnd(ev);
                }
            }

            // The lock was switched on during this event, so children are sent an ACTION_CANCEL to
            // drop any gesture they had started. The event keeps the CANCEL action afterwards, but
            // it is not passed on again because the lock is now set.
            if (wasHorizontalLocked == false && mHorizontalLocked) {
                // if we just started a scroll make sure we reset all the children
                ev.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchGenericFocusedEvent(ev);
            }

            // we have yet to consume this event, so allow the children to get it
            if (!consumed && !mHorizontalLocked) {
                handled = super.dispatchGenericFocusedEvent(ev);
            } else {
                handled = true;
            }

        }

        return handled;
    }

    /**
     * Shows the overlay if it is not gone. Restores focus if nothing is focused, fades the view in
     * if it is not fully shown or already fading in, and re-arms the auto-hide timer if enabled
     * and the view is not being interacted with.
     */
    public void showOverlayIfNecessary() {
        if (getVisibility() != View.GONE) {
            // Default focus is given only when no view was remembered from the last hide and
            // nothing currently has focus. Otherwise the fade-in start restores the remembered
            // view.
            if (mFocusedView == null && findFocus() == null) {
                View v = mControlsView.getSelectedExpandedView();
                if (v != null) {
                    if (v instanceof AbsControlsView) {
                        ((AbsControlsView) v).focusDefaultView();
                    } else {
                        v.requestFocus();
                    }
                }
            }

            // The fade is skipped if already opaque or already fading in. An INVISIBLE overlay is
            // never faded, but the auto-hide timer below is still armed.
            if (getVisibility() == View.VISIBLE && (mAnimationState != ANIMATION_FADE_IN)
                    && (getAlpha() != 1)) {
                // not in transition state so make fade appear
                animate().
                        setDuration(CONTROLS_ANIMATION_DURATION_MS).
                        alpha(1f).
                        setListener(
                            new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    // Show focus state
                                    if (mFocusedView != null) {
                                        mFocusedView.requestFocus();
                                    }
                                    mAnimationState = ANIMATION_FADE_IN;
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    mAnimationState = ANIMATION_NONE;
                                    setAlpha(1);
                                    if (mListener != null) {
                                        mListener.onOverlayShown();
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                   // A cancelled fade-in is treated like a finished one: the state
                                   // is reset, alpha is forced to 1 and the listener still gets
                                   // onOverlayShown.
                                   mAnimationState = ANIMATION_NONE;
                                   setAlpha(1);
                                    if (mListener != null) {
                                        mListener.onOverlayShown();
                                    }
                                }
                            })
                    .start();
            }
            if (mAutoHideAfterShow && !mViewIsActive) {
                hideOverlayAfterDelay();
            }
        }
    }

    public void hideOverlayAfterDelay() {
        // rearm the inactivity timer
        mHandler.removeMessages(MSG_HIDE_CONTROLS);
        // Removing first leaves at most one pending hide, and the 3000 ms delay counts from this
        // call.
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, SHOW_CONTROLS_DURATION_MS);
    }

    public void hideOverlay() {
        hideOverlay(true);
    }

    /**
     * Hidden means fully transparent while still VISIBLE. The getAlpha() checks in show and hide
     * rely on alpha 0 or 1 as the settled states.
     */
    private void finishHide() {
        setAlpha(0f);
        mAnimationState = ANIMATION_NONE;
        if (mListener != null) {
            mListener.onOverlayHidden();
        }
    }

    public void hideOverlay(boolean animate) {
        // already gone or going, so don't do anything
        if (getVisibility() == View.VISIBLE && (mAnimationState != ANIMATION_FADE_OUT) &&
                (getAlpha() != 0)) {
            if (animate) {
                animate()
                        .alpha(0f)
                        .setDuration(CONTROLS_ANIMATION_DURATION_MS)
                        .setListener(
                            new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {
                                    // remember the focused view so it can be restored when shown
                                    mFocusedView = findFocus();
                                    mAnimationState = ANIMATION_FADE_OUT;
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    finishHide();
                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    finishHide();
                                }
                            })
                        .start();
            } else {
                finishHide();
            }

        }
    }

    @Override
    public void onClick(int index) {
    }

    @Override
    public void onActiveChange(boolean active) {
        // Activity suspends auto-hide entirely. A full delay is restarted once activity ends.
        mViewIsActive = active;
        if (active) {
            mHandler.removeMessages(MSG_HIDE_CONTROLS);
        } else {
            if (mAutoHideAfterShow) {
                hideOverlayAfterDelay();
            }
        }
    }

    protected void initDefaults() {
        mMetaBgRes = 0;
        mControlsBgRes = 0;
        mErrorIconRes = 0;
        mShowMeta = true;

        mAutoHideAfterShow = true;
    }

    protected void initFromAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PlaybackOverlay);
        // A resource id of 0 means no attribute was given. setupViews skips applying any resource
        // left at 0.
        mMetaBgRes = ta.getResourceId(R.styleable.PlaybackOverlay_metadataBackground, 0);
        mControlsBgRes = ta.getResourceId(R.styleable.PlaybackOverlay_controlsBackground, 0);
        mShowMeta = ta.getBoolean(R.styleable.PlaybackOverlay_showMetadata, true);
        mErrorIconRes = ta.getResourceId(R.styleable.PlaybackOverlay_errorIcon, 0);
        // The TypedArray is recycled once all values are read; it must not be used after this.
        ta.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child views are created here. Until inflation finishes, the view fields are null, so
        // methods that use them must not be called before then.
        setupViews();
    }

    protected void setupViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Attaching to this FrameLayout adds the layout's children after any children declared in
        // XML.
        inflater.inflate(R.layout.default_playback_overlay, this, true);

        mBackground = (ImageView) findViewById(R.id.overlay);
        mMetadataFrame = (MetadataView) findViewById(R.id.metadata_frame);
        mControlsView = (ScrollAdapterView) findViewById(R.id.listview);
        mErrorView = findViewById(R.id.error_view);
        mErrorTextView = (TextView) findViewById(R.id.error_text);

        mHeaderTransform = new PlaybackHeaderTransform(getContext());
        mControlsView.setItemTransform(mHeaderTransform);

        // INVISIBLE rather than GONE, so the metadata area keeps its layout space when hidden.
        mMetadataFrame.setVisibility(mShowMeta ? View.VISIBLE : View.INVISIBLE);
        if (mMetaBgRes != 0) {
            mMetadataFrame.setBackgroundResource(mMetaBgRes);
        }
        if (mControlsBgRes != 0) {
            mControlsView.setBackgroundResource(mControlsBgRes);
        }
        if (mErrorIconRes != 0) {
            ((ImageView) findViewById(R.id.error_icon)).setImageResource(mErrorIconRes);
        }
    }
}
