/*
 * Runs the story list, story player and garment list screens under Robolectric against the test
 * backend, and checks the rows they store through the content provider and the files they write.
 * Helpers build a set-up list screen, read one provider column as comma-joined text, idle the main
 * looper until a condition holds, and register a created StoryPlayerService as the binder the
 * player screen gets, so the test can read its MediaPlayer's data source by reflection. Some tests
 * hold the monitor of the server object that TestBackend.get returns: its handler routes each
 * request inside synchronized(this), so replies wait until the test lets go.
 */
package cn.talsarel.neorecord.story;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import backend.BackendServer;
import cn.talsarel.neorecord.LoginActivity;
import cn.talsarel.neorecord.TestBackend;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.net.CustomHttpClient;
import cn.talsarel.neorecord.processors.UserInfoProcessor;
import cn.talsarel.neorecord.story.lyric.Story;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.io.*;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.apache.http.params.HttpConnectionParams;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class StoryListTest {

	/**
	 * Runs the tasks on the main looper that are due now.
	 */
	public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	/** Runs the main looper until cond holds (5 s at most). */
	public static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 5000;
		while (!cond.getAsBoolean()) {
			// The condition is tested before each idle, so a condition that already holds returns
			// at once; after 5 s the assertion fails the test.
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			// The short sleep gives other threads time to move on between idles.
			try { Thread.sleep(5); } catch (InterruptedException e) { }
		}
	}

	/** Column 0 of each row, joined with ",". */
	public static String col(Uri uri, String column, String sel) {
		// Sorting by _id lists rows in insertion order; an empty table yields "".
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] { column }, sel, null, "_id");
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
		}
		c.close();
		return sb.toString();
	}

	/** The status that r passes to System.exit, or -99 when it doesn't. */
	public static int exitStatus(Runnable r) {
		final int[] status = { -99 };
		// checkPermission is overridden to allow everything, including removing this manager in
		// the finally; checkExit records the status and throws so the JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(java.security.Permission p) { }

			public void checkExit(int s) { status[0] = s; throw new SecurityException("exit"); }
		});
		// The SecurityException is the expected way out of System.exit and is swallowed.
		try { r.run(); } catch (SecurityException e) { } finally { System.setSecurityManager(null); }
		return status[0];
	}

	private static StoryListActivity list() { return Robolectric.buildActivity(StoryListActivity.class).setup().get(); }

	private static View slot(StoryListActivity a, int row, int id) {
		ListView list = a.findViewById(android.R.id.list);
		// The row view is built fresh from the adapter with no recycled view, so the row need not
		// be on screen.
		return list.getAdapter().getView(row, null, list).findViewById(id);
	}

	private static Intent tapFirstStory(StoryListActivity a) {
		// In these tests one story fills two list rows and sits in row 1, in its first slot.
		slot(a, 1, R.id.txt_title1).performClick();
		// The intent that the click started, taken from the shadow's queue.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void listFetchedFromServerAndStoryOpened() throws Exception {
		TestBackend.get();
		StoryListActivity a = list();
		// A single row with version code 1 shows the fetched list was stored.
		waitFor(() -> col(DBContentprovider.URI_STORY, "version_code", null).equals("1"));
		assertEquals("小兔子乖乖", col(DBContentprovider.URI_STORY, "story_title", null));
		// the cover is fetched into the story folder
		waitFor(() -> new File(Utils.getStoryImgDir(), "cache").listFiles().length == 1);
		assertEquals(2, ((ListView) a.findViewById(android.R.id.list)).getAdapter().getCount());
		// Without a logged-in user the tap leads to the login screen.
		assertEquals(LoginActivity.class.getName(), tapFirstStory(a).getComponent().getClassName());

		new UserInfoProcessor(a).registerUser("story1@test.cn", "secret1");
		Intent play = tapFirstStory(a);
		assertEquals(StoryPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertNotEquals("local", play.getStringExtra("story_location"));
		assertTrue(play.getStringExtra("story_mp3").endsWith("/media/story1.mp3"));
		// the lyric was fetched into the lyric folder when the list was stored
		assertTrue(new File(play.getStringExtra("story_lyric")).length() > 0);
	}

	@Test
	public void localStoriesOnlyWhenFetchFailsAndNoneStored() {
		TestBackend.get();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the network can be turned back on later; a null active network makes the app see
		// no connection.
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		StoryListActivity a = list();
		waitFor(() -> ((ListView) a.findViewById(android.R.id.list)).getAdapter().getCount() == 2);
		Story s = (Story) slot(a, 1, R.id.txt_title2).getTag();
		// With no network and nothing stored, the bundled local story fills the second slot of row
		// 1, and no row is written to the provider.
		assertEquals("小熊过生日 local xiaoxiong.mp3", s.getTitle() + " " + s.getLocation() + " " + s.getMp3());
		assertEquals("", col(DBContentprovider.URI_STORY, "_id", null));

		// with stories stored, a failed refresh shows the stored ones
		shadowOf(cm).setActiveNetworkInfo(online);
		StoryListActivity b = list();
		waitFor(() -> ((ListView) b.findViewById(android.R.id.list)).getAdapter().getCount() == 2);
		shadowOf(cm).setActiveNetworkInfo(null);
		// Clears earlier toasts so the wait below sees only the refresh's one.
		ShadowToast.reset();
		// Refreshes the list with the network off again.
		b.onClick(null);
		waitFor(() -> "网络不可用".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("小兔子乖乖", ((Story) slot(b, 1, R.id.txt_title1).getTag()).getTitle());
		// Only one story was stored, so the second slot of the row is hidden.
		assertEquals(View.INVISIBLE, slot(b, 1, R.id.story_2).getVisibility());
	}

	/** A started player service that the player screen binds to. */
	private static StoryPlayerService service() {
		Application app = RuntimeEnvironment.getApplication();
		// Starts the service with flags 0 and start id 1; the shadow then hands its binder to any
		// bind for that intent.
		StoryPlayerService s = Robolectric.buildService(StoryPlayerService.class).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, StoryPlayerService.class),
				new ComponentName(app, StoryPlayerService.class), s.onBind(null));
		return s;
	}

	private static DataSource source(StoryPlayerService s) throws Exception {
		// mPlayer is private, so reflection reaches the MediaPlayer whose shadow knows the data
		// source that was set.
		Field f = StoryPlayerService.class.getDeclaredField("mPlayer");
		f.setAccessible(true);
		return shadowOf((MediaPlayer) f.get(s)).getDataSource();
	}

	/** Logged in, the list fetched, the remote story tapped: the player's intent. */
	private static Intent remoteStory(String email) {
		TestBackend.get();
		StoryListActivity a = list();
		new UserInfoProcessor(a).registerUser(email, "secret1");
		waitFor(() -> ((ListView) a.findViewById(android.R.id.list)).getAdapter().getCount() == 2);
		Intent play = tapFirstStory(a);
		// Gives the shadow player a 5 s length for the stream URL.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(play.getStringExtra("story_mp3")), new ShadowMediaPlayer.MediaInfo(5000, 0));
		return play;
	}

	private static File cached(String url) {
		// The cache file is the MD5 of the URL plus ".mp3" under the story sound folder's cache
		// directory.
		return new File(new File(Utils.getStorySoundDir(), "cache"), cn.talsarel.utils.MD5.getMD5(url) + ".mp3");
	}

	@Test
	public void remoteStoryStreamedDownloadedThenPlayedFromFile() throws Exception {
		Intent play = remoteStory("story2@test.cn");
		String url = play.getStringExtra("story_mp3");
		StoryPlayerService s = service();
		Robolectric.buildActivity(StoryPlayerActivity.class, play).setup();
		// The first play streams from the URL; the finished download sets load_state to 1, removes
		// the download_info row and leaves a file equal to the server's bytes.
		assertEquals(DataSource.toDataSource(url), source(s));
		waitFor(() -> col(DBContentprovider.URI_STORY, "load_state", null).equals("1"));
		assertEquals("", col(DBContentprovider.URI_DOWNLOAD_INFO, "_id", null));
		assertArrayEquals(new URL(url).openStream().readAllBytes(), Files.readAllBytes(cached(url).toPath()));
		assertTrue(s.playerIsPlaying());

		String file = cached(url).getPath();
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(5000, 0));
		StoryPlayerService next = service();
		Robolectric.buildActivity(StoryPlayerActivity.class, play).setup();
		// A second opening plays the cached file rather than the URL.
		assertEquals(DataSource.toDataSource(file), source(next));
	}

	@Test
	public void pausedDownloadStopsAndResumesFromItsRow() throws Exception {
		BackendServer server = TestBackend.get();
		Intent play = remoteStory("story3@test.cn");
		String url = play.getStringExtra("story_mp3");
		service();
		// the server holds its replies while the screen opens and while the transfer starts; the
		// screen is left before the transfer's reply comes
		ActivityController<StoryPlayerActivity> pc;
		// The screen's requests block in the server's handler while this monitor is held.
		synchronized (server) {
			pc = Robolectric.buildActivity(StoryPlayerActivity.class, play).setup();
		}
		long end = System.currentTimeMillis() + 5000;
		// Waits up to 5 s, without failing, for the transfer to write its download_info row.
		while (col(DBContentprovider.URI_DOWNLOAD_INFO, "_id", null).isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		Thread.sleep(50);
		// Inside the second hold the looper runs and the screen is paused while the transfer's
		// reply is still held back.
		synchronized (server) {
			idle();
			Thread.sleep(100);
			pc.pause();
		}
		Thread.sleep(100);
		// The paused transfer left its row with no completed bytes.
		assertEquals("0", col(DBContentprovider.URI_DOWNLOAD_INFO, "compelete_size", null));

		// with the first 4096 bytes stored and counted, coming back fetches only the rest
		byte[] mp3 = new URL(url).openStream().readAllBytes();
		// Simulates a half-done transfer: 4096 bytes in the cache file and a matching count in its
		// row; the full file after resuming shows the rest was appended at offset 4096.
		try (RandomAccessFile f = new RandomAccessFile(cached(url), "rw")) {
			f.write(mp3, 0, 4096);
		}
		ContentValues v = new ContentValues();
		v.put("compelete_size", 4096);
		// A null selection updates every row, which here is the one download row.
		RuntimeEnvironment.getApplication().getContentResolver().update(DBContentprovider.URI_DOWNLOAD_INFO, v, null, null);
		pc.resume();
		waitFor(() -> col(DBContentprovider.URI_STORY, "load_state", null).equals("1"));
		assertArrayEquals(mp3, Files.readAllBytes(cached(url).toPath()));
	}

	@Test
	public void garmentsListedAndTimeoutTextRetries() {
		BackendServer server = TestBackend.get();
		org.apache.http.params.HttpParams p = CustomHttpClient.getHttpClient().getParams();
		TongzhuangListActivity t;
		TextView empty;
		// A 200 ms socket timeout on the shared client makes the held garments reply time out; the
		// finally puts back 10 s for the later tests.
		HttpConnectionParams.setSoTimeout(p, 200);
		try {
			synchronized (server) {
				t = Robolectric.buildActivity(TongzhuangListActivity.class).setup().get();
				empty = t.findViewById(android.R.id.empty);
				// Copied into an effectively final local for the lambda.
				TextView e = empty;
				waitFor(() -> e.getText().toString().equals("连接超时\n点击重新加载"));
			}
		} finally {
			HttpConnectionParams.setSoTimeout(p, 10000);
		}
		// Tapping the empty view retries; the server is free now, so the list loads.
		empty.performClick();
		ListView list = t.findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("纯棉短袖T恤,碎花连衣裙", col(DBContentprovider.URI_CGARMENT, "name", null));
		// Image rows by garment id: the first garment has one image and the second has two.
		assertEquals("1,2,2", col(DBContentprovider.URI_CGARMENT_IMGS, "cgarment_id", null));
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("A字版型，活动方便，适合春夏穿着。 品类:裙装", ((TextView) row.findViewById(R.id.tv_description)).getText() + " "
				+ ((TextView) row.findViewById(R.id.tv_category)).getText());
	}

	@Test
	public void backTwiceExits() {
		StoryListActivity a = list();
		// The first back is consumed and shows a toast; the second calls System.exit(0), which
		// exitStatus catches.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, null));
		assertEquals("再按一次退出登录", ShadowToast.getTextOfLatestToast());
		assertEquals(0, exitStatus(() -> a.onKeyDown(KeyEvent.KEYCODE_BACK, null)));
	}
}
