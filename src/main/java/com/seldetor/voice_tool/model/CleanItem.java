package com.seldetor.voice_tool.model;

import java.util.ArrayList;

public class CleanItem {
	public int type;// one of Item.X
	public int pos;
	public String title;
	public String subTitle;
	public long size;// bytes, file size, select size
	public ArrayList<String> paths = new ArrayList<>(); // clean files absolute path

	public boolean group = true;
	public boolean selected;
	public boolean expand;
}
