package com.telvator.bfglib.bfgreporting;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgReachability;
import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Persists tracking URLs in SQLite and sends them one at a time over HTTP GET. Each successful
 * send deletes its row and restarts the service, which drains the queue.
 */
public class bfgKTCustomEventManager extends IntentService
{
    public static final String  TAG                 = "bfgKTCustomEventManager";
    public static final Object  LOCK                = new Object();
    /**
     * Table cap. At or above it, one row is removed before each insert, so the count stays near
     * 1000.
     */
    private static final long   MAX_NUMBER_OF_EVENTS = 1000; // 1000 is the maximum number of rows we'll allow in our database table

    //flag to ensure we don't run two network calls at the same time.
    private static volatile boolean  sQueueRunning = false;

    private static bfgKontagentDatabaseHelper sDbHelper;

    public bfgKTCustomEventManager()
    {
        super("bfgKTCustomEventManager");
    }

    public static void writeKontagentEventToDatabase(String url)
    {
        if (sDbHelper == null)
        {
            bfgLog.e(TAG, "dbHelper is null, attempting to initialize with bfgManager context");
            // dbHelper may be null if writeKontagentEvent() got called before this singleton was completely
            // initialized, try to manually initialize here if that is the case
            sDbHelper = bfgKontagentDatabaseHelper.getInstance(bfgManager.getBaseContext().getApplicationContext());
        }

        try
        {
            long numberOfEvents = DatabaseUtils.queryNumEntries(sDbHelper.getReadableDatabase(), "bfgKontagent");

            // Past the cap, a row is evicted instead of letting the table grow.
            if (numberOfEvents >= MAX_NUMBER_OF_EVENTS)
            {
                deleteRowAndInsertNewRow(url);
            }
            else
            {
                long value = insertRow(url);

                if (value == -1)
                {
                    bfgLog.e(TAG, "There was an error writing to the database.");

                    bfgReporting.sharedInstance().logGenericError("ktCustomEventError", new Hashtable<String, Object>()
                    {{
                            put("error", "could not write to database");
                        }});
                }
            }



        }
        catch (Exception e)
        {
            bfgLog.e(TAG, "writeKontagentEventToDatabase() hit exception with: url = [" + url + "] and exception: " + e);
        }
    }

    private static long insertRow(final String url)
    {
        long newRowId = -1;

        try
        {
            // Gets the data repository in write mode
            SQLiteDatabase db = sDbHelper.getWritableDatabase();

            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            Date date = new Date();
            values.put("url", url);
            values.put("date", date.getTime());
            values.put("uuid", UUID.randomUUID().toString());

            // Insert the new row, returning the primary key value of the new row
            newRowId = db.insert("bfgKontagent", null, values);
        }
        catch (Exception e)
        {
            bfgLog.e(TAG, "insertRow() called with: url = [" + url + "], hit exception: " + e);
        }
        return newRowId;
    }

    private static void deleteRowAndInsertNewRow(final String url)
    {
        Cursor cursor = null;

        try
        {
            SQLiteDatabase db = sDbHelper.getWritableDatabase();
            // Orders by date DESC, so the first row is the newest, and that is the one removed.
            // The date column holds milliseconds, while 'unixepoch' reads seconds.
            cursor = db.rawQuery("SELECT * FROM bfgKontagent ORDER BY datetime(date, 'unixepoch') DESC;", null);

            // cursor.moveToNext() will return false if there's nothing in the table, so the if() below will be skipped if
            // that is the case
            if (cursor.moveToNext())
            {
                int uuidColumnPosition = cursor.getColumnIndexOrThrow("uuid");
                String uuid = cursor.getString(uuidColumnPosition);

                // Delete requires a where clause
                db.delete("bfgKontagent", "uuid = ?", new String[]{uuid});
            }
        }
        catch (Exception e)
        {
            bfgLog.e(TAG, "deleteRowAndInsertNewRow() called with: url = [" + url + "] hit exception : " + e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        // Runs even if the delete failed, so the new event is always attempted.
        insertRow(url);
    }

    private static void deleteRow(String uuid)
    {
        try
        {
            // Gets the data repository in write mode
            SQLiteDatabase db = sDbHelper.getWritableDatabase();

            // Delete requires a where clause
            db.delete("bfgKontagent", "uuid = ?", new String[] {uuid});

            // Restart the service so that any remaining events get sent
            Intent msgIntent = new Intent(bfgManager.getBaseContext(), bfgKTCustomEventManager.class);
            // Starting the service again sends the next queued row. This chain continues until the
            // table is empty or a send fails.
            bfgManager.getBaseContext().startService(msgIntent);

        }
        catch (Exception e)
        {
            bfgLog.e(TAG, "getEventFromDatabase() hit exception: " + e);
        }
    }

    /**
     * Returns an empty map when the table is empty or the read fails. Keys are added only for
     * non-empty values.
     */
    private static HashMap<String, String> getEventFromDatabase()
    {
        HashMap<String, String> queryKeyVals = new HashMap<String, String>();

        Cursor cursor = null;

        try
        {
            SQLiteDatabase db = sDbHelper.getReadableDatabase();
            // Same ordering as eviction: the newest row is sent first.
            cursor = db.rawQuery("SELECT * FROM bfgKontagent ORDER BY datetime(date, 'unixepoch') DESC;", null);

            // cursor.moveToNext() will return false if there's nothing in the table, so the if() below will be skipped if
            // that is the case
            if (cursor.moveToNext())
            {
                int urlColumnPosition = cursor.getColumnIndexOrThrow("url");
                String url = cursor.getString(urlColumnPosition);

                if (!TextUtils.isEmpty(url))
                {
                    queryKeyVals.put("url", url);
                }

                int uuidColumnPosition = cursor.getColumnIndexOrThrow("uuid");
                String uuid = cursor.getString(uuidColumnPosition);

                if (!TextUtils.isEmpty(uuid))
                {
                    queryKeyVals.put("uuid", uuid);
                }

            }
        }
        catch (Exception e)
        {
            bfgLog.e(TAG, "getEventFromDatabase() hit exception: " + e);
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return queryKeyVals;
    }

    public static void sendKontagentRequest()
    {
        // Set before the lock is taken, so onHandleIntent skips re-entry while a send is pending.
        sQueueRunning = true;

        HashMap<String, String> queryKeyVals = getEventFromDatabase();

        String url = queryKeyVals.get("url");
        String uuid = queryKeyVals.get("uuid");

        synchronized (LOCK)
        {
            if (TextUtils.isEmpty(url) || !URLUtil.isValidUrl(url) || TextUtils.isEmpty(uuid) || bfgReachability.reachabilityForInternetConnection() == 0)
            {
                // Nothing to do here, no events to send
                sQueueRunning = false;
                return;
            }

            try
            {
                HttpClient httpClient = new DefaultHttpClient();
                HttpGet httpGet = new HttpGet(url);

                HttpResponse resp = httpClient.execute(httpGet);

                // A 400 is treated as final and deleted so a rejected URL cannot block the queue.
                // Other statuses and exceptions leave the row for a later retry.
                if (resp.getStatusLine().getStatusCode() == 200 || resp.getStatusLine().getStatusCode() == 400)
                {
                    deleteRow(uuid);
                }
            }
            catch (Exception e)
            {
                bfgLog.e(TAG, "Exception creating or executing http request: " + e);
            }

            // Not reached by the early return above, which clears the flag itself.
            sQueueRunning = false;
        }

    }

    public static void notification_application_resumed(NSNotification notification)
    {
        Intent msgIntent = new Intent(bfgManager.getBaseContext(), bfgKTCustomEventManager.class);
        bfgManager.getBaseContext().startService(msgIntent);
    }

    public static void notification_network_changed(NSNotification notification)
    {
        // Only restarts the service when connectivity has come back.
        if (bfgReachability.reachabilityForInternetConnection() != 0)
        {
            Intent msgIntent = new Intent(bfgManager.getBaseContext(), bfgKTCustomEventManager.class);
            bfgManager.getBaseContext().startService(msgIntent);
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set here as well as in onHandleIntent so static writers find the helper once the service
        // exists.
        sDbHelper = bfgKontagentDatabaseHelper.getInstance(getApplicationContext());
        if(NSNotificationCenter.defaultCenter() != null)
        {
            NSNotificationCenter.defaultCenter().addObserver(this, "notification_application_resumed", "bfg_app_resume", null);
            NSNotificationCenter.defaultCenter().addObserver(this, "notification_network_changed", "BFG_REACHABILITY_CHANGED_NOTIFICATION", null);
        }

    }

    /**
     * Called when the database has events to be loaded or
     * network connectivity was lost and restored
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        sDbHelper = bfgKontagentDatabaseHelper.getInstance(getApplicationContext());

        try
        {
            // Is connectivity available to POST events?
            // If there are no events to load or we're already running,  there's nothing to do
            if (bfgReachability.reachabilityForInternetConnection() != 0 && DatabaseUtils.queryNumEntries(sDbHelper.getReadableDatabase(), "bfgKontagent") > 0 && !sQueueRunning)
            {
                sendKontagentRequest();
            }

        }
        catch (Exception e)
        {
            bfgLog.e(TAG, "onHandleIntent() hit exception: " + e);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Closes the shared helper. Later static calls reuse the same sDbHelper reference, and the
        // helper reopens on its next database request.
        sDbHelper.close();

        if(NSNotificationCenter.defaultCenter() != null)
        {
            NSNotificationCenter.defaultCenter().removeObserver(this);
        }

    }

}
