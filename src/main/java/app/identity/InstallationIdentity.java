package app.identity;

import com.google.android.gms.tasks.Task;

public interface InstallationIdentity {
    /**
     * Each call hands back a Task wrapping its result.
     */
    Task<String> getId();
    Task<com.google.firebase.installations.InstallationTokenResult> getAuthToken(boolean forceRefresh);
}
