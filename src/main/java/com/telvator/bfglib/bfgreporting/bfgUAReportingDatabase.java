/*
 * Stores user-acquisition reporting state in a local SQLite file: per-rule progress in Rule,
 * session counts by day number in PeriodSession and DaySession, and the rules version in
 * PropertyBag. Day numbers are counted from the first-launch time. That time is read from period
 * row 1, or seeded into it, and then cached with the day numbers for this object's lifetime.
 * Database work is bracketed by openDatabase and closeDatabase, a reference count that lets nested
 * calls share one writable connection. Exceptions from SQL statements are caught and logged rather
 * than thrown to callers.
 */
package com.telvator.bfglib.bfgreporting;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class bfgUAReportingDatabase extends SQLiteOpenHelper {
    private static final String TAG = bfgUAReportingDatabase.class.getSimpleName();
    public static final String DATABASE_NAME = "UAReporting.sqlite";
    private static final int DATABASE_VERSION = 1;
	/**
	 * Milliseconds in 24 hours, the divisor for every day-number calculation here.
	 */
	private static final long MS_PER_DAY = 86400000L;
	private Context mContext;
	private SQLiteDatabase mDatabase;
	/**
	 * Count of outstanding openDatabase calls; the first open sets mDatabase, and the return to
	 * zero closes and clears it.
	 */
	private int mOpenCount = 0;
	/**
	 * Zero means not yet computed; once nonzero, these values are reused, so the day numbers do
	 * not advance while this object lives.
	 */
	private long mFirstLaunchDtm = 0;
	private int mPeriodDay = 0;
	private int mCalendarDay = 0;

	private final static String PROPERTY_KEY_VERSION = "Version"; 
	
	
    public bfgUAReportingDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		bfgLog.debug(TAG, "Creating new database");
		// IF NOT EXISTS makes re-running harmless; session rows are keyed by 1-based day number,
		// PropertyBag by a string key holding an int or a string.
		db.execSQL("CREATE TABLE IF NOT EXISTS Rule (" +
				"RuleID integer PRIMARY KEY NOT NULL," +
				"IsEnabled integer NOT NULL," +
				"RepeatCnt integer NOT NULL," +
				"LastReportedDay integer NOT NULL" +
				")");
		db.execSQL("CREATE TABLE IF NOT EXISTS DaySession (" +
				"DayNum integer PRIMARY KEY NOT NULL," + 
				"StartDtm integer," +
				"SessionCnt integer" +
				")");
		db.execSQL("CREATE TABLE IF NOT EXISTS PeriodSession (" +
				"PeriodNum integer PRIMARY KEY NOT NULL," + 
				"StartDtm integer," +
				"SessionCnt integer NOT NULL" +
				")");
		db.execSQL("CREATE TABLE IF NOT EXISTS PropertyBag (" +
				"Key varchar(128) PRIMARY KEY NOT NULL," +
				"IntValue integer," +
				"StrValue nvarchar(2048)" +
				")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No schema change is made; a version other than DATABASE_VERSION is only logged.
		if(newVersion != DATABASE_VERSION) {
			bfgLog.e(TAG, "Attempt to upgrade database without implementing onUpgrade support.");
		}
	}
	
	/**
	 * Only the first caller opens the connection; nested callers reuse it. On a failed first open
	 * the count is still incremented and mDatabase stays null, so the matching closeDatabase is
	 * still needed to rebalance the count.
	 */
	private boolean openDatabase() {
		mOpenCount++;
		if(mOpenCount == 1) {
			try {
				mDatabase = getWritableDatabase();
			} catch(SQLiteException ex) {
				bfgLog.e(TAG, "Unable to open database", ex);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Must pair with each openDatabase; the connection closes only when the count returns to zero.
	 */
	private void closeDatabase() {
		mOpenCount--;
		if(mOpenCount == 0 && mDatabase != null) {
			mDatabase.close();
			mDatabase = null;
		}
	}
	
	/**
	 * Whole 24-hour blocks since first launch, 1-based. Example: launched at T, now T + 36 h gives
	 * 36/24 = 1, plus 1 = day 2. Division truncates toward zero, so a clock less than 24 h before
	 * first launch still yields day 1. Earlier times yield 0 or less, which is not cached.
	 */
	public int getPeriodDay() {
		if(mPeriodDay == 0) {
			mPeriodDay = (int)((bfgTimeManager.adjustedNowMs() - getFirstLaunchDtm()) / MS_PER_DAY) + 1;
			bfgLog.debug(TAG, "New PeriodDay: " + mPeriodDay);
		}
		return mPeriodDay;
	}
	
	/**
	 * Local midnights crossed since first launch, 1-based. Example: first launch 23:00 local, now
	 * 01:00 next day gives calendar day 2 while getPeriodDay is still 1.
	 */
	public int getCalendarDay() {
		if(mCalendarDay == 0) {
			mCalendarDay = (int)(daysSinceEpoch(bfgTimeManager.adjustedNowMs()) - 
							daysSinceEpoch(getFirstLaunchDtm())) + 1;
			bfgLog.debug(TAG, "New CalendarDay: " + mCalendarDay);
		}
		return mCalendarDay;
	}
	
	/**
	 * When no period 1 row exists, the current time becomes first launch and period 1 and day 1
	 * rows are seeded with count 0. If the query fails, the time manager's first-launch value is
	 * used instead.
	 */
	public long getFirstLaunchDtm() {
		if(mFirstLaunchDtm == 0) {
			// The inserts below would join any transaction already open on the shared connection.
			if(mDatabase != null && mDatabase.inTransaction()) {
				bfgLog.e(TAG, "Attempt to get FirstLaunchDtm from database while already within a transaction");
			}
			
			try {
				openDatabase();
				Cursor cursor = mDatabase.rawQuery("select StartDtm from PeriodSession where PeriodNum = 1", null);
				if(cursor.moveToFirst()) {
					mFirstLaunchDtm = cursor.getLong(0);
				} else {
					// No first period stored yet: treat now as the first launch and record it
					try {
						mFirstLaunchDtm = bfgTimeManager.adjustedNowMs();
						mDatabase.execSQL(String.format(Locale.US, "insert into PeriodSession values (1, %d, 0)", mFirstLaunchDtm));
						mDatabase.execSQL(String.format(Locale.US, "insert into DaySession values (1, %d, 0)", mFirstLaunchDtm));
					} catch(Exception ex) {
						bfgLog.e(TAG, "Exception in getFirstLaunchDtm", ex);
					}
				}
				cursor.close();
			} catch(Exception ex) {
				bfgLog.e(TAG, "Exception in getFirstLaunchDtm", ex);
				mFirstLaunchDtm = bfgTimeManager.sharedInstance().getFirstLaunchDateTime();
			} finally {
				closeDatabase();
			}
		}
		return mFirstLaunchDtm; 
	}
	
	/**
	 * Replaces all session history with one period 1 and day 1 row, in a transaction so a failure
	 * keeps the old rows.
	 */
	public void setFirstLaunchDtm(long firstLaunchDtm) {
		openDatabase();
		try {
			mDatabase.beginTransaction();
			mDatabase.execSQL("delete from PeriodSession");
			mDatabase.execSQL("delete from DaySession");
			mDatabase.execSQL(String.format(Locale.US, "insert into PeriodSession values (1, %d, 0)", firstLaunchDtm));
			mDatabase.execSQL(String.format(Locale.US, "insert into DaySession values (1, %d, 0)", firstLaunchDtm));
			mDatabase.setTransactionSuccessful();
		} catch(Exception ex) {
			bfgLog.e(TAG, "Exception in setFirstLaunchDtm", ex);
		} finally {
			// Covers a failed open where no transaction began; endTransaction commits only if
			// setTransactionSuccessful was reached, otherwise it rolls back.
			if(mDatabase != null && mDatabase.inTransaction()) {
				mDatabase.endTransaction();
			}
			closeDatabase();
		}
	}
	
	/**
	 * insertNewSessionDay runs first so both UPDATEs find a row to increment. Day numbers of 0 or
	 * below, a clock set before first launch, are only logged.
	 */
	public void incrementSessionCount() {
		insertNewSessionDay();
		
		int periodDay = getPeriodDay();
		int calendarDay = getCalendarDay();
		
		if(periodDay > 0 && calendarDay > 0) {
			try {
				openDatabase();
				mDatabase.beginTransaction();
				mDatabase.execSQL(String.format(Locale.US, "update PeriodSession set SessionCnt = SessionCnt + 1 where PeriodNum = %d", periodDay));
				mDatabase.execSQL(String.format(Locale.US, "update DaySession set SessionCnt = SessionCnt + 1 where DayNum = %d", calendarDay));
				mDatabase.setTransactionSuccessful();
			} catch(Exception ex) {
				bfgLog.e(TAG, "Exception in incrementSessionCount", ex);
			} finally {
				if(mDatabase != null && mDatabase.inTransaction()) {
					mDatabase.endTransaction();
				}
				closeDatabase();
			}
		} else {
			bfgLog.debug(TAG, String.format(Locale.US, "Session is before firstLaunchDtm. periodDay=%d, calendarDay=%d", periodDay, calendarDay));
		}
	}
	
	/**
	 * Returns the first row as column name to string value, or null when the query yields no rows
	 * or fails. A repeated column name keeps the later value.
	 */
	public HashMap<String, String> executeQuery(String query) {
		HashMap<String, String> resultsMap = null;
		try {
			openDatabase();
			Cursor cursor = mDatabase.rawQuery(query, null);
			if(cursor.moveToFirst()) {
				resultsMap = new HashMap<String, String>();
				
				// NOTE: The following code only reads the first record in the set. 
				// 	If the query returns more than one record the data
				//	will be ignored currently.
				
				for(int i = 0; i < cursor.getColumnCount(); i++) {
					resultsMap.put(cursor.getColumnName(i), cursor.getString(i));
				}
			}
			cursor.close();
		} catch(Exception ex) {
			bfgLog.e(TAG, String.format(Locale.US, "Exception while executing rule query '%s'", query), ex);
		} 
		closeDatabase();
		return resultsMap;
	}
	
	/**
	 * Version is 0 when no PropertyBag row exists; if reading it fails, no rule rows are loaded.
	 */
	public bfgUAReportingRules getRules() {
		bfgUAReportingRules rules = new bfgUAReportingRules();
        
		// Get the version of the current rule set stored in the database 
		// in order to determine if new rules need to be defined
        try {
			openDatabase();
        	
        	Cursor cursor = mDatabase.rawQuery(
        			String.format(Locale.US, "select IntValue from PropertyBag where Key = '%s'", PROPERTY_KEY_VERSION), 
        			null);
    		if(cursor.moveToFirst()) {
    			rules.setVersion(cursor.getInt(0));
    		} else {
    			rules.setVersion(0);
    		}
    		cursor.close();
        } catch(Exception ex) {
        	bfgLog.e(TAG, "Exception while attempting to get rules", ex);
        	closeDatabase();
        	return rules;
        } 
        
        try {
	        int nCols;
	        Cursor cursor = mDatabase.rawQuery(
	        		"select RuleID, IsEnabled, RepeatCnt, LastReportedDay from Rule order by RuleID",
	        		null);
	        ArrayList<bfgUAReportingRule> rulesList = rules.getRules();
	        while(cursor.moveToNext()) { 
	        	bfgUAReportingRule rule = new bfgUAReportingRule();
	        	nCols = 0;
	        	// nCols follows the select-list order above; the two must stay in step.
	        	rule.setRuleId(cursor.getInt(nCols++));
	        	rule.setEnabled(cursor.getInt(nCols++) != 0);
	        	rule.setRepeatCnt(cursor.getInt(nCols++));
	        	rule.setLastReportedDay(cursor.getLong(nCols++));
	        	rulesList.add(rule);
	        }
	        cursor.close();
        } catch(Exception ex) {
        	bfgLog.e(TAG, "Exception while attempting to load rules from database", ex);
        } finally {
			closeDatabase();
        }
        
        return rules;
	}

	public void setRulesVersion(int version) {
		// Update the version of the rules definition to prevent a re-seed next time
        try {
			openDatabase();
			// insert or replace rewrites the whole row, leaving StrValue null for this key.
			mDatabase.execSQL(String.format(Locale.US, 
					"insert or replace into PropertyBag (Key, IntValue) values ('%s', %d)",
					PROPERTY_KEY_VERSION,
					version));
        } catch(Exception ex) {
        	bfgLog.e(TAG, "Exception while attempting to update rules version", ex);
        } finally {
			closeDatabase();
        }
    }
	
	/**
	 * Stores the rule's enabled state, repeat count and last reported day,
	 * inserting the rule if it does not exist yet.
	 * @param rule
	 */
	public void updateRule(bfgUAReportingRule rule) {
        try {
			openDatabase();
			mDatabase.beginTransaction();
			// The UPDATE does nothing when the id is absent and the INSERT is ignored when it is
			// present, so together they insert or update the rule.
			mDatabase.execSQL(String.format(Locale.US, 
					"update or ignore Rule set IsEnabled = %d, RepeatCnt = %d, LastReportedDay = %d where RuleID = %d",
	        		(rule.isEnabled() ? 1 : 0),
	        		rule.getRepeatCnt(),
	        		rule.getLastReportedDay(),
	    			rule.getRuleId()));
			mDatabase.execSQL(String.format(Locale.US, 
					"insert or ignore into Rule (RuleID, IsEnabled, RepeatCnt, LastReportedDay) values (%d, %d, %d, %d)",
	        		rule.getRuleId(),
	        		(rule.isEnabled() ? 1 : 0),
	        		rule.getRepeatCnt(),
	        		rule.getLastReportedDay()));
			mDatabase.setTransactionSuccessful();
        } catch(Exception ex) {
        	bfgLog.e(TAG, "Exception in updateRule", ex);
        } finally {
			if(mDatabase != null && mDatabase.inTransaction()) {
				mDatabase.endTransaction();
			}
			closeDatabase();
        }
	}
	
	/**
	 * The same number is written as both period and calendar day, with no start time and a count
	 * of 1; existing rows are untouched.
	 */
	public void insertSpecificSessionDay(int sessionDay) {
        try {
			openDatabase();
			mDatabase.beginTransaction();
			mDatabase.execSQL(String.format(Locale.US, "insert or ignore into PeriodSession values (%d, null, 1)", sessionDay));
			mDatabase.execSQL(String.format(Locale.US, "insert or ignore into DaySession values (%d, null, 1)", sessionDay));
			mDatabase.setTransactionSuccessful();
        } catch(Exception ex) {
        	bfgLog.e(TAG, "Exception in insertSpecificSessionDay", ex);
        } finally {
			if(mDatabase != null && mDatabase.inTransaction()) {
				mDatabase.endTransaction();
			}
			closeDatabase();
        }
	}
	
	/**
	 * The local zone offset at that instant is added before dividing. Example: a +2 h zone
	 * (7200000 ms) turns 79200000 ms, 22:00 UTC on day 0, into 86400000 / 86400000 = day 1.
	 */
	private long daysSinceEpoch(long ms) {
		return (ms + TimeZone.getDefault().getOffset(ms)) / MS_PER_DAY;
	}
	
	/**
	 * Creates a new session day record
	 */
	private void insertNewSessionDay() {
		int periodDay = getPeriodDay();
		int calendarDay = getCalendarDay();
		
		if(periodDay > 0 && calendarDay > 0) {
			try {
				openDatabase();
				mDatabase.beginTransaction();
				// Count starts at 0, so incrementSessionCount makes the first session of a day 1;
				// insert or ignore keeps an existing day's count.
				mDatabase.execSQL(String.format(Locale.US, "insert or ignore into PeriodSession values (%d, null, 0)", periodDay));
				mDatabase.execSQL(String.format(Locale.US, "insert or ignore into DaySession values (%d, null, 0)", calendarDay));
				mDatabase.setTransactionSuccessful();
			} catch(Exception ex) {
				bfgLog.e(TAG, "Exception in insertNewSessionDay", ex);
			} finally {
				if(mDatabase != null && mDatabase.inTransaction()) {
					mDatabase.endTransaction();
				}
				closeDatabase();
			}
		} else {
			bfgLog.debug(TAG, String.format(Locale.US, "New session is before firstLaunchDtm. periodDay=%d, calendarDay=%d", periodDay, calendarDay));
		}
	}
	
}
