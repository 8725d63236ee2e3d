/*
 * Keeps one process-wide pacing clock for interstitials: markShown stamps
 * SystemClock.elapsedRealtime and isBusy compares the current time against that stamp, both
 * synchronized on the holder-created instance.
 */
package com.valtavo.freeapps.unlimited.ads;

import android.os.SystemClock;

/**
 * Paces interstitials: after markShown, isBusy answers true for MIN_INTERVAL_MS.
 */
public class AdManager {
    public static final long MIN_INTERVAL_MS = 60_000L;

    /**
     * -1 means nothing shown yet, so isBusy stays false until the first markShown.
     */
    private long lastShown = -1;

    private AdManager() {
    }

    public static AdManager getInstance() {
        return Holder.INSTANCE;
    }

    public synchronized boolean isBusy() {
        return lastShown >= 0 && SystemClock.elapsedRealtime() - lastShown < MIN_INTERVAL_MS;
    }

    public synchronized void markShown() {
        lastShown = SystemClock.elapsedRealtime();
    }

    private static class Holder {
        private static final AdManager INSTANCE = new AdManager();
    }
}
