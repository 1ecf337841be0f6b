/*
 * Builds the About settings screen from a preference XML and routes taps on its entries. The
 * update entry asks the server for upgrade info, the contact entry opens an email, and the privacy
 * entry opens a web page in ChromeActivity. checkUpdate compares the server's version code with
 * the installed one. It then either shows a toast or, while the fragment is still attached, opens
 * the download page.
 */
package com.seldetor.voice_tool.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.seldetor.utils.Analytics;
import com.seldetor.utils.DisplayUtils;
import com.seldetor.utils.MediaScanner;
import com.seldetor.utils.ToastUtils;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.activity.ChromeActivity;
import com.seldetor.voice_tool.req.ApiClient;
import com.seldetor.voice_tool.req.RequestBuilder;
import com.seldetor.voice_tool.req.ResponseCallback;
import com.seldetor.voice_tool.req.model.Upgrade;
import com.seldetor.widget.KvPreference;

public class AboutFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.fragment_about);

        bindPreference("key_check_update", DisplayUtils.getVersionName(getActivity()));
        bindPreference("key_privacy_statement", "感谢您的信任");
        // The contact entry keeps its XML summary, so it only gets the click listener.
        findPreference("key_contact_us").setOnPreferenceClickListener(this);
    }

    /**
     * Casts to KvPreference, so each key passed here must be declared as that type in the XML;
     * this fragment becomes its click listener and the summary is shown as its value.
     */
    private Preference bindPreference(String key, String summary) {
        KvPreference preference = (KvPreference) findPreference(key);
        preference.setOnPreferenceClickListener(this);
        preference.setValue(summary);
        return preference;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        if ("key_check_update".equals(key)) {
            checkUpdate(getActivity());
        } else if ("key_contact_us".equals(key)) {
            MediaScanner.sendEmail(getActivity(), getResources().getString(R.string.contact_us_email));
        } else if ("key_privacy_statement".equals(key)) {
            Intent intent = new Intent(getActivity(), ChromeActivity.class);
            intent.putExtra("title", getString(R.string.privacy_statement));
            intent.putExtra("url", "https://docs.example/privacy");
            startActivity(intent);
        }
        // Returning true marks the click as handled for every key, including unknown ones.
        return true;
    }

    private void checkUpdate(final Context context) {
        Analytics.getInstance().trackEvent("check_update");

        RequestBuilder requestBuilder = new RequestBuilder("/service/wei/getupgradeinfo");
        requestBuilder.addParam("package", context.getPackageName());

        // The callback can run after the user has left this screen, so toasts use the context
        // captured when the check started.
        ApiClient.getInstance().request(0, requestBuilder.build(), null,
                new ResponseCallback<Upgrade>() {
                    @Override
                    public void onSuccess(Upgrade model) {
                        // A null model gives the user no feedback at all.
                        if (model != null) {
                            int versionCode = model.version_code;
                            int current = DisplayUtils.getPackageInfo(context).versionCode;
                            // Example: installed code 12 and server code 12 show the up-to-date
                            // toast; server code 13 shows the newer version name and opens the
                            // download page.
                            if (current >= versionCode) {
                                ToastUtils.showToastRes(context, R.string.as_newest_version);
                            } else {
                                ToastUtils.showToast(context,
                                        context.getString(R.string.has_newer_version) + model.version_name);
                                // Checked after the toast because starting an activity through a
                                // fragment that is no longer attached fails.
                                if (!isAdded()) {// 已离开关于页面
                                    return;
                                }
                                Intent intent = new Intent(AboutFragment.this.getContext(), ChromeActivity.class);
                                intent.putExtra("title", "感谢更新试用");
                                String url = model.url;
                                // A null or empty URL from the server falls back to the fixed
                                // download page.
                                if (TextUtils.isEmpty(url)) {
                                    url = "https://download.example/voice_tool";
                                }
                                intent.putExtra("url", url);
                                AboutFragment.this.startActivity(intent);
                            }
                        }
                    }
                });
    }
}
