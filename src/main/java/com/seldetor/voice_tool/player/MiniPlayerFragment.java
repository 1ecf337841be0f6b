/*
 * Runs a mini player inside a fragment. newInstance stores a page type in the arguments.
 * onCreateView registers the fragment on the default EventBus, inflates the layout and builds a
 * MiniPlayerUi for that type. Each PlayEvent is passed to that view only when the fragment is
 * visible, its parent is resumed and the event's page type matches. onDestroyView unregisters the
 * fragment and releases the player view.
 */
package com.seldetor.voice_tool.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.seldetor.BaseFragment;
import com.seldetor.utils.Logger;
import com.seldetor.voice_tool.R;
import com.seldetor.voice_tool.model.Item;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MiniPlayerFragment extends BaseFragment {

  private MiniPlayerView playerView;
  private int pageType;

  /**
   * onCreateView reads the type back from the "type" argument, so the fragment expects its
   * arguments to be set here.
   */
  public static MiniPlayerFragment newInstance(int type) {
    MiniPlayerFragment fragment = new MiniPlayerFragment();

    Bundle bundle = new Bundle();
    bundle.putInt("type", type);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // EventBus throws if a subscriber registers twice, and onCreateView can run again for the same
    // fragment instance.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
    View rootView = inflater.inflate(R.layout.fragment_mini_player, container, false);
    pageType = getArguments().getInt("type");
    playerView = new MiniPlayerUi(rootView, pageType);
    return rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    EventBus.getDefault().unregister(this);
    playerView.release();
  }

  @Subscribe
  public void onPlayEvent(PlayEvent event) {
    // only the player of the page in front takes the event
    if (!isVisible() || !getParentFragment().isResumed() || (pageType != event.pageType)) {
      Logger.debug("mini-player fragment is not visible, not in front or type not match, ignore play-event.");
      return;
    }
    Logger.debug("get play-event # " + event.type + ", page-type: " + pageType);
    switch (event.type) {
      case INIT_PLAY_LIST:   // 更新播放列表
        playerView.updatePlayList((List<Item>) event.obj, false);
        break;
      case UPDATE_PLAY_LIST:  // 更新播放列表
        playerView.updatePlayList((List<Item>) event.obj, true);
        break;
      case PLAY_PREPARED:
        playerView.onPlayPrepared();
        break;
      case TOGGLE_PLAY:
        playerView.togglePlay((Item) event.obj);
        break;
      case PAUSE_PLAY:
        // Passing true selects the play icon, which is the same icon togglePlay shows for a paused
        // player (state 1).
        playerView.setPlayingState(true);
        break;
      case PLAY_NEXT:
        playerView.playNext();
        break;
      case PLAY_ONE:
        playerView.playOne((Item) event.obj);
        break;
    }
  }

  /**
   * Returns null until onCreateView has built the player view.
   */
  public Item getCurrentItem() {
    return playerView != null ? playerView.getCurrentItem() : null;
  }
}
