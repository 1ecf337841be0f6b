/*
 * Shows one type of grouped file list in a RecyclerView with pull-to-refresh and a fast scroller,
 * and reports selection and scroll changes to other screens through EventBus. setupViews registers
 * with the bus, reads the block type from the arguments and builds the adapter. It then wires the
 * listeners and starts loading only when external storage may be read. The BlockTask index
 * callback stops the refresh spinner and switches the empty view. excludeItems rebuilds the
 * adapter's blocks through the same task. The bus registration made in setupViews is undone in
 * onDestroyView, and the task is cancelled in onDestroy.
 */
package com.seldetor.voice_tool.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.seldetor.BaseFragment;
import com.seldetor.utils.Logger;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.action.SelectionListener;
import com.seldetor.voice_tool.event.Event;
import com.seldetor.voice_tool.event.EventType;
import com.seldetor.voice_tool.model.Blocks;
import com.seldetor.voice_tool.model.Item;
import com.seldetor.voice_tool.task.BlockTask;
import com.seldetor.voice_tool.utils.Tools;
import com.pleasure.fastscroller.BaseRecyclerViewFastScroller;
import com.pleasure.fastscroller.RecyclerViewFastScroller;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BlockListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, BlockTask.IndexListener {

    protected RecyclerView recyclerView;
    protected BlockAdapter adapter;
    protected SwipeRefreshLayout refreshLayout;

    protected View statusView;

    /**
     * Stays -1 when there are no arguments; with arguments but no "type" key, Bundle.getInt gives
     * 0. The value is handed to the adapter.
     */
    protected int blockType = -1;
    protected BlockTask task;

    @Override
    protected void setupViews(View rootView) {
        // Must stay paired with the unregister in onDestroyView, because each new view runs
        // setupViews again.
        EventBus.getDefault().register(this);

        Bundle args = getArguments();
        if (args != null) {
            blockType = args.getInt("type");
        }
        // The adapter receives the same layout manager instance that the RecyclerView uses.
        BlockAdapter.NpaLinearLayoutManager linearLayoutManager = new BlockAdapter.NpaLinearLayoutManager(getContext());

        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new BlockAdapter(getContext(), linearLayoutManager, blockType);
        // Turns adapter callbacks into bus events that carry the adapter: data changes and cleared
        // selection post UPDATE_TOOLBARS, and single item changes post UPDATE_SELECT_BAR.
        adapter.setSelectionListener(new SelectionListener() {
            @Override
            public void onDataChanged() {
                // refresh selected status
                EventBus.getDefault().post(new Event(EventType.UPDATE_TOOLBARS, adapter));
            }

            @Override
            public void clearSelection() {
                EventBus.getDefault().post(new Event(EventType.UPDATE_TOOLBARS, adapter));
            }

            @Override
            public void onItemChanged(int selectedCount) {
                EventBus.getDefault().post(new Event(EventType.UPDATE_SELECT_BAR, adapter));
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Remembers whether the last event posted was a hide, so each hide or show is posted
            // once per change of direction rather than on every scroll frame.
            boolean menuHidden;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Net distance scrolled, so scrolling back up lowers it again.
                scrollOffset += dy;

                // Example: four downward scrolls of dy 30 bring the offset to 120, which is past
                // 100, so the menu is hidden once. A later upward move of dy -15 shows it again,
                // while small upward moves such as -5 are ignored.
                if (!menuHidden && dy > 0 && scrollOffset > 100) {
                    EventBus.getDefault().post(new Event(EventType.HIDE_FLOATING_ACTION_MENU));
                    menuHidden = true;
                } else if (menuHidden && dy < -10) {
                    EventBus.getDefault().post(new Event(EventType.SHOW_FLOATING_ACTION_MENU));
                    menuHidden = false;
                }
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        refreshLayout = rootView.findViewById(R.id.swipe);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.pa_color_1, R.color.pa_color_2,
                R.color.pa_color_3, R.color.pa_color_4);

        RecyclerViewFastScroller fastScroller = rootView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);

        recyclerView.addOnScrollListener(fastScroller.getOnScrollListener());
        // Whenever the fast scroller drags the list, the adapter is asked to refreshAll.
        fastScroller.setOnFastScrollListener(new BaseRecyclerViewFastScroller.OnFastScrollListener() {
            @Override
            public void onFastScroll(RecyclerView recyclerView) {
                if (adapter!=null) {
                    adapter.refreshAll();
                }
            }
        });

        statusView = rootView.findViewById(R.id.status_view);

        // load files only when storage can be read
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int granted = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
            if (granted == PackageManager.PERMISSION_GRANTED) {
                loadFiles();
            }
        } else {
            // no runtime permission needed
            loadFiles();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // if no permission, disable
        if (refreshLayout!=null) {
            // Checked again on every resume, so pull-to-refresh is enabled only while read
            // permission is held, including a grant made while the user was away.
            int granted = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
            refreshLayout.setEnabled(granted == PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        if (recyclerView!=null) {
            // Removes both the menu-hiding listener and the fast scroller's listener added in
            // setupViews.
            recyclerView.clearOnScrollListeners();
        }
    }

    protected void loadFiles() {
        // Starts with scan mode -1; requestData has an empty body here, so nothing loads unless a
        // subclass overrides it.
        requestData(-1);
    }

    protected void requestData(int scanMode) {

    }

    /**
     * Keeps the current items whose path is not excluded, in their original order, then rebuilds
     * blocks from them through task.buildBlocks and installs the result. Example: items a, b, c
     * with excluded [b] return [a, c]. The set makes each lookup constant time, and duplicate
     * paths collapse.
     */
    public List<Item> excludeItems(List<String> excludedPaths, EventType type) {
        Blocks blocks = adapter.getBlocks();
        List<Item> items = blocks.items;

        Set<String> excludeSet = new HashSet<>(excludedPaths);
        ArrayList<Item> outputList = new ArrayList<>();
        for (Item item:items) {
            if (!excludeSet.contains(item.path)) {
                outputList.add(item);
            }
        }
        blocks = task.buildBlocks(outputList);
        adapter.setBlocks(blocks);

        return outputList;
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onIndexSelected(int itemCount) {
        if (refreshLayout!=null) {
            // setRefreshing is queued on the view through post instead of being called directly
            // from the task callback.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    Logger.log("stop refreshing");
                    refreshLayout.setRefreshing(false);
                }
            });
        }
        // An itemCount of -1 only stops the spinner and leaves the empty view as it was; 0 shows
        // the status view, and any other count hides it.
        if (itemCount!=-1) {
            Logger.log("data size = " + itemCount);
            showEmpty(itemCount == 0);
        }
    }

    /** Shows the empty view instead of the list when empty is true. */
    public void showEmpty(boolean empty) {
        statusView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The task is cancelled when the fragment itself is destroyed, not when only its view goes
        // away.
        Tools.cancelTask(task);
    }

    protected int scrollOffset;
}
