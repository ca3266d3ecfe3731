package com.telvator.bfglib.bfgreporting;

import static co.midalor.sdk.RaveTestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.quanevo.bfg.placeholder.GameActivity;
import com.telvator.bfglib.BfgTestSupport;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.tune.Tune;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import standin.KontagentServerStandIn;
import standin.MtsServerStandIn;

/** Game events, the MTS queue, Kontagent and the UA rules. */
@RunWith(RobolectricTestRunner.class)
public class ReportingTest {

    /**
     * 24 × 3600 × 1000 = 86,400,000 ms, used to set the Kontagent window one day either side of
     * now.
     */
    private static final long DAY_MS = 24L * 3600 * 1000;

    /** Records the reporting events that failed to be sent. */
    public static class FailedEvents {
        /**
         * The list is synchronized because the observer may be called on a thread other than the
         * one polling it inside await.
         */
        public final List<bfgReportableEvent> events = Collections.synchronizedList(new ArrayList<bfgReportableEvent>());

        /**
         * NSNotificationCenter calls this method by the name "failed" given to addObserver; the
         * notification's object is the event that failed.
         */
        public void failed(NSNotification notification) {
            events.add((bfgReportableEvent) notification.getObject());
        }
    }

    /**
     * The one extra field, coins = 5, is what the first test expects to find inside eventData.
     */
    private static Hashtable<String, Object> levelData() {
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("coins", 5);
        return data;
    }

    /** The custom event of that name the stand-in got, or null. */
    private static JSONObject customEvent(MtsServerStandIn mts, String name) {
        // Returns the body of the first request on the custom telemetry path whose
        // data.eventData.name equals the given name.
        for (MtsServerStandIn.Received received : mts.received()) {
            if (received.path.startsWith("/telemetry/custom/v1/")
                    && name.equals(received.body.optJSONObject("data").optJSONObject("eventData").optString("name"))) {
                return received.body;
            }
        }
        // Null means nothing matched yet, which keeps await polling.
        return null;
    }

    /**
     * Sets the active network to a connected Wi-Fi network, or to none, and then broadcasts
     * CONNECTIVITY_ACTION. The broadcast is what tells registered receivers that the network
     * changed.
     */
    private static void setNetwork(boolean up) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The posted body must carry the event type, the event name and the extra data, with the level
     * merged into eventData.
     */
    @Test
    public void gameEventReachesReportingServer() throws Exception {
        MtsServerStandIn mts = new MtsServerStandIn();
        mts.start();
        try {
            BfgTestSupport.freshInstall("mts_serverdomain", mts.url());
            BfgTestSupport.startSdk(Robolectric.buildActivity(GameActivity.class).create().get());
            // The assertions show where the arguments go: "levelUp" becomes eventData.name, 3
            // becomes eventData.level, "progress" becomes data.eventName, and the hashtable's
            // entries are merged into eventData.
            assertTrue(bfgGameReporting.sharedInstance().logCustomEvent("levelUp", 1, 3, "progress", null, null, levelData()));
            await(() -> customEvent(mts, "levelUp") != null);

            JSONObject body = customEvent(mts, "levelUp");
            assertEquals("custom", body.getString("eventType"));
            assertEquals("progress", body.getJSONObject("data").getString("eventName"));
            JSONObject eventData = body.getJSONObject("data").getJSONObject("eventData");
            assertEquals(5, eventData.getInt("coins"));
            assertEquals(3, eventData.getInt("level"));

            // an event with no extra data, value or level is sent too
            assertTrue(bfgGameReporting.sharedInstance().logCustomEvent("tutorialDone", null, null, "progress", null, null, null));
            await(() -> customEvent(mts, "tutorialDone") != null);
        } finally {
            mts.stop();
        }
    }

    /** A port on 127.0.0.1 nothing listens on. */
    private static int unusedPort() throws Exception {
        // Port 0 lets the system choose a free port. The socket is closed when the try block ends,
        // so nothing listens there afterwards unless another process takes it in between.
        try (ServerSocket probe = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            return probe.getLocalPort();
        }
    }

    /**
     * A post that fails while offline must be reported and kept in the saved queue, then sent and
     * removed once the network is back.
     */
    @Test
    public void eventKeptWhileOfflineAndSentWhenBack() throws Exception {
        int port = unusedPort();
        // No server listens at this address yet, so every post fails.
        BfgTestSupport.freshInstall("mts_serverdomain", "http://127.0.0.1:" + port);
        BfgTestSupport.startSdk(Robolectric.buildActivity(GameActivity.class).create().get());
        FailedEvents failed = new FailedEvents();
        // Registers FailedEvents for the event-failed notification.
        NSNotificationCenter.defaultCenter().addObserver(failed, "failed", bfgReporting.BFG_REPORTING_EVENT_FAILED_NOTIFICATION, null);

        // offline: the post fails and the event stays in the saved queue
        setNetwork(false);
        bfgGameReporting.sharedInstance().logCustomEvent("offlineLevel", 1, 2, "progress", null, null, levelData());
        // Waits until a custom event has been reported as failed.
        await(() -> failed.events.stream().anyMatch(e -> "custom".equals(e.getParams().eventType)));
        // The queue is saved as a string in the "eventQueue" setting, so finding the event's name
        // there means it was kept.
        await(() -> bfgSettings.getString("eventQueue", "").contains("offlineLevel"));

        // back online: the saved event is sent and leaves the queue
        MtsServerStandIn mts = new MtsServerStandIn();
        mts.start(port);
        try {
            // Bringing the network up broadcasts the change that triggers the resend.
            setNetwork(true);
            await(() -> customEvent(mts, "offlineLevel") != null);
            // After the post succeeds, the event must leave the saved queue.
            await(() -> !bfgSettings.getString("eventQueue", "").contains("offlineLevel"));
        } finally {
            // The observer is removed so it does not outlive this test.
            NSNotificationCenter.defaultCenter().removeObserver(failed);
            mts.stop();
        }
    }

    @Test
    public void eventSavedOfflineIsSentAfterARestart() throws Exception {
        int port = unusedPort();
        BfgTestSupport.freshInstall("mts_serverdomain", "http://127.0.0.1:" + port);
        BfgTestSupport.startSdk(Robolectric.buildActivity(GameActivity.class).create().get());
        setNetwork(false);
        bfgGameReporting.sharedInstance().logCustomEvent("savedLevel", 1, 2, "progress", null, null, levelData());
        // Waits until the event is saved before the restart copies the queue.
        await(() -> bfgSettings.getString("eventQueue", "").contains("savedLevel"));

        // the next start finds the queue the first one saved, with the network on
        MtsServerStandIn mts = new MtsServerStandIn();
        mts.start(port);
        try {
            BfgTestSupport.freshInstall("mts_serverdomain", mts.url(), "eventQueue", bfgSettings.getString("eventQueue", null));
            setNetwork(true);
            // The new start must find the saved event and post it with no new logging.
            BfgTestSupport.startSdk(Robolectric.buildActivity(GameActivity.class).create().get());
            await(() -> customEvent(mts, "savedLevel") != null);
        } finally {
            mts.stop();
        }
    }

    @Test
    public void kontagentEventInsideItsWindowReachesItsServer() throws Exception {
        KontagentServerStandIn kontagent = new KontagentServerStandIn();
        kontagent.start();
        try {
            BfgTestSupport.freshInstall();
            BfgTestSupport.startSdk(Robolectric.buildActivity(GameActivity.class).create().get());
            // A US locale keeps the formatted dates independent of the device's default locale.
            SimpleDateFormat format = new SimpleDateFormat(bfgTimeManager.BFGDateTimeFormatStringRFC3339, Locale.US);
            long now = System.currentTimeMillis();
            Hashtable<String, Object> window = new Hashtable<String, Object>();
            // The window runs from one day before now to one day after, so the event below falls
            // inside it.
            window.put("start_datetime", format.format(new Date(now - DAY_MS)));
            window.put("end_datetime", format.format(new Date(now + DAY_MS)));
            window.put("api_key1", "key1");
            window.put("server", kontagent.url());
            bfgSettings.set("kontagent", window);

            // the start asked for the event service already (reachability); the event asks again once stored
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            }
            // With the started-service queue drained just above, the next service started is the
            // one this event causes.
            assertTrue(bfgGameReporting.sharedInstance().logCustomEvent("levelUp", 1, 3, "progress", null, null, levelData()));
            Intent started = awaitStartedService(bfgKTCustomEventManager.class);
            // onHandleIntent is called directly on the test thread, so the request is done before
            // the checks below.
            bfgKTCustomEventManager service = Robolectric.buildService(bfgKTCustomEventManager.class, started).create().get();
            service.onHandleIntent(started);

            assertEquals(1, kontagent.events().size());
            KontagentServerStandIn.Event event = kontagent.events().get(0);
            // The key is the window's "api_key1". The query's "n" is the event name and "st1" is
            // the event's type, "progress".
            assertEquals("key1", event.apiKey);
            assertEquals("levelUp", event.query.get("n"));
            assertEquals("progress", event.query.get("st1"));

            // outside the window nothing is logged
            window.put("end_datetime", format.format(new Date(now - DAY_MS / 2)));
            // Outside the window, bfgKontagent.logCustomEvent returns false.
            assertFalse(bfgKontagent.logCustomEvent("levelUp", 1, 3, "progress", null, null, levelData()));
        } finally {
            // Clearing the setting in finally keeps the window from reaching other tests.
            bfgSettings.set("kontagent", null);
            kontagent.stop();
        }
    }

    /**
     * An open hasoffers window must let the session rule queue its attribution event with Tune.
     */
    @Test
    public void uaRuleSendsItsAttributionEvent() throws Exception {
        // no dates: the hasoffers window is open
        BfgTestSupport.freshInstall("hasoffers", new Hashtable<String, Object>());
        // An empty hasoffers table sets no dates, so the window is open.
        BfgTestSupport.startSdk(Robolectric.buildActivity(GameActivity.class).create().get());

        // a session start hands the rules to the UA service
        bfgUAReporting service = Robolectric.buildService(bfgUAReporting.class).create().get();
        // Calling onHandleIntent directly makes the service apply its rules on the test thread
        // before Tune's queue is read.
        service.onHandleIntent(new Intent(RuntimeEnvironment.getApplication(), bfgUAReporting.class));

        // rule 3, the first session of the calendar day: "session|day|[[DayNum]]" on day 1
        JSONObject session = null;
        // Keeps the last queued request whose event is named "session".
        for (JSONObject request : Tune.getInstance().queuedRequests()) {
            if ("session".equals(request.getJSONObject("event").getString("name"))) {
                session = request.getJSONObject("event");
            }
        }
        JSONObject item = session.getJSONArray("event_items").getJSONObject(0);
        assertEquals("day", item.getString("item"));
        // attribute_sub1 carries the day number, 1 for a first install.
        assertEquals("1", item.getString("attribute_sub1"));
    }

    @Test
    public void uaRulesWithNoDefinitionsAreAnEmptySet() {
        // no rules asset and nothing stored yet
        bfgUAReportingRules rules = bfgUAReportingRules.parse(null);
        // With no definitions, parse gives version 0 and no rules.
        assertEquals(0, rules.getVersion());
        assertTrue(rules.getRules().isEmpty());
    }

    /**
     * The user id must come out the same after a reinstall that also changes the Android id.
     */
    @Test
    public void userIdOutlivesAReinstallThatChangesTheAndroidId() throws Exception {
        long[] userIds = new long[2];
        // Two installs: the first records the id, the second must find it again.
        for (int install = 0; install < 2; install++) {
            // a reinstall drops the settings and keeps shared storage; the second one (after a
            // system update) gets a new Android id
            BfgTestSupport.freshInstall();
            // The new Android id is set after freshInstall and before the SDK starts, so the
            // second start sees it.
            if (install == 1) {
                Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
            }
            BfgTestSupport.startSdk(Robolectric.buildActivity(GameActivity.class).create().get());
            // 0 means no user id has been assigned yet, so this polls until one is.
            await(() -> bfgManager.sharedInstance().userID() != 0);
            userIds[install] = bfgManager.sharedInstance().userID();
        }
        // Equal ids show the id is recovered from storage that freshInstall keeps, not taken from
        // the Android id.
        assertEquals(userIds[0], userIds[1]);
    }

    /**
     * Works like awaitStartedActivity but on the started-service queue: it pops intents until one
     * names the given class and drops the others it pops.
     */
    private static Intent awaitStartedService(Class<?> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        final Intent[] found = {null};
        await(() -> {
            Intent intent;
            while (found[0] == null && (intent = shadowOf(app).getNextStartedService()) != null) {
                if (serviceClass.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
