// Stand-in for the Umeng analytics SDK, which is not rebuilt here: with no analytics service to report to, sessions and errors are not sent anywhere.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onError(Context context) {
	}
}
