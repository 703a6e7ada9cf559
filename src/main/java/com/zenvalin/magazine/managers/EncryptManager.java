package com.zenvalin.magazine.managers;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Static encoders for data handed to the article pages.
 */
public class EncryptManager {

    private EncryptManager() {
    }

    /**
     * Base64 of the UTF-8 bytes on one line, so it fits inside a JavaScript string literal.
     */
    public static String base64Encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
