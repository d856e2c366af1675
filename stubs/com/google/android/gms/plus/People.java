// Stand-in for Google Play services (a sign-in and games service, not served here): only what
// SIFGooglePlay calls.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.Collections;

/** The signed-in player is the one person there is: every list holds only them, on one page. */
public class People {
    public interface LoadPeopleResult extends Result {
        PersonBuffer getPersonBuffer();

        String getNextPageToken();
    }

    public Person getCurrentPerson(GoogleApiClient client) {
        final String account = client.getAccountName();
        return new Person() {
            public String getId() {
                return Integer.toHexString(account.hashCode());
            }

            public boolean hasDisplayName() {
                return true;
            }

            public String getDisplayName() {
                return account.substring(0, account.indexOf('@'));
            }

            public Image getImage() {
                return new Image() {
                    public String getUrl() {
                        return null;
                    }
                };
            }
        };
    }

    private PendingResult<LoadPeopleResult> player(GoogleApiClient client) {
        final Person person = getCurrentPerson(client);
        return new PendingResult<LoadPeopleResult>(new LoadPeopleResult() {
            public Status getStatus() {
                return new Status(0);
            }

            public PersonBuffer getPersonBuffer() {
                return new PersonBuffer(Collections.singletonList(person));
            }

            public String getNextPageToken() {
                return null;
            }
        });
    }

    public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
        return player(client);
    }

    public PendingResult<LoadPeopleResult> load(GoogleApiClient client, String... personIds) {
        return player(client);
    }
}
