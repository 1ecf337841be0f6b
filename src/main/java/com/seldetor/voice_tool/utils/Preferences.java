/*
 * The app's settings, kept in the default SharedPreferences: the same file the settings screen
 * (res/xml/fragment_settings.xml, androidx preference) writes, so its keys are the ones read here.
 *
 * Keys:
 *   settings screen: "keep_multi_select" (default false), "warn_before_delete" (true),
 *                    "warn_before_export" (true), "show_file_size" (true),
 *                    "list_mode" (written by SettingsFragment for "key_list_mode"),
 *                    "export_dir" (chosen export folder; "key_export_path" only shows it)
 *   app lock:        "use_lock" (lock on), "lock_password" (MD5 of the 4 digits),
 *                    "safe_time_start" (last unlock), "lock_start_time" (input blocked since)
 *   storage grant:   "sd_tree_uri" (granted tree of the second volume),
 *                    "ignore_grant_delete_ext_sd", "ignore_grant_export_ext_sd"
 *   others:          "last_time_voice", "paid", "try_mode", "splash_ad_pos", "config_ad" (JSON)
 */
package com.seldetor.voice_tool.utils;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.seldetor.ContextProxy;
import com.seldetor.voice_tool.req.model.Configs;

public class Preferences {

    private static Preferences instance;

    private final SharedPreferences prefs;

    public static synchronized Preferences instance() {
        if (instance == null) {
            instance = new Preferences();
        }
        return instance;
    }

    private Preferences() {
        prefs = PreferenceManager.getDefaultSharedPreferences(ContextProxy.getApplicationContext());
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean keepMultiSelect() {
        return getBoolean("keep_multi_select", false);
    }

    public boolean warningBeforeDelete() {
        return getBoolean("warn_before_delete", true);
    }

    public boolean warningBeforeExport() {
        return getBoolean("warn_before_export", true);
    }

    public boolean showFileSize() {
        return getBoolean("show_file_size", true);
    }

    /** The chosen export folder, null when none was chosen. */
    public String getExportDir() {
        return getString("export_dir", null);
    }

    public void setExportDir(String dir) {
        putString("export_dir", dir);
    }

    /** Since when password input is blocked after wrong attempts; 0 when never. */
    public long getLockStartTime() {
        return getLong("lock_start_time", 0L);
    }

    public String getNumPassword() {
        return getString("lock_password", "");
    }

    public void setNumPassword(String md5) {
        putString("lock_password", md5);
    }

    /** Removes the password and turns the lock off. */
    public void clearPassword() {
        prefs.edit().remove("lock_password").putBoolean("use_lock", false).apply();
    }

    public void toggleIgnoreGrantDeleteExtStorageFilePermission() {
        putBoolean("ignore_grant_delete_ext_sd", !getBoolean("ignore_grant_delete_ext_sd", false));
    }

    /** Stores the ad section of the server config. */
    public void putConfig(Configs.AD ad) {
        putString("config_ad", SingleGson.get().toJson(ad));
    }
}
