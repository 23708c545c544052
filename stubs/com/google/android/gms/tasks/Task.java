/*
 * Stand-in for Google Play services tasks (com.google.android.gms, not on Maven Central): every
 * task of the stand-in is already complete, holding either its result or its failure.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {

    final TResult result;
    final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /**
     * The task is complete, so a successful one calls the listener at once.
     */
    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (exception == null) {
            listener.onSuccess(result);
        }
        return this;
    }
}
