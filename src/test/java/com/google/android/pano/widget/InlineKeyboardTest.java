/*
 * Tests InlineKeyboard as a layout would build it. The keyboard is built from an attribute set,
 * its inflation-finished step is called by hand, and a listener records each callback as a string
 * in mHeard. The key rows are reached through each holder's NavLinearLayout.getKeysHolder, and
 * setMode with a whitelist rebuilds the rows to hold only the listed keys. The last test moves the
 * system clock forward so that a D-pad speedbump can end.
 */
package com.google.android.pano.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.google.android.pano.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InlineKeyboardTest {
    private final List<String> mHeard = new ArrayList<String>();
    /**
     * Keys are quoted, so a space key is recorded as "' '" and cannot be mistaken for another
     * entry.
     */
    private final InlineKeyboard.Listener mListener = new InlineKeyboard.Listener() {
        @Override
        public void onDone() {
            mHeard.add("done");
        }

        @Override
        public void onBackspace() {
            mHeard.add("backspace");
        }

        @Override
        public void onKeyPressed(String key) {
            mHeard.add("'" + key + "'");
        }
    };
    private Activity mActivity;
    private InlineKeyboard mKeyboard;

    /** Builds the keyboard of a caller's layout, as the layout inflater does. */
    private InlineKeyboard inflate(AttributeSet attrs) {
        InlineKeyboard keyboard = new InlineKeyboard(mActivity, attrs);
        // No inflater runs here, so the inflation-finished step is called by hand before the
        // listener is attached.
        keyboard.onFinishInflate();
        keyboard.setListener(mListener);
        return keyboard;
    }

    @Before
    public void setUp() {
        mActivity = Robolectric.setupActivity(Activity.class);
        // keyButtonTextColor and showDone are set here; keyboardWithoutKeyTextColorTypes builds
        // one with neither.
        mKeyboard = inflate(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.keyButtonTextColor, "#ffffffff")
                .addAttribute(R.attr.showDone, "true")
                .build());
        mActivity.setContentView(mKeyboard);
    }

    private ViewGroup keys(int holderId) {
        return ((InlineKeyboard.NavLinearLayout) mKeyboard.findViewById(holderId))
                .getKeysHolder();
    }

    @Test
    public void keysBackspaceDoneAndModeToggleReachListener() {
        ViewGroup letters = keys(R.id.alphabet_holder);
        // The alphabet row has 27 keys: child 0 reports 'a', and child 26, labelled "_", reports a
        // space.
        assertEquals(27, letters.getChildCount());
        letters.getChildAt(0).performClick();
        assertEquals("_", ((Button) letters.getChildAt(26)).getText().toString());
        letters.getChildAt(26).performClick();
        mKeyboard.findViewById(R.id.backspace).performClick();
        mKeyboard.findViewById(R.id.done).performClick();

        ViewFlipper flipper = mKeyboard.findViewById(R.id.mode_holder);
        // The flipper shows letters at child 0, and the toggle moves it to numbers at child 1.
        assertEquals(0, flipper.getDisplayedChild());
        mKeyboard.findViewById(R.id.mode_toggle).performClick();
        assertEquals(1, flipper.getDisplayedChild());
        // Child 14 of the number row reports '?', the last entry expected below.
        keys(R.id.number_holder).getChildAt(14).performClick();
        assertEquals(List.of("'a'", "' '", "backspace", "done", "'?'"), mHeard);
    }

    @Test
    public void whitelistShowsOnlyItsKeys() {
        // The whitelist "12," leaves three number keys, with "1" first and "," last.
        mKeyboard.setMode(InlineKeyboard.MODE_NUMBERS, "12,");
        ViewGroup numbers = keys(R.id.number_holder);
        assertEquals(3, numbers.getChildCount());
        assertEquals("1", ((Button) numbers.getChildAt(0)).getText().toString());
        assertEquals(",", ((Button) numbers.getChildAt(2)).getText().toString());
        // The comma key is described in words rather than by its symbol.
        assertEquals("Comma", numbers.getChildAt(2).getContentDescription());
    }

    @Test
    public void keyboardWithoutKeyTextColorTypes() {
        InlineKeyboard keyboard = inflate(Robolectric.buildAttributeSet().build());
        ((InlineKeyboard.NavLinearLayout) keyboard.findViewById(R.id.alphabet_holder))
                .getKeysHolder().getChildAt(0).performClick();
        assertEquals(List.of("'a'"), mHeard);
    }

    @Test
    public void whitelistMatchingNoKeyOfTheRowLeavesItEmpty() {
        mKeyboard.setMode(InlineKeyboard.MODE_ALPHABET, "123");
        // "123" matches none of the letters, so the alphabet row has no keys at all.
        assertEquals(0, keys(R.id.alphabet_holder).getChildCount());
        // Focus coming in, and D-pad right on Done, find no first key to move to.
        mKeyboard.requestFocus();
        // false means the key event was not handled.
        assertFalse(mKeyboard.findViewById(R.id.done).dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT)));
    }

    @Test
    public void dpadDownJustAfterLeftIsSwallowedWhileSpeedbumpLasts() {
        mKeyboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        // A down press straight after left is consumed, and nothing reaches the listener.
        assertTrue(mKeyboard.dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertEquals(List.of(), mHeard);
        // Once a second has passed, the same down press acts again and ends with "done" heard.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        mKeyboard.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(List.of("done"), mHeard);
    }
}
