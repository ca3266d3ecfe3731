package co.midalor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.midalor.sdk.internal.dao.User;
import co.midalor.sdk.internal.dao.UserDao;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import standin.RaveServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class RaveInitLoginTest {

    @Rule
    public final RaveTestServer rave = new RaveTestServer();

    /** Init logs in a guest; a second start restores that user instead of registering again. */
    @Test
    public void initRegistersGuestAndRestoresItOnRestart() {
        assertNull(rave.initRave());
        assertTrue(MidaLor.isLoggedInAsGuest());
        String uuid = MidaLor.getCurrentUser().getRaveId();
        assertNotNull(uuid);
        // The local user table must hold the guest's uuid, because that stored row is what a
        // restart can restore from.
        User stored = MidaLor.getManager().getMediator().getDaoSession().getUserDao().queryBuilder()
                .where(UserDao.Properties.Uuid.eq(uuid)).unique();
        assertNotNull(stored);
        assertEquals(1, Collections.frequency(rave.server.requests(), "POST /v5/auth/register"));

        assertNull(rave.initRave());
        assertEquals(uuid, MidaLor.getCurrentUser().getRaveId());
        // The count is still 1, so the second start reused the stored user.
        assertEquals(1, Collections.frequency(rave.server.requests(), "POST /v5/auth/register"));
    }

    /** A call refused for an invalid session (205) fails, but the same user gets a new session at once. */
    @Test
    public void invalidSessionLeadsToNewSession() {
        assertNull(rave.initRave());
        String uuid = MidaLor.getCurrentUser().getRaveId();
        rave.server.endSessions();

        RaveException e = RaveTestServer.complete(l -> MidaLor.usersManager.updateCurrent(l));
        assertEquals(RaveServerStandIn.ERROR_INVALID_SESSION, e.getErrorCode());
        // The two session requests are the one made at init and the one made right after the 205
        // refusal.
        assertEquals(2, Collections.frequency(rave.server.requests(), "POST /v5/auth/sessions"));
        assertNull(RaveTestServer.complete(l -> MidaLor.usersManager.updateCurrent(l)));
        assertEquals(uuid, MidaLor.getCurrentUser().getRaveId());
        assertEquals(1, Collections.frequency(rave.server.requests(), "POST /v5/auth/register"));
    }
}
