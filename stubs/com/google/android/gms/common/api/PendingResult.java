// Stand-in for Google Play services (common.api): com.google.android.gms.common.api.PendingResult.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** A result already known when it is made; it is handed to the callback on the main thread. */
public final class PendingResult<R> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
