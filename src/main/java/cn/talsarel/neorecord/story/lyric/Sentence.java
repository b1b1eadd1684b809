/*
 * Holds one timed lyric line built by Lyric. Content and start time are fixed at construction, and
 * the current flag starts false and changes only through setCurrent.
 */
package cn.talsarel.neorecord.story.lyric;

/**
 * 歌词中的一句：开始时间（毫秒）、内容和是否为当前句
 */
public class Sentence {
	private long fromTime;
	private String content;
	private boolean current;

	public Sentence(String content, long fromTime) {
		this.content = content;
		this.fromTime = fromTime;
	}

	public long getFromTime() {
		return fromTime;
	}

	public String getContent() {
		return content;
	}

	public boolean IsCurrent() {
		return current;
	}

	public void setCurrent(boolean current) {
		this.current = current;
	}
}
