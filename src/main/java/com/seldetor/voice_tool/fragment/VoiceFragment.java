package com.seldetor.voice_tool.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.model.event.Event;
import com.seldetor.voice_tool.task.VoiceLoadTask;
import com.seldetor.voice_tool.utils.Preferences;
import com.seldetor.voice_tool.utils.Tools;

import org.greenrobot.eventbus.Subscribe;

public class VoiceFragment extends BaseRefreshFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle
                                     savedInstanceState) {
        return inflater.inflate(R.layout
                .fragment_page, container, false);
    }

    @Override
    protected void startLoad(int msgWhat) {
        Tools.cancelTask(loadTask);
        loadTask = new VoiceLoadTask(adapter, this);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, msgWhat);
    }

    @Override
    public void a() {
        if (loadTask == null || loadTask.getStatus() ==
                AsyncTask.Status.FINISHED) {
            long lastTime =
                    Preferences.instance().getLong("last_time_voice", 0);
            long current = System.currentTimeMillis();
            // reload only when the last load is older than five seconds
            if (current - lastTime > 5 * 1000) {
                loadTask = new VoiceLoadTask(adapter, this);
                loadTask.executeOnExecutor(AsyncTask
                        .THREAD_POOL_EXECUTOR, 1000);
            } else {
                r().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onLoadComplete(-1);
                    }
                }, 1000);
            }
        }
    }

    public void reload(int msgWhat) {
        refresh();
    }

    @Override
    public void onResumeRefresh() {
        super.onResumeRefresh();
    }

    @Override
    public void onLoadComplete(int what) {
        super.onLoadComplete(what);
    }

    @Override
    public void u() {
        super.u();
        if (loadTask != null && (loadTask.getStatus() ==
                AsyncTask.Status.PENDING || loadTask.getStatus() == AsyncTask.Status
                .RUNNING)) {
            loadTask.stop();
            loadTask.cancel(true);
        }
        loadTask = null;
    }

    @Subscribe
    public void onEvent(Event event) {
        switch (event.type) {
            case NOTIFY_VOICE_DATA_CHANGED:
                if (adapter != null) {
                    adapter.f();
                }
                break;
            case REFRESH_VOICE_DATA:
                a();
                break;
        }
    }

}
