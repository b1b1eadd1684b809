/*
 * Fetches the story list from the stories endpoint with partner 1001, stores it through the story
 * content provider, then updates StoryListActivity. The caller passes the locally held version
 * code as params[0]. Stories are inserted only when that code is 0 or older than the server's
 * version_code, and an older local version first clears all story rows. Network failures map to
 * StatusCode values that onPostExecute turns into toasts. When the fetch fails and there is no
 * local version, the list is loaded from a bundled asset JSON instead.
 */
package cn.talsarel.neorecord.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.net.CustomHttpClient;
import cn.talsarel.neorecord.net.StatusCode;
import cn.talsarel.neorecord.net.UriUtils;
import cn.talsarel.neorecord.story.StoryListActivity;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoryAsynTask extends AsyncTask<Integer, Integer, Integer> {

	private WeakReference<Context> mContext;
	/**
	 * Directory passed to Utils.getLoadFileURI when a story's lyric URL is not local; it is
	 * created in the constructor if absent.
	 */
	private File cache;
	private int old_version_code;
	
	public StoryAsynTask(Context context) {
		mContext = new WeakReference<Context>(context);
		cache = new File(Utils.getStoryLyricDir(), "cache");
		if (!cache.exists()) {
			cache.mkdirs();
		}
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		// Kept in a field because onPostExecute also needs it to decide whether to fall back to
		// the asset file.
		old_version_code=params[0];
		String url = UriUtils.addSegement("stories", Config.rootPath);
		url = UriUtils.addQuery("partner", String.valueOf(1001),
				url);
		// 网络不可用
		int result = StatusCode.NET_UNUSABLE;
		// Without a connection no request is made, and the result stays NET_UNUSABLE.
		if (Utils.isConnected(mContext.get())) {
			try {
				HttpGet request = new HttpGet(url);
				HttpClient client = CustomHttpClient.getHttpClient();
				HttpResponse response = client.execute(request);
				// The HTTP status becomes the result, and only 200 parses the body. A JSON or
				// insert error after that falls to UNKNOW_EXCEPTION, replacing the 200.
				result = response.getStatusLine().getStatusCode();
				if (result == HttpStatus.SC_OK) {
					String json = EntityUtils.toString(response.getEntity());

					JSONObject jb = new JSONObject(json);
					String partner = jb.getString("partner");
					int version_code = jb.getInt("version_code");
					JSONArray tasksStr = jb.getJSONArray("list");
					insertStoryTask(tasksStr, partner, version_code,old_version_code);

				}
			} catch (HttpHostConnectException e) {
				// HttpHostConnectException is a SocketException, so it is caught first; that maps
				// it to SERVER_NOT_OPEN rather than NET_SERVER_UNUSABLE.
				result = StatusCode.SERVER_NOT_OPEN;
			} catch (SocketException e) {
				result = StatusCode.NET_SERVER_UNUSABLE;
			} catch (ConnectTimeoutException  | SocketTimeoutException e) {
				// 链接超时
				result = StatusCode.CONNECT_TIMEOUT;
			} catch (Exception e) {
				result = StatusCode.UNKNOW_EXCEPTION;
			}
		}

		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
		switch (result) {
		case StatusCode.NET_UNUSABLE:
			Utils.showToast(mContext.get(), "网络不可用");

			break;
		case StatusCode.SERVER_NOT_OPEN:
			Utils.showToast(mContext.get(), "服务器维护中");
			break;
		case StatusCode.NET_SERVER_UNUSABLE:
			Utils.showToast(mContext.get(), "未知的网络服务器");
			break;
		case StatusCode.CONNECT_TIMEOUT:
			Utils.showToast(mContext.get(), "连接超时");
			break;
		case -13:
			if (mContext.get() instanceof StoryListActivity) {
			}
			break;
		case HttpURLConnection.HTTP_OK:
			if (mContext.get() instanceof StoryListActivity) {
			}
			break;
		case 501:
			break;
		default:
			Utils.showToast(mContext.get(), "获取任务失败");
			break;
		}

		// A non-200 result with local version 0 fills the list from the asset copy. Any other case
		// tells the activity to refresh through notif. The progress bar is hidden either way.
		if (mContext.get() instanceof StoryListActivity) {
			if (result!=HttpURLConnection.HTTP_OK&&old_version_code==0) {
				try {
					String json=readLocalJson();
					((StoryListActivity) mContext.get()).loadJson(json);
		
				} catch (IOException e) {
			
					e.printStackTrace();
				} catch (JSONException e) {
				
					e.printStackTrace();
				}
			}else{
				((StoryListActivity) mContext.get()).notif();
			}
			
			((StoryListActivity) mContext.get()).showProgressBar(false);
		}
	}

	/**
	 * Reads assets/stories/story.json byte by byte into a buffer sized from available() and
	 * decodes it as GB2312. An empty asset gives an empty string.
	 */
	private String readLocalJson() throws IOException{
		InputStream in = mContext.get().getResources().getAssets().open("stories/story.json");  
		ByteArrayBuffer bb =new ByteArrayBuffer(in.available());  
		int current;  
		while((current=in.read())!=-1){  
			bb.append(current);  
		}
		if(in!=null){
			try {
				in.close();
			} catch (IOException e) {}
		}
		String sjson=bb.isEmpty()?"":EncodingUtils.getString(bb.toByteArray(), "GB2312");  
		return sjson;
	}
	
	/**
	 * 向数据库中插入故事列表，版本更新时先清空旧数据
	 * @throws JSONException
	 */
	protected void insertStoryTask(JSONArray tasksStr, String partner,
			int version_code, int old_version_code) throws JSONException {
		// Example: local 0 and server 3 deletes, since 0 < 3, then inserts. Local 3 and server 3
		// skips. Local 5 and server 3 skips. Local 0 and server 0 inserts without deleting.
		if (old_version_code == 0 || old_version_code < version_code) {
			// 清空历史数据
			if (old_version_code < version_code) {
				mContext.get()
						.getContentResolver()
						.delete(DBContentprovider.URI_STORY, null, null);
			}
			// 解析故事列表
			for (int i = 0; i < tasksStr.length(); i++) {
				JSONObject taskStr = tasksStr.getJSONObject(i);
				saveStoryTask(taskStr, partner, version_code);
			}
		}
	}

	/**
	 * 保存故事到数据库
	 * 
	 * @throws JSONException
	 */
	protected void saveStoryTask(JSONObject taskStr, String partner,
			int version_code) throws JSONException {
		ContentValues values = new ContentValues();
		
		values.put("story_title", taskStr.getString("story_title"));
		values.put("story_imgUrl", taskStr.getString("story_pic_url"));
		values.put("story_mp3Url", taskStr.getString("story_mp3_url"));
		values.put("story_tags", taskStr.getString("story_tags"));
		values.put("story_location", taskStr.getString("location"));
		values.put("story_desc", taskStr.getString("story_desc"));
		values.put("partner", partner);
		values.put("version_code", version_code);
		try {
			// A "local" story keeps its lyric URL as given; other stories store the path from
			// Utils.getLoadFileURI with the cache dir. An exception here leaves story_lyricUrl
			// unset, but the row is still inserted.
			if (taskStr.getString("location").equals("local")) {
				values.put("story_lyricUrl", taskStr.getString("story_lyric_url"));
				
			} else {
				String story_lyric_localPath =Utils.getLoadFileURI(
						taskStr.getString("story_lyric_url"), cache).getPath();
				values.put("story_lyricUrl",story_lyric_localPath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		mContext.get().getContentResolver()
				.insert(DBContentprovider.URI_STORY, values);
		
	}

	
}
