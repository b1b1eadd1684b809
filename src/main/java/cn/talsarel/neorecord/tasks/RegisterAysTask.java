/*
 * Registers a new account through BaseInfoProcessor and reports back to RegistActivity. On 200 the
 * username and password go back to the caller as result extras with RESULT_OK, and the screen
 * closes. Any other status only shows a toast.
 */
package cn.talsarel.neorecord.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import cn.talsarel.neorecord.RegistActivity;
import cn.talsarel.neorecord.net.StatusCode;
import cn.talsarel.neorecord.processors.BaseInfoProcessor;
import cn.talsarel.utils.Utils;

import java.lang.ref.WeakReference;

public class RegisterAysTask extends AsyncTask<String, Integer, Integer> {
	private String username, password;
	private BaseInfoProcessor processor;
	private WeakReference<Context> mContext = null;

	public RegisterAysTask(Context context) {
		// The context must be a RegistActivity, because onPostExecute casts it without checking.
		mContext = new WeakReference<Context>(context);
		this.processor = new BaseInfoProcessor(context);
	}

	@Override
	protected Integer doInBackground(String... params) {
		// Both values are kept in fields for onPostExecute; AsyncTask makes fields written in
		// doInBackground visible there.
		username = params[0];
		password = params[1];
		return processor.register(params[0], params[1]);
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (((RegistActivity) mContext.get()).dialog != null) {
			((RegistActivity) mContext.get()).dialog.cancel();
		}
		switch (result) {
		case StatusCode.CONNECT_TIMEOUT:
			Utils.showToast(mContext.get(), "连接超时");
			break;
		case StatusCode.SERVER_NOT_OPEN:
			Utils.showToast(mContext.get(), "服务器维护中");
			break;
		case StatusCode.NET_UNUSABLE:
			Utils.showToast(mContext.get(), "网络不可用");
			break;
		// For registration, 401 means the user name is already taken.
		case 401:
			Utils.showToast(mContext.get(), "用户名已存在，请重新注册!");
			break;
		case 200:
			Utils.showToast(mContext.get(), "注册成功!");
			Intent intent = new Intent();
			// The caller reads the new credentials from the userName and password extras.
			intent.putExtra("userName", username);
			intent.putExtra("password", password);
			((RegistActivity) mContext.get()).setResult(Activity.RESULT_OK,
					intent);
			((RegistActivity) mContext.get()).finish();
			break;
		case StatusCode.NET_SERVER_UNUSABLE:
			Utils.showToast(mContext.get(), "未知的网络服务器");
			break;
		default:
			Utils.showToast(mContext.get(), "注册失败，请重新输入");
		}
	}

}
