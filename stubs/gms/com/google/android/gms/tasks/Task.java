// Stand-in for Google Play services Tasks: com.google.android.gms.tasks.Task (members that the app calls).
package com.google.android.gms.tasks;

import android.app.Activity;

/**
 * The outcome of an asynchronous call: a result on success, an exception on failure. Listeners
 * added with an Activity run on the main thread and are dropped once that Activity is destroyed.
 */
public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener);

    public abstract Task<TResult> addOnFailureListener(Activity activity, OnFailureListener listener);

    public abstract Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener);
}
