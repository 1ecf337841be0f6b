package com.seldetor.voice_tool.model;

import java.util.ArrayList;

public class DataSet {
	public ArrayList<Item> currentItems = new ArrayList<>();
	public ArrayList<RecentData> recentDataList = new ArrayList<>();
	public boolean changing = true;

	public void clearSelectFlag() {
		for (RecentData data : recentDataList) {
			data.selected = false;

			for (Item item : data.items) {
				item.selected = false;
			}
		}
	}

	public void clear() {
		currentItems.clear();
		for (RecentData data : recentDataList) {
			data.items.clear();
		}
		recentDataList.clear();
	}

	public int size() {
		int n = 0;
		for (RecentData data : recentDataList) {
			n += data.items.size();
		}
		return n;
	}

}
