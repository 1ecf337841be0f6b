/*
 * An Event that also carries the page type, which MiniPlayerFragment compares with its own before
 * acting, plus an optional obj payload.
 */
package com.seldetor.voice_tool.player;

import com.seldetor.voice_tool.event.Event;
import com.seldetor.voice_tool.event.EventType;

public class PlayEvent extends Event {
  public int pageType;

  public PlayEvent(EventType type, int pageType) {
    this.type = type;
    this.pageType = pageType;
  }

  public PlayEvent(EventType type, int pageType, Object obj) {
    this.type = type;
    this.pageType = pageType;
    this.obj = obj;
  }
}
