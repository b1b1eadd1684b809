/*
 * Holds one story's lyric, audio, title, cover address, tags, location and id exactly as passed to
 * the constructor. Nothing is checked or derived here, and tags and id are stored but have no
 * getter.
 */
package cn.talsarel.neorecord.story.lyric;

/**
 * 故事：标题、封面、音频、歌词及其位置（"local" 为 assets 中的故事）
 */
public class Story {
	private String lyric;
	private String mp3;
	private String title;
	private String bg_url;
	private String tags;
	private String location;
	private long id;

	public Story(String lyric, String mp3, String title, String bg_url,
			String tags, String location, long id) {
		this.lyric = lyric;
		this.mp3 = mp3;
		this.title = title;
		this.bg_url = bg_url;
		this.tags = tags;
		this.location = location;
		this.id = id;
	}

	public String getLyric() {
		return lyric;
	}

	public String getMp3() {
		return mp3;
	}

	public String getTitle() {
		return title;
	}

	public String getBg_url() {
		return bg_url;
	}

	public String getLocation() {
		return location;
	}
}
