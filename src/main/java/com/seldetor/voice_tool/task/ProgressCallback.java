/*
 * Tasks report each item through onItem and completion through onStep.
 */
package com.seldetor.voice_tool.task;

public interface ProgressCallback<T> {
    void onStep(int status, int action);
    void onItem(int stage, T progress);
}
