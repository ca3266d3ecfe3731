// Stand-in for the Tune (HasOffers) attribution SDK: com.tune.TuneEventItem.
package com.tune;

import org.json.JSONException;
import org.json.JSONObject;

public class TuneEventItem {

    private final String item;
    private String attribute1;

    public TuneEventItem(String itemName) {
        this.item = itemName;
    }

    public TuneEventItem withAttribute1(String attribute) {
        this.attribute1 = attribute;
        return this;
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("item", item).putOpt("attribute_sub1", attribute1);
    }
}
