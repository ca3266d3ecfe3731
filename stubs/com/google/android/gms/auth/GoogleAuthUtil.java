// Stand-in for Google Play services (auth): com.google.android.gms.auth.GoogleAuthUtil. Google's token
// service is not reachable from here, so every account id or token fetch fails.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    public static String getAccountId(Context context, String accountName) throws GoogleAuthException, IOException {
        throw new GoogleAuthException("No account id for " + accountName + ": Google auth service unavailable");
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        throw new GoogleAuthException("No token for " + accountName + " (" + scope + "): Google auth service unavailable");
    }
}
