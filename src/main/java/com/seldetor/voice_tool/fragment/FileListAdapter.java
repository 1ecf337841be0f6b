/*
 * Binds the file entries of one block to rows that show an icon, a name, a size, an export marker
 * and a selection checkbox, and it handles taps on those rows. Each bound row stores its Item, its
 * path and its holder as view tags. The two shared listeners read these tags to find what was
 * touched, so no listener objects are created per row. While the parent BlockAdapter is selecting,
 * a tap toggles the item; otherwise it opens the file. A long press always selects the item and
 * also notifies the block adapter through onDataChanged.
 */
package com.seldetor.voice_tool.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.model.Item;
import com.seldetor.voice_tool.utils.Tools;

import java.io.File;
import java.util.ArrayList;

public class FileListAdapter extends BaseItemAdapter<RecyclerView.ViewHolder> {

    /**
     * The new selected state is the inverse of the checkbox's current visual state. The item is
     * then passed to blockAdapter.selectItem, and refresh() runs afterwards.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FileViewHolder holder = (FileViewHolder)view.getTag(R.id.item_tag_holder);
            Item item = (Item)view.getTag();
            if (blockAdapter.isSelecting()) {
                item.selected = !holder.checkBox.isSelected();
                holder.checkBox.setSelected(item.selected);
                blockAdapter.selectItem(item);
                refresh();
            } else {
                // open file
                String path = (String)view.getTag(R.id.item_tag_key);
                Tools.openFile(context, path, null);
            }
        }
    };

    /**
     * A long press only ever selects, never deselects. Returning true consumes the press, so
     * Android does not also deliver the plain click.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            FileViewHolder holder = (FileViewHolder)view.getTag(R.id.item_tag_holder);
            Item item = (Item)view.getTag();
            item.selected = true;
            holder.checkBox.setSelected(item.selected);
            blockAdapter.selectItem(item);
            refresh();
            blockAdapter.onDataChanged();
            return true;
        }
    };

    public static class FileViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public TextView nameView;
        public TextView sizeView;
        public TextView tipsView;
        public View checkBox;

        public FileViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.item_image);
            nameView = view.findViewById(R.id.file_name);
            sizeView = view.findViewById(R.id.file_size);
            checkBox = view.findViewById(R.id.checkbox);
            tipsView = view.findViewById(R.id.tips);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast relies on onCreateViewHolder building a FileViewHolder for every view type.
        bindFileViewHolder((FileViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createFileViewHolder(parent, viewType);
    }

    public FileListAdapter(Context context, BlockAdapter blockAdapter,
                           ArrayList<Item> items,
                           int position, int blockType) {
        super(context, blockAdapter, items, position, blockType);
    }

    public FileViewHolder createFileViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_file, parent, false);
        return new FileViewHolder(view);
    }

    public void bindFileViewHolder(final FileViewHolder holder, int position) {
        Item item = items.get(position);
        String path = item.path;

        // These three tags are exactly what clickListener and longClickListener read back; the
        // untagged slot holds the Item itself.
        holder.itemView.setTag(item);
        holder.itemView.setTag(R.id.item_tag_key, path);
        holder.itemView.setTag(R.id.item_tag_holder, holder);
        holder.itemView.setOnClickListener(clickListener);
        holder.itemView.setOnLongClickListener(longClickListener);

        // The path is lowercased, so ".MP3" also gets the mp3 icon.
        if (path.toLowerCase().endsWith(".mp3")) {
            Glide.with(context).load(R.drawable.file_icon_mp3).into(holder.imageView);
        } else {
            Glide.with(context).load(R.drawable.file_icon_default).into(holder.imageView);
        }

        File file = new File(item.path);

        // For block type 10000 the tips view is not touched. Otherwise the marker shows when
        // exported contains the file's length in bytes as read from disk, not item.size. A missing
        // file reads as length 0.
        if (blockType!= 10000) {
            holder.tipsView.setVisibility(exported.contains(file.length()) ? View.VISIBLE : View.INVISIBLE);
        }

        // Takes the text after the last '/'; a path with no '/' gives index -1 + 1 = 0, so the
        // whole path is shown.
        holder.nameView.setText(path.substring(path.lastIndexOf('/') + 1));
        holder.sizeView.setText(Tools.getFileSize(item.size));
        // The checkbox is visible only in selection mode and then mirrors item.selected, so
        // recycled rows do not keep stale ticks.
        if (blockAdapter.isSelecting()) {
            holder.checkBox.setSelected(item.selected);
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

}
