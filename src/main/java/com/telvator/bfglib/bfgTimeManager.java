package com.telvator.bfglib;

import android.os.Build;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.telvator.bfglib.bfgnetworking.bfgVolley;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

// Retrieves the current date and time, as provided by the Big Fish CDN server
public class bfgTimeManager
{
	public static final String BFGDateTimeFormatStringRFC3339 = "yyyy-MM-dd'T'HH:mm:ssZZZ";
	
	private static bfgTimeManager sSharedInstance = new bfgTimeManager();
	public static bfgTimeManager sharedInstance()
	{
		return sSharedInstance;
	}
	
	private long mFirstLaunchDtmMs = Long.MIN_VALUE;
	private long mDeltaInMilliSeconds;
	private boolean mDidUpdateThisSession;
	private Date mServerTimeRequestStartDate;
	
	public static final String NOTIFICATION_DID_UPDATE = "NOTIFICATION_TIME_MANAGER_DID_UPDATE";
	public static final String NOTIFICATION_TIME_MANAGER_DELTA_KEY = "NOTIFICATION_TIME_MANAGER_DELTA_KEY";
	public static final String NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY = "NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY";
	public static final String HISTORY_KEY = "hist";
	public static final String HISTORY_EPOCH_KEY = "st";
	
	private static final String TAG = "bfgTimeManager";
	
	private static final String TIME_STAMP_SERVER_URL = "http://cdn-f2p.telvator.com/";
	private static final String DATE_FORMAT = "EEE',' dd MMM yyyy HH:mm:ss z";
	
	private static final long DELTA_SENSITIVITY_IN_MILLISECONDS = 0;
	
	private static final long MS_PER_DAY = 1000*60*60*24;

	public static void initialize()
	{
		// Simply access the sharedInstance to trigger its construction.
		sharedInstance();
	}

	private bfgTimeManager()
	{
		bfgLog.debug(TAG, "* * * * * * * * * * * * * * * * *");
		
		// Restore the delta between the device time and the server time persisted earlier.
		mDeltaInMilliSeconds = bfgSettings.getLong("time_manager_delta", 0L);
		
		// Observe app pause/resume so the server time is fetched again on resume.
		NSNotificationCenter notificationCenter = NSNotificationCenter.defaultCenter();
		if(notificationCenter != null)
		{
			notificationCenter.addObserver(this, "notification_app_paused", "bfg_app_pause",
					null);
			notificationCenter.addObserver(this, "notification_app_resumed", "bfg_app_resume",
					null);
		}
		
		// No server request is made here; the first one is made when startService is called.
		
		mDidUpdateThisSession = false;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// bfgTimeManager implementation - Starting up the Time Manager Service
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public final void startService()
	{
		// Fetch the server date/time unless it was already fetched during this session.
		if(!mDidUpdateThisSession)
		{
			fetchServerCurrentTime();
		}		
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// bfgTimeManager implementation - public services
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public final long getForgivingDeltaInMilliseconds() 
	{
		// With the sensitivity at zero, any nonzero delta is returned unchanged; only an exact
		// zero maps to zero.
		return (Math.abs(mDeltaInMilliSeconds) > 0L) ? mDeltaInMilliSeconds : 0L;
	}

	public final boolean getDidUpdateThisSession() 
	{
		return mDidUpdateThisSession;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// bfgTimeManager implementation - internal routines
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////

	private void setCurrentEpochTime(long httpEpochTime)
	{
		// Half the round trip is taken as the one-way latency, so the server's Date is assumed
		// stamped mid-flight. Example: request sent at 1000 ms, now 1400 ms, latency 200 ms, so a
		// header of 5000 becomes 5200. Throws if no request start was recorded, which
		// fetchServerCurrentTime always does first.
		long networkLatencyMs = (getDeviceDtmMs() - mServerTimeRequestStartDate.getTime()) / 2;
		long adjustedHttpEpoch = httpEpochTime + networkLatencyMs;
		long deviceTime = getDeviceDtmMs();
		// A positive delta means the device clock runs ahead of the server. Example: device 10000,
		// adjusted server 9000, delta 1000, and adjusted dates subtract it.
		long delta = deviceTime - adjustedHttpEpoch;
		
		mDeltaInMilliSeconds = delta;
		
        bfgLog.debug(TAG, String.format(Locale.US, "setCurrentEpochTime - Delta adjusted to %d ms", mDeltaInMilliSeconds));
		
		// The delta is persisted so the next launch starts from it before any server reply
		// arrives.
		bfgSettings.set("time_manager_delta", delta);
        mDidUpdateThisSession = true;
		
		Hashtable<String, Object> userInfo = new Hashtable<String, Object>();
		Long longVal = delta;
		userInfo.put(NOTIFICATION_TIME_MANAGER_DELTA_KEY, longVal);
		longVal = getForgivingDeltaInMilliseconds();
		userInfo.put(NOTIFICATION_TIME_MANAGER_FORGIVING_DELTA_KEY, longVal);
		NSNotification notification = NSNotification.notificationWithName(NOTIFICATION_DID_UPDATE, userInfo);
		// Listeners get both the raw and the forgiving delta under the two NOTIFICATION_ keys.
		NSNotificationCenter.defaultCenter().postNotification(notification, 0);
		
	}

	private void fetchServerCurrentTime()
	{		
		// Record the time of the request start so that latency can be accounted for.
		mServerTimeRequestStartDate = getDeviceDate();
		
		// Fire a request that will fetch the most up-to-date date/time from an external server.
		// If that fails, the previously persisted delta is kept.
		if (!bfgManager.sharedInstance().checkForInternetConnection(false))
		{
			bfgLog.d(TAG, "Aborting fetchServerCurrentTime: Network is not currently reachable.");
			// While offline, the manager waits for a reachability change and retries from
			// notification_network_status_updated.
			NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_status_updated",
					"BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
			return;
		}
		
		// Use a HEAD request on API 21 and later, and a GET request otherwise.
		int requestMethod = Request.Method.GET;
		if (Build.VERSION.SDK_INT >= 21)
		{
			requestMethod = Request.Method.HEAD;
		}		
		StringRequest request = new StringRequest(requestMethod, TIME_STAMP_SERVER_URL, new Response.Listener<String>() {
		    @Override
		    public void onResponse(String response)
		    {
		        // Ignore the response in onResponse: we have the server time information in the response headers
		    }
		}, new Response.ErrorListener() {
		    @Override
		    public void onErrorResponse(VolleyError error)
		    {
		        // When error happens, nothing to do: we'll just keep the time that was read locally
		    	bfgLog.e(TAG, "onErrorResponse: Error attempting to fetch server time." + error);
		    }
		}) {
			@Override
		    protected Response<String> parseNetworkResponse(NetworkResponse response)
		    {
				// Only the Date response header is used; the body is ignored, which is why HEAD is
				// chosen where available.
				String serverTimeStr = response.headers.get("Date");
				bfgLog.debug(TAG, String.format(Locale.US, "Received time response from CDN with Date=%s", serverTimeStr));
		        
				// Be sure the response headers contain a "date" field, and if not log an error.
		        if (serverTimeStr == null) 
		        {
		            bfgLog.e(TAG, "bfgTimeManager: server response headers do not contain a 'Date' field.");		            
		        }
		        else
		        {
		        	// Attempt to parse the date/time from the server response.
			        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		        	Date serverTime = null;		        	
		        	try
		        	{
		        		// The header is parsed in US locale so English day and month names match
		        		// on any device locale.
		        		serverTime = formatter.parse(serverTimeStr);
		        	}
		        	catch (ParseException ex)
		        	{
		        		// Swallow any exceptions b/c serverTime will be null.
		        	}		        	
		        	if (serverTime == null)
		        	{
		        		// The "Date" header could not be parsed.
		        		bfgLog.e(TAG, "bfgTimeManager was unable to parse the server date/time response.");
		        	}
		        	else 
		        	{
		        		// We were able to parse the response! -> getTime returns milliseconds
			            long epochTime = serverTime.getTime();
			            // An epoch of exactly zero is treated as invalid and leaves the stored
			            // delta untouched.
			            if (epochTime == 0)
			            {
			            	bfgLog.e(TAG, "Time server returned invalid time.");
			            }
			            else
			            {
                            // -> setCurrentEpochTime notifies listeners and updates internal data
                    		setCurrentEpochTime(epochTime);
			            }
		        	}
		        }
		        
		        // Whatever the result of interpreting the response, let the super class parse it.
		    	return super.parseNetworkResponse(response);
		    }
		};
		
		// Queue the request for execution.
		request.setShouldCache(false);
		bfgVolley.getInstance(bfgManager.getWorkingContext()).addToRequestQueue(request);
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// bfgTimeManager implementation - adjusted dates
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////

	// Returns an "adjusted date" object which is calibrated based on the difference between the device clock,
	// and an account of the most up-to-date time information we could obtain from the Big Fish CDN server.
	public final Date adjustedDate()
	{
        // Device time minus delta gives server-calibrated time. Example: device 10000, delta 1000,
        // adjusted 9000.
        return new Date(getDeviceDtmMs() - getForgivingDeltaInMilliseconds());
	}
	
	public static final long adjustedNowMs()
	{
		long adjustedNowTime = getDeviceDtmMs() - sharedInstance().getForgivingDeltaInMilliseconds();
		Date dateTime = new Date(adjustedNowTime);
		bfgLog.debug(TAG, String.format(Locale.US, "AdjustedNowMs is %d; Equivalent date/time: %tc", adjustedNowTime, dateTime));
		return adjustedNowTime;
	}
	
	public final Date adjustedDate(long deviceDtmMs)
	{
		Date date = new Date(deviceDtmMs - getForgivingDeltaInMilliseconds());
		bfgLog.debug(TAG, String.format(Locale.US, "AdjustedDate is %tc", date));	
		return date;
	}
	
	/**
	 * deviceDtmMs is unboxed, so a null value throws NullPointerException.
	 */
	public final String adjustedDateTimeWithFormat(Long deviceDtmMs, String format)
	{
		SimpleDateFormat sdFormat = new SimpleDateFormat(format, Locale.US);
		// The pattern is applied again as localized, which for Locale.US reads the same symbols as
		// the constructor.
		sdFormat.applyLocalizedPattern(format);
		Date date = adjustedDate(deviceDtmMs.longValue());
		return sdFormat.format(date);
	}
	
	/**
	 * Synchronized so that concurrent first calls read or create the stored history only once;
	 * Long.MIN_VALUE marks "not loaded yet".
	 */
	public synchronized long getFirstLaunchDateTime() 
	{
		if(mFirstLaunchDtmMs == Long.MIN_VALUE)
		{
			Hashtable<String, Object> history = (Hashtable<String, Object>)bfgSettings.get(HISTORY_KEY);
			
			bfgLog.debug(TAG, String.format(Locale.US, "Using FirstLaunchDateTime from stored settings: %b", (history != null)));
			
			if(history == null)
			{
				history = new Hashtable<String, Object>();
				// First launch is recorded in adjusted time, so it shifts with whatever delta is
				// known at that moment.
				mFirstLaunchDtmMs = adjustedNowMs();
				
				// If the delta is far off, the date of first launch may end up in the distant past;
				// this is only logged.
				
				if(mFirstLaunchDtmMs < (getDeviceDtmMs() - MS_PER_DAY))
				{
					bfgLog.debug(TAG, String.format(Locale.US, "Bad first mFirstLaunchDtmMs in the past: %d; Equivalent date/time %tc", mFirstLaunchDtmMs, new Date(mFirstLaunchDtmMs)));
				}
				
				history.put(HISTORY_EPOCH_KEY, mFirstLaunchDtmMs);
				bfgSettings.set(HISTORY_KEY, history);
			}
			else
			{
				// Assumes a stored history always holds a Long under HISTORY_EPOCH_KEY; a missing
				// entry would throw on unboxing.
				mFirstLaunchDtmMs = (long)(Long)history.get(HISTORY_EPOCH_KEY);
			}
			
			bfgLog.debug(TAG, String.format(Locale.US, "mFirstLaunchDtmMs set to %d; Equivalent date/time %tc", mFirstLaunchDtmMs, new Date(mFirstLaunchDtmMs)));
		}
		
		return mFirstLaunchDtmMs;
		
	}
	
	public int getDaysSinceFirstLaunch(long adjustedDtmNow)
	{
		// Integer division truncates toward zero. Example: 36 hours after first launch gives 1
		// day.
		return (int)((adjustedDtmNow - getFirstLaunchDateTime()) / MS_PER_DAY);
	}	
	
	private static Date getDeviceDate()
	{
		return new Date();
	}
	
	private static long getDeviceDtmMs()
	{
		// getTime returns millis
        long _nowTime = getDeviceDate().getTime();
        bfgLog.debug(TAG, String.format(Locale.US, "Current DeviceDtmMs: %d", _nowTime));
        return _nowTime;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// bfgTimeManager implementation - notifications
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////

	public void notification_app_paused(NSNotification notification)
	{
		// Ensure we're not observing the network reachability changed notification, if we haven't already stopped doing that.
		try
		{
			NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
		}
		catch (Exception ex)
		{
			// Swallow any exception and keep going.
		}		
		
		// On app-pause, mark the server time as not yet updated for the next session.
		mDidUpdateThisSession = false;
	}
	
	public void notification_app_resumed(NSNotification notification)
	{
		// Resuming always refetches, even when startService already fetched this session.
		fetchServerCurrentTime();		
	}
	
	public void notification_network_status_updated(NSNotification notification)
	{
		// On network status change:
		// (1) unregister from network notifications.
		// (2) fire an update of the server date/time info.
		NSNotificationCenter.defaultCenter().removeObserver(this, "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
		fetchServerCurrentTime();
	}
}
