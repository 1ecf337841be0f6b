package com.seldetor.voice_tool.model;

/**
 * The player's conversion of a voice into a playable file: status 0 playable (destFilePath is
 * the file to play), 1 unknown format, other values a failed conversion.
 */
public class Transform {
	public int status;
	public String destFilePath;

	public Transform(int status, String destFilePath) {
		this.status = status;
		this.destFilePath = destFilePath;
	}
}
