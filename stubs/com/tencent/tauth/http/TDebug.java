// Stand-in for the Tencent open API's debug log, which is not rebuilt here: writes to the Android log.
package com.tencent.tauth.http;

import android.util.Log;

public class TDebug {

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
}
