/*
 * Sina Weibo variant of SocialNetwork that sets the shared OAuth2 endpoints and app credentials;
 * sharing does nothing.
 */
package cn.talsarel.neorecord.net;

public class SinaWeibo extends SocialNetwork {

	public SinaWeibo() {
		sAppKey = "YOUR_SINA_APP_KEY";
		sAppSecret = "YOUR_SINA_APP_SECRET";
		sUrlAuthorize = "https://api.weibo.com/oauth2/authorize";
		sUrlAccessToken = "https://api.weibo.com/oauth2/access_token";
	}

	@Override
	public void shareInfo(String text) {

	}
}
