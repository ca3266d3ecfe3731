/*
 * Turns bfgRave's app-data-key requests into callback-style calls. A single private instance holds
 * one pending callback for select, one for fetch and a listener for state changes. Its inner
 * delegate, which is registered with bfgRave only in listenForStateChange, routes each result to
 * the matching callback. Select and fetch accept only one distinct callback at a time: while one
 * is pending, a different caller gets an immediate error and no request is sent.
 */
package com.telvator.bfglib.bfgreporting;

import co.midalor.sdk.RaveException;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.List;

public class bfgRaveAppDataKeys {
    private static final String TAG = bfgRaveAppDataKeys.class.getSimpleName();

    private static bfgRaveAppDataKeys sInstance = new bfgRaveAppDataKeys();
    /**
     * Key from the latest accepted select request, echoed back to its callback on success.
     */
    private String mCurrentAppDataKey;
    private RaveAppDataKeyDelegate mRaveAppDataKeyDelegate = new RaveAppDataKeyDelegate();
    private Callback mListenForStateChangeCallback = null;
    private Callback mSelectRaveAppDataKeyCallback = null;
    private Callback mFetchCurrentAppDataKeyCallback = null;

    public interface Callback {
        void onComplete(String appDataKey, String currentAppDataKey, List<String> unresolvedKeys, Exception error);
    }

    /**
     * Replaces any earlier listener. Passing null silences state notifications, but the delegate
     * stays registered.
     */
    public static synchronized void listenForStateChange(Callback callback) {
        sInstance.mListenForStateChangeCallback = callback;

        bfgRave.setRaveAppDataKeyDelegate(sInstance.mRaveAppDataKeyDelegate);
    }

    public static synchronized void selectRaveAppDataKey(String appDataKey, Callback callback) {
        if (!isValid(sInstance.mSelectRaveAppDataKeyCallback, callback)) {
            return;
        }

        sInstance.mSelectRaveAppDataKeyCallback = callback;
        // Stored before the request goes out so that the success callback can report which key was
        // selected.
        sInstance.mCurrentAppDataKey = appDataKey;

        bfgRave.selectRaveAppDataKey(appDataKey);
    }

    public static synchronized void fetchCurrentAppDataKey(Callback callback) {
        if (!isValid(sInstance.mFetchCurrentAppDataKeyCallback, callback)) {
            return;
        }

        sInstance.mFetchCurrentAppDataKeyCallback = callback;

        bfgRave.fetchCurrentAppDataKey();
    }

    private bfgRaveAppDataKeys() {
    }

    /**
     * Returns true when newCallback is non-null and either nothing is pending or that same
     * callback is pending. Passing the same callback again is allowed and simply reissues the
     * request. A different callback gets an UnsupportedOperationException through onComplete and
     * is not stored, while a null callback is only logged.
     */
    private static boolean isValid(Callback priorCallback, Callback newCallback) {
        if (newCallback == null) {
            bfgLog.w(TAG, "Required callback was not defined");
            return false;
        }

        if (priorCallback != null && newCallback != priorCallback) {
            newCallback.onComplete(null, null, null, new UnsupportedOperationException("Prior processing has not completed yet"));

            return false;
        }

        return true;
    }

    /**
     * Unlike the static entry points, these methods are not synchronized, and they read and clear
     * the outer fields directly.
     */
    private class RaveAppDataKeyDelegate implements bfgRaveAppDataKeyDelegate {
        @Override
        public void bfgRaveAppDataKeyDidChange(String appDataKey, String currentAppDataKey) {
            if (mListenForStateChangeCallback != null) {
                mListenForStateChangeCallback.onComplete(appDataKey, currentAppDataKey, null, null);
            }
        }

        @Override
        public void bfgRaveAppDataKeyDidReturnUnresolvedKeys(List<String> keys, String currentAppDataKey) {
            if (mListenForStateChangeCallback != null) {
                mListenForStateChangeCallback.onComplete(null, currentAppDataKey, keys, null);
            }
        }

        @Override
        public void bfgRaveFetchCurrentAppDataKeyDidSucceed(String currentAppDataKey) {
            if (mFetchCurrentAppDataKeyCallback != null) {
                Callback callback = mFetchCurrentAppDataKeyCallback;
                // Clearing the callback before it fires is what lets the next fetch request through
                // isValid, including one started from within the callback.
                mFetchCurrentAppDataKeyCallback = null;
                callback.onComplete(currentAppDataKey, null, null, null);
            }
        }

        @Override
        public void bfgRaveFetchCurrentAppDataKeyDidFailWithError(RaveException error) {
            if (mFetchCurrentAppDataKeyCallback != null) {
                Callback callback = mFetchCurrentAppDataKeyCallback;
                mFetchCurrentAppDataKeyCallback = null;
                callback.onComplete(null, null, null, error);
            }
        }

        @Override
        public void bfgRaveSelectAppDataKeyDidSucceed() {
            if (mSelectRaveAppDataKeyCallback != null) {
                // The callback fires before it is cleared, so a select started from inside it with
                // a different callback is rejected by isValid, while reusing the same callback is
                // accepted.
                mSelectRaveAppDataKeyCallback.onComplete(mCurrentAppDataKey, null, null, null);
                mSelectRaveAppDataKeyCallback = null;
            }
        }

        @Override
        public void bfgRaveSelectAppDataKeyDidFailWithError(RaveException error) {
            if (mSelectRaveAppDataKeyCallback != null) {
                mSelectRaveAppDataKeyCallback.onComplete(null, null, null, error);
                mSelectRaveAppDataKeyCallback = null;
            }
        }
    }
}
