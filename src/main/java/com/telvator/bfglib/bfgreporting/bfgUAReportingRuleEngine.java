/*
 * Drives user-acquisition event reporting. defineRules parses rule definitions from a JSON asset,
 * reconciles them with the rule rows and version stored in the database, and copies the stored
 * progress onto the definitions in mRules. processRules then runs each eligible rule's SQL and,
 * when it returns a row, sends the rule's Tune event with placeholders filled from that row and
 * saves the updated count. defineRules must run first: processRules does nothing while mRules is
 * null, and disableExpiredRules iterates it directly. Sending can block the calling thread while
 * waiting for Tune.
 */
package com.telvator.bfglib.bfgreporting;

import android.content.Context;

import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgFileUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;

public class bfgUAReportingRuleEngine {
    private static final String TAG = bfgUAReportingRuleEngine.class.getSimpleName();
	private static final String RULES_LIST_ASSET = "UAReportingRules.json";
	private static final long MS_PER_HOUR = 3600000L;
	private static final String HISTORY_KEY = "hist";

	private Context mContext;
	private bfgUAReportingDatabase mDatabase; 
	private bfgUAReportingRules mRules;
	/**
	 * Set by sendTuneMessage and read right after by processRules to decide whether the match
	 * counts.
	 */
	private boolean mTuneSent;
	
	public bfgUAReportingRuleEngine(Context context, bfgUAReportingDatabase database) {
		mContext = context;
		mDatabase = database;
	}
	
	public void defineRules() {
		// Prepare rules definitions from the app assets rule definition list
		mRules = bfgUAReportingRules.parse(getAssetString(RULES_LIST_ASSET));
		
		if(mRules.getRules().size() == 0) {
        	bfgLog.e(TAG, "Failed to parse rules list. Verify the UAReportingRules.json file");
			return;
		}
		
		// Load the existing rules from the database in order to merge with app rule definitions
		bfgUAReportingRules existingRules = mDatabase.getRules();
		
		// Seed any missing historical reporting rules
		if(existingRules.getVersion() == 0) {
			// Version 0 means no version was ever stored, as on a fresh database. existingRules
			// was read before migration, so the rules that migration writes are absent from it,
			// and addNewRulesToDatabase writes them again with the disabled flag that migration
			// set.
			migrateHistoryReporting(mRules);
		}
		
		// Equal versions skip reconciliation, so a changed asset must also change its version to
		// add or disable rules.
		if(mRules.getVersion() != existingRules.getVersion()) {
			// App definition differs from the existing database rule set.
			// Add any rules which are missing
			addNewRulesToDatabase(mRules, existingRules);
			
			// Disable any rules which no longer exist in the app
			disableObsoleteRules(mRules, existingRules);
			
			// Update the version of the rules definition to prevent a re-seed next time
			mDatabase.setRulesVersion(mRules.getVersion());
		}
		
		existingRules = prepareForQATesting(existingRules);
		
		// Merge the database rules into the active rules structure
		updateExistingRules(mRules, existingRules);
	}
	
	public void processRules() {
		if(mRules != null) {
			int calendarDay = mDatabase.getCalendarDay();
			for(bfgUAReportingRule rule : mRules.getRules()) {
				boolean onceDaily = rule.getOnceDaily();
				// Example: a once-daily rule with lastReportedDay 3 is skipped on calendar day 3
				// and runs on day 4.
				if(rule.isEnabled() && (!onceDaily || (onceDaily && rule.getLastReportedDay() < calendarDay))) {
					String query = rule.getQuery();
					if(query.contains("[[")) {
						query = replaceQueryPlaceholders(query);
					}
					HashMap<String, String> map = mDatabase.executeQuery(query);
					if(map != null) {
						bfgLog.debug(TAG, String.format("Rule match found. Rule #%d, Tune: '%s' '%s'", rule.getRuleId(), rule.getTuneEvent(), map.toString()));
						sendTuneMessage(rule.getTuneEvent(), map);
						// An unsent event leaves count and day unchanged, so the rule is tried
						// again on the next run.
						if(!mTuneSent) {
							continue;
						}
						rule.setRepeatCnt(rule.getRepeatCnt() + 1);
						rule.setLastReportedDay(calendarDay);
						// repeatMax 0 means no limit. Example: with repeatMax 2, the first report
						// (count 1) keeps the rule enabled and the second (count 2) disables it.
						if(rule.getRepeatMax() != 0 && rule.getRepeatCnt() >= rule.getRepeatMax()) {
							rule.setEnabled(false);
						}
						mDatabase.updateRule(rule);
					}
				}
			}
		}
	}
	
	/**
	 * Returns null when the asset cannot be opened or read.
	 */
	private String getAssetString(String assetFileName) {
		try {
	        InputStream is = mContext.getAssets().open(assetFileName);
	        String jsonString = bfgFileUtils.readStreamToString(is);
	        is.close();
	        return jsonString;
        } catch (IOException ex) {
        	bfgLog.d(TAG, String.format("Unable to load asset: '%s'", assetFileName), ex);
            return null;
        }
	}
	
	/**
	 * Only ids with no stored row are written, using the definition's initial state; stored rules
	 * are not overwritten here.
	 */
	private void addNewRulesToDatabase(bfgUAReportingRules rulesDefinition, bfgUAReportingRules existingRules) {
		for(bfgUAReportingRule dRule : rulesDefinition.getRules()) {
			boolean addRule = true;
			for(bfgUAReportingRule eRule : existingRules.getRules()) {
				if(dRule.getRuleId() == eRule.getRuleId()) {
					addRule = false;
					break;
				}
			}
			if(addRule) {
				mDatabase.updateRule(dRule);
			}
		}
	}
	
	/**
	 * Stored rules absent from the definitions are disabled; their rows and counts are kept.
	 */
	private void disableObsoleteRules(bfgUAReportingRules rulesDefinition, bfgUAReportingRules existingRules) {
		for(bfgUAReportingRule eRule : existingRules.getRules()) {
			boolean disableRule = true;
			for(bfgUAReportingRule dRule : rulesDefinition.getRules()) {
				if(dRule.getRuleId() == eRule.getRuleId()) {
					disableRule = false;
					break;
				}
			}
			if(disableRule) {
				eRule.setEnabled(false);
				mDatabase.updateRule(eRule);
			}
		}
	}
	
	/**
	 * Definitions with no stored row keep their defaults. A stored count that already meets
	 * repeatMax disables the rule and saves that state; for example, a stored count of 3 with a
	 * limit of 2.
	 */
	private void updateExistingRules(bfgUAReportingRules rulesDefinition, bfgUAReportingRules existingRules) {
		for(bfgUAReportingRule dRule : rulesDefinition.getRules()) {
			bfgUAReportingRule eRule = null;
			for(bfgUAReportingRule aRule : existingRules.getRules()) {
				if(dRule.getRuleId() == aRule.getRuleId()) {
					eRule = aRule;
					break;
				}
			}
			if(eRule != null) {
				dRule.setEnabled(eRule.isEnabled());
				dRule.setLastReportedDay(eRule.getLastReportedDay());
				dRule.setRepeatCnt(eRule.getRepeatCnt());
				
				if(dRule.isEnabled() && dRule.getRepeatMax() != 0 && dRule.getRepeatCnt() >= dRule.getRepeatMax()) {
					dRule.setEnabled(false);
					mDatabase.updateRule(dRule);
				}
			}
		}
	}
	
	/**
	 * The int hours times the long constant is computed in long. Example: 48 h expires once more
	 * than 172800000 ms have passed. Matching rules are written again on every call, even when
	 * already disabled.
	 */
	public void disableExpiredRules() {
		long sessionLength = bfgTimeManager.sharedInstance().adjustedDate().getTime() - mDatabase.getFirstLaunchDtm();
		for(bfgUAReportingRule rule : mRules.getRules()) {
			if(rule.getExpiresAfterHours() != 0 && sessionLength > (rule.getExpiresAfterHours() * MS_PER_HOUR)) {
				rule.setEnabled(false);
				mDatabase.updateRule(rule);
			}
		}
	}
	
	private void sendTuneMessage(String tuneEvents, HashMap<String, String> queryResult) {
		String events = replacePlaceholderValues(tuneEvents, queryResult);
		// Reset first so it reflects only this call.
		mTuneSent = false;
		bfgLog.debug(TAG, String.format("Sending TUNE event '%s'", events));
		if(tuneIsReady()) {
			if(!events.contains("|")) {
				bfgHasOffers.sharedInstance().logMobileAppTrackingCustomEvent(events);
				mTuneSent = true;
			} else {
				// Multiple events defined for this rule. Break the events out 
				//  into an array and send them
				String[] tEvents = bfgTextUtils.split(events, "|");
				
				// Example: 'Event|k|v' has 3 parts and is sent; 'Event|k' (2 parts) or
				// 'Event|k|v|x' (4 parts) is rejected.
				if(tEvents.length < 3 || tEvents.length % 2 != 1) {
					// At least three elements must be present for a valid set of events
					// The array count must also be an odd number because the variables section is key|value pairs
					bfgLog.e(TAG, String.format("Ignoring invalid Tune event definition: '%s'", events));
				} else {
					bfgHasOffers.sharedInstance().logMobileAppTrackingCustomEvent(tEvents);
					mTuneSent = true;
				}
			}
		} else {
			bfgLog.e(TAG, String.format(Locale.US, "Unable to send '%s' event with Tune/HasOffers", tuneEvents));
		}
	}
	
	/**
	 * Polls every 100 ms up to 600 times, blocking for up to about 60 seconds; returns false on
	 * timeout, on interruption, or when no notification center exists.
	 */
	private boolean tuneIsReady() {
		NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
		if(nc == null) {
			return false;
		}
		
		int timeout = 600;
		while(!bfgHasOffers.sharedInstance().tuneIsAvailable() && timeout > 0) {
			try {
				bfgLog.debug(TAG, String.format(Locale.US, "Waiting for Tune to finish setup. %d retries remaining", timeout));
				Thread.sleep(100);
				timeout--;
			} catch (InterruptedException e) {
				bfgLog.debug(TAG, "Interrupted while waiting for Tune/HasOffers to come online");
				return false;
			}
		}

		if(timeout > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Every occurrence of [[key]] is replaced for each map key; unmatched placeholders stay.
	 * Example: 'D[[Day]]' with Day=3 becomes 'D3'.
	 */
	private String replacePlaceholderValues(String source, HashMap<String, String> parms) {
		if(parms == null) {
			return source;
		}
		if(!source.contains("[[")) {
			return source;
		}
		
		for(String key : parms.keySet()) {
			String placeholder = String.format("[[%s]]", key);
			if(source.contains(placeholder)) {
				source = source.replace(placeholder, parms.get(key));
			}
		}
		
		return source;
	}
	
	/**
	 * Example: 'where DayNum = [[CalendarDay]]' on calendar day 4 becomes 'where DayNum = 4'.
	 */
	private String replaceQueryPlaceholders(String query) {
		HashMap<String, String> parms = new HashMap<String, String>();
		parms.put("CalendarDay", String.valueOf(mDatabase.getCalendarDay()));
		parms.put("PeriodDay", String.valueOf(mDatabase.getPeriodDay()));
		return replacePlaceholderValues(query, parms);
	}
	
	private void migrateHistoryReporting(bfgUAReportingRules definition) {
        // Set first launch to existing FirstLaunchDateTime value from the bfgTimeManager
		mDatabase.setFirstLaunchDtm(bfgTimeManager.sharedInstance().getFirstLaunchDateTime());
    	
    	// A D1 key records a session on day 2 and a D3 key one on day 4, and each disables the
    	// rule whose Tune event matches that key.
    	Hashtable histTable = (Hashtable)bfgSettings.get(HISTORY_KEY);
    	if(histTable != null) { 
	        // 1 indicates that launch is being handled now
	        // There is no session 0 due to being 1 based
	        if(histTable.containsKey("D1")) {
	        	mDatabase.insertSpecificSessionDay(2);
	        	bfgUAReportingRule rule = findRuleByTuneEvent(definition, "D1");
	        	if(rule != null) {
	            	rule.setEnabled(false);
	            	mDatabase.updateRule(rule);
	        	}
	        }
	        if (histTable.containsKey("D3")) {
	        	mDatabase.insertSpecificSessionDay(4);
	        	bfgUAReportingRule rule = findRuleByTuneEvent(definition, "D3");
	        	if(rule != null) {
	            	rule.setEnabled(false);
	            	mDatabase.updateRule(rule);
	        	}
	        }
    	}
	}

	/**
	 * Returns the first rule whose Tune event matches, ignoring case, or null.
	 */
	private bfgUAReportingRule findRuleByTuneEvent(bfgUAReportingRules definition, String tuneEvent) {
		for(bfgUAReportingRule rule : definition.getRules()) {
			if(rule.getTuneEvent().equalsIgnoreCase(tuneEvent)) {
				return rule;
			}
		}
		return null;
	}
	
	private String removeSqlComment(String sql) {
		// Each SQL statement may end with a comment statement (--)
		// remove the comment section from the SQL statement
		int cmtPos = sql.indexOf("--");
		// Example: 'select 1 -- note' becomes 'select 1'.
		if(cmtPos < 0) {
			return sql.trim();
		} else {
			return sql.substring(0, cmtPos).trim();
		}
	}
	
	private bfgUAReportingRules prepareForQATesting(bfgUAReportingRules definition) {
		// Hook for adjusting the active rules at runtime; currently returns them unchanged
		return definition;
	}
	
}
