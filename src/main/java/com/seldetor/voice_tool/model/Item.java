package com.seldetor.voice_tool.model;

import java.io.Serializable;

/**
 * One file in the lists: a voice, a picture, a video, a file or a recommended music.
 * Serializable: the scanned voices are cached on disk (Items) and handed between screens.
 */
public class Item implements Serializable {
	private static final long serialVersionUID = 1L;

	public String path;// absolute path, or the url of a recommended music
	public String title;// shown by the player for a recommended music
	public Object posterId;// picture shown for the item
	public long size;// bytes
	public long time;// last modified, ms
	public int type = -1;// e.g. 113 wechat voice, 115 wechat favorite, 116 wechat music, 211 qq/tim voice, 212 qq favorite, 1000-1003 exports
	public int category = -1;// 100 wechat, 200 qq, 300 tim
	public boolean selected;
}
