// Stand-in for Firebase Installations: com.google.firebase.installations.InstallationTokenResult (only named, no member called).
package com.google.firebase.installations;

public abstract class InstallationTokenResult {
}
