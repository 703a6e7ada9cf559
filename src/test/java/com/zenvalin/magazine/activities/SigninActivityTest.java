/*
 * Exercises the sign-in screen against a routed readers endpoint. It covers signing in directly
 * from a login extra, signing up, asking for a new password, rejecting a malformed email before
 * any request is sent, and showing the server's error text. It also checks that a signed-in reader
 * is not shown the trigger-2 page on launch.
 */
package com.zenvalin.magazine.activities;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.managers.AppPageManager;
import com.zenvalin.magazine.managers.SharedPreferenceManager;
import com.zenvalin.magazine.models.Reader;
import com.zenvalin.magazine.utils.settings.AppConfiguration;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static com.zenvalin.magazine.TestApplicationManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

@RunWith(RobolectricTestRunner.class)
public class SigninActivityTest {
    /**
     * Sign-in, sign-up and password requests are all read back from this one path.
     */
    private static final String SIGNIN = "/api/app/v1/readers/";

    @Test
    public void signsInAtOnceWithTheGivenLogin() throws Exception {
        route(SIGNIN, new MockResponse().setBody("{\"email\":\"a@b.c\",\"token\":\"t\"}"));
        // "parameterLogin" holds a JSON object with email and password, and with it the activity
        // signs in without any user input.
        Intent intent = new Intent().putExtra("parameterLogin", "{\"email\":\"a@b.c\",\"password\":\"secret1\"}");
        SigninActivity signIn = Robolectric.buildActivity(SigninActivity.class, intent).setup().get();
        // The screen finishes itself once the sign-in succeeds.
        await(signIn::isFinishing);
        assertTrue(Reader.getInstance().isUserSession());
        // The password stays in the in-memory Reader but is not written to shared preferences.
        assertEquals("secret1", Reader.getInstance().password);
        assertNull(SharedPreferenceManager.getInstance().getStringWithKey(AppConfiguration.KEY_CACHE_USER_PASSWORD));
        // The password from the extra is sent in the request body.
        assertTrue(request(SIGNIN).getBody().readUtf8().contains("\"password\":\"secret1\""));

        // A signed-in reader is not shown the "not signed in" page, on the next start too
        AppPageManager.getInstance().isUserHasLogin = false;
        AppPageManager.getInstance().updatePages(new JSONArray("[{id:'1',trigger:2,visibility:['android']}]"));
        AppPageManager.getInstance().showPageOnLaunch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A null result means no page activity was started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void signsUpOrAsksForANewPassword() {
        route(SIGNIN, new MockResponse().setBody("{\"email\":\"a@b.c\",\"token\":\"t\"}"));
        SigninActivity signIn = Robolectric.buildActivity(SigninActivity.class).setup().get();
        EditText email = signIn.findViewById(R.id.input_email);
        // Without an "@" the email is rejected locally with a toast.
        email.setText("a.b.c");
        signIn.findViewById(R.id.button_signup).performClick();
        assertEquals("Please check the Email field", getTextOfLatestToast());
        // Nothing reached the server for the rejected email.
        assertNull(request(SIGNIN));

        email.setText("a@b.c");
        // A password reset needs only the email field.
        signIn.findViewById(R.id.button_forgot_password).performClick();
        // The confirmation toast comes after the server reply, so the test waits for it.
        await(() -> signIn.getString(R.string.FORGOT_PASSWORD_SENT).equals(getTextOfLatestToast()));
        assertTrue(request(SIGNIN).getBody().readUtf8().contains("\"email\":\"a@b.c\""));

        ((EditText) signIn.findViewById(R.id.input_firstname)).setText("Ann");
        ((EditText) signIn.findViewById(R.id.input_lastname)).setText("Lee");
        ((EditText) signIn.findViewById(R.id.input_password)).setText("secret1");
        signIn.findViewById(R.id.button_signup).performClick();
        await(signIn::isFinishing);
        // The body lists the fields in the order name, lastname, email, password.
        String body = request(SIGNIN).getBody().readUtf8();
        assertTrue(body, body.contains("\"name\":\"Ann\",\"lastname\":\"Lee\",\"email\":\"a@b.c\",\"password\":\"secret1\""));
        // A successful sign-up also sets the register flag on the page manager.
        assertTrue(Reader.getInstance().isUserSession() && AppPageManager.getInstance().isUserHasRegister);
    }

    @Test
    public void badFieldsAndServerErrorsShowTheirMessage() {
        // A 401 reply whose "error" field is the text the toast should show.
        route(SIGNIN, new MockResponse().setResponseCode(401).setBody("{\"error\":\"Wrong password\"}"));
        SigninActivity signIn = Robolectric.buildActivity(SigninActivity.class).setup().get();
        EditText email = signIn.findViewById(R.id.input_email);
        ((EditText) signIn.findViewById(R.id.input_password)).setText("wrong12");
        email.setText("a.b.c");
        // The local email check runs before the password is sent.
        signIn.findViewById(R.id.button_signin).performClick();
        assertEquals("Please check the Email field", getTextOfLatestToast());
        email.setText("a@b.c");
        signIn.findViewById(R.id.button_signin).performClick();
        await(() -> "Wrong password".equals(getTextOfLatestToast()));
        // After a failed sign-in the screen stays open.
        assertFalse(signIn.isFinishing());
    }
}
