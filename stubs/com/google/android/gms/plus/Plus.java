// Stand-in for Google Play services (a sign-in and games service, not served here): only what
// SIFGooglePlay calls.
package com.google.android.gms.plus;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public class Plus {
    public static class Account {
        public String getAccountName(GoogleApiClient client) {
            check(client);
            // The name is made from the app's package name, not taken from a real signed-in Google
            // account.
            return client.getAccountName();
        }
    }

    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope(Scopes.PLUS_LOGIN);

    static void check(GoogleApiClient client) {
        if (!client.hasConnectedApi(API)) {
            throw new IllegalStateException("GoogleApiClient is not connected with the API required for this call");
        }
    }

    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();
}
