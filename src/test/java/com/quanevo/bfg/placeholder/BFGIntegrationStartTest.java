/*
 * Robolectric tests that start the bfg SDK through a GameActivity with the BfgTestSupport helpers.
 * BfgTestSupport.freshInstall comes before each start, and GameCoreLib.calls collects the native
 * calls, so assertions count entries such as "onMessage[2000]". The first test checks
 * initialisation, a stored setting, the registered screen and reachability receivers, and pausing
 * on screen-off broadcasts. The second recreates the activity, ends the old BFGIntegration by
 * hand, then expects the cold-start continue message exactly once.
 */
package com.quanevo.bfg.placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.telvator.bfglib.BfgTestSupport;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgScreenReceiver;
import com.telvator.bfglib.bfgSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/** The SDK started through BFGIntegration, as GameActivity starts it on its non-Google path. */
@RunWith(RobolectricTestRunner.class)
public class BFGIntegrationStartTest {

    @Test
    public void startsTheSdkAndPausesTheGameWhileTheScreenIsOff() throws Exception {
        BfgTestSupport.freshInstall();
        App app = (App) RuntimeEnvironment.getApplication();
        // storage is not granted yet, so GameActivity waits on its permission dialog
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).create().get();
        // The SDK is started on an activity that is still waiting on its permission dialog.
        BfgTestSupport.startSdk(activity);

        assertTrue(bfgManager.isInitialized());
        assertEquals("market://details?id=com.telvator.enchanteddarkseedgoog", bfgSettings.getString("review_url", null));
        List<Class<?>> receivers = new ArrayList<Class<?>>();
        // Lists the class of each receiver registered on the application, to check that startup
        // registered both SDK receivers.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            receivers.add(wrapper.getBroadcastReceiver().getClass());
        }
        assertTrue(receivers.contains(bfgScreenReceiver.class));
        assertTrue(receivers.contains(bfgReachability.class));

        // Messages are queued until processMessages runs, so it is needed before GameCoreLib.calls
        // can show them.
        activity.m_GameNativeMsgProcessor.processMessages();
        assertTrue(GameCoreLib.calls.contains("onMessage[2000]"));

        // Clearing the log leaves only the lines written from the screen broadcasts onward for the
        // checks below.
        ShadowLog.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Broadcasts are delivered on the main looper, so it must run before the pause state is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bfgManager.isPaused());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bfgManager.isPaused());
        List<String> said = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(BFGIntegration.TAG)) {
            said.add(item.msg);
        }
        assertTrue(said.contains("bfgManagerShouldPauseGame: paused"));
        assertTrue(said.contains("bfgManagerShouldPauseGame: resumed"));
    }

    @Test
    public void anActivityMadeAgainAfterAConfigurationChangeGetsTheColdStartOnce() throws Exception {
        BfgTestSupport.freshInstall();
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).create();
        BfgTestSupport.startSdk(controller.get());
        // The first BFGIntegration is kept so it can be ended after the activity is recreated.
        BFGIntegration first = BFGIntegration.m_Instance;
        // the activity is made again for a configuration change; its BFGIntegration ends with it
        controller.recreate();
        // Its lifecycle calls are made by hand in activity order: pause, stop, destroy.
        first.onPause();
        first.onStop();
        first.onDestroy();
        BfgTestSupport.startSdk(controller.get());
        // Messages from this restart are handled, then the record is cleared, so only calls after
        // the notification are counted.
        controller.get().m_GameNativeMsgProcessor.processMessages();
        GameCoreLib.calls.clear();

        // the cold start goes on (the promo dashboard closed)
        NSNotificationCenter.defaultCenter().handleNotification(NSNotification.notificationWithName("BFGPROMODASHBOARD_NOTIFICATION_CONTINUE", null));
        controller.get().m_GameNativeMsgProcessor.processMessages();
        // Exactly one continue message is expected, so the ended first integration must not add a
        // second one.
        assertEquals(1, Collections.frequency(GameCoreLib.calls, "onMessage[2001]"));
    }
}
