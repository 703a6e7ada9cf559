/*
 * Drives each NetworkManager call against the mock server and inspects the requests it records.
 * The helper call passes in a callback that stores the answer or the failure in out and waits
 * until one arrives. Then expect picks the latest recorded request for an API path, checks its
 * method and parses its body, and query reads parameters from that same request. The remaining
 * tests cover session query parameters, how answers of each kind map to callbacks, purchase
 * verification and file downloads.
 */
package com.zenvalin.magazine.managers;

import com.zenvalin.magazine.managers.NetworkManager.*;
import com.zenvalin.magazine.models.Reader;
import com.zenvalin.magazine.utils.settings.AppConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.zenvalin.magazine.TestApplicationManager.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    private static final String APP = "zenvalin-magazine", RD = "readers/" + APP + "/";
    private final NetworkManager n = NetworkManager.getInstance();
    /**
     * Holds the last answer or Throwable delivered to a callback; it is reset before each call so
     * the wait cannot end on an old value.
     */
    private final AtomicReference<Object> out = new AtomicReference<>();
    /**
     * The request chosen by the latest expect; query reads from it.
     */
    private RecordedRequest last;

    private Object call(Consumer<NetworkManagerCallback> c) {
        out.set(null);
        c.accept(new NetworkManagerCallback() {
            public void onNetworkManagerResponse(Object o) { out.set(o); }
            public void onNetworkManagerFailure(Throwable t) { out.set(t); }
        });
        await(() -> out.get() != null);
        return out.get();
    }

    private JSONObject expect(String method, String path) throws Exception {
        for (RecordedRequest r : requests()) {
            // Compares the URL's joined path segments to the API path and keeps the latest match,
            // so earlier calls to the same path are skipped.
            if (("api/app/v1/" + path).equals(String.join("/", r.getRequestUrl().pathSegments()))) last = r;
        }
        assertEquals(method, last.getMethod());
        // Clones the body buffer so that reading it leaves the recorded request unchanged for
        // later reads; an empty body parses as {}.
        String body = last.getBody().clone().readUtf8();
        return new JSONObject(body.isEmpty() ? "{}" : body);
    }

    private String query(String name) {
        return last.getRequestUrl().queryParameter(name);
    }

    @Test
    public void everyCallSendsItsMethodPathQueryAndBody() throws Exception {
        // A route for "/" answers every request with {"ok":true}.
        route("/", new MockResponse().setBody("{\"ok\":true}"));
        String user = AppConfiguration.getUserId();

        Object answer = call(cb -> n.userSignIn(new LoginParameters("a@b.c", "pw1234"), cb));
        assertTrue(((JSONObject) answer).getBoolean("ok"));
        JSONObject body = expect("POST", RD + "signin");
        assertEquals("pw1234", body.getString("password"));
        assertEquals(APP, body.getString("app_id"));
        // Sign-in adds the app id and the local token to the body.
        assertEquals("zenvalin-local-token", body.getString("token"));

        call(cb -> n.userSignUp(new SignupParameters("Ann", "Lee", "a@b.c", "pw1234"), cb));
        expect("POST", RD + "signup");
        call(cb -> n.userResendConfirm("a@b.c", "t", null, cb));
        // Resend-confirmation puts the email and the token in the path.
        expect("POST", RD + "a@b.c/t/resend_confirmation_email");
        call(cb -> n.userForgotPassword(new ForgotPasswordParameters("a@b.c"), cb));
        expect("PATCH", RD + "passwords/new");
        call(cb -> n.userUpdate(new ProfileParameters("t", "A", "L", "a@b.c", "n@b.c", "pw", true), cb));
        assertEquals("n@b.c", expect("PUT", RD + "a@b.c/t").getString("new_email"));
        call(cb -> n.userDelete(new ProfileDeleteParameters("t", "a@b.c"), cb));
        expect("DELETE", RD + "a@b.c/t");
        call(cb -> n.userProfile("a@b.c", "t", null, cb));
        expect("GET", RD + "a@b.c/t");
        // Every call carries the user id; with no session there is no reader_email.
        assertEquals(user, query("user_id"));
        assertNull(query("reader_email"));

        Map<String, Object> coupon = new HashMap<>(Collections.singletonMap("code", "X1"));
        call(cb -> n.userRedeem(coupon, cb));
        expect("POST", "purchases/coupon");
        // Coupon fields go into the query string, next to the app id.
        assertEquals("X1", query("code"));
        assertEquals(APP, query("app_id"));

        call(cb -> n.sendLogs("{\"level\":\"info\"}", cb));
        // The log string is sent unchanged as the request body.
        assertEquals("info", expect("POST", "logs/" + APP + "/" + user).getString("level"));
        call(cb -> n.appData(null, cb));
        expect("GET", "info/" + APP + "/" + user);
        call(cb -> n.appNotes("7", null, cb));
        expect("GET", "note/" + APP + "/7");
        List<Map<String, Object>> notes = Collections.singletonList(Collections.singletonMap("text", "hi"));
        call(cb -> n.appNotesUpdate("7", new HashMap<>(), new NoteParameters(notes), cb));
        body = expect("PUT", "note/" + APP + "/7");
        assertEquals("hi", body.getJSONArray("notes").getJSONObject(0).getString("text"));
        // This call sends no query string at all.
        assertNull(last.getRequestUrl().query());
    }

    @Test
    public void sessionAddsReaderToQueryAndArrayAnswerPassesThrough() throws Exception {
        // A stored email and token make later requests carry reader_email and reader_token.
        Reader.getInstance().setReaderData(new JSONObject("{\"email\":\"a@b.c\",\"token\":\"t1\"}"));
        route("/api/app/v1/articles/", new MockResponse().setBody("[{\"id\":1}]"));
        Map<String, String> q = new HashMap<>();
        q.put("category_id", "2");
        q.put("app_id", "mine");
        // A JSON array answer reaches the callback as a JSONArray.
        assertEquals(1, ((JSONArray) call(cb -> n.appStories(q, cb))).getJSONObject(0).getInt("id"));
        // Clears the session set above before the request is inspected.
        Reader.getInstance().logoutUser(ApplicationManager.getInstance(), false);
        expect("GET", "articles/" + APP);
        assertEquals("2", query("category_id"));
        // The caller's app_id "mine" is replaced by the app's own id.
        assertEquals(APP, query("app_id"));
        assertEquals("a@b.c", query("reader_email"));
        assertEquals("t1", query("reader_token"));
        assertEquals("en", query("locale"));
    }

    @Test
    public void answersOfEveryKind() {
        String logs = "/api/app/v1/logs/";
        route(logs, new MockResponse().setBody("42"));
        // A bare number is not a JSON object and reaches the callback as an empty JSONObject.
        assertEquals(0, ((JSONObject) call(cb -> n.sendLogs("{}", cb))).length());
        route(logs, new MockResponse().setBody("<html>"));
        // An unparseable body is reported as a failure.
        assertTrue(call(cb -> n.sendLogs("{}", cb)) instanceof Throwable);
        route(logs, new MockResponse().setResponseCode(204));
        // A 204 with no body counts as success with an empty object.
        assertEquals(0, ((JSONObject) call(cb -> n.sendLogs("{}", cb))).length());
        route(logs, new MockResponse().setResponseCode(422).setBody("{\"error\":\"taken\"}"));
        // For a 422, the failure's message is the raw response body.
        assertEquals("{\"error\":\"taken\"}", ((Throwable) call(cb -> n.sendLogs("{}", cb))).getMessage());
        route(logs, new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        // A dropped connection surfaces as an IOException.
        assertTrue(call(cb -> n.sendLogs("{}", cb)) instanceof IOException);

        route("/api/app/v1/readers/", new MockResponse().setResponseCode(500).setBody("{\"error\":\"x\"}"));
        // Forgot-password reports an empty object even when the server answers 500.
        assertEquals(0, ((JSONObject) call(cb -> n.userForgotPassword(
                new ForgotPasswordParameters("a@b.c"), cb))).length());
    }

    /**
     * Sends verification for an empty purchase list and waits until either "ok" or the failure is
     * stored in out.
     */
    private void verify() {
        out.set(null);
        n.purchaseVerification(new PurchasesVerificationPayload(new ArrayList<>()),
                new PurchaseVerificationCallback() {
                    public void onPurchasesVerificationResponse() { out.set("ok"); }
                    public void onPurchasesVerificationFailure(Throwable t) { out.set(t); }
                });
        await(() -> out.get() != null);
    }

    @Test
    public void purchaseVerificationSucceedsOnlyOn2xx() throws Exception {
        route("/api/app/v1/android/", new MockResponse().setBody("{}"));
        verify();
        assertEquals("ok", out.get());
        // Verification posts to android/verify_multi with the app id and the user id.
        expect("POST", "android/verify_multi/" + APP + "/" + AppConfiguration.getUserId());

        route("/api/app/v1/android/", new MockResponse().setResponseCode(402).setBody("{\"error\":\"no\"}"));
        verify();
        // A 402 fails, and the message carries the error body.
        assertEquals("{\"error\":\"no\"}", ((Throwable) out.get()).getMessage());
    }

    @Test
    public void downloadWritesIntoFilesDirWithProgress() throws Exception {
        // Ten thousand zero bytes, large enough to produce several progress reports.
        byte[] data = new byte[10000];
        route("/files/", new MockResponse().setBody(new Buffer().write(data)));
        File dir = ApplicationManager.getInstance().getFilesDir();
        // The target folder must already exist; the last case shows that a missing folder fails.
        new File(dir, "assets").mkdirs();
        List<Integer> progress = new ArrayList<>();
        DownloadManagerCallback cb = new DownloadManagerCallback() {
            public void onDownloadProgress(int p, long done, long size) { progress.add(p); }
            public void onDownloadComplete(String filename) { out.set(filename); }
            public void onDownloadError(Throwable t) { out.set(t); }
        };
        n.downloadFileWithUrl(serverUrl("/files/a.bin"), "a.bin", "assets", cb);
        await(() -> out.get() != null);
        assertEquals("a.bin", out.getAndSet(null));
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "assets/a.bin").toPath()));
        // The final progress report is 100.
        assertEquals(100, (int) progress.get(progress.size() - 1));

        // A null folder writes straight into the files directory.
        n.downloadFileWithUrl(serverUrl("/files/b.bin"), "b.bin", null, cb);
        await(() -> out.get() != null);
        assertEquals(10000, new File(dir, "b.bin").length());

        out.set(null);
        // No route exists for /missing/, so the download reports an error.
        n.downloadFileWithUrl(serverUrl("/missing/c.bin"), "c.bin", null, cb);
        await(() -> out.get() != null);
        assertTrue(out.get() instanceof Throwable);

        out.set(null);
        n.downloadFileWithUrl(serverUrl("/files/d.bin"), "d.bin", "none", cb);
        await(() -> out.get() != null);
        // The folder "none" was never created, so writing the file fails with an IOException.
        assertTrue(out.get() instanceof IOException);
    }
}
