package com.seldetor.voice_tool.event;

import a.a.h.a_2;
import a.a.h.b_2;

public class RxBus {

    private final a_2<Object> mBus = b_2.d().c();

    private RxBus() {
    }

    public static RxBus get() {
        return Holder.BUS;
    }

    public void post(Object event) {
        mBus.a(event);
    }

    public <T> a.a.a_2<T> toFlowable(Class<T> type) {
        return mBus.b(type);
    }

    public a.a.a_2<Object> toFlowable() {
        return mBus;
    }

    /**
     * 是否已有观察者订阅
     */
    public boolean hasSubscribers() {
        return mBus.b();
    }

    private static class Holder {
        private static final RxBus BUS = new RxBus();
    }
}
