package co.midalor.sdk.internal.net.action.v2.me.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * The Facebook and Google+ ids a gift was sent to.
 */
public class ContainerForSendExternalGiftResponseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null when the response omits that list.
     */
    public List<String> facebook_uids;

    public List<String> gplus_uids;
}
