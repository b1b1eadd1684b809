/*
 * Parses a small lyric text with Lyric and checks the sentence order, the time parsing and the
 * lookup of the sentence for a play position.
 */
package cn.talsarel.neorecord.story;

import static org.junit.Assert.*;

import cn.talsarel.neorecord.story.lyric.Lyric;

import org.junit.Test;

public class LyricTest {

	@Test
	public void parsesTimedLinesInTimeOrderAndFindsTheCurrentSentence() {
		// GBK lyric files as the assets hold them: tags at the line start, two tags share a line
		Lyric l = new Lyric("t", "[ti:标题]\r\n[00:05.50]二\n[00:01.5][01:00.123] 一 \n无时间\n[00:10]三[00:20]\n");
		// Four sentences result: the [ti:] line and the untagged line give none, the line with two
		// leading tags gives one per tag, and a tag after the text stays in the content.
		assertEquals(4, l.getSentences().size());
		assertEquals("一", l.getSentences().get(0).getContent());
		// A fraction after the seconds is read as part of a second: .5 gives 500 ms and .123 gives
		// 123 ms.
		assertEquals(1500, l.getSentences().get(0).getFromTime());
		assertEquals("二", l.getSentences().get(1).getContent());
		assertEquals(5500, l.getSentences().get(1).getFromTime());
		assertEquals("三[00:20]", l.getSentences().get(2).getContent());
		assertEquals(10000, l.getSentences().get(2).getFromTime());
		assertEquals("一", l.getSentences().get(3).getContent());
		assertEquals(60123, l.getSentences().get(3).getFromTime());
		// Before the first sentence the index is -1; later times map to the last sentence starting
		// at or before them.
		assertEquals(-1, l.getNowSentenceIndex(1499));
		assertEquals(0, l.getNowSentenceIndex(1500));
		assertEquals(1, l.getNowSentenceIndex(9999));
		assertEquals(3, l.getNowSentenceIndex(99999));
		assertEquals(-1, new Lyric("t", null).getNowSentenceIndex(0));
	}
}
