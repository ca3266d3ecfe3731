package co.midalor.sdk.core;

/**
 * Decides whether the current user is merged into a conflicting user.
 */
public interface RaveMergePolicy {

    public interface RaveMergeDecisionListener {
        public void mergeDecision(boolean shouldMerge);
    }

    /**
     * The decision comes through the listener, so it may arrive later.
     */
    public void makeUserMergeDecision(RaveMergeUser targetUser, RaveMergeDecisionListener listener);
}
