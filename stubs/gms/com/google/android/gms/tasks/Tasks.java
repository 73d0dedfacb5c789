// Stand-in for Google Play services Tasks: com.google.android.gms.tasks.Tasks (the factories the other stand-ins use).
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    /** A task that has already succeeded with result. */
    public static <TResult> Task<TResult> forResult(TResult result) {
        return new CompletedTask<>(result, null);
    }

    /** A task that has already failed with e. */
    public static <TResult> Task<TResult> forException(Exception e) {
        return new CompletedTask<>(null, e);
    }
}
