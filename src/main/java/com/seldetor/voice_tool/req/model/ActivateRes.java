/*
 * Activation response whose data holds a type (FOREVER is 0, TRIAL is 1), devices, status and
 * activate and expire times.
 */
package com.seldetor.voice_tool.req.model;

public class ActivateRes extends BaseEntity {
	public Data data;

	public static class Data {
		public static final int TRIAL = 1; // 试用
		public static final int FOREVER = 0; // 永久

		public int type; // 0.永久; 1.试用
		public String devices;
		public int status;
		public long activate_time;
		public long expire_time;
	}

}
