// Stand-in for the Amazon In-App Purchasing SDK 2.x: com.amazon.device.iap.PurchasingService.
// The store here takes no payment: product data lists only the products a test offers through
// TEST_PRODUCTS (every other SKU is unavailable), every purchase answers FAILED (unpaid), and
// purchase updates return no receipts. Answers reach the registered listener on the main thread,
// as the real service's do.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PurchasingService {

    /**
     * Always false here; the SDK sets it according to whether sandbox testing is active.
     */
    public static final boolean IS_SANDBOX_MODE = false;

    /** Test hook: products, by SKU, that the store lists. Empty unless a test adds some. */
    public static final Map<String, Product> TEST_PRODUCTS = new ConcurrentHashMap<String, Product>();

    /**
     * The user id is random and new in each process, unlike the account's lasting id in the SDK.
     */
    private static final UserData sUser = new UserData(UUID.randomUUID().toString(), Locale.getDefault().getCountry());
    private static volatile PurchasingListener sListener;

    public static void registerListener(Context context, PurchasingListener listener) {
        sListener = listener;
    }

    public static RequestId getUserData() {
        final RequestId requestId = new RequestId();
        deliver(new Runnable() {
            @Override
            public void run() {
                sListener.onUserDataResponse(new UserDataResponse(requestId, UserDataResponse.RequestStatus.SUCCESSFUL, sUser));
            }
        });
        return requestId;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId requestId = new RequestId();
        final Map<String, Product> products = new HashMap<String, Product>();
        final Set<String> unavailable = new HashSet<String>();
        for (String sku : skus) {
            Product product = TEST_PRODUCTS.get(sku);
            if (product != null) {
                products.put(sku, product);
            } else {
                unavailable.add(sku);
            }
        }
        deliver(new Runnable() {
            @Override
            public void run() {
                sListener.onProductDataResponse(new ProductDataResponse(requestId,
                        ProductDataResponse.RequestStatus.SUCCESSFUL, products, unavailable));
            }
        });
        return requestId;
    }

    /**
     * The sku is ignored, so a purchase fails even for products in TEST_PRODUCTS.
     */
    public static RequestId purchase(String sku) {
        final RequestId requestId = new RequestId();
        final PurchaseResponse response = new PurchaseResponse(requestId, PurchaseResponse.RequestStatus.FAILED, sUser, null);
        deliver(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseResponse(response);
            }
        });
        return requestId;
    }

    /** Nothing is ever bought here, so there are no receipts to return. */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId requestId = new RequestId();
        deliver(new Runnable() {
            @Override
            public void run() {
                sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(requestId,
                        PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, sUser, new ArrayList<Receipt>(), false));
            }
        });
        return requestId;
    }

    /** No receipts are issued here, so a fulfilment report changes nothing. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
    }

    private static void deliver(Runnable answer) {
        if (sListener != null) {
            new Handler(Looper.getMainLooper()).post(answer);
        }
    }
}
