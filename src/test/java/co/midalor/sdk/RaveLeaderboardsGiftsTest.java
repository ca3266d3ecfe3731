package co.midalor.sdk;

import static co.midalor.sdk.RaveTestServer.complete;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.midalor.sdk.core.RaveGiftType;
import co.midalor.sdk.core.RaveScore;
import co.midalor.sdk.core.RaveUsersManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RaveLeaderboardsGiftsTest {

    @Rule
    public final RaveTestServer rave = RaveTestServer.initialised();

    /** Job 19: a score submitted and read back through the v2 transport, an achievement, gift types. */
    @Test
    public void scoreAchievementAndGiftTypes() {
        RaveUsersManager.RaveUserChanges changes = new RaveUsersManager.RaveUserChanges();
        changes.email = "player@example.com";
        assertNull(complete(l -> MidaLor.usersManager.pushUserChanges(changes, l)));
        assertFalse(MidaLor.isLoggedInAsGuest());

        assertNull(complete(l -> MidaLor.leaderboardsManager.submitScore("high", 120, l)));
        assertTrue(rave.server.requests().contains("POST /v5/me/application/leaderboards/high/scores"));
        assertNull(complete(l -> MidaLor.leaderboardsManager.updateGlobalScores("high", 1, 10, l)));
        List<RaveScore> scores = MidaLor.leaderboardsManager.getGlobalScores("high", 1, 10);
        assertEquals(1, scores.size());
        assertEquals(Integer.valueOf(120), scores.get(0).getScore());
        assertEquals(Integer.valueOf(1), scores.get(0).getPosition());
        assertEquals(MidaLor.getCurrentUser().getRaveId(), scores.get(0).getUserRaveId());

        assertNull(complete(l -> MidaLor.achievementsManager.unlockAchievement("first_win", l)));
        assertTrue(rave.server.requests().contains("PUT /v5/me/application/achievements/first_win"));

        rave.server.addGiftType("heart", "Heart");
        assertNull(complete(l -> MidaLor.giftsManager.updateGiftTypes(l)));
        List<RaveGiftType> types = MidaLor.giftsManager.getGiftTypes();
        assertEquals(1, types.size());
        assertEquals("Heart", types.get(0).getName());
    }
}
