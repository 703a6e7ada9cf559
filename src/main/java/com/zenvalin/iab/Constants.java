/*
 * Millisecond timings: reconnect backoff starts at one second and doubles up to fifteen minutes.
 */
package com.zenvalin.iab;

public class Constants {
    public static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L;
    public static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 1000L * 60L * 15L;     // 15 minutes
    // SKU details query interval
    public static final long SKU_DETAILS_REQUERY_TIME = 1000L * 60L * 60L * 4L;     // 4 hours
}
