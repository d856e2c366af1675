// Stand-in for Google Play services (a sign-in and games service, not served here): only what
// SIFGooglePlay calls.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.plus.model.people.Person;

import java.util.ArrayList;
import java.util.List;

public class PlusShare {
    /** Builds a plain ACTION_SEND intent. */
    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);
        private String text = "";
        private Uri url;

        public Builder(Activity activity) {
        }

        public Builder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text.toString();
            return this;
        }

        public Builder setContentUrl(Uri url) {
            this.url = url;
            return this;
        }

        public Builder setRecipients(Person user, List<Person> recipients) {
            ArrayList<String> ids = new ArrayList<String>();
            for (Person person : recipients) {
                ids.add(person.getId());
            }
            intent.putStringArrayListExtra("recipient_ids", ids);
            return this;
        }

        public Intent getIntent() {
            // The content URL is appended to the shared text in this stub, unlike Google Play
            // services, which passes it in an extra of its own.
            return intent.putExtra(Intent.EXTRA_TEXT, url == null ? text : text + " " + url);
        }
    }
}
