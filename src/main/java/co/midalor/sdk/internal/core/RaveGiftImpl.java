package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveGift;
import co.midalor.sdk.internal.dao.Gift;

/**
 * Thin wrapper around the stored gift; its id is the server uuid.
 */
public class RaveGiftImpl implements RaveGift {

    private Gift daoGift;

    public RaveGiftImpl(Gift gift) {
        this.daoGift = gift;
    }

    @Override
    public String getGiftId() {
        // The id is the stored uuid, the id the server uses.
        return daoGift.getUuid();
    }
}
