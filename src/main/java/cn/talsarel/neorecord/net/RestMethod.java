/*
 * Synchronous REST helpers over Apache HttpClient. Each call builds the matching request, adds a
 * UTF-8 form body if needed, runs it on a new DefaultHttpClient and returns the response body as a
 * string. Calls for a single item put its id in an extra path segment through appendSegment.
 */
package cn.talsarel.neorecord.net;

import android.util.Log;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class RestMethod {

	public static String insert(String url, List<NameValuePair> nameValuePairs)
			throws ClientProtocolException, IOException {
		HttpPost httpPost = new HttpPost(url);
		
		return httpRequest(httpPost, nameValuePairs);
	}

	public static String delete(String uri, long item_id)
			throws ClientProtocolException, IOException {
		HttpDelete httpDelete = new HttpDelete(appendSegment(uri,
				String.valueOf(item_id)));

		return httpRequest(httpDelete);
	}

	public static String deleteAll(String uri) throws ClientProtocolException,
			IOException {
		HttpDelete httpDelete = new HttpDelete(uri);
		
		return httpRequest(httpDelete);
	}

	public static String update(String url, long item_id,
			List<NameValuePair> nameValuePairs) throws ClientProtocolException,
			IOException {
		HttpPut httpPut = new HttpPut(appendSegment(url,
				String.valueOf(item_id)));
		
		return httpRequest(httpPut, nameValuePairs);
	}

	public static String get(String url, long item_id)
			throws ClientProtocolException, IOException {
		HttpGet httpGet = new HttpGet(appendSegment(url,
				String.valueOf(item_id)));
		
		return httpRequest(httpGet);
	}

	public static String getAll(String url) throws ClientProtocolException,
			IOException {
		HttpGet httpGet = new HttpGet(url);
		return httpRequest(httpGet);
	}

	public static String appendSegment(String uri, String segment) {
		int i = uri.lastIndexOf("?");
		if (i != -1) {
			uri = uri.substring(0, i) + "/" + segment + uri.substring(i);
		} else {
			uri += "/" + segment;
		}

		return uri;
	}

	private static String httpRequest(HttpUriRequest request)
			throws ClientProtocolException, IOException {
		String result = null;
		// A relative URI has no host to connect to, so it is logged and null is returned without
		// executing.
		if (request != null && request.getURI().isAbsolute()) {
			HttpClient client = new DefaultHttpClient();
			// BasicResponseHandler returns the body for 2xx statuses and throws
			// HttpResponseException, a ClientProtocolException, for status 300 or higher.
			result = client.execute(request, new BasicResponseHandler());
		} else {
			Log.e("NeoBaby", "httpRequest()：参数错误");
		}

		return result;
	}

	private static String httpRequest(HttpEntityEnclosingRequestBase request,
			List<NameValuePair> nameValuePairs) throws ClientProtocolException,
			IOException {
		String result = null;
		if (request != null && request.getURI().isAbsolute()) {
			HttpClient client = new DefaultHttpClient();

			// Encodes the pairs as an application/x-www-form-urlencoded UTF-8 body. That is why
			// only entity-enclosing requests (POST, PUT) take pairs.
			HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");
			request.setEntity(entity);

			result = client.execute(request, new BasicResponseHandler());
		} else {
			Log.e("NeoBaby", "httpRequest()：参数错误");
		}

		return result;
	}
}
