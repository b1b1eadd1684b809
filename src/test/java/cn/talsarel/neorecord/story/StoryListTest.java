package cn.talsarel.neorecord.story;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import cn.talsarel.neorecord.LoginActivity;
import cn.talsarel.neorecord.TestBackend;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.processors.UserInfoProcessor;
import cn.talsarel.yiqian.R;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoryListTest {

	static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 5000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { }
		}
	}

	static int count(android.net.Uri uri, String sel) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, sel, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void listFetchedAndOpened() {
		TestBackend.get();
		StoryListActivity a = Robolectric.buildActivity(StoryListActivity.class).setup().get();
		waitFor(() -> count(DBContentprovider.URI_STORY, null) > 0);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = a.findViewById(android.R.id.list);
		System.out.println("count=" + list.getAdapter().getCount());
		list.measure(0, 0); list.layout(0, 0, 480, 800);
		android.view.View row = list.getAdapter().getView(1, null, list);
		row.findViewById(R.id.txt_title1).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("reg=" + new UserInfoProcessor(app).registerUser("s1@x.cn", "pw1234"));
		row.findViewById(R.id.txt_title1).performClick();
		next = shadowOf(a).getNextStartedActivity();
		System.out.println(next + " " + next.getExtras());
	}

	@Test
	public void remotePlays() throws Exception {
		TestBackend.get();
		Application app = RuntimeEnvironment.getApplication();
		new UserInfoProcessor(app).registerUser("s2@x.cn", "pw1234");
		StoryListActivity a = Robolectric.buildActivity(StoryListActivity.class).setup().get();
		waitFor(() -> count(DBContentprovider.URI_STORY, null) > 0);
		ListView list = a.findViewById(android.R.id.list);
		list.getAdapter().getView(1, null, list).findViewById(R.id.txt_title1).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		String url = next.getStringExtra("story_mp3");
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(url), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(5000, 0));
		org.robolectric.android.controller.ServiceController<StoryPlayerService> sc = Robolectric.buildService(StoryPlayerService.class).create().startCommand(0, 1);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, StoryPlayerService.class), new android.content.ComponentName(app, StoryPlayerService.class), sc.get().onBind(null));
		org.robolectric.android.controller.ActivityController<StoryPlayerActivity> pc = Robolectric.buildActivity(StoryPlayerActivity.class, next).setup();
		waitFor(() -> { Cursor c = app.getContentResolver().query(DBContentprovider.URI_STORY, new String[]{"load_state"}, null, null, null); c.moveToFirst(); int s = c.getInt(0); c.close(); return s == 1; });
		System.out.println("dl rows " + count(DBContentprovider.URI_DOWNLOAD_INFO, null));
		System.out.println("playing " + sc.get().playerIsPlaying());
		for (java.io.File f : new java.io.File(cn.talsarel.utils.Utils.getStorySoundDir(), "cache").listFiles()) System.out.println(f + " " + f.length());
	}

	@Test
	public void pauseResume() throws Exception {
		backend.BackendServer server = TestBackend.get();
		Application app = RuntimeEnvironment.getApplication();
		new UserInfoProcessor(app).registerUser("s3@x.cn", "pw1234");
		StoryListActivity a = Robolectric.buildActivity(StoryListActivity.class).setup().get();
		waitFor(() -> count(DBContentprovider.URI_STORY, null) > 0);
		ListView list = a.findViewById(android.R.id.list);
		list.getAdapter().getView(1, null, list).findViewById(R.id.txt_title1).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		String url = next.getStringExtra("story_mp3");
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(url), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(5000, 0));
		org.robolectric.android.controller.ServiceController<StoryPlayerService> sc = Robolectric.buildService(StoryPlayerService.class).create().startCommand(0, 1);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, StoryPlayerService.class), new android.content.ComponentName(app, StoryPlayerService.class), sc.get().onBind(null));
		org.robolectric.android.controller.ActivityController<StoryPlayerActivity> pc = Robolectric.buildActivity(StoryPlayerActivity.class, next).setup();
		long end = System.currentTimeMillis() + 3000;
		while (count(DBContentprovider.URI_DOWNLOAD_INFO, null) == 0 && System.currentTimeMillis() < end) Thread.sleep(5);
		Thread.sleep(50);
		synchronized (server) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
			pc.pause();
		}
		Thread.sleep(200);
		Cursor c = app.getContentResolver().query(DBContentprovider.URI_DOWNLOAD_INFO, new String[]{"compelete_size"}, null, null, null); c.moveToFirst(); System.out.println("complete after pause " + c.getInt(0)); c.close();
		pc.resume();
		waitFor(() -> { Cursor d = app.getContentResolver().query(DBContentprovider.URI_STORY, new String[]{"load_state"}, null, null, null); d.moveToFirst(); int s = d.getInt(0); d.close(); return s == 1; });
		System.out.println("dl rows " + count(DBContentprovider.URI_DOWNLOAD_INFO, null));
	}
}
