/*
 * Base for the adapters that show one block's items inside BlockAdapter's nested lists. It holds
 * the item list, the block's position in the outer adapter and the shared Exported instance. With
 * these, subclasses can tell the outer adapter to redraw that block's checkbox.
 */
package com.seldetor.voice_tool.fragment;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.seldetor.voice_tool.model.Exported;
import com.seldetor.voice_tool.model.Item;

import java.util.List;

public abstract class BaseItemAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected Context context;
    protected BlockAdapter blockAdapter;
    protected int position;
    protected List<Item> items;
    protected Exported exported;
    protected int blockType = -1;

    public BaseItemAdapter(Context context, BlockAdapter blockAdapter,
                           List<Item> items, int position, int blockType) {
        this.context = context;
        this.blockAdapter = blockAdapter;
        this.position = position;
        this.items = items;
        this.exported = Exported.getInstance();
        this.blockType = blockType;
    }

    /**
     * Lets the outer adapter work out again whether the whole block is selected after an item
     * toggles; the outer adapter ignores positions outside its block list.
     */
    protected void refresh() {
        blockAdapter.refreshCheckbox(position);
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {

    }
}
