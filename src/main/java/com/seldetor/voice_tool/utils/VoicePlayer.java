/*
 * Keeps one shared MediaPlayer, a stack of views and the adapter object pushed last; start
 * replaces whatever is loaded, and clearStack pops every view, setting PlayPauseButton entries
 * back to not played.
 */
package com.seldetor.voice_tool.utils;

import android.media.MediaPlayer;
import android.view.View;

import com.seldetor.voice_tool.widget.PlayPauseButton;

import java.util.Stack;

public class VoicePlayer {
    public MediaPlayer player = new MediaPlayer();
    public Stack<View> stack = new Stack<>();
    public Object adapter ;

    private static VoicePlayer instance;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static VoicePlayer getInstance(){
        if(instance == null){
            instance = new VoicePlayer();
        }
        return instance;
    }

    public void start(String path, MediaPlayer.OnPreparedListener prepare, MediaPlayer.OnCompletionListener complete){
        try {
            // reset returns the player to its idle state, which setDataSource requires once a clip
            // was loaded; any exception in these steps is printed and start returns normally.
            player.reset();
            player.setOnPreparedListener(prepare);
            player.setOnCompletionListener(complete);
            player.setDataSource(path);
            player.prepare();
            player.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void destroy(){
        if(player.isPlaying()){
            player.stop();
        }
    }

    public void clearStack(){
        while (!stack.empty()) {
            View v = stack.pop();
            if(v instanceof PlayPauseButton){
                ((PlayPauseButton) v).setPlayed(false);
            }
        }
        adapter = null;
    }

    public void push(Object adapter,View view){
        this.adapter = adapter;
        stack.push(view);
    }

    public void pop(){
        if(!stack.isEmpty()){
            stack.pop();
        }
    }
}
