/*
 * Holds one boxed app-wide debug flag, fixed at false.
 */
package com.seldetor.voice_tool;

/** Flags for app */
public final class AppFlags {

    public static final Boolean DEBUG = false;
}
