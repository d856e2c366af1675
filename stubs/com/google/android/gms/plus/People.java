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
import java.util.List;

/**
 * The signed-in player and the people in his circles, kept in memory: the visible list pages
 * through the circles, PAGE_SIZE people a page, and a load by ids finds the player or anyone in
 * them, and nobody else.
 */
public class People {
    public interface LoadPeopleResult extends Result {
        PersonBuffer getPersonBuffer();

        String getNextPageToken();
    }

    public static final int PAGE_SIZE = 2;

    public static class Member implements Person {
        private final String id, name, url;

        public Member(String id, String name, String url) {
            this.id = id;
            this.name = name;
            this.url = url;
        }

        public String getId() {
            return id;
        }

        public boolean hasDisplayName() {
            return name != null;
        }

        public String getDisplayName() {
            return name;
        }

        public Image getImage() {
            return new Image() {
                public String getUrl() {
                    return url;
                }
            };
        }
    }

    public final List<Person> circles = new ArrayList<Person>();

    public Person getCurrentPerson(GoogleApiClient client) {
        Plus.check(client);
        String account = client.getAccountName();
        // The player's id is the hex of the account name's hash code and his name is the part
        // before '@', whereas Play services return the profile's own id and name.
        return new Member(Integer.toHexString(account.hashCode()), account.substring(0, account.indexOf('@')), null);
    }

    private PendingResult<LoadPeopleResult> people(final List<Person> people, final String next) {
        return new PendingResult<LoadPeopleResult>(new LoadPeopleResult() {
            public Status getStatus() {
                return new Status(0);
            }

            public PersonBuffer getPersonBuffer() {
                return new PersonBuffer(people);
            }

            public String getNextPageToken() {
                return next;
            }
        });
    }

    public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
        Plus.check(client);
        // A page token here is the start index as a decimal string, whereas Play services hand out
        // opaque tokens that cannot be parsed as numbers.
        int start = pageToken == null ? 0 : Integer.parseInt(pageToken);
        int end = Math.min(start + PAGE_SIZE, circles.size());
        return people(new ArrayList<Person>(circles.subList(start, end)), end < circles.size() ? String.valueOf(end) : null);
    }

    public PendingResult<LoadPeopleResult> load(GoogleApiClient client, String... personIds) {
        List<Person> known = new ArrayList<Person>(circles);
        known.add(getCurrentPerson(client));
        List<Person> found = new ArrayList<Person>();
        for (String id : personIds) {
            for (Person person : known) {
                if (person.getId().equals(id)) {
                    found.add(person);
                }
            }
        }
        return people(found, null);
    }
}
