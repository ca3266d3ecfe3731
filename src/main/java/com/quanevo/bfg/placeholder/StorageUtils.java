/*
 * Collects the absolute paths of the storage volumes that the system StorageManager reports, using
 * the App singleton's context, so App.onCreate must already have set it.
 */
package com.quanevo.bfg.placeholder;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the mounted storage volumes.
 */
public class StorageUtils {

    public static class StorageInfo {
        public final String path;

        StorageInfo(String path) {
            this.path = path;
        }
    }

    public static List<StorageInfo> getStorageList() {
        List<StorageInfo> list = new ArrayList<StorageInfo>();
        StorageManager storageManager = (StorageManager) App.getApp().getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : storageManager.getStorageVolumes()) {
            File dir = volume.getDirectory();
            // A volume is listed only when it has a directory and its state is mounted; removed,
            // unmounted or read-only volumes are skipped.
            if (dir != null && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                list.add(new StorageInfo(dir.getAbsolutePath()));
            }
        }
        return list;
    }
}
