/*
 * Records itself as the shared instance, then runs startup in a fixed order: two guard checks that
 * can end setup, context binding, file config, analytics, a crash handler, the server config
 * request, the channel read and a default font swap from assets.
 */
package com.seldetor.voice_tool;

import android.app.Application;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.seldetor.ContextProxy;
import com.seldetor.utils.Analytics;
import com.seldetor.utils.ManifestUtils;
import com.seldetor.voice_tool.action.PackageChecker;
import com.seldetor.voice_tool.config.FileConfig;
import com.seldetor.voice_tool.req.ApiClient;
import com.seldetor.voice_tool.req.RequestBuilder;
import com.seldetor.voice_tool.utils.FontUtils;
import com.squareup.leakcanary.LeakCanary;

/** Voice Tool */
public final class App extends Application {

    public static final Companion companion = new Companion();
    /**
     * Set in onCreate; null before the Application has been created.
     */
    private static App instance;
    public String channel;

    /**
     * Companion.getInstance only forwards to the static getInstance.
     */
    public static final class Companion {
        private Companion() {
        }

        public final App getInstance() {
            return App.getInstance();
        }
    }

    /** Returns the cached instance of this application */
    public static final App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the guards, so getInstance works even when startup stops early.
        instance = this;

        // If this check, or isModified below, returns true, the rest of onCreate is skipped,
        // leaving analytics, the crash handler, config loading and the channel unset.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }
        LeakCanary.install(this);

        if (PackageChecker.isModified(this)) {
            return;
        }

        ContextProxy.bind(this);

        FileConfig.init(this);
        Analytics.getInstance().init(this);
        Glide.get(this).setMemoryCategory(MemoryCategory.NORMAL);

        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        loadConfig();
        // Empty string when the meta-data key is missing.
        this.channel = ManifestUtils.getMetaData(this, "UMENG_CHANNEL");
        FontUtils.getInstance()
            .replaceSystemDefaultFontFromAsset(this, "fonts/AvenirNextLTPro-Regular.otf");
    }

    /** Loads the server side configuration. */
    private final void loadConfig() {
        RequestBuilder builder = new RequestBuilder("/service/wei/getconfiginfo");
        // The reply goes to ConfigCallback, which stores only the ad section.
        ApiClient.getInstance().request(0, builder.build(), null, new ConfigCallback());
    }
}
