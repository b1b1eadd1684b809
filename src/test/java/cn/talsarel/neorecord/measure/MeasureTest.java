/*
 * Tests the measurement screens (MeasureActivity's chart and list pages,
 * MeasureRecordEditActivity's ruler editor, RectangleRuleView) and their sync with the test
 * backend. setUp starts the backend, drops any NetServiceHelper binder left over, and registers
 * NetService's binder for bindService callers. It also fixes the birthday. Tests put rows in
 * through the provider and reach the server through RestMethod, using URLs built from the ids and
 * token that login leaves in the "NeoBaby" preferences. waitFor then polls until the screens or
 * the server catch up. boy() must run before any screen that needs the birthday, and login()
 * before anything that reads server ids.
 */
package cn.talsarel.neorecord.measure;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.achartengine.chart.LineChart;
import org.achartengine.model.XYSeries;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import cn.talsarel.neorecord.BabyinfoActivity;
import cn.talsarel.neorecord.TestBackend;
import cn.talsarel.neorecord.db.Database;
import cn.talsarel.neorecord.net.RestMethod;
import cn.talsarel.neorecord.notif.NotifManager;
import cn.talsarel.neorecord.notif.SystemNotif;
import cn.talsarel.neorecord.processors.UserInfoProcessor;
import cn.talsarel.neorecord.service.NetService;
import cn.talsarel.neorecord.service.NetServiceHelper;
import cn.talsarel.yiqian.R;

@RunWith(RobolectricTestRunner.class)
public class MeasureTest {

	private Context app;
	private long birthday;

	@Before
	public void setUp() {
		// The backend is started before any test reaches the server URLs built below.
		TestBackend.get();
		// a service that an earlier test bound is gone with that test's app
		org.robolectric.util.ReflectionHelpers.setField(NetServiceHelper.get(), "mService", null);
		app = RuntimeEnvironment.getApplication();
		// What the system hands a binder of NetService (its onBind) to bindService callers.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(app, NetService.class), Robolectric.setupService(NetService.class).onBind(null));
		// The 15th exists in every month, so at(months, 0) lands on the 15th with no clamping at
		// month ends. Noon keeps whole-day steps away from midnight.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -10);
		c.set(Calendar.DAY_OF_MONTH, 15);
		c.set(Calendar.HOUR_OF_DAY, 12);
		birthday = c.getTimeInMillis();
	}

	// ---- helpers

	private void login() {
		// A fresh address from nanoTime makes each call register a new user, so server lists start
		// empty for each test.
		assertEquals(200, new UserInfoProcessor(app).registerUser("t9-" + System.nanoTime() + "@x.cn", "pw123"));
	}

	/** A boy born on the 15th, ten months ago (what BabyinfoActivity stores). */
	private void boy() {
		ContentValues cv = new ContentValues();
		cv.put("birthday", birthday);
		cv.put("sex", 1);
		// Updates the existing child row _id=1 in place, without inserting one. Sex 1 selects the
		// boy reference tables checked below.
		app.getContentResolver().update(Database.Child.CONTENT_URI, cv, "_id=1", null);
	}

	/** months and days after the birthday. */
	private long at(int months, int days) {
		// Adds the months first, then the days; at(5, -1) for a birth on 15 January gives 14 June,
		// which is still month 4 of age.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(birthday);
		c.add(Calendar.MONTH, months);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTimeInMillis();
	}

	/**
	 * Values are in tenths, as the assertions show: 650 is 65 cm and 75 is 7.5 kg. sid -1 marks a
	 * row with no server copy. The user id comes from Config so the rows belong to whoever login
	 * registered. The returned row id is the last segment of the inserted URI.
	 */
	private long addLocal(String type, int value, long time, long sid) {
		ContentValues cv = new ContentValues();
		cv.put("type", type);
		cv.put("value", value);
		cv.put("record_time", time);
		cv.put("server_side_id", sid);
		cv.put("child_id", 1);
		cv.put("user_id", cn.talsarel.utils.Config.getUserId(app));
		cv.put("seal", "height");
		return Long.parseLong(app.getContentResolver().insert(Database.Record.CONTENT_URI, cv).getLastPathSegment());
	}

	/**
	 * Before login the prefs give -1 ids and an empty tocken, so this URL only makes sense after
	 * login().
	 */
	private String serverUrl(String what) {
		android.content.SharedPreferences p = app.getSharedPreferences("NeoBaby", 0);
		return "http://127.0.0.1:" + TestBackend.get().port() + "/neobabyService/resources/filter/users/"
				+ p.getLong("user-server-id", -1) + "/childs/" + p.getLong("child-server-id", -1) + "/" + what
				+ "?tocken=" + p.getString("tocken", "");
	}

	/**
	 * Sends value and recordTime as form pairs, and the response body is parsed as the new server
	 * id.
	 */
	private long postToServer(String what, int value, long time) throws Exception {
		List<NameValuePair> ps = new ArrayList<NameValuePair>();
		ps.add(new BasicNameValuePair("value", "" + value));
		ps.add(new BasicNameValuePair("recordTime", "" + time));
		return Long.parseLong(RestMethod.insert(serverUrl(what), ps));
	}

	private JSONArray onServer(String what) throws Exception {
		return new JSONArray(RestMethod.getAll(serverUrl(what)));
	}

	/** "type value sid" of each local row, newest first. */
	private List<String> rows() {
		List<String> l = new ArrayList<String>();
		Cursor c = app.getContentResolver().query(Database.Record.CONTENT_URI, new String[] { "type", "value",
				"server_side_id" }, "type in ('height','weight')", null, "record_time DESC");
		while (c.moveToNext()) {
			l.add(c.getString(0) + " " + c.getInt(1) + " " + c.getLong(2));
		}
		c.close();
		return l;
	}

	/**
	 * Each round advances the main looper 20 ms and sleeps 20 ms of real time. Up to 150 rounds
	 * gives about 3 s in real time, ending early once cond holds, and the final assert fails the
	 * test on timeout.
	 */
	private void waitFor(Callable<Boolean> cond) throws Exception {
		for (int i = 0; i < 150 && !cond.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		assertTrue(cond.call());
	}

	/**
	 * Takes the next started intent off the shadow's queue, so each call checks a different start.
	 */
	private Intent next(android.app.Activity a, Class<?> cls) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	private MeasureRecordEditActivity editor(Intent i) {
		return Robolectric.buildActivity(MeasureRecordEditActivity.class, i).setup().get();
	}

	/** Waits for the ruler's reading on screen (RulerMonitorTask shows it every 50 ms). */
	private void shows(final MeasureRecordEditActivity ed, final String value) throws Exception {
		// Compares the exact text, so "5.0" and "5" differ.
		waitFor(() -> value.equals(((TextView) ed.findViewById(R.id.number_value)).getText().toString()));
	}

	private void save(final MeasureRecordEditActivity ed) throws Exception {
		// btn_right is the save button. Waiting for the editor to finish covers saves that
		// complete after the click returns.
		ed.findViewById(R.id.btn_right).performClick();
		waitFor(() -> ed.isFinishing());
	}

	/** Lets animations run to their end and draws the screen twice, as the next frames would. */
	private void frames(android.app.Activity a) {
		View decor = a.getWindow().getDecorView();
		for (int i = 0; i < 2; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			// The bitmap takes the decor's current size, so the view must already be laid out.
			decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** SlideBar: a tap on its right half slides the block over, which shows the lists. */
	private void toLists(MeasureActivity a) {
		SlideBar bar = (SlideBar) a.findViewById(R.id.slide_bar);
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same time 5 px from the right edge make a tap on the right half.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() - 5, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() - 5, 5, 0));
		frames(a);
	}

	/** The pager page on screen. */
	private View shown(MeasureActivity a) {
		android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) a.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The page whose left edge equals the pager's scrollX is the one on screen; if none
			// match, the pager is mid-scroll or empty.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("no page on screen");
	}

	private static String title(View page) {
		return ((TextView) page.findViewById(R.id.txt_sub_title)).getText().toString();
	}

	private static XYSeries points(View page) {
		View chart = ((android.view.ViewGroup) page.findViewById(R.id.chart_parent)).getChildAt(0);
		// The chart object is kept as the chart view's tag, and series 2 of its dataset holds the
		// records plotted below.
		return ((LineChart) chart.getTag()).getDataset().getSeriesAt(2);
	}

	private MeasureActivity measure(Intent i) {
		return Robolectric.buildActivity(MeasureActivity.class, i).setup().get();
	}

	private static TextView row(ListView list, int i, int id) {
		// getView with a null convertView builds a fresh row, so rows off screen can be read too.
		return (TextView) list.getAdapter().getView(i, null, list).findViewById(id);
	}

	// ---- jobs

	@Test
	public void chartAndListByMonthOfAgeWithReferenceColours() throws Exception {
		boy();
		addLocal("height", 480, at(1, 0), -1); // month 1, under 49.7
		addLocal("height", 700, at(3, 0), -1); // month 3, over 66.4
		addLocal("height", 600, at(5, -1), 7); // the day before month 5 is month 4, inside 58.8..69.1
		addLocal("height", 450, at(0, -1), -1); // before birth: month -1, outside the tables
		addLocal("weight", 60, at(2, 0), -1);
		final MeasureActivity a = measure(new Intent(app, MeasureActivity.class).putExtra("data_type", 0));
		// With a birthday set, the empty view is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.empty_view).getVisibility());
		final View page = shown(a);
		assertEquals("身高统计图", title(page));
		// The weight row is left out, so four height points appear, ordered by month of age.
		// Tenths become cm: 450 at month -1 gives (-1, 45) and 600 at the day before month 5 gives
		// (4, 60).
		waitFor(() -> points(page).getItemCount() == 4);
		XYSeries s = points(page);
		assertEquals(Arrays.asList(-1.0, 45.0, 1.0, 48.0, 3.0, 70.0, 4.0, 60.0), Arrays.asList(s.getX(0), s.getY(0),
				s.getX(1), s.getY(1), s.getX(2), s.getY(2), s.getX(3), s.getY(3)));

		toLists(a);
		assertEquals("身高记录列表", title(shown(a)));
		ListView list = (ListView) shown(a).findViewById(R.id.page_list_height);
		assertEquals(View.VISIBLE, list.getVisibility());
		// Newest first, the rows are 60 (month 4), 70 (month 3), 48 (month 1) and 45 (month -1).
		assertEquals(4, list.getCount());
		// newest first: value, colour against the month's reference, the month's bounds, synced
		assertEquals("60", row(list, 0, R.id.txt_value).getText().toString());
		assertEquals(Color.rgb(90, 68, 19), row(list, 0, R.id.txt_value).getCurrentTextColor());
		// Month 4's bounds 69.1 and 58.8 show rounded as "69" and "59", and the row is checked
		// because its sid is 7, not -1.
		assertEquals("69", row(list, 0, R.id.txt_high_value).getText().toString());
		assertEquals("59", row(list, 0, R.id.txt_low_value).getText().toString());
		assertTrue(((android.widget.CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.cbx_synced)).isChecked());
		// 70 at month 3 is over 66.4 and 48 at month 1 is under 49.7, so each takes its own
		// colour, unlike the in-range 60.
		assertEquals(Color.rgb(232, 82, 0), row(list, 1, R.id.txt_value).getCurrentTextColor());
		assertEquals(Color.rgb(82, 135, 32), row(list, 2, R.id.txt_value).getCurrentTextColor());
		// Month -1 has no table entry, so the bound fields stay empty.
		assertEquals("", row(list, 3, R.id.txt_high_value).getText().toString());

		// the pager: a swipe to the next page flips to weight
		((android.support.v4.view.ViewPager) a.findViewById(R.id.pager)).setCurrentItem(2);
		// Page index 2 is the weight list. The weight 60 tenths shows with one decimal as "6.0",
		// while heights show whole numbers.
		frames(a);
		assertEquals("体重记录列表", title(shown(a)));
		ListView weights = (ListView) shown(a).findViewById(R.id.page_list_weight);
		assertEquals(View.VISIBLE, weights.getVisibility());
		assertEquals("6.0", row(weights, 0, R.id.txt_value).getText().toString());
	}

	@Test
	public void aTypeWithNoRecordsChartsTheReferenceMonths() throws Exception {
		boy();
		addLocal("height", 600, at(4, 0), -1);
		final MeasureActivity a = measure(new Intent(app, MeasureActivity.class).putExtra("data_type", 1));
		View page = shown(a);
		assertEquals("体重统计图", title(page));
		final LineChart chart = (LineChart) ((android.view.ViewGroup) page.findViewById(R.id.chart_parent)).getChildAt(0).getTag();
		// The renderer's range is set after the page appears, so the test waits for it.
		waitFor(() -> chart.getRenderer().getRange(0) != null);
		// The x range is the table's months (length minus 1) widened by 1/40 on each side; if the
		// table had 37 entries, that would be -0.9 to 36.9.
		double months = MeasureUtils.BOY_WEIGHT_L.length - 1;
		double[] range = chart.getRenderer().getRange(0);
		assertArrayEquals(new double[] { -months / 40, months * 41 / 40 }, Arrays.copyOf(range, 2), 1e-9);
	}

	@Test
	public void noBirthdayShowsEmptyViewThatOpensBabyInfo() {
		// Without boy() the child has no birthday, so the empty view shows, and a click on it
		// opens BabyinfoActivity.
		MeasureActivity a = measure(new Intent(app, MeasureActivity.class).putExtra("data_type", 0));
		View empty = a.findViewById(R.id.empty_view);
		assertEquals(View.VISIBLE, empty.getVisibility());
		empty.performClick();
		next(a, BabyinfoActivity.class);
	}

	@Test
	public void addFromChooserPostsAndStoresServerId() throws Exception {
		login();
		boy();
		// Sets up one pending weight notification; after the save it is gone.
		NotifManager.setSystemNotifs(Arrays.asList(SystemNotif.Type.WEIGHT));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		// the main tabs' chooser: weight
		MeasureActivity a = measure(new Intent(app, MeasureActivity.class).putExtra("data_type", 1)
				.putExtra("start_type", (byte) 1));
		Intent i = next(a, MeasureRecordEditActivity.class);
		assertEquals(1, i.getIntExtra("data_type", -1));
		// The editor starts with the intent taken from the measure screen's start, as the chooser
		// path would.
		MeasureRecordEditActivity ed = editor(i);
		assertEquals("记录体重", ((TextView) ed.findViewById(R.id.title)).getText().toString());
		ed.findViewById(R.id.ruler).scrollTo(100, 0); // 100 px / 3.33 px a step + 20 = 50 tenths
		shows(ed, "5.0");
		// Picks the date month 2 through the date dialog.
		ed.findViewById(R.id.txt_date).performClick();
		DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(at(2, 0));
		dlg.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dlg.getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		save(ed);
		JSONArray server = onServer("weights");
		assertEquals(1, server.length());
		assertEquals(50.0, server.getJSONObject(0).getDouble("weight"), 0);
		// The server's recordTime is midnight of the picked day, so only the date is kept from the
		// picker.
		Calendar midnight = (Calendar) day.clone();
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND, 0);
		assertEquals(midnight.getTimeInMillis(), server.getJSONObject(0).getLong("recordTime"));
		// The local row holds 50 tenths and the id the server gave.
		assertEquals(Arrays.asList("weight 50 " + server.getJSONObject(0).getLong("id")), rows());
		assertEquals(0, shadowOf(nm).size());
		assertEquals("上传体重记录成功", ShadowToast.getTextOfLatestToast());
		// back on the measure screen, the chart shows the new point at month 2
		shadowOf(a).receiveResult(i, android.app.Activity.RESULT_OK, null);
		final View page = shown(a);
		waitFor(() -> points(page).getItemCount() == 1);
		assertEquals(2.0, points(page).getX(0), 0);
	}

	@Test
	public void editAndDeleteReachTheServer() throws Exception {
		login();
		boy();
		// Each server record is mirrored by a local row carrying its server id, so edits and
		// deletes go to existing records.
		long s1 = postToServer("heights", 650, at(4, 0));
		long s2 = postToServer("heights", 700, at(6, 0));
		addLocal("height", 650, at(4, 0), s1);
		addLocal("height", 700, at(6, 0), s2);
		MeasureActivity a = measure(new Intent(app, MeasureActivity.class).putExtra("data_type", 0));
		ListView list = (ListView) shown(a).findViewById(R.id.page_list_height);
		// edit the older one (row 1) from the list
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, list.getAdapter().getItemId(1));
		Intent i = next(a, MeasureRecordEditActivity.class);
		final MeasureRecordEditActivity ed = editor(i);
		shows(ed, "65");
		assertEquals("修改身高", ((TextView) ed.findViewById(R.id.title)).getText().toString());
		ed.findViewById(R.id.ruler).scrollTo(200, 0); // 60 + 20 = 80 cm
		save(ed);
		// The edited row keeps its server id s1 and now holds 800 tenths.
		assertEquals(Arrays.asList("height 700 " + s2, "height 800 " + s1), rows());
		assertEquals(800.0, onServer("heights").getJSONObject(1).getDouble("height"), 0);

		// delete it in the editor
		final MeasureRecordEditActivity ed2 = editor(i);
		ed2.findViewById(R.id.btn_delete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// The confirm dialog's positive button deletes the row both locally and on the server.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ed2.isFinishing());
		assertEquals(Arrays.asList("height 700 " + s2), rows());
		assertEquals(1, onServer("heights").length());

		// back on the list, delete the other from its context menu
		shadowOf(a).receiveResult(i, android.app.Activity.RESULT_OK, null);
		// The returned result reloads the lists, and the slide bar shows them again.
		toLists(a);
		ListView l2 = (ListView) shown(a).findViewById(R.id.page_list_height);
		assertEquals(1, l2.getCount());
		l2.showContextMenuForChild(l2.getChildAt(0)); // what a long press on the row does
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 0 of the context menu deletes the row, here the last one.
		shadowOf(menu).clickOnItem(0);
		assertEquals(0, rows().size());
		assertEquals(0, onServer("heights").length());
	}

	@Test
	public void editingAnUnsentRecordUploadsItOnce() throws Exception {
		login();
		boy();
		// sid -1 means this record has never been uploaded.
		addLocal("height", 650, at(4, 0), -1);
		MeasureActivity a = measure(new Intent(app, MeasureActivity.class).putExtra("data_type", 0));
		ListView list = (ListView) shown(a).findViewById(R.id.page_list_height);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		Intent i = next(a, MeasureRecordEditActivity.class);
		MeasureRecordEditActivity ed = editor(i);
		shows(ed, "65");
		save(ed);
		long sid = onServer("heights").getJSONObject(0).getLong("id");
		// The first save uploads the record and writes the new server id back into its row.
		assertEquals(Arrays.asList("height 650 " + sid), rows());
		// the next edit updates that upload
		ed = editor(i);
		shows(ed, "65");
		ed.findViewById(R.id.ruler).scrollTo(200, 0); // 80 cm
		save(ed);
		// The second save updates that server record, and no second record is created.
		assertEquals(Arrays.asList("height 800 " + sid), rows());
		assertEquals(1, onServer("heights").length());
		assertEquals(800.0, onServer("heights").getJSONObject(0).getDouble("height"), 0);
	}

	@Test
	public void pullFromServerThroughTheService() throws Exception {
		login();
		boy();
		long s1 = postToServer("heights", 650, at(4, 0));
		long s2 = postToServer("weights", 75, at(4, 0));
		addLocal("height", 650, at(4, 0), s1); // pulled before: updated, not doubled
		addLocal("height", 600, at(3, 0), s2); // a height whose server id is the weight's: left alone
		// an earlier screen bound the service
		app.bindService(new Intent(app, NetService.class), NetServiceHelper.get(), Context.BIND_AUTO_CREATE);
		shadowOf(Looper.getMainLooper()).idle();
		final MeasureActivity a = measure(new Intent(app, MeasureActivity.class).putExtra("data_type", 0));
		// Waits until the progress bar hides and the pulled weight row carries s2.
		waitFor(() -> a.findViewById(R.id.prog_bars).getVisibility() == View.GONE && rows().toString().contains("75 " + s2));
		// Newest first, with the pulled weight added as a new row, while the height holding s2
		// keeps its own value.
		assertEquals(Arrays.asList("height 650 " + s1, "weight 75 " + s2, "height 600 " + s2), rows());
		// The weight list reloads after the pull and shows the single weight.
		waitFor(() -> ((ListView) shown(a).findViewById(R.id.page_list_weight)).getCount() == 1);
	}

	@Test
	public void shareToSinaAndQQThroughStandIns() throws Exception {
		boy();
		org.robolectric.android.controller.ActivityController<MeasureRecordEditActivity> c = Robolectric.buildActivity(
				MeasureRecordEditActivity.class, new Intent(app, MeasureRecordEditActivity.class).putExtra("data_type", 0)).setup();
		MeasureRecordEditActivity ed = c.get();
		// QQ: not bound, so the box asks to bind; the sign-in stand-in answers that it can't be reached
		android.widget.CheckBox qq = (android.widget.CheckBox) ed.findViewById(R.id.sync_to_qweibo);
		// Checking an unbound share box opens a dialog asking to bind, and its positive button
		// starts the sign-in screen.
		qq.setChecked(true);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Robolectric.buildActivity(com.tencent.tauth.TAuthView.class, next(ed, com.tencent.tauth.TAuthView.class)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("绑定腾讯微博失败", ShadowToast.getTextOfLatestToast());
		// The pause and resume after the failed sign-in leave the box unchecked.
		c.pause().resume();
		assertFalse(qq.isChecked());
		// Sina: binding fails at the stand-in; a share sent anyway is refused as unbound
		((android.widget.CheckBox) ed.findViewById(R.id.sync_to_weibo)).setChecked(true);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("绑定新浪微博失败", ShadowToast.getTextOfLatestToast());
		// Saving with the second box still checked shows an error toast.
		save(ed);
		waitFor(() -> ShadowToast.showedToast("错误: 未绑定新浪微博时无法发送"));
	}

	@Test
	public void rectangleRuleViewDrawsAndSizesByTouch() {
		// The view reads the factor 0.5 from the "measure" preferences. Its height text is the
		// rectangle width times that factor, formatted "#.#" plus "cm", so a width of 200 gives
		// "100cm".
		app.getSharedPreferences("measure", 0).edit().putFloat("value", 0.5f).commit();
		RectangleRuleView v = new RectangleRuleView(app, Robolectric.buildAttributeSet().build());
		v.layout(0, 0, 320, 480);
		float w = v.getRectW();
		v.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
		assertEquals(new java.text.DecimalFormat("#.#").format(w * 0.5f) + "cm", v.getHeightText());
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 250, 0));
		// Dragging from y 10 to y 250 widens the rectangle, and the next draw updates the text
		// from the new width.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 250, 0));
		assertTrue(v.getRectW() > w);
		v.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
		assertEquals(new java.text.DecimalFormat("#.#").format(v.getRectW() * 0.5f) + "cm", v.getHeightText());
	}

	// ---- rules

	@Test
	public void serverIdsWrittenBackToTheirRows() throws Exception {
		login();
		boy();
		// height then a tap on weight: both values saved, each row gets its own id
		MeasureRecordEditActivity ed = editor(new Intent(app, MeasureRecordEditActivity.class).putExtra("data_type", 0));
		frames(ed);
		ed.findViewById(R.id.ruler).scrollTo(200, 0); // 80 cm
		shows(ed, "80");
		// Switching to weight keeps the height already set, so one save uploads both values.
		ed.findViewById(R.id.rb_weight).performClick();
		ed.findViewById(R.id.ruler).scrollTo(100, 0); // 5.0 kg
		shows(ed, "5.0");
		save(ed);
		long h = onServer("heights").getJSONObject(0).getLong("id");
		long w = onServer("weights").getJSONObject(0).getLong("id");
		assertEquals(800.0, onServer("heights").getJSONObject(0).getDouble("height"), 0);
		// Each local row gets back the id of its own server record.
		assertTrue(rows().containsAll(Arrays.asList("height 800 " + h, "weight 50 " + w)));
	}

	@Test
	public void backgroundSyncPostsAnOfflineWeightInTenthsAndNoEmptyRecord() throws Exception {
		login();
		boy();
		// Auto upload on wifi is switched on and wifi enabled, so the background sync will post.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("wifi_auto_up", true).commit();
		((android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		// Rows of type record are deleted first, so only the two measures are left to upload.
		app.getContentResolver().delete(Database.Record.CONTENT_URI, "type='record'", null);
		// 7.5 kg and 68 cm, entered offline
		addLocal("weight", 75, at(3, 0), -1);
		addLocal("height", 680, at(3, 0), -1);
		Robolectric.setupService(NetService.class).bgService();
		// The weight row counts as synced once its sid is a positive id.
		waitFor(() -> onServer("weights").length() == 1 && rows().get(0).matches("weight 75 [1-9]\\d*"));
		assertEquals(75.0, onServer("weights").getJSONObject(0).getDouble("weight"), 0);
		// The URL is rewritten from the child's path to the user's records list; "[]" shows that
		// no empty record was posted.
		assertEquals("[]", RestMethod.getAll(serverUrl("x").replaceFirst("childs/.*\\?", "records?")));

		// the measure screen pulls the weights back through the bound service
		app.bindService(new Intent(app, NetService.class), NetServiceHelper.get(), Context.BIND_AUTO_CREATE);
		shadowOf(Looper.getMainLooper()).idle();
		final MeasureActivity a = measure(new Intent(app, MeasureActivity.class).putExtra("data_type", 1));
		final View chart = shown(a);
		// Waits until the progress bar hides and the pulled weight is on the chart; its y of 7.5
		// is 75 tenths in kg.
		waitFor(() -> a.findViewById(R.id.prog_bars).getVisibility() == View.GONE && points(chart).getItemCount() == 1);
		assertEquals(7.5, points(chart).getY(0), 0);
		toLists(a);
		assertEquals("7.5", row((ListView) shown(a).findViewById(R.id.page_list_weight), 0, R.id.txt_value).getText().toString());
	}
}
