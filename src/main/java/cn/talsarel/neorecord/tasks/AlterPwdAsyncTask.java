/*
 * Changes the user's password on a background thread and, on success, stores the new password
 * locally. doInBackground keeps the plain password in a field and passes it to the processor. The
 * integer status it returns drives onPostExecute, which shows a toast for each status or logs out
 * on 401. Only when the context is an AlterPwdActivity does it dismiss the dialog and, on 202,
 * call savePassword. savePassword writes the encoded password to preferences and to the user row,
 * then finishes the activity.
 */
package cn.talsarel.neorecord.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.util.Log;

import cn.talsarel.neorecord.AlterPwdActivity;
import cn.talsarel.neorecord.application.ApplicationManager;
import cn.talsarel.neorecord.db.DBContentprovider;
import cn.talsarel.neorecord.net.StatusCode;
import cn.talsarel.neorecord.processors.BaseInfoProcessor;
import cn.talsarel.utils.CipherUtil;
import cn.talsarel.utils.Utils;

import java.lang.ref.WeakReference;

public class AlterPwdAsyncTask extends AsyncTask<String, Integer, Integer> {
	
	private BaseInfoProcessor processor;
	private WeakReference<Context> mContext;
	/**
	 * Set in doInBackground and read later by savePassword on the main thread; it holds the
	 * unencoded password.
	 */
	private String password;
	
	public AlterPwdAsyncTask(Context context) {
		mContext = new WeakReference<Context>(context);
		processor = new BaseInfoProcessor(context);
	}

	@Override
	protected void onPostExecute(Integer result) {
		switch (result) {
			case 401:
				Log.e("NeoBaby", "401 error in" + this);
				ApplicationManager.get().logoutApp(mContext.get(), "用户信息不同步，请重新登录");
				break;
			case 202:
				Utils.showToast(mContext.get(), "修改密码成功");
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
				Utils.showToast(mContext.get(), "修改密码失败");
				break;
		}
		
		// savePassword casts the context to AlterPwdActivity, and it is only reached through this
		// check.
		if (mContext.get() instanceof AlterPwdActivity) {
			((AlterPwdActivity)mContext.get()).dismissDialog();
			
			if (result == 202) {
				savePassword();
			}
		}
	}

	private void savePassword() {
		// The same encoded value goes to both preferences and the user table so the two stay in
		// step.
		String cipherPassword = CipherUtil.generatePassword(password);
		
		SharedPreferences sharedPreferences = mContext.get().getSharedPreferences("NeoBaby", Context.MODE_PRIVATE);
		Editor editor = sharedPreferences.edit();
		editor.putString("password", cipherPassword);
		editor.commit();
		
		ContentValues values = new ContentValues();
		values.put("password", cipherPassword);
		// The row is matched by the stored user id; with none saved, -1 is used and the clause
		// becomes "_id=-1". The token is copied from preferences, or an empty string if absent.
		long user_id = sharedPreferences.getLong("user-id", -1);
		values.put("tocken", sharedPreferences.getString("tocken", ""));
		mContext.get().getContentResolver().update(DBContentprovider.URI_USER, values, "_id=" + user_id, null);
		
		((AlterPwdActivity)mContext.get()).finish();
	}

	@Override
	protected Integer doInBackground(String... params) {
		// -4 is returned untouched when no argument is passed, and the processor is not called.
		int responseCode = -4;
		if (params.length >= 1) {
			password = params[0];
			responseCode = processor.alertPwd(password);
		}
		return responseCode;
	}
}
