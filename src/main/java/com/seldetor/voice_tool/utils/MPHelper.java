/*
 * Lazily created single holder of one shared MediaPlayer, plus a stack of views and the adapter
 * that last pushed one. start resets the player and plays a path synchronously, printing and
 * swallowing any error; clearStack pops every view, marking PlayPauseButtons as not played, then
 * drops the adapter, while pop ignores an empty stack.
 */
package com.seldetor.voice_tool.utils;

import android.media.MediaPlayer;
import android.view.View;

import com.seldetor.voice_tool.widget.PlayPauseButton;

import java.util.Stack;

/**
 * MediaPlayer helper
 */

public class MPHelper {
	private static MPHelper instance;
	public MediaPlayer player = new MediaPlayer();
	public Stack<View> stack = new Stack<>();
	public Object adapter;

	public static MPHelper getInstance() {
		if (instance == null) {
			instance = new MPHelper();
		}
		return instance;
	}

	public void start(String path, MediaPlayer.OnPreparedListener onPreparedListener, MediaPlayer.OnCompletionListener onCompletionListener) {
		try {
			// reset is needed before setDataSource so a player that was already used or is still
			// playing can take a new path.
			player.reset();
			player.setOnPreparedListener(onPreparedListener);
			player.setOnCompletionListener(onCompletionListener);
			player.setDataSource(path);
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void destroy() {
		if (player.isPlaying()) {
			player.stop();
		}
	}

	public void clearStack() {
		while (!stack.empty()) {
			View view = stack.pop();
			if (view instanceof PlayPauseButton) {
				((PlayPauseButton) view).setPlayed(false);
			}
		}
		adapter = null;
	}

	public void push(Object adapter, View view) {
		this.adapter = adapter;
		stack.push(view);
	}

	public void pop() {
		if (!stack.isEmpty()) {
			stack.pop();
		}
	}
}
