/*
 * Lets the user choose the export folder among the export folders of the storage volumes
 * (FileConfig.SD_ROOT_EXPORTS); the callback gets the chosen path as the item text.
 */
package com.seldetor.voice_tool.fragment;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.seldetor.voice_tool.config.FileConfig;

public class ExportDirDialog {

    private static ExportDirDialog instance;

    private ExportDirDialog() {
    }

    public static ExportDirDialog getInstance() {
        if (instance == null) {
            instance = new ExportDirDialog();
        }
        return instance;
    }

    public void show(Context context, MaterialDialog.ListCallback callback) {
        new MaterialDialog.Builder(context)
                .title("选择导出目录")
                .items(FileConfig.SD_ROOT_EXPORTS)
                .itemsCallback(callback)
                .show();
    }
}
