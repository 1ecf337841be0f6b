/*
 * Reads one string entry from the app's own manifest meta-data.
 */
package com.seldetor.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ManifestUtils {

    /** Return the value of key in meta-data, if it is not set, return empty string. */
    public static String getMetaData(Context context, String key) {
        ApplicationInfo appInfo;
        String packageName = context.getPackageName();
        String value = "";
        try {
            appInfo = context.getPackageManager()
                .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // getString yields null when the key is absent or holds a non-string value; the check
            // below turns that null into "".
            if (appInfo.metaData != null) {
                value = appInfo.metaData.getString(key);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // After a failed package lookup, value keeps its initial empty string.
            e.printStackTrace();
        }
        if (StringUtils.isEmptyOrNull(value)) {
            value = "";
        }
        return value;
    }
}
