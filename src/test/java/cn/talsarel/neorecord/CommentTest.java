package cn.talsarel.neorecord;

import static cn.talsarel.neorecord.AccountTest.*;
import static org.junit.Assert.*;

import android.content.*;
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
		TestBackend.get();
	}

	/** Another user's comment, posted straight to the server. */
	static void seed(long taskId, String token, String text) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Config.rootPath + "/filter/" + taskId + "/cmts?tocken=" + token)
				.openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("{\"content\":\"" + text + "\",\"starLevel\":5}").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
	}

	static ListAdapter comments(CommentActivity a) { return ((HeaderViewListAdapter) ((ListView) a.findViewById(R.id.listview)).getAdapter()).getWrappedAdapter(); }

	@SuppressWarnings("unchecked")
	static String comment(CommentActivity a, int i, String key) { return ((HashMap<String, String>) comments(a).getItem(i)).get(key); }

	@Test
	public void readsPagesAndPostsComments() throws Exception {
		long taskId = System.nanoTime() % 100000;
		signUp();
		String token = prefs().getString("tocken", null);
		for (int i = 1; i <= 12; i++) {
			seed(taskId, token, "评论" + i);
		}
		String email = signUp();
		Intent intent = new Intent(app(), CommentActivity.class).putExtra("taskId", taskId).putExtra("iscomment", true);

		CommentActivity a = start(CommentActivity.class, intent);
		waitFor(() -> comments(a).getCount() == 10);
		assertEquals("评论12", comment(a, 0, "comment"));
		ListView list = (ListView) a.findViewById(R.id.listview);
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		waitFor(() -> comments(a).getCount() == 12);
		assertEquals("评论1", comment(a, 11, "comment"));

		a.findViewById(R.id.btn_send).performClick();
		assertEquals("不能为空", toast());
		type(a, R.id.edit_content, "好任务");
		a.findViewById(R.id.btn_send).performClick();
		assertEquals(13, comments(a).getCount());
		waitFor(() -> "提交成功".equals(toast()));
		// a pull at the top reloads the first page; the shown items stay until it is back on the UI thread
		list.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
		for (int y = 120; y <= 900; y += 20) {
			list.onTouchEvent(android.view.MotionEvent.obtain(0, y, android.view.MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.onTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, 100, 900, 0));
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			assertEquals(13, comments(a).getCount());
		}
		waitFor(() -> comments(a).getCount() == 10);
		assertEquals("好任务", comment(a, 0, "comment"));

		CommentActivity b = start(CommentActivity.class, intent);
		waitFor(() -> comments(b).getCount() == 10);
		assertEquals("好任务", comment(b, 0, "comment"));
		assertEquals(email, comment(b, 0, "userName"));

		UserInfoProcessor.deleteUserInfo(app());
		type(b, R.id.edit_content, "再来一条");
		b.findViewById(R.id.btn_send).performClick();
		assertEquals("请登录后再评论", toast());
		assertEquals(10, comments(b).getCount());
	}
}
