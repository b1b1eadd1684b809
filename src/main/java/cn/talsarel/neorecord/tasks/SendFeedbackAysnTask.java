/*
 * Sends the feedback text in params[0] through BaseInfoProcessor in the background. It then shows
 * a toast for the returned status, sets the activity result and closes the activity. Only
 * SUCCESS_ACCEPT sets RESULT_OK; every other code sets RESULT_CANCELED.
 */
package cn.talsarel.neorecord.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import cn.talsarel.neorecord.FeedbackActivity;
import cn.talsarel.neorecord.net.StatusCode;
import cn.talsarel.neorecord.processors.BaseInfoProcessor;

import java.lang.ref.WeakReference;

public class SendFeedbackAysnTask extends AsyncTask<String, Boolean, Integer> {

	private BaseInfoProcessor processor;
	private WeakReference<Context> mContext;

	public SendFeedbackAysnTask(Context context) {
		mContext = new WeakReference<Context>(context);
		processor = new BaseInfoProcessor(context);
	}

	@Override
	protected Integer doInBackground(String... params) {
		int isSuccess = processor.sendFeedback(params[0]);
		return isSuccess;
	}

	@Override
	protected void onPostExecute(Integer result) {
		// The context is cast to FeedbackActivity, so the task must be created with that activity.
		// The result code and finish() both act on it.
		FeedbackActivity mActivity = (FeedbackActivity) mContext.get();
		switch (result) {
		case StatusCode.NET_UNUSABLE:// 网络不可用
			Toast.makeText(mActivity, "网络连接失败，请确认网络连接", Toast.LENGTH_SHORT)
					.show();
			mActivity.setResult(Activity.RESULT_CANCELED);
			break;
		case StatusCode.SUCCESS_ACCEPT:// 发送成功
			mActivity.setResult(Activity.RESULT_OK);
			Toast.makeText(mActivity, "谢谢您的反馈", Toast.LENGTH_SHORT).show();
			break;

		case StatusCode.CONNECT_TIMEOUT:
			Toast.makeText(mActivity, "网络超时", Toast.LENGTH_SHORT).show();
			mActivity.setResult(Activity.RESULT_CANCELED);
			break;

		case StatusCode.SERVER_NOT_OPEN:
			Toast.makeText(mActivity, "服务器维护中", Toast.LENGTH_SHORT).show();
			mActivity.setResult(Activity.RESULT_CANCELED);
			break;

		case -3:
			Toast.makeText(mActivity, "发生未知异常", Toast.LENGTH_SHORT).show();
			mActivity.setResult(Activity.RESULT_CANCELED);
			break;
		case -4:
			mActivity.setResult(Activity.RESULT_CANCELED);
			Toast.makeText(mActivity, "提交意见反馈失败", Toast.LENGTH_SHORT).show();
			break;

		default:
			Toast.makeText(mActivity, "其它网络错误", Toast.LENGTH_SHORT).show();
			mActivity.setResult(Activity.RESULT_CANCELED);
			break;
		}
		// Runs for every result, so the feedback screen closes whether or not the send worked.
		mActivity.finish();
	}

}
