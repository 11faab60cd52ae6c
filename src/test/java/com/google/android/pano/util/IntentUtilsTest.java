/*
 * Exercises IntentUtils' helpers. startActivity reports whether an activity accepted the intent,
 * the Uri tests match on scheme, and isPickerActivity matches given picker actions. The
 * Robolectric application records started activities, and its checkActivities switch makes intents
 * that no activity resolves fail.
 */
package com.google.android.pano.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentUtilsTest {
    @Test
    public void startActivityAnswersWhetherAnActivityTookIt() {
        Application app = RuntimeEnvironment.getApplication();
        // FLAG_ACTIVITY_NEW_TASK is needed because the context is an Application, not an Activity;
        // the action names no real activity.
        Intent intent = new Intent("com.example.NOTHING").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Activity checking starts off, so Robolectric accepts any intent, and the start succeeds
        // and is recorded.
        assertTrue(IntentUtils.startActivity(app, intent));
        assertEquals(intent, shadowOf(app).getNextStartedActivity());
        // From here an intent that no installed activity resolves fails, and startActivity returns
        // false rather than throwing.
        shadowOf(app).checkActivities(true);
        assertFalse(IntentUtils.startActivity(app, intent));
    }

    @Test
    public void recognisesUriSchemes() {
        assertTrue(IntentUtils.isContentUri(Uri.parse("content://a/b")));
        // Scheme matching is case-sensitive, so upper-case CONTENT is refused; a relative Uri with
        // no scheme is refused too.
        assertFalse(IntentUtils.isContentUri(Uri.parse("CONTENT://a/b")));
        assertFalse(IntentUtils.isContentUri(Uri.parse("a/b")));
        assertTrue(IntentUtils.isIntentUri(Uri.parse("intent:#Intent;end")));
        // call:1 counts as a call Uri but not as an intent Uri, so the two checks do not overlap.
        assertFalse(IntentUtils.isIntentUri(Uri.parse("call:1")));
        assertTrue(IntentUtils.isCallUri(Uri.parse("call:1")));
    }

    @Test
    public void recognisesPickerActions() {
        assertTrue(IntentUtils.isPickerActivity(
                new Intent("com.google.android.pano.action.BROWSE_PICKER")));
        assertTrue(IntentUtils.isPickerActivity(
                new Intent("com.google.android.pano.action.SEARCH_PICKER_TRANSLUCENT")));
        assertFalse(IntentUtils.isPickerActivity(new Intent(Intent.ACTION_VIEW)));
        // An intent with no action at all is not a picker.
        assertFalse(IntentUtils.isPickerActivity(new Intent()));
    }
}
