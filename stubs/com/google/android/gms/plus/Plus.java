// Stand-in for Google Play services (plus): com.google.android.gms.plus.Plus.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Plus {

    public static final class Account {
        Account() {
        }

        /** No account is ever signed in here, so there is no default account to clear. */
        public void clearDefaultAccount(GoogleApiClient client) {
        }
    }

    public static final Api API = new Api("Plus.API");
    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();
}
