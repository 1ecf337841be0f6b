package com.seldetor.voice_tool.model;

import android.net.Uri;

/**
 * The second storage volume (external sdcard) the user granted through SAF: its volume id
 * (name, e.g. "1234-ABCD"), its granted tree (base_uri) and the tree its tencent folder's
 * documents are reached through (tencent_uri). Files there are deleted and written through them.
 */
public class ExStorage {
	public String name;
	public Uri base_uri;
	public Uri tencent_uri;

	@Override
	public String toString() {
		return "ExStorage{name=" + name + ", base_uri=" + base_uri + ", tencent_uri=" + tencent_uri + "}";
	}
}
