/*
 * Builds the envelope for one reporting event, whose public fields become JSON keys through Gson's
 * annotations. populateWithDefaultValues fills the app, device, locale, identity and session
 * fields from shared singletons and settings, and setParams attaches the event-specific payload
 * under "data". The class also serves as a Gson serializer for collections, writing each element
 * through the serialization context. populateWithDefaultValues overwrites every field it touches,
 * so any custom eventId or msgPayloadVersion must be set after calling it.
 */
package com.telvator.bfglib.bfgreporting;

import android.text.TextUtils;

import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Locale;
import java.util.UUID;

public class bfgMTSWrapperParams
        implements JsonSerializer<Collection<?>>
{
    /**
     * Event-specific payload, which populateWithDefaultValues never touches; it is set through
     * setParams or by direct assignment.
     */
    @Expose
    @SerializedName("data")
    public bfgStandardParams data;
    @Expose
    @SerializedName("appName")
    public String appName;
    @Expose
    @SerializedName("msgPayloadVersion")
    public Integer msgPayloadVersion;
    @Expose
    @SerializedName("eventType")
    public String eventType;
    @Expose
    @SerializedName("eventId")
    public String eventId;
    @Expose
    @SerializedName("environment")
    public String environment;
    /**
     * No method shown here assigns this, so it keeps whatever a caller puts in it.
     */
    @Expose
    @SerializedName("ip")
    public String ip;
    @Expose
    @SerializedName("appVersion")
    public String appVersion;
    @Expose
    @SerializedName("appBuildVersion")
    public String appBuildVersion;
    @Expose
    @SerializedName("countryCode")
    public String countryCode;
    @Expose
    @SerializedName("clientTimezoneOffset")
    public Integer clientTimezoneOffset;
    @Expose
    @SerializedName("languageCode")
    public String languageCode;
    @Expose
    @SerializedName("raveId")
    public String raveId;
    @Expose
    @SerializedName("appUserId")
    public Long appUserId;
    @Expose
    @SerializedName("bfgudid")
    public String bfgudid;
    @Expose
    @SerializedName("platform")
    public String platform;
    @Expose
    @SerializedName("bfgSdkVersion")
    public String bfgSdkVersion;
    @Expose
    @SerializedName("clientEventId")
    public String clientEventId;
    @Expose
    @SerializedName("timestampClient")
    public Long timestampClient;
    @Expose
    @SerializedName("sessionId")
    public String sessionId;
    @Expose
    @SerializedName("playSessionId")
    public String playSessionId;

    public void populateWithDefaultValues()
    {
        environment = bfgReporting.sharedInstance().getMTSEnvironment();

        appName = bfgUtils.getAppName();
        clientTimezoneOffset = bfgUtils.getCurrentGMTOffset();

        // The adjusted clock is truncated to whole seconds, so 1,699,999 ms gives 1699.
        long timestampAdjustedMs = bfgTimeManager.adjustedNowMs();
        timestampClient = Long.valueOf(timestampAdjustedMs / 1000L);
        appVersion = bfgUtils.getAppVersionName();
        appBuildVersion = bfgUtils.getAppVersionCode();
        // The default Locale reports an empty string when it has no country.
        countryCode = Locale.getDefault().getCountry();
        languageCode = bfgUtils.userPreferredLanguage();

        // Renders the library version constant as zero-padded lowercase hex of at least eight
        // digits, so a value of 255 would give "000000ff".
        bfgSdkVersion = String.format("%08x", new Object[]{Integer.valueOf(bfgLibPrefix.BFGLIB_VERSION_CURRENT)});
        platform = "android";
        // A new random UUID is made on every call, so populating the same object twice gives the
        // event a new client id.
        clientEventId = UUID.randomUUID().toString();

        bfgudid = bfgUtils.bfgUDID();
        raveId = bfgRaveInternal.sharedInstance().raveId();
        // A null or empty id is replaced with a fixed constant string, so the field is never
        // blank.
        if (TextUtils.isEmpty(raveId)) {
            raveId = "00000000000000000000000000000000";
        }
        appUserId = bfgUtils.uid();

        // Falls back to an empty string when no session id has been stored.
        this.sessionId = bfgSettings.getString("session_id", "");
        this.playSessionId = ((bfgManagerInternal) bfgManagerInternal.sharedInstance()).playSessionId;

        // These are defaults that callers override after this method returns.
        msgPayloadVersion = Integer.valueOf(0);
        eventId = "";
    }

    /**
     * Returns null instead of an empty array for a null or empty collection. Otherwise each
     * element goes through the context, so adapters registered for the element types still apply.
     */
    @Override
    public JsonElement serialize(Collection<?> collection, Type typeofSrc, JsonSerializationContext context)
    {
        if ((collection == null) || (collection.isEmpty())) {
            return null;
        }
        JsonArray array = new JsonArray();
        for (Object child : collection) {
            array.add(context.serialize(child));
        }
        return array;
    }

    public void setParams(bfgStandardParams params) {
        data = params;
    }
}
