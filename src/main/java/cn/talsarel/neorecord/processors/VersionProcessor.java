/*
 * Requests a download uri for a given version number with an HTTP GET to the "versions" segment
 * under Config.rootPath, passing the version as a query parameter. Connectivity is checked first.
 * Every outcome, whether success, HTTP error or exception, is folded into a single Object return.
 */
package cn.talsarel.neorecord.processors;

import android.content.Context;

import cn.talsarel.neorecord.net.CustomHttpClient;
import cn.talsarel.neorecord.net.StatusCode;
import cn.talsarel.neorecord.net.UriUtils;
import cn.talsarel.utils.Config;
import cn.talsarel.utils.Utils;

import java.net.SocketException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class VersionProcessor extends BaseProcessor {

	public VersionProcessor(Context context) {
		super(context);
	}

	/**
	 * Returns the "uri" String on HTTP 200, and otherwise the non-200 status code or a StatusCode
	 * constant. Callers must therefore test the type of the result.
	 */
	public Object getVersionInfo(int version) {
		Object result = null;
		if (Utils.isConnected(getContext())) {
			try {
				String url = UriUtils
						.addSegement("versions", Config.rootPath);
				url = UriUtils.addQuery("version", String.valueOf(version), url);
				HttpGet request = new HttpGet(url);
				HttpResponse response = CustomHttpClient.getHttpClient().execute(
						request);
				int status = response.getStatusLine().getStatusCode();
				if (status == 200) {
					String resultStr = EntityUtils
							.toString(response.getEntity());
					JSONObject json = new JSONObject(resultStr);
					// A body without a "uri" key makes getString throw JSONException, which the
					// generic handler turns into UNKNOW_EXCEPTION.
					result = json.getString("uri");
				} else {
					result = status;
				}
			} catch (HttpHostConnectException e) {
				// HttpHostConnectException is a subclass of SocketException, so this handler must
				// stay ahead of the SocketException one or it would never run.
				result = StatusCode.SERVER_NOT_OPEN;
			} catch (SocketException e) {
				e.printStackTrace();
				result = StatusCode.NET_SERVER_UNUSABLE;
			} catch (ConnectTimeoutException e) {
				result = StatusCode.CONNECT_TIMEOUT;
			} catch (SocketTimeoutException e) {
				// Both connect and read timeouts map to the same CONNECT_TIMEOUT code.
				result = StatusCode.CONNECT_TIMEOUT;
			} catch (Exception e) {
				e.printStackTrace();
				result = StatusCode.UNKNOW_EXCEPTION;
			}
		} else {
			// 网络连接不可用
			result = StatusCode.NET_UNUSABLE;
		}

		return result;
	}
}
