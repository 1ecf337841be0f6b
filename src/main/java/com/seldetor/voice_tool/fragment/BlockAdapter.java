/*
 * Outer RecyclerView adapter that shows each Block as a header plus a nested RecyclerView of its
 * items. It also keeps the multi-selection state that all nested item adapters share. A block's
 * type code picks a view type and a bind method. That method creates the block's item adapter once
 * and caches it on the block, and nested lists of the same kind share one recycled view pool.
 * Selection mode starts from a long press or onDataChanged, toggles keep selectedPaths in step,
 * and counts go to the registered SelectionListener.
 */
package com.seldetor.voice_tool.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seldetor.utils.ListUtils;
import com.seldetor.utils.ViewUtils;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.action.SelectionListener;
import com.seldetor.voice_tool.model.Block;
import com.seldetor.voice_tool.model.Blocks;
import com.seldetor.voice_tool.model.Item;
import com.seldetor.voice_tool.utils.Tools;

import java.util.LinkedList;
import java.util.List;

public class BlockAdapter extends BaseBlockAdapter<RecyclerView.ViewHolder> implements SelectionListener {

    private Context context;
    /**
     * The outer list's layout manager, used by refreshCheckbox to find the row view for a block
     * position.
     */
    private RecyclerView.LayoutManager listLayout;
    private Blocks blocks = new Blocks();
    /**
     * Paths of the selected items; its size is the selection count reported to the
     * SelectionListener.
     */
    private List<String> selectedPaths = new LinkedList<>();
    /**
     * True while in selection mode, which makes bindHeader show each block's checkbox.
     */
    private boolean selecting;
    /**
     * One recycled view pool per nested-list kind, taken from the first bound row of that kind and
     * shared by later rows.
     */
    private RecyclerView.RecycledViewPool picturePool;
    private RecyclerView.RecycledViewPool listPool;
    private RecyclerView.RecycledViewPool gridPool;
    /**
     * Passed unchanged to every item adapter this class creates.
     */
    private int blockType = -1;
    /**
     * Receives selection count and mode changes; may be null.
     */
    private SelectionListener selectionListener;

    public BlockAdapter(Context context, RecyclerView.LayoutManager layoutManager, int blockType) {
        this.context = context;
        this.listLayout = layoutManager;
        this.blockType = blockType;
    }

    /**
     * All four view types inflate the same block layout; the holder subclasses differ only by
     * class, and the bind code treats them all as BlockViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.list_item_block, parent, false);

        switch (viewType) {
            case 0:
                return new IconViewHolder(view);
            case 1:
                return new ListViewHolder(view);
            case 2:
                return new GridViewHolder(view);
            case 3:
                return new WideViewHolder(view);
        }
        return null;
    }

    @Override
    public Blocks getBlocks() {
        return blocks;
    }

    @Override
    public void setBlocks(Blocks blocks) {
        // Replaces the list by reference and rebinds every row; selectedPaths is left as it was.
        this.blocks = blocks;
        notifyDataSetChanged();
    }

    /**
     * Reads the item's current selected flag without changing it, so callers set item.selected
     * first.
     */
    public void selectItem(Item item) {
        setItemSelected(item, true);
    }

    /**
     * Mirrors item.selected into selectedPaths: a selected item's path is added if absent, and a
     * deselected one is removed. With notify true the listener gets the new count, so callers
     * updating many items can pass false and then call notifySelectionCount once.
     */
    public void setItemSelected(Item item, boolean notify) {
        String path = item.path;
        if (item.selected) {
            if (!selectedPaths.contains(path)) {
                selectedPaths.add(path);
            }
        } else {
            selectedPaths.remove(path);
        }
        if (notify) {
            notifySelectionCount();
        }
    }

    public void notifySelectionCount() {
        if (selectionListener != null) {
            selectionListener.onItemChanged(selectedPaths.size());
        }
    }

    /**
     * Maps each block type code to a holder kind from 0 to 3; for example 1002 gives 2 and 1003
     * gives 3, and any code not listed returns -1.
     */
    @Override
    public int getItemViewType(int position) {
        switch (blocks.blocks.get(position).type) {
            case 1:
            case 104:
            case 105:
            case 106:
            case 110:
            case 203:
            case 204:
            case 206:
            case 207:
            case 208:
            case 209:
            case 301:
            case 302:
            case 1000: {
                return 1;
            }

            case 107:
            case 112:
            case 201:
            case 304:
            case 1002: {
                return 2;
            }

            case 113:
            case 115:
            case 116:
            case 211:
            case 212:
            case 1003: {
                return 3;
            }

            case 101:
            case 103:
            case 108:
            case 111:
            case 202:
            case 205:
            case 210:
            case 303:
            case 1001: {
                return 0;
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Block block = null;
        // A position outside the list is logged and the row is left unbound.
        try {
            block = blocks.blocks.get(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (block == null) {
            return;
        }
        // Tagging the row lets BlockViewHolder's click handlers find its block.
        holder.itemView.setTag(block);

        final BlockViewHolder blockViewHolder = (BlockViewHolder) holder;
        bindHeader(blockViewHolder, block);

        // Only type 1, the grid types and 1002 get a nested adapter; other types show just the
        // header.
        switch (block.type) {
            case 1: {
                bindPictureBlock(block, blockViewHolder, position);
                break;
            }
            case 113:
            case 115:
            case 116:
            case 211:
            case 212:
            case 1003: {
                bindGridBlock(block, blockViewHolder, position);
                break;
            }
            case 1002: {
                bindListBlock(block, blockViewHolder, position);
                break;
            }
        }
    }

    /**
     * Creates the block's ImageGroupAdapter on first bind and keeps it on the block, so binding
     * the block again reuses the same adapter.
     */
    private void bindPictureBlock(Block block, BlockViewHolder blockViewHolder, int position) {
        if (block.adapter == null) {
            block.adapter = new ImageGroupAdapter(context, this,
                    block.items, position, blockType);
        }
        //共享holder池
        if (picturePool == null) {
            // The first picture row supplies its pool, capped at 10 views of type 0; later rows
            // adopt it so image cells move between rows.
            picturePool = blockViewHolder.recyclerView.getRecycledViewPool();
            picturePool.setMaxRecycledViews(0, 10);
        } else {
            blockViewHolder.recyclerView.setRecycledViewPool(picturePool);
        }
        // Passing true recycles the views of the adapter that was there before instead of keeping
        // them attached.
        blockViewHolder.recyclerView
                .swapAdapter(block.adapter, true);
        // A recycled row keeps its layout manager, so the 4-column grid and the header hiding run
        // only the first time this holder is bound.
        if (blockViewHolder.recyclerView.getLayoutManager() == null) {
            GridLayoutManager layoutManager = new NpaGridLayoutManager(context, 4);
            // Returns the grid's cells to the shared pool when the nested list is detached, so
            // other rows can reuse them.
            layoutManager.setRecycleChildrenOnDetach(true);
            blockViewHolder.recyclerView.setLayoutManager(layoutManager);

            if (block.hideHeader) {
                blockViewHolder.header.setVisibility(View.GONE);
                ViewUtils.setVerticalPadding(blockViewHolder.recyclerView, 0);
            }
        }
    }


    /**
     * Same pattern as bindPictureBlock, but with an AudioAdapter and a pool capped at 8 views of
     * type 0; the header stays as bindHeader set it.
     */
    private void bindGridBlock(Block block, BlockViewHolder blockViewHolder, int position) {
        if (block.adapter == null) {
            block.adapter = new AudioAdapter(context, this, block.items, position, blockType);
        }

        //共享holder池
        if (gridPool == null) {
            gridPool = blockViewHolder.recyclerView.getRecycledViewPool();
            gridPool.setMaxRecycledViews(0, 8);
        } else {
            blockViewHolder.recyclerView.setRecycledViewPool(gridPool);
        }
        blockViewHolder.recyclerView.swapAdapter(block.adapter, true);

        if (blockViewHolder.recyclerView.getLayoutManager() == null) {
            GridLayoutManager layoutManager = new NpaGridLayoutManager(context, 4);
            layoutManager.setRecycleChildrenOnDetach(true);
            blockViewHolder.recyclerView.setLayoutManager(layoutManager);
        }
    }

    /**
     * Same pattern with a FileListAdapter in a vertical list; the header is hidden and vertical
     * padding removed the first time a holder gets a layout manager.
     */
    private void bindListBlock(Block block, BlockViewHolder blockViewHolder, int position) {
        if (block.adapter == null) {
            block.adapter = new FileListAdapter(context, this, block.items, position, blockType);
        }

        //共享holder池
        if (listPool == null) {
            listPool = blockViewHolder.recyclerView.getRecycledViewPool();
            listPool.setMaxRecycledViews(0, 10);
        } else {
            blockViewHolder.recyclerView.setRecycledViewPool(listPool);
        }
        blockViewHolder.recyclerView.swapAdapter(block.adapter, true);

        if (blockViewHolder.recyclerView.getLayoutManager() == null) {
            LinearLayoutManager layoutManager = new NpaLinearLayoutManager(context);
            layoutManager.setRecycleChildrenOnDetach(true);
            blockViewHolder.recyclerView.setLayoutManager(layoutManager);

            blockViewHolder.header.setVisibility(View.GONE);
            ViewUtils.setVerticalPadding(blockViewHolder.recyclerView, 0);
        }
    }

    private void bindHeader(BlockViewHolder blockViewHolder, Block block) {
        // beforeDays of -1 leaves the time text unchanged. Example: 0 shows today, 2 formats the
        // before-days string with 2, and 5 shows the date of the first item, which needs a
        // non-empty item list.
        if (block.beforeDays != -1) {
            if (block.beforeDays == 0) {
                blockViewHolder.time.setText(R.string.today);
            } else if (block.beforeDays <= 3) {
                blockViewHolder.time.setText(String.format(
                        context.getString(R.string.before_days), block.beforeDays));
            } else {
                blockViewHolder.time.setText(Tools.getDateStamp(context, block.items.get(0).time));
            }
        }

        // Categories 100, 200 and 300 choose an app icon; any other value keeps the image the
        // holder showed before.
        switch (block.category) {
            case 100: {
                blockViewHolder.appIcon.setImageResource(R.drawable.app_icon_wechat);
                break;
            }
            case 200: {
                blockViewHolder.appIcon.setImageResource(R.drawable.app_icon_qq);
                break;
            }
            case 300: {
                blockViewHolder.appIcon.setImageResource(R.drawable.app_icon_tim);
                break;
            }
        }

        // The title formats take the item count, and type 1003 also replaces the category icon;
        // other types keep whatever title the holder showed before.
        switch (block.type) {
            case 113: {
                blockViewHolder.title.setText(String.format(context.getString(R.string.voice_in_chat_num),
                        block.items.size()));
                break;
            }
            case 211:
            case 212: {
                blockViewHolder.title.setText(String.format(context.getString(R.string.voice_in_chat_num),
                        block.items.size()));
                break;
            }
            case 1003: {
                blockViewHolder.title.setText(String.format(context.getString(R.string.voice_exported_num),
                        block.items.size()));
                blockViewHolder.appIcon.setImageResource(R.drawable.category_ic_video);
                break;
            }
            case 116: {
                blockViewHolder.title.setText(String.format(context.getString(R.string.music_weixin_num),
                        block.items.size()));
                break;
            }
            case 115: {
                blockViewHolder.title.setText(String.format(context.getString(R.string.voice_favorite_num),
                        block.items.size()));
                break;
            }
        }

        // The checkbox reflects block.selected only in selection mode and is hidden otherwise.
        if (selecting) {
            blockViewHolder.checkbox.setSelected(block.selected);
            blockViewHolder.checkbox.setVisibility(View.VISIBLE);
        } else {
            blockViewHolder.checkbox.setVisibility(View.GONE);
        }
    }


    @Override
    public int getItemCount() {
        // A null blocks object counts as zero rows.
        return blocks != null ? ListUtils.size(blocks.blocks) : 0;
    }

    /**
     * Grid manager with predictive item animations turned off and layout exceptions logged instead
     * of thrown, so a layout pass that fails does not crash the app.
     */
    private static class NpaGridLayoutManager extends GridLayoutManager {
        public NpaGridLayoutManager(Context context, int cellCount/*列数*/) {
            super(context, cellCount);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Linear counterpart of NpaGridLayoutManager with the same two changes; the four-argument
     * constructor allows creating it from XML attributes.
     */
    public static class NpaLinearLayoutManager extends LinearLayoutManager {
        public NpaLinearLayoutManager(Context context) {
            super(context);
        }

        public NpaLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller affect this adapter's
     * selection.
     */
    public List<String> getSelectedPaths() {
        return selectedPaths;
    }

    public boolean isSelecting() {
        return selecting;
    }

    /**
     * Enters selection mode once: the first call shows every checkbox and forwards to the
     * listener, and calls while already selecting do nothing.
     */
    @Override
    public void onDataChanged() {
        if (!selecting) {
            selecting = true;
            notifyDataSetChanged();

            if (selectionListener != null) {
                selectionListener.onDataChanged();
            }
        }
    }

    /**
     * Leaves selection mode: calls cancelSelect on the blocks, empties selectedPaths, rebinds
     * every row and then tells the listener; nothing happens if not selecting.
     */
    @Override
    public void clearSelection() {
        if (selecting) {
            selecting = false;
            resetSelection(true);

            if (selectionListener != null) {
                selectionListener.clearSelection();
            }
        }
    }

    /**
     * Clears the selection but stays in selection mode; the listener is not told the new count
     * here.
     */
    public void deselectAll() {
        resetSelection(true);
        blocks.cancelSelect();
        selectedPaths.clear();
    }

    /**
     * With clear false this only rebinds every row and keeps the current selection.
     */
    public void resetSelection(boolean clear) {
        if (clear) {
            blocks.cancelSelect();
            selectedPaths.clear();
        }
        notifyDataSetChanged();
    }

    /**
     * Marks every block and item selected and rebuilds selectedPaths from scratch in block order;
     * for example, two blocks of 3 and 2 items leave 5 paths. The listener is not notified.
     */
    public void selectAll() {
        selectedPaths.clear();
        int size = getItemCount();
        for (int i = 0; i < size; i++) {
            Block block = blocks.blocks.get(i);
            block.selected = true;

            int itemSize = ListUtils.size(block.items);
            for (int j = 0; j < itemSize; j++) {
                Item item = block.items.get(j);
                item.selected = true;
                selectedPaths.add(item.path);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Count callbacks are ignored here; counts go out through notifySelectionCount and the row
     * click handler.
     */
    @Override
    public void onItemChanged(int count) {

    }

    /** Rebinds every block, e.g. after a fast scroll. */
    public void refreshAll() {
        notifyDataSetChanged();
    }

    /**
     * Item adapters call this after an item toggles. The block's updateSelected result sets the
     * row's checkbox directly when the row is on screen, without rebinding the nested list.
     * Positions out of range are ignored.
     */
    public void refreshCheckbox(int position) {
        int size = blocks.blocks.size();
        if (position < 0 || position >= size) {
            return;
        }

        Block block = blocks.blocks.get(position);
        boolean selected = block.updateSelected();
        View itemView = listLayout.findViewByPosition(position);
        if (itemView != null) {
            View checkbox = itemView.findViewById(R.id.checkbox);
            checkbox.setSelected(selected);
        }
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    /**
     * Row holder for one block; the nested list has a fixed size and nested scrolling turned off,
     * so it moves with the outer list.
     */
    public class BlockViewHolder extends RecyclerView.ViewHolder {

        public ImageView appIcon;
        public TextView title;
        public TextView time;
        public View checkbox;
        public View header;
        public RecyclerView recyclerView;

        public BlockViewHolder(View v) {
            super(v);

            appIcon = v.findViewById(R.id.app_icon);
            title = v.findViewById(R.id.title);
            time = v.findViewById(R.id.time);
            checkbox = v.findViewById(R.id.checkbox);
            header = v.findViewById(R.id.item_header);

            recyclerView = v.findViewById(R.id.item_recycler_view);
            recyclerView.setHasFixedSize(true);
            recyclerView.setNestedScrollingEnabled(false);

            // A long press marks the whole block selected through Block.setSelected, which
            // receives selectedPaths, and then enters selection mode. When already selecting,
            // onDataChanged does nothing, so the row is not redrawn here.
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Block block = (Block) v.getTag();
                    block.setSelected(true, selectedPaths);
                    onDataChanged();
                    return true;
                }
            });

            // Outside selection mode a tap does nothing. Inside it, the inverse of the checkbox's
            // current state goes to the block, and the nested adapter is rebound to show item
            // states. The new count then goes to the listener.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Block block = (Block) v.getTag();
                    if (selecting) {
                        block.setSelected(!checkbox.isSelected(), selectedPaths);
                        checkbox.setSelected(block.selected);
                        recyclerView.getAdapter().notifyDataSetChanged();
                        if (selectionListener != null) {
                            selectionListener.onItemChanged(selectedPaths.size());
                        }
                    }
                }
            });
        }
    }


    /**
     * The four holder subclasses add nothing; they only record which view type created the row.
     */
    public class IconViewHolder extends BlockViewHolder {
        public IconViewHolder(View v) {
            super(v);
        }
    }

    public class GridViewHolder extends BlockViewHolder {
        public GridViewHolder(View v) {
            super(v);
        }
    }

    public class ListViewHolder extends BlockViewHolder {
        public ListViewHolder(View v) {
            super(v);
        }
    }

    public class WideViewHolder extends BlockViewHolder {
        public WideViewHolder(View v) {
            super(v);
        }
    }
}
