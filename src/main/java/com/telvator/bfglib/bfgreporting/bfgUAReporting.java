/*
 * Runs the UA reporting rule pass in a background IntentService, once per started session.
 * sessionStarted queues an intent, and onHandleIntent builds the database and rule engine, then
 * runs their steps in a fixed order.
 */
package com.telvator.bfglib.bfgreporting;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.telvator.bfglib.bfgutils.bfgLog;

public class bfgUAReporting extends IntentService {
    private static final String TAG = bfgUAReporting.class.getSimpleName();
    private static final String SERVICE_NAME = bfgUAReporting.class.getName();

    private bfgUAReportingDatabase mDatabase;
    private bfgUAReportingRuleEngine mRuleEngine;

    public static void sessionStarted(Context context) {
        // startService queues the intent, and IntentService handles queued intents one at a time
        // on its worker thread.
        context.startService(new Intent(context, bfgUAReporting.class));
    }

    public bfgUAReporting() {
        super(SERVICE_NAME);
    }

    /**
     * Handler for incoming Intents.
     * @param intent the incoming Intent.
     */
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        bfgLog.debug(TAG, "Starting IntentService");

        Context context = getBaseContext();

        // A new database and rule engine are built for each intent, and the session count is
        // incremented before processRules runs.
        mDatabase = new bfgUAReportingDatabase(context);
        mRuleEngine = new bfgUAReportingRuleEngine(context, mDatabase);

        mRuleEngine.defineRules();
        mRuleEngine.disableExpiredRules();
        mDatabase.incrementSessionCount();
        mRuleEngine.processRules();
        exportDatabase();
    }

    private void exportDatabase() {
    }
}
