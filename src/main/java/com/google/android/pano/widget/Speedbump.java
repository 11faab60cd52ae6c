/*
 * Timed flag: enabling records the clock, and isExpired reports whether more than the lifetime,
 * 800 ms by default, has passed since the last enable.
 */
package com.google.android.pano.widget;

import android.os.SystemClock;

public class Speedbump {

    private final static long DEFAULT_LIFE_MS = 800;
    private boolean mBumpEnabled;
    private long mLife;
    private long mBumpTime;

    public Speedbump() {
        this(DEFAULT_LIFE_MS);
    }

    public Speedbump(long life) {
        mLife = life;
    }

    public boolean isEnabled() {
        return mBumpEnabled;
    }

    public void setEnabled(boolean enabled) {
        mBumpEnabled = enabled;
        if (enabled) {
            mBumpTime = SystemClock.elapsedRealtime();
        }
    }

    public boolean isExpired() {
        // Ignores the enabled flag; before any enable, the stamp is 0.
        return SystemClock.elapsedRealtime() - mBumpTime > mLife;
    }
}
