package com.zenvalin.magazine.utils.helper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static date formatting for the texts shown in articles.
 */
public class DateFormatter {

    private DateFormatter() {
    }

    /**
     * Formats epoch seconds as "dd MMM yyyy" in the device's locale and time zone, e.g.
     * "01 Dec 2026".
     */
    public static String reformatEpochDate(long epochSeconds) {
        return new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date(epochSeconds * 1000L));
    }
}
