// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging), which
// needs Google Play services, absent on these machines. Members the app calls only.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * A message received from the messaging service, built from the extras of the intent it came in:
 * "from" holds the sender, the other string extras are the data payload.
 */
public class RemoteMessage {

    private static final String FROM = "from";

    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /** The sender of the message. */
    public String getFrom() {
        return bundle.getString(FROM);
    }

    /** The data payload: every string extra except the sender. Empty when there is none. */
    public synchronized Map<String, String> getData() {
        if (data == null) {
            data = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (!FROM.equals(key) && value instanceof String) {
                    data.put(key, (String) value);
                }
            }
        }
        return data;
    }
}
