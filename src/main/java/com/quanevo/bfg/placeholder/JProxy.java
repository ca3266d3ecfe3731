/*
 * Static helpers for file paths, device information and actions on the game activity. The
 * documents path and the external resources path are cached in static fields once computed, and an
 * empty string means not yet computed. The name and location of the main OBB file depend on the
 * ObbProvider type. Calls that change view state are posted to the UI thread.
 */
package com.quanevo.bfg.placeholder;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class JProxy {

    public static String m_srDocumentsPath = "";
    public static String m_srExternalResourcesPath = "";

    /**
     * Returns the app's internal files directory as an absolute path, computed once and then
     * served from the cache.
     */
    public static String getDocumentsPath() {
        if (!m_srDocumentsPath.isEmpty())
            return m_srDocumentsPath;

        m_srDocumentsPath = App.getApp().getFilesDir().getAbsolutePath();

        return m_srDocumentsPath;
    }

    /**
     * For package a.b and versionCode 12 this gives "main.12.a.b.obb"; for INTERNAL_APK the dots
     * are replaced before the extension is added, giving "main_12_a_b.jet". If package info is not
     * found, the result is "".
     */
    public static String getMainObbFileName() {
        String fileName = "";
        try {
            App app = App.getApp();
            PackageManager packageManager = app.getPackageManager();
            String packageName = app.getPackageName();
            int versionCode = packageManager.getPackageInfo(packageName, 0).versionCode;

            Integer.toString(versionCode);
            String fileExt = ".obb";
            ObbProvider.ObbProviderType tObbProviderType = ObbProvider.getObbProviderType();
            if(tObbProviderType == ObbProvider.ObbProviderType.INTERNAL_APK)
                fileExt = ".jet";
            fileName = "main." + versionCode + "." + packageName;
            if(tObbProviderType == ObbProvider.ObbProviderType.INTERNAL_APK)
                fileName = fileName.replace('.','_');
            fileName += fileExt;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return fileName;
    }

    public static String getExternalResourcesPathMainObb() {
        String path = "";
        ObbProvider.ObbProviderType tObbProviderType = ObbProvider.getObbProviderType();
        if(tObbProviderType == ObbProvider.ObbProviderType.INTERNAL_APK) {
            path = getMainObbFileName();
        }
        else if(tObbProviderType == ObbProvider.ObbProviderType.EXTERNAL ||
                tObbProviderType == ObbProvider.ObbProviderType.GOOGLE){
            App app = App.getApp();
            String mainObbFileName = JProxy.getMainObbFileName();
            path = Environment.getExternalStorageDirectory().toString() +
                    "/android/obb/" + app.getPackageName() +
                    "/" + mainObbFileName;
        }
        return path;
    }

    /**
     * Creates Pictures and then its subfolder one level at a time, because mkdir only creates the
     * last component. Failures are ignored, and the returned path ends with a slash.
     */
    public static String getExternalImagesPath() {

        String sDownloads = Environment.getExternalStorageDirectory().toString();
        File dir = new File (sDownloads + "/Pictures");
        if (!dir.exists())
            dir.mkdir();

        dir = new File (sDownloads + "/Pictures/Dark Seed");
        if (!dir.exists())
            dir.mkdir();

        return sDownloads + "/Pictures/Dark Seed/";
    }

    /**
     * Inserts a MediaStore row that points by path at an existing JPEG file, stamped with the
     * current time as the date taken.
     */
    public static void setImageToGallery(String path) {
            ContentValues image = new ContentValues();

            image.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
            image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            image.put("_data", path);

            App.getApp().getApplicationContext().getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
    }

    /**
     * Returns false for both missing paths and directories.
     */
    public static boolean checkIfFileExist(String path) {
        File file = new File(path);
        return file.exists() && !file.isDirectory();
    }


    /**
     * Scans the storages from StorageUtils in order and keeps the first whose obb folder holds
     * 1024.pak. If none matches, it returns "" and caches nothing, so the next call scans again.
     */
    public static String getExternalResourcesPath() {
        if (!m_srExternalResourcesPath.isEmpty())
            return m_srExternalResourcesPath;

        String packageName = App.getApp().getPackageName();
        List<StorageUtils.StorageInfo> storageList = StorageUtils.getStorageList();

        for (int i = 0; i < storageList.size(); i++) {
            String sPath = storageList.get(i).path + "/android/obb/" + packageName;

            if (!checkIfFileExist(sPath + "/1024.pak"))
                continue;

            m_srExternalResourcesPath = sPath;
            break;
        }
        return m_srExternalResourcesPath;
    }

    /**
     * Builds a multi-line report from JVM system properties and android.os.Build fields.
     */
    public static String getSystemInfo() {
        String si = "System info:";
        si += "\nOS vendor: " + System.getProperty("java.vendor");
        si += "\nOS vendor url: " + System.getProperty("java.vendor.url");
        si += "\nOS name: " + System.getProperty("os.name");
        si += "\nOS architecture: " + System.getProperty("os.arch");
        si += "\nOS kernel version: " + System.getProperty("os.version") + " (" + Build.VERSION.INCREMENTAL + ")";
        si += "\nOS codename : " + Build.VERSION.CODENAME + " " + Build.VERSION.RELEASE;
        si += "\nOS API Level: " + Build.VERSION.SDK_INT;
        si += "\nManufacturer: " + Build.MANUFACTURER;
        si += "\nDevice: " + Build.DEVICE;
        si += "\nModel (Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";

        return si;
    }

    public static AssetManager getAssetManager() {
        GameActivity gActivity = App.getApp().getGameActivity();
        return gActivity.getAssets();
    }

    public static void ShowMoreGames() {
        try {
            String url = "";
            // NEW_TASK is required because the intent is started from the Application context
            // rather than from an Activity; a failure such as no matching handler is only printed.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getApp().startActivity(intent);
        }
        catch(Exception e) {
            e.printStackTrace();
        }    
    }    

    public static void ExitGame() {
        App app = App.getApp();
        GameActivity gActivity = app.getGameActivity();
        gActivity.ExiGame();
    }

    /**
     * setKeepScreenOn touches a view, so it is posted to the UI thread; the same holds for
     * EnableSleepTimer.
     */
    public static void DisableSleepTimer() {
        App.getApp().getGameActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                App app = App.getApp();
                GameActivity gActivity = app.getGameActivity();
                gActivity.mView.setKeepScreenOn(true);
            }
        });
    }   

    public static void EnableSleepTimer() {     
        App.getApp().getGameActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                App app = App.getApp();
                GameActivity gActivity = app.getGameActivity();
                gActivity.mView.setKeepScreenOn(false);
            }
        });
    }


    /**
     * Returns the language code of the default locale, for example "en".
     */
    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }




    /**
     * True forces the soft keyboard through toggleSoftInput; false hides it only from the
     * currently focused view, if there is one.
     */
    public static void showVirtualKeyboard(Boolean _ShowOrHide) {
        InputMethodManager mgr = (InputMethodManager) App.getApp().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (_ShowOrHide) {
            mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
        }
        else {
            // nothing to hide from when no view has focus
            View focused = App.getApp().getGameActivity().getCurrentFocus();
            if (focused != null) {
                mgr.hideSoftInputFromWindow(focused.getWindowToken(),0);
            }
        }
        
    }
}
