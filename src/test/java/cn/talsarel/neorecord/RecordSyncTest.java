/*
 * Tests sending, fetching, viewing, deleting and resending records through NetServiceHelper,
 * RecordProcessor and the timeline, detail and unsent-list screens. Rows are inserted straight
 * into the provider with a server_side_id that marks their state: -1 unsent, -2 being sent,
 * positive for the server's id. Results are checked both in the local tables and through
 * getAllRecords. Sign-up, waiting, toasts, cell reads and starting activities come from
 * AccountTest's static helpers, and each test calls signUp() first.
 */
package cn.talsarel.neorecord;

import static cn.talsarel.neorecord.AccountTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.*;
import android.view.*;
import android.widget.*;

import cn.talsarel.neorecord.beans.Record;
import cn.talsarel.neorecord.beans.RecordFile;
import cn.talsarel.neorecord.db.*;
import cn.talsarel.neorecord.processors.*;
import cn.talsarel.neorecord.service.*;
import cn.talsarel.neorecord.tasks.*;
import cn.talsarel.neorecord.view.*;
import cn.talsarel.utils.Config;
import cn.talsarel.yiqian.R;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Record upload, fetch, detail and the unsent list against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class RecordSyncTest {
	/**
	 * Shorthands for the record and file table URIs.
	 */
	static final Uri RECORD = DBContentprovider.URI_RECORD, FILE = DBContentprovider.URI_FILE;
	/**
	 * Each record() call adds one minute, so records inserted later always sort later; the counter
	 * is static and keeps rising across tests.
	 */
	static long time = System.currentTimeMillis();

	{
		TestBackend.get();
		AccountTest.bindNetService();
	}

	static int insert(Uri uri, Object... kv) {
		ContentValues v = new ContentValues();
		// Arguments come in key, value pairs, and every value is stored as its string form.
		for (int i = 0; i < kv.length; i += 2) {
			v.put((String) kv[i], String.valueOf(kv[i + 1]));
		}
		// The new row id is the last segment of the returned URI.
		return Integer.parseInt(app().getContentResolver().insert(uri, v).getLastPathSegment());
	}

	static int record(String content, long serverId) {
		// user_id is the signed-in id from prefs, so the screens treat the row as the current
		// user's.
		return insert(RECORD, "content", content, "record_time", time += 60000, "user_id", prefs().getLong("user-id", -1),
				"server_side_id", serverId, "type", "record");
	}

	static ArrayList<RecordFile> file(int recordId, long serverId) throws Exception {
		// nanoTime keeps the names distinct, and the text written differs per file, so a
		// downloaded copy can be matched byte for byte.
		File f = new File(app().getFilesDir(), "p" + System.nanoTime() + ".jpg");
		Files.write(f.toPath(), ("jpeg bytes of " + f.getName()).getBytes());
		RecordFile rf = new RecordFile();
		rf.setFilePath(f.getPath());
		rf.setId(insert(FILE, "record_id", recordId, "file_path", f.getPath(), "server_side_id", serverId, "type", "img"));
		return new ArrayList<RecordFile>(List.of(rf));
	}

	static Record bean(int id, String content) {
		Record r = new Record();
		r.setId(id);
		r.setContent(content);
		r.setRecordTime(time);
		// -1 tells the processor the record has not been sent yet.
		r.setServerId(-1);
		return r;
	}

	/** A record with one picture, sent by the processor. */
	static RecordFile uploaded(int id, String content) throws Exception {
		ArrayList<RecordFile> files = file(id, -1);
		// 202 is the status saveRecord returns here for a successful send.
		assertEquals(202, new RecordProcessor(app()).saveRecord(bean(id, content), files));
		return files.get(0);
	}

	static String serverId(Uri uri, int id) { return cell(uri, "server_side_id", "_id=" + id); }

	/**
	 * Only positive ids mean the row reached the server, and -1 and -2 both count as not sent.
	 */
	static boolean sent(Uri uri, int id) { return Long.parseLong(serverId(uri, id)) > 0; }

	@SuppressWarnings("unchecked")
	static List<JSONObject> serverRecords() { return (List<JSONObject>) new RecordProcessor(app()).getAllRecords("0", "50", (byte) 0); }

	static NetServiceHelper service() {
		// Binding connects NetServiceHelper to NetService, and idle() delivers the connection
		// callback.
		app().bindService(new Intent(app(), NetService.class), NetServiceHelper.get(), Context.BIND_AUTO_CREATE);
		idle();
		return NetServiceHelper.get();
	}

	static int position(ListView list, long id) {
		ListAdapter a = list.getAdapter();
		// The scan goes from the end and returns -1 when there is no adapter or no match; for
		// example, ids [5,7,9] and id 7 give i=2 (9), then 1, which matches.
		int i = a == null ? 0 : a.getCount();
		while (--i >= 0 && a.getItemId(i) != id);
		return i;
	}

	@Test
	public void uploadSendsRecordAndPicturesAndStoresServerIds() throws Exception {
		signUp();
		int id = record("第一次翻身", -1);
		ArrayList<RecordFile> pics = file(id, -1);
		service().saveRecord(bean(id, "第一次翻身"), pics, app());
		// The send runs in the background, so the test waits for the file's server id and a toast.
		waitFor(() -> sent(FILE, pics.get(0).getId()) && toast() != null);
		assertEquals("发送成功", toast());
		JSONObject onServer = serverRecords().get(0);
		// The server's recordId must equal the id stored locally for the record.
		assertEquals(serverId(RECORD, id), onServer.getString("recordId"));
		assertEquals("第一次翻身", onServer.getString("content"));
		assertEquals(1, onServer.getJSONObject("refer").getJSONArray("images").length());

		ArrayList<RecordFile> more = file(id, -1);
		// Adding a picture to a record that is already sent uses the record's server id.
		service().saveRecordFile(id, Long.parseLong(serverId(RECORD, id)), more, app());
		waitFor(() -> sent(FILE, more.get(0).getId()));
		assertEquals(2, serverRecords().get(0).getJSONObject("refer").getJSONArray("images").length());

		// offline, a picture that could not go is reported as a failure
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the send cannot happen, and the file, which starts at -2, must
		// drop back to -1 with the failure toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		try {
			ArrayList<RecordFile> offline = file(id, -2);
			service().saveRecordFile(id, Long.parseLong(serverId(RECORD, id)), offline, app());
			waitFor(() -> "-1".equals(serverId(FILE, offline.get(0).getId())) && "发送失败".equals(toast()));
		} finally {
			// The network is restored even if the wait fails.
			shadowOf(cm).setActiveNetworkInfo(online);
		}
	}

	@Test
	public void fetchStoresServerRecordsAsTimelineRowsWithTheirPictures() throws Exception {
		signUp();
		int id = record("散步", -1);
		RecordFile pic = uploaded(id, "散步");
		byte[] bytes = Files.readAllBytes(new File(pic.getFilePath()).toPath());
		String rid = serverId(RECORD, id), fid = serverId(FILE, pic.getId());
		// Removing all file rows and the sent record forces the fetch to recreate them.
		app().getContentResolver().delete(FILE, null, null);
		app().getContentResolver().delete(RECORD, "server_side_id>0", null);

		service().getAllRecord(app(), "0", "10", GetRecordsTask.GET_NEW_RECORDS);
		waitFor(() -> "更新成功".equals(toast()));
		// The fetched row is found by server id, user and type.
		String row = "server_side_id=" + rid + " AND user_id=" + Config.getUserId(app()) + " AND type='record'";
		assertEquals("散步", cell(RECORD, "content", row));
		long local = Long.parseLong(cell(RECORD, "_id", row));
		String path = cell(FILE, "file_path", "record_id=" + local + " AND type='img' AND server_side_id=" + fid);
		// The stored picture must match the uploaded bytes.
		assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));
		RecordActivity timeline = start(RecordActivity.class, null);
		ListView list = ((PinnedPushListView) timeline.findViewById(R.id.list)).getRefreshableView();
		// The timeline must list the fetched row under its new local id.
		waitFor(() -> position(list, local) >= 0);

		// A second fetch finds nothing new and reports that everything is already fetched.
		service().getAllRecord(app(), "0", "10", GetRecordsTask.GET_NEW_RECORDS);
		waitFor(() -> "已经获取全部了啦~".equals(toast()));
	}

	@Test
	public void timelineRowOpensDetailWhichDownloadsThePictureAndDeletes() throws Exception {
		signUp();
		int id = record("会叫妈妈了", -1);
		RecordFile pic = uploaded(id, "会叫妈妈了");
		// With the local file gone, the detail screen has to download the picture.
		assertTrue(new File(pic.getFilePath()).delete());

		RecordActivity timeline = start(RecordActivity.class, null);
		ListView list = ((PinnedPushListView) timeline.findViewById(R.id.list)).getRefreshableView();
		waitFor(() -> position(list, id) >= 0);
		// The click passes the row's position and id, and the timeline must start the detail
		// screen for a result.
		list.performItemClick(null, position(list, id), id);
		IntentForResult next = shadowOf(timeline).getNextStartedActivityForResult();
		assertEquals(RecordActivity.REQ_RECORD_DETAIL, next.requestCode);

		RecordDetailActivity detail = start(RecordDetailActivity.class, next.intent);
		assertEquals("会叫妈妈了", ((TextView) detail.findViewById(R.id.content)).getText().toString());
		((Gallery) detail.findViewById(R.id.gallery)).performItemClick(null, 0, 0);
		// Downloading rewrites file_path to the new non-empty file.
		waitFor(() -> !pic.getFilePath().equals(cell(FILE, "file_path", "_id=" + pic.getId())));
		assertTrue(new File(cell(FILE, "file_path", "_id=" + pic.getId())).length() > 0);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, back); // leaves the full-screen picture
		// The second back closes the screen and returns the record id.
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(id, shadowOf(detail).getResultIntent().getLongExtra("recordId", -1));

		RecordDetailActivity again = start(RecordDetailActivity.class, next.intent);
		// Deleting removes the local row and the server's record.
		again.findViewById(R.id.deleteBtn).performClick();
		waitFor(again::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		assertNull(cell(RECORD, "_id", "_id=" + id));
		assertTrue(serverRecords().isEmpty());
	}

	static int rows(FailRecordActivity a) {
		ListAdapter ad = ((ListView) a.findViewById(R.id.list)).getAdapter();
		// -1 means no adapter yet, which is different from an empty list.
		return ad == null ? -1 : ad.getCount();
	}

	static void clickRow(FailRecordActivity a, int i) {
		ListView list = (ListView) a.findViewById(R.id.list);
		// A real row view is built through getView so the click handler gets a view to read.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	static void delete(FailRecordActivity a, int i) {
		// getMenuInfo is overridden so the delete item looks like a long press on row i.
		a.onContextItemSelected(new RoboMenuItem(R.id.delete_record) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() { return new AdapterView.AdapterContextMenuInfo(null, i, i); }
		});
	}

	@Test
	public void unsentListResendsOneOrAllAndDeletes() throws Exception {
		signUp();
		// One day after the epoch, so this record is the oldest and becomes row 0.
		long past = 86_400_000L;
		int textOnly = insert(RECORD, "content", "只有文字", "record_time", past, "user_id", prefs().getLong("user-id", -1),
				"server_side_id", -1, "type", "record");
		int withPic = record("带照片", -1);
		RecordFile pic = file(withPic, -1).get(0);
		int onServer = record("图片没发出去", -1);
		// This record is sent together with its first picture, then an unsent picture is added, so
		// it is listed only because of that file.
		uploaded(onServer, "图片没发出去");
		RecordFile late = file(onServer, -1).get(0);
		int unwanted = record("不要了", -1);

		FailRecordActivity a = start(FailRecordActivity.class, null);
		// Rows are textOnly, withPic, onServer and unwanted in time order, so index 3 is unwanted.
		waitFor(() -> rows(a) == 4);
		delete(a, 3);
		waitFor(() -> rows(a) == 3);
		assertNull(cell(RECORD, "_id", "_id=" + unwanted));

		// Tapping row 0 resends only the text record.
		clickRow(a, 0);
		waitFor(() -> rows(a) == 2);
		assertTrue(sent(RECORD, textOnly));
		JSONObject oldest = serverRecords().get(1); // newest first, after the one sent by uploaded()
		assertEquals(serverId(RECORD, textOnly), oldest.getString("recordId"));
		// The original record_time must reach the server unchanged.
		assertEquals(past, oldest.getLong("recordTime"));

		// The right button resends every remaining row, including the late picture of the
		// already-sent record.
		a.findViewById(R.id.btn_right).performClick();
		waitFor(() -> rows(a) == 0);
		assertTrue(sent(RECORD, withPic) && sent(FILE, pic.getId()) && sent(FILE, late.getId()));
		assertEquals(3, serverRecords().size());
	}

	/** -1: not sent, may be resent or deleted; -2: being sent, refused; a failed send goes back to -1. */
	@Test
	public void unsentStates() throws Exception {
		signUp();
		int waiting = record("等待", -1);
		int sending = record("发送中", -2);
		// A synced record with a synced file is not listed.
		file(record("已同步", 9), 10);
		// A sent record whose unsent picture is missing on disk is not listed either, and neither
		// is another user's record, which leaves two rows.
		assertTrue(new File(file(record("照片丢了", 11), -1).get(0).getFilePath()).delete());
		insert(RECORD, "content", "别人的", "user_id", 999, "server_side_id", -1, "type", "record");

		FailRecordActivity a = start(FailRecordActivity.class, null);
		waitFor(() -> rows(a) == 2);
		// Row 1 is marked -2, so both resending and deleting it are refused with a toast and its
		// state stays -2.
		clickRow(a, 1);
		assertEquals(a.getString(R.string.sending_record), toast());
		delete(a, 1);
		assertEquals(a.getString(R.string.sending_this_record), toast());
		assertEquals("-2", serverId(RECORD, sending));

		String root = Config.rootPath;
		// The port was bound and then freed, so nothing is expected to listen there and a send to
		// rootPath fails.
		try (ServerSocket closed = new ServerSocket(0)) {
			closed.close();
			Config.rootPath = "http://127.0.0.1:" + closed.getLocalPort() + "/r";
			clickRow(a, 0);
			waitFor(() -> "-1".equals(serverId(RECORD, waiting)) && "发送失败".equals(toast()));
		} finally {
			// rootPath is restored even if the wait fails.
			Config.rootPath = root;
		}
		// After the failed send, both rows are still listed.
		waitFor(() -> rows(a) == 2);
	}
}
