/*
 * Playback operations MiniPlayerUi drives; VoicePlayer implements them with a MediaPlayer and
 * keeps the play position.
 */
package com.seldetor.voice_tool.player;

import com.seldetor.voice_tool.model.Item;

import java.util.List;

public interface Player {
	void setPlayList(List<Item> items, boolean isUpdate);
	Item findItemByPath(String path);
	void play(Item item);     // 播放暂停控制
	void stop();
	int getState();
	int getPosition();
	int getDuration();
	Item getCurrentItem();
	Item getNextItem();
}
