package co.midalor.sdk.core;

/**
 * A request from another user for a gift.
 */
public interface RaveGiftRequest {

    public String getRequestId();
}
