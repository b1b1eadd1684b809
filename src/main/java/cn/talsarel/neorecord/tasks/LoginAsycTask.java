/*
 * Logs in with a username and password off the UI thread through BaseInfoProcessor, then reacts on
 * the UI thread. onPostExecute hides the LoginActivity progress dialog and toasts the result for
 * timeout, maintenance, no network, wrong credentials or any other code. On 200 it opens the guide
 * screen while has_guided is unset, otherwise the main tab screen, and finishes the current
 * activity.
 */
package cn.talsarel.neorecord.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import cn.talsarel.neorecord.GuideActivity;
import cn.talsarel.neorecord.LoginActivity;
import cn.talsarel.neorecord.MainTabActivity;
import cn.talsarel.neorecord.SplashActivity;
import cn.talsarel.neorecord.net.StatusCode;
import cn.talsarel.neorecord.processors.BaseInfoProcessor;
import cn.talsarel.utils.Utils;

import java.lang.ref.WeakReference;

public class LoginAsycTask extends AsyncTask<String, Byte, Integer> {
	private String username, password;
	/**
	 * UI上下文，为释放内存，一定保证该只能是当前的Activity
	 */
	private WeakReference<Context> mContext = null;
	private BaseInfoProcessor processor;

	public LoginAsycTask(Context context) {
		mContext = new WeakReference<Context>(context);
		this.processor = new BaseInfoProcessor(context);
	}

	@Override
	protected Integer doInBackground(String... params) {
		// params must hold the username first and the password second.
		username = params[0];
		password = params[1];
		
		return processor.login(username, password);
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (mContext.get() instanceof LoginActivity) {

			if (((LoginActivity) mContext.get()).dialog != null) {
				((LoginActivity) mContext.get()).dialog.cancel();
			}

		} else if (mContext.get() instanceof SplashActivity) {

		}
		switch (result) {
		case StatusCode.CONNECT_TIMEOUT:
			Utils.showToast(mContext.get(), "连接超时");
			timeOutConnect();
			break;
		case StatusCode.SERVER_NOT_OPEN:
			Utils.showToast(mContext.get(), "服务器维护中");
			finish();
			break;
		case StatusCode.NET_UNUSABLE:
			Utils.showToast(mContext.get(), "网络不可用或未知的网络服务器");
			finish();
			break;
		// 登入相关
		case 401:
			Utils.showToast(mContext.get(), "用户名或密码错误");
			showLoginPage();
			break;
		case 200:
			Intent intent = new Intent(mContext.get(), MainTabActivity.class);
			// CLEAR_TOP applies only to the main-tab intent; the guide intent below replaces it
			// without flags.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// 第一次执行提示用户引导页面
			if (!hasShowGuide()) {
				// Both branches cast the context to Activity, so a success needs an Activity
				// context.
				intent = new Intent(mContext.get(), GuideActivity.class);
				((Activity) mContext.get()).startActivity(intent);
				((Activity) mContext.get()).finish();
			} else {
				((Activity) mContext.get()).startActivity(intent);
				((Activity) mContext.get()).finish();
			}
			break;
		default:
			Utils.showToast(mContext.get(), "连接错误");
			finish();
			break;
		}

	}

	/**
	 * has_guided defaults to false, so the guide is shown until something stores true in the
	 * NeoBaby preferences.
	 */
	private boolean hasShowGuide() {
		return mContext
				.get()
				.getSharedPreferences("NeoBaby", Context.MODE_PRIVATE)
				.getBoolean("has_guided", false);
	}

	private void finish() {
		if (mContext.get() instanceof SplashActivity) {

		}
	}

	private void timeOutConnect() {
		if (mContext.get() instanceof SplashActivity) {

		}

	}

	/* username login */
	private void showLoginPage() {
		if (mContext.get() instanceof SplashActivity) {

		}
	}
}
