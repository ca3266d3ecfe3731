/*
 * Downloads a URI over HTTP into a file in a destination folder and reports the saved path through
 * an optional listener. The target file is named after the URI's last path segment, fixed at
 * construction. run creates the folder, then copyFileFromUri issues a GET, rejects non-2xx
 * statuses and streams the body to disk. It returns true only after the copy completes; failures
 * are logged and the listener is not called. The listener must be set before run starts, and it is
 * invoked on whatever thread executes run.
 */
package co.midalor.sdk.internal.net.action.v2.skin.download;

import android.net.Uri;

import co.midalor.util.logger.RaveLog;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FileDownloadingRunnable implements Runnable {

    private static final String TAG = FileDownloadingRunnable.class.getSimpleName();
    
    public interface OnFileDownloadedListener {
        public void onFileDownloaded(String filePath);
    }
    
    private Uri uri;
    private OnFileDownloadedListener onFileDownloadedListener;
    private File dir;
    private File file;
    
    public FileDownloadingRunnable(Uri uri, String destinationDir){
        this.uri = uri;
        this.dir = new File(destinationDir);
        // Example: a URI ending in /skins/blue.zip saves as blue.zip inside destinationDir; a URI
        // with no path gives a null segment, and File(String, null) throws NullPointerException.
        this.file = new File(destinationDir, uri.getLastPathSegment());        
    }
    
    @Override
    public void run() {
        dir.mkdirs();
        dir.mkdir();
        // The listener fires only when the copy finished; every failure path returns false, so no
        // one is notified.
        if (copyFileFromUri()) {
            if(onFileDownloadedListener != null){
                onFileDownloadedListener.onFileDownloaded(file.getAbsolutePath());
            }            
        }
        
    }

    private boolean copyFileFromUri() {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet request = new HttpGet(uri.toString());
        InputStream is = null;
        BufferedOutputStream os = null;
        boolean result = false;
        try {
            HttpResponse response = client.execute(request);
            // A non-2xx status means the body is an error page, so nothing is saved. A response
            // with no Content-Type header leaves contentType null, which is only logged.
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode < 200 || statusCode >= 300) {
                RaveLog.e(TAG, "download failed with status " + statusCode);
                return false;
            }
            Header contentType = response.getEntity().getContentType();
            if (contentType != null) {
                RaveLog.e(this.getClass().getSimpleName(), "content type: " + contentType.getName() + " : " + contentType.getValue());
            }
            is = response.getEntity().getContent();
            // Opening the stream truncates any earlier file at the same path; the 2048-byte buffer
            // batches the 1024-byte chunks written by copyStream.
            os = new BufferedOutputStream(new FileOutputStream(file), 2048);
            copyStream(is, os);
            result = true;
        } catch (ClientProtocolException e) {
            RaveLog.e(TAG, e.getMessage(), e);
        } catch (MalformedURLException e) {
            RaveLog.e(TAG, e.getMessage(), e);
        } catch (IOException e) {
            RaveLog.e(TAG, e.getMessage(), e);
        } finally {
            // Runs after the early return and after any exception too; closeStream skips nulls, so
            // a failure before either stream opened is harmless.
            closeStream(os);
            closeStream(is);
        }
        return result;
    }

    private void closeStream(Closeable stream) {
        if(stream != null){
            try {
                stream.close();
            } catch (IOException e) {
                RaveLog.e(TAG, e.getMessage(), e);
            }
        }
    }

    private void copyStream(InputStream is, OutputStream os) throws IOException {
        int rdSize = 0;
        final byte[] buffer = new byte[1024];
        // read returns -1 only at end of stream, and each chunk writes exactly rdSize bytes, so a
        // short read never writes stale buffer contents.
        while ((rdSize = is.read(buffer)) != -1) {
            os.write(buffer, 0, rdSize);
        }
        os.flush();            
    }

    public void setOnFileDownloadedListener(OnFileDownloadedListener onFileDownloadedListener) {
        this.onFileDownloadedListener = onFileDownloadedListener;
    }
}
