package co.midalor.sdk.internal.core;

import co.midalor.sdk.core.RaveGiftRequest;
import co.midalor.sdk.internal.dao.GiftRequest;

/**
 * Thin wrapper around the stored gift request; its id is the server uuid.
 */
public class RaveGiftRequestImpl implements RaveGiftRequest {

    private GiftRequest daoGiftRequest;

    public RaveGiftRequestImpl(GiftRequest giftRequest) {
        this.daoGiftRequest = giftRequest;
    }

    @Override
    public String getRequestId() {
        // The id is the stored uuid, the id the server uses for the request.
        return daoGiftRequest.getUuid();
    }
}
