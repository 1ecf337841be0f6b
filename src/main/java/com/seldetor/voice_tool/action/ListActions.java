/*
 * Runs the actions offered on a selection of voice file paths: delete, export, merge, add a
 * remark, share, show details, and open the exports page. Most entry points copy the selected list
 * before giving it to a task, so later changes to the caller's list don't reach the task. Some
 * first ask for confirmation in a dialog, depending on preferences. After most actions the
 * caller's selection is cleared through SelectionListener unless the keep-multi-select preference
 * is on. Merge and remark post an UPDATE event on the default EventBus on both confirm and cancel.
 * No state is held besides the lazily created single instance.
 */
package com.seldetor.voice_tool.action;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.fragment.app.FragmentManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.seldetor.utils.Analytics;
import com.seldetor.utils.FileUtils;
import com.seldetor.utils.Logger;
import com.seldetor.utils.MediaScanner;
import com.seldetor.utils.ToastUtils;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.channel.ChannelActivity;
import com.seldetor.voice_tool.config.FileConfig;
import com.seldetor.voice_tool.event.Event;
import com.seldetor.voice_tool.event.EventType;
import com.seldetor.voice_tool.fragment.AppDialogs;
import com.seldetor.voice_tool.fragment.BaseBlockAdapter;
import com.seldetor.voice_tool.fragment.StorageGrantDialogFragment;
import com.seldetor.voice_tool.task.DeleteFilesTask;
import com.seldetor.voice_tool.task.ExportFilesTask;
import com.seldetor.voice_tool.task.NoOpCallback;
import com.seldetor.voice_tool.task.ProgressCallback;
import com.seldetor.voice_tool.task.VoiceExportTask;
import com.seldetor.voice_tool.task.VoiceNoteTask;
import com.seldetor.voice_tool.utils.Preferences;
import com.seldetor.voice_tool.utils.SAFHelper;
import com.seldetor.voice_tool.utils.Tools;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListActions {

    private ListActions() {
    }

    private static ListActions instance;

    public static ListActions getInstance() {
        if (instance == null) {
            instance = new ListActions();
        }
        return instance;
    }

    /**
     * With the warning preference on, deletion waits for the positive button; cancelling deletes
     * nothing and never calls doneCallback. The message is formatted with the selection count.
     */
    public void confirmDelete(final Context context, final List<String> toSelect, final BaseBlockAdapter adapter, final ProgressCallback pc, final int currentChannel, final boolean notifyUpdate, final DoneCallback doneCallback) {
        if (Preferences.instance().warningBeforeDelete()) {
            new MaterialDialog.Builder(context)
                    .content(String.format(context.getResources().getString(R.string.delete_x_tips), toSelect.size()))
                    .positiveText(R.string.delete)
                    .negativeText(R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            doDelete(context, toSelect, adapter, pc, currentChannel, notifyUpdate, doneCallback);
                        }
                    })
                    .show();
        } else {
            this.doDelete(context, toSelect, adapter, pc, currentChannel, notifyUpdate, doneCallback);
        }
    }

    /**
     * doneCallback runs as soon as execute returns, without waiting on any result from the task.
     */
    private void doDelete(Context context, List<String> toSelect, BaseBlockAdapter adapter, ProgressCallback pc, int currentChannel, boolean notifyUpdate, final DoneCallback doneCallback) {
        Analytics.getInstance().trackEvent("delete");
        List<String> params = new ArrayList<>(toSelect);
        new DeleteFilesTask(context, params, adapter, pc, currentChannel, notifyUpdate).execute();
        if (doneCallback != null) {
            doneCallback.onDone();
        }
    }

    /**
     * Without export storage permission nothing is exported or tracked; a grant dialog is shown
     * instead. exportChannel is the argument passed to the task's execute.
     */
    public void exportVoices(final Context context, FragmentManager fragmentManager, final List<String> toSelect, final SelectionListener listener, final ProgressCallback pc, final int exportChannel) {
        if (SAFHelper.getInstance().isExportExtStorageFilePermissionGranted()) {
            Analytics.getInstance().trackEvent("export");
            if (Preferences.instance().warningBeforeExport()) {
                new MaterialDialog.Builder(context)
                        .content(String.format(context.getString(R.string.export_x_tips), toSelect.size()))
                        .positiveText(R.string.export)
                        .negativeText(R.string.cancel)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                List<String> params = new ArrayList<>(toSelect);
                                new ExportFilesTask(context, params, pc).execute(exportChannel);
                                // The selection is cleared only on confirm, so cancelling keeps
                                // it.
                                if (!Preferences.instance().keepMultiSelect()) {
                                    if (listener != null) {
                                        listener.clearSelection();
                                    }
                                }
                            }
                        })
                        .show();
            } else {
                List<String> params = new ArrayList<>(toSelect);
                new ExportFilesTask(context, params, pc).execute(exportChannel);
                if (!Preferences.instance().keepMultiSelect()) {
                    if (listener != null) {
                        listener.clearSelection();
                    }
                }
            }
        } else {
            StorageGrantDialogFragment.newInstance(1).show(fragmentManager, "grant storage access");
        }
    }

    /**
     * The input is prefilled with "mv_" plus a formatted date, and the newest-first checkbox
     * starts unchecked.
     */
    public void mergeVoices(final Context context, final List<String> toSelect, final SelectionListener listener, final ProgressCallback pc, final int exportChannel) {
        Analytics.getInstance().trackEvent("merge");
        String fileName = "mv_" + Tools.formatDate();
        new MaterialDialog.Builder(context)
                .input(context.getString(R.string.merge_voice_file), fileName, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // The checkbox state is read from the dialog at confirm time, which is why
                        // the checkbox listener below does nothing.
                        boolean isNewFirst = dialog.isPromptCheckBoxChecked();
                        List<String> params = new ArrayList<>(toSelect);
                        // The three values go to the task as strings in a fixed order: channel,
                        // file name, then the newest-first flag, e.g. "2", the typed name, "true".
                        new VoiceExportTask(params, pc).execute(exportChannel + "", input.toString(), isNewFirst + "");
                        if (!Preferences.instance().keepMultiSelect()) {
                            if (listener != null) {
                                listener.clearSelection();
                            }
                        }
                        EventBus.getDefault().post(new Event(EventType.UPDATE));
                    }
                })
                .checkBoxPrompt("最新的语音在前", false, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        EventBus.getDefault().post(new Event(EventType.UPDATE));
                    }
                })
                .positiveText(R.string.merge)
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * An empty selection only shows a toast. Otherwise only the first selected path gets the
     * remark, even when several are selected.
     */
    public void editRemarks(final Context context, final List<String> toSelect, final SelectionListener listener, final ProgressCallback pc, final int channel) {
        Analytics.getInstance().trackEvent("remarks");
        if (toSelect.size() == 0) {
            ToastUtils.showToastRes(context, R.string.to_select);
        } else {
            new MaterialDialog.Builder(context)
                    .input(context.getString(R.string.remarks), null, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                            // toSelect is not copied, so its first element is read when the user
                            // confirms, not when the dialog opens.
                            new VoiceNoteTask(toSelect.get(0), pc).execute(channel + "", input.toString());
                            if (!Preferences.instance().keepMultiSelect()) {
                                if (listener != null) {
                                    listener.clearSelection();
                                }
                            }
                            EventBus.getDefault().post(new Event(EventType.UPDATE));
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            EventBus.getDefault().post(new Event(EventType.UPDATE));
                        }
                    })
                    .positiveText(R.string.remarks)
                    .negativeText(R.string.cancel)
                    .show();
        }
    }

    /**
     * Zero items or more than eight only show a toast. A single imported voice is exported first
     * and its temp copy shared. Anything else is shared directly. The toast cases still fall
     * through to clearing the selection.
     */
    public void shareVoices(final Context context, List<String> toSelect, SelectionListener listener) {
        Analytics.getInstance().trackEvent("share");
        int selectCount = toSelect.size();
        List<String> list = new ArrayList<>(toSelect);
        if (selectCount == 0) {
            ToastUtils.showToastRes(context, R.string.to_select);
        } else if (selectCount > 8) {
            // 超过定数的话，无法分享
            ToastUtils.showToastRes(context, R.string.select_too_much);
        } else {
            // 单条微信/QQ语音先导出再分享
            if (selectCount == 1 && FileUtils.isImportedVoice(list.get(0))) {
                Logger.log("share wechat/QQ voice");
                final String name = new File(list.get(0)).getName();
                // Each onStep call searches the temp folder and shares the newest matching copy it
                // finds. The task gets two true flags and execute(3).
                new ExportFilesTask(context, list, new NoOpCallback() {
                    @Override
                    public void onStep(int status, int action) {
                        String copy = findTempCopy(name);
                        if (copy != null) {
                            MediaScanner.shareFiles(context, Collections.singletonList(copy));
                        }
                    }
                }, true, true).execute(3);
                // This early return skips the selection clearing at the end, so the selection
                // stays for this case.
                return;
            }
            MediaScanner.shareFiles(context, list);
        }
        if (!Preferences.instance().keepMultiSelect()) {
            if (listener != null) {
                listener.clearSelection();
            }
        }
    }

    /** The newest file in the temp folder whose name holds the exported source's name. */
    private String findTempCopy(String sourceName) {
        File latest = null;
        // listFiles returns null when the folder is missing or unreadable, and null is returned
        // then.
        File[] files = new File(FileConfig.TEMP_DIR).listFiles();
        if (files != null) {
            for (File file : files) {
                // The match is by substring, so a source named "a.amr" also matches "x_a.amr.mp3".
                // With equal timestamps, the file seen first wins.
                if (file.getName().contains(sourceName)
                        && (latest == null || file.lastModified() > latest.lastModified())) {
                    latest = file;
                }
            }
        }
        return latest != null ? latest.getPath() : null;
    }

    /**
     * Exactly one item is required; otherwise a toast is shown and nothing is tracked or cleared.
     * Unlike the other methods, listener must be non-null here when the selection is to be
     * cleared.
     */
    public void showDetails(Context context, List<String> toSelect, SelectionListener listener, int selectedChannel) {
        if (toSelect.size() > 1 || toSelect.size() == 0) {
            ToastUtils.showToastRes(context, R.string.show_info_only_one);
            return;
        }
        AppDialogs.getInstance().showFileInfo(context, toSelect.get(0));
        if (!Preferences.instance().keepMultiSelect()) {
            listener.clearSelection();
        }
        Analytics.getInstance().trackEvent("details");
    }

    public void openExportPage(Context context) {
        // ChannelActivity receives the title and type inside a Bundle under the "f_args" extra.
        Bundle bundle = new Bundle();
        bundle.putString("title", context.getString(R.string.my_export));
        bundle.putInt("type", 10000);
        Intent intent = new Intent(context, ChannelActivity.class);
        intent.putExtra("f_args", bundle);
        context.startActivity(intent);
    }

    /**
     * Does nothing by default. Callers override onDone to run code once deletion has been started.
     */
    public static class DoneCallback {
        public void onDone() {

        }
    }

}
