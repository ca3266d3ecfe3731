/*
 * Calls JProxy's static helpers, which the engine uses, on a GameActivity built under a French
 * locale. It checks the documents path, the main OBB name, the system language, and the external
 * resources path chosen from two mounted volumes. It also shows and hides the soft keyboard over
 * the text input view that InputUtils makes. Permission and the main OBB file are set up before
 * the activity is built.
 */
package com.quanevo.bfg.placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.StorageVolumeBuilder;

/** The helpers the engine calls in JProxy. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class JProxyTest {

    @Test
    public void helpersAnswerTheEngine() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // Granted before the activity exists, so setup already sees storage allowed.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The main OBB file is created where JProxy looks for it before the activity is set up.
        File obb = new File(JProxy.getExternalResourcesPathMainObb());
        obb.getParentFile().mkdirs();
        obb.createNewFile();
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().windowFocusChanged(true).get();
        // Cleared after activity setup, which may have filled them, so the getters below answer
        // for this run.
        JProxy.m_srDocumentsPath = "";
        JProxy.m_srExternalResourcesPath = "";

        assertEquals(app.getFilesDir().getAbsolutePath(), JProxy.getDocumentsPath());
        assertEquals("main.31.com.telvator.enchanteddarkseedgoog.obb", JProxy.getMainObbFileName());
        // "fr" comes from the @Config qualifiers on the class.
        assertEquals("fr", JProxy.getSystemLanguage());

        // two mounted volumes; the game's data (1024.pak) is on the second
        File internal = new File(app.getCacheDir(), "emulated");
        File sdCard = new File(app.getCacheDir(), "sdcard1");
        // The path uses lowercase "android/obb/" plus the package name, and must match what
        // getExternalResourcesPath returns exactly.
        String obbDir = sdCard + "/android/obb/" + app.getPackageName();
        new File(obbDir).mkdirs();
        new File(obbDir, "1024.pak").createNewFile();
        StorageManager storage = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("emulated", internal, "Internal", UserHandle.CURRENT, Environment.MEDIA_MOUNTED).build());
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("sdcard1", sdCard, "SD card", UserHandle.CURRENT, Environment.MEDIA_MOUNTED).build());
        assertEquals(obbDir, JProxy.getExternalResourcesPath());

        // the keyboard, over the text input view the engine shows
        InputUtils.mTextEdit = null;
        InputUtils.ShowTextInputTask show = new InputUtils.ShowTextInputTask();
        // The task's width and height are set before it runs.
        show.w = 200;
        show.h = 40;
        activity.runOnUiThread(show);
        // Runs anything the task posted to the main looper, so the text edit is in place before
        // focus is set.
        shadowOf(Looper.getMainLooper()).idle();
        InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        shadowOf(activity).setCurrentFocus(InputUtils.mTextEdit); // what the window reports (Robolectric keeps it apart)
        // Hiding is checked first, then showing, each against the shadow input method manager's
        // visibility flag.
        JProxy.showVirtualKeyboard(false);
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        JProxy.showVirtualKeyboard(true);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
    }
}
