/*
 * Commands a mini player view takes from its hosting fragment; MiniPlayerUi implements them on top
 * of a Player.
 */
package com.seldetor.voice_tool.player;

import com.seldetor.voice_tool.model.Item;

import java.util.List;

public interface MiniPlayerView {

  void updatePlayList(List<Item> items, boolean isUpdate);

  void setPlayingState(boolean isPlaying);

  void onPlayPrepared();

  void togglePlay(Item item);

  void playNext();

  void playOne(Item item);

  Item getCurrentItem();

  void release();
}
