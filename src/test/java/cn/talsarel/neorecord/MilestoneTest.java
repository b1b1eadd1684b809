package cn.talsarel.neorecord;

import static cn.talsarel.neorecord.RecordTimelineTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.milestone.CombinationView;
import cn.talsarel.neorecord.milestone.DetailSTActivity;
import cn.talsarel.neorecord.milestone.ElasticScrollView;
import cn.talsarel.neorecord.milestone.InitView;
import cn.talsarel.neorecord.net.WeiboWrapper;
import cn.talsarel.yiqian.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The milestones, the second tab, and their detail screen (issue 8). */
@RunWith(RobolectricTestRunner.class)
public class MilestoneTest {

	static final String[] PRESETS = { "宝宝百天", "第一个生日", "第一次爬", "第一次说话", "第一次走路", "自定义" };

	/** The presets as MainTabActivity's first run inserts them. */
	static void presets() {
		for (int i = 0; i < PRESETS.length; i++) {
			ContentValues v = new ContentValues();
			v.put("user_id", 1);
			v.put("mark_title", PRESETS[i]);
			v.put("record_time", (long) (i + 1));
			v.put("type", "marker");
			v.put("init_marker", "init");
			app().getContentResolver().insert(DBContentprovider.URI_RECORD, v);
		}
	}

	static long milestone(String title, long time, String content) {
		long id = insert("marker", time, content, null, -1);
		set(DBContentprovider.URI_RECORD, "_id=" + id, "mark_title", title);
		return id;
	}

	static MileStoneActivity start() throws InterruptedException {
		MileStoneActivity a = Robolectric.buildActivity(MileStoneActivity.class).setup().get();
		settle();
		return a;
	}

	/** ElasticScrollView: root frame > content (header, columns frame) > left and right column. */
	static ViewGroup content(MileStoneActivity a) {
		return (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.scrollview1)).getChildAt(0)).getChildAt(0);
	}

	static LinearLayout column(MileStoneActivity a, int side) {
		return (LinearLayout) ((ViewGroup) content(a).getChildAt(1)).getChildAt(side);
	}

	/** The shown tile of a milestone view (its left or right RecordView). */
	static View tile(View v) {
		ViewGroup g = (ViewGroup) v;
		return g.getChildAt(0).getVisibility() == View.VISIBLE ? g.getChildAt(0) : g.getChildAt(1);
	}

	/** A column, top to bottom: "title" of a milestone, "+title" of a preset tile. */
	static List<String> titles(MileStoneActivity a, int side) {
		List<String> t = new ArrayList<String>();
		LinearLayout c = column(a, side);
		for (int i = 0; i < c.getChildCount(); i++) {
			View v = tile(c.getChildAt(i));
			t.add(c.getChildAt(i) instanceof InitView ? "+" + ((TextView) v.findViewById(R.id.firstTime)).getText()
					: ((TextView) v.findViewById(R.id.text_title)).getText().toString());
		}
		return t;
	}

	static View find(MileStoneActivity a, String title) {
		for (int side = 0; side < 2; side++) {
			int i = titles(a, side).indexOf(title);
			if (i >= 0) {
				return column(a, side).getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void listPutsMilestonesInTwoColumnsWithPresetTilesAndRebuildsOnBroadcast() throws Exception {
		noSeeds();
		presets();
		app().getContentResolver().delete(DBContentprovider.URI_RECORD, "mark_title='宝宝百天'", null);
		milestone("宝宝百天", T0, "一百天了");
		milestone("会翻身", T0 + DAY, null);
		MileStoneActivity a = start();
		// newest first: position 0 on the right, 1 on the left, ... each placed on top of its column
		assertEquals(List.of("+第一次爬", "+第一次走路", "宝宝百天"), titles(a, 0));
		assertEquals(List.of("+第一个生日", "+第一次说话", "+自定义", "会翻身"), titles(a, 1));
		assertTrue(find(a, "宝宝百天") instanceof CombinationView);

		milestone("会走", T0 + 2 * DAY, "走了");
		a.sendBroadcast(new Intent("cn.talsarel.neorecord.UpdateMarker.Receiver"));
		settle();
		// the presets once shown sort before every milestone
		assertEquals(List.of("宝宝百天", "会走", "+第一次爬", "+第一次走路"), titles(a, 0));
		assertEquals(List.of("会翻身", "+第一个生日", "+第一次说话", "+自定义"), titles(a, 1));
	}

	@Test
	public void elevenAPageAndAPullLoadsTheNextAndClosesTheHeaderWhenLoaded() throws Exception {
		noSeeds();
		for (int i = 0; i < 14; i++) {
			milestone("m" + i, T0 + i * 1000, "c" + i);
		}
		MileStoneActivity a = start();
		assertEquals(11, titles(a, 0).size() + titles(a, 1).size());
		assertEquals("m13", titles(a, 1).get(5));
		ElasticScrollView scroll = (ElasticScrollView) a.findViewById(R.id.scrollview1);
		TextView header = (TextView) content(a).getChildAt(0);
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 100, 400, 0));
		assertEquals("松开加载更多", header.getText().toString());
		scroll.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 100, 400, 0));
		assertTrue(header.getLayoutParams().height > 0);
		settle();
		assertEquals(0, header.getLayoutParams().height);
		assertEquals(14, titles(a, 0).size() + titles(a, 1).size());
		// the next page continues the positions: m2 is position 11, on the left, on top
		assertEquals(List.of("m0", "m2"), titles(a, 0).subList(0, 2));
		assertEquals("m1", titles(a, 1).get(0));
	}

	@Test
	public void dateToastsShowOnceEach() throws Exception {
		SharedPreferences prefs = app().getSharedPreferences("milsStone", 0);
		set(DBContentprovider.URI_CHILDREN, null, "birthday", String.valueOf(System.currentTimeMillis() - 100 * DAY - DAY / 2));
		start();
		assertTrue(ShadowToast.showedToast("宝宝出生100天啦！为宝宝新建里程碑吧！"));
		assertEquals(1, prefs.getInt("hunderDay", 0));
		ShadowToast.reset();
		start();
		assertEquals(0, ShadowToast.shownToastCount());

		Calendar birth = Calendar.getInstance();
		birth.add(Calendar.YEAR, -4);
		set(DBContentprovider.URI_CHILDREN, null, "birthday", String.valueOf(birth.getTimeInMillis()));
		start();
		assertTrue(ShadowToast.showedToast("宝宝生日快乐！给宝宝新建里程碑吧！"));
		assertEquals(1, prefs.getInt("birthDay", 0));
		ShadowToast.reset();
		start();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void addFromTheTitleBarOrAPresetTileAndOpenTheDetail() throws Exception {
		noSeeds();
		presets();
		long id = milestone("会翻身", T0, "翻过来了");
		MileStoneActivity a = start();
		a.findViewById(R.id.btn_right).performClick();
		Intent add = shadowOf(a).getNextStartedActivity();
		assertEquals(NewNoteActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(1, add.getIntExtra("type", 0));
		tile(find(a, "+第一次爬")).findViewById(R.id.imgButton).performClick();
		Intent preset = shadowOf(a).getNextStartedActivity();
		assertEquals(1, preset.getIntExtra("type", 0));
		assertEquals("第一次爬", preset.getCharSequenceExtra("marker_title").toString());

		tile(find(a, "会翻身")).performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(DetailSTActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(id, detail.getIntExtra("preId", 0));
		assertEquals("会翻身", detail.getStringExtra("title"));
	}

	@Test
	public void deletingAMilestoneBringsItsPresetBack() throws Exception {
		noSeeds();
		presets();
		app().getContentResolver().delete(DBContentprovider.URI_RECORD, "mark_title='第一次爬'", null);
		long crawl = milestone("第一次爬", T0, "爬了");
		long own = milestone("会翻身", T0 + DAY, "翻过来了");
		MileStoneActivity a = start();
		tile(find(a, "第一次爬")).performLongClick();
		assertEquals(R.drawable.topbar_btn_icon_ok, shadowOf(a.btn_right.getDrawable()).getCreatedFromResId());
		View crawlTile = tile(find(a, "第一次爬")), ownTile = tile(find(a, "会翻身"));
		View deleteCrawl = crawlTile.findViewById(R.id.l_btn_delete).getVisibility() == View.VISIBLE
				? crawlTile.findViewById(R.id.l_btn_delete) : crawlTile.findViewById(R.id.r_btn_delete);
		View deleteOwn = ownTile.findViewById(R.id.l_btn_delete).getVisibility() == View.VISIBLE
				? ownTile.findViewById(R.id.l_btn_delete) : ownTile.findViewById(R.id.r_btn_delete);
		assertEquals(View.VISIBLE, deleteOwn.getVisibility());
		deleteCrawl.performClick();
		deleteOwn.performClick();
		assertEquals(View.GONE, find(a, "第一次爬").getVisibility());
		assertTrue(ids("_id IN (" + crawl + "," + own + ")").isEmpty());
		assertEquals(1, ids("mark_title='第一次爬' AND init_marker='init' AND type='marker'").size());
		assertTrue(ids("mark_title='会翻身'").isEmpty());
		// the title bar's OK ends the delete mode and shows the preset again
		a.btn_right.performClick();
		settle();
		assertTrue(find(a, "+第一次爬") instanceof InitView);
		assertNull(find(a, "会翻身"));
		assertEquals(R.drawable.topbar_btn_icon_add, shadowOf(a.btn_right.getDrawable()).getCreatedFromResId());
	}

	static DetailSTActivity detail(long id, String title) throws InterruptedException {
		Intent in = new Intent(app(), DetailSTActivity.class).putExtra("preId", (int) id).putExtra("sound_mark", true)
				.putExtra("title", title);
		DetailSTActivity d = Robolectric.buildActivity(DetailSTActivity.class, in).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	@Test
	public void detailShowsTitleTextAndPicturePagesAndEdits() throws Exception {
		long id = milestone("第一次走路", T0, "走了三步");
		file(id, "img", "/none/a.jpg");
		file(id, "img", "/none/b.jpg");
		DetailSTActivity d = detail(id, "第一次走路");
		ViewPager pager = (ViewPager) d.findViewById(R.id.viewPager);
		assertEquals(4, pager.getAdapter().getCount());
		View first = pager.findViewById(R.id.layout1);
		assertEquals("第一次走路", ((TextView) first.findViewById(R.id.title)).getText().toString());
		assertEquals(new java.text.SimpleDateFormat("yyyy.MM.dd").format(T0), ((TextView) first.findViewById(R.id.time)).getText().toString());
		assertEquals("走了三步", ((TextView) pager.findViewById(R.id.layout2).findViewById(R.id.content)).getText().toString());
		assertEquals(View.GONE, pager.findViewById(R.id.layout2).findViewById(R.id.ly_audio).getVisibility());
		// a tap on a page shows the title bar, whose buttons edit and go back
		first.performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.title_bar).getVisibility());
		d.findViewById(R.id.btn_right).performClick();
		Intent edit = shadowOf(d).getNextStartedActivity();
		assertEquals(NewNoteActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(3, edit.getIntExtra("type", 0));
		assertEquals(id, edit.getLongExtra("record_id", 0));
		assertEquals("第一次走路", edit.getCharSequenceExtra("preTitle").toString());
		d.findViewById(R.id.btn_left).performClick();
		assertTrue(d.isFinishing());
	}

	@Test
	public void detailPlaysTheSoundWithItsTimer() throws Exception {
		File clip = File.createTempFile("clip", ".mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		long id = milestone("第一次说话", T0, null);
		file(id, "sound", clip.getPath());
		DetailSTActivity d = detail(id, "第一次说话");
		View page = ((ViewPager) d.findViewById(R.id.viewPager)).findViewById(R.id.layout2);
		TextView time = (TextView) page.findViewById(R.id.text_sound_time);
		until(() -> "01:00".contentEquals(time.getText()));
		ImageView play = (ImageView) page.findViewById(R.id.img_play_sound);
		play.performClick();
		assertEquals(R.drawable.btn_record_stop, shadowOf(play.getDrawable()).getCreatedFromResId());
		until(() -> time.getText().toString().matches("00:[0-5]\\d") && !"00:00".contentEquals(time.getText()));
		assertTrue(time.getText().toString(), time.getText().toString().matches("00:[0-5]\\d"));
		play.performClick();
		assertEquals("01:00", time.getText().toString());
		assertEquals(R.drawable.btn_record_play, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void detailSharesThroughTheStandInsAndNeverSharesNull() throws Exception {
		long id = milestone("宝宝百天", T0, null);
		DetailSTActivity d = detail(id, "宝宝百天");
		d.findViewById(R.id.sina_btn).performClick();
		yes();
		assertEquals("绑定新浪微博失败", ShadowToast.getTextOfLatestToast());
		d.findViewById(R.id.qq_btn).performClick();
		yes();
		assertEquals("com.tencent.tauth.TAuthView", shadowOf(d).getNextStartedActivity().getComponent().getClassName());

		// bound to Sina, the text handed to the share task is the title alone
		app().getSharedPreferences("NeoBaby", 0).edit().putString("weibo_token", "token").commit();
		ReflectionHelpers.setStaticField(WeiboWrapper.class, "sInstance", null);
		List<Runnable> tasks = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		try {
			d.findViewById(R.id.sina_btn).performClick();
			Object task = ReflectionHelpers.getField(tasks.get(0), "this$0");
			Object[] shared = ReflectionHelpers.getField(ReflectionHelpers.getField(task, "mWorker"), "mParams");
			assertEquals("宝宝百天", shared[0]);
		} finally {
			ShadowPausedAsyncTask.overrideExecutor(null);
			ReflectionHelpers.setStaticField(WeiboWrapper.class, "sInstance", null);
		}
	}

	@Test
	public void backTwiceExits() throws Exception {
		RecordTimelineTest.backTwiceExits(start());
	}
}
