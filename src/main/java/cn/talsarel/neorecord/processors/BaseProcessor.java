/*
 * Holds the Android services that the network processors share: a content resolver, a media
 * scanner and the "NeoBaby" preferences, all taken from the Context given to the constructor. The
 * stored login values "user-server-id" and "tocken" are read by getUserUri and getTocken, which
 * subclasses use to build server URIs.
 */
package cn.talsarel.neorecord.processors;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;

import cn.talsarel.neorecord.net.UriUtils;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.MediaScanner;

import org.apache.http.client.methods.HttpUriRequest;

public class BaseProcessor {

	
	protected Context mContext;
	private ContentResolver resolver;
	private MediaScanner scanner;
	private SharedPreferences sharedPreferences;
	
	public ContentResolver getResolver() {
		return resolver;
	}

	public void setResolver(ContentResolver resolver) {
		this.resolver = resolver;
	}

	public Context getContext() {
		return mContext;
	}

	public void setmContext(Context mContext) {
		this.mContext = mContext;
	}
	public MediaScanner getScanner() {
		return scanner;
	}

	public void setScanner(MediaScanner scanner) {
		this.scanner = scanner;
	}

	public SharedPreferences getSharedPreferences() {
		return sharedPreferences;
	}

	public void setSharedPreferences(SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences;
	}
	
	public BaseProcessor(Context context) {
		mContext = context;
		resolver = context.getContentResolver();
		if (scanner == null) {
			scanner = new MediaScanner(mContext);
		}
		// Mode 0 is Context.MODE_PRIVATE, so these preferences are private to the app.
		sharedPreferences = mContext.getSharedPreferences("NeoBaby", 0);
	}
	
	protected void abortRequst(HttpUriRequest httpUriRequest) {
		if (httpUriRequest != null) {
			httpUriRequest.abort();
		}
	}
	
	/**
	 * 返回当前用户的服务器地址, 未登录时返回null
	 */
	protected String getUserUri() {
		// Returns null unless an id other than -1 and a non-empty token are both stored. For
		// example, id 42 with token abc appends the segment filter/users/42 to Config.rootPath,
		// then adds the query tocken=abc.
		String result = null;
		long userServiceId = sharedPreferences.getLong("user-server-id", -1);
		String tocken = sharedPreferences.getString("tocken", "");
		if (userServiceId != -1 && !tocken.equals("")) {
			result = UriUtils.addSegement("filter/users/" + userServiceId , Config.rootPath);
			result = UriUtils.addQuery("tocken", tocken, result);
		}
		return result;
	}
	
	protected String getTocken() {
		// Returns "" when no token is stored, and callers compare against "" to detect that no
		// user is logged in.
		return sharedPreferences.getString("tocken", "");
	}
}
