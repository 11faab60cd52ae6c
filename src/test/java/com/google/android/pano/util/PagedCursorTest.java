package com.google.android.pano.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.HandlerThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PagedCursorTest {
    private static final Uri URI = Uri.parse("content://test/numbers");

    private final String[] mData = new String[25];
    private final List<Cursor> mPages = new ArrayList<Cursor>();

    /** Pages of ten rows over mData, as a caller writes it. */
    private class NumbersCursor extends PagedCursor {
        NumbersCursor() {
            super(RuntimeEnvironment.getApplication(), URI, new String[] {"value"}, null, null,
                    null, null, true, 10);
        }

        @Override
        protected Cursor query(int start, int length) {
            MatrixCursor page = new MatrixCursor(new String[] {"value"});
            for (int i = start; i < Math.min(start + length, mData.length); i++) {
                page.addRow(new Object[] {mData[i]});
            }
            mPages.add(page);
            return page;
        }

        @Override
        protected int getEstimatedLength(Cursor cursor) {
            return 0;
        }
    }

    /** Waits until the cursors' handler thread has run what it was sent. */
    private static void idleCursorThread() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && "PagedCursor".equals(thread.getName())) {
                shadowOf(((HandlerThread) thread).getLooper()).idle();
            }
        }
    }

    private static List<String> readAll(Cursor cursor) {
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            idleCursorThread();
            values.add(cursor.getString(0));
        }
        return values;
    }

    // Stale pages that are never fetched again keep the handler thread busy for good.
    @Test(timeout = 60000)
    public void readsEveryRowAndSeesChangedDataAfterNotification() {
        for (int i = 0; i < mData.length; i++) {
            mData[i] = "row " + i;
        }
        NumbersCursor cursor = new NumbersCursor();
        AtomicInteger loads = new AtomicInteger();
        cursor.setDataSetLoadedListener(loaded -> loads.incrementAndGet());
        // One page is loaded and one more is guessed.
        assertEquals(20, cursor.getCount());
        assertFalse(cursor.hasCount());

        assertEquals(Arrays.asList(mData), readAll(cursor));
        assertTrue(cursor.hasCount());
        assertEquals(25, cursor.getCount());
        assertEquals(2, loads.get());

        mData[3] = "changed";
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(URI, null);
        idleCursorThread();
        // Reading the rows fetches the stale pages again; a row is sure to show its page's new
        // values once the listener has heard of the load, as a list would read it then.
        readAll(cursor);
        assertEquals(5, loads.get());
        assertEquals(Arrays.asList(mData), readAll(cursor));

        cursor.close();
        idleCursorThread();
        for (Cursor page : mPages) {
            assertTrue(page.isClosed());
        }
    }
}
