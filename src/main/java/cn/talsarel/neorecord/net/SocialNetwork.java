/*
 * Base for social networks; its OAuth settings are static, so each subclass constructor overwrites
 * them.
 */
package cn.talsarel.neorecord.net;

public abstract class SocialNetwork {

	protected static String sUrlAuthorize;
	protected static String sUrlAccessToken;
	protected static String sAppKey;
	protected static String sAppSecret;

	public abstract void shareInfo(String text);

}
