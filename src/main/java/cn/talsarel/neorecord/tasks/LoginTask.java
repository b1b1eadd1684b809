/*
 * Logs in through UserInfoProcessor in the background. On the UI thread it clears LoginActivity's
 * bound flag and hides its dialog, then toasts the status. On 200 it finishes the calling activity
 * instead of showing a toast.
 */
package cn.talsarel.neorecord.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import cn.talsarel.neorecord.LoginActivity;
import cn.talsarel.neorecord.net.StatusCode;
import cn.talsarel.neorecord.processors.UserInfoProcessor;
import cn.talsarel.utils.Utils;

import java.lang.ref.WeakReference;

public class LoginTask extends AsyncTask<String, Integer, Integer> {
	private WeakReference<Context> mContext;
	private UserInfoProcessor userInfoProcessor;

	public LoginTask(Context context) {
		mContext = new WeakReference<Context>(context);
		userInfoProcessor = new UserInfoProcessor(context);
	}

	@Override
	protected Integer doInBackground(String... params) {
		String userName = params[0];
		String passWord = params[1];
		// params must hold the user name first and the password second.
		return userInfoProcessor.login(userName, passWord);
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (mContext.get() instanceof LoginActivity) {
			((LoginActivity) mContext.get()).setmBound(false);
			// 隐藏加载进度dialog
			if (((LoginActivity) mContext.get()).dialog != null) {
				((LoginActivity) mContext.get()).dialog.cancel();
			}
		}

		switch (result) {
		case StatusCode.CONNECT_TIMEOUT:
			Utils.showToast(mContext.get(), "连接超时");
			break;
		case StatusCode.SERVER_NOT_OPEN:
			Utils.showToast(mContext.get(), "服务器维护中");
			break;
		case StatusCode.NET_UNUSABLE:
			Utils.showToast(mContext.get(), "网络不可用或未知的网络服务器");
			break;
		case 401:
			Utils.showToast(mContext.get(), "用户名或密码错误");
			break;
		// A success casts the context to Activity, so the task needs an Activity context.
		case 200:
			((Activity) mContext.get()).finish();
			break;
		default:
			Utils.showToast(mContext.get(), "连接错误");
			break;
		}
	}

}
