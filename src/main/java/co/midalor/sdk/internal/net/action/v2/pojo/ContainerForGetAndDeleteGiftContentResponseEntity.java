package co.midalor.sdk.internal.net.action.v2.pojo;

import java.io.Serializable;

/**
 * The gift key attached to an external id.
 */
public class ContainerForGetAndDeleteGiftContentResponseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A public snake_case field, so the "gift_key" JSON key maps straight onto it.
     */
    public String gift_key;
}
