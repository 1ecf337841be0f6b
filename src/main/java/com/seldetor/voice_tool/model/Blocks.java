/*
 * Holds the loaded items and their blocks; cancelSelect resets every flag, and size sums the
 * blocks' items, not the items list.
 */
package com.seldetor.voice_tool.model;

import java.util.ArrayList;

public class Blocks {
	public ArrayList<Item> items = new ArrayList<>();
	public ArrayList<Block> blocks = new ArrayList<>();
	public boolean changing = true;

	public void cancelSelect() {
		for (Block data : blocks) {
			data.selected = false;

			for (Item item : data.items) {
				item.selected = false;
			}
		}
	}

	public void clear() {
		items.clear();
		for (Block data : blocks) {
			data.items.clear();
		}
		blocks.clear();
	}

	public int size() {
		int n = 0;
		for (Block data : blocks) {
			n += data.items.size();
		}
		return n;
	}

}
