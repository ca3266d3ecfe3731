/*
 * Robolectric tests that drive the SDK's leaderboards, achievements and gifts managers against the
 * server built by the RaveTestServer rule. Each asynchronous call goes through complete, whose
 * result is asserted null for every call expected to succeed, and await polls until a condition
 * holds. The tests then check the server's request log, or read back what an update call cached.
 * signUp turns the current guest into an account by pushing an email. crossAppAccount registers a
 * player on the test server and leaves cross-app login data, so the next rave.initRave() logs in
 * as that player.
 */
package co.midalor.sdk;

import static co.midalor.sdk.RaveTestServer.await;
import static co.midalor.sdk.RaveTestServer.complete;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import co.midalor.sdk.connect.RaveConnectPlugin;
import co.midalor.sdk.core.RaveGiftType;
import co.midalor.sdk.core.RaveScore;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.RaveCrossAppLoginManager;
import co.midalor.sdk.internal.cal.CALV30Support;
import co.midalor.sdk.internal.core.RaveCoreLeaderboards;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Robolectric supplies the Android application, Environment and permission shadows that
 * crossAppAccount relies on.
 */
@RunWith(RobolectricTestRunner.class)
public class RaveLeaderboardsGiftsTest {

    /**
     * JUnit applies the rule around every test; rave.server gives the request log and test data,
     * and rave.initRave() starts the SDK again.
     */
    @Rule
    public final RaveTestServer rave = RaveTestServer.initialised();

    /** A score submitted and read back through the v2 transport, an achievement, gift types. */
    @Test
    public void scoreAchievementAndGiftTypes() {
        // Pushing an email turns the current guest into an account, which the next assertion
        // confirms.
        RaveUsersManager.RaveUserChanges changes = new RaveUsersManager.RaveUserChanges();
        changes.email = "player@example.com";
        assertNull(complete(l -> MidaLor.usersManager.pushUserChanges(changes, l)));
        assertFalse(MidaLor.isLoggedInAsGuest());

        assertNull(complete(l -> MidaLor.leaderboardsManager.submitScore("high", 120, l)));
        // The log holds method and path as one string, so any change to the score path fails this
        // check.
        assertTrue(rave.server.requests().contains("POST /v5/me/application/leaderboards/high/scores"));
        // updateGlobalScores fills the cache for page 1 with 10 rows, and getGlobalScores reads
        // that same page back synchronously.
        assertNull(complete(l -> MidaLor.leaderboardsManager.updateGlobalScores("high", 1, 10, l)));
        List<RaveScore> scores = MidaLor.leaderboardsManager.getGlobalScores("high", 1, 10);
        assertEquals(1, scores.size());
        // getScore returns an Integer, so Integer.valueOf keeps assertEquals on its Object
        // overload.
        assertEquals(Integer.valueOf(120), scores.get(0).getScore());
        assertEquals(Integer.valueOf(1), scores.get(0).getPosition());
        // The only score on the board is the one this user just submitted.
        assertEquals(MidaLor.getCurrentUser().getRaveId(), scores.get(0).getUserRaveId());

        assertNull(complete(l -> MidaLor.achievementsManager.unlockAchievement("first_win", l)));
        assertTrue(rave.server.requests().contains("PUT /v5/me/application/achievements/first_win"));

        // The gift type is added on the server first, so the following update fetches it.
        rave.server.addGiftType("heart", "Heart");
        assertNull(complete(l -> MidaLor.giftsManager.updateGiftTypes(l)));
        List<RaveGiftType> types = MidaLor.giftsManager.getGiftTypes();
        assertEquals(1, types.size());
        assertEquals("Heart", types.get(0).getName());
    }

    /** A score submitted while a plugin is listed for leaderboard mirroring reaches that plugin too. */
    @Test
    public void scoreIsMirroredToTheListedLeaderboardPlugin() {
        List<String> mirrored = new ArrayList<String>();
        // A dynamic proxy stands in for a connect plugin and records every mirrorSubmitScore call
        // as "key score".
        MidaLor.authenticationManager.registerConnectPlugin((RaveConnectPlugin) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {RaveConnectPlugin.class}, (proxy, method, args) -> {
                    if ("mirrorSubmitScore".equals(method.getName())) {
                        mirrored.add(args[0] + " " + args[1]);
                    }
                    // getKeyName answers "Mirror", the name the setting below lists; boolean
                    // methods answer false, because a null for a primitive return would throw, and
                    // everything else answers null.
                    return "getKeyName".equals(method.getName()) ? "Mirror" : method.getReturnType() == boolean.class ? false : null;
                }));
        RaveSettings.set(RaveSettings.DataMirror.Leaderboards, "Mirror");
        // The account is needed because, as the merge test notes, submitScore keeps a guest's
        // score on the device.
        signUp("player@example.com");
        assertNull(complete(l -> MidaLor.leaderboardsManager.submitScore("high", 120, l)));
        // The score arrives as "120.0", so the plugin receives it as a floating-point value.
        assertEquals(Collections.singletonList("high 120.0"), mirrored);
    }

    /** updateLeaderboards lists a leaderboard two users posted to, with the current user's best score. */
    @Test
    public void leaderboardsListTheCurrentUsersBest() {
        signUp("first@example.com");
        assertNull(complete(l -> MidaLor.leaderboardsManager.submitScore("moths", 300, l)));
        String first = MidaLor.getCurrentUser().getRaveId();
        // Logging out must leave a different current user, a new guest, before the second account
        // signs up.
        assertNull(complete(l -> MidaLor.authenticationManager.logOut(l)));
        assertNotEquals(first, MidaLor.getCurrentUser().getRaveId());
        signUp("second@example.com");
        assertNull(complete(l -> MidaLor.leaderboardsManager.submitScore("moths", 260, l)));
        // The second user's later, lower score of 100 must not replace their best of 260.
        assertNull(complete(l -> MidaLor.leaderboardsManager.submitScore("moths", 100, l)));

        assertNull(complete(l -> MidaLor.leaderboardsManager.updateLeaderboards(l)));
        assertEquals(1, MidaLor.leaderboardsManager.getLeaderboards().size());
        // Both users posted to "moths", so one leaderboard is listed; 260 is the current user's
        // best, not the other user's 300 or the last score of 100.
        assertEquals(Integer.valueOf(260), MidaLor.leaderboardsManager.getHighScore("moths"));
    }

    /** updateAchievements lists an unlocked achievement as unlocked. */
    @Test
    public void unlockedAchievementIsListedUnlocked() {
        assertNull(complete(l -> MidaLor.achievementsManager.unlockAchievement("first_win", l)));
        assertNull(complete(l -> MidaLor.achievementsManager.updateAchievements(l)));
        assertTrue(MidaLor.achievementsManager.getAchievementByKey("first_win").isUnlocked());
    }

    /** A gift sent to another user arrives in that user's updateGifts, not in the sender's. */
    @Test
    public void giftArrivesForItsRecipientOnly() throws Exception {
        // The friend's account is written as cross-app data now but is used only at the next
        // initRave.
        String friend = crossAppAccount("friend@example.com");
        List<String> sent = new ArrayList<String>();
        MidaLor.giftsManager.sendGiftWithKeyToUsers("heart", Collections.singletonList(friend),
                (succeeded, failed, errors, e) -> sent.addAll(succeeded));
        // The send listener runs asynchronously, so the test waits until it has reported a
        // success.
        await(() -> !sent.isEmpty());
        assertNull(complete(l -> MidaLor.giftsManager.updateGifts(l)));
        // The sender's own gift list stays empty.
        assertTrue(MidaLor.giftsManager.getGifts().isEmpty());

        // the next start logs in to the friend's account
        assertNull(rave.initRave());
        // The cross-app data written earlier makes this start log in as the friend.
        assertEquals(friend, MidaLor.getCurrentUser().getRaveId());
        assertNull(complete(l -> MidaLor.giftsManager.updateGifts(l)));
        assertEquals(1, MidaLor.giftsManager.getGifts().size());
    }

    /** A guest with a score who logs in to an existing account keeps that score under the account (merge). */
    @Test
    public void guestScoreGoesWithItIntoTheAccount() throws Exception {
        // submitScore keeps a guest's score on the device; the direct submit posts it
        assertNull(complete(l -> ((RaveCoreLeaderboards) MidaLor.leaderboardsManager).submitScoreDirect("moths", 260, new Date(), l)));
        // The guest's score is already on the server before the cross-app account is left for the
        // next start.
        String account = crossAppAccount("player@example.com");

        assertNull(rave.initRave());
        assertEquals(account, MidaLor.getCurrentUser().getRaveId());
        assertNull(complete(l -> MidaLor.leaderboardsManager.updateLeaderboards(l)));
        // After the login, the score of 260 posted as a guest is listed under the account.
        assertEquals(Integer.valueOf(260), MidaLor.leaderboardsManager.getHighScore("moths"));
    }

    /**
     * Asserts that the push succeeded, so a failed sign-up stops the test here.
     */
    private static void signUp(String email) {
        RaveUsersManager.RaveUserChanges changes = new RaveUsersManager.RaveUserChanges();
        changes.email = email;
        assertNull(complete(l -> MidaLor.usersManager.pushUserChanges(changes, l)));
    }

    /** An account that another app on this device signed up and left for cross-app login at the next start. */
    private String crossAppAccount(String email) throws Exception {
        // The uuid is the Rave id that registerPlayer returns, and it is what the tests compare
        // with getRaveId.
        RaveCrossAppLoginManager.CALData account = new RaveCrossAppLoginManager.CALData();
        account.uuid = rave.registerPlayer(email, "Player");
        // External storage is reported as mounted and write permission is granted, so writeCALData
        // can store the data where the next start reads it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        new CALV30Support(RuntimeEnvironment.getApplication()).writeCALData(account);
        return account.uuid;
    }
}
