// Stand-in for the Tencent open API's request listeners, which are not rebuilt here: a failed post reaches the callback's error path.
package com.tencent.tauth.http;

import java.io.IOException;

public class RequestListenerImpl {

	public static class AddWeiBoListener implements IRequestListener {
		private Callback mCallback;

		public AddWeiBoListener(Callback callback) {
			mCallback = callback;
		}

		@Override
		public void onIOException(IOException e, Object state) {
			mCallback.onFail(-1, "网络错误: " + e.getMessage());
		}
	}
}
