/*
 * Describes one transition of a scenario: its type, the overlay ids it goes from and to, and store
 * data for a trigger URL and a SKU. The type string drives all three checks.
 * conformsToRequirements accepts only the ten known type constants and then requires a non-empty
 * id and immutableId. isTracked is true for the same ten types, and triggersPayload is true for
 * all of them except SCENARIO_START and HARD_CLOSE. Each check switches on type, so type must be
 * non-null before any of them is called.
 */
package com.telvator.bfglib.bfgInterstitials.params;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class bfgInterstitialTransitionParam extends bfgParam {

    /**
     * Values that the type field is compared against; a match must be exact, case included.
     */
    public final static String TRANSITION_TYPE_SCENARIO_START = "SCENARIO_START";
    public final static String TRANSITION_TYPE_OPEN_APPSTORE= "OPEN_APPSTORE";
    public final static String TRANSITION_TYPE_OPEN_DEEPLINK = "OPEN_DEEPLINK";
    public final static String TRANSITION_TYPE_OPEN_REFERRAL_URL = "OPEN_REFERRAL_URL";
    public final static String TRANSITION_TYPE_OPEN_EXTERNAL_URL = "OPEN_EXTERNAL_URL";
    public final static String TRANSITION_TYPE_OPEN_INTERNAL_URL= "OPEN_INTERNAL_URL";
    public final static String TRANSITION_TYPE_OPEN_SURVEY= "OPEN_SURVEY";
    public final static String TRANSITION_TYPE_TRIGGER_OVERLAY = "TRIGGER_OVERLAY";
    public final static String TRANSITION_TYPE_TRIGGER_PURCHASE = "TRIGGER_PURCHASE";
    public final static String TRANSITION_TYPE_HARD_CLOSE = "HARD_CLOSE";

    @Expose
    @SerializedName("id")
    public String id;
    @Expose
    @SerializedName("immutableId")
    public String immutableId;
    @Expose
    @SerializedName("type")
    public String type;
    @Expose
    @SerializedName("fromOverlayId")
    public String fromOverlayId;
    @Expose
    @SerializedName("toOverlayId")
    public String toOverlayId;
    @Expose
    @SerializedName("triggerURL")
    public bfgInterstitialStoreParam triggerURL;
    @Expose
    @SerializedName("sku")
    public bfgInterstitialStoreParam sku;

    @Override
    public boolean conformsToRequirements() {
        boolean success = true;

        // A String switch compares with equals, so a lowercase "scenario_start" falls to default
        // and fails validation.
        switch (type) {
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_SCENARIO_START:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_APPSTORE:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_DEEPLINK:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_REFERRAL_URL:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_EXTERNAL_URL:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_INTERNAL_URL:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_SURVEY:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_TRIGGER_OVERLAY:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_TRIGGER_PURCHASE:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_HARD_CLOSE:
                break;
            default:
                success = false;
        }

        // A known type is not enough on its own: type OPEN_SURVEY with an empty immutableId still
        // returns false.
        return success &&
                id != null &&
                id.length() > 0 &&
                immutableId != null &&
                immutableId.length() > 0;
    }

    /**
     * Covers the same ten types that conformsToRequirements accepts, so any transition that passed
     * validation is tracked; an unknown type returns false.
     */
    public boolean isTracked() {
        switch (type) {
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_APPSTORE:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_DEEPLINK:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_REFERRAL_URL:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_EXTERNAL_URL:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_INTERNAL_URL:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_SURVEY:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_TRIGGER_OVERLAY:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_TRIGGER_PURCHASE:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_HARD_CLOSE:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_SCENARIO_START:
                return true;
            default:
                return false;
        }
    }

    /**
     * Leaves out SCENARIO_START and HARD_CLOSE: a HARD_CLOSE transition returns false here
     * although isTracked returns true for it.
     */
    public boolean triggersPayload() {
        switch (type) {
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_APPSTORE:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_DEEPLINK:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_REFERRAL_URL:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_EXTERNAL_URL:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_INTERNAL_URL:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_OPEN_SURVEY:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_TRIGGER_OVERLAY:
            case bfgInterstitialTransitionParam.TRANSITION_TYPE_TRIGGER_PURCHASE:
                return true;
            default:
                return false;
        }
    }
}
