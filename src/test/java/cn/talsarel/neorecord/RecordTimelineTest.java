/*
 * Robolectric tests that drive RecordActivity, the record timeline, against the app's own content
 * provider. The helpers write records, measures and files through the ContentResolver as user 1,
 * then start the activity. They advance the main looper in small steps until background loads have
 * posted. Rows on screen are found by the record id kept as the tag of each row's fl_seal_note
 * view. The network tests first register a user on TestBackend and then read the ids and token the
 * app saved in its "NeoBaby" preferences.
 */
package cn.talsarel.neorecord;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import cn.talsarel.neorecord.beans.Seal;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.powerpoint.*;
import cn.talsarel.neorecord.processors.UserInfoProcessor;
import cn.talsarel.neorecord.service.NetService;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.io.*;
import java.net.*;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The record timeline, the first tab. Its helpers serve MilestoneTest too. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class RecordTimelineTest {

	/**
	 * T0 is the base record time in epoch milliseconds. DAY is 24 × 60 × 60 × 1000 ms, so a record
	 * at T0 - DAY lands in the day section before T0's.
	 */
	static final long T0 = 1700000000000L, DAY = 86400000L;
	static final android.net.Uri RECORDS = DBContentprovider.URI_RECORD;

	static Application app() { return RuntimeEnvironment.getApplication(); }

	/** Runs the main looper (and its clock) until cond holds, at most five seconds. */
	static void until(BooleanSupplier cond) throws InterruptedException {
		// The default wait is 5000 ms of wall-clock time.
		until(cond, 5000);
	}

	/**
	 * The budget is wall-clock time because background threads run in real time. Each pass moves
	 * the looper clock 20 ms and sleeps 5 ms so those threads can post. A timeout does not fail
	 * the test, so callers assert again afterwards.
	 */
	static void until(BooleanSupplier cond, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(5);
		}
		// This last idle runs whatever was posted after the final check of cond.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background loads and row threads post their results. */
	static void settle() throws InterruptedException {
		// The condition depends only on time, so the looper keeps running for a full 150 ms.
		long end = System.currentTimeMillis() + 150;
		until(() -> System.currentTimeMillis() > end);
	}

	/**
	 * Every value is stored as a string and a null stays null. For example values("type",
	 * "record", "record_time", 5) gives type "record" and record_time "5". An odd count of
	 * arguments throws on kv[i + 1].
	 */
	static ContentValues values(Object... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			v.put((String) kv[i], kv[i + 1] == null ? null : String.valueOf(kv[i + 1]));
		}
		return v;
	}

	/** A row of the user as the app writes it, of column and value pairs. */
	static long insert(android.net.Uri uri, Object... kv) {
		ContentValues v = values(kv);
		v.put("user_id", 1);
		// The provider returns the new row's uri, and its last path segment is the row id.
		return Long.parseLong(app().getContentResolver().insert(uri, v).getLastPathSegment());
	}

	static long record(long time, String content) { return insert(RECORDS, "type", "record", "record_time", time, "content", content); }

	/**
	 * Value is stored as the app stores it: the list shows height 1234 as "123" and weight 125 as
	 * "12.5". A serverId of -1 marks a measure that is not on the server.
	 */
	static long measure(String type, long time, int value, long serverId) {
		return insert(RECORDS, "type", type, "record_time", time, "value", value, "seal", "height", "child_id", 1, "server_side_id", serverId);
	}

	/**
	 * Links a picture ("img") or sound ("sound") file to its record through record_id.
	 */
	static void file(long recordId, String type, String path) {
		app().getContentResolver().insert(DBContentprovider.URI_FILE, values("record_id", recordId, "type", type, "file_path", path));
	}

	/**
	 * A null where updates every row, which the tests use on the single child row.
	 */
	static void set(android.net.Uri uri, String where, Object... kv) { app().getContentResolver().update(uri, values(kv), where, null); }

	/** Puts the first-run records of a new database out of the way. */
	static void noSeeds() { app().getContentResolver().delete(RECORDS, null, null); }

	/**
	 * Ids come back as strings in _id order, so the result is stable for list comparisons.
	 */
	static List<String> ids(String where) {
		List<String> ids = new ArrayList<String>();
		Cursor c = app().getContentResolver().query(RECORDS, new String[] { "_id" }, where, null, "_id");
		while (c.moveToNext()) {
			ids.add(c.getString(0));
		}
		c.close();
		return ids;
	}

	static void yes() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets whatever the button's handler posted run before the caller checks toasts or
		// rows.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Takes the next started intent off the queue, so the next call sees the one after it.
	 */
	static String started(Activity a) { return shadowOf(a).getNextStartedActivity().getComponent().getClassName(); }

	/**
	 * The list count includes two items besides records (a page of ten reads 10 + 2), so a count
	 * above 2 means at least one record row has loaded.
	 */
	static RecordActivity start() throws InterruptedException {
		RecordActivity a = Robolectric.buildActivity(RecordActivity.class).setup().get();
		until(() -> list(a).getCount() > 2);
		settle();
		return a;
	}

	static ListView list(RecordActivity a) { return (ListView) a.findViewById(android.R.id.list); }

	/** The record id of each row on screen, top to bottom, with the row views in rows. */
	static List<Long> shown(RecordActivity a, List<View> rows) {
		// Only child views holding fl_seal_note are record rows. Because children are the views on
		// screen, records scrolled out of view are not listed.
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; i < list(a).getChildCount(); i++) {
			View note = list(a).getChildAt(i).findViewById(R.id.fl_seal_note);
			if (note != null) {
				ids.add((Long) note.getTag());
				rows.add(list(a).getChildAt(i));
			}
		}
		return ids;
	}

	static List<Long> shown(RecordActivity a) { return shown(a, new ArrayList<View>()); }

	static View row(RecordActivity a, long id) {
		List<View> rows = new ArrayList<View>();
		// The second call to shown only finds the index, since both calls walk the children in the
		// same order.
		return shown(a, rows).contains(id) ? rows.get(shown(a).indexOf(id)) : null;
	}

	/** A text as the row shows it, null when it or its box is hidden. */
	static String text(View row, int id) {
		View t = row.findViewById(id);
		// A text counts as shown only if both the view and its direct parent are visible. Views
		// further up are not checked.
		return t.getVisibility() == View.VISIBLE && ((View) t.getParent()).getVisibility() == View.VISIBLE
				? ((TextView) t).getText().toString() : null;
	}

	/** Opens the row's menu (a tap on its text or measure) and taps one of its buttons. */
	static void menu(View row, int button) {
		// A measure row hides text_content, so the tap goes to its height and weight box instead.
		View content = row.findViewById(R.id.text_content);
		(content.getVisibility() == View.VISIBLE ? content : row.findViewById(R.id.ly_weight_height)).performClick();
		row.findViewById(button).performClick();
	}

	/** Presses back; true when the app left through System.exit, which is caught here. */
	static boolean backExits(Activity a) {
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(java.security.Permission p) {}
			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			return false;
		} catch (SecurityException e) {
			// The app must exit with status 0.
			assertEquals("exit 0", e.getMessage());
			return true;
		} finally {
			System.setSecurityManager(old);
		}
	}

	/** The first back press warns; the second leaves the app. */
	static void backTwiceExits(Activity a) {
		// isExit is static, so it is reset here so that the first press always warns, whatever
		// earlier tests did.
		ReflectionHelpers.setStaticField(a.getClass(), "isExit", false);
		assertFalse(backExits(a));
		assertEquals("再按一次退出登录", ShadowToast.getTextOfLatestToast());
		assertTrue("the second back stays in the app", backExits(a));
	}

	@Test
	public void listShowsDaysAndMeasurePairsWithTheChildAndReloadsOnBroadcast() throws Exception {
		// With the first-run records gone, the only rows are the ones inserted here.
		noSeeds();
		set(DBContentprovider.URI_CHILDREN, null, "neck_name", "豆豆", "sex", "1");
		// The later record is inserted first, so the order checked below comes from record_time,
		// not from insertion.
		long late = record(T0 + 3000, "晚上"), early = record(T0 + 2000, "早上");
		long h = measure("height", T0, 1234, -1), w = measure("weight", T0, 125, -1), lone = measure("weight", T0 - DAY, 130, -1);
		RecordActivity a = start();
		assertEquals("豆豆", ((TextView) a.findViewById(R.id.text_name)).getText().toString());
		assertEquals(R.drawable.slideshow_namebtn_icon_boy, shadowOf(((ImageView) a.findViewById(R.id.gender)).getDrawable()).getCreatedFromResId());
		List<Long> ids = shown(a);
		// Four rows: late and early, one row for the height and weight at T0, and the lone weight
		// a day earlier.
		assertEquals(4, ids.size());
		assertEquals(List.of(late, early), ids.subList(0, 2));
		// the first row of a day shows its date
		SimpleDateFormat day = new SimpleDateFormat("yyyy.MM.dd");
		assertEquals(day.format(T0), text(row(a, late), R.id.text_section));
		assertNull(text(row(a, early), R.id.text_section));
		// a height and a weight of the same moment share a row
		assertTrue(ids.get(2) == h || ids.get(2) == w);
		View pair = row(a, ids.get(2)), single = row(a, lone);
		// The measure texts are filled after the row is drawn, so the test waits for both.
		until(() -> text(pair, R.id.txt_height) != null && text(pair, R.id.txt_weight) != null);
		assertEquals(List.of("123", "12.5"), List.of(text(pair, R.id.txt_height), text(pair, R.id.txt_weight)));
		assertEquals(day.format(T0 - DAY), text(single, R.id.text_section));
		assertEquals("13.0", text(single, R.id.txt_weight));
		assertNull(text(single, R.id.txt_height));

		long added = record(T0 + 4000, "新的");
		// The broadcast makes the list reload, and the record it adds is the newest, so it comes
		// out on top.
		a.sendBroadcast(new Intent("cn.talsarel.neorecord.UpdateRecords.Receiver"));
		until(() -> row(a, added) != null);
		assertEquals(added, (long) shown(a).get(0));
	}

	@Test
	@Config(qualifiers = "h470dp")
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
	public void filtersShowPicturesSoundsASealOrASearch() throws Exception {
		noSeeds();
		long pic = record(T0, "有照片"), sound = record(T0 + 1000, "有声音"), kiss = record(T0 + 2000, "亲亲");
		// The marker row also has a picture file, yet only pic passes the picture filter.
		long plain = record(T0 + 3000, "什么都没有"), mark = insert(RECORDS, "type", "marker", "record_time", T0 + 4000);
		measure("height", T0 + 5000, 800, -1);
		set(RECORDS, "_id=" + kiss, "seal", "kiss");
		file(pic, "img", "/none/a.jpg");
		file(mark, "img", "/none/b.jpg");
		file(sound, "sound", "/none/a.mp3");
		RecordActivity a = start();
		// the bar shows when the list is pulled down
		list(a).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		list(a).onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
		assertEquals(View.VISIBLE, a.findViewById(R.id.fl_rb_with_line).getVisibility());

		a.findViewById(R.id.rb_pic).performClick();
		until(() -> shown(a).size() == 1);
		assertEquals(List.of(pic), shown(a));
		a.findViewById(R.id.rb_audio).performClick();
		until(() -> shown(a).contains(sound));
		assertEquals(List.of(sound), shown(a));

		// the seals in use: kiss, height, and happy for the records without one
		a.findViewById(R.id.rb_seal).performClick();
		ViewPager pager = (ViewPager) a.findViewById(R.id.vpager_seal);
		until(() -> pager.getChildCount() > 0 && ((GridView) pager.getChildAt(0)).getChildCount() > 0);
		GridView seals = (GridView) pager.getChildAt(0);
		Set<Object> offered = new HashSet<Object>();
		for (int i = 0; i < seals.getAdapter().getCount(); i++) {
			offered.add(seals.getAdapter().getItem(i));
		}
		// Happy is offered for the records that have no seal of their own, alongside the two seals
		// that are set.
		assertEquals(Set.of(Seal.kiss, Seal.happy, Seal.height), offered);
		int happy = 0;
		while (seals.getAdapter().getItem(happy) != Seal.happy) {
			happy++;
		}
		seals.performItemClick(seals.getChildAt(happy), happy, happy);
		until(() -> shown(a).size() == 3);
		// The happy filter leaves the three unsealed records, newest first.
		assertEquals(List.of(plain, sound, pic), shown(a));

		a.findViewById(R.id.rb_search).performClick();
		EditText edit = (EditText) a.findViewById(android.R.id.edit);
		edit.setText("声音");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		until(() -> shown(a).size() == 1);
		assertEquals(List.of(sound), shown(a));
		a.findViewById(R.id.rb_all).performClick();
		// The all filter brings back five of the six rows inserted.
		until(() -> shown(a).size() == 5);
		assertEquals(5, shown(a).size());
	}

	static String http(String method, String url, String form) throws Exception {
		// Sends the form as a UTF-8 body when there is one. It returns the response body, and
		// HttpURLConnection throws on an error status.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod(method);
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	@Test
	public void rowMenuEditsConvertsSharesAndDeletesAMeasurePairFromTheChildAndTheServer() throws Exception {
		TestBackend.get();
		// Registration must return 200; it stores the server ids and the token that the url below
		// is built from.
		assertEquals(200, new UserInfoProcessor(app()).registerUser("timeline@test.cn", "secret1"));
		SharedPreferences p = app().getSharedPreferences("NeoBaby", 0);
		String url = cn.talsarel.utils.Config.rootPath + "/filter/users/" + p.getLong("user-server-id", 0) + "/childs/"
				+ p.getLong("child-server-id", 0) + "/%s?tocken=" + p.getString("tocken", "");
		// Each POST returns the server id of the new measure, and the local pair at T0 is linked
		// to those ids.
		long sh = Long.parseLong(http("POST", String.format(url, "heights"), "value=123.4&recordTime=" + T0));
		long sw = Long.parseLong(http("POST", String.format(url, "weights"), "value=12.5&recordTime=" + T0));
		noSeeds();
		long h = measure("height", T0, 1234, sh), w = measure("weight", T0, 125, sw);
		// A local-only pair a day older is what the child's current values should fall back to.
		measure("height", T0 - DAY, 1000, -1);
		measure("weight", T0 - DAY, 110, -1);
		long r = record(T0 + 1000, "第一次笑");
		set(DBContentprovider.URI_CHILDREN, null, "curheight", 1234, "curweight", 125);
		RecordActivity a = start();
		View row = row(a, r);
		menu(row, R.id.ib_alert);
		Intent edit = shadowOf(a).getNextStartedActivity();
		// Edit opens NewNoteActivity with type 4 and the record id; the seal button below uses
		// type 3.
		assertEquals(List.of(NewNoteActivity.class.getName(), 4, r),
				List.of(edit.getComponent().getClassName(), edit.getIntExtra("type", 0), edit.getLongExtra("record_id", 0)));
		row.findViewById(R.id.ib_seal).performClick();
		Intent marker = shadowOf(a).getNextStartedActivity();
		assertEquals(List.of(3, r), List.of(marker.getIntExtra("type", 0), marker.getLongExtra("record_id", 0)));
		row.findViewById(R.id.ib_sina_weibo).performClick();
		yes();
		assertEquals("绑定新浪微博失败", ShadowToast.getTextOfLatestToast());
		row.findViewById(R.id.ib_tx_weibo).performClick();
		yes();
		assertEquals("com.tencent.tauth.TAuthView", started(a));

		// The text record at T0 + 1000 is the top row, so index 1 is the pair at T0.
		menu(row(a, shown(a).get(1)), R.id.ib_delete);
		yes();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		// Deleting the pair row removes both the height and the weight.
		assertTrue(ids("_id IN (" + h + "," + w + ")").isEmpty());
		// the child's current values fall back to the newest left
		Cursor c = app().getContentResolver().query(DBContentprovider.URI_CHILDREN, new String[] { "curheight||'/'||curweight" }, null, null, null);
		c.moveToFirst();
		assertEquals("1000/110", c.getString(0));
		c.close();
		// The server copies were deleted as well, so both lists come back empty.
		assertEquals("[]", http("GET", String.format(url, "heights"), null));
		assertEquals("[]", http("GET", String.format(url, "weights"), null));
	}

	@Test
	public void aRecycledRowDropsThePartnerOfTheMeasureItShowedBefore() throws Exception {
		noSeeds();
		long h = measure("height", T0, 1234, -1), w = measure("weight", T0, 125, -1), r = record(T0 - DAY, "旧记录");
		RecordActivity a = start();
		View pair = row(a, shown(a).get(0));
		// The tag set under ly_weight_height on text_content appears once the pair's partner is
		// bound, so the test waits for it.
		until(() -> pair.findViewById(R.id.text_content).getTag(R.id.ly_weight_height) != null);
		// its menu open, so the buttons carry the partner's id too
		pair.findViewById(R.id.ly_weight_height).performClick();
		// the list hands the pair's row view to the record below, as when the pair scrolls away
		View recycled = list(a).getAdapter().getView(2, pair, list(a));
		// Adapter position 2 is the older text record, which now uses the pair's old row view.
		assertEquals(r, recycled.findViewById(R.id.fl_seal_note).getTag());
		menu(recycled, R.id.ib_delete);
		yes();
		// Only the text record is gone; the pair's ids from the earlier binding were not deleted
		// with it.
		assertEquals(List.of(String.valueOf(h), String.valueOf(w)), ids(null));
	}

	static String post(String url, byte[] body) throws Exception {
		// Setting doOutput makes HttpURLConnection send a POST, carrying the raw body as it is.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(body);
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** The timeline as a tab of the main screen, which binds the service. */
	static ActivityController<RecordActivity> tab() {
		NetService s = Robolectric.buildService(NetService.class).create().get();
		// Robolectric binds nothing by itself, so the service's binder is registered for
		// bindService here.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), NetService.class), s.onBind(null));
		app().getSharedPreferences("NeoBaby", 0).edit().putBoolean("test_data_inited", true).commit();
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		ActivityController<RecordActivity> tab = Robolectric.buildActivity(RecordActivity.class);
		// The parent must be set before setup so that the tab finds the main screen while it
		// starts.
		shadowOf(tab.get()).setParent(main);
		return tab.setup();
	}

	/** A finger pulls the list down from its top and lets go. */
	static void pull(RecordActivity a) throws InterruptedException {
		// This is R.id.list, the pulled view, which is not the android.R.id.list used by list().
		View l = a.findViewById(R.id.list);
		until(() -> l.getScrollY() == 0); // the header of the last pull has closed
		l.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// Moves of 20 px from y 120 to y 900 drag the list well past its top before the finger
		// lifts.
		for (int y = 120; y <= 900; y += 20) {
			l.dispatchTouchEvent(MotionEvent.obtain(0, y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		l.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 100, 900, 0));
	}

	@Test
	public void aPullAtTheTopBringsTheRecordsThatAnotherPhoneSent() throws Exception {
		TestBackend.get();
		assertEquals(200, new UserInfoProcessor(app()).registerUser("pull@test.cn", "secret1"));
		SharedPreferences p = app().getSharedPreferences("NeoBaby", 0);
		String root = cn.talsarel.utils.Config.rootPath + "/filter/", token = "tocken=" + p.getString("tocken", "");
		String records = root + "users/" + p.getLong("user-server-id", 0) + "/records?" + token;
		// Records are posted as JSON, and the second response is its id, which the image is
		// attached to through ref-id.
		post(records, ("{\"content\":\"第一次走路\",\"record_time\":" + T0 + "}").getBytes("UTF-8"));
		String rid = post(records, ("{\"content\":\"照片\",\"record_time\":" + (T0 + 1000) + "}").getBytes("UTF-8"));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
		post(root + "images?ref-id=" + rid + "&" + token, jpeg.toByteArray());
		noSeeds();
		RecordActivity a = tab().get();
		settle();
		// With no local records, the timeline stays empty until a pull.
		assertEquals(List.of(), shown(a));

		pull(a);
		// Server work runs in real time, so the wait is up to 20 seconds.
		until(() -> shown(a).size() == 2 && "更新成功".equals(ShadowToast.getTextOfLatestToast()), 20000);
		List<Long> ids = shown(a);
		assertEquals(List.of("照片", "第一次走路"), List.of(text(row(a, ids.get(0)), R.id.text_content), text(row(a, ids.get(1)), R.id.text_content)));
		Cursor c = app().getContentResolver().query(DBContentprovider.URI_FILE, new String[] { "file_path" }, "record_id=" + ids.get(0), null, null);
		assertTrue(c.moveToFirst());
		// The downloaded file must hold exactly the bytes that were uploaded.
		assertArrayEquals(jpeg.toByteArray(), java.nio.file.Files.readAllBytes(new File(c.getString(0)).toPath()));
		c.close();
		until(() -> row(a, ids.get(0)).findViewById(R.id.img_pic_one).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, row(a, ids.get(0)).findViewById(R.id.img_pic_one).getVisibility());

		pull(a);
		until(() -> "已经获取全部了啦~".equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertEquals("已经获取全部了啦~", ShadowToast.getTextOfLatestToast());
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, a pull only shows the network-off toast, and the rows stay as
		// they were.
		shadowOf(cm).setActiveNetworkInfo(null);
		pull(a);
		until(() -> a.getString(R.string.s_net_disable).equals(ShadowToast.getTextOfLatestToast()), 20000);
		assertEquals(a.getString(R.string.s_net_disable), ShadowToast.getTextOfLatestToast());
		assertEquals(ids, shown(a));
	}

	/** A sound file the player knows to last a minute. */
	static String clip() throws IOException {
		String path = File.createTempFile("clip", ".mp3").getPath();
		// MediaInfo gives a duration of 60000 ms and no preparation delay, so the timer reads
		// 01:00.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
		return path;
	}

	/** Plays and stops the clip: the timer counts the seconds played, then shows the length again. */
	static void playAndStop(ImageView play, TextView time) throws InterruptedException {
		// The row shows the clip's length before playing.
		until(() -> "01:00".contentEquals(time.getText()));
		play.performClick();
		assertEquals(R.drawable.btn_record_stop, shadowOf(play.getDrawable()).getCreatedFromResId());
		// While playing, the timer shows the seconds played, from 00:01 to 00:59.
		until(() -> time.getText().toString().matches("00:[0-5]\\d") && !"00:00".contentEquals(time.getText()));
		assertTrue(time.getText().toString(), time.getText().toString().matches("00:[0-5]\\d"));
		play.performClick();
		assertEquals(R.drawable.btn_record_play, shadowOf(play.getDrawable()).getCreatedFromResId());
		until(() -> "01:00".contentEquals(time.getText()));
		assertEquals("01:00", time.getText().toString());
	}

	@Test
	public void voiceClipThumbnailSlideshowAndNameButton() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The slideshow reads pictures from the powerpoint photos dir, which needs the mounted
		// storage set above.
		File slide = new File(Utils.getPowerpointPhotosImageDir(), "s.jpg");
		slide.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(slide)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		noSeeds();
		long r = record(T0, "照片");
		file(r, "img", slide.getPath());
		file(r, "sound", clip());
		ActivityController<RecordActivity> tab = tab();
		RecordActivity a = tab.get();
		Activity main = a.getParent();
		until(() -> row(a, r) != null && row(a, r).findViewById(R.id.img_pic_one).getVisibility() == View.VISIBLE);

		ShowViews show = (ShowViews) a.findViewById(R.id.showViews);
		assertEquals(List.of(slide.getPath()), show.getList_Path());
		assertFalse(show.isTaskCanceled());
		a.findViewById(R.id.grouplayout).performClick();
		assertEquals(SlideshowSettingActivity.class.getName(), started(a));
		a.findViewById(R.id.setting_btn).performClick();
		assertEquals(BabyinfoActivity.class.getName(), started(a));
		row(a, r).findViewById(R.id.img_pic_one).performClick();
		// The gallery is started from the main screen, the tab's parent, with the record id.
		Intent gallery = shadowOf(main).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals(r, gallery.getLongExtra("record_id", 0));
		playAndStop((ImageView) row(a, r).findViewById(R.id.img_play_sound), (TextView) row(a, r).findViewById(R.id.text_sound_time));
		tab.pause().stop();
	}

	@Test
	public void backTwiceExitsAndOnlyWarnsAgainOnceTwoSecondsHavePassed() throws Exception {
		RecordActivity a = start();
		// hasTask is reset along with isExit so that no earlier window is still open.
		ReflectionHelpers.setStaticField(RecordActivity.class, "isExit", false);
		ReflectionHelpers.setStaticField(RecordActivity.class, "hasTask", false);
		int toasts = ShadowToast.shownToastCount();
		for (int i = 1; i <= 3; i++) {
			if (i > 1) {
				// After 2.3 seconds the window has closed, so each of the three presses warns
				// again and adds one toast.
				Thread.sleep(2300); // the warning's window closes on a real Timer thread
			}
			assertFalse("back " + i + " exits", backExits(a));
			assertEquals(toasts + i, ShadowToast.shownToastCount());
			assertEquals("再按一次退出登录", ShadowToast.getTextOfLatestToast());
		}
		backTwiceExits(a);
	}

	/**
	 * The sizes tell the pictures apart once they are decoded.
	 */
	static String jpeg(int width, int height) throws IOException {
		File f = File.createTempFile("pic", ".jpg");
		try (FileOutputStream out = new FileOutputStream(f)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		}
		return f.getPath();
	}

	@Test
	public void aRecordWithTwoPicturesShowsBoth() throws Exception {
		noSeeds();
		long r = record(T0, "两张照片");
		file(r, "img", jpeg(40, 30));
		file(r, "img", jpeg(24, 16));
		RecordActivity a = start();
		ImageView one = (ImageView) row(a, r).findViewById(R.id.img_pic_one), two = (ImageView) row(a, r).findViewById(R.id.img_pic_two);
		// Widths 40 and 24 show that each view got its own picture, in the order the files were
		// added.
		until(() -> PickerGalleryTest.width(one.getDrawable()) == 40 && PickerGalleryTest.width(two.getDrawable()) == 24);
		assertEquals(View.VISIBLE, two.getVisibility());
		assertEquals(List.of(40, 24), List.of(PickerGalleryTest.width(one.getDrawable()), PickerGalleryTest.width(two.getDrawable())));
	}
}
