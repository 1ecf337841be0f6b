/*
 * Response holding ad settings whose interval and skip times start at 30 and 3.
 */
package com.seldetor.voice_tool.req.model;

public class Configs extends BaseEntity {
	public AD ad;

	public static class AD {
		public boolean enable;
		public long interval_time = 30; // default
		public int skip_time = 3; // default
	}

}
