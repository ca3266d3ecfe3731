// Stand-in for Google Play services (auth): com.google.android.gms.auth.GoogleAuthUtil. Google's token
// service is not reachable from here, so every account id or token fetch fails. For a Google account
// on the device it fails as it does before the user has let the app use that account: with a
// UserRecoverableAuthException whose intent opens Play services' consent screen.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public final class GoogleAuthUtil {

    public static String getAccountId(Context context, String accountName) throws GoogleAuthException, IOException {
        requireConsent(context, accountName);
        throw new GoogleAuthException("No account id for " + accountName + ": Google auth service unavailable");
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        requireConsent(context, accountName);
        throw new GoogleAuthException("No token for " + accountName + " (" + scope + "): Google auth service unavailable");
    }

    /** The app has never been granted a device account here, so its user's consent comes first. */
    private static void requireConsent(Context context, String accountName) throws UserRecoverableAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                throw new UserRecoverableAuthException("NeedPermission", new Intent()
                        .setPackage("com.google.android.gms").putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName));
            }
        }
    }
}
