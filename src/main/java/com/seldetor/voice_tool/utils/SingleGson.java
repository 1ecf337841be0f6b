/*
 * Holds one default-configured Gson built at class load and returned by get.
 */
package com.seldetor.voice_tool.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Shared Gson instance
 */

public class SingleGson {
	private static final Gson gson = new GsonBuilder().create();

	public static Gson get() {
		return gson;
	}
}
