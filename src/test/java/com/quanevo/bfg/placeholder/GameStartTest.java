/*
 * Follows the game's start on two paths, read through the static GameCoreLib.calls log and the
 * visibility of the game view. With the OBB file present, allowing storage makes the view visible,
 * and the renderer's first calls start the engine. With no OBB file, the downloader service is
 * started, and a refused licence leaves an error dialog over the hidden view that the back key
 * does not close.
 */
package com.quanevo.bfg.placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.quanevo.cc5.R;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The game starts (storage permission, OBB check or download, GL view, engine init and frames). */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    private App app;

    @Before
    public void setUp() {
        app = (App) RuntimeEnvironment.getApplication();
        // The log is static, so it is cleared before each test.
        GameCoreLib.calls.clear();
    }

    @Test
    public void allowedStorageAndPresentObbStartTheEngine() throws Exception {
        File obb = new File(JProxy.getExternalResourcesPathMainObb());
        obb.getParentFile().mkdirs();
        // An empty file at the path JProxy reports is enough for the OBB check to pass.
        obb.createNewFile();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        assertEquals(View.INVISIBLE, activity.mView.getVisibility());

        // the user allows storage; the system grants it and answers
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(app).grantPermissions(asked);
        // The request never reaches a system that answers, so the permissions are granted in the
        // shadow and the result is delivered by hand.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, activity.mView.getVisibility());

        GameCoreLib.calls.clear();
        GameViewRender renderer = activity.mView.m_GameViewRender;
        renderer.onSurfaceCreated(null, null);
        // The engine does not get the 100 by 50 passed here. The expected log holds the display's
        // real size, read below, in both onSurfaceChanged and init.
        renderer.onSurfaceChanged(null, 100, 50);
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);

        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        assertEquals(Arrays.asList("onSurfaceCreated[]", "onSurfaceChanged[" + size.x + ", " + size.y + "]",
                "init[com/quanevo/bfg/placeholder, " + size.x + ", " + size.y + "]",
                "onMessage[1000]", "render[]", "render[]"), GameCoreLib.calls);
    }

    @Test
    public void missingObbStartsTheDownloadAndTheRefusedLicenceShowsTheError() {
        // Both permissions are granted up front, so no storage dialog is shown. No OBB file is
        // created in this test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ServiceController<GooglePlayObbDownloaderService> service =
                Robolectric.buildService(GooglePlayObbDownloaderService.class).create();
        // Registering the service's binder makes a bind to GooglePlayObbDownloaderService reach
        // this service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GooglePlayObbDownloaderService.class), service.get().onBind(null));

        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GooglePlayObbDownloaderService.class.getName(), started.getComponent().getClassName());
        assertEquals(31, started.getIntExtra(DownloaderService.EXTRA_VERSION_CODE, 0));
        // The start intent sent by the activity is delivered to the service by hand, with flags 0
        // and start id 1. The idle then lets its answer reach the activity.
        service.withIntent(started).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(error.isShowing());
        assertEquals(app.getString(R.string.state_failed_unlicensed), shadowOf(error).getMessage().toString());
        assertEquals(View.INVISIBLE, activity.mView.getVisibility());
    }

    @Test
    public void backLeavesTheLicenceErrorShowing() {
        missingObbStartsTheDownloadAndTheRefusedLicenceShowsTheError();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();

        // Dialog.onBackPressed cancels only a cancelable dialog, so the error still showing means
        // it was made non-cancelable.
        error.onBackPressed();

        assertTrue(error.isShowing());
    }
}
