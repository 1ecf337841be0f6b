package com.seldetor.voice_tool.model;

import android.text.TextUtils;

import com.seldetor.voice_tool.config.FileConfig;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ExportedSet {
	private static ExportedSet instance = null;
	private Set set = null;

	private ExportedSet() {
		set = Collections.synchronizedSet(new HashSet());
	}

	public static synchronized ExportedSet getInstance() {
		if (instance == null) {
			instance = new ExportedSet();
		}
		return instance;
	}

	public synchronized void init() {
		set.clear();

		String exportPath = FileConfig.EXPORT_DIR;
		if (TextUtils.isEmpty(exportPath)) {
			return;
		}

		File exportDir = new File(exportPath);
		if (!exportDir.exists() || !exportDir.isDirectory()) {
			return;
		}

		File[] files = exportDir.listFiles();
		if (files == null || files.length == 0) {
			return;
		}

		for (File file : files) {
			set.add(file.length());
		}
	}

	public void add(long length) {
		set.add(length);
	}

	public void remove(long length) {
		set.remove(length);
	}

	public boolean contains(long length) {
		return set.contains(length);
	}

}
