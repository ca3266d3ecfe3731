/*
 * Robolectric tests start the placeholder game activity and the SDK, then check what the player
 * sees at start-up. The first test follows the branding splash that a cold start launches: through
 * a rotation, then its timed finish. It then checks that the cold-start and paused flags are
 * cleared. The other tests put start-up messages in the "notification" setting through startWith
 * and close the AlertDialog that appears. Each then calls dataUpdated(null) to stand for the
 * settings arriving at the next start, so whether a dialog appears again shows whether the closed
 * message was recorded.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.quanevo.bfg.placeholder.BFGIntegration;
import com.quanevo.bfg.placeholder.GameActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The branding splash at a cold start, and the start-up message shown once, the game resumed after it. */
@RunWith(RobolectricTestRunner.class)
public class BrandingStartupMessageTest {

    /**
     * A cold start must launch the splash first, keep the cold start going across a rotation, and
     * end it only once the splash is destroyed.
     */
    @Test
    public void brandingSplashShowsTheLogoThenLetsTheGameContinue() throws Exception {
        // With no arguments freshInstall seeds no setting, so the start takes its cold-start path
        // from defaults.
        BfgTestSupport.freshInstall();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        BfgTestSupport.startSdk(game);

        // getNextStartedActivity pops the oldest intent the game started, so the splash must be
        // the first activity launched, or the class check fails.
        Intent splash = shadowOf(game).getNextStartedActivity();
        assertEquals(bfgBrandingViewController.class.getName(), splash.getComponent().getClassName());
        // The extra is a collection of branding images; its list form "[bfg_logo]" means exactly
        // one image is queued.
        assertEquals("[bfg_logo]", String.valueOf(splash.getSerializableExtra(bfgBrandingViewController.BRANDING_LIST_EXTRA_KEY)));
        // The splash is built from the captured intent so it sees the same extras; setup() takes
        // it through create, start and resume.
        ActivityController<bfgBrandingViewController> controller = Robolectric.buildActivity(bfgBrandingViewController.class, splash).setup();
        assertTrue(bfgManager.sharedInstance().isColdStarting());
        // the device is rotated: the splash is made again and goes on
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(bfgManager.sharedInstance().isColdStarting());

        // idleFor moves the main looper's clock ten seconds ahead and runs the delayed work due in
        // that time, which must include the splash finishing itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(controller.get().isFinishing());
        // The cold start ends and the game is unpaused only after the splash is destroyed and the
        // posted work has run, as the two following checks require.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bfgManager.sharedInstance().isColdStarting());
        assertFalse(bfgManager.isPaused());
    }

    @Test
    public void startupMessageIsShownOnce() throws Exception {
        // With "showOnce" left at 0, only the record made when the message is closed can keep it
        // from showing again.
        Hashtable<String, Object> message = startupMessage(7, "Welcome back", "OK");
        message.put("message", "A new case awaits.");
        Vector<Hashtable<String, Object>> messages = new Vector<Hashtable<String, Object>>();
        messages.add(message);
        startWith(messages);

        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Welcome back", shadowOf(shown).getTitle().toString());
        // Closing with the negative button must be enough for the message to be recorded as seen.
        shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the settings come again (next start-up): the message is not shown a second time
        ShadowAlertDialog.reset();
        // dataUpdated(null) runs the handling of fresh settings again, as at the next start, and
        // the setting still holds the same message.
        bfgNotificationUI.sharedInstance().dataUpdated(null);
        shadowOf(Looper.getMainLooper()).idle();
        // reset() cleared the latest dialog, so null here means no new dialog was built.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Two messages, ids 8 and 9, each with a second button that opens an external link; one is
     * closed with each button.
     */
    @Test
    public void gameResumesWhenTheStartupMessageIsClosedWithEitherButton() throws Exception {
        Vector<Hashtable<String, Object>> messages = new Vector<Hashtable<String, Object>>();
        for (int id = 8; id <= 9; id++) {
            Hashtable<String, Object> message = startupMessage(id, "News " + id, "Later");
            message.put("otherButtonTitle", "Read more");
            message.put("otherButtonLink", "market://details?id=com.telvator.enchanteddarkseedgoog");
            message.put("otherButtonLinkType", "external");
            messages.add(message);
        }
        startWith(messages);

        // "Read more" closes the first message, the other button the second (the next start-up)
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            // The game must be paused while a message is up, in both passes.
            assertTrue(bfgManager.isPaused());
            // Clearing the log means only lines written during this close are checked.
            ShadowLog.clear();
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(bfgManager.isPaused());
            List<String> said = new ArrayList<String>();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(BFGIntegration.TAG)) {
                said.add(item.msg);
            }
            // The integration logs this line when the SDK asks the game to resume, so this checks
            // the resume callback and not just the flag.
            assertTrue(said.contains("bfgManagerShouldPauseGame: resumed"));
            // Delivering the settings again shows the next message, so the second pass finds a
            // dialog up and the game paused.
            bfgNotificationUI.sharedInstance().dataUpdated(null);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A start-up message in English, current for years, shown again at each start unless recorded. */
    private static Hashtable<String, Object> startupMessage(int id, String title, String cancelButtonTitle) {
        Hashtable<String, Object> message = new Hashtable<String, Object>();
        message.put("messageId", id);
        message.put("title", title);
        message.put("cancelButtonTitle", cancelButtonTitle);
        // The start and end are years apart, so the current time falls inside the message's window
        // whenever the test runs.
        message.put("startDateTime", "2020-01-01T00:00:00+0000");
        message.put("endDateTime", "2099-01-01T00:00:00+0000");
        message.put("lastModifiedDateTime", "2020-01-02T00:00:00+0000");
        message.put("language", "en");
        // 0 lets the message show at every start.
        message.put("showOnce", 0);
        return message;
    }

    /** A fresh install whose "notification" setting holds these messages, the SDK started as the game starts it. */
    private static void startWith(Vector<Hashtable<String, Object>> messages) throws Exception {
        // freshInstall takes setting key and value pairs; here the notification prompts setting
        // holds the messages.
        BfgTestSupport.freshInstall(bfgSettings.BFG_SETTING_NOTIFICATION_PROMPTS, messages);
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Reset after the activity is built and before the SDK starts, so any dialog found
        // afterwards came from the start.
        ShadowAlertDialog.reset();
        BfgTestSupport.startSdk(game);
        // Idling runs the posted work, so the dialog is already up when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
