package com.google.android.pano.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PagedCursorTest {
    private static final Uri URI = Uri.parse("content://test/numbers");

    private final List<String> mData = new ArrayList<String>();
    private final List<Cursor> mPages = new ArrayList<Cursor>();
    private final List<Integer> mQueried = new ArrayList<Integer>();

    /** Pages of ten rows over mData, as a caller writes it. */
    private class NumbersCursor extends PagedCursor {
        NumbersCursor() {
            super(RuntimeEnvironment.getApplication(), URI, new String[] {"value"}, null, null,
                    null, null, true, 10);
        }

        @Override
        protected Cursor query(int start, int length) {
            MatrixCursor page = new MatrixCursor(new String[] {"value"});
            for (int i = start; i < Math.min(start + length, mData.size()); i++) {
                page.addRow(new Object[] {mData.get(i)});
            }
            mPages.add(page);
            mQueried.add(start);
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

    /** Sets the data to that many rows, and tells the cursor's Uri when it had rows before. */
    private void setRows(int count) {
        boolean notify = !mData.isEmpty();
        mData.clear();
        for (int i = 0; i < count; i++) {
            mData.add("row " + i + " of " + count);
        }
        if (notify) {
            RuntimeEnvironment.getApplication().getContentResolver().notifyChange(URI, null);
            idleCursorThread();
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

    /** Closes the cursor, and checks that every page that it was given is closed. */
    private void closeAndCheckPagesClosed(Cursor cursor) {
        cursor.close();
        idleCursorThread();
        for (Cursor page : mPages) {
            assertTrue(page.isClosed());
        }
    }

    // Stale pages that are never fetched again keep the handler thread busy for good.
    @Test(timeout = 60000)
    public void readsEveryRowAndSeesChangedDataAfterNotification() {
        setRows(25);
        NumbersCursor cursor = new NumbersCursor();
        AtomicInteger loads = new AtomicInteger();
        cursor.setDataSetLoadedListener(loaded -> loads.incrementAndGet());
        // One page is loaded and one more is guessed.
        assertEquals(20, cursor.getCount());
        assertFalse(cursor.hasCount());

        assertEquals(mData, readAll(cursor));
        assertTrue(cursor.hasCount());
        assertEquals(25, cursor.getCount());
        assertEquals(2, loads.get());

        mData.set(3, "changed");
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(URI, null);
        idleCursorThread();
        // Reading the rows fetches the stale pages again.
        assertEquals(mData, readAll(cursor));
        assertEquals(5, loads.get());

        // A stale page is fetched again when it was the one fetched last, too.
        cursor.moveToPosition(5);
        mData.set(22, "changed again");
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(URI, null);
        idleCursorThread();
        cursor.moveToPosition(22);
        idleCursorThread();
        assertEquals("changed again", cursor.getString(0));
        closeAndCheckPagesClosed(cursor);
    }

    @Test(timeout = 60000)
    public void countFollowsRowsRemovedAndAddedAndEmptyPagesAreQueriedOnce() {
        setRows(45);
        NumbersCursor cursor = new NumbersCursor();
        readAll(cursor);

        // Two pages' worth removed, seen from the last rows: pages 30 and 40 are now empty.
        setRows(25);
        mQueried.clear();
        cursor.moveToPosition(39);
        idleCursorThread();
        assertEquals(List.of(30, 40), mQueried);
        assertEquals(mData, readAll(cursor));
        assertEquals(25, cursor.getCount());
        assertTrue(cursor.hasCount());

        setRows(52);
        assertEquals(mData, readAll(cursor));
        assertEquals(52, cursor.getCount());
        // The empty pages too.
        closeAndCheckPagesClosed(cursor);
    }

    @Test(timeout = 60000)
    public void rowReadsRightOnceItsPageIsLoadedWhicheverThreadRunsFirst() {
        setRows(25);
        NumbersCursor cursor = new NumbersCursor() {
            @Override
            public boolean onMove(int oldPos, int newPos) {
                boolean moved = super.onMove(oldPos, newPos);
                // A caller's move: the fetch that it queued runs before the cursor takes the new
                // position. The cursor's thread calls this too, to re-seat the row.
                if (Looper.getMainLooper().isCurrentThread()) {
                    idleCursorThread();
                }
                return moved;
            }
        };
        AtomicInteger loads = new AtomicInteger();
        cursor.setDataSetLoadedListener(loaded -> loads.incrementAndGet());
        cursor.moveToPosition(4);
        cursor.moveToPosition(15);
        assertEquals(1, loads.get());
        assertEquals("row 15 of 25", cursor.getString(0));
        cursor.close();
    }
}
