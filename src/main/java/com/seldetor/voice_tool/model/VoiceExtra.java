package com.seldetor.voice_tool.model;

public class VoiceExtra {
	public String senderId;
	public String receiverId;
	public String sendDate;
	public String sendTime;
	public String text;
}
