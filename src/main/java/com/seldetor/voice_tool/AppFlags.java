/*
 * Holds the app-wide flags: a boxed debug flag and the paid state before a purchase, both false.
 */
package com.seldetor.voice_tool;

/** Flags for app */
public final class AppFlags {

    public static final Boolean DEBUG = false;

    /** Paid state before any purchase: the app starts unpaid. */
    public static final boolean DEFAULT_PAID = false;
}
