package com.seldetor.voice_tool.model;

/**
 * Whether the items of one category (100 wechat, 200 qq, 300 tim) are taken into the blocks.
 */
public class CheckItem {
	public boolean check;
}
