package com.telvator.bfglib.bfgreporting;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Holds the Kontagent requests waiting to be sent: table bfgKontagent(url, date, uuid), where date
 * is the time of the event and uuid identifies the row.
 */
public class bfgKontagentDatabaseHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "bfgKontagent.sqlite";
    private static final int DATABASE_VERSION = 1;

    private static bfgKontagentDatabaseHelper sInstance;

    /**
     * One helper for the whole app, so the service and the static writers share a connection.
     */
    public static synchronized bfgKontagentDatabaseHelper getInstance(Context context)
    {
        if (sInstance == null)
        {
            // The application context, since this helper outlives any activity that asks for it.
            sInstance = new bfgKontagentDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private bfgKontagentDatabaseHelper(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Runs only when the database file is first created, so a schema change needs a higher
        // DATABASE_VERSION and an onUpgrade step. Inserting a uuid already present fails.
        db.execSQL("CREATE TABLE IF NOT EXISTS bfgKontagent (" +
                "url TEXT NOT NULL," +
                "date INTEGER NOT NULL," +
                "uuid TEXT PRIMARY KEY NOT NULL" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Only version 1 exists.
    }
}
