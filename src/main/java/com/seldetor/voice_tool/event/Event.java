/*
 * An EventBus event: what happened (type) and its payload (obj, e.g. an adapter or a list of
 * paths). PlayEvent extends it with the page the player event is for.
 */
package com.seldetor.voice_tool.event;

public class Event {
    public EventType type;
    public Object obj;

    public Event() {
    }

    public Event(EventType type) {
        this.type = type;
    }

    public Event(EventType type, Object obj) {
        this.type = type;
        this.obj = obj;
    }
}
