package com.zenvalin.magazine.managers;

import android.os.SystemClock;

/**
 * Measures how long something lasts, e.g. the reading time of an article.
 */
public class TimerManager {

    private static final long NOT_STARTED = -1;

    private long startTime = NOT_STARTED;

    /**
     * Starts counting, or starts again from now when already counting.
     */
    public void startTimer() {
        startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Returns the whole seconds since startTimer and stops the timer; 0 when it was not started.
     */
    public int stopingTimer() {
        if (startTime == NOT_STARTED) {
            return 0;
        }
        int seconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        startTime = NOT_STARTED;
        return seconds;
    }
}
