/*
 * Drives the OBB downloader client that GameActivity creates during setup, with a downloader
 * service's binder registered for its bind. Progress reported as it would come from the service
 * must move the progress dialog. A completed state must close the dialog and show the game view.
 */
package com.quanevo.bfg.placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.view.View;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The OBB download client shows the download's progress and readies the game when it completes. */
@RunWith(RobolectricTestRunner.class)
public class ObbDownloadTest {

    @Test
    public void progressIsShownAndCompletionReadiesTheResources() {
        App app = (App) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Robolectric hands this binder to any bindService for the downloader component; without
        // it the client has no service to connect to.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GooglePlayObbDownloaderService.class),
                Robolectric.buildService(GooglePlayObbDownloaderService.class).create().get().onBind(null));
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // The progress dialog is the latest dialog left after setup.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());

        // as the downloader service reports to its client
        DownloadProgressInfo info = new DownloadProgressInfo();
        info.mOverallTotal = 200;
        // 50 of 200 bytes gives a dialog progress of 25, so the client reports percent rather than
        // bytes.
        info.mOverallProgress = 50;
        activity.mObbDownloader.onDownloadProgress(info);
        assertEquals(25, progress.getProgress());

        // Once the state is completed, the dialog is dismissed and the game view becomes visible.
        activity.mObbDownloader.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        assertFalse(progress.isShowing());
        assertEquals(View.VISIBLE, activity.mView.getVisibility());
    }
}
