/*
 * Payload of GetGiftRequestsResponseEntity, a requests list of GiftRequest records; the getter
 * hands back the stored list itself, not a copy.
 */
package co.midalor.sdk.internal.net.action.v2.me.pojo;

import co.midalor.sdk.internal.dao.GiftRequest;

import java.io.Serializable;
import java.util.List;

public class ContainerForGetGiftRequestResponseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<GiftRequest> requests;

    public List<GiftRequest> getRequests() {
        return requests;
    }

    public void setRequests(List<GiftRequest> requests) {
        this.requests = requests;
    }
}
