/*
 * Request interceptor that asks the server for gzip-compressed answers.
 */
package cn.talsarel.neorecord.net;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * 请求头加上Accept-Encoding: gzip，让服务器压缩返回内容
 */
public class GZipHttpRequestInterceptor implements HttpRequestInterceptor {

	@Override
	public void process(HttpRequest request, HttpContext context) {
		// Checking first keeps an Accept-Encoding a caller already set and avoids a second header.
		if (!request.containsHeader("Accept-Encoding")) {
			request.addHeader("Accept-Encoding", "gzip");
		}
	}
}
