// Stand-in for the Tencent open API's request runner, which is not rebuilt here: the service cannot be reached, so every request fails on a worker thread as an unknown host.
package com.tencent.tauth.http;

import android.net.Uri;
import android.os.Bundle;

import java.net.UnknownHostException;

public class AsyncHttpRequestRunner {

	public void request(final String url, Bundle params, final IRequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				listener.onIOException(new UnknownHostException(Uri.parse(url).getHost()), null);
			}
		}.start();
	}
}
