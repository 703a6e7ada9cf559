/*
 * Reads email, password and names from the form and, when the fields pass checkFields, signs the
 * reader in, signs up or asks for a new password through NetworkManager. Sign-in and sign-up share
 * one success path: startSession fills Reader, records the reader's states for the app pages,
 * posts UserSessionChangedEvent and closes the screen. Every failure goes to showError, which
 * shows the server's "error" text when it can read one. A login passed in as an extra fills the
 * fields and runs the same signIn as the button.
 */
package com.zenvalin.magazine.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.managers.AppPageManager;
import com.zenvalin.magazine.managers.LogManager;
import com.zenvalin.magazine.managers.MessageManager;
import com.zenvalin.magazine.managers.NetworkManager;
import com.zenvalin.magazine.managers.ValidationManager;
import com.zenvalin.magazine.models.Reader;
import com.zenvalin.magazine.utils.events.UserSessionChangedEvent;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the reader in with email and password, or up with names too, and asks for a new password.
 * The extra "parameterLogin" (JSON text with email and password) fills the fields and signs in at
 * once.
 */
public class SigninActivity extends BasePopupActivity {

    private static final String TAG = "SigninActivity";
    /**
     * Passed to ValidationManager.isValidLength as the limit a password is checked against, for
     * both sign-in and sign-up.
     */
    private static final int MINIMUM_PASSWORD_LENGTH = 6;

    private EditText mEmail;
    private EditText mPassword;
    private EditText mFirstName;
    private EditText mLastName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the "screen" value sent by recordEvent is this screen's
        // name.
        screenTitle = "screen_signin";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);

        mEmail = findViewById(R.id.input_email);
        mPassword = findViewById(R.id.input_password);
        mFirstName = findViewById(R.id.input_firstname);
        mLastName = findViewById(R.id.input_lastname);
        findViewById(R.id.button_signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
        findViewById(R.id.button_signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUp();
            }
        });
        findViewById(R.id.button_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPassword();
            }
        });

        String parameterLogin = getIntent().getStringExtra("parameterLogin");
        // Without the extra the form waits for the reader.
        if (parameterLogin != null) {
            try {
                JSONObject login = new JSONObject(parameterLogin);
                mEmail.setText(login.optString("email"));
                mPassword.setText(login.optString("password"));
                // The filled fields go through the same checks as a tap on the button.
                signIn();
            } catch (JSONException e) {
                // A malformed login leaves the form as the layout set it and signs nobody in.
                e.printStackTrace();
            }
        }
    }

    /**
     * False, with a message to the reader, when the email (and the password, when checkPassword)
     * can't be sent, or the device is offline.
     */
    private boolean checkFields(boolean checkPassword) {
        // The checks run in order email, password, connection, and stop at the first failure, so
        // only one message is shown.
        if (!ValidationManager.isValidEmail(mEmail.getText().toString())) {
            showToast(MessageManager.messageCheckField("Email"), Toast.LENGTH_LONG);
            return false;
        }
        if (checkPassword && !ValidationManager.isValidLength(mPassword.getText().toString(), MINIMUM_PASSWORD_LENGTH)) {
            showToast(MessageManager.messageCheckField("Password"), Toast.LENGTH_LONG);
            return false;
        }
        // Connectivity is checked only after the fields pass.
        return checkInternetConnection();
    }

    private void signIn() {
        final String email = mEmail.getText().toString();
        final String password = mPassword.getText().toString();

        if (!checkFields(true)) {
            return;
        }
        // Recorded once the checks pass and before the server answers, so it counts attempts, not
        // successful sign-ins; sign-up records no event.
        recordEvent("signin_reader");

        // The callback gets the password so the session can keep it; the null state means only the
        // signed-in state is kept.
        NetworkManager.getInstance().userSignIn(new NetworkManager.LoginParameters(email, password), startSession(password, null));
    }

    private void signUp() {
        final String password = mPassword.getText().toString();

        if (!checkFields(true)) {
            return;
        }

        NetworkManager.SignupParameters parameters = new NetworkManager.SignupParameters(mFirstName.getText().toString(),
                mLastName.getText().toString(), mEmail.getText().toString(), password);
        // A sign-up keeps the registered state as well as the signed-in state.
        NetworkManager.getInstance().userSignUp(parameters, startSession(password, AppPageManager.APP_PAGE_CACHE_USER_HAS_REGISTER));
    }

    /**
     * Any answer of the server counts as sent.
     */
    private void forgotPassword() {
        // Only the email is needed here, so the password is not checked.
        if (!checkFields(false)) {
            return;
        }

        NetworkManager.getInstance().userForgotPassword(new NetworkManager.ForgotPasswordParameters(mEmail.getText().toString()), new NetworkManager.NetworkManagerCallback() {
            @Override
            public void onNetworkManagerResponse(@Nullable Object response) {
                // The content of the answer is not read.
                showToast(getString(R.string.FORGOT_PASSWORD_SENT), Toast.LENGTH_LONG);
            }

            @Override
            public void onNetworkManagerFailure(@NonNull Throwable error) {
                showError(error);
            }
        });
    }

    /**
     * Starts the reader's session with the answer to a sign-in or sign-up, keeps the reader's
     * state for the app pages (signed in, and appPageState when not null) and closes the screen.
     */
    private NetworkManager.NetworkManagerCallback startSession(final String password, final String appPageState) {
        // A new callback for each request, holding that request's password and state.
        return new NetworkManager.NetworkManagerCallback() {
            @Override
            public void onNetworkManagerResponse(@Nullable Object response) {
                // The password stays in memory only, where ProfileActivity reads it
                Reader.getInstance().password = password;
                Reader.getInstance().setReaderData((JSONObject) response);
                // Kept for both sign-in and sign-up; the extra state, when given, is kept after
                // it.
                AppPageManager.getInstance().keepReaderState(AppPageManager.APP_PAGE_CACHE_USER_HAS_LOGIN);
                if (appPageState != null) {
                    AppPageManager.getInstance().keepReaderState(appPageState);
                }

                // Posted before finish so the shelf relists its articles with the new session.
                EventBus.getDefault().post(new UserSessionChangedEvent());
                // The screen closes only on success; after a failure the fields stay filled for
                // another try.
                finish();
            }

            @Override
            public void onNetworkManagerFailure(@NonNull Throwable error) {
                showError(error);
            }
        };
    }

    private void showError(Throwable error) {
        Log.e(TAG, "ApiRequestError = " + error.toString());
        try {
            // The error message is read as JSON with an "error" key; a message such as
            // {"error":"Wrong password"} shows "Wrong password". When the message is not JSON or
            // lacks the key, the JSONException leads to the plain localized message.
            showToast(new JSONObject(error.getMessage()).getString("error"), Toast.LENGTH_LONG);
        } catch (JSONException e) {
            showToast(error.getLocalizedMessage(), Toast.LENGTH_LONG);
        }
        // The failure is logged whichever text was shown.
        LogManager.getInstance().addLog("warning", "SigninActivity - ApiRequestError = " + error.getLocalizedMessage());
    }
}
