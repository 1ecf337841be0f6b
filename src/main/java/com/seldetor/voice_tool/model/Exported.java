package com.seldetor.voice_tool.model;

import android.text.TextUtils;

import com.seldetor.utils.FileUtils;
import com.seldetor.voice_tool.config.FileConfig;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Sizes of exported files and of their sources, so a source shows "exported": the files in the
 * export folder plus the set saved in the app folder by save(), read again by init().
 */
public class Exported {
	private static Exported instance = null;
	private Set set = null;

	private Exported() {
		set = Collections.synchronizedSet(new HashSet());
	}

	public static synchronized Exported getInstance() {
		if (instance == null) {
			instance = new Exported();
		}
		return instance;
	}

	public synchronized void init() {
		set.clear();
		Object saved = FileUtils.readObject(getSaveFile());
		if (saved instanceof Set) {
			set.addAll((Set) saved);
		}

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

	public void add(long src, long dst) {
		set.add(src);
		set.add(dst);
	}

	public void save() {
		synchronized (set) {
			FileUtils.writeObject(getSaveFile(), new HashSet(set));
		}
	}

	private static String getSaveFile() {
		return new File(FileConfig.APP_DIR, ".exported").getPath();
	}

	public void remove(long length) {
		set.remove(length);
	}

	public boolean contains(long length) {
		return set.contains(length);
	}

}
