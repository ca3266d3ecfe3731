/*
 * Builds and reports a per-device identity record. A call to sendDeviceInfoParameters, or a Rave
 * ID change notification, starts a background thread that reads the Google advertising ID. Back on
 * the UI thread it falls back to the Amazon settings when that ID is empty, then calls
 * finishUpdateData. That step rebuilds the shared mDeviceServiceData map, compares it with the
 * copy kept on the "deviceservices.pb" pasteboard and resolves a numeric user ID. Only when
 * something differs or a resend is pending does it store the map and post device info to the
 * server; the unchanged, skipped, success and error outcomes each post BFUDID_NOTIFICATION_UPDATED
 * with false.
 */
package com.telvator.bfglib;

import android.content.ContentResolver;
import android.provider.Settings;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.telvator.bfglib.bfgnetworking.bfgPostRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgreporting.bfgDeviceInfoParams;
import com.telvator.bfglib.bfgreporting.bfgRaveInternal;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.UUID;

public class bfgUDIDManager
{
	public static final String BFUDID_NOTIFICATION_UPDATED = "BFUDID_NOTIFICATION_UPDATED";
	public static final String DEVICE_SERVICES_GOOGLE_ADVERTISING_ID = "GoogleAdvertisingID";
	public static final String DEVICE_SERVICES_AMAZON_ADVERTISING_ID = "AmazonAdvertisingID";
	private static final String DEVICE_SERVICES_BFGUDID = "BFGUDID";
	private static final String DEVICE_SERVICES_ANDROID_ID = "AndroidID";
	private static final String DEVICE_SERVICES_RAVE_ID = "RaveID";
	private static final String DEVICE_SERVICES_PASTEBOARD = "deviceservices.pb";
	private static final String DEVICE_SERVICES_AMAZON_ADVERTISING_ENABLED = "amazonAdvertisingEnabled";
	private static final String DEVICE_SERVICES_GOOGLE_ADVERTISING_ENABLED = "googleAdvertisingEnabled";
	/**
	 * Settings flag that forces a resend. It defaults to true, is set true before each send and is
	 * set false only after a successful server response, so a failed post is retried on the next
	 * update even if nothing changed.
	 */
	private static final String SETTINGS_RESEND_KEY = "settingsResendKey";
	
	/* Generated UIDs are at least 20 billion and below
	 * 600.85 billion, so they always fit in a long.
	 */
	private static final long STARTING_UID = 20000000000l;
	private static final long MAX_UID = 600851475143l;

	private static final String TAG = "bfgUDIDManager";

	private static bfgUDIDManager sSharedInstance = null;
	/**
	 * Together with mLastUpdatedDeviceInfo, this lets sendData skip a post whose JSON matches the
	 * last one sent.
	 */
	private boolean mInitialUpdateCompleted;
	private Hashtable<String, Object> mDeviceServiceData;
	private CharSequence mLastUpdatedDeviceInfo;
	
	private bfgUDIDManager()
	{
		
	}
	
	public static synchronized bfgUDIDManager sharedInstance()
	{
		if (sSharedInstance == null)
		{
			sSharedInstance = new bfgUDIDManager();
			// Registered only when the instance is first created, so the Rave ID observer is added
			// once per instance.
			NSNotificationCenter.defaultCenter().addObserver(sSharedInstance,"notification_rave_id_changed","RaveIdChanged", null);
		}
		
		return sSharedInstance;
	}
	
	public static synchronized void destroy()
	{
		if(sSharedInstance != null)
		{
			// Removes every observation this instance holds and drops the map; the instance itself
			// stays, so getDeviceServiceData returns null until the next update.
			NSNotificationCenter.defaultCenter().removeObserver(sSharedInstance);
			sSharedInstance.mDeviceServiceData = null;
		}
	}
	
	public Hashtable<String, Object> getDeviceServiceData() { return mDeviceServiceData; }
	
	public void sendDeviceInfoParameters()
	{
		// A result of 0 is treated as no connection; the update is still attempted below, and the
		// observer lets it run again once reachability changes.
		if (bfgReachability.reachabilityForInternetConnection() == 0)
		{
			// Register for network change notification so the update is fired again when network becomes available
			NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_changed",
					"BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
		}
		updateData();
	}
	
	public void notification_network_changed(NSNotification notification)
	{
		updateData();
		
		// Unregister from network change notifications, keeping the Rave ID observer
		NSNotificationCenter.defaultCenter().removeObserver(this);
		// removeObserver(this) above also cleared the Rave ID observation, so it has to be added
		// back here.
		NSNotificationCenter.defaultCenter().addObserver(this,"notification_rave_id_changed","RaveIdChanged", null);
	}
	
	public void notification_rave_id_changed(NSNotification notification)
	{
		sendDeviceInfoParameters();
	}
	
	private void updateData()
	{
		// The advertising ID lookup blocks, so it runs on its own thread; the result comes back
		// through the UI thread.
		new Thread(new GoogleAdvertisingIDRunnable()).start();
	}
	
	private void finishUpdateData(String advertisingId, boolean limitAdTracking, boolean isGoogleAdId)
	{
		updateLocalData(advertisingId, limitAdTracking, isGoogleAdId);
		Hashtable<String, Object> dsPasteboard = bfgUtils.getPasteboardItem(DEVICE_SERVICES_PASTEBOARD);
		Long userId = (Long) bfgSettings.getLong("UID", 0L);
		// UID goes into the map before the comparison because the pasteboard copy holds it too;
		// without it the two maps would never be equal.
		mDeviceServiceData.put("UID", userId);
		
		// The send is skipped only when a user ID is already stored, the rebuilt map equals the
		// pasteboard copy and the resend flag is false; the flag defaults to true, so with no
		// stored settings a send always happens.
		if(userId != 0 && mDeviceServiceData.equals(dsPasteboard) && !bfgSettings.getBoolean(SETTINGS_RESEND_KEY, true))
		{
			sendUpdateNotification(false); // Nothing changed
		}
		else
		{
			bfgLog.debug(TAG, "Updated Pasteboard before sending for deviceservices.pb = "
							+ mDeviceServiceData);
			
			Long pasteUID = null;
			if(dsPasteboard != null && !dsPasteboard.isEmpty())
			{
				pasteUID = (Long) dsPasteboard.get("UID");
			}
			// User ID priority: a nonzero stored setting, then the pasteboard's UID, then one
			// derived from the BFGUDID, which updateLocalData has just saved to settings.
			if(userId == 0 && pasteUID == null)
			{
				// No user id in the settings, and no user id in the DeviceServices pasteboard:
				// generate one from the stored BFGUDID
				userId = generateUID(bfgSettings.getString(DEVICE_SERVICES_BFGUDID, ""));
			}
			else if(userId == 0 && pasteUID != null)
			{
				// No user id in the settings, so use the one from the DeviceServices pasteboard
				userId = pasteUID;
			}
			((bfgManagerInternal)bfgManager.sharedInstance()).setUserID(userId);
			mDeviceServiceData.put("UID", userId);

			// remove extra pasteboard version keys
			mDeviceServiceData.remove("PB_VERSION_KEY");
			mDeviceServiceData.remove("PB_BASE_VERSION_KEY");
			bfgUtils.setPasteboardItem(DEVICE_SERVICES_PASTEBOARD, mDeviceServiceData);
			
			// We want to force a resend...as though we never missed the first time.
			bfgSettings.set(SETTINGS_RESEND_KEY, true);
			
			sendData();
		}
	}
	
	/**
	 * Example: a hashCode of 100 becomes 2,147,483,747 after the shift; that is below the modulus,
	 * so the remainder is unchanged, and being below 20 billion it gets STARTING_UID added, giving
	 * 22,147,483,747. The shifted value never exceeds 2^32 - 2, so the addition applies in every
	 * case and the same string always yields the same UID.
	 */
	private Long generateUID(String deviceIdentifier)
	{		
		// First we get the hashcode of the input string
		Long longHash = Long.valueOf(deviceIdentifier.hashCode());
		
		// Hashcodes range from -2^31 to 2^31 - 1; shift them to be non-negative
		longHash += Integer.MAX_VALUE;
		
		// Mod the result by 580,851,475,143, and add 20 billion
		// when the result is below the starting UID.
		Long hashValue = (Long) (longHash % (MAX_UID - STARTING_UID));
		hashValue += (hashValue >= STARTING_UID) ? 0L : STARTING_UID;
		
		return hashValue;
	}
	
	private void updateLocalData(String advertisingId, boolean limitAdTracking, boolean isGoogleAdId)
	{
		// The map is replaced rather than cleared, so entries from an earlier run, such as an
		// advertising ID no longer returned, do not carry over.
		mDeviceServiceData = new Hashtable<String, Object>();
		Hashtable<String, Object> dsPasteboard = bfgUtils.getPasteboardItem(DEVICE_SERVICES_PASTEBOARD);
		
		// BFGUDID source priority: the stored setting, then the pasteboard copy, then a SHA-1 of
		// the unique identifier plus "BFGUDID", then a SHA-1 of a random UUID; saving it to
		// settings below makes later runs reuse it.
		String deviceIdentifier = bfgSettings.getString(DEVICE_SERVICES_BFGUDID, null);
		if(deviceIdentifier == null)
		{
			if(dsPasteboard != null && dsPasteboard.get(DEVICE_SERVICES_BFGUDID) != null)
			{
				// Keep the existing so as to not lose your user identifier
				deviceIdentifier = (String) dsPasteboard.get(DEVICE_SERVICES_BFGUDID);
			}
			else
			{
				String droidID = bfgUtils.getUniqueIdentifier();
				if (droidID != null)
				{
					deviceIdentifier = SHA1EncodeString(droidID + DEVICE_SERVICES_BFGUDID); // create the new one
				}
				else
				{
					// No device identifier available; create one from a random UUID
					deviceIdentifier = SHA1EncodeString(UUID.randomUUID().toString());
				}
			}
		}
		mDeviceServiceData.put(DEVICE_SERVICES_BFGUDID, deviceIdentifier);
		bfgSettings.set(DEVICE_SERVICES_BFGUDID, deviceIdentifier);

		String unique = bfgUtils.getUniqueIdentifier();
		if (unique != null)
		{
			// The raw unique identifier is sent only as its SHA-1 hex digest.
			mDeviceServiceData.put(DEVICE_SERVICES_ANDROID_ID, SHA1EncodeString(unique));
		}
		String raveId = bfgRaveInternal.sharedInstance().raveId();
		if(TextUtils.isEmpty(raveId))
		{
			// An empty or null Rave ID is replaced by a fixed 32-character zero string, so the key
			// is always present in the map.
			raveId = "00000000000000000000000000000000";
		}
		mDeviceServiceData.put(DEVICE_SERVICES_RAVE_ID, raveId);
		
		// A null ID adds no advertising entries; the enabled flag is stored as 1 when tracking is
		// not limited and 0 when it is.
		if (advertisingId != null)
		{
			if(isGoogleAdId)
			{
				mDeviceServiceData.put(DEVICE_SERVICES_GOOGLE_ADVERTISING_ID, "" + advertisingId);
				mDeviceServiceData.put(DEVICE_SERVICES_GOOGLE_ADVERTISING_ENABLED, (!limitAdTracking) ? 1 : 0);
				bfgSettings.set(DEVICE_SERVICES_GOOGLE_ADVERTISING_ID, advertisingId);
				bfgSettings.set(DEVICE_SERVICES_GOOGLE_ADVERTISING_ENABLED, (!limitAdTracking) ? 1 : 0);
			}
			else
			{
				mDeviceServiceData.put(DEVICE_SERVICES_AMAZON_ADVERTISING_ID, advertisingId);
				mDeviceServiceData.put(DEVICE_SERVICES_AMAZON_ADVERTISING_ENABLED, (!limitAdTracking) ? 1 : 0);
				bfgSettings.set(DEVICE_SERVICES_AMAZON_ADVERTISING_ID, advertisingId);
				bfgSettings.set(DEVICE_SERVICES_AMAZON_ADVERTISING_ENABLED, (!limitAdTracking) ? 1 : 0);
			}
		}
	}

	private class GoogleAdvertisingIDRunnable implements Runnable
	{
		public void run()
		{
			String googleAID = null;
			// These defaults hold when there is no context, no info or any exception: no Google
			// ID, and tracking treated as limited.
			boolean isLimitAdTrackingEnabled = true;
	    	try
	    	{
	    		if (bfgManager.getBaseContext() != null)
	    		{
		    		AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(bfgManager.getBaseContext());
		    	    if (adInfo != null)
		    	    {
		    	    	googleAID = adInfo.getId();
		    	    	isLimitAdTrackingEnabled = adInfo.isLimitAdTrackingEnabled();
		    	    }
	    		}
	    	}
	    	catch (IllegalStateException e)
	    	{
		    	bfgLog.d(TAG, "Could not get AdvertisingIdClient.Info - IllegalStateException error.");
	    	}
	    	catch (GooglePlayServicesRepairableException e)
	    	{
		    	bfgLog.d(TAG, "Could not get AdvertisingIdClient.Info - GooglePlayServicesRepairableException error.");
	    	}
	    	catch (IOException e)
	    	{
		    	bfgLog.d(TAG, "Could not get AdvertisingIdClient.Info - IOException error.");
	    	}
	    	catch (GooglePlayServicesNotAvailableException e)
	    	{
		    	bfgLog.d(TAG, "Could not get AdvertisingIdClient.Info - GooglePlayServicesNotAvailableException error.");
	    	}
	    	catch (Exception e)
	    	{
		    	bfgLog.d(TAG, "Could not get AdvertisingIdClient.Info - generic exception: " + e.toString());
	    	}
	    	
	    	final String fGoogleAID = googleAID;
	    	final boolean fIsLimitAdTrackingEnabled = isLimitAdTrackingEnabled;

			// Run on UI thread incase things happen to be running in background
	    	bfgManager.getParentViewController().runOnUiThread(new Runnable()
			{
				public void run()
				{
					// An empty or null Google ID switches to the Amazon lookup, which itself calls
					// finishUpdateData, so both branches end there on the UI thread.
					if (TextUtils.isEmpty(fGoogleAID))
					{
						getAmazonAdvertisingId();
					}
					else
					{
				    	finishUpdateData(fGoogleAID, fIsLimitAdTrackingEnabled, true);
					}
				}
			});
		}
	}

	private void sendData()
	{
		bfgDeviceInfoParams params = new bfgDeviceInfoParams();
		
		// The JSON is compared case-insensitively with the last string sent, and it is built a
		// second time below as the request body.
		String paramString = params.toJsonString();
		
		// Was initial update completed? Does the device info match the last one sent?
		if (!TextUtils.isEmpty(mLastUpdatedDeviceInfo) && paramString.equalsIgnoreCase(mLastUpdatedDeviceInfo.toString()) && mInitialUpdateCompleted)
		{
			// No info has changed, notify that done updating
			bfgLog.d(TAG, "No device info update to report");
			sendUpdateNotification(false);
			return;
		}
		
		// update initial updating complete, last device info
		mInitialUpdateCompleted = true;
		// Both are set before the request finishes, so a second call with the same info while it
		// is in flight is skipped; onErrorResponse clears mInitialUpdateCompleted so the next call
		// sends again.
		mLastUpdatedDeviceInfo = paramString;
		
		String url	= bfgUtils.standardizePostURL("mts_serverdomain", "https://mobile.telvator.com",
				"VAR_SERVER/device/android/v1/VAR_BUNDLE_ID");
		
		bfgPostRequest queuedRequest = new bfgPostRequest(Request.Method.POST, url,
                                                          params.toJsonString(), new Response.Listener<String>()
		{
			
			@Override
			public void onResponse(String response)
			{
				// Response can be ignored from Device Info request
				bfgLog.debug(TAG, "onResponse: " + response);
				// Clearing the flag here, and only here, is what lets finishUpdateData later treat
				// an unchanged map as already sent.
				bfgSettings.set(SETTINGS_RESEND_KEY, false);
				sendUpdateNotification(false);
			}
			
		}, new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
		    	bfgLog.e(TAG, "Error sending request to device services: " + error.toString());
				sendUpdateNotification(false);
				mInitialUpdateCompleted = false;
			}
		});
		
		// Queue the request with our global request queue to be executed
		bfgVolley.getInstance(bfgManager.getBaseContext()).addToRequestQueue(queuedRequest);
	}
	
	/**
	 * Every caller passes false, so listeners receive the same payload whether or not data
	 * changed.
	 */
	private void sendUpdateNotification(final boolean isChanged)
	{
		bfgManager.postRunnable(new Runnable() {
			@Override
			public void run()
			{
				NSNotification notification = NSNotification.notificationWithName(BFUDID_NOTIFICATION_UPDATED, isChanged);
				NSNotificationCenter.defaultCenter().postNotification(notification, 0);
			}
		});
	}
	
		
	private void getAmazonAdvertisingId()
	{
		String amazonAID = "";
		int amazonLimitAdTrackingEnabled = 0;
		try
		{
			ContentResolver resolver = bfgManager.getBaseContext().getContentResolver();
			// getInt throws SettingNotFoundException when "limit_ad_tracking" is absent; the catch
			// then leaves amazonAID empty and tracking unlimited, since getString comes after it.
			if(Settings.Secure.getInt(resolver, "limit_ad_tracking") == 0)
				amazonLimitAdTrackingEnabled = 0;
			else
				amazonLimitAdTrackingEnabled = 1;
			
			amazonAID = Settings.Secure.getString(resolver, "advertising_id");
		}
		catch (Settings.SettingNotFoundException e) {}
		
		if(!TextUtils.isEmpty(amazonAID))
			bfgSettings.set(DEVICE_SERVICES_AMAZON_ADVERTISING_ID, amazonAID);
        // XOR with 1 inverts the flag: a limit of 1 stores enabled 0, and a limit of 0 stores 1.
        bfgSettings.set(DEVICE_SERVICES_AMAZON_ADVERTISING_ENABLED, 1 ^ amazonLimitAdTrackingEnabled);
		// amazonAID may be empty or null here; updateLocalData adds advertising entries only for a
		// non-null ID.
		finishUpdateData(amazonAID, (amazonLimitAdTrackingEnabled != 0), false);
	}
	
	private String SHA1EncodeString(String input)
	{
		if (input != null)
		{
			try
			{
				MessageDigest sha1 = MessageDigest.getInstance("SHA1");
				final byte[] sha1Bytes = input.getBytes("UTF-8");
				sha1.update(sha1Bytes, 0, sha1Bytes.length);
				byte[] sha1hash = sha1.digest();
				// Each of the 20 digest bytes prints as two lowercase hex digits; %x on a negative
				// byte adds 256 first, so -1 prints as "ff", giving a 40-character string.
				final String sha1Hex = String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x",
					sha1hash[0], sha1hash[1], sha1hash[2], sha1hash[3], sha1hash[4], sha1hash[5], sha1hash[6],
					sha1hash[7], sha1hash[8], sha1hash[9], sha1hash[10], sha1hash[11], sha1hash[12], sha1hash[13],
					sha1hash[14], sha1hash[15], sha1hash[16], sha1hash[17], sha1hash[18], sha1hash[19]);
				return sha1Hex;
			}
			catch (Exception e)
			{
				bfgLog.d(TAG, "SHA1EncodeString failed encoding");
			}
		}
		
		// Reached for null input or when hashing throws.
		return null;
	}
}
