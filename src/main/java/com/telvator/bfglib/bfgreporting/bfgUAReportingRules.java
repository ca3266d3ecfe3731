/*
 * Parses a JSON rule set with Gson into a version number and a list of rules. It then resets each
 * parsed rule's runtime state (enabled, last reported day, repeat count), so values in the JSON
 * for those fields do not survive parsing. Malformed JSON is logged and yields an empty set at
 * version 0 instead of an exception, so callers always get a non-null object back.
 */
package com.telvator.bfglib.bfgreporting;

import com.telvator.bfglib.bfgutils.bfgLog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

public class bfgUAReportingRules {
    private static final String TAG = bfgUAReportingRules.class.getSimpleName();
    protected int version;
    /**
     * Starts as an empty list, so a rule set created with new, as in both fallbacks, iterates as
     * empty; Gson uses the no-argument constructor, so JSON that omits "rules" also leaves this
     * empty list.
     */
    protected ArrayList<bfgUAReportingRule> rules = new ArrayList<>();

    public static bfgUAReportingRules parse(String jsonStr) {
        bfgUAReportingRules rules;
        Gson gson = new Gson();

        try {
            // If the input is null or empty, Gson returns null here, so fall back to an
            // empty rule set at version 0.
            rules = gson.fromJson(jsonStr, bfgUAReportingRules.class);
            if (rules == null) {
                rules = new bfgUAReportingRules();
            }

            // Reset all rules
            for (bfgUAReportingRule rule : rules.getRules()) {
                // The reset runs after every successful parse; each rule starts enabled with no
                // reporting history, whatever the JSON held.
                rule.setEnabled(true);
                rule.setLastReportedDay(0);
                rule.setRepeatCnt(0);
            }
        } catch (JsonSyntaxException e) {
            bfgLog.d(TAG, String.format("Invalid JSON: '%s'", jsonStr), e);
            // Version and rules are set explicitly so the fallback does not depend on the field
            // defaults.
            rules = new bfgUAReportingRules();
            rules.setVersion(0);
            rules.setRules(new ArrayList<bfgUAReportingRule>());
        }

        return rules;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public ArrayList<bfgUAReportingRule> getRules() {
        return rules;
    }

    public void setRules(ArrayList<bfgUAReportingRule> rules) {
        this.rules = rules;
    }
}
