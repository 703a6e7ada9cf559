// Stand-in for com.google.firebase.messaging.FirebaseMessaging (Firebase Cloud Messaging), which
// needs Google Play services, absent on these machines. Countly's CountlyPush.init picks FCM when
// this class exists. The registration token is made on this machine and kept for the process.
package com.google.firebase.messaging;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Entry point to the messaging registration of this app instance.
 */
public class FirebaseMessaging {

    private static final FirebaseMessaging ourInstance = new FirebaseMessaging();

    /** The registration token of this app instance, made once per process. */
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseMessaging getInstance() {
        return ourInstance;
    }

    private FirebaseMessaging() {

    }

    /**
     * The registration token of this app instance. The task completes on the main thread, after
     * this call returns.
     */
    public Task<String> getToken() {
        final TokenTask task = new TokenTask();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                task.complete(token);
            }
        });
        return task;
    }

    /**
     * A task that completes with a token and then calls its listeners on the main thread.
     */
    private static final class TokenTask extends Task<String> {
        private final List<OnCompleteListener<String>> listeners = new ArrayList<>();
        private String result;
        private boolean complete;

        /** Runs on the main thread. */
        void complete(String token) {
            List<OnCompleteListener<String>> waiting;
            synchronized (this) {
                result = token;
                complete = true;
                waiting = new ArrayList<>(listeners);
                listeners.clear();
            }
            for (OnCompleteListener<String> listener : waiting) {
                listener.onComplete(this);
            }
        }

        @Override
        public synchronized boolean isSuccessful() {
            // Making the token locally cannot fail: a complete task is a successful one.
            return complete;
        }

        @Override
        public synchronized String getResult() {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            return result;
        }

        @Override
        public Exception getException() {
            return null;
        }

        @Override
        public Task<String> addOnCompleteListener(final OnCompleteListener<String> listener) {
            synchronized (this) {
                if (!complete) {
                    listeners.add(listener);
                    return this;
                }
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(TokenTask.this);
                }
            });
            return this;
        }
    }
}
