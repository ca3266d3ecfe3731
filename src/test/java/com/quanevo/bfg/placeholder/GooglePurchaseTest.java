package com.quanevo.bfg.placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StoreBackendStandIn;

/** Purchases on the game's own store, Google Play, whose billing service answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class GooglePurchaseTest {

    private PurchaseTestGame game;

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void unpaidPurchaseFailsAndTheGameStaysLocked() throws Exception {
        game = new PurchaseTestGame(StoreBackendStandIn.Refusal.HTTP_ERROR);
        // Must come before start so that the product query the SDK makes at billing setup finds
        // the listing; price_amount_micros is 4.99 × 1,000,000.
        game.billing.offer(PurchaseTestGame.SKU, "{\"productId\":\"" + PurchaseTestGame.SKU + "\",\"type\":\"inapp\","
                + "\"price\":\"$4.99\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\","
                + "\"title\":\"Full game\",\"description\":\"Unlocks the full game.\"}");
        game.start("android_store_key", PurchaseTestGame.testStoreKey());
        assertEquals("Google", BFGGameBridge.getStoreName());

        // billing up, product information, then the restore: nothing owned
        game.await("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", "NOTIFICATION_RESTORE_COMPLETED");
        assertEquals("$4.99", BFGPurchaseController.getInstance().getProductInfo(PurchaseTestGame.SKU).get("price"));
        // A completed restore with no restore succeeded means nothing was owned before the buy.
        assertEquals(0, game.recorder.count("NOTIFICATION_RESTORE_SUCCEEDED"));

        BFGGameBridge.buy(BFGGameBridge.getBuyWallSku());
        // Order is checked as a subsequence of the posted notifications, so others may come
        // between them; on timeout the error lists everything posted.
        game.await("NOTIFICATION_HEALTH_CHECK_FAILED", "NOTIFICATION_PURCHASE_ASKUSER", "NOTIFICATION_PURCHASE_FAILED");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Purchase Failed", shadowOf(dialog).getTitle().toString());
        assertEquals(0, BFGGameBridge.getPurchasedCount(PurchaseTestGame.SKU));
        // The engine's messages are read only after the activity's message processor has flushed
        // them.
        assertFalse(game.engineMessages().contains("onMessage[1000]"));
    }
}
