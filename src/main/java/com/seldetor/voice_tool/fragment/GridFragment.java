/*
 * Shows a three-column grid of items handed over through the static Clipboard.items list, with a
 * multi-select mode that drives a toolbar of file actions. initViews takes the items, builds the
 * nested ItemAdapter on the same list and wires its SelectionListener, so entering, leaving or
 * changing a selection calls updateMenu and updateSelectionState on the fragment. Toolbar actions
 * pass the adapter's live selectedPaths list to ItemActions. onEvent removes the item named by a
 * DEL_ITEMS or DEL_ITEMS_GRID event. Inside the adapter, each Item's selected flag and
 * selectedPaths are kept in step, and for voice content (type 3) a tap plays or pauses through the
 * shared MPHelper player, converting SILK files to mp3 first.
 */
package com.seldetor.voice_tool.fragment;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.seldetor.BaseFragment;
import com.seldetor.utils.FileUtils;
import com.seldetor.utils.ToastUtils;
import com.seldetor.utils.ViewUtils;
import com.seldetor.voice_tool.JNI;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.config.FileConfig;
import com.seldetor.voice_tool.config.FileHelper;
import com.seldetor.voice_tool.helper.ItemActions;
import com.seldetor.voice_tool.helper.SelectionListener;
import com.seldetor.voice_tool.helper.SenderNameResolver;
import com.seldetor.voice_tool.model.ExportedSet;
import com.seldetor.voice_tool.model.Item;
import com.seldetor.voice_tool.model.VoiceExtra;
import com.seldetor.voice_tool.model.event.Event;
import com.seldetor.voice_tool.task.OperationListener;
import com.seldetor.voice_tool.utils.Clipboard;
import com.seldetor.voice_tool.utils.MPHelper;
import com.seldetor.voice_tool.utils.Preferences;
import com.seldetor.voice_tool.utils.SAFHelper;
import com.seldetor.voice_tool.utils.SingleGson;
import com.seldetor.voice_tool.utils.Tools;
import com.seldetor.voice_tool.widget.MenuToolbar;
import com.seldetor.voice_tool.widget.PlayPauseButton;
import com.pleasure.fastscroller.RecyclerViewFastScroller;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class GridFragment extends BaseFragment implements View
        .OnClickListener,
        OperationListener {

    private RecyclerView recyclerView;
    private ItemAdapter adapter;
    /**
     * The same list object is given to the adapter, so removals made here in removeDeletedItem
     * change what the adapter shows without copying.
     */
    private List<Item> items = new ArrayList<>();
    /**
     * Set once in initViews from the "type" entry of the bundle h() returns. The adapter treats 1
     * as video and 3 as voice, and the merge and remarks actions are only visible for 3.
     */
    private int contentType;
    private Toolbar titleBar;
    private View multiSelectBar;
    private TextView selectText;
    private View selectIcon;
    private MenuToolbar toolbar;
    private View statusView;


    @Override
    public void f() {
        // The base f() runs first, then the fragment is passed to EventBus.a().b, the other half
        // of the EventBus.a().a call at the start of initViews.
        super.f();
        EventBus.a().b(this);
    }

    @Override
    protected void initViews(View rootView) {
        EventBus.a().a(this);
        initTitleBar(rootView);
        statusView = rootView.findViewById(R.id.status_view);

        // With no "type" entry the value falls back to 3, so the voice layout and the merge and
        // remarks actions apply by default.
        contentType = h().getInt("type", 3);
        // The items are copied out of the static Clipboard.items list and that list is then
        // emptied, so each handoff is used once. A grid opened later without a new handoff starts
        // empty.
        items.clear();
        items.addAll(Clipboard.items);
        Clipboard.items.clear();
        toolbar = (MenuToolbar) rootView.findViewById(R.id.toolbar);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        int dp8 = (int) l().getDimension(R.dimen.margin_small);
        ViewUtils.setItemSpacing(recyclerView, dp8);
        RecyclerViewFastScroller fastScroller = (RecyclerViewFastScroller) rootView.findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        recyclerView.a(fastScroller.getOnScrollListener());
        // The adapter keeps a reference to items, not a copy, as its constructor shows, so both
        // sides always see the same entries.
        adapter = new ItemAdapter(j(), items, contentType);
        // Entering and leaving selection mode rebuild the toolbar and bars through updateMenu. A
        // count change only refreshes the counts and the select-all button.
        adapter.setSelectionListener(new SelectionListener() {
            @Override
            public void onSelectionModeEntered() {
                updateMenu();
            }

            @Override
            public void onSelectionModeExited() {
                updateMenu();
            }

            @Override
            public void onSelectionCountChanged(int count) {
                updateSelectionState();
            }
        });

        recyclerView.swapAdapter(adapter, true);
        // Each row holds three cells.
        GridLayoutManager layoutManager = new GridLayoutManager(j(),
                3);
        layoutManager.b(true);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
    }

    /**
     * Wires the back arrow to k().onBackPressed() and looks up the multi-select bar views that
     * updateSelectionState and onClick use later. It returns the same rootView it was given, and
     * initViews ignores that value.
     */
    private View initTitleBar(View rootView) {
        titleBar = (Toolbar) rootView.findViewById(R.id.title_bar);
        titleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                k().onBackPressed();
            }
        });
        titleBar.setTitle(k().getTitle());

        multiSelectBar = rootView.findViewById(R.id.multi_select_bar);
        selectText = (TextView) multiSelectBar.findViewById(R.id
                .select_btn_tv);
        selectIcon = multiSelectBar.findViewById(R.id.select_btn_iv);
        return rootView;
    }

    /**
     * Rebuilds the multi-select bar from the adapter's selectedPaths. The title shows the count,
     * and the select button reads select_all while some item is still unselected and select_none
     * once all are selected. For example, 3 of 5 selected gives select_all with the icon
     * unselected, and 5 of 5 gives select_none with it selected.
     */
    private void updateSelectionState() {
        int size = items.size();
        // The count comes from selectedPaths, not from the items' selected flags, so the two must
        // be kept in step by the adapter.
        int selectCount = adapter.getSelectedPaths().size();

        TextView selectTitleText = (TextView) multiSelectBar.findViewById(R
                .id.select_title_tv);
        selectTitleText.setText(String.format(getString(R.string.select_x),
                selectCount));
        if (selectCount < size) {
            selectText.setText(R.string.select_all);
            selectIcon.setSelected(false);
        } else if (selectCount == size) {
            selectText.setText(R.string.select_none);
            selectIcon.setSelected(true);
        }
        Menu menu = toolbar.getMenu();
        // getMenu may return null here, and enabling is then skipped. The remarks action is
        // enabled only when exactly one item is selected.
        if (menu != null) {
            boolean single = selectCount == 1;
            MenuItem item = menu.findItem(R.id
                    .action_remarks);
            MenuToolbar.setItemEnabled(item, single);
        }
    }

    /**
     * Called on every entry to and exit from selection mode. It shows the action toolbar and the
     * multi-select bar while selecting and hides both otherwise. In either case it ends by
     * recomputing the counts.
     */
    private void updateMenu() {
        if (adapter.isSelectionMode()) {
            // Inflating only while the menu is empty means the menu and its click listener are set
            // up once, on the first entry into selection mode, and reused on later entries.
            if (toolbar.getMenu().size() == 0) {
                toolbar.inflateMenu(R.menu
                        .menu_file_option);

                toolbar
                        .setOnMenuItemClickListener(new
                                                            MenuToolbar
                                                                    .OnMenuItemClickListener() {
                                                                @Override
                                                                public boolean onMenuItemClick
                                                                        (MenuItem menuItem) {
                                                                    Context
                                                                            context = j();
                                                                    // The list is read at click time, so each action
                                                                    // sees the current selection, not the one from when
                                                                    // the menu was built.
                                                                    List<String>
                                                                            selectedPaths = adapter
                                                                            .getSelectedPaths();
                                                                    int id =
                                                                            menuItem.getItemId();
                                                                    if (id ==
                                                                            R.id.action_send) {
                                                                        ItemActions
                                                                                .getInstance().send(context,
                                                                                selectedPaths,
                                                                                adapter);
                                                                    } else if (id ==
                                                                            R.id.action_delete) {
                                                                        // Delete and export first check the SAF permission.
                                                                        // Without it, only the GrantSAFragment dialog is
                                                                        // shown and the action is dropped, so the user has
                                                                        // to choose it again after granting access.
                                                                        if (!SAFHelper
                                                                                .getInstance().isDeleteExtStorageFilePermissionGranted()) {
                                                                            GrantSAFragment.newInstance(0)
                                                                                    .show
                                                                                            (m(),
                                                                                                    "grant storage access");
                                                                        } else {
                                                                            ItemActions.getInstance().delete(context,
                                                                                    selectedPaths, adapter, GridFragment.this, contentType, true, new ItemActions.DeleteCallback() {
                                                                                        @Override
                                                                                        public void onDone() {
                                                                                            // After a delete, selection mode ends unless the
                                                                                            // keepMultiSelect preference is on. With it on, the
                                                                                            // mode stays, only the selection is cleared, and the
                                                                                            // counts are refreshed by hand because
                                                                                            // clearSelection sends no callback.
                                                                                            if (!Preferences.instance().keepMultiSelect()) {
                                                                                                adapter.onSelectionModeExited();
                                                                                            } else {
                                                                                                adapter.clearSelection();
                                                                                                updateSelectionState();
                                                                                            }
                                                                                        }
                                                                                    });
                                                                        }
                                                                    } else if (id ==
                                                                            R.id.action_export) {
                                                                        if (!SAFHelper
                                                                                .getInstance().isExportExtStorageFilePermissionGranted()) {
                                                                            GrantSAFragment
                                                                                    .newInstance(0).show
                                                                                    (m(), "grant storage access");
                                                                        } else {
                                                                            ItemActions.getInstance()
                                                                                    .export(context,
                                                                                            selectedPaths,
                                                                                            adapter, null, 3);
                                                                        }
                                                                    } else if (id ==
                                                                            R.id.action_merge) {
                                                                        ItemActions.getInstance()
                                                                                .merge(context,
                                                                                        selectedPaths,
                                                                                        adapter,
                                                                                        null,
                                                                                        3);
                                                                    } else if (id ==
                                                                            R.id
                                                                                    .action_remarks) {
                                                                        ItemActions.getInstance()
                                                                                .editRemarks(context,
                                                                                        selectedPaths,
                                                                                        adapter,
                                                                                        null,
                                                                                        3);
                                                                    }
                                                                    // The handler returns false for every item,
                                                                    // including the ones it handled.
                                                                    return false;
                                                                }
                                                            });
            }
            // Visibility is worked out on every entry because the inflate branch above runs only
            // once. Merge and remarks stay hidden for anything but voice content.
            boolean isVoiceTab = this.contentType == 3;
            toolbar.setItemVisible(R.id.action_merge, isVoiceTab);
            toolbar.setItemVisible(R.id.action_remarks, isVoiceTab);
            toolbar.refreshMenu();

            toolbar.setVisibility(View.VISIBLE);
            multiSelectBar.setVisibility(View.VISIBLE);
            // The select-all icon reacts only in selection mode. Its listener is removed again
            // when the mode ends.
            selectIcon.setOnClickListener(this);
        } else {
            toolbar.setVisibility(View.GONE);
            multiSelectBar.setVisibility(View.GONE);
            selectIcon.setOnClickListener(null);
        }
        updateSelectionState();
    }

    @Override
    public boolean onBackPressed() {
        // A back press first leaves selection mode and is consumed. Only when no selection is
        // active does it fall through to the base handling. The null check covers a back press
        // before initViews has built the adapter.
        if (adapter != null && adapter.isSelectionMode()) {
            adapter.onSelectionModeExited();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle
                                     savedInstanceState) {
        return inflater.inflate(R.layout
                .fragment_grid, container, false);
    }

    @Override
    public void onClick(View view) {
        // Only the select-all icon is handled here. Its selected state acts as the toggle: when it
        // is set, everything is cleared through resetSelection(true), which also empties
        // selectedPaths; otherwise selectAll runs.
        int id = view.getId();
        if (id == R.id.select_btn_iv) {
            com.b.a.b.a(j(), "select_all", "export");
            if (selectIcon.isSelected()) {
                selectText.setText(R.string.select_all);
                selectIcon.setSelected(false);
                adapter.resetSelection(true);
            } else {
                selectText.setText(R.string.select_none);
                selectIcon.setSelected(true);
                adapter.selectAll();
            }
            // Neither resetSelection nor selectAll sends a count callback, so the bar is refreshed
            // here.
            updateSelectionState();
        }
    }

    @Override
    public void onItemOperation(String path, int operation) {
        if (isAlive()) {
            if (operation == 1) {
                String.format(getString(R.string.delete_x), path);
            } else if (operation == 0) {
                String.format(getString(R.string.export_x), path);
            }
        }
    }

    @Override
    public void onOperationDone(int operation, int result) {
        // Callbacks that arrive after the fragment is no longer alive are ignored.
        if (!isAlive()) {
            return;
        }
        if (operation == 0) {
            switch (result) {
                default:
                    break;
            }
        }
    }

    @Subscribe
    public void onEvent(Event event) {
        // Both delete event types are handled the same way. event.obj must be the deleted file's
        // path as a String, or the cast throws ClassCastException. Other event types are ignored.
        switch (event.type) {
            case DEL_ITEMS:
            case DEL_ITEMS_GRID:
                String path = (String) event.obj;
                removeDeletedItem(path);
                break;
        }
    }

    /**
     * Deletes the file if it still exists, then drops the matching item from the shared list. The
     * list is scanned from the end and stops at the first hit, so only the last entry with that
     * path is removed. Working backwards means remove(i) never shifts an index that has yet to be
     * visited.
     */
    private void removeDeletedItem(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        int current = items.size();
        for (int i = current - 1; i >= 0; i--) {
            Item item = items.get(i);
            if (item.path.equals(path)) {
                items.remove(i);
                adapter.f();
                break;
            }
        }
    }

    /**
     * Binds items to grid cells and keeps two records of the selection in step: each Item's
     * selected flag, used when binding, and selectedPaths, which the fragment's actions read. A
     * long press starts selection mode, after which taps toggle items. Outside selection mode,
     * taps open videos or play voices. The adapter also implements SelectionListener so the same
     * enter and exit calls drive its own state before they are passed on to the listener set
     * through setSelectionListener.
     */
    public static class ItemAdapter extends BaseRecyclerAdapter<ItemAdapter
            .ItemViewHolder>
            implements SelectionListener {
        private int contentType;
        private boolean selectionMode;
        /**
         * Paths are kept in the order they were selected. The contains checks before each add keep
         * every path in the list at most once.
         */
        private List<String> selectedPaths = new LinkedList<>();
        private SelectionListener selectionListener;
        private Context context;
        /**
         * Formats as month-day hour:minute. It is used for the right-hand label of a voice that
         * has no send time, and one instance is shared by all adapters.
         */
        private static java.text.SimpleDateFormat timeFormat =
                new java
                        .text
                        .SimpleDateFormat
                        (
                                "MM-dd HH:mm");

        protected ExportedSet exportedSet = ExportedSet.getInstance();

        private List<Item> items;
        /**
         * Starts as VIEW_MODE_LIST (0). The constructor sets it to 1 only for contentType 10000,
         * which skips the exported and file-size label in onBindViewHolder.
         */
        private int viewMode = VIEW_MODE_LIST;

        private final static int VIEW_MODE_LIST = 0;
        /**
         * The cell and position of the last voice tap, with -1 meaning no voice has been tapped
         * yet. completionListener reads the holder tagged on playingView.
         */
        private View playingView;
        private int playingPosition = -1;

        private View.OnClickListener itemClickListener = new View
                .OnClickListener() {
            @Override
            public void onClick(View v) {
                // onBindViewHolder tags each cell with its Item as the plain tag and with its
                // holder under item_tag_holder. Both are read back here.
                ItemViewHolder itemViewHolder = (ItemViewHolder)
                        v.getTag(R.id
                                .item_tag_holder);
                Item item = (Item) v.getTag();
                String path = item.path;
                if (isSelectionMode()) {
                    // The new state is the inverse of what the checkbox currently shows. It is
                    // written to the Item and to the checkbox, and then into selectedPaths, so the
                    // flag, the view and the list agree.
                    item.selected = !itemViewHolder.checkBox.isSelected();
                    itemViewHolder.checkBox.setSelected(item.selected);
                    onItemSelectionChanged(item);
                    ViewUtils.setVisible(itemViewHolder.maskView, item.selected);
                } else {
                    // A file ending in .mp4 opens in an outside viewer whatever the contentType,
                    // and for contentType 1 every file does. Nothing happens if the file no longer
                    // exists.
                    if (path.endsWith(".mp4") || contentType == 1) {
                        File file = new File(item.path);
                        if (file.exists()) {
                            Intent intent = new Intent();
                            intent.setAction(Intent
                                    .ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(file),
                                    "video" +
                                            "/*");
                            context.startActivity(intent);
                        }
                    } else if (contentType == 3) {
                        com.b.a.b.a(context, "click_voice");
                        String realPath = resolvePath(item);
                        // An empty path comes from resolvePath when the file is missing or
                        // unreadable, or when reading it failed.
                        if (TextUtils
                                .isEmpty(realPath)) {
                            ToastUtils.show(context, "转码错误！ " + realPath);
                        } else {
                            PlayPauseButton playPauseButton = (PlayPauseButton)
                                    itemViewHolder.playView;
                            MPHelper instance =
                                    MPHelper
                                            .getInstance();
                            // A tap on the cell that is already current calls c() on its button,
                            // then starts playback if the player is not playing and pauses it
                            // otherwise. A tap on any other cell starts that file and resets the
                            // previous cell's button with setPlayed(false).
                            if (playingPosition ==
                                    itemViewHolder.f()) {
                                playPauseButton.c();
                                if (!instance.player.isPlaying()) {
                                    instance.start(realPath, null,
                                            completionListener);
                                } else {
                                    MPHelper.getInstance().player.pause();
                                }
                            } else {
                                instance.start(realPath, null,
                                        completionListener);
                                // With playingPosition still at -1 there is no earlier cell whose
                                // button needs resetting.
                                if (playingPosition == -1) {

                                    playPauseButton.c();
                                } else {
                                    ItemViewHolder holder = (ItemViewHolder)
                                            playingView
                                                    .getTag(R.id
                                                            .item_tag_holder);
                                    ((PlayPauseButton) holder
                                            .playView)
                                            .setPlayed(false);
                                    playPauseButton.c();
                                }

                            }
                        }
                        // Updated after each voice tap, so the next tap can be compared with this
                        // cell's position.
                        playingView = itemViewHolder.a;
                        playingPosition = itemViewHolder
                                .f();
                    }
                }
            }
        };

        /**
         * Returns a path the player can open. Names ending in .mp3 are returned unchanged. For
         * other files, the text FileUtils.readString(file, 8, null) returns is checked for
         * #!SILK_: a match gives the converted mp3 in TEMP_DIR, and no match gives the file's own
         * path. A missing or unreadable file, or an IOException, gives an empty string. For
         * example, a SILK item with time 12345 gives TEMP_DIR + "/voice_12345.mp3".
         */
        private String resolvePath(Item item) {
            String realPath;
            if (item.path.endsWith(".mp3")) {
                realPath = item.path;
            } else {
                try {
                    File file = new File(item.path);
                    if (file.exists() && file.canRead()) {
                        realPath = FileUtils
                                .readString(file, 8, null);
                        // SILK voice files are converted once into an mp3 in the temp folder
                        if (realPath
                                .contains("#!SILK_")) {
                            realPath = FileConfig
                                    .TEMP_DIR +
                                    File
                                            .separator + "voice_" + item.time + ".mp3";
                            File file1 = new File(realPath);
                            // An existing mp3 is reused as-is, keyed only by item.time.
                            if (!file1.exists()) {
                                try {
                                    file1.createNewFile();
                                    JNI.silkToMP3(item.path, realPath);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    // If conversion throws, the empty placeholder is removed so
                                    // that a later tap tries the conversion again.
                                    file1.delete();
                                }
                            }
                        } else {
                            realPath = item.path;
                        }
                    } else {
                        realPath = "";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    realPath = "";
                }
            }
            return realPath;
        }


        public ItemAdapter(Context context, List<Item> items, int contentType) {
            this.context = context;
            this.items = items;
            this.contentType = contentType;
            // Only this one contentType value changes the view mode. Every other value keeps the
            // list label logic.
            if (contentType == 10000) {
                viewMode = 1;
            }
        }


        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from
                    (context)
                    .inflate
                            (getLayoutId(), parent, false);
            ItemViewHolder holder = new ItemViewHolder(view);
            return holder;
        }

        /**
         * Tags the cell with its Item and its holder and sets up the labels. Exported state is
         * looked up in ExportedSet by the file's length in bytes, which File.length reports as 0
         * for a missing file, not by its path.
         */
        @Override
        public void onBindViewHolder(ItemViewHolder
                                             holder, int position) {
            Item item = items.get(position);
            holder.a.setTag(item);
            holder.a.setTag(R.id.item_tag_holder, holder);
            holder.a.setOnClickListener
                    (itemClickListener);
            holder.a.setOnLongClickListener(itemLongClickListener);

            File file = new File(item.path);
            if (viewMode == VIEW_MODE_LIST) {
                holder.tipsView.setVisibility(exportedSet.contains((file.length())) ? View.VISIBLE : View.INVISIBLE);

                boolean exported = exportedSet.contains(file.length());
                // The visibility set just above is replaced by these branches. With showFileSize
                // on, the label always shows the size, followed by the exported mark if it
                // applies. With it off, the label shows only for exported files.
                if (Preferences.instance().showFileSize()) {
                    holder.tipsView.setVisibility(View.VISIBLE);
                    holder.tipsView.setText(Tools.getFileSize(item.size) + (exported ? "  " + context.getString(R.string.exported) : ""));
                } else {
                    if (exported) {
                        holder.tipsView.setText(R.string.exported);
                        holder.tipsView.setVisibility(View.VISIBLE);
                    } else {
                        holder.tipsView.setVisibility(View.INVISIBLE);
                    }
                }
            }


            // Video cells (type 1) show the play overlay. Voice cells (type 3) also get sender,
            // duration and time labels. All other types hide the overlay.
            if (contentType == 1) {
                holder.playView.setVisibility(View.VISIBLE);
            } else if (contentType == 3) {
                holder.playView.setVisibility(View.VISIBLE);
                // Only the cell at playingPosition keeps its button state. Recycled holders bound
                // to other positions are reset, so a reused view does not show another row's play
                // state.
                if (position != playingPosition) {
                    ((PlayPauseButton) holder.playView).setPlayed(false);
                }

                String jsonDecryped = FileHelper
                        .parseVoiceExtraJson
                                (item
                                        .path);
                // Gson returns null for a null or empty JSON string, and sender and send time then
                // stay empty.
                VoiceExtra voiceExtra = SingleGson.get().fromJson(jsonDecryped, VoiceExtra.class);
                String senderName = "";
                String sendTime = "";
                if (voiceExtra != null) {
                    senderName = SenderNameResolver.getInstance().getName(voiceExtra.senderId);
                    sendTime = FileHelper.getVoiceSendTime(voiceExtra);
                }

                holder.tipsContainer.setVisibility(View.VISIBLE);
                float bytesPerSecond = Tools.getBytesPerSecond(item);
                // Duration is the size divided by the rate and then rounded. For example, 16000
                // bytes at 2000 bytes per second gives 8''.
                String timeText = Math.round(item.size / bytesPerSecond) + "''";
                // A send time from the voice extra takes priority. Without one, item.time is
                // formatted with timeFormat. The left label is built the same way in both cases.
                if (!TextUtils.isEmpty(sendTime)) {
                    holder.rightTips.setText(sendTime);
                    if (!TextUtils.isEmpty(senderName)) {
                        holder.tipsView.setText(senderName + " : " + timeText);
                    } else {
                        holder.tipsView.setText(timeText);
                    }
                } else {
                    Date date = new Date(item.time);
                    String time1 = timeFormat.format(date);
                    holder.rightTips.setText(time1);

                    if (!TextUtils.isEmpty(senderName)) {
                        holder.tipsView.setText(senderName + " : " + timeText);
                    } else {
                        holder.tipsView.setText(timeText);
                    }
                }
            } else {
                // The null check covers a layout that has no image_play view.
                if (holder.playView != null) {
                    holder.playView.setVisibility(View.GONE);
                }
            }

            Glide.b(context)
                    .a(file)
                    .a()
                    .a(holder.image);

            // Mask and checkbox follow item.selected only in selection mode. Outside it, both are
            // hidden even if an item's flag is still set.
            if (selectionMode) {
                holder.checkBox.setSelected(item.selected);
                holder.checkBox.setVisibility(View.VISIBLE);
                ViewUtils.setVisible(holder.maskView, item.selected);
            } else {
                holder.maskView.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);
            }
        }

        /**
         * When playback ends, c() is called on the button of the cell last tapped, found through
         * the holder tagged on playingView.
         */
        private MediaPlayer.OnCompletionListener completionListener = new
                MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        ItemViewHolder playingHolder = (ItemViewHolder)
                                playingView
                                        .getTag(R.id.item_tag_holder);
                        ((PlayPauseButton) playingHolder.playView).c();
                    }
                };
        /**
         * Marks the item selected and records its path before entering selection mode. Because of
         * this order, the count callback reaches the fragment before updateMenu inflates the menu,
         * and updateMenu then recomputes the bar. If selection mode is already on, a long press
         * only selects the item.
         */
        private View.OnLongClickListener itemLongClickListener = new View
                .OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Item item = (Item) v.getTag();
                item.selected = true;
                onItemSelectionChanged(item);
                onSelectionModeEntered();
                return true;
            }
        };

        @Override
        public List<Item> getItems() {
            return items;
        }

        /**
         * The contents are replaced in place, so the fragment keeps holding the same list object.
         */
        @Override
        public void setItems(List list) {
            items.clear();
            items.addAll(list);
            f();
        }

        @Override
        public int a() {
            return items != null ? items.size() : 0;
        }

        /**
         * Every contentType maps to item_group_audio.
         */
        public int getLayoutId() {
            switch (contentType) {

                default:
                    return R.layout.item_group_audio;

            }
        }


        public void setSelectionListener(SelectionListener selectionListener) {
            this.selectionListener = selectionListener;
        }

        public List<String> getSelectedPaths() {
            return selectedPaths;
        }

        public boolean isSelectionMode() {
            return selectionMode;
        }

        @Override
        public void onSelectionModeEntered() {
            // Acts only on a real change, so repeated long presses notify the listener once.
            if (!selectionMode) {
                selectionMode = true;
                f();
                if (selectionListener != null) {
                    selectionListener.onSelectionModeEntered();
                }
            }
        }

        @Override
        public void onSelectionModeExited() {
            // The flags and paths are cleared before the listener is told, so the fragment's
            // updateMenu sees a count of 0.
            if (selectionMode) {
                selectionMode = false;
                resetSelection(true);
                deselectAllItems();
                selectedPaths.clear();
                f();
                if (selectionListener != null) {
                    selectionListener.onSelectionModeExited();
                }
            }
        }

        /**
         * Left empty. The adapter's own count changes go out through selectionListener in
         * onItemSelectionChanged.
         */
        @Override
        public void onSelectionCountChanged(int count) {

        }

        /**
         * Unlike onSelectionModeExited, this leaves selectionMode on and tells no listener. The
         * fragment calls updateSelectionState itself afterwards.
         */
        private void clearSelection() {
            resetSelection(true);
            deselectAllItems();
            selectedPaths.clear();
        }

        private void deselectAllItems() {
            int count = items.size();
            for (int i = 0; i < count; i++) {
                items.get(i).selected = false;
            }
        }

        /**
         * With notify set to false, only the f() call runs, and the flags and paths are left as
         * they are.
         */
        public void resetSelection(boolean notify) {
            if (notify) {
                int count = items.size();
                for (int i = 0; i < count; i++) {
                    items.get(i).selected = false;
                }
                selectedPaths.clear();
            }

            f();
        }

        /**
         * Paths already in the list are skipped, so calling this twice still keeps each path once.
         * No count callback is sent, so the caller must refresh the bar.
         */
        public void selectAll() {
            int count = items.size();
            for (int i = 0; i < count; i++) {
                Item item = items.get(i);
                item.selected = true;
                if (!selectedPaths.contains(item.path)) {
                    selectedPaths.add(item.path);
                }
            }
            f();
        }

        /**
         * Brings selectedPaths in line with item.selected and then reports the new count. Because
         * of the contains checks, selecting a path that is already listed leaves the size
         * unchanged, and deselecting one that is absent does nothing.
         */
        public void onItemSelectionChanged(Item item) {
            String path = item.path;
            if (item.selected) {
                if (!selectedPaths.contains(path)) {
                    selectedPaths.add(path);
                }
            } else {
                if (selectedPaths.contains(path)) {
                    selectedPaths.remove(path);
                }
            }

            if (selectionListener != null) {
                selectionListener.onSelectionCountChanged(selectedPaths.size());
            }
        }

        /**
         * Any id that is missing from the inflated layout leaves its field null.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            public View maskView;
            public View playView;
            public View checkBox;
            public TextView rightTips;
            public TextView tipsView;

            public View tipsContainer;

            public TextView centerText;
            public ImageView image;

            public ItemViewHolder(View itemView) {
                super(itemView);
                image = (ImageView) itemView.findViewById(R.id.image);
                playView = itemView.findViewById(R.id.image_play);
                checkBox = itemView.findViewById(R.id.checkbox);
                maskView = itemView.findViewById(R.id.image_mask);

                tipsContainer = itemView.findViewById(R.id.tips_view);
                tipsView = (TextView) itemView.findViewById(R.id.tips);
                rightTips = (TextView) itemView.findViewById(R.id.right_tips);

                centerText = (TextView) itemView.findViewById(R.id.center_tv);
            }
        }
    }
}
