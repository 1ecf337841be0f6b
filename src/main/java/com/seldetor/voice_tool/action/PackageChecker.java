/*
 * Compares the CRC of classes.dex in the installed package with a number stored in a string
 * resource and reports a mismatch.
 */
package com.seldetor.voice_tool.action;

import android.content.Context;

import com.seldetor.utils.Logger;
import com.seldetor.voice_tool.R;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PackageChecker {

    /**
     * Returns true only on a CRC mismatch. A read error or a missing entry is caught and gives
     * false. A non-numeric resource makes parseLong throw before the try is reached.
     */
    public static boolean isModified(Context context) {
        String classesDex = "classes.dex";
        String packageCodePath = context.getPackageCodePath();
        long sprout = Long.parseLong(context.getString(R.string.sprout));
        try {
            ZipFile zf = new ZipFile(packageCodePath);
            ZipEntry dexEntry = zf.getEntry(classesDex);
            if (dexEntry == null) {
                // a package without classes.dex can't be read like an IOException above
                throw new IOException("no " + classesDex + " in " + packageCodePath);
            }
            Logger.log("sprout = " + dexEntry.getCrc());
            if (dexEntry.getCrc() != sprout) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

}
