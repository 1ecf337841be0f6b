package com.seldetor.voice_tool.request.model;

public class Upgrade extends BaseEntity {
	public String version_name;
	public int version_code;
	public String url;
	public String md5;
}
