package com.seldetor.voice_tool.fragment;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.config.FileConfig;
import com.seldetor.voice_tool.model.ExportedSet;
import com.seldetor.voice_tool.model.event.Event;
import com.seldetor.voice_tool.model.event.EventType;
import com.seldetor.voice_tool.utils.Preferences;
import com.seldetor.widget.KvPreference;

import org.greenrobot.eventbus.EventBus;

public class SettingsFragment extends PreferenceFragmentCompat implements
        Preference
                .OnPreferenceChangeListener, Preference.OnPreferenceClickListener {


    private KvPreference exportPathPref;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        e(R.xml.fragment_settings);
        exportPathPref = (KvPreference) a("key_export_path");
        exportPathPref.a(this);
        exportPathPref.a((CharSequence)
                FileConfig
                        .EXPORT_DIR);
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        if ("key_export_path".equals(preference.B())) {
            showExportDirPicker();
        }
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if ("key_list_mode".equals(preference.B())) {
            Preferences.instance().putBoolean("list_mode",
                    (Boolean) newValue);
        }
        return true;
    }

    private void showExportDirPicker() {
        if (FileConfig.SD_ROOT_EXPORTS != null && FileConfig
                .SD_ROOT_EXPORTS.size() > 1) {
            ExportDirDialog.getInstance()
                    .show(k(),
                            new MaterialDialog
                                    .ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog
                                                                dialog,
                                                        View view, int which, CharSequence
                                                        text) {
                                    if (!FileConfig.EXPORT_DIR
                                            .equals(text)) {
                                        FileConfig.EXPORT_DIR = text.toString();
                                        Preferences.instance()
                                                .setExportDir(text.toString());
                                        exportPathPref
                                                .a((CharSequence) FileConfig
                                                        .EXPORT_DIR);
                                        ExportedSet
                                                .getInstance().init();
                                        EventBus.a()
                                                .c(new Event(EventType.UPDATE));
                                    }
                                }
                            });


        }
    }


}
