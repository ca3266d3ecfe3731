/*
 * Runs the game on the debug store and buys the buy-wall SKU twice. The first purchase is granted,
 * counted once and sends onMessage[1000] to the engine; the second ends in the failure dialog
 * while the count stays at 1. The price 4.99 comes from the debug store's product list, not from a
 * registered product.
 */
package com.quanevo.bfg.placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StoreBackendStandIn;

/** Purchases on the debug store, which the test switches on (purchaseDebugMode). */
@RunWith(RobolectricTestRunner.class)
public class DebugStorePurchaseTest {

    private PurchaseTestGame game;

    @After
    public void stop() {
        // The game is stopped after each test so that it does not keep running into the next one.
        game.stop();
    }

    @Test
    public void grantedPurchaseUnlocksTheGameAndARefusedOneFails() throws Exception {
        game = new PurchaseTestGame(StoreBackendStandIn.Refusal.HTTP_ERROR);
        game.start("purchaseDebugMode", true);
        assertEquals("Debug", BFGGameBridge.getStoreName());

        // the product list of res/raw/bfg_debugstore_settings, then the restore: nothing owned
        game.await("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", "NOTIFICATION_RESTORE_COMPLETED");
        assertEquals("4.99", BFGPurchaseController.getInstance().getProductInfo(PurchaseTestGame.SKU).get("price"));

        BFGGameBridge.buy(BFGGameBridge.getBuyWallSku());
        game.await("NOTIFICATION_PURCHASE_ASKUSER", "NOTIFICATION_PURCHASE_SUCCEEDED");

        assertEquals(1, BFGGameBridge.getPurchasedCount(PurchaseTestGame.SKU));
        assertTrue(game.engineMessages().contains("onMessage[1000]"));

        // the store refuses to sell the full game twice
        BFGGameBridge.buy(BFGGameBridge.getBuyWallSku());
        // The second buy is awaited over these three notifications. The count check below shows
        // that the refusal left the first purchase as the only one.
        game.await("NOTIFICATION_PURCHASE_SUCCEEDED", "NOTIFICATION_PURCHASE_ASKUSER", "NOTIFICATION_PURCHASE_FAILED");
        assertEquals("Purchase Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(1, BFGGameBridge.getPurchasedCount(PurchaseTestGame.SKU));
    }
}
