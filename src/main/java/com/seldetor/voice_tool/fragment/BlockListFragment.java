package com.seldetor.voice_tool.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.seldetor.BaseFragment;
import com.seldetor.utils.Logger;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.action.SelectionListener;
import com.seldetor.voice_tool.event.Event;
import com.seldetor.voice_tool.event.EventType;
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

    protected int blockType = -1;
    protected BlockTask task;

    @Override
    protected void initViews(View rootView) {
        EventBus.a().a(BlockListFragment.this);

        Bundle args = j();
        if (args != null) {
            blockType = args.getInt("type");
        }
        BlockAdapter.NpaLinearLayoutManager linearLayoutManager = new BlockAdapter.NpaLinearLayoutManager(m());

        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new BlockAdapter(m(), linearLayoutManager, blockType);
        adapter.setSelectionListener(new SelectionListener() {
            @Override
            public void onDataChanged() {
                // refresh selected status
                EventBus.a().d(new Event(EventType.UPDATE_TOOLBARS, adapter));
            }

            @Override
            public void clearSelection() {
                EventBus.a().d(new Event(EventType.UPDATE_TOOLBARS, adapter));
            }

            @Override
            public void onItemChanged(int position) {
                EventBus.a().d(new Event(EventType.UPDATE_SELECT_BAR, adapter));
            }
        });

        recyclerView.a(new RecyclerView.OnScrollListener() {
            boolean menuHidden;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                scrollOffset += dy;

                if (!menuHidden && dy > 0 && scrollOffset > 100) {
                    EventBus.a().d(new Event(EventType.HIDE_FLOATING_ACTION_MENU));
                    menuHidden = true;
                } else if (menuHidden && dy < -10) {
                    EventBus.a().d(new Event(EventType.SHOW_FLOATING_ACTION_MENU));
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

        recyclerView.a(fastScroller.getOnScrollListener());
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
            int granted = androidx.core.content.a_2.b(m(), Manifest.permission.READ_EXTERNAL_STORAGE);
            if (granted == PackageManager.PERMISSION_GRANTED) {
                loadFiles();
            }
        } else {
            // no runtime permission needed
            loadFiles();
        }
    }

    @Override
    public void z() {
        super.z();
        // if no permission, disable
        if (refreshLayout!=null) {
            int granted = androidx.core.content.a_2.b(m(), Manifest.permission.READ_EXTERNAL_STORAGE);
            if (granted == PackageManager.PERMISSION_GRANTED) {
                refreshLayout.setEnabled(true);
            } else {
                refreshLayout.setEnabled(false);
            }
        }
    }

    @Override
    public void f() {
        super.f();
        EventBus.a().c(BlockListFragment.this);
        if (recyclerView!=null) {
            recyclerView.d();
        }
    }

    protected void loadFiles() {
        requestData(-1);
    }

    protected void requestData(int categoryId) {

    }

    public List<Item> excludeItems(List<String> exportFiles, EventType type) {
        Block block = adapter.getBlocks();
        List<Item> items = block.items;

        Set<String> excludeSet = new HashSet<>(exportFiles);
        ArrayList<Item> outputList = new ArrayList<>();
        for (Item item:items) {
            if (!excludeSet.contains(item.path)) {
                outputList.add(item);
            }
        }
        List<Block> blocks = task.buildBlocks(outputList);
        adapter.setBlocks(blocks);

        return outputList;
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onIndexSelected(int index) {
        if (refreshLayout!=null) {
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    Logger.log("stop refreshing");
                    refreshLayout.setRefreshing(false);
                }
            });
        }
        if (index!=-1) {
            Logger.log("data size = " + index);
            if (index ==0) {
                statusView.setVisibility(View.VISIBLE);
            } else {
                statusView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void B() {
        super.B();
        Tools.cancelTask(task);
    }

    protected int scrollOffset;
}
