// Stand-in for Google Play services (a sign-in and games service, not served here): only what
// SIFGooglePlay calls.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public class Plus {
    public static class Account {
        public String getAccountName(GoogleApiClient client) {
            return client.getAccountName();
        }
    }

    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();
}
