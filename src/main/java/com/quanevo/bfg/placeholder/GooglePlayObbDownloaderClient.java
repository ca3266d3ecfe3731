/*
 * Makes sure the main OBB expansion file is present before the game loads resources. If the file
 * is missing, it starts the Play expansion download service and shows a progress dialog that
 * cannot be cancelled. Progress and state callbacks arrive through an IStub that is created only
 * when a download actually starts; onStart, onResume and onStop connect and disconnect that stub,
 * so they do nothing before then. On completion, the activity is told the resources are ready and
 * must be reloaded. On failure, an error dialog lets the user close the process. When no download
 * is needed, readiness is signalled at once.
 */
package com.quanevo.bfg.placeholder;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public class GooglePlayObbDownloaderClient implements IDownloaderClient {

    private static final String EXP_PATH = "/Android/obb/";
    private static final String LOG_TAG = "ObbDownloaderClient";

    /**
     * Expected version and size of an APK expansion file.
     */
    private static class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain; mFileVersion = fileVersion; mFileSize = fileSize;
        }
    }

    /**
     * Expected main file: version 1, 172667765 bytes (about 164.7 MiB).
     */
    private static final XAPKFile[] xAPKS = {new XAPKFile(true, 1, 172667765L)};

    /**
     * Checks whether the main OBB file is present on external storage.
     *
     * @return true if the main OBB file exists, false otherwise
     */
    boolean expansionFilesDelivered() {
        App.getApp().getGameActivity();

        // The path comes from JProxy and depends on the ObbProvider type.
        String sMainObb = JProxy.getExternalResourcesPathMainObb();

        Log.v(LOG_TAG, "GooglePlayObbDownloaderClient looking for: " + sMainObb);

        // Only existence is tested; the file must be a regular file, and its size is not compared.
        if(JProxy.checkIfFileExist(sMainObb)) {
            Log.v(LOG_TAG, "Main OBB: " + sMainObb + " found");
            return true;
        }
        else {
            Log.v(LOG_TAG, "Main OBB: " + sMainObb + " NOT found");
            return false;
            }
    }

    public void onCreate(){
        GameActivity gActivity = App.getApp().getGameActivity();

        if (!expansionFilesDelivered()) {
            try {
                // Build an Intent to start this activity from the Notification
                Intent notifierIntent = gActivity.getIntent();
                // Copies the action and categories of the current intent so the notification
                // reopens the same activity; NEW_TASK with CLEAR_TOP brings an existing instance
                // forward instead of stacking a new one.
                Intent launchIntent = new Intent(gActivity, gActivity.getClass());
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchIntent.setAction(notifierIntent.getAction());
                if (notifierIntent.getCategories() != null) {
                    for (String category : notifierIntent.getCategories()) {
                        launchIntent.addCategory(category);
                    }
                }
                // Build PendingIntent used to open this activity from Notification
                PendingIntent pendingIntent = PendingIntent.getActivity(gActivity, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // Request to start the download
                Log.v(LOG_TAG, "Start the download service");
                // Returns NO_DOWNLOAD_REQUIRED when the library finds the files present; any other
                // result means a download was started or resumed.
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(gActivity, pendingIntent, GooglePlayObbDownloaderService.class);
                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                    // The DownloaderService has started downloading the files, show progress
                    Log.v(LOG_TAG, "initialize activity to show progress");
                    // Instantiate a member instance of IStub
                    mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, GooglePlayObbDownloaderService.class);
                    mProgressDialog = new ProgressDialog(gActivity);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    mProgressDialog.setMessage("Downloading assets...");
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                    // Returning here skips onObbResourceReady; readiness is signalled later in
                    // onDownloadStateChanged on STATE_COMPLETED.
                    return;
                } else {
                    Log.v(LOG_TAG, "No download required");
                    }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage());
                e.printStackTrace();
                // Any other exception returns without signalling readiness, so the activity is
                // never told the resources are ready.
                return;
            }
        }

        // Reached when the file exists, no download is needed, or the own package was not found.
        gActivity.onObbResourceReady();
	}

    private IStub mDownloaderClientStub;

    private ProgressDialog mProgressDialog;

    /**
     * The stub is null unless onCreate started a download, so these lifecycle hooks are then
     * no-ops.
     */
    protected void onStart() {
        if (null != mDownloaderClientStub) {
            GameActivity gActivity = App.getApp().getGameActivity();
            mDownloaderClientStub.connect(gActivity);
        }
    }

    protected void onResume() {
        if (null != mDownloaderClientStub) {
            GameActivity gActivity = App.getApp().getGameActivity();
            mDownloaderClientStub.connect(gActivity);
        }
    }
    protected void onStop() {
        if (null != mDownloaderClientStub) {
            GameActivity gActivity = App.getApp().getGameActivity();
            mDownloaderClientStub.disconnect(gActivity);
        }
    }


    private IDownloaderService mRemoteService;

    @Override
    public void onServiceConnected(Messenger m) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Registers the stub's messenger with the service so progress and state updates come back
        // to this object.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        // Multiplying before dividing keeps the percentage exact in long arithmetic: 50,000,000 of
        // 172,667,765 bytes gives 5,000,000,000 / 172,667,765 = 28. A zero total would throw
        // ArithmeticException.
        long percentProgress = (progress.mOverallProgress * 100) / progress.mOverallTotal;
        Log.v(LOG_TAG, "DownloadProgress:" + Long.toString(percentProgress) + "%");
        mProgressDialog.setProgress((int) percentProgress);
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        GameActivity gActivity = App.getApp().getGameActivity();

        // The library's localized state text is used both for the log and for the error dialog.
        String stateText = gActivity.getString(Helpers.getDownloaderStringResourceIDFromState(newState));
        Log.v(LOG_TAG, "DownloadStateChanged : " + stateText);

        switch (newState) {
            case IDownloaderClient.STATE_DOWNLOADING:
                Log.v(LOG_TAG, "Downloading...");
                break;
            case IDownloaderClient.STATE_COMPLETED:
                mProgressDialog.setMessage("preparing_assets");
                mProgressDialog.dismiss();
                // The dialog is dismissed first, then readiness is signalled, then a reload is
                // requested.
                gActivity.onObbResourceReady();
                gActivity.onNeedReloadBFG();
                break;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
                // Every failure state shares one dialog that cannot be cancelled, and its close
                // button is the only way out.
                AlertDialog.Builder builder = new AlertDialog.Builder(gActivity);
                builder.setTitle("Error");
                builder.setMessage(stateText);
                builder.setCancelable(false);
                builder.setNeutralButton("close", new DialogInterface.OnClickListener() {


                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mProgressDialog.dismiss();
                        // Kills this process; System.exit follows in case it returns.
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    }
                });
                builder.show();
            default:
                break;
        }
    }    
}
