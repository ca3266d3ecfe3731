// Stand-in for the Tune (HasOffers) attribution SDK: com.tune.TuneEvent.
package com.tune;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.List;

public class TuneEvent {

    private final String eventName;
    private double revenue;
    private String currencyCode;
    private String advertiserRefId;
    private String attribute1;
    private String attribute2;
    private String attribute3;
    private Date date1;
    private List<TuneEventItem> eventItems;

    public TuneEvent(String eventName) {
        this.eventName = eventName;
    }

    public TuneEvent withRevenue(double revenue) {
        this.revenue = revenue;
        return this;
    }

    public TuneEvent withCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    public TuneEvent withAdvertiserRefId(String advertiserRefId) {
        this.advertiserRefId = advertiserRefId;
        return this;
    }

    public TuneEvent withAttribute1(String value) {
        this.attribute1 = value;
        return this;
    }

    public TuneEvent withAttribute2(String value) {
        this.attribute2 = value;
        return this;
    }

    public TuneEvent withAttribute3(String value) {
        this.attribute3 = value;
        return this;
    }

    public TuneEvent withDate1(Date date) {
        this.date1 = date;
        return this;
    }

    public TuneEvent withEventItems(List<TuneEventItem> items) {
        this.eventItems = items;
        return this;
    }

    String getAdvertiserRefId() {
        return advertiserRefId;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject()
                .put("name", eventName)
                .put("revenue", revenue)
                .putOpt("currency_code", currencyCode)
                .putOpt("advertiser_ref_id", advertiserRefId)
                .putOpt("attribute_sub1", attribute1)
                .putOpt("attribute_sub2", attribute2)
                .putOpt("attribute_sub3", attribute3);
        if (date1 != null) {
            json.put("date1", date1.getTime() / 1000);
        }
        if (eventItems != null) {
            JSONArray items = new JSONArray();
            for (TuneEventItem item : eventItems) {
                items.put(item.toJson());
            }
            json.put("event_items", items);
        }
        return json;
    }
}
