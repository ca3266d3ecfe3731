/*
 * Wraps the Play billing service binding in a small state machine. startSetup binds the service,
 * and the connection callback runs checkBillingSupported, which is the only place that sets
 * mSetupDone. Each operation first passes checkSetupDone and then flagStartAsync, and the flag is
 * cleared by flagEndAsync on every path. Inventory queries and consumes run on their own thread
 * with a captured service reference, and finishAsync posts their results back. The purchase flow
 * is split across two calls: launchPurchaseFlow and handleActivityResult share mRequestCode and
 * mPurchaseListener, and verifyPurchase decides which purchases reach the inventory or the
 * listener.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Google Play In-app Billing v3 (in-app items) through the Play Store's billing service.
 * startSetup binds the service; after that one asynchronous operation (inventory query, purchase
 * flow, consume) runs at a time, and starting another meanwhile throws IllegalStateException, as
 * does any operation before setup has succeeded. A purchase is accepted only when its signature
 * verifies (SHA1withRSA) under the app's public key, given as Base64 of its X.509 encoding.
 * Listeners are called on the main thread.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    // Billing service response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own result codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Context mContext;
    private final String mPackageName;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so finishAsync delivers listener calls on the main thread,
     * whichever background thread produced the result.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until the service connects, and again after a disconnect or dispose; background tasks
     * copy it to a local before they start.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    /**
     * Read and written only through the synchronized flag methods; mAsyncOperation serves only to
     * name the running operation in the exception message.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";

    // The purchase flow in progress, if any
    private int mRequestCode;
    /**
     * Non-null only while a purchase flow waits for its result; handleActivityResult treats null
     * as no flow in progress and ignores the result.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, GoogleInventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, GooglePurchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(GooglePurchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
        // The binding is made on the application context, which outlives any single Activity that
        // created the helper.
        mContext = context.getApplicationContext();
        mPackageName = context.getPackageName();
        mSignatureBase64 = base64PublicKey;
    }

    /**
     * Binds the billing service and checks that it supports v3 in-app items. The listener gets the
     * outcome once the service is connected, or at once when it cannot be bound.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // If dispose ran before the connection arrived, the setup listener is never called
                // and mService stays null.
                if (mDisposed) {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(service);
                // Android delivers connection callbacks on the main thread, so the setup listener
                // runs there too.
                listener.onIabSetupFinished(checkBillingSupported());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // A false return means no Play Store billing service matched the intent; the connection is
        // cleared so dispose does not unbind something never bound.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    private IabResult checkBillingSupported() {
        if (mService == null) {
            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
        }
        try {
            // Play's own code is passed on unchanged, so the listener sees, for example, 3 when
            // billing is unavailable.
            int response = mService.isBillingSupported(API_VERSION, mPackageName, ITEM_TYPE_INAPP);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "In-app billing v3 is not supported.");
            }
            // Every public operation checks this flag through checkSetupDone, so nothing can run
            // until this point has been reached.
            mSetupDone = true;
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
        }
    }

    /** Unbinds the service; the helper cannot be used afterwards and calls no more listeners. */
    public void dispose() {
        mSetupDone = false;
        mDisposed = true;
        if (mServiceConn != null) {
            // mServiceConn is non-null only when bindService succeeded.
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // Dropping the listener makes a later handleActivityResult return false.
        mPurchaseListener = null;
    }

    /**
     * Queries the owned items and, if querySkuDetails, the details of the owned items and of
     * moreSkus, on a background thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        // The setup check comes first, so a call made before setup throws without marking an
        // operation as running.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        // Captured so the thread keeps a service reference even if the field is cleared while it
        // runs.
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GoogleInventory inventory = new GoogleInventory();
                IabResult result;
                try {
                    result = queryPurchases(service, inventory);
                    // Details are asked only after the purchase query succeeded; a signature
                    // failure (-1003) or a Play error skips them.
                    if (result.isSuccess() && querySkuDetails) {
                        result = querySkuDetails(service, inventory, moreSkus);
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                finishAsync(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    private IabResult queryPurchases(IInAppBillingService service, GoogleInventory inventory) throws RemoteException, JSONException {
        boolean verificationFailed = false;
        String continueToken = null;
        // Pages through the owned items. Each reply may carry a continuation token, and the loop
        // ends when the token is null or empty. For example, a first page that returns token "t"
        // and a second page with no token make two calls.
        do {
            Bundle owned = service.getPurchases(API_VERSION, mPackageName, ITEM_TYPE_INAPP, continueToken);
            // A reply without RESPONSE_CODE counts as OK.
            int response = owned.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory (querying owned items).");
            }

            ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are matched by index. A purchase with a bad signature
            // is left out while the loop goes on, so the inventory still holds the verified
            // purchases even though the result reports -1003.
            for (int i = 0; i < purchaseDataList.size(); i++) {
                if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                    inventory.addPurchase(new GooglePurchase(ITEM_TYPE_INAPP, purchaseDataList.get(i), signatureList.get(i)));
                } else {
                    bfgLog.w(TAG, "Owned item with an invalid signature left out: " + purchaseDataList.get(i));
                    verificationFailed = true;
                }
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));

        if (verificationFailed) {
            return new IabResult(IABHELPER_VERIFICATION_FAILED, "Error refreshing inventory (verifying purchase signatures).");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private IabResult querySkuDetails(IInAppBillingService service, GoogleInventory inventory, List<String> moreSkus) throws RemoteException, JSONException {
        // Owned SKUs come first, then moreSkus without duplicates; for example, owned [a] with
        // moreSkus [a, b] gives [a, b].
        ArrayList<String> skus = new ArrayList<String>(inventory.getAllOwnedSkus());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }
        // With nothing to ask about, the method returns OK without calling the service.
        if (skus.isEmpty()) {
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "No items to ask details for.");
        }

        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = service.getSkuDetails(API_VERSION, mPackageName, ITEM_TYPE_INAPP, query);
        int response = details.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying prices of items).");
        }
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inventory.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Starts the Play purchase screen for sku. Its result must be handed to handleActivityResult,
     * which calls the listener; a purchase that cannot start calls the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            // extraData is handed to getBuyIntent unchanged.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mPackageName, sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // The request code and listener are stored only once a buy intent has been
                // obtained, and before the screen starts, so handleActivityResult can match the
                // result.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The operation flag stays set until handleActivityResult runs; any other
                // operation started meanwhile throws.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item " + sku + ".");
        } catch (IntentSender.SendIntentException e) {
            // Clearing the listener makes handleActivityResult ignore this request code; the
            // RemoteException path fails before any listener is stored.
            mPurchaseListener = null;
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the purchase intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase flow.");
        }
        // On these failure paths the operation ends here, and the listener is called synchronously
        // on the caller's thread.
        flagEndAsync();
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Ends the purchase flow started with this request code: checks the Play response and the
     * purchase's signature and calls the purchase listener.
     *
     * @return false when the result is not that of a purchase flow in progress.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for another request code, or arriving when no flow waits, are left to the
        // caller, and the running operation is not ended.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any check, so each purchase flow reports at most once.
        mPurchaseListener = null;

        IabResult result;
        GooglePurchase purchase = null;
        // The checks run in this order: null data, cancel, other result codes, Play's
        // RESPONSE_CODE, then the payload. For example, RESULT_OK with RESPONSE_CODE 1 gives a
        // result with code 1.
        if (data == null) {
            result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Null data in the purchase result.");
        } else if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_ERROR, "Unknown purchase result code " + resultCode + ".");
        } else if (data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK) != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK), "Problem purchasing item.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_UNKNOWN_ERROR, "The purchase result holds no purchase data or signature.");
            } else if (!verifyPurchase(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    purchase = new GooglePurchase(ITEM_TYPE_INAPP, purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse the purchase data.");
                }
            }
        }

        // The operation ends before the listener runs, so the listener may start the next one, for
        // example consumeAsync on the new purchase.
        flagEndAsync();
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Consumes the purchase on a background thread, so that its item can be bought again. */
    public void consumeAsync(final GooglePurchase purchase, final OnConsumeFinishedListener listener) {
        checkSetupDone("consume");
        flagStartAsync("consume");
        final IInAppBillingService service = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                // The token is checked on the background thread, so a missing token is still
                // reported through finishAsync on the main thread.
                String token = purchase.getToken();
                if (TextUtils.isEmpty(token)) {
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "The purchase of " + purchase.getSku() + " has no token.");
                } else {
                    try {
                        int response = service.consumePurchase(API_VERSION, mPackageName, token);
                        // Play's response code becomes the result code as it is, whether or not it
                        // is OK.
                        result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.getSku() + ".");
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku() + ".");
                    }
                }
                final IabResult finalResult = result;
                finishAsync(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /** On the main thread: ends the running operation, then calls its listener unless disposed. */
    private void finishAsync(final Runnable callListener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The operation ends even after dispose, but then the listener is skipped; ending
                // it first lets the listener start another operation.
                flagEndAsync();
                if (!mDisposed) {
                    callListener.run();
                }
            }
        });
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    protected synchronized boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    protected synchronized void flagStartAsync(String operation) {
        // Synchronized, so two threads cannot both pass this check and start operations together.
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    protected synchronized void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded and built again on each call. The Base64 here is
            // android.util.Base64, because the explicit import shadows the package's own Base64
            // class.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            bfgLog.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
