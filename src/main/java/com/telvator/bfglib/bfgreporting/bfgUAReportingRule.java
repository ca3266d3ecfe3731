/*
 * Holds one reporting rule: definition fields (query, Tune event, repeat limit, once-daily flag,
 * expiry hours) plus the progress that the database stores and restores (enabled flag, repeat
 * count, last reported calendar day).
 */
package com.telvator.bfglib.bfgreporting;

public class bfgUAReportingRule {
	protected int ruleId;
	protected String description;
	protected int repeatMax;
	/**
	 * Stored as an int; getOnceDaily treats any nonzero value as true.
	 */
	protected int onceDaily;
	protected int expiresAfterHours;
	protected String query;
	protected String tuneEvent;
	protected boolean isEnabled;
	protected int repeatCnt;
	/**
	 * Calendar day number of the last report, compared with the current calendar day for
	 * once-daily rules.
	 */
	protected long lastReportedDay;

	public int getRuleId() {
		return ruleId;
	}

	public void setRuleId(int ruleId) {
		this.ruleId = ruleId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getRepeatMax() {
		return repeatMax;
	}

	public boolean getOnceDaily() {
		return onceDaily != 0;
	}

	public int getExpiresAfterHours() {
		return expiresAfterHours;
	}

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getTuneEvent() {
		return tuneEvent;
	}
	
	public boolean isEnabled() {
		return isEnabled;
	}
	
	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public int getRepeatCnt() {
		return repeatCnt;
	}
	
	public void setRepeatCnt(int repeatCnt) {
		this.repeatCnt = repeatCnt;
	}
	
	public long getLastReportedDay() {
		return lastReportedDay;
	}
	
	public void setLastReportedDay(long lastReportedDay) {
		this.lastReportedDay = lastReportedDay;
	}

}
