/*
 * Process-wide event bus: code posts objects through the single instance, and subscribers receive,
 * optionally filtered by class, only the events posted after they subscribe.
 */
package com.seldetor.voice_tool.event;

import io.reactivex.Flowable;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;

public class RxBus {

    /**
     * Serialized so that onNext calls from different threads are delivered to subscribers one at a
     * time.
     */
    private final FlowableProcessor<Object> mBus = PublishProcessor.create().toSerialized();

    private RxBus() {
    }

    public static RxBus get() {
        return Holder.BUS;
    }

    public void post(Object event) {
        mBus.onNext(event);
    }

    public <T> Flowable<T> toFlowable(Class<T> type) {
        return mBus.ofType(type);
    }

    public Flowable<Object> toFlowable() {
        return mBus;
    }

    /**
     * 是否已有观察者订阅
     */
    public boolean hasSubscribers() {
        return mBus.hasSubscribers();
    }

    private static class Holder {
        private static final RxBus BUS = new RxBus();
    }
}
