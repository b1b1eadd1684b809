/*
 * Fetches records from the server in the background, stores the ones not yet in the local
 * database, and then fetches their images. doInBackground gets a JSON list from the processor. For
 * each entry it queues the image URIs that still lack a usable local file, keyed by list position.
 * It builds a Record only for entries whose server id is unknown locally, using that position as a
 * temporary id. After the batch save maps positions to stored ids, it writes placeholder file
 * rows, broadcasts -1, fetches images per record and broadcasts each record id; onPostExecute
 * turns the status into a toast.
 */
package cn.talsarel.neorecord.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import cn.talsarel.neorecord.application.ApplicationManager;
import cn.talsarel.neorecord.beans.Record;
import cn.talsarel.neorecord.beans.RecordFile;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.net.StatusCode;
import cn.talsarel.neorecord.net.UriUtils;
import cn.talsarel.neorecord.processors.RecordProcessor;
import cn.talsarel.utils.Utils;
import cn.talsarel.yiqian.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetRecordsTask extends AsyncTask<String, Integer, Integer> {

	private WeakReference<Context> mContext;
	private RecordProcessor processor;
	SharedPreferences sharedPreferences;
	public static final byte GET_NEW_RECORDS = 0;
	public static final byte GET_MORE_RECORDS = 1;
	/**
	 * Set through setType before execute; if it is never set it stays 0, which is GET_NEW_RECORDS,
	 * and it is passed unchanged to the processor.
	 */
	private byte type;
	// 需要下载的图片: 记录位置 -> 服务器上的图片uri
	private HashMap<Integer, ArrayList<String>> imgs = new HashMap<Integer, ArrayList<String>>();
	/**
	 * Stays null when doInBackground returns a status code early, so onPostExecute can tell that
	 * case apart from an empty list, which means nothing new.
	 */
	private ArrayList<Record> records = null;

	public void setType(byte type) {
		this.type = type;
	}

	public GetRecordsTask(Context context) {
		mContext = new WeakReference<Context>(context);
		this.processor = new RecordProcessor(context);
		// The same preference file supplies user-id in saveRecord; it is read here on the calling
		// thread, where the context is still strongly held by the caller.
		sharedPreferences = mContext.get().getSharedPreferences("NeoBaby",
				Context.MODE_PRIVATE);
	}

	@Override
	protected Integer doInBackground(String... params) {
		try {
			// params[0] and params[1] are passed on with type; the result is null (mapped to -1),
			// a status code returned as is, or a list of record JSON objects.
			Object obj = processor.getAllRecords(params[0], params[1], type);
			if (obj == null) {
				return -1;
			} else {
				if (obj instanceof Integer || obj instanceof Byte) {
					return (Integer) obj;
				}
				ArrayList<JSONObject> record = (ArrayList<JSONObject>) obj;
				// imgs is keyed by list position, which must line up with the temporary ids that
				// saveRecord assigns.
				imgs.clear();
				records = new ArrayList<Record>();
				for (int i = 0; i < record.size(); i++) {
					JSONObject jsonObject = record.get(i);
					// Every entry must carry refer.images; a missing key throws JSONException,
					// which ends the loop early, and the method still returns 200.
					int imgsize = jsonObject.getJSONObject("refer")
							.getJSONArray("images").length();
					saveImgUris(imgsize, jsonObject, i);
					saveRecord(jsonObject, i);
				}
				HashMap<Integer, ArrayList<String>> mimgs = saveRecordInLocal();
				// -1 tells receivers the record list changed before any image is fetched; later
				// broadcasts carry a stored record id.
				broadCastRecord(-1);
				downloadFiles(mimgs);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached both after success and after a JSONException, so both show the success toast
		// unless records is empty.
		return 200;
	}

	/**
	 * 下载图片
	 * 
	 * @param mimgs
	 */
	private void downloadFiles(HashMap<Integer, ArrayList<String>> mimgs) {
		// 下载图片
		for (int key : mimgs.keySet()) {
			// recordId
			ArrayList<String> urisInService = mimgs.get(key);
			ArrayList<RecordFile> recordFiles = new ArrayList<RecordFile>();
			RecordFile recordFile = null;
			for (int i = 0; i < urisInService.size(); i++) {// 仅仅是记录文件信息
				recordFile = new RecordFile();
				String uri = String.valueOf(urisInService.get(i));
				String lastsegment = UriUtils.getLastSegement(uri);
				// When getFileInput yields null, the last URI segment is stored as the path
				// instead.
				String uriL = processor.getFileInput(uri);
				if (uriL != null)
					recordFile.setFilePath(uriL);
				else
					recordFile.setFilePath(lastsegment);

				// The last URI segment must be a decimal number, because Long.valueOf throws
				// NumberFormatException otherwise.
				recordFile.setServerId(Long.valueOf(lastsegment));
				recordFile.setRecordId(key);

				recordFiles.add(recordFile);
			}
			processor.saveFileInLocal(recordFiles);
			// Files are saved per record before the broadcast, so a receiver refreshing that
			// record id sees its files.
			broadCastRecord(key);
		}
	}

	/**
	 * record存入数据库in local database /return
	 * HashMap<Integer,ArrayList<String>>binded recordid-tmpid(file有一个recordid字段，但由于记录下载无序的，所以先出入一个tmpid，然后alter它)-image urls
	 */
	private HashMap<Integer, ArrayList<String>> saveRecordInLocal() {
		// The returned keys are looked up in imgs, so they must be the list positions set as ids
		// in saveRecord, and the values are the stored record ids. Example: entry 3 stored as 57
		// with two queued images gives mimgs {57: [uriA, uriB]}.
		HashMap<Integer, Integer> ids = processor.saveRecordInLocal(records);
		HashMap<Integer, ArrayList<String>> mimgs = new HashMap<Integer, ArrayList<String>>();
		for (Integer key : ids.keySet()) {
			if (imgs.containsKey(key)) {
				mimgs.put(ids.get(key), imgs.get(key));
				// 数据库中存放空白File
				saveFile(ids.get(key), imgs.get(key));
			}
		}
		return mimgs;
	}

	private void saveRecord(JSONObject jsonObject, int position)
			throws JSONException {
		Record serverRecord = new Record();
		String content = jsonObject.getString("content");
		long recordTime = jsonObject.getLong("recordTime");
		// 从数据库查询是否存在serverId为recordId
		Cursor recordCursor = mContext
				.get()
				.getContentResolver()
				.query(DBContentprovider.URI_RECORD, new String[] { "server_side_id", "content",
						"_id" }, "server_side_id=?",
						new String[] { jsonObject.getLong("recordId") + "" },
						null);
		// Only server ids not yet stored produce a Record, so a repeat fetch of known records
		// leaves records empty.
		if (!(recordCursor.getCount() > 0)) {
			serverRecord.setContent(content);
			serverRecord.setRecordTime(recordTime);
			serverRecord.setServerId(jsonObject.getLong("recordId"));
			// This is a temporary id, the entry's list position, later matched against the keys of
			// imgs.
			serverRecord.setId(position);
			// Falls back to -1 when no user-id has been stored.
			serverRecord.setUserId(this.sharedPreferences
					.getLong("user-id", -1));
			records.add(serverRecord);
		}
		recordCursor.close();
	}

	/**
	 * 数据库查询该uri下载情况
	 * 
	 * @param imgsize
	 * @param jsonObject
	 * @throws JSONException
	 */
	private void saveImgUris(int imgsize, JSONObject jsonObject, int position)
			throws JSONException {
		// An entry with no images gets no imgs entry at all.
		if (imgsize > 0) {
			ArrayList<String> urisInService = new ArrayList<String>();
			JSONArray images = jsonObject.getJSONObject("refer").getJSONArray(
					"images");
			for (int i = 0; i < images.length(); i++) {
				String uri = images.getJSONObject(i).getString("uri");
				String lastsegment = UriUtils.getLastSegement(uri);
				// 查询数据库中是否存在下载未完成状态的
				// 如果存在，确定存储路径地址
				Cursor cursor = mContext
						.get()
						.getContentResolver()
						.query(DBContentprovider.URI_FILE, new String[] { "_id",
								"file_path" },
								"server_side_id=? AND file_path IS NOT NULL",
								new String[] { lastsegment }, null);
				// 未存在或者存在本地文件不存在,则加入待下载图片urls
				if (cursor != null && cursor.moveToNext()) {
					// Only the first matching row is checked.
					File file = new File(cursor.getString(1));
					// A known file that is missing or zero-length counts as not downloaded, so its
					// URI is queued again.
					if (!file.exists() || file.length() == 0) {
						urisInService.add(uri);
					}
				} else {
					urisInService.add(uri);
				}
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
			// Positions with nothing left to fetch get no entry, so saveRecordInLocal skips them.
			if (urisInService.size() > 0)
				imgs.put(position, urisInService);
		}
	}

	/**
	 * 存储值数据库中
	 * 
	 * @param recordId
	 * @param arrayList
	 */
	private void saveFile(int recordId, ArrayList<String> arrayList) {
		for (String uri : arrayList) {
			String lastsegment = UriUtils.getLastSegement(uri);
			// 查询数据库中是否存在，
			Cursor cursor = mContext
					.get()
					.getContentResolver()
					.query(DBContentprovider.URI_FILE,
							new String[] { "_id" }, "server_side_id="
									+ Long.valueOf(lastsegment), null, null);
			// A placeholder row with an empty path is inserted only when no row for this server id
			// exists, so repeated runs do not duplicate rows.
			if (!cursor.moveToNext()) {
				ContentValues values = new ContentValues();
				values.put("record_id", recordId);
				values.put("file_path", "");
				values.put("server_side_id", Long.valueOf(lastsegment));
				mContext.get().getContentResolver()
						.insert(DBContentprovider.URI_FILE, values);
			}
			cursor.close();
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		// An empty list means every fetched record already existed locally; null means
		// doInBackground returned a status before parsing.
		if (records != null && records.size() == 0) {
			Utils.showToast(mContext.get(), "已经获取全部了啦~");
		} else {
			showToast(result);
		}

	}

	private void showToast(Integer result) {
		switch (result) {
		case StatusCode.CONNECT_TIMEOUT:
			Utils.showToast(mContext.get(),
					mContext.get().getResources().getString(R.string.s_link_timeout));
			break;
		case StatusCode.NET_UNUSABLE:
			Utils.showToast(mContext.get(),
					mContext.get().getResources().getString(R.string.s_net_disable));
			break;
		case StatusCode.NET_SERVER_UNUSABLE:
			Utils.showToast(mContext.get(),
					mContext.get().getResources().getString(R.string.s_unkown_fix_server));
			break;
		case StatusCode.SERVER_NOT_OPEN:
			Utils.showToast(mContext.get(), "服务器维护中");
			break;
		// A 401 logs the user out through ApplicationManager and shows the re-login message.
		case 401:
			Log.e("NeoBaby", "401 error in" + this);
			ApplicationManager
					.get()
					.logoutApp(
							mContext.get(),
							mContext.get()
									.getResources()
									.getString(R.string.s_info_different_relogin));
			break;
		case 200:
			Utils.showToast(mContext.get(),
					mContext.get().getResources().getString(R.string.s_update_seccess));
			break;
		default:
			Utils.showToast(mContext.get(),
					mContext.get().getResources().getString(R.string.s_updapte_failure));
		}
	}

	/**
	 * 广播
	 */
	private void broadCastRecord(int value) {
		// Nothing is sent when no record was new, and this also suppresses the per-record
		// broadcasts from downloadFiles.
		if (this.records.size() > 0) {
			Intent intent = new Intent();
			intent.putExtra("recordId", value);
			intent.setAction("cn.talsarel.neorecord.UpdaterRecord.Receiver");
			mContext.get().sendBroadcast(intent);
		}
	}

}
