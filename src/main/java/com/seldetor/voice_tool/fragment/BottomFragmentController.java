package com.seldetor.voice_tool.fragment;

/**
 * A page that hosts a fragment at its bottom (the mini player). MainActivity shows the bottom
 * fragment of the page that is selected and hides the one of the page that was left.
 */
public interface BottomFragmentController {

    void showBottomFragment();

    void hideBottomFragment();
}
