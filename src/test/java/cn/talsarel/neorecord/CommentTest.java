/*
 * Tests CommentActivity for one task. Comments are seeded straight to the server over HTTP, and
 * the test waits on the count of the wrapped list adapter, whose items it reads as HashMaps.
 * Refreshes come from a synthetic pull-down gesture, and the header text shows when they have
 * ended. Failures are produced by clearing the shadow active network or by pointing
 * Config.rootPath at a closed port. Sign-up, screen start, waiting and toasts come from
 * AccountTest's helpers.
 */
package cn.talsarel.neorecord;

import static cn.talsarel.neorecord.AccountTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.*;
import android.widget.*;

import cn.talsarel.neorecord.processors.*;
import cn.talsarel.utils.Config;
import cn.talsarel.yiqian.R;

import java.io.*;
import java.net.*;
import java.nio.charset.*;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CommentActivity: reads a task's comments, pages with bTime, posts one. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {
	{
		// Runs in the instance initializer, so the backend is in place before each test method.
		TestBackend.get();
	}

	/** Another user's comment, posted straight to the server. */
	static void seed(long taskId, String token, String text) throws Exception {
		// Posts JSON with the text and a star level of 5 to /filter/{taskId}/cmts, with the token
		// as a query parameter. The text is spliced in unescaped, so it must contain no quotes or
		// backslashes.
		HttpURLConnection c = (HttpURLConnection) new URL(Config.rootPath + "/filter/" + taskId + "/cmts?tocken=" + token)
				.openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("{\"content\":\"" + text + "\",\"starLevel\":5}").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
	}

	/**
	 * The ListView has header and footer views, so its adapter is a HeaderViewListAdapter; the
	 * wrapped adapter holds only the comments.
	 */
	static ListAdapter comments(CommentActivity a) { return ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.listview)).getAdapter()).getWrappedAdapter(); }

	/**
	 * Each item is a HashMap of strings; the tests read its "comment" and "userName" keys.
	 */
	@SuppressWarnings("unchecked")
	static String comment(CommentActivity a, int i, String key) { return ((HashMap<String, String>) comments(a).getItem(i)).get(key); }

	static void pull(ListView list) {
		// Touches down at y 100, drags to 900 in 20-pixel steps and lifts, a pull far enough to
		// trigger the refresh header.
		list.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 120; y <= 900; y += 20) {
			list.onTouchEvent(android.view.MotionEvent.obtain(0, y, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.onTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, 100, 900, 0));
	}

	/** The pull header is back to its resting text: the load it started has ended. */
	static boolean loaded(ListView list) {
		// Adapter position 0 is the pull header; its second child is the status text.
		return "下拉刷新".contentEquals(((TextView) ((android.view.ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(1)).getText());
	}

	@Test
	public void failuresKeepTheShownCommentsAndLeaveNoUnsentOne() throws Exception {
		// Deriving the task id from nanoTime gives each run a task that earlier runs are unlikely
		// to share.
		long taskId = System.nanoTime() % 100000;
		signUp();
		String token = prefs().getString("tocken", null);
		seed(taskId, token, "第一条");
		seed(taskId, token, "第二条");
		CommentActivity a = start(CommentActivity.class, new Intent(app(), CommentActivity.class).putExtra("taskId", taskId));
		waitFor(() -> comments(a).getCount() == 2);
		ListView list = (ListView) a.findViewById(R.id.listview);

		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		// offline, a post says so and takes its comment back; a pull keeps what is shown
		type(a, R.id.edit_content, "发不出去");
		a.findViewById(R.id.btn_send).performClick();
		// The comment is added to the list at once, making 3, and removed again when sending
		// fails.
		assertEquals(3, comments(a).getCount());
		waitFor(() -> "请连接网络".equals(toast()) && comments(a).getCount() == 2);
		pull(list);
		waitFor(() -> loaded(list));
		// Comments are listed newest first, so the later seed is at position 0.
		assertEquals("第二条", comment(a, 0, "comment"));
		assertEquals(2, comments(a).getCount());
		shadowOf(cm).setActiveNetworkInfo(online);

		// an unreachable server ends the load, so the next one still runs
		String root = Config.rootPath;
		try (ServerSocket closed = new ServerSocket(0)) {
			closed.close();
			Config.rootPath = "http://127.0.0.1:" + closed.getLocalPort() + "/r";
			pull(list);
			waitFor(() -> "无法连接服务器".equals(toast()) && loaded(list));
		} finally {
			Config.rootPath = root;
		}
		seed(taskId, token, "第三条");
		pull(list);
		waitFor(() -> comments(a).getCount() == 3);
		assertEquals("第三条", comment(a, 0, "comment"));
	}

	@Test
	public void readsPagesAndPostsComments() throws Exception {
		long taskId = System.nanoTime() % 100000;
		signUp();
		String token = prefs().getString("tocken", null);
		// Twelve comments against a first page of ten leave two for the next page.
		for (int i = 1; i <= 12; i++) {
			seed(taskId, token, "评论" + i);
		}
		// A second account does the posting, so its email is the userName the other screen shows
		// later.
		String email = signUp();
		Intent intent = new Intent(app(), CommentActivity.class).putExtra("taskId", taskId).putExtra("iscomment", true);

		CommentActivity a = start(CommentActivity.class, intent);
		waitFor(() -> comments(a).getCount() == 10);
		assertEquals("评论12", comment(a, 0, "comment"));
		ListView list = (ListView) a.findViewById(R.id.listview);
		// The last adapter view is the footer; clicking it loads the next page, here the remaining
		// two, with the oldest at the end.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		waitFor(() -> comments(a).getCount() == 12);
		assertEquals("评论1", comment(a, 11, "comment"));

		a.findViewById(R.id.btn_send).performClick();
		// An empty comment is refused on the UI thread, before anything is added.
		assertEquals("不能为空", toast());
		type(a, R.id.edit_content, "好任务");
		a.findViewById(R.id.btn_send).performClick();
		// The new comment appears at once, before the server has answered.
		assertEquals(13, comments(a).getCount());
		waitFor(() -> "提交成功".equals(toast()));
		// a pull at the top reloads the first page; the shown items stay until it is back on the UI thread
		pull(list);
		for (int i = 0; i < 20; i++) {
			// Sleeping without idle keeps the main looper from running the reload's result, so the
			// count must stay at 13 for about a second.
			Thread.sleep(50);
			assertEquals(13, comments(a).getCount());
		}
		waitFor(() -> comments(a).getCount() == 10);
		assertEquals("好任务", comment(a, 0, "comment"));

		// A new screen loads from the server, showing that the post was stored under the poster's
		// email.
		CommentActivity b = start(CommentActivity.class, intent);
		waitFor(() -> comments(b).getCount() == 10);
		assertEquals("好任务", comment(b, 0, "comment"));
		assertEquals(email, comment(b, 0, "userName"));

		UserInfoProcessor.deleteUserInfo(app());
		type(b, R.id.edit_content, "再来一条");
		b.findViewById(R.id.btn_send).performClick();
		// Once logged out, the post is refused before it reaches the list, which stays at 10.
		assertEquals("请登录后再评论", toast());
		assertEquals(10, comments(b).getCount());
	}
}
