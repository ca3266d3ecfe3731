// Stand-in for the Amazon In-App Purchasing SDK 2.x: com.amazon.device.iap.model.FulfillmentResult.
package com.amazon.device.iap.model;

/**
 * Only FULFILLED exists here; the SDK also has UNAVAILABLE.
 */
public enum FulfillmentResult {
    FULFILLED
}
