/*
 * Reply of /service/wei/dayofcoffee: the recommendation cards of some days, newest first. Each
 * day has a poster, a headline (focus) on a colour, a festival note and a piece of music, which
 * transferItem turns into the Item the page's mini player (type 7) plays.
 */
package com.seldetor.voice_tool.req.model;

import com.seldetor.voice_tool.model.Item;

import java.util.List;

public class Recommends extends BaseEntity {
	public List<Recommend> data;

	public static class Recommend {
		public long kuid; // id of the card
		public long date; // day, seconds since 1970
		public String festival;
		public String focus;
		public String color; // background of the focus, e.g. "#C0392B"
		public Poster poster;
		public Music music;

		/** The music as a playable item (title, url as path, day as time); null without music. */
		public static Item transferItem(Recommend recommend) {
			if (recommend == null || recommend.music == null) {
				return null;
			}
			Item item = new Item();
			item.title = recommend.music.title;
			item.path = recommend.music.url;
			item.time = recommend.date * 1000L;
			return item;
		}
	}

	public static class Poster {
		public String url;
	}

	public static class Music {
		public String title;
		public String url;
	}
}
