/*
 * Callback that receives the new integer index whenever it changes.
 */
package com.seldetor.voice_tool.action;

public interface IndexCallback {

    void onIndexChanged(int index);

}
