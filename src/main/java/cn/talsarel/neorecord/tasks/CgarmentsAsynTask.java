/*
 * Downloads the "cgarments" list from the server and mirrors it into the local content provider,
 * then reports the outcome to the UI. doInBackground takes the locally cached version code as its
 * first parameter and sends a GET only if the device is connected. On HTTP 200 it parses
 * version_code and list and hands them to insertStoryTask, while network exceptions are mapped to
 * StatusCode values. onPostExecute shows a toast for most failure codes. When the context is a
 * TongzhuangListActivity, it also sets that activity's empty-view text and calls notif.
 */
package cn.talsarel.neorecord.tasks;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.net.CustomHttpClient;
import cn.talsarel.neorecord.net.StatusCode;
import cn.talsarel.neorecord.net.UriUtils;
import cn.talsarel.neorecord.story.TongzhuangListActivity;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.Utils;

import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CgarmentsAsynTask extends
		AsyncTask<Integer, Integer, Integer> {
	
	private WeakReference<Context> mContext;
	
	public CgarmentsAsynTask(Context context) {
		mContext = new WeakReference<Context>(context);
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		// params[0] is the version code already stored locally; 0 means nothing has been cached
		// yet.
		int old_version_code = params[0];
		String uri = UriUtils.addSegement("cgarments", Config.rootPath);
		HttpGet httpGet;
		// Stays NET_UNUSABLE when there is no connection, so the request is skipped entirely.
		int responseCode = StatusCode.NET_UNUSABLE;
		if (Utils.isConnected(mContext.get())) {
			try {
				httpGet = new HttpGet(uri);
				HttpResponse response = CustomHttpClient.getHttpClient()
						.execute(httpGet);
				// Any status other than 200 is returned as-is for onPostExecute; only 200 touches
				// the database.
				responseCode = response.getStatusLine().getStatusCode();
				
				if (responseCode == 200) {
					String content = EntityUtils.toString(response.getEntity());
					JSONObject jb = new JSONObject(content);
					int version_code = jb.getInt("version_code");
					JSONArray tasksStr = jb.getJSONArray("list");
					insertStoryTask(tasksStr, version_code, old_version_code);
				}
			} catch (HttpHostConnectException e) {
				responseCode = StatusCode.SERVER_NOT_OPEN;
			} catch (SocketException e) {
				responseCode = StatusCode.NET_SERVER_UNUSABLE;
			} catch (ConnectTimeoutException e) {
				responseCode = StatusCode.CONNECT_TIMEOUT;
			} catch (SocketTimeoutException e) {
				responseCode = StatusCode.CONNECT_TIMEOUT;
			} catch (Exception e) {
				responseCode = StatusCode.UNKNOW_EXCEPTION;
			}
		}
		return responseCode;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// status stays null for 200, 501 and -13, so no toast is shown and the empty text is left
		// alone; only notif runs.
		String status = null;
		switch (result) {
		case 200:
			break;
		case 501:
			break;
		case StatusCode.NET_UNUSABLE:
			status = "网络不可用";
			Utils.showToast(mContext.get(), status);
			break;
		case StatusCode.SERVER_NOT_OPEN:
			status = "服务器维护中";
			Utils.showToast(mContext.get(), status);
			break;
		case StatusCode.NET_SERVER_UNUSABLE:
			status = "未知的网络服务器";
			Utils.showToast(mContext.get(), status);
			break;
		case StatusCode.CONNECT_TIMEOUT:
			status = "连接超时";
			Utils.showToast(mContext.get(), status);
			break;
		case -13:
			break;
		default:
			status = "获取任务失败";
			Utils.showToast(mContext.get(), status);
			break;
		}
		
		if (mContext.get() instanceof TongzhuangListActivity) {
			if (status != null) {
				// On a timeout the empty text gets a "tap to reload" line and
				// setEmptyTextViewTag(true) is called.
				if (result == StatusCode.CONNECT_TIMEOUT) {
					((TongzhuangListActivity) mContext.get()).setEmptyTextViewTag(true);
					status = status + "\n点击重新加载";
				}
				((TongzhuangListActivity) mContext.get()).setEmptyTextView(status);
			}
			((TongzhuangListActivity) mContext.get()).notif();
		}
	}
	
	/**
	 * 插入数据库
	 * 
	 * @param tasksStr
	 * @throws JSONException
	 */
	protected void insertStoryTask(JSONArray tasksStr, int version_code,
			int old_version_code) throws JSONException {
		// Example: with cached 0 and server 3, rows are inserted without deleting; with cached 2
		// and server 3, both tables are cleared and then filled; with cached 3 and server 3,
		// nothing is written.
		if (old_version_code == 0 || old_version_code < version_code) {// 有更新或首次加载

			// The old rows of both tables are cleared only on a real update; a first load (0) has
			// nothing to clear.
			if (old_version_code < version_code && old_version_code > 0) {
				mContext.get().getContentResolver()
						.delete(DBContentprovider.URI_CGARMENT, null, null);
				mContext.get()
						.getContentResolver()
						.delete(DBContentprovider.URI_CGARMENT_IMGS, null, null);
			}

			for (int i = 0; i < tasksStr.length(); i++) {
				JSONObject taskStr = tasksStr.getJSONObject(i);
				saveStoryTask(taskStr, version_code);
			}
		}
	}

	protected void saveStoryTask(JSONObject taskStr, int version_code)
			throws JSONException {
		ContentValues values = new ContentValues();
		values.put("name", taskStr.getString("name"));
		values.put("category", taskStr.getString("category"));
		values.put("fit_age", taskStr.getString("fit_age"));
		values.put("description", taskStr.getString("description"));
		values.put("version_code", version_code);
		Uri uri = mContext.get().getContentResolver()
				.insert(DBContentprovider.URI_CGARMENT, values);

		// The new row id parsed from the returned uri links each image row through cgarment_id, so
		// the parent row must be inserted before its images.
		long id = ContentUris.parseId(uri);
		// 插入cgarment_img
		JSONArray ja = taskStr.getJSONArray("pic_urls");
		// Each URL in pic_urls becomes one image row of type "cgarment_img"; an empty array adds
		// none.
		for (int i = 0; i < ja.length(); i++) {
			ContentValues valuess = new ContentValues();
			valuess.put("file_path", ja.getString(i));
			valuess.put("cgarment_id", id);
			valuess.put("type", "cgarment_img");
			mContext.get().getContentResolver()
					.insert(DBContentprovider.URI_CGARMENT_IMGS, valuess);
		}

		Log.d("xxxx", "uri=" + uri.toString() + ">>>>>" + id);
	}
}
