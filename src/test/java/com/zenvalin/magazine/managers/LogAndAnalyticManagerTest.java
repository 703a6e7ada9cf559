/*
 * Checks two things: a log entry added through the log manager is posted as JSON to the logs
 * endpoint under the app id and the user id, and the analytics manager starts with the application
 * and queues recorded events in Countly's shared-preferences store.
 */
package com.zenvalin.magazine.managers;

import android.content.Context;

import com.zenvalin.magazine.utils.settings.AppConfiguration;

import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.zenvalin.magazine.TestApplicationManager.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class LogAndAnalyticManagerTest {

    @Test
    public void logEntryReachesTheServerAsJson() throws Exception {
        // Any request under the logs path gets an empty JSON object back.
        route("/api/app/v1/logs/", new MockResponse().setBody("{}"));
        LogManager.getInstance().addLog("warning", "ProfileActivity - boom");
        String path = "/api/app/v1/logs/zenvalin-magazine/" + AppConfiguration.getUserId();
        // The log is sent in the background, so the test waits until the server has recorded the
        // request.
        await(() -> request(path) != null);
        RecordedRequest r = request(path);
        assertTrue(r.getHeader("Content-Type").startsWith("application/json"));
        // The body holds the level, the message and a positive date.
        JSONObject entry = new JSONObject(r.getBody().readUtf8());
        assertEquals("warning", entry.getString("level"));
        assertEquals("ProfileActivity - boom", entry.getString("message"));
        assertTrue(entry.getLong("date") > 0);
    }

    @Test
    public void countlyStartsWithTheAppAndRecordsEvents() {
        // Initialization happens when the application starts, before any test code runs.
        assertTrue(AnalyticManager.getInstance().isInitialized());
        AnalyticManager.getInstance().recordEvent("read_article", Collections.singletonMap("id", "7"), 0.5, 12);
        // Countly keeps its queued events as serialized JSON under the EVENTS key of the
        // COUNTLY_STORE preferences.
        String events = ApplicationManager.getInstance().getSharedPreferences("COUNTLY_STORE", Context.MODE_PRIVATE)
                .getString("EVENTS", "");
        assertTrue(events.contains("\"key\":\"read_article\""));
        // The segmentation map, the sum and the duration are stored next to each other in the
        // event's JSON.
        assertTrue(events.contains("\"segmentation\":{\"id\":\"7\"},\"sum\":0.5,\"dur\":12"));
    }
}
