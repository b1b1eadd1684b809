/*
 * Registers through UserInfoProcessor in the background. On the UI thread it resets
 * LoginActivity's bound flag and hides its dialog, then toasts the status. On 200 it also finishes
 * the LoginActivity.
 */
package cn.talsarel.neorecord.tasks;

import android.content.Context;
import android.os.AsyncTask;

import cn.talsarel.neorecord.LoginActivity;
import cn.talsarel.neorecord.net.StatusCode;
import cn.talsarel.neorecord.processors.UserInfoProcessor;
import cn.talsarel.utils.Utils;

import java.lang.ref.WeakReference;

public class RegisterTask extends AsyncTask<String, Integer, Integer>

{
	private String userName;
	private String passWord;

	private WeakReference<Context> mContext;

	private UserInfoProcessor userInfoProcessor;

	public RegisterTask(Context context) {
		// The instanceof check in onPostExecute guards only the dialog handling; a 200 result
		// casts to LoginActivity without it, so success needs a LoginActivity context.
		mContext = new WeakReference<Context>(context);
		userInfoProcessor = new UserInfoProcessor(context);
	}

	@Override
	protected Integer doInBackground(String... params) {
		userName = params[0];
		passWord = params[1];

		// params must hold the user name first and the password second.
		return userInfoProcessor.registerUser(userName, passWord);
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
		// For registration, 401 means the user name is already taken.
		case 401:
			Utils.showToast(mContext.get(), "用户名已存在，请重新注册!");
			break;
		case 200:
			Utils.showToast(mContext.get(), "注册成功,正在登录...");
			((LoginActivity) mContext.get()).finish();
			break;
		case StatusCode.NET_UNUSABLE:
			Utils.showToast(mContext.get(), "网络不可用");
			break;
		case StatusCode.NET_SERVER_UNUSABLE:
			Utils.showToast(mContext.get(), "未知的网络服务器");
			break;
		default:
			Utils.showToast(mContext.get(), "注册失败，请重新输入");
		}
	}
}
