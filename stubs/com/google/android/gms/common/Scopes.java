// Stand-in for Google Play services (a sign-in and games service, not served here): only what
// SIFGooglePlay calls.
package com.google.android.gms.common;

public class Scopes {
    public static final String GAMES = "https://www.googleapis.com/auth/games";
    public static final String PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
}
