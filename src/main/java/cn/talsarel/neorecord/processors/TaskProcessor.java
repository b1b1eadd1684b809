/*
 * Fetches and updates task data from the server's filter and filter/tasks resources, and stores
 * the replies locally. Each public request method checks connectivity with Utils.isConnected and
 * reads the tocken from getTocken. It then builds its URI from Config.rootPath with UriUtils, runs
 * it through CustomHttpClient.getHttpClient(), and returns a status code, using StatusCode values
 * for offline, missing-tocken and network failures. Replies land in different places: task text in
 * the URI_TASK table, box types in ApplicationManager, images in a file under
 * Utils.getTaskImgDir(), and the today list in isNeedSaveTask. The private helpers keep
 * task-to-user link rows in URI_TASK_USER for the user-id kept in the NeoBaby preferences.
 */
package cn.talsarel.neorecord.processors;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import cn.talsarel.neorecord.application.ApplicationManager;
import cn.talsarel.neorecord.beans.Task;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.net.CustomHttpClient;
import cn.talsarel.neorecord.net.StatusCode;
import cn.talsarel.neorecord.net.UriUtils;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class TaskProcessor extends UserTaskProcessor {

	public TaskProcessor(Context context) {
		super(context);
	}

	public int alertTaskById(long taskId, byte alertTime) {
		// Stays NET_UNUSABLE when the device is offline, because the try body then sends nothing.
		int type = StatusCode.NET_UNUSABLE;
		boolean connected = Utils.isConnected(getContext());
		try {
			if (connected) {
				String tocken = getTocken();
				// An empty tocken stops the call before any URI is built and returns
				// UNKNOW_EXCEPTION rather than a network code.
				if (tocken.equals("")) {
					return StatusCode.UNKNOW_EXCEPTION;
				}
				String uri = UriUtils.addSegement("filter/tasks",
						Config.rootPath);
				uri = UriUtils.addSegement(String.valueOf(taskId), uri);
				uri = UriUtils.addQuery("tocken", tocken, uri);
				HttpPut httpPut = new HttpPut(uri);
				HttpResponse rep = CustomHttpClient.getHttpClient().execute(
						httpPut);
				rep.getStatusLine().getStatusCode();
				type = 202;
			}
		} catch (HttpHostConnectException e) {
			type = StatusCode.SERVER_NOT_OPEN;
		} catch (SocketException e) {
			type = StatusCode.NET_SERVER_UNUSABLE;
		} catch (ConnectTimeoutException e) {
			type = StatusCode.CONNECT_TIMEOUT;
		} catch (SocketTimeoutException e) {
			type = StatusCode.CONNECT_TIMEOUT;
		} catch (Exception e) {
			type = StatusCode.UNKNOW_EXCEPTION;
		}
		return type;

	}

	/**
	 * 按类型获取任务
	 * 
	 * @param type 任务类型
	 * 
	 * @param time 收藏类任务的 last_collect_time
	 * 
	 * @param way 未使用
	 * @return status
	 */
	public int getTasksByType(int type, String time, byte way) {
		int statuCode = StatusCode.NET_UNUSABLE;
		boolean connected = Utils.isConnected(getContext());
		try {
			if (connected) {
				String tocken = getTocken();
				if (tocken.equals("")) {
					return StatusCode.UNKNOW_EXCEPTION;
				}
				String uri = UriUtils.addSegement("filter",
						Config.rootPath);
				uri = UriUtils.addSegement("tasks", uri);
				uri = UriUtils.addQuery("tocken", tocken, uri);
				uri = UriUtils.addQuery("type", String.valueOf(type), uri);
				uri = UriUtils.addQuery("all", String.valueOf(1), uri);

				// all=1 is sent on every call, but last_collect_time is added only for the
				// collection type, so time has no effect for other types.
				if (type==Task.TopType.collection.getTypeInServer()) {
					uri = UriUtils.addQuery("last_collect_time", time, uri);
				}

				HttpGet httpGet = new HttpGet(uri);
				HttpResponse rep = CustomHttpClient.getHttpClient().execute(
						httpGet);
				statuCode = rep.getStatusLine().getStatusCode();
				if (statuCode == 200) {
					String content = EntityUtils.toString(rep.getEntity());
					// The body must be a JSON array. An object or malformed text throws
					// JSONException, which the generic catch turns into UNKNOW_EXCEPTION even
					// though the server answered 200.
					JSONArray tasksStr = new JSONArray(content);
					for (int i = 0; i < tasksStr.length(); i++) {
					}

				}
			}
		} catch (HttpHostConnectException e) {
			statuCode = StatusCode.SERVER_NOT_OPEN;
		} catch (SocketException e) {
			statuCode = StatusCode.NET_SERVER_UNUSABLE;
		} catch (ConnectTimeoutException e) {
			statuCode = StatusCode.CONNECT_TIMEOUT;
		} catch (SocketTimeoutException e) {
			statuCode = StatusCode.CONNECT_TIMEOUT;
		} catch (Exception e) {
			e.printStackTrace();
			statuCode = StatusCode.UNKNOW_EXCEPTION;
		}
		return statuCode;
	}

	/**
	 * Downloads one task and writes its content field into the local task row whose _id is taskId.
	 * A 200 is returned only after that update call has completed, because a missing content field
	 * throws and yields UNKNOW_EXCEPTION instead.
	 */
	public int getTaskContent(long taskId) {
		boolean connected = Utils.isConnected(getContext());
		int statuCode = StatusCode.NET_UNUSABLE;
		try {
			if (connected) {
				String tocken = getTocken();
				if (tocken.equals("")) {
					return StatusCode.UNKNOW_EXCEPTION;
				}
				String uri = UriUtils.addSegement("filter/tasks",
						Config.rootPath);
				uri = UriUtils.addSegement(String.valueOf(taskId), uri);
				uri = UriUtils.addQuery("tocken", tocken, uri);

				HttpGet httpGet = new HttpGet(uri);
				HttpResponse rep = CustomHttpClient.getHttpClient().execute(
						httpGet);
				statuCode = rep.getStatusLine().getStatusCode();
				if (statuCode == 200) {
					JSONObject taskStr = new JSONObject(EntityUtils.toString(rep
							.getEntity()));
					ContentValues cv = new ContentValues();
					cv.put("content", taskStr.getString("content"));
					// taskId is a long, so the concatenated filter is purely numeric; for example,
					// taskId 42 gives _id=42.
					String where = "_id=" + taskId;
					getResolver().update(DBContentprovider.URI_TASK, cv, where,
							null);
				}
			}
		} catch (HttpHostConnectException e) {
			statuCode = StatusCode.SERVER_NOT_OPEN;
		} catch (SocketException e) {
			statuCode = StatusCode.NET_SERVER_UNUSABLE;
		} catch (ConnectTimeoutException e) {
			statuCode = StatusCode.CONNECT_TIMEOUT;
		} catch (SocketTimeoutException e) {
			statuCode = StatusCode.CONNECT_TIMEOUT;
		} catch (Exception e) {
			e.printStackTrace();
			statuCode = StatusCode.UNKNOW_EXCEPTION;
		}
		return statuCode;
	}

	/**
	 * Reads the current local user from the NeoBaby preferences, which gives -1 when unset and
	 * then becomes the user_id string "-1". It updates the task_id/user_id link row if one exists
	 * or inserts it otherwise, and then broadcasts the UpdateTasks action in both cases.
	 */
	private void SaveOrUpdateTask(long serverTaskId, byte top_type, long start_date) {
		SharedPreferences sp = getContext().getSharedPreferences("NeoBaby", 0);
		long mUserID = sp.getLong("user-id", -1);
		String userID = String.valueOf(mUserID);
		String taskID = String.valueOf(serverTaskId);
		boolean isSaved = savedInDB(userID, taskID);
		if (isSaved) {
			updateTask(taskID, top_type, start_date, userID);
		} else {
			saveTask(taskID, top_type, start_date, userID);
		}
		Intent intent = new Intent();
		intent.setAction("cn.talsarel.neorecord.UpdateTasks.Receiver");
		getContext().sendBroadcast(intent);
	}

	/**
	 * Matches the link row by both task_id and user_id, the same key that savedInDB checks.
	 */
	private void updateTask(String taskID, byte top_type, long start_date,
			String userID) {
		ContentValues cv = new ContentValues();
		String selection = "task_id=? AND user_id=?";
		String[] args = { taskID, userID };
		getContext().getContentResolver().update(DBContentprovider.URI_TASK_USER, cv,
				selection, args);
	}

	/**
	 * Stores only task_id and user_id, both as the strings SaveOrUpdateTask built from the long
	 * ids.
	 */
	private void saveTask(String taskID, byte top_type, long start_date,
			String userID) {
		ContentValues cv = new ContentValues();
		cv.put("task_id", taskID);
		cv.put("user_id", userID);
		getContext().getContentResolver().insert(DBContentprovider.URI_TASK_USER, cv);
	}

	/**
	 * Returns true when at least one link row matches the pair, and closes the cursor on both
	 * branches before returning.
	 */
	private boolean savedInDB(String userID, String taskID) {
		Uri uri = DBContentprovider.URI_TASK_USER;
		String[] projection = { "task_id" };
		String selection = "task_id=? AND user_id=?";
		String[] selectionArgs = { taskID, userID };
		Cursor cursor = getContext().getContentResolver().query(uri,
				projection, selection, selectionArgs, null);
		if (cursor.getCount() > 0) {
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}

	
	/**
	 * Asks filter/tasks for a list of integers and replaces ApplicationManager's box task list
	 * with it as a whole.
	 */
	public int getBoxStatus(String time) {
		boolean connected = Utils.isConnected(getContext());
		int statuCode = StatusCode.NET_UNUSABLE;
		try {
			if (connected) {
				String tocken = getTocken();
				if (tocken.equals("")) {
					return StatusCode.UNKNOW_EXCEPTION;
				}
				String uri = UriUtils.addSegement("filter/tasks",
						Config.rootPath);
				uri = UriUtils.addQuery("type", String.valueOf(time), uri);
				uri = UriUtils.addQuery("tocken", tocken, uri);

				HttpGet httpGet = new HttpGet(uri);
				HttpResponse rep = CustomHttpClient.getHttpClient().execute(
						httpGet);
				statuCode = rep.getStatusLine().getStatusCode();
				if (statuCode == 200) {
					String content = EntityUtils.toString(rep.getEntity());
					JSONArray tasks = new JSONArray(content);

					List<Integer> mNewBoxTasks = new ArrayList<Integer>();
					// If any element is not an int, getInt throws before setmNewBoxTasks runs, so
					// the previous list is kept and UNKNOW_EXCEPTION is returned.
					for (int i = 0; i < tasks.length(); i++) {
						int type = tasks.getInt(i);
						mNewBoxTasks.add(type);
					}
					ApplicationManager.get().setmNewBoxTasks(mNewBoxTasks);
				}
			}
		} catch (HttpHostConnectException e) {
			statuCode = StatusCode.SERVER_NOT_OPEN;
		} catch (SocketException e) {
			statuCode = StatusCode.NET_SERVER_UNUSABLE;
		} catch (ConnectTimeoutException e) {
			statuCode = StatusCode.CONNECT_TIMEOUT;
		} catch (SocketTimeoutException e) {
			statuCode = StatusCode.CONNECT_TIMEOUT;
		} catch (Exception e) {
			e.printStackTrace();
			statuCode = StatusCode.UNKNOW_EXCEPTION;
		}
		return statuCode;
	}

	/**
	 * Caches a task image at the task image directory plus /<taskId>.jpg, for example 42.jpg. The
	 * inner try catches network exceptions; the outer one catches everything else, including file
	 * errors.
	 */
	public int getTaskImg(long taskId, boolean isForce) {
		boolean connected = Utils.isConnected(getContext());
		int statuCode = StatusCode.NET_UNUSABLE;
		try {
			if (connected) {
				try {
					String tocken = getTocken();
					if (tocken.equals("")) {
						return StatusCode.UNKNOW_EXCEPTION;
					}
					String uri = UriUtils.addSegement("filter/tasks",
							Config.rootPath);
					uri = UriUtils.addSegement(String.valueOf(taskId), uri);
					uri = UriUtils.addQuery("tocken", tocken, uri);
					uri = UriUtils.addQuery("type", "img", uri);

					HttpGet httpGet = new HttpGet(uri);
					HttpResponse rep = CustomHttpClient.getHttpClient().execute(
							httpGet);
					statuCode = rep.getStatusLine().getStatusCode();
					if (statuCode == 200) {
						String path = Utils.getTaskImgDir();
						File file = new File(path);
						// Creates the directory tree on first use so that FileOutputStream can
						// open the image file inside it.
						if (!file.exists()) {
							file.mkdirs();
						}
						File imgFile = new File(path + "/" + taskId + ".jpg");
						long size = imgFile.length();
						// Writes only when the file is absent, empty, or isForce is set.
						// File.length() also returns 0 for a missing file, so both checks agree.
						if (!imgFile.exists() || size == 0 || isForce) {
							FileOutputStream fos = new FileOutputStream(imgFile);
							InputStream is = null;
							// done becomes true only after the full copy and close. If reading or
							// writing throws, finally closes the stream and deletes the partial
							// file, so a later call finds it missing and downloads again; the
							// exception then reaches the outer catch.
							boolean done = false;
							try {
								is = rep.getEntity().getContent();
								byte[] imgBuf = new byte[1024];
								int r = 0;
								while ((r = is.read(imgBuf)) != -1) {
									fos.write(imgBuf, 0, r);
								}
								fos.flush();
								fos.close();
								done = true;
							} finally {
								if (!done) {
									try {
										fos.close();
									} catch (Exception ignored) {
									}
									imgFile.delete();
								}
								if (is != null) {
									try {
										is.close();
									} catch (Exception ignored) {
									}
								}
							}
							// 通知图库更新
							Intent scannerIntent = new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							// The media scanner broadcast is reached only after a complete write,
							// because a failed copy throws out of this block first.
							Uri contentUri = Uri.fromFile(imgFile);
							scannerIntent.setData(contentUri);
							getContext().sendBroadcast(scannerIntent);
						} else {
							// When the cached file is kept, the unread body is consumed so the
							// connection is released.
							rep.getEntity().consumeContent();
						}
					}
				} catch (HttpHostConnectException e) {
					statuCode = StatusCode.SERVER_NOT_OPEN;
				} catch (SocketException e) {
					statuCode = StatusCode.NET_SERVER_UNUSABLE;
				} catch (ConnectTimeoutException e) {
					statuCode = StatusCode.CONNECT_TIMEOUT;
				} catch (SocketTimeoutException e) {
					statuCode = StatusCode.CONNECT_TIMEOUT;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			statuCode = StatusCode.UNKNOW_EXCEPTION;
		}
		return statuCode;
	}

	/**
	 * Starts the retry counter at zero for the recursive overload.
	 */
	public int getTodayTasks() {
		return getTodayTasks(0);
	}

	// times: 已经重试的次数，超时后最多重试一次
	private int getTodayTasks(int times) {
		boolean connected = Utils.isConnected(getContext());
		int statuCode = StatusCode.NET_UNUSABLE;
		// Here the try sits inside the connectivity check, so an offline device gets NET_UNUSABLE
		// straight away.
		if (connected) {
			try {
				String tocken = getTocken();
				if (tocken.equals("")) {
					return StatusCode.UNKNOW_EXCEPTION;
				}
				String uri = UriUtils.addSegement("filter", Config.rootPath);
				uri = UriUtils.addSegement("tasks", uri);
				uri = UriUtils.addQuery("tocken", tocken, uri);

				HttpGet httpGet = new HttpGet(uri);
				HttpResponse rep = CustomHttpClient.getHttpClient().execute(
						httpGet);
				statuCode = rep.getStatusLine().getStatusCode();
				if (statuCode == 200) {
					String result = EntityUtils.toString(rep.getEntity());
					JSONObject jobj = new JSONObject(result);

					isNeedSaveTask(jobj);
				}
			} catch (HttpHostConnectException e) {
				statuCode = StatusCode.SERVER_NOT_OPEN;
			} catch (SocketException e) {
				statuCode = StatusCode.NET_SERVER_UNUSABLE;
			} catch (ConnectTimeoutException e) {
				// Timeouts retry by recursion. The first timeout makes times 1, which is below 2,
				// so one more full attempt runs, including the connectivity and tocken checks. A
				// second timeout makes times 2 and returns CONNECT_TIMEOUT, so at most two
				// requests are made. Other failures never retry.
				times++;
				if (times < 2) {
					statuCode = getTodayTasks(times);
				} else {
					statuCode = StatusCode.CONNECT_TIMEOUT;
				}
			} catch (SocketTimeoutException e) {
				times++;
				if (times < 2) {
					statuCode = getTodayTasks(times);
				} else {
					statuCode = StatusCode.CONNECT_TIMEOUT;
				}
			} catch (Exception e) {
				e.printStackTrace();
				statuCode = StatusCode.UNKNOW_EXCEPTION;
			}
		}
		return statuCode;
	}
}
