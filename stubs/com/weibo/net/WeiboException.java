// Stand-in for the Sina Weibo SDK's error type, which is not rebuilt here: a failed Weibo call with the service's status code.
package com.weibo.net;

public class WeiboException extends Exception {
	private int mStatusCode;

	public WeiboException(String message, int statusCode) {
		super(message);
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
