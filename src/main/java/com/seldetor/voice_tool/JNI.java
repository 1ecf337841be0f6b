/*
 * Loads native library x on first use, before silkToMP3 can run.
 */
package com.seldetor.voice_tool;

public class JNI {

    static {
        System.loadLibrary("x");
    }

    public native static int silkToMP3(String input, String mp3);
}
