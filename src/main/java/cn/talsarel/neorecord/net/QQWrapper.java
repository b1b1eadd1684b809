/*
 * Keeps one process-wide QQ binding (access token, expiry, open id, nickname) and uses it to post
 * to Tencent Weibo. bindQQ opens the authorization screen. QQBoundReceiver takes the broadcast
 * that comes back, fills the fields and persists them. getInstance reloads the saved values on
 * first use. sendToQweibo checks isBound, shows a progress dialog and posts through addWeibo,
 * whose callback closes the dialog on the UI thread.
 */
package cn.talsarel.neorecord.net;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.talsarel.neorecord.BaseActivity;
import cn.talsarel.utils.Utils;

import com.tencent.tauth.TAuthView;
import com.tencent.tauth.TencentOpenAPI;
import com.tencent.tauth.http.AsyncHttpPostRunner;
import com.tencent.tauth.http.AsyncHttpRequestRunner;
import com.tencent.tauth.http.Callback;
import com.tencent.tauth.http.IRequestListener;
import com.tencent.tauth.http.RequestListenerImpl.AddWeiBoListener;
import com.tencent.tauth.http.TDebug;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class QQWrapper {

	private String mAccessToken;
	private String mExpiresIn;
	private String mOpenId;
	private String mNickName;

	private static final String QQ_BOUND = "qq_bound";
	private static final String QQ_TOKEN = "qq_token";
	private static final String QQ_EXPIRESIN = "qq_expires_in";
	private static final String QQ_OPEN_ID = "qq_open_id";
	private static final String QQ_NICK_NAME = "qq_nick_name";
	public static final String ACTION_QQ_BOUND = "cn.talsarel.neorecord.action.QQ_BOUND";
	public static final String APP_ID = "YOUR_QQ_APP_ID";

	/**
	 * Created lazily by getInstance, and its fields are read from preferences only at creation.
	 * After that, the receiver and unbindQQ keep the fields and the stored copy in step.
	 */
	private static QQWrapper sInstance;

	private QQWrapper() {
	}

	/**
	 * The context is used only on the first call, to read saved credentials; later calls ignore it
	 * and return the same object.
	 */
	public static QQWrapper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new QQWrapper();
			sInstance.restorePrefs(context);
		}
		return sInstance;
	}

	/**
	 * Non-static, so it writes straight into the enclosing wrapper's fields. It reads the extras
	 * of the authorization screen started in bindQQ.
	 */
	public class QQBoundReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			String raw = bundle.getString("raw");
			String access_token = bundle.getString("access_token");
			String expires_in = bundle.getString("expires_in");
			String error_ret = bundle.getString("error");
			String error_des = bundle.getString("error_description");

			// The open id and nickname are looked up from the new token. ACTION_QQ_BOUND goes out
			// before savePrefs commits, so at that moment only the in-memory fields hold the new
			// binding.
			if (access_token != null) {
				Log.d("NeoBaby", String.format(
						"expires_in:%s", expires_in));
				mAccessToken = access_token;
				mExpiresIn = expires_in;
				mOpenId = TencentOpenAPI.getOpenid(access_token);
				mNickName = TencentOpenAPI.getNickName(access_token, APP_ID,
						mOpenId);
				Log.d("NeoBaby", "openid=" + mOpenId + "\nnickname="
						+ mNickName);
				Utils.showToast(context, "绑定腾讯微博成功");
				context.sendBroadcast(new Intent(ACTION_QQ_BOUND));
				savePrefs(context);
			}
			// Checked separately from the token, so a bundle carrying both would report both
			// success and failure.
			if (error_ret != null) {
				Log.w("NeoBaby", "获取access token失败\n错误码: " + error_ret
						+ "\n错误信息: " + error_des);
				Utils.showToast(context, "绑定腾讯微博失败");
			}
		}
	}

	public void bindQQ(Context context) {
		String urlCallback = "tencentauth://auth.qq.com";
		// Comma-separated permission list sent as the scope extra; TAuthView gets it together with
		// the client id and callback URL.
		String scope = "get_user_info,add_share,check_page_fans," + "add_t,del_t,add_pic_t,get_repost_list,"
				+ "get_info,get_other_info,get_fanslist,"
				+ "get_idollist,add_idol,del_idol";

		Intent intent = new Intent(context, TAuthView.class);
		intent.putExtra("client_id", APP_ID);
		intent.putExtra("scope", scope);
		intent.putExtra("target", "_self");
		intent.putExtra("callback", urlCallback);

		context.startActivity(intent);
	}

	public void unbindQQ(Context context) {
		mAccessToken = null;
		mExpiresIn = null;
		mOpenId = null;
		mNickName = null;

		clearPrefs(context);
		// Sends the same action as a successful bind, so a receiver can only tell the two apart by
		// checking isBound.
		context.sendBroadcast(new Intent(ACTION_QQ_BOUND));
	}

	/**
	 * True only when token, open id and APP_ID are all non-empty; expiry is not checked.
	 */
	public boolean isBound() {
		return (!TextUtils.isEmpty(mAccessToken))
				&& (!TextUtils.isEmpty(mOpenId))
				&& (!TextUtils.isEmpty(APP_ID)) ? true : false;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public String getExpiresIn() {
		return mExpiresIn;
	}

	public String getOpenId() {
		return mOpenId;
	}

	public String getNickName() {
		return mNickName;
	}

	/**
	 * Does nothing, and never calls back, when not bound. Empty text is replaced by a default
	 * caption. A picture that reads into bytes switches the request to add_pic_t, while a null or
	 * unreadable path falls back to text-only add_t.
	 */
	private void addWeibo(String text, String picPath, Callback callback) {
		if (isBound()) {
			Bundle params = new Bundle();
			params.putString("content", TextUtils.isEmpty(text) ? "牛贝贝分享"
					: text);
			params.putString("format", "json");
			params.putString("syncflag", "1");
			params.putString("access_token", mAccessToken);
			params.putString("oauth_consumer_key", APP_ID);
			params.putString("openid", mOpenId);

			String url = null;
			byte[] buff = pathToByteArray(picPath);
			if (buff != null) {
				params.putByteArray("pic", buff);
				url = "https://graph.qq.com/t/add_pic_t";
			} else {
				url = "https://graph.qq.com/t/add_t";
			}

			asyncPost(url, params, new AddWeiBoListener(callback));
		}
	}

	/**
	 * When not bound, shows a toast and sends nothing. Otherwise the dialog stays up until one of
	 * the callbacks runs on the UI thread.
	 */
	public static void sendToQweibo(final Activity activity, String text,
			String path) {
		final QQWrapper qq = QQWrapper.getInstance(activity);
		if (qq.isBound()) {
			Bundle bundle = new Bundle(1);
			bundle.putString("message", "分享到腾讯微博...");
			activity.showDialog(BaseActivity.DLG_SHARE_TO_SNS, bundle);
			qq.addWeibo(text, path, new Callback() {

				@Override
				public void onSuccess(Object object) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// dismissDialog throws IllegalArgumentException when the activity does
							// not manage that dialog; catching it lets the toast still show.
							try {
								activity.dismissDialog(BaseActivity.DLG_SHARE_TO_SNS);
							} catch (IllegalArgumentException e) {
							}
							Utils.showToast(activity, "成功分享到腾讯微博");
						}
					});
				}

				@Override
				public void onFail(final int ret, final String msg) {
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								activity.dismissDialog(BaseActivity.DLG_SHARE_TO_SNS);
							} catch (IllegalArgumentException e) {
							}
							Utils.showToast(activity,
									String.format("分享到腾讯微博失败(%d): %s", ret, msg));
						}
					});
				}
			});
		} else {
			Utils.showToast(activity, "未绑定QQ");
		}
	}

	/**
	 * Reads the whole file into memory in 1024-byte chunks. Returns null for a null path or any
	 * open or read failure, which makes addWeibo send text only.
	 */
	private byte[] pathToByteArray(String path) {
		byte[] buff = null;
		if (path != null) {
			InputStream is;
			try {
				is = new FileInputStream(path);
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len;
				while ((len = is.read(buffer)) != -1) {
					output.write(buffer, 0, len);
				}
				output.close();
				is.close();

				buff = output.toByteArray();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return buff;
	}

	private static void asyncRequest(String url,
			IRequestListener requestListener) {
		TDebug.i("TencentOpenAPI", url);

		AsyncHttpRequestRunner request = new AsyncHttpRequestRunner();
		request.request(url, null, requestListener);
	}

	private static void asyncPost(String url, Bundle params,
			IRequestListener requestListener) {
		TDebug.i("TencentOpenAPI", url);

		AsyncHttpPostRunner request = new AsyncHttpPostRunner();
		request.request(url, params, requestListener);
	}

	/**
	 * Writes to the "NeoBaby" preference file. Without both a token and an open id, it records an
	 * unbound state instead; commit writes synchronously.
	 */
	private void savePrefs(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("NeoBaby",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		if ((mAccessToken != null) && (mOpenId != null)) {
			ed.putBoolean(QQ_BOUND, true);
			ed.putString(QQ_TOKEN, mAccessToken);
			ed.putString(QQ_EXPIRESIN, mExpiresIn);
			ed.putString(QQ_OPEN_ID, mOpenId);
			ed.putString(QQ_NICK_NAME, mNickName);
		} else {
			ed.putBoolean(QQ_BOUND, false);
			ed.remove(QQ_TOKEN);
			ed.remove(QQ_EXPIRESIN);
			ed.remove(QQ_OPEN_ID);
			ed.remove(QQ_NICK_NAME);
		}
		ed.commit();
	}

	/**
	 * Values are read only when the bound flag is set, so leftover keys without the flag are
	 * ignored.
	 */
	private void restorePrefs(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("NeoBaby",
				Context.MODE_PRIVATE);

		boolean isBound = prefs.getBoolean(QQ_BOUND, false);
		if (isBound) {
			mAccessToken = prefs.getString(QQ_TOKEN, null);
			mExpiresIn = prefs.getString(QQ_EXPIRESIN, null);
			mOpenId = prefs.getString(QQ_OPEN_ID, null);
			mNickName = prefs.getString(QQ_NICK_NAME, null);
		} else {
			mAccessToken = null;
			mExpiresIn = null;
			mOpenId = null;
			mNickName = null;
		}
	}

	private void clearPrefs(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("NeoBaby",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putBoolean(QQ_BOUND, false);
		ed.remove(QQ_TOKEN);
		ed.remove(QQ_EXPIRESIN);
		ed.remove(QQ_OPEN_ID);
		ed.remove(QQ_NICK_NAME);
		ed.commit();
	}
}
