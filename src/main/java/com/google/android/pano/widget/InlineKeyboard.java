/*
 * Builds an on-screen keyboard whose key buttons are inflated from string-array resources into one
 * or two NavLinearLayout rows held by a ViewFlipper. When both alphabet and numbers are enabled, a
 * toggle button switches between the rows. Key, backspace and done buttons report to one Listener,
 * and a long press repeats every 100 ms until the click on release clears the shared mInLongClick
 * flag. DPAD right from the right-most button and DPAD left from a row's first key join the row's
 * two ends. setupViews, run from onFinishInflate, must come before setMode or any focus handling,
 * since they use the views it finds.
 */
package com.google.android.pano.widget;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.google.android.pano.R;

import java.util.HashMap;

public class InlineKeyboard extends RelativeLayout {
    /**
     * Listener for key events generated in the keyboard.
     */
    public interface Listener {
        /**
         * Called by the done button and also by each DPAD down press that gets past the speedbump
         * in dispatchKeyEvent.
         */
        void onDone();
        void onBackspace();
        /**
         * Receives the key's tag: its label, or a single space for the space key.
         */
        void onKeyPressed(String key);
    }

    /**
     * Sent as broadcast intent actions when the keyboard is attached to a window and when it is
     * detached.
     */
    public static final String IME_OPEN = "com.google.android.athome.action.IME_OPEN";
    public static final String IME_CLOSE = "com.google.android.athome.action.IME_CLOSE";

    /**
     * Mode values are bit flags: setMode accepts either bit or both, and findNextMode tests bits
     * of the current mode.
     */
    public static final int MODE_NUMBERS = 0x2;
    public static final int MODE_ALPHABET = 0x1;
    public static final int MODE_NUMBERS_ALPHABAET = MODE_NUMBERS | MODE_ALPHABET;

    private static final int MODE_DEFAULT = MODE_NUMBERS_ALPHABAET;
    /**
     * Highest mode bit; findNextMode wraps to it once its right shift passes the lowest bit.
     */
    private static final int MODE_MAX = MODE_NUMBERS;

    /**
     * Flipper mode values equal the matching mode bits, so a bit returned by findNextMode can be
     * used directly as a flipper mode.
     */
    private static final int FLIPPER_MODE_ALPHABET = 0x1;
    private static final int FLIPPER_MODE_NUMBERS = 0x2;

    /**
     * Label shown on the space key and the entry a whitelist must hold to include it; addKeys tags
     * that key with a real space instead.
     */
    private static final String SPACE_CHARACTER = "_";

    // The duration in ms. of a key focus animation.
    private static final int FOCUS_ANIMATION_INTERVAL_MS = 300;

    // The repeat interval in ms. of a long key click.
    private static final int LONG_PRESS_KEY_REPEAT_INTERVAL_MS = 100;

    /**
     * May be null; clicks and long presses then report nothing and start no repeat.
     */
    private Listener mListener;
    private Button mModeToggle;
    private ViewFlipper mViewFlipper;
    /**
     * Which row the flipper shows; setMode sets it to -1 briefly so that setFlipperMode sees a
     * change.
     */
    private int mCurrentFlipperMode;
    private NavLinearLayout mAlphabetKeys;
    private NavLinearLayout mNumberKeys;
    /**
     * The done button when shown, otherwise backspace; DPAD right from it goes to the first key of
     * the shown row.
     */
    private View mRightMostButton;

    private boolean mShowDone;

    /**
     * Mode bitmask last applied by setMode; setupViews sets it to -1 so the first setMode call
     * always counts as a change.
     */
    private int mCurrentMode;
    private Integer mKeyDefaultColor;
    private Integer mKeyFocusColor;

    private ColorStateList mKeyButtonTextColor;
    /**
     * Last focus state of the keyboard itself, so focus is handed to a key only on the change from
     * unfocused to focused.
     */
    private boolean mHasFocus;
    private TrackpadNavigation mTrackpadNavigation;
    private Speedbump mSpeedbump = new Speedbump();

    private boolean mInLongClick; // True only if begin long click and still holding the click button

    /**
     * Shared by all instances and filled once, from the resources of the first context passed to a
     * constructor; keys are labels as shown on the buttons.
     */
    private static HashMap<String, String> sKeyContentDescriptions;

    public InlineKeyboard(Context context) {
        super(context);
        initKeyContentDescriptions(context);
    }

    public InlineKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
        initKeyContentDescriptions(context);
    }

    public InlineKeyboard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs);
        initKeyContentDescriptions(context);
    }

    private void initKeyContentDescriptions(Context context) {
        if (sKeyContentDescriptions == null) {
            sKeyContentDescriptions = new HashMap<String, String>(5);
            // Keyed by the label, so the space key's description is found under the underscore,
            // before addKeys swaps its tag.
            sKeyContentDescriptions.put(SPACE_CHARACTER, context.getResources().getString(
                    R.string.content_description_space));
            sKeyContentDescriptions.put(":", context.getResources().getString(
                    R.string.content_description_colon));
            sKeyContentDescriptions.put(",", context.getResources().getString(
                    R.string.content_description_comma));
            sKeyContentDescriptions.put(".", context.getResources().getString(
                    R.string.content_description_period));
            sKeyContentDescriptions.put("!", context.getResources().getString(
                    R.string.content_description_exclamation_mark));
            sKeyContentDescriptions.put("?", context.getResources().getString(
                    R.string.content_description_question_mark));
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach sends this, matched by IME_CLOSE when the view is detached.
        getContext().sendBroadcast(new Intent(InlineKeyboard.IME_OPEN));
    }

    @Override
    protected void onDetachedFromWindow() {
        getContext().sendBroadcast(new Intent(InlineKeyboard.IME_CLOSE));
        super.onDetachedFromWindow();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setMode(int mode) {
        setMode(mode, null);
    }

    /**
     * Nothing happens when mode equals the current mode, so a new whitelist alone does not rebuild
     * the keys. Single-row modes hide and disable the toggle and show that row's flipper child
     * directly, while the combined mode builds both rows and starts on the alphabet.
     */
    public void setMode(int mode, String whiteListKeys) {
        if (mode != mCurrentMode) {
            switch (mode) {
                case MODE_ALPHABET:
                    mAlphabetKeys.setVisibility(VISIBLE);
                    addKeys(mAlphabetKeys, R.array.alphabet_keys, whiteListKeys);
                    mNumberKeys.setVisibility(GONE);
                    mModeToggle.setEnabled(false);
                    mModeToggle.setVisibility(GONE);
                    mCurrentMode = MODE_ALPHABET;
                    mCurrentFlipperMode = FLIPPER_MODE_ALPHABET;
                    mViewFlipper.setDisplayedChild(getViewFlipperIndex(mCurrentFlipperMode));
                    break;
                case MODE_NUMBERS:
                    mNumberKeys.setVisibility(VISIBLE);
                    addKeys(mNumberKeys, R.array.number_keys, whiteListKeys);
                    mAlphabetKeys.setVisibility(GONE);
                    mModeToggle.setEnabled(false);
                    mModeToggle.setVisibility(GONE);
                    mCurrentMode = MODE_NUMBERS;
                    mCurrentFlipperMode = FLIPPER_MODE_NUMBERS;
                    mViewFlipper.setDisplayedChild(getViewFlipperIndex(mCurrentFlipperMode));
                    break;
                case MODE_NUMBERS_ALPHABAET:
                    mNumberKeys.setVisibility(VISIBLE);
                    addKeys(mNumberKeys, R.array.number_keys, whiteListKeys);
                    mAlphabetKeys.setVisibility(VISIBLE);
                    addKeys(mAlphabetKeys, R.array.alphabet_keys, whiteListKeys);
                    mModeToggle.setVisibility(VISIBLE);
                    mModeToggle.setEnabled(true);
                    mModeToggle.postInvalidate();
                    mCurrentMode = MODE_NUMBERS_ALPHABAET;
                    // -1 makes setFlipperMode treat alphabet as a change, so it also updates the
                    // toggle's label and description.
                    mCurrentFlipperMode = -1;
                    setFlipperMode(FLIPPER_MODE_ALPHABET);
                    break;
                default:
                    // The whitelist is not passed on, so an unknown mode value adds every key of
                    // both rows.
                    setMode(MODE_DEFAULT);
                    break;
            }
        }
    }

    /**
     * Runs only when XML attributes are given; the focused color falls back to the default color
     * when the state list defines no focused state.
     */
    private void initFromAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs,
                    R.styleable.InlineKeyboard);
            mShowDone = a.getBoolean(R.styleable.InlineKeyboard_showDone, false);
            mKeyButtonTextColor = a.getColorStateList(
                    R.styleable.InlineKeyboard_keyButtonTextColor);
            // Default and focused text colors; the focus animation runs only when these two
            // differ. Without a key text color the keys keep their own, and no animation runs.
            mKeyDefaultColor = mKeyButtonTextColor == null ? 0
                    : mKeyButtonTextColor.getDefaultColor();
            mKeyFocusColor = mKeyButtonTextColor == null ? mKeyDefaultColor
                    : mKeyButtonTextColor.getColorForState(
                            new int[] {android.R.attr.state_focused}, mKeyDefaultColor);
            mHasFocus = false;
            a.recycle();
        }
    }

    /**
     * Alphabet is flipper child 0 and numbers child 1; any other value, including -1, maps to 0.
     */
    private int getViewFlipperIndex(int mode) {
        int index = 0;

        switch (mode) {
            case FLIPPER_MODE_ALPHABET:
                index = 0;
                break;
            case FLIPPER_MODE_NUMBERS:
                index = 1;
                break;
            default:
                break;
        }

        return index;
    }

    /**
     * Shifts the flipper bit right, wrapping to max when it reaches zero, until it lands on a bit
     * set in mode. With mode 3 and max 2: from 1 the shift gives 0, which wraps to 2, and 2 & 3 is
     * set, so it returns 2; from 2 the shift gives 1, so it returns 1.
     */
    private int findNextMode(int mode, int currentFlipperMode, int max) {
        int nextMode = currentFlipperMode;
        boolean found = false;

        while (!found) {
            nextMode >>= 1;
            if (nextMode == 0) {
                nextMode = max;
            }

            if ((nextMode & mode) != 0) {
                found = true;
            }
        }

        return nextMode;
    }

    private void setupViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.inline_keyboard, this, true);

        // FOCUS_BEFORE_DESCENDANTS lets the keyboard take focus itself first, after which its
        // focus listener below passes focus on to a key.
        setFocusable(true);
        setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);

        mModeToggle = (Button) findViewById(R.id.mode_toggle);
        mModeToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMode();
            }
        });
        if (mKeyButtonTextColor != null) {
            mModeToggle.setTextColor(mKeyButtonTextColor);
        }
        // The focus color animation is attached only when the default and focused colors differ.
        if (!mKeyDefaultColor.equals(mKeyFocusColor)) {
            mModeToggle.setOnFocusChangeListener(mOnFocusChangeListener);
        }

        mViewFlipper = (ViewFlipper) findViewById(R.id.mode_holder);

        View done = findViewById(R.id.done);
        done.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDone();
                }
            }
        });
        // Whether done is shown also decides which button becomes mRightMostButton below.
        done.setVisibility(mShowDone ? VISIBLE : GONE);

        View buttonBackspace = findViewById(R.id.backspace);
        buttonBackspace.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onBackspace();
                    // Any click, including the one fired on release after a long press, clears the
                    // flag and so stops the repeat.
                    mInLongClick = false;
                }
            }
        });
        buttonBackspace.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                if (mListener != null) {
                    mListener.onBackspace();
                    mInLongClick = true;
                    // Reschedules itself every 100 ms while the flag stays set; because
                    // onLongClick returns false, the click on release clears the flag and ends the
                    // loop.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mInLongClick) {
                                mListener.onBackspace();
                                v.postDelayed(this, LONG_PRESS_KEY_REPEAT_INTERVAL_MS);
                            }
                        }
                    }, LONG_PRESS_KEY_REPEAT_INTERVAL_MS);
                }
                return false; // Note: Means onClick still executed.
            }
        });

        mAlphabetKeys = (NavLinearLayout) findViewById(R.id.alphabet_holder);
        mNumberKeys = (NavLinearLayout) findViewById(R.id.number_holder);

        // force addKeys to be executed.
        mCurrentMode = -1;
        setMode(MODE_DEFAULT);

        // Chosen after setMode so both rows exist; right from this button goes to key 0 of the
        // shown row, and addKeys makes key 0 go back with DPAD left.
        mRightMostButton = mShowDone ? done : buttonBackspace;
        mRightMostButton.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent key) {
                boolean result = false;
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT &&
                        key.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (mCurrentFlipperMode) {
                        case FLIPPER_MODE_NUMBERS:
                            // Consumes the event only if the row has a first key and it accepted
                            // focus; otherwise normal focus search goes on.
                            result = mNumberKeys.getKeyAt(0) != null
                                    && mNumberKeys.getKeyAt(0).requestFocus();
                            break;
                        case FLIPPER_MODE_ALPHABET:
                            result = mAlphabetKeys.getKeyAt(0) != null
                                    && mAlphabetKeys.getKeyAt(0).requestFocus();
                            break;
                        default:
                            break;
                    }
                }
                return result;
            }
        });

        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Only a gain of focus hands focus to the shown row's first key; every change is
                // then recorded in mHasFocus.
                if (!mHasFocus && hasFocus) {
                    switch (mCurrentFlipperMode) {
                        case FLIPPER_MODE_NUMBERS:
                            if (mNumberKeys.getKeyAt(0) != null) {
                                mNumberKeys.getKeyAt(0).requestFocus();
                            }
                            break;
                        case FLIPPER_MODE_ALPHABET:
                            if (mAlphabetKeys.getKeyAt(0) != null) {
                                mAlphabetKeys.getKeyAt(0).requestFocus();
                            }
                            break;
                        default:
                            break;
                    }
                }
                mHasFocus = hasFocus;
            }
        });

        // Built around the alphabet row, a NavLinearLayout that implements TrackpadNavigation's
        // navigation-event handler interface.
        mTrackpadNavigation = new TrackpadNavigation(mAlphabetKeys);
        mTrackpadNavigation.setSensitivityX(2.0f);
    }

    /**
     * Called by the toggle button, which is visible only in the combined mode, to move to the
     * other row set in mCurrentMode.
     */
    private void toggleMode() {
        int nextMode = findNextMode(mCurrentMode, mCurrentFlipperMode, MODE_MAX);
        setFlipperMode(nextMode);
    }

    /**
     * The toggle's label and description name the row it will switch to, not the row now shown.
     */
    private void setFlipperMode(int mode) {
        if (mode != mCurrentFlipperMode) {
            mCurrentFlipperMode = mode;

            switch (mCurrentFlipperMode) {
                case FLIPPER_MODE_ALPHABET:
                    mModeToggle.setText(R.string.btn_mode_number);
                    mModeToggle.setContentDescription(getContext().getResources().getString(
                            R.string.content_description_btn_mode_number));
                    break;
                case FLIPPER_MODE_NUMBERS:
                    mModeToggle.setText(R.string.btn_mode_alphabet);
                    mModeToggle.setContentDescription(getContext().getResources().getString(
                            R.string.content_description_btn_mode_alphabet));
                    break;
                default:
                    break;
            }

            int displayChild = getViewFlipperIndex(mCurrentFlipperMode);
            mViewFlipper.setDisplayedChild(displayChild);
            mViewFlipper.postInvalidate();
        }
    }

    /**
     * Rebuilds the row from scratch: the old keys are removed, then one button is added per array
     * entry that the whitelist admits, or per entry when the whitelist is null.
     */
    private void addKeys(NavLinearLayout holder, int arrayId, String whiteListKeys) {
        String[] keys = getContext().getResources().getStringArray(arrayId);
        holder.removeAllKeys();

        Button keyButton;
        OnClickListener keyListener = mKeyListener;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        String currentKey;
        String realChar;
        String contentDescription;

        for (int i = 0; i < keys.length; i++) {
            currentKey = keys[i];
            // contains is a substring test, so a label matches when it appears anywhere in the
            // whitelist string; the space key needs the underscore there.
            if (whiteListKeys == null || whiteListKeys.contains(currentKey)) {
                keyButton = (Button) inflater.inflate(R.layout.key_button,
                        holder.getKeysHolder(), false);
                keyButton.setText(currentKey);
                realChar = currentKey;
                contentDescription = sKeyContentDescriptions.get(realChar);
                if (contentDescription != null) {
                    keyButton.setContentDescription(contentDescription);
                }
                if (SPACE_CHARACTER.equals(realChar)) {
                    realChar = " ";
                }
                // The tag, not the label, is what the click handlers report to the listener.
                keyButton.setTag(realChar);
                keyButton.setOnClickListener(keyListener);

                if (!mKeyDefaultColor.equals(mKeyFocusColor)) {
                    keyButton.setOnFocusChangeListener(mOnFocusChangeListener);
                }
                keyButton.setOnLongClickListener(mKeyLongClickListener);
                if (mKeyButtonTextColor != null) {
                    keyButton.setTextColor(mKeyButtonTextColor);
                }
                holder.addKey(keyButton);
            }
        }

        // A whitelist may leave the row without keys.
        if (holder.getKeyAt(0) == null) {
            return;
        }
        // DPAD left on the first key jumps to the right-most button, consuming the event only if
        // that button takes focus.
        holder.getKeyAt(0).setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent key) {
                return (keyCode == KeyEvent.KEYCODE_DPAD_LEFT &&
                        key.getAction() == KeyEvent.ACTION_DOWN && mRightMostButton != null &&
                        mRightMostButton.requestFocus());
            }
        });
    }

    private OnClickListener mKeyListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reports the tag set in addKeys, so the space key sends a single space.
            String character = v.getTag().toString();
            if (mListener != null) {
                mListener.onKeyPressed(character);
                mInLongClick = false;
            }
        }
    };

    private OnLongClickListener mKeyLongClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {
            final String character = v.getTag().toString();
            if (mListener != null) {
                mListener.onKeyPressed(character);
                // Because this returns false, the click that follows release clears the flag,
                // which ends the repeat started below.
                mInLongClick = true;

                // Keep on generating keys
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mInLongClick) {
                            mListener.onKeyPressed(character);
                            v.postDelayed(this, LONG_PRESS_KEY_REPEAT_INTERVAL_MS);
                        }
                    }
                }, LONG_PRESS_KEY_REPEAT_INTERVAL_MS);
            }
            return false; // Note: Means onClick will still be executed.
        }
    };

    /**
     * Animates the text color over 300 ms from default to focused on gain and back on loss,
     * casting the view to Button; it is attached only to the toggle and key buttons.
     */
    private OnFocusChangeListener mOnFocusChangeListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View v, boolean hasFocus) {
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(),
                    hasFocus ? mKeyDefaultColor : mKeyFocusColor,
                    hasFocus ? mKeyFocusColor : mKeyDefaultColor);
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ((Button) v).setTextColor((Integer)animation.getAnimatedValue());
                }
            });
            colorAnimation.setDuration(FOCUS_ANIMATION_INTERVAL_MS);
            colorAnimation.start();
        }
    };

    /**
     * Returns the row the flipper shows, or null for any other flipper mode.
     */
    private NavLinearLayout getCurrentKeyboard() {
        NavLinearLayout keys = null;
        switch (mCurrentFlipperMode) {
            case FLIPPER_MODE_NUMBERS:
                keys = mNumberKeys;
                break;
            case FLIPPER_MODE_ALPHABET:
                keys = mAlphabetKeys;
                break;
            default:
                break;
        }
        return keys;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        NavLinearLayout keys = getCurrentKeyboard();
        // When focus has moved outside the shown row, such as to the toggle, backspace or done,
        // that row's circle is hidden.
        if (!keys.hasFocus()) {
            keys.removeFocus();
        }
    }

    // Generic key events behaviors

    /*
     * Throttle movements in the software keyboard.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = true;
        int dir = TrackpadNavigation.getDirection(event.getKeyCode());
        // Horizontal movement arms the speedbump so that a following down press is throttled.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                (dir == View.FOCUS_LEFT || dir == View.FOCUS_RIGHT)) {
            mSpeedbump.setEnabled(true);
        }
        // While armed, a down press is swallowed without dispatch until the speedbump expires; the
        // first down press after expiry disarms it and goes on.
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                dir == View.FOCUS_DOWN && mSpeedbump.isEnabled()) {
            if (!mSpeedbump.isExpired()) {
                return result;
            } else {
                mSpeedbump.setEnabled(false);
            }
        }

        // Every down press that gets past the speedbump calls onDone before normal dispatch,
        // whether or not focus then moves.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN &&
                event.getAction() == KeyEvent.ACTION_DOWN &&
                mListener != null) {
            mListener.onDone();
        }

        result = super.dispatchKeyEvent(event);
        return result;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        boolean result = false;
        // Only an exact joystick source skips trackpad navigation; events from every other source
        // are fed to it before normal handling.
        if (event.getSource() == InputDevice.SOURCE_JOYSTICK) {
            result = super.onGenericMotionEvent(event);
        } else {
            mTrackpadNavigation.deliverGenericMotionEvent(event);
            result = super.onGenericMotionEvent(event);
        }
        return result;
    }

    /**
     * Up gives focus to the shown row; down only hides its circle and does not move focus.
     */
    public void changeFocus(boolean up) {
        NavLinearLayout keys = getCurrentKeyboard();
        if (up) {
            keys.requestFocus();
        } else {
            keys.removeFocus();
        }
    }

    /**
     * A row of keys inflated from keyboard_keys_layout, with a circle view that marks the focused
     * key and handling for trackpad flings.
     */
    public static class NavLinearLayout extends RelativeLayout
            implements TrackpadNavigation.OnNavigationEventHandler {
        private ViewGroup mKeys;

        // circle that highlights focused child
        private View mKeyCircle;

        /**
         * Circle width in pixels, used both to centre the circle under a key and to keep it inside
         * the row.
         */
        private int mCircleSize;

        /**
         * Upper bound on a fling's repeat count, which limits how far one fling can move.
         */
        private static final int MAX_KEY_REPEATS = 5;

        public NavLinearLayout(Context context) {
            this(context, null);
        }

        public NavLinearLayout(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public NavLinearLayout(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.keyboard_keys_layout, this, true);
            mKeys = (ViewGroup) findViewById(R.id.keys);

            mKeyCircle = findViewById(R.id.circle);
            mKeyCircle.setVisibility(GONE);

            mCircleSize = context.getResources().getDimensionPixelOffset(R.dimen.key_circle_size);
        }

        public void removeAllKeys() {
            mKeys.removeAllViews();
        }

        public void removeFocus() {
            mKeyCircle.setVisibility(GONE);
        }

        public void addKey(View view) {
            mKeys.addView(view);
        }

        public View getKeyAt(int index) {
            return mKeys.getChildAt(index);
        }

        public ViewGroup getKeysHolder() {
            return mKeys;
        }

        @Override
        public void requestChildFocus(View child, View focused) {
            super.requestChildFocus(child, focused);
            // Moves the keys container to the end of the child order, so it is drawn above the
            // circle.
            mKeys.bringToFront();

            // Centres the circle under the key and clamps it to the row: a key at x 100 that is 60
            // wide, with a 40 px circle, gives 100 + (60 - 40) / 2 = 110.
            int distance = (int) focused.getX() + (focused.getWidth() - mCircleSize) / 2;
            if (distance < 0) {
                distance = 0;
            } else if (distance > (mKeys.getWidth() - mCircleSize)) {
                distance = mKeys.getWidth() - mCircleSize;
            }
            invalidate();
            // The first time, the circle jumps into place; later focus moves slide it over 250 ms.
            if (mKeyCircle.getVisibility() == GONE) {
                mKeyCircle.setX(distance);
                mKeyCircle.setVisibility(VISIBLE);
            } else {
                mKeyCircle.animate().x(distance).setDuration(250).setInterpolator(
                        new DecelerateInterpolator(1.5f)).start();
            }
        }

        @Override
        public boolean onNavigationEvent(TrackpadNavigation.NavigationEvent event) {
            boolean result = false;
            if (event.type == TrackpadNavigation.NavigationEvent.TYPE_FLING) {
                TrackpadNavigation.FlingEvent fling = (TrackpadNavigation.FlingEvent) event;
                // A fling's repeat count is capped at MAX_KEY_REPEATS before it sets the step
                // size.
                int repeats = fling.repeats > MAX_KEY_REPEATS ? MAX_KEY_REPEATS : fling.repeats;
                result = handleArrowKey(fling.direction, repeats);
            }
            return result;
        }

        /**
         * Moves 2 × (repeats + 1) keys: right with 0 repeats gives +2, and left with 5 repeats
         * gives -12. The index is then clamped to the first and last key. With no focused key the
         * start index is -1, and on an empty row the clamp yields -1, for which getChildAt returns
         * null.
         */
        private View findRelativeKey(int direction, int repeats) {
            View focusedKey = mKeys.getFocusedChild();
            int currentIndex = mKeys.indexOfChild(focusedKey);
            int numberOfKeys = mKeys.getChildCount();
            int increment = ((direction == FOCUS_LEFT ? (-1) : 1) * (repeats + 1)) * 2;
            int nextIndex = currentIndex + increment;

            if (nextIndex > (numberOfKeys - 1)) {
                nextIndex = numberOfKeys - 1;
            } else if (nextIndex < 0) {
                nextIndex = 0;
            }
            return mKeys.getChildAt(nextIndex);
        }

        /**
         * Returns false only when no key was found, as on an empty row.
         */
        private boolean handleArrowKey(int direction, int repeats) {
            View newKey = findRelativeKey(direction, repeats);
            if (newKey != null) {
                newKey.requestFocus();
                return true;
            }
            return false;
        }
    }
}
