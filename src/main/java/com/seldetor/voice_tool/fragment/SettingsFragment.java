/*
 * Builds the settings screen from fragment_settings and reacts to two keys: clicking
 * key_export_path opens a directory picker, and a change to key_list_mode is saved under
 * list_mode. Picking a new export directory updates FileConfig.EXPORT_DIR, the stored preference
 * and the value shown on screen. It then calls init() on Exported and posts an EventType.UPDATE
 * event on the default EventBus.
 */
package com.seldetor.voice_tool.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.config.FileConfig;
import com.seldetor.voice_tool.event.Event;
import com.seldetor.voice_tool.event.EventType;
import com.seldetor.voice_tool.model.Exported;
import com.seldetor.voice_tool.utils.Preferences;
import com.seldetor.widget.KvPreference;

import org.greenrobot.eventbus.EventBus;

public class SettingsFragment extends PreferenceFragmentCompat implements
        Preference
                .OnPreferenceChangeListener, Preference.OnPreferenceClickListener {


    private KvPreference exportPathPref;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.fragment_settings);
        exportPathPref = (KvPreference) findPreference("key_export_path");
        exportPathPref.setOnPreferenceClickListener(this);
        findPreference("key_list_mode").setOnPreferenceChangeListener(this);
        // The current FileConfig.EXPORT_DIR value is shown when the screen is created.
        exportPathPref.setValue(
                FileConfig
                        .EXPORT_DIR);
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        if ("key_export_path".equals(preference.getKey())) {
            showExportDirPicker();
        }
        // Returning false leaves the Preference's own click handling in place.
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if ("key_list_mode".equals(preference.getKey())) {
            // The cast expects the preference to pass a Boolean, as a switch or checkbox does. Any
            // other type throws ClassCastException.
            Preferences.instance().putBoolean("list_mode",
                    (Boolean) newValue);
        }
        // Returning true lets the preference also store the new value itself.
        return true;
    }

    private void showExportDirPicker() {
        // The picker is offered only when there is more than one export root. With one root or
        // none, the click does nothing.
        if (FileConfig.SD_ROOT_EXPORTS != null && FileConfig
                .SD_ROOT_EXPORTS.size() > 1) {
            ExportDirDialog.getInstance()
                    .show(getActivity(),
                            new MaterialDialog
                                    .ListCallback() {
                                @Override
                                public void onSelection(MaterialDialog
                                                                dialog,
                                                        View view, int which, CharSequence
                                                        text) {
                                    // The update and the event run only when String.equals finds
                                    // text different from EXPORT_DIR, so choosing the current
                                    // directory again changes nothing.
                                    if (!FileConfig.EXPORT_DIR
                                            .equals(text)) {
                                        FileConfig.EXPORT_DIR = text.toString();
                                        Preferences.instance()
                                                .setExportDir(text.toString());
                                        exportPathPref
                                                .setValue( FileConfig
                                                        .EXPORT_DIR);
                                        Exported
                                                .getInstance().init();
                                        EventBus.getDefault()
                                                .post(new Event(EventType.UPDATE));
                                    }
                                }
                            });


        }
    }


}
