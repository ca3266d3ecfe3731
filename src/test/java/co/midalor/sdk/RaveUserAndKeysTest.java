package co.midalor.sdk;

import static co.midalor.sdk.RaveTestServer.await;
import static co.midalor.sdk.RaveTestServer.complete;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import co.midalor.sdk.core.RaveAppDataKeys;
import co.midalor.sdk.core.RaveUsersManager;
import co.midalor.sdk.internal.core.RaveAppDataKeysManagerImpl;
import co.midalor.sdk.internal.core.RaveUsersManagerImpl;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class RaveUserAndKeysTest {

    @Rule
    public final RaveTestServer rave = RaveTestServer.initialised();

    /** The keys state as fetchCurrentState reports it: selected, then the unresolved keys. */
    private static List<Object> fetchState() {
        final List<Object> state = new ArrayList<Object>();
        RaveAppDataKeys.fetchCurrentState((selected, rejected, unresolved, e) -> {
            assertNull(e);
            state.add(selected);
            state.add(unresolved);
        });
        await(() -> !state.isEmpty());
        return state;
    }

    /** The display name is pushed and read back; the app's save key is created and selected. */
    @Test
    public void displayNamePushedAndAppDataKeySelected() {
        RaveUsersManager.RaveUserChanges changes = new RaveUsersManager.RaveUserChanges();
        changes.setDisplayName("Hero");
        assertNull(complete(l -> MidaLor.usersManager.pushUserChanges(changes, l)));
        assertTrue(rave.server.requests().contains("PUT /v5/me"));
        assertNull(complete(l -> MidaLor.usersManager.updateCurrent(l)));
        assertEquals("Hero", MidaLor.getCurrentUser().getDisplayName());

        // the first fetch makes a local key and has the server create and select it
        assertNull(fetchState().get(0));
        String key = ((RaveAppDataKeysManagerImpl) MidaLor.appDataKeysManager).getLastSelectedKey();
        await(() -> rave.server.requests().contains("PUT /v5/me/application/save_keys/" + key));
        assertEquals(Arrays.asList(key, new ArrayList<String>()), fetchState());
    }

    /** A display name outside Latin-1 reaches the server and comes back unchanged. */
    @Test
    public void cyrillicDisplayNameIsPushedIntact() {
        ((RaveUsersManagerImpl) MidaLor.usersManager).getCurrent().setDisplayName("Герой");
        assertNull(complete(l -> MidaLor.usersManager.pushCurrent(l)));
        assertNull(complete(l -> MidaLor.usersManager.updateCurrent(l)));
        assertEquals("Герой", MidaLor.getCurrentUser().getDisplayName());
    }

    /** A birthdate pushed on a device whose locale has its own digits reaches the server as a date it reads. */
    @Test
    public void birthdateIsPushedAsADateUnderAPersianLocale() {
        Locale deviceLocale = Locale.getDefault();
        Locale.setDefault(new Locale("fa"));
        try {
            ((RaveUsersManagerImpl) MidaLor.usersManager).getCurrent().setBirthdate(new GregorianCalendar(1990, Calendar.MAY, 17).getTime());
            assertNull(complete(l -> MidaLor.usersManager.pushCurrent(l)));
            RaveUsersManager.RaveUserChanges changes = new RaveUsersManager.RaveUserChanges();
            changes.birthdate = new GregorianCalendar(1990, Calendar.MAY, 17).getTime();
            assertNull(complete(l -> MidaLor.usersManager.pushUserChanges(changes, l)));
        } finally {
            Locale.setDefault(deviceLocale);
        }
    }

    /** A profile picture whose file is gone still makes its request, and the server's answer reaches the listener. */
    @Test
    public void profilePictureWithNoFileStillReachesTheServer() {
        complete(l -> MidaLor.usersManager.pushProfilePicture("/no/such/picture.png", l));
        assertTrue(rave.server.requests().contains("POST /v5/me/profile_image"));
    }

    /** A local key other than the server's selected one leaves both unresolved until one is selected. */
    @Test
    public void keyConflictIsResolvedBySelectKey() {
        fetchState();
        String serverKey = ((RaveAppDataKeysManagerImpl) MidaLor.appDataKeysManager).getLastSelectedKey();
        await(() -> rave.server.requests().contains("PUT /v5/me/application/save_keys/" + serverKey));
        // the next request's reply comes after the select's, so the select is stored before the cache is cleared
        fetchState();
        ((RaveAppDataKeysManagerImpl) MidaLor.appDataKeysManager).clearCache();

        List<Object> state = fetchState();
        assertNull(state.get(0));
        assertTrue(((List<?>) state.get(1)).contains(serverKey));
        assertEquals(2, ((List<?>) state.get(1)).size());
        await(() -> rave.server.requests().contains("PUT /v5/me/application/save_keys/unresolve"));

        assertNull(complete(l -> RaveAppDataKeys.selectKey(serverKey, l)));
        assertEquals(Arrays.asList(serverKey, new ArrayList<String>()), fetchState());
    }

    /** Selecting another key makes it the only selected one: the next fetch reports it, not the old key. */
    @Test
    public void anotherSelectedKeyReplacesTheOldOne() {
        fetchState();
        RaveAppDataKeysManagerImpl keys = (RaveAppDataKeysManagerImpl) MidaLor.appDataKeysManager;
        String first = keys.getLastSelectedKey();
        await(() -> rave.server.requests().contains("PUT /v5/me/application/save_keys/" + first));
        String second = UUID.randomUUID().toString().replace("-", "");
        assertNull(complete(l -> keys.unresolveKeys(l, Arrays.asList(second))));

        assertNull(complete(l -> RaveAppDataKeys.selectKey(second, l)));
        assertEquals(Arrays.asList(second, new ArrayList<String>()), fetchState());
    }
}
