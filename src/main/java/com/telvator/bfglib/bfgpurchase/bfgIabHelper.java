/*
 * Routes the three async store operations through runOrQueue. Under the object's lock it starts a
 * request at once when isAsyncInProgress is false, or appends it to mPending. flagEndAsync starts
 * the head of the queue under the same lock, and dispose empties the queue before the base
 * teardown.
 */
package com.telvator.bfglib.bfgpurchase;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * The IabHelper of bfgPurchaseGoogle. A request made while another operation runs waits in a queue
 * of the given size and starts when the running operation ends, in the order made; only a request
 * that finds the queue full throws IllegalStateException.
 */
public class bfgIabHelper extends IabHelper {
    /**
     * Most requests that may wait, not counting the running one: with 2, a third request made
     * while one runs throws.
     */
    private final int mQueueSize;
    private final Queue<Runnable> mPending = new LinkedList<Runnable>();

    public bfgIabHelper(Activity activity, String base64PublicKey, int queueSize) {
        super(activity, base64PublicKey);
        mQueueSize = queueSize;
    }

    @Override
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        runOrQueue(new Runnable() {
            @Override
            public void run() {
                // Calls the base method, because the overridden one would only pass the request to
                // runOrQueue again.
                bfgIabHelper.super.queryInventoryAsync(querySkuDetails, moreSkus, listener);
            }
        });
    }

    @Override
    public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode, final OnIabPurchaseFinishedListener listener, final String extraData) {
        runOrQueue(new Runnable() {
            @Override
            public void run() {
                bfgIabHelper.super.launchPurchaseFlow(act, sku, requestCode, listener, extraData);
            }
        });
    }

    @Override
    public void consumeAsync(final GooglePurchase purchase, final OnConsumeFinishedListener listener) {
        runOrQueue(new Runnable() {
            @Override
            public void run() {
                bfgIabHelper.super.consumeAsync(purchase, listener);
            }
        });
    }

    @Override
    public void dispose() {
        // Cleared under the lock, so a flagEndAsync running at the same time cannot start a
        // dropped request.
        synchronized (this) {
            mPending.clear();
        }
        super.dispose();
    }

    @Override
    protected void flagEndAsync() {
        synchronized (this) {
            super.flagEndAsync();
            Runnable next = mPending.poll();
            if (next != null) {
                // Started while the lock is held, so a request made meanwhile cannot get ahead of
                // the queue; the dequeued request calls the base method directly and is not
                // checked against the queue again.
                next.run();
            }
        }
    }

    private void runOrQueue(Runnable request) {
        synchronized (this) {
            if (isAsyncInProgress()) {
                if (mPending.size() >= mQueueSize) {
                    throw new IllegalStateException("IAB request queue is full (" + mQueueSize + " requests waiting).");
                }
                mPending.add(request);
                return;
            }
            request.run();
        }
    }
}
