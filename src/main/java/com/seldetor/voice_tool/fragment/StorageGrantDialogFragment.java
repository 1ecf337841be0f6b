/*
 * Asks the user to pick a storage folder through the system document-tree picker, then records the
 * chosen tree URI for a given storage type. newInstance stores the type in the arguments, and
 * onCreate reads it back. The positive button launches the picker with request code 1.
 * onActivityResult passes the URI to SAFHelper, sets a preference flag that depends on the type,
 * and dismisses the dialog if the fragment is still live. The negative button stores an ignore
 * flag and closes the dialog.
 */
package com.seldetor.voice_tool.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.seldetor.utils.Analytics;
import com.seldetor.utils.Logger;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.utils.Preferences;
import com.seldetor.voice_tool.utils.SAFHelper;

public class StorageGrantDialogFragment extends DialogFragment {

    private int storageType;

    /**
     * onCreate reads "type" from these arguments, so instances should be made here rather than
     * with the constructor alone.
     */
    public static StorageGrantDialogFragment newInstance(int type) {
        StorageGrantDialogFragment frag = new StorageGrantDialogFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        frag.setArguments(args);
        return frag;
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment; the type
     * comes back through the arguments.
     */
    public StorageGrantDialogFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        storageType = args.getInt("type");
        Log.d("jdoe", "grant saf type = " + storageType);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getContext())
                .content(R.string.grant_storage_access_tips)
                .positiveText(R.string.ok)
                .negativeText(R.string.set_later)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            // Started from the fragment, so the result reaches this fragment's
                            // onActivityResult, where request code 1 is matched. If the launch
                            // throws, for example because no app handles the intent, the trace is
                            // printed and the dialog stays open.
                            startActivityForResult(intent, 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Preferences.instance().putBoolean("ignore_grant_export_ext_sd", true);
                        // An explicit dismiss is required because autoDismiss is off.
                        dialog.dismiss();
                    }
                })
                .autoDismiss(false)
                .build();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // instance state is intentionally not saved
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the dialog open, so the user can try again or choose later.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                Uri treeUri = data.getData();
                Logger.log("selectedPos tree uri: " + treeUri.toString() + ", short: " + treeUri.getLastPathSegment());

                Analytics.getInstance().trackEventWithLabel("grant_storage_access", "uri:" + treeUri.toString());
                SAFHelper.getInstance().updateUri(treeUri, storageType);
                // Type 0 toggles the delete-permission ignore preference, and type 1 sets the
                // export flag; any other type only updates the stored URI.
                if (storageType == 0) {
                    Preferences.instance().toggleIgnoreGrantDeleteExtStorageFilePermission();
                } else if (storageType == 1) {
                    Preferences.instance().putBoolean("ignore_grant_export_ext_sd", true);
                }
            }

            // The dialog is dismissed only while the host activity and fragment are still usable,
            // as judged by canShowDialog.
            if (canShowDialog()) {
                dismiss();
            }
        }
    }

    /**
     * Returns false when there is no activity, when it is finishing, or when it is destroyed.
     * isDestroyed exists only from JELLY_BEAN_MR1, hence the version guard. It also returns false
     * when the fragment is not added, is detached or is being removed.
     */
    protected boolean canShowDialog() {
        Activity activity = getActivity();
        if(activity == null || activity.isFinishing()) {
            return false;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) {
            return false;
        }
        return isAdded() && !isDetached() && !isRemoving();
    }
}
