/*
 * The app's dialogs that no single screen owns: the contact filter, the details of one file, the
 * membership state with the way to the purchase page, and a yes/no question whose answer is tracked.
 */
package com.seldetor.voice_tool.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.seldetor.utils.Analytics;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.action.AliasStore;
import com.seldetor.voice_tool.action.Membership;
import com.seldetor.voice_tool.activity.ChromeActivity;
import com.seldetor.voice_tool.config.FileHelper;
import com.seldetor.voice_tool.event.Event;
import com.seldetor.voice_tool.event.EventType;
import com.seldetor.voice_tool.model.Voice;
import com.seldetor.voice_tool.utils.Tools;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

public class AppDialogs {

    /** The purchase page, opened in ChromeActivity while the app is unpaid. */
    private static final String PURCHASE_URL = "https://shop.example/s/000000000";

    private static AppDialogs instance;

    private AppDialogs() {
    }

    public static AppDialogs getInstance() {
        if (instance == null) {
            instance = new AppDialogs();
        }
        return instance;
    }

    /**
     * Lets the user choose whose voices show: one entry per remark plus "others". The choice is
     * stored in AliasStore's options and the voice page scans again.
     */
    public void showContactFilterDialog(Activity activity) {
        final AliasStore.Selection options = AliasStore.getInstance().getOptions();
        new MaterialDialog.Builder(activity)
                .title("只看这些联系人的语音")
                .items(options.values.values())
                .itemsCallbackMultiChoice(options.getPositions(), new MaterialDialog.ListCallbackMultiChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                        options.setPositions(which);
                        EventBus.getDefault().post(new Event(EventType.REFRESH_VOICE_DATA));
                        return true;
                    }
                })
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .show();
    }

    /** Details of one file: name, size, time, path and, for a voice, its sender. */
    public void showFileInfo(Context context, String path) {
        File file = new File(path);
        StringBuilder info = new StringBuilder();
        info.append("名称：").append(file.getName())
                .append("\n大小：").append(Tools.getFileSize(file.length()))
                .append("\n时间：").append(Tools.getTimeStamp(context, file.lastModified()))
                .append("\n路径：").append(path);
        Voice voice = FileHelper.voice(path);
        if (voice != null) {
            info.append("\n发送者：").append(TextUtils.isEmpty(voice.alias) ? voice.senderId : voice.alias);
        }
        new MaterialDialog.Builder(context)
                .title("详细信息")
                .content(info.toString())
                .positiveText(R.string.ok)
                .show();
    }

    /**
     * Shows the membership state. While unpaid, the positive button opens the purchase page in
     * ChromeActivity with its share menu.
     */
    public void showActivateDialog(final Activity activity, boolean cancelable) {
        boolean paid = Membership.getInstance().isPaid() == 1;
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title("会员")
                .cancelable(cancelable);
        if (paid) {
            builder.content("您已开通会员，感谢支持！")
                    .positiveText(R.string.ok);
        } else {
            builder.content("当前未开通会员，开通后即可使用全部功能。")
                    .positiveText("去开通")
                    .negativeText(R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            Intent intent = new Intent(activity, ChromeActivity.class);
                            intent.putExtra("title", "开通会员");
                            intent.putExtra("url", PURCHASE_URL);
                            intent.putExtra("menu_res_id", R.menu.menu_about);
                            activity.startActivity(intent);
                        }
                    });
        }
        builder.show();
    }

    /** Asks a yes/no question and tracks the answer under key. */
    public void showConfirmDialog(Context context, String message, final String key) {
        new MaterialDialog.Builder(context)
                .content(message)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Analytics.getInstance().trackEventWithLabel(key,
                                which == DialogAction.POSITIVE ? "yes" : "no");
                    }
                })
                .show();
    }
}
