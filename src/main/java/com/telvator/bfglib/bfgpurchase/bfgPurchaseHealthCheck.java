/*
 * Checks the purchase backend with one server round-trip and records a time string that the server
 * returns. sendHealthCheckRequest builds a URL ending in a random client seed and queues a Volley
 * string request. Its listener pulls "result" from the JSON reply, Base64-decodes it, decrypts it
 * with bfgCrypto, and hands the text to parseResponse, which accepts it only if it echoes the same
 * seed. Every path ends by posting HEALTH_CHECK_FAILED or HEALTH_CHECK_SUCCEEDED. On success, the
 * time is stored in static mEpochTime for getEpochTime.
 */
package com.telvator.bfglib.bfgpurchase;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgConsts;
import com.telvator.bfglib.bfgLibPrefix;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

import org.json.JSONObject;

public class bfgPurchaseHealthCheck
{
	/**
	 * Holds the raw "result" string of the latest reply. It is written from the listener before
	 * decoding.
	 */
	private String mResponseData;
	private static bfgPurchaseHealthCheck sInstance;
	/**
	 * -1 means no seed yet. Once generated, the seed is static and reused by every later request
	 * in the process.
	 */
	private static int mClientSeed = -1;
	/**
	 * Empty until a check succeeds. Every parseResponse notification carries it, including FAILED
	 * ones, which therefore carry the last successful value.
	 */
	private static String mEpochTime = "";
	private static final SecureRandom sSeedRandom = new SecureRandom();

	public static final String NOTIFICATION_HEALTH_CHECK_FAILED = "NOTIFICATION_HEALTH_CHECK_FAILED";
	public static final String NOTIFICATION_HEALTH_CHECK_SUCCEEDED = "NOTIFICATION_HEALTH_CHECK_SUCCEEDED";

	private static final String TAG = "bfgPurchaseHealthCheck";

	private bfgPurchaseHealthCheck() {
	}

	/**
	 * Lazily creates one shared instance. Synchronization stops two first callers from each
	 * creating one.
	 */
	public static synchronized bfgPurchaseHealthCheck sharedInstance() {
		if (sInstance == null)
			sInstance = new bfgPurchaseHealthCheck();
		return sInstance;
	}

	private void generateClientSeed() {
		// The seed is only generated once, so the echo check in parseResponse always compares
		// against the same number that went into the URL.
		if (mClientSeed == -1)
        {
            // Client-generated seed in the range 1 - 1001
            mClientSeed = sSeedRandom.nextInt(1001) + 1;
        }
	}

	public void sendHealthCheckRequest() {
		generateClientSeed();
		bfgLog.debug(TAG, "Generated the Client Seed: " + mClientSeed);
		Response.Listener<String> listener =
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObj = new JSONObject(response);
							// A missing key throws JSONException, and a non-string value throws
							// ClassCastException. The catch turns both into a FAILED notification.
							mResponseData = (String) jsonObj.get("result");
						} catch (Exception e) {
							bfgLog.e(TAG, "Error creating JSON object from response" + response);
							if (NSNotificationCenter.defaultCenter() != null) {
								NSNotificationCenter.defaultCenter().postNotification(
										NSNotification.notificationWithName(NOTIFICATION_HEALTH_CHECK_FAILED, null), 0L);
							}
							return;
						}

						byte[] decoded;
						try
						{
							// Malformed Base64 throws IllegalArgumentException and a null input
							// throws NullPointerException. Each posts FAILED and stops.
							decoded = android.util.Base64.decode(mResponseData, android.util.Base64.DEFAULT);
						}
						catch (IllegalArgumentException e)
						{
							bfgLog.w(TAG, "illegal argument in response: " + mResponseData);
							if (NSNotificationCenter.defaultCenter() != null) {
								NSNotificationCenter.defaultCenter().postNotification(
										NSNotification.notificationWithName(NOTIFICATION_HEALTH_CHECK_FAILED, null), 0L);
							}
							return;
						}
						catch (NullPointerException e)
						{
							bfgLog.w(TAG, "null response.");
							if (NSNotificationCenter.defaultCenter() != null) {
								NSNotificationCenter.defaultCenter().postNotification(
										NSNotification.notificationWithName(NOTIFICATION_HEALTH_CHECK_FAILED, null), 0L);
							}
							return;
						}

						bfgCrypto crypto = new bfgCrypto();
						// The password is built by genHealthCheck from bfgConsts.CONST_BYTE_KEY. A
						// null result from decryption falls through to the empty check below.
						byte[] decrypted = bfgCrypto.decryptData(decoded, new String(crypto.genHealthCheck(bfgConsts.CONST_BYTE_KEY, bfgConsts.CONST_BYTE_KEY, bfgConsts.CONST_BYTE_KEY)).toCharArray());
						String decryptedResponse = null;
						if (null == decrypted) {
							bfgLog.d(TAG, "bfgCrypto.decryptData returned NULL data.");
						} else {
							try {
								decryptedResponse = new String(decrypted, "UTF-8");
							} catch (UnsupportedEncodingException e) {
								bfgLog.debug(TAG, "response failed to parse with error: " + e);
							}
						}
						// TextUtils.isEmpty treats null and "" alike, so failed decryption and an
						// empty plaintext both post FAILED.
						if (!TextUtils.isEmpty(decryptedResponse)) {
							parseResponse(decryptedResponse);
						} else {
							if (NSNotificationCenter.defaultCenter() != null) {
								NSNotificationCenter.defaultCenter().postNotification(
										NSNotification.notificationWithName(NOTIFICATION_HEALTH_CHECK_FAILED, null), 0L);
							}
						}
					}
				};
		Response.ErrorListener errorListener =
				new Response.ErrorListener(){
					@Override
					public void onErrorResponse(VolleyError error) {
						// Any network error or timeout posts FAILED before logging.
						if (NSNotificationCenter.defaultCenter() != null) {
							NSNotificationCenter.defaultCenter().postNotification(
									NSNotification.notificationWithName(NOTIFICATION_HEALTH_CHECK_FAILED, null), 0L);
						}
						bfgLog.debug(TAG, "connection didFailWithError: " + error.toString());
					}
				};
		StringRequest request = new StringRequest(createHealthCheckURL(mClientSeed), listener, errorListener);
		// The arguments are a 3000 ms timeout, 0 retries and a backoff multiplier of 1.0, so the
		// request gets one attempt of about three seconds.
		request.setRetryPolicy(new DefaultRetryPolicy(3000, 0, 1.0f));

		// This needs a top-most view controller to exist. Only its application context is handed
		// to the request queue.
		Context context = bfgManager.sharedInstance().getTopMostViewController().getApplicationContext();
		bfgVolley.getInstance(context).addToRequestQueue(request);
	}

	public String getEpochTime() {
		return mEpochTime;
	}

	private void parseResponse(String response)
	{
		// The result counts as failed unless a matching seed clears it.
		boolean resultIsDirty = true;

		//the format will be %u:%u (clientSeed:epochTime)
		String[] serverSeedAndTimeArray = response.split(":");
		// For example, "57:1234" splits into "57" and "1234". If mClientSeed is 57, mEpochTime
		// becomes "1234" and SUCCEEDED is posted. A reply with no colon stays failed, and a
		// non-numeric first field makes Integer.parseInt throw NumberFormatException, which this
		// method does not catch.
		if (serverSeedAndTimeArray.length > 1)
		{
			int clientSeed = Integer.parseInt(serverSeedAndTimeArray[0]);
			if (mClientSeed == clientSeed)
			{
				mEpochTime = serverSeedAndTimeArray[1];
				resultIsDirty = false;
			}
		}
		if (resultIsDirty)
		{
			bfgLog.debug(TAG, "Health check failed");
		}

		if (NSNotificationCenter.defaultCenter() != null) {
			String notificationName = (resultIsDirty) ? NOTIFICATION_HEALTH_CHECK_FAILED : NOTIFICATION_HEALTH_CHECK_SUCCEEDED;
			NSNotificationCenter.defaultCenter().postNotification(
					NSNotification.notificationWithName(notificationName, mEpochTime), 0L);
		}
	}

	private String createHealthCheckURL(int seed) {
			// The URL is the purchase_serverdomain setting, then "/purchase/serviceCheck/v1/",
			// then the lowercased store name, app identifier, library version, OS release and
			// seed, separated by slashes. The version is zero-padded hex, so 0x10203 becomes
			// "00010203". bfgPurchase.sInstance must already be initialized.
			return String.format("%s%s%s%s/%s/%s/%s/%s",
					bfgSettings.getString("purchase_serverdomain", "https://store-backend.example"),
					"/purchase",
					"/serviceCheck/v1/",
					bfgPurchase.sInstance.getAppstoreName().toLowerCase(),
					bfgUtils.getAppIdentifier(),
					String.format("%08x", bfgLibPrefix.BFGLIB_VERSION_CURRENT),
					Build.VERSION.RELEASE,
					seed);
	}
}
