/*
 * Base for block-level adapters: the block and item accessors are no-ops that return null, so
 * subclasses override the ones they support, as BlockAdapter does for blocks.
 */
package com.seldetor.voice_tool.fragment;

import androidx.recyclerview.widget.RecyclerView;

import com.seldetor.voice_tool.model.Blocks;
import com.seldetor.voice_tool.model.Item;

import java.util.List;

public abstract class BaseBlockAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public Blocks getBlocks() {
        return null;
    }

    public void setBlocks(Blocks blocks) {

    }

    public List<Item> getItems() {
        return null;
    }

    public void setItems(List<Item> items) {

    }
}
