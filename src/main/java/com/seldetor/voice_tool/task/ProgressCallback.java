package com.seldetor.voice_tool.task;

public interface ProgressCallback<T> {
    void onStep(int stage, int step_count);
    void onItem(int stage, T progress);
}
