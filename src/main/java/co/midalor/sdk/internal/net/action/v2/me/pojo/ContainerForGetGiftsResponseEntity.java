/*
 * Payload of GetGiftsResponseEntity, a gifts list of Gift records behind a plain getter and
 * setter, null until set.
 */
package co.midalor.sdk.internal.net.action.v2.me.pojo;

import co.midalor.sdk.internal.dao.Gift;

import java.io.Serializable;
import java.util.List;

public class ContainerForGetGiftsResponseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Gift> gifts;

    public List<Gift> getGifts() {
        return gifts;
    }

    public void setGifts(List<Gift> gifts) {
        this.gifts = gifts;
    }
}
