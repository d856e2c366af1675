// Stand-in for Google Play services (a sign-in and games service, not served here): only what
// SIFGooglePlay calls.
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import java.io.IOException;
import java.security.MessageDigest;

public class GoogleAuthUtil {
    /** A token worked out from the account and the scope, as no server is here; none for no scope. */
    public static String getToken(Context context, String accountName, String scope, Bundle extras)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || !scope.startsWith("oauth2:") || scope.trim().equals("oauth2:")) {
            throw new GoogleAuthException("BadUsername or scope");
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((accountName + " " + scope).getBytes("UTF-8"));
            return Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        return getToken(context, accountName, scope, new Bundle());
    }
}
