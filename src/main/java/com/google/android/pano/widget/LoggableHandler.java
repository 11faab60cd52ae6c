package com.google.android.pano.widget;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * A Handler that runs on a thread of its own, started by the constructor and named by its
 * argument. Each message it handles is logged under that name when the name is loggable at
 * VERBOSE.
 */
public class LoggableHandler extends Handler {
    private final String mName;

    public LoggableHandler(String name) {
        super(startLooper(name));
        mName = name;
    }

    private static Looper startLooper(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return thread.getLooper();
    }

    @Override
    public void dispatchMessage(Message msg) {
        if (Log.isLoggable(mName, Log.VERBOSE)) {
            Log.v(mName, "handling " + msg);
        }
        super.dispatchMessage(msg);
    }

    /**
     * Ends the looper of this handler's thread, and with it the thread.
     */
    public void quit() {
        getLooper().quit();
    }
}
