/*
 * Tencent Weibo variant of SocialNetwork that sets the shared static credentials and authorize
 * URL; sharing does nothing.
 */
package cn.talsarel.neorecord.net;

public class TencentWeibo extends SocialNetwork {

	public TencentWeibo() {
		sAppKey = "YOUR_TENCENT_APP_KEY";
		sAppSecret = "YOUR_TENCENT_APP_SECRET";
		sUrlAuthorize = "https://open.t.qq.com/cgi-bin/oauth2/authorize";
		sUrlAccessToken = "";
	}

	@Override
	public void shareInfo(String text) {

	}
}
