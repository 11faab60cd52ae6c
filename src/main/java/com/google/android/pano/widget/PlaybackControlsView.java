/*
 * Drives a media transport bar: play/pause, previous/next, rewind and fast-forward seek buttons, a
 * seek bar, and position and duration text, all inflated from a layout. Callers push capabilities,
 * play state, position, duration and playback rate. Each setter stores its value and posts one of
 * three runnables to mHandler, and those runnables change the views only after setupViews has
 * marked them ready. Joystick axes, touch-pad scrolls and D-pad keys each keep their own
 * SeekTracker. All three feed onSeek, which filters small changes and notifies listeners, and
 * setSeekPosition, which moves focus and stretches the seek buttons. While resumed and playing,
 * updatePosition reschedules itself to advance the position from the last reported time.
 */
package com.google.android.pano.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.RemoteControlClient;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.pano.R;
import com.google.android.pano.util.TouchNavGestureDetector;

import java.util.ArrayList;

/**
 * Every child button sends its clicks through onClick to the listeners, keyed by the view id. Seek
 * events go only to listeners that implement the nested Listener.
 */
public class PlaybackControlsView extends AbsControlsView implements
        View.OnClickListener {

    private static final String TAG = "PlaybackControlsView";
    private static final boolean DEBUG = false;

    private static final boolean TEST_SEEK = false;




    public interface Listener extends AbsControlsView.Listener {
        /**
         * direction is the sign of the seek: -1, 0 or 1. magnitude runs from 0 to 1. Stops arrive
         * as (0, 0).
         */
        public void onSeek(int direction, float magnitude);
    }





    /**
     * Item keys for setResources, matched pairwise with the resource ids passed alongside them.
     */
    public static final int RESOURCE_NEXT = 0;
    public static final int RESOURCE_PREV = 1;
    public static final int RESOURCE_PLAY = 2;
    public static final int RESOURCE_PAUSE = 3;
    public static final int RESOURCE_SEEK_THUMB = 4;
    public static final int RESOURCE_SEEK_PROGRESS = 5;
    public static final int RESOURCE_SEEK_BUFFER = 6;
    public static final int RESOURCE_FASTFORWARD_ICON = 7;
    public static final int RESOURCE_REWIND_ICON = 8;
    public static final int RESOURCE_FASTFORWARD_STRETCH = 9;
    public static final int RESOURCE_REWIND_STRETCH = 10;
    public static final int RESOURCE_FASTFORWARD_TEXT_COLOR = 11;
    public static final int RESOURCE_REWIND_TEXT_COLOR = 12;
    public static final int RESOURCE_RW_FFW_ALPHA = 13;
    public static final int RESOURCE_RW_FFW_ACTIVE_ALPHA = 14;
    public static final int RESOURCE_RETRY_ICON = 15;






    /**
     * Scale given to an icon in its non-focused entry of ICON_STATE_PROPS.
     */
    private static final float UNFOCUSED_SCALE = 0.73f;

    /**
     * onSeek drops a new signed seek value that differs from the last one sent by 0.02 or less.
     * For example, moving from 0.30 to 0.31 sends nothing, while a stop always goes through.
     */
    private static final double MIN_MOVE_DIST = 0.02;

    /**
     * Below this absolute seek position, neither seek button is stretched.
     */
    private static final float MIN_SEEK_STRETCH_DIST = 0.08f;
    /**
     * Joystick X-axis values below this magnitude count as centred and cancel any active seek.
     */
    private static final float MOTION_EVENT_DEAD_ZONE = 0.2f;
    /**
     * Pad magnitude that must be exceeded before a pad seek starts. setSeekPosition uses the same
     * threshold to decide when a seek button takes focus.
     */
    private static final float TRACK_PAD_EVENT_DEAD_ZONE = 0.15f;
    /**
     * Pad travel, in resolution units, that maps to full magnitude 1. A 9-unit drag gives 9 / 36 =
     * 0.25.
     */
    private static final float POSITION_MOTION_MAX_DISTANCE = 36.0f;
    /**
     * Both fling thresholds are measured in resolution units, so they stay comparable across touch
     * pads with different resolutions.
     */
    private static final float FLING_MIN_DISTANCE = 10.0f;
    private static final float FLING_MIN_VELOCITY = 10.0f;
    /**
     * Each D-pad left or right press moves the keyboard seek value by this much. Five presses in
     * one direction reach the limit of 1.
     */
    protected static final float SEEK_STEP_AMOUNT = 0.2f;


    /**
     * There are two entries. The enabled-and-focused state draws at full alpha and scale, and the
     * empty state set draws at alpha 100 and UNFOCUSED_SCALE. Both state arrays are cloned from
     * the View constants, so editing them here leaves the shared arrays untouched.
     */
    private static final StateScaledDrawable.StateProperties[] ICON_STATE_PROPS = {
            new StateScaledDrawable.StateProperties(),
            new StateScaledDrawable.StateProperties() };
    static {
        ICON_STATE_PROPS[0].alpha = 255;
        ICON_STATE_PROPS[0].scale = 1;
        ICON_STATE_PROPS[0].state = ENABLED_FOCUSED_STATE_SET.clone();
        ICON_STATE_PROPS[1].alpha = 100;
        ICON_STATE_PROPS[1].scale = UNFOCUSED_SCALE;
        ICON_STATE_PROPS[1].state = EMPTY_STATE_SET.clone();
    }


    /**
     * Used by updatePosition to render milliseconds as text. 125000 ms becomes "2:05", and 3725000
     * ms becomes "1:02:05".
     */
    private static final String FORMAT_MINUTES_SECONDS = "%d:%02d";
    private static final String FORMAT_HOURS_MINUTES_SECONDS = "%d:%02d:%02d";


    public static final int BUFFERING_MAX_PERCENTAGE = -1;






    /**
     * setDuration clamps the adaptive polling period between this minimum and
     * POSITION_UPDATE_PERIOD_MS.
     */
    private static final int POSITION_UPDATE_MIN_PERIOD_MS = 20;
        private static final int POSITION_UPDATE_PERIOD_MS = 1000;
    /**
     * The polling period is the duration divided by this value. A 10-minute duration (600000 ms)
     * gives 300 ms, 10 seconds gives 5 and clamps up to 20, and an hour gives 1800 and clamps down
     * to 1000.
     */
    private static final int POSITION_UPDATE_ADAPTIVE_DIVISOR = 2000;





    protected Resources mRes;
    /**
     * Holds a RemoteControlClient PLAYSTATE_* value. updatePlayPause reads it to pick the icon,
     * and updatePosition reads it to decide whether to extrapolate and keep polling.
     */
    protected int mPlaystate = 0;

    protected Drawable mProgressDrawable;
    protected Drawable mThumbDrawable;
    protected Drawable mIndeterminateDrawable;


    /**
     * The last signed seek value (direction times magnitude) that onSeek passed on. Zero means no
     * seek is active, and the active-change callbacks fire on transitions to and from zero.
     */
    protected float mOldSeekValue = 0;


    /**
     * Upper bound, in ms, on the delay between position refreshes while playing. It is recomputed
     * by setDuration.
     */
    protected int mUpdatePeriod = POSITION_UPDATE_PERIOD_MS;

    /**
     * The time base is SystemClock.elapsedRealtime, because updatePosition subtracts this value
     * from it. A value of 0 turns off extrapolation and polling.
     */
    protected long mPositionUpdateTime = 0;
    /**
     * Both this and mDuration are in milliseconds, and -1 means unknown. With -1, updatePosition
     * hides the related text and the seek bar.
     */
    protected int mPosition = -1;
    protected int mDuration = -1;

    /**
     * The last whole second written to the position text, so the string is rebuilt only when the
     * displayed second changes.
     */
    protected int mPrevSeconds = -1;


    /**
     * The last signed position passed to setSeekPosition. focusDefaultView reads it to choose
     * which seek button gets focus back.
     */
    private float mSeekButtonPosition;


    /**
     * Set at the end of setupViews. Until then every update method and initFromAttributes returns
     * without touching the views, which are not inflated yet.
     */
    protected boolean mViewsReady;


    /**
     * A bit mask of RemoteControlClient FLAG_KEY_MEDIA_* flags. The mSupports* fields are derived
     * from it only when updateViews runs.
     */
    protected int mCapabilities;
    protected int mPrevBehavior;

    protected ImageButton mPrevView;
    protected StateScaledDrawable mPrevDrawable;
    protected ImageButton mPlayView;
    protected StateScaledDrawable mPlayDrawable;
    protected StateScaledDrawable mPauseDrawable;
    protected StateScaledDrawable mRetryDrawable;
    protected ImageButton mNextView;
    protected StateScaledDrawable mNextDrawable;
    protected SeekBar mSeekBar;
    protected TextView mPositionView;
    protected TextView mDurationView;
    protected SeekButton mRwView;
    protected SeekButton mFfwView;

    /**
     * One tracker per input source, so releasing one source cancels only its own seek state.
     */
    protected SeekTracker mJoystickTracker = new SeekTracker();
    protected SeekTracker mPadTracker = new SeekTracker();
    protected SeekTracker mKeyboardTracker = new SeekTracker();

    private boolean mSupportsNext;
    private boolean mSupportsPrev;
    protected boolean mSupportsFfw;
    protected boolean mSupportsRw;


    /**
     * Created by a field initializer, so it exists only after the super constructor returns. It is
     * bound to the looper of the thread that constructs the view, and all view refreshes are
     * posted to it.
     */
    protected Handler mHandler = new Handler();
    /**
     * Set when a D-pad DOWN was consumed as a seek, so the matching UP is swallowed as well.
     */
    protected boolean mHandledDown = false;
    /**
     * True while focus has been moved onto a seek button by setSeekPosition. Until it is reset,
     * D-pad arrows keep working as seek steps and focusDefaultView targets the seek buttons.
     */
    protected boolean mSeekHasFocus = false;

    /**
     * Toggled by onResume and onPause. Self-rescheduling in updatePosition continues only while
     * this is true.
     */
    protected boolean mResumed = false;
    /**
     * Set while updatePosition changes the position text so that requestLayout stops at this view.
     * remeasurePositionView lays the text out directly in place of a full layout pass.
     */
    protected boolean mUpdatingPositionText = false;



    /**
     * seeking tells whether this source has an active seek. value is the last input seen: raw axis
     * X for the joystick, the drag distance in resolution units for the pad, and a value in [-1,
     * 1] for the keyboard.
     */
    protected class SeekTracker {
        public boolean seeking = false;
        public float value = 0;
    }



    public PlaybackControlsView(Context context) {
        this(context, null);
    }


    /**
     * setupViews must run before initFromAttributes, because it creates the seek buttons that the
     * attributes configure and sets mViewsReady, which lets this second attribute pass actually
     * apply.
     */
    public PlaybackControlsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
        // AbsControlsView's constructor reads the attributes before mHandler and the views exist.
        if (attrs != null) {
            initFromAttributes(context, attrs);
        }
    }





    /**
     * The flags take effect only when the posted updateViews runs. Until then
     * handlesHorizontalGestures and the seek code still see the previous mSupports* values.
     */
    public void setCapabilities(int caps) {
        mCapabilities = caps;

        mHandler.post(mUpdateViewsRunnable);
    }

    /**
     * The arrays are walked from the end, so if the same item appears twice, the entry with the
     * lower index is applied last and wins. Unknown item keys are ignored. Icons for play, pause,
     * next, previous and retry are wrapped with ICON_STATE_PROPS, and seek-button resources are
     * passed straight to the SeekButtons.
     */
    public void setResources(int[] items, int[] resourceIds) {
        if (items == null || resourceIds == null) {

            return;
        }
        // Arrays of different lengths are rejected as a whole, with nothing applied.
        if (items.length != resourceIds.length) {

            Log.wtf(TAG, "Items and resourceIds must be same length");
            return;
        }

        for (int i = items.length - 1; i >= 0; --i) {
            int resourceId = resourceIds[i];
            switch (items[i]) {
                case RESOURCE_NEXT:
                    mNextDrawable = new StateScaledDrawable(mRes.getDrawable(resourceId),
                            ICON_STATE_PROPS);
                    break;
                case RESOURCE_PREV:
                    mPrevDrawable = new StateScaledDrawable(mRes.getDrawable(resourceId),
                            ICON_STATE_PROPS);
                    break;
                case RESOURCE_PLAY:
                    mPlayDrawable = new StateScaledDrawable(mRes.getDrawable(resourceId),
                            ICON_STATE_PROPS);
                    break;
                case RESOURCE_PAUSE:
                    mPauseDrawable = new StateScaledDrawable(mRes.getDrawable(resourceId),
                            ICON_STATE_PROPS);
                    break;
                case RESOURCE_SEEK_THUMB:
                    mThumbDrawable = mRes.getDrawable(resourceId);
                    break;
                case RESOURCE_SEEK_PROGRESS:
                    mProgressDrawable = mRes.getDrawable(resourceId);
                    break;
                case RESOURCE_SEEK_BUFFER:
                    mIndeterminateDrawable = mRes.getDrawable(resourceId);
                    break;
                case RESOURCE_FASTFORWARD_ICON:
                    mFfwView.setResource(SeekButton.RESOURCE_BUTTON_ICON, resourceId);
                    break;
                case RESOURCE_REWIND_ICON:
                    mRwView.setResource(SeekButton.RESOURCE_BUTTON_ICON, resourceId);
                    break;
                case RESOURCE_FASTFORWARD_STRETCH:
                    mFfwView.setResource(SeekButton.RESOURCE_STRETCH_ICON, resourceId);
                    break;
                case RESOURCE_REWIND_STRETCH:
                    mRwView.setResource(SeekButton.RESOURCE_STRETCH_ICON, resourceId);
                    break;
                case RESOURCE_FASTFORWARD_TEXT_COLOR:
                    mFfwView.setResource(SeekButton.RESOURCE_TEXT_COLOR, resourceId);
                    break;
                case RESOURCE_REWIND_TEXT_COLOR:
                    mRwView.setResource(SeekButton.RESOURCE_TEXT_COLOR, resourceId);
                    break;
                case RESOURCE_RW_FFW_ALPHA:
                    mRwView.setResource(SeekButton.RESOURCE_ALPHA, resourceId);
                    mFfwView.setResource(SeekButton.RESOURCE_ALPHA, resourceId);
                    break;
                case RESOURCE_RW_FFW_ACTIVE_ALPHA:
                    mRwView.setResource(SeekButton.RESOURCE_ALPHA_ACTIVE, resourceId);
                    mFfwView.setResource(SeekButton.RESOURCE_ALPHA_ACTIVE, resourceId);
                    break;
                case RESOURCE_RETRY_ICON:
                    mRetryDrawable = new StateScaledDrawable(mRes.getDrawable(resourceId),
                            ICON_STATE_PROPS);
                    break;
                default:
                    break;
            }
        }
        // Both refreshes are posted, because these drawables are read only by updateViews and
        // updatePlayPause.
        mHandler.post(mUpdateViewsRunnable);
        mHandler.post(mUpdatePlayPauseRunnable);
    }

    public void setFfwRwAlpha(int alpha, int activeAlpha) {

        mFfwView.setButtonAlpha(alpha);
        mRwView.setButtonAlpha(alpha);
        mFfwView.setButtonActiveAlpha(activeAlpha);
        mRwView.setButtonActiveAlpha(activeAlpha);
    }

    /**
     * position is clamped to at least -1, so any negative value means unknown. The play/pause
     * refresh is posted only when the state actually changes, but the position refresh is posted
     * on every call.
     */
    public void setPlayState(int state, int position, long updateTime) {
        boolean changed = mPlaystate != state;
        mPlaystate = state;
        mPositionUpdateTime = updateTime;
        mPosition = Math.max(-1, position);
        if (changed) {
            mHandler.post(mUpdatePlayPauseRunnable);
        }
        mHandler.post(mUpdatePositionRunnable);
    }

    /**
     * The progress value uses the seek bar's scale, whose max updatePosition sets to the duration
     * in ms.
     */
    public void setBufferPosition(int position) {
        mSeekBar.setSecondaryProgress(position);
    }

    /**
     * Besides storing the duration, this derives the polling period from it (see
     * POSITION_UPDATE_ADAPTIVE_DIVISOR) and posts a refresh that reformats the duration text once
     * the value differs from the seek bar's max.
     */
    public void setDuration(int duration) {
        mDuration = duration;
        mUpdatePeriod = Math
                .min(Math.max(duration / POSITION_UPDATE_ADAPTIVE_DIVISOR, POSITION_UPDATE_MIN_PERIOD_MS),
                        POSITION_UPDATE_PERIOD_MS);
        mHandler.post(mUpdatePositionRunnable);
    }

    /**
     * Only one seek button shows a rate at a time. A positive rate goes to fast-forward. Zero or a
     * negative rate goes to rewind as its absolute value, and the other button is cleared.
     */
    public void setPlaybackRate(float rate, String displayRate) {
        if (rate > 0.0f) {
            mFfwView.updatePlaybackRate(rate, displayRate);
            mRwView.updatePlaybackRate(0, null);
        } else {
            mFfwView.updatePlaybackRate(0, null);
            mRwView.updatePlaybackRate(-rate, displayRate);
        }

        // A rate of exactly 0 or 1 counts as the end of trick play. The keyboard seek state is
        // dropped, and the seek buttons return to centre and give focus back to play.
        if (rate == 0 || rate == 1.0f) {
            mKeyboardTracker.value = 0;
            mKeyboardTracker.seeking = false;
            setSeekPosition(0);
        }
    }

    /**
     * Takes a signed position in [-1, 1]. Past ±TRACK_PAD_EVENT_DEAD_ZONE, the matching seek
     * button is made focusable and focused, as long as that direction is supported. Back inside
     * the zone, both buttons become unfocusable again and play takes focus. For example, 0.5
     * focuses fast-forward and stretches it by 0.5, while 0.05 neither moves focus nor stretches
     * anything.
     */
    public void setSeekPosition(float position) {
        if (position > TRACK_PAD_EVENT_DEAD_ZONE && mSupportsFfw) {
            mFfwView.setFocusable(true);
            mFfwView.requestFocus();
            mSeekHasFocus = true;
        } else if (position < -TRACK_PAD_EVENT_DEAD_ZONE && mSupportsRw) {
            mRwView.setFocusable(true);
            mRwView.requestFocus();
            mSeekHasFocus = true;
        } else if (mSeekHasFocus) {

            mFfwView.setFocusable(false);
            mRwView.setFocusable(false);
            mPlayView.requestFocus();
            mSeekHasFocus = false;
        }

        mSeekButtonPosition = position;
        // Only one button stretches, by the absolute position. Below MIN_SEEK_STRETCH_DIST both
        // are flattened even if focus moved.
        if (Math.abs(mSeekButtonPosition) < MIN_SEEK_STRETCH_DIST) {
            mFfwView.updatePosition(0);
            mRwView.updatePosition(0);
        } else if (mSeekButtonPosition > 0) {
            mFfwView.updatePosition(mSeekButtonPosition);
            mRwView.updatePosition(0);
        } else {
            mFfwView.updatePosition(0);
            mRwView.updatePosition(-mSeekButtonPosition);
        }
    }

    public void setSeekBarListener(SeekBar.OnSeekBarChangeListener listener) {
        mSeekBar.setOnSeekBarChangeListener(listener);
    }





    @Override
    public void onClick(View v) {
        sendOnClick(v.getId());
    }


    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Only joystick-class sources are inspected, and only when a seek direction exists. Events
        // the joystick handler declines fall through to the default handling.
        if (handlesHorizontalGestures() && (event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
            if (handleJoystickEvent(event)) {
                return true;
            }
        }
        return super.onGenericMotionEvent(event);
    }

    @Override
    public boolean handlesHorizontalGestures() {
        // Horizontal gestures are claimed only when rewind or fast-forward is supported. The key,
        // scroll and joystick paths all gate on this.
        return mSupportsRw || mSupportsFfw;
    }

    @Override
    public boolean onHorizontalScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        float maxX;
        boolean isHorizontal = false;

        // Pad seeking works only while play or a seek button has focus. Otherwise any pad seek in
        // progress is stopped.
        if (mPlayView.hasFocus() || mFfwView.hasFocus() || mRwView.hasFocus()) {
            InputDevice.MotionRange range = e2.getDevice()
                    .getMotionRange(MotionEvent.AXIS_X);
            float res = range.getResolution();
            if (res <= 0) {
                // Devices that report no resolution fall back to a default, which keeps the
                // division finite.
                res = TouchNavGestureDetector.DEFAULT_TOUCH_RESOLUTION;
            }
            // The signed distance from the gesture's start, not the per-event delta, so the
            // magnitude follows total drag. For example, a 9-unit drag gives magnitude 0.25 and
            // starts a seek, while 3 units gives about 0.08 and does not.
            float xDist = (e2.getX() - e1.getX()) / res;

            // Dragging toward an unsupported direction stops a pad seek. The gesture counts as
            // handled only if a seek was actually running.
            if (xDist < 0 && !mSupportsRw) {
                isHorizontal = cancelPadSeek();
            } else if (xDist > 0 && !mSupportsFfw) {
                isHorizontal = cancelPadSeek();
            } else if (xDist == mPadTracker.value) {
                isHorizontal = true;
            } else {
                isHorizontal = true;
                mPadTracker.value = xDist;

                maxX = POSITION_MOTION_MAX_DISTANCE;

                float magnitude = Math.min(1, Math.abs(xDist) / maxX);
                setSeekPosition(Math.signum(xDist) * magnitude);
                if (magnitude > TRACK_PAD_EVENT_DEAD_ZONE) {
                    onSeek((int) Math.signum(xDist), magnitude);
                    mPadTracker.seeking = true;
                } else if (!cancelSeek()) {
                    // Nothing was cancelled: fall back to the keyboard seek position, if any
                    if (mKeyboardTracker.seeking) {
                        setSeekPosition(mKeyboardTracker.value);
                    }
                    isHorizontal = false;
                }
            }
        } else {
            cancelPadSeek();
        }
        return isHorizontal;
    }

    @Override
    public boolean onHorizontalScrollEnd(MotionEvent e) {
        // Lifting off always stops a pad seek and recentres the seek buttons.
        cancelPadSeek();
        setSeekPosition(0);
        return true;
    }

    @Override
    public boolean onHorizontalFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        boolean isFling = false;
        // Distance and velocity are both divided by the X-axis resolution so that the fling
        // thresholds are device-independent. A fling that passes them is consumed even when the
        // matching next or previous action is not supported.
        float res = e2.getDevice().getMotionRange(MotionEvent.AXIS_X).getResolution();
        if (res <= 0) {
            res = TouchNavGestureDetector.DEFAULT_TOUCH_RESOLUTION;
        }

        float absVelocity = Math.abs(velocityX) / res;
        float distance = Math.abs(e2.getX() - e1.getX()) / res;
        if (absVelocity > FLING_MIN_VELOCITY && distance > FLING_MIN_DISTANCE) {

            // A rightward fling triggers next and a leftward one triggers previous, using the same
            // click path as the buttons.
            if (velocityX > 0) {
                if (mSupportsNext) {
                    sendOnClick(mNextView.getId());
                }
            } else {
                if (mSupportsPrev) {
                    sendOnClick(mPrevView.getId());
                }
            }
            isFling = true;
        }
        return isFling;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = true;

        // Keys synthesised from touch navigation bypass keyboard seeking, so they do not count as
        // seek steps.
        if ((event.getSource() & InputDevice.SOURCE_TOUCH_NAVIGATION) == InputDevice.SOURCE_TOUCH_NAVIGATION) {

            return super.dispatchKeyEvent(event);
        }

        // The UP that pairs with a DOWN consumed as a seek is swallowed here (handled stays true)
        // and clears the flag.
        if (event.getAction() == KeyEvent.ACTION_UP && mHandledDown) {



            mHandledDown = false;
        } else if (event.getAction() == KeyEvent.ACTION_DOWN
                && (mPlayView.hasFocus() || mSeekHasFocus) && handlesHorizontalGestures()) {


            float change = 0;
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    change = SEEK_STEP_AMOUNT;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    change = -SEEK_STEP_AMOUNT;
                    break;
            }

            if (change != 0) {
                // Steps accumulate across presses. Three right presses give 0.6, which is sent as
                // onSeek(1, 0.6).
                mKeyboardTracker.value += change;

                // A step into an unsupported direction stops any seek, and onSeek(0, 0) also
                // resets the keyboard value to 0. The key is consumed only if a seek was running.
                // Otherwise false is returned and the press can move focus instead.
                if (mKeyboardTracker.value < 0 && !mSupportsRw) {
                    handled = mKeyboardTracker.seeking;
                    onSeek(0, 0);
                    setSeekPosition(0);
                    mHandledDown = handled;
                } else if (mKeyboardTracker.value > 0 && !mSupportsFfw) {
                    handled = mKeyboardTracker.seeking;
                    onSeek(0, 0);
                    setSeekPosition(0);
                    mHandledDown = handled;
                } else {

                    // Clamped to [-1, 1], so extra presses past full speed change nothing.
                    if (mKeyboardTracker.value > 1) {
                        mKeyboardTracker.value = 1;
                    } else if (mKeyboardTracker.value < -1) {
                        mKeyboardTracker.value = -1;
                    }


                    // Stepping back to exactly 0 sends a stop, because the direction passed to
                    // onSeek is then 0.
                    mKeyboardTracker.seeking = mKeyboardTracker.value != 0;
                    onSeek((int) Math.signum(mKeyboardTracker.value),
                            Math.abs(mKeyboardTracker.value));
                    setSeekPosition(mKeyboardTracker.value);
                    mHandledDown = true;
                }
            } else {
                // Other keys are left to default dispatch and do not mark a DOWN as handled.
                mHandledDown = false;
                handled = super.dispatchKeyEvent(event);
            }
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    @Override
    public void requestLayout() {

        // Layout requests raised while updatePosition changes the position text stop here.
        // remeasurePositionView does the needed layout for that one child.
        if (!mUpdatingPositionText) {
            super.requestLayout();
        }
    }

    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Any focus request is redirected to focusDefaultView and always reports success, even
        // when no child took focus.
        focusDefaultView();
        return true;
    }

    public void onPause() {
        // Stops position polling. updatePosition also checks mResumed before rescheduling, which
        // covers a refresh already queued.
        mHandler.removeCallbacks(mUpdatePositionRunnable);
        mResumed = false;
    }

    public void onResume() {
        // Restarts polling with an immediate refresh. updatePosition reschedules itself only while
        // playing.
        mHandler.post(mUpdatePositionRunnable);
        mResumed = true;
    }

    /**
     * The non-short-circuit |= makes sure both pad and joystick seeks are cancelled. The result is
     * true if either was active.
     */
    public boolean cancelSeek() {
        boolean seeking = cancelPadSeek();
        seeking |= cancelJoystickSeek();
        return seeking;
    }

    private boolean cancelJoystickSeek() {
        boolean isCanceled = false;
        if (mJoystickTracker.seeking) {
            onSeek(0, 0);
            mJoystickTracker.seeking = false;
            isCanceled = true;
        }
        return isCanceled;
    }

    protected boolean cancelPadSeek() {
        boolean isCanceled = false;
        if (mPadTracker.seeking) {
            onSeek(0, 0);
            mPadTracker.seeking = false;
            isCanceled = true;
        }
        return isCanceled;
    }

    /**
     * Returns false when the X value has not changed, so duplicate events pass to default
     * handling. Inside the dead zone it recentres and reports the event as handled only if it
     * cancelled a seek. Outside the zone it seeks with magnitude |x|, so 0.6 gives onSeek(1, 0.6).
     */
    protected boolean handleJoystickEvent(MotionEvent event) {
        boolean isJoystickEvent = true;
        float origX = event.getAxisValue(MotionEvent.AXIS_X);

        if (origX != mJoystickTracker.value) {
            mJoystickTracker.value = origX;
            float absX = Math.abs(origX);

            if (absX < MOTION_EVENT_DEAD_ZONE) {
                setSeekPosition(0);
                isJoystickEvent = cancelSeek();
            } else {


                onSeek((int) Math.signum(origX), absX);
                mJoystickTracker.seeking = true;
                setSeekPosition(origX);
            }

        } else {
            isJoystickEvent = false;
        }
        return isJoystickEvent;
    }

    /**
     * status is the direction and amount the magnitude. Stops (status 0) always pass. Otherwise
     * the call is dropped unless the signed value moves by more than MIN_MOVE_DIST. Active-change
     * callbacks fire only when crossing between zero and non-zero, and the keyboard tracker is
     * kept in sync with whichever source seeked last.
     */
    protected void onSeek(int status, float amount) {
        float value = status * amount;

        boolean value_changed = Math.abs(value - mOldSeekValue) > MIN_MOVE_DIST;
        boolean is_stop = status == 0;

        if (value_changed || is_stop) {
            if (mOldSeekValue == 0 && value != 0) {
                sendOnActiveChange(true);
            } else if (mOldSeekValue != 0 && value == 0) {
                sendOnActiveChange(false);
            }
            mOldSeekValue = value;

            sendOnSeek(status, amount);

            mKeyboardTracker.seeking = status != 0;

            // Snap the keyboard seek value down to a multiple of the step size
            mKeyboardTracker.value = (float) (Math.floor(5.0f * amount) / 5.0 * status);
        }
    }

    private void sendOnSeek(int status, float amount) {
        // Listeners are iterated from a snapshot, so a listener may add or remove listeners during
        // the callback without disturbing the loop.
        final ArrayList<AbsControlsView.Listener> listeners = new ArrayList<AbsControlsView.Listener>(
                mListeners);
        for (final AbsControlsView.Listener listener : listeners) {
            if (listener instanceof Listener) {
                ((Listener) listener).onSeek(status, amount);
            }
        }
    }

    @Override
    protected void initDefaults() {
        // mRes is set here, and setResources and initFromAttributes rely on it. All five transport
        // icons start from the library's default drawables.
        mRes = getContext().getResources();

        mCapabilities = 0;
        mPrevBehavior = 0;


        mPrevDrawable = new StateScaledDrawable(mRes.getDrawable(
                R.drawable.ic_playback_rwd), ICON_STATE_PROPS);
        mNextDrawable = new StateScaledDrawable(mRes.getDrawable(
                R.drawable.ic_playback_fwd), ICON_STATE_PROPS);
        mPauseDrawable = new StateScaledDrawable(mRes.getDrawable(
                R.drawable.ic_playback_pause), ICON_STATE_PROPS);
        mPlayDrawable = new StateScaledDrawable(mRes.getDrawable(
                R.drawable.ic_playback_play), ICON_STATE_PROPS);
        mRetryDrawable = new StateScaledDrawable(mRes.getDrawable(
                R.drawable.ic_playback_replay), ICON_STATE_PROPS);
    }

    @Override
    protected void initFromAttributes(Context context, AttributeSet attrs) {
        // Calls made before setupViews are ignored, because the seek buttons the attributes
        // configure do not exist yet. The constructor calls this method again once they do.
        if (!mViewsReady) {
            return;
        }
        TypedArray tArray = context.obtainStyledAttributes(attrs,
                R.styleable.PlaybackControllerView);

        int cap = 0;
        // Each allow* attribute maps to one RemoteControlClient capability flag and defaults to
        // false.
        if (tArray.getBoolean(R.styleable.PlaybackControllerView_allowFastForward, false)) {
            cap |= RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD;
        }
        if (tArray.getBoolean(R.styleable.PlaybackControllerView_allowNext, false)) {
            cap |= RemoteControlClient.FLAG_KEY_MEDIA_NEXT;
        }
        if (tArray.getBoolean(R.styleable.PlaybackControllerView_allowPlay, false)) {
            cap |= RemoteControlClient.FLAG_KEY_MEDIA_PLAY;
        }
        if (tArray.getBoolean(R.styleable.PlaybackControllerView_allowPause, false)) {
            cap |= RemoteControlClient.FLAG_KEY_MEDIA_PAUSE;
        }
        if (tArray.getBoolean(R.styleable.PlaybackControllerView_allowPrevious, false)) {
            cap |= RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS;
        }
        if (tArray.getBoolean(R.styleable.PlaybackControllerView_allowRewind, false)) {
            cap |= RemoteControlClient.FLAG_KEY_MEDIA_REWIND;
        }

        int res;

        // Icons are replaced only for attributes that are actually present, so the defaults from
        // initDefaults survive otherwise.
        if (tArray.hasValue(R.styleable.PlaybackControllerView_nextIcon)) {
            res = tArray.getResourceId(R.styleable.PlaybackControllerView_nextIcon,
                    R.drawable.ic_playback_fwd);
            mNextDrawable = new StateScaledDrawable(mRes.getDrawable(res), ICON_STATE_PROPS);
        }
        if (tArray.hasValue(R.styleable.PlaybackControllerView_prevIcon)) {
            res = tArray.getResourceId(R.styleable.PlaybackControllerView_prevIcon,
                    R.drawable.ic_playback_rwd);
            mPrevDrawable = new StateScaledDrawable(mRes.getDrawable(res), ICON_STATE_PROPS);
        }
        if (tArray.hasValue(R.styleable.PlaybackControllerView_fastforwardIcon)) {
            res = tArray.getResourceId(R.styleable.PlaybackControllerView_fastforwardIcon,
                    R.drawable.ic_playback_scrub_fwd);
            mFfwView.setResource(SeekButton.RESOURCE_BUTTON_ICON, res);
        }
        if (tArray.hasValue(R.styleable.PlaybackControllerView_rewindIcon)) {
            res = tArray.getResourceId(R.styleable.PlaybackControllerView_rewindIcon,
                    R.drawable.ic_playback_scrub_rwd);
            mRwView.setResource(SeekButton.RESOURCE_BUTTON_ICON, res);
        }
        if (tArray.hasValue(R.styleable.PlaybackControllerView_playIcon)) {
            res = tArray.getResourceId(R.styleable.PlaybackControllerView_playIcon,
                    R.drawable.ic_playback_play);
            mPlayDrawable = new StateScaledDrawable(mRes.getDrawable(res), ICON_STATE_PROPS);
        }
        if (tArray.hasValue(R.styleable.PlaybackControllerView_pauseIcon)) {
            res = tArray.getResourceId(R.styleable.PlaybackControllerView_pauseIcon,
                    R.drawable.ic_playback_pause);
            mPauseDrawable = new StateScaledDrawable(mRes.getDrawable(res), ICON_STATE_PROPS);
        }
        if (tArray.hasValue(R.styleable.PlaybackControllerView_ffwRwAlpha)) {
            int alpha = tArray.getInteger(R.styleable.PlaybackControllerView_ffwRwAlpha,
                    SeekButton.SEEK_ALPHA_DEFAULT);
            mFfwView.setButtonAlpha(alpha);
            mRwView.setButtonAlpha(alpha);
        }
        if (tArray.hasValue(R.styleable.PlaybackControllerView_ffwRwActiveAlpha)) {
            int alpha = tArray.getInteger(R.styleable.PlaybackControllerView_ffwRwActiveAlpha,
                    SeekButton.SEEK_ALPHA_ACTIVE);
            mFfwView.setButtonActiveAlpha(alpha);
            mRwView.setButtonActiveAlpha(alpha);
        }
        if (tArray.hasValue(R.styleable.PlaybackControllerView_fastforwardStretchIcon)) {
            res = tArray.getResourceId(R.styleable.PlaybackControllerView_fastforwardStretchIcon,
                    R.drawable.ic_playback_scrubber_line);
            mFfwView.setResource(SeekButton.RESOURCE_STRETCH_ICON, res);
        }
        if (tArray.hasValue(R.styleable.PlaybackControllerView_rewindStretchIcon)) {
            res = tArray.getResourceId(R.styleable.PlaybackControllerView_rewindStretchIcon,
                    R.drawable.ic_playback_scrubber_line_reverse);
            mRwView.setResource(SeekButton.RESOURCE_STRETCH_ICON, res);
        }
        if (tArray.hasValue(R.styleable.PlaybackControllerView_retryIcon)) {
            res = tArray.getResourceId(R.styleable.PlaybackControllerView_retryIcon,
                    R.drawable.ic_playback_replay);
            mRetryDrawable = new StateScaledDrawable(mRes.getDrawable(res),
                    ICON_STATE_PROPS);
        }

        // When no allow* attribute is true, capabilities are left as they are rather than reset to
        // zero.
        if (cap != 0) {
            setCapabilities(cap);
        }

        // The TypedArray is recycled only after every attribute has been read.
        tArray.recycle();
    }




    @Override
    protected void focusDefaultView() {
        // When seek focus is active but the stored position is 0 or points at an unsupported
        // direction, no child is asked for focus.
        if (mSeekHasFocus) {
            if (mSupportsRw && mSeekButtonPosition < 0) {
                mRwView.requestFocus();
            } else if (mSupportsFfw && mSeekButtonPosition > 0) {
                mFfwView.requestFocus();
            }

        } else {
            mPlayView.requestFocus();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // Hiding this view stops any pad or joystick seek, so listeners are not left seeking while
        // the controls are invisible.
        if (this == changedView && visibility != VISIBLE) {
            cancelSeek();
        }
        super.onVisibilityChanged(changedView, visibility);
    }


    protected void setupViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The layout is attached directly to this view. Each findViewById cast below assumes it
        // holds views with these ids and types.
        inflater.inflate(R.layout.default_controller_view, this, true);

        mPrevView = (ImageButton) findViewById(R.id.controller_prev);
        mPrevView.setOnClickListener(this);

        mPlayView = (ImageButton) findViewById(R.id.controller_playpause);
        mPlayView.setOnClickListener(this);


        mNextView = (ImageButton) findViewById(R.id.controller_next);
        mNextView.setOnClickListener(this);



        mRwView = (SeekButton) findViewById(R.id.controller_rw);
        mRwView.setOnClickListener(this);

        mFfwView = (SeekButton) findViewById(R.id.controller_ffw);
        mFfwView.setOnClickListener(this);

        mSeekBar = (SeekBar) findViewById(R.id.controller_seekBar);
        // The seek bar never takes focus, so D-pad focus moves only between the buttons.
        mSeekBar.setFocusable(false);

        mPositionView = (TextView) findViewById(R.id.controller_time);
        mDurationView = (TextView) findViewById(R.id.controller_duration);

        // The flag is set before the first refresh pass so that the three update methods actually
        // run.
        mViewsReady = true;
        updateViews();
        updatePlayPause();
        updatePosition();
    }




    /**
     * All three runnables are posted rather than run inline, so the setters can be called before
     * the views exist and the work runs later on the handler's thread.
     */
    private Runnable mUpdatePositionRunnable = new Runnable() {
        public void run() {
            updatePosition();
        }
    };

    private Runnable mUpdateViewsRunnable = new Runnable() {
        public void run() {
            updateViews();
        }
    };

    private Runnable mUpdatePlayPauseRunnable = new Runnable() {
        public void run() {
            updatePlayPause();
        }
    };

    protected void updatePlayPause() {
        if (mViewsReady) {
            StateScaledDrawable playDrawable = null;
            // Stopped and paused show play, playing shows pause, and error shows retry. Any other
            // state keeps the current image.
            switch (mPlaystate) {
                case RemoteControlClient.PLAYSTATE_STOPPED:
                    playDrawable = mPlayDrawable;
                    break;
                case RemoteControlClient.PLAYSTATE_PAUSED:
                    playDrawable = mPlayDrawable;
                    break;
                case RemoteControlClient.PLAYSTATE_PLAYING:
                    playDrawable = mPauseDrawable;
                    break;
                case RemoteControlClient.PLAYSTATE_ERROR:
                    playDrawable = mRetryDrawable;
                    break;
            }

            if (playDrawable != null)
                mPlayView.setImageDrawable(playDrawable);

        }
    }

    protected void updatePosition() {
        if (mViewsReady) {
            // Duration, position and seek bar are each hidden while their inputs are -1. The seek
            // bar needs both a duration and a position.
            mDurationView.setVisibility(mDuration > -1 ? View.VISIBLE : View.INVISIBLE);
            mSeekBar.setVisibility(mDuration > -1 && mPosition > -1 ? View.VISIBLE
                    : View.INVISIBLE);
            mPositionView.setVisibility(mPosition > -1 ? View.VISIBLE : View.INVISIBLE);



            // The duration text is rebuilt only when the duration differs from the seek bar's max.
            // setMax then records it, so a repeated value skips the formatting.
            if (mDuration > -1 && mDuration != mSeekBar.getMax()) {
                String durationString;
                int hours = mDuration / 1000 / 3600;
                int minutes = (mDuration / 1000 % 3600) / 60;
                int seconds = mDuration / 1000 % 60;
                if (hours == 0) {
                    durationString = String.format(FORMAT_MINUTES_SECONDS, minutes, seconds);
                } else {
                    durationString = String.format(FORMAT_HOURS_MINUTES_SECONDS, hours, minutes,
                            seconds);
                }
                mDurationView.setText(durationString);
                mSeekBar.setMax(mDuration);
            }

            // Any refresh still queued is removed first, so at most one pending refresh exists
            // after this call.
            mHandler.removeCallbacks(mUpdatePositionRunnable);

            if (mPosition > -1) {
                int position = mPosition;
                // While playing, extrapolate from the time of the last position update
                if (mPlaystate == RemoteControlClient.PLAYSTATE_PLAYING
                        && mPositionUpdateTime > 0) {
                    position += (int) (SystemClock.elapsedRealtime() - mPositionUpdateTime);
                }

                // The extrapolated position is capped at the duration, so the display stops at the
                // end even if no new state arrives.
                if (mDuration > -1 && position > mDuration) {
                    position = mDuration;
                }

                // Nothing is redrawn or moved unless the seek bar's progress actually changes.
                if (position != mSeekBar.getProgress()) {
                    mSeekBar.setProgress(position);


                    mUpdatingPositionText = true;


                    int seconds = position / 1000;
                    if (mPrevSeconds != seconds) {
                        mPrevSeconds = seconds;

                        String positionString;
                        int hours = position / 1000 / 3600;
                        int minutes = (position / 1000 % 3600) / 60;
                        int secs = position / 1000 % 60;
                        if (hours == 0) {
                            positionString = String.format(FORMAT_MINUTES_SECONDS, minutes, secs);
                        } else {
                            positionString = String.format(FORMAT_HOURS_MINUTES_SECONDS, hours,
                                    minutes, secs);
                        }
                        mPositionView.setText(positionString);
                        remeasurePositionView();
                    }
                    // The label is centred over the thumb's position along the track. With a 400
                    // px track, position 30000 of 120000 and a 40 px label, the label's left edge
                    // is 400 × 0.25 − 20 = 80 px, plus the track's left edge.
                    float seekBarWidth = mSeekBar.getWidth() - mSeekBar.getPaddingLeft()
                            - mSeekBar.getPaddingRight();
                    float seekBarLeft = mSeekBar.getPaddingLeft() + mSeekBar.getLeft();
                    float positionWidth = mPositionView.getWidth() - mPositionView.getPaddingLeft()
                            - mPositionView.getPaddingRight();
                    float seekLeft;
                    if (mDuration > -1) {
                        seekLeft = seekBarWidth * (position) / mDuration;
                        seekLeft -= positionWidth / 2.0f;

                        seekLeft += seekBarLeft;
                    } else {
                        // With an unknown duration, the label is centred over the track instead.
                        seekLeft = (seekBarWidth - positionWidth) / 2.0f;
                        seekLeft += seekBarLeft;
                    }

                    int maxX = getWidth() - mPositionView.getWidth()
                            - this.getPaddingLeft() - this.getPaddingRight();

                    // The label is then clamped, so it never starts before the track or runs past
                    // this view's inner width.
                    if (seekLeft < seekBarLeft) {
                        seekLeft = seekBarLeft;
                    } else if (seekLeft > maxX) {
                        seekLeft = maxX;
                    }
                    mPositionView.setTranslationX(seekLeft);

                    mUpdatingPositionText = false;
                }

                // Keeps polling only while resumed, playing and with an update time set.
                if (mResumed && mPlaystate == RemoteControlClient.PLAYSTATE_PLAYING
                        && mPositionUpdateTime > 0) {
                    // The delay lands the next refresh on the next whole second, but never waits
                    // longer than mUpdatePeriod. At position 12345 with a 300 ms period, 1000 −
                    // 345 = 655 gives 300, and at 12900 it gives 100.
                    int delay = Math.min(POSITION_UPDATE_PERIOD_MS - position
                            % POSITION_UPDATE_PERIOD_MS, mUpdatePeriod);
                    mHandler.postDelayed(mUpdatePositionRunnable, delay);
                }

            }
        }
    }

    /**
     * Measures the position text at up to 80% of this view's inner width and lays it out again in
     * place. Left and bottom stay fixed, so the label grows to the right and upward without a full
     * layout pass.
     */
    protected void remeasurePositionView() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        int wSpec = MeasureSpec.makeMeasureSpec((int) (width * 0.8f), MeasureSpec.AT_MOST);
        int hSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

        mPositionView.measure(wSpec, hSpec);
        int newLeft = mPositionView.getLeft();
        int newBottom = mPositionView.getBottom();
        int newRight = newLeft + mPositionView.getMeasuredWidth();
        int newTop = newBottom - mPositionView.getMeasuredHeight();
        mPositionView.layout(newLeft, newTop, newRight, newBottom);
    }

    protected void updateViews() {
        if (mViewsReady) {
            // Previous is shown only when it is supported and rewind is not, since rewind takes
            // that slot. Next follows the same rule with fast-forward. A hidden button is also
            // disabled and made unfocusable.
            mSupportsRw = (mCapabilities & RemoteControlClient.FLAG_KEY_MEDIA_REWIND) != 0;
            mSupportsPrev = (mCapabilities & RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS) != 0;
            boolean usePrevious = mSupportsPrev && !mSupportsRw;
            mPrevView.setVisibility(usePrevious ? View.VISIBLE : View.GONE);
            mPrevView.setEnabled(usePrevious);
            mPrevView.setFocusable(usePrevious);
            mPrevView.setImageDrawable(mPrevDrawable);

            mSupportsFfw = (mCapabilities & RemoteControlClient.FLAG_KEY_MEDIA_FAST_FORWARD) != 0;
            mSupportsNext = (mCapabilities & RemoteControlClient.FLAG_KEY_MEDIA_NEXT) != 0;
            boolean useNext = mSupportsNext && !mSupportsFfw;
            mNextView.setVisibility(useNext ? View.VISIBLE : View.GONE);
            mNextView.setEnabled(useNext);
            mNextView.setFocusable(useNext);
            mNextView.setImageDrawable(mNextDrawable);

            mRwView.setVisibility(mSupportsRw ? View.VISIBLE : View.GONE);
            mFfwView.setVisibility(mSupportsFfw ? View.VISIBLE : View.GONE);

            // Custom seek-bar drawables are applied only when setResources supplied them.
            // Otherwise the layout's own drawables stay.
            if (mThumbDrawable != null) {
                mSeekBar.setThumb(mThumbDrawable);
            }
            if (mProgressDrawable != null) {
                mSeekBar.setProgressDrawable(mProgressDrawable);
            }
            if (mIndeterminateDrawable != null) {
                mSeekBar.setIndeterminateDrawable(mIndeterminateDrawable);
            }
        }
    }
}
