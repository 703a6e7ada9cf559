package com.zenvalin.magazine.managers;

import com.zenvalin.magazine.R;

/**
 * Builds the texts shown to the reader from the string resources.
 */
public class MessageManager {

    private MessageManager() {
    }

    /**
     * The message for a field that failed validation, e.g. "Please check the Email field".
     */
    public static String messageCheckField(String field) {
        return ApplicationManager.getInstance().getString(R.string.MESSAGE_CHECK_FIELD, field);
    }
}
