/*
 * Syncs records and their image files between the local content provider and the server using
 * Apache HttpClient. On upload, saveRecord posts the record JSON and stores the returned server id
 * on the local row, then uploadFiles posts each image and stores each file's server id; failed
 * uploads set server_side_id to -1. On download, getAllRecords fetches a page of server records,
 * saveRecordInLocal and saveFileInLocal write them keyed by server_side_id, and getFileInput
 * caches images on storage. Results are HTTP status codes or StatusCode values, and the
 * user-scoped calls report UNKNOW_EXCEPTION when getUserUri finds no login.
 */
package cn.talsarel.neorecord.processors;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import cn.talsarel.neorecord.beans.Record;
import cn.talsarel.neorecord.beans.RecordFile;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.net.CustomHttpClient;
import cn.talsarel.neorecord.net.StatusCode;
import cn.talsarel.neorecord.net.UriUtils;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class RecordProcessor extends BaseProcessor {

	public RecordProcessor(Context context) {
		super(context);
	}
	
	/**
	 * Sends DELETE to the user URI plus records/<recordId> and returns the HTTP status. Without a
	 * connection the result is NET_UNUSABLE, and with no login it is UNKNOW_EXCEPTION. Only the
	 * server copy is affected; deleteRecordInDB removes the local row.
	 */
	public int deleteRecordById(String recordId) {
		int result = StatusCode.NET_UNUSABLE;
		if (Utils.isConnected(getContext())) {
			// Preset so that an HttpHostConnectException, whose catch sets nothing, returns
			// SERVER_NOT_OPEN. Its catch must stay before the SocketException catch because it is
			// a subclass of SocketException.
			result = StatusCode.SERVER_NOT_OPEN;
			try {
				String userUri = getUserUri();
				if (userUri == null) {
					result = StatusCode.UNKNOW_EXCEPTION;
				} else {
					userUri = UriUtils.addSegement("records", userUri);
					userUri = UriUtils.addSegement(recordId, userUri);
					HttpDelete httpDelete = new HttpDelete(userUri);
					HttpClient httpClient = CustomHttpClient.getHttpClient();
					HttpResponse resp = httpClient.execute(httpDelete);
					result = resp.getStatusLine().getStatusCode();
				}
			} catch (HttpHostConnectException e) {
			} catch (SocketException e) {
				e.printStackTrace();
				result = StatusCode.NET_SERVER_UNUSABLE;
			} catch (ConnectTimeoutException e) {
				result = StatusCode.CONNECT_TIMEOUT;
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				result = StatusCode.CONNECT_TIMEOUT;
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				result = StatusCode.UNKNOW_EXCEPTION;
			}
		}
		return result;
	}
	
	/**
	 * 保存记录(数据库)
	 * @param records
	 */
	public HashMap<Integer, Integer> saveRecordInLocal(ArrayList<Record> records) {
		// Maps each newly inserted Record's getId() to the new local _id, parsed from the last
		// segment of the insert URI. For example, record 5 inserted at .../record/17 gives {5=17}.
		// Records whose server id already exists locally are skipped and do not appear in the map.
		HashMap<Integer, Integer> result = new HashMap<Integer, Integer>();
		for (int i = 0; i < records.size(); i++) {
			Record record = records.get(i);
			Cursor cursor = getResolver().query(DBContentprovider.URI_RECORD, 
							new String[] {"_id"}, 
							"server_side_id=?", 
							new String[] {String.valueOf(record.getServerId())}, 
							null);
			// The server_side_id lookup keeps duplicates out, and the cursor is closed on both
			// branches before moving on.
			if (cursor.getCount() > 0) {
				cursor.close();
				continue;
			} else {
				cursor.close();
				ContentValues values = new ContentValues();
				values.put("content", record.getContent());
				values.put("record_time", record.getRecordTime());
				values.put("server_side_id", record.getServerId());
				values.put("user_id", record.getUserId());
				Uri ruri =  getResolver().insert(DBContentprovider.URI_RECORD, values);
				result.put(record.getId(), Integer.valueOf(ruri.getLastPathSegment()));
			}
		}
		return result;
	}
	
	/**
	 * Deletes only the record row with this local _id; rows in URI_FILE are not touched here.
	 */
	public void deleteRecordInDB(int recordId) {
		getResolver().delete(DBContentprovider.URI_RECORD, "_id=?", 
				new String[] {String.valueOf(recordId)});
	}
	
	/**
	 * 保存文件信息到本地数据库, 已存在时更新文件路径
	 * @param recordFiles
	 */
	public void saveFileInLocal(ArrayList<RecordFile> recordFiles) {
		// Upserts by server id.
		for (int i = 0; i < recordFiles.size(); i++) {
			RecordFile recordFile = recordFiles.get(i);
			Cursor c = getResolver().query(DBContentprovider.URI_FILE, new String[] {"_id"} , 
					"server_side_id=?", 
					new String[] {String.valueOf(recordFile.getServerId())} , 
					null);
			// A null cursor counts as no match, so a new row is inserted with record_id, file_path
			// and server_side_id.
			if (c == null || c.getCount() <= 0) {
				if (c != null) {
					c.close();
				}
				ContentValues values = new ContentValues();
				values.put("record_id", recordFile.getRecordId());
				values.put("file_path", recordFile.getFilePath());
				values.put("server_side_id", recordFile.getServerId());
				getResolver().insert(DBContentprovider.URI_FILE, values);
			} else {
				// When a match exists, only file_path is rewritten, and the update applies to
				// every row sharing that server_side_id.
				ContentValues values = new ContentValues();
				values.put("file_path", recordFile.getFilePath());
				getResolver().update(DBContentprovider.URI_FILE, values, 
						"server_side_id=?", 
						new String[] {String.valueOf(recordFile.getServerId())});
				c.close();
			}
		}
	}
	
	/**
	 * Returns the result for the last file handled, or -1 for an empty list. For example, if the
	 * first file gets 202 and the second is missing, the result is FILE_NOT_EXIT. A missing file
	 * is skipped without touching its row, while an offline pass marks the row -1 and returns
	 * NET_UNUSABLE.
	 */
	public int uploadFiles(ArrayList<RecordFile> reffiles, long recordId) throws URISyntaxException {
		int result = -1;
		for (RecordFile reffile : reffiles) {
			File file = new File(reffile.getFilePath());
			if (!file.exists() || !file.isFile()) {
				result = StatusCode.FILE_NOT_EXIT;
				continue;
			}
			result = StatusCode.NET_UNUSABLE;
			try {
				if (!Utils.isConnected(getContext())) {
					//标记该文件为上传失败
					ContentValues values = new ContentValues();
					values.put("server_side_id", -1);
					getResolver().update(DBContentprovider.URI_FILE, values, "_id=" + reffile.getId(), null);
				} else {
					String tocken = getTocken();
					// An empty token means no one is logged in. The break stops the loop, so the
					// remaining files are left unmarked.
					if (!tocken.equals("")) {
						String imgesUri = UriUtils.addSegement("filter/images", Config.rootPath);
						// The ref-id query links the uploaded image to the server id of its
						// record.
						imgesUri = UriUtils.addQuery("ref-id", String.valueOf(recordId), imgesUri);
						imgesUri = UriUtils.addQuery("tocken", tocken, imgesUri);
						FileEntity reqEntity = new FileEntity(file, "image/*");
						HttpPost httpPost = new HttpPost(imgesUri);
						httpPost.setEntity(reqEntity);
						HttpClient httpClient = CustomHttpClient.getHttpClient();
						HttpResponse resp = httpClient.execute(httpPost);
						ContentValues values = new ContentValues();
						result = resp.getStatusLine().getStatusCode();
						if (result == 202) {
							String recordFileServerId = EntityUtils.toString(resp.getEntity());
							// The body must be a number. A non-numeric body throws, and the catch
							// below marks the file -1.
							values.put("server_side_id", Long.valueOf(recordFileServerId));
							getResolver().update(DBContentprovider.URI_FILE, values, "_id=" + reffile.getId(), null);
						} else {
							// Any status other than 202 counts as a failure, but the row is left
							// unchanged rather than marked -1.
							result = StatusCode.UPDATE_ERRROR;
						}
					} else {
						//未登录
						result = StatusCode.UPDATE_ERRROR;
						break;
					}
				}
			} catch (Exception e) {
				// Any exception marks this file -1 and the loop goes on with the next file.
				updateFailedFile(reffile.getId());
				e.printStackTrace();
				result = StatusCode.UPDATE_ERRROR;
			}
		}
		return result;
	}
	
	/**
	 * 在数据库中将上传失败的文件标记为-1
	 */
	private void updateFailedFile(long id) {
		ContentValues values = new ContentValues();
		values.put("server_side_id", -1);
		getResolver().update(DBContentprovider.URI_FILE, values, "_id=" + id, null);
	}
	
	/**
	 * 上传记录, 返回HTTP状态码或: -1:网络无连接; -3:未登录或未知异常; -10:连接服务器失败;
	 * -11:连接服务器异常; -12:连接超时或响应超时; 有文件时返回文件上传的结果
	 */
	public int saveRecord(Record record, ArrayList<RecordFile> files) throws IOException {
		int result = StatusCode.NET_UNUSABLE;
		if (Utils.isConnected(getContext())) {
			String userUri = getUserUri();
			if (userUri == null) {
				result = StatusCode.UNKNOW_EXCEPTION;
			} else {
				// Posts {"content": ..., "record_time": ...} to the user URI plus records.
				// record_time is left out when it is 0 or negative.
				userUri = UriUtils.addSegement("records", userUri);
				JSONObject recordStr = new JSONObject();
				try {
					recordStr.put("content", record.getContent());
					if(record.getRecordTime() > 0){
						recordStr.put("record_time", record.getRecordTime());
					}
					HttpPost httPost = new HttpPost(userUri);
					// The UTF-8 charset keeps non-ASCII content intact in the request body.
					StringEntity stringEntity = new StringEntity(recordStr.toString(), "UTF-8");
					httPost.setEntity(stringEntity);
					HttpClient httpClient = CustomHttpClient.getHttpClient();
					HttpResponse response = httpClient.execute(httPost);
					result = response.getStatusLine().getStatusCode();
					//根据http返回状态来处理: 服务器返回的是记录ID
					if (result == 202) {
						//存储记录的服务器ID
						String serverRecordId = EntityUtils.toString(response.getEntity());
						// The server returns the new record id as plain text. It is stored on the
						// local row and passed to uploadFiles as the ref-id.
						long recordId = Long.valueOf(serverRecordId);
						//如果保存至数据库中，进行更新.
						ContentValues values = new ContentValues();
						values.put("server_side_id", recordId);
						getResolver().update(DBContentprovider.URI_RECORD, values, "_id=?", 
								new String[] {String.valueOf(record.getId())});
						if (files != null && files.size() > 0) {
							// When files are uploaded, their result replaces the 202, so a saved
							// record with a failed image returns the image error.
							result = uploadFiles(files, recordId);
						}
					}
				} catch (HttpHostConnectException e) {
					// Every caught failure marks the record -1 through saveFailedFile. A non-202
					// status returns that status and leaves the row unmarked.
					saveFailedFile(String.valueOf(record.getId()));
					result = StatusCode.SERVER_NOT_OPEN;
				} catch (SocketException e) {
					saveFailedFile(String.valueOf(record.getId()));
					e.printStackTrace();
					result = StatusCode.NET_SERVER_UNUSABLE;
				} catch (ConnectTimeoutException e) {
					saveFailedFile(String.valueOf(record.getId()));
					result = StatusCode.CONNECT_TIMEOUT;
					e.printStackTrace();
				} catch (SocketTimeoutException e) {
					saveFailedFile(String.valueOf(record.getId()));
					result = StatusCode.CONNECT_TIMEOUT;
					e.printStackTrace();
				} catch (Exception e) {
					saveFailedFile(String.valueOf(record.getId()));
					e.printStackTrace();
					result = StatusCode.UNKNOW_EXCEPTION;
				}
			}
		}
		return result;
	}
	
	/**
	 * 在数据库中将上传失败的记录标记为-1
	 * @param recordId
	 */
	private void saveFailedFile(String recordId) {
		// Updates the record table, URI_RECORD, not the file table, by local _id.
		ContentValues values = new ContentValues();
		values.put("server_side_id", -1);
		getResolver().update(DBContentprovider.URI_RECORD, values, "_id=?", 
				new String[] {recordId});
	}
	
	/**
	 * 获取服务器上的记录, 成功时返回JSONObject列表, 否则返回错误码
	 * @param lastTime page为0时作为lastTime参数, 为1时作为latterTime参数
	 * @param max 获取当前页的最大数值
	 * @param page
	 * @return
	 */
	public Object getAllRecords(String lastTime, String max, byte page) {
		// Returns ArrayList<JSONObject> only on status 200, and otherwise an Integer code, so
		// callers must check the type. For example, page 0 with lastTime "1000" and max "20" adds
		// lastTime=1000 and then max=20. A page value other than 0 or 1 sends only max.
		Object result = null;
		if (Utils.isConnected(getContext())) {
			String userUri = getUserUri();
			if (userUri == null) {
				result = StatusCode.UNKNOW_EXCEPTION;
			} else {
				userUri = UriUtils.addSegement("records", userUri);
				if (page == 0) {
					userUri = UriUtils.addQuery("lastTime", lastTime, userUri);
				} else if (page == 1) {
					userUri = UriUtils.addQuery("latterTime", lastTime, userUri);
				} 
				userUri = UriUtils.addQuery("max", max, userUri);
				try {
					HttpGet mHttpGet = new HttpGet(userUri);
					HttpClient httpClient = CustomHttpClient.getHttpClient();
					HttpResponse response = httpClient.execute(mHttpGet);
					int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode == 200) {
						JSONArray records = new JSONArray(EntityUtils.toString(response.getEntity()));
						result = new ArrayList<JSONObject>();
						for (int i = 0; i < records.length(); i++) {
							// Items are copied in server order, and each element must be a JSON
							// object or getJSONObject throws.
							JSONObject jSONObject = records.getJSONObject(i);
							((ArrayList<JSONObject>) result).add(jSONObject); //将record组对象放入results
						}
					} else {
						result = statusCode;
					}
				} catch (HttpHostConnectException e) {
					e.printStackTrace();
					result = StatusCode.SERVER_NOT_OPEN;
				} catch (SocketException e) {
					e.printStackTrace();
					result = StatusCode.NET_SERVER_UNUSABLE;
				} catch (ConnectTimeoutException e) {
					e.printStackTrace();
					result = StatusCode.CONNECT_TIMEOUT;
				} catch (SocketTimeoutException e) {
					e.printStackTrace();
					result = StatusCode.CONNECT_TIMEOUT;
				} catch (Exception e) {
					e.printStackTrace();
					result = StatusCode.UNKNOW_EXCEPTION;
				}
			}
		}  else {
			result = StatusCode.NET_UNUSABLE; //无网络链接
		}
		return result;
	}
	
	/**
	 * Downloads url into <image dir>/<userName or guest>/imgs/<last segment>.jpg and returns its
	 * path, so a URL ending in /33 becomes 33.jpg. Returns null when offline, on a non-200 status,
	 * or on any exception. The GET is sent even when a cached copy already exists.
	 */
	public String getFileInput(String url) {
		String result = null;
		if (Utils.isConnected(getContext())) {
			try {
				HttpGet mHttpGet = new HttpGet(url);
				HttpClient httpClient = CustomHttpClient.getHttpClient();
				HttpResponse response = httpClient.execute(mHttpGet);
				int statusCode = response.getStatusLine().getStatusCode();
				InputStream input; 
				if (statusCode == 200) {
					String dir = Utils.getImageDir()  + "/" + getSharedPreferences().getString("userName", "guest") + "/imgs";
					File dir_file = new File(dir);
					// mkdirs creates any missing parent directories and does nothing when the
					// directory already exists.
					dir_file.mkdirs();
					String fileName = UriUtils.getLastSegement(url) + ".jpg";
					File file = new File(dir + "/" + fileName);
					boolean e = file.exists();
					long len = file.length();
					
					// A zero-length file is treated as absent and is rewritten.
					if (!e || len == 0) {
						FileOutputStream output = new FileOutputStream(file);  
						input = response.getEntity().getContent();
						
						byte[] buf = new byte[1024];  
						int count = 0;
						try {
							while((count = input.read(buf)) != -1){  
								output.write(buf, 0, count);  
							}  
							output.flush();  
						} catch (IOException ioe) {
							// Deleting the partial file keeps a truncated image from being reused
							// as a valid cached copy on the next call.
							output.close();
							file.delete();
							throw ioe;
						}
						output.close();
						// The broadcast asks the system media scanner to index the new image.
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
						Uri uri = Uri.fromFile(file);
						intent.setData(uri);
						getContext().sendBroadcast(intent);
						result = file.getPath();
					} else {
						// A non-empty cached file is returned without reading the response body.
						if (file.exists() && file.length() > 0) {
							result = file.getPath();
		        		}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * 删除给定路径中存在的文件
	 * @param files
	 */
	public void deleteFile(ArrayList<String> files) {
		// A null list is ignored. Only regular files are deleted, while missing paths and
		// directories are skipped.
		if (files != null) {
			for (String filePath : files) {
				File file = new File(filePath);
				if (file == null) {
					continue;
				}
				if (file.exists()) {
					if (file.isFile()) {
						file.delete();
					}
				}
			}
		}
	}
	
}
