/*
 * Base for list fragments with pull-to-refresh. setupViews builds a RecyclerView with a
 * BlockAdapter of the type read from the arguments, and wires a fast scroller and a swipe layout.
 * It loads data once storage read permission is present. Selection changes and scrolling become
 * Events posted through EventBus. Subclasses fill in loadData and onRefresh, while startRefreshing
 * and onDataLoaded drive the spinner and the empty-status view.
 */
package com.seldetor.voice_tool.fragment;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.seldetor.BaseFragment;
import com.seldetor.utils.Logger;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.action.SelectionListener;
import com.seldetor.voice_tool.data.ItemSorter;
import com.seldetor.voice_tool.model.event.Event;
import com.seldetor.voice_tool.model.event.EventType;
import com.pleasure.fastscroller.BaseRecyclerViewFastScroller;
import com.pleasure.fastscroller.RecyclerViewFastScroller;

import org.greenrobot.eventbus.EventBus;

/**
 * 可刷新的Fragment
 */
public class BaseRefreshFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, ItemSorter.ListStateListener {
    protected BlockAdapter adapter;
    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    protected View statusView;
    /**
     * Stays -1 when h() gives no bundle; otherwise it comes from the "type" argument and is passed
     * to the adapter.
     */
    protected int type = -1;
    /**
     * Sum of every dy reported to the scroll listener, compared with 100 before the hide event is
     * posted.
     */
    protected int scrollDistance;

    protected ItemSorter itemSorter;

    @Override
    protected void setupViews(View rootView) {
        EventBus.a().a(this);
        Bundle args = h();
        if (args != null) {
            type = args.getInt("type");
        }
        BlockAdapter.NpaLinearLayoutManager linearLayoutManager = new BlockAdapter.NpaLinearLayoutManager(j());
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new BlockAdapter(j(), linearLayoutManager, type);
        // Multi-select start and end both post UPDATE_TOOLBARS, and each selection change posts
        // UPDATE_SELECT_BAR, each with the adapter as payload.
        adapter.setSelectionListener(new SelectionListener() {
            @Override
            public void onMultiSelectStart() {
                EventBus.a().c(new Event(EventType.UPDATE_TOOLBARS, adapter));
            }

            @Override
            public void onMultiSelectEnd() {
                EventBus.a().c(new Event(EventType.UPDATE_TOOLBARS, adapter));
            }

            @Override
            public void onSelectionChanged(int i) {
                EventBus.a().c(new Event(EventType.UPDATE_SELECT_BAR, adapter));
            }
        });
        recyclerView.a(new RecyclerView.OnScrollListener() {
            // Records whether HIDE was posted last, so HIDE and SHOW are each posted once per
            // transition rather than on every scroll callback.
            private boolean menuHidden;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollDistance += dy;
                // Example: two downward callbacks of 60 and 50 bring scrollDistance to 110, so the
                // second posts HIDE_FLOATING_ACTION_MENU; a later single callback with dy of -15
                // posts SHOW, while one of -5 does not.
                if (!menuHidden && dy > 0 && scrollDistance > 100) {
                    EventBus.a().c(new Event(EventType.HIDE_FLOATING_ACTION_MENU));
                    menuHidden = true;
                } else if (menuHidden && dy < -10) {
                    EventBus.a().c(new Event(EventType.SHOW_FLOATING_ACTION_MENU));
                    menuHidden = false;
                }
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.pa_color_1, R.color.pa_color_2, R.color.pa_color_3, R.color.pa_color_4);

        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) rootView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // The fast scroller's own scroll listener is added beside the menu listener, so both see
        // every scroll.
        recyclerView.a(fastScroller.getOnScrollListener());
        fastScroller.setOnFastScrollListener(new BaseRecyclerViewFastScroller.OnFastScrollListener() {
            @Override
            public void onFastScroll(RecyclerView recyclerView) {
                if (adapter != null) {
                    adapter.handleFastScroll();
                }
            }
        });

        statusView = rootView.findViewById(R.id.status_view);

        // Below M, loading starts straight away; from M on, it starts only when the value returned
        // for READ_EXTERNAL_STORAGE equals PERMISSION_GRANTED, and the list otherwise stays empty
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = android.support.v4.content.c.b(j(), android.Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                loadInitialData();
            }
        } else {
            loadInitialData();
        }
    }

    @Override
    public void s() {
        super.s();
        // Swipe-to-refresh is enabled only while the same READ_EXTERNAL_STORAGE check passes; the
        // null check covers calls made before setupViews has assigned the layout.
        if (swipeRefreshLayout != null) {
            int permission = android.support.v4.content.c.b(j(), android.Manifest.permission.READ_EXTERNAL_STORAGE);
            if (permission == PackageManager.PERMISSION_GRANTED) {
                swipeRefreshLayout.setEnabled(true);
            } else {
                swipeRefreshLayout.setEnabled(false);
            }
        }
    }

    @Override
    public void f() {
        super.f();
        EventBus.a().b(this);
        // recyclerView is still null if setupViews never ran.
        if (recyclerView != null) {
            recyclerView.c();
        }
    }

    protected void loadInitialData() {
        // Passes -1 rather than the fragment's type field.
        loadData(-1);
    }

    /**
     * Empty here; subclasses override it with the real loading.
     */
    protected void loadData(int type) {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void startRefreshing() {
        // setRefreshing is posted to the swipe layout rather than called directly, so it runs
        // later on the view's UI thread, whichever thread calls this.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });
        }
    }

    @Override
    public void onDataLoaded(int dataSize) {
        // The spinner is stopped the same posted way. Then statusView is shown only for a size of
        // 0, so 0 items shows it and 3 hides it.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    Logger.log("stop refreshing");
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }
        Logger.log("data size = " + dataSize);
        if (dataSize == 0) {
            statusView.setVisibility(View.VISIBLE);
        } else {
            statusView.setVisibility(View.GONE);
        }
    }
}
