package com.telvator.bfglib;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.telvator.bfglib.bfgutils.bfgLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * This service is intended for downloading files from a given URL with
 * resume-on-stop support. Note that this class is for internal use only and
 * is not meant to be called on directly.
 */
public class bfgDownloadService extends Service {

    private DownloadHandler mDownloadHandler = null;
    private bfgDownloadDb mDownloadDb = null;
    
    @Override
    public void onCreate() {
        bfgLog.v("bfgDownloadService", "service created");
        // One database connection serves the whole service lifetime. It is closed in onDestroy.
        mDownloadDb = new bfgDownloadDb(this);
        mDownloadDb.open();
        // A single HandlerThread processes start requests one at a time, in arrival order, so
        // downloads never run in parallel.
        HandlerThread thread = new HandlerThread("bfgDownloadService");
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
        mDownloadHandler = new DownloadHandler(thread.getLooper());
    }
    
    @Override
    public void onDestroy() {
        mDownloadDb.close();
        mDownloadDb = null;
        bfgLog.v("bfgDownloadService", "service destroyed");
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts a sticky service, and there is nothing to
        // download then.
        if(intent != null) {
            Message msg = mDownloadHandler.obtainMessage();
            // The startId is kept so stopSelf(startId) only stops the service once the latest
            // start request has been handled.
            msg.arg1 = startId;
            msg.obj = intent;
            mDownloadHandler.sendMessage(msg);
        }
        
        // let the system restart the service if it gets killed
        return START_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
    
    /**
     * We do the actual download in this thread instead of the main thread.
     */
    private final class DownloadHandler extends Handler {
        public DownloadHandler(Looper looper) {
            super(looper);
        }
        
        @Override
        public void handleMessage(Message msg) {
            Bundle extras = ((Intent)msg.obj).getExtras();
                   
            // create download
            if(extras != null) {
                String url = extras.getString("url");
                String filename = extras.getString("filename");
                String component = extras.getString("component");
                String resumeString = extras.getString("resume");
                boolean resume = false;
                // Only the exact string "yes" enables resume. Any other value, or none, restarts
                // the download from scratch.
                if(resumeString != null && resumeString.equals("yes")) {
                    resume = true;
                }
                // A request missing url, filename or component is dropped without touching the
                // database.
                if(url != null && filename != null && component != null) {
                    downloadFile(url, filename, resume, component);
                }
            }
            
        stopSelf(msg.arg1);
        }
        
        /*
         * Download the file described by the extras of the received Intent
         */
        public void downloadFile(String url, String filename, boolean resume, String component) {
            boolean noError = false;
            boolean noStop = true;
            
            // For a url already present, the insert fails and the old row is reused. Setting
            // status 0 marks it as downloading again.
            mDownloadDb.insertDownload(url, filename, component);
            // status 0: downloading
            mDownloadDb.setDownloadStatus(url, 0); 
            try {
                File file = new File(filename);
                // 128 * 1024 = 131072 bytes are read per chunk. The stop flag and the size are
                // checked once per chunk.
                byte data[] = new byte[128 * 1024];
                int count = 0;
                
                bfgLog.v("bfgDownloadService", "begin downloading " + url + " to " + filename + ", resume: " + resume);
     
                // setup http client and execute request
                BasicHttpParams httpParameters = new BasicHttpParams();
                // The connection must open within 3 s, and each read waits at most 5 s before
                // throwing.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
                HttpConnectionParams.setSoTimeout(httpParameters, 5000);
                HttpClient httpclient = new DefaultHttpClient(httpParameters);
                HttpGet httpRequest = new HttpGet(new URI(url));
                
                // The output file is opened in append mode, so a fresh download must delete any
                // old file first.
                if(resume == false) {
                    // if not resuming then delete the existing file
                    file.delete();
                } else {
                    // if resuming then we add a header to range from the end of the file
                    if(file.exists() == true) {
                        long offset = file.length();
                        // For example, an existing 1000-byte file sends "bytes=1000-", asking only
                        // for byte 1000 onward.
                        httpRequest.addHeader("Range", "bytes=" + offset + "-");
                        bfgLog.v("bfgDownloadService", "resume downloading " + url + " at position " + offset);
                        mDownloadDb.setDownloadSize(url, (int)(file.length()));
                    }
                }
                
                HttpResponse response = httpclient.execute(httpRequest);
                int responseCode = response.getStatusLine().getStatusCode();
                
                // download the file in chunks, checking for requests to stop the download
                BufferedInputStream in = new BufferedInputStream(response.getEntity().getContent());
                // Append mode keeps the bytes already on disk when resuming, unless the server
                // ignored the range and sent the whole file.
                FileOutputStream out = new FileOutputStream(file, responseCode != 200);
                do {
                    // An error response body is not written into the file.
                    count = (responseCode >= 200 && responseCode <= 299) ? in.read(data) : -1;
                    if(count > 0) {
                        out.write(data, 0, count);
                        noStop = mDownloadDb.getDownloadStopRequest(url) == 0;
                        // The recorded size is the whole file length, including any earlier
                        // resumed part, not just this session's bytes.
                        mDownloadDb.setDownloadSize(url, (int)(file.length()));
                        sendBroadcast(new Intent("com.telvator.bfglib.bfgDownloadService.NOTIFY"));
                        if(noStop == false) {
                            bfgLog.v("bfgDownloadService", "stop requested for " + url);
                        }
                    }
                } while(count > 0 && noStop);
                // A non-zero count here means the loop ended because of a stop request, not end of
                // stream.
                if(noStop == false && count != 0) {
                    // stop requested
                    httpRequest.abort();
                } else {
                    // verify response code
                    int statusCode = response.getStatusLine().getStatusCode();
                    // 416 is accepted because resuming a file that is already complete asks for a
                    // range past its end.
                    if((statusCode >= 200 && statusCode <= 299) || statusCode == 416) {
                        noError = true;
                        bfgLog.v("bfgDownloadService", "successfully downloaded " + url);
                    } else {
                        noError = false;
                        if(noStop == true) {
                            // if we issued the stop then don't log it as an error
                            bfgLog.v("bfgDownloadService", "error downloading " + url + ", status code: " + statusCode);
                        } else {
                            httpRequest.abort();
                        }
                    }
                }
                out.close();
                in.close();

            } catch(Exception e) {
                // Aborting the request can make the stream throw. When a stop was requested, that
                // is logged as a stop rather than an error.
                if(noStop == false) {
                    // if we issued the stop then don't log it as an error
                    bfgLog.v("bfgDownloadService", "download stopped for " + url);
                } else {
                    bfgLog.v("bfgDownloadService", "error dowloading " + url + ": " + e.toString());
                }
            }
            
            // change state according to whether the stop was requested or not
            if(noStop == false) {
                // Clearing the request first keeps a later start of the same url from stopping at
                // its first chunk.
                mDownloadDb.setDownloadStopRequest(url, 0);
                // status 3: stopped
                mDownloadDb.setDownloadStatus(url, 3);
            } else {
                // status 1: finished, status 2: error
                mDownloadDb.setDownloadStatus(url, noError ? 1 : 2);
            }
            
            // notify
            sendBroadcast(new Intent("com.telvator.bfglib.bfgDownloadService.NOTIFY"));
        }
    }
}
