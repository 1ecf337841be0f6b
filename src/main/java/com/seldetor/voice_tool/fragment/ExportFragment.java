/*
 * Lists the files found in the export directories as grouped data with multi-select actions.
 * setupViews builds the toolbar, list and BlockAdapter, then starts LoadFilesTask. That task scans
 * every path in FileConfig.SD_ROOT_EXPORTS off the main thread and hands a DataSet built by
 * fillDataSet to the adapter, or shows the status view when no group is filled. Selection
 * callbacks drive updateMenu and updateSelectionUi, which show the action toolbar and select bar
 * and keep their labels in step. An UPDATE_VIDEO_DATA event rebuilds the DataSet without the given
 * paths.
 */
package com.seldetor.voice_tool.fragment;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seldetor.BaseFragment;
import com.seldetor.utils.CollectionUtils;
import com.seldetor.utils.ViewUtils;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.action.ItemActions;
import com.seldetor.voice_tool.action.SelectionListener;
import com.seldetor.voice_tool.data.ItemSorter;
import com.seldetor.voice_tool.data.OperationListener;
import com.seldetor.voice_tool.config.FileConfig;
import com.seldetor.voice_tool.config.FileHelper;
import com.seldetor.voice_tool.model.DataSet;
import com.seldetor.voice_tool.model.Item;
import com.seldetor.voice_tool.model.RecentData;
import com.seldetor.voice_tool.model.event.Event;
import com.seldetor.voice_tool.utils.Preferences;
import com.seldetor.voice_tool.widget.MenuToolbar;
import com.pleasure.fastscroller.RecyclerViewFastScroller;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ExportFragment extends BaseFragment implements View.OnClickListener, OperationListener {
    private RecyclerView recyclerView;
    private MenuToolbar toolbar;
    private View statusView;
    private BlockAdapter adapter;
    private LoadFilesTask loadTask;
    private View multiSelectBar;
    private TextView selectAllText;
    private View selectAllButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates fragment_grid directly, so BaseFragment's getLayoutId path is not used.
        return inflater.inflate(R.layout.fragment_grid, container, false);
    }

    @Override
    protected void setupViews(View rootView) {
        // Pairs with EventBus.a().b(this) in u(); onEvent is the @Subscribe method on this object.
        EventBus.a().a(this);
        setupToolbar(rootView);
        // This toolbar carries the selection actions and is separate from title_bar; updateMenu
        // shows it only in multi-select mode.
        toolbar = (MenuToolbar) rootView.findViewById(R.id.toolbar);
        statusView = rootView.findViewById(R.id.status_view);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(j());
        recyclerView.setLayoutManager(layoutManager);

        RecyclerViewFastScroller scroller = (RecyclerViewFastScroller) rootView.findViewById(R.id.fast_scroller);
        scroller.setRecyclerView(recyclerView);
        recyclerView.a(scroller.getOnScrollListener());
        // The same 10000 type value is passed to deleteFiles below.
        adapter = new BlockAdapter(j(), layoutManager, 10000);
        adapter.setSelectionListener(new SelectionListener() {
            @Override
            public void onMultiSelectStart() {
                updateMenu();
            }

            @Override
            public void onMultiSelectEnd() {
                updateMenu();
            }

            @Override
            public void onSelectionChanged(int i) {
                updateSelectionUi();
            }
        });
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // The task is kept in a field so u() can cancel it, and it fills the adapter given here.
        loadTask = new LoadFilesTask(adapter);
        loadTask.execute();
    }

    private void setupToolbar(View view) {
        Toolbar titleBar = (Toolbar) view.findViewById(R.id.title_bar);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                k().onBackPressed();
            }
        });
        titleBar.setTitle(R.string.my_export);

        // The select-all views live inside multiSelectBar and are looked up once here for
        // updateSelectionUi and onClick.
        multiSelectBar = view.findViewById(R.id.multi_select_bar);
        selectAllText = (TextView) multiSelectBar.findViewById(R.id.select_btn_tv);
        selectAllButton = multiSelectBar.findViewById(R.id.select_btn_iv);
    }

    private void updateSelectionUi() {
        List<String> selectedList = adapter.getSelectedPaths();
        int totalCount = adapter.getDataSet().size();
        int selectCount = selectedList.size();
        TextView selectTitleTV = (TextView) multiSelectBar.findViewById(R.id.select_title_tv);
        selectTitleTV.setText(String.format(a(R.string.select_x), selectCount));
        // Example: with 5 items, 3 selected shows the select_all label with the button unselected,
        // and 5 selected shows select_none with it selected; a count above the total matches
        // neither branch and leaves the labels as they were.
        if (selectCount < totalCount) {
            selectAllText.setText(R.string.select_all);
            selectAllButton.setSelected(false);
        } else if (selectCount == totalCount) {
            selectAllText.setText(R.string.select_none);
            selectAllButton.setSelected(true);
        }
        Menu menu = toolbar.getMenu();
        if (menu != null) {
            // The info action is enabled only for exactly one selection, matching the single-path
            // check in its click handler.
            MenuToolbar.setItemEnabled(menu.findItem(R.id.action_info), selectCount == 1);
        }
    }

    private void updateMenu() {
        if (adapter.isMultiSelectMode()) {
            // The menu is inflated and its listener set only while the menu is empty, so entering
            // multi-select again neither duplicates items nor replaces the listener.
            if (toolbar.getMenu().size() == 0) {
                toolbar.inflateMenu(R.menu.menu_export_option);
                toolbar.setOnMenuItemClickListener(new MenuToolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Context context = j();
                        // The selection is read at click time, not when the menu was built.
                        List<String> selectedList = adapter.getSelectedPaths();

                        int itemId = item.getItemId();
                        if (itemId == R.id.action_send) {
                            ItemActions.getInstance().sendFiles(context, selectedList, adapter);
                        } else if (itemId == R.id.action_delete) {
                            // After a delete, keepMultiSelect decides between leaving multi-select
                            // and staying in it with the selection refreshed and the bar
                            // recounted.
                            ItemActions.getInstance().deleteFiles(context, selectedList, adapter, ExportFragment.this, 10000,
                                    false, new ItemActions.DeleteCallback() {
                                        @Override
                                        public void onDeleted() {
                                            if (!Preferences.instance().keepMultiSelect()) {
                                                adapter.exitMultiSelect();
                                            } else {
                                                adapter.refreshSelection();
                                                updateSelectionUi();
                                            }
                                        }
                                    });
                        } else if (itemId == R.id.action_info) {
                            // Shows ExportDirDialog for the one selected path only while k() is
                            // non-null, then leaves multi-select unless keepMultiSelect is set.
                            if (CollectionUtils.size(selectedList) == 1) {
                                if (k() != null) {
                                    ExportDirDialog.getInstance().show(k(), selectedList.get(0));
                                    if (!Preferences.instance().keepMultiSelect()) {
                                        adapter.exitMultiSelect();
                                    }
                                    com.b.a.b.a(k(), "details");
                                }
                            }
                        }
                        // Returns false for every item, handled or not.
                        return false;
                    }
                });
            }
            toolbar.setVisibility(View.VISIBLE);
            multiSelectBar.setVisibility(View.VISIBLE);
            // The select-all click listener is attached only while the bar is shown and removed
            // again on exit.
            selectAllButton.setOnClickListener(this);
        } else {
            toolbar.setVisibility(View.GONE);
            multiSelectBar.setVisibility(View.GONE);
            selectAllButton.setOnClickListener(null);
        }
        // Runs in both branches, so the labels and the info item match the current selection.
        updateSelectionUi();
    }

    @Override
    public void u() {
        super.u();
        EventBus.a().b(this);

        // Only a task still pending or running is cancelled, with interruption, and dropped; a
        // finished one is left in place.
        if (loadTask.getStatus() == AsyncTask.Status.RUNNING || loadTask.getStatus() == AsyncTask.Status.PENDING) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onFileUpdated(String path, int position) {
        if (!isActivityAlive()) {
            return;
        }
    }

    @Override
    public void onCountUpdated(int count, int type) {
        if (!isActivityAlive()) {
            return;
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true when back only leaves multi-select, so the caller does not also navigate;
        // otherwise it defers to BaseFragment, which returns false.
        boolean ret = true;
        if (adapter != null && adapter.isMultiSelectMode()) {
            adapter.exitMultiSelect();
        } else {
            ret = super.onBackPressed();
        }
        return ret;
    }

    private class LoadFilesTask extends AsyncTask<Void, Void, DataSet> {
        /**
         * items and dataSet are filled in doInBackground and used only by this task.
         */
        private ArrayList<Item> items = new ArrayList<>();
        private DataSet dataSet = new DataSet();
        private BlockAdapter adapter;

        public LoadFilesTask(BlockAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        protected DataSet doInBackground(Void... voids) {
            DataSet result = null;

            // A path is skipped if it is empty or not a directory. Inside one, only direct regular
            // files count, so subdirectories are not searched and .nomedia markers are left out.
            for (String path : FileConfig.SD_ROOT_EXPORTS) {
                if (!TextUtils.isEmpty(path)) {
                    File exportDir = new File(path);
                    if (exportDir != null && exportDir.isDirectory()) {
                        File[] files = exportDir.listFiles();
                        Item item;
                        // listFiles returns null when the directory cannot be read, so a null
                        // array and an empty one both skip the directory.
                        if (files != null && files.length != 0) {
                            for (File file : files) {
                                if (file.isFile()) {
                                    String fileName = file.getName();
                                    if (fileName.equals(".nomedia")) {
                                        continue;
                                    }
                                    item = new Item();
                                    item.path = file.getPath();
                                    item.time = file.lastModified();
                                    item.size = file.length();
                                    // Voice files get type 1002; other files keep whatever type a
                                    // new Item starts with.
                                    if (FileHelper.isVoiceFile(fileName)) {
                                        item.type = 1002;
                                    }
                                    items.add(item);
                                }
                            }
                        }
                    }
                }
            }

            fillDataSet(dataSet, items);
            result = dataSet;
            return result;
        }

        @Override
        protected void onPostExecute(DataSet dataSet) {
            applyResult(dataSet);
        }

        protected void applyResult(DataSet dataSet) {
            // An empty recentDataList shows the status view even when files were found, for
            // example if none had a grouped type, and the adapter is then left unchanged.
            if (dataSet != null && dataSet.recentDataList.size() != 0) {
                adapter.setDataSet(dataSet);
            } else {
                setStatusViewVisible(true);
            }
        }
    }

    /**
     * Rebuilds dataSet in place. It clears it, sorts items by type into four RecentData groups,
     * sorts each group with ItemSorter.ITEM_COMPARATOR, and appends only the non-empty groups in
     * the fixed order 1000, 1001, 1002, 1003. Example: items of types 1002, 1002 and 5 give one
     * 1002 group of two, while currentItems holds all three.
     */
    public static void fillDataSet(DataSet dataSet, ArrayList<Item> items) {
        dataSet.clear();
        RecentData recentData1000 = new RecentData();
        recentData1000.type = 1000;
        RecentData recentData1001 = new RecentData();
        recentData1001.type = 1001;
        RecentData recentData1002 = new RecentData();
        recentData1002.type = 1002;
        RecentData recentData1003 = new RecentData();
        recentData1003.type = 1003;

        for (Item item : items) {
            // Types outside 1000 to 1003 match no case and join no group.
            switch (item.type) {
                case 1000:
                    recentData1000.items.add(item);
                    break;
                case 1001:
                    recentData1001.items.add(item);
                    break;
                case 1002:
                    recentData1002.items.add(item);
                    break;
                case 1003:
                    recentData1003.items.add(item);
                    break;
            }
        }

        if (recentData1000.items.size() > 0) {
            Collections.sort(recentData1000.items, ItemSorter.ITEM_COMPARATOR);
            dataSet.recentDataList.add(recentData1000);
        }
        if (recentData1001.items.size() > 0) {
            Collections.sort(recentData1001.items, ItemSorter.ITEM_COMPARATOR);
            dataSet.recentDataList.add(recentData1001);
        }
        if (recentData1002.items.size() > 0) {
            Collections.sort(recentData1002.items, ItemSorter.ITEM_COMPARATOR);
            dataSet.recentDataList.add(recentData1002);
        }
        if (recentData1003.items.size() > 0) {
            Collections.sort(recentData1003.items, ItemSorter.ITEM_COMPARATOR);
            dataSet.recentDataList.add(recentData1003);
        }

        // currentItems keeps every item in the given order, unsorted, and removeItemsByPath
        // rebuilds from it.
        dataSet.currentItems.addAll(items);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.select_btn_iv) {
            Context context = j();
            com.b.a.b.a(context, "select_all", "export");
            // The button's selected state decides the toggle: selected clears the selection,
            // otherwise everything is selected; updateSelectionUi then recounts.
            if (selectAllButton.isSelected()) {
                selectAllText.setText(R.string.select_all);
                selectAllButton.setSelected(false);
                adapter.clearSelection(true);
            } else {
                selectAllText.setText(R.string.select_none);
                selectAllButton.setSelected(true);
                adapter.selectAll();
            }
            updateSelectionUi();
        }
    }

    private void setStatusViewVisible(boolean visible) {
        ViewUtils.setVisible(statusView, visible);
    }

    /**
     * Filters currentItems against a HashSet of the paths, so each lookup is constant time and
     * repeated paths do no harm, then regroups the rest through fillDataSet into a new DataSet.
     * Example: items at a, b and c with [b, b] leave a and c.
     */
    private void removeItemsByPath(List<String> pathToDel) {
        List<Item> allItems = adapter.getDataSet().currentItems;
        Set<String> pathsToRemoveSet = new HashSet<>(pathToDel);
        ArrayList<Item> newList = new ArrayList<>();
        for (Item item : allItems) {
            if (!pathsToRemoveSet.contains(item.path)) {
                newList.add(item);
            }
        }
        DataSet newDataSet = new DataSet();
        fillDataSet(newDataSet, newList);
        adapter.setDataSet(newDataSet);
    }

    @Subscribe
    public void onEvent(Event event) {
        switch (event.type) {
            case UPDATE_VIDEO_DATA:
                // The payload must be a List of path strings for this cast to hold.
                List<String> pathToDelete = (List<String>) event.obj;
                removeItemsByPath(pathToDelete);
                break;
        }
    }
}
