// Stand-in for Google Play services (a sign-in and games service, not served here): only what
// SIFGooglePlay calls.
package com.google.android.gms.auth;

import android.content.Intent;

/** The player must consent first: getIntent opens that screen. */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
