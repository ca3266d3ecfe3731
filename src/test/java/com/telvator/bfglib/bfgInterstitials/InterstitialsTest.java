package com.telvator.bfglib.bfgInterstitials;

import static co.midalor.sdk.RaveTestServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.quanevo.bfg.placeholder.GameActivity;
import com.telvator.bfglib.BfgTestSupport;
import com.telvator.bfglib.bfgPlacementsInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgreporting.bfgRave;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.InterstitialServerStandIn;

/** A placement's scenario fetched, shown with its hotspots, and a hotspot's action and transition. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialsTest {

    /** The shown hotspot buttons: those lying on an overlay image. */
    private static void collectHotspots(View view, List<Button> hotspots) {
        // A button counts only when it is shown and the first child of its parent is an ImageView,
        // the overlay image; any other button is skipped.
        if (view instanceof Button && view.isShown()) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent.getChildAt(0) instanceof ImageView) {
                hotspots.add((Button) view);
            }
        } else if (view instanceof ViewGroup) {
            // The walk is depth-first in child order; the test does not rely on that order and
            // picks the offer by its position.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectHotspots(((ViewGroup) view).getChildAt(i), hotspots);
            }
        }
    }

    /** Where a hotspot's left and top guidelines lie, as fractions of its overlay image. */
    private static float[] leftTop(Button hotspot) {
        // The parent is the overlay's ConstraintLayout, which also holds the guidelines the
        // hotspot is pinned to.
        ViewGroup overlay = (ViewGroup) hotspot.getParent();
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) hotspot.getLayoutParams();
        return new float[] {
                ((ConstraintLayout.LayoutParams) overlay.findViewById(params.leftToLeft).getLayoutParams()).guidePercent,
                ((ConstraintLayout.LayoutParams) overlay.findViewById(params.topToTop).getLayoutParams()).guidePercent};
    }

    /**
     * Pops intents from the application's started-activity queue inside await until one names the
     * given class. Non-matching intents popped on the way are gone for good. A one-element array
     * holds the result because the lambda can only capture effectively final variables.
     */
    private static Intent awaitStartedActivity(Class<?> activityClass) {
        final Intent[] found = {null};
        await(() -> {
            Intent intent;
            // found[0] is checked first, so draining stops at the match and later intents stay
            // queued.
            while (found[0] == null && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && activityClass.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** A fresh install started with the stand-in as its interstitial service, once placements are let through. */
    private static void startSdkWith(InterstitialServerStandIn server) throws Exception {
        // the game service id and token are the shipped settings'
        BfgTestSupport.freshInstall("bfg_interstitial_service", server.url());
        // create() alone is enough here; startSdk is given the game activity as the game would
        // give it.
        BfgTestSupport.startSdk(Robolectric.buildActivity(GameActivity.class).create().get());
        // placements are held until the Rave id is known
        await(() -> bfgRave.sharedInstance().currentRaveId() != null && !bfgPlacementsInternal.getSuppressPlacement());
    }

    @Test
    public void placementShowsItsScenarioAndTheOfferHotspotOpensItsUrlAndReportsItsTransition() throws Exception {
        InterstitialServerStandIn server = new InterstitialServerStandIn();
        server.start();
        try {
            startSdkWith(server);

            // Logging the main menu is what asks for the "mainmenu_shown" placement checked below.
            bfgGameReporting.sharedInstance().logMainMenuShown();
            Intent shown = awaitStartedActivity(bfgInterstitialActivity.class);
            Map<String, String> asked = server.scenarioRequests().get(0);
            assertEquals("mainmenu_shown", asked.get("placement"));
            // The game token sent must equal the one stored in the settings.
            assertEquals(bfgSettings.getString(bfgSettings.BFG_SETTING_GAME_SERVICE_TOKEN, null), asked.get("gametoken"));
            // The user is sent as the Rave id with ":raveid" appended.
            assertEquals(bfgRave.sharedInstance().currentRaveId() + ":raveid", asked.get("user"));

            bfgInterstitialActivity interstitial = Robolectric.buildActivity(bfgInterstitialActivity.class, shown).setup().get();
            List<Button> hotspots = new ArrayList<Button>();
            // Hotspots appear only once the scenario's images have loaded, so this polls. Clearing
            // on each pass keeps the count from adding up across passes.
            await(() -> {
                hotspots.clear();
                collectHotspots(interstitial.getWindow().getDecorView(), hotspots);
                return hotspots.size() == 2;
            });
            // the stand-in's hotspots: close at the top right, the offer in the lower half
            Button offer = leftTop(hotspots.get(0))[0] == 0.25f ? hotspots.get(0) : hotspots.get(1);
            // The offer's top guideline sits at half the image's height.
            assertEquals(0.5f, leftTop(offer)[1], 0.001f);

            offer.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertTrue(opened.getDataString().startsWith(server.url().replace("/scenario", "/offer/mainmenu_shown?")));
            assertTrue(interstitial.isFinishing());

            // the transitions taken (the scenario's start, then the offer) are each posted by a dispatch service
            Intent started;
            // Robolectric only queues started services, so each one is popped here; those for
            // TransitionDispatchService are run by hand and the rest are dropped.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (bfgInterstitialManager.TransitionDispatchService.class.getName().equals(started.getComponent().getClassName())) {
                    // startCommand(0, 1) calls onStartCommand with no flags and start id 1.
                    Robolectric.buildService(bfgInterstitialManager.TransitionDispatchService.class, started).create().startCommand(0, 1);
                }
            }
            await(() -> server.transitions().contains("offer"));
        } finally {
            server.stop();
        }
    }

    /**
     * A show that follows a cancelled one must still launch, even though the cancelled show's
     * image fetch completes later.
     */
    @Test
    public void aShowMadeAfterACancelledOneIsLaunchedWhenTheCancelledOnesImagesArrive() throws Exception {
        InterstitialServerStandIn server = new InterstitialServerStandIn();
        server.start();
        try {
            startSdkWith(server);

            bfgInterstitialManager.showPlacement("level_won", null);
            awaitStartedActivity(bfgInterstitialActivity.class);
            // its images are fetched and wait for the main thread while a token refresh cancels it
            Thread.sleep(1000);
            // A token change with no notification object cancels the show in progress, while its
            // image fetch is still under way.
            bfgInterstitialManager.getInstance().handleTokenChangeNotification(null);
            bfgInterstitialManager.showPlacement("mainmenu_shown", null);
            // the newer show's activity is launched
            awaitStartedActivity(bfgInterstitialActivity.class);
        } finally {
            server.stop();
        }
    }
}
