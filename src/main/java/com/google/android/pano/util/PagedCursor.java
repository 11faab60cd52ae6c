package com.google.android.pano.util;

import android.content.Context;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Message;
import android.util.Log;

import com.google.android.pano.widget.LoggableHandler;

import java.util.ArrayList;

/**
 * A cursor that creates a set of smaller cursors to back the data.
 *
 * Subclasses provide a method for querying pages of rows.
 * As the position moves, pages around it are fetched asynchronously on a handler thread,
 * and query() is called on that thread.
 *
 * The overall size does not need to be provided; it is estimated until a short page is seen.
 * Each page holds pageSize rows.
 */
public abstract class PagedCursor extends AbstractCursor {
    private static final String TAG = "PagedCursor";
    static final boolean LOG = false;
    static final boolean LOGGET = false;
    static final boolean LOGMOVE = false;

    // Commands.
    static final int FETCH = 2;
    static final int FRESHEN = 3;
    static final int PING = 4;
    /**
     * Messages carry this cursor in msg.obj, and the handler switches on these values.
     */
    static final int CLOSE = 4;

    // TODO: Make EmptyCursor count zero.

    protected OnDataSetLoadedListener mOnDataSetLoadedListener;

    protected Context mContext;
    protected Uri mUri;
    protected String[] mProjection;
    protected String mSelection;
    protected String[] mSelectionArgs;
    protected String mSortOrder;
    protected CancellationSignal mCancellationSignal;

    private boolean mIsHighPriority;

    int mPageSize;
    int mFetchLow, mFetchHigh;
    /**
     * Only a request for the same offset as the previous one is suppressed. Alternating offsets
     * are queued again.
     */
    int mLastFetchOffset = -1;  // Used to avoid queueing up the same fetch repeatedly.
    int mSize;
    /**
     * The position that onMove last moved to, kept under the lock for doFetch.
     */
    int mMovePosition = -1;

    /**
     * This is volatile because hasCount reads it without taking the lock.
     */
    volatile boolean mHaveExactSize = false;

    ArrayList<SubCursor> mSubCursors = new ArrayList<SubCursor>();
    Cursor mCurrentRowCursor;
    int mCurrentRowCursorOffset;
    Cursor mEmptyCursor = new EmptyCursor();
    protected String[] mColumnNames;
    private final StackTraceElement[] mCreatedFromTrace;

    /**
     * One handler is shared by every PagedCursor, so commands from all instances are serialized
     * through it.
     */
    private static PagedCursorHandler sHandler = new PagedCursorHandler();
    private int mAsyncCommandsExecuted = 0;
    private static final int NUM_HIGH_PRIORITY_COMMANDS = 3;
    /**
     * These values apply only to each cursor's first three commands, after which messages are sent
     * normally.
     */
    private static final int NON_HIGH_PRIORITY_MSG_DELAY_MS = 50;

    private static class PagedCursorHandler extends LoggableHandler {
        public PagedCursorHandler() {
            super(TAG);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every message sent through sendMessageToHandler carries its cursor, so a null obj
            // stops the handler's looper.
            PagedCursor c = (PagedCursor) msg.obj; // We stashed ourselves here ...
            if (c == null) {
                Log.e(TAG, "Cursor disappeared, quitting Looper");
                quit();
                return;
            }
            switch (msg.what) {
                case FETCH:
                    c.doFetch(msg.arg1, msg.arg2);
                    break;
                case FRESHEN:
                    c.doFreshen();
                    break;
                case CLOSE:
                    c.doClose();
                    break;
                default:
                    break;
            }
        }
    }

    public PagedCursor(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal,
            boolean highPriority, int pageSize) {
        // The application context is kept so that no Activity is held for the cursor's lifetime.
        mContext = context.getApplicationContext();
        mUri = uri;
        mProjection = projection;
        // Column names start as the projection and are replaced by the first fetched cursor's
        // columns.
        mColumnNames = mProjection;
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
        mSize = 0;
        mIsHighPriority = highPriority;
        mCancellationSignal = cancellationSignal;

        // Compute high and low water marks
        mPageSize = pageSize;
        // The fetch thresholds sit at a quarter and three quarters of a page. For example,
        // pageSize 40 gives 10 and 30.
        mFetchLow = mPageSize / 4;
        mFetchHigh = mPageSize * 3 / 4;

        // Record and log how we were created in order to debug leaks.
        mCreatedFromTrace = new Throwable().getStackTrace();

        // Initial fetch at offset=0.
        doFetch(0, mPageSize);
        // onChange hears when the data behind the Uri changes.
        setNotificationUri(mContext.getContentResolver(), mUri);
    }

    void printf(String s) {
        Log.i(TAG, mUri.toString() + ": " + s);
    }

    @Override
    protected void finalize() {
        try {
            if (!isClosed()) {
                StringBuilder sb = new StringBuilder();
                sb.append("AsyncCursor created from:");
                for (StackTraceElement element: mCreatedFromTrace) {
                    sb.append("\n\tat ").append(element);
                }
                Log.e(TAG, "not closed in finalizer, exiting thread");
                Log.e(TAG, sb.toString());
            }
        } finally {
            super.finalize();
        }
    }

    /**
     * Helper to send a message to the looper thread.
     *
     * The first few commands are put at the front of the queue for high priority cursors and
     * delayed otherwise; later commands are sent normally.
     *
     * @param what specifies the message.
     */
    private void sendMessageToHandler(int what) {
        sendMessageToHandler(sHandler.obtainMessage(what));
    }

    private void sendMessageToHandler(Message msg) {
        msg.obj = this;
        // The count rises on every send, not on execution, so only the first three sends per
        // cursor get special treatment.
        if (mAsyncCommandsExecuted < NUM_HIGH_PRIORITY_COMMANDS) {
            if (mIsHighPriority) {
                sHandler.sendMessageAtFrontOfQueue(msg);
            } else {
                sHandler.sendMessageDelayed(msg, NON_HIGH_PRIORITY_MSG_DELAY_MS);
            }
        } else {
            sHandler.sendMessage(msg);
        }
        mAsyncCommandsExecuted++;
    }

    private static String arrayToStr(String[] input) {
        StringBuilder strBuilder = new StringBuilder();

        if (input != null) {
            for (int i = 0; i < input.length; ++i) {
                if (i > 0) {
                    strBuilder.append("#");
                }
                strBuilder.append(input[i]);
            }
        }

        return strBuilder.toString();
    }

    static class SubCursor {
        public int offset;
        public Cursor cursor;
        public boolean fresh;
        SubCursor(int o, Cursor c) {
            offset = o;
            cursor = c;
            fresh = true;
        }
    }

    private void queueFetch(int offset) {
        if (offset != mLastFetchOffset) {
            sendMessageToHandler(sHandler.obtainMessage(FETCH, offset, mPageSize));
            mLastFetchOffset = offset;
        }
    }

    private void doFetch(final int start, final int length) {
        SubCursor f;
        // The lock is held only for the lookup and is released during query(), so readers are not
        // blocked while a page loads.
        synchronized (this) {
            // A fetch queued before close() may run after doClose(), and must add no page then.
            if (isClosed()) {
                return;
            }
            f = subCursorForPosition(start, false);
            if (f != null) {
                // A page covered only by the placeholder, or a stale one, still needs a real
                // query, so execution falls through.
                if (mEmptyCursor == f.cursor || !f.fresh) {

                } else {
                    // This already has fresh real data—nothing to do.
                    return;
                }
            }
        }
        long starttime = System.currentTimeMillis();

        // TODO Improve the query call and pass the cancellation signal.
        Cursor c = query(start, length);

        if (c != null) {
            synchronized (this) {
                mColumnNames = c.getColumnNames();
                int len = c.getCount();
                // Rows beyond one page are ignored, both here and in subCursorForPosition.
                if (len > mPageSize) {
                    len = mPageSize;
                }
                int size = 0;   // set only when there's a real length to set it from.
                if (len == 0) {
                    // Going off the end, keep nothing—the estimated size is good.
                    c.close();
                } else {
                    if (c.moveToFirst()) {
                        size = getEstimatedLength(c);
                    }
                    // Now we need to wire it in, replacing any SubCursor that already
                    // covers this position.
                    f = subCursorForPosition(start, false);
                    if (null != f) {
                        if (f.fresh) {
                            printf("possible unnecessary query: subCursor was fresh");
                        }
                        // Close any pointer we'd had.
                        if (mCurrentRowCursor == f.cursor) {
                            // The current row is moved to the placeholder before the old cursor is
                            // closed, so getters never read a closed cursor.
                            mCurrentRowCursor = mEmptyCursor;
                        }
                        f.cursor.close();
                        mSubCursors.remove(f);
                    }
                    mSubCursors.add(new SubCursor(start, c));
                    // If the current row is in this range, move onto the newly fetched data.
                    // onMove keeps the position it moves to, as AbstractCursor takes it on only
                    // after onMove returns, which may be after this.
                    int positionAfterQuery = mMovePosition;
                    if (positionAfterQuery >= start && positionAfterQuery < start + length) {
                        // An oldPos of -1 forces the slow path in onMove, which re-seats the
                        // current row on the new cursor.
                        onMove(-1, positionAfterQuery);
                    }
                }
                int end = start + len;
                // If we guessed too big, it's now big enough. Too small, make bigger.
                if (len < length && (!mHaveExactSize || end < mSize)) {
                    mSize = end;
                    mHaveExactSize = true;
                } else if (mHaveExactSize || mSize > end) {
                    // The size is exact or already large enough. Do nothing.
                } else {
                    // The estimate is no larger than what has been loaded, so one more page is
                    // assumed to exist beyond it.
                    if (size <= end) {
                        // We know it's not the end of the data. Lie and carry on.
                        mSize = end + mPageSize;
                    } else {
                        mSize = size;
                        // If the estimate is a multiple of the page size, allow for one more page.
                        if ((mSize % mPageSize) == 0) {
                            mSize += mPageSize;
                        }
                    }
                }

                fireOnDataSetLoaded();
            }
        } else {
            printf("Got null Cursor");
        }
    }

    abstract protected Cursor query(int start, int length);
    abstract protected int getEstimatedLength(Cursor cursor);

    private void fireOnDataSetLoaded() {
        if (mOnDataSetLoadedListener != null) {
            mOnDataSetLoadedListener.onLoaded(this);
        }
    }

    public void setDataSetLoadedListener(OnDataSetLoadedListener l) {
        mOnDataSetLoadedListener = l;
    }

    @Override
    protected void onChange(boolean selfChange) {
        super.onChange(selfChange);
        sendMessageToHandler(FRESHEN);
    }

    // Marks all subcursors as stale so they are refetched when next accessed, and the size as
    // an estimate until a short page is seen again.
    private void doFreshen() {
        synchronized (this) {
            mHaveExactSize = false;
            // Any page may be queued again, the one fetched last too.
            mLastFetchOffset = -1;
            int len = mSubCursors.size();
            for (int i = 0; i < len; ++i) {
                SubCursor f = mSubCursors.get(i);
                f.fresh = false;
            }
        }
    }

    @Override
    public void close() {
        // The caller's cursor is marked closed immediately, while the sub-cursors are closed later
        // on the handler.
        super.close();
        sendMessageToHandler(CLOSE);
    }

    private void doClose() {
        synchronized (this) {
            int len = mSubCursors.size();
            for (int i = 0; i < len; ++i) {
                SubCursor f = mSubCursors.get(i);
                f.cursor.close();
            }
        }
    }

    @Override
    public String[] getColumnNames() {
        return mColumnNames;
    }

    @Override
    public int getCount() {
        synchronized (this) {
            return mSize;
        }
    }

    // Whether the exact size is known, rather than an estimate.
    public boolean hasCount() {
        return mHaveExactSize;
    }

    @Override
    public synchronized double getDouble(int column) {
        checkPosition();
        return mCurrentRowCursor.getDouble(column);
    }

    @Override
    public synchronized float getFloat(int column) {
        checkPosition();
        return mCurrentRowCursor.getFloat(column);
    }

    @Override
    public synchronized int getInt(int column) {
        checkPosition();
        return mCurrentRowCursor.getInt(column);
    }

    @Override
    public synchronized long getLong(int column) {
        checkPosition();
        return mCurrentRowCursor.getLong(column);
    }

    @Override
    public synchronized short getShort(int column) {
        checkPosition();
        return mCurrentRowCursor.getShort(column);
    }

    @Override
    public synchronized String getString(int column) {
        checkPosition();
        return mCurrentRowCursor.getString(column);
    }

    @Override
    public synchronized boolean isNull(int column) {
        checkPosition();
        return mCurrentRowCursor.isNull(column);
    }

    @Override
    public boolean onMove(int oldPos, int newPos) {
        // Are we moving within the populated cursor? That's easy.
        synchronized (this) {
            mMovePosition = newPos;
            // If moving within the same populated window, adjust the cached cursor in place.
            boolean shortCut = true;

            // The fast path applies only when both positions fall in the same page and real data
            // is already loaded.
            if (mCurrentRowCursor == mEmptyCursor
                    || oldPos < 0 || newPos < 0
                    || (oldPos / mPageSize) != (newPos / mPageSize)) {
                shortCut = false;
            }
            if (shortCut) {
                boolean res =
                        mCurrentRowCursor.moveToPosition(newPos - mCurrentRowCursorOffset);
                // See if we're going to run low on pages, in one direction or the other.
                int oldoffset = oldPos % mPageSize;
                int newoffset = newPos % mPageSize;
                // A prefetch check runs only when the position crosses a threshold, not on every
                // move inside the page.
                if ((oldoffset >= mFetchLow && newoffset < mFetchLow)
                        || (oldoffset <= mFetchHigh && newoffset > mFetchHigh)) {
                    // Just passed into a boundary, maybe request.
                    fetchMoreIfNeeded(newPos);
                }
                if (res == true) {
                    return true;
                }
                // The res == false case falls through to the empty cursor below.
            } else {
                // We're in another window, and we might not even have it yet.
                SubCursor f = subCursorForPosition(newPos);
                if (null != f) {
                    mCurrentRowCursor = f.cursor;
                    mCurrentRowCursorOffset = f.offset;
                    int rel = newPos - f.offset;
                    boolean res = f.cursor.moveToPosition(rel);

                    fetchMoreIfNeeded(newPos);
                    if (res == true) {
                        return true;
                    }
                }
            }
            // Not there yet. Hold out for the async callback moving them there.
            mCurrentRowCursor = mEmptyCursor;
            // The offset is rounded down to the page start. For example, position 95 with pageSize
            // 40 gives offset 80 and row 15.
            mCurrentRowCursorOffset = (newPos / mPageSize) * mPageSize;
            mCurrentRowCursor.moveToPosition(newPos % mPageSize);

            fetchMoreIfNeeded(newPos);
            return true;
        }
    }

    private SubCursor subCursorForPosition(int pos) {
        return subCursorForPosition(pos, true);
    }

    /**
     * With queueStale set, this has a side effect: a stale page that matches the position is
     * queued for refetch. doFetch's own lookups don't, as it is fetching that page already.
     */
    private SubCursor subCursorForPosition(int pos, boolean queueStale) {
        // Which cursor has this position? Returns null if none do.
        int len = mSubCursors.size();
        for (int i = 0; i < len; ++i) {
            SubCursor f = mSubCursors.get(i);
            int start = f.offset;
            int ccount = f.cursor.getCount();
            if (ccount > mPageSize) {
                ccount = mPageSize;
            }
            int end = start + ccount;
            if (pos >= start && pos < end) {
                // If this cursor needs refreshing, kick that off too.
                if (!f.fresh && queueStale) {
                    queueFetch(start);
                }
                return f;
            }
        }
        return null;
    }

    /**
     * At most one page is queued per call. The missing current page comes first, then the previous
     * page near the top, then the next page near the bottom.
     */
    private void fetchMoreIfNeeded(int pos) {
        int win = pos / mPageSize;
        int offset = pos % mPageSize;
        if (null == subCursorForPosition(pos)) {
            queueFetch(win * mPageSize);
        } else {
            if (offset < mFetchLow && win > 0) {
                int fetchpos = (win - 1) * mPageSize;
                if (null == subCursorForPosition(fetchpos)) {
                    queueFetch(fetchpos);
                    return;
                }
            }
            // Careful with unknown size.
            int lastwin = (mSize - 1) / mPageSize;
            if (offset > mFetchHigh && win < lastwin) {
                int fetchpos = (win + 1) * mPageSize;
                if (null == subCursorForPosition(fetchpos)) {
                    queueFetch(fetchpos);
                    return;
                }
            }
        }
    }

    /**
     * A cursor that represents an empty region of a PagedCursor.
     */
    public class EmptyCursor extends AbstractCursor {
        EmptyCursor() {
        }

        @Override
        public int getCount() {
            // Reporting a full page lets any offset within the missing page be a valid position.
            return mPageSize;
        }

        @Override
        public String[] getColumnNames() {
            return null;
        }

        @Override
        public short getShort(int column) {
            return 0;
        }

        @Override
        public int getInt(int column) {
            return 0;
        }

        @Override
        public long getLong(int column) {
            return 0;
        }

        @Override
        public float getFloat(int column) {
            return 0;
        }

        @Override
        public double getDouble(int column) {
            return 0;
        }

        @Override
        public boolean isNull(int column) {
            return true;
        }

        @Override
        public String getString(int column) {
            return null;
        }
    }

    /**
     * Interface for a listener to be called when a data set has finished loading.
     */
    public interface OnDataSetLoadedListener {
        void onLoaded(PagedCursor cursor);
    }
}
