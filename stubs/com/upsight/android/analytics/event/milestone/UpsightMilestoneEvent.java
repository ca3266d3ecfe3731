// Stand-in for the Upsight Android SDK: com.upsight.android.analytics.event.milestone.UpsightMilestoneEvent.
// A milestone is reported to the marketing server, which would answer with billboard content;
// that server is not reachable here, so no billboard ever gets content.
package com.upsight.android.analytics.event.milestone;

import com.upsight.android.UpsightContext;

public final class UpsightMilestoneEvent {

    public static final class Builder {
        Builder() {
        }

        public UpsightMilestoneEvent record(UpsightContext upsight) {
            return new UpsightMilestoneEvent();
        }
    }

    private UpsightMilestoneEvent() {
    }

    public static Builder createBuilder(String scope) {
        return new Builder();
    }
}
