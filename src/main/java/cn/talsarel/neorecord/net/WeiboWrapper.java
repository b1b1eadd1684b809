package cn.talsarel.neorecord.net;

import cn.talsarel.utils.Config;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import cn.talsarel.utils.Utils;

import com.weibo.net.WeiboException;

/**
 * Process-wide holder of the Sina Weibo binding (token, user name), kept in the Config.PREF_NAME
 * shared preferences beside QQWrapper's. Sina's sign-in and API are not rebuilt here: the sign-in
 * never completes and every post fails, as with a service that cannot be reached.
 */
public class WeiboWrapper {

	private String mAccessToken;
	private String mName;

	private static final String WEIBO_TOKEN = "weibo_token";
	private static final String WEIBO_NAME = "weibo_name";
	public static final String ACTION_WEIBO_BOUND = "cn.talsarel.neorecord.action.WEIBO_BOUND";

	private static WeiboWrapper sInstance;

	private WeiboWrapper() {
	}

	/**
	 * Only the first call reads saved state through the given context.
	 */
	public static WeiboWrapper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new WeiboWrapper();
			sInstance.restorePrefs(context);
		}
		return sInstance;
	}

	public boolean isBound() {
		return !TextUtils.isEmpty(mAccessToken);
	}

	public String getName() {
		return mName;
	}

	/**
	 * Asks Sina to authorise the app key that SinaWeibo sets. The sign-in does not happen here, so
	 * the account stays unbound and no bound broadcast is sent.
	 */
	public void bindWeibo(Activity activity) {
		new SinaWeibo();
		Log.w(Config.LOG_TAG, "新浪微博授权失败: 无法连接 " + SocialNetwork.sUrlAuthorize);
		Utils.showToast(activity, "绑定新浪微博失败");
	}

	/**
	 * Like QQWrapper.unbindQQ, sends the bound action too, so receivers check isBound().
	 */
	public void unbindWeibo(Context context) {
		mAccessToken = null;
		mName = null;

		SharedPreferences.Editor ed = context.getSharedPreferences(Config.PREF_NAME,
				Context.MODE_PRIVATE).edit();
		ed.remove(WEIBO_TOKEN);
		ed.remove(WEIBO_NAME);
		ed.commit();
		context.sendBroadcast(new Intent(ACTION_WEIBO_BOUND));
	}

	/**
	 * Posts the text, with the picture at picPath if given, and the place if lat and lon are given.
	 * Sina's API cannot be reached here, so it always throws.
	 */
	public void sendWeibo(Context context, String text, String picPath,
			String lat, String lon) throws WeiboException {
		throw new WeiboException("无法连接新浪微博", -1);
	}

	private void restorePrefs(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Config.PREF_NAME,
				Context.MODE_PRIVATE);
		mAccessToken = prefs.getString(WEIBO_TOKEN, null);
		mName = prefs.getString(WEIBO_NAME, null);
	}
}
