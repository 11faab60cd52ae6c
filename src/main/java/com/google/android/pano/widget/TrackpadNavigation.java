/*
 * Turns raw positions from a trackpad-like input device into D-pad key presses and into tilt,
 * fling, start and finish navigation events for a view. A down event places a detection box on the
 * touch point. Each move sample is scaled by per-axis sensitivity, and once its distance from the
 * box center passes the threshold a D-pad key goes to the root view and the box recenters,
 * optionally pushed ahead by overshoot protection. Repeated swipes on one axis can damp the other
 * axis, and held swipes can auto-repeat through a handler. An up event yields either a D-pad
 * center tap or a fling. Callers feed motion events through deliverGenericMotionEvent and forward
 * key events to dispatchKeyEvent(KeyEvent); the visual indicator and gradient flags are static, so
 * every instance shares them.
 */
package com.google.android.pano.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Translates trackpad events into dpad navigation events. In order to use, do
 * the following: <br>
 * - create an instance of this class<br>
 * - when you want to read settings from the settings db, call readSettings with
 * the name of the current activity, if you really want these settings to apply
 * activity-specific settings<br>
 * - implement OnNavigationEventHandler in a view<br>
 * - for every generic motion event that your view receives, call
 * deliverGenericMotionEvent<br>
 * - dispatch events to the focused children<br>
 */
public final class TrackpadNavigation {
    private static final boolean DEBUG = false;

    private static final String TAG = "TrackpadNavigation";

    /**
     * Name of the SharedPreferences file that readSettings opens in private mode.
     */
    private static final String SETTINGS_FILE = "trackpad";
    private static final boolean SETTINGS_DB_ALLOWED = true;

    /** If true, the trackpad tracking box will be displayed on the screen */
    private static boolean sVisualIndicator = false;

    /** for trackball, the key repeat timeout */
    private static final long sKeyRepeatDelay[] = {
            400, 200, 100,
    };

    /** for trackball, the timeout until a key is released when using key repeat */
    private static final long sKeyRepeatCancel = 500;

    /** If true, the X axis sensitivity is reduced depending on the Y position */
    private static boolean sGradientSensitivityEnabled = false;

    /**
     * Starting threshold in pixels, set by the constructor. It is replaced by the device profile's
     * threshold when the first event arrives from a device id other than the last one seen.
     */
    public static final int DEFAULT_THRESHOLD = 100;

    public static final float DEFAULT_SENSITIVITY = 1.0f;

    /**
     * Smallest X multiplier the gradient can reach: at mCurrentY equal to mMotionRangeY the factor
     * is 1 - (2/3) * 1 = 1/3.
     */
    private static final float GRADIENT_SENSITIVITY_MINIMAL = 1.0f / 3.0f;

    /**
     * how sensitive the tracking algorithm is to overshoot. 0 means that swipe
     * action is initiated as soon as threshold is reached, removing possible
     * overshoot effect 1 means that swipe action is initiated as soon as touch
     * slop is overcome by one key event
     */
    public static final float DEFAULT_OVERSHOOT_PROTECTION = 0.0f;

    /**
     * this defines a territory around the tracking box center where no swipe
     * event is generated. This protects from over-generation of events during
     * short movements during taps/clicks.
     */
    private static final float DEFAULT_TOUCH_SLOP_FACTOR = 0.2f;

    /** if generating fling event, this is minimal multiplier of threshold */
    private static final float DEFAULT_FLING_MINIMAL_DISTANCE_FACTOR = 1.8f;

    private static final long DEFAULT_SHORT_FLING_MAX_TIME_MS = 200;

    /** for longer swipes and slower finger movements */
    private static final long DEFAULT_LONG_FLING_MAX_TIME_MS = 400;

    /** sensitivity of X axis will be reduced by (1-factor*transY/motionRangeY) */
    private final static float GRADIENT_SENSITIVITY_FACTOR = 1.0f
            - GRADIENT_SENSITIVITY_MINIMAL;

    /**
     * Maps trackpad units to indicator pixels so the whole X range spans an eighth of the display
     * width; a 1920 px display and a 1000-unit range give a scale of 0.24.
     */
    private static final float DEFAULT_VISUAL_SCALE = 0.125f;

    /** if movements are executed repeatedly along a single axis ony, it will be locked; */
    private static final float LOCK_AXIS_BIAS_MIN = 0.2f;

    /**
     * Each further swipe on the locked axis lowers the bias by this step, giving about 0.8, 0.6,
     * 0.4 and then 0.2, and a step is applied only while the result stays at or above the minimum.
     */
    private static final float LOCK_AXIS_BIAS_STEP = 0.2f;

    /**
     * A bias of 1.0 leaves the other axis at full sensitivity; resetBiasValues restores this
     * value.
     */
    private static final float LOCK_AXIS_BIAS_MAX = 1.0f;

    /**
     * After a center or enter key up, movement stays blocked until a move sample arrives more than
     * 300 ms later.
     */
    private static final long BLOCK_TIME_OUT_MS = 300;

    /**
     * If no swipe has refreshed the lock for more than 800 ms, the next move sample releases it
     * and restores full sensitivity.
     */
    private static final long LOCK_TIME_OUT_MS = 800;

    /** the view for which this trackpad navigation works */
    private View mView;

    /**
     * Set only by readSettings; when true, getKey and getFlingDirection swap left and right.
     */
    private boolean mInverseX = false;

    private boolean mInverseY = false;

    /**
     * Enables axis locking in handleSingleMove; false unless set through setLockAxis or
     * readSettings.
     */
    private boolean mLockAxis;

    /**
     * Comes from the device profile; when true, center or enter key downs from the tracked device
     * freeze swipe detection.
     */
    private boolean mBlockMovementOnKeyDown;

    /**
     * True from a center or enter key down until the timeout after its key up. While true,
     * handleSingleMove drags the box along with the finger so no distance builds up, and handleUp
     * skips the fling.
     */
    private boolean mInBlockMovementOnKeyDown;

    /**
     * Comes from the device profile; handleUp considers a fling only when this is true.
     */
    private boolean mGenerateFling;

    /**
     * Equals threshold * 1.8 * fling sensitivity, so with threshold 100 and sensitivity 1 a fling
     * needs more than 180 scaled pixels on either axis.
     */
    private float mFlingMinimalDistance;

    // 0 = short
    // 1 = long
    private int mVisualFlingType;

    // swipe sensitivity along axis X and Y
    private float mSensitivityX;

    /**
     * Base Y sensitivity, kept above zero by its setter because the recentering and drawing code
     * divide by the derived dynamic value.
     */
    private float mSensitivityY;

    // sensitivities used during swipe tracking
    private float mDynamicSensitivityX;

    /**
     * Effective sensitivities used for deltas, recomputed from the base value and the lock bias
     * (and, for X, the gradient) by calculateDynamicSensitivityValues.
     */
    private float mDynamicSensitivityY;

    // fling sensitivity
    private float mFlingSensitivity;

    /**
     * Scaled distance from the box center at which a swipe key fires; tilt values are also
     * expressed in units of it.
     */
    private float mThreshold;

    /**
     * Kept squared so distance checks compare squared lengths without a square root; setThreshold
     * keeps it in step.
     */
    private float mThresholdSquared;

    /**
     * One fifth of the threshold: with threshold 100 the slop is 20 and its square is 400.
     */
    private float mTouchSlop;

    private float mTouchSlopSquared;

    // motion range along Y axis
    private float mMotionRangeY;

    /**
     * Fraction of the threshold by which the box center is placed ahead of the finger, in the
     * swipe direction, after each swipe; 0 recenters exactly on the finger.
     */
    private float mOvershootProtection;

    /**
     * Starts at the default and is recomputed in configureDeviceMetrics only while the indicator
     * is enabled.
     */
    private float mVisualScale = DEFAULT_VISUAL_SCALE;

    /**
     * When true, synthesized swipe keys are dropped, but tracking, tilt and fling events still
     * run.
     */
    private boolean mDisableDpadNavigate;

    /**
     * From the device profile; when true, a tap with no swipes becomes a DPAD_CENTER press and
     * release.
     */
    private boolean mTranslateDpadCenter;

    /** center of the swipe detection box */
    private float mBoxCenterX;

    /**
     * Moves on every swipe and, while blocked, with the finger; getBoxMovedX/Y report its offset
     * from the initial center.
     */
    private float mBoxCenterY;

    /** current pointer position; linked to mBoxCenterX but not equal to it */
    private float mCurrentX;

    /**
     * Latest sample position; the gradient also reads mCurrentY.
     */
    private float mCurrentY;

    /** initial values of mBoxCenterX/Y */
    private float mInitialBoxCenterX;

    /**
     * Set on down and on a tracking-pointer switch; the fling distance and the indicator offsets
     * are measured from it.
     */
    private float mInitialBoxCenterY;

    /**
     * this is checked to make sure the tap to trackpad action is not executed
     * when a swipe to trackpad action occurs instead
     */
    private boolean mAlwaysInTapRegion = true;

    /**
     * Same as mAlwaysInTapRegion but measured against the center without overshoot. Once it is
     * false, a tilt event goes out on every sample until the next swipe sets it true again.
     */
    private boolean mAlwaysInTapRegionWithoutOverShoot = true;

    /** bias value used during swipes tracking for reducing oscillations */
    private float mLockAxisBias;

    /** index of axis locked for swipe operations; -1 means that no axis is locked */
    private int mLockedAxis;

    /** timestamp of the last swipe event which locked an axis */
    private long mLockedAxisTime;

    /**
     * Center of the swipe detection box still not translated with the Overshoot
     * protection. So we can still detect collision with the box.
     */
    private float mBoxCenterXWithoutOvershoot;

    /**
     * Set to the finger position on each swipe, so tilt values measure travel since the last swipe
     * whatever the overshoot offset is.
     */
    private float mBoxCenterYWithoutOvershoot;

    /**
     * Net signed swipe counts per axis (right and down add one, left and up subtract one) plus the
     * total for the gesture. finish resets them, and a total of zero at up lets a tap through.
     */
    private int mXSwipes, mYSwipes, mTotalSwipes;

    /**
     * Read by handleSingleMove before each swipe; readSettings can also set it from the
     * "repeatKeys" entry.
     */
    private boolean mRepeatKeyEnabled;

    /**
     * Time of the down or of the last tracking-pointer switch; it is the tap key's down time and
     * the start of the fling duration.
     */
    private long mFirstTrackingTs;

    /** sends repeated key events while a swipe is held */
    private KeyRepeatHandler mKeyRepeatHandler;

    /**
     * A value of 0 means the blocking key is still held, so the block cannot time out yet.
     */
    private long mBlockMovementKeyUpTime;

    // Swipes directions
    // 0: No direction
    // < 0 : Direction are left or up (implementation dependant)
    // > 0 : Directions are to the right or bottom
    private int mXSwipesLastDirection;

    /**
     * Run length of same-direction swipes: three downs in a row give 1, 2, 3; a reversal restarts
     * at -1 or 1; a swipe on the other axis sets it to 0.
     */
    private int mYSwipesLastDirection;

    /**
     * A single instance is refilled and dispatched for every tilt, so a handler that keeps the
     * reference sees it overwritten.
     */
    private TiltEvent mTiltEvent = new TiltEvent();

    /**
     * A single instance is reused for every fling; after a fling mLastFlingEvt points at this same
     * object.
     */
    private FlingEvent mFlingEvent = new FlingEvent();

    /**
     * Fling from the previous gesture, used to count repeats in the same direction. handleUp
     * clears it first, so a gesture without a fling breaks the chain.
     */
    private FlingEvent mLastFlingEvt;

    private Paint mVisualPaint;

    /**
     * True from down until up, cancel or device change; move, pointer-up and up samples are
     * ignored while false.
     */
    private boolean mTracking;

    /**
     * Scratch rectangle so drawVisualIndicator allocates nothing per frame.
     */
    private RectF mTmpRectF = new RectF();

    /**
     * Zero hides the fling label in the indicator; down and pointer switches reset it.
     */
    private int mVisualFlingDirection = 0;

    /**
     * Starts at 0, so the first event from any nonzero device id triggers finish and
     * configureDeviceMetrics.
     */
    private int mLastDeviceId;

    /**
     * Value of mLockedAxis when no axis is locked, and getAxis's result for a non-D-pad key.
     */
    private static final int INVALID_AXIS = -1;

    private static final int VISUAL_FLING_TYPE_SHORT = 0;

    private static final int VISUAL_FLING_TYPE_LONG = 1;

    /**
     * Static scratch rectangle shared by every instance in requestAutoFocus.
     */
    private static Rect sTempRect = new Rect();

    /**
     * Implemented by views that want navigation events. dispatchEvent offers each event to mView
     * first and then down its chain of focused children, stopping at the first handler that
     * returns true.
     */
    public interface OnNavigationEventHandler {
        /**
         * When a navigation event occurs it is dispatched first to the focused
         * view, then to all the ancestor that is focused under a "BFS from
         * node" lookup. The first one that returns true stop the propagation of
         * the event and return true.
         * 
         * @param evt the event to handle
         * @return true if the event has been handled
         */
        public boolean onNavigationEvent(NavigationEvent evt);
    }

    /**
     * Base event that carries a type and a timestamp; START and FINISH are sent as plain instances
     * of it.
     */
    public static class NavigationEvent {
        /**
         * Type codes 1, 3, 4 and 10 mark start, fling, tilt and finish; subclasses fix their own
         * type in their constructors.
         */
        public static final int TYPE_START = 1;
        public static final int TYPE_FLING = 3;
        public static final int TYPE_TILT = 4;
        public static final int TYPE_FINISH = 10;
        public int type;
        public long time;

        /**
         * Leaves time at 0; the fling subclass fills it later through set.
         */
        protected NavigationEvent(int type) {
            this.type = type;
        }

        protected NavigationEvent(int type, long time) {
            this.type = type;
            this.time = time;
        }
    }

    /**
     * Offset from the box center since the last swipe, in threshold units: with threshold 100 and
     * sensitivity 1, moving 50 px right gives x = 0.5 and y = 0.
     */
    public static class TiltEvent extends NavigationEvent {
        /**
         * Used only for the reusable mTiltEvent field.
         */
        private TiltEvent() {
            super(NavigationEvent.TYPE_TILT, 0);
        }

        /**
         * Lets other code build standalone tilt events that are not shared.
         */
        public TiltEvent(long time, float x, float y) {
            super(NavigationEvent.TYPE_TILT);
            set(time, x, y);
        }

        public void set(long time, float x, float y) {
            this.time = time;
            this.x = x;
            this.y = y;
        }

        public float x;
        public float y;
    }

    /**
     * Snapshot of the gesture at lift time, filled by handleUp when the distance and duration
     * rules pass.
     */
    public static class FlingEvent extends NavigationEvent {
        private FlingEvent() {
            super(NavigationEvent.TYPE_FLING);
        }

        /**
         * Public constructor for standalone events; the private one serves the reused mFlingEvent
         * field.
         */
        public FlingEvent(long time, float velocityX, float velocityY,
                int xSwipes, int ySwipes, float sensitivityX,
                float sensitivityY, int xSwipesLastDirection,
                int ySwipesLastDirection, int direction, int repeats) {
            super(NavigationEvent.TYPE_FLING);
            set(time, velocityX, velocityY, xSwipes, ySwipes, sensitivityX,
                    sensitivityY, xSwipesLastDirection, ySwipesLastDirection,
                    direction, repeats);
        }

        public void set(long time, float velocityX, float velocityY,
                int xSwipes, int ySwipes, float sensitivityX,
                float sensitivityY, int xSwipesLastDirection,
                int ySwipesLastDirection, int direction, int repeats) {
            this.time = time;
            this.velocityX = velocityX;
            this.velocityY = velocityY;
            this.xSwipes = xSwipes;
            this.ySwipes = ySwipes;
            this.xSwipesLastDirection = xSwipesLastDirection;
            this.ySwipesLastDirection = ySwipesLastDirection;
            this.sensitivityX = sensitivityX;
            this.sensitivityY = sensitivityY;
            this.direction = direction;
            this.repeats = repeats;
        }

        /**
         * Scaled pixels per millisecond over the whole gesture, from the initial center to the up
         * position.
         */
        public float velocityX;

        public float velocityY;

        /**
         * Net signed swipe counts of the gesture at lift, copied from mXSwipes and mYSwipes.
         */
        public int xSwipes;

        public int ySwipes;

        /**
         * Dynamic sensitivities in effect at lift, including any lock bias or gradient.
         */
        public float sensitivityX;

        public float sensitivityY;

        public int xSwipesLastDirection;

        public int ySwipesLastDirection;

        /**
         * {@link View#FOCUS_UP}, {@link View#FOCUS_DOWN},
         * {@link View#FOCUS_LEFT}, or {@link View#FOCUS_RIGHT}.
         */
        public int direction;

        /**
         * How many gestures in a row before this one flung in the same direction; 0 for the first.
         */
        public int repeats;
    }

    /**
     * Starts with default values, which the device profile replaces on the first event from a new
     * device id.
     */
    public TrackpadNavigation(View view) {
        mView = view;
        final Context context = view.getContext();

        // constants
        ViewConfiguration.get(context);
        // Handler() binds to the calling thread's Looper, so the constructor must run on a thread
        // that has one; repeat keys are later dispatched on that thread.
        mKeyRepeatHandler = new KeyRepeatHandler();

        // trackpad settings
        setThreshold(DEFAULT_THRESHOLD);
        // Base sensitivities of 1 leave raw pixel distances unscaled until settings or setters
        // change them.
        mSensitivityX = 1;
        mSensitivityY = 1;
        mFlingSensitivity = 1;
        // Clears any lock and sets the bias to 1 before the dynamic values are derived, so those
        // start equal to the base sensitivities.
        resetBiasValues();
        calculateDynamicSensitivityValues();

        // With id 0, the first event from a real device reconfigures the metrics before it is
        // handled.
        mLastDeviceId = 0;

        mTracking = false;
    }

    /**
     * @param sensitivity
     *            the sensitivity value to apply on the X axis
     */
    public void setSensitivityX(float sensitivity) {
        // Rejects zero and negatives because the recentering and drawing code divide by the
        // derived dynamic sensitivity.
        if (sensitivity <= 0) {
            throw new IllegalArgumentException();
        }
        // The dynamic value is not recomputed here; it picks up the change on the next move sample
        // or finish.
        mSensitivityX = sensitivity;
        // apply changes
        setBiasedValue(mLockAxisBias);
    }

    /**
     * @param sensitivity
     *            the sensitivity value to apply on the Y axis
     */
    public void setSensitivityY(float sensitivity) {
        if (sensitivity <= 0) {
            throw new IllegalArgumentException();
        }
        mSensitivityY = sensitivity;
        // apply changes
        setBiasedValue(mLockAxisBias);
    }

    /**
     * @param sensitivity
     *            the fling sensitivity value
     */
    public void setFlingSensitivity(float sensitivity) {
        // No range check; the value only scales the minimal fling distance through
        // setupFlingLimit.
        mFlingSensitivity = sensitivity;
        setupFlingLimit();
    }

    /**
     * Called from both setThreshold and setFlingSensitivity so the fling limit tracks either
     * change.
     */
    private void setupFlingLimit() {
        mFlingMinimalDistance = mThreshold
                * DEFAULT_FLING_MINIMAL_DISTANCE_FACTOR * mFlingSensitivity;
    }

    /**
     * @param overshootProtection
     *            how sensitive the tracking algorithm is to overshoot. A value
     *            equal to 0 means that a swipe operation is initiated as soon
     *            as it reaches the threshold, by removing any possible
     *            overshoot effect. A value equal to 1 means that swipe action
     *            is initiated as soon as the touch slop is overcome by one key
     *            event.
     */
    public void setOvershootProtection(float overshootProtection) {
        // Values above 1 are accepted and push the recentered box further ahead of the finger.
        if (overshootProtection < 0) {
            throw new IllegalArgumentException();
        }
        // configureDeviceMetrics later overwrites this with the profile's value when the device
        // changes.
        mOvershootProtection = overshootProtection;
    }

    /**
     * @param threshold
     *            the threshold used to generate each swipe event, the value is
     *            in pixels
     */
    public void setThreshold(float threshold) {
        // Slop, squared values and fling limit are all derived here; threshold 50 gives slop 10,
        // slop squared 100 and a fling minimum of 90 at fling sensitivity 1.
        mThreshold = threshold;
        mThresholdSquared = mThreshold * mThreshold;
        mTouchSlop = mThreshold * DEFAULT_TOUCH_SLOP_FACTOR;
        mTouchSlopSquared = mTouchSlop * mTouchSlop;
        setupFlingLimit();
    }

    /**
     * @return the threshold used to generate each swipe event, the value is in
     *         pixels
     */
    public float getThreshold() {
        return mThreshold;
    }

    /**
     * @param lockAxis
     *            if true, repeated swipes along the same axis will
     *            progressively reduce the movement on the other axis
     */
    public void setLockAxis(boolean lockAxis) {
        // Turning this off keeps any current lock and bias, because the timeout release in
        // handleSingleMove runs only while the flag is true.
        mLockAxis = lockAxis;
    }

    /**
     * @return the lockAxis
     */
    public boolean getLockAxis() {
        return mLockAxis;
    }

    /**
     * @param enable
     *            if true, key repeat is enabled
     */
    public void setRepeatKeyEnabled(boolean enable) {
        // Read at each swipe; turning it off does not stop repeats already scheduled, which end
        // through finish.
        mRepeatKeyEnabled = enable;
    }

    /**
     * @return the status of the key repeat function
     */
    public boolean getRepeatKeyEnabled() {
        return mRepeatKeyEnabled;
    }

    /**
     * Entry point for every generic motion event of the view. Cancel and device changes reset
     * state first, then the masked action is routed to the down, move, up or pointer-up handler.
     */
    public void deliverGenericMotionEvent(final MotionEvent event) {
        // Cancel ends the gesture through finish alone, with no tap, fling or FINISH event.
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            finish();
        } else {
            // Events without a device are logged and dropped, since thresholds and ranges come
            // from the device.
            if (event.getDevice() == null) {
                Log.w(TAG, "cannot handle event without device");
            } else {
                int deviceId = event.getDeviceId();
                // A device switch ends the current gesture's counters and reloads the profile
                // before this event is handled, so the event already uses the new device's
                // threshold.
                if (deviceId != mLastDeviceId) {
                    finish();
                    mLastDeviceId = deviceId;
                    configureDeviceMetrics(event.getDevice());
                }
                // Other actions, such as POINTER_DOWN, are ignored, so an extra finger does not
                // change which pointer is tracked.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        handleDown(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        handleMove(event);
                        break;
                    case MotionEvent.ACTION_UP:
                        handleUp(event);
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        handlePointerUp(event);
                        break;
                }
            }
        }
    }

    /**
     * Applies the device's profile values and reads the device's Y motion range, which the
     * gradient sensitivity divides by.
     */
    private void configureDeviceMetrics(InputDevice device) {
        final InputDeviceProfile profile = InputDeviceProfile.getProfile(device);
        mTranslateDpadCenter = profile.getGenerateDpadCenter();
        setThreshold(profile.getThreshold());
        mOvershootProtection = profile.getOvershootProtection();
        mGenerateFling = profile.getGenerateFling();
        mBlockMovementOnKeyDown = profile.getBlockMovementOnKeyDown();
        // The visual scale is refreshed only while the indicator is on at configuration time.
        if (sVisualIndicator) {
            Point size = new Point();
            mView.getDisplay().getSize(size);
            mVisualScale = DEFAULT_VISUAL_SCALE * size.x
                    / device.getMotionRange(MotionEvent.AXIS_X).getRange();
        }
        mMotionRangeY = device.getMotionRange(MotionEvent.AXIS_Y).getRange();

    }

    /**
     * Also clears the movement block. Callers must run calculateDynamicSensitivityValues to apply
     * the restored bias.
     */
    private void resetBiasValues() {
        mInBlockMovementOnKeyDown = false;
        mLockedAxis = INVALID_AXIS;
        setBiasedValue(LOCK_AXIS_BIAS_MAX);
    }

    /**
     * Ends the gesture: clears the counts, stops tracking and cancels key repeats. Last-direction
     * counters and any axis lock survive, so the indicator still shows the last run.
     */
    private void finish() {
        mXSwipes = 0;
        mYSwipes = 0;
        mTotalSwipes = 0;
        mTracking = false;
        calculateDynamicSensitivityValues();
        mKeyRepeatHandler.stopSendingRepeatKeys();
    }

    /**
     * Starts a gesture: the box, its overshoot-free copy and the initial center all sit on the
     * first touch point, and the tap flags start true.
     */
    private void handleDown(MotionEvent event) {
        mTracking = true;
        mAlwaysInTapRegion = true;
        mAlwaysInTapRegionWithoutOverShoot = true;
        // starts tracking
        mBoxCenterX = event.getX();
        mInitialBoxCenterX = mBoxCenterX;
        mCurrentX = mBoxCenterX;
        mBoxCenterY = event.getY();
        mInitialBoxCenterY = mBoxCenterY;
        mCurrentY = mBoxCenterY;
        mBoxCenterXWithoutOvershoot = mBoxCenterX;
        mBoxCenterYWithoutOvershoot = mBoxCenterY;
        mXSwipesLastDirection = 0;
        mYSwipesLastDirection = 0;
        mVisualFlingDirection = 0;
        if (sVisualIndicator) {
            mView.invalidate();
        }

        // Later samples are looked up by this pointer id, so pointer indexes may shift while the
        // same finger is still tracked.
        mTrackingPointerId = event.getPointerId(0);
        mFirstTrackingTs = event.getEventTime();
        // START is dispatched only after all tracking state is set, so handlers can query the
        // getters.
        dispatchEvent(mView, new NavigationEvent(NavigationEvent.TYPE_START,
                mFirstTrackingTs));
    }

    /**
     * Offers the event to v, then to v's focused child, and so on down the chain while each view
     * is a ViewGroup. For a root whose focused child is a list focused on an item, the order is
     * root, list, item. Returns true as soon as one handler does, false if none does.
     */
    private static boolean dispatchEvent(View v, NavigationEvent event) {
        do {
            if (v instanceof OnNavigationEventHandler) {
                if (((OnNavigationEventHandler) v)
                        .onNavigationEvent(event)) {
                    return true;
                }
            }
            if (v instanceof ViewGroup) {
                v = ((ViewGroup) v).getFocusedChild();
            } else {
                break;
            }
        } while (v != null);
        return false;
    }

    /**
     * When the lifted pointer is the tracked one, the first other pointer becomes the new tracked
     * pointer and the box restarts on it, keeping the gesture's swipe counts. Otherwise the lift
     * is treated as one more move sample from the primary pointer.
     */
    private void handlePointerUp(MotionEvent event) {
        if (mTracking) {
            final int pointerIndex = event.getActionIndex();
            final int pointerId = event.getPointerId(pointerIndex);
            if (pointerId == mTrackingPointerId) {
                // choose new tracking pointer id
                for (int i = 0; i < event.getPointerCount(); i++) {
                    // ignores pointer that is going to get removed
                    if (i != pointerIndex) {
                        // starts tracking
                        mAlwaysInTapRegion = true;
                        mAlwaysInTapRegionWithoutOverShoot = true;
                        mBoxCenterX = event.getX(i);
                        mInitialBoxCenterX = mBoxCenterX;
                        mCurrentX = mBoxCenterX;
                        mBoxCenterY = event.getY(i);
                        mInitialBoxCenterY = mBoxCenterY;
                        mCurrentY = mBoxCenterY;
                        mBoxCenterXWithoutOvershoot = mBoxCenterX;
                        mBoxCenterYWithoutOvershoot = mBoxCenterY;
                        mXSwipesLastDirection = 0;
                        mYSwipesLastDirection = 0;
                        mVisualFlingDirection = 0;
                        mTrackingPointerId = event.getPointerId(i);
                        mFirstTrackingTs = event.getEventTime();
                        // The box was just placed on this point, so the sample has zero delta and
                        // fires nothing; it only refreshes the current position and dynamic
                        // sensitivities.
                        handleSingleMove(event.getEventTime(),
                                event.getX(i),
                                event.getY(i),
                                event);
                        return;
                    }
                }
                // Reached when no other pointer remains to take over tracking.
                finish();
            } else {
                handleSingleMove(event.getEventTime(),
                        event.getX(),
                        event.getY(),
                        event);
            }
        }
    }

    public float getInitialBoxCenterX() {
        return mInitialBoxCenterX;
    }

    public float getInitialBoxCenterY() {
        return mInitialBoxCenterY;
    }

    /**
     * Raw offsets of the box center from where tracking started, unscaled by sensitivity; the
     * indicator draws the box at this offset.
     */
    public float getBoxMovedX() {
        return mBoxCenterX - mInitialBoxCenterX;
    }

    public float getBoxMovedY() {
        return mBoxCenterY - mInitialBoxCenterY;
    }

    public float getBoxCenterX() {
        return mBoxCenterX;
    }

    public float getBoxCenterY() {
        return mBoxCenterY;
    }

    /**
     * Raw offsets of the finger from where tracking started; the indicator draws the finger dot
     * here.
     */
    public float getPositionMovedX() {
        return mCurrentX - mInitialBoxCenterX;
    }

    public float getPositionMovedY() {
        return mCurrentY - mInitialBoxCenterY;
    }

    public float getPositionX() {
        return mCurrentX;
    }

    public float getPositionY() {
        return mCurrentY;
    }

    /**
     * Id of the pointer whose motion drives the gesture; set on down and on a pointer switch.
     */
    private int mTrackingPointerId;

    /**
     * Replays the batched historical samples in order before the current one. Every sample can
     * fire its own swipe, so a fast stroke that crosses the threshold several times in one batch
     * yields several keys.
     */
    private void handleMove(MotionEvent event) {
        if (mTracking) {
            final int pointerIndex = event.findPointerIndex(mTrackingPointerId);
            if (pointerIndex >= 0) {
                for (int i = 0; i < event.getHistorySize(); i++) {
                    handleSingleMove(event.getHistoricalEventTime(i),
                            event.getHistoricalX(i),
                            event.getHistoricalY(i),
                            event);
                }
                // we have now arrived at processing the final values
                handleSingleMove(event.getEventTime(),
                        event.getX(),
                        event.getY(),
                        event);
            }
        }
    }

    /**
     * It's where the swipes are detected.
     * 
     * @param eventTime
     * @param absoluteX
     * @param absoluteY
     * @param event
     */
    private void handleSingleMove(final long eventTime, final float absoluteX,
            final float absoluteY, final MotionEvent event) {
        // Stays 0 unless this sample fires a swipe.
        int key = 0;
        mCurrentX = absoluteX;
        mCurrentY = absoluteY;
        // While movement is blocked, the box follows the finger so nothing accumulates; once the
        // block times out, detection resumes from the current position with no stored offset.
        if (mInBlockMovementOnKeyDown) {
            // The timeout counts only after a key up has been recorded; a held key keeps the block
            // indefinitely.
            if (mBlockMovementKeyUpTime != 0
                    && (eventTime - mBlockMovementKeyUpTime > BLOCK_TIME_OUT_MS)) {
                mInBlockMovementOnKeyDown = false;
            }
            if (mInBlockMovementOnKeyDown) {
                mBoxCenterX = mCurrentX;
                mBoxCenterY = mCurrentY;
                mBoxCenterXWithoutOvershoot = mBoxCenterX;
                mBoxCenterYWithoutOvershoot = mBoxCenterY;
                return;
            }
        }
        // A lock that has not been refreshed by a swipe for over 800 ms is released here, before
        // the deltas are computed.
        if (mLockAxis && mLockedAxis != INVALID_AXIS
                && (eventTime - mLockedAxisTime > LOCK_TIME_OUT_MS)) {
            // stops to block non-moving axis
            resetBiasValues();
            calculateDynamicSensitivityValues();
        }

        // Deltas are scaled by sensitivity: at 0.5 the finger must travel 200 raw px to reach a
        // threshold of 100.
        float deltax = (mCurrentX - mBoxCenterX) * mDynamicSensitivityX;
        float deltay = (mCurrentY - mBoxCenterY) * mDynamicSensitivityY;
        float deltaDistSquared = deltax * deltax + deltay * deltay;
        // Same deltas against the overshoot-free center; they drive the tilt events and their own
        // slop check.
        float deltaxNoOvershoot = (mCurrentX - mBoxCenterXWithoutOvershoot)
                * mDynamicSensitivityX;
        float deltayNoOvershoot = (mCurrentY - mBoxCenterYWithoutOvershoot)
                * mDynamicSensitivityY;
        float deltaDistSquaredNoOvershoot = deltaxNoOvershoot
                * deltaxNoOvershoot + deltayNoOvershoot * deltayNoOvershoot;

        // Deltas above used the previous sensitivities; the refreshed values, including the
        // gradient at the new Y, apply to the recentering below and to the next sample.
        calculateDynamicSensitivityValues();

        // Check if we r still in the TouchSlop with/without overshoot.
        if (mAlwaysInTapRegionWithoutOverShoot
                && deltaDistSquaredNoOvershoot > mTouchSlopSquared) {
            mAlwaysInTapRegionWithoutOverShoot = false;
        }

        // Tilt values are the overshoot-free deltas divided by the threshold, so 1.0 on an axis
        // means a full threshold of travel.
        if (!mAlwaysInTapRegionWithoutOverShoot) {
            mTiltEvent.set(eventTime, deltaxNoOvershoot / mThreshold,
                    deltayNoOvershoot / mThreshold);
            dispatchEvent(mView, mTiltEvent);
        }

        // Leaving the slop at any time before up prevents the tap, even without a swipe.
        if (mAlwaysInTapRegion && deltaDistSquared > mTouchSlopSquared) {
            // here is where we determine if user intends to detect a trackpad
            // or user intends to do a swipe
            mAlwaysInTapRegion = false;
        }

        // Fires a swipe when the scaled distance passes the threshold: with threshold 100, a delta
        // of (80, 70) gives 11300 > 10000 and fires, while (60, 60) gives 7200 and does not.
        if (deltaDistSquared > mThresholdSquared) {
            // Picks the dominant axis; equal magnitudes go to the vertical keys.
            key = getKey(deltax, deltay);
            if (sVisualIndicator) {
                Log.d(TAG, "key " + key + " " + mCurrentX + "," + mCurrentY);
            }

            switch (key) {
                // Each case extends or restarts the run on its axis and zeroes the other axis's
                // run; the net counters move by one either way.
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (mXSwipesLastDirection <= 0) {
                        mXSwipesLastDirection--;
                    } else {
                        mXSwipesLastDirection = -1;
                    }
                    mYSwipesLastDirection = 0;
                    mXSwipes--;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (mXSwipesLastDirection >= 0) {
                        mXSwipesLastDirection++;
                    } else {
                        mXSwipesLastDirection = 1;
                    }
                    mYSwipesLastDirection = 0;
                    mXSwipes++;
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (mYSwipesLastDirection <= 0) {
                        mYSwipesLastDirection--;
                    } else {
                        mYSwipesLastDirection = -1;
                    }
                    mXSwipesLastDirection = 0;
                    mYSwipes--;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (mYSwipesLastDirection >= 0) {
                        mYSwipesLastDirection++;
                    } else {
                        mYSwipesLastDirection = 1;
                    }
                    mXSwipesLastDirection = 0;
                    mYSwipes++;
                    break;
            }

            // Reset so the next slop crossing is measured from the new center; a later tap is
            // still refused because mTotalSwipes is now positive.
            mAlwaysInTapRegion = true;
            mAlwaysInTapRegionWithoutOverShoot = true;
            mTotalSwipes++;
            // The key goes out before the box is recentered; with navigation disabled the call
            // returns at once.
            dispatchKeyEvent(eventTime, key, event.getMetaState(),
                    event.getSource(), event.getDeviceId());

            // The first swipe of a new key opens a 500 ms window; a second swipe of the same key
            // inside it starts repeating.
            if (mRepeatKeyEnabled) {
                mKeyRepeatHandler.startSendingRepeatKeys(key,
                        event.getMetaState(), event.getSource(),
                        event.getDeviceId());
            }

            // find how much to move the swipe center towards its opposite
            float deltaPivot = (float) Math.sqrt(deltaDistSquared);
            // The overshoot-free center lands on the finger, and the working center is pushed
            // ahead by overshoot * threshold in the swipe direction. With overshoot 0.5, threshold
            // 100 and sensitivity 1, a right swipe puts the center 50 px right of the finger, so
            // the next right key needs 150 px more travel and a left key needs 50 px back.
            mBoxCenterXWithoutOvershoot = mCurrentX;
            mBoxCenterYWithoutOvershoot = mCurrentY;
            // Dividing by the dynamic sensitivity turns the scaled offset back into raw pixels.
            mBoxCenterX = mCurrentX + mThreshold * deltax / deltaPivot
                    * mOvershootProtection / mDynamicSensitivityX;
            mBoxCenterY = mCurrentY + mThreshold * deltay / deltaPivot
                    * mOvershootProtection / mDynamicSensitivityY;

            // A swipe on the locked axis lowers the bias further; a swipe on another axis moves
            // the lock there at bias 0.8. Either way the lock time is refreshed.
            if (mLockAxis) {
                int swipeAxis = getAxis(key);
                // The dynamic values are refreshed right away so the next sample sees the lower
                // bias.
                if (mLockedAxis != INVALID_AXIS && mLockedAxis == swipeAxis) {
                    // detected swipe along locked axis
                    float newbias = mLockAxisBias - LOCK_AXIS_BIAS_STEP;
                    if (newbias >= LOCK_AXIS_BIAS_MIN) {
                        setBiasedValue(newbias);
                        calculateDynamicSensitivityValues();
                    }
                } else {
                    // new axis locked
                    mLockedAxis = swipeAxis;
                    // No recompute here; the new bias takes effect at the next sample's
                    // calculateDynamicSensitivityValues.
                    setBiasedValue(LOCK_AXIS_BIAS_MAX
                            - LOCK_AXIS_BIAS_STEP);
                }
                mLockedAxisTime = eventTime;
            }
        }
        if (sVisualIndicator) {
            mView.invalidate();
        }
    }

    /**
     * Only stores the bias; callers must run calculateDynamicSensitivityValues to apply it.
     */
    private void setBiasedValue(float value) {
        mLockAxisBias = value;
    }

    /**
     * Calculates the dynamic sensitivity values by applying lock and gradient.
     */
    private void calculateDynamicSensitivityValues() {
        // A lock on one axis damps the other: with Y locked at bias 0.6 and base X sensitivity 1,
        // X becomes 0.6, so a horizontal swipe needs about 167 raw px at threshold 100.
        mDynamicSensitivityX = mLockedAxis == MotionEvent.AXIS_Y ? mLockAxisBias
                * mSensitivityX : mSensitivityX;
        mDynamicSensitivityY = mLockedAxis == MotionEvent.AXIS_X ? mLockAxisBias
                * mSensitivityY : mSensitivityY;
        // The X multiplier falls linearly with Y: halfway down the motion range the factor is 1 -
        // (2/3) * 0.5, about 0.667.
        if (sGradientSensitivityEnabled) {
            mDynamicSensitivityX *= (1.0f - GRADIENT_SENSITIVITY_FACTOR
                    * mCurrentY / mMotionRangeY);
        }
    }

    /**
     * Stops synthesized D-pad keys only; navigation events still go out.
     */
    public void setDisableDpadNavigate(boolean disable) {
        mDisableDpadNavigate = disable;
    }

    public boolean getDisableDpadNavigate() {
        return mDisableDpadNavigate;
    }

    /**
     * Sends a synthesized down to the root view. If no view handles it, focus is moved by hand in
     * the key's direction. An up always follows. Both events carry FLAG_FALLBACK, use the sample
     * time as down and event time, and have repeat count 0.
     */
    private void dispatchKeyEvent(long eventTime, int key, int metaState, int source, int deviceId) {
        if (mDisableDpadNavigate) {
            return;
        }

        // First trying to see if the key event is used by the key event
        // dispatcher.
        KeyEvent kv = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN,
                key, 0, metaState, deviceId, 0, KeyEvent.FLAG_FALLBACK,
                source);
        View root = mView.getRootView();
        boolean dpadKeyEventHandled = root.dispatchKeyEvent(kv);
        // Runs only when the root view's dispatch returns false, so a view that handles the key
        // itself prevents the manual focus move.
        if (!dpadKeyEventHandled) {
            requestAutoFocus(root, getDirection(key));
        }

        kv = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, key, 0,
                metaState, deviceId, 0, KeyEvent.FLAG_FALLBACK, source);
        root.dispatchKeyEvent(kv);
    }

    /**
     * Chooses the axis whose velocity, weighted by the dynamic sensitivities, is larger, with ties
     * going to X. The direction comes from that axis's last swipe run, and the velocity sign is
     * used only when no run exists. For example, after two right swipes a fling returns
     * FOCUS_RIGHT even if the final velocity points left.
     */
    private int getFlingDirection(float velocityX, float velocityY) {
        // watch out for corners
        int direction;
        if (Math.abs(velocityX) * mDynamicSensitivityX >= Math.abs(velocityY)
                * mDynamicSensitivityY) {
            if (mXSwipesLastDirection > 0) {
                direction = mInverseX ? View.FOCUS_LEFT : View.FOCUS_RIGHT;
            } else if (mXSwipesLastDirection < 0) {
                direction = mInverseX ? View.FOCUS_RIGHT : View.FOCUS_LEFT;
            } else {
                // incomplete swipe, use velocity if present
                if (velocityX >= 0) {
                    direction = mInverseX ?
                            View.FOCUS_LEFT : View.FOCUS_RIGHT;
                } else {
                    direction = mInverseX ?
                            View.FOCUS_RIGHT : View.FOCUS_LEFT;
                }
            }
        } else {
            if (mYSwipesLastDirection > 0) {
                direction = mInverseY ? View.FOCUS_UP : View.FOCUS_DOWN;
            } else if (mYSwipesLastDirection < 0) {
                direction = mInverseY ? View.FOCUS_DOWN : View.FOCUS_UP;
            } else {
                // incomplete swipe, use velocity if present
                if (velocityY >= 0) {
                    direction = mInverseY ? View.FOCUS_UP : View.FOCUS_DOWN;
                } else {
                    direction = mInverseY ? View.FOCUS_DOWN : View.FOCUS_UP;
                }
            }
        }
        return direction;
    }

    /**
     * Ends a gesture. A tap with no swipes becomes a center key when the profile asks for it;
     * otherwise a fling is considered. Then finish runs and FINISH is dispatched.
     */
    private void handleUp(MotionEvent event) {
        if (mTracking) {
            final long evtEndTime = event.getEventTime();
            // tells decorate view that tracking has finished
            final FlingEvent lastFlingEvt = mLastFlingEvt;
            mLastFlingEvt = null;

            // Needs the finger never to have left the slop since the last reset and no swipe at
            // all during the gesture.
            if (mAlwaysInTapRegion && mTotalSwipes == 0
                    && mTranslateDpadCenter) {
                // operation is a tap with no swipe operations in between, this
                // is normal dpad center key operation
                KeyEvent evt = new KeyEvent(mFirstTrackingTs,
                        evtEndTime,
                        KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_DPAD_CENTER,
                        0,
                        event.getMetaState(),
                        0,
                        0,
                        KeyEvent.FLAG_FALLBACK,
                        event.getSource());
                // The tap keys go to mView itself, not the root, with device id 0; the down event
                // spans from the first touch to the lift.
                mView.dispatchKeyEvent(evt);
                evt = new KeyEvent(evtEndTime,
                        evtEndTime,
                        KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_DPAD_CENTER,
                        0,
                        event.getMetaState(),
                        0,
                        0,
                        KeyEvent.FLAG_FALLBACK,
                        event.getSource());
                mView.dispatchKeyEvent(evt);
            } else if (mGenerateFling && !mInBlockMovementOnKeyDown) {
                // Check if original pointer has been changed
                final int pointerIndex = event.findPointerIndex(mTrackingPointerId);
                // If the tracked pointer is not in the up event, this returns before finish and
                // FINISH, so tracking state stays as it is until the next down, cancel or device
                // change.
                if (pointerIndex < 0) {
                    return;
                }

                final long deltatimeMS = evtEndTime - mFirstTrackingTs;
                // Distance runs from the initial center to the up position and is scaled by the
                // current dynamic sensitivities.
                final float deltaxPx = (event.getX() - mInitialBoxCenterX)
                        * mDynamicSensitivityX;
                final float deltayPx = (event.getY() - mInitialBoxCenterY)
                        * mDynamicSensitivityY;
                final float velocityY = deltayPx / deltatimeMS;
                final float velocityX = deltaxPx / deltatimeMS;
                // Example: threshold 100, fling sensitivity 1, 190 px right in 300 ms passes (190
                // > 180 and 300 < 400) with velocityX about 0.63; the same travel in 450 ms fails.
                if (((Math.abs(deltaxPx) > mFlingMinimalDistance) || (Math
                        .abs(deltayPx) > mFlingMinimalDistance))
                        && (deltatimeMS < DEFAULT_LONG_FLING_MAX_TIME_MS)) {
                    // apply fling
                    int direction = getFlingDirection(velocityX, velocityY);

                    if (sVisualIndicator) {
                        Log.d(TAG, "long swipe " + getDirectionText(direction));
                    }
                    // Counts consecutive flings in the same direction; a different direction
                    // restarts at 0.
                    int repeats = 0;
                    if (lastFlingEvt != null
                            && direction == lastFlingEvt.direction) {
                        repeats = lastFlingEvt.repeats + 1;
                    }
                    mFlingEvent.set(evtEndTime, velocityX, velocityY, mXSwipes,
                            mYSwipes, mDynamicSensitivityX,
                            mDynamicSensitivityY,
                            mXSwipesLastDirection, mYSwipesLastDirection,
                            direction, repeats);
                    // Fling labels set here are always the long type.
                    mVisualFlingType = VISUAL_FLING_TYPE_LONG;
                    mVisualFlingDirection = mFlingEvent.direction;
                    dispatchEvent(mView, mFlingEvent);
                    // Kept so the next gesture's fling can count repeats and the indicator can
                    // show them.
                    mLastFlingEvt = mFlingEvent;
                }
            }
            // finish runs before FINISH is dispatched, so handlers see counters already reset
            // while the last-direction values survive.
            finish();
            dispatchEvent(mView, new NavigationEvent(
                    NavigationEvent.TYPE_FINISH, evtEndTime));
            if (sVisualIndicator) {
                mView.invalidate();
            }
        }
    }

    /**
     * Callers forward the view's key events here; the method only observes them and never consumes
     * them. Only center and enter keys from the tracked device count, and only when the profile
     * enables blocking.
     */
    public void dispatchKeyEvent(KeyEvent event) {
        if (mBlockMovementOnKeyDown && event.getDeviceId() == mLastDeviceId) {
            int keyCode = event.getKeyCode();
            switch (event.getAction()) {
                case KeyEvent.ACTION_DOWN:
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                            || keyCode == KeyEvent.KEYCODE_ENTER) {
                        mInBlockMovementOnKeyDown = true;
                        // A zero key-up time keeps the block active until the key is released.
                        mBlockMovementKeyUpTime = 0;
                    }
                    break;
                case KeyEvent.ACTION_UP:
                    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                            || keyCode == KeyEvent.KEYCODE_ENTER) {
                        // The block ends at the first move sample more than 300 ms after this
                        // time.
                        mBlockMovementKeyUpTime = event.getEventTime();
                    }
                    break;
            }
        }
    }

    /**
     * Maps a scaled delta to a D-pad key by its larger component, honoring the inversion flags;
     * equal magnitudes resolve vertically.
     */
    private int getKey(float deltax, float deltay) {
        int direction = KeyEvent.KEYCODE_DPAD_RIGHT;
        if (Math.abs(deltax) > Math.abs(deltay)) {
            if (deltax > 0) {
                direction = mInverseX ? KeyEvent.KEYCODE_DPAD_LEFT
                        : KeyEvent.KEYCODE_DPAD_RIGHT;
            } else {
                direction = mInverseX ? KeyEvent.KEYCODE_DPAD_RIGHT
                        : KeyEvent.KEYCODE_DPAD_LEFT;
            }
        } else {
            if (deltay > 0) {
                direction = mInverseY ? KeyEvent.KEYCODE_DPAD_UP
                        : KeyEvent.KEYCODE_DPAD_DOWN;
            } else {
                direction = mInverseY ? KeyEvent.KEYCODE_DPAD_DOWN
                        : KeyEvent.KEYCODE_DPAD_UP;
            }
        }

        return direction;
    }

    /**
     * Uses MotionEvent axis ids so the result can be compared with the lock state directly;
     * returns INVALID_AXIS for other keys.
     */
    private static int getAxis(int dpadKey) {
        switch (dpadKey) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return MotionEvent.AXIS_X;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return MotionEvent.AXIS_Y;
        }
        return INVALID_AXIS;
    }

    /**
     * Converts a D-pad key code to the matching View focus direction, or 0 for any other key.
     */
    public static int getDirection(int dpadKey) {
        switch (dpadKey) {
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return View.FOCUS_RIGHT;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return View.FOCUS_LEFT;
            case KeyEvent.KEYCODE_DPAD_UP:
                return View.FOCUS_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return View.FOCUS_DOWN;
        }
        return 0;
    }

    /**
     * Moves focus from the current focus to the view found by focusSearch in the given direction.
     * The focused rectangle is converted into the new view's coordinates so it knows where focus
     * came from. When no other view is found, an unhandled move is dispatched so scrollable
     * containers can react. Nothing happens if nothing is focused.
     */
    public static void requestAutoFocus(View root, int direction) {
        if (root != null) {
            View focusedSearch = root.findFocus();
            if (focusedSearch != null) {
                View next = focusedSearch.focusSearch(direction);

                if (next != null && next != focusedSearch) {
                    // The offsets run only when root is a ViewGroup; otherwise the rectangle stays
                    // in the old view's own coordinates.
                    focusedSearch.getFocusedRect(sTempRect);
                    if (root instanceof ViewGroup) {
                        ((ViewGroup) root).offsetDescendantRectToMyCoords(
                                focusedSearch, sTempRect);
                        ((ViewGroup) root).offsetRectIntoDescendantCoords(next,
                                sTempRect);
                    }

                    next.requestFocus(direction, sTempRect);
                } else {
                    // handle the arrow keys navigation (scrolling)
                    root.dispatchUnhandledMove(focusedSearch, direction);
                }
            }
        }
    }

    /**
     * Draws the debug overlay when the static flag is on and is meant to be called from the view's
     * drawing code. The canvas is saved and restored around the drawing.
     */
    public void drawVisualIndicator(Canvas canvas) {
        if (sVisualIndicator) {
            canvas.save();
            if (mVisualPaint == null) {
                mVisualPaint = new Paint();
                mVisualPaint.setTextSize(88);
            }
            // Scroll offsets keep the overlay centered in the visible part of the view.
            int centerX = mView.getWidth() / 2 + mView.getScrollX();
            int centerY = mView.getHeight() / 2 + mView.getScrollY();
            if (mTracking) {
                mVisualPaint.setColor(Color.WHITE);
                mVisualPaint.setStyle(Paint.Style.FILL);
                float threshold = getThreshold() * mVisualScale;
                float x = centerX + getBoxMovedX() * mVisualScale;
                float y = centerY + getBoxMovedY() * mVisualScale;
                // The filled ellipse shows the raw travel needed to fire a swipe: each radius is
                // the threshold divided by that axis's dynamic sensitivity, so a damped axis draws
                // a longer radius.
                mTmpRectF.set(x - threshold / mDynamicSensitivityX,
                        y - threshold / mDynamicSensitivityY,
                        x + threshold / mDynamicSensitivityX,
                        y + threshold / mDynamicSensitivityY);
                canvas.drawOval(mTmpRectF, mVisualPaint);
                mVisualPaint.setColor(Color.BLUE);
                mVisualPaint.setStyle(Paint.Style.STROKE);
                // The blue ring marks the touch slop at one fifth of the threshold radius.
                mTmpRectF.set(
                        x - threshold / mDynamicSensitivityX
                                * DEFAULT_TOUCH_SLOP_FACTOR,
                        y - threshold / mDynamicSensitivityY
                                * DEFAULT_TOUCH_SLOP_FACTOR,
                        x + threshold / mDynamicSensitivityX
                                * DEFAULT_TOUCH_SLOP_FACTOR,
                        y + threshold / mDynamicSensitivityY
                                * DEFAULT_TOUCH_SLOP_FACTOR);
                canvas.drawOval(mTmpRectF, mVisualPaint);
                mVisualPaint.setColor(Color.BLUE);
                mVisualPaint.setStyle(Paint.Style.FILL);
                // Dividing by the square root of two puts the cross's arm ends on the ellipse:
                // with equal sensitivities, (t/√2, t/√2) lies at distance t from the center.
                threshold /= Math.sqrt(2.0);
                canvas.drawLine(x - threshold / mDynamicSensitivityX,
                        y - threshold / mDynamicSensitivityY,
                        x + threshold / mDynamicSensitivityX,
                        y + threshold / mDynamicSensitivityY,
                        mVisualPaint);
                canvas.drawLine(x + threshold / mDynamicSensitivityX,
                        y - threshold / mDynamicSensitivityY,
                        x - threshold / mDynamicSensitivityX,
                        y + threshold / mDynamicSensitivityY,
                        mVisualPaint);
                // A 4 px dot marks the finger position relative to the initial center.
                canvas.drawCircle(centerX + getPositionMovedX() * mVisualScale,
                        centerY + getPositionMovedY() * mVisualScale, 4,
                        mVisualPaint);
            }
            // Run lengths are drawn three eighths of the view's width or height from the center,
            // on the side of their direction.
            if (mXSwipesLastDirection != 0 || mYSwipesLastDirection != 0) {
                mVisualPaint.setColor(Color.LTGRAY);
                mVisualPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                if (mXSwipesLastDirection != 0) {
                    int offset = mView.getWidth() * 3 / 8;
                    float x = mXSwipesLastDirection > 0 ? centerX + offset
                            : centerX - offset;
                    float y = centerY;
                    canvas.drawText(
                            Integer.toString(Math.abs(mXSwipesLastDirection)),
                            x,
                            y,
                            mVisualPaint);
                }
                if (mYSwipesLastDirection != 0) {
                    int offset = mView.getHeight() * 3 / 8;
                    float x = centerX;
                    float y = mYSwipesLastDirection > 0 ? centerY + offset
                            : centerY - offset;
                    canvas.drawText(
                            Integer.toString(Math.abs(mYSwipesLastDirection)),
                            x,
                            y,
                            mVisualPaint);
                }
            }
            // The fling label includes the repeat count of the last fling while one is recorded.
            if (mVisualFlingDirection != 0) {
                mVisualPaint.setColor(Color.LTGRAY);
                mVisualPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                String direction = getDirectionText(mVisualFlingDirection);
                String visualFlingTxt = mVisualFlingType == VISUAL_FLING_TYPE_SHORT ? "short swipe "
                        : "long swipe ";
                visualFlingTxt += direction
                        + (mLastFlingEvt != null ? (" " + mLastFlingEvt.repeats)
                                : "");
                canvas.drawText(visualFlingTxt,
                        centerX - 200,
                        centerY + mView.getHeight() / 4,
                        mVisualPaint);
            }
            canvas.restore();
        }
    }

    /**
     * Human-readable name of a focus direction for logs and the overlay; any other value reads
     * "unknown".
     */
    private static String getDirectionText(int direction) {
        String ret = "unknown";
        switch (direction) {
            case View.FOCUS_UP:
                ret = "up";
                break;
            case View.FOCUS_DOWN:
                ret = "down";
                break;
            case View.FOCUS_LEFT:
                ret = "left";
                break;
            case View.FOCUS_RIGHT:
                ret = "right";
                break;
        }
        return ret;
    }

    /**
     * Reads values from settings.
     * 
     * @param context App context
     * @param className Name of the current activity, used as prefix for
     *            contextual settings.
     */
    public void readSettings(Context context, String className) {
        // Any RuntimeException, such as a stored value of the wrong type or a negative
        // sensitivity, is swallowed and stops the remaining reads; values already applied stay in
        // effect.
        try {
            SharedPreferences sharedpreferences
                    = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);

            String visual_indicator = sharedpreferences
                    .getString("visual_indicator", null);
            // A missing or empty string leaves the current value; any string other than "true",
            // ignoring case, sets the flag false.
            if (!TextUtils.isEmpty(visual_indicator)) {
                sVisualIndicator = "true".equalsIgnoreCase(visual_indicator);
            }
            String strval = sharedpreferences.getString("GradientSensitivity",
                    null);
            if (!TextUtils.isEmpty(strval)) {
                sGradientSensitivityEnabled = "true".equalsIgnoreCase(strval);
            }
            strval = sharedpreferences.getString("repeatKeys", null);
            if (!TextUtils.isEmpty(strval)) {
                mRepeatKeyEnabled = "true".equalsIgnoreCase(strval);
            }

            // Keys from here on are prefixed with the class name, so className "Main" reads
            // "MainInverseX".
            strval = sharedpreferences.getString(className + "InverseX", null);
            if (!TextUtils.isEmpty(strval)) {
                mInverseX = "true".equalsIgnoreCase(strval);
            }
            strval = sharedpreferences.getString(className + "InverseY", null);
            if (!TextUtils.isEmpty(strval)) {
                mInverseY = "true".equalsIgnoreCase(strval);
            }

            // A stored 0 means unset and is skipped; a negative value makes the setter throw,
            // which ends the reading.
            float floatval = sharedpreferences.getFloat(className
                    + "SensitivityX", 0);
            if (floatval != 0) {
                setSensitivityX(floatval);
            }

            floatval = sharedpreferences.getFloat(className + "SensitivityY", 0);
            if (floatval != 0) {
                setSensitivityY(floatval);
            }

            floatval = sharedpreferences
                    .getFloat(className + "FlingSensitivity", 0);
            if (floatval != 0) {
                setFlingSensitivity(floatval);
            }

            // A nonzero stored threshold also refreshes the slop and the fling limit through
            // setThreshold.
            int intval = sharedpreferences.getInt(className + "Threshold", 0);
            if (intval != 0) {
                setThreshold(intval);
            }
            // -1 means unset, 1 turns locking on, and any other value turns it off.
            intval = sharedpreferences.getInt(className + "LockAxis", -1);
            if (intval != -1) {
                mLockAxis = intval == 1;
            }

        } catch (RuntimeException e) {
        }
    }

    /**
     * Static, so the flag affects every instance; the visual scale is recomputed only when a
     * device is configured while the flag is on.
     */
    public static void setVisualIndicator(boolean enable) {
        sVisualIndicator = enable;
    }

    public static boolean getVisualIndicator() {
        return sVisualIndicator;
    }

    /**
     * Small state machine for key repeat: nothing pending, then a 500 ms prepare window after a
     * key's first swipe, then repeating. It holds the key, meta state, source and device needed to
     * rebuild synthesized key events.
     */
    private class KeyRepeatHandler extends Handler {
        private static final int MESSAGE_INVALID = -1;

        private static final int MESSAGE_PREPARE = 0;

        private static final int MESSAGE_REPEAT = 1;

        /**
         * 0 means no key is armed; a swipe with a different key rearms the window.
         */
        int mKey = 0;

        int mMetaState;

        int mSource;

        int mDeviceId;

        /**
         * Which message is pending; it is also the message removed when the state changes.
         */
        int mMessage = MESSAGE_INVALID;

        /**
         * Index into the delay table, advanced once per repeat and capped at its last entry.
         */
        int mKeyRepeatDelayIndex;

        /**
         * Every swipe refreshes the meta state, source and device. Example: right at 0 ms and
         * again at 300 ms schedules repeats at 700, 900, 1000, and then every 100 ms. Swipes made
         * while already repeating change nothing else.
         */
        void startSendingRepeatKeys(int key, int metaState, int source, int deviceId) {
            mMetaState = metaState;
            mSource = source;
            mDeviceId = deviceId;
            if (key != mKey) {
                mKey = key;
                // Drops any pending prepare or repeat message for the previous key before arming
                // the new one.
                removeMessages(mMessage);
                mMessage = MESSAGE_PREPARE;
                sendEmptyMessageDelayed(mMessage, sKeyRepeatCancel);
            } else {
                if (mMessage == MESSAGE_PREPARE) {
                    removeMessages(MESSAGE_PREPARE);
                    mMessage = MESSAGE_REPEAT;
                    sendEmptyMessageDelayed(mMessage,
                            sKeyRepeatDelay[mKeyRepeatDelayIndex = 0]);
                }
            }
        }

        /**
         * Called by finish, so repeats end on up, cancel or device change.
         */
        void stopSendingRepeatKeys() {
            if (mMessage != MESSAGE_INVALID) {
                removeMessages(mMessage);
                mKey = 0;
                mMessage = MESSAGE_INVALID;
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // The prepare window ran out without a second swipe of the same key; forgetting the
            // key lets the next swipe rearm it.
            if (msg.what == MESSAGE_PREPARE) {
                mKey = 0;
                mMessage = MESSAGE_INVALID;
            } else {
                // Shortens the delay step by step from 400 to 200 to 100 ms, then stays at 100.
                if (mKeyRepeatDelayIndex < sKeyRepeatDelay.length - 1) {
                    mKeyRepeatDelayIndex++;
                }
                // Uses the current uptime because repeats have no motion sample; with navigation
                // disabled the call sends nothing, but the schedule continues.
                dispatchKeyEvent(SystemClock.uptimeMillis(), mKey, mMetaState, mSource, mDeviceId);
                sendEmptyMessageDelayed(mMessage,
                        sKeyRepeatDelay[mKeyRepeatDelayIndex]);
            }
        }
    }
}
