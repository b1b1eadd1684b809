/*
 * Requests password recovery for a username and reports the result to GetPwdActivity.
 * doInBackground saves the username in a field and returns the processor's status. onPostExecute
 * dismisses the activity's dialog first, then shows a toast for each status. On 202 it returns the
 * username to the caller with RESULT_OK and finishes the activity.
 */
package cn.talsarel.neorecord.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import cn.talsarel.neorecord.GetPwdActivity;
import cn.talsarel.neorecord.net.StatusCode;
import cn.talsarel.neorecord.processors.BaseInfoProcessor;
import cn.talsarel.utils.Utils;

import java.lang.ref.WeakReference;

public class GetPwdAysnTask extends AsyncTask<String, Byte, Integer>{

	private BaseInfoProcessor processor;
	private WeakReference<Context> mContext;
	/**
	 * Read on the main thread in onPostExecute to pass back as the "userName" extra.
	 */
	private String username;
	
	public GetPwdAysnTask(Context context) {
		mContext = new WeakReference<Context>(context);
		processor = new BaseInfoProcessor(context);
	}

	@Override
	protected void onPostExecute(Integer result) {
		((GetPwdActivity)mContext.get()).dismissDialog();
		switch (result) {
		// Here 401 means the email does not exist, not an out-of-sync login as in the other tasks.
		case 401:
			Utils.showToast(mContext.get(), "email不存在");
			break;
		case 202:
			Toast.makeText(mContext.get(), "密码已发至您邮箱，请查收！", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.putExtra("userName", username);
			((GetPwdActivity)mContext.get()).setResult(Activity.RESULT_OK, intent);
			((GetPwdActivity)mContext.get()).finish();
			break;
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
		default:
			Utils.showToast(mContext.get(), "找回密码失败");
			break;
		}
		
		
	}

	@Override
	protected Integer doInBackground(String... params) {
		// The initial -4 is overwritten at once; params[0] must be present.
		int responseCode = -4;
		username = params[0];
		responseCode = processor.getPwd(params[0]);
		
		return responseCode;
	}
}
