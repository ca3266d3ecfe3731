package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveGiftType;
import co.midalor.sdk.internal.dao.GiftType;

/**
 * Thin wrapper around the stored gift type; its id is the server uuid, which the send and request
 * calls take.
 */
public class RaveGiftTypeImpl implements RaveGiftType {

    private GiftType daoGiftType;

    public RaveGiftTypeImpl(GiftType giftType) {
        this.daoGiftType = giftType;
    }

    @Override
    public String getId() {
        // Pass this uuid, not the name, to the send and request calls.
        return daoGiftType.getUuid();
    }

    @Override
    public String getName() {
        return daoGiftType.getName();
    }

    /**
     * A stored null counts as not allowed, for this and canRequest.
     */
    @Override
    public boolean canGift() {
        return Boolean.TRUE.equals(daoGiftType.getCanGift());
    }

    @Override
    public boolean canRequest() {
        return Boolean.TRUE.equals(daoGiftType.getCanRequest());
    }
}
