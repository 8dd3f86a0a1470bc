// Stand-in for the Google+ API: the current person and account are the client's signed-in account.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final String API = "Plus.API";
    public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
    public static final People PeopleApi = new People();
    public static final Accounts AccountApi = new Accounts();

    public static final class PlusOptions {
        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public Builder addActivityTypes(String... activityTypes) {
                return this;
            }

            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }

    public static final class People {
        /** Null when the client is not signed in; the display name is the account name before "@". */
        public Person getCurrentPerson(GoogleApiClient client) {
            String name = client.getAccountName();
            return name == null ? null : new Person(name.split("@")[0]);
        }
    }

    public static final class Accounts {
        public String getAccountName(GoogleApiClient client) {
            return client.getAccountName();
        }

        public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
            boolean signedIn = client.isConnected();
            client.disconnect();
            return new PendingResult<>(new Status(signedIn));
        }
    }
}
