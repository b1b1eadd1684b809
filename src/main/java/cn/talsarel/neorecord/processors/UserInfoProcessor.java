/*
 * Registers and logs in users against the server, and mirrors the resulting identity into local
 * User and Child rows and into the NeoBaby SharedPreferences. registerUser sends a POST to users
 * with a Basic Authorization header, while login sends a GET to protected/users with digest
 * credentials. On a 200, both hand the JSON reply to saveUserInfo, which picks the local user row,
 * records the tocken and ids, and may broadcast refresh actions. The static helpers read or reset
 * the same preference keys, so isLogin and getUserName reflect whatever saveUserInfo or
 * deleteUserInfo last committed.
 */
package cn.talsarel.neorecord.processors;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import cn.talsarel.neorecord.db.Database;
import cn.talsarel.neorecord.net.Base64Coder;
import cn.talsarel.neorecord.net.CustomHttpClient;
import cn.talsarel.neorecord.net.StatusCode;
import cn.talsarel.neorecord.net.UriUtils;
import cn.talsarel.utils.CipherUtil;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.Utils;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoProcessor {
	/**
	 * REGISTER and LOGIN tell saveUserInfo which reply layout holds the child server id.
	 */
	private static final int REGISTER = 0;
	private static final int LOGIN = 1;
	protected Context mContext;

	public UserInfoProcessor(Context context) {
		this.mContext = context;
	}

	/**
	 * 注册用
	 * 
	 * @param ursname
	 *            注册用户名
	 * @param pswd
	 *            注册密码
	 * @return 注册结果状态码
	 */
	public int registerUser(String ursname, String pswd) {
		int type = StatusCode.NET_UNUSABLE;
		boolean connected = Utils.isConnected(mContext);
		if (connected) {
			try {
				DefaultHttpClient httpClient = (DefaultHttpClient) CustomHttpClient
						.getHttpClient();

				String uri = UriUtils.addSegement("users", Config.rootPath);
				HttpPost httpPost = new HttpPost(uri);

				// The header value is Base64 of username:password, the standard Basic scheme
				// layout.
				String auth = ursname + ":" + pswd;
				auth = Base64Coder.encodeString(auth);
				httpPost.setHeader("Authorization", "Basic " + auth);

				HttpResponse rep = httpClient.execute(httpPost);
				// Only a 200 triggers local saving; any other server status is returned as is,
				// with nothing stored.
				type = (rep.getStatusLine().getStatusCode());
				if (type == 200) {
					// 对返回的uri处理
					JSONObject objStr = new JSONObject(EntityUtils.toString(rep
							.getEntity()));
					saveUserInfo(objStr, ursname, pswd, REGISTER);
				}
			} catch (HttpHostConnectException e) {
				type = StatusCode.SERVER_NOT_OPEN;
			} catch (SocketException e) {
				e.printStackTrace();
				type = StatusCode.NET_SERVER_UNUSABLE;
			} catch (ConnectTimeoutException e) {
				type = StatusCode.CONNECT_TIMEOUT;
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				type = StatusCode.CONNECT_TIMEOUT;
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				type = StatusCode.UNKNOW_EXCEPTION;
			} finally {
				// Runs after every outcome, including failures, so expired connections are pruned
				// even when the request threw.
				CustomHttpClient.closeExpiredConnections();
			}
		}
		return type;
	}

	/**
	 * Requires uri in the reply. The tocken is the text after the first '=' in it; for example, a
	 * uri ending ?tocken=abc gives abc. A uri with no '=' throws ArrayIndexOutOfBoundsException,
	 * and a non-numeric last segment throws NumberFormatException. Neither is a JSONException, so
	 * both reach the caller's generic catch and yield UNKNOW_EXCEPTION.
	 */
	private void saveUserInfo(JSONObject objStr, String ursname, String pswd,
			int login) {
		SharedPreferences sp = mContext.getSharedPreferences("NeoBaby", 0);
		SharedPreferences.Editor se = sp.edit();
		try {
			String uri = objStr.getString("uri");
			long userId = Long.valueOf(UriUtils.getLastSegement(uri));
			boolean bunded = isUsrBunded();
			String tocken = uri.split("=")[1];
			long usrID;
			long childID;
			// If local row 1 already has a server user, this user is looked up by server_side_id
			// and either refreshed or added with a new child row. Otherwise row 1 itself is taken
			// over, so the first account to sign in always lands in row 1.
			if (bunded) {
				usrID = isSaved(userId);
				if (usrID != -1) {
					updateUsr(usrID, userId, tocken, ursname, pswd);
					childID = getChildID(usrID);
					se.putLong("user-id", usrID);
					se.putLong("child-id", childID);
				} else {
					usrID = addUser(userId, tocken, ursname, pswd);
					childID = addChild(usrID);
					se.putLong("user-id", usrID);
					se.putLong("child-id", childID);
				}
			} else {
				usrID = 1;
				updateDefaultUsr(userId, tocken, ursname, pswd);
				childID = getChildID(usrID);
				se.putLong("user-id", usrID);
				se.putLong("child-id", childID);
			}

			// Register replies carry childID at the top level. Login replies carry it inside a
			// children object, whose profile fields are also copied to the local child.
			if (login == REGISTER) {
				long child_server_id = objStr.getLong("childID");
				se.putLong("child-server-id", child_server_id);
			} else if (login == LOGIN) {
				JSONObject childStr = objStr.getJSONObject("children");
				long child_server_id = childStr.getLong("childID");
				se.putLong("child-server-id", child_server_id);
				updateChild(childStr, usrID);
			}
			se.putLong("user-server-id", userId);
			se.putString("tocken", tocken);
			se.putString("userName", ursname);
			se.putString("password", CipherUtil.generatePassword(pswd));
			// All preference edits are committed together here. If anything above throws, none of
			// them are, though database changes already made remain.
			se.commit();
			// The refresh broadcasts go out only when row 1 was already bound to a server user
			// before this call.
			if (bunded) {
				sendBroadcast(mContext);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies only the keys present in the children JSON, mapping neckName to neck_name, height to
	 * curheight and weight to curweight. Nothing is written when local user pId has no child row,
	 * and any failure is logged and swallowed.
	 */
	private void updateChild(JSONObject objStr, long pId) {
		if (objStr == null)
			return;

		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(
					Database.Child.CONTENT_URI, new String[] { "_id" },
					"user_id=? ", new String[] { String.valueOf(pId) }, null);
			if (cursor.moveToNext()) {
				ContentValues values = new ContentValues();

				if (objStr.has("birthday")) {
					values.put("birthday",
							objStr.getLong("birthday"));
				}
				if (objStr.has("sex")) {
					values.put("sex", objStr.getInt("sex"));
				}
				if (objStr.has("neckName")) {
					values.put("neck_name",
							objStr.getString("neckName"));
				}
				if (objStr.has("height")) {
					values.put("curheight",
							objStr.getLong("height"));
				}
				if (objStr.has("weight")) {
					values.put("curweight",
							objStr.getLong("weight"));
				}

				// The update targets every child row of the user, whereas the cursor only
				// confirmed that at least one exists.
				String where = "user_id=" + pId;
				mContext.getContentResolver().update(
						Database.Child.CONTENT_URI, values, where, null);
			}
		} catch (Exception ex) {
			Log.w("NeoBaby", ex.getMessage());
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Returns the _id of the first child row for local user lId, or -1 when there is none.
	 */
	private long getChildID(long lId) {
		Uri uri = Database.Child.CONTENT_URI;
		long usrID = -1;
		String[] projection = { "_id" };
		String selection = "user_id=" + lId;
		Cursor cursor = mContext.getContentResolver().query(uri, projection,
				selection, null, null);
		if (cursor.moveToNext()) {
			usrID = cursor.getLong(0);
		}
		cursor.close();
		return usrID;
	}

	/**
	 * Returns the local _id of the user whose server_side_id equals userId, or -1 when no such row
	 * is stored.
	 */
	private long isSaved(long userId) {
		Uri uri = Database.User.CONTENT_URI;
		long usrID = -1;
		String[] projection = { "_id" };
		String selection = "server_side_id=" + userId;
		Cursor cursor = mContext.getContentResolver().query(uri, projection,
				selection, null, null);
		if (cursor.moveToNext()) {
			usrID = cursor.getLong(0);
		}
		cursor.close();
		return usrID;
	}

	/**
	 * Reuses one Intent and changes its action between sends, so UpdateMarker is broadcast before
	 * UpdateRecords.
	 */
	private static void sendBroadcast(Context mContext) {
		Intent intent = new Intent();
		intent.setAction("cn.talsarel.neorecord.UpdateMarker.Receiver");
		mContext.sendBroadcast(intent);
		intent.setAction("cn.talsarel.neorecord.UpdateRecords.Receiver");
		mContext.sendBroadcast(intent);
	}

	private void updateDefaultUsr(long userId, String tocken, String ursname,
			String pswd) {
		updateUsr(1, userId, tocken, ursname, pswd);
	}

	/**
	 * Overwrites the server id, tocken, name and the CipherUtil.generatePassword result on the row
	 * with the given _id.
	 */
	private void updateUsr(long id, long userId, String tocken, String ursname,
			String pswd) {
		ContentValues values = new ContentValues();
		values.put("server_side_id", userId);
		values.put("tocken", tocken);
		values.put("user_name", ursname);
		values.put("password", CipherUtil.generatePassword(pswd));
		mContext.getContentResolver().update(Database.User.CONTENT_URI,
				values, "_id=?", new String[] { String.valueOf(id) });
	}

	/**
	 * Inserts a child row owned by local user id and parses the new _id from the last path segment
	 * of the returned Uri.
	 */
	private long addChild(long id) {
		ContentValues values1 = new ContentValues();
		values1.put("user_id", id);
		Uri url = Database.Child.CONTENT_URI;
		return Long.valueOf(mContext.getContentResolver().insert(url, values1)
				.getLastPathSegment());
	}

	/**
	 * Parses the new local user _id from the insert Uri in the same way as addChild.
	 */
	private long addUser(long userId, String tocken, String ursname, String pswd) {
		ContentValues values = new ContentValues();
		values.put("server_side_id", userId);
		values.put("tocken", tocken);
		values.put("user_name", ursname);
		values.put("password", CipherUtil.generatePassword(pswd));
		Uri url = Database.User.CONTENT_URI;
		return Long.valueOf(mContext.getContentResolver().insert(url, values)
				.getLastPathSegment());
	}

	/**
	 * True only when row _id 1 exists with a positive server_side_id.
	 */
	private boolean isUsrBunded() {
		Uri uri = Database.User.CONTENT_URI;
		String[] projection = { "_id" };
		String selection = "server_side_id>0 AND _id=1";
		Cursor cursor = mContext.getContentResolver().query(uri, projection,
				selection, null, null);
		if (cursor.moveToNext()) {
			cursor.close();
			return true;
		}
		cursor.close();
		return false;
	}

	/**
	 * Resets the session keys to local user and child 1 and sets the server ids to -1. Putting a
	 * null string removes the key, so isLogin and getUserName then see it as absent. The
	 * broadcasts go out only if the previous user-id was not 1, and an absent key also counts as
	 * 1.
	 */
	public static void deleteUserInfo(Context context) {
		SharedPreferences sp = context.getSharedPreferences("NeoBaby", 0);
		long defaultChildid = sp.getLong("user-id", 1);
		SharedPreferences.Editor se = sp.edit();
		se.putString("tocken", null);
		se.putLong("child-server-id", -1);
		se.putLong("user-server-id", -1);
		se.putLong("user-id", 1);
		se.putLong("child-id", 1);
		se.putString("userName", null);
		se.commit();
		if (defaultChildid != 1)
			sendBroadcast(context);
	}

	/**
	 * Reports logged out only when user-server-id and child-server-id are both -1 or absent and
	 * there is no tocken; any one of them present counts as logged in.
	 */
	public static boolean isLogin(Context mContext) {
		SharedPreferences sp = mContext.getSharedPreferences("NeoBaby", 0);
		if (sp != null) {
			boolean noUserId = sp.getLong("user-server-id", -1) == -1;
			boolean noChildId = sp.getLong("child-server-id", -1) == -1;
			boolean noToken = sp.getString("tocken", null) == null;
			if (noUserId && noChildId && noToken)
				return false;
			else
				return true;
		}
		return false;
	}

	public static String getUserName(Context context) {
		SharedPreferences sp = context.getSharedPreferences("NeoBaby", 0);
		String userName = null;
		// A missing userName yields a single space rather than null.
		if (sp != null)
			userName = sp.getString("userName", " ");

		return userName;
	}

	/**
	 * 登录用
	 * 
	 * @param username
	 *            用户名
	 * @param pswd
	 *            密码
	 * @return 登录结果状态码
	 */

	public int login(String username, String pswd) {

		int statuCode = StatusCode.NET_UNUSABLE;
		boolean connected = Utils.isConnected(mContext);
		if (connected) {

			try {
				DefaultHttpClient httpClient = (DefaultHttpClient) CustomHttpClient
						.getHttpClient();

				CredentialsProvider credsProvider = new BasicCredentialsProvider();

				// Credentials are scoped to Config.hostIp on any port with realm "realm". The
				// password goes through CipherUtil.generatePassword, the same transform that
				// saveUserInfo stores.
				credsProvider.setCredentials(
						new AuthScope(Config.hostIp, AuthScope.ANY_PORT,
								"realm"),
						new UsernamePasswordCredentials(username, CipherUtil
								.generatePassword(pswd)));

				httpClient.setCredentialsProvider(credsProvider);

				List<String> authPrefs = new ArrayList<String>();
				authPrefs.add(AuthPolicy.DIGEST);
				httpClient.getParams().setParameter(AuthPolicy.DIGEST,
						authPrefs);

				// The path is joined by plain string concatenation rather than through UriUtils.
				HttpGet httpGet = new HttpGet(Config.rootPath
						+ "/protected/users");

				HttpResponse rep = httpClient.execute(httpGet);
				statuCode = (rep.getStatusLine().getStatusCode());
				if (statuCode == 200) {
					// 对返回的uri处理
					JSONObject user = new JSONObject(EntityUtils.toString(rep
							.getEntity()));

					// Uses the same saving path as registration, with LOGIN selecting the children
					// layout.
					saveUserInfo(user, username, pswd, LOGIN);

				}
			} catch (HttpHostConnectException e) {
				e.printStackTrace();
				statuCode = StatusCode.SERVER_NOT_OPEN;
			} catch (SocketException e) {
				e.printStackTrace();
				statuCode = StatusCode.NET_SERVER_UNUSABLE;
			} catch (ConnectTimeoutException e) {
				statuCode = StatusCode.CONNECT_TIMEOUT;
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				statuCode = StatusCode.CONNECT_TIMEOUT;
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				statuCode = StatusCode.UNKNOW_EXCEPTION;
			} finally {
				CustomHttpClient.closeExpiredConnections();
			}
		}
		return statuCode;
	}
}
