/*
 * Groups items into blocks keyed by day offset, item type and category, and keeps each block's
 * all-selected flag in step with its items. addItem appends to the first block with matching keys
 * or adds a new one at the end; setSelected pushes a block's state onto its items and a shared
 * path list; updateSelected recomputes the flag from the items.
 */
package com.seldetor.voice_tool.model;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class Block {
	public int beforeDays = -1;// intervals from find day
	public int type = -1;// one of Item types
	public int category = -1;// one of Categories
	public boolean selected = false;
	public boolean hideHeader = false;// grid without the day header
	public ArrayList<Item> items = new ArrayList<>();
	public RecyclerView.Adapter adapter;

	public static void addItem(List<Block> list, int beforeDays, int type, int category, Item item) {
		for (Block data : list) {
			if (data.beforeDays == beforeDays && data.type == type && data.category == category) {
				data.items.add(item);
				return;
			}
		}

		Block data = new Block();
		data.beforeDays = beforeDays;
		data.type = type;
		data.category = category;
		data.items.add(item);
		list.add(data);
	}

	public void setSelected(boolean selected, List<String> selectList) {
		this.selected = selected;
		for (int i = 0, size = items.size(); i < size; i++) {
			Item item = items.get(i);
			item.selected = selected;
			if (selected) {
				// The contains checks keep each path at most once in the shared list.
				if (!selectList.contains(item.path)) {
					selectList.add(item.path);
				}
			} else {
				if (selectList.contains(item.path)) {
					selectList.remove(item.path);
				}
			}
		}
	}

	public boolean updateSelected() {
		for (int i = 0, size = items.size(); i < size; i++) {
			// An empty block has no unselected item and so counts as selected.
			if (!items.get(i).selected) {
				selected = false;
				return selected;
			}
		}
		selected = true;
		return selected;
	}
}
