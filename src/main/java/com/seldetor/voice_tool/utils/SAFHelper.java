/*
 * Storage access framework grant for the second storage volume (an SD card), where plain file
 * calls cannot delete or write. The user picks the volume's root in the document tree picker
 * (StorageGrantDialogFragment); its tree uri is kept persistently and stored in Preferences
 * ("sd_tree_uri"). Without a mounted second volume nothing needs a grant.
 */
package com.seldetor.voice_tool.utils;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import com.seldetor.ContextProxy;
import com.seldetor.utils.StorageUtils;
import com.seldetor.voice_tool.model.ExStorage;

public class SAFHelper {

    private static SAFHelper instance;

    public static SAFHelper getInstance() {
        if (instance == null) {
            instance = new SAFHelper();
        }
        return instance;
    }

    private SAFHelper() {
    }

    /** True when deleting needs no (further) grant: no second volume, granted, or declined for good. */
    public boolean isDeleteExtStorageFilePermissionGranted() {
        return isGrantedOrIgnored("ignore_grant_delete_ext_sd");
    }

    /** Same as for deleting, for writing exports. */
    public boolean isExportExtStorageFilePermissionGranted() {
        return isGrantedOrIgnored("ignore_grant_export_ext_sd");
    }

    private boolean isGrantedOrIgnored(String ignoreKey) {
        Context context = ContextProxy.getApplicationContext();
        if (!StorageUtils.isExternalStorageMounted(context)) {
            return true;
        }
        return hasPersistedGrant(context) || Preferences.instance().getBoolean(ignoreKey, false);
    }

    private boolean hasPersistedGrant(Context context) {
        Uri treeUri = getTreeUri();
        if (treeUri == null) {
            return false;
        }
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(treeUri) && permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }

    private Uri getTreeUri() {
        String uri = Preferences.instance().getString("sd_tree_uri", null);
        return TextUtils.isEmpty(uri) ? null : Uri.parse(uri);
    }

    /**
     * Keeps the tree the user granted. Deleting (type 0) and exporting (type 1) both ask for the
     * root of the second volume, so one tree serves both.
     */
    public void updateUri(Uri treeUri, int type) {
        Context context = ContextProxy.getApplicationContext();
        try {
            context.getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Preferences.instance().putString("sd_tree_uri", treeUri.toString());
    }

    /**
     * The granted second volume: its tree uri (base_uri, also the tree the tencent folder's
     * documents are reached through) and its volume id (name, e.g. "1234-ABCD"); null when no
     * tree was granted.
     */
    public ExStorage queryExternalStorage() {
        Uri treeUri = getTreeUri();
        if (treeUri == null) {
            return null;
        }
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        int colon = documentId.indexOf(':');
        ExStorage storage = new ExStorage();
        storage.name = colon >= 0 ? documentId.substring(0, colon) : documentId;
        storage.base_uri = treeUri;
        storage.tencent_uri = treeUri;
        return storage;
    }
}
