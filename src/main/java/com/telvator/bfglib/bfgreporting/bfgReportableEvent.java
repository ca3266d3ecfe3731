package com.telvator.bfglib.bfgreporting;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Collection;

/**
 * One reporting message with the address it is posted to. KPI events are kept when the queue is
 * full; the in-flight flag lives only while the app runs and is not stored with the queue.
 */
public class bfgReportableEvent {
    private bfgMTSWrapperParams mParams;
    private String mEndpoint;
    private boolean mIsKPI;
    /**
     * transient: Gson and Java serialization skip it, so a restored event always starts as not in
     * flight.
     */
    private transient boolean mInFlight;

    public bfgReportableEvent(bfgMTSWrapperParams params, String endpoint, boolean isKPI) {
        mParams = params;
        mEndpoint = endpoint;
        mIsKPI = isKPI;
    }

    /**
     * The body posted to MTS: the annotated fields of the params, with empty collections left out
     * by the wrapper's serializer.
     */
    public String toJsonString() {
        // Only @Expose fields are written, so an unannotated field is never sent. mParams doubles
        // as the Collection adapter, so it must be a type Gson accepts as an adapter.
        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .registerTypeHierarchyAdapter(Collection.class, mParams)
                .setExclusionStrategies(new bfgDeviceInfoExclusionStrat())
                .create();
        return gson.toJson(mParams);
    }

    public bfgMTSWrapperParams getParams() {
        return mParams;
    }

    public String getEndpoint() {
        return mEndpoint;
    }

    public boolean isKPI() {
        return mIsKPI;
    }

    public boolean isInFlight() {
        return mInFlight;
    }

    public void setInFlight(boolean inFlight) {
        mInFlight = inFlight;
    }
}
