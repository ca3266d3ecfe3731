package co.midalor.sdk.core;

/**
 * A kind of gift defined for this application.
 */
public interface RaveGiftType {

    public String getId();

    public String getName();

    public boolean canGift();

    public boolean canRequest();
}
