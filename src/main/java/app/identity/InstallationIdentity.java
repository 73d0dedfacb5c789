package app.identity;

import k2.l_2;

public interface InstallationIdentity {
    /**
     * Each call hands back an l_2 wrapping its result.
     */
    l_2<String> getId();
    l_2<com.google.firebase.installations.g_2> getAuthToken(boolean forceRefresh);
}
