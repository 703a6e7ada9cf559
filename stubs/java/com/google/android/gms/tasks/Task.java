// Stand-in for com.google.android.gms.tasks.Task (Google Play services tasks), which the FCM
// stand-in returns: Google Play services are absent on these machines. Members the app calls only.
package com.google.android.gms.tasks;

/**
 * The result of an asynchronous operation. Listeners are called on the main thread once the task
 * completes.
 */
public abstract class Task<TResult> {

    /** True when the task completed without an exception. */
    public abstract boolean isSuccessful();

    /** The result of a successful task; throws IllegalStateException before it completes. */
    public abstract TResult getResult();

    /** The exception the task failed with, or null. */
    public abstract Exception getException();

    /** Calls the listener on the main thread when the task completes (at once if it already has). */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
