/*
 * Shares text and an optional picture to Sina Weibo off the UI thread. onPreExecute shows a
 * progress dialog. doInBackground sends through WeiboWrapper and turns the outcome into a message,
 * and onPostExecute closes the dialog and shows that message as a toast. execute expects exactly
 * two String parameters: the text and the picture path.
 */
package cn.talsarel.neorecord.net;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.talsarel.neorecord.BaseActivity;
import cn.talsarel.utils.Config;

import com.weibo.net.WeiboException;

public class WeiboTask extends AsyncTask<Object, Void, String> {
	private Activity mActivity;

	public WeiboTask(BaseActivity activity) {
		mActivity = activity;
	}

	public WeiboTask(FragmentActivity activity) {
		mActivity = activity;
	}

	@Override
	protected void onPreExecute() {
		if (mActivity != null) {
			Bundle bundle = new Bundle(1);
			bundle.putString("message", "分享到新浪微博...");
			mActivity.showDialog(BaseActivity.DLG_SHARE_TO_SNS, bundle);
		}
	}

	@Override
	protected String doInBackground(Object... params) {
		String result = null;
		// Any other parameter count yields an error message instead of a send; both values are
		// cast to String.
		if (params.length == 2) {
			final Context context = mActivity;
			String text = (String) params[0];
			String path = (String) params[1];
			WeiboWrapper weibo = WeiboWrapper.getInstance(context);
			if (!weibo.isBound()) {
				result = "错误: 未绑定新浪微博时无法发送";
				Log.d("NeoBaby", result);
			} else {
				try {
					weibo.sendWeibo(context, text + Config.getWeiboTail(),
							path, null, null);
					result = "成功分享到新浪微博";
				} catch (WeiboException e) {
					// 21327: the authorization has expired, offer to bind again
					if (e.getStatusCode() == 21327) {
						// The positive button rebinds through WeiboWrapper. The dialog has to be
						// built on the UI thread, hence runOnUiThread, while the failure message
						// below is still returned.
						final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									dialog.dismiss();
									WeiboWrapper.getInstance(context)
											.bindWeibo(mActivity);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
									dialog.dismiss();
									break;
								default:
									break;
								}
							}
						};
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								new AlertDialog.Builder(context)
										.setMessage("新浪微博授权过期，需要重新授权吗？")
										.setNegativeButton("否", listener)
										.setPositiveButton("是", listener)
										.create().show();
							}
						});
					}
					e.printStackTrace();
					result = String.format(
							"分享到新浪微博失败。错误号: %d 错误信息: %s",
							e.getStatusCode(), e.getLocalizedMessage());
				}
			}
		} else {
			result = "错误: 参数错误";
			Log.d("NeoBaby", result + ": 发送新浪微博的参数应为text + picPath");
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		if (mActivity != null)
			try {
				// Catches the IllegalArgumentException that dismissDialog throws when no such
				// managed dialog exists.
				mActivity.dismissDialog(BaseActivity.DLG_SHARE_TO_SNS);
			} catch (IllegalArgumentException e) {
				// Intentionally left blank
			}
		// Each branch of doInBackground sets a non-empty message, so a toast follows every
		// completed run.
		if (!TextUtils.isEmpty(result))
			Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
	}
}
