/*
 * Drives bfgRating's prompt and survey dialogs against a local MTS server, pointed at by the
 * mobile service setting, which is started and stopped around each test. Dialogs are found under
 * the fragment tag "tag", and buttons are clicked by resource-id name, with the main looper idled
 * after each step so fragment transactions and click handlers run before anything is checked. The
 * survey's comment text is expected to reach the server in a custom telemetry request, sent only
 * once the game is paused and stopped.
 */
package com.telvator.bfglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;



import com.quanevo.bfg.placeholder.BFGGameBridge;
import com.quanevo.bfg.placeholder.GameActivity;
import com.telvator.bfglib.bfgutils.bfgUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.MtsServerStandIn;

/** The rating prompt and the feedback survey, each answer doing what the code says. */
@RunWith(RobolectricTestRunner.class)
public class RatingFeedbackTest {

    /**
     * Its URL is written into the settings by freshInstall in setUp, so the SDK reports to this
     * server.
     */
    private final MtsServerStandIn mts = new MtsServerStandIn();
    private GameActivity activity;

    @Before
    public void setUp() throws Exception {
        mts.start();
        BfgTestSupport.freshInstall(bfgSettings.BFG_SETTING_MOBILE_SERVICE_DBG, mts.url());
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        BfgTestSupport.startSdk(activity);
        // Intents started while the game and SDK were set up are dropped, so
        // getNextStartedActivity sees only those that clicks cause.
        shadowOf(activity).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        mts.stop();
    }

    /** What BFGGameBridge.showRatings does for the engine where the store rates through the SDK. */
    private DialogFragment showPrompt() {
        bfgRating.sharedInstance().userDidSignificantEvent(activity);
        return shown();
    }

    private DialogFragment shown() {
        // Dialog fragments are committed through posted work; idling the main looper runs it
        // before the lookup by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag");
    }

    private void click(DialogFragment dialog, String id) {
        // The id is resolved by name at run time through bfgUtils.getResourceId, and the looper is
        // idled so the click's result is in place.
        dialog.getDialog().findViewById(bfgUtils.getResourceId(activity, "id", id)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rateOpensTheReviewPageAndEndsThePrompts() {
        click(showPrompt(), "positive_button");

        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals(bfgSettings.getString("review_url", null), review.getDataString());
        // Rating ends both ways of reaching the prompt: the main-menu button and the automatic
        // conditions.
        assertFalse(bfgRating.sharedInstance().canShowMainMenuRateButton());
        assertFalse(bfgRating.sharedInstance().ratingConditionsHaveBeenMet(activity));
    }

    @Test
    public void laterLeavesThePromptForNextTime() {
        click(showPrompt(), "neutral_button");

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(bfgRating.sharedInstance().canShowMainMenuRateButton());
        assertTrue(bfgRating.sharedInstance().ratingConditionsHaveBeenMet(activity));
    }

    @Test
    public void noOpensTheSurveyWhoseAnswersAreReported() throws Exception {
        click(showPrompt(), "negative_button");
        DialogFragment survey = shown();
        assertTrue(survey instanceof bfgRating.SurveyDialogFragment);
        // Answering "no" already turns off the menu rate button, before the survey is sent.
        assertFalse(bfgRating.sharedInstance().canShowMainMenuRateButton());

        ((bfgRating.SurveyDialogFragment) survey).checkBoxConfused.setChecked(true);
        ((bfgRating.SurveyDialogFragment) survey).editTextComments.setText("Too dark to see the clues");
        click(survey, "btnSubmit");
        assertTrue(shown() instanceof bfgRating.ThankYouDialogFragment);

        // the game leaves the foreground: the session ends and the SDK's stats go out
        bfgManager.pause(activity);
        // pause must come before stop, as when the game leaves the foreground; the stats upload is
        // expected only after both.
        bfgManager.stop(activity);
        String report = null;
        // Asks the server for its received requests with count rising from 1 to 10 and a 2000 ms
        // limit each round, stopping at the first round that holds a request under
        // /telemetry/custom/; within a round, the last such body is kept.
        for (int count = 1; report == null && count <= 10; count++) {
            for (MtsServerStandIn.Received received : mts.awaitReceived(count, 2000)) {
                if (received.path.startsWith("/telemetry/custom/")) {
                    report = received.body.toString();
                }
            }
        }
        assertTrue(report, report.contains("Too dark to see the clues"));
    }

    @Test
    public void feedbackFromTheMainMenuOpensTheSurvey() {
        // The static bridge call takes no activity; it relies on the SDK started in setUp.
        BFGGameBridge.mainMenuGiveFeedback();
        assertTrue(shown() instanceof bfgRating.SurveyDialogFragment);
    }
}
