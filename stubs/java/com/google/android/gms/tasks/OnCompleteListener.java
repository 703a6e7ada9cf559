// Stand-in for com.google.android.gms.tasks.OnCompleteListener (Google Play services tasks):
// Google Play services are absent on these machines.
package com.google.android.gms.tasks;

/**
 * Called when a Task completes.
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
