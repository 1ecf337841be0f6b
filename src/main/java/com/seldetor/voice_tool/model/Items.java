package com.seldetor.voice_tool.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of items, written to and read from the voice cache files.
 */
public class Items implements Serializable {
	private static final long serialVersionUID = 1L;

	public ArrayList<Item> items = new ArrayList<>();

	public Items() {
	}

	public Items(List<Item> items) {
		this.items.addAll(items);
	}

	/** The first count items (the newest ones, as the list is kept newest first). */
	public Items top(int count) {
		return new Items(items.subList(0, Math.min(count, items.size())));
	}
}
