package com.quanevo.bfg.placeholder;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game the way a device does (run it with: mvn -B -ntp test -Dtest=StartGame): the
 * host's part only. The user allows storage, the OBB file lies where a finished download leaves
 * it, and the GL thread's calls are made by hand; then the log and the engine's calls are printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class StartGame {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        App app = (App) RuntimeEnvironment.getApplication();
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);

        // a finished download leaves the main OBB file here
        File obb = new File(JProxy.getExternalResourcesPathMainObb());
        obb.getParentFile().mkdirs();
        obb.createNewFile();

        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().windowFocusChanged(true).get();

        // the user allows storage; the system grants it and answers the activity
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(app).grantPermissions(asked);
        activity.onRequestPermissionsResult(requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        // what a device's GL thread does once the surface exists
        GameViewRender renderer = activity.mView.m_GameViewRender;
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, activity.mView.getWidth(), activity.mView.getHeight());
        for (int i = 0; i < 3; i++) {
            renderer.onDrawFrame(null);
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Game view visible: " + (activity.mView.getVisibility() == View.VISIBLE));
        System.out.println("Engine received:");
        for (String call : GameCoreLib.calls) {
            System.out.println("  " + call);
        }
    }
}
