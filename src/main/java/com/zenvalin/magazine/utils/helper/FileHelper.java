package com.zenvalin.magazine.utils.helper;

import android.util.Log;

import com.zenvalin.magazine.managers.ApplicationManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * File helpers for the files shipped with the app.
 */
public class FileHelper {
    private static final String TAG = "FileHelper";

    private FileHelper() {
    }

    /**
     * Reads a JSON object from the APK assets folder. Returns null when the asset is missing or is
     * not a JSON object.
     */
    public static JSONObject getJsonObjectFromAsset(String path) {
        try (InputStream inputStream = ApplicationManager.getInstance().getAssets().open(path)) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            return new JSONObject(outputStream.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "getJsonObjectFromAsset - " + path + ": " + e.getLocalizedMessage());
            return null;
        }
    }
}
