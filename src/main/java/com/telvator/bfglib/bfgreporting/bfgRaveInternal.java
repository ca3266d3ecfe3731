/*
 * Singleton extension of bfgRave with identity helpers. It reads the volatile Rave id and
 * remembers the first value seen before the SDK is initialized. It also reads the current user's
 * third-party id, keeps a modal-showing flag that suppresses placements, and queues listeners that
 * wait until currentRaveId becomes non-null. The queue is flushed on each login status change.
 */
package com.telvator.bfglib.bfgreporting;

import co.midalor.sdk.RaveException;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.login.RaveLoginStatusListener;

import com.telvator.bfglib.bfgPlacementsInternal;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.List;

public class bfgRaveInternal
        extends bfgRave
{
    private static final String TAG = "bfgRaveInternal";
    public static final String BFG_RAVE_ID_CHANGED = "RaveIdChanged";
    public static final String DEFAULT_RAVE_ID = "00000000000000000000000000000000";
    /**
     * Holds the first id read by raveId while the SDK was uninitialized; it stays set until
     * clearVolatileId.
     */
    protected String mVolatileRaveId = null;
    private static bfgRaveInternal sInstance = null;

    private List<RaveIdListener> mRaveIdListeners = new ArrayList<>();
    private boolean mIsShowingRaveModal = false;

    public static abstract interface RaveIdListener
    {
        public abstract void onComplete(String paramString);
    }

    private bfgRaveInternal()
    {
    }

    public static synchronized bfgRaveInternal sharedInstance()
    {
        if (sInstance == null) {
            sInstance = new bfgRaveInternal();
        }
        return sInstance;
    }

    /**
     * A RuntimeException from the SDK is logged and yields null. A null read is also stored, which
     * leaves the slot open for a later capture.
     */
    public String raveId()
    {
        String raveId = null;
        try
        {
            raveId = MidaLor.getVolatileRaveId();
        }
        catch (RuntimeException error)
        {
            bfgLog.e("bfgRaveInternal", "Got a run time exception getting the volatile Rave Id", error);
        }
        if ((!MidaLor.isInitialized()) && (this.mVolatileRaveId == null)) {
            this.mVolatileRaveId = raveId;
        }
        return raveId;
    }

    public String hmid()
    {
        String hmid = null;
        // Returns null unless the SDK is initialized and a current user exists.
        if ((bfgRave.sharedInstance().isRaveInitialized()) && (MidaLor.getCurrentUser() != null)) {
            hmid = MidaLor.getCurrentUser().getThirdPartyId();
        }
        return hmid;
    }

    public String getVolatileRaveId()
    {
        return this.mVolatileRaveId;
    }

    public void clearVolatileId()
    {
        this.mVolatileRaveId = null;
    }

    public boolean showingRaveModal()
    {
        return this.mIsShowingRaveModal;
    }

    public void setShowingRaveModal(boolean isShowingRaveModal)
    {
        this.mIsShowingRaveModal = isShowingRaveModal;
        // Keeps placement suppression in step with the flag, so placements stay suppressed while a
        // modal is showing.
        bfgPlacementsInternal.sharedInstance().setSuppressPlacement(this.mIsShowingRaveModal);
    }

    /**
     * A null listener is ignored. When no id is known yet, the listener is queued, and adding it
     * twice means it will be called twice.
     */
    public void waitForRaveId(RaveIdListener listener)
    {
        if (listener == null) {
            return;
        }
        String lastGoodRaveId = bfgRave.sharedInstance().currentRaveId();
        if (lastGoodRaveId != null) {
            listener.onComplete(lastGoodRaveId);
        } else {
            this.mRaveIdListeners.add(listener);
        }
    }

    protected void removeWaitingListenersOnComplete()
    {
        String lastGoodRaveId = bfgRave.sharedInstance().currentRaveId();
        // While the id is still null, queued listeners stay in place until the next login status
        // change.
        if (lastGoodRaveId != null)
        {
            for (RaveIdListener listener : this.mRaveIdListeners) {
                listener.onComplete(lastGoodRaveId);
            }
            this.mRaveIdListeners.clear();
        }
    }

    @Override
    public void onLoginStatusChanged(RaveLoginStatusListener.RaveLoginStatus status, RaveException exception)
    {
        // The base handling runs first, so the queue check sees whatever state that handling
        // leaves.
        super.onLoginStatusChanged(status, exception);

        removeWaitingListenersOnComplete();
    }
}
