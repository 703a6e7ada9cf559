/*
 * Drives ProfileActivity against the mock server: setUp signs a reader in with a token, routes the
 * readers endpoint to a profile with first and last name, and waits until the progress bar is
 * hidden. Tests press buttons by id, then check toasts, finishing, and the method and body of the
 * last request to the readers endpoint.
 */
package com.zenvalin.magazine.activities;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvalin.magazine.R;
import com.zenvalin.magazine.managers.ApplicationManager;
import com.zenvalin.magazine.managers.SharedPreferenceManager;
import com.zenvalin.magazine.models.Reader;
import com.zenvalin.magazine.utils.settings.AppConfiguration;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.zenvalin.magazine.TestApplicationManager.*;
import static com.zenvalin.magazine.activities.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    private static final String READERS = "/api/app/v1/readers/";
    private ProfileActivity profile;

    @Before
    public void setUp() throws Exception {
        // Unquoted keys and single quotes are accepted by org.json's lenient parser.
        Reader.getInstance().setReaderData(new JSONObject("{email:'a@b.c',token:'t'}"));
        route(READERS, new MockResponse().setBody("{\"email\":\"a@b.c\",\"token\":\"t\",\"name\":\"Ann\",\"lastname\":\"Lee\"}"));
        profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        await(() -> profile.findViewById(R.id.progress_bar).getVisibility() == View.INVISIBLE);
    }

    private EditText field(int id) {
        return profile.findViewById(id);
    }

    private void press(int id) {
        click(profile.findViewById(id));
    }

    @Test
    public void showsTheFetchedReaderAndSavesEdits() throws Exception {
        assertEquals("Ann Lee", ((TextView) profile.findViewById(R.id.label_name)).getText().toString());
        assertFalse(field(R.id.input_firstname).isEnabled());
        press(R.id.button_edit_firsname);
        field(R.id.input_firstname).setText("Anna");
        field(R.id.input_password).setText("secret1");
        press(R.id.button_confirm);
        // Confirm is checked through the request it sends: a readers path containing signin whose
        // body carries the typed password.
        await(() -> request(READERS).getPath().contains("signin"));
        assertTrue(request(READERS).getBody().readUtf8().contains("\"password\":\"secret1\""));
        press(R.id.button_save);
        await(profile::isFinishing);
        assertEquals("PUT", request(READERS).getMethod());
        assertTrue(request(READERS).getBody().readUtf8().contains("\"name\":\"Anna\""));
        // The password is kept in memory on Reader but must not remain in the preference cache.
        assertNull(SharedPreferenceManager.getInstance().getStringWithKey(AppConfiguration.KEY_CACHE_USER_PASSWORD));
        assertEquals("secret1", Reader.getInstance().password);
    }

    @Test
    public void saveSaysWhatIsWrong() {
        press(R.id.button_edit_email);
        // Each invalid case is rejected before any request: an email without @, then a
        // five-character password; six characters passes the check.
        field(R.id.input_email).setText("a.b.c");
        press(R.id.button_save);
        assertEquals("Please check the Email field", getTextOfLatestToast());
        field(R.id.input_email).setText("a@b.c");
        field(R.id.input_password).setText("12345");
        press(R.id.button_save);
        assertEquals("Please check the Password field", getTextOfLatestToast());

        field(R.id.input_password).setText("123456");
        // Rerouting to a 422 shows that the server's error text is what the toast displays.
        route(READERS, new MockResponse().setResponseCode(422).setBody("{\"error\":\"Email taken\"}"));
        press(R.id.button_save);
        await(() -> "Email taken".equals(getTextOfLatestToast()));
        // With the connection flag off, save stops at the offline alert; elsewhere the flag is
        // kept by Reachability.
        ApplicationManager.getInstance().setHasInternetConnection(false);
        press(R.id.button_save);
        assertEquals(profile.getString(R.string.ALERT_NO_INTERNET), getTextOfLatestToast());
    }

    @Test
    public void deletesTheAccountOnceConfirmed() {
        press(R.id.button_delete);
        // The delete request only goes out after the dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(profile::isFinishing);
        assertEquals("DELETE", request(READERS).getMethod());
        assertFalse(Reader.getInstance().isUserSession());
    }

    @Test
    public void signOutEndsTheSessionAndClosesTheProfile() {
        // Checked right after the click with no await, so sign-out completes without waiting for
        // the server.
        press(R.id.button_signout);
        assertFalse(Reader.getInstance().isUserSession());
        assertEquals("Signed out", getTextOfLatestToast());
        assertTrue(profile.isFinishing());
    }
}
