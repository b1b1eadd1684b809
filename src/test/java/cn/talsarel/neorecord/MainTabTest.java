/*
 * Drives MainTabActivity the way the launcher reaches it. launch() marks the guide as seen, clicks
 * the splash image, checks the intent it starts, registers NetService's binder and builds that
 * activity. The tests then read dialogs from ShadowDialog, started intents from the activity's
 * shadow, and data through the content provider. They cover first-run asset copying and milestone
 * seeding, the missing-birthday prompt, the record-type chooser, the gallery intent, background
 * upload of unsent rows, and the status thread's lifetime.
 */
package cn.talsarel.neorecord;

import static cn.talsarel.neorecord.AccountTest.app;
import static cn.talsarel.neorecord.AccountTest.bindNetService;
import static cn.talsarel.neorecord.AccountTest.cell;
import static cn.talsarel.neorecord.AccountTest.idle;
import static cn.talsarel.neorecord.AccountTest.prefs;
import static cn.talsarel.neorecord.AccountTest.signUp;
import static cn.talsarel.neorecord.AccountTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ToggleButton;

import cn.talsarel.neorecord.application.ApplicationManager;
import cn.talsarel.neorecord.beans.Record;
import cn.talsarel.neorecord.beans.RecordFile;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.processors.BaseInfoProcessor;
import cn.talsarel.neorecord.processors.RecordProcessor;
import cn.talsarel.neorecord.service.NetService;
import cn.talsarel.neorecord.service.NetServiceHelper;
import cn.talsarel.neorecord.service.SatuesThread;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The main tabs' own jobs, each from the launcher once the guide was seen. */
@RunWith(RobolectricTestRunner.class)
public class MainTabTest {
	{
		TestBackend.get();
		// External storage is reported as mounted before each test, so code that checks for it
		// goes ahead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Taps the splash and builds the screen it starts (the main tabs once guided). */
	static MainTabActivity launch() {
		// With has_guided set, a tap on the splash goes straight to the main tabs.
		prefs().edit().putBoolean("has_guided", true).commit();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.findViewById(R.id.img_splash).performClick();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), next.getComponent().getClassName());
		bindNetService();
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
		idle();
		return main;
	}

	static <D extends Dialog> D shown(Class<D> type) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// ProgressDialog extends AlertDialog, so progress dialogs are skipped when an
			// AlertDialog is asked for; the result is null if nothing matches.
			if (type.isInstance(d) && !(type == AlertDialog.class && d instanceof ProgressDialog)) {
				return type.cast(d);
			}
		}
		return null;
	}

	static String started(View from) {
		MainTabActivity main = (MainTabActivity) from.getContext();
		from.performClick();
		Intent i = shadowOf(main).getNextStartedActivity();
		Bundle extras = i.getExtras() == null ? new Bundle() : i.getExtras();
		// Describes the started screen as its class name without the package prefix, followed by
		// its extras sorted by key, for example "NewNoteActivity type=5".
		StringBuilder s = new StringBuilder(i.getComponent().getClassName().substring("cn.talsarel.neorecord.".length()));
		for (String key : new TreeSet<String>(extras.keySet())) {
			s.append(' ').append(key).append('=').append(extras.get(key));
		}
		return s.toString();
	}

	static int insert(android.net.Uri uri, Object... kv) {
		ContentValues v = new ContentValues();
		// Arguments come in name/value pairs and each value is stored as its String.valueOf. The
		// new row's _id is parsed from the last segment of the returned URI.
		for (int i = 0; i < kv.length; i += 2) {
			v.put((String) kv[i], String.valueOf(kv[i + 1]));
		}
		return Integer.parseInt(app().getContentResolver().insert(uri, v).getLastPathSegment());
	}

	static boolean sent(android.net.Uri uri, int id) {
		// A row counts as uploaded once its server_side_id is positive; these tests insert rows
		// with -1.
		return Long.parseLong(cell(uri, "server_side_id", "_id=" + id)) > 0;
	}

	static int presets() {
		// Counts the preset milestone markers seeded on first run.
		return Integer.parseInt(cell(DBContentprovider.URI_RECORD, "count(*)", "init_marker='init' AND type='marker'"));
	}

	@Test
	public void firstRunCopiesTheSlideshowAndSeedsMilestonesOnce() throws Exception {
		launch();
		ProgressDialog progress = shown(ProgressDialog.class);
		// The first launch shows the initialization progress dialog until the copying and seeding
		// finish.
		assertEquals("正在初始化数据，请稍后！", shadowOf(progress).getMessage());
		waitFor(() -> !progress.isShowing());
		File dir = new File(Utils.getPowerpointPhotosImageDir());
		for (int n = 1; n <= 3; n++) {
			try (InputStream asset = app().getAssets().open("pics/powerpoint0" + n + ".jpg")) {
				assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(dir, "powerpoint0" + n + ".jpg").toPath()));
			}
		}
		String[] titles = app().getResources().getStringArray(R.array.milestone_list);
		assertEquals(titles.length, presets());
		// Milestones get their 1-based position as record_time, so record_time=3 holds the title
		// at array index 2.
		assertEquals(titles[2], cell(DBContentprovider.URI_RECORD, "mark_title", "init_marker='init' AND record_time=3"));

		// The file is deleted before the second launch. That launch must show no progress dialog,
		// must not copy the file again and must not seed more milestones.
		new File(dir, "powerpoint01.jpg").delete();
		ShadowDialog.reset();
		launch();
		assertNull(shown(ProgressDialog.class));
		assertEquals(titles.length, presets());
		assertFalse(new File(dir, "powerpoint01.jpg").exists());
	}

	@Test
	public void withoutBirthdayADialogOffersTheBabysDetailsOrLater() {
		MainTabActivity main = launch();
		AlertDialog ask = shown(AlertDialog.class);
		assertEquals("快去填写宝宝信息吧！", shadowOf(ask).getMessage());
		// With no birthday on record, the positive button opens BabyinfoActivity.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(BabyinfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		ShadowDialog.reset();
		MainTabActivity again = launch();
		AlertDialog later = shown(AlertDialog.class);
		// The negative button closes the prompt and starts nothing.
		later.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(later.isShowing());
		assertNull(shadowOf(again).getNextStartedActivity());

		ContentValues born = new ContentValues();
		born.put("birthday", 86400000L);
		// A null where clause updates every child row; with a birthday set, launch shows no
		// prompt.
		app().getContentResolver().update(DBContentprovider.URI_CHILDREN, born, null, null);
		ShadowDialog.reset();
		launch();
		assertNull(shown(AlertDialog.class));
	}

	@Test
	public void chooserSlidesInAndItsSixButtonsOpenNoteAndMeasureScreens() {
		MainTabActivity main = launch();
		ToggleButton toggle = (ToggleButton) main.findViewById(R.id.btn_new_record);
		View chooser = main.findViewById(R.id.record_type_selector);
		toggle.performClick();
		assertEquals(View.VISIBLE, chooser.getVisibility());
		main.findViewById(R.id.txt_blank).performClick();
		// A tap on the blank area closes the chooser and unchecks the toggle.
		assertFalse(toggle.isChecked());

		int[] buttons = { R.id.btn_text, R.id.btn_pic, R.id.btn_camera, R.id.btn_audio, R.id.btn_height, R.id.btn_weight };
		String[] opened = { "NewNoteActivity", "NewNoteActivity type=5", "NewNoteActivity type=6", "NewNoteActivity type=7",
				"measure.MeasureActivity data_type=0 start_type=2", "measure.MeasureActivity data_type=1 start_type=1" };
		// Each round opens the chooser, clicks one button and checks the intent; the click must
		// also uncheck the toggle.
		for (int n = 0; n < buttons.length; n++) {
			toggle.performClick();
			assertTrue(toggle.isChecked());
			assertEquals(opened[n], started(main.findViewById(buttons[n])));
			assertFalse(toggle.isChecked());
		}
	}

	@Test
	public void openGaleryStartsTheGalleryOnTheRecord() {
		MainTabActivity main = launch();
		main.openGalery(42L);
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), i.getComponent().getClassName());
		// start_type is a byte extra, and the record id comes through unchanged.
		assertEquals(2, i.getByteExtra("start_type", (byte) 0));
		assertEquals(42L, i.getLongExtra("record_id", -1));
	}

	@Test
	public void backgroundSyncUploadsWhatIsUnsent() throws Exception {
		signUp();
		long child = prefs().getLong("child-id", -1);
		File avatar = new File(app().getFilesDir(), "avatar.jpg");
		Files.write(avatar.toPath(), "jpeg bytes".getBytes());
		ContentValues info = new ContentValues();
		info.put("birthday", 86400000L);
		info.put("neck_name", "豆豆");
		// Zero in info_synced and icon_synced marks the baby's details and avatar as not yet sent.
		info.put("info_synced", 0);
		info.put("icon_path", avatar.getPath());
		info.put("icon_synced", 0);
		app().getContentResolver().update(DBContentprovider.URI_CHILDREN, info, "_id=" + child, null);
		long user = prefs().getLong("user-id", -1);
		// This record exists only locally, with server_side_id -1.
		int unsent = insert(DBContentprovider.URI_RECORD, "content", "第一次笑", "record_time", 1000, "user_id", user, "server_side_id", -1, "type", "record");
		Record first = new Record();
		first.setId(insert(DBContentprovider.URI_RECORD, "content", "第一次翻身", "record_time", 2000, "user_id", user, "server_side_id", -1, "type", "record"));
		first.setContent("第一次翻身");
		first.setRecordTime(2000);
		first.setServerId(-1);
		// This record is also sent straight to the server with saveRecord (202), so the server has
		// it before the sync starts.
		assertEquals(202, new RecordProcessor(app()).saveRecord(first, new ArrayList<RecordFile>()));
		File picture = new File(app().getFilesDir(), "picture.jpg");
		Files.write(picture.toPath(), "picture bytes".getBytes());
		int pic = insert(DBContentprovider.URI_FILE, "file_path", picture, "record_id", first.getId(), "server_side_id", -1, "type", "img");
		// A weight of 95 dated 100 days after the epoch, also unsent.
		int weight = insert(DBContentprovider.URI_WEIGHT, "value", 95, "record_time", 86400000L * 100, "child_id", child, "server_side_id", -1);
		// Turns on the wifi_auto_up setting in the default preferences before the service starts.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("wifi_auto_up", true).commit();

		bindNetService(); // a fresh NetService for this test's app, as a first bind would give
		// Binds NetServiceHelper's connection to that service before launch, as the app would.
		app().bindService(new Intent(app(), NetService.class), NetServiceHelper.get(), Context.BIND_AUTO_CREATE);
		idle();
		launch();
		waitFor(() -> sent(DBContentprovider.URI_RECORD, unsent) && sent(DBContentprovider.URI_FILE, pic)
				&& sent(DBContentprovider.URI_WEIGHT, weight) && "1".equals(cell(DBContentprovider.URI_CHILDREN, "info_synced", "_id=" + child)));
		@SuppressWarnings("unchecked")
		List<JSONObject> records = (List<JSONObject>) new RecordProcessor(app()).getAllRecords("0", "50", (byte) 0);
		assertEquals(2, records.size());
		for (JSONObject r : records) {
			int pictures = r.getJSONObject("refer").getJSONArray("images").length();
			// On the server, the second record must carry one image and the other record none.
			assertEquals(r.getString("content"), r.getString("content").equals("第一次翻身") ? 1 : 0, pictures);
		}
		assertTrue(records.toString().contains("第一次笑"));
		// The avatar is flagged separately; once it is, the server returns the head photo with
		// 200.
		waitFor(() -> "1".equals(cell(DBContentprovider.URI_CHILDREN, "icon_synced", "_id=" + child)));
		assertEquals(200, new BaseInfoProcessor(app()).getHeadphoto());
	}

	@SuppressWarnings("removal")
	@Test
	public void statusThreadRunsPausedUntilExit() throws Exception {
		launch();
		SatuesThread status = SatuesThread.get();
		assertNotEquals(Thread.State.NEW, status.getState());
		// Compares thread CPU time before and after a 300 ms sleep.
		long cpu = ManagementFactory.getThreadMXBean().getThreadCpuTime(status.getId());
		Thread.sleep(300);
		long spent = ManagementFactory.getThreadMXBean().getThreadCpuTime(status.getId()) - cpu;
		// Under 10 ms of CPU in 300 ms shows the thread waits rather than spins; a thread that has
		// already ended passes too.
		assertTrue("busy " + spent, !status.isAlive() || spent < 10_000_000L);

		System.setSecurityManager(new AccountTest.NoExit());
		try {
			// exitApp's System.exit is refused by NoExit, but the status thread must stop anyway.
			ApplicationManager.get().exitApp(app());
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(null);
		}
		// Waits up to 2 seconds for the thread to end.
		status.join(2000);
		assertFalse(status.isAlive());
	}
}
