// Stand-in for the Umeng feedback SDK, which is not rebuilt here: its feedback screen cannot reach the service, so it says so.
package com.umeng.fb;

import android.content.Context;
import android.widget.Toast;

public class FeedbackAgent {
	private Context mContext;

	public FeedbackAgent(Context context) {
		mContext = context;
	}

	public void startFeedbackActivity() {
		Toast.makeText(mContext, "无法连接反馈服务", Toast.LENGTH_SHORT).show();
	}
}
