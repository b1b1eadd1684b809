package cn.talsarel.neorecord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.talsarel.neorecord.beans.Seal;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.powerpoint.ShowViews;
import cn.talsarel.neorecord.powerpoint.SlideshowSettingActivity;
import cn.talsarel.neorecord.processors.UserInfoProcessor;
import cn.talsarel.neorecord.service.NetService;

import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The record timeline, the first tab (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class RecordTimelineTest {

	static final long T0 = 1700000000000L, DAY = 86400000L;
	static final String UPDATE = "cn.talsarel.neorecord.UpdateRecords.Receiver";

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper (and its clock) until cond holds, at most three seconds. */
	static void until(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 3000;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the row threads (seal, partner measure) post their results. */
	static void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 150;
		until(() -> System.currentTimeMillis() > end);
	}

	static long insert(String type, long time, String content, Integer value, long serverId) {
		ContentValues v = new ContentValues();
		v.put("user_id", 1);
		v.put("child_id", 1);
		v.put("type", type);
		v.put("record_time", time);
		v.put("content", content);
		if (value != null) {
			v.put("value", value);
			v.put("seal", "height");
			v.put("server_side_id", serverId);
		}
		return Long.parseLong(app().getContentResolver().insert(DBContentprovider.URI_RECORD, v).getLastPathSegment());
	}

	static long record(long time, String content) {
		return insert("record", time, content, null, -1);
	}

	static long measure(String type, long time, int value) {
		return insert(type, time, null, value, -1);
	}

	static void file(long recordId, String type, String path) {
		ContentValues v = new ContentValues();
		v.put("record_id", recordId);
		v.put("type", type);
		v.put("file_path", path);
		app().getContentResolver().insert(DBContentprovider.URI_FILE, v);
	}

	static void set(android.net.Uri uri, String where, String... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			v.put(kv[i], kv[i + 1]);
		}
		app().getContentResolver().update(uri, v, where, null);
	}

	/** The first-run records of a new database, out of the way. */
	static void noSeeds() {
		app().getContentResolver().delete(DBContentprovider.URI_RECORD, null, null);
	}

	static RecordActivity start() throws InterruptedException {
		RecordActivity a = Robolectric.buildActivity(RecordActivity.class).setup().get();
		until(() -> list(a).getCount() > 2);
		settle();
		return a;
	}

	static ListView list(RecordActivity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	/** The rows on screen, as record ids (-1 for the list's own header and footer). */
	static List<Long> shown(RecordActivity a) {
		List<Long> ids = new ArrayList<Long>();
		ListView l = list(a);
		for (int i = 0; i < l.getChildCount(); i++) {
			View note = l.getChildAt(i).findViewById(R.id.fl_seal_note);
			if (note != null) {
				ids.add((Long) note.getTag());
			}
		}
		return ids;
	}

	static View row(RecordActivity a, long id) {
		ListView l = list(a);
		for (int i = 0; i < l.getChildCount(); i++) {
			View note = l.getChildAt(i).findViewById(R.id.fl_seal_note);
			if (note != null && Long.valueOf(id).equals(note.getTag())) {
				return l.getChildAt(i);
			}
		}
		return null;
	}

	static String text(View v, int id) {
		View t = v.findViewById(id);
		return t.getVisibility() == View.VISIBLE && ((View) t.getParent()).getVisibility() == View.VISIBLE
				? ((TextView) t).getText().toString() : null;
	}

	/** Opens the row's menu and taps one of its buttons. */
	static void menu(View row, int button) {
		View content = row.findViewById(R.id.text_content);
		(content.getVisibility() == View.VISIBLE ? content : row.findViewById(R.id.ly_weight_height)).performClick();
		row.findViewById(R.id.ly_menu_btns).findViewById(button).performClick();
	}

	static void yes() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> ids(String where) {
		List<String> ids = new ArrayList<String>();
		Cursor c = app().getContentResolver().query(DBContentprovider.URI_RECORD, new String[] { "_id" }, where, null, "_id");
		while (c.moveToNext()) {
			ids.add(c.getString(0));
		}
		c.close();
		return ids;
	}

	static void backTwiceExits(android.app.Activity a) {
		org.robolectric.util.ReflectionHelpers.setStaticField(a.getClass(), "isExit", false);
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出登录", ShadowToast.getTextOfLatestToast());
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission p) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			fail("the second back stays in the app");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(old);
		}
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void listShowsDaysAndMeasurePairsWithTheChildAndReloadsOnBroadcast() throws Exception {
		noSeeds();
		set(DBContentprovider.URI_CHILDREN, null, "neck_name", "豆豆", "sex", "1");
		long late = record(T0 + 3000, "晚上"), early = record(T0 + 2000, "早上");
		long h = measure("height", T0, 1234), w = measure("weight", T0, 125);
		long lone = measure("weight", T0 - DAY, 130);
		RecordActivity a = start();
		assertEquals("豆豆", ((TextView) a.findViewById(R.id.text_name)).getText().toString());
		assertEquals(R.drawable.slideshow_namebtn_icon_boy,
				shadowOf(((ImageView) a.findViewById(R.id.gender)).getDrawable()).getCreatedFromResId());
		List<Long> rows = shown(a);
		assertEquals(4, rows.size());
		assertEquals(List.of(late, early), rows.subList(0, 2));
		// one day, one date heading
		java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy.MM.dd");
		assertEquals(day.format(T0), text(row(a, late), R.id.text_section));
		assertNull(text(row(a, early), R.id.text_section));
		// a height and a weight of the same moment share a row
		View pair = row(a, rows.get(2));
		assertTrue(rows.get(2) == h || rows.get(2) == w);
		until(() -> text(pair, R.id.txt_height) != null && text(pair, R.id.txt_weight) != null);
		assertEquals("123", text(pair, R.id.txt_height));
		assertEquals("12.5", text(pair, R.id.txt_weight));
		View single = row(a, lone);
		assertEquals(day.format(T0 - DAY), text(single, R.id.text_section));
		assertEquals("13.0", text(single, R.id.txt_weight));
		assertNull(text(single, R.id.txt_height));

		long added = record(T0 + 4000, "新的");
		a.sendBroadcast(new Intent(UPDATE));
		until(() -> row(a, added) != null);
		assertEquals(added, (long) shown(a).get(0));
	}

	@Test
	public void tenRowsAtATimeAndMoreWhenTheLastRowShows() throws Exception {
		noSeeds();
		for (int i = 0; i < 15; i++) {
			record(T0 - i * 60000, "r" + i);
		}
		RecordActivity a = start();
		ListView l = list(a);
		assertEquals(10 + 2, l.getCount());
		// a finger's scroll, a little at a time
		for (int i = 0; i < 100 && l.getCount() == 12; i++) {
			l.scrollListBy(40);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(5);
		}
		assertEquals(15 + 2, l.getCount());
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void filtersShowPicturesSoundsASealOrASearch() throws Exception {
		noSeeds();
		long pic = record(T0, "有照片"), sound = record(T0 + 1000, "有声音"), kiss = record(T0 + 2000, "亲亲");
		long plain = record(T0 + 3000, "什么都没有");
		long mark = insert("marker", T0 + 4000, "里程碑照片", null, -1);
		measure("height", T0 + 5000, 800);
		set(DBContentprovider.URI_RECORD, "_id=" + kiss, "seal", "kiss");
		file(pic, "img", "/none/a.jpg");
		file(mark, "img", "/none/b.jpg");
		file(sound, "sound", "/none/a.mp3");
		RecordActivity a = start();
		assertEquals(5, shown(a).size());
		// the bar shows when the list is pulled down
		ListView l = list(a);
		l.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		l.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
		assertEquals(View.VISIBLE, a.findViewById(R.id.fl_rb_with_line).getVisibility());

		a.findViewById(R.id.rb_pic).performClick();
		until(() -> shown(a).size() == 1);
		assertEquals(List.of(pic), shown(a));
		a.findViewById(R.id.rb_audio).performClick();
		until(() -> shown(a).contains(sound));
		assertEquals(List.of(sound), shown(a));

		// the seals in use: kiss, height, and happy for the records without one
		a.findViewById(R.id.rb_seal).performClick();
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) a.findViewById(R.id.vpager_seal);
		until(() -> pager.getChildCount() > 0 && ((GridView) pager.getChildAt(0)).getChildCount() > 0);
		GridView seals = (GridView) pager.getChildAt(0);
		List<Object> offered = new ArrayList<Object>();
		for (int i = 0; i < seals.getAdapter().getCount(); i++) {
			offered.add(seals.getAdapter().getItem(i));
		}
		assertEquals(3, offered.size());
		assertTrue(offered.containsAll(List.of(Seal.kiss, Seal.happy, Seal.height)));
		int happy = offered.indexOf(Seal.happy);
		seals.performItemClick(seals.getChildAt(happy), happy, happy);
		until(() -> shown(a).size() == 3);
		assertEquals(List.of(plain, sound, pic), shown(a));
		assertEquals(View.GONE, a.findViewById(R.id.bottom_seal_panal).getVisibility());

		a.findViewById(R.id.rb_search).performClick();
		EditText edit = (EditText) a.findViewById(android.R.id.edit);
		edit.setText("声音");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		until(() -> shown(a).size() == 1);
		assertEquals(List.of(sound), shown(a));

		a.findViewById(R.id.rb_all).performClick();
		until(() -> shown(a).size() == 5);
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void rowMenuEditsTurnsIntoAMilestoneAndSharesThroughTheStandIns() throws Exception {
		noSeeds();
		long r = record(T0, "第一次笑");
		RecordActivity a = start();
		View row = row(a, r);
		menu(row, R.id.ib_alert);
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(NewNoteActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(4, edit.getIntExtra("type", 0));
		assertEquals(r, edit.getLongExtra("record_id", 0));
		row.findViewById(R.id.ib_seal).performClick();
		Intent marker = shadowOf(a).getNextStartedActivity();
		assertEquals(3, marker.getIntExtra("type", 0));
		assertEquals(r, marker.getLongExtra("record_id", 0));

		row.findViewById(R.id.ib_sina_weibo).performClick();
		yes();
		assertEquals("绑定新浪微博失败", ShadowToast.getTextOfLatestToast());
		row.findViewById(R.id.ib_tx_weibo).performClick();
		yes();
		assertEquals("com.tencent.tauth.TAuthView", shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	static String http(String method, String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
			return s.hasNext() ? s.next() : "";
		}
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void deletingAMeasureRowTakesThePairFromTheChildAndTheServer() throws Exception {
		TestBackend.get();
		assertEquals(200, new UserInfoProcessor(app()).registerUser("timeline@test.cn", "secret1"));
		android.content.SharedPreferences p = app().getSharedPreferences("NeoBaby", 0);
		String measures = cn.talsarel.utils.Config.rootPath + "/filter/users/" + p.getLong("user-server-id", 0) + "/childs/"
				+ p.getLong("child-server-id", 0) + "/%s?tocken=" + p.getString("tocken", "");
		String sh = http("POST", String.format(measures, "heights"), "value=123.4&recordTime=" + T0);
		String sw = http("POST", String.format(measures, "weights"), "value=12.5&recordTime=" + T0);
		noSeeds();
		long h = insert("height", T0, null, 1234, Long.parseLong(sh));
		long w = insert("weight", T0, null, 125, Long.parseLong(sw));
		measure("height", T0 - DAY, 1000);
		measure("weight", T0 - DAY, 110);
		set(DBContentprovider.URI_CHILDREN, null, "curheight", "1234", "curweight", "125");
		RecordActivity a = start();
		menu(row(a, row(a, h) != null ? h : w), R.id.ib_delete);
		yes();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertTrue(ids("_id IN (" + h + "," + w + ")").isEmpty());
		Cursor c = app().getContentResolver().query(DBContentprovider.URI_CHILDREN, new String[] { "curheight", "curweight" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(1000, c.getInt(0));
		assertEquals(110, c.getInt(1));
		c.close();
		assertEquals("[]", http("GET", String.format(measures, "heights") + "&lastTime=0", null));
		assertEquals("[]", http("GET", String.format(measures, "weights") + "&lastTime=0", null));
		until(() -> shown(a).size() == 1);
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void aRecycledRowDropsThePartnerOfTheMeasureItShowedBefore() throws Exception {
		noSeeds();
		long h = measure("height", T0, 1234), w = measure("weight", T0, 125);
		RecordActivity a = start();
		// the pair row's menu was open, so its buttons carry the partner's id
		View pv = row(a, shown(a).get(0)); pv.findViewById(R.id.ly_weight_height).performClick();
		System.out.println("DBG1 " + pv + " " + pv.findViewById(R.id.ib_delete).getTag(R.id.ly_weight_height));
		long r = record(T0 + 5000, "新记录");
		a.sendBroadcast(new Intent(UPDATE));
		until(() -> row(a, r) != null);
		settle();
		// the new record takes the row view that showed the pair
		System.out.println("DBG2 " + row(a, r) + " " + row(a, r).findViewById(R.id.ib_delete).getTag(R.id.ly_weight_height));
		menu(row(a, r), R.id.ib_delete);
		System.out.println("DBG3 " + row(a, r).findViewById(R.id.ib_delete).getTag(R.id.ly_weight_height));
		yes();
		assertEquals(List.of(String.valueOf(h), String.valueOf(w)), ids(null));
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void aVoiceClipPlaysWithItsTimer() throws Exception {
		noSeeds();
		File clip = File.createTempFile("clip", ".mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		long r = record(T0, "听");
		file(r, "sound", clip.getPath());
		RecordActivity a = start();
		View row = row(a, r);
		TextView time = (TextView) row.findViewById(R.id.text_sound_time);
		until(() -> "01:00".equals(time.getText().toString()));
		ImageView play = (ImageView) row.findViewById(R.id.img_play_sound);
		play.performClick();
		assertEquals(R.drawable.btn_record_stop, shadowOf(play.getDrawable()).getCreatedFromResId());
		// the timer counts the seconds played
		until(() -> time.getText().toString().matches("00:[0-5]\\d") && !"00:00".contentEquals(time.getText()));
		assertTrue(time.getText().toString(), time.getText().toString().matches("00:[0-5]\\d") && !"00:00".contentEquals(time.getText()));
		play.performClick();
		assertEquals(R.drawable.btn_record_play, shadowOf(play.getDrawable()).getCreatedFromResId());
		until(() -> "01:00".equals(time.getText().toString()));
		assertEquals("01:00", time.getText().toString());
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void headerAndThumbnailOpenTheirScreens() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(Utils.getPowerpointPhotosImageDir());
		dir.mkdirs();
		File slide = new File(dir, "s.jpg");
		try (FileOutputStream out = new FileOutputStream(slide)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		noSeeds();
		long r = record(T0, "照片");
		file(r, "img", slide.getPath());
		NetService s = Robolectric.buildService(NetService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), NetService.class), s.onBind(null));
		app().getSharedPreferences("NeoBaby", 0).edit().putBoolean("test_data_inited", true).commit();
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		ActivityController<RecordActivity> tab = Robolectric.buildActivity(RecordActivity.class);
		shadowOf(tab.get()).setParent(main);
		RecordActivity a = tab.setup().get();
		until(() -> row(a, r) != null && row(a, r).findViewById(R.id.img_pic_one).getVisibility() == View.VISIBLE);

		ShowViews show = (ShowViews) a.findViewById(R.id.showViews);
		assertEquals(List.of(slide.getPath()), show.getList_Path());
		assertFalse(show.isTaskCanceled());
		a.findViewById(R.id.grouplayout).performClick();
		assertEquals(SlideshowSettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.setting_btn).performClick();
		assertEquals(BabyinfoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		row(a, r).findViewById(R.id.img_pic_one).performClick();
		Intent gallery = shadowOf(main).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals(r, gallery.getLongExtra("record_id", 0));
		assertEquals(2, gallery.getByteExtra("start_type", (byte) 0));
		tab.pause().stop();
	}

	@Test
	public void backTwiceExits() throws Exception {
		backTwiceExits(start());
	}
}
