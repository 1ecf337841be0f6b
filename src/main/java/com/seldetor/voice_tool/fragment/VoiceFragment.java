/*
 * Loads voice items through VoiceScanTask and keeps at most one task in its hands at a time:
 * requestData cancels the previous task before starting a new one, and onRefresh starts one only
 * when none is running. onEvent reacts to three bus events. UPDATE_VOICE_PAGE filters and caches a
 * new item list, REFRESH_VOICE_DATA runs onRefresh, and EXPORT exports the mini player's current
 * item.
 */
package com.seldetor.voice_tool.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.seldetor.utils.SnackbarUtils;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.action.IndexCallback;
import com.seldetor.voice_tool.action.ListActions;
import com.seldetor.voice_tool.event.Event;
import com.seldetor.voice_tool.model.Item;
import com.seldetor.voice_tool.player.MiniPlayerFragment;
import com.seldetor.voice_tool.task.NoOpCallback;
import com.seldetor.voice_tool.task.VoiceScanTask;
import com.seldetor.voice_tool.utils.Preferences;
import com.seldetor.voice_tool.utils.Tools;

import org.greenrobot.eventbus.Subscribe;

import java.util.Arrays;
import java.util.List;

/**
 * Page 0 of MainActivity: the voices of WeChat, QQ and TIM in day blocks, loaded by VoiceScanTask,
 * with the page's mini player (type 3) in its bottom container.
 */
public class VoiceFragment extends BlockListFragment implements IndexCallback, BottomFragmentController {

    private MiniPlayerFragment bottomPlayer;

    public static VoiceFragment newInstance() {
        VoiceFragment fragment = new VoiceFragment();
        Bundle args = new Bundle();
        // The type argument is 3, the same value passed to MiniPlayerFragment.newInstance for this
        // page.
        args.putInt("type", 3);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_page;
    }

    @Override
    protected void setupViews(View rootView) {
        bottomPlayer = MiniPlayerFragment.newInstance(3);
        showBottomFragment();  // there before the play list is posted to it
        super.setupViews(rootView);
    }

    @Override
    protected void requestData(int scanMode) {
        // Any earlier task is cancelled before being replaced. scanMode is passed to the new task
        // as its only parameter.
        Tools.cancelTask(task);
        task = new VoiceScanTask(adapter, this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, scanMode);
    }

    @Override
    public void onRefresh() {
        // A refresh is ignored while a scan is still running.
        if (task == null || task.getStatus() ==
                AsyncTask.Status.FINISHED) {
            long lastTime =
                    Preferences.instance().getLong("last_time_voice", 0);
            long current = System.currentTimeMillis();
            // reload only when the last load is older than five seconds
            if (current - lastTime > 5 * 1000) {
                task = new VoiceScanTask(adapter, this);
                // A refresh always passes 1000 as the scan mode.
                task.executeOnExecutor(AsyncTask
                        .THREAD_POOL_EXECUTOR, 1000);
            } else {
                // Within five seconds no scan runs, and onIndexSelected(-1) is called one second
                // later instead.
                refreshLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onIndexSelected(-1);
                    }
                }, 1000);
            }
        }
    }

    /** Called by MainActivity once the storage permission is granted. */
    @Override
    public void onIndexChanged(int index) {
        // Before the views exist, refreshLayout is null and the call does nothing.
        if (refreshLayout != null) {
            refreshLayout.setEnabled(true);
            loadFiles();
        }
    }

    @Override
    public void showBottomFragment() {
        if (bottomPlayer != null) {
            // The player is added on the first call and only shown on later ones, looked up by
            // getBottomFragmentTag, so repeated calls never add a second copy.
            if (getChildFragmentManager().findFragmentByTag(getBottomFragmentTag()) == null) {
                getChildFragmentManager().beginTransaction().add(R.id.bottom_fragment_container, bottomPlayer, getBottomFragmentTag()).commit();
            } else {
                getChildFragmentManager().beginTransaction().show(bottomPlayer).commit();
            }
        }
    }

    @Override
    public void hideBottomFragment() {
        if (bottomPlayer != null) {
            getChildFragmentManager().beginTransaction().hide(bottomPlayer).commit();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Tools.cancelTask(task);
        // Clearing the task lets the next onRefresh see null and start a new scan.
        task = null;
    }

    @Subscribe
    public void onEvent(Event event) {
        switch (event.type) {
            case UPDATE_VOICE_PAGE:
                if (adapter != null) {
                    // event.obj is cast to a list of path strings. The filtered result is cached
                    // by VoiceScanTask and decides whether the empty view shows.
                    List<Item> items = excludeItems((List<String>) event.obj, event.type);
                    VoiceScanTask.cacheItems(items);
                    showEmpty(items.isEmpty());
                }
                break;
            case REFRESH_VOICE_DATA:
                onRefresh();
                break;
            case EXPORT:
                // only the player of the page in front exports
                Item item = bottomPlayer.getCurrentItem();
                if (isResumed() && item != null) {
                    ListActions.getInstance().exportVoices(getActivity(), getFragmentManager(),
                            Arrays.asList(item.path), null, exportCallback, 3);
                }
                break;
            default:
                break;
        }
    }

    /** Marks the exported voice in the list and says so. */
    private NoOpCallback exportCallback = new NoOpCallback() {
        @Override
        public void onStep(int status, int action) {
            // The list is refreshed and the snackbar shown only for status 0, and only while the
            // activity is alive.
            if (status == 0 && isActivityAlive()) {
                adapter.notifyDataSetChanged();
                SnackbarUtils.showSnackbar(recyclerView, getString(R.string.export_success));
            }
        }
    };

}
