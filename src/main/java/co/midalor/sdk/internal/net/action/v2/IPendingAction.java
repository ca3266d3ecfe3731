package co.midalor.sdk.internal.net.action.v2;

/**
 * Marks an action that is stored and sent again later when it cannot be sent now.
 */
public interface IPendingAction {
}
