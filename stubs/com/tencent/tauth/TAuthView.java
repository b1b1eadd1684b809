// Stand-in for the Tencent QQ sign-in screen, which is not rebuilt here: the sign-in service cannot be reached, so it answers the app's com.tencent.auth.BROWSER broadcast with an error and closes.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class TAuthView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent("com.tencent.auth.BROWSER");
		result.putExtra("error", "-1");
		result.putExtra("error_description", "无法连接QQ登录服务");
		sendBroadcast(result);
		finish();
	}
}
