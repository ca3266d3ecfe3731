package com.telvator.bfglib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.util.ArrayList;

/**
 * This class is a wrapper around the download database operations in this library.
 */
public class bfgDownloadDb {

    private Context mContext = null;
    private DatabaseHelper mDbHelper = null;
    private SQLiteDatabase mDb = null;

    /**
     * The helper only names the database file; nothing is opened until open() is called.
     */
    protected bfgDownloadDb(Context context) {
        mContext = context;
        mDbHelper = new DatabaseHelper(mContext);
    }

    /**
     * Open/create the downloads database.
     */
    protected void open() {
        // If opening fails, mDb stays null and every later call silently does nothing. Getters
        // then return their defaults: an empty list, "", -1 or 0. Callers cannot tell that apart
        // from real data.
        try {
            mDb = mDbHelper.getWritableDatabase();
        } catch(Exception e) {
            mDb = null;
        }
    }

    /**
     * Close the downloads database.
     */
    protected void close() {
        // Closing the helper releases the handle that open() obtained. open() must be called again
        // before mDb is usable.
        mDbHelper.close();
    }

    /**
     * Insert a new download in the database.
     * @param url URL of the file to be downloaded
     * @param filename base filename of the file downloaded
     */
    protected void insertDownload(String url, String filename, String component) {
        // The values are stored as strings, but the status, downloaded_size and stop_request
        // columns are declared integer. SQLite's integer affinity converts "0" to 0, so getInt
        // reads them back correctly. url is the primary key, so a second insert for the same url
        // fails and the existing row keeps its old filename, component and counters.
        // SQLiteDatabase.insert reports that failure by returning -1 rather than throwing.
        ContentValues cv = new ContentValues();
        cv.put("url", url);
        cv.put("filename", filename);
        cv.put("component", component);
        cv.put("status", "0");
        cv.put("downloaded_size", "0");
        cv.put("stop_request", "0");
        
        if(mDb != null) {
            // Every read and write locks this instance, so one database call finishes before the
            // next starts, across threads.
            synchronized(this) {
                mDb.insert("downloads", null, cv);
            }
        }       
    }
    
    /**
     * Remove a download from the database.
     * @param url URL of the file to be removed
     */
    protected void removeDownload(String url) {
        if(mDb != null) {
            synchronized(this) {
                // String.valueOf turns a null url into the text "null", so the statement never
                // receives a null argument.
                mDb.delete("downloads", "url=?", new String[] {String.valueOf(url)});
            }
        }
    }
    
    /**
     * Return an array of all urls being downloaded.
     * @return the array of strings
     */
    protected ArrayList<String> getDownloads() {
        // The list is empty when the database is not open, the query throws, or the table has no
        // rows.
        ArrayList<String> downloads = new ArrayList<String>();
        if(mDb != null) {
            synchronized(this) {
                Cursor c = null;
                try {
                    c = mDb.rawQuery("select url from downloads", null);
                } catch(Exception e) {
                    bfgLog.v("bfgDownloadDb", "exception polling database: " + e.toString());
                }
                if(c != null) {
                    // moveToFirst returns false on an empty result, so the loop body is skipped
                    // and the cursor is still closed.
                    boolean ok = c.moveToFirst();
                    while(ok) {
                        downloads.add(c.getString(0));
                        ok = c.moveToNext();
                    }
                    c.close();
                }
            }
        }
        return downloads;
    }    
    
    /**
     * Return the component the download belongs to.
     * @param url URL of the download
     * @return component name, or empty string if there was an error running the query
     */
    protected String getDownloadComponent(String url) {
        // Stays "" when the database is not open or the query throws.
        String component = "";
        if(mDb != null) {
            synchronized(this) {
                Cursor c = null;
                try {
                    // With distinct=true and url as the primary key, at most one row comes back.
                    c = mDb.query(true, "downloads", new String[] {"component"}, "url=?", new String[] {String.valueOf(url)}, null, null, null, null);
                } catch(Exception e) {
                    bfgLog.v("bfgDownloadDb", "exception polling database: " + e.toString());
                }
                if(c != null) {
                    if(c.moveToFirst())
                        component = c.getString(0);
                    c.close();
                }
            }
        }
        return component;
    }
    
    /**
     * Return the base filename associated with a download.
     * @param url URL of the download
     * @return base filename, or empty string if there was an error running the query
     */
    protected String getDownloadFilename(String url) {
        String filename = "";
        if(mDb != null) {
            synchronized(this) {
                Cursor c = null;
                try {
                    c = mDb.query(true, "downloads", new String[] {"filename"}, "url=?", new String[] {String.valueOf(url)}, null, null, null, null);
                } catch(Exception e) {
                    bfgLog.v("bfgDownloadDb", "exception polling database: " + e.toString());
                }
                if(c != null) {
                    if(c.moveToFirst())
                        filename = c.getString(0);
                    c.close();
                }
            }
        }
        return filename;
    }
    
    /**
     * Get the status of download.
     * @param url URL of the download
     * @return status code, or -1 if the download has no row or the database could not be read
     */
    protected int getDownloadStatus(String url) {
        // -1 means the database was not open, the query threw or the url has no row. Stored status codes are 0 to 3.
        int status = -1;
        if(mDb != null) {
            synchronized(this) {
                Cursor c = null;
                try {
                    c = mDb.query(true, "downloads", new String[] {"status"}, "url=?", new String[] {String.valueOf(url)}, null, null, null, null);
                } catch(Exception e) {
                    bfgLog.v("bfgDownloadDb", "exception polling database: " + e.toString());
                }
                if(c != null) {
                    if(c.moveToFirst())
                        status = c.getInt(0);
                    c.close();
                }
            }
        }
        return status;        
    }
    
    /**
     * Set the status of a download.
     * @param url URL of the download
     * @param status status code
     */
    protected void setDownloadStatus(String url, int status) {
        ContentValues cv = new ContentValues();
        // The status is written as text and coerced back to an integer by the column's affinity.
        // An update for an unknown url changes no rows and raises no error.
        cv.put("status", (new Integer(status)).toString());
        try {
            if(mDb != null) {
                synchronized(this) {
                    mDb.update("downloads", cv, "url=?", new String[] {String.valueOf(url)});
                }                    
            }
        } catch(Exception e) {
            bfgLog.v("bfgDownloadDb", "exception updating database: " + e.toString());
        }
    }
    
    /**
     * Get the amount of data downloaded.
     * @param url URL of the download
     * @return int, the number of bytes downloaded
     */
    protected int getDownloadSize(String url) {
        // Stays 0 when the database cannot be read, which is the same value as a fresh download.
        int downloadSize = 0;;
        if(mDb != null) {
            synchronized(this) {
                Cursor c = null;
                try {
                    c = mDb.query(true, "downloads", new String[] {"downloaded_size"}, "url=?", new String[] {String.valueOf(url)}, null, null, null, null);
                } catch(Exception e) {
                    bfgLog.v("bfgDownloadDb", "exception polling database: " + e.toString());
                }
                if(c != null) {
                    if(c.moveToFirst())
                        downloadSize = c.getInt(0);
                    c.close();
                }
            }
        }
        return downloadSize;
    }
    
    /**
     * Set the amount of data downloaded.
     * @param url URL of the download
     * @param size amount or data downloaded, in bytes
     */
    protected void setDownloadSize(String url, int size) {
        ContentValues cv = new ContentValues();
        cv.put("downloaded_size", (new Integer(size)).toString());
        try {
            if(mDb != null) {
                synchronized(this) {
                    mDb.update("downloads", cv, "url=?", new String[] {String.valueOf(url)});
                }
            }
        } catch(Exception e) {
            bfgLog.v("bfgDownloadDb", "exception updating database: " + e.toString());
        }
    }

    /**
     * Get the stop request for a download.
     * @param url URL of the download
     * @return int, non-zero if this download was requested to be stopped
     */
    protected int getDownloadStopRequest(String url) {
        // Stays -1 when the database cannot be read. The download loop tests for == 0, so -1
        // counts as a stop request there.
        int stopRequest = -1;
        if(mDb != null) {
            synchronized(this) {
                Cursor c = null;
                try {
                    c = mDb.query(true, "downloads", new String[] {"stop_request"}, "url=?", new String[] {String.valueOf(url)}, null, null, null, null);
                } catch(Exception e) {
                    bfgLog.v("bfgDownloadDb", "exception polling database: " + e.toString());
                }
                if(c != null) {
                    if(c.moveToFirst())
                        stopRequest = c.getInt(0);
                    c.close();
                }
            }
        }
        return stopRequest;
    }

    /**
     * Set the stop request of a download.
     * @param url URL of the download
     * @param stopRequest non-zero if this download was requested to be stopped
     */
    protected void setDownloadStopRequest(String url, int stopRequest) {
        ContentValues cv = new ContentValues();
        // Non-zero asks the running download to stop after its current chunk. The service writes
        // it back to 0 once it has stopped.
        cv.put("stop_request", (new Integer(stopRequest)).toString());
        try {
            if(mDb != null) {
                synchronized(this) {
                    mDb.update("downloads", cv, "url=?", new String[] {String.valueOf(url)});
                }
            }
        } catch(Exception e) {
            bfgLog.v("bfgDownloadDb", "exception updating database: " + e.toString());
        }
    }

    /**
     * Create the schema etc.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Schema version 1. Raising this number makes the platform call onUpgrade, which
            // currently changes nothing.
            super(context, "downloads_db", null, 1 /* versionCode */);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // url is the unique key that every other method looks rows up by. Any failure here
                // is only logged, so later queries on the missing table fail and return defaults.
                db.execSQL("create table downloads (url text not null primary key, filename text not null, component text not null, status integer, downloaded_size integer, stop_request integer)");
                bfgLog.debug("bfgDownloadDb", "table created");
            } catch(Exception e) {
                bfgLog.v("bfgDownloadDb", "exception creating database: " + e.toString());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // NOOP for the first version
        }
    }
}
