package com.zenvalin.magazine.managers;

import android.util.Patterns;

/**
 * Static checks of the values a reader types in.
 */
public class ValidationManager {

    private ValidationManager() {
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True when the text has at least minimumLength characters; null is never valid.
     */
    public static boolean isValidLength(String text, int minimumLength) {
        return text != null && text.length() >= minimumLength;
    }
}
