package com.zenvalin.magazine.activities;

import android.content.Intent;
import android.widget.EditText;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.managers.SharedPreferenceManager;
import com.zenvalin.magazine.models.Reader;
import com.zenvalin.magazine.utils.settings.AppConfiguration;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.zenvalin.magazine.TestApplicationManager.*;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

@RunWith(RobolectricTestRunner.class)
public class SigninActivityTest {
    private static final String SIGNIN = "/api/app/v1/readers/";

    @Test
    public void signsInAtOnceWithTheGivenLogin() {
        route(SIGNIN, new MockResponse().setBody("{\"email\":\"a@b.c\",\"token\":\"t\"}"));
        Intent intent = new Intent().putExtra("parameterLogin", "{\"email\":\"a@b.c\",\"password\":\"secret1\"}");
        SigninActivity signIn = Robolectric.buildActivity(SigninActivity.class, intent).setup().get();
        await(signIn::isFinishing);
        assertTrue(Reader.getInstance().isUserSession());
        assertEquals("secret1", SharedPreferenceManager.getInstance().getStringWithKey(AppConfiguration.KEY_CACHE_USER_PASSWORD));
        assertTrue(request(SIGNIN).getBody().readUtf8().contains("\"password\":\"secret1\""));
    }

    @Test
    public void badFieldsAndServerErrorsShowTheirMessage() {
        route(SIGNIN, new MockResponse().setResponseCode(401).setBody("{\"error\":\"Wrong password\"}"));
        SigninActivity signIn = Robolectric.buildActivity(SigninActivity.class).setup().get();
        EditText email = signIn.findViewById(R.id.input_email);
        ((EditText) signIn.findViewById(R.id.input_password)).setText("wrong12");
        email.setText("a.b.c");
        signIn.findViewById(R.id.button_signin).performClick();
        assertEquals("Please check the Email field", getTextOfLatestToast());
        email.setText("a@b.c");
        signIn.findViewById(R.id.button_signin).performClick();
        await(() -> "Wrong password".equals(getTextOfLatestToast()));
        assertFalse(signIn.isFinishing());
    }
}
