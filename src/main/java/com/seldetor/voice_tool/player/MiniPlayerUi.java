/*
 * Binds the mini player layout to a VoicePlayer for one page type and turns commands into player
 * calls and view updates. Types 3 and 7 get their own icons and layout, and other types keep the
 * layout defaults. Every play command goes through togglePlay, which asks the player to play and
 * then maps its state to the button icon. onPlayPrepared starts a 500 ms timer that copies the
 * playback position into the seek bar until the timer is replaced or release disposes it. The
 * right button posts an EXPORT event for type 3 and otherwise moves to the next item.
 */
package com.seldetor.voice_tool.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.seldetor.utils.Analytics;
import com.seldetor.utils.Logger;
import com.seldetor.utils.ToastUtils;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.config.FileHelper;
import com.seldetor.voice_tool.event.Event;
import com.seldetor.voice_tool.event.EventType;
import com.seldetor.voice_tool.fragment.AppDialogs;
import com.seldetor.voice_tool.model.Item;
import com.seldetor.voice_tool.model.Voice;
import com.seldetor.voice_tool.utils.Tools;

import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;

public class MiniPlayerUi implements View.OnClickListener, MiniPlayerView {

  private View rootView;
  private ImageView iconView;
  private SeekBar seekBar;
  private View topLine;
  private TextView titleView;
  private TextView subTitleView;
  private ImageView playButton;
  private ImageView rightButton;

  private int type;
  private Player player;
  private Context context;
  /**
   * Holds at most one progress subscription; it is disposed before being replaced and again on
   * release.
   */
  private Disposable progressTimer;

  public MiniPlayerUi(View rootView, int type) {
    this.rootView = rootView;
    this.type = type;

    this.topLine = rootView.findViewById(R.id.top_line);
    this.seekBar = rootView.findViewById(R.id.seek_bar);
    this.titleView = rootView.findViewById(R.id.title_tv);
    this.subTitleView = rootView.findViewById(R.id.sub_title_tv);
    this.iconView = rootView.findViewById(R.id.icon_iv);
    this.playButton = rootView.findViewById(R.id.play_btn);
    this.rightButton = rootView.findViewById(R.id.right_btn);

    iconView.setOnClickListener(this);
    playButton.setOnClickListener(this);
    rightButton.setOnClickListener(this);

    // The application context, not the view's, is given to VoicePlayer and used for toasts and
    // date text.
    context = rootView.getContext().getApplicationContext();
    player = new VoicePlayer(context, type);

    initUI();
  }

  public void initUI() {
    Logger.debug("initUI, type: " + type);
    if (type == 3) {
      rightButton.setImageResource(R.drawable.ic_save);
      playButton.setImageResource(R.drawable.play_btn_play);
    } else if (type == 7) {
      rootView.setBackgroundResource(R.drawable.gradient_bottom_bg);
      topLine.setVisibility(View.GONE);
      rightButton.setImageResource(R.drawable.play_btn_next);
      playButton.setImageResource(R.drawable.play_btn_play_rec);
      // The cast requires the icon's parent to be a RelativeLayout; INVISIBLE alone would keep the
      // icon's space, so width and margins are zeroed to collapse it.
      RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iconView.getLayoutParams();
      lp.width = 0;
      lp.rightMargin = 0;
      lp.leftMargin = 0;
      iconView.setVisibility(View.INVISIBLE);

      subTitleView.setVisibility(View.GONE);
      titleView.setTextColor(Color.WHITE);
    }
  }

  @Override
  public void updatePlayList(List<Item> playList, boolean isUpdate) {
    // 加载数据列表
    Logger.debug("load play-list");
    player.setPlayList(playList, isUpdate);
    // Only the first load refreshes the text; an update keeps the player's current item as it is.
    if (!isUpdate) {   // 第一次加载数据后，更新播放信息（title、sub-title）
      updatePlayInfo();
    }
  }

  @Override
  public void setPlayingState(boolean isPlaying) {
    // true selects the play icon and false the pause icon; for any type other than 3 or 7 the
    // button is left unchanged.
    if (type == 3) {
      if (isPlaying) {
        playButton.setImageResource(R.drawable.play_btn_play);
      } else {
        playButton.setImageResource(R.drawable.play_btn_pause);
      }
    } else if (type == 7) {
      if (isPlaying) {
        playButton.setImageResource(R.drawable.play_btn_play_rec);
      } else {
        playButton.setImageResource(R.drawable.play_btn_pause_rec);
      }
    }
  }

  /**
   * Needs the player to have a current item, which setPlayList sets to the first item on a first
   * load. Type 3 builds the subtitle from the item's date stamp plus the voice's sendTime when
   * FileHelper knows the file. Type 7 shows only the item's title.
   */
  public void updatePlayInfo() {
    String title = "";
    String subTitle = "";
    Item item = player.getCurrentItem();
    if (type == 3) {
      Voice voice = FileHelper.voice(item.path);
      subTitle = Tools.getDateStamp(context, item.time);
      if (voice != null) {
        title = voice.alias;
        subTitle += "  " + voice.sendTime;
      } else {
        title = "未知";
        titleView.setText("");
      }
    } else if (type == 7) {
      title = item.title;
    }
    titleView.setText(title);
    subTitleView.setText(subTitle);
    Logger.debug("update current play-info, title: " + title + ", sub-title: " + subTitle);
  }

  @Override
  public void togglePlay(Item item) {
    // A null item makes the player toggle its current item.
    player.play(item);
    if (type == 3) {  // 更新播放详情
      updatePlayInfo();
    }
    // startPlayback sets the state later on an IO thread, so right after a start this can still
    // read the old value. For example, a first tap reads -1 and shows the pause icon; if playback
    // then fails, a PAUSE_PLAY event switches back to the play icon.
    switch (player.getState()) {   // 调控播放按钮
      case -1:
      case 0:
        setPlayingState(false);
        break;
      case 1:
        setPlayingState(true);
        break;
    }
  }

  @Override
  public void playNext() {
    // getNextItem returns null at the end of the list or when the current item is not in it, and
    // the toast covers both cases.
    Item item = player.getNextItem();
    if (item != null) {
      Logger.debug("play next, " + item.title);
      togglePlay(item);
      // togglePlay refreshes the text only for type 3, so this call covers the other types.
      updatePlayInfo();
      Analytics.getInstance().trackEventWithLabel("play_next", Tools.getTypeString(type));
    } else {
      ToastUtils.showToastRes(context, R.string.play_to_last);
    }
  }

  @Override
  public void playOne(Item item) {
    if (item == null) {
      return;
    }
    // Looks the item up by path so that the list's own instance becomes current; later indexOf
    // calls in getNextItem rely on this. Items that are not in the list are ignored.
    Item currentItem = player.findItemByPath(item.path);
    if (currentItem != null) {
      togglePlay(currentItem);
      updatePlayInfo();
      Analytics.getInstance().trackEvent("play_current");
    }
  }

  @Override
  public void onPlayPrepared() {
    // 更新播放进度
    Logger.debug("play prepared, duration: " + player.getDuration());
    // MediaPlayer reports duration and position in milliseconds, so the bar's range matches the
    // positions set below.
    seekBar.setMax(player.getDuration());
    if (progressTimer != null) {
      progressTimer.dispose();
    }
    // The timer emits at once and then every 500 ms; the tick counter is unused because each tick
    // reads the player's position.
    progressTimer = Observable.interval(0L, 500L, TimeUnit.MILLISECONDS)
               .subscribe(new Consumer<Object>() {
                 @Override
                 public void accept(Object o) {
                   updateProgress((Long) o);
                 }

                 public void updateProgress(Long aLong) {
                   // The animated setProgress overload exists only from API 24.
                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                     seekBar.setProgress(player.getPosition(), true);
                   } else {
                     seekBar.setProgress(player.getPosition());
                   }
                 }
               });
  }

  @Override
  public Item getCurrentItem() {
    return player.getCurrentItem();
  }

  @Override
  public void release() {
    // Stops playback and the progress timer together so that no tick reads a stopped player.
    player.stop();
    if (progressTimer != null) {
      progressTimer.dispose();
    }
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    switch (id) {
      case R.id.play_btn:     // 播放、暂停
        // null means "toggle whatever is current".
        togglePlay(null);
        break;
      case R.id.right_btn:    // 导出或播放下一条
        if (type == 3) {
          EventBus.getDefault().post(new Event(EventType.EXPORT));
        } else {
          playNext();
        }
        break;
      case R.id.icon_iv:
        AppDialogs.getInstance().showConfirmDialog(rootView.getContext(), "后续实现：设置心上人的头像如何？", "support_contact_avatar");
        break;
    }
  }
}
