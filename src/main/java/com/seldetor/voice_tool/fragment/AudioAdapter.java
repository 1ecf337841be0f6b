/*
 * The voices of one block in a 4-column grid (layout item_group_audio). A cell shows the sender's
 * alias, the send time and length, and the "exported" label. A tap plays the voice in the page's
 * mini player (page type 3), or toggles it while selecting; a long press selects it and enters
 * selection. A block of more than 16 voices shows 15 of them and a last "+N" cell, which opens all
 * of the block's voices in ItemGridFragment (handed over through Clipboard).
 */
package com.seldetor.voice_tool.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.seldetor.voice_tool.config.FileHelper;
import com.seldetor.voice_tool.event.EventType;
import com.seldetor.voice_tool.model.Item;
import com.seldetor.voice_tool.model.Voice;
import com.seldetor.voice_tool.player.PlayEvent;
import com.seldetor.voice_tool.utils.Clipboard;
import com.seldetor.voice_tool.utils.Tools;

import org.greenrobot.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Binds one block's items; items, context, blockAdapter, blockType and exported are inherited from
 * BaseItemAdapter, and every bound cell shares the two listeners below, which find their item and
 * holder through the view tags set in onBindViewHolder.
 */
public class AudioAdapter extends BaseItemAdapter<AudioAdapter.AudioViewHolder> {

    /**
     * Cap on grid cells: with more than 16 items the 16th cell (position 15) becomes the "+N"
     * cell, standing for items 15 onward.
     */
    private static final int MAX_CELLS = 16;
    /**
     * Month-day hour:minute text used only when the voice record has no send time; one static
     * instance serves every adapter.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");

    public static class AudioViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public View checkBox;
        public View maskView;
        public View labelView;
        public TextView infoText;
        public TextView senderText;
        public TextView centerText;

        public AudioViewHolder(View view) {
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

    public AudioAdapter(Context context, BlockAdapter blockAdapter,
                        List<Item> items, int position, int blockType) {
        super(context, blockAdapter, items, position, blockType);
    }

    @Override
    public AudioViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.item_group_audio,
                parent, false);
        return new AudioViewHolder(contentView);
    }

    @Override
    public void onBindViewHolder(AudioViewHolder holder, int position) {
        Item item = items.get(position);
        // Both tags are reset on each bind because RecyclerView reuses views, so a recycled cell's
        // listeners never act on the item it showed before.
        holder.itemView.setTag(item);
        holder.itemView.setTag(R.id.item_tag_holder, holder);
        holder.itemView.setOnClickListener(itemClickListener);
        holder.itemView.setOnLongClickListener(itemLongClickListener);

        // With 20 items getItemCount is 16, positions 0–14 show voices and this cell shows "+ 5"
        // (20 − 16 + 1), counting itself and the four items hidden after it.
        if (getItemViewType(position) == 1) {
            holder.thumbnail.setImageResource(R.drawable.more_item_bg);
            ViewUtils.setText(holder.centerText,
                    "+ " + (items.size() - MAX_CELLS + 1/*这一个*/));
            // Cleared because a recycled view may still carry a voice's texts and label.
            holder.senderText.setText("");
            holder.infoText.setText("");
            holder.labelView.setVisibility(View.GONE);
        } else {
            // The record can be missing; alias and send time then stay empty and the file's own
            // time is shown instead.
            Voice voice = FileHelper.voice(item.path);
            String alias = "", sendTime = "";
            if (voice != null) {
                alias = voice.alias;
                sendTime = voice.sendTime;
            }
            holder.senderText.setText(TextUtils.isEmpty(alias) ? "" : alias);
            if (TextUtils.isEmpty(sendTime)) {
                sendTime = dateFormat.format(new Date(item.time));
            }
            // the length in seconds follows from the size and the format's bytes per second
            long seconds = Math.round(item.size / Tools.getBytesPerSecond(item));
            holder.infoText.setText(sendTime + "  " + seconds + "秒");
            // The label shows when exported holds this item's byte size, so a file counts as
            // exported by its length, not by its path.
            ViewUtils.setVisible(holder.labelView, exported.contains(item.size));
        }

        // Selection mode is read from blockAdapter on each bind; outside it the checkbox and mask
        // are hidden even if item.selected is still set.
        if (blockAdapter.isSelecting()) {
            holder.checkBox.setSelected(item.selected);
            holder.checkBox.setVisibility(View.VISIBLE);
            ViewUtils.setVisible(holder.maskView, item.selected);
        } else {
            holder.maskView.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        int size = ListUtils.size(items);
        return size > MAX_CELLS ? MAX_CELLS : size;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 only at position 15 and only above 16 items; a block of exactly 16 shows all 16
        // voices and no "+N" cell.
        if (ListUtils.size(items) > MAX_CELLS && position == MAX_CELLS - 1) {
            return 1;
        }
        return 0;
    }

    /** Marks the voices from the "+N" cell on as selected or not. */
    private void selectRest(int from, boolean selected) {
        for (int i = from; i < items.size(); i++) {
            Item moreItem = items.get(i);
            moreItem.selected = selected;
            blockAdapter.setItemSelected(moreItem, false);
        }
        blockAdapter.notifySelectionCount();
    }

    /** Opens all voices of this block in ItemGridFragment. */
    private void openAll() {
        Analytics.getInstance().trackEvent("show_more");
        Clipboard.items.clear();
        Clipboard.items.addAll(items);
        Bundle args = new Bundle();
        args.putInt("type", blockType);
        Intent intent = new Intent(context, DispatcherActivity.class);
        intent.putExtra("theme", R.style.GridTheme);
        intent.putExtra("title", context.getString(R.string.voice));
        intent.putExtra("f_name", ItemGridFragment.class.getName());
        intent.putExtra("f_args", args);
        context.startActivity(intent);
    }

    /**
     * On the "+N" cell a toggle applies to every item from that cell on; outside selection that
     * cell opens the full list instead of playing.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AudioViewHolder holder = (AudioViewHolder) v.getTag(R.id.item_tag_holder);
            Item item = (Item) v.getTag();
            int viewType = holder.getItemViewType();

            if (blockAdapter.isSelecting()) {
                // The checkbox's current state, not item.selected, decides the new value, so the
                // box and the stored flag end up equal.
                item.selected = !holder.checkBox.isSelected();
                holder.checkBox.setSelected(item.selected);
                if (viewType == 1) {
                    selectRest(holder.getAdapterPosition(), item.selected);
                } else {
                    blockAdapter.selectItem(item);
                }
                ViewUtils.setVisible(holder.maskView, item.selected);
                refresh();
            } else if (viewType == 1) {
                openAll();
            } else {
                Analytics.getInstance().trackEvent("click_voice");
                EventBus.getDefault().post(new PlayEvent(EventType.TOGGLE_PLAY, 3, item));
            }
        }
    };

    /**
     * Only ever selects, never deselects, and returns true so the press is consumed and no tap
     * follows it.
     */
    private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            AudioViewHolder holder = (AudioViewHolder) v.getTag(R.id.item_tag_holder);
            Item item = (Item) v.getTag();
            // Set before the branch so the "+N" cell's own item is selected too; selectRest then
            // repeats this for items 15 onward.
            item.selected = true;
            if (holder.getItemViewType() == 1) {
                selectRest(holder.getAdapterPosition(), true);
            } else {
                holder.checkBox.setSelected(true);
                blockAdapter.selectItem(item);
            }
            refresh();
            blockAdapter.onDataChanged();
            return true;
        }
    };
}
