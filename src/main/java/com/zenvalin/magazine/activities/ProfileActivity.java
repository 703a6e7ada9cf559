/*
 * Shows and edits the signed-in reader's profile in a popup screen, backed by the Reader
 * singleton. onCreate binds the views, locks the inputs, fills them from Reader and applies the
 * feature flags from the models Bundle. It then asks NetworkManager for a fresh profile and
 * refills the form when it arrives. The edit buttons unlock the inputs, and save, confirm, resend
 * and delete each send one NetworkManager request. The profile, sign-in and update responses are
 * written back into Reader through saveToLocal, and saving or confirming posts
 * UserSessionChangedEvent on EventBus; this screen closes itself when that event comes back to it.
 */
package com.zenvalin.magazine.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.Optional;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.managers.LogManager;
import com.zenvalin.magazine.managers.MessageManager;
import com.zenvalin.magazine.managers.NetworkManager;
import com.zenvalin.magazine.managers.ValidationManager;
import com.zenvalin.magazine.models.Reader;
import com.zenvalin.magazine.utils.events.UserSessionChangedEvent;
import com.zenvalin.magazine.utils.settings.AppConfiguration;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ProfileActivity extends BasePopupActivity {

    /**
     * Log tag for the ApiRequestError lines written by the failure callbacks.
     */
    private static final String TAG = "ProfileFragment";
    /**
     * Passed to ValidationManager.isValidLength in validate; the password is checked against it
     * only after the email has passed.
     */
    private static final int MINIMUM_PASSWORD_LENGTH = 6;

    @BindView(R.id.layout_container) RelativeLayout mLayoutContainer;
    @BindView(R.id.label_name) TextView mLabelName;
    @BindView(R.id.label_email) TextView mLabelEmail;
    @BindView(R.id.layout_confirm) RelativeLayout mLayoutConfirm;
    @BindView(R.id.button_resend) Button mButtonResend;
    @BindView(R.id.input_firstname) EditText mFirstName;
    @BindView(R.id.input_lastname) EditText mLastName;
    @BindView(R.id.input_email) EditText mEmail;
    @BindView(R.id.input_password) EditText mPassword;
    @BindView(R.id.label_newsletter) TextView mLabelNewsletter;
    @BindView(R.id.switch_newsletter) SwitchCompat mSwitchNewsletter;
    @BindView(R.id.button_save) Button bSave;
    @BindView(R.id.button_edit_email) Button bEditEmail;
    @BindView(R.id.progress_bar) ProgressBar mProgressBar;

    /**
     * Reader singleton, assigned in loadData; every network call reads its email and token, so
     * loadData must run before any of them.
     */
    private Reader reader;
    /**
     * Newsletter choice mirrored from the switch; it starts true, but loadData replaces it with
     * the stored value and saveButtonPressed reads the switch again before sending.
     */
    private boolean isSubscribeNewsletter = true;

    /**
     * Toast texts for a successful resend and for a sign-in that shows the reader is still
     * unconfirmed.
     */
    @BindString(R.string.CONFIRMATION_RESEND_INFO) String sResendInfo;
    @BindString(R.string.CONFIRMATION_CONFIRM_INFO) String sConfirmInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the value is already in place while the base class's
        // onCreate runs.
        screenTitle = "screen_profile";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Binding needs the layout that setContentView inflated, and every later step here touches
        // bound views, so this order cannot change.
        ButterKnife.bind(this);
        setupAction();

        // Inputs start read-only; only the edit buttons, through enableButton, unlock them.
        enableFields(false);
        // loadData assigns reader, which getProfile needs for its email and token, so it must come
        // first; the form shows the cached values until the fetch returns.
        loadData();
        setup();
        getProfile();
    }

    /**
     * On tablets a tap on the outer container closes the popup with a fade. mLayoutContainer is
     * bound as optional, so it is null when the layout has no such view, and the check then skips
     * the listener.
     */
    private void setupAction() {
        if(AppConfiguration.getDeviceType().equals("tablet")) {

            if (mLayoutContainer != null) {

                mLayoutContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out_fast);

                    }
                });

            }

        }

    }

    @Override
    public void onDestroy() {
        // Drops the EventBus subscription before the activity goes away, so onEventMainThread is
        // no longer delivered to it.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Any of the four edit buttons unlocks all inputs at once; the pressed button itself is not
     * used.
     */
    @OnClick({R.id.button_edit_firsname, R.id.button_edit_lastname, R.id.button_edit_email, R.id.button_edit_password})
    public void enableButton(Button button) {
        enableFields(true);
    }

    /**
     * Marked optional because button_close may be absent from the layout; the binding then
     * attaches no listener.
     */
    @Optional @OnClick(R.id.button_close)
    public void closeButtonPressed(View view){
        finish();
    }

    /**
     * Requests a new confirmation message using reader.email and reader.token. On success it hides
     * the resend button and shows sResendInfo.
     */
    @OnClick(R.id.button_resend)
    public void resendButtonPressed(View view) {
        if(checkInternetConnection()) {
            mProgressBar.setVisibility(View.VISIBLE);

            NetworkManager.getInstance().userResendConfirm(reader.email, reader.token, null, new NetworkManager.NetworkManagerCallback() {
                @Override
                public void onNetworkManagerResponse(@Nullable Object response) {
                    mButtonResend.setVisibility(View.GONE);
                    showToast(sResendInfo, Toast.LENGTH_LONG);

                    mProgressBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onNetworkManagerFailure(@NonNull Throwable error) {
                    Log.e(TAG, "ApiRequestError = " + error.toString());
                    mProgressBar.setVisibility(View.INVISIBLE);

                    // The failure message is parsed as JSON. For example, a message of
                    // {"error":"Bad token"} shows Bad token, while plain text throws JSONException
                    // and falls back to the localized message. Every failure callback in this
                    // class repeats this pattern.
                    try {
                        JSONObject jsonObject = new JSONObject(error.getMessage());

                        String errorMessage = jsonObject.getString("error");
                        showToast(errorMessage, Toast.LENGTH_LONG);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToast(error.getLocalizedMessage(), Toast.LENGTH_LONG);
                    }

                    LogManager.getInstance().addLog("warning", "ProfileActivity - ApiRequestError = " + error.getLocalizedMessage());
                }
            });
        }
    }

    /**
     * Signs in again with the stored email and the current password field to learn whether the
     * account has been confirmed in the meantime.
     */
    @OnClick(R.id.button_confirm)
    public void confirmButtonPressed(View view) {
        if(checkInternetConnection()) {
            recordEvent("confirm_reader");
            mProgressBar.setVisibility(View.VISIBLE);

            NetworkManager.LoginParameters loginParameters = new NetworkManager.LoginParameters(reader.email, mPassword.getText().toString());

            NetworkManager.getInstance().userSignIn(loginParameters, new NetworkManager.NetworkManagerCallback() {
                @Override
                public void onNetworkManagerResponse(@Nullable Object response) {
                    JSONObject responseJson = (JSONObject) response;
                    mProgressBar.setVisibility(View.INVISIBLE);

                    // Reader is updated before the confirmed check so that the check reads the
                    // refreshed data.
                    saveToLocal(responseJson);

                    if (Reader.getInstance().isUserConfirmed()) {
                        mLayoutConfirm.setVisibility(View.GONE);

                        // Other subscribers refresh, and this activity's own onEventMainThread
                        // closes the screen.
                        EventBus.getDefault().post(new UserSessionChangedEvent());
                    } else {
                        showToast(sConfirmInfo, Toast.LENGTH_LONG);
                    }
                }

                @Override
                public void onNetworkManagerFailure(@NonNull Throwable error) {
                    Log.e(TAG, "ApiRequestError = " + error.toString());
                    mProgressBar.setVisibility(View.INVISIBLE);

                    try {
                        JSONObject jsonObject = new JSONObject(error.getMessage());

                        String errorMessage = jsonObject.getString("error");
                        showToast(errorMessage, Toast.LENGTH_LONG);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        showToast(error.getLocalizedMessage(), Toast.LENGTH_LONG);
                    }

                    LogManager.getInstance().addLog("warning", "ConfirmRegisterActivity - ApiRequestError = " + error.getLocalizedMessage());
                }
            });

        }
    }

    @OnClick(R.id.button_signout)
    public void signoutButtonPressed(View view) {
        recordEvent("logout_reader");
        // Logs out through Reader with true as the second argument, whereas the delete path passes
        // false.
        Reader.getInstance().logoutUser(this, true);
    }

    /**
     * Asks for confirmation first. Only the positive button sends userDelete; the negative button
     * has a null listener, so it just dismisses the dialog.
     */
    @OnClick(R.id.button_delete)
    public void deleteButtonPressed(View view) {
        String confirmTitle = getString(R.string.ALERT_MESSAGE_CONFIRMATION_TITLE);
        String message = getString(R.string.PROFILE_DELETE_CONFIRMATION_MESSAGE);
        String positiveMessage = getString(R.string.ACTION_DELETE_TEXT);
        String negativeMessage = getString(R.string.TITLE_CANCEL);

        new AlertDialog.Builder(this)
                .setTitle(confirmTitle)
                .setMessage(message)
                .setPositiveButton(positiveMessage, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mProgressBar.setVisibility(View.VISIBLE);

                        String token = reader.token;
                        String email = reader.email;

                        NetworkManager.ProfileDeleteParameters parameters = new NetworkManager.ProfileDeleteParameters(token, email);

                        NetworkManager.getInstance().userDelete(parameters, new NetworkManager.NetworkManagerCallback() {
                            @Override
                            public void onNetworkManagerResponse(@Nullable Object response) {
                                mProgressBar.setVisibility(View.INVISIBLE);

                                // On success the screen closes and the local session is logged out
                                // with false as the second argument, unlike the sign-out button.
                                finish();
                                Reader.getInstance().logoutUser(ProfileActivity.this, false);
                            }

                            @Override
                            public void onNetworkManagerFailure(@NonNull Throwable error) {
                                Log.e(TAG, "ApiRequestError = " + error.toString());
                                mProgressBar.setVisibility(View.INVISIBLE);

                                try {
                                    JSONObject jsonObject = new JSONObject(error.getMessage());

                                    String errorMessage = jsonObject.getString("error");
                                    showToast(errorMessage, Toast.LENGTH_LONG);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    showToast(error.getLocalizedMessage(), Toast.LENGTH_LONG);
                                }

                                LogManager.getInstance().addLog("warning", "ProfileActivity - ApiRequestError = " + error.getLocalizedMessage());
                            }
                        });
                    }
                })
                .setNegativeButton(negativeMessage, null)
                .show();
    }

    /**
     * validate runs before the connectivity check, so an invalid form shows its toast even when
     * offline and sends nothing.
     */
    @OnClick(R.id.button_save)
    public void saveButtonPressed(View view){
        if(validate()) {
            if(checkInternetConnection()) {
                recordEvent("update_reader");
                mProgressBar.setVisibility(View.VISIBLE);

                String token = reader.token;
                String firstName = mFirstName.getText().toString();
                String lastName = mLastName.getText().toString();
                // Both the stored email and the typed email are sent, so an email change carries
                // the address it replaces.
                String oldEmail = reader.email;
                String email = mEmail.getText().toString();
                String password = mPassword.getText().toString();
                isSubscribeNewsletter = mSwitchNewsletter.isChecked();

                NetworkManager.ProfileParameters profileParameter = new NetworkManager.ProfileParameters(token, firstName, lastName, oldEmail, email, password, isSubscribeNewsletter);

                NetworkManager.getInstance().userUpdate(profileParameter, new NetworkManager.NetworkManagerCallback() {
                    @Override
                    public void onNetworkManagerResponse(@Nullable Object response) {
                        JSONObject responseJson = (JSONObject) response;
                        mProgressBar.setVisibility(View.INVISIBLE);

                        // Stores the response and the typed password in Reader; the event and
                        // finish then close the screen.
                        saveToLocal(responseJson);

                        EventBus.getDefault().post(new UserSessionChangedEvent());

                        finish();
                    }

                    @Override
                    public void onNetworkManagerFailure(@NonNull Throwable error) {
                        Log.e(TAG, "ApiRequestError = " + error.toString());
                        mProgressBar.setVisibility(View.INVISIBLE);

                        try {
                            JSONObject jsonObject = new JSONObject(error.getMessage());

                            String errorMessage = jsonObject.getString("error");
                            showToast(errorMessage, Toast.LENGTH_LONG);

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showToast(error.getLocalizedMessage(), Toast.LENGTH_LONG);
                        }

                        LogManager.getInstance().addLog("warning", "ProfileActivity - ApiRequestError = " + error.getLocalizedMessage());
                    }
                });
            }
        }
    }

    @OnCheckedChanged(R.id.switch_newsletter)
    public void newsletterSwitchChanged(SwitchCompat view, boolean isChecked) {
        // The net effect is isSubscribeNewsletter = isChecked. The field only mirrors the switch,
        // because saveButtonPressed reads the switch again.
        if(isChecked != isSubscribeNewsletter) isSubscribeNewsletter = isChecked;
    }

    /**
     * Copies Reader's fields into the inputs and the header labels. It runs at creation and again
     * after getProfile stores fresh data. The header joins the first and last names with one
     * space, and a null part prints as the text null through string concatenation.
     */
    private void loadData() {
        reader = Reader.getInstance();

        mFirstName.setText(reader.firstName);
        mLastName.setText(reader.lastName);
        mEmail.setText(reader.email);
        mSwitchNewsletter.setChecked(reader.isSubscribeNewsletter);

        mPassword.setText(reader.password);
        isSubscribeNewsletter = reader.isSubscribeNewsletter;

        String fullName = reader.firstName + " " + reader.lastName;
        mLabelName.setText(fullName);
        mLabelEmail.setText(reader.email);

        // The confirm panel is only ever hidden here, never shown, so for unconfirmed readers it
        // keeps the visibility the layout gives it.
        if(reader.isUserConfirmed()){
            mLayoutConfirm.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the profile without the connectivity check that the button actions use. On success
     * it stores the response and reruns loadData to refresh the form.
     */
    private void getProfile() {
        mProgressBar.setVisibility(View.VISIBLE);

        NetworkManager.getInstance().userProfile(reader.email, reader.token, null, new NetworkManager.NetworkManagerCallback() {
            @Override
            public void onNetworkManagerResponse(@Nullable Object response) {
                JSONObject responseJson = (JSONObject) response;
                mProgressBar.setVisibility(View.INVISIBLE);

                saveToLocal(responseJson);

                loadData();
            }

            @Override
            public void onNetworkManagerFailure(@NonNull Throwable error) {
                Log.e(TAG, "ApiRequestError = " + error.toString());
                mProgressBar.setVisibility(View.INVISIBLE);

                try {
                    JSONObject jsonObject = new JSONObject(error.getMessage());

                    String errorMessage = jsonObject.getString("error");
                    showToast(errorMessage, Toast.LENGTH_LONG);

                } catch (JSONException e) {
                    e.printStackTrace();
                    showToast(error.getLocalizedMessage(), Toast.LENGTH_LONG);
                }

                LogManager.getInstance().addLog("warning", "ProfileActivity - ApiRequestError = " + error.getLocalizedMessage());
            }
        });
    }

    /**
     * Bundle here is the app's models.Bundle, written fully qualified because android.os.Bundle is
     * imported. Its flags hide the newsletter row and the email edit button.
     */
    private void setup(){
        boolean shouldDisplayNewletterOption = com.zenvalin.magazine.models.Bundle.getInstance().getIsShowNewsletterSetting();
        mLabelNewsletter.setVisibility(shouldDisplayNewletterOption ? View.VISIBLE : View.GONE);
        mSwitchNewsletter.setVisibility(shouldDisplayNewletterOption ? View.VISIBLE : View.GONE);

        boolean canEditEmail = com.zenvalin.magazine.models.Bundle.getInstance().isEnableEmailChange();
        bEditEmail.setVisibility(!canEditEmail ? View.GONE : View.VISIBLE);
    }

    /**
     * Checks email first and then password, stopping at the first failure, so one toast names one
     * field. For example, a bad email with a short password shows only the Email message. First
     * and last names are not checked.
     */
    private boolean validate(){

        String alertMessage = null;

        boolean isValid = true;
        boolean isEmailValid = ValidationManager.isValidEmail(mEmail.getText().toString());

        if(!isEmailValid) {
            alertMessage = MessageManager.messageCheckField("Email");
            isValid = false;

        } else if(!ValidationManager.isValidLength(mPassword.getText().toString(), MINIMUM_PASSWORD_LENGTH)) {
            alertMessage = MessageManager.messageCheckField("Password");
            isValid = false;

        }

        if(!isValid) {
            showToast(alertMessage, Toast.LENGTH_LONG);
        }

        return isValid;
    }

    /**
     * Email stays disabled when email change is turned off, even when isEnable is true, which
     * matches the edit button that setup hides.
     */
    private void enableFields(boolean isEnable){
        mFirstName.setEnabled(isEnable);
        mLastName.setEnabled(isEnable);
        mPassword.setEnabled(isEnable);
        mEmail.setEnabled(isEnable && com.zenvalin.magazine.models.Bundle.getInstance().isEnableEmailChange());
    }

    /**
     * Removes focus from all four inputs.
     */
    private void clearFieldsFocus(){
        mFirstName.clearFocus();
        mLastName.clearFocus();
        mEmail.clearFocus();
        mPassword.clearFocus();
    }

    /**
     * setReaderData takes the server JSON, and the password is then taken from the input, so the
     * stored password is whatever the field holds at that moment.
     */
    private void saveToLocal(JSONObject responseJson) {
        Reader.getInstance().setReaderData(responseJson);
        Reader.getInstance().password = mPassword.getText().toString();
    }

    /**
     * EventBus delivers UserSessionChangedEvent here on the main thread, so any session change,
     * including ones this screen posts, closes it.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(UserSessionChangedEvent event) {
        finish();
    }

}
