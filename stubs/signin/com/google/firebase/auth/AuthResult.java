// Stand-in for Firebase Auth: com.google.firebase.auth.AuthResult (the app reads nothing from it).
package com.google.firebase.auth;

/**
 * No getUser(), unlike the real interface.
 */
public interface AuthResult {
}
