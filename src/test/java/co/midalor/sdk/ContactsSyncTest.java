/*
 * Tests the SDK's friend sync through the Phonebook plugin and the Facebook and Google+ connect
 * plugins under Robolectric, against the RaveTestServer rule. setUp registers the three plugins,
 * swaps in a progress display that records each shown message, initialises the SDK, starts it with
 * a plain activity and installs PhoneBook as the contacts provider with its query count reset.
 * Each test calls the SDK with a callback and waits through RaveTestServer.complete or await.
 * tearDown logs the Phonebook plugin out so its grant does not carry into the next test. Requests
 * the SDK routes through its proxy activity are answered by building RaveUniversalActivity from
 * the intent the test activity started.
 */
package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveContact;
import co.midalor.sdk.internal.core.RaveCoreAuthentication;
import co.midalor.sdk.internal.plugin.RaveGplusConnectPlugin;
import co.midalor.sdk.ui.RaveProgressDisplay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The phone book synced through the Phonebook plugin, and the Facebook and Google+ sign-ins. */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {

    /** The device's contacts: the e-mail rows ContactsContract serves. */
    public static class PhoneBook extends RaveTestServer.QueriedProvider {
        /**
         * Counts every query the SDK makes; it is static, so setUp zeroes it after each provider
         * is built, or counts from earlier tests would add up.
         */
        static int queries;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            queries++;
            // A single Email.ADDRESS column with two rows; only an address the server knows as a
            // player becomes a contact, so the second row tests that unknown addresses are
            // dropped.
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Email.ADDRESS});
            cursor.addRow(new Object[] {"ann@example.com"});
            cursor.addRow(new Object[] {"nobody@example.com"});
            return cursor;
        }
    }

    @Rule
    public final RaveTestServer rave = new RaveTestServer();
    private Activity activity;
    /**
     * Messages handed to show, in order; the sync tests look up the "Connecting with ..." text
     * here.
     */
    private final List<CharSequence> progress = new ArrayList<CharSequence>();

    @Before
    public void setUp() {
        for (String plugin : new String[] {"Phonebook", "Facebook", "Google+"}) {
            MidaLor.authenticationManager.registerConnectPlugin(plugin);
        }
        // Only show records anything; setMessage and dismiss are left empty because no test checks
        // them.
        MidaLor.setProgressDisplay(new RaveProgressDisplay() {
            @Override
            public void show(CharSequence message, CancelHandler callback) {
                progress.add(message);
            }

            @Override
            public void setMessage(CharSequence message) {
            }

            @Override
            public void dismiss() {
            }
        });
        // initRave returns the start-up error, so null means the SDK initialised.
        assertNull(rave.initRave());
        activity = Robolectric.setupActivity(Activity.class);
        MidaLor.onStart(activity);
        // Registered under ContactsContract.AUTHORITY, so the SDK's contact queries are answered
        // by PhoneBook.
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
        PhoneBook.queries = 0;
    }

    @After
    public void tearDown() {
        // the SDK's state outlives a test: the phone book's grant is forgotten as on logout
        ((RaveConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("Phonebook")).logOut();
    }

    @Test
    public void phoneBookContactsReachTheServerAndAreStored() throws Exception {
        // Of the two phone-book rows, only this address is known to the server, which is why
        // exactly one contact named Ann is expected.
        rave.registerPlayer("ann@example.com", "Ann");
        // Granted up front, so the sync reads contacts directly instead of asking through the
        // proxy activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        // complete runs the call and hands back the error its callback got, null meaning success.
        assertNull(RaveTestServer.complete(l -> MidaLor.contactsManager.startFriendSyncFor("Phonebook", l)));
        assertTrue(MidaLor.contactsManager.isFriendSyncEnabled("Phonebook"));
        assertTrue(progress.contains("Connecting with Phonebook..."));

        assertNull(RaveTestServer.complete(l -> MidaLor.contactsManager.updateAll(l)));
        List<RaveContact> contacts = MidaLor.contactsManager.getAll();
        assertEquals(1, contacts.size());
        assertEquals("Ann", contacts.get(0).getDisplayName());

        MidaLor.contactsManager.stopFriendSyncFor("Phonebook");
        assertFalse(MidaLor.contactsManager.isFriendSyncEnabled("Phonebook"));
    }

    @Test
    public void updateAllReadsThePhoneBookOnlyAfterTheUpdateInterval() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        assertNull(RaveTestServer.complete(l -> MidaLor.contactsManager.startFriendSyncFor("Phonebook", l)));
        // Starting the sync reads the phone book once.
        assertEquals(1, PhoneBook.queries);

        // ContactsUpdateInterval is 21600 seconds: a sync a minute old is still fresh
        ((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager()
                .savePluginData("Phonebook", "LastFriendsSync", System.currentTimeMillis() - 60 * 1000L);
        // A minute is 60 s, far under 21600 s, so updateAll skips the phone book and the count
        // stays 1.
        assertNull(RaveTestServer.complete(l -> MidaLor.contactsManager.updateAll(l)));
        assertEquals(1, PhoneBook.queries);

        // one seven hours old is not
        ((RaveCoreAuthentication) MidaLor.authenticationManager).getPluginPersistenceManager()
                .savePluginData("Phonebook", "LastFriendsSync", System.currentTimeMillis() - 7 * 3600 * 1000L);
        // Seven hours is 25200 s, over 21600 s, so the phone book is read again and the count
        // becomes 2.
        assertNull(RaveTestServer.complete(l -> MidaLor.contactsManager.updateAll(l)));
        assertEquals(2, PhoneBook.queries);
    }

    @Test
    public void deniedContactsPermissionEndsThePhoneBookSyncAsCanceled() {
        // One-element arrays let the lambda set values the test reads after await.
        final RaveException[] error = {null};
        final boolean[] done = {false};
        // No permission is granted in this test, so the SDK must ask for READ_CONTACTS before
        // reading anything.
        MidaLor.contactsManager.startFriendSyncFor("Phonebook", e -> {
            error[0] = e;
            done[0] = true;
        });
        // the SDK asks through its proxy activity; the player says no
        RaveUniversalActivity proxy = Robolectric.buildActivity(RaveUniversalActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(proxy).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        // The answer goes back with the request's own code, as the system would deliver it.
        proxy.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        RaveTestServer.await(() -> done[0]);

        // A refusal ends as a cancellation, sync stays off and PhoneBook is never queried.
        assertTrue(error[0] instanceof RaveCanceledException);
        assertFalse(MidaLor.contactsManager.isFriendSyncEnabled("Phonebook"));
        assertEquals(0, PhoneBook.queries);
    }

    @Test
    public void facebookAndGooglePlusReportTheOutcomeOfTheirSignIn() {
        // the Facebook stand-in's user backs out of its login; this device has no Play services
        assertTrue(RaveTestServer.complete(l -> MidaLor.loginWith("Facebook", l)) instanceof RaveCanceledException);
        // Without a Play services package installed, the Google+ connect fails as a configuration
        // problem rather than a cancellation.
        assertTrue(RaveTestServer.complete(l -> MidaLor.connectTo("Google+", l)) instanceof RavePluginConfigurationException);
        assertFalse(MidaLor.isPluginReady("Facebook"));
        assertFalse(MidaLor.isPluginReady("Google+"));
    }

    @Test
    public void googlePlusSignInWaitsForTheConsentItsTokenNeeds() {
        installPlayServices();
        // Gives the account picker a Google account to return.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("ann@gmail.com", "com.google"));
        final List<String> outcomes = new CopyOnWriteArrayList<String>();
        // The callback records "success" or the error's message; a copy-on-write list can be read
        // by await's checks while the callback adds to it.
        gplus().getNewToken(e -> outcomes.add(e == null ? "success" : e.getMessage()));

        // the player picks the device's account; the token needs their consent, which they refuse
        answerProxiedRequest(Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@gmail.com"));
        // The consent request is only started after the account answer is handled, so the test
        // waits for it before answering it.
        RaveTestServer.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Refusing consent makes getNewToken report "Canceled" as its only outcome.
        answerProxiedRequest(Activity.RESULT_CANCELED, null);
        RaveTestServer.await(() -> !outcomes.isEmpty());
        assertEquals(Arrays.asList("Canceled"), outcomes);
    }

    @Test
    public void googlePlusSignInWithACachedTokenFailsWhenItsConnectionFails() {
        // Play services answer the connection with SIGN_IN_REQUIRED, which has no resolution here
        installPlayServices();
        // A token cached before the call, so getNewToken goes through the Play services connection
        // described above.
        gplus().cacheToken("token-of-an-earlier-session");
        RaveException error = RaveTestServer.complete(l -> gplus().getNewToken(l));
        assertEquals("Unable to login to Google+", error.getMessage());
    }

    @Test
    public void googlePlusContactsFetchFailsWhenItsConnectionFails() {
        // this device has no Play services, so the client's connection fails
        final RaveException[] error = {null};
        gplus().fetchExternalContacts((contacts, e) -> error[0] = e);
        RaveTestServer.await(() -> error[0] != null);
        assertEquals("G+ Connection Failed", error[0].getMessage());
    }

    /**
     * The plugin registered in setUp under "Google+", cast to reach its Google+ calls.
     */
    private static RaveGplusConnectPlugin gplus() {
        return (RaveGplusConnectPlugin) MidaLor.authenticationManager.getConnectPlugin("Google+");
    }

    /** Google Play services installed and enabled, as on most devices. */
    private static void installPlayServices() {
        // A bare package record is enough for the package manager to list Play services as
        // installed.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = gms.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }

    /** The SDK's proxy activity starts the request it carries; the player's answer comes back to it. */
    private void answerProxiedRequest(int resultCode, Intent data) {
        // Each call takes the next started intent off the test activity, so calls must follow the
        // order in which the SDK started its requests.
        RaveUniversalActivity proxy = Robolectric.buildActivity(RaveUniversalActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // Delivers the answer for the request the proxy started on its own, as the system returns
        // a result to the activity that asked.
        shadowOf(proxy).receiveResult(shadowOf(proxy).getNextStartedActivity(), resultCode, data);
    }
}
