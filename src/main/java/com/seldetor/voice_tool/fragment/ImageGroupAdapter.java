/*
 * Shows a block's items as at most 16 image cells, loading each poster through ImageLoader. When
 * the list is longer, the sixteenth cell becomes a "more" tile. Binding stores the Item and its
 * holder as view tags, and the two shared listeners read them back to act on the tapped cell.
 * Selection lives in each Item's selected flag and is mirrored into the owning BlockAdapter. Its
 * isSelecting() decides whether a tap toggles selection or, on the more tile, opens the full
 * ItemGridFragment in DispatcherActivity with the block type.
 */
package com.seldetor.voice_tool.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seldetor.utils.Analytics;
import com.seldetor.utils.ListUtils;
import com.seldetor.utils.ViewUtils;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.activity.DispatcherActivity;
import com.seldetor.voice_tool.model.Item;
import com.image.loader.ImageLoader;

import java.util.List;

public class ImageGroupAdapter extends BaseItemAdapter<ImageGroupAdapter.ImageGroupViewHolder> {

    /**
     * Looks up the cell's subviews once per inflated item_group_image layout, so binding does not
     * search the view tree again.
     */
    public static class ImageGroupViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public View checkBox;
        public View maskView;
        public TextView tipsText;
        public TextView centerText;

        public ImageGroupViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.image);
            checkBox = view.findViewById(R.id.checkbox);
            maskView = view.findViewById(R.id.image_mask);
            tipsText = view.findViewById(R.id.tips);
            centerText = view.findViewById(R.id.center_tv);
        }
    }

    public ImageGroupAdapter(Context context, BlockAdapter blockAdapter,
                             List items, int position, int blockType) {
        super(context, blockAdapter, items, position, blockType);
    }

    @Override
    public ImageGroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.item_group_image,
                parent, false);
        return new ImageGroupViewHolder(contentView);
    }

    @Override
    public void onBindViewHolder(final ImageGroupViewHolder holder, int position) {
        // The two tags are the only way the shared listeners find the bound Item and holder. They
        // are set again on every bind because cells are recycled.
        Item item = items.get(position);
        holder.itemView.setTag(item);
        holder.itemView.setTag(R.id.item_tag_holder, holder);
        holder.itemView.setOnClickListener(itemClickListener);
        holder.itemView.setOnLongClickListener(itemLongClickListener);

        // Example: with 20 items, getItemCount returns 16 and the cell at position 15 reads "+ 5",
        // standing for items 15 through 19.
        if (getItemViewType(position) == 1) {
            holder.thumbnail.setImageResource(R.drawable.more_item_bg);
            ViewUtils.setText(holder.centerText,
                    "+ " + (items.size() - 16 + 1/*这一个*/));
        }
        else {
            ImageLoader.with(context).load(item.posterId).posterOptions().into(holder.thumbnail);
        }

        // Checkbox and mask follow item.selected only while the block is selecting; otherwise both
        // are hidden so a recycled cell shows no old selection.
        if (blockAdapter.isSelecting()) {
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
        int size = ListUtils.size(items);
        // Caps the grid at 16 cells; further items are reached only through the more tile.
        return size > 16 ? 16 : size;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks the last visible cell as the more tile, and only when the list overflows;
        // with exactly 16 items, position 15 stays an ordinary image.
        if ((ListUtils.size(items) > 16
                && position == 15)) {
            return 1;
        }
        return super.getItemViewType(position);
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageGroupViewHolder holder = (ImageGroupViewHolder) v.getTag(R.id.item_tag_holder);
                Item item = (Item) v.getTag();
                int viewType = holder.getItemViewType();

                if (blockAdapter.isSelecting()) {
                    // The new state is the inverse of the checkbox rather than of item.selected,
                    // so the state the user sees is the one that gets flipped.
                    item.selected = !holder.checkBox.isSelected();
                    holder.checkBox.setSelected(item.selected);
                    // The more tile stands for every item from its position to the end, so its new
                    // state is copied to all of them and the count is pushed after each one.
                    if (viewType == 1) {
                        final int count = items.size();
                        for (int i = holder.getAdapterPosition(); i < count; i++) {
                            Item moreItem = items.get(i);
                            moreItem.selected = item.selected;
                            blockAdapter.setItemSelected(moreItem, false);
                            blockAdapter.notifySelectionCount();
                        }
                    }
                    else {
                        blockAdapter.selectItem(item);
                    }
                    ViewUtils.setVisible(holder.maskView, item.selected);
                    refresh();
                }

                else {
                    // Outside selection mode an ordinary cell ignores taps. The more tile opens
                    // the full list, and its "type" argument is what ItemGridFragment reads as its
                    // content type.
                    if (viewType == 1) {
                        Analytics.getInstance().trackEvent("show_more");
                        Bundle args = new Bundle();
                        args.putInt("type", blockType);
                        Intent intent = new Intent(context, DispatcherActivity.class);
                        intent.putExtra("f_name",
                                ItemGridFragment.class.getName());
                        intent.putExtra("f_args", args);
                        context.startActivity(intent);
                    }
                }
            }
        };

    private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ImageGroupViewHolder holder = (ImageGroupViewHolder) v.getTag(R.id.item_tag_holder);
                Item item = (Item) v.getTag();
                // A long press always selects and never deselects; after the refresh, the block
                // adapter is told through onDataChanged.
                item.selected = true;
                int viewType = holder.getItemViewType();
                // On the more tile, every item from this position onward is selected, as on the
                // tap path.
                if (viewType == 1) {
                    final int count = items.size();
                    for (int i = holder.getAdapterPosition(); i < count; i++) {
                        Item moreItem = items.get(i);
                        moreItem.selected = true;
                        blockAdapter.setItemSelected(moreItem, false);
                        blockAdapter.notifySelectionCount();
                    }
                }
                else {
                    holder.checkBox.setSelected(item.selected);
                    blockAdapter.selectItem(item);
                }
                refresh();
                blockAdapter.onDataChanged();
                return true;
            }
        };
}
