/*
 * Robolectric tests of the more tab and the screens it opens: the child header and avatar, child
 * info editing, the list rows, backup and restore, settings, logout, the version check and exit.
 * login sets up the test backend and binds NetService. The tests wait on background work with idle
 * and waitFor from StoryListTest, then read results from toasts, dialogs, started intents, and
 * provider columns through col. RealDialogs makes managed dialogs run the real Activity code, so
 * dialogs built in onCreateDialog are the ones these helpers find. Helpers such as backUp, count
 * and restore chain taps in the order each screen needs them.
 */
package cn.talsarel.neorecord;

import static cn.talsarel.neorecord.story.StoryListTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.*;
import android.content.*;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.*;
import android.widget.*;

import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.net.MD5Util;
import cn.talsarel.neorecord.processors.UserInfoProcessor;
import cn.talsarel.neorecord.service.*;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import com.tencent.tauth.TAuthView;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import org.robolectric.util.reflector.*;

/**
 * Registers RealDialogs for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = MoreTest.RealDialogs.class)
public class MoreTest {

	/** Managed dialogs as Android runs them: onCreateDialog(id, args), then onPrepareDialog on each show. */
	@Implements(Activity.class)
	public static class RealDialogs extends ShadowActivity {
		@RealObject
		Activity real;

		@ForType(Activity.class)
		interface Real {
			/**
			 * Direct calls the framework's own method and skips this shadow, which would otherwise
			 * call itself again.
			 */
			@Direct boolean showDialog(int id, Bundle args);
			@Direct void dismissDialog(int id);
			@Direct void removeDialog(int id);
		}

		@Implementation
		protected boolean showDialog(int id, Bundle args) { return reflector(Real.class, real).showDialog(id, args); }

		@Implementation
		protected void dismissDialog(int id) { reflector(Real.class, real).dismissDialog(id); }

		@Implementation
		protected void removeDialog(int id) { reflector(Real.class, real).removeDialog(id); }
	}

	private static final long DAY = 86400000L;

	static Application app() { return RuntimeEnvironment.getApplication(); }

	/** NetService binds; with an email, a new account is registered (and so logged in) on the backend. */
	static void login(String email) {
		TestBackend.get();
		if (email != null) {
			// Registering returns 200 on success, and the tests treat the new account as logged
			// in; a second call with a new email makes a second account.
			assertEquals(200, new UserInfoProcessor(app()).registerUser(email, "secret1"));
		}
		NetService s = Robolectric.buildService(NetService.class).create().get();
		// From here on, binding to NetService hands back this instance's binder.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), NetService.class), s.onBind(null));
	}

	static ContentValues values(Object... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			// Each value is stored as a string, so numbers go in as text; an odd number of
			// arguments throws on the missing value.
			v.put((String) kv[i], String.valueOf(kv[i + 1]));
		}
		return v;
	}

	static <T extends Activity> T start(Class<T> c, Intent i) {
		T a = Robolectric.buildActivity(c, i).setup().get();
		idle();
		return a;
	}

	static MoreActivity more() { return start(MoreActivity.class, null); }

	/** Taps the list row with this title; the activity it started. */
	static Intent row(MoreActivity m, String title) {
		ListView l = m.findViewById(R.id.list1);
		for (int i = 0; i < l.getCount(); i++) {
			// Every row whose adapter item equals the title is clicked, and no row view is passed.
			if (title.equals(l.getAdapter().getItem(i))) {
				l.performItemClick(null, i, i);
			}
		}
		idle();
		// Returns null when the row started nothing, as the update-check row does.
		return shadowOf(m).getNextStartedActivity();
	}

	static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

	static void button(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	static void choose(int item) {
		AlertDialog d = dialog();
		shadowOf(d).clickOnItem(item);
		button(d, AlertDialog.BUTTON_POSITIVE);
	}

	static void date(int y, int m, int d) {
		DatePickerDialog p = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months count from zero as in Calendar, so 2020, 2, 5 is shown as 2020-3-5.
		p.updateDate(y, m, d);
		button(p, AlertDialog.BUTTON_POSITIVE);
	}

	static String text(Activity a, int... ids) {
		String s = "";
		for (int id : ids) {
			// Each text is followed by a bar, giving strings such as a|b|.
			s += ((TextView) a.findViewById(id)).getText() + "|";
		}
		return s;
	}

	static void click(Activity a, int id) { a.findViewById(id).performClick(); }

	static String toast() { return ShadowToast.getTextOfLatestToast(); }

	@Test
	public void headerShowsTheChildAndTheAvatarIsSetUploadedAndFetched() throws Exception {
		login("avatar0@test.cn");
		login("avatar1@test.cn"); // a second account: local and server ids differ
		long birthday = System.currentTimeMillis() - 40 * DAY;
		app().getContentResolver().update(DBContentprovider.URI_CHILDREN,
				values("neck_name", "豆豆", "birthday", birthday, "curheight", 653, "curweight", 72), null, null);
		MoreActivity m = more();
		assertEquals("豆豆|出生40天|65|7.2|", text(m, R.id.text_name, R.id.text_age, R.id.text_height, R.id.text_weight));

		click(m, R.id.icon_baby);
		// Item 0 starts the camera request with key 2; item 1 at the end of the test starts an
		// image picker instead.
		choose(0);
		Intent camera = shadowOf(m).getNextStartedActivity();
		assertEquals(2, camera.getIntExtra("key", 0));
		File shot = new File(app().getCacheDir(), "shot.jpg");
		// A real JPEG is written so the path returned by the camera points to an existing file.
		Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(shot));
		shadowOf(m).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("path", shot.getPath()));
		Intent crop = shadowOf(m).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP " + shot.getPath(), crop.getAction() + " " + crop.getData().getPath());
		shadowOf(m).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
		// The success toast appears only after the cropped image has been stored and uploaded.
		waitFor(() -> "更新小孩像成功".equals(toast()));
		String user = "user_id=" + Config.getUserId(app());
		File icon = new File(col(DBContentprovider.URI_CHILDREN, "icon_path", user));
		assertEquals(new File(Config.getBabyIconPath(app(), 0)).getParent(), icon.getParent());
		assertTrue(icon.exists());

		// without the file, the avatar comes back from the server
		byte[] sent = Files.readAllBytes(icon.toPath());
		icon.delete();
		MoreActivity again = more();
		// The FIT_XY scale type is the sign that the fetched image has been set.
		waitFor(() -> ((ImageView) again.findViewById(R.id.icon_baby)).getScaleType() == ImageView.ScaleType.FIT_XY);
		assertArrayEquals(sent, Files.readAllBytes(icon.toPath()));

		click(again, R.id.icon_baby);
		choose(1);
		assertEquals("image/*", shadowOf(again).getNextStartedActivity().getType());
	}

	private static BabyinfoActivity babyInfo(MoreActivity m) {
		click(m, R.id.btn_baby_info);
		return start(BabyinfoActivity.class, shadowOf(m).getNextStartedActivity());
	}

	private static void edit(String s) {
		AlertDialog d = dialog();
		((EditText) shadowOf(d).getView()).setText(s);
		button(d, AlertDialog.BUTTON_POSITIVE);
	}

	private static void pick(AddressActivity a, int position) {
		ListView l = a.findViewById(R.id.list_address);
		// Each click gets a freshly built row view for that position.
		l.performItemClick(l.getAdapter().getView(position, null, l), position, position);
	}

	@Test
	public void babyInfoEditedSavedAndSent() {
		login("baby1@test.cn");
		BabyinfoActivity b = babyInfo(more());
		click(b, R.id.ly_nickname);
		edit("豆豆");
		click(b, R.id.ly_name);
		edit("王小豆");
		click(b, R.id.ly_sex);
		choose(1);
		click(b, R.id.ly_birthday);
		date(2020, 2, 5);
		click(b, R.id.ly_location);
		Intent where = shadowOf(b).getNextStartedActivity();
		AddressActivity a = start(AddressActivity.class, where);
		// Picks 2 and then 0 choose a province and a city. Back goes up one level, so picks 1 and
		// 1 choose another city in the same province and then a district.
		pick(a, 2);
		pick(a, 0);
		assertEquals("浙江省杭州市", text(a, R.id.title).replace("|", ""));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		pick(a, 1);
		pick(a, 1);
		// The address result is handed back to the info screen by hand.
		shadowOf(b).receiveResult(where, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertEquals("男孩|豆豆|王小豆|2020-3-5|浙江省宁波市江北区|", text(b, R.id.TextViewSexValue,
				R.id.TextViewNicknameValue, R.id.TextViewnameValue, R.id.TextViewBirthdayValue, R.id.TextViewLocationValue));

		// back with changes asks to save
		b.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertEquals("是否保存修改信息?", shadowOf(dialog()).getMessage());
		button(dialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor(b::isFinishing);
		assertEquals("保存信息成功", toast());
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2020, 2, 5);
		// Sex 1 is the boy entry, and the birthday is stored as the millisecond value of local
		// midnight on that date; info_synced reads 1 once the server has the data.
		assertEquals("豆豆|王小豆|1|" + c.getTimeInMillis() + "|浙江省宁波市江北区|1",
				col(DBContentprovider.URI_CHILDREN, "neck_name||'|'||child_name||'|'||sex||'|'||birthday||'|'||address||'|'||info_synced",
						"user_id=" + Config.getUserId(app())));
	}

	@Test
	public void babyInfoNeedsNicknameAndBirthdayNotInTheFuture() {
		login("baby2@test.cn");
		BabyinfoActivity b = babyInfo(more());
		// Each failed check opens its own editor, and filling it retries the save, so one tap
		// walks through nickname, birthday and the future-date check in turn.
		click(b, R.id.btn_right);
		assertEquals("昵称不能为空", toast());
		edit("豆豆");
		assertEquals("生日不能为空", toast());
		date(2099, 0, 1);
		assertEquals("不支持宝宝生日在未来", toast());
		// A future date is rejected and the field stays empty.
		assertEquals("", text(b, R.id.TextViewBirthdayValue).replace("|", ""));
		assertFalse(b.isFinishing());
		click(b, R.id.ly_birthday);
		date(2020, 0, 1);
		waitFor(b::isFinishing);
		assertEquals("豆豆", col(DBContentprovider.URI_CHILDREN, "neck_name", "user_id=" + Config.getUserId(app())));

		// nothing changed: back leaves at once
		BabyinfoActivity same = babyInfo(more());
		same.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(same.isFinishing());
		// With no changes, back ends the screen with RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(same).getResultCode());
	}

	@Test
	public void babyInfoWithoutAStoredChildDefaultsToGirl() {
		login("baby3@test.cn");
		String user = "user_id=" + Config.getUserId(app());
		// Removing this user's child row leaves the screen with no stored values.
		app().getContentResolver().delete(DBContentprovider.URI_CHILDREN, user, null);
		BabyinfoActivity b = babyInfo(more());
		click(b, R.id.ly_sex);
		// Confirming without a choice keeps the default girl entry, which is saved as gender 0.
		button(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("女孩|", text(b, R.id.TextViewSexValue));
		click(b, R.id.btn_right);
		edit("豆豆");
		date(2020, 0, 1);
		waitFor(b::isFinishing);
		SharedPreferences saved = app().getSharedPreferences("babyInfo", 0);
		assertEquals("豆豆|0", saved.getString("nickname", null) + "|" + saved.getInt("gender", -1));
	}

	@Test
	public void listRowsOpenTheirScreensAndServices() {
		login(null);
		MoreActivity m = more();
		assertEquals(LoginActivity.class.getName(), row(m, "登录状态").getComponent().getClassName());
		assertEquals(SettingsActivity.class.getName(), row(m, "软件设置").getComponent().getClassName());
		assertEquals(UmengAppActivity.class.getName(), row(m, "更多应用").getComponent().getClassName());
		assertEquals(AboutUsActivity.class.getName(), row(m, "关于我们").getComponent().getClassName());
		// Backup and restore open the same activity, told apart by the byte extra: 0 for backup, 1
		// for restore, and -1 if the extra is absent.
		assertEquals(0, row(m, "备份").getByteExtra(BackUpActivity.START_TYPE, (byte) -1));
		assertEquals(1, row(m, "恢复").getByteExtra(BackUpActivity.START_TYPE, (byte) -1));
		assertNull(row(m, "检查更新"));
		row(m, "在线客服");
		assertEquals("无法连接反馈服务", toast());
		row(m, "新浪微博");
		assertEquals("绑定新浪微博失败", toast());
		row(m, "分享本软件");
		assertEquals("绑定微博", shadowOf(dialog()).getTitle());
		Intent qq = row(m, "腾讯微博");
		// The intent from this row is started by hand as its TAuthView activity.
		Robolectric.buildActivity(TAuthView.class, qq).setup();
		idle();
		assertEquals("绑定腾讯微博失败", toast());
	}

	/** User 1 with today's two records (one with a photo), milestone, height and weight, and a record of 30 days ago. */
	private static File data() throws Exception {
		Calendar c = Calendar.getInstance();
		// Today at 00:00:01.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 1);
		long t = c.getTimeInMillis();
		ContentResolver cr = app().getContentResolver();
		// With no selection, this sets every existing record to today.
		cr.update(DBContentprovider.URI_RECORD, values("record_time", t), null, null);
		cr.insert(DBContentprovider.URI_RECORD, values("type", "marker", "record_time", t, "mark_title", "第一次笑", "content", "笑了", "user_id", 1));
		cr.insert(DBContentprovider.URI_HEIGHT, values("record_time", t, "value", 655, "user_id", 1, "child_id", 1));
		cr.insert(DBContentprovider.URI_WEIGHT, values("record_time", t, "value", 72, "user_id", 1, "child_id", 1));
		cr.insert(DBContentprovider.URI_RECORD, values("record_time", t - 30 * DAY, "content", "早先", "user_id", 1));
		File photo = new File(Utils.getImageDir(), "photo.jpg");
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), new byte[] { 1, 2, 3 });
		// server_side_id -1 counts as unsent for unsent, which looks for values below 1 or null.
		cr.insert(DBContentprovider.URI_FILE, values("record_id", 1, "file_path", photo.getPath(), "type", "img", "server_side_id", -1));
		return photo;
	}

	private static BackUpActivity backUp(String title) {
		BackUpActivity b = start(BackUpActivity.class, row(more(), title));
		for (int id : new int[] { R.id.rl_record, R.id.rl_mile_store, R.id.rl_weight, R.id.rl_height }) {
			click(b, id);
		}
		return b;
	}

	/** Counts with 全部数据 (no days) or the days from..to: the confirm text, or the toast when nothing is due. */
	private static String count(BackUpActivity b, Calendar... days) {
		// The current dialog is remembered so the wait below can tell a new confirm dialog by
		// identity.
		AlertDialog before = dialog();
		ShadowToast.reset();
		click(b, R.id.btn_back_up);
		// Item 0 is all data and item 1 a date range.
		choose(days.length == 0 ? 0 : 1);
		if (days.length > 0) {
			AlertDialog during = dialog();
			int[] ends = { R.id.ll_begin, R.id.ll_end };
			for (int i = 0; i < 2; i++) {
				during.findViewById(ends[i]).performClick();
				date(days[i].get(Calendar.YEAR), days[i].get(Calendar.MONTH), days[i].get(Calendar.DAY_OF_MONTH));
			}
			button(during, AlertDialog.BUTTON_POSITIVE);
		}
		// Returns either the toast shown when nothing is due or the new confirm dialog's message.
		waitFor(() -> toast() != null || dialog() != before && "请确认上传".equals(shadowOf(dialog()).getTitle()));
		return toast() != null ? toast() : shadowOf(dialog()).getMessage().toString();
	}

	private static void backUpAll() {
		BackUpActivity b = backUp("备份");
		// Six rows and one file; the three-byte photo is shown as 0KB.
		assertEquals("总数据条目：6\n总文件数目：1\n总文件大小：0KB\n", count(b));
		button(dialog(), AlertDialog.BUTTON_POSITIVE);
		// Waits until no record or file row is still unsent.
		waitFor(() -> "0,0".equals(unsent()));
	}

	private static String unsent() {
		return col(DBContentprovider.URI_RECORD, "count(*)", "server_side_id IS NULL OR server_side_id<1") + ","
				+ col(DBContentprovider.URI_FILE, "count(*)", "server_side_id IS NULL OR server_side_id<1");
	}

	private static Calendar daysAgo(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -n);
		return c;
	}

	@Test
	public void backupCountsTheChosenDaysThenAllAgain() throws Exception {
		login("backup2@test.cn");
		data();
		BackUpActivity b = backUp("备份");
		// The range from 40 to 1 days back leaves out today's rows, so only one record counts,
		// while the file still counts.
		assertEquals("总数据条目：1\n总文件数目：1\n总文件大小：0KB\n", count(b, daysAgo(40), daysAgo(1)));
		// Cancelling keeps the same screen open for the next count.
		button(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("总数据条目：6\n总文件数目：1\n总文件大小：0KB\n", count(b));
	}

	private static String[] sorted(String rows) {
		// Sorting removes any difference in row order before rows are compared.
		String[] a = rows.split(",");
		Arrays.sort(a);
		return a;
	}

	private static void restore() {
		BackUpActivity r = backUp("恢复");
		ShadowToast.reset();
		click(r, R.id.btn_back_up);
		choose(0);
		// The height toast is the last one restore shows.
		waitFor(() -> "恢复身高数据成功".equals(toast()));
	}

	@Test
	public void backupSendsWhatIsDueAndRestoreBringsItBackOnce() throws Exception {
		login("restore1@test.cn");
		File photo = data();
		backUpAll();
		// Once all data has been sent, nothing is due and only the toast appears.
		assertEquals("暂时没有需要备份的数据和文件", count(backUp("备份")));
		String rows = "type||'|'||ifnull(content,'')||'|'||ifnull(mark_title,'')||'|'||ifnull(value,'')";
		String[] saved = sorted(col(DBContentprovider.URI_RECORD, rows, null));
		// another phone: nothing stored here
		app().getContentResolver().delete(DBContentprovider.URI_FILE, null, null);
		app().getContentResolver().delete(DBContentprovider.URI_RECORD, null, null);
		// Two restores must give the same rows, so a second restore adds no duplicates.
		for (int i = 0; i < 2; i++) {
			restore();
			waitFor(() -> Arrays.equals(saved, sorted(col(DBContentprovider.URI_RECORD, rows, null))));
			// The file's server_uri is the image path plus the account and the MD5 of the photo's
			// bytes.
			assertEquals(Config.imgPath + "restore1@test.cn/" + MD5Util.getFileMD5String(photo) + ".jpg",
					col(DBContentprovider.URI_FILE, "server_uri", null));
		}
		// a local height that shares its server id with a restored record stays a height
		String early = col(DBContentprovider.URI_RECORD, "server_side_id", "content='早先'");
		app().getContentResolver().insert(DBContentprovider.URI_HEIGHT,
				values("record_time", 1000, "value", 700, "user_id", 1, "child_id", 1, "server_side_id", early));
		restore();
		// Both rows keep their own types after the restore, even though they share one server id.
		assertEquals("record|早先|,height||700",
				col(DBContentprovider.URI_RECORD, "type||'|'||ifnull(content,'')||'|'||ifnull(value,'')", "server_side_id=" + early));
		clearCache();
		assertEquals("", col(DBContentprovider.URI_RECORD, "_id", null) + col(DBContentprovider.URI_FILE, "_id", null));
	}

	private static SettingsActivity clearCache() {
		SettingsActivity s = start(SettingsActivity.class, row(more(), "软件设置"));
		// The preference click is called directly, with no click on the settings list.
		s.onPreferenceClick(s.findPreference("clear_cache"));
		assertEquals("您需要清除缓存吗？", shadowOf(dialog()).getMessage());
		button(dialog(), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> "清除缓存成功".equals(toast()));
		return s;
	}

	@Test
	public void settingsClearTheCacheAfterAConfirmAndShowTheGuide() throws Exception {
		login("settings1@test.cn");
		File photo = data();
		app().getContentResolver().insert(DBContentprovider.URI_RECORD, values("content", "别人的", "user_id", 2));
		SettingsActivity s = clearCache();
		// Only the other user's record is left; user 1's file rows and the photo on disk are gone.
		assertEquals("别人的", col(DBContentprovider.URI_RECORD, "content", null));
		assertEquals("", col(DBContentprovider.URI_FILE, "_id", null));
		assertFalse(photo.exists());
		assertEquals("cn.talsarel.neorecord.FailRecord.Receiver",
				shadowOf(app()).getBroadcastIntents().get(shadowOf(app()).getBroadcastIntents().size() - 1).getAction());
		s.onPreferenceClick(s.findPreference("show_user_guide"));
		assertEquals(GuideActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}

	private static String firstRow(ListView l) {
		View v = l.getAdapter().getView(0, null, l);
		return ((TextView) v.findViewById(R.id.title)).getText() + "|" + ((TextView) v.findViewById(R.id.forward)).getText();
	}

	@Test
	public void logoutFromTheFooter() {
		login("logout1@test.cn");
		ListView l = more().findViewById(R.id.list1);
		assertEquals("登录账号|logout1@test.cn", firstRow(l));
		// The footer is the last adapter item, and it is shown only while logged in.
		View footer = l.getAdapter().getView(l.getCount() - 1, null, l);
		assertEquals(View.VISIBLE, footer.getVisibility());
		footer.performClick();
		assertEquals("确定注销登录？", shadowOf(dialog()).getMessage());
		button(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(UserInfoProcessor.isLogin(app()));
		// The same row and footer views update after logout.
		assertEquals("登录状态|未登录", firstRow(l));
		assertEquals(View.GONE, footer.getVisibility());
	}

	@Test
	public void versionCheckOffersTheNewApkAndOpensItWhenDownloaded() throws Exception {
		login(null);
		Utils.ensureMediaDirs(); // as MainTabActivity does before its tabs
		MoreActivity m = more();
		byte[] apk = "release 2".getBytes();
		// Release 2 is published, so a check from version 1 offers it and a check from version 2
		// reports that the app is already up to date.
		TestBackend.get().addRelease(2, apk);
		NetServiceHelper.get().getUdVersion(1, m);
		waitFor(() -> dialog() != null && "发现新版本，是否下载更新？".equals(shadowOf(dialog()).getMessage()));
		button(dialog(), AlertDialog.BUTTON_POSITIVE);
		AlertDialog progress = dialog();
		waitFor(() -> shadowOf(m).peekNextStartedActivity() != null);
		// The progress dialog is gone once the installer intent has been started.
		assertFalse(progress.isShowing());
		Intent open = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " application/vnd.android.package-archive", open.getAction() + " " + open.getType());
		assertArrayEquals(apk, Files.readAllBytes(new File(open.getData().getPath()).toPath()));

		NetServiceHelper.get().getUdVersion(2, m);
		waitFor(() -> "已是最新版本，无需更新".equals(toast()));
	}

	@Test
	public void backTwiceExits() {
		login(null);
		MoreActivity m = more();
		// The first back returns true and only shows the toast; the second ends the process, and
		// exitStatus returns its status, 0.
		assertTrue(m.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertEquals("再按一次退出登录", toast());
		assertEquals(0, exitStatus(() -> m.onKeyDown(KeyEvent.KEYCODE_BACK, null)));
	}
}
