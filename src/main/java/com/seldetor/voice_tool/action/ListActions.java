package com.seldetor.voice_tool.action;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;

import com.afollestad.materialdialogs.b_2;
import com.afollestad.materialdialogs.f;
import com.seldetor.utils.Analytics;
import com.seldetor.utils.FileUtils;
import com.seldetor.utils.Logger;
import com.seldetor.utils.MediaScanner;
import com.seldetor.utils.ToastUtils;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.channel.ChannelActivity;
import com.seldetor.voice_tool.event.Event;
import com.seldetor.voice_tool.event.EventType;
import com.seldetor.voice_tool.fragment.AppDialogs;
import com.seldetor.voice_tool.fragment.BaseBlockAdapter;
import com.seldetor.voice_tool.fragment.StorageGrantDialogFragment;
import com.seldetor.voice_tool.task.DeleteFilesTask;
import com.seldetor.voice_tool.task.ExportFilesTask;
import com.seldetor.voice_tool.task.ProgressCallback;
import com.seldetor.voice_tool.task.VoiceExportTask;
import com.seldetor.voice_tool.task.VoiceNoteTask;
import com.seldetor.voice_tool.utils.Preferences;
import com.seldetor.voice_tool.utils.SAFHelper;
import com.seldetor.voice_tool.utils.Tools;

import org.greenrobot.eventbus.c_2;

import java.util.ArrayList;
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

    public void confirmDelete(final Context context, final List<String> toSelect, final BaseBlockAdapter adapter, final ProgressCallback pc, final int currentChannel, final boolean in, final DoneCallback doneCallback) {
        if (Preferences.instance().warningBeforeDelete()) {
            new f.a_2(context)
                    .a(String.format(context.getResources().getString(R.string.delete_x_tips), toSelect.size()))
                    .b(R.string.delete)
                    .c(R.string.cancel)
                    .a(new f.j() {
                        @Override
                        public void a(f dialog, b_2 which) {
                            doDelete(context, toSelect, adapter, pc, currentChannel, in, doneCallback);
                        }
                    })
                    .c();
        } else {
            this.doDelete(context, toSelect, adapter, pc, currentChannel, in, doneCallback);
        }
    }

    private void doDelete(Context context, List<String> toSelect, BaseBlockAdapter adapter, ProgressCallback pc, int currentChannel, boolean in, final DoneCallback doneCallback) {
        Analytics.getInstance().logEvent("delete");
        List<String> params = new ArrayList<>(toSelect);
        new DeleteFilesTask(context, params, adapter, pc, currentChannel, in).execute();
        if (doneCallback != null) {
            doneCallback.onDone();
        }
    }

    public void exportVoices(final Context context, androidx.fragment.app.f fragmentManager, final List<String> toSelect, final SelectionListener listener, final ProgressCallback pc, final int exportChannel) {
        if (SAFHelper.getInstance().isExportExtStorageFilePermissionGranted()) {
            Analytics.getInstance().logEvent("export");
            if (Preferences.instance().warningBeforeExport()) {
                new f.a_2(context)
                        .a(String.format(context.getString(R.string.export_x_tips), toSelect.size()))
                        .b(R.string.export)
                        .c(R.string.cancel)
                        .a(new f.j() {
                            @Override
                            public void a(f dialog, b_2 which) {
                                List<String> params = new ArrayList<>(toSelect);
                                new ExportFilesTask(context, params, pc).execute(exportChannel);
                                if (!Preferences.instance().keepMultiSelect()) {
                                    if (listener != null) {
                                        listener.clearSelection();
                                    }
                                }
                            }
                        })
                        .c();
            } else {
                List<String> params = new ArrayList<>(toSelect);
                new ExportFilesTask(context, params, pc).execute(exportChannel);
                if (listener != null) {
                    listener.clearSelection();
                }
            }
        } else {
            StorageGrantDialogFragment.newInstance(1).a(fragmentManager, "grant storage access");
        }
    }

    public void exportVoices(final Context context, final List<String> toSelect, final SelectionListener listener, final ProgressCallback pc, final int exportChannel) {
        Analytics.getInstance().logEvent("merge");
        String fileName = "mv_" + Tools.formatDate();
        new f.a_2(context)
                .a(context.getString(R.string.merge_voice_file), fileName, new f.d() {
                    @Override
                    public void a(f dialog, CharSequence input) {
                        boolean isNewFirst = dialog.f();
                        List<String> params = new ArrayList<>(toSelect);
                        new VoiceExportTask(params, pc).execute(exportChannel + "", input.toString(), isNewFirst + "");
                        if (!Preferences.instance().keepMultiSelect()) {
                            if (listener != null) {
                                listener.clearSelection();
                            }
                        }
                        c_2.a().d(new Event(EventType.UPDATE));
                    }
                })
                .a("最新的语音在前", false, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    }
                })
                .b(new f.j() {
                    @Override
                    public void a(f dialog, b_2 which) {
                        c_2.a().d(new Event(EventType.UPDATE));
                    }
                })
                .b(R.string.merge)
                .c(R.string.cancel)
                .c();
    }

    public void editRemarks(final Context context, final List<String> toSelect, final SelectionListener listener, final ProgressCallback pc, final int channel) {
        Analytics.getInstance().logEvent("remarks");
        if (toSelect.size() == 0) {
            ToastUtils.show(context, R.string.to_select);
        } else {
            new f.a_2(context)
                    .a(context.getString(R.string.remarks), null, new f.d() {
                        @Override
                        public void a(f dialog, CharSequence input) {
                            new VoiceNoteTask(toSelect.get(0), pc).execute(channel + "", input.toString());
                            if (!Preferences.instance().keepMultiSelect()) {
                                if (listener != null) {
                                    listener.clearSelection();
                                }
                            }
                            c_2.a().d(new Event(EventType.UPDATE));
                        }
                    })
                    .b(new f.j() {
                        @Override
                        public void a(f dialog, b_2 which) {
                            c_2.a().d(new Event(EventType.UPDATE));
                        }
                    })
                    .b(R.string.remarks)
                    .c(R.string.cancel)
                    .c();
        }
    }

    public void shareVoices(Context context, List<String> toSelect, SelectionListener listener) {
        Analytics.getInstance().logEvent("share");
        int selectCount = toSelect.size();
        List<String> list = new ArrayList<>(toSelect);
        if (selectCount == 0) {
            ToastUtils.show(context, R.string.to_select);
        } else if (selectCount > 8) {
            // 超过定数的话，无法分享
            ToastUtils.show(context, R.string.select_too_much);
        } else {
            // 单条微信/QQ语音先导出再分享
            if (selectCount == 1 && FileUtils.isImportedVoice(list.get(0))) {
                Logger.log("share wechat/QQ voice");
                new ExportFilesTask(context, list, null, true, true).execute(3);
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

    public void showDetails(Context context, List<String> toSelect, SelectionListener listener, int selectedChannel) {
        if (toSelect.size() > 1 || toSelect.size() == 0) {
            ToastUtils.show(context, R.string.show_info_only_one);
            return;
        }
        AppDialogs.getInstance().showFileInfo(context, toSelect.get(0));
        if (!Preferences.instance().keepMultiSelect()) {
            listener.clearSelection();
        }
        Analytics.getInstance().logEvent("details");
    }

    public void openExportPage(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("title", context.getString(R.string.my_export));
        bundle.putInt("type", 10000);
        Intent intent = new Intent(context, ChannelActivity.class);
        intent.putExtra("f_args", bundle);
        context.startActivity(intent);
    }

    public static class DoneCallback {
        public void onDone() {

        }
    }

}
