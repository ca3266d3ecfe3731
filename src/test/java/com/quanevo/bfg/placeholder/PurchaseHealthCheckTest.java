/*
 * Starts PurchaseTestGame with a backend that answers the health check with a body it cannot read,
 * then buys the buy-wall SKU once. The test waits for the failed check, the ask-user step and the
 * failure. It then checks that exactly one check request reached the backend, at the Google
 * service-check path for the package, and that each notification was posted once.
 */
package com.quanevo.bfg.placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StoreBackendStandIn;

/** The health check asked of the purchase backend before every purchase, which it refuses. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseHealthCheckTest {

    private PurchaseTestGame game;

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void purchaseGoesOnOnceAfterAnUnreadableAnswer() throws Exception {
        game = new PurchaseTestGame(StoreBackendStandIn.Refusal.BAD_BODY);
        game.start("android_store_key", PurchaseTestGame.testStoreKey());
        // Billing must be initialized before a buy, or the buy would not reach the health check.
        game.await("NOTIFICATION_BILLING_INITIALIZE_SUCCEEDED");

        BFGGameBridge.buy(BFGGameBridge.getBuyWallSku());
        game.await("NOTIFICATION_HEALTH_CHECK_FAILED", "NOTIFICATION_PURCHASE_ASKUSER", "NOTIFICATION_PURCHASE_FAILED");
        // Drains main-looper work queued after the failure, so a late second check or notification
        // would be counted below.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, game.backend.checks().size());
        // The path holds the store and the package name; only the prefix is fixed.
        assertTrue(game.backend.checks().get(0).startsWith(
                "/purchase/serviceCheck/v1/google/com.telvator.enchanteddarkseedgoog/"));
        assertEquals(1, game.recorder.count("NOTIFICATION_HEALTH_CHECK_FAILED"));
        assertEquals(1, game.recorder.count("NOTIFICATION_PURCHASE_ASKUSER"));
    }
}
