/*
 * Opens StoryPlayerActivity on bundled local stories and checks the lyric list, play and pause,
 * seeking by tapping a lyric or dragging the seek bar, the highlighted line and the help text that
 * shows only once. Before each test the shadow MediaPlayer reports 8 s for every data source, and
 * a created StoryPlayerService is registered as the binder a bind to its component receives, so
 * tests read play state and position straight from that service.
 */
package cn.talsarel.neorecord.story;

import static cn.talsarel.neorecord.NewNoteTest.idle;
import static cn.talsarel.neorecord.NewNoteTest.until;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import cn.talsarel.yiqian.R;

import java.time.Duration;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class StoryPlayerTest {

	StoryPlayerService service;

	@Before
	public void bindable() {
		// the mp3s in the assets last 8 s for the player shadow
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(8000, 0));
		// Created but not started; the screen reaches it only through the bind.
		service = Robolectric.buildService(StoryPlayerService.class).create().get();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, StoryPlayerService.class),
				service.onBind(null));
	}

	static Intent local(String title, String name) {
		// as StoryListActivity sends it for a "local" story of stories/story.json
		return new Intent().putExtra("story_title", title).putExtra("story_mp3", name + ".mp3")
				.putExtra("story_lyric", name + ".lrc").putExtra("story_location", "local");
	}

	static TextView line(StoryPlayerActivity a, int i) {
		LyricView lv = (LyricView) a.findViewById(R.id.list_lyrics);
		// getChildAt counts visible children, so the adapter position i is shifted by the first
		// visible one; the line must be on screen.
		return (TextView) lv.getChildAt(i - lv.getFirstVisiblePosition());
	}

	/** The player's clock may move a frame or two past the sought place. */
	static void assertAt(int ms, int pos) {
		// Seeking to 4000 accepts any position from 4000 up to 4399.
		assertTrue("at " + pos, pos >= ms && pos < ms + 400);
	}

	@Test
	public void localStoryPlaysWithItsLyricsHighlightedAndSeeks() throws Exception {
		StoryPlayerActivity a = Robolectric.buildActivity(StoryPlayerActivity.class, local("小兔子乖乖", "xiaotu"))
				.setup().get();
		idle();
		assertEquals("小兔子乖乖", ((TextView) a.findViewById(R.id.title)).getText().toString());
		LyricView lv = (LyricView) a.findViewById(R.id.list_lyrics);
		assertEquals(4, lv.getAdapter().getCount());
		assertEquals("把门儿开开", line(a, 1).getText().toString());
		// 8000 ms shows as 00:08, and the seek bar's maximum is the length in ms.
		assertEquals("00:08", ((TextView) a.findViewById(R.id.tv_total)).getText().toString());
		assertEquals(8000, ((SeekBar) a.findViewById(R.id.seekbar)).getMax());
		// play, pause
		a.findViewById(R.id.img_play).performClick();
		assertTrue(service.playerIsPlaying());
		a.findViewById(R.id.img_play).performClick();
		assertFalse(service.playerIsPlaying());
		// tapping the third sentence seeks to 4 s and plays
		lv.performItemClick(line(a, 2), 2, 2);
		idle();
		assertTrue(service.playerIsPlaying());
		assertAt(4000, service.getCurrentPosition());
		// Moves the main looper's clock 500 ms so the timed progress updates run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		int high = a.getResources().getColor(R.color.story_player_text_highlight);
		until(() -> line(a, 2).getCurrentTextColor() == high);
		assertNotEquals(high, line(a, 1).getCurrentTextColor());
		// dragging the seek bar
		SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
		SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
		// Starting a drag pauses playback; the change comes with fromUser true, and stopping the
		// drag seeks to 6500 ms.
		l.onStartTrackingTouch(bar);
		assertFalse(service.playerIsPlaying());
		l.onProgressChanged(bar, 6500, true);
		l.onStopTrackingTouch(bar);
		idle();
		assertAt(6500, service.getCurrentPosition());
		until(() -> line(a, 3).getCurrentTextColor() == high);
		TextView now = (TextView) a.findViewById(R.id.tv_current);
		// 6500 ms shows as 00:06: the seconds are cut, not rounded.
		until(() -> now.getText().toString().equals("00:06"));
	}

	@Test
	public void helpShowsOnceAndGoesOnTap() {
		StoryPlayerActivity a = Robolectric.buildActivity(StoryPlayerActivity.class, local("小熊过生日", "xiaoxiong"))
				.setup().get();
		View help = a.findViewById(R.id.txt_help);
		assertEquals(View.VISIBLE, help.getVisibility());
		help.performClick();
		assertEquals(View.GONE, help.getVisibility());
		StoryPlayerActivity again = Robolectric.buildActivity(StoryPlayerActivity.class, local("小熊过生日", "xiaoxiong"))
				.setup().get();
		// The help text stays hidden in a new screen, so its dismissal outlasts the activity.
		assertEquals(View.GONE, again.findViewById(R.id.txt_help).getVisibility());
	}
}
