/*
 * Lists mounted storage roots as StorageBean paths for the file picker, using the StorageManager
 * volume API.
 */
package app.reader.common.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.github.obriza.materialfilepicker.storage.StorageBean;

/** The device's storages. */
public class StorageUtils {

    /**
     * The roots of the mounted storage volumes: the shared storage and removable cards. Null when
     * the system does not tell them (before Android 11, or no volume), so the caller falls back
     * to the shared storage.
     */
    public static List<StorageBean> getStorages(Context context) {
        // StorageVolume.getDirectory exists from API 30, so older systems get null straight away.
        if (Build.VERSION.SDK_INT < 30) {
            return null;
        }
        List<StorageBean> storages = new ArrayList<>();
        StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        for (StorageVolume volume : manager.getStorageVolumes()) {
            File dir = volume.getDirectory();
            // Volumes without a directory or not in the mounted state, such as an ejected card,
            // are skipped.
            if (dir != null && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                StorageBean storage = new StorageBean();
                storage.setPath(dir.getAbsolutePath());
                storages.add(storage);
            }
        }
        // An empty list becomes null, so callers handle a single no-result case.
        return storages.isEmpty() ? null : storages;
    }
}
