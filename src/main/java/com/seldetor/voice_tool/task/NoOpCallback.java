/*
 * Empty ProgressCallback whose step and item notifications do nothing, for callers ignoring
 * progress.
 */
package com.seldetor.voice_tool.task;

public class NoOpCallback<T> implements ProgressCallback<T> {

    public NoOpCallback() {
    }

    @Override
    public void onStep(int status, int action) {

    }

    @Override
    public void onItem(int stage, T progress) {

    }
}
