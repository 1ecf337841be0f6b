/*
 * Upgrade response holding a version name and code, a url and an md5.
 */
package com.seldetor.voice_tool.req.model;

public class Upgrade extends BaseEntity {
	public String version_name;
	public int version_code;
	public String url;
	public String md5;
}
