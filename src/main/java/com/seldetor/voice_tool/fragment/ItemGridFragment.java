/*
 * Shows a four-column grid of the items handed over through Clipboard.items and plays voice items
 * through a bottom MiniPlayerFragment. A multi-select mode lets ListActions send, delete, export,
 * merge, annotate or inspect the selected files. The fragment and its nested ItemAdapter share one
 * items list. The adapter holds the selected flags and paths and reports changes through a
 * SelectionListener that rebuilds the toolbar and select-all bar. EventBus links it to the player:
 * resume posts the play list, taps post TOGGLE_PLAY, and delete or export events come back into
 * onEvent.
 */
package com.seldetor.voice_tool.fragment;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldetor.BaseFragment;
import com.seldetor.utils.Analytics;
import com.seldetor.utils.ViewUtils;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.action.ListActions;
import com.seldetor.voice_tool.action.SelectionListener;
import com.seldetor.voice_tool.config.FileHelper;
import com.seldetor.voice_tool.event.Event;
import com.seldetor.voice_tool.event.EventType;
import com.seldetor.voice_tool.model.Exported;
import com.seldetor.voice_tool.model.Item;
import com.seldetor.voice_tool.model.Voice;
import com.seldetor.voice_tool.player.MiniPlayerFragment;
import com.seldetor.voice_tool.player.PlayEvent;
import com.seldetor.voice_tool.task.ProgressCallback;
import com.seldetor.voice_tool.utils.Clipboard;
import com.seldetor.voice_tool.utils.Preferences;
import com.seldetor.voice_tool.utils.SAFHelper;
import com.seldetor.voice_tool.utils.Tools;
import com.seldetor.voice_tool.widget.MenuToolbar;
import com.seldetor.voice_tool.widget.theme.ThemeHelper;
import com.image.loader.ImageLoader;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class ItemGridFragment extends BaseFragment implements View.OnClickListener, ProgressCallback {

    private Toolbar titleBar;
    private View statusView;
    private MenuToolbar toolbar;
    private View multiSelectBar;
    private TextView selectText;
    private View selectIcon;

    private RecyclerView recyclerView;
    private ItemAdapter adapter;
    private MiniPlayerFragment playerFragment;
    private List<Item> items = new ArrayList<>();
    private int contentType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_grid, container, false);
    }

    @Override
    protected void setupViews(View contentView) {
        // This registration is paired with the unregister in onDestroy, so onEvent receives delete
        // and export events only between the two.
        EventBus.getDefault().register(this);
        initTitleBar(contentView);

        statusView = contentView.findViewById(R.id.status_view);

        // Defaults to 3, the audio type that the adapter, the menu visibility and the ListActions
        // calls below handle specially.
        contentType = getArguments().getInt("type", 3);
        // The items are taken over from Clipboard.items and the clipboard is emptied. The list
        // must therefore be placed there before this setup, and a second setup finds nothing
        // unless it is filled again.
        items.clear();
        items.addAll(Clipboard.items);
        Clipboard.items.clear();

        toolbar = contentView.findViewById(R.id.toolbar);
        recyclerView = contentView.findViewById(R.id.recycler_view);
        ViewUtils.setItemSpacing(recyclerView, (int)getResources().getDimension(R.dimen.margin_small));
        // The adapter receives this same list object, so removals made by deleteItem reach it
        // directly.
        adapter = new ItemAdapter(getContext(), items, contentType);
        // Every selection change from the adapter arrives here. Entering or leaving select mode
        // rebuilds both bars; a single toggle only recounts.
        adapter.setListener(new SelectionListener() {
            @Override
            public void onDataChanged() {
                refreshMultiSelectMode();
            }

            @Override
            public void clearSelection() {
                refreshMultiSelectMode();
            }

            @Override
            public void onItemChanged(int selectedCount) {
                updateSelectState();
            }
        });
        recyclerView.swapAdapter(adapter, true);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
        layoutManager.setRecycleChildrenOnDetach(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);

        // Added as a child fragment so the player follows this fragment's lifecycle.
        playerFragment = MiniPlayerFragment.newInstance(3);
        getChildFragmentManager().beginTransaction().add(R.id.bottom_fragment_container,
                playerFragment, getBottomFragmentTag()).commit();

    }

    private View initTitleBar(View contentView) {
        titleBar = contentView.findViewById(R.id.title_bar);
        titleBar.setBackgroundColor(ThemeHelper.getInstance().getPrimaryColor());
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        titleBar.setTitle(getActivity().getTitle());

        multiSelectBar = contentView.findViewById(R.id.multi_select_bar);
        selectText = multiSelectBar.findViewById(R.id.select_btn_tv);
        selectIcon = multiSelectBar.findViewById(R.id.select_btn_iv);
        return contentView;
    }

    /** 更新全选状态 */
    private void updateSelectState() {
        // Example: with 5 items and 3 selected, the title shows 3 and the button offers select
        // all; at 5 of 5 it offers select none. An empty list with nothing selected also takes the
        // second branch.
        final int count = items.size();
        final int selectedCount = adapter.getSelectedPaths().size();
        ((TextView)multiSelectBar.findViewById(
                R.id.select_title_tv)).setText(
                String.format(getString(R.string.select_x), selectedCount));
        if (selectedCount < count) {
            selectText.setText(R.string.select_all);
            selectIcon.setSelected(false);
        }
        else if (selectedCount == count) {
            selectText.setText(R.string.select_none);
            selectIcon.setSelected(true);
        }

        // The remarks action is enabled only when exactly one item is selected; the menu can be
        // null before it is first inflated.
        Menu menu = toolbar.getMenu();
        if (menu != null) {
            MenuToolbar.setItemEnabled(menu.findItem(R.id.action_remarks), selectedCount == 1);
        }
    }

    private void refreshMultiSelectMode() {
        if (adapter.isSelectMode()) {
            // The menu and its click listener are set up the first time select mode is entered
            // only; later entries reuse them and only adjust visibility.
            if (toolbar.getMenu().size() == 0) {
                toolbar.inflateMenu(R.menu.menu_file_option);
                toolbar.setOnMenuItemClickListener(new MenuToolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        final Context context = getContext();
                        // These are the adapter's own selected paths, not a copy, so ListActions
                        // works on the live selection.
                        final List<String> paths = adapter.getSelectedPaths();
                        final int id = item.getItemId();
                        if (id == R.id.action_send) {
                            ListActions.getInstance().shareVoices(context, paths, adapter);
                        }
                        else if (id == R.id.action_delete) {
                            // Without the external-storage delete permission, a grant dialog is
                            // shown and nothing is deleted; choosing delete again is needed
                            // afterwards.
                            if (!SAFHelper.getInstance().isDeleteExtStorageFilePermissionGranted()) {
                                StorageGrantDialogFragment.newInstance(0)
                                        .show(getChildFragmentManager(), "grant storage access");
                                return false;
                            }

                            ListActions.getInstance()
                                    .confirmDelete(context, paths, adapter,
                                    ItemGridFragment.this, contentType, true,
                                            new ListActions.DoneCallback() {
                                                @Override
                                                public void onDone() {
                                                    // After a delete, the keepMultiSelect preference
                                                    // decides the outcome. Either select mode ends
                                                    // through clearSelection, or it stays open with
                                                    // everything deselected through resetSelection and a
                                                    // recount.
                                                    if (!Preferences.instance().keepMultiSelect()) {
                                                        adapter.clearSelection();
                                                    } else {
                                                        adapter.resetSelection();
                                                        updateSelectState();
                                                    }
                                                }
                                            });
                        }
                        else if (id == R.id.action_export) {
                            ListActions.getInstance().exportVoices(context, getChildFragmentManager(),
                                    paths, adapter, ItemGridFragment.this, 3);
                        }
                        else if (id == R.id.action_merge) {
                            ListActions.getInstance().mergeVoices(context,
                                    paths, adapter, ItemGridFragment.this, 3);
                        }
                        else if (id == R.id.action_remarks) {
                            ListActions.getInstance().editRemarks(context, paths,
                                    adapter, ItemGridFragment.this, 3);
                        }
                        else if (id == R.id.action_info) {
                            ListActions.getInstance().showDetails(context, paths,
                                    adapter, 3);
                        }
                        return false;
                    }
                });
            }
            // Merge and remarks are shown only for content type 3; every other type hides them.
            toolbar.setItemVisible(R.id.action_merge, contentType == 3);
            toolbar.setItemVisible(R.id.action_remarks, contentType == 3);
            toolbar.refresh();
            toolbar.setVisibility(View.VISIBLE);
            multiSelectBar.setVisibility(View.VISIBLE);
            // The select-all icon responds only while select mode is on, and its listener is
            // removed when select mode ends.
            selectIcon.setOnClickListener(this);
        }
        else {
            toolbar.setVisibility(View.GONE);
            multiSelectBar.setVisibility(View.GONE);
            selectIcon.setOnClickListener(null);
        }
        // The recount runs in both branches so the title and select-all button always match the
        // adapter.
        updateSelectState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posts the grid's items as an INIT_PLAY_LIST event for player mode 3 on every resume, not
        // only the first.
        EventBus.getDefault().post(new PlayEvent(
                EventType.INIT_PLAY_LIST, 3, items));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onBackPressed() {
        // Back first leaves select mode and is consumed; only outside select mode does it fall
        // through to the default handling.
        if (adapter != null && adapter.isSelectMode()) {
            adapter.clearSelection();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.select_btn_iv) {
            Analytics.getInstance().trackEventWithLabel("select_all", "export");
            // The icon's selected state records whether everything is selected, so a tap flips
            // between select all and clear all. clearSelection(true) clears flags and paths but
            // keeps select mode on.
            if (selectIcon.isSelected()) {
                selectText.setText(R.string.select_all);
                selectIcon.setSelected(false);
                adapter.clearSelection(true);
            }
            else {
                selectText.setText(R.string.select_none);
                selectIcon.setSelected(true);
                adapter.selectAll();
            }
            updateSelectState();
        }
    }

    @Subscribe
    public void onEvent(Event event) {
        switch (event.type) {
            // Both delete events carry the file path in obj.
            case DEL_ITEMS:
            case DEL_ITEMS_GRID: {
                deleteItem((String)event.obj);
                break;
            }
            case EXPORT: {
                // An export requested from the player applies to the item the mini player
                // currently holds, and is skipped when it holds none.
                final Item item = playerFragment.getCurrentItem();
                if (item != null) {
                    ListActions.getInstance().exportVoices(getActivity(),
                            getFragmentManager(), Arrays.asList(item.path), adapter, null, 3);
                    Analytics.getInstance().trackEvent("export_in_player");
                }
                break;
            }
            default:
                break;
        }
    }

    private void deleteItem(String path) {
        // The file is removed from disk first. The delete result is ignored, so the list entry is
        // removed even if the file remains.
        File audioFile = new File(path);
        if (audioFile.exists()) {
            //noinspection ResultOfMethodCallIgnored
            audioFile.delete();
        }
        // 删除列表中这条数据
        for (int i = items.size() - 1; i >= 0; i--) {
            // Scans from the end and stops at the first match, so at most one entry per path is
            // removed.
            if (items.get(i).path.equals(path)) {
                items.remove(i);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Progress reports passed to this fragment as a ProgressCallback are accepted without any
     * effect.
     */
    @Override
    public void onStep(int status, int action) {

    }

    @Override
    public void onItem(int stage, Object progress) {

    }

    /**
     * Grid adapter that also owns the selection state: selectMode, each Item's selected flag, and
     * selectedPaths. toggleSelection, selectAll and the clear methods keep the paths in step with
     * the flags. It implements SelectionListener itself, so its own long press enters select mode
     * through onDataChanged and then forwards each change to the fragment's listener.
     */
    public static class ItemAdapter extends BaseBlockAdapter<ItemAdapter.ItemViewHolder>
            implements SelectionListener {

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumbnail;
            public View checkBox;
            public View labelView;
            public View maskView;
            public TextView infoText;
            public TextView senderText;
            public TextView centerText;

            public ItemViewHolder(View view) {
                super(view);
                thumbnail = view.findViewById(R.id.image);
                checkBox = view.findViewById(R.id.checkbox);
                maskView = view.findViewById(R.id.image_mask);
                labelView = view.findViewById(R.id.label_view);
                infoText = view.findViewById(R.id.lb_tv);
                senderText = view.findViewById(R.id.sender_tv);
                centerText = view.findViewById(R.id.center_tv);
            }
        }

        private Context context;
        private List<Item> items;
        private int contentType;
        private SelectionListener listener;
        private boolean selectMode;
        /**
         * Each selected item's path is held once. This is a LinkedList, so each contains check
         * walks the whole list.
         */
        private List<String> selectedPaths = new LinkedList<>();
        /**
         * Exported is looked up by a length value, not by path: the file's length on disk in one
         * place and item.size in the other.
         */
        protected Exported exported = Exported.getInstance();
        private int viewType = 0;
        private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

        public ItemAdapter(Context context, List<Item> items, int contentType) {
            this.context = context;
            this.items = items;
            this.contentType = contentType;
            // Content type 10000 gives view type 1, which skips the size and exported text in
            // onBindViewHolder; every other type uses 0.
            this.viewType = contentType == 10000 ? 1 : 0;
        }

        @Override
        public List<Item> getItems() {
            return items;
        }

        @Override
        public void setItems(List<Item> items) {
            // Copies into the list already held, so the fragment's list, being the same object,
            // changes as well.
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View contentView = LayoutInflater.from(context).inflate(getLayoutId(),
                    parent, false);
            return new ItemViewHolder(contentView);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, int position) {
            // The Item and holder tags are what the shared listeners read back, so they are set on
            // each bind for recycled cells.
            Item item = items.get(position);
            holder.itemView.setTag(item);
            holder.itemView.setTag(R.id.item_tag_holder, holder);
            holder.itemView.setOnClickListener(clickListener);
            holder.itemView.setOnLongClickListener(longClickListener);
            File file = new File(item.path);
            if (viewType == 0) {
                // Both checks use the file's current length on disk, whereas the audio branch
                // below checks item.size.
                holder.infoText.setVisibility(
                        exported.contains(file.length()) ? View.VISIBLE : View.INVISIBLE);
                boolean isExported = exported.contains(file.length());
                // When sizes are shown, the text is always visible and holds the size, plus the
                // exported label if it applies. Otherwise it shows only the exported label or is
                // hidden.
                if (Preferences.instance().showFileSize()) {
                    holder.infoText.setVisibility(View.VISIBLE);
                    holder.infoText.setText(Tools.getFileSize(item.size)
                            + (isExported
                            ? ("  " + context.getString(R.string.exported))
                            : ""));
                }
                else {
                    if (isExported) {
                        holder.infoText.setText(R.string.exported);
                        holder.infoText.setVisibility(View.VISIBLE);
                    }
                    else {
                        holder.infoText.setVisibility(View.INVISIBLE);
                    }
                }
            }

            // For type 3 the info text is replaced below with send time and duration; only the
            // text changes, and the visibility chosen above still applies.
            if (contentType == 3) {
                // audio data
                ViewUtils.setVisible(holder.labelView, exported.contains(item.size));
                // Alias and send time come from FileHelper's voice record when one exists; without
                // a record both stay empty.
                Voice voice = FileHelper.voice(item.path);
                String alias = "", sendTime = "";
                if (voice != null) {
                    alias = voice.alias;
                    sendTime = voice.sendTime;
                }
                if (!TextUtils.isEmpty(alias)) {
                    holder.senderText.setText(alias);
                    ThemeHelper.getInstance().setPrimaryTextColor(holder.senderText);
                }
                else {
                    holder.senderText.setText("");
                }
                // The duration is size divided by bytes per second, rounded: 48000 bytes at 16000
                // bytes per second shows 3秒.
                float bytesPerSecond = Tools.getBytesPerSecond(item);
                String durationText = Math.round(item.size / bytesPerSecond) + "秒";
                if (TextUtils.isEmpty(sendTime)) {
                    // Without a recorded send time, the item's time is formatted as month-day
                    // hour:minute.
                    sendTime = dateFormat.format(new Date(item.time));
                }
                holder.infoText.setText(sendTime + "  " + durationText);
            }

            // The thumbnail is loaded from the item's own file.
            ImageLoader.with(context).load(file).defaultOptions().into(holder.thumbnail);

            // The checkbox and mask mirror item.selected only in select mode, and are hidden
            // otherwise so recycled cells show no old state.
            if (selectMode) {
                holder.checkBox.setSelected(item.selected);
                holder.checkBox.setVisibility(View.VISIBLE);
                ViewUtils.setVisible(holder.maskView, item.selected);
            }
            else {
                holder.maskView.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                @SuppressWarnings("unused")
                ItemViewHolder holder = (ItemViewHolder) playingView.getTag(R.id.item_tag_holder);
            }
        };

        /**
         * These record the last cell tapped for playback and its adapter position at the time of
         * the tap.
         */
        private View playingView;
        private int playingPosition = -1;

        private View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemViewHolder holder = (ItemViewHolder) v.getTag(R.id.item_tag_holder);
                Item item = (Item) v.getTag();
                // In select mode a tap flips the checkbox and syncs selectedPaths. Otherwise only
                // content type 3 reacts, posting TOGGLE_PLAY for the player.
                if (isSelectMode()) {
                    item.selected = !holder.checkBox.isSelected();
                    holder.checkBox.setSelected(item.selected);
                    toggleSelection(item);
                    ViewUtils.setVisible(holder.maskView, item.selected);
                }
                else if (contentType == 3) {
                    Analytics.getInstance().trackEvent("click_voice");
                    EventBus.getDefault().post(new PlayEvent(
                            EventType.TOGGLE_PLAY, 3, item));
                    playingView = holder.itemView;
                    playingPosition = holder.getAdapterPosition();
                }
            }
        };

        private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press always selects the item. onDataChanged then enters select mode if
                // it is off, which redraws every cell and tells the fragment to show its bars.
                Item item = (Item) v.getTag();
                item.selected = true;
                toggleSelection(item);
                onDataChanged();
                return true;
            }
        };

        public int getLayoutId() {
            // Every content type falls to the default case, so all of them use item_group_audio.
            switch (contentType) {
                default:
                    return R.layout.item_group_audio;
            }
        }

        public void setListener(SelectionListener listener) {
            this.listener = listener;
        }

        public List<String> getSelectedPaths() {
            // Returns the field itself, so callers see, and can change, the current selection.
            return selectedPaths;
        }

        public boolean isSelectMode() {
            return selectMode;
        }

        @Override
        public void onDataChanged() {
            // The guard means that once select mode is on, further long presses cause no redraw or
            // notification from here.
            if (!selectMode) {
                selectMode = true;
                notifyDataSetChanged();
                if (listener != null) listener.onDataChanged();
            }
        }

        @Override
        public void clearSelection() {
            // Leaving select mode clears flags and paths, redraws so checkboxes hide, and notifies
            // the fragment. It does nothing when select mode is already off.
            if (selectMode) {
                selectMode = false;
                clearSelection(true);
                deselectAll();
                selectedPaths.clear();
                notifyDataSetChanged();
                if (listener != null) listener.clearSelection();
            }
        }

        /**
         * Clears every selection while staying in select mode; the fragment calls this after a
         * delete when keepMultiSelect is set.
         */
        private void resetSelection() {
            clearSelection(true);
            deselectAll();
            selectedPaths.clear();
        }

        @Override
        public void onItemChanged(int selectedCount) {
        }

        private void deselectAll() {
            final int count = items.size();
            for (int i = 0; i < count; i++) {
                items.get(i).selected = false;
            }
        }

        public void clearSelection(boolean clearSelectedPaths) {
            // With false, only a redraw happens and the selection is kept.
            if (clearSelectedPaths) {
                final int count = items.size();
                for (int i = 0; i < count; i++) {
                    items.get(i).selected = false;
                }
                selectedPaths.clear();
            }
            notifyDataSetChanged();
        }

        public void selectAll() {
            final int count = items.size();
            for (int i = 0; i < count; i++) {
                Item data = items.get(i);
                data.selected = true;
                // The contains check keeps each path once when some items were already selected.
                if (!selectedPaths.contains(data.path)) {
                    selectedPaths.add(data.path);
                }
            }
            notifyDataSetChanged();
        }

        public void toggleSelection(Item data) {
            String path = data.path;
            // Adds or removes the path to match data.selected, which the caller sets first. The
            // new count goes to the fragment, which updates its title and buttons.
            if (data.selected) {
                if (!selectedPaths.contains(path)) {
                    selectedPaths.add(path);
                }
            }
            else {
                selectedPaths.remove(path);
            }
            if (listener != null) listener.onItemChanged(selectedPaths.size());
        }
    }
}
