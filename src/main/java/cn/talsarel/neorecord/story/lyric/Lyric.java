/*
 * Parses lyric text into timed Sentence objects. Each line's leading time tags become one sentence
 * apiece, sharing the text that follows the tags. The whole list is then sorted by start time, so
 * getNowSentenceIndex can scan it in order and stop early.
 */
package cn.talsarel.neorecord.story.lyric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解析 "[mm:ss.xx]歌词" 格式的歌词，一行可带多个时间标签；按时间排序
 */
public class Lyric {
	private static final Pattern TIME = Pattern.compile("\\[(\\d+):(\\d+)(?:\\.(\\d+))?\\]");
	private String title;
	private List<Sentence> sentences = new ArrayList<Sentence>();

	public Lyric(String title, String content) {
		this.title = title;
		if (content != null) {
			for (String line : content.split("\r?\n")) {
				parseLine(line.trim());
			}
		}
		Collections.sort(sentences, new Comparator<Sentence>() {
			@Override
			public int compare(Sentence a, Sentence b) {
				return Long.compare(a.getFromTime(), b.getFromTime());
			}
		});
	}

	private void parseLine(String line) {
		Matcher m = TIME.matcher(line);
		List<Long> times = new ArrayList<Long>();
		int end = 0;
		// Only tags that follow each other from the start of the line count, and a tag after text
		// stops the loop. For example, "[00:01]a[00:02]b" gives one sentence whose text is
		// "a[00:02]b".
		while (m.find() && m.start() == end) {
			long ms = (Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 1000;
			if (m.group(3) != null) {
				// "xx" 为百分之一秒，"xxx" 为毫秒
				String frac = (m.group(3) + "00").substring(0, 3);
				// A single digit is padded too, so ".5" becomes 500 ms.
				ms += Long.parseLong(frac);
			}
			times.add(ms);
			end = m.end();
		}
		String text = line.substring(end).trim();
		for (Long t : times) {
			sentences.add(new Sentence(text, t));
		}
	}

	public List<Sentence> getSentences() {
		return sentences;
	}

	/**
	 * 返回 time（毫秒）时正在唱的句子下标，还没到第一句时返回 -1
	 */
	public int getNowSentenceIndex(long time) {
		int index = -1;
		for (int i = 0; i < sentences.size(); i++) {
			if (sentences.get(i).getFromTime() <= time) {
				index = i;
			} else {
				break;
			}
		}
		return index;
	}
}
