/*
 * Dialog that asks the user to grant directory access to external storage. newInstance stores a
 * type in the arguments. The positive button opens the document-tree picker with request code 1,
 * and onActivityResult passes a returned tree URI with that type to SAFHelper. The "later" button
 * and a granted result update the same type-specific preference, and after a successful result a()
 * is called only while isActivityAlive holds.
 */
package com.seldetor.voice_tool.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.utils.Preferences;
import com.seldetor.voice_tool.utils.SAFHelper;

/**
 * 请求外置存储的目录访问权限
 */
public class GrantSAFragment extends DialogFragment {
    /**
     * 0 leads to toggleIgnoreGrantDeleteExtStorageFilePermission and 1 to the
     * ignore_grant_export_ext_sd flag; any other value sets no preference.
     */
    private int type;

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        // Reads back the "type" value written by newInstance.
        type = h().getInt("type");
        Log.d("dbg", "grant saf type = " + type);
    }

    @Override
    public void e(Bundle savedInstanceState) {
    }

    protected boolean isActivityAlive() {
        Activity activity = k();
        // isDestroyed is only consulted from JELLY_BEAN_MR1 on, where it exists.
        boolean b = activity != null && !activity.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed()) && o() && !p() && !q();
        return b;
    }

    @Override
    public Dialog a(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(j())
                .a(R.string.grant_storage_access_tips)
                .b(R.string.ok)
                .c(R.string.set_later)
                .a(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        try {
                            // onActivityResult matches request code 1 from here; any exception
                            // from starting the picker is only printed.
                            Intent openTreeIntent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                            startActivityForResult(openTreeIntent, 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).b(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // For type 0 the preference is toggled rather than set, so its new value
                        // depends on the old one; type 1 always writes true.
                        if (type == 0) {
                            Preferences.instance().toggleIgnoreGrantDeleteExtStorageFilePermission();
                        } else if (type == 1) {
                            Preferences.instance().putBoolean("ignore_grant_export_ext_sd", true);
                        }
                    }
                }).b(false).b();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled picker, change nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    Uri treeUri = data.getData();
                    Log.d("dbg", "selectedPos tree uri: " + treeUri.toString() + ", short: " + treeUri.getLastPathSegment());
                    com.b.a.b.a(k(), "grant_storage_access", "uri:" + treeUri.toString());
                    // The URI is stored under the type, then the same preference as the "later"
                    // button is updated.
                    SAFHelper.getInstance().updateUri(treeUri, type);
                    if (type == 0) {
                        Preferences.instance().toggleIgnoreGrantDeleteExtStorageFilePermission();
                    } else if (type == 1) {
                        Preferences.instance().putBoolean("ignore_grant_export_ext_sd", true);
                    }
                    break;
            }

            // Runs for any RESULT_OK request code, not only 1.
            if (isActivityAlive()) {
                a();
            }
        }
    }

    public static GrantSAFragment newInstance(int type) {
        // The type travels in the arguments bundle under "type", where the fragment reads it back.
        GrantSAFragment grantSAFragment = new GrantSAFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        grantSAFragment.g(bundle);
        return grantSAFragment;
    }
}
