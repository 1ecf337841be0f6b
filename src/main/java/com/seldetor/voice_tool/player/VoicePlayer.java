/*
 * Plays the items of a play list through one MediaPlayer and reports what happens as PlayEvents
 * tagged with its play type. play acts as a toggle: a null item means the current one, the same
 * item pauses, resumes or restarts, and a different item starts from scratch. For type 3 the file
 * is first made playable: MP3 files and type-116 items play directly, AMR plays directly, and SILK
 * is converted once to a cached MP3. Preparing and starting happen on an IO thread, and the
 * prepared, completion and error callbacks post PLAY_PREPARED, PLAY_NEXT or PAUSE_PLAY.
 */
package com.seldetor.voice_tool.player;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.seldetor.utils.Analytics;
import com.seldetor.utils.FileUtils;
import com.seldetor.utils.Logger;
import com.seldetor.utils.ToastUtils;
import com.seldetor.voice_tool.JNI;
import com.seldetor.voice_tool.config.FileConfig;
import com.seldetor.voice_tool.event.EventType;
import com.seldetor.voice_tool.model.Item;
import com.seldetor.voice_tool.model.Transform;
import com.seldetor.voice_tool.utils.Tools;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class VoicePlayer implements Player {

  protected Context context;
  protected Item currentItem = null;
  protected List<Item> playList = null;
  protected MediaPlayer mediaPlayer = new MediaPlayer();

  /**
   * -1 means stopped or failed, 0 means playing and 1 means paused; MiniPlayerUi maps these values
   * to its button icon.
   */
  private int state = -1;
  private int playType;

  public VoicePlayer(Context context, int playType) {
    this.context = context;
    this.playType = playType;
  }

  @Override
  public void setPlayList(List<Item> items, boolean isUpdate) {
    this.playList = items;
    // A first load makes the first item current, so it needs a non-empty list because get(0)
    // throws on an empty one. A null list or an update keeps the current item.
    if (items != null && !isUpdate) {
      // 初始化当前语音
      this.currentItem = items.get(0);
    }
  }

  public void startPlayback(final String path, MediaPlayer.OnPreparedListener preparedListener, MediaPlayer.OnCompletionListener completionListener) {
    // The subscribe body runs on an IO thread so that the blocking prepare() stays off the
    // caller's thread. It emits only when something fails, and the consumer then posts PAUSE_PLAY
    // on the main thread so the button shows "play" again.
    Observable.create(new ObservableOnSubscribe<Object>() {
      @Override
      public void subscribe(ObservableEmitter<Object> emitter) {
        try {
          // reset returns the player to the idle state, the only state where setDataSource is
          // allowed after an earlier track.
          mediaPlayer.reset();
          mediaPlayer.setOnPreparedListener(preparedListener);
          mediaPlayer.setOnCompletionListener(completionListener);
          mediaPlayer.setOnErrorListener(errorListener);
          mediaPlayer.setDataSource(path);
          mediaPlayer.prepare();
          mediaPlayer.start();

          Logger.debug("play, path: " + path);
          state = 0;
          Analytics.getInstance().trackEventWithLabel("play", Tools.getTypeString(playType));
        } catch (Exception e) {
          e.printStackTrace();
          state = -1;
          emitter.onNext(e);  // 播放失败，回到主线程更新播放按钮
        }
      }
    })
    .subscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())
    .subscribe(new Consumer<Object>() {
      @Override
      public void accept(Object failure) {
        EventBus.getDefault().post(new PlayEvent(EventType.PAUSE_PLAY, playType));
      }
    });
  }

  public void pause() {
    mediaPlayer.pause();
    state = 1;
    Analytics.getInstance().trackEvent("pause");
    Logger.debug("pause, path: " + currentItem.path  + ", pos: " + mediaPlayer.getCurrentPosition());
  }

  public void resume() {
    Logger.debug("resume, path: " + currentItem.path);
    mediaPlayer.start();
    state = 0;
    Analytics.getInstance().trackEvent("resume");
  }

  @Override
  public void play(Item item) {
    if (item == null) {
      if (this.currentItem == null) {
        Logger.warn("must call init first.");
      }
      item = this.currentItem;
    }

    if (item == null) {
      Logger.debug("toggle, item is null.");
      return;
    }
    // Status values from convertToPlayable: 0 means playable, 1 means unsupported format and 2
    // means conversion failed. For example, a failed SILK conversion returns status 2 with a path
    // and takes the long toast. An unknown header returns status 1 with no path and reaches the
    // "unsupported" toast. A null result, from a missing or unreadable file, gives the generic
    // error.
    if (playType == 3) {
      Transform tf = convertToPlayable(item);
      if (tf != null && !TextUtils.isEmpty(tf.destFilePath)) {
        String playPath = tf.destFilePath;  // amr, silk 经过转码后生成最终的MP3文件

        if (tf.status == 0) {
          playItem(item, playPath);
        } else {
          ToastUtils.showLongToast(context, "转码错误！" + playPath);
        }
      } else if (tf != null && tf.status == 1) {
        ToastUtils.showToast(context, "暂不支持该格式语音的播放");
      } else {
        ToastUtils.showToast(context, "转码错误！");
      }
    } else {
      playItem(item, item.path);
    }
  }

  @Override
  public void stop() {
    mediaPlayer.stop();
    state = -1;
  }

  @Override
  public Item getNextItem() {
    if (playList != null) {
      // indexOf matches with equals, so the current item must be in the list; at the last index,
      // or when it is not found, the result is null.
      int index = playList.indexOf(currentItem);
      if (index != -1 && index < playList.size() - 1) {
        return playList.get(index + 1);
      }
    }
    return null;
  }

  @Override
  public Item findItemByPath(String path) {
    if (!TextUtils.isEmpty(path)) {
      // Expects setPlayList to have been called, because the loop runs over playList.
      for (Item item: playList) {
        if (path.equals(item.path)) {
          return item;
        }
      }
    }
    return null;
  }

  /**
   * Items are matched by their original path, not by the converted playPath.
   */
  private void playItem(Item item, String playPath) {
    if (currentItem == null) {  // 第一次播放
      currentItem = item;
      startPlayback(playPath, preparedListener, completionListener);
    } else if (currentItem.path.equals(item.path)) {   // 同一份语音的暂停和播放
      if (mediaPlayer.isPlaying()) {
        pause();
      } else if (state == -1 || mediaPlayer.getCurrentPosition() <= 0) {  // 停止了
        startPlayback(playPath, preparedListener, completionListener);
      } else {
        resume();
      }
    } else {  // 另一份语音
      currentItem = item;
      startPlayback(playPath, preparedListener, completionListener);
    }
  }

  @Override
  public int getState() {
    return state;
  }

  @Override
  public int getPosition() {
    return mediaPlayer.getCurrentPosition();
  }

  @Override
  public int getDuration() {
    return mediaPlayer.getDuration();
  }

  @Override
  public Item getCurrentItem() {
    return currentItem;
  }

  private Transform convertToPlayable(Item item) {
    // MP3 files are recognised by suffix, and items of type 116 are handed to MediaPlayer
    // unchanged.
    if (item.path.endsWith(".mp3")) {
      return new Transform(0, item.path);
    }
    if (item.type == 116) {
      return new Transform(0, item.path);
    }
    File input = new File(item.path);
    String mp3Suffix = ".mp3";
    String mp3Path = "";
    if (input.exists() && input.canRead()) {
      try {
        // Reads the first 8 bytes and picks the format from the marker found in them.
        String head = FileUtils.readHeader(input, 8, null);
        if (head.contains("#!SILK_")) {  // 判断是否为silk格式
          // The cache name comes from item.time, and an existing file is reused without converting
          // again.
          mp3Path = FileConfig.TEMP_DIR + File.separator + "voice_" + item.time + mp3Suffix;
          File mp3File = new File(mp3Path);
          if (!mp3File.exists()) {
            try {
              mp3File.createNewFile();
              JNI.silkToMP3(item.path, mp3Path);
            } catch (Exception e) {
              // 转码失败
              e.printStackTrace();
              // Deleting the empty file created above stops the exists() check from skipping
              // conversion next time and playing an empty file.
              mp3File.delete();
              return new Transform(2, mp3Path);
            }
          }
          return new Transform(0, mp3Path);
        } else if (head.contains("#!AMR")) {
          return new Transform(0, item.path);  // amr
        } else {
          return new Transform(1, null);  // 未知语音格式
        }
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      }
    }
    return null;
  }

  // 语音类型播放完毕后暂停，其它类型自动播放下一条
  private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
    @Override
    public void onCompletion(MediaPlayer mp) {
      Logger.debug("finish play, " + currentItem.path);
      // Type 3 stops after one item and posts PAUSE_PLAY. Other types post PLAY_NEXT, which
      // MiniPlayerFragment routes to playNext.
      if (playType == 3) {
        EventBus.getDefault().post(new PlayEvent(EventType.PAUSE_PLAY, playType));
        state = 1;
      } else {
        EventBus.getDefault().post(new PlayEvent(EventType.PLAY_NEXT, playType));
      }
    }
  };

  private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
    @Override
    public void onPrepared(MediaPlayer mp) {
      // 往外传
      EventBus.getDefault().post(new PlayEvent(EventType.PLAY_PREPARED, playType));
    }
  };

  private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
      // Returning true marks the error as handled, so MediaPlayer does not also call the
      // completion listener and advance to the next item.
      state = -1;
      EventBus.getDefault().post(new PlayEvent(EventType.PAUSE_PLAY, playType));
      return true;
    }
  };

}
