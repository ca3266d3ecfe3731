/*
 * Builds download request URLs for game files and passes start, stop and lookup calls to the
 * manager's download database. Every URL-based method joins the "data_url" setting (a trailing
 * slash is added if missing), the game package name and the given filename. The same filename
 * therefore yields the same key for begin, stop, filename, status and size lookups. If data_url is
 * unset or empty, no request is made and each lookup returns its default. A game-registered
 * runnable is posted through the manager whenever downloadStatusChanged is called.
 */
package com.telvator.bfglib;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.telvator.bfglib.bfgutils.bfgLog;

public class bfgDownload
{
    /**
     * Returned by getDownloadStatus when the database or data_url is missing; other values come
     * from the database.
     */
    public static final int DOWNLOAD_STATUS_UNLISTED = -1;
    public static final int DOWNLOAD_STATUS_IN_PROGRESS = 0;
    public static final int DOWNLOAD_STATUS_COMPLETED_SUCCESS = 1;
    public static final int DOWNLOAD_STATUS_INTERRUPTED_WITH_ERROR = 2;
    public static final int DOWNLOAD_STATUS_INTERRUPTED_BY_USER = 3;

    public static String getLocalStoragePath()
    {
        // Internal files directory is the fallback; it is replaced only on API 8 or later when
        // external storage reports mounted.
        String path = bfgManager.getParentViewController().getFilesDir().getAbsolutePath();

        if( Build.VERSION.SDK_INT >= 8 )
        {
            try
            {
                if( Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) )
                {
                    // Any exception thrown while reading external storage is caught below, so the
                    // internal path is kept.
                    path = bfgManager.getParentViewController().getExternalFilesDir( null ).getAbsolutePath();
                }
            }
            catch ( Exception ex )
            {
                bfgLog.v( "bfgDownload", "No permission to access external storage, missing android.permission.WRITE_EXTERNAL_STORAGE in manifest" );
            }
        }

        return path;
    }
    
    public static int getLocalStorageFreeMegabytes()
    {
    	String path = getLocalStoragePath();
    	StatFs fsinfo = new StatFs(path);
    	long freespace = fsinfo.getAvailableBlocks();
    	long blocksize = fsinfo.getBlockSize();
    	// Computed in long before narrowing: 2,560 free blocks of 4,096 bytes is 10,485,760 bytes,
    	// divided by 1,048,576 gives 10; partial megabytes are truncated.
    	return (int) ((freespace * blocksize) / (1024 * 1024));
    }
    
    /**
     * Single shared callback; setting it again replaces the previous one, and null disables
     * notification.
     */
    private static Runnable sDownloadStatusChangeRunnable = null;
    public  static void setDownloadStatusChangeCallback(Runnable r)
    {
        sDownloadStatusChangeRunnable = r;
    }

    // queue a download of a file of the package with the given name
    public static boolean beginDownload( String filename, String saveAs, boolean fullOnly )
    {
        // Stays false when data_url is unset; otherwise it holds the manager's result.
        boolean requestSynced = false;

        // download data url is overridable via bfgconfig
        String data_url = bfgSettings.getString("data_url", null);
        if( data_url != null && !data_url.isEmpty() )
        {
            if( !data_url.endsWith("/") )
                data_url += "/";

            // With data_url "cdn/data", package "com.game" and filename "level1.pak" this gives
            // "cdn/data/com.game/level1.pak".
            String requestUrl = data_url + getGamePackageName() + "/" + filename;

            bfgLog.v( "bfgDownload", "game requests download of " + requestUrl );

            requestSynced = ((bfgManagerInternal)bfgManager.sharedInstance()).beginDownload( requestUrl, saveAs, fullOnly, "game" );
        }
        else
        {
            bfgLog.v( "bfgDownload", "error, data_url not set in bfgconfig.json; download not started" );
        }

        return requestSynced;
    }

    public static void stopDownload( String fileName )
    {
        // download data url is overridable via bfgconfig
        String data_url = bfgSettings.getString("data_url", null);
        if( data_url != null && !data_url.isEmpty() )
        {
            bfgDownloadDb downloadDb = ((bfgManagerInternal)bfgManager.sharedInstance()).getDownloadDb();
            
        	if( !data_url.endsWith("/") )
                data_url += "/";

            String requestUrl = data_url + getGamePackageName() + "/" + fileName;

            if( downloadDb != null )
            {
                bfgLog.v( "bfgDownload", "request stop of " + requestUrl );
                // Only records a stop request flag of 1 in the database; nothing happens when
                // data_url is unset or the database is null.
                downloadDb.setDownloadStopRequest( requestUrl, 1 );
            }
        }
    }

    public static String getDownloadFilename( String filename )
    {
        // The empty string is returned when the database or data_url is unavailable.
        String localFilename = "";

        bfgDownloadDb downloadDb = ((bfgManagerInternal)bfgManager.sharedInstance()).getDownloadDb();
        if( downloadDb != null )
        {
            // download data url is overridable via bfgconfig
            String data_url = bfgSettings.getString("data_url", null);
            if( data_url != null && !data_url.isEmpty() )
            {
                if( !data_url.endsWith("/") )
                    data_url += "/";

                String requestUrl = data_url + getGamePackageName() + "/" + filename;

                localFilename = downloadDb.getDownloadFilename( requestUrl );
            }
        }

        return localFilename;
    }
    
    public static int getDownloadStatus( String filename )
    {
        int downloadStatus = DOWNLOAD_STATUS_UNLISTED;

        bfgDownloadDb downloadDb = ((bfgManagerInternal)bfgManager.sharedInstance()).getDownloadDb();
        if( downloadDb != null )
        {
            // download data url is overridable via bfgconfig
            String data_url = bfgSettings.getString("data_url", null);
            if( data_url != null && !data_url.isEmpty() )
            {
                if( !data_url.endsWith("/") )
                    data_url += "/";

                String requestUrl = data_url + getGamePackageName() + "/" + filename;

                downloadStatus = downloadDb.getDownloadStatus( requestUrl );
            }
        }
        
        return downloadStatus;
    }

    public static int getDownloadSize( String filename )
    {
        // Zero is returned when the database or data_url is unavailable.
        int downloadSize = 0;

        bfgDownloadDb downloadDb = ((bfgManagerInternal)bfgManager.sharedInstance()).getDownloadDb();
        if( downloadDb != null )
        {
            // download data url is overridable via bfgconfig
            String data_url = bfgSettings.getString("data_url", null);
            if( data_url != null && !data_url.isEmpty() )
            {
                if( !data_url.endsWith("/") )
                    data_url += "/";

                String requestUrl = data_url + getGamePackageName() + "/" + filename;

                downloadSize = downloadDb.getDownloadSize( requestUrl );
            }
        }

        return downloadSize;
    }

    static void downloadStatusChanged()
    {
        // Posted through the manager rather than run on the caller's thread.
        if( sDownloadStatusChangeRunnable != null )
            bfgManager.postRunnable( sDownloadStatusChangeRunnable );
    }
    
    private static String getGamePackageName()
    {
    	// A non-empty "data_url_package" setting overrides the application's own package name in
    	// every request URL.
    	String package_name = bfgSettings.getString("data_url_package", null);
    	
        if( package_name == null || package_name.isEmpty() )
        	package_name = bfgManager.getParentViewController().getPackageName();
        
        return package_name;
    }
}
