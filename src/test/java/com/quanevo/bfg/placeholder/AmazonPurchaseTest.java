/*
 * Runs the game with the Amazon store chosen and one entitled product registered for the buy-wall
 * SKU. It then checks that a refused purchase ends in the failure dialog, with nothing counted as
 * bought and no onMessage[1000] sent to the engine. The product is put in before start, because
 * the product information notification is awaited right after it.
 */
package com.quanevo.bfg.placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StoreBackendStandIn;

/** Purchases on the Amazon store, chosen by the test (app_store), whose service answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class AmazonPurchaseTest {

    private PurchaseTestGame game;

    @After
    public void stop() {
        // The product map is a static field, so it is cleared after each test to keep the product
        // from carrying into later tests.
        PurchasingService.TEST_PRODUCTS.clear();
        game.stop();
    }

    @Test
    public void unpaidPurchaseFailsAndTheGameStaysLocked() throws Exception {
        game = new PurchaseTestGame(StoreBackendStandIn.Refusal.HTTP_ERROR);
        PurchasingService.TEST_PRODUCTS.put(PurchaseTestGame.SKU,
                new Product(PurchaseTestGame.SKU, ProductType.ENTITLED, "$4.99", "Full game", "Unlocks the full game."));
        game.start("app_store", "amazon");
        assertEquals("Amazon", BFGGameBridge.getStoreName());

        // product information, then the restore: nothing owned
        game.await("NOTIFICATION_PURCHASE_PRODUCTINFORMATION", "NOTIFICATION_RESTORE_COMPLETED");
        assertEquals("$4.99", BFGPurchaseController.getInstance().getProductInfo(PurchaseTestGame.SKU).get("price"));
        assertEquals(0, game.recorder.count("NOTIFICATION_RESTORE_SUCCEEDED"));

        BFGGameBridge.buy(BFGGameBridge.getBuyWallSku());
        game.await("NOTIFICATION_HEALTH_CHECK_FAILED", "NOTIFICATION_PURCHASE_ASKUSER",
                "NOTIFICATION_PURCHASE_STARTED", "NOTIFICATION_PURCHASE_FAILED");

        assertEquals("Purchase Failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(0, BFGGameBridge.getPurchasedCount(PurchaseTestGame.SKU));
        // onMessage[1000] is what the debug store test sees after a granted purchase, so its
        // absence shows the engine was not told of one.
        assertFalse(game.engineMessages().contains("onMessage[1000]"));
    }
}
