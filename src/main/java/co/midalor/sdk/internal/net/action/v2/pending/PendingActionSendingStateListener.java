package co.midalor.sdk.internal.net.action.v2.pending;

/**
 * Told when the stored pending actions have all been sent.
 */
public interface PendingActionSendingStateListener {

    /**
     * The call carries no result, so a listener learns only that sending has ended.
     */
    void onFinishPendingActionsSendOperation();
}
