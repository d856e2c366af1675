// Stand-in for Google Play services (a sign-in and games service, not served here): only what
// SIFGooglePlay calls.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The signed-in player is the one person there is: the visible list holds only them, on one page,
 * and a load by ids finds them by their own id and nobody else.
 */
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

    private PendingResult<LoadPeopleResult> people(final List<Person> people) {
        return new PendingResult<LoadPeopleResult>(new LoadPeopleResult() {
            public Status getStatus() {
                return new Status(0);
            }

            public PersonBuffer getPersonBuffer() {
                return new PersonBuffer(people);
            }

            public String getNextPageToken() {
                return null;
            }
        });
    }

    public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
        return people(Collections.singletonList(getCurrentPerson(client)));
    }

    public PendingResult<LoadPeopleResult> load(GoogleApiClient client, String... personIds) {
        Person player = getCurrentPerson(client);
        List<Person> found = new ArrayList<Person>();
        for (String id : personIds) {
            if (player.getId().equals(id)) {
                found.add(player);
            }
        }
        return people(found);
    }
}
