package com.seldetor.voice_tool.model;

public class Voice {
	public String senderId;
	public String receiverId;
	public String sendDate;
	public String sendTime;
	public String text;
	public String alias;// the remark the user gave the sender (AliasStore), "" if none
}
