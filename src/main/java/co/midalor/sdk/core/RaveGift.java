package co.midalor.sdk.core;

/**
 * A gift received by the current user.
 */
public interface RaveGift {

    public String getGiftId();
}
