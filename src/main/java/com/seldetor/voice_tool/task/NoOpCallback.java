package com.seldetor.voice_tool.task;

public class NoOpCallback<T> implements ProgressCallback<T> {

    public NoOpCallback() {
    }

    @Override
    public void onStep(int rest, int total) {

    }

    @Override
    public void onItem(int resId, T item) {

    }
}
