/*
 * Flags picking which content kinds to include, all false on a new instance; onlyImage sets just
 * image, while all sets every flag.
 */
package com.seldetor.voice_tool.model;

public class DataSource {
	public boolean mine;
	public boolean voice;
	public boolean file;
	public boolean video;
	public boolean image;

	public static DataSource onlyImage() {
		DataSource dataSource = new DataSource();
		dataSource.image = true;
		return dataSource;
	}

	public static DataSource all() {
		DataSource dataSource = new DataSource();
		dataSource.mine = true;
		dataSource.voice = true;
		dataSource.file = true;
		dataSource.video = true;
		dataSource.image = true;
		return dataSource;
	}
}
