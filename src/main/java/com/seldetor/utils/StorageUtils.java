/*
 * Reaches the hidden StorageManager methods getVolumePaths and getVolumeState through reflection
 * to tell whether the second storage volume is mounted. Both lookups return null on any failure,
 * including a missing method or a device with only one volume.
 */
package com.seldetor.utils;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;

import java.lang.reflect.Method;

public class StorageUtils {

    /** Checks whether the second storage volume is mounted. */
    public static boolean isExternalStorageMounted(Context context) {
        context = context.getApplicationContext();
        String path = getExternalVolumePath(context);
        // Comparing from the constant side makes a null state give false instead of throwing.
        return Environment.MEDIA_MOUNTED.equals(getVolumeState(context, path));
    }

    /** Returns the path of the second storage volume, or null. */
    public static String getExternalVolumePath(Context context) {
        try {
            StorageManager storageManager =
                (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            Method getVolumePathsMethod = StorageManager.class.getMethod("getVolumePaths");
            String[] paths = (String[]) getVolumePathsMethod.invoke(storageManager);
            // Index 1 is the second entry; with a single volume the access throws, and the method
            // returns null.
            return paths[1];
        } catch (Exception e) {
        }
        return null;
    }

    public static String getVolumeState(Context context, String path) {
        try {
            StorageManager manager = (StorageManager) context.getSystemService(
                Context.STORAGE_SERVICE);
            Method getVolumeStateMethod = StorageManager.class
                .getMethod("getVolumeState", String.class);
            // path comes from getExternalVolumePath when called from isExternalStorageMounted, so
            // it is null when there is no second volume.
            return (String) getVolumeStateMethod.invoke(manager, path);
        } catch (Exception e) {
        }
        return null;
    }
}
