// Stand-in for Google Play services (a sign-in and games service, not served here): only what
// SIFGooglePlay calls.
package com.google.android.gms.auth;

public class UserRecoverableNotifiedException extends GoogleAuthException {
    public UserRecoverableNotifiedException(String message) {
        super(message);
    }
}
