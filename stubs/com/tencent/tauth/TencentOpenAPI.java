// Stand-in for the Tencent open API, which is not rebuilt here: the service cannot be reached, so user lookups find nothing.
package com.tencent.tauth;

public class TencentOpenAPI {

	public static String getOpenid(String accessToken) {
		return null;
	}

	public static String getNickName(String accessToken, String appId, String openId) {
		return null;
	}
}
