/*
 * On a successful config reply, saves only the ad section to Preferences; the other fields of
 * Configs are not used. Created by App.loadConfig.
 */
package com.seldetor.voice_tool;

import com.seldetor.voice_tool.req.ResponseCallback;
import com.seldetor.voice_tool.req.model.Configs;
import com.seldetor.voice_tool.utils.Preferences;

/** Stores the ad part of the server config. */
public final class ConfigCallback extends ResponseCallback<Configs> {

    ConfigCallback() {
    }

    /** {@inheritDoc} */
    @Override public void onSuccess(Configs config) {
        Preferences.instance().putConfig(config.ad);
    }
}
