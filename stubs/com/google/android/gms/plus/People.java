// Stand-in for Google Play services (plus): com.google.android.gms.plus.People. People are only known to
// a connected client, and no client connects here: loads answer SIGN_IN_REQUIRED.
package com.google.android.gms.plus;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.Collection;
import java.util.Collections;

public final class People {

    public static final class LoadPeopleResult {
        private final Status status;
        private final PersonBuffer personBuffer;

        LoadPeopleResult(Status status, PersonBuffer personBuffer) {
            this.status = status;
            this.personBuffer = personBuffer;
        }

        public Status getStatus() {
            return status;
        }

        public PersonBuffer getPersonBuffer() {
            return personBuffer;
        }
    }

    People() {
    }

    /**
     * Always null here, while Play services gives the signed-in user's profile on a connected
     * client.
     */
    public Person getCurrentPerson(GoogleApiClient client) {
        return null;
    }

    /**
     * The client and page token are ignored, so each call gets SIGN_IN_REQUIRED with an empty
     * buffer.
     */
    public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
        return notConnected();
    }

    public PendingResult<LoadPeopleResult> load(GoogleApiClient client, Collection<String> personIds) {
        return notConnected();
    }

    private PendingResult<LoadPeopleResult> notConnected() {
        return new PendingResult<LoadPeopleResult>(new LoadPeopleResult(
                new Status(ConnectionResult.SIGN_IN_REQUIRED), new PersonBuffer(Collections.<Person>emptyList())));
    }
}
