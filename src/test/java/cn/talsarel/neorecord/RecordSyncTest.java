package cn.talsarel.neorecord;

import static cn.talsarel.neorecord.AccountTest.app;
import static cn.talsarel.neorecord.AccountTest.cell;
import static cn.talsarel.neorecord.AccountTest.idle;
import static cn.talsarel.neorecord.AccountTest.prefs;
import static cn.talsarel.neorecord.AccountTest.signUp;
import static cn.talsarel.neorecord.AccountTest.start;
import static cn.talsarel.neorecord.AccountTest.toast;
import static cn.talsarel.neorecord.AccountTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.talsarel.neorecord.beans.Record;
import cn.talsarel.neorecord.beans.RecordFile;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.processors.RecordProcessor;
import cn.talsarel.neorecord.service.NetService;
import cn.talsarel.neorecord.service.NetServiceHelper;
import cn.talsarel.neorecord.tasks.GetRecordsTask;
import cn.talsarel.neorecord.view.PinnedPushListView;
import cn.talsarel.utils.Config;
import cn.talsarel.yiqian.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Record upload, fetch, detail and the unsent list (issue 6) against the in-process backend. */
@RunWith(RobolectricTestRunner.class)
public class RecordSyncTest {
	{
		AccountTest.bindNetService();
	}

	static int insert(android.net.Uri uri, Object... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			v.put((String) kv[i], String.valueOf(kv[i + 1]));
		}
		return Integer.parseInt(app().getContentResolver().insert(uri, v).getLastPathSegment());
	}

	static long time = System.currentTimeMillis();

	static int record(String content, long serverId) {
		return insert(DBContentprovider.URI_RECORD, "content", content, "record_time", time += 60000,
				"user_id", prefs().getLong("user-id", -1), "server_side_id", serverId, "type", "record");
	}

	static RecordFile file(int recordId, long serverId) throws Exception {
		File f = new File(app().getFilesDir(), "p" + System.nanoTime() + ".jpg");
		Files.write(f.toPath(), ("jpeg bytes of " + f.getName()).getBytes());
		RecordFile rf = new RecordFile();
		rf.setFilePath(f.getPath());
		rf.setId(insert(DBContentprovider.URI_FILE, "record_id", recordId, "file_path", f.getPath(),
				"server_side_id", serverId, "type", "img"));
		return rf;
	}

	static Record bean(int id, String content, long serverId) {
		Record r = new Record();
		r.setId(id);
		r.setContent(content);
		r.setRecordTime(System.currentTimeMillis());
		r.setServerId(serverId);
		return r;
	}

	static String serverId(android.net.Uri uri, int id) {
		return cell(uri, "server_side_id", "_id=" + id);
	}

	static boolean sent(android.net.Uri uri, int id) {
		return Long.parseLong(serverId(uri, id)) > 0;
	}

	@SuppressWarnings("unchecked")
	static List<JSONObject> serverRecords() {
		return (List<JSONObject>) new RecordProcessor(app()).getAllRecords("0", "50", (byte) 0);
	}

	static NetServiceHelper service() {
		app().bindService(new Intent(app(), NetService.class), NetServiceHelper.get(), Context.BIND_AUTO_CREATE);
		idle();
		return NetServiceHelper.get();
	}

	@Test
	public void uploadSendsRecordAndPicturesAndStoresServerIds() throws Exception {
		signUp();
		int id = record("第一次翻身", -1);
		RecordFile pic = file(id, -1);
		ArrayList<RecordFile> files = new ArrayList<RecordFile>(List.of(pic));
		service().saveRecord(bean(id, "第一次翻身", -1), files, app());
		waitFor(() -> sent(DBContentprovider.URI_FILE, pic.getId()));
		assertEquals("发送成功", toast());
		long rid = Long.parseLong(serverId(DBContentprovider.URI_RECORD, id));
		JSONObject onServer = serverRecords().get(0);
		assertEquals(rid, onServer.getLong("recordId"));
		assertEquals("第一次翻身", onServer.getString("content"));
		String uri = onServer.getJSONObject("refer").getJSONArray("images").getJSONObject(0).getString("uri");
		assertTrue(uri.contains("/filter/images/" + serverId(DBContentprovider.URI_FILE, pic.getId()) + "?"));

		RecordFile more = file(id, -1);
		service().saveRecordFile(id, rid, new ArrayList<RecordFile>(List.of(more)), app());
		waitFor(() -> sent(DBContentprovider.URI_FILE, more.getId()));
		assertEquals(2, serverRecords().get(0).getJSONObject("refer").getJSONArray("images").length());
	}

	@Test
	public void fetchStoresServerRecordsAsTimelineRowsWithTheirPictures() throws Exception {
		signUp();
		int id = record("散步", -1);
		RecordFile pic = file(id, -1);
		byte[] bytes = Files.readAllBytes(new File(pic.getFilePath()).toPath());
		assertEquals(202, new RecordProcessor(app()).saveRecord(bean(id, "散步", -1), new ArrayList<RecordFile>(List.of(pic))));
		String rid = serverId(DBContentprovider.URI_RECORD, id), fid = serverId(DBContentprovider.URI_FILE, pic.getId());
		app().getContentResolver().delete(DBContentprovider.URI_FILE, null, null);
		app().getContentResolver().delete(DBContentprovider.URI_RECORD, "server_side_id>0", null);

		service().getAllRecord(app(), "0", "10", GetRecordsTask.GET_NEW_RECORDS);
		waitFor(() -> "更新成功".equals(toast()));
		String row = "server_side_id=" + rid + " AND user_id=" + Config.getUserId(app()) + " AND type='record'";
		assertEquals("散步", cell(DBContentprovider.URI_RECORD, "content", row));
		String local = cell(DBContentprovider.URI_RECORD, "_id", row);
		String path = cell(DBContentprovider.URI_FILE, "file_path", "record_id=" + local + " AND type='img' AND server_side_id=" + fid);
		assertArrayEquals(bytes, Files.readAllBytes(new File(path).toPath()));

		service().getAllRecord(app(), "0", "10", GetRecordsTask.GET_NEW_RECORDS);
		waitFor(() -> "已经获取全部了啦~".equals(toast()));
	}

	@Test
	public void timelineRowOpensDetailWhichDownloadsThePictureAndDeletes() throws Exception {
		signUp();
		int id = record("会叫妈妈了", -1);
		RecordFile pic = file(id, -1);
		assertEquals(202, new RecordProcessor(app()).saveRecord(bean(id, "会叫妈妈了", -1), new ArrayList<RecordFile>(List.of(pic))));
		assertTrue(new File(pic.getFilePath()).delete());

		RecordActivity timeline = start(RecordActivity.class, null);
		ListView list = ((PinnedPushListView) timeline.findViewById(R.id.list)).getRefreshableView();
		waitFor(() -> position(list, id) >= 0);
		list.performItemClick(null, position(list, id), id);
		IntentForResult next = shadowOf(timeline).getNextStartedActivityForResult();
		assertEquals(RecordActivity.REQ_RECORD_DETAIL, next.requestCode);
		assertEquals(id, next.intent.getLongExtra("recordId", -1));

		RecordDetailActivity detail = start(RecordDetailActivity.class, next.intent);
		assertEquals("会叫妈妈了", ((TextView) detail.findViewById(R.id.content)).getText().toString());
		((Gallery) detail.findViewById(R.id.gallery)).performItemClick(null, 0, 0);
		String fileRow = "_id=" + pic.getId();
		waitFor(() -> !pic.getFilePath().equals(cell(DBContentprovider.URI_FILE, "file_path", fileRow)));
		assertTrue(new File(cell(DBContentprovider.URI_FILE, "file_path", fileRow)).length() > 0);
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(id, shadowOf(detail).getResultIntent().getLongExtra("recordId", -1));

		RecordDetailActivity again = start(RecordDetailActivity.class, next.intent);
		again.findViewById(R.id.deleteBtn).performClick();
		waitFor(again::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
		assertNull(cell(DBContentprovider.URI_RECORD, "_id", "_id=" + id));
		assertTrue(serverRecords().isEmpty());
	}

	static int position(ListView list, long id) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			if (a.getItemId(i) == id) {
				return i;
			}
		}
		return -1;
	}

	static int rows(FailRecordActivity a) {
		ListAdapter ad = ((ListView) a.findViewById(R.id.list)).getAdapter();
		return ad == null ? -1 : ad.getCount();
	}

	static void clickRow(FailRecordActivity a, int position) {
		ListView list = (ListView) a.findViewById(R.id.list);
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
	}

	static void delete(FailRecordActivity a, int position) {
		a.onContextItemSelected(new RoboMenuItem(R.id.delete_record) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		});
	}

	@Test
	public void unsentListResendsOneOrAllAndDeletes() throws Exception {
		signUp();
		int textOnly = record("只有文字", -1);
		int withPic = record("带照片", -1);
		RecordFile pic = file(withPic, -1);
		int onServer = record("图片没发出去", -1);
		assertEquals(202, new RecordProcessor(app()).saveRecord(bean(onServer, "图片没发出去", -1), new ArrayList<RecordFile>()));
		RecordFile late = file(onServer, -1);
		int unwanted = record("不要了", -1);

		FailRecordActivity a = start(FailRecordActivity.class, null);
		waitFor(() -> rows(a) == 4);
		delete(a, 3);
		waitFor(() -> rows(a) == 3);
		assertNull(cell(DBContentprovider.URI_RECORD, "_id", "_id=" + unwanted));

		clickRow(a, 0);
		waitFor(() -> rows(a) == 2);
		assertTrue(sent(DBContentprovider.URI_RECORD, textOnly));

		a.findViewById(R.id.btn_right).performClick();
		waitFor(() -> rows(a) == 0);
		assertTrue(sent(DBContentprovider.URI_RECORD, withPic) && sent(DBContentprovider.URI_FILE, pic.getId()));
		assertTrue(sent(DBContentprovider.URI_FILE, late.getId()));
		assertEquals(3, serverRecords().size());
	}

	/** -1: not sent, may be resent or deleted; -2: being sent, refused; a failed send goes back to -1. */
	@Test
	public void unsentStates() throws Exception {
		signUp();
		int waiting = record("等待", -1);
		int sending = record("发送中", -2);
		int synced = record("已同步", 9);
		file(synced, 10);
		int fileLost = record("照片丢了", 11);
		assertTrue(new File(file(fileLost, -1).getFilePath()).delete());
		insert(DBContentprovider.URI_RECORD, "content", "别人的", "user_id", 999, "server_side_id", -1, "type", "record");

		FailRecordActivity a = start(FailRecordActivity.class, null);
		waitFor(() -> rows(a) == 2);
		clickRow(a, 1);
		assertEquals(a.getString(R.string.sending_record), toast());
		delete(a, 1);
		assertEquals(a.getString(R.string.sending_this_record), toast());
		assertEquals("-2", serverId(DBContentprovider.URI_RECORD, sending));

		String root = Config.rootPath;
		try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
			Config.rootPath = "http://127.0.0.1:" + closed.getLocalPort() + "/r";
			closed.close();
			clickRow(a, 0);
			waitFor(() -> "-1".equals(serverId(DBContentprovider.URI_RECORD, waiting)) && "发送失败".equals(toast()));
		} finally {
			Config.rootPath = root;
		}
		waitFor(() -> rows(a) == 2);
		assertNotEquals(null, cell(DBContentprovider.URI_RECORD, "_id", "_id=" + waiting));
	}
}
