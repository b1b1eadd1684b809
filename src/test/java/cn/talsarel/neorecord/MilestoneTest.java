/*
 * Robolectric tests of the milestone tab and its detail screen. Helpers imported from
 * RecordTimelineTest write record rows, and MileStoneActivity or DetailSTActivity then shows them.
 * The tests read the list back by walking the view tree into two columns of titles. presets and
 * milestone seed rows, start builds the list and settles it, and content, column, tile and titles
 * depend on one fixed nesting of views, so a layout change breaks all of them together. detail
 * builds the detail screen with the same extras the list sends when a tile is tapped.
 */
package cn.talsarel.neorecord;

import static cn.talsarel.neorecord.RecordTimelineTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import cn.talsarel.neorecord.milestone.*;
import cn.talsarel.neorecord.net.WeiboWrapper;
import cn.talsarel.yiqian.R;

import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** The milestones, the second tab, and their detail screen. */
@RunWith(RobolectricTestRunner.class)
public class MilestoneTest {

	/** The presets as MainTabActivity's first run inserts them, but for the titles left out. */
	static void presets(String... without) {
		// Each preset gets record_time equal to its array index plus one, so the first title is
		// stored at 1, the second at 2, and so on.
		String[] titles = app().getResources().getStringArray(R.array.milestone_list);
		for (int i = 0; i < titles.length; i++) {
			// A title passed in without is skipped, so a test can put its own milestone in that
			// preset's place.
			if (!Arrays.asList(without).contains(titles[i])) {
				// Preset rows are the only ones with init_marker set to init, and a later test
				// looks them up by that value.
				insert(RECORDS, "mark_title", titles[i], "record_time", i + 1, "type", "marker", "init_marker", "init");
			}
		}
	}

	/**
	 * Returns the new row id, which the tests later pass on as the int extra preId; content may be
	 * null.
	 */
	static long milestone(String title, long time, String content) {
		return insert(RECORDS, "mark_title", title, "record_time", time, "type", "marker", "content", content);
	}

	static MileStoneActivity start() throws InterruptedException {
		// settle runs before the activity is returned because every caller reads the views
		// straight away.
		MileStoneActivity a = Robolectric.buildActivity(MileStoneActivity.class).setup().get();
		settle();
		return a;
	}

	/** ElasticScrollView: root frame > content (header, columns frame) > left and right column. */
	static ViewGroup content(MileStoneActivity a) {
		// Content child 0 is the header TextView used by the paging test, and child 1 is the frame
		// that holds both columns.
		return (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.scrollview1)).getChildAt(0)).getChildAt(0);
	}

	/**
	 * Side 0 is the left column and side 1 the right.
	 */
	static ViewGroup column(MileStoneActivity a, int side) { return (ViewGroup) ((ViewGroup) content(a).getChildAt(1)).getChildAt(side); }

	/** The shown tile (left or right RecordView) of a milestone view. */
	static View tile(View v) {
		ViewGroup g = (ViewGroup) v;
		// A milestone view holds two tiles and shows one of them; if child 0 is hidden, child 1 is
		// taken without checking it.
		return g.getChildAt(g.getChildAt(0).getVisibility() == View.VISIBLE ? 0 : 1);
	}

	/** A column, top to bottom: "title" of a milestone, "+title" of a preset tile. */
	static List<String> titles(MileStoneActivity a, int side) {
		List<String> t = new ArrayList<String>();
		for (int i = 0; i < column(a, side).getChildCount(); i++) {
			View v = column(a, side).getChildAt(i);
			// Preset tiles are InitView and show their title in firstTime; the leading plus lets
			// one list tell a preset apart from a milestone with the same title.
			t.add(v instanceof InitView ? "+" + ((TextView) tile(v).findViewById(R.id.firstTime)).getText()
					: ((TextView) tile(v).findViewById(R.id.text_title)).getText().toString());
		}
		return t;
	}

	static View find(MileStoneActivity a, String title) {
		for (int side = 0; side < 2; side++) {
			// titles is rebuilt on every call, the left column is searched first, and null comes
			// back when neither column has the title, which the delete test relies on.
			if (titles(a, side).contains(title)) {
				return column(a, side).getChildAt(titles(a, side).indexOf(title));
			}
		}
		return null;
	}

	@Test
	public void listPutsMilestonesInTwoColumnsWithPresetTilesAndRebuildsOnBroadcast() throws Exception {
		noSeeds();
		presets("宝宝百天");
		milestone("宝宝百天", T0, "一百天了");
		milestone("会翻身", T0 + DAY, null);
		// Seven items in all: positions 0, 2, 4 and 6 go right and 1, 3 and 5 go left. Because
		// each one is placed on top, position 0 ends at the bottom of the right column and
		// position 1 at the bottom of the left.
		MileStoneActivity a = start();
		// newest first: position 0 on the right, 1 on the left, ... each placed on top of its column
		assertEquals(List.of("+第一次爬", "+第一次走路", "宝宝百天"), titles(a, 0));
		assertEquals(List.of("+第一个生日", "+第一次说话", "+自定义", "会翻身"), titles(a, 1));
		assertTrue(find(a, "宝宝百天") instanceof CombinationView);

		milestone("会走", T0 + 2 * DAY, "走了");
		// This action is the broadcast the activity listens for to rebuild its list; settle waits
		// for the rebuild to finish.
		a.sendBroadcast(new Intent("cn.talsarel.neorecord.UpdateMarker.Receiver"));
		settle();
		// presets once shown sort before every milestone
		assertEquals(List.of("宝宝百天", "会走", "+第一次爬", "+第一次走路"), titles(a, 0));
		assertEquals(List.of("会翻身", "+第一个生日", "+第一次说话", "+自定义"), titles(a, 1));
	}

	@Test
	public void elevenAPageAndAPullLoadsTheNextAndClosesTheHeaderWhenLoaded() throws Exception {
		noSeeds();
		// Fourteen milestones one second apart, with m13 the newest.
		for (int i = 0; i < 14; i++) {
			milestone("m" + i, T0 + i * 1000, "c" + i);
		}
		MileStoneActivity a = start();
		// The first page holds positions 0 to 10, so the right column gets 0, 2, 4, 6, 8 and 10,
		// and its bottom item, index 5, is position 0, which is m13.
		assertEquals(11, titles(a, 0).size() + titles(a, 1).size());
		assertEquals("m13", titles(a, 1).get(5));
		View scroll = a.findViewById(R.id.scrollview1);
		TextView header = (TextView) content(a).getChildAt(0);
		// Pressing at y 10 and dragging to 100 and then 400 pulls the header open far enough that
		// it shows the release prompt before the finger lifts.
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, 400, 0));
		assertEquals("松开加载更多", header.getText().toString());
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 100, 400, 0));
		// After the release the header stays open while the next page loads.
		assertTrue(header.getLayoutParams().height > 0);
		// a second pull while the page loads leaves the header open and loads nothing more
		int open = header.getLayoutParams().height;
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_DOWN, 100, 10, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100, 100, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_MOVE, 100, 400, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 70, MotionEvent.ACTION_UP, 100, 400, 0));
		assertEquals(open, header.getLayoutParams().height);
		settle();
		// Once the load finishes, the header closes to height 0.
		assertEquals(0, header.getLayoutParams().height);
		// the next page goes on from position 11 (left), 12 (right), 13 (left)
		assertEquals(List.of("m0", "m2", "m4"), titles(a, 0).subList(0, 3));
		assertEquals(List.of("m1", "m3"), titles(a, 1).subList(0, 2));
		assertEquals(14, titles(a, 0).size() + titles(a, 1).size());
	}

	@Test
	public void dateToastsShowOnceEach() throws Exception {
		// Each key in this preference file counts how often its toast has shown.
		SharedPreferences prefs = app().getSharedPreferences("milsStone", 0);
		Calendar birth = Calendar.getInstance();
		// The birth lies 100.5 days back, so the half day keeps the count on day 100.
		birth.add(Calendar.HOUR, -(100 * 24 + 12));
		// Each pair is a preference key and the toast that key guards. The first start shows the
		// toast and sets the key to 1, and the second start shows nothing.
		for (String[] toast : new String[][] { { "hunderDay", "宝宝出生100天啦！为宝宝新建里程碑吧！" }, { "birthDay", "宝宝生日快乐！给宝宝新建里程碑吧！" } }) {
			set(cn.talsarel.neorecord.db.DBContentprovider.URI_CHILDREN, null, "birthday", birth.getTimeInMillis());
			ShadowToast.reset();
			start();
			assertTrue(ShadowToast.showedToast(toast[1]));
			assertEquals(1, prefs.getInt(toast[0], 0));
			ShadowToast.reset();
			start();
			assertEquals(0, ShadowToast.shownToastCount());
			// four years back: the same day of the year
			birth = Calendar.getInstance();
			birth.add(Calendar.YEAR, -4);
		}
	}

	/** The delete button the long press showed on a tile's side. */
	static View deleteButton(View tile) {
		View left = tile.findViewById(R.id.l_btn_delete);
		// If the left button is hidden, the right one is returned without checking whether it is
		// visible.
		return left.getVisibility() == View.VISIBLE ? left : tile.findViewById(R.id.r_btn_delete);
	}

	@Test
	public void addOpenAndDeleteWhichBringsThePresetBack() throws Exception {
		noSeeds();
		presets("第一次爬");
		// crawl takes a preset's place, while own has a title that is not among the presets.
		long crawl = milestone("第一次爬", T0, "爬了"), own = milestone("会翻身", T0 + DAY, "翻过来了");
		MileStoneActivity a = start();
		a.findViewById(R.id.btn_right).performClick();
		Intent add = shadowOf(a).getNextStartedActivity();
		// Wrapping the two values in one list checks the target and the type extra, 1, in a single
		// assertion.
		assertEquals(List.of(NewNoteActivity.class.getName(), 1), List.of(add.getComponent().getClassName(), add.getIntExtra("type", 0)));
		// The add button on a preset tile starts the same screen and also passes the preset's
		// title as marker_title.
		tile(find(a, "+第一次走路")).findViewById(R.id.imgButton).performClick();
		Intent preset = shadowOf(a).getNextStartedActivity();
		assertEquals(List.of(1, "第一次走路"), List.of(preset.getIntExtra("type", 0), preset.getCharSequenceExtra("marker_title").toString()));
		tile(find(a, "会翻身")).performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(DetailSTActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(List.of((int) own, "会翻身"), List.of(detail.getIntExtra("preId", 0), detail.getStringExtra("title")));

		// A long press enters delete mode: the right title-bar button turns into OK, and every
		// milestone tile shows a delete button.
		tile(find(a, "第一次爬")).performLongClick();
		assertEquals(R.drawable.topbar_btn_icon_ok, shadowOf(a.btn_right.getDrawable()).getCreatedFromResId());
		View ownDelete = deleteButton(tile(find(a, "会翻身")));
		assertEquals(View.VISIBLE, ownDelete.getVisibility());
		deleteButton(tile(find(a, "第一次爬"))).performClick();
		ownDelete.performClick();
		// The deleted view is hidden at once rather than removed. Its row goes away, a preset row
		// comes back for the preset title, and nothing comes back for the custom title.
		assertEquals(View.GONE, find(a, "第一次爬").getVisibility());
		assertTrue(ids("_id IN (" + crawl + "," + own + ")").isEmpty());
		assertEquals(1, ids("mark_title='第一次爬' AND init_marker='init' AND type='marker'").size());
		assertTrue(ids("mark_title='会翻身'").isEmpty());
		// the title bar's OK ends the delete mode and shows the preset again
		a.btn_right.performClick();
		settle();
		// After OK and the rebuild, the deleted milestone's place holds the preset tile again.
		assertTrue(find(a, "+第一次爬") instanceof InitView);
		assertNull(find(a, "会翻身"));
		assertEquals(R.drawable.topbar_btn_icon_add, shadowOf(a.btn_right.getDrawable()).getCreatedFromResId());
	}

	static DetailSTActivity detail(long id, String title) throws InterruptedException {
		// These extras match what the list sends: preId as an int, the title, and sound_mark.
		Intent in = new Intent(app(), DetailSTActivity.class).putExtra("preId", (int) id).putExtra("sound_mark", true).putExtra("title", title);
		DetailSTActivity d = Robolectric.buildActivity(DetailSTActivity.class, in).setup().get();
		settle();
		return d;
	}

	@Test
	public void detailShowsTitleTextSoundAndPicturePagesAndEdits() throws Exception {
		long id = milestone("第一次走路", T0, "走了三步");
		// One sound clip and two image paths that point to no file.
		file(id, "sound", clip());
		file(id, "img", "/none/a.jpg");
		file(id, "img", "/none/b.jpg");
		DetailSTActivity d = detail(id, "第一次走路");
		ViewPager pager = (ViewPager) d.findViewById(R.id.viewPager);
		assertEquals(4, pager.getAdapter().getCount());
		View first = pager.findViewById(R.id.layout1), second = pager.findViewById(R.id.layout2);
		assertEquals("第一次走路", ((TextView) first.findViewById(R.id.title)).getText().toString());
		assertEquals(new SimpleDateFormat("yyyy.MM.dd").format(T0), ((TextView) first.findViewById(R.id.time)).getText().toString());
		assertEquals("走了三步", ((TextView) second.findViewById(R.id.content)).getText().toString());
		ImageView play = (ImageView) second.findViewById(R.id.img_play_sound);
		TextView time = (TextView) second.findViewById(R.id.text_sound_time);
		playAndStop(play, time);

		// a tap on a page shows the title bar, whose buttons edit and go back
		first.performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.title_bar).getVisibility());
		d.findViewById(R.id.btn_right).performClick();
		Intent edit = shadowOf(d).getNextStartedActivity();
		assertEquals(NewNoteActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(List.of(3, id), List.of(edit.getIntExtra("type", 0), edit.getLongExtra("record_id", 0)));
		assertEquals("第一次走路", edit.getCharSequenceExtra("preTitle").toString());
		// leaving while the sound plays stops it
		play.performClick();
		// The timer shows 01:00 only while stopped, so waiting for it to change means playback has
		// started.
		until(() -> !"01:00".contentEquals(time.getText()));
		d.findViewById(R.id.btn_left).performClick();
		assertTrue(d.isFinishing());
		// callActivityOnDestroy runs onDestroy, which stops the sound and resets the timer and the
		// play icon.
		new android.app.Instrumentation().callActivityOnDestroy(d);
		until(() -> "01:00".contentEquals(time.getText()));
		assertEquals("01:00", time.getText().toString());
		assertEquals(R.drawable.btn_record_play, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void detailSharesThroughTheStandInsAndNeverSharesNull() throws Exception {
		DetailSTActivity d = detail(milestone("宝宝百天", T0, null), "宝宝百天");
		d.findViewById(R.id.sina_btn).performClick();
		yes();
		assertEquals("绑定新浪微博失败", ShadowToast.getTextOfLatestToast());
		d.findViewById(R.id.qq_btn).performClick();
		yes();
		assertEquals("com.tencent.tauth.TAuthView", started(d));

		// bound to Sina, the text handed to the share task is the title alone
		app().getSharedPreferences("NeoBaby", 0).edit().putString("weibo_token", "token").commit();
		// Clearing the static sInstance before and after this block keeps a wrapper built here
		// from carrying over into other tests.
		ReflectionHelpers.setStaticField(WeiboWrapper.class, "sInstance", null);
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Queued tasks are collected instead of run, so their arguments can be read before they
		// execute.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		try {
			d.findViewById(R.id.sina_btn).performClick();
			// The queued runnable's this$0 field is the AsyncTask, and mWorker.mParams holds the
			// arguments given to execute.
			Object task = ReflectionHelpers.getField(tasks.get(0), "this$0");
			Object[] shared = ReflectionHelpers.getField(ReflectionHelpers.getField(task, "mWorker"), "mParams");
			// The record's content is null, yet the first argument is the title on its own.
			assertEquals("宝宝百天", shared[0]);
		} finally {
			// The finally block restores normal execution even when an assertion fails.
			ShadowPausedAsyncTask.overrideExecutor(null);
			ReflectionHelpers.setStaticField(WeiboWrapper.class, "sInstance", null);
		}
	}

	@Test
	public void backTwiceExits() throws Exception {
		RecordTimelineTest.backTwiceExits(start());
	}
}
