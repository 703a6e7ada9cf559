package com.zenvalin.magazine.models;

import android.content.Context;
import android.widget.Toast;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.managers.SharedPreferenceManager;
import com.zenvalin.magazine.utils.events.UserSessionChangedEvent;
import com.zenvalin.magazine.utils.settings.AppConfiguration;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in reader. The reader's data is kept in preferences as JSON under one key, so the
 * session survives a restart; the password is kept in memory only, and one that preferences still
 * hold under AppConfiguration.KEY_CACHE_USER_PASSWORD is removed.
 */
public class Reader {
    private static final String TAG = "Reader";
    private static final String KEY_READER = "com.zenvalin.magazine.READER";

    private static final Reader ourInstance = new Reader();

    public static Reader getInstance() {
        return ourInstance;
    }

    public String email;
    public String token;
    public String password;
    public String firstName;
    public String lastName;
    public boolean isSubscribeNewsletter;
    private boolean isConfirmed;

    /**
     * Reads the kept reader back from preferences.
     */
    public Reader() {
        SharedPreferenceManager.getInstance().saveStringWithKey(AppConfiguration.KEY_CACHE_USER_PASSWORD, null);
        String json = SharedPreferenceManager.getInstance().getStringWithKey(KEY_READER);
        if (json != null) {
            try {
                readJson(new JSONObject(json));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A session exists when both the email and the token are known.
     */
    public boolean isUserSession() {
        return email != null && email.length() > 0 && token != null && token.length() > 0;
    }

    public boolean isUserConfirmed() {
        return isConfirmed;
    }

    /**
     * Takes the values of a sign-in or profile answer and keeps them. Keys missing from the answer
     * keep their old values.
     */
    public void setReaderData(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        readJson(jsonObject);
        save();
    }

    /**
     * Ends the session: clears and keeps the empty reader, forgets the password and tells the
     * app with a UserSessionChangedEvent.
     */
    public void logoutUser(Context context, boolean showMessage) {
        email = null;
        token = null;
        password = null;
        firstName = null;
        lastName = null;
        isSubscribeNewsletter = false;
        isConfirmed = false;
        SharedPreferenceManager.getInstance().saveStringWithKey(KEY_READER, null);

        EventBus.getDefault().post(new UserSessionChangedEvent());

        if (showMessage) {
            Toast.makeText(context, R.string.READER_SIGNED_OUT, Toast.LENGTH_SHORT).show();
        }
    }

    private void readJson(JSONObject jsonObject) {
        email = jsonObject.optString("email", email);
        token = jsonObject.optString("token", token);
        firstName = jsonObject.optString("name", firstName);
        lastName = jsonObject.optString("lastname", lastName);
        isConfirmed = jsonObject.optBoolean("confirmed", isConfirmed);
        isSubscribeNewsletter = jsonObject.optBoolean("newsletter", isSubscribeNewsletter);
    }

    private void save() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("email", email);
            jsonObject.put("token", token);
            jsonObject.put("name", firstName);
            jsonObject.put("lastname", lastName);
            jsonObject.put("confirmed", isConfirmed);
            jsonObject.put("newsletter", isSubscribeNewsletter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferenceManager.getInstance().saveStringWithKey(KEY_READER, jsonObject.toString());
    }
}
