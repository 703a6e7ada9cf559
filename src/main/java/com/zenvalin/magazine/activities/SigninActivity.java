package com.zenvalin.magazine.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.managers.LogManager;
import com.zenvalin.magazine.managers.MessageManager;
import com.zenvalin.magazine.managers.NetworkManager;
import com.zenvalin.magazine.managers.SharedPreferenceManager;
import com.zenvalin.magazine.managers.ValidationManager;
import com.zenvalin.magazine.models.Reader;
import com.zenvalin.magazine.utils.events.UserSessionChangedEvent;
import com.zenvalin.magazine.utils.settings.AppConfiguration;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signs the reader in with email and password. The extra "parameterLogin" (JSON text with email
 * and password) fills the fields and signs in at once.
 */
public class SigninActivity extends BasePopupActivity {

    private static final String TAG = "SigninActivity";
    private static final int MINIMUM_PASSWORD_LENGTH = 6;

    private EditText mEmail;
    private EditText mPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        screenTitle = "screen_signin";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin);

        mEmail = findViewById(R.id.input_email);
        mPassword = findViewById(R.id.input_password);
        findViewById(R.id.button_signin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });

        String parameterLogin = getIntent().getStringExtra("parameterLogin");
        if (parameterLogin != null) {
            try {
                JSONObject login = new JSONObject(parameterLogin);
                mEmail.setText(login.optString("email"));
                mPassword.setText(login.optString("password"));
                signIn();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void signIn() {
        final String email = mEmail.getText().toString();
        final String password = mPassword.getText().toString();

        if (!ValidationManager.isValidEmail(email)) {
            showToast(MessageManager.messageCheckField("Email"), Toast.LENGTH_LONG);
            return;
        }
        if (!ValidationManager.isValidLength(password, MINIMUM_PASSWORD_LENGTH)) {
            showToast(MessageManager.messageCheckField("Password"), Toast.LENGTH_LONG);
            return;
        }
        if (!checkInternetConnection()) {
            return;
        }
        recordEvent("signin_reader");

        NetworkManager.getInstance().userSignIn(new NetworkManager.LoginParameters(email, password), new NetworkManager.NetworkManagerCallback() {
            @Override
            public void onNetworkManagerResponse(@Nullable Object response) {
                // The password is kept apart from the reader's data, where ProfileActivity reads it
                Reader.getInstance().password = password;
                SharedPreferenceManager.getInstance().saveStringWithKey(AppConfiguration.KEY_CACHE_USER_PASSWORD, password);
                Reader.getInstance().setReaderData((JSONObject) response);

                EventBus.getDefault().post(new UserSessionChangedEvent());
                finish();
            }

            @Override
            public void onNetworkManagerFailure(@NonNull Throwable error) {
                Log.e(TAG, "ApiRequestError = " + error.toString());
                try {
                    showToast(new JSONObject(error.getMessage()).getString("error"), Toast.LENGTH_LONG);
                } catch (JSONException e) {
                    showToast(error.getLocalizedMessage(), Toast.LENGTH_LONG);
                }
                LogManager.getInstance().addLog("warning", "SigninActivity - ApiRequestError = " + error.getLocalizedMessage());
            }
        });
    }
}
